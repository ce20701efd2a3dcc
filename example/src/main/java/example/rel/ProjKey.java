/*
 * Long-valued identity of Proj; the string constructor parses with Long.valueOf, so "12" gives 12
 * and non-numeric text throws NumberFormatException, and equals and hashCode need a non-null id.
 */
package example.rel;

import java.io.Serializable;

/**
 * Application identity of Proj: an object-typed key field.
 */
public class ProjKey implements Serializable {

    public Long id;

    public ProjKey() {
    }

    public ProjKey(String s) {
        id = Long.valueOf(s);
    }

    public boolean equals(Object o) {
        return o instanceof ProjKey && id.equals(((ProjKey) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id.toString();
    }
}
