package com.sap.jdo.sql.mapping.pc;

import java.io.Serializable;

/**
 * Application identity of Item and Box: the key field as a public field.
 */
public class ItemKey implements Serializable {

    public int id;

    public ItemKey() {
    }

    public ItemKey(String s) {
        id = Integer.parseInt(s);
    }

    public boolean equals(Object o) {
        return o instanceof ItemKey && ((ItemKey) o).id == id;
    }

    public int hashCode() {
        return id;
    }

    public String toString() {
        return String.valueOf(id);
    }
}
