/*
 * Stand-in for the JDO 1.0 API (javax.jdo.spi), which Maven Central does not serve (it has JDO 2
 * and later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo.spi;

import javax.jdo.PersistenceManager;

/** What a persistence-capable instance calls on its state manager. JDO 1.0 member set. */
public interface StateManager {
    byte replacingFlags(PersistenceCapable pc);
    StateManager replacingStateManager(PersistenceCapable pc, StateManager sm);
    boolean isDirty(PersistenceCapable pc);
    boolean isTransactional(PersistenceCapable pc);
    boolean isPersistent(PersistenceCapable pc);
    boolean isNew(PersistenceCapable pc);
    boolean isDeleted(PersistenceCapable pc);
    PersistenceManager getPersistenceManager(PersistenceCapable pc);
    void makeDirty(PersistenceCapable pc, String fieldName);
    Object getObjectId(PersistenceCapable pc);
    Object getTransactionalObjectId(PersistenceCapable pc);
    boolean isLoaded(PersistenceCapable pc, int field);
    void preSerialize(PersistenceCapable pc);

    boolean getBooleanField(PersistenceCapable pc, int field, boolean currentValue);
    char getCharField(PersistenceCapable pc, int field, char currentValue);
    byte getByteField(PersistenceCapable pc, int field, byte currentValue);
    short getShortField(PersistenceCapable pc, int field, short currentValue);
    int getIntField(PersistenceCapable pc, int field, int currentValue);
    long getLongField(PersistenceCapable pc, int field, long currentValue);
    float getFloatField(PersistenceCapable pc, int field, float currentValue);
    double getDoubleField(PersistenceCapable pc, int field, double currentValue);
    String getStringField(PersistenceCapable pc, int field, String currentValue);
    Object getObjectField(PersistenceCapable pc, int field, Object currentValue);

    void setBooleanField(PersistenceCapable pc, int field, boolean currentValue, boolean newValue);
    void setCharField(PersistenceCapable pc, int field, char currentValue, char newValue);
    void setByteField(PersistenceCapable pc, int field, byte currentValue, byte newValue);
    void setShortField(PersistenceCapable pc, int field, short currentValue, short newValue);
    void setIntField(PersistenceCapable pc, int field, int currentValue, int newValue);
    void setLongField(PersistenceCapable pc, int field, long currentValue, long newValue);
    void setFloatField(PersistenceCapable pc, int field, float currentValue, float newValue);
    void setDoubleField(PersistenceCapable pc, int field, double currentValue, double newValue);
    void setStringField(PersistenceCapable pc, int field, String currentValue, String newValue);
    void setObjectField(PersistenceCapable pc, int field, Object currentValue, Object newValue);

    void providedBooleanField(PersistenceCapable pc, int field, boolean currentValue);
    void providedCharField(PersistenceCapable pc, int field, char currentValue);
    void providedByteField(PersistenceCapable pc, int field, byte currentValue);
    void providedShortField(PersistenceCapable pc, int field, short currentValue);
    void providedIntField(PersistenceCapable pc, int field, int currentValue);
    void providedLongField(PersistenceCapable pc, int field, long currentValue);
    void providedFloatField(PersistenceCapable pc, int field, float currentValue);
    void providedDoubleField(PersistenceCapable pc, int field, double currentValue);
    void providedStringField(PersistenceCapable pc, int field, String currentValue);
    void providedObjectField(PersistenceCapable pc, int field, Object currentValue);

    boolean replacingBooleanField(PersistenceCapable pc, int field);
    char replacingCharField(PersistenceCapable pc, int field);
    byte replacingByteField(PersistenceCapable pc, int field);
    short replacingShortField(PersistenceCapable pc, int field);
    int replacingIntField(PersistenceCapable pc, int field);
    long replacingLongField(PersistenceCapable pc, int field);
    float replacingFloatField(PersistenceCapable pc, int field);
    double replacingDoubleField(PersistenceCapable pc, int field);
    String replacingStringField(PersistenceCapable pc, int field);
    Object replacingObjectField(PersistenceCapable pc, int field);
}
