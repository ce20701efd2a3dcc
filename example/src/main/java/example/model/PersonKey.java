package example.model;

import java.io.Serializable;

/**
 * Application identity of Person and its subclasses: the key field as a public field.
 */
public class PersonKey implements Serializable {

    public int id;

    public PersonKey() {
    }

    public PersonKey(String s) {
        id = Integer.parseInt(s);
    }

    public boolean equals(Object o) {
        return o instanceof PersonKey && ((PersonKey) o).id == id;
    }

    public int hashCode() {
        return id;
    }

    public String toString() {
        return String.valueOf(id);
    }
}
