package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.util.Collection;
import java.util.Iterator;

import javax.jdo.spi.PersistenceCapable;

/**
 * This class represents delete requests for Double-FK relationships.
 *
 */
public class JDBCDoubleFKDeleteRequest extends JDBCFKRequest {

	private static final Location LOCATION =
		Location.getLocation(JDBCDoubleFKDeleteRequest.class);

	/**
	 * The path trace flag, true if entering and exiting are traced.
	 */
	private boolean _bePath = false;
	
	/**
	 * Constructor.
	 * @param mappingClass the mapping class responsible for the delete request
	 * @param fieldNum the field number of the corresponding PC-field
	 * @param deleteString the precomputed delete SQL statement
	 * @param FKMSideJDBCMap The currently used JDBC-Map for the statement this 
	 * 			request execute. 
	 * @param FKNSideJDBCMap The currently used JDBC-Map for the statement this 
	 * 			request execute. 
	 * @param parameterJDBCTypes The type information for the parameters
	 */
	public JDBCDoubleFKDeleteRequest(
		MappingClass mappingClass,
		int fieldNum,
		String deleteString,
		int[] FKMSideJDBCMap,
		int[] FKNSideJDBCMap,
		int[] parameterJDBCTypes) {
		super(mappingClass, fieldNum);
		_statementString = deleteString;
		_storeMap = null;
		// Owner-side and element-side maps are kept apart; bind points _storeMap at each in turn
		// for every element.
		_storeMap1 = FKMSideJDBCMap;
		_storeMap2 = FKNSideJDBCMap;
		_fetchMap  = null;
		_parameterJDBCTypes = parameterJDBCTypes;
		_resultSetJDBCTypes = null;
		_hasDiscriminator = false;
		traceRequest(LOCATION, "delete");
	}

	/**
	 * Binds the keys of the owner and of each removed element to the
	 * Request and adds one batch entry per removed element.
	 * @param pc The objects PersistenceCapable
	 * @param sm - not used
	 * @param addedElements - not used
	 * @param removedElements the removed elements whose links are deleted
	 */
	public void bind(
		PersistenceCapable pc,
		StateManagerInternal sm,
		Collection addedElements,
		Collection removedElements) {
			
		final String METHOD = "bind(PersistenceCapable, StateManagerInternal, Collection, Collection)";
		if (_bePath) {
			LOCATION.entering(METHOD);
		}
		// A null or empty removedElements adds no batch entry.
		if (removedElements != null && removedElements.size() != 0) {
			Iterator i = removedElements.iterator();
			while (i.hasNext()) {
				// Every removed element must be PersistenceCapable, otherwise the cast throws
				// ClassCastException.
				PersistenceCapable ipc = (PersistenceCapable) i.next();
				// The owner's key is rebound for each element because every addBatch captures the
				// full current parameter set; _storeMap must be switched before each copy to route
				// the keys to the owner's positions.
				_storeMap = _storeMap1;
				JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
				// The element's key then goes to its own positions, completing one link row.
				_storeMap = _storeMap2;
				JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(ipc.getClass(), this, ipc.jdoGetObjectId());
				addBatch();
			}
		}
		if (_bePath) {
			LOCATION.exiting();
		}
	}
	
	/**
	 * Executes the Request.
	 */
	public Object execute() {
		final String METHOD = "execute()";
		// _bePath is refreshed only here, so bind uses the value left by the previous execute.
		_bePath = LOCATION.bePath();
		if (_bePath) {
			LOCATION.entering(METHOD);
		}
		executeBatch();
		if (_bePath) {
			LOCATION.exiting();
		}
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
	 * @param fieldNum - not used
	 * @exception UnsupportedOperationException The method is not implemented
	 */
	public Object fetchObjectField(int fieldNum) {
		throw new UnsupportedOperationException();
	}
}
