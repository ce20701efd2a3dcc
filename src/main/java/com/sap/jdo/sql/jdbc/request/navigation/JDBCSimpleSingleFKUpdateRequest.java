/*
 * Updates the foreign key of an owner row in batches. Each bind call fills the foreign-key
 * parameters from the referred object's object id, or sets them to SQL NULL when the value is
 * null. It then fills the owner's primary-key parameters from the owner's own object id and calls
 * addBatch. execute runs executeBatch and returns null. The request reads no result set, so
 * fetchObjectField is unsupported.
 */
package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.sql.SQLException;

import javax.jdo.spi.PersistenceCapable;

public class JDBCSimpleSingleFKUpdateRequest extends JDBCFKRequest {

  static Class cachedClass;

  private final static Location LOCATION = Location.getLocation(cachedClass == null?( cachedClass = loadClass("com.sap.jdo.sql.jdbc.request.navigation.JDBCSimpleSingleFKUpdateRequest")):cachedClass);

   private boolean _bePath;

 public JDBCSimpleSingleFKUpdateRequest(MappingClass mappingClass,
                                         int fieldNum,
                                         String updateString,
                                         int[] FKJDBCMap,
                                         int[] PKJDBCMap,
                                         int[] parameterJDBCTypes,
                                         byte[] nullValueTreatment,
                                         Object[] defaultValues,
                                         Class referredPCClass)
 {
   super(mappingClass, fieldNum);
   _statementString = updateString;
   _storeMap = null;
   _storeMap1 = FKJDBCMap;
   _storeMap2=PKJDBCMap;
   _fetchMap = null;
   _parameterJDBCTypes = parameterJDBCTypes;
   _resultSetJDBCTypes = null;
   _hasDiscriminator = false;
   _nullValueTreatment=nullValueTreatment;
   _defaultValues=defaultValues;
   _referredPCClass=referredPCClass;
   traceRequest(LOCATION, "update");
 }

 public void bind(PersistenceCapable pc, StateManagerInternal sm, Object value) {
   final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";
   _bePath = LOCATION.bePath();
   if (_bePath)
   {
	    LOCATION.entering(METHOD); //$JL-METHOD_CALL$
	}
   //set FK
   _storeMap=_storeMap1;
   if(value!=null) {
     Class pcClass=((PersistenceCapable)value).getClass();
     Object oid=((PersistenceCapable)value).jdoGetObjectId();
     _checkNullValues=false;
    _jdoImplHelper.copyKeyFieldsFromObjectId(pcClass, this, oid);
   }
   else {
     try {
     for (int j = 0; j < _storeMap.length; j++) {
       int parameterIndex=_storeMap[j];
       // -1 marks a parameter that is not bound
       if(parameterIndex!=-1){
        // Map entries are 1-based JDBC parameter indexes, so index 3 takes its SQL type from
        // _parameterJDBCTypes[2].
        _statement.setNull ( parameterIndex,
                              _parameterJDBCTypes[parameterIndex-1]
                          );
       }
     }
     }
    catch (SQLException e) {
      sqlException(LOCATION, METHOD, e);
    }
   }
   // set PK
   _storeMap=_storeMap2;
   _checkNullValues=true;
   // The owner's key is bound after the FK part whether or not value was null, so every batched
   // row carries the key of the row to update.
   _jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
   addBatch();
   if (_bePath)
   {
	    LOCATION.exiting();
	  }
 }

 public Object execute() {
   final String METHOD = "execute()";
   _bePath = LOCATION.bePath();
   if (_bePath)
   {
     LOCATION.entering(METHOD);
   }
   // Sends the rows queued by the preceding bind calls; an update yields no object, so null is
   // returned.
   executeBatch();
   if (_bePath)
   {
     LOCATION.exiting();
   }
   return null;
 }

 public Object fetchObjectField(int fieldNum){
   throw new UnsupportedOperationException();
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
