/*
 * String identity of Phone: equals and hashCode dereference num, so it must be set first, and
 * toString returns num unchanged, so new PhoneKey(k.toString()) equals k.
 */
package example.rel;

import java.io.Serializable;

/**
 * Application identity of Phone: a String key field.
 */
public class PhoneKey implements Serializable {

    public String num;

    public PhoneKey() {
    }

    public PhoneKey(String s) {
        num = s;
    }

    public boolean equals(Object o) {
        return o instanceof PhoneKey && num.equals(((PhoneKey) o).num);
    }

    public int hashCode() {
        return num.hashCode();
    }

    public String toString() {
        return num;
    }
}
