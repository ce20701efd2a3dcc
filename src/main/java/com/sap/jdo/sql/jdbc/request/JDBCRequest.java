/*
 * Moves persistent field values between JDO state managers and JDBC statements or result sets, and
 * is the shared base of the concrete JDBC requests. A subclass fills the per-field maps and JDBC
 * type arrays. prepare() then hands in the request factory, store manager and persistence manager,
 * and prepareStatement() creates the statement. After that, the typed storeXxxField and
 * fetchXxxField callbacks run field by field, turning a field number into a 1-based JDBC index and
 * its column type through those maps. Object fields are dispatched by _objectFieldTypes: plain
 * values are converted here, while references and collections are handed to further requests
 * obtained from the factory. Clones share the prototype's maps but get a fresh id and cleared
 * per-use state, and transformStatement rewrites a clone's statement and maps when null fields
 * must be dropped.
 */
package com.sap.jdo.sql.jdbc.request;

import com.sap.jdo.PersistenceManagerFactoryInternal;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.SAPJDOImplHelper;
import com.sap.jdo.SAPStoreManager;
import com.sap.jdo.SCOCollection;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.sco.SqlDate;
import com.sap.jdo.common.sco.SqlTime;
import com.sap.jdo.common.sco.SqlTimestamp;
import com.sap.jdo.common.sco.sap.SCOCollectionElements;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.NullValueTreatment;
import com.sap.jdo.sql.Request;
import com.sap.jdo.sql.RequestFactory;
import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.jdbc.JDBCFieldManager;
import com.sap.jdo.sql.jdbc.JDBCHelper;
import com.sap.jdo.sql.jdbc.request.basic.JDBCDiscriminatorRequest;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingField;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.tc.logging.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * Serves both as the target of field-manager style store and fetch callbacks and as a Request.
 * Every bind variant and execute in this class throws UnsupportedOperationException, so a subclass
 * overrides the ones it supports.
 */
public abstract class JDBCRequest implements Request, Serializable, Cloneable {
	/**
	 * The class object is looked up by name and cached in jdbcRequestClass. That static field has
	 * no initializer, so the cached value is not reset when the later static declarations run.
	 */
	private final static Location LOCATION = Location.getLocation(
    (JDBCRequest.jdbcRequestClass == null ? (JDBCRequest.jdbcRequestClass = classForName("com.sap.jdo.sql.jdbc.request.JDBCRequest")): JDBCRequest.jdbcRequestClass).getName());
	
	/**
	 * Both flags are re-read from LOCATION at the start of each traced method, so a change of the
	 * trace level takes effect on the next call rather than being fixed at construction.
	 */
	private boolean _bePath = false;
	private boolean _beDebug = false;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// constants for ObjectFieldTypes
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static final int OBJECT_FIELD_TYPE_IMMUTABLE               = 0;
	/**
	 * Codes held per field number in _objectFieldTypes. storeObjectField and fetchObjectField
	 * switch on them, and code 0 is also the fallback whenever no table applies or a key is being
	 * copied for a relation.
	 */
	public static final int OBJECT_FIELD_TYPE_REFERENCE               = 1;
	public static final int OBJECT_FIELD_TYPE_REFERENCE_INPLACE       = 2;
	public static final int OBJECT_FIELD_TYPE_REFERENCE_OTHERSIDE     = 3;
	public static final int OBJECT_FIELD_TYPE_REFERENCE_GENERIC       = 4;
	public static final int OBJECT_FIELD_TYPE_COLLECTION              = 5;
	public static final int OBJECT_FIELD_TYPE_COLLECTION_ONE          = 6;
	public static final int OBJECT_FIELD_TYPE_COLLECTION_MANY         = 7;
	public static final int OBJECT_FIELD_TYPE_COLLECTION_GENERIC      = 8;
	public static final int OBJECT_FIELD_TYPE_SET_ONE                 = 9;
	public static final int OBJECT_FIELD_TYPE_SET_MANY                = 10;
	public static final int OBJECT_FIELD_TYPE_SET_GENERIC             = 11;

	
	/**
	 * _jdoImplHelper copies key fields between object ids and this request through the store and
	 * fetch callbacks. _sapJDOImplHelper yields the declared field and element types of a class,
	 * indexed by field number.
	 */
	protected static final JDOImplHelper       _jdoImplHelper    = JDOImplHelper.getInstance();
	protected static final SAPJDOImplHelper    _sapJDOImplHelper = SAPJDOImplHelper.getInstance();
    // UNDEFINED cannot be 0
	// otherwise this value is written in array if the arrays are
    // initialized implicite by JVM.
	static final int UNDEFINED = -1;

	/**
	 * Static counter behind _id. Each constructor and clone() takes the next value, so trace
	 * messages can tell requests apart. A deserialized request keeps _id at 0, because neither of
	 * them runs then.
	 */
	private static int __id = 0;
	protected transient int _id;

	/**
	 * Transient like _fieldNum; writeObject and readObject carry the class name and the field
	 * number by hand instead.
	 */
	protected transient MappingClass         _mappingClass;

	protected transient int _fieldNum;
	/**
	 * Per-use collaborators set by prepare(). clone() clears _rf and _pm but keeps _srm, so a
	 * clone still reaches the same store manager until it is prepared again.
	 */
	protected transient RequestFactory       _rf;
	protected transient PersistenceManagerInternal     _pm;
	protected transient SAPStoreManager      _srm;
	/**
	 * Store callbacks bind into _statement and fetch callbacks read from _resultSet; both must be
	 * in place before those callbacks run, since neither is checked for null.
	 */
	protected transient PreparedStatement    _statement;
	protected transient ResultSet            _resultSet;

	/**
	 * The owner instance and its state manager for the current store or fetch. Object-field
	 * handling passes both on to the dependent requests it binds, and null-value rejection names
	 * _pc's class.
	 */
	protected transient PersistenceCapable   _pc;
	protected transient StateManagerInternal _sm;
	/**
	 * The fetch methods only ever set this to true and never clear it. A caller that needs it for
	 * one group of columns, as the in-place reference fetch does, resets it first.
	 */
	protected transient boolean             			 _wasNull;

	/**
	 * Created lazily by getLastImage and then reused for every later last-image lookup on this
	 * request.
	 */
	protected transient JDBCFieldManager     _fieldManager;

    /**
     * if not null the requests fields are related to this class
     * for the case that the pc-class is not the class of the owning sm-class.
     */
    protected transient Class _referredPCClass = null;

	// the index to the fetched value of a given field
	protected int[] _fetchMap;

	// the index to be set for a given field
	protected int[] _storeMap;

	// the indexes to be set for another sm' given fields
	// not all fields of the referenced instance are accessible
	// and the indexes do not need to be ascending
	protected int[][] _relationshipMap;

	// the fields, that need to be provided from a given statetmentHandle
	protected int[] _provideFields;

	// the fields of all fields a given sm contains
	// to differntiate cases like one-to-one, one-to-many, etc.
	protected int[] _objectFieldTypes;

	// these types are the types indicated in the mapping table, representing
	// the fields from the java world in the sql world,
	// indexed by _storeMap[fieldNum] - 1
	protected int[] _parameterJDBCTypes;


	// these types are the types indicated in the result set
	// for accessing result sets the jdbc types are used instead of the fieldtypes,
	// indexed by _fetchMap[fieldNum] - 1
	protected int[] _resultSetJDBCTypes;

	// whether null values of fields are checked against _nullValueTreatment
	protected boolean _checkNullValues = false;

	// per field: 0 = keep null, 1 = reject null, 2 = replace null by the default value
	protected byte[] _nullValueTreatment = null;

	// per field default values used for null value treatment 2
	protected Object[] _defaultValues = null;

	// the statementString to be executed, this is the statement to be executed.
	protected String _statementString;

	/**
	 * Set only while the key fields of a related object are copied for an in-place reference.
	 * During that time the store and fetch callbacks resolve field numbers against the related
	 * class and treat each one as an immutable column value.
	 */
	protected Class _relationClass;

	/**
	 * Each construction takes a fresh id from the static counter. The maps, type arrays and
	 * statement string are left for the subclass to fill.
	 */
	protected JDBCRequest(MappingClass mappingClass, int fieldNum) {
		_mappingClass = mappingClass;
		_fieldNum = fieldNum;
		_id = ++__id;
	}

	/* (non-Javadoc)
	 * @see com.sap.jdo.sql.Request#prepare(com.sap.jdo.sql.RequestFactory, com.sap.jdo.SAPStoreManager, com.sap.jdo.PersistenceManagerInternal)
	 */
	public void prepare(
		RequestFactory rf,
		SAPStoreManager srm,
		PersistenceManagerInternal pm
			) {
		// Only records the collaborators; no connection is used and no statement is created here.
		_rf   = rf;
		_pm   = pm;
		_srm  = srm;
	}

	protected PreparedStatement prepareStatement(String statementString) {
		final String METHOD = "prepareStatement()";
		// Trace levels are sampled once per call and reused for the entry, debug and exit output
		// below.
		_bePath = LOCATION.bePath();
		_beDebug = LOCATION.beDebug();
		if ( _bePath ) {
			LOCATION.entering(METHOD);
		}
		PreparedStatement statement = null;
		Connection connection = _srm.getConnection();
		try {
			// A null statement string yields a null statement without asking the connection to
			// prepare anything.
			if (statementString != null ) { // for queries
				statement = connection.prepareStatement(statementString);
			}
		} catch (SQLException e) {
			// sqlException always throws, so after a failed prepare nothing below this line runs.
			sqlException(LOCATION, METHOD, e, statementString);
		}
		if ( _beDebug) {
			LOCATION.debugT(METHOD,"REQUEST#{1}: String statementString = {0}",new Object[]{statementString, new Integer(_id)});
		}
		if ( _bePath ) {
			LOCATION.exiting();
		}
		return statement;
	}

	public MappingClass getMappingClass() {
		return _mappingClass;
	}

	public void setMappingClass(MappingClass mappingClass) {
		// A mapping class can be set only while none is held. Clearing with null is always
		// allowed, so a caller replaces one by passing null first; readObject leaves the field
		// null, which makes this the way to restore it.
		if ((_mappingClass != null) && (mappingClass != null)) {
			throw new JDOFatalInternalException("mappingClass already set");
		}
		_mappingClass = mappingClass;
	}

	public int getFieldNum() {
		return _fieldNum;
	}

	//////////////////////////////////////////////////////////////////////////////
	// SERIALIZATION AND CLONING
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * @serialData
	 * class name (UTF),
	 * fieldNum (int)
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The default form skips every transient field, so the mapping class name and the field
		// number follow it explicitly. readObject must read them back in the same order.
		out.defaultWriteObject();
		out.writeUTF(_mappingClass.getName());
		out.writeInt(_fieldNum);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Reads back in writeObject's order: default fields, then the class name, then the field
		// number.
		in.defaultReadObject();
		// the mapping class name is read but the mapping class is not restored
        @SuppressWarnings("unused")
        String mappingClassName = in.readUTF();
		_fieldNum = in.readInt();
	}

	//////////////////////////////////////////////////////////////////////////////

	public Object clone() {
		final String METHOD = "clone()";
		_beDebug = LOCATION.beDebug();
		JDBCRequest request;
		try {
			// super.clone() is shallow. The clone shares _fetchMap, _storeMap, _relationshipMap,
			// the type arrays and the null-value tables with this request, which is why
			// transformStatement copies the maps before renumbering them.
			request = (JDBCRequest)super.clone();
			// A fresh id keeps trace output of the clone apart from its prototype.
			request._id = ++__id;
			// reset the per-use state
			request._rf = null;
			request._pm = null;
			request._statement           = null;
			request._resultSet           = null;
			request._pc                   = null;
			request._sm                  = null;
			request._wasNull              = false;
			request._fieldManager       = null;
			// no need to clone _{fetch,store,provide}Map,
			// it is copied by super.clone()
			// no need to clone _parameterJDBCTypes,
			// it is copied by super.clone()
			if ( _beDebug ) {
				LOCATION.debugT(METHOD,"REQUEST#{0} cloned from REQUEST#{1}", new Object[]{new Integer(request._id), new Integer(_id)});
			}
		} catch (CloneNotSupportedException e) {
			// Cannot occur while the class implements Cloneable; it is wrapped only because the
			// checked exception is declared by Object.clone.
			throw new JDOFatalInternalException("clone failure", e);
		}
		return request;
	}

	/* -----------------------------------------------------------
	 * Basic data type access starts here.
	 * ----------------------------------------------------------
	 */

	/**
	* Determines if the values stored resp. fetched into/from the underlying statement,
	* result set, parameter set, etc. should be traced.
	* @return true if any of the above mentioned traces are enabled, false otherwise.
	*/
	private boolean isTracableFetchStoreBind() {
		// Asked before each trace call so that boxing primitives for trace output only happens
		// when debug tracing is on.
		return LOCATION.beDebug();
	}

	/**
	 * Helper method to log values bound to a jdbc statement or parameter set.
	 * @param methodName the METHOD constant of the enclosing method.
	 * @param type the type of field given as parameter value.
	 * @param fieldNum the logical index of the field in the storeMap.
	 * @param value the value being assigned to the jdbc instruction.
	 */
	private void traceStore(String methodName, String type, int fieldNum, Object value) {
		// Reports UNDEFINED as the index when no store map exists. The store methods call this
		// before checkStoreMap, so an undefined field is still logged just before the check
		// throws.
		_beDebug = LOCATION.beDebug();
		if (_beDebug ) {
			LOCATION.debugT(
				methodName,
				"REQUEST#{4}: int fieldNum = {0}, {3} value = \"{1}\", [_storeMap[{0}] = {2}]",
				new Object[]{new Integer(fieldNum), value, new Integer(_storeMap != null ? _storeMap[fieldNum] : UNDEFINED), type, new Integer(_id)});
		}
	}

	/**
	* Helper method to log values fetched from a jdbc statement or result set.
	* @param methodName the METHOD constant of the enclosing method.
	* @param type the type of field to be assigned to the given result value.
	* @param fieldNum the logical index of the field in the fetchMap.
	* @param result the value obtained as result of the fetch  instruction.
	*/
	private void traceFetch(String methodName, String type, int fieldNum, Object result) {
		// Mirrors traceStore for the fetch side, reporting the column index from _fetchMap, or
		// UNDEFINED when no fetch map exists.
		_beDebug = LOCATION.beDebug();
		if (_beDebug ) {
			LOCATION.debugT(
				methodName,
				"REQUEST#{4}: int fieldNum = {0}, return ({3}) = \"{1}\", [_fetchMap[{0}] = {2}]",
				new Object[]{new Integer(fieldNum), result, new Integer(_fetchMap != null ? _fetchMap[fieldNum] : UNDEFINED), type, new Integer(_id)});
		}
	}

	/**
	 * Helper method to log values bound to a jdbc statement or parameter set.
	 * @param methodName the METHOD constant of the enclosing method.
	 * @param fieldType the type of field given as parameter value.
	 * @param jdbcType the jdbc type associated to the field type.
	 * @param parameterIndex the jdbc index of the field.
	 * @param value the value being assigned to the jdbc instruction.
	 */
	private void traceBind(String methodName, Class fieldType, int jdbcType, int parameterIndex, Object value) {
		// Used by bindParameterValue, which binds by explicit parameter index instead of through
		// the store map, so the index and JDBC type are logged directly.
		_beDebug = LOCATION.beDebug();
		if (_beDebug ) {
			LOCATION.debugT(
				methodName,
				"REQUEST#{4}: Class fieldType = {0}, int jdbcType = {1}, int parameterIndex = {2}, Object value = {3}",
				new Object[]{fieldType, new Integer(jdbcType), new Integer(parameterIndex), value, new Integer(_id)});
		}
	}

	protected void sqlException(String method, SQLException e) {
		sqlException(LOCATION, method, e);
	}

	protected void sqlException(Location location, String method, SQLException e) {
		// The shorter overloads report _statementString, the statement this request holds, in the
		// error message.
		sqlException(location, method, e, _statementString);
	}

	protected void sqlException(Location location, String method, SQLException e, String statementString) {
		// Every SQL failure becomes a JDOFatalDataStoreException whose message carries the
		// statement text and the driver message, such as "SQL error [<statement>]: <driver text>".
		// Callers rely on this method never returning normally.
		String msg = MessageFormat.format("SQL error [{0}]: {1}", new Object[] {statementString, e.getMessage()});
		JDOFatalDataStoreException jdoException = new JDOFatalDataStoreException(msg, e);
		LOCATION.throwing(method, jdoException);
		throw jdoException;
	}

	/**
	 * Always throws a JDOFatalUserException. This lets the default branches of the type switches
	 * end without a break or a return value.
	 */
	protected void typeException(String method, String type, int jdbcType) {
		String jdbcTypeName = null;
		try {
			// A code that JDBCHelper cannot name is reported as <UNKNOWN> rather than failing the
			// error report itself.
			jdbcTypeName = JDBCHelper.getJdbcTypeName(jdbcType);
		} catch (JDBCHelper.InvalidJdbcType e) {
			jdbcTypeName = "<UNKNOWN>";
		}
		String msg = MessageFormat.format("Type mapping error: Java type {0} must not ne mapped to jdbc type {1}", new Object[]{type, jdbcTypeName});
		JDOFatalUserException jdoException = new JDOFatalUserException(msg);
		LOCATION.throwing(method, jdoException);
		throw jdoException;
	}

	/**
	 * Raised as a non-fatal JDODataStoreException naming the object id, unlike the class-not-found
	 * variant below, which is fatal.
	 */
	protected void objectNotFoundException (Location location, String method, Object oid) {
		String msg = MessageFormat.format("Object \"{0}\" not found", new Object[] {oid});
		JDODataStoreException jdoException = new JDODataStoreException(msg);
		location.throwing(method, jdoException);
		throw jdoException;
	}
	protected void objectClassNotFoundException (Location location, String method, Object oid, String className) {
		String msg = MessageFormat.format("Class \"{1}\" for object \"{0}\" not found", new Object[] {oid, className});
		JDOFatalDataStoreException jdoException = new JDOFatalDataStoreException(msg);
		location.throwing(method, jdoException);
		throw jdoException;
	}

	/**
	 * Formats field numbers with their names for trace output. For example, {0, 2} on a class
	 * whose fields 0 and 2 are a and c gives "[(0,a),(2,c)]". Either argument being null yields
	 * null.
	 */
	protected static String jdoFieldNumsToString (int[] fieldNums, JDOClass jdoClass) {
		if ( fieldNums == null || jdoClass == null ) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		buf.append('[');
		for (int i = 0; i < fieldNums.length; i++) {
			buf.append("(" + String.valueOf(fieldNums[i]) + "," + jdoClass.getField(fieldNums[i]).getName() +")");
			if ( i < fieldNums.length - 1 ) {
				buf.append(',');
			}
		}
		buf.append(']');
		return buf.toString();
	}

	////////////////////////////////////////////////////////////////////////
	// boolean
	////////////////////////////////////////////////////////////////////////

	public void storeBooleanField(int fieldNum, boolean value) {
		final String METHOD = "storeBooleanField(int, boolean)";
        // _storeMap holds 1-based JDBC parameter indexes while the type array is 0-based, hence
        // the minus one. For example, _storeMap[3] = 2 binds parameter 2 using
        // _parameterJDBCTypes[1].
        if ( this.isTracableFetchStoreBind() ) {
            traceStore(METHOD, "boolean", fieldNum, new Boolean(value));
        }
        // Throws before the map value is used as an index, because UNDEFINED (-1) would otherwise
        // index position -2 of the type array.
        checkStoreMap(fieldNum);
        storeBooleanField(
            this._parameterJDBCTypes[this._storeMap[fieldNum] - 1],
            this._storeMap[fieldNum],
            value);
	}

	private void storeBooleanField(int jdbcType, int parameterIndex, boolean value) {
		final String METHOD = "storeBooleanField(int, int, boolean)";
		try {
			// BIT columns take the boolean as it is, while integer columns take 1 or 0 as a short.
			// Any other column type ends in typeException.
			switch (jdbcType) {
				case Types.BIT :
					_statement.setBoolean(parameterIndex, value);
					break;
				case Types.BIGINT :
				case Types.INTEGER :
				case Types.SMALLINT :
					_statement.setShort(parameterIndex, value ? (short)1 : (short)0);
					break;
				default :
					typeException(METHOD, "boolean", jdbcType);
			}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
	}

	public boolean fetchBooleanField(int fieldNum) {
		final String METHOD = "fetchBooleanField(int)";
		checkFetchMap(fieldNum);
		boolean result = false;
		// _resultSetJDBCTypes is 0-based while _fetchMap holds 1-based column indexes, so the type
		// for column n is at n - 1.
		int jdbcType = this._resultSetJDBCTypes[this._fetchMap[fieldNum] - 1];
		try {
			// A numeric column reads as true when non-zero; for example, 2 gives true. DECIMAL and
			// NUMERIC columns are read through getShort.
			switch (jdbcType) {
				case Types.BIT :
					result = _resultSet.getBoolean(_fetchMap[fieldNum]);
					break;
				case java.sql.Types.BIGINT :
					result = _resultSet.getLong(_fetchMap[fieldNum]) != 0;
					break;
				case java.sql.Types.DECIMAL :
				case java.sql.Types.NUMERIC :
				case java.sql.Types.SMALLINT :
					result = _resultSet.getShort(_fetchMap[fieldNum]) != 0;
					break;
				case java.sql.Types.INTEGER :
					result = _resultSet.getInt(_fetchMap[fieldNum]) != 0;
					break;
				default :
					typeException(METHOD, "boolean", jdbcType);
			}
			// Only flags the null. A null column still returns false, since the numeric getters
			// report 0 for SQL NULL.
			if (_resultSet.wasNull()) {
				_wasNull = true;
			}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
		if ( this.isTracableFetchStoreBind() ) {
			traceFetch(METHOD, "boolean", fieldNum, new Boolean(result));
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////
	// byte
	////////////////////////////////////////////////////////////////////////

	public void storeByteField(int fieldNum, byte value) {
		final String METHOD = "storeByteField(int, byte)";
		if ( this.isTracableFetchStoreBind()  ) {
			traceStore(METHOD, "byte", fieldNum, new Byte(value));
		}
		checkStoreMap(fieldNum);
		storeByteField(
			this._parameterJDBCTypes[_storeMap[fieldNum] - 1],
			this._storeMap[fieldNum],
			value);
	}

	private void storeByteField(int jdbcType, int parameterIndex, byte value) {
		final String METHOD = "storeByteField(int, int, byte)";
		try {
			// jdbcType is ignored here: the byte is widened to a short, so -5 stays -5, and the
			// column conversion is left to the driver.
			_statement.setShort(parameterIndex, new Byte(value).shortValue());
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
	}

	public byte fetchByteField(int fieldNum) {
		final String METHOD = "fetchByteField(int)";
		checkFetchMap(fieldNum);
		byte result = 0;
		try {
			short tempResult = _resultSet.getShort(_fetchMap[fieldNum]);
			if (_resultSet.wasNull()) {
				_wasNull = true;
			}
			// Only valid values in the byte range will be returned.
			if (Byte.MIN_VALUE <= tempResult && tempResult <= Byte.MAX_VALUE) {
				result = (byte)tempResult;
			} else { // TODO: better exception class?
				// For example, a stored 200 fails here with "200 is not a byte value". A null
				// column reads as 0 and passes the range check.
				throw new JDOFatalDataStoreException(Short.toString(tempResult) + " is not a byte value");
			}
		} catch (SQLException e) {
			sqlException (METHOD, e);
		}
		if ( this.isTracableFetchStoreBind()  ) {
			traceFetch(METHOD, "byte", fieldNum, new Byte(result));
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////
	// short
	////////////////////////////////////////////////////////////////////////

	public void storeShortField(int fieldNum, short value) {
		final String METHOD = "storeShortField(int, short)";
		if ( this.isTracableFetchStoreBind() ) {
			traceStore(METHOD, "short", fieldNum, new Short(value));
		}
		checkStoreMap(fieldNum);
		storeShortField(
			this._parameterJDBCTypes[_storeMap[fieldNum] - 1],
			this._storeMap[fieldNum],
			value);
	}

	private void storeShortField(int jdbcType, int parameterIndex, short value) {
		final String METHOD = "storeShortField(int, int, short)";
		try {
			// Binds without looking at jdbcType, leaving any column conversion to the driver; the
			// int, long and double binders below do the same.
			_statement.setShort(parameterIndex, value);
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
	}

	public short fetchShortField(int fieldNum) {
		final String METHOD = "fetchShortField(int)";
		checkFetchMap(fieldNum);
		short result = 0;
		try {
			// SQL NULL comes back as 0; only _wasNull tells it apart from a stored zero.
			result = _resultSet.getShort(_fetchMap[fieldNum]);
			if (_resultSet.wasNull()) {
				_wasNull = true;
			}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
		if ( this.isTracableFetchStoreBind()  ) {
			traceFetch(METHOD, "short", fieldNum, new Short(result));
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////
	// int
	////////////////////////////////////////////////////////////////////////

	public void storeIntField(int fieldNum, int value) {
		final String METHOD = "storeIntField(int, int)";
		if ( this.isTracableFetchStoreBind()  ) {
			traceStore(METHOD, "int", fieldNum, new Integer(value));
		}
		checkStoreMap(fieldNum);
		storeIntField(
			this._parameterJDBCTypes[_storeMap[fieldNum] - 1],
			this._storeMap[fieldNum],
			value);
	}

	private void storeIntField(int jdbcType, int parameterIndex, int value) {
		final String METHOD = "storeIntField(int, int, int)";
		try {
			_statement.setInt(parameterIndex, value);
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
	}

	public int fetchIntField(int fieldNum) {
		final String METHOD = "fetchIntField(int)";
		checkFetchMap(fieldNum);
		int result = 0;
		try {
			// SQL NULL comes back as 0; only _wasNull tells it apart from a stored zero.
			result = _resultSet.getInt(_fetchMap[fieldNum]);
			if (_resultSet.wasNull()) {
				_wasNull = true;
			}
		} catch (SQLException e) {
			sqlException (METHOD, e);
		}
		if ( this.isTracableFetchStoreBind()  ) {
			traceFetch(METHOD, "int", fieldNum, new Integer(result));
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////
	// long
	////////////////////////////////////////////////////////////////////////

	public void storeLongField(int fieldNum, long value) {
		final String METHOD = "storeLongField(int, long)";
		if ( this.isTracableFetchStoreBind()  ) {
			traceStore(METHOD, "long", fieldNum, new Long(value));

		}
		checkStoreMap(fieldNum);
		storeLongField(
			this._parameterJDBCTypes[_storeMap[fieldNum] - 1],
			this._storeMap[fieldNum],
			value);
	}

	private void storeLongField(int jdbcType, int parameterIndex, long value) {
		final String METHOD = "storeLongField(int, int, long)";
		try {
			_statement.setLong(parameterIndex, value);
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
	}

	public long fetchLongField(int fieldNum) {
		final String METHOD = "fetchLongField(int)";
		checkFetchMap(fieldNum);
		long result = 0;
		try {
			// SQL NULL comes back as 0; only _wasNull tells it apart from a stored zero.
			result = _resultSet.getLong(_fetchMap[fieldNum]);
			if (_resultSet.wasNull()) {
				_wasNull = true;
			}
		} catch (SQLException e) {
			sqlException (METHOD, e);
		}
		if ( this.isTracableFetchStoreBind()  ) {
			traceFetch(METHOD, "long", fieldNum, new Long(result));
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////
	// float
	////////////////////////////////////////////////////////////////////////

	public void storeFloatField(int fieldNum, float value) {
		final String METHOD = "storeFloatField(int, float)";
		if ( this.isTracableFetchStoreBind()  ) {
			traceStore(METHOD, "float", fieldNum, new Float(value));
		}
		checkStoreMap(fieldNum);
		storeFloatField(
			this._parameterJDBCTypes[_storeMap[fieldNum] - 1],
			this._storeMap[fieldNum],
			value);
	}

	private void storeFloatField(
		int jdbcType,
		int parameterIndex,
		float value) {
		final String METHOD = "storeFloatField(int, int, float)";
		try {
			// FLOAT and DOUBLE columns take the float widened to double, which is exact. REAL
			// takes it unchanged, and any other column type ends in typeException.
			switch (jdbcType) {
				case Types.FLOAT :
				case Types.DOUBLE :
					_statement.setDouble(parameterIndex, value);
					break;
				case Types.REAL :
					_statement.setFloat(parameterIndex, value);
					break;
				default :
					typeException(METHOD, "float", jdbcType);
			}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
	}

	public float fetchFloatField(int fieldNum) {
		final String METHOD = "fetchFloatField(int)";
		checkFetchMap(fieldNum);
		float result = 0.0f;
		int jdbcType = this._resultSetJDBCTypes[this._fetchMap[fieldNum] - 1];
		try {
			switch (jdbcType) {
				case Types.FLOAT :
				case Types.DOUBLE :
					// Narrowing from a double column can lose precision or overflow; for example,
					// 1e40 becomes Infinity as a float.
					result = (float)_resultSet.getDouble(_fetchMap[fieldNum]);
					break;
				case Types.REAL :
					result = _resultSet.getFloat(_fetchMap[fieldNum]);
					break;
				default :
					typeException(METHOD, "float", jdbcType);
			}
			if (_resultSet.wasNull()) {
				_wasNull = true;
			}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
		if ( this.isTracableFetchStoreBind()  ) {
			traceFetch(METHOD, "float", fieldNum, new Float(result));
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////
	// double
	////////////////////////////////////////////////////////////////////////

	public void storeDoubleField(int fieldNum, double value) {
		final String METHOD = "storeDoubleField(int, double)";
		if ( this.isTracableFetchStoreBind()  ) {
			traceStore(METHOD, "double", fieldNum, new Double(value));
		}
		checkStoreMap(fieldNum);
		storeDoubleField(
			this._parameterJDBCTypes[_storeMap[fieldNum] - 1],
			this._storeMap[fieldNum],
			value);
	}

	/**
	 * This overload is public, unlike the other typed binders, and it ignores jdbcType just as the
	 * int and long binders do.
	 */
	public void storeDoubleField(
		int jdbcType,
		int parameterIndex,
		double value) {
		final String METHOD = "storeDoubleField(int, int, double)";
		try {
			_statement.setDouble(parameterIndex, value);
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
	}

	public double fetchDoubleField(int fieldNum) {
		final String METHOD = "fetchDoubleField(int)";
		checkFetchMap(fieldNum);
		double result = 0.0d;
		try {
			result = _resultSet.getDouble(_fetchMap[fieldNum]);
			if (_resultSet.wasNull()) {
				_wasNull = true;
			}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
		if ( this.isTracableFetchStoreBind()  ) {
			traceFetch(METHOD, "double", fieldNum, new Double(result));
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////
	// char
	////////////////////////////////////////////////////////////////////////

	public void storeCharField(int fieldNum, char value) {
		final String METHOD = "storeCharField(int, char)";
		if ( this.isTracableFetchStoreBind()  ) {
			traceStore(METHOD, "char", fieldNum, new Character(value));
		}
		checkStoreMap(fieldNum);
		storeCharField(
			this._parameterJDBCTypes[_storeMap[fieldNum] - 1],
			this._storeMap[fieldNum],
			value);
	}

	private void storeCharField(int jdbcType, int parameterIndex, char value) {
		final String METHOD = "storeCharField(int, int, char)";
		try {
			// CHAR and VARCHAR columns get a one-character string. Numeric columns get the
			// character code; for example, 'A' is bound as 65.
			switch (jdbcType) {
				case Types.CHAR :
				case Types.VARCHAR :
					_statement.setString(parameterIndex, new Character(value).toString());
					break;
				case Types.NUMERIC :
				case Types.DECIMAL :
				case Types.INTEGER :
					_statement.setInt(parameterIndex, (int)value);
					break;
				default :
					typeException(METHOD, "char", jdbcType);
			}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
	}

	public char fetchCharField(int fieldNum) {
		final String METHOD = "fetchCharField(int)";
		checkFetchMap(fieldNum);
		// A space is returned when a character column is NULL or holds an empty string.
		char result = (char)0x20; // space
		int jdbcType = this._resultSetJDBCTypes[this._fetchMap[fieldNum] - 1];
		try {
			switch (jdbcType) {
				case Types.CHAR :
				case Types.VARCHAR :
					String str = _resultSet.getString(_fetchMap[fieldNum]);
					if (str != null && str.length() > 0) {
						result = str.charAt(0);
					}
					break;
				case Types.NUMERIC :
				case Types.DECIMAL :
				case Types.INTEGER :
					// The code maps back to a character, so 65 gives 'A'. A NULL numeric column
					// reads 0 and yields the character 0, not a space.
					result = (char)_resultSet.getInt(_fetchMap[fieldNum]);
					break;
				default :
					typeException(METHOD, "char", jdbcType);
			}
			if (_resultSet.wasNull()) {
				_wasNull = true;
			}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
		if ( this.isTracableFetchStoreBind()  ) {
			traceFetch(METHOD, "char", fieldNum, new Character(result));
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////
	// String
	////////////////////////////////////////////////////////////////////////

	public void storeStringField(int fieldNum, String value) {
		final String METHOD = "storeStringField(int, String)";
		if ( this.isTracableFetchStoreBind() ) {
			traceStore(METHOD, "String", fieldNum, value);
		}
		// Java picks the String overload of checkNullValues here, as it is the more specific one
		// for a String argument. The null check runs after the map check, so an undefined field
		// fails before its null is examined.
		checkStoreMap(fieldNum);
        value = (String)checkNullValues(fieldNum, value);
		storeStringField(
			this._parameterJDBCTypes[_storeMap[fieldNum] - 1],
			this._storeMap[fieldNum],
			value);
	}

    /**
     * Applies the per-field null rule only when the value is null and _checkNullValues is set.
     * Under DEFAULT it returns the default value; for example, a null field whose default is 0 is
     * stored as 0.
     */
    private Object checkNullValues(int fieldNum, Object value) {
        if (value == null && this._checkNullValues) {
            // _nullValueTreatment and _defaultValues are both indexed by field number, so they
            // must cover fieldNum whenever _checkNullValues is set.
            switch (this._nullValueTreatment[fieldNum]) {
                case NullValueTreatment.EXCEPTION:
                    // The message names _pc's class, so the owner must be bound before a null
                    // value can be rejected.
                    throw new JDOUserException("Value of String field: " +
                		fieldNum + " of class " +
                		_pc.getClass().getName() + " was null.");
                case NullValueTreatment.NONE:
                    break;
                case NullValueTreatment.DEFAULT:
                    // Without a default table, DEFAULT treatment keeps the value null instead of
                    // failing.
                    if (this._defaultValues == null) {
                        return null;
                    } else {
                        value = this._defaultValues[fieldNum];
                    }
                    break;
                default:
                    throw new JDOFatalInternalException(
                        "_nullValueTreatment[" + fieldNum + "] == " +
                        this._nullValueTreatment[fieldNum]);
            }
        }
        return value;
    }

    /**
     * Same rules as the Object variant, except that the default value is cast to String, so the
     * defaults of String fields must be Strings.
     */
    private Object checkNullValues(int fieldNum, String value) {
        if (value == null && this._checkNullValues) {
            switch (this._nullValueTreatment[fieldNum]) {
                case NullValueTreatment.EXCEPTION:
                    throw new JDOUserException("Value of String field: " +
                		fieldNum + " of class " +
                		_pc.getClass().getName() + " was null.");
                case NullValueTreatment.NONE:
                    break;
                case NullValueTreatment.DEFAULT:
                    if (this._defaultValues == null) {
                        return null;
                    } else {
                        value = (String)this._defaultValues[fieldNum];
                    }
                    break;
                default:
                    throw new JDOFatalInternalException(
                        "_nullValueTreatment[" + fieldNum + "] == " +
                        this._nullValueTreatment[fieldNum]);
            }
        }
        return value;
    }

	private void storeStringField(
		int jdbcType,
		int parameterIndex,
		String value) {
		final String METHOD = "storeStringField(int, int, String)";
		try {
			// setNull needs a type, so the column's JDBC type from the parameter table is passed
			// along with it.
			if (value == null) {
				_statement.setNull(parameterIndex, jdbcType);
			} else {
				_statement.setString(parameterIndex, value);
			}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
	}

	public String fetchStringField(int fieldNum) {
		final String METHOD = "fetchStringField(int)";
		checkFetchMap(fieldNum);
		String result = null;
		try {
			result = _resultSet.getString(_fetchMap[fieldNum]);
			// Forces null whenever the driver reports SQL NULL, whatever getString returned.
			if (_resultSet.wasNull()) {
				result = null;
				_wasNull = true;
			}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
		if ( this.isTracableFetchStoreBind() ) {
			traceFetch(METHOD, "String", fieldNum, result);
		}
		return result;
	}


	////////////////////////////////////////////////////////////////////////
	// Object
	////////////////////////////////////////////////////////////////////////

	public void storeObjectField(int fieldNum, Object value) {
		final String METHOD = "storeObjectField(int, Object)";
		// Null handling runs before tracing and before the field type is known, so a rejected null
		// throws for relation fields too.
		value = checkNullValues(fieldNum, value);
        // The class used to look up field types is the referred class first, then a related class
        // whose keys are being copied, and otherwise the mapped class itself.
        Class pcClass = null;
        if (this._referredPCClass != null) {
            pcClass = this._referredPCClass;
        } else if (this._relationClass != null) {
            pcClass = this._relationClass;
        } else {
            pcClass = (Class)_mappingClass.getJavaClass();
        }
		// Without an object field type table every object field is treated as an immutable column
		// value, and so is every key field copied for a relation or a referred class.
		int objectFieldType = JDBCRequest.OBJECT_FIELD_TYPE_IMMUTABLE;
		if ( this._objectFieldTypes != null && this._relationClass == null && this._referredPCClass == null ){
			objectFieldType = this._objectFieldTypes[fieldNum];
		}
		Request request = null;
		// Relation values are not traced, because printing them could traverse whole object
		// graphs; only immutable values are logged.
		if ( this.isTracableFetchStoreBind() ) {
			if ( objectFieldType == JDBCRequest.OBJECT_FIELD_TYPE_IMMUTABLE ) {
				traceStore(METHOD, "Object", fieldNum, value);
			} else {
				traceStore(METHOD, "Object", fieldNum, "<relations not tracable>");
			}
		}
		try {
			switch (objectFieldType) {
				case JDBCRequest.OBJECT_FIELD_TYPE_IMMUTABLE:
					// storeImmutableObjectField; with a referred class the key may be the owner's,
					// so its type is taken from the value.
					Class fieldType = (_referredPCClass != null && value != null) ? value.getClass() : _sapJDOImplHelper.getAllFieldTypes(pcClass)[fieldNum];
					// The immutable path reads the parameter index without checkStoreMap, so the
					// field must have a defined parameter at this point.
					int parameterIndex = _storeMap[fieldNum];
					// A BigDecimal is rounded to the column's decimals using HALF_UP, taken from
					// the field's first column. For example, 2.345 in a two-decimal column becomes
					// 2.35, and 7 becomes 7.00.
					if (value instanceof BigDecimal) { // TODO
						MappingField mf = _mappingClass.getField(fieldNum);
						Column c = mf.getColumns()[0];
						value = new BigDecimal(0.0).add((BigDecimal)value);
						value = ((BigDecimal)value).setScale(c.getDecimals(), BigDecimal.ROUND_HALF_UP);
					}
					storeImmutableObjectField(
						fieldType,
						this._parameterJDBCTypes[parameterIndex - 1],
						parameterIndex,
						value);
					break;
				case JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE:
					PersistenceCapable pc = (PersistenceCapable) value;
					// A referenced object that is persistent but outside the transaction is first
					// checked in the store with an existence request. Null, transient or
					// transactional references skip this check.
					if ((pc != null) &&
						pc.jdoIsPersistent() &&
						!pc.jdoIsTransactional()) {
						request = _rf.getExistenceRequest(_mappingClass.getDeclaringModel().getMappingClass(pc.getClass()));
						request.bind(pc, null);
						request.execute();
					}
					// The foreign-key update request is bound here with owner, state manager and
					// referenced value, but it is not executed in this method.
					request = _rf.getSimpleSingleFKUpdateRequest(_mappingClass, fieldNum);
					request.bind(_pc, _sm, value);
                    break;
				case JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE_INPLACE:
					int [] savedStoreMap;
					// _storeMap is swapped for this field's relationship map, whose entries are
					// indexed by the related class's key field numbers. The key copy callbacks
					// therefore bind into this statement's foreign-key columns, and the original
					// map is put back afterwards.
					savedStoreMap = _storeMap;
					_storeMap = _relationshipMap[fieldNum];
					if (value == null) {
						// A null reference sets every defined foreign-key column to NULL, each
						// with its own parameter type.
						for (int i = 0; i < _storeMap.length; i++) {
							if ( _storeMap[i] != JDBCRequest.UNDEFINED ) {
								_statement.setNull(_storeMap[i], _parameterJDBCTypes[_storeMap[i]-1]);
							}
						}
					} else {
						Object oid = ((PersistenceCapable)value).jdoGetObjectId();
						fieldType = _sapJDOImplHelper.getAllFieldTypes(pcClass)[fieldNum];
						// While _relationClass is set, storeObjectField resolves types against the
						// related class and stores every key as an immutable value. It is cleared
						// straight after the copy.
						_relationClass = fieldType;
						_jdoImplHelper.copyKeyFieldsFromObjectId(fieldType, this, oid);
						_relationClass = null;
					}
					_storeMap = savedStoreMap;
					break;
				case JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE_OTHERSIDE:
					// This mapping has no store path; any field typed this way fails on every
					// store.
					throw new JDOFatalUserException("one-to-one unidirectional relationships with foreign key not on reference side or one-to-one birectional relationship with update not on foreign key side are not supported");
				case JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE_GENERIC:
					request = _rf.getSingleInterfaceUpdateRequest(_mappingClass, fieldNum);
					request.bind(_pc, _sm, value);
					break;
				case JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION:
					// The whole collection is written into one binary column by
					// storeCollectionBlob.
					storeCollectionBlob(fieldNum, (Collection)value);
					break;
				case JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION_ONE:
					// For a deleted owner the single update request takes care of the elements.
					if (_sm.isDeleted(_pc)) {
						request = _rf.getSingleUpdateRequest(_mappingClass, fieldNum);
						request.bind(_pc, _sm);
					} else {
						// A new owner has no stored image, so null is passed as the previous
						// state. Otherwise the last stored value is loaded through getLastImage,
						// and the element differences are computed against it.
						Object lastImage = _pc.jdoIsNew() ? null : getLastImage(fieldNum);
						if (value instanceof SCOCollectionElements) {
							// add elements to the new owner's extent
							request = _rf.getSingleFKUpdateRequest(_mappingClass, fieldNum, false); // false = insert
							request.bind(_pc, _sm, ((SCOCollectionElements)value).getAddedColElements(lastImage), ((SCOCollectionElements)value).getChangedColElements(lastImage), (Collection)null);
							// remove elements from the old owner's extent
							request = _rf.getSingleFKUpdateRequest(_mappingClass, fieldNum, true); // true = delete
							request.bind(_pc, _sm, (HashMap)null, (HashMap)null, ((SCOCollectionElements)value).getRemovedElements(lastImage));
							((SCOCollectionElements)value).resetElements();
						} else if (value == null) {
							// the value should be null if the owner is deleted
							request = _rf.getSingleFKUpdateRequest(_mappingClass, fieldNum, true); // true = delete
							request.bind(_pc, _sm, (HashMap)null, (HashMap)null, ((SCOCollectionElements)lastImage)/*old col*/);
						} else { // TODO: get rid of that case
							throw new JDOFatalDataStoreException("Value is not instance of SCOCollectionElements");
						}
					}
					break;
				case JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION_MANY:
					// A deleted owner removes all rows of the relation through a delete request.
					// Otherwise one foreign-key update request receives the added, changed and
					// removed elements together.
					if (_sm.isDeleted(_pc)) {
						request = _rf.getDoubleDeleteRequest(_mappingClass, fieldNum);
						request.bind(_pc, _sm);
					} else {
						request = _rf.getDoubleFKUpdateRequest(_mappingClass, fieldNum);
						Object lastImage = _pc.jdoIsNew() ? null : getLastImage(fieldNum);
						if (value instanceof SCOCollectionElements) {
							request.bind(_pc, _sm, ((SCOCollectionElements)value).getAddedColElements(lastImage), ((SCOCollectionElements)value).getChangedColElements(lastImage), ((SCOCollectionElements)value).getRemovedElements(lastImage));
							((SCOCollectionElements)value).resetElements();
						} else if (value == null) {
							// the value should be null if the owner is deleted
							request.bind(_pc, _sm, (Collection)null, (SCOCollectionElements)lastImage);
						} else { // TODO: get rid of that case
							throw new JDOFatalDataStoreException("Value is not instance of SCOCollectionElements");
						}
					}
					break;
				case JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION_GENERIC:
					if (_sm.isDeleted(_pc)) {
						request = _rf.getDoubleDeleteRequest(_mappingClass, fieldNum);
						request.bind(_pc, _sm);
					} else {
						request = _rf.getDoubleInterfaceUpdateRequest(_mappingClass, fieldNum);
						Object lastImage = _pc.jdoIsNew() ? null : getLastImage(fieldNum);
						if (value instanceof SCOCollectionElements) {
							// Besides persistent elements, the interface variant also passes the
							// non-persistent objects and their changes against the last image.
							request.bind(_pc, _sm, ((SCOCollectionElements)value).getAddedColElements(lastImage), ((SCOCollectionElements)value).getChangedColElements(lastImage), ((SCOCollectionElements)value).getRemovedElements(lastImage), ((SCOCollectionElements)value).getNonPCObjects(), ((SCOCollectionElements)value).getNonPCObjectsChanges(lastImage));
							((SCOCollectionElements)value).resetElements();
						} else if (value == null) {
							// the value should be null if the owner is deleted. A stored collection
							// loses all its rows, the serialized one too, as for a deleted owner.
							if (lastImage != null) {
								request = _rf.getDoubleDeleteRequest(_mappingClass, fieldNum);
								request.bind(_pc, _sm);
							}
						} else { // TODO: get rid of that case
							throw new JDOFatalDataStoreException("Value is not instance of SCOCollectionElements");
						}
					}
					break;
				case JDBCRequest.OBJECT_FIELD_TYPE_SET_ONE:
					// Sets carry no changed elements, so only added and removed ones are bound,
					// split over an insert-side and a delete-side request as for COLLECTION_ONE.
					if (_sm.isDeleted(_pc)) {
						request = _rf.getSingleUpdateRequest(_mappingClass, fieldNum);
						request.bind(_pc, _sm);
					} else {
						Object lastImage = _pc.jdoIsNew() ? null : getLastImage(fieldNum);
						if (value instanceof SCOCollectionElements) {
							// add elements to the new owner's extent
							request = _rf.getSingleFKUpdateRequest(_mappingClass, fieldNum, false); // false = insert
							request.bind(_pc, _sm, ((SCOCollectionElements)value).getAddedSetElements(lastImage), (Collection)null);
							// remove elements from the old owner's extent
							request = _rf.getSingleFKUpdateRequest(_mappingClass, fieldNum, true); // true = delete
							request.bind(_pc, _sm, (Collection)null, ((SCOCollectionElements)value).getRemovedElements(lastImage));
							((SCOCollectionElements)value).resetElements();
						} else if (value == null) {
							// the value should be null if the owner is deleted
							request = _rf.getSingleFKUpdateRequest(_mappingClass, fieldNum, true); // true = delete
							request.bind(_pc, _sm, (Collection)null, (Collection)lastImage);
						} else { // TODO: get rid of that case
							throw new JDOFatalDataStoreException("Value is not instance of SCOCollectionElements");
						}
					}
					break;
				case JDBCRequest.OBJECT_FIELD_TYPE_SET_MANY:
					// Works like COLLECTION_MANY, but sets pass only added and removed elements to
					// the single foreign-key update request.
					if (_sm.isDeleted(_pc)) {
						request = _rf.getDoubleDeleteRequest(_mappingClass, fieldNum);
						request.bind(_pc, _sm);
					} else {
						request = _rf.getDoubleFKUpdateRequest(_mappingClass, fieldNum);
						Object lastImage = _pc.jdoIsNew() ? null : getLastImage(fieldNum);
						if (value instanceof SCOCollectionElements) {
							request.bind(_pc, _sm, ((SCOCollectionElements)value).getAddedSetElements(lastImage), ((SCOCollectionElements)value).getRemovedElements(lastImage));
							((SCOCollectionElements)value).resetElements();
						} else if (value == null) {
							// the value should be null if the owner is deleted
							request.bind(_pc, _sm, (Collection)null, (Collection)lastImage);
						} else { // TODO: get rid of that case
							throw new JDOFatalDataStoreException("Value is not instance of SCOCollection");
						}
					}
					break;
				case JDBCRequest.OBJECT_FIELD_TYPE_SET_GENERIC:
					// Works like COLLECTION_GENERIC, but sets pass no changed elements, only
					// added, removed and non-persistent objects.
					if (_sm.isDeleted(_pc)) {
						request = _rf.getDoubleDeleteRequest(_mappingClass, fieldNum);
						request.bind(_pc, _sm);
					} else {
						request = _rf.getDoubleInterfaceUpdateRequest(_mappingClass, fieldNum);
						Object lastImage = _pc.jdoIsNew() ? null : getLastImage(fieldNum);
						if (value instanceof SCOCollectionElements) {
							request.bind(_pc, _sm, ((SCOCollectionElements)value).getAddedSetElements(lastImage), ((SCOCollectionElements)value).getRemovedElements(lastImage), ((SCOCollectionElements)value).getNonPCObjects(), ((SCOCollectionElements)value).getNonPCObjectsChanges(lastImage));
							((SCOCollectionElements)value).resetElements();
						} else if (value == null) {
							// the value should be null if the owner is deleted. A stored set loses all
							// its rows, the serialized one too, as for a deleted owner.
							if (lastImage != null) {
								request = _rf.getDoubleDeleteRequest(_mappingClass, fieldNum);
								request.bind(_pc, _sm);
							}
						} else { // TODO: get rid of that case
							throw new JDOFatalDataStoreException("Value is not instance of SCOCollectionElements");
						}
					}
					break;
				default :
					// Reached only for a code outside the constants declared above.
					throw new JDOFatalDataStoreException("ASSERTION: Unkown object field type " + objectFieldType);
			}
		} catch (SQLException e) {
			// The setNull calls of the in-place branch are the direct source of SQLException in
			// this block. The typed binders convert their own SQL errors.
			sqlException(METHOD, e);
		}
	}

	/**
	 * Uses the same choice of class and field type code as storeObjectField, so a field is read
	 * back through the path that wrote it.
	 */
	public Object fetchObjectField(int fieldNum) {
		final String METHOD = "fetchObjectField(int)";
        Class pcClass = null;
        if (this._referredPCClass != null) {
            pcClass = this._referredPCClass;
        } else if (this._relationClass != null) {
            pcClass = this._relationClass;
        } else {
            pcClass = (Class)_mappingClass.getJavaClass();
        }
		// Key fields copied for a relation or a referred class are immutable column values.
		int objectFieldType = JDBCRequest.OBJECT_FIELD_TYPE_IMMUTABLE;
		if ( this._objectFieldTypes != null && this._relationClass == null && this._referredPCClass == null ){
			objectFieldType = this._objectFieldTypes[fieldNum];
		}
		Object result = null;
		Request request = null;
		switch (objectFieldType) {
			case JDBCRequest.OBJECT_FIELD_TYPE_IMMUTABLE :
				Class fieldType = _sapJDOImplHelper.getAllFieldTypes(pcClass)[fieldNum];
				int columnIndex = _fetchMap[fieldNum];
				// The column index comes from the map without checkFetchMap. Only the primitive
				// and String branches of fetchImmutableObjectField check it again.
				result = fetchImmutableObjectField(fieldType, this._resultSetJDBCTypes[columnIndex - 1], _fetchMap[fieldNum], fieldNum);
				break;
			case JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE :
				// A reference is read by executing a foreign-key request bound to the owner, and
				// its result is returned as it is.
				request = _rf.getSimpleSingleFKRequest(_mappingClass, fieldNum);
				request.bind(_pc, _sm);
				result = request.execute();
				break;
			case JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE_INPLACE :
				fieldType = _sapJDOImplHelper.getAllFieldTypes(pcClass)[fieldNum];
				// An empty object id of the related class is created and then filled by the key
				// callbacks, reading from this row's foreign-key columns through the swapped fetch
				// map.
				Object oid = _jdoImplHelper.newObjectIdInstance(fieldType);
                int[] savedFetchMap = _fetchMap;
				_fetchMap = _relationshipMap[fieldNum];
				// Cleared so that any NULL key column marks the whole reference as absent. For
				// example, with a two-column key and one column NULL, the result stays null.
				_wasNull = false;
				_relationClass = fieldType;
				_jdoImplHelper.copyKeyFieldsToObjectId(fieldType, this, oid);
				_relationClass = null;
				_fetchMap = savedFetchMap;
				if ( !_wasNull ) {
					MappingModel mappingModel = _mappingClass.getDeclaringModel();
					// The discriminator request resolves the concrete class stored for that id,
					// which may be a subclass of the declared field type. The persistence manager
					// then supplies the instance for this id and class.
					request = _rf.getDiscriminatorRequest(mappingModel.getMappingClass(fieldType));
					((JDBCDiscriminatorRequest)request).bind(fieldType, oid);
					fieldType = (Class)request.execute();
					StateManagerInternal sm = _pm.getStateManager(oid, fieldType);
					result = sm.getObject();
				}
				break;
			case JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE_OTHERSIDE :
				request = _rf.getSingleFKRequest(_mappingClass, fieldNum);
				request.bind(_pc, _sm);
				// cases with more than one element in the extent are errors in the datastore
				Iterator i = ((Collection) (request.execute())).iterator();
				// An empty result leaves the field null. A second element throws after the first
				// one was taken.
				if (i.hasNext()) {
					result = i.next();
				}
				if (i.hasNext()) {
					throw new JDOFatalUserException("one-to-one relation with more than one element");
				}
				break;
			case JDBCRequest.OBJECT_FIELD_TYPE_REFERENCE_GENERIC :
				request = _rf.getSingleInterfaceRequest(_mappingClass, fieldNum);
				request.bind(_pc, _sm);
				result = request.execute();
				break;
			case JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION :
				// A NULL blob column leaves the field null instead of an empty collection.
				Collection col = fetchCollectionBlob(fieldNum);
				if (col == null) {
					break;
				}
				// The deserialized elements are copied into a tracked collection of the declared
				// collection and element types, which is then attached to _sm at this field
				// number.
				SCOCollection scoCol = createSCOCollection(_sapJDOImplHelper.getAllFieldTypes(pcClass)[fieldNum],
					_sapJDOImplHelper.getAllFieldElementTypes(pcClass)[fieldNum]);
				scoCol.addAllInternal(col);
				scoCol.setOwner(_sm, fieldNum);
				result = scoCol;
				break;
			case JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION_ONE :
			case JDBCRequest.OBJECT_FIELD_TYPE_SET_ONE :
				// The ONE, MANY and GENERIC variants share one fetch request kind each, because
				// reading does not depend on whether the field is a set or a list.
				request = _rf.getSingleFKRequest(_mappingClass, fieldNum);
				request.bind(_pc, _sm);
				result = request.execute();
				break;
			case JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION_MANY :
			case JDBCRequest.OBJECT_FIELD_TYPE_SET_MANY :
				request = _rf.getDoubleFKRequest(_mappingClass, fieldNum);
				request.bind(_pc, _sm);
				result = request.execute();
				break;
			case JDBCRequest.OBJECT_FIELD_TYPE_COLLECTION_GENERIC :
			case JDBCRequest.OBJECT_FIELD_TYPE_SET_GENERIC :
				request = _rf.getDoubleInterfaceRequest(_mappingClass, fieldNum);
				request.bind(_pc, _sm);
				result = request.execute();
				break;
			default :
				throw new JDOFatalDataStoreException("ASSERTION: Unkown object field type " + objectFieldType);
		}
		if ( this.isTracableFetchStoreBind() ) {
			if ( objectFieldType == JDBCRequest.OBJECT_FIELD_TYPE_IMMUTABLE ) {
				traceFetch(METHOD, "Object", fieldNum, result);
			} else {
				traceFetch(METHOD, "Object", fieldNum, "<relations not tracable>");
			}
		}
		return result;
	}

	/**
	 * Dispatches on the class identity of fieldType, not on assignability. Each wrapper type
	 * reuses the primitive binder and its jdbcType rules; for example, a Byte goes through
	 * storeShortField as a short.
	 */
	private void storeImmutableObjectField(
			Class fieldType,
			int jdbcType,
			int parameterIndex,
			Object value) {
		final String METHOD =  "storeImmutableObjectField(Class, int, int, Object)";
		try {
			// Null is bound with the column type directly, so no wrapper unboxing or type dispatch
			// happens for it.
			if (value == null) {
				_statement.setNull(parameterIndex, jdbcType);
			} else {
				// Each class constant is looked up by name on its first use and cached in its
				// static field for later calls.
				if ( fieldType == ( booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")): booleanClass )) {
					storeBooleanField(jdbcType, parameterIndex, ((Boolean)value).booleanValue());
				} else if ( fieldType == ( byteClass == null ? (byteClass = classForName("java.lang.Byte")): byteClass )) {
					storeShortField(jdbcType, parameterIndex, ((Byte)value).shortValue());
				} else if ( fieldType == ( shortClass == null ? (shortClass = classForName("java.lang.Short")): shortClass )) {
					storeShortField(jdbcType, parameterIndex, ((Short)value).shortValue());
				} else if ( fieldType == ( integerClass == null ? (integerClass = classForName("java.lang.Integer")): integerClass )) {
					storeIntField(jdbcType, parameterIndex, ((Integer)value).intValue());
				} else if ( fieldType == ( longClass == null ? (longClass = classForName("java.lang.Long")): longClass )) {
					storeLongField(jdbcType, parameterIndex, ((Long)value).longValue());
				} else if ( fieldType == ( floatClass == null ? (floatClass = classForName("java.lang.Float")): floatClass )) {
					storeFloatField(jdbcType, parameterIndex, ((Float)value).floatValue());
				} else if ( fieldType == ( doubleClass == null ? (doubleClass = classForName("java.lang.Double")): doubleClass )) {
					storeDoubleField(jdbcType, parameterIndex, ((Double)value).doubleValue());
				} else if ( fieldType == ( characterClass == null ? (characterClass = classForName("java.lang.Character")): characterClass )) {
					storeCharField(jdbcType, parameterIndex, ((Character)value).charValue());
				} else if ( fieldType == ( stringClass == null ? (stringClass = classForName("java.lang.String")): stringClass )) {
					storeStringField(jdbcType, parameterIndex, value.toString());
				} else if ( fieldType == ( utilDateClass == null ? (utilDateClass = classForName("java.util.Date")): utilDateClass )) {
					// A java.util.Date is stored either as a timestamp of the same milliseconds
					// or, for a BIGINT column, as its epoch milliseconds. Any other column type
					// fails.
					if ( jdbcType == Types.TIMESTAMP ) {
						_statement.setTimestamp(parameterIndex, new Timestamp(((Date)value).getTime()));
					} else if ( jdbcType == Types.BIGINT ) {
						_statement.setLong(parameterIndex, ((Date)value).getTime());
					} else {
						throw new JDOFatalUserException("Type mapping error");
					}
				} else if ( fieldType == ( sqlDateClass == null ? (sqlDateClass = classForName("java.sql.Date")): sqlDateClass )) {
					_statement.setDate(parameterIndex, (java.sql.Date)value);
				} else if ( fieldType == ( sqlTimeClass == null ? (sqlTimeClass = classForName("java.sql.Time")): sqlTimeClass )) {
					_statement.setTime(parameterIndex, (Time)value);
				} else if ( fieldType == ( sqlTimestampClass == null ? (sqlTimestampClass = classForName("java.sql.Timestamp")): sqlTimestampClass )) {
					_statement.setTimestamp(parameterIndex, (Timestamp)value);
				} else if ( fieldType == ( bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")): bigIntegerClass )) {
					// BigInteger goes exactly into NUMERIC and DECIMAL columns. REAL, FLOAT and
					// DOUBLE columns take its float or double value, which rounds large numbers.
					if (jdbcType == java.sql.Types.NUMERIC || jdbcType == java.sql.Types.DECIMAL) {
						_statement.setBigDecimal(parameterIndex, new BigDecimal((BigInteger)value));
					} else if (jdbcType == Types.REAL) {
						_statement.setFloat(parameterIndex, ((BigInteger)value).floatValue());
					} else if (jdbcType == Types.FLOAT || jdbcType == Types.DOUBLE) {
						_statement.setDouble(parameterIndex, ((BigInteger)value).doubleValue());
					} else {
						throw new JDOFatalUserException("Type mapping error");
					}
				} else if ( fieldType == ( bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal")): bigDecimalClass )) {
					if (jdbcType == java.sql.Types.NUMERIC || jdbcType == java.sql.Types.DECIMAL) {
						_statement.setBigDecimal(parameterIndex, (BigDecimal)value);
					} else if (jdbcType == Types.REAL) {
						_statement.setFloat(parameterIndex, ((BigDecimal)value).floatValue());
					} else if (jdbcType == Types.FLOAT || jdbcType == Types.DOUBLE) {
						_statement.setDouble(parameterIndex, ((BigDecimal)value).doubleValue());
					} else {
						throw new JDOFatalUserException("Type mapping error");
					}
				} else if ( fieldType == ( localeClass == null ? (localeClass = classForName("java.util.Locale")): localeClass )) {
					// A Locale is stored as language_country_variant. For example, a German locale
					// for Germany with no variant is stored as "de_DE_", with a trailing
					// underscore; the fetch side splits on these underscores.
					Locale l = (Locale)value;
					StringBuffer wrapper = new StringBuffer(32);
					wrapper.append(l.getLanguage()).append('_').append(l.getCountry()).append('_');
					if ( l.getVariant() != null ) {
						wrapper.append(l.getVariant());
					}
					_statement.setString(parameterIndex, wrapper.toString());
				} else {
					throw new JDOFatalInternalException("Can not handle fields of type " + fieldType);
				}
			}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
	}

	/**
	 * Date, time, timestamp and BigDecimal results come back as the SCO classes of
	 * com.sap.jdo.common.sco or as trimmed values, not as the plain objects the driver returned.
	 */
	private Object fetchImmutableObjectField(Class fieldType, int jdbcType, int columnIndex, int fieldNum) {
		final String METHOD = "fetchImmutableObjectField(Class, int, int)";
		Object result = null;
		try {
			// The primitive and String branches re-read the index through _fetchMap[fieldNum] via
			// the typed fetch methods. The remaining branches use the columnIndex argument.
			// Callers pass _fetchMap[fieldNum], so both agree, including while _fetchMap is
			// swapped for a relationship map.
			if ( fieldType == ( booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")): booleanClass )) {
				result = new Boolean(fetchBooleanField(fieldNum));
			} else if ( fieldType == ( byteClass == null ? (byteClass = classForName("java.lang.Byte")): byteClass )) {
				result = new Byte(fetchByteField(fieldNum));
			} else if ( fieldType == ( shortClass == null ? (shortClass = classForName("java.lang.Short")): shortClass )) {
				result = new Short(fetchShortField(fieldNum));
			} else if ( fieldType == ( integerClass == null ? (integerClass = classForName("java.lang.Integer")): integerClass )) {
				result = new Integer(fetchIntField(fieldNum));
			} else if ( fieldType == ( longClass == null ? (longClass = classForName("java.lang.Long")): longClass )) {
				result = new Long(fetchLongField(fieldNum));
			} else if ( fieldType == ( floatClass == null ? (floatClass = classForName("java.lang.Float")): floatClass )) {
				result = new Float(fetchFloatField(fieldNum));
			} else if ( fieldType == ( doubleClass == null ? (doubleClass = classForName("java.lang.Double")): doubleClass )) {
				result = new Double(fetchDoubleField(fieldNum));
			} else if ( fieldType == ( characterClass == null ? (characterClass = classForName("java.lang.Character")): characterClass )) {
				result = new Character(fetchCharField(fieldNum));
			} else if ( fieldType == ( stringClass == null ? (stringClass = classForName("java.lang.String")): stringClass )) {
				result = fetchStringField(fieldNum);
			} else if ( fieldType == ( utilDateClass == null ? (utilDateClass = classForName("java.util.Date")): utilDateClass )) {
				if ( jdbcType == Types.TIMESTAMP ) {
					// The millisecond part is rebuilt from the nanos. For example, getTime() 12345
					// with nanos 345678901 gives 12 seconds, then 12000 + 345 = 12345
					// milliseconds.
					Timestamp ts = _resultSet.getTimestamp(columnIndex);
					if (!_resultSet.wasNull()) {
						long tsMillis = ts.getTime(); // milliseconds of the timestamp
						int tsNanons = ts.getNanos(); // get the nanos from the timestamp
						long seconds = tsMillis / 1000L; // get the secs
						long millis = seconds * 1000L + tsNanons/1000000; // add the millis calculated from nanos to millis
						result = new com.sap.jdo.common.sco.Date(millis);
					}
				} else if ( jdbcType == Types.BIGINT ) {
					long tmp = _resultSet.getLong(columnIndex);
					if (!_resultSet.wasNull()) {
						result = new com.sap.jdo.common.sco.Date(tmp);
					}
				} else {
					throw new JDOFatalUserException("Type mapping error");
				}
			} else if ( fieldType == ( sqlDateClass == null ? (sqlDateClass = classForName("java.sql.Date")): sqlDateClass )) {
				java.sql.Date tmp = _resultSet.getDate(columnIndex);
				if (!_resultSet.wasNull()) {
					result = new com.sap.jdo.common.sco.SqlDate(tmp.getTime());
				}
			} else if ( fieldType == ( sqlTimeClass == null ? (sqlTimeClass = classForName("java.sql.Time")): sqlTimeClass )) {
				Time tmp = _resultSet.getTime(columnIndex);
				if (!_resultSet.wasNull()) {
					result = new com.sap.jdo.common.sco.SqlTime(tmp.getTime());
				}
			} else if ( fieldType == ( sqlTimestampClass == null ? (sqlTimestampClass = classForName("java.sql.Timestamp")): sqlTimestampClass )) {
				Timestamp tmp = _resultSet.getTimestamp(columnIndex);
				if (!_resultSet.wasNull()) {
					// The nanos are copied separately, because building from getTime keeps only
					// millisecond precision.
					result = new com.sap.jdo.common.sco.SqlTimestamp(tmp.getTime());
				    ((com.sap.jdo.common.sco.SqlTimestamp)result).setNanos(tmp.getNanos());
				}
			} else if ( fieldType == ( bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal")): bigDecimalClass )) {
				BigDecimal tmp = _resultSet.getBigDecimal(columnIndex);
				if (!_resultSet.wasNull()) {
					// The value is passed through JDBCHelper.trimBigDecimal before it is returned.
					result = JDBCHelper.trimBigDecimal(tmp);
				}
			} else if ( fieldType == ( bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")): bigIntegerClass )) {
				// read as BigDecimal and drop the fraction
				BigDecimal tmp = _resultSet.getBigDecimal(columnIndex);
				if (!_resultSet.wasNull()) {
					// The fraction is dropped, so a stored 12.9 comes back as 12.
					result = tmp.toBigInteger();
				}
			} else if ( fieldType == ( localeClass == null ? (localeClass = classForName("java.util.Locale")): localeClass )) {
				String tmp = _resultSet.getString(columnIndex);
				if (!_resultSet.wasNull()) {
					// The value is split at the first two underscores. For example, "de_DE_" gives
					// language "de", country "DE" and an empty variant.
					int languageEnd = tmp.indexOf('_');
					int countryEnd = tmp.indexOf('_', languageEnd+1);
					String language = tmp.substring(0, languageEnd);
					String country = tmp.substring(languageEnd+1, countryEnd);
					String variant = tmp.substring(countryEnd+1);
					result = new Locale(language, country, variant);
				}
			} else {
				throw new JDOFatalInternalException("Can not handle fields of type " + fieldType);
			}
			// Final check on the last column read. A NULL column returns null even for wrapper
			// types; for example, a NULL integer column gives null rather than Integer 0.
			if (_resultSet.wasNull()) {
				return null;
			}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
		return result;
	}

	/**
	 * Binds a query parameter by explicit index, choosing the conversion by jdbcType alone.
	 * fieldType is only used in the trace output.
	 */
	public void bindParameterValue(Class fieldType, int jdbcType, int indx, Object value) {
		final String METHOD = "bindParameterValue(Class, int, int, Object)";
		if ( this.isTracableFetchStoreBind() ) {
			traceBind(METHOD, fieldType, jdbcType, indx, value);
		}
		// Nulls are rejected outright, since the type-based binders below cannot bind them.
		if (value == null) {
			throw new JDOFatalInternalException("set null not allowed");
		}
		try {
		// LONGVARCHAR shares the VARCHAR path and FLOAT shares DOUBLE. Any type not listed, such
		// as BLOB, throws.
		switch (jdbcType) {
			case java.sql.Types.CHAR: storeCHAR(indx, value); break;
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR: storeVARCHAR(indx, value); break;
			case java.sql.Types.TIMESTAMP: storeTIMESTAMP(indx, value); break;
			case java.sql.Types.TIME: storeTIME(indx, value); break;
			case java.sql.Types.DATE: storeDATE(indx, value); break;
			case java.sql.Types.DECIMAL:
			case java.sql.Types.NUMERIC: storeDECIMAL(indx, value); break;
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE: storeDOUBLE(indx, value); break;
			case java.sql.Types.REAL: storeREAL(indx, value); break;
			case java.sql.Types.BIGINT: storeBIGINT(indx, value); break;
			case java.sql.Types.INTEGER: storeINTEGER(indx, value); break;
			case java.sql.Types.SMALLINT: storeSMALLINT(indx, value); break;
			case java.sql.Types.BIT: storeBIT(indx, value); break;
			case java.sql.Types.CLOB: storeCLOB(indx, value); break;
			default: throw new JDOFatalInternalException("Can not handle fields of jdbctype " + jdbcType);
		}
		} catch (SQLException e) {
			sqlException(METHOD, e);
		}
	}

	private void storeCHAR(
		int indx,
		Object value)
		throws SQLException {
		final String METHOD = "storeVARCHAR(int, Object)";
		String val;
		// Only String and Character are accepted; a Character is bound as a one-character string.
		if (value instanceof String) {
			val = (String) value;
		} else if (value instanceof Character) {
			val = (((Character) value).toString());
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.VARCHAR);
			return;
		}
		_statement.setString(indx, val);
	}

	private void storeCLOB(
		int indx,
		Object value)
		throws SQLException {
		final String METHOD = "storeCLOB(int, Object)";
		// Only a String is bound, through setString, for a CLOB parameter.
		if (value instanceof String) {
			_statement.setString(indx, (String) value);
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.CLOB);
		}
	}

	private void storeVARCHAR(
		int indx,
		Object value)
		throws SQLException {
		final String METHOD = "storeVARCHAR(int, Object)";
		String val;
		if (value instanceof String) {
			val = (String) value;
	    } else if (value instanceof Locale) {
			Locale l = (Locale)value;
			StringBuffer wrapper = new StringBuffer(32);
			wrapper.append(l.getLanguage()).append('_').append(l.getCountry()).append('_');
			if ( l.getVariant() != null ) {
				wrapper.append(l.getVariant());
			}
			val = wrapper.toString();
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.VARCHAR);
			return;
		}
		_statement.setString(indx, val);
	}

	private void storeTIMESTAMP(int indx, Object value) throws SQLException {
		final String METHOD = "storeTIMESTAMP(int, Object)";
		// Timestamp is a subclass of java.util.Date, so it must be tested first. Any other Date is
		// bound as a Timestamp of its milliseconds, as a stored Date field is.
		if (value instanceof Timestamp) {
			_statement.setTimestamp(indx, (Timestamp) value);
		} else if (value instanceof java.util.Date) {
			_statement.setTimestamp(indx, new Timestamp(((java.util.Date) value).getTime()));
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.TIMESTAMP);
		}
	}

	private void storeTIME(int indx, Object value) throws SQLException {
		final String METHOD = "storeTIME(int, Object)";
		// Other Date values, Timestamp included, are handed to storeDATE and bound as a
		// java.sql.Date of the same milliseconds.
		if (value instanceof Time) {
			_statement.setTime(indx, (Time) value);
		} else if (value instanceof java.util.Date) {
			storeDATE(indx, value);
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.TIME);
		}
	}

	private void storeDATE(int indx, Object value) throws SQLException {
		final String METHOD = "storeDATE(int, Object)";
		java.sql.Date val;
		// A java.sql.Date is bound as it is. Any other java.util.Date, such as a Timestamp or a
		// Time, is converted through its milliseconds.
		if (value instanceof java.sql.Date) {
			val = (java.sql.Date) value;
		} else if (value instanceof java.util.Date) {
			val =
				new java.sql.Date(
					((java.util.Date) value).getTime());
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.DATE);
			return;
		}
		_statement.setDate(indx, val);
	}

	private void storeDECIMAL(int indx, Object value)
		throws SQLException {
		final String METHOD = "storeDECIMAL(int, Object)";
		BigDecimal val;
		// Float and Double go through the double constructor, which keeps their exact binary
		// value; for example, 0.1 becomes
		// 0.1000000000000000055511151231257827021181583404541015625. Other Numbers use their
		// string form, so Long 42 gives 42. A Character converts only if it is a digit, such as
		// '7' giving 7.
		if (value instanceof BigDecimal) {
			val = (BigDecimal) value;
		} else if (value instanceof BigInteger) {
			val = new BigDecimal((BigInteger) value);
		} else if ((value instanceof Float) || (value instanceof Double)) {
			val = new BigDecimal(((Number) value).doubleValue());
		} else if (value instanceof Number) {
			val = new BigDecimal(((Number) value).toString());
		} else if (value instanceof Character) {
			val = new BigDecimal(((Character) value).toString());
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.DECIMAL);
			return;
		}
		_statement.setBigDecimal(indx, val);
	}

	private void storeDOUBLE(int indx, Object value) throws SQLException {
		final String METHOD = "storeDOUBLE(int, Object)";
		double val;
		if (value instanceof Number) {
			val = ((Number) value).doubleValue();
		} else if (value instanceof Character) {
			val = (short) ((Character) value).charValue();
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.DOUBLE);
			return;
		}
		_statement.setDouble(indx, val);
	}

	private void storeREAL(int indx, Object value) throws SQLException {
		final String METHOD = "storeREAL(int, Object)";
		float val;
		// The Double and general Number branches both use floatValue, so large doubles can round
		// or overflow to Infinity.
		if (value instanceof Double) {
			val = ((Number) value).floatValue();
		} else if (value instanceof Number) {
			val = ((Number) value).floatValue();
		} else if (value instanceof Character) {
			val = (short) ((Character) value).charValue();
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.REAL);
			return;
		}
		_statement.setFloat(indx, val);
	}

	private void storeBIGINT(int indx, Object value) throws SQLException {
		final String METHOD = "storeBIGINT(int, Object)";
		long val;
		// Boolean becomes 1 or 0. Numbers go through longValue, so 3.9 gives 3. A Character gives
		// its code, and any java.util.Date, Timestamp included, gives its epoch milliseconds.
		if (value instanceof Boolean) {
			boolean bool = ((Boolean) value).booleanValue();
			val = (bool ? (long) 1 : (long) 0);
		} else if ((value instanceof Byte)
			|| (value instanceof Short)
			|| (value instanceof Integer)
			|| (value instanceof Long)) {
			val = ((Number) value).longValue();
		} else if (value instanceof Number) {
			val = ((Number) value).longValue();
		} else if (value instanceof Character) {
			val = ((Character) value).charValue();
		} else if ( value instanceof java.util.Date
				|| ( value instanceof java.sql.Timestamp
					&& !(value instanceof java.sql.Date)
					&& !(value instanceof Time)
				)
			) {
			val = ((java.util.Date) value).getTime();
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.BIGINT);
			return;
		}
		_statement.setLong(indx, val);
	}

	private void storeINTEGER(int indx, Object value) throws SQLException {
		final String METHOD = "storeINTEGER(int, Object)";
		int val;
		// Values beyond int range wrap through intValue; for example, Long 4294967301 is bound as
		// 5.
		if (value instanceof Boolean) {
			boolean bool = ((Boolean) value).booleanValue();
			val = (bool ? 1 : 0);
		} else if ((value instanceof Byte)
			|| (value instanceof Short)
			|| (value instanceof Integer)) {
			val = ((Number) value).intValue();
		} else if (value instanceof Number) {
			val = ((Number) value).intValue();
		} else if (value instanceof Character) {
			val = ((Character) value).charValue();
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.INTEGER);
			return;
		}
		_statement.setInt(indx, val);
	}

	private void storeSMALLINT(int indx, Object value) throws SQLException {
		final String METHOD = "storeSMALLINT(int, Object)";
		short val;
		// Values beyond short range wrap through shortValue; for example, 70000 is bound as 4464
		// (70000 - 65536).
		if (value instanceof Boolean) {
			boolean bool = ((Boolean) value).booleanValue();
			val = (bool ? (short) 1 : (short) 0);
		} else if (
			(value instanceof Byte) || (value instanceof Short)) {
			val = ((Number) value).shortValue();
		} else if (value instanceof Number) {
			val = ((Number) value).shortValue();
		} else if (value instanceof Character) {
			val = (short) ((Character) value).charValue();
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.SMALLINT);
			return;
		}
		_statement.setShort(indx, val);
	}

	private void storeBIT(int indx, Object value) throws SQLException {
		final String METHOD = "storeBIT(int, Object)";
		// Only a Boolean is accepted for a BIT parameter.
		if (value instanceof Boolean) {
			_statement.setBoolean(indx, ((Boolean) value).booleanValue());
		} else {
			typeException(METHOD, value.getClass().getName(), java.sql.Types.BIT);
		}
	}

	/**
	 * Runs the existence request of the object's mapping class. It fails when the class has no
	 * mapping or the factory supplies no existence request for it.
	 */
	protected void verifyExistence(MappingModel mm, PersistenceCapable pc) {
		MappingClass mappingClass = mm.getMappingClass(pc.getClass());
		if (mappingClass != null) {
			Request er = _rf.getExistenceRequest(mappingClass);
			if (er != null) {
				er.bind(pc, null);
				er.execute();
			} else {
				throw new JDOFatalDataStoreException("existence request not found");
			}
		} else {
			throw new JDOFatalUserException("no metadata found for class "+pc.getClass().getName());
		}
	}

	protected void checkStoreMap(int fieldNum) throws JDOFatalInternalException {
		// Only UNDEFINED entries are caught here. A field number outside the map still throws
		// ArrayIndexOutOfBoundsException.
		if (_storeMap[fieldNum] == JDBCRequest.UNDEFINED) {
			throw new JDOFatalInternalException("Access of undefined field _storeMap["+fieldNum+"]");
		}
	}
	protected void checkFetchMap(int fieldNum) throws JDOFatalInternalException {
		// Only UNDEFINED entries are caught here. A field number outside the map still throws
		// ArrayIndexOutOfBoundsException.
		if ( _fetchMap[fieldNum] == JDBCRequest.UNDEFINED) {
			throw new JDOFatalInternalException("Access of undefined field _fetchMap["+fieldNum+"]");
		}
	}

	/**
	 * The whole collection is serialized in memory with Java serialization and bound as one binary
	 * parameter. Every element must therefore be serializable.
	 */
	private void storeCollectionBlob(int fieldNum, Collection value) {
		final String METHOD = "storeCollectionBlob(int, Collection)";
		if ( this.isTracableFetchStoreBind() ) {
			traceStore(METHOD, "Collection", fieldNum, "<Blobs not tracable>");
		}
		checkStoreMap(fieldNum);
		try {
			// serialize to byte array
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {
				ObjectOutputStream out = new ObjectOutputStream(stream);
				out.writeObject(value);
			} catch (NotSerializableException e) {
				throw new JDOFatalUserException(
					value.getClass()
						+ " is not serializable. Storing of collections of non PersistenceCapable instances"
						+ " are not supported, if there are not serializable",
					e);
			} catch (java.io.IOException e) {
				throw new JDOFatalDataStoreException("Error during serialization", e);
			}
			// For a freshly built ByteArrayInputStream, available() equals the full byte count,
			// which serves as the stream length.
			ByteArrayInputStream blob = new ByteArrayInputStream(stream.toByteArray());
			// transfer bytes to database
			_statement.setBinaryStream(_storeMap[fieldNum], blob, blob.available());
		} catch (SQLException sql) {
			throw new JDOFatalDataStoreException("SQL error", sql);
		}
	}

	private Collection fetchCollectionBlob(int fieldNum) {
		final String METHOD = "fetchCollectionBlob(int)";
		checkFetchMap(fieldNum);
		Collection result;
		try {
			// transfer bytes from database to byte array
			Blob blob = _resultSet.getBlob(_fetchMap[fieldNum]);
			if (_resultSet.wasNull()) {
				_wasNull = true;
				return null;
			}
			// deserialize to collection
			ObjectInputStream stream = new ObjectInputStream(blob.getBinaryStream());
			result = (Collection) stream.readObject();
		} catch (SQLException sql) {
			throw new JDOFatalDataStoreException("SQL error", sql);
		} catch (java.io.IOException e) {
			throw new JDOFatalDataStoreException("Error during deserialization", e);
		} catch (java.lang.ClassNotFoundException e) {
			throw new JDOFatalDataStoreException("Error during deserialization", e);
		}
		if ( this.isTracableFetchStoreBind() ) {
			traceFetch(METHOD, "Collection", fieldNum, "<Blobs not tracable>");
		}
		return result;
	}

	/**
	 * @param type the collection class whose tracked instance should be created
	 * @param elementType the element class of the collection
	 * @return the tracked collection instance, or null if there is no tracked class
	 */
	protected SCOCollection createSCOCollection(Object type, Object elementType) {
		// The tracked implementation class comes from the persistence manager factory. A
		// collection type without one yields null.
		Class SCOImplClass = ((PersistenceManagerFactoryInternal)_pm.getPersistenceManagerFactory()).getTrackedClass(((Class) type));
		if (SCOImplClass == null) {
			return null;
		}
		SCOCollection result;
		try {
			// The tracked class must offer a public (Class, boolean) constructor. It receives the
			// element type and false, and any reflective failure becomes a
			// JDOFatalDataStoreException.
			Constructor SCOImplConstructor =
				SCOImplClass.getConstructor(new Class[] { classClass == null ? (classClass = classForName("java.lang.Class")): classClass, boolean.class });
			result =
				(SCOCollection) SCOImplConstructor.newInstance(
					new Object[] { (Class) elementType, Boolean.FALSE });
		} catch (InvocationTargetException e) {
			throw new JDOFatalDataStoreException("can't create " + SCOImplClass.getName(), e);
		} catch (NoSuchMethodException e) {
			throw new JDOFatalDataStoreException("can't create " + SCOImplClass.getName(), e);
		} catch (InstantiationException e) {
			throw new JDOFatalDataStoreException("can't create " + SCOImplClass.getName(), e);
		} catch (IllegalAccessException e) {
			throw new JDOFatalDataStoreException("can't create " + SCOImplClass.getName(), e);
		}
		return result;
	}

	/**
	 * Determines if the last value stored in the persistent store exists and returns this value
	 * or null.
	 * @param fieldNum the zero based index of the field to be looked for.
	 * @return the last value of the field as fetched from the data store.
	 */
	private Object getLastImage(int fieldNum) {
		// The field manager is created once and reused. The state manager provides the field into
		// it, and the value is returned only when the field manager reports it as stored.
		if ( _fieldManager == null ) {
			_fieldManager = new JDBCFieldManager();
		}
		_sm.provideField(fieldNum, _fieldManager, true);
		if (_fieldManager.isStored()) {
			return _fieldManager.fetchObjectField(fieldNum);
		} else {
			return null;
		}
	}

  /**
   * Removes the parameters of the given null valued fields from the statement
   * string and renumbers the store map, the relationship map and the parameter
   * jdbc types accordingly; the provided fields are filtered as well.
   * @param nullValues the field numbers whose parameters must be removed from
   * the original statement.
   */
  protected void transformStatement(Set nullValues) {
      // For example, if field 5 is null and maps to parameter 2 of four, removedParameters becomes
      // {2}. Parameters 3 and 4 then become 2 and 3. Fields in nullValues end with UNDEFINED
      // entries, so they must not be stored afterwards.
      Set removedParameters = new HashSet();
      for (Iterator i = nullValues.iterator(); i.hasNext(); ) {
          int nullFieldNum = ((Integer) i.next()).intValue();
          // Removed parameters are collected as 1-based indexes. A field with a direct parameter
          // contributes that one; otherwise each defined column of its relationship map
          // contributes.
          if (this._storeMap[nullFieldNum] != JDBCRequest.UNDEFINED) {
              removedParameters.add(new Integer(this._storeMap[nullFieldNum]));
          } else if (this._relationshipMap != null && this._relationshipMap[nullFieldNum] != null) {
              for (int j = 0;
                  j < this._relationshipMap[nullFieldNum].length; j++) {
                  if (this._relationshipMap[nullFieldNum][j] !=
                      JDBCRequest.UNDEFINED) {
                      removedParameters.add(
                          new Integer(this._relationshipMap[nullFieldNum][j]));
                  }
              }
          }
      }

      // Entry i of map gives the new 0-based index of old parameter i + 1, or UNDEFINED when that
      // parameter was removed. For example, removing parameter 2 of four gives {0, UNDEFINED, 1,
      // 2}.
      int [] map =
          JDBCHelper.filterStatementStringParameterMap(this._statementString,
              	  removedParameters);
      this._statementString =
          JDBCHelper.filterStatementString(this._statementString, removedParameters).toString();
      // Fresh arrays are made before renumbering, because a clone shares these maps with its
      // prototype and editing them in place would alter every sibling request.
      int [] storeMapTmp = this._storeMap;
      this._storeMap = new int[storeMapTmp.length];
      System.arraycopy(storeMapTmp, 0, this._storeMap, 0,
          storeMapTmp.length);
      // A request for a single field, as the single-field verify, has no relationship map.
      int [][] relationshipMapTmp = this._relationshipMap;
      if (relationshipMapTmp != null) {
        this._relationshipMap = new int [relationshipMapTmp.length][];
        System.arraycopy(relationshipMapTmp, 0, this._relationshipMap, 0,
            relationshipMapTmp.length);
        for (int i = 0; i < relationshipMapTmp.length; i++) {
            if (relationshipMapTmp[i] != null) {
                this._relationshipMap[i] = new int[relationshipMapTmp[i].length];
                System.arraycopy(relationshipMapTmp[i], 0,
                    this._relationshipMap[i], 0,
                    relationshipMapTmp[i].length);
            }
        }
      }
      // Old index n becomes map[n - 1] + 1. With the map {0, UNDEFINED, 1, 2}, old index 3 becomes
      // 2 and old index 2 becomes UNDEFINED.
      for (int i = 0; i < this._storeMap.length; i++) {
          if (this._storeMap[i] != JDBCRequest.UNDEFINED) {
              int m = map[this._storeMap[i] - 1];
              if (m == JDBCRequest.UNDEFINED) {
                  this._storeMap[i] = JDBCRequest.UNDEFINED;
              } else {
                  this._storeMap[i] = m + 1;
              }
          } else if (this._relationshipMap != null && this._relationshipMap[i] != null) {
              for (int j = 0; j < this._relationshipMap[i].length; j++) {
                  if (this._relationshipMap[i][j] != JDBCRequest.UNDEFINED) {
                      int m = map[this._relationshipMap[i][j] - 1];
                      if (m == JDBCRequest.UNDEFINED) {
                          this._relationshipMap[i][j] = JDBCRequest.UNDEFINED;
                      }
                      else {
                          this._relationshipMap[i][j] = m + 1;
                      }
                  }
              }
          }
      }
      // The new type array is shorter by the number of removed parameters. The old type of each
      // kept parameter moves to its new slot: types {A, B, C, D} become {A, C, D}.
      // removedParameters.size() must therefore equal the number of UNDEFINED entries in the map.
      int [] oldParameterJDBCTypes = this._parameterJDBCTypes;
      this._parameterJDBCTypes = new int[this._parameterJDBCTypes.length -
                removedParameters.size()];
      for (int i = 0; i < oldParameterJDBCTypes.length; i++) {
          if (map[i] != JDBCRequest.UNDEFINED) {
              this._parameterJDBCTypes[map[i]] = oldParameterJDBCTypes[i];
          }
      }
      // Fields whose parameters were removed are also dropped from the provided fields, so they
      // are no longer requested from the state manager.
      this._provideFields = JDBCHelper.filterFields(this._provideFields,
          nullValues);
  }

    /* (non-Javadoc)
     * @see com.sap.jdo.sql.Request#bind(javax.jdo.spi.PersistenceCapable, com.sap.jdo.StateManagerInternal, java.lang.Object)
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm, Object value) {
        // Default for every bind variant and for execute: a subclass overrides the forms its
        // factory callers use, and any other call fails at once.
        throw new UnsupportedOperationException();
    }

    public void bind(PersistenceCapable pc, StateManagerInternal sm) {
        throw new UnsupportedOperationException();
    }

    public void bind(PersistenceCapable pc, StateManagerInternal sm, boolean isSet) {
        throw new UnsupportedOperationException();
    }

    public void bind(
        PersistenceCapable pc,
        StateManagerInternal sm,
        Collection addedElements,
        Collection removedElements) {
        throw new UnsupportedOperationException();
    }

    public void bind(
        PersistenceCapable pc,
        StateManagerInternal sm,
        HashMap addedElements,
        HashMap changedElements,
        Collection removedElements) {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.sap.jdo.sql.Request#execute()
     */
    public Object execute() {
        // Every request that the object-field code executes must override this; the base class has
        // nothing to run.
        throw new UnsupportedOperationException();
    }

	/* (non-Javadoc)
	 * @see com.sap.jdo.sql.Request#close()
	 */
	public abstract void close();

    public void bind(
        PersistenceCapable pc,
        StateManagerInternal sm,
        Collection addedElements,
        Collection removedElements,
        Collection nonPCObjects,
        byte nonPCObjectState) {
        throw new UnsupportedOperationException();
    }

    public void bind(
        PersistenceCapable pc,
        StateManagerInternal sm,
        HashMap addedElements,
        HashMap changedElements,
        Collection removedElements,
        Collection nonPCObjects,
        byte nonPCObjectState) {
        throw new UnsupportedOperationException();
    }

	/**
	 * A missing class is rethrown as NoClassDefFoundError, an unchecked Error. Static initializers
	 * and the lazy class lookups can therefore use this without a throws clause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className); //$JL-RES_ACCESS$ re-interpreting Linkage Error as declared NoClassDefFoundError
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Lazily filled class caches used by the ternary lookups above. They have no initializers, so
	 * a value cached during static initialization is kept.
	 */
	static Class jdbcRequestClass;
	static Class booleanClass;
	static Class byteClass;
	static Class shortClass;
	static Class integerClass;
	static Class longClass;
	static Class floatClass;
	static Class doubleClass;
	static Class characterClass;
	static Class stringClass;
	static Class utilDateClass;
	static Class sqlDateClass;
	static Class sqlTimeClass;
	static Class sqlTimestampClass;
	static Class bigIntegerClass;
	static Class bigDecimalClass;
	static Class localeClass;
	static Class classClass;
}
