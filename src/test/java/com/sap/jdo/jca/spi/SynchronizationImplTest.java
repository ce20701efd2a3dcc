package com.sap.jdo.jca.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.Synchronization;

import org.junit.jupiter.api.Test;

class SynchronizationImplTest {

    @Test
    void callsBackLastAddedFirst() {
        List<String> calls = new ArrayList<>();
        SynchronizationImpl chain = new SynchronizationImpl();
        Synchronization b = sync("b", calls);
        chain.add(sync("a", calls));
        chain.add(b);
        chain.add(sync("c", calls));
        assertTrue(chain.remove(b));
        chain.beforeCompletion();
        chain.afterCompletion(3);
        assertEquals(List.of("c.before", "a.before", "c.after3", "a.after3"), calls);
    }

    private static Synchronization sync(String name, List<String> calls) {
        return new Synchronization() {
            public void beforeCompletion() { calls.add(name + ".before"); }
            public void afterCompletion(int status) { calls.add(name + ".after" + status); }
        };
    }
}
