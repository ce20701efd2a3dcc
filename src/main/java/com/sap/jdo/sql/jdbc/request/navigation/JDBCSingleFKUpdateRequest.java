/*
 * Binds and batches the statement that either links each element row of a one-to-many collection
 * to its owner or clears that link. Each bind call walks the added, changed and removed elements,
 * sets the statement parameters for each one and calls addBatch once per element; execute then
 * runs the whole batch. The two key maps from the constructor are swapped into _storeMap before
 * each copyKeyFieldsFromObjectId call, so the owner's key fills the foreign-key parameters and the
 * element's key fills the primary-key parameters. Which bind overload may be used depends on
 * hasCountColumn; the other overload throws.
 */
package com.sap.jdo.sql.jdbc.request.navigation;

import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.sco.ScoCollection;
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
 * Class to update the foreign key columns of the elements of a one-to-many collection.
 *
 */
public class JDBCSingleFKUpdateRequest extends JDBCFKRequest {

    private final static Location LOCATION = Location.getLocation(JDBCSingleFKUpdateRequest.class);

    /**
     * Records whether path tracing was on when the current call began; each public method sets it
     * anew, so its entering and exiting traces are paired.
     */
    private boolean _bePath;

    /**
     * This field is transient, so after deserialization it is false again and the next execute
     * re-runs initialize to restore the transient class fields.
     */
    private transient boolean _initialized = false;
    /**
     * Declared type of the collection field, and also the fallback element class for map-typed
     * fields.
     */
    private transient Class _collectionClass = null;

    /******************************************************************
                       Constructor and Initialization
    ******************************************************************/

    /**
     * Constructor for an <code>JDBCSingleFKUpdateRequest</code> object associated with
     * a specific class and collection field.
     *
     * @param mappingClass the <code>MappingClass</code> instance this collection
     *                     belongs to.
     * @param fieldNum the field number if the field this collection belongs to.
     */
    public JDBCSingleFKUpdateRequest(MappingClass mappingClass, int fieldNum, String updateString, 
                                     int[] FKJDBCMap, int[] PKJDBCMap, int[] parameterJDBCTypes,
                                     byte[] nullValueTreatment, Object[] defaultValues, boolean hasCountColumn) {
        super(mappingClass, fieldNum, hasCountColumn);

        _statementString = updateString;

        // _storeMap stays null here; each bind sets it to one of the two maps just before copying
        // key fields.
        _storeMap    = null;
        // Parameter positions for the owner's key fields, which go into the element row's
        // foreign-key columns; entries of -1 are skipped when these columns are nulled.
        _storeMap1   = FKJDBCMap;
        // Parameter positions for the element's own key fields, which select the row to update.
        _storeMap2   = PKJDBCMap;
        _fetchMap    = null;

        _parameterJDBCTypes = parameterJDBCTypes;
        _resultSetJDBCTypes = null;
        _hasDiscriminator = false;

        _nullValueTreatment = nullValueTreatment;
        _defaultValues = defaultValues;
        _checkNullValues = true;
        
        // Resolves the field's classes here, so the lookups are done before the first bind.
        initialize();

        traceRequest(LOCATION, "update");
    } 

// +++++++++++++++++++ UPDATE +++++++++++++++++++

    /**
     * Adds a batch for each added, changed and removed element
     * of a collection with a count column.
     *
     * @param pc the <code>PersistenceCapable</code> object for which the
     *        collection is updated.
     * @param sm the <code>StateManagerInternal</code> instance the collection
     *        belongs to.
     * @param addedElements a map of all elements that have to be inserted.
     * @param changedElements a map of all elements that have to be updated.
     * @param removedElements a collection of all elements that have to be removed.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm,
            HashMap addedElements, HashMap changedElements, Collection removedElements) {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal, HashMap, HashMap, Collection)";
		_bePath = LOCATION.bePath();
		if (_bePath)    LOCATION.entering(METHOD);

        // Only collections with a count column may use this overload; in it, parameter 1 always
        // holds the count.
        if (!_hasCountColumn) {
			throw new JDOFatalInternalException("ASSERTION FAILED: Wrong bind method called");
        } else {
            if (addedElements != null) {
                Iterator i = addedElements.keySet().iterator();
				while (i.hasNext()) {
                    Object oid = i.next();
                    // A null key is rejected before any parameter of this element is set.
                    if (oid == null) {
                        throw new JDOFatalDataStoreException("null values in collections not allowed");
                    }
                    ScoCollection.EntryPair entry = (ScoCollection.EntryPair)addedElements.get(oid);
                    PersistenceCapable lpc;
                    // A key may be the element itself or its object id; either way, oid ends up as
                    // the object id and lpc as the element.
                    if (oid instanceof PersistenceCapable) {
						lpc = (PersistenceCapable) oid;
						oid = lpc.jdoGetObjectId();
					} else{
						lpc = (PersistenceCapable) entry.getObject();
					}
					try {
                        // Only persistent elements outside the transaction are checked against the
                        // store; transactional and transient elements skip the check.
                        if (lpc.jdoIsPersistent()) {
                            if (!lpc.jdoIsTransactional()) {
                                verifyExistence(_mappingClass.getDeclaringModel(), lpc);
                            }
                        }
                        _statement.setInt(1, entry.getCount());

						// copyKeyFieldsFromObjectId hands the key fields back to this request, and
						// the _storeMap chosen just before the call decides which parameter
						// positions receive them.
						_storeMap = _storeMap1;
						_jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
						_storeMap = _storeMap2;
						// The element's key is read from oid, but its class comes from the entry
						// object, so the entry must hold the element even when the key is an
						// object id.
						_jdoImplHelper.copyKeyFieldsFromObjectId((entry.getObject()).getClass(), this, oid);
					} catch (SQLException e) {
						sqlException(LOCATION, METHOD, e);
					}
					addBatch();
				}
			}
			if (changedElements != null) {
				Iterator i = changedElements.keySet().iterator();
				while (i.hasNext()) {
					Object oid = i.next();
					if (oid == null) {
						throw new JDOFatalDataStoreException("null values in collections not allowed");
					}
					try {
						ScoCollection.EntryPair entry = (ScoCollection.EntryPair) changedElements.get(oid);
						_statement.setInt(1, entry.getCount());

						_storeMap = _storeMap1;
						_jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
						_storeMap = _storeMap2;
						_jdoImplHelper.copyKeyFieldsFromObjectId((entry.getObject()).getClass(), this, oid);

						// In this branch the existence check runs after the parameters are bound.
						PersistenceCapable lpc = (PersistenceCapable) entry.getObject();
						if (lpc.jdoIsPersistent()) {
							if (!lpc.jdoIsTransactional()) {
								verifyExistence(_mappingClass.getDeclaringModel(), lpc);
							}
						}
					} catch (SQLException e) {
						sqlException(LOCATION, METHOD, e);
					}
					addBatch();
				}
			}
			if (removedElements != null) {
				Iterator i = removedElements.iterator();
				while (i.hasNext()) {
					PersistenceCapable ipc = (PersistenceCapable) i.next();
					try {
						// A removed element gets count 0 and loses its owner link.
						_statement.setInt(1, 0);

                        // setting parameter for FK column to null
						_storeMap = _storeMap1;
                        // Example: with _storeMap1 = {2, 3}, parameters 2 and 3 are set to SQL
                        // NULL using _parameterJDBCTypes[1] and [2], because JDBC parameters count
                        // from 1 while the type array counts from 0.
                        for (int j=0; j<_storeMap.length;j++) {
                            int parameterIndex = _storeMap[j];
                            if (parameterIndex != -1) {
                                _statement.setNull(parameterIndex, _parameterJDBCTypes[parameterIndex - 1]);                                
                            }
                        }

                        // setting parameter for PK column
						_storeMap = _storeMap2;
						// Only the removed element's key is copied; the owner's key is not needed,
						// because its foreign-key parameters are null.
						_jdoImplHelper.copyKeyFieldsFromObjectId(ipc.getClass(), this, ipc.jdoGetObjectId());
					} catch (SQLException e) {
						sqlException(LOCATION, METHOD, e);
					}
					addBatch();
				}
			}
		}
        if (_bePath)    LOCATION.exiting();
    }


    /**
     * Adds a batch for each added and removed element
     * of a collection without a count column.
     */
    public void bind(PersistenceCapable pc, StateManagerInternal sm,
            Collection addedElements, Collection removedElements) {
        final String METHOD = "bind(PersistenceCapable, StateManagerInternal, Collection, Collection)";
        _bePath = LOCATION.bePath();
        if (_bePath)    LOCATION.entering(METHOD);

        // This overload serves collections without a count column, so no count parameter is set.
        if (_hasCountColumn) {
            throw new JDOFatalInternalException("ASSERTION FAILED: Wrong bind method called");
        } else {
            if (addedElements != null) {
                Iterator i = addedElements.iterator();
                while (i.hasNext()) {
                    PersistenceCapable ipc = (PersistenceCapable) i.next();
                    if (ipc == null) {
                        throw new JDOFatalDataStoreException("null values in collections not allowed");
                    }
                    if (ipc.jdoIsPersistent()) {
                        if (!ipc.jdoIsTransactional()) {
                            verifyExistence(_mappingClass.getDeclaringModel(), ipc);
                        }
                    }
						// Same map swap as in the count overload: the owner's key goes into the
						// foreign-key parameters and the element's key into the primary-key
						// parameters.
						_storeMap = _storeMap1;
                        _jdoImplHelper.copyKeyFieldsFromObjectId(pc.getClass(), this, pc.jdoGetObjectId());
                        _storeMap = _storeMap2;
					    _jdoImplHelper.copyKeyFieldsFromObjectId(ipc.getClass(), this, ipc.jdoGetObjectId());
					addBatch();
				}
            }

            if (removedElements != null) {
                Iterator i = removedElements.iterator();
                while (i.hasNext()) {
                    PersistenceCapable ipc = (PersistenceCapable) i.next();
                    try {
                    // setting parameter for FK column to null
                    _storeMap = _storeMap1;
                    // As for removals in the count overload, each mapped foreign-key parameter is
                    // set to SQL NULL with its declared JDBC type.
                    for (int j=0; j<_storeMap.length;j++) {
                            int parameterIndex = _storeMap[j];
                            if (parameterIndex != -1) {
                                _statement.setNull(parameterIndex, _parameterJDBCTypes[parameterIndex - 1]);
                            }
                        }

                        // setting parameter for PK column
                        _storeMap = _storeMap2;
					_jdoImplHelper.copyKeyFieldsFromObjectId(ipc.getClass(), this, ipc.jdoGetObjectId());
                    } catch (SQLException e) {
                        sqlException(LOCATION, METHOD, e);
                    }
					addBatch();
                    }
               }
            }

        if (_bePath)    LOCATION.exiting();
    }

    /**
     * Executes the batch.
     */
    public Object execute() {
        final String METHOD = "execute()";
        _bePath = LOCATION.bePath();
        if (_bePath)    LOCATION.entering(METHOD);

        // Called again because serialization may have reset the transient state; once it has run,
        // it returns at once.
        initialize();
        executeBatch();

        if (_bePath)    LOCATION.exiting();
		// An update batch yields no object, so the result is always null.
		return null;
    }

// ----------------------------------------------------

    /**
     * Initializes the collection class and the referred PC class once.
     */
    private void initialize() {
        if (! _initialized) {
            if (_collectionClass == null) {
                // Field types are indexed by field number, so _fieldNum picks this collection
                // field's declared type.
                _collectionClass = _sapJDOImplHelper.getAllFieldTypes((Class) _mappingClass.getJavaClass())[_fieldNum];
            }
			if (_referredPCClass == null) {
                // A null element type marks a map-typed field, which then falls back to the
                // collection class.
                _referredPCClass = _sapJDOImplHelper.getAllFieldElementTypes((Class) _mappingClass.getJavaClass())[_fieldNum];
				if (_referredPCClass == null) {
					// Map, TreeMap, HashMap, ...
					_referredPCClass = _collectionClass;
				}
			}
            // Set only after both classes are resolved, so later calls skip the lookups.
            _initialized = true;
        }
    }
}
