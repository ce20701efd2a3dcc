/*
 * Drives a JDBC transaction on the connection supplied by its JDBCStoreManager. begin switches
 * auto-commit off, and commit or rollback then end the work on that connection inside the store
 * manager's resource context, releasing the store manager's locks when no JTA transaction exists.
 * A rollback-only flag set by setRollbackOnly makes beforeCompletion and commit throw
 * JDODataStoreException until a rollback clears it. All tracing goes through one shared Location,
 * and each traced method rereads whether tracing is on.
 */
package com.sap.jdo.sql.jdbc;

import com.sap.jdo.Connector;
import com.sap.jdo.EJBImplHelper;
import com.sap.tc.logging.Location;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jdo.JDODataStoreException;

public class JDBCConnector implements Connector {

  /**
   * Resolves this class by name once and stores it in jdbcConnectorClass. That field has no
   * initializer, so the value set here during class initialization is kept.
   */
  private final static Location LOCATION = Location.getLocation(
  JDBCConnector.jdbcConnectorClass == null ? JDBCConnector.jdbcConnectorClass = classForName("com.sap.jdo.sql.jdbc.JDBCConnector") 
                                           : JDBCConnector.jdbcConnectorClass);
        
  /**
   * Cached trace levels, reread from LOCATION at the start of each traced method.
   */
  private boolean _bePath, _beInfo;

  private JDBCStoreManager _storeManager;

  private boolean _rollbackOnly = false;

  /**
   * The user id and password only reach the trace output, with the password masked; the connection
   * itself comes from the store manager.
   */
  public JDBCConnector(JDBCStoreManager storeManager, String userid, String password) {

    final String METHOD = "<DBCStoreManager storeManager, String userid, String password)";
    
    _bePath = LOCATION.bePath();

    if (_bePath) {
      LOCATION.entering(METHOD, new Object[] {storeManager, userid, "*****"});
    }

    _storeManager = storeManager;

    if (_bePath) {
      LOCATION.exiting();
    }
  }

  public JDBCConnector(JDBCStoreManager storeManager) {

    this(storeManager, "", "");
  }

  public void begin(boolean optimistic) {

    final String METHOD = "begin(boolean)";
    
    _bePath = LOCATION.bePath();

    if (_bePath) {
      LOCATION.entering(METHOD, new Object[] {new Boolean(optimistic)});
    }

    if (EJBImplHelper.isManaged()) {
      // no special handling for managed environments
    }

    // With auto-commit off, statements stay in one transaction until commit or rollback ends it.
    setAutoCommitOnConnection(false);

    if (_bePath) {
      LOCATION.exiting();
    }
  }

  public void beforeCompletion() {

    // Fails the transaction before completion when rollback only was requested, so the commit step
    // is never reached.
    if (_rollbackOnly) {
      throw new JDODataStoreException("Commit not possible: rollback only has been set");
    }
  }

  public void flush() {
    // Nothing to flush.
  }

  public void commit() {

    final String METHOD = "commit()";

    _bePath = LOCATION.bePath();
    if (_bePath) {
      LOCATION.entering(METHOD);
    }

    // Checked before the connection is touched. The flag stays set, so every later commit also
    // fails until rollback runs.
    if (_rollbackOnly) {
      throw new JDODataStoreException("Commit not possible: rollback only has been set");
    }

    try {
      _storeManager.enterResourceContext();
      _storeManager.getConnection().commit();
      // The lock service releases a JTA transaction's locks itself when it completes.
      if (EJBImplHelper.getTransaction() == null) {
        _storeManager.unLockAll();
      }
    } catch (SQLException e) {
      throw new JDODataStoreException("SQL error: commit failed", e);
    } finally {
      // Runs after a successful commit and after an SQLException, so the resource context entered
      // above is left in both cases.
      _storeManager.exitResourceContext();
    }

    if (_bePath) {
      LOCATION.exiting();
    }
  }

  public void rollback() {

    final String METHOD = "rollback()";
    _bePath = LOCATION.bePath();

    if (_bePath) {
      LOCATION.entering(METHOD);
    }

    try {
      _storeManager.enterResourceContext();
      _storeManager.getConnection().rollback();
      if (EJBImplHelper.getTransaction() == null) {
        _storeManager.unLockAll();
      }
    } catch (SQLException e) {
      throw new JDODataStoreException("SQL error: rollback failed", e);
    } finally {
      // Because this runs in the finally block, the flag is cleared even when the rollback itself
      // fails with an SQLException.
      _storeManager.exitResourceContext();
      // resetting rollbackOnly property
      _rollbackOnly = false;
    }

    if (_bePath) {
      LOCATION.exiting();
    }
  }

  /**
   * Only sets the flag; the connection is not touched here.
   */
  public void setRollbackOnly() {

    final String METHOD = "setRollbackOnly()";

    _beInfo = LOCATION.beInfo();
    if (_beInfo) {
      LOCATION.infoT(METHOD, "The transaction was set to rollback only");
    }

    _rollbackOnly = true;
  }

  public boolean getRollbackOnly() {

    return _rollbackOnly;
  }

  private void setAutoCommitOnConnection(boolean autoCommit) {
    // now we set the autoCommit property of our connection
    try {
      Connection connection = _storeManager.getConnection();
      _storeManager.enterResourceContext();
      // only change the setting if it differs from the connection's current one
      boolean autoCommitOnConnection = connection.getAutoCommit();
      if (autoCommit != autoCommitOnConnection) {
        connection.setAutoCommit(autoCommit);
      }
    } catch (SQLException e) {
      throw new JDODataStoreException("SQL error: setAutoCommit(false) not successful", e);
    } finally {
      _storeManager.exitResourceContext();
    }
  }
  
  /**
   * Turns a missing class into NoClassDefFoundError, an Error, so the static initializer of
   * LOCATION needs no checked-exception handling.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  static Class jdbcConnectorClass;  
  
}
