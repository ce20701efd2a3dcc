package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.sco.ScoCollection;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.tc.logging.Location;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.spi.PersistenceCapable;

/**
 * This class represents insert-requests for Double-FK relationships.
 *
*/
public class JDBCDoubleFKInsertRequest extends JDBCFKRequest {
	
	private static final Location LOCATION =
		Location.getLocation(JDBCDoubleFKInsertRequest.class);
	
	/**
	 * The path trace flag, true if entering and exiting are traced.
	 */
	private boolean _bePath = false;
		
	/**
	 * Constructor.
	 * @param mappingClass A pointer to the mapping class responsible for this request.
	 * @param fieldNum the field number of the corresponding PC-field
	 * @param insertString the precomputed insert SQL statment
	 * @param FKMSideJDBCMap The currently used JDBC-Map for the statement this 
	 * 			request execute. 
	 * @param FKNSideJDBCMap The currently used JDBC-Map for the statement this 
	 * 			request execute. 
	 * @param parameterJDBCTypes The type information for the parameters
	 * @param nullValueTreatment The flag for how to treat null values in field
	 * 			of each table contributing to this request
	 * @param defaultValues The default values in fields of each table contributing
	 * 			to this request. 
	 * @param hasCountColumn flag for using the count column
	 */
	public JDBCDoubleFKInsertRequest(
		MappingClass mappingClass,
		int fieldNum,
		String insertString,
		int[] FKMSideJDBCMap,
		int[] FKNSideJDBCMap,
		int[] parameterJDBCTypes,
		byte[] nullValueTreatment,
		Object[] defaultValues,
		boolean hasCountColumn) {
		// hasCountColumn decides which of the two bind methods may be called.
		super(mappingClass, fieldNum, hasCountColumn);
		_statementString = insertString;
		_storeMap = null;
		_storeMap1 = FKMSideJDBCMap;
		_storeMap2 = FKNSideJDBCMap;
		_fetchMap  = null;
		_parameterJDBCTypes = parameterJDBCTypes;
		_resultSetJDBCTypes = null;
		_hasDiscriminator = false;
		_nullValueTreatment = nullValueTreatment;
		_defaultValues = defaultValues;
		// Null checks are on, so nullValueTreatment and defaultValues decide per column how a null
		// key value is written.
		_checkNullValues = true;
		traceRequest(LOCATION, "insert");
	}
	
	/**
	 * Binds the keys of the owner and of each added element to the
	 * Request and adds one batch entry per added element.
	 * @param pc the objects PersistenceCapable
	 * @param sm - not used
	 * @param addedElements the list of added Elements, may be null
	 * @param removedElements - not used
	 */
	public void bind(PersistenceCapable pc,
			StateManagerInternal sm,
			Collection addedElements,
			Collection removedElements) {
			
		final String METHOD = "bind(PersistenceCapable, StateManagerInternal, Collection, Collection)";
		if (_bePath) {
			LOCATION.entering(METHOD);
		}
		// Requests with a count column must use the HashMap bind, which also sets the count
		// parameter.
		if (_hasCountColumn) {
			throw new JDOFatalInternalException("ASSERTION FAILED: Wrong bind method called");
		}
		// A null addedElements adds no batch entry.
		if (addedElements != null) {
			Iterator i = addedElements.iterator();
			while (i.hasNext()) {
				PersistenceCapable ipc = (PersistenceCapable) i.next();
				// Existence is verified only for elements that are persistent but not
				// transactional.
				if (ipc.jdoIsPersistent() && ! ipc.jdoIsTransactional() ) {
					verifyExistence(_mappingClass.getDeclaringModel(), ipc);
				}
				// The owner's key is rebound for each element because every addBatch captures the
				// full parameter set; switching _storeMap first routes it to the owner's
				// positions.
				_storeMap=_storeMap1;
				JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
				_storeMap=_storeMap2;
				JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(ipc.getClass(), this, ipc.jdoGetObjectId());
				addBatch();
			}
		}
		if (_bePath) {
			LOCATION.exiting();
		}		
	}
	
	/**
	 * Binds the corresponding Collection field to this request together
	 * with the count value of each added element.
	 * This bind is only allowed for requests with a count column.
	 * @param pc The PersistenceCapable of the owner object
	 * @param sm - not used
	 * @param addedElements HashMap of Added Elements with the target object as
	 *	 	key and the EntryPairs as values.
	 * @param changedElements - not used
	 * @param removedElements - not used
	 */	
	public void bind(PersistenceCapable pc,
			StateManagerInternal sm,
			HashMap addedElements,
			HashMap changedElements,
			Collection removedElements) {
			
		final String METHOD = "bind(PersistenceCapable, StateManagerInternal, HashMap, HashMap, Collection)";
		// _bePath is refreshed here and in execute only; the Collection bind uses whichever value
		// was set last.
		_bePath = LOCATION.bePath();
		if (_bePath) {
			LOCATION.entering(METHOD);
		}
		// Only requests with a count column may use this bind, since parameter 1 is reserved for
		// the count.
		if (! _hasCountColumn) {
			throw new JDOFatalInternalException("ASSERTION FAILED: Wrong bind method called");
		}
		if (addedElements != null) {
			Iterator i = addedElements.keySet().iterator();
			while (i.hasNext()) {
				// A key is either the element itself or its object id; the object id then comes
				// from the element, or the element from the entry pair.
				Object oid = i.next();
				ScoCollection.EntryPair entry = (ScoCollection.EntryPair) addedElements.get(oid);
				PersistenceCapable lpc = null;
				if (oid instanceof PersistenceCapable) {
					lpc = (PersistenceCapable) oid;
					oid = lpc.jdoGetObjectId();
				} else {
					lpc = (PersistenceCapable) entry.getObject();
				}
				if (lpc.jdoIsPersistent() && ! lpc.jdoIsTransactional() ) {
					verifyExistence(_mappingClass.getDeclaringModel(), lpc);
				}
				try {
					// Parameter 1 always holds the element's count; the key columns fill the
					// positions given by the two maps.
					_statement.setInt(1, entry.getCount());
				} catch (SQLException e) {
					throw new JDOFatalDataStoreException("count value "+entry.getCount()+"was not setable", e);
				}
				_storeMap = _storeMap1;
				JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
				_storeMap = _storeMap2;
				// The class comes from the entry's object and the id from the key resolved above,
				// so both key shapes bind the same way.
				JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(entry.getObject().getClass(), this, oid);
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
	 * @exception UnsupportedOperationException the method is not implemented
	 */
	public Object fetchObjectField(int fieldNum) {
		throw new UnsupportedOperationException();
	}
}
