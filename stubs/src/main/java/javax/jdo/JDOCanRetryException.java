/*
 * Stand-in for the JDO 1.0 API (javax.jdo), which Maven Central does not serve (it has JDO 2 and
 * later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo;

public class JDOCanRetryException extends JDOException {
    public JDOCanRetryException() { super(); }
    public JDOCanRetryException(String msg) { super(msg); }
    public JDOCanRetryException(String msg, Throwable[] nested) { super(msg, nested); }
    public JDOCanRetryException(String msg, Throwable nested) { super(msg, nested); }
    public JDOCanRetryException(String msg, Object failed) { super(msg, failed); }
    public JDOCanRetryException(String msg, Throwable[] nested, Object failed) { super(msg, nested, failed); }
    public JDOCanRetryException(String msg, Throwable nested, Object failed) { super(msg, nested, failed); }
}
