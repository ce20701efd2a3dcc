/*
 * Stand-in for the JDO 1.0 API (javax.jdo), which Maven Central does not serve (it has JDO 2 and
 * later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo;

import java.util.Collection;
import java.util.Properties;

/** JDO 1.0 member set exactly (pool settings, no close()). */
public interface PersistenceManagerFactory extends java.io.Serializable {
    PersistenceManager getPersistenceManager();
    PersistenceManager getPersistenceManager(String userid, String password);

    void setConnectionUserName(String userName);
    String getConnectionUserName();
    void setConnectionPassword(String password);
    void setConnectionURL(String url);
    String getConnectionURL();
    void setConnectionDriverName(String driverName);
    String getConnectionDriverName();
    void setConnectionFactoryName(String connectionFactoryName);
    String getConnectionFactoryName();
    void setConnectionFactory(Object connectionFactory);
    Object getConnectionFactory();
    void setConnectionFactory2Name(String connectionFactoryName);
    String getConnectionFactory2Name();
    void setConnectionFactory2(Object connectionFactory);
    Object getConnectionFactory2();

    void setMultithreaded(boolean flag);
    boolean getMultithreaded();
    void setOptimistic(boolean flag);
    boolean getOptimistic();
    void setRetainValues(boolean flag);
    boolean getRetainValues();
    void setRestoreValues(boolean restoreValues);
    boolean getRestoreValues();
    void setNontransactionalRead(boolean flag);
    boolean getNontransactionalRead();
    void setNontransactionalWrite(boolean flag);
    boolean getNontransactionalWrite();
    void setIgnoreCache(boolean flag);
    boolean getIgnoreCache();

    int getMaxPool();
    void setMaxPool(int maxPool);
    int getMinPool();
    void setMinPool(int minPool);
    int getMsWait();
    void setMsWait(int msWait);

    Properties getProperties();
    Collection supportedOptions();
}
