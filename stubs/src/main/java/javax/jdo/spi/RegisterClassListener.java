/*
 * Stand-in for the JDO 1.0 API (javax.jdo.spi), which Maven Central does not serve (it has JDO 2
 * and later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo.spi;

import java.util.EventListener;

/** Told by JDOImplHelper of every registered persistence-capable class. */
public interface RegisterClassListener extends EventListener {
    void registerClass(RegisterClassEvent event);
}
