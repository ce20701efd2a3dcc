package example.rel;

/**
 * Application identity of Dept.
 */
public class DeptKey extends IntKey {

    public DeptKey() {
    }

    public DeptKey(String s) {
        super(s);
    }
}
