package com.sap.jdo.model.jdo;

/**
 * The JDO metadata of one field of a persistence-capable class.
 */
public interface JDOField extends JDOElement {

    public String getName();

    public JDOClass getDeclaringClass();

    /**
     * The absolute field number, or -1 if the field is not managed.
     */
    public int getFieldNumber();

    /**
     * The field number within the declaring class, or -1 if the field is not managed.
     */
    public int getRelativeFieldNumber();

    /**
     * One of the PersistenceModifier values.
     */
    public int getPersistenceModifier();

    public void setPersistenceModifier(int persistenceModifier);

    /**
     * One of the NullValueTreatment values.
     */
    public int getNullValueTreatment();

    public void setNullValueTreatment(int nullValueTreatment);

    /**
     * The field type, once it is known.
     */
    public Object getType();

    public void setType(Object type);

    public boolean isPrimaryKey();

    public void setPrimaryKey(Boolean primaryKey);

    public boolean isDefaultFetchGroup();

    public void setDefaultFetchGroup(Boolean defaultFetchGroup);

    public void setEmbedded(Boolean embedded);

    public void setSerializable(boolean serializable);

    /**
     * True if the field is persistent or transactional.
     */
    public boolean isManaged();

    public boolean isPersistent();

    public boolean isRelationship();

    /**
     * The relationship of this field, or null if its type is a value type.
     */
    public JDORelationship getRelationship();

    public JDOCollection createJDOCollection() throws JDOModelException;

    public JDOArray createJDOArray() throws JDOModelException;

    public JDOMap createJDOMap() throws JDOModelException;

}
