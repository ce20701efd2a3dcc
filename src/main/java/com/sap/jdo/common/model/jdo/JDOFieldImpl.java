package com.sap.jdo.common.model.jdo;

import com.sap.jdo.common.model.jdo.util.TypeSupport;
import com.sap.jdo.model.jdo.JDOArray;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOCollection;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDOMap;
import com.sap.jdo.model.jdo.JDORelationship;
import com.sap.jdo.model.jdo.NullValueTreatment;
import com.sap.jdo.model.jdo.PersistenceModifier;

import java.util.Collection;
import java.util.Map;

/**
 * The metadata of one field. Its numbers follow from the position of the field among the managed
 * fields of its declaring class.
 */
public class JDOFieldImpl extends JDOElementImpl implements JDOField {

    private final String name;
    private final JDOClass declaringClass;
    private int persistenceModifier = PersistenceModifier.UNSPECIFIED;
    private boolean primaryKey;
    private int nullValueTreatment = NullValueTreatment.NONE;
    /**
     * Null while the metadata does not say; the default then depends on the type.
     */
    private Boolean defaultFetchGroup;
    private Boolean embedded;
    private boolean serializable;
    private Object type;
    private JDORelationship relationship;

    JDOFieldImpl(String name, JDOClass declaringClass)
    {
        this.name = name;
        this.declaringClass = declaringClass;
    }

    public String getName()
    {
        return name;
    }

    public JDOClass getDeclaringClass()
    {
        return declaringClass;
    }

    public int getFieldNumber()
    {
        int relativeFieldNumber = getRelativeFieldNumber();
        return relativeFieldNumber < 0 ? -1 :
               declaringClass.getInheritedManagedFieldCount() + relativeFieldNumber;
    }

    public int getRelativeFieldNumber()
    {
        JDOField[] managedFields = declaringClass.getDeclaredManagedFields();
        for (int i = 0; i < managedFields.length; i++)
        {
            if (managedFields[i] == this)
            {
                return i;
            }
        }
        return -1;
    }

    public int getPersistenceModifier()
    {
        return persistenceModifier;
    }

    public void setPersistenceModifier(int persistenceModifier)
    {
        this.persistenceModifier = persistenceModifier;
    }

    public int getNullValueTreatment()
    {
        return nullValueTreatment;
    }

    public void setNullValueTreatment(int nullValueTreatment)
    {
        this.nullValueTreatment = nullValueTreatment;
    }

    public Object getType()
    {
        return type;
    }

    public void setType(Object type)
    {
        this.type = type;
    }

    public boolean isPrimaryKey()
    {
        return primaryKey;
    }

    public void setPrimaryKey(Boolean primaryKey)
    {
        this.primaryKey = primaryKey.booleanValue();
    }

    /**
     * Without an explicit value, the JDO default: true for value types other than arrays.
     */
    public boolean isDefaultFetchGroup()
    {
        if (defaultFetchGroup != null)
        {
            return defaultFetchGroup.booleanValue();
        }
        return type != null && !((Class)type).isArray() &&
               TypeSupport.isValueType(declaringClass.getDeclaringModel(), type);
    }

    public void setDefaultFetchGroup(Boolean defaultFetchGroup)
    {
        this.defaultFetchGroup = defaultFetchGroup;
    }

    public void setEmbedded(Boolean embedded)
    {
        this.embedded = embedded;
    }

    public void setSerializable(boolean serializable)
    {
        this.serializable = serializable;
    }

    public boolean isManaged()
    {
        return persistenceModifier == PersistenceModifier.PERSISTENT ||
               persistenceModifier == PersistenceModifier.TRANSACTIONAL;
    }

    public boolean isPersistent()
    {
        return persistenceModifier == PersistenceModifier.PERSISTENT;
    }

    public boolean isRelationship()
    {
        return getRelationship() != null;
    }

    /**
     * The relationship the metadata declared; otherwise one made from the type once it is known:
     * a collection, map or array for such types, a reference for any other type that is not a
     * value type, and null for value types.
     */
    public synchronized JDORelationship getRelationship()
    {
        if (relationship == null && type != null &&
            !TypeSupport.isValueType(declaringClass.getDeclaringModel(), type))
        {
            Class cls = (Class)type;
            setRelationship(Collection.class.isAssignableFrom(cls) ? new JDOCollectionImpl() :
                            Map.class.isAssignableFrom(cls) ? new JDOMapImpl() :
                            cls.isArray() ? new JDOArrayImpl() :
                            new JDOReferenceImpl());
        }
        return relationship;
    }

    /**
     * The create methods return the field's relationship if it is of that kind already; otherwise
     * they replace it by a new one.
     */
    public synchronized JDOCollection createJDOCollection()
    {
        if (!(relationship instanceof JDOCollection))
        {
            setRelationship(new JDOCollectionImpl());
        }
        return (JDOCollection)relationship;
    }

    public synchronized JDOArray createJDOArray()
    {
        if (!(relationship instanceof JDOArray))
        {
            setRelationship(new JDOArrayImpl());
        }
        return (JDOArray)relationship;
    }

    public synchronized JDOMap createJDOMap()
    {
        if (!(relationship instanceof JDOMap))
        {
            setRelationship(new JDOMapImpl());
        }
        return (JDOMap)relationship;
    }

    private void setRelationship(JDORelationshipImpl relationship)
    {
        relationship.setDeclaringField(this);
        this.relationship = relationship;
    }

}
