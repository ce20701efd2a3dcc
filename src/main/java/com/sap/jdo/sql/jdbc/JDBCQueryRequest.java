/*
 * Runs one SQL select built from a statement tree and turns its rows, one at a time, into
 * persistent objects through the Iterator interface. A request is created in one of two ways: with
 * a statement, field maps and parameter evaluators, or as a forced empty or in-memory request that
 * never reaches JDBC. Callers call prepare to hand over the factory, store manager and persistence
 * manager, then setParameters, then execute. Execute binds the parameters, opens the result set
 * and wraps this request in a JDBCQueryResult. That result drives hasNext and next, and closing
 * sets the flag that ends iteration.
 */
package com.sap.jdo.sql.jdbc;

import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.common.query.util.scope.ParameterTable;
import com.sap.jdo.sql.RequestFactory;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.jdbc.request.JDBCSingleStatementRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.sql.tree.SelectStatement;
import com.sap.tc.logging.Location;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.jdo.spi.PersistenceCapable;

public class JDBCQueryRequest extends JDBCSingleStatementRequest implements Iterator {
  
  /**
   * The class object comes from the static jdbcQueryRequestClass, which is loaded by name on first
   * use and then reused.
   */
  private static final Location LOCATION =
     Location.getLocation( JDBCQueryRequest.jdbcQueryRequestClass == null
                            ? (jdbcQueryRequestClass = classForName("com.sap.jdo.sql.jdbc.JDBCQueryRequest"))
                            : JDBCQueryRequest.jdbcQueryRequestClass);
  
  /**
   * Trace levels are read once per request, so changing them later does not affect a request that
   * already exists.
   */
  private final boolean _bePath;
  private final boolean _beDebug;
  
  /**
   * Evaluated in array order in execute; each non-null value takes the next host variable index.
   */
  private QueryParameterEvaluator _parameterEvaluators[];
  /**
   * Field numbers handed to the state manager for ordinary fields; relationship fields are filled
   * in a second pass in next.
   */
  private int _replaceFields[];
  private int _relationshipFields[];
  
  private final boolean _forceEmptyResult;
  private final boolean _forceMemoryQuery;

  private final SelectStatement _selectStatement;

  /**
   * Lookahead pair: _resultSetNextCalled records that the cursor was advanced and _hasNext holds
   * what that advance returned, so repeated hasNext calls move the cursor only once per row.
   */
  private transient boolean _hasNext     = false;
  private transient boolean _resultSetNextCalled = false;
  
  protected transient boolean _closed = false;
  
  /**
   * Set once the Java class of the mapping class is cached in _pcClass.
   */
  private transient boolean _initialized;
  
  private transient Class _pcClass;
  
  public JDBCQueryRequest( MappingClass bestMatchingClass, 
                           SelectStatement aSelectStatement,
                           int fetchMap[],
                           int FKResultSetMap[][],
                           int replaceFields[], 
                           int relationshipFields[],
                           int objectFieldTypes[],
                           int resultSetJDBCTypes[],
                           boolean hasDiscriminator,
                           QueryParameterEvaluator parameterEvaluators[] ) {
    super(bestMatchingClass, -1);
    _fetchMap           = fetchMap;
    _relationshipMap    = FKResultSetMap;
    _parameterEvaluators = parameterEvaluators;
    _replaceFields       = replaceFields;
    _relationshipFields  = relationshipFields;
    _objectFieldTypes    = objectFieldTypes;
    _resultSetJDBCTypes  = resultSetJDBCTypes;
    _hasDiscriminator    = hasDiscriminator;
    _forceEmptyResult = false;
    _forceMemoryQuery = false;
    
    // Caches the Java class before any row is read; the second constructor skips this, and next
    // does it lazily.
    initialize();
    
    _bePath = LOCATION.bePath();
    _beDebug = LOCATION.beDebug();
    
    _selectStatement = aSelectStatement; 
    traceRequest(LOCATION,"requestString");
  }
  
  /**
   * Used for requests that never touch the database: either always empty or evaluated in memory.
   * No statement or evaluators are set, so setParameters has nothing to do on such a request.
   */
  public JDBCQueryRequest( MappingClass bestMatchingClass, 
                            boolean forceEmptyResult, boolean forceMemoryQuery ) {
    super(bestMatchingClass, -1);
    _forceMemoryQuery = forceMemoryQuery;
    _forceEmptyResult = forceEmptyResult;
  
    _bePath = LOCATION.bePath();
    _beDebug = LOCATION.beDebug();    
    _selectStatement = null;
  } 
  
  public boolean emptyRequest() {
    return _forceEmptyResult;
  }

  public boolean forceMemoryQuery() {
    return _forceMemoryQuery;
  }
  
  /**
   * Only stores the collaborators; the JDBC statement is prepared later in execute through
   * super.prepare. A memory query leaves them unset, and execute returns before it would use them.
   */
  public void prepare(RequestFactory rf, JDBCStoreManager srm, PersistenceManagerInternal pm) {    
    
    if (_forceMemoryQuery) {
      return ; //memoryquery -> do nothing
    }
    
    this._rf   = rf;
    this._pm   = pm;
    this._srm  = srm;      
    
  }
  
  public void setParameters(ParameterTable parameterTable) {
    // The null check lets requests without evaluators, such as the forced empty or in-memory ones,
    // pass through.
    for (int i=0; _parameterEvaluators != null && i<_parameterEvaluators.length; i++) {      
      _parameterEvaluators[i].setPm(this._pm);
      _parameterEvaluators[i].setParameterTable(parameterTable);
    }
  }
  
  private void initialize()
  {
    if(!_initialized) {    
      if(_pcClass==null)  _pcClass = (Class)getMappingClass().getJavaClass();
      _initialized=true;
    }
  }  

  public Object execute() {
   
    final String METHOD="execute()";
    if (_bePath) LOCATION.entering(METHOD);
   
    if (_forceMemoryQuery) {
      return null;
    }
    
    if (_forceEmptyResult) {
      return new JDBCQueryResult(_pm, this, null);
    }
    
    // The SQL text is rendered from the tree on each execute, before the statement is prepared.
    _statementString = _selectStatement.toSqlString();
    
    super.prepare(_rf, _srm, _pm);
    JDBCQueryResult result = null;
    try {
      // JDBC host variables start at 1. Example: a scalar 5, then a collection {a, null, b}, binds
      // 5 at 1, a at 2 and b at 3; the null element is skipped without using an index.
      int hostVarIndex = 1;
      for (int i=0;i<_parameterEvaluators.length;i++) {
        QueryParameterEvaluator evaluator = _parameterEvaluators[i];
        int jdbcType = evaluator.getTmpJdbcType();
        
        if (evaluator.isCollectionParameter()) {
          Collection col = (Collection) evaluator.evaluateParameterValue();
          Iterator iter = col.iterator();
          while ( iter.hasNext() ) {
            Object obj = iter.next();
            if (obj != null) {
              Class fieldType = obj.getClass();
              bindParameterValue(fieldType, jdbcType, hostVarIndex++, obj);
            }
          }
        } else {
          Object parameterValue = evaluator.evaluateParameterValue();
          // A null value or the navigation-through-null marker binds nothing and leaves
          // hostVarIndex unchanged.
          if (parameterValue != null && 
              parameterValue != QueryParameterEvaluator.NAVIAGTION_THROUGH_NULL_POINTER ) {
            Class fieldType = _parameterEvaluators[i].getEvaluatedParameterClass();
            bindParameterValue(fieldType, jdbcType, hostVarIndex++, parameterValue);
          }
        }
      }
      // Resetting _closed and the lookahead flags lets the first hasNext call fetch the first row
      // of the new result set.
      _resultSet = _statement.executeQuery();
      _closed = false;
      result = new JDBCQueryResult(_pm, this, _statementString );
      _resultSetNextCalled = false;
      _hasNext     = false;

      return result;
      
    } catch (SQLException e) {
      sqlException(LOCATION, METHOD,e);
    }
    // Reached only when sqlException returns instead of throwing; result is still null then.
    return result;
  }
 
  public boolean hasNext() {
    final String METHOD="hasNext()";
    if (_bePath) LOCATION.entering(METHOD);
    boolean hasNext = false;
    // A closed request reports no more rows without touching the result set.
    if (!_closed) {
      try {
        if (!_resultSetNextCalled) {
          _resultSetNextCalled = true;
          _hasNext = _resultSet.next();
        }
        hasNext = _hasNext;
      } catch (SQLException e) {
        sqlException(LOCATION,METHOD,e, _statementString);
      }
    }
    
    if( _bePath ) LOCATION.exiting(hasNext);
    return hasNext;
  } 
  
  public Object next() {
    if (_closed) {
      throw new NoSuchElementException();
    }
    if ( ! hasNext() ) {
      throw new NoSuchElementException();
    }
    // Clears the lookahead so the following hasNext advances the cursor to the next row.
    _resultSetNextCalled=false;

    initialize();
    
    
    Class pcClass = _pcClass;
    // With a discriminator, column 1 holds the class UID. It is resolved through the declaring
    // model to the concrete class, using the base class's loader.
    if (_hasDiscriminator) {
      String UID=null;
      try {
        UID = _resultSet.getString(1);
        MappingModel mm = getMappingClass().getDeclaringModel();
        MappingClass mc = mm.getMappingClassFromUID(UID, pcClass.getClassLoader());
        pcClass = (Class)mc.getJavaClass();
      } catch (SQLException e) {
        sqlException(LOCATION,"next()",e);
      }
    }
    // The object id is built from the key fields this request supplies from the current row. The
    // persistence manager then returns the state manager for that id, whose fields are filled from
    // the row, plain fields before relationship fields.
    Object oid = _jdoImplHelper.newObjectIdInstance(pcClass);
    _jdoImplHelper.copyKeyFieldsToObjectId(pcClass, this, oid);
    _sm = _pm.getStateManager(oid,pcClass);
    _pc = _sm.getObject();
    PersistenceCapable pc = (PersistenceCapable)_sm.getObject();
    _sm.replaceFields(_replaceFields,this);
    _sm.replaceFields(_relationshipFields,this);
    ((JDBCStoreManager)_srm).lockShared(pc);
    return pc;
  }

  public void remove() {
    throw new UnsupportedOperationException("remove not supported");
  }


  public void close() {
    // The flag is set first, so hasNext answers false from this point on, even while the
    // superclass closes.
    _closed = true;
    super.close();
  }
  
  /**
   * Package visible; JDBCQueryResult treats a closed request as one whose rows are all loaded.
   */
  boolean isClosed() {
    return _closed;
  }

  /**
   * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so the
   * lookup can run inside a static field initializer.
   */
  static Class classForName( String className ){
    try{
        return Class.forName(className);
    }catch( ClassNotFoundException notFound ){
        throw new NoClassDefFoundError(notFound.getMessage() );
    }
  }

/**
 * Filled lazily by the LOCATION initializer.
 */
static Class jdbcQueryRequestClass;



}
