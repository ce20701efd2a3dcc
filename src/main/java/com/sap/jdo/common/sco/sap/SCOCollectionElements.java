package com.sap.jdo.common.sco.sap;

import java.util.Collection;
import java.util.HashMap;

/**
 * The changes of a tracked collection against its last image as stored, which the relationship
 * requests write. Maps are keyed by the object id of a persistent element, otherwise by the element,
 * and hold ScoCollection.EntryPair values.
 */
public interface SCOCollectionElements extends Collection {
    void resetElements();
    HashMap getAddedColElements(Object lastImage);
    HashMap getChangedColElements(Object lastImage);
    Collection getRemovedElements(Object lastImage);
    Collection getAddedSetElements(Object lastImage);
    Collection getNonPCObjects();
    /**
     * 0 no change, 1 new, 2 replaced, 3 all removed.
     */
    byte getNonPCObjectsChanges(Object lastImage);
}
