/*
 * Stand-in for the JDO 1.0 API (javax.jdo), which Maven Central does not serve (it has JDO 2 and
 * later only, whose interfaces differ). Holds only the members the project calls or implements.
 */
package javax.jdo;

/**
 * Root of the JDO exceptions: unchecked, with optional nested throwables and a failed object.
 * getCause() is the first nested throwable (so a stack trace shows it); toString names them all.
 */
public class JDOException extends RuntimeException {

    private final Throwable[] nested;
    private final transient Object failed;

    public JDOException() { this(null, (Throwable[]) null, null); }
    public JDOException(String msg) { this(msg, (Throwable[]) null, null); }
    public JDOException(String msg, Throwable[] nested) { this(msg, nested, null); }
    public JDOException(String msg, Throwable nested) { this(msg, new Throwable[] {nested}, null); }
    public JDOException(String msg, Object failed) { this(msg, (Throwable[]) null, failed); }
    public JDOException(String msg, Throwable nested, Object failed) { this(msg, new Throwable[] {nested}, failed); }

    public JDOException(String msg, Throwable[] nested, Object failed) {
        super(msg);
        this.nested = nested;
        this.failed = failed;
    }

    public Throwable[] getNestedExceptions() {
        return nested;
    }

    public Throwable getCause() {
        return nested == null || nested.length == 0 ? null : nested[0];
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        if (failed != null)
            sb.append("\nFailedObject:").append(failed);
        if (nested != null)
            for (int i = 0; i < nested.length; i++)
                if (nested[i] != null)
                    sb.append("\nNestedThrowables:\n").append(nested[i]);
        return sb.toString();
    }
}
