package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.SCO;
import com.sap.jdo.SCOCollection;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.sco.ScoCollection;
import com.sap.jdo.sql.jdbc.request.JDBCRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.tc.logging.Location;

import java.sql.SQLException;
import java.util.Collection;

import javax.jdo.spi.PersistenceCapable;

/**
 * This class represents find/navigation requests for Double-FK relationships.
 *
 */
public class JDBCDoubleFKRequest extends JDBCFKRequest {
	
	private static final Location LOCATION =
		Location.getLocation(JDBCDoubleFKRequest.class);
	/**
	 * The path trace flag, true if entering and exiting are traced.
	 */
	private boolean _bePath = false;
	
	/**
	 * Both fields are transient and reset after deserialization; initialize resolves them again on
	 * demand.
	 */
	private transient boolean	_initialized = false;		//field types already resolved
	private transient Class		_collectionClass = null;	//the concrete Collection Type
	
	/**
	 * Constructor.
	 * @param mappingClass the mapping class responsible for the find request
	 * @param fieldNum the field number of the source field
	 * @param navigationString the precomputed SQL string
	 * @param JDBCMap The currently used JDBC-Map for the binding parameter of
	 * 			the statement this request execute. 
	 * @param ResultSetMap The JDBC-Map for fetching this value out of the result
	 * 			set, if this request execute a find statement. 
	 * @param parameterJDBCTypes The type information for the parameters
	 * @param resultSetJDBCTypes The type infomation for the result set fields
	 * @param hasDiscriminator Flag for using a discriminator field in this find
	 * @param hasCountColumn Flag for using the count column
	 * @param objectTypeFields Indexes of fields containing reference objects PC-Type names in 
	 * 			case of polymorphing class fields for references.
	 */
	public JDBCDoubleFKRequest(
		MappingClass mappingClass,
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
	
	/**
	 * Binds the key fields of the owner's object id to the Request
	 * and remembers the owner and its StateManager.
	 * @param pc The objects PersistenceCapable
	 * @param sm The objects StateManager
	 */
	public void bind(PersistenceCapable pc, StateManagerInternal sm) {
		final String METHOD = "bind(PersistenceCapable, StateManagerInternal)";
		_bePath = LOCATION.bePath();
		if (_bePath) {
			LOCATION.entering(METHOD);
		}
		// The owner and its StateManager are kept so execute can make the owner the result
		// collection's owner.
		_sm = sm;
		_pc = pc;
		// Only the owner's key is bound; execute runs the query directly rather than a batch.
		// Object-typed key fields are typed by the owner's class, not by the referred class.
		Class referredPCClass = _referredPCClass;
		_referredPCClass = null;
		JDBCRequest._jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
		_referredPCClass = referredPCClass;
		if (_bePath) {
			LOCATION.exiting();
		}
	}


	private void initialize(){
		if(!_initialized) {
			if (_collectionClass == null) {
				// Indexed by field number: the declared collection type of the field, used to
				// create the SCO collection.
				_collectionClass = JDBCRequest._sapJDOImplHelper.getAllFieldTypes((Class) _mappingClass.getJavaClass())[_fieldNum];
			}
			if (_referredPCClass == null ) {
				// The field's element type, the class used for each row when there is no
				// discriminator.
				_referredPCClass = JDBCRequest._sapJDOImplHelper.getAllFieldElementTypes((Class) _mappingClass.getJavaClass())[_fieldNum];
			}
			_initialized = true;
		}
	}

	/**
	 * Executes the Request and returns the referred objects as an SCO collection
	 * owned by the bound object.
	 */
	public Object execute() {
		final String METHOD = "execute()";
		_bePath = LOCATION.bePath();
		if (_bePath) {
			LOCATION.entering(METHOD);
		}
		// Called again because the transient fields may have been reset by deserialization.
		initialize();

		Collection collection = createSCOCollection(_collectionClass, _referredPCClass);
		try {
			_resultSet = _statement.executeQuery();
			while (_resultSet.next()) {
				// Reset for each row so a class resolved from one row's discriminator is not
				// carried to the next.
				Class referredPCClass = _referredPCClass;
				if (_hasDiscriminator) {
					// With a count column the count occupies column 1, so the discriminator UID
					// moves to column 2.
					String UID = _resultSet.getString(_hasCountColumn ? 2 : 1);
					MappingModel mm = _mappingClass.getDeclaringModel();
					// The UID is resolved with the referred class's loader to get the concrete
					// mapped class.
					MappingClass mc = mm.getMappingClassFromUID(UID,_referredPCClass.getClassLoader());
					referredPCClass = (Class) mc.getJavaClass();
				}
				Object oid = JDBCRequest._jdoImplHelper.newObjectIdInstance(referredPCClass);
				// Key fields are read from the current row through the fetch map into a new object
				// id.
				JDBCRequest._jdoImplHelper.copyKeyFieldsToObjectId(referredPCClass, this, oid);
				StateManagerInternal sm = _pm.getStateManager(oid, referredPCClass);
				// With a count column each element is stored together with its count from column
				// 1.
				if (_hasCountColumn) {
					((SCOCollection) collection).addInternal(new ScoCollection.EntryPair(_resultSet.getInt(1), sm.getObject()));
				} else {
					((SCOCollection) collection).addInternal(sm.getObject());
				}
			}
		} catch (SQLException e) {
			sqlException(LOCATION, METHOD, e);
		}
		((SCO) collection).setOwner(_sm, _fieldNum);
		if (_bePath) {
			LOCATION.exiting();
		}
		return collection;
	}
}
