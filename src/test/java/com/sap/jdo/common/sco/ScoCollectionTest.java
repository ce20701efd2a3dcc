package com.sap.jdo.common.sco;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The bag's own iterator removes one occurrence at a time; clear and retainAll go through it.
 * An element added internally is tracked once.
 */
class ScoCollectionTest {

    @Test
    void clearAndRetainAllRemoveEveryOccurrence() {
        ScoCollection bag = new ScoCollection(String.class, false);
        bag.addAll(Arrays.asList("a", "b", "a", "c"));
        assertTrue(bag.retainAll(Arrays.asList("a", "c")));
        assertEquals(3, bag.size());
        assertTrue(bag.equals(Arrays.asList("c", "a", "a")));
        bag.clear();
        assertEquals(0, bag.size());
        assertFalse(bag.iterator().hasNext());
        // an element loaded from the data store is tracked once among the non-persistent ones
        bag.addInternal("d");
        assertEquals(Arrays.asList("d"), bag.getNonPCObjects());
    }
}
