/*
 * Stand-in for the JDO 1.0 API (javax.jdo), which Maven Central does not serve (it has JDO 2 and
 * later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo;

import java.util.Iterator;

/** JDO 1.0 member set exactly. */
public interface Extent {
    Iterator iterator();
    boolean hasSubclasses();
    Class getCandidateClass();
    PersistenceManager getPersistenceManager();
    void closeAll();
    void close(Iterator it);
}
