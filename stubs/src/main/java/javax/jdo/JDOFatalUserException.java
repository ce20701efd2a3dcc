/*
 * Stand-in for the JDO 1.0 API (javax.jdo), which Maven Central does not serve (it has JDO 2 and
 * later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo;

public class JDOFatalUserException extends JDOFatalException {
    public JDOFatalUserException(String msg) { super(msg); }
    public JDOFatalUserException(String msg, Throwable[] nested) { super(msg, nested); }
    public JDOFatalUserException(String msg, Throwable nested) { super(msg, nested); }
}
