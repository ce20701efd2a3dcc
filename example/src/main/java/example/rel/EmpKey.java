package example.rel;

/**
 * Application identity of Emp and its subclasses.
 */
public class EmpKey extends IntKey {

    public EmpKey() {
    }

    public EmpKey(String s) {
        super(s);
    }
}
