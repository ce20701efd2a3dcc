package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import javax.jdo.spi.PersistenceCapable;

/**
 * This class represents delete requests for Double-FK relationships.
 *
 */
public class JDBCDoubleDeleteRequest extends JDBCFKRequest {

	private static final Location LOCATION =
		Location.getLocation(JDBCDoubleDeleteRequest.class);

	/**
	 * The path trace flag, true if entering and exiting are traced.
	 */
	private boolean _bePath;

	/**
	 * The constructor.
	 * @param mappingClass the mapping class responsible for the delete request
	 * @param fieldNum the field number of the corresponding PC-field
	 * @param deleteString the prepared delete string
	 * @param JDBCMap the JDBCMap for the binding of request parameters
	 * @param parameterJDBCTypes The type information for the parameters
	 */
	public JDBCDoubleDeleteRequest(
		MappingClass mappingClass,
		int fieldNum,
		String deleteString,
		int[] JDBCMap,
		int[] parameterJDBCTypes) {
		// One store map binds all parameters; the paired maps stay null because only the owner's
		// key is bound.
		super(mappingClass, fieldNum);
		_statementString = deleteString;
		_storeMap = JDBCMap;
		_storeMap1 = null;
		_storeMap2 = null;
		_fetchMap = null;
		_parameterJDBCTypes = parameterJDBCTypes;
		_resultSetJDBCTypes = null;
		_hasDiscriminator  = false;
		traceRequest(LOCATION, "delete");
	}

	/**
	 * Binds the key fields of the object id to the Request
	 * and adds the statement to the batch.
	 * @param pc the objects PersistenceCapable
	 * @param sm the objects StateManager
	 */
	public void bind(PersistenceCapable pc, StateManagerInternal sm) {
		final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";
		// The trace level is read on every bind, so a logging change applies from the next call.
		_bePath = LOCATION.bePath();
		if (_bePath){
			LOCATION.entering(METHOD);
		}
		// Copies the owner's object-id key fields to the parameter positions given by _storeMap;
		// this must precede addBatch so the batch entry carries them.
		JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(),this,pc.jdoGetObjectId());
		// Each bind queues one entry; nothing is sent until execute.
		addBatch();
		if (_bePath){
			LOCATION.exiting();
		}
	}
	
	/**
	 * Executes the Request.
	 */
	public Object execute() {
		final String METHOD = "execute()";
		LOCATION.entering(METHOD);
		// Runs every entry queued by bind; a delete yields no objects, hence null.
		executeBatch();
		LOCATION.exiting();
		return null;
	}
	
	/**
	 * Stores an object-typed key field of the owner, typed as the mapping class declares it.
	 */
	public void storeObjectField(int fieldNum, Object value) {
		super.storeObjectField(fieldNum, value);
	}

	/**
	 * Fetch the value of the corresponding column in the object
	 * table into the field using JDBC interface.
	 * @param fieldNum the PC field number of the delete request
	 * @exception UnsupportedOperationException the method is not implemented
	 */
	public Object fetchObjectField(int fieldNum) {
		throw new UnsupportedOperationException();
	}
}
