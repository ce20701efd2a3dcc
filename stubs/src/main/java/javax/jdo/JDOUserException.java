/*
 * Stand-in for the JDO 1.0 API (javax.jdo), which Maven Central does not serve (it has JDO 2 and
 * later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo;

public class JDOUserException extends JDOCanRetryException {
    public JDOUserException() { super(); }
    public JDOUserException(String msg) { super(msg); }
    public JDOUserException(String msg, Throwable[] nested) { super(msg, nested); }
    public JDOUserException(String msg, Throwable nested) { super(msg, nested); }
    public JDOUserException(String msg, Object failed) { super(msg, failed); }
    public JDOUserException(String msg, Throwable[] nested, Object failed) { super(msg, nested, failed); }
    public JDOUserException(String msg, Throwable nested, Object failed) { super(msg, nested, failed); }
}
