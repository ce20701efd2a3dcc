package com.sap.jdo.common.sco;

import com.sap.jdo.SCO;
import com.sap.jdo.StateManagerInternal;

/**
 * A java.util.Date that dirties its owner's field before it is changed in place.
 */
public class Date extends java.util.Date implements SCO {

    // the sco owner fields
    private transient StateManagerInternal owner;
    private transient int fieldNumber = -1;

    public Date(long time) {
        super(time);
    }

    public void setTime(long value) {
        makeDirty();
        super.setTime(value);
    }

    public void setYear(int value) {
        makeDirty();
        super.setYear(value);
    }

    public void setMonth(int value) {
        makeDirty();
        super.setMonth(value);
    }

    public void setDate(int value) {
        makeDirty();
        super.setDate(value);
    }

    public void setHours(int value) {
        makeDirty();
        super.setHours(value);
    }

    public void setMinutes(int value) {
        makeDirty();
        super.setMinutes(value);
    }

    public void setSeconds(int value) {
        makeDirty();
        super.setSeconds(value);
    }

    //-----------------------------------------------------------------------------
    // owner handling
    //-----------------------------------------------------------------------------
    public void setOwner(Object owner, int fieldNumber) {
        // Only the first StateManagerInternal owner is taken.
        if ((this.owner == null) && (owner instanceof StateManagerInternal)) {
            this.owner = (StateManagerInternal) owner;
            this.fieldNumber = fieldNumber;
        }
    }

    public void unsetOwner(Object owner, int fieldNumber) {
        if ((this.owner == owner) && (this.fieldNumber == fieldNumber)) {
            this.owner = null;
            this.fieldNumber = -1;
        }
    }

    public Object getOwner() {
        return SCOHelper.getOwner(owner);
    }

    public String getFieldName() {
        return SCOHelper.getFieldName(owner, fieldNumber);
    }

    private void makeDirty() {
        if (owner != null) {
            owner.makeDirty(fieldNumber);
        }
    }
}
