package com.sap.jdo;

/** Interface for transaction demarcation callbacks.
 */
public interface Connector {
    /** To be called when a user or an external transaction manager
     * begins a transaction.  Note that the PersistenceManager may
     * implicitly start the transaction as well, so the edge between
     * two transactions may be somewhat fuzzy.
     */
    public void begin(boolean optimistic);

    /** To be called just before a transaction completes.
     */
    public void beforeCompletion();

    /** Flushes all dirty, new, and deleted instances into the datastore.
     */
    public void flush();

    /** Ends the transaction. */
    public void commit();

    /** Rolls the transaction back. */
    public void rollback();

    /** Marks the transaction for rollback. */
    public void setRollbackOnly();

    /** Returns true, if the top-level transaction is marked for rollback.
     */
    public boolean getRollbackOnly();
}
