/*
 * Stand-in for the JDO 1.0 API (javax.jdo), which Maven Central does not serve (it has JDO 2 and
 * later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo;

public class JDOFatalException extends JDOException {
    public JDOFatalException(String msg) { super(msg); }
    public JDOFatalException(String msg, Throwable[] nested) { super(msg, nested); }
    public JDOFatalException(String msg, Throwable nested) { super(msg, nested); }
}
