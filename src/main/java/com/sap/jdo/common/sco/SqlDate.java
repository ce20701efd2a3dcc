/*
 * Wraps java.sql.Date so that the overridden setters (setTime, setYear, setMonth, setDate) first
 * pass the transient owner holder to SCOHelper.makeDirty and only then change the value. setOwner
 * and unsetOwner replace that holder with the one SCOHelper returns, and the two getters read
 * through it.
 */
package com.sap.jdo.common.sco;

import com.sap.jdo.SCO;

/**
 * A java.sql.Date that dirties its owner's field before it is changed in place.
 */
public class SqlDate extends java.sql.Date implements SCO {

    // the sco owner and its field number, null if none
    private transient SCOHelper owner;

    public SqlDate(long time) {
        super(time);
    }

    public void setTime(long value) {
        // Dirtying comes before super runs, so if the superclass throws, the owner is still
        // marked.
        SCOHelper.makeDirty(owner);
        super.setTime(value);
    }

    public void setYear(int value) {
        SCOHelper.makeDirty(owner);
        super.setYear(value);
    }

    public void setMonth(int value) {
        // java.util.Date normalises out-of-range values, so setMonth(12) moves the date to January
        // of the next year.
        SCOHelper.makeDirty(owner);
        super.setMonth(value);
    }

    public void setDate(int value) {
        SCOHelper.makeDirty(owner);
        super.setDate(value);
    }

    //-----------------------------------------------------------------------------
    // owner handling
    //-----------------------------------------------------------------------------
    public void setOwner(Object owner, int fieldNumber) {
        // The returned holder replaces the field, so the stored holder always comes from the
        // latest set or unset call.
        this.owner = SCOHelper.setOwner(this.owner, owner, fieldNumber);
    }

    public void unsetOwner(Object owner, int fieldNumber) {
        this.owner = SCOHelper.unsetOwner(this.owner, owner, fieldNumber);
    }

    public Object getOwner() {
        return SCOHelper.getOwner(owner);
    }

    public String getFieldName() {
        return SCOHelper.getFieldName(owner);
    }
}
