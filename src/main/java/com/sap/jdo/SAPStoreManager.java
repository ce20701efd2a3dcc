/*
 * Declares the SAP storage operations, which work on a PersistenceCapable instance together with
 * its StateManager. They cover insert, update, delete and existence checks. Fields are fetched and
 * verified either as the whole default fetch group or as one other field chosen by number. It also
 * declares connection access, discriminator lookup, extents, query results, locking requests,
 * flush and close.
 */
package com.sap.jdo;

import com.sap.jdo.query.QueryResult;
import com.sap.jdo.query.QueryResultHelper;

import java.sql.Connection;
import java.util.BitSet;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * StoreManager extension, handling all SAP storage related tasks.
 *
 */
public interface SAPStoreManager
{
   /**
    * The no-argument getConnector and the variant taking a user id and password are
    * alternatives.
    */
   public Connector getConnector();
   public Connector getConnector(String userid, String password);
   public Connection getConnection();
   
   public int insert(BitSet loadedFields, BitSet modifiedFields, PersistenceCapable pc, StateManager sm);
   
   public int updateDFG(PersistenceCapable pc, StateManager sm);
   /**
    * Unlike updateDFG, this variant acts on one field outside the default fetch group, selected by
    * its field number; the fetch and verify pairs split the same way.
    */
   public int updateNonDFG(PersistenceCapable pc, StateManager sm, int fieldNumber);
   
   public int delete(BitSet loadedFields, BitSet modifiedFields, PersistenceCapable pc, StateManager sm);
   
   public void verifyExistence(PersistenceCapable pc, StateManager sm);
   
   public void fetchDFG(PersistenceCapable pc, StateManager sm);
   public void fetchNonDFG(PersistenceCapable pc, StateManager sm, int fieldNumber);
   
   public void verifyDFG(PersistenceCapable pc, StateManager sm);
   public void verifyNonDFG(PersistenceCapable pc, StateManager sm, int fieldNumber);
   
   public Class fetchDiscriminator(Class pcClass, Object oid);
   
   public Extent getExtent(Class pcClass, boolean subClasses, PersistenceManager pm);
   
   public QueryResult newQueryResult(QueryResultHelper helper);
   public void forceMemoryQuery(boolean forceMemoryQuery);

   public LockingRequest getLockingRequest(PersistenceCapable pc);

   public void flush();

   public void close();
}
