package example.rel;

import java.io.Serializable;

/**
 * Application identity with one int key field, the base of the object-id classes of this package
 * whose key is an int; ids of different classes never equal each other.
 */
public abstract class IntKey implements Serializable {

    public int id;

    public IntKey() {
    }

    public IntKey(String s) {
        id = Integer.parseInt(s);
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((IntKey) o).id == id;
    }

    public int hashCode() {
        return id;
    }

    public String toString() {
        return String.valueOf(id);
    }
}
