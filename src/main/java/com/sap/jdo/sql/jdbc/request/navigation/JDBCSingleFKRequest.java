/*
 * Navigates a multi-valued foreign-key relationship into a collection. bind keeps the owner and
 * its state manager, and copies the owner's object id key fields into this request. execute runs
 * the query and turns each result row into a persistent object that it adds to the collection.
 * initialize takes the collection type and the element class from the owner's field at _fieldNum,
 * and both the constructor and execute call it. An optional discriminator column selects a
 * subclass per row, and an optional count column gives how often an element occurs.
 */
package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.SCO;
import com.sap.jdo.SCOCollection;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.sco.ScoCollection;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.tc.logging.Location;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.jdo.spi.PersistenceCapable;

public class JDBCSingleFKRequest extends JDBCFKRequest {

  static Class cachedClass;

  private final static Location LOCATION = Location.getLocation(cachedClass == null?( cachedClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCSingleFKRequest")):cachedClass);

  private boolean _bePath;
  private transient boolean _initialized = false;

  /**
   * Declared type of the owner field, which also serves as the element class when the field has no
   * known element type.
   */
  private transient Class _collectionClass = null;

  public JDBCSingleFKRequest(MappingClass mappingClass,
                             int fieldNum,
                             String navigationString,
                             int[] JDBCMap,
                             int[] ResultSetMap,
                             int[] parameterJDBCTypes,
                             int[] resultSetJDBCTypes,
                             boolean hasDiscriminator,
                             boolean hasCountColumn,
                             int[] objectTypeFields) {
		super(mappingClass, fieldNum, hasCountColumn);
    _statementString = navigationString;
    _storeMap = JDBCMap;
    _storeMap1 = null;
    _storeMap2 = null;
    _fetchMap = ResultSetMap;
    _parameterJDBCTypes = parameterJDBCTypes;
    _resultSetJDBCTypes = resultSetJDBCTypes;
    _hasDiscriminator = hasDiscriminator;
    _objectFieldTypes = objectTypeFields;

    initialize();
    traceRequest(LOCATION, "navigation");
  }

  public void bind(PersistenceCapable pc, StateManagerInternal sm) {
    final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";
    _bePath = LOCATION.bePath();
    if (_bePath)
    {
	    LOCATION.entering(METHOD);
    }

    _sm = sm;
		_pc = pc;

    // bind parameters
    // owner OID
    _jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
    if (_bePath)
    {
      LOCATION.exiting();
    }

  }

  /**
   * initialize the referred persistence capable class and the collection type if not provided
   */
  private void initialize() {
    if(!_initialized) {
      // get the type of the field from the owner class
      if (_collectionClass == null) {
        _collectionClass =_sapJDOImplHelper.getAllFieldTypes((Class)_mappingClass.getJavaClass())[_fieldNum];
      }

      if (_referredPCClass == null) {
        _referredPCClass = _sapJDOImplHelper.getAllFieldElementTypes((Class)_mappingClass.getJavaClass())[_fieldNum];
				if (_referredPCClass == null){
					_referredPCClass = _collectionClass;
				}
      }
      _initialized = true;
    }
  }

  public Object execute() {
    final String METHOD = "execute()";
    _bePath = LOCATION.bePath();
    if (_bePath)
    {
      LOCATION.entering(METHOD);
    }

    initialize();

    // createSCOCollection may return null; a plain ArrayList is used instead, and the SCO-specific
    // steps below are then skipped.
    Collection collection = createSCOCollection(_collectionClass, _referredPCClass);
    if(collection==null)
      collection = new ArrayList();
    try {
      _resultSet = _statement.executeQuery();

      while (_resultSet.next()) {
        Class referredPCClass 	= _referredPCClass;
        if(_hasDiscriminator) {
          // With a count column, column 1 holds the count and the UID moves to column 2; without
          // one, the UID is in column 1.
          String UID = _resultSet.getString(_hasCountColumn?2:1);
          // get referred PC class from the JO uid
          final MappingModel mm = _mappingClass.getDeclaringModel();
          MappingClass mc = mm.getMappingClassFromUID(UID, _referredPCClass.getClassLoader());
          referredPCClass = (Class)mc.getJavaClass();
        }
        Object oid = _jdoImplHelper.newObjectIdInstance(referredPCClass);
        _jdoImplHelper.copyKeyFieldsToObjectId(referredPCClass, this, oid);
        StateManagerInternal sm = _pm.getStateManager(oid, referredPCClass);
        if (collection instanceof SCOCollection) {
          // An SCOCollection receives the element through addInternal, paired with its count in an
          // EntryPair when a count column exists.
          if(_hasCountColumn) {
            ((SCOCollection)collection).addInternal(new ScoCollection.EntryPair(_resultSet.getInt(1), sm.getObject()));
          }else {
            ((SCOCollection)collection).addInternal(sm.getObject());
          }
        } else {
           if(_hasCountColumn) {
             // A plain collection gets the same object repeated instead: a count of 3 adds it
             // three times, and a count of 0 adds nothing.
             for(int i=0;i<_resultSet.getInt(1);i++){
           collection.add(sm.getObject());
         }
           }else {
             collection.add(sm.getObject());
         }
        }
      } // end while
    } catch (SQLException e) {
      sqlException(LOCATION, METHOD, e);
    }
    // Only an SCO collection is given the owner state manager and field number; this uses the _sm
    // stored by bind, so bind must come before execute.
    if (collection instanceof SCO){
      ((SCO)collection).setOwner(_sm, _fieldNum);
    }
    if (_bePath)
    {
      LOCATION.exiting();
    }

    return collection;
  }

  /**
   * Loads a class from the class path
   */
  static Class loadClass(String className){
  try{
    return Class.forName(className);
  }
  catch (ClassNotFoundException e){
    throw new NoClassDefFoundError(e.getMessage());
  }
  }

  }
