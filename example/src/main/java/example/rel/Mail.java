/*
 * Wraps an address string as a serializable Contact whose equality and hash code depend only on
 * the address, which must be non-null because both dereference it.
 */
package example.rel;

import java.io.Serializable;

/**
 * A contact that is not persistence-capable; stored serialized.
 */
public class Mail implements Contact, Serializable {

    String address;

    public Mail(String address) {
        this.address = address;
    }

    public boolean equals(Object o) {
        return o instanceof Mail && ((Mail) o).address.equals(address);
    }

    public int hashCode() {
        return address.hashCode();
    }

    public String toString() {
        return "Mail " + address;
    }
}
