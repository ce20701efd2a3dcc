/*
 * Navigates a single-valued foreign-key reference. bind keeps the owner object and its state
 * manager, and copies the owner's object id key fields into this request. execute then runs the
 * query and turns the first result row into the referenced persistent object. The referenced class
 * is the owner's field type at _fieldNum, unless a discriminator column names a subclass by UID.
 * initialize resolves that class lazily and is called by both the constructor and execute.
 */
package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.tc.logging.Location;

import java.sql.SQLException;

import javax.jdo.spi.PersistenceCapable;

public class JDBCSimpleSingleFKRequest extends JDBCFKRequest {

  static Class cachedClass;

  /**
   * Static fields start null, so the first evaluation always goes through loadClass, which
   * rethrows a missing class as NoClassDefFoundError.
   */
  private final static Location LOCATION = Location.getLocation(cachedClass == null?( cachedClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCSimpleSingleFKRequest")):cachedClass);

  private boolean _bePath;
  private transient boolean _initialized = false;

  public JDBCSimpleSingleFKRequest(MappingClass mappingClass,
                                   int fieldNum,
                                   String navigationString,
                                   int[] JDBCMap,
                                   int[] ResultSetMap,
                                   int[] parameterJDBCTypes,
                                   int[] resultSetJDBCTypes,
                                   boolean hasDiscriminator,
                                   int[] objectTypeFields) {
    super(mappingClass, fieldNum);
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
    LOCATION.entering(METHOD);

    _sm = sm;
    _pc = pc;

    // Copies the owner's object id key fields with this request as the field consumer; _storeMap
    // was set to the JDBC map in the constructor.
    _jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
    LOCATION.exiting();
  }

  private void initialize() {
    if(!_initialized) {
      // Looked up only when no referred class is set yet; the owner class's field types are
      // indexed by _fieldNum.
      if (_referredPCClass == null) {
        // get the type of the field from the owner class
        _referredPCClass = _sapJDOImplHelper.getAllFieldTypes((Class)_mappingClass.getJavaClass())[_fieldNum];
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
    PersistenceCapable pc = null;
    try {
      _resultSet = _statement.executeQuery();

      // Only the first row is read; with no row pc stays null and null is returned.
      if (_resultSet.next()) { // in case of a single field, no need to create a collection
        Class referredPCClass = _referredPCClass;
        if(_hasDiscriminator) {
          // With a discriminator, column 1 carries the UID of the concrete class, which is
          // resolved through the owner's mapping model using the referred class's class loader.
          String UID = _resultSet.getString(1);
          // get referred PC class from the JO uid
          final MappingModel mm = _mappingClass.getDeclaringModel();
          MappingClass mc = mm.getMappingClassFromUID(UID, _referredPCClass.getClassLoader());
          referredPCClass = (Class)mc.getJavaClass();
        }
        // Builds an object id for the resolved class from this request's key values, then obtains
        // the persistent object from the persistence manager's state manager for that id.
        Object oid = _jdoImplHelper.newObjectIdInstance(referredPCClass);
        _jdoImplHelper.copyKeyFieldsToObjectId(referredPCClass, this, oid);
        StateManagerInternal sm = _pm.getStateManager(oid, referredPCClass);
        pc = sm.getObject();
      }
    } catch (SQLException e) {
      sqlException(LOCATION, METHOD, e);
    }
    if (_bePath)
    {
      LOCATION.exiting();
    }
    return pc;
  }

  static Class loadClass(String className){
  try{
    return Class.forName(className);
  }
  catch (ClassNotFoundException e){
    throw new NoClassDefFoundError(e.getMessage());
  }
  }

  }
