package com.sap.jdo;

/**
 * Representation of Second Class Objects that have an owner,
 * to which the SCO belongs
 *
 */
public interface SCO {
   public String getFieldName();
   public Object getOwner();
   /**
    * Owner and field number are passed together when the owner is set or unset.
    */
   public void setOwner(Object owner, int fieldNumber);
   public void unsetOwner(Object owner, int fieldNumber);
}
