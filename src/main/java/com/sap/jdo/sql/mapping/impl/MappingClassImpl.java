/*
 * Holds the object-relational mapping data of one persistence-capable class: its mapping fields
 * and virtual fields stored by name, an optional discriminator, and lazily built views derived
 * from them. The views are the full field list including inherited fields, its primary-key,
 * default-fetch-group and relationship subsets, and the tables their columns use. Each view is
 * cached next to a counter stamp. Field-level views are checked against this class's own counter,
 * which the create methods move here and on already loaded subclasses; superclass, root and
 * subclass lookups are checked against the declaring model's counter. Most computations first call
 * checkXMLRequired, which either asks the model to load this class or runs the one-time
 * consistency check, and render writes the class out with the XML renderer matching the model's
 * version.
 */
package com.sap.jdo.sql.mapping.impl;

import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;
import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.Table;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingDiscriminator;
import com.sap.jdo.sql.mapping.MappingField;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.jdo.sql.mapping.MappingVisitor;
import com.sap.jdo.sql.mapping.xml.Renderer_0_3;
import com.sap.jdo.sql.mapping.xml.Renderer_1_0;
import com.sap.tc.logging.Location;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;

public class MappingClassImpl implements MappingClass {

    /**
     * Logging location; getJDOClass writes an info trace here when no JDO model is available.
     */
    private static final Location LOCATION = Location.getLocation(MappingClassImpl.class);

    /**
     * Zero-length typed arrays handed to toArray so the results have the runtime types
     * MappingFieldImpl[] and MappingClassImpl[]; the casts to those array types elsewhere in this
     * class depend on that, and an empty collection yields the shared zero-length array itself.
     */
    private static final MappingFieldImpl[] __initialMappingFieldArray = new MappingFieldImpl[0];
    private static final MappingClassImpl[] __initialMappingClassArray = new MappingClassImpl[0];
    private static final Table[] __initialTableArray = new Table[0];
    private static final Column[] __initialColumnArray = new Column[0];

    /**
     * Owning model, never null because the constructor rejects null; it also supplies the
     * model-wide counter, the consistency-check switch and the output version used by render.
     */
    private MappingModelImpl _declaringModel;
    /**
     * May start as null; getJDOClass copies the declaring model's JDO model into it on first need.
     */
    private JDOModel _jdoModel;
    private String _name;
    private JDOClass _jdoClass;
    private Object _javaClass;
    /**
     * The by-name maps are the primary store of declared fields and virtual fields; the by-number
     * maps are indices derived from them, left null until initializeForFieldNumber builds them and
     * reset to null by the create methods.
     */
    private HashMap _mappingFieldsForFieldNumber;
    private HashMap _mappingFieldsForFieldName;
    private HashMap _mappingVirtualFieldsForFieldNumber;
    private HashMap _mappingVirtualFieldsForFieldName;
    private MappingDiscriminator _mappingDiscriminator;
    /**
     * True until setXMLRequired(false) is called; while true, every access through
     * checkXMLRequired routes to the declaring model to load this class.
     */
    private boolean _isXMLRequired; // not dirty state
    /**
     * Package-visible flag set by checkConsistency before it runs the check, so a reentrant call
     * returns at once; it is cleared only when the check fails.
     */
    boolean _isChecked; // not dirty state

    /**
     * Change counter of this class; each cached view below records its value when computed and is
     * recomputed once invalidateClassCID has moved the counter on.
     */
    private long _CID; // dynamic

    /**
     * Merged list of inherited and declared fields, the base that most other field views are
     * filtered from.
     */
    private MappingField[] _mappingFields;
    private long _mappingFieldsCID; // dynamic

    private MappingField[] _mappingFieldsInplace;
    private long _mappingFieldsInplaceCID; // dynamic

    private MappingField[] _mappingFieldsForceInplace;
    private long _mappingFieldsForceInplaceCID; // dynamic

    /**
     * Per-table caches; one stamp covers the whole map, so a stale stamp discards every entry at
     * once.
     */
    private Map _mappingFieldsInplaceForTable;
    private long _mappingFieldsInplaceForTableCID; // dynamic

    private Map _mappingFieldsForceInplaceForTable;
    private long _mappingFieldsForceInplaceForTableCID; // dynamic

    private MappingField[] _mappingPKFields;
    private long _mappingPKFieldsCID; // dynamic

    private MappingField[] _mappingNonPKDFGFields;
    private long _mappingNonPKDFGFieldsCID; // dynamic

    private MappingField[] _mappingNonPKDFGFieldsInplace;
    private long _mappingNonPKDFGFieldsInplaceCID; // dynamic

    private Map _mappingNonPKDFGFieldsInplaceForTable;
    private long _mappingNonPKDFGFieldsInplaceForTableCID; // dynamic

    private MappingField[] _mappingRelationshipFields;
    private long _mappingRelationshipFieldsCID; // dynamic

    private MappingField[] _mappingNonPKDFGRelationshipFields;
    private long _mappingNonPKDFGRelationshipFieldsCID; // dynamic

    /**
     * The superclass, root class and both subclass caches are stamped with the declaring model's
     * counter instead of this class's counter, so they are refreshed when the model counter
     * changes, not when fields are added here.
     */
    private MappingClass _mappingSuperClass;
    private long _mappingSuperClassCID; // dynamic

    private MappingClass _mappingRootClass;
    private long _mappingRootClassCID; // dynamic

    private MappingClass[] _mappingSubClasses;
    private long _mappingSubClassesCID; // dynamic

    private MappingClass[] _loadedMappingSubClasses;
    private long _loadedMappingSubClassesCID; // dynamic

    private Table[] _tables;
    private long _tablesCID; // dynamic

    private Table[] _tablesDFG;
    private long _tablesDFGCID; // dynamic

    /**
     * Sets only the name; the JDO class and Java class stay null for lazy lookup, and the
     * by-number indices stay null until the first getField(int).
     */
    public MappingClassImpl(MappingModelImpl mappingModel, JDOModel jdoModel, String className) {
        if (mappingModel == null) {
            throw new IllegalArgumentException("no mapping model given");
        }
        _declaringModel = mappingModel;
        _jdoModel = jdoModel;
        _name = className;
        _jdoClass = null;
        _javaClass = null;
        _mappingFieldsForFieldName = new HashMap();
        _mappingFieldsForFieldNumber = null;
        _mappingVirtualFieldsForFieldName = new HashMap();
        _mappingVirtualFieldsForFieldNumber = null;
        _mappingDiscriminator = null;

        _isXMLRequired = true;
        _isChecked = false;
    }

    /**
     * The argument must be a java.lang.Class, else the cast throws ClassCastException; its fully
     * qualified name becomes the mapping class name.
     */
    public MappingClassImpl(MappingModelImpl mappingModel, JDOModel jdoModel, Object javaClass) {
        this(mappingModel, jdoModel, ((Class)javaClass).getName());
        _javaClass = javaClass;
    }

    /**
     * Takes the name from the JDO class and keeps the JDO class itself, so getJDOClass never needs
     * the JDO model for this instance.
     */
    public MappingClassImpl(MappingModelImpl mappingModel, JDOModel jdoModel, JDOClass jdoClass) {
        this(mappingModel, jdoModel, jdoClass.getName());
        _jdoClass = jdoClass;
    }

    public synchronized MappingModel getDeclaringModel() {
        return _declaringModel;
    }

    /**
     * Returns the cached JDO class, or resolves it by name from the JDO model, borrowing the
     * declaring model's JDO model when none was given. With no model at all it returns null
     * without caching, so a later call retries once the model is set; a missing class or a
     * JDOModelException becomes JDOFatalDataStoreException.
     */
    public synchronized JDOClass getJDOClass() {
        final String METHOD = "getJDOClass()"; // name for tracing/logging
        if (_jdoClass != null) {
            return _jdoClass;
        }
        else {
            //return without checking existence - maybe the JDO Model isn't set yet
            if (_jdoModel == null) {
                _jdoModel = getDeclaringModel().getJDOModel();
                if (_jdoModel == null) {
                    if (LOCATION.beInfo()) {
                        LOCATION.infoT(METHOD, "JDO Model not provided, JDO class " + _name + " not accessible");
                    }
                    return null;
                }
            }
            try {
                // A found class is cached here, so later calls skip the lookup.
                _jdoClass = _jdoModel.getJDOClass(_name, true);
                if (_jdoClass == null) {
                    throw new JDOFatalDataStoreException("can't access JDO class " + _name + " in JDO Model");
                }
                return _jdoClass;
            } catch (JDOModelException ex) {
                throw new JDOFatalDataStoreException("JDO model error", ex);
            }
        }
    }

    /**
     * Derived from the JDO class on first request; while no JDO class can be resolved it returns
     * null and retries on the next call.
     */
    public synchronized Object getJavaClass() {
        //return without checking availability - maybe the java class isn't loaded yet
        if (_javaClass == null) {
            JDOClass jdoc = getJDOClass();
            if (jdoc != null) {
                _javaClass =  jdoc.getJavaClass();
            }
        }
        return _javaClass;
    }

    public synchronized String getName() {
        return _name;
    }

    /**
     * Part after the last dot, e.g. a.b.Foo gives Foo; a name without a dot is returned whole.
     */
    public String getNonQualifiedName() {
        int i = getName().lastIndexOf('.');
        if (i != -1) {
            return getName().substring(i + 1);
        }
        return getName();
    }

    /**
     * Part before the last dot, e.g. a.b.Foo gives a.b; a name without a dot yields the empty
     * string.
     */
    public String getPackageName() {
        int i = getName().lastIndexOf('.');
        if (i != -1) {
            return getName().substring(0, i);
        }
        return "";
    }

    public synchronized boolean isXMLRequired() {
        return _isXMLRequired;
    }

    public synchronized void setXMLRequired(boolean isXMLRequired) {
        _isXMLRequired = isXMLRequired;
    }

    /**
     * Runs the model checker at most once per successful pass: the flag is set first so reentry
     * during the check returns at once. When the model's switch is not Boolean.TRUE the flag is
     * still set, so the check is skipped for good on this instance. Any exception clears the flag,
     * so the next access retries, and is rethrown as JDOFatalUserException.
     */
    public synchronized void checkConsistency() {
        if (!_isChecked) {
            try {
                _isChecked = true; // the checkConsistency() can run reentered
                if (_declaringModel._checkConsistency.equals(Boolean.TRUE)) {
                    MappingModelChecker.checkMappingClass(this);
                }
            }
            catch (Exception e) {
                _isChecked = false; // try again at the next access
                throw new JDOFatalUserException("consistency check error for " + getName(), e);
            }
        }
    }

    /**
     * Gate in front of the computed views: while XML is still required, asking the model for this
     * class is what loads it; afterwards only the consistency check runs.
     */
    private void checkXMLRequired() {
        if (_isXMLRequired) {
            _declaringModel.getMappingClass((Class)_javaClass, true); // access functionality implicitly parses input XML
        }
        else {
            checkConsistency();  // access functionality should always be protected by checkConsistency
        }
    }

    /**
     * Registers a declared field. On a duplicate name the displaced entry is put back before
     * throwing, so the existing field stays registered. On success the class counter moves on,
     * here and in loaded subclasses, and the by-number index is dropped so it is rebuilt.
     */
    public synchronized MappingField createMappingField(String fieldName) {
        MappingFieldImpl mf = new MappingFieldImpl(this, fieldName, false);
        Object tmp = _mappingFieldsForFieldName.put(fieldName, mf);
        if (tmp != null) {
            _mappingFieldsForFieldName.put(fieldName, tmp);
            throw new JDOFatalInternalException("MappingField with name " + fieldName + " already exists");
        }
        invalidateClassCID();
        _mappingFieldsForFieldNumber = null;
        return mf;
    }

    /**
     * Same as createMappingField, for virtual fields, which replace inherited fields of the same
     * name in getMappingFields and getMappingPKFields.
     */
    public synchronized MappingField createMappingVirtualField(String fieldName) {
        MappingFieldImpl mvf = new MappingFieldImpl(this, fieldName, true);
        Object tmp = _mappingVirtualFieldsForFieldName.put(fieldName, mvf);
        if (tmp != null) {
            _mappingVirtualFieldsForFieldName.put(fieldName, tmp);
            throw new JDOFatalInternalException("MappingVirtualField with name " + fieldName + " already exists");
        }
        invalidateClassCID();
        _mappingVirtualFieldsForFieldNumber = null;
        return mvf;
    }

    /**
     * Idempotent: the first call creates the discriminator and moves the class counter; later
     * calls return that same object and change nothing.
     */
    public synchronized MappingDiscriminator createMappingDiscriminator() {
        if (_mappingDiscriminator == null) {
            _mappingDiscriminator = new MappingDiscriminatorImpl(this);
            invalidateClassCID();
        }
        return _mappingDiscriminator;
    }

    /**
     * Looks up by JDO field number in declared fields, then virtual fields, then recursively up
     * the superclass chain, returning null when none matches. A virtual field here therefore wins
     * over an inherited field with the same number.
     */
    public synchronized MappingField getField(int fieldNum) {
        checkXMLRequired();
        // Builds the by-number indices if a create method has reset them.
        initializeForFieldNumber();
        MappingFieldImpl mf = null;
        mf = (MappingFieldImpl) _mappingFieldsForFieldNumber.get(new Integer(fieldNum));
        if (mf == null) {
            mf = (MappingFieldImpl) _mappingVirtualFieldsForFieldNumber.get(new Integer(fieldNum));
            if (mf == null) {
                MappingClassImpl mappingSuperClass = (MappingClassImpl) getMappingSuperClass();
                if (mappingSuperClass != null) {
                    mf = (MappingFieldImpl) mappingSuperClass.getField(fieldNum);
                }
            }
        }
        return mf;
    }

    /**
     * Same lookup order, by name; returns null without any lookup when the JDO class can't be
     * resolved.
     */
    public synchronized MappingField getField(String fieldName) {
        checkXMLRequired();
        MappingFieldImpl mf = null;
        if (getJDOClass() != null) {
            mf = (MappingFieldImpl) _mappingFieldsForFieldName.get(fieldName);
            if (mf == null) {
                mf = (MappingFieldImpl) _mappingVirtualFieldsForFieldName.get(fieldName);
                if (mf == null) {
                    MappingClassImpl mappingSuperClass = (MappingClassImpl) getMappingSuperClass();
                    if (mappingSuperClass != null) {
                        mf = (MappingFieldImpl) mappingSuperClass.getField(fieldName);
                    }
                }
            }
        }
        return mf;
    }

    /**
     * Returns the cached merged field array while its stamp matches the class counter; callers
     * receive the cached array itself.
     */
    public synchronized MappingField[] getMappingFields() {
        if ((_mappingFields == null) || ( ! isValidClassCID(_mappingFieldsCID))) {
            _mappingFields = getMappingFieldsInternal();
            _mappingFieldsCID = getActualClassCID();
        }
        return _mappingFields;
    }

    /**
     * Puts inherited fields first, with this class's virtual fields substituted by name, then this
     * class's declared fields in map order. Example: superclass fields [id, name], a virtual field
     * name and a declared field age here give [id, name (virtual), age]. A virtual field whose
     * name matches no inherited field does not appear.
     */
    private MappingField[] getMappingFieldsInternal() {
        checkXMLRequired();
        MappingFieldImpl mfs[] = null;
        MappingClassImpl mappingSuperClass = (MappingClassImpl)getMappingSuperClass();
        MappingFieldImpl[] superMappingFields = null;
        if (mappingSuperClass != null) {
            superMappingFields = (MappingFieldImpl[])mappingSuperClass.getMappingFields();
        }
        // Null only when there is no superclass, because getMappingFields on a superclass always
        // returns an array.
        if (superMappingFields == null) {
            mfs = (MappingFieldImpl[])_mappingFieldsForFieldName.values().toArray(__initialMappingFieldArray);
        }
        else {
            MappingFieldImpl[] superMappingFieldsReplaced = replaceVirtualFields(superMappingFields);
            MappingFieldImpl[] thisMappingFields = (MappingFieldImpl[]) _mappingFieldsForFieldName.values().toArray(__initialMappingFieldArray);
            mfs = new MappingFieldImpl[superMappingFields.length + thisMappingFields.length];
            System.arraycopy(superMappingFieldsReplaced, 0, mfs, 0, superMappingFields.length);
            System.arraycopy(thisMappingFields, 0, mfs, superMappingFields.length, thisMappingFields.length);
        }
        return mfs;
    }

    /**
     * Fields stored in this class's own columns; the forced and unforced variants differ only in
     * the flag passed to MappingRelationship.isInPlace.
     */
    public synchronized MappingField[] getMappingFieldsInplace() {
        if ((_mappingFieldsInplace == null) || ( ! isValidClassCID(_mappingFieldsInplaceCID))) {
            _mappingFieldsInplace = getMappingFieldsInplaceInternal(null, false);
            _mappingFieldsInplaceCID = getActualClassCID();
        }
        return _mappingFieldsInplace;
    }

    public synchronized MappingField[] getMappingFieldsForceInplace() {
        if ((_mappingFieldsForceInplace == null) || ( ! isValidClassCID(_mappingFieldsForceInplaceCID))) {
            _mappingFieldsForceInplace = getMappingFieldsInplaceInternal(null, true);
            _mappingFieldsForceInplaceCID = getActualClassCID();
        }
        return _mappingFieldsForceInplace;
    }

    /**
     * One map entry is kept per table object, and a single counter stamp covers the whole map, so
     * a stale stamp drops every entry.
     */
    public synchronized MappingField[] getMappingFieldsInplace(Table table) {
        if ((_mappingFieldsInplaceForTable == null) || ( ! isValidClassCID(_mappingFieldsInplaceForTableCID))) {
            _mappingFieldsInplaceForTable = new HashMap();
            _mappingFieldsInplaceForTableCID = getActualClassCID();
        }
        // A table without an entry gets its field list computed and stored in the map.
        MappingField[] result = (MappingField[]) _mappingFieldsInplaceForTable.get(table);
        if ((result == null) || ( ! isValidClassCID(_mappingFieldsInplaceForTableCID))) {
            result = getMappingFieldsInplaceInternal(table, false);
            _mappingFieldsInplaceForTable.put(table, result);
            _mappingFieldsInplaceForTableCID = getActualClassCID();
        }
        return result;
    }

    /**
     * Forced variant per table, cached in its own map the same way as
     * getMappingFieldsInplace(Table).
     */
    public synchronized MappingField[] getMappingFieldsForceInplace(Table table) {
        if ((_mappingFieldsForceInplaceForTable == null) || ( ! isValidClassCID(_mappingFieldsForceInplaceForTableCID))) {
            _mappingFieldsForceInplaceForTable = new HashMap();
            _mappingFieldsForceInplaceForTableCID = getActualClassCID();
        }
        MappingField[] result = (MappingField[]) _mappingFieldsForceInplaceForTable.get(table);
        if ((result == null) || ( ! isValidClassCID(_mappingFieldsForceInplaceForTableCID))) {
            result = getMappingFieldsInplaceInternal(table, true);
            _mappingFieldsForceInplaceForTable.put(table, result);
            _mappingFieldsForceInplaceForTableCID = getActualClassCID();
        }
        return result;
    }

    /**
     * Filters getMappingFields, keeping order: a field qualifies when it has no relationship or
     * its relationship reports in-place storage for the given flag. With a table, a field must
     * also own at least one column of that table; with a null table every qualifying field is
     * kept. An empty field list returns the shared empty array.
     */
    private MappingField[] getMappingFieldsInplaceInternal(Table table, boolean forceInPlace) {
        MappingField[] mappingFields = getMappingFields();
        List mappingFieldsForTable = new ArrayList();
        if ((mappingFields != null) && (mappingFields.length > 0)){
            for (int i = 0; i < mappingFields.length; i++) {
                MappingField mf = mappingFields[i];
                Column[] columns = mf.getColumns();
                MappingRelationship mr = mf.getMappingRelationship();
                if ((mr == null) || (mr.isInPlace(forceInPlace))) {
                    if (table != null) {
                        for (int j = 0; j < columns.length; j++) {
                            // Tables are compared by reference; the contains test stops a field
                            // with several columns in the same table from being added twice.
                            if ((table == columns[j].getTable()) && (! mappingFieldsForTable.contains(mf))) {
                                mappingFieldsForTable.add(mf);
                            }
                        }
                    }
                    else {
                        if (! mappingFieldsForTable.contains(mf)) {
                            mappingFieldsForTable.add(mf);
                        }
                    }
                }
            }
            return (MappingField[])mappingFieldsForTable.toArray(__initialMappingFieldArray);
        }
        return __initialMappingFieldArray;
    }

    public synchronized MappingField[] getMappingPKFields() {
        if ((_mappingPKFields == null) || ( ! isValidClassCID(_mappingPKFieldsCID))) {
            _mappingPKFields = getMappingPKFieldsInternal();
            _mappingPKFieldsCID = getActualClassCID();
        }
        return _mappingPKFields;
    }

    /**
     * Only a class without a superclass decides primary keys, from its JDO fields' primary-key
     * flag; a subclass takes the superclass's list with its own virtual fields substituted, so
     * fields declared in a subclass never join it.
     */
    private MappingField[] getMappingPKFieldsInternal() {
        checkXMLRequired();
        MappingClassImpl mappingSuperClass = (MappingClassImpl)getMappingSuperClass();
        MappingField[] mappingPKFields = null;
        if (mappingSuperClass == null) {
            MappingField[] mappingFields = getMappingFields();
            List result = new ArrayList();
            for (int i=0; i<mappingFields.length; i++) {
                if (mappingFields[i].getJDOField().isPrimaryKey()) {
                    result.add(mappingFields[i]);
                }
            }
            mappingPKFields = (MappingField[])result.toArray(__initialMappingFieldArray);
        }
        else {
            mappingPKFields = replaceVirtualFields((MappingFieldImpl[])mappingSuperClass.getMappingPKFields());
        }
        return mappingPKFields;
    }

    /**
     * Non-key default-fetch-group subset of all fields; the two variants below apply the same
     * filter to the in-place lists.
     */
    public synchronized MappingField[] getMappingNonPKDFGFields() {
        if ((_mappingNonPKDFGFields == null) || ( ! isValidClassCID(_mappingNonPKDFGFieldsCID))) {
            _mappingNonPKDFGFields = getMappingNonPKDFGFieldsInternal(getMappingFields());
            _mappingNonPKDFGFieldsCID = getActualClassCID();
        }
        return _mappingNonPKDFGFields;
    }

    public synchronized MappingField[] getMappingNonPKDFGFieldsInplace() {
        if ((_mappingNonPKDFGFieldsInplace == null) || ( ! isValidClassCID(_mappingNonPKDFGFieldsInplaceCID))) {
            _mappingNonPKDFGFieldsInplace = getMappingNonPKDFGFieldsInternal(getMappingFieldsInplace());
            _mappingNonPKDFGFieldsInplaceCID = getActualClassCID();
        }
        return _mappingNonPKDFGFieldsInplace;
    }

    public synchronized MappingField[] getMappingNonPKDFGFieldsInplace(Table table) {
        if ((_mappingNonPKDFGFieldsInplaceForTable == null) || ( ! isValidClassCID(_mappingNonPKDFGFieldsInplaceForTableCID))) {
            _mappingNonPKDFGFieldsInplaceForTable = new HashMap();
            _mappingNonPKDFGFieldsInplaceForTableCID = getActualClassCID();
        }
        MappingField[] result = (MappingField[]) _mappingNonPKDFGFieldsInplaceForTable.get(table);
        if ((result == null) || ( ! isValidClassCID(_mappingNonPKDFGFieldsInplaceForTableCID))) {
            result = getMappingNonPKDFGFieldsInternal(getMappingFieldsInplace(table));
            _mappingNonPKDFGFieldsInplaceForTable.put(table, result);
            _mappingNonPKDFGFieldsInplaceForTableCID = getActualClassCID();
        }
        return result;
    }

    /**
     * Keeps, in input order, fields whose JDO field is not a primary key and is in the default
     * fetch group.
     */
    private MappingField[] getMappingNonPKDFGFieldsInternal(MappingField[] mappingFields) {
        List result = new ArrayList();
        for (int i = 0; i < mappingFields.length; ++i) {
            MappingField mappingField = mappingFields[i];
            JDOField jdoField = mappingField.getJDOField();
            if (( ! jdoField.isPrimaryKey()) && (jdoField.isDefaultFetchGroup())) {
                result.add(mappingField);
            }
        }
        return (MappingField[])result.toArray(__initialMappingFieldArray);
    }

    /**
     * Fields that carry a MappingRelationship; the next method applies the same test to the
     * non-key default-fetch-group fields.
     */
    public synchronized MappingField[] getMappingRelationshipFields() {
        if ((_mappingRelationshipFields == null) || ( ! isValidClassCID(_mappingRelationshipFieldsCID))) {
            _mappingRelationshipFields = getMappingRelationshipFieldsInternal(getMappingFields());
            _mappingRelationshipFieldsCID = getActualClassCID();
        }
        return _mappingRelationshipFields;
    }

    public synchronized MappingField[] getMappingNonPKDFGRelationshipFields() {
        if ((_mappingNonPKDFGRelationshipFields == null) || ( ! isValidClassCID(_mappingNonPKDFGRelationshipFieldsCID))) {
            _mappingNonPKDFGRelationshipFields = getMappingRelationshipFieldsInternal(getMappingNonPKDFGFields());
            _mappingNonPKDFGRelationshipFieldsCID = getActualClassCID();
        }
        return _mappingNonPKDFGRelationshipFields;
    }

    private MappingField[] getMappingRelationshipFieldsInternal(MappingField[] mappingFields) {
        List relationshipFields = new ArrayList();
        if (mappingFields != null) {
            for (int i = 0; i < mappingFields.length; i++) {
                MappingField mf = mappingFields[i];
                MappingRelationship mr = mf.getMappingRelationship();
                if (mr != null) {
                    relationshipFields.add(mf);
                }
            }
        }
        return (MappingField[])relationshipFields.toArray(__initialMappingFieldArray);
    }

    /**
     * Indexes declared and virtual fields by JDO field number, building each map only when it is
     * null. If two fields share a number, the one iterated later replaces the earlier.
     */
    private synchronized void initializeForFieldNumber() {
        if (_mappingFieldsForFieldNumber == null) {
            //for MappingFields
            _mappingFieldsForFieldNumber = new HashMap();
            for (Iterator iterator = _mappingFieldsForFieldName.values().iterator(); iterator.hasNext();) {
                MappingField mf = (MappingField)iterator.next();
                _mappingFieldsForFieldNumber.put(new Integer(mf.getJDOField().getFieldNumber()), mf);
            }
        }
        if (_mappingVirtualFieldsForFieldNumber == null) {
            //for MappingVirtualFields
            _mappingVirtualFieldsForFieldNumber = new HashMap();
            for (Iterator iterator = _mappingVirtualFieldsForFieldName.values().iterator(); iterator.hasNext();) {
                MappingField mf = (MappingField)iterator.next();
                _mappingVirtualFieldsForFieldNumber.put(new Integer(mf.getJDOField().getFieldNumber()), mf);
            }
        }
    }

    /**
     * Returns a new array of the same length, so the superclass's cached array is never written;
     * each position holds this class's virtual field of the same name if one exists, else the
     * original field. Example: [id, name] with a virtual name here gives [id, virtual name].
     */
    private MappingFieldImpl[] replaceVirtualFields(MappingFieldImpl[] mappingFields) {
        MappingFieldImpl[] result = new MappingFieldImpl[mappingFields.length];
        if (_mappingVirtualFieldsForFieldName.size() != 0) {
            for (int i = 0; i < mappingFields.length; ++i) {
                MappingFieldImpl mappingVirtualField = (MappingFieldImpl)_mappingVirtualFieldsForFieldName.get(mappingFields[i].getName());
                if (mappingVirtualField != null) {
                    result[i] = mappingVirtualField;
                }
                else {
                    result[i] = mappingFields[i];
                }
            }
        }
        else {
            System.arraycopy(mappingFields, 0, result, 0, result.length);
        }
        return result;
    }

    /**
     * Delegates up to the class without a superclass, so only that class's discriminator counts;
     * one created on a subclass is not returned here.
     */
    public synchronized MappingDiscriminator getMappingDiscriminator() {
        checkXMLRequired();
        MappingClassImpl mappingSuperClass = (MappingClassImpl)getMappingSuperClass();
        if (mappingSuperClass != null) {
            return mappingSuperClass.getMappingDiscriminator();
        }
        else {
            return _mappingDiscriminator;
        }
    }

    public synchronized MappingClass getMappingSuperClass() {
        // A class without a superclass caches null, so this test recomputes it on every call.
        if ((_mappingSuperClass == null) || ( ! isValidModelCID(_mappingSuperClassCID))) {
            _mappingSuperClass = getMappingSuperClassInternal();
            _mappingSuperClassCID = getActualModelCID();
        }
        return _mappingSuperClass;
    }

    /**
     * Finds the persistence-capable superclass in the JDO model and returns the declaring model's
     * mapping class for its Java class, or null when there is none. A missing JDO model and an
     * unloaded superclass Java class both raise JDOFatalInternalException.
     */
    private MappingClass getMappingSuperClassInternal() {
        checkXMLRequired();
        JDOClass jdoClass = getJDOClass();
        if (jdoClass == null) {
            throw new JDOFatalInternalException("No JDO Model provided, super class can't be determined");
        }
        JDOClass jdoSuperClass = jdoClass.getPersistenceCapableSuperclass();
        if (jdoSuperClass != null) {
            Class superClass = (Class)jdoSuperClass.getJavaClass();
            if (superClass == null) {
                throw new JDOFatalInternalException("Java Class not loaded, super class can't be determined");
            }
            return _declaringModel.getMappingClass(superClass);
        }
        return null;
    }

    public synchronized MappingClass getMappingRootClass() {
        if ((_mappingRootClass == null) || ( ! isValidModelCID(_mappingRootClassCID))) {
            _mappingRootClass = getMappingRootClassInternal();
            _mappingRootClassCID = getActualModelCID();
        }
        return _mappingRootClass;
    }

    /**
     * Climbs getMappingSuperClass until it returns null, each step using that class's cache.
     * Example: for C extends B extends A the loop visits B, then A, and returns A.
     */
    private MappingClass getMappingRootClassInternal() {
        checkXMLRequired();
        if (getJDOClass() == null) {
            throw new JDOFatalInternalException("No JDO Model provided, root class can't be determined");
        }
        MappingClassImpl mappingRootClass = this;
        while (mappingRootClass.getMappingSuperClass() != null) {
            mappingRootClass = (MappingClassImpl)mappingRootClass.getMappingSuperClass();
        }
        return mappingRootClass;
    }

    public synchronized MappingClass[] getMappingSubClasses() {
        if ((_mappingSubClasses == null) || ( ! isValidModelCID(_mappingSubClassesCID))) {
            _mappingSubClasses = getMappingSubClassesInternal();
            _mappingSubClassesCID = getActualModelCID();
        }
        return _mappingSubClasses;
    }

    /**
     * Scans every class declared in the JDO class's model and keeps all transitive descendants,
     * not only direct ones. A descendant without a Java class is loaded by name with
     * Class.forName, a failure becoming JDOFatalDataStoreException; each one is then mapped
     * through the declaring model.
     */
    private MappingClass[] getMappingSubClassesInternal() {
        checkXMLRequired();
        JDOClass jdoClass = getJDOClass();
        if (jdoClass == null) {
            throw new JDOFatalInternalException("No JDO Model provided, sub classes can't be determined");
        }
        List subClasses = new ArrayList();
        JDOClass[] jdoClasses = jdoClass.getDeclaringModel().getDeclaredClasses();
        for (int i = 0; i < jdoClasses.length; i++) {
            if (jdoClasses[i] != jdoClass) { // this class can't be subclass of this
                if (isSuperClass(jdoClass, jdoClasses[i])) {
                    Class pcSubClass = null;
                    JDOClass jdoSubClass = jdoClasses[i];
                    pcSubClass = (Class)jdoSubClass.getJavaClass();
                    String pcSubClassName = null;
                    if (pcSubClass == null) {
                        try {
                            pcSubClassName = jdoSubClass.getName();
                            pcSubClass = Class.forName(pcSubClassName);
                        }
                        catch (ClassNotFoundException ex) {
                            throw new JDOFatalDataStoreException("Subclass " + pcSubClassName + " cannot be loaded", ex);
                        }
                    }
                    if (pcSubClass != null) {
                        subClasses.add(_declaringModel.getMappingClass(pcSubClass));
                    }
                }
            }
        }
        return (MappingClassImpl[])subClasses.toArray(__initialMappingClassArray);
    }

    /**
     * Unlike getMappingSubClasses, this only looks at mapping classes already registered in the
     * declaring model, limited to this Java class's class loader when the Java class is known, so
     * invalidateClassCID works on mapping objects that already exist.
     */
    private MappingClass[] getLoadedMappingSubClasses() {
        if ((_loadedMappingSubClasses == null) || ( ! isValidModelCID(_loadedMappingSubClassesCID))) {
            _loadedMappingSubClasses = getLoadedMappingSubClassesInternal();
            _loadedMappingSubClassesCID = getActualModelCID();
        }
        return _loadedMappingSubClasses;
    }

    private MappingClass[] getLoadedMappingSubClassesInternal() {
        MappingClassImpl[] loadedMappingClasses = null;
        if (_javaClass == null) {
            loadedMappingClasses = (MappingClassImpl[])_declaringModel.getMappingClasses();
        }
        else {
            loadedMappingClasses = (MappingClassImpl[])_declaringModel.getMappingClasses(((Class)_javaClass).getClassLoader());
        }
        List loadedMappingSubClasses = new ArrayList();
        for (int i = 0; i < loadedMappingClasses.length; i++) {
            if (loadedMappingClasses[i] != this) { // this class can't be subclass of this
                if (isSuperClass(this, loadedMappingClasses[i])) {
                    loadedMappingSubClasses.add(loadedMappingClasses[i]);   // don't do cloning
                }
            }
        }
        return (MappingClassImpl[])loadedMappingSubClasses.toArray(__initialMappingClassArray);
    }

    /**
     * True when superClass appears strictly above subClass in the persistence-capable chain,
     * compared by reference; a class is not its own superclass because the walk starts at the
     * parent. Example: for C extends B extends A, the call (A, C) checks B, then A, and returns
     * true.
     */
    private static boolean isSuperClass(JDOClass superClass, JDOClass subClass) {
        JDOClass jdoClass = subClass;
        while (jdoClass != null) {
            jdoClass = jdoClass.getPersistenceCapableSuperclass();
            if (superClass == jdoClass) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves both JDO classes first; either one being unavailable raises
     * JDOFatalInternalException.
     */
    private static boolean isSuperClass(MappingClass superClass, MappingClass subClass) {
        JDOClass superJdoClass = superClass.getJDOClass();
        if (superJdoClass == null) {
            throw new JDOFatalInternalException("No JDO Model provided for " + superClass.getName());
        }
        JDOClass subJdoClass = subClass.getJDOClass();
        if (subJdoClass == null) {
            throw new JDOFatalInternalException("No JDO Model provided for " + subClass.getName());
        }
        return isSuperClass(superJdoClass, subJdoClass);
    }

    public synchronized Table[] getTables() {
        if ((_tables == null) || ( ! isValidClassCID(_tablesCID))) {
            _tables = getTablesInternal();
            _tablesCID = getActualClassCID();
        }
        return _tables;
    }

    /**
     * Collects each distinct table used by any field's columns. Set order is arbitrary, so with
     * more than one table the discriminator's table, taken from its first column, is swapped to
     * index 0. Example: [T2, T1] with the discriminator in T1 becomes [T1, T2]; if the
     * discriminator table is absent the order is left as is.
     */
    private Table[] getTablesInternal() {
        checkXMLRequired();
        MappingField[] mappingFields = getMappingFields();
        Set tables = new HashSet();
        for (int i = 0; i < mappingFields.length; i++) {
            Column[] columns = mappingFields[i].getColumns();
            for (int j = 0; j < columns.length; j++) {
                tables.add(columns[j].getTable());
            }
        }
        _tables = (Table[])tables.toArray(__initialTableArray);
        // determine discriminator table
        if (_tables.length > 1) {
            MappingDiscriminator mappingDiscriminator = getMappingDiscriminator();
            if (mappingDiscriminator != null) {
                // The discriminator needs at least one column here.
                Table discriminatorTable = mappingDiscriminator.getColumns()[0].getTable();
                if (_tables[0] != discriminatorTable) {
                    for (int i = 0; i < _tables.length; i++) {
                        if (_tables[i] == discriminatorTable) {
                            _tables[i] = _tables[0];
                            _tables[0] = discriminatorTable;
                            break;
                        }
                    }
                }
            }
        }
        return _tables;
    }

    public synchronized Table[] getDFGTables() {
        if ((_tablesDFG == null) || ( ! isValidClassCID(_tablesDFGCID))) {
            _tablesDFG = getDFGTablesInternal();
            _tablesDFGCID = getActualClassCID();
        }
        return _tablesDFG;
    }

    /**
     * Same as getTablesInternal, but only fields in the default fetch group, primary-key fields
     * included, contribute tables; the discriminator table is moved to the front the same way.
     */
    private Table[] getDFGTablesInternal() {
        checkXMLRequired();
        MappingField[] mappingFields = getMappingFields();
        Set tables = new HashSet();
        for (int i = 0; i < mappingFields.length; i++) {
            if (mappingFields[i].getJDOField().isDefaultFetchGroup()) {
                Column[] columns = mappingFields[i].getColumns();
                for (int j = 0; j < columns.length; j++) {
                    tables.add(columns[j].getTable());
                }
            }
        }
        _tablesDFG = (Table[])tables.toArray(__initialTableArray);
        // determine discriminator table
        if (_tablesDFG.length > 1) {
            MappingDiscriminator mappingDiscriminator = getMappingDiscriminator();
            if (mappingDiscriminator != null) {
                Table discriminatorTable = mappingDiscriminator.getColumns()[0].getTable();
                if (_tablesDFG[0] != discriminatorTable) {
                    for (int i = 0; i < _tablesDFG.length; i++) {
                        if (_tablesDFG[i] == discriminatorTable) {
                            _tablesDFG[i] = _tablesDFG[0];
                            _tablesDFG[0] = discriminatorTable;
                            break;
                        }
                    }
                }
            }
        }
        return _tablesDFG;
    }

    /**
     * Visits only what this class declares: pre hook, discriminator, virtual fields, declared
     * fields, post hook. Inherited fields are not visited, checkXMLRequired is not called, and
     * exceptions from the visitor propagate.
     */
    public synchronized void accept(MappingVisitor mappingVisitor) throws Exception {
        mappingVisitor.visitMappingClassPre(this);
        if (_mappingDiscriminator != null) {
            _mappingDiscriminator.accept(mappingVisitor);
        }
        Iterator virtualFieldIterator = _mappingVirtualFieldsForFieldName.values().iterator();
        while (virtualFieldIterator.hasNext()) {
            MappingField mf = (MappingField)virtualFieldIterator.next();
            mf.accept(mappingVisitor);
        }
        Iterator fieldIterator = _mappingFieldsForFieldName.values().iterator();
        while (fieldIterator.hasNext()) {
            MappingField mf = (MappingField)fieldIterator.next();
            mf.accept(mappingVisitor);
        }
        mappingVisitor.visitMappingClassPost(this);
    }

    /**
     * The class name serves as the unique id; the char and byte forms below are not supported.
     */
    public synchronized String getUIDAsString() {
        return getName();
    }

    public synchronized char[] getUIDAsCharArray() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public synchronized byte[] getUIDAsByteArray() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    /**
     * Writes this class as UTF-8 XML to the named file with the renderer for the model's version,
     * 0.3 or 1.0; a null name does nothing. A missing version raises JDOFatalInternalException and
     * an unknown one JDOFatalUserException; open failures become JDOUserException and other I/O
     * errors JDOFatalDataStoreException.
     */
    public synchronized void render(String fileName) {
        OutputStreamWriter osw = null;
        if (fileName != null) {
            try {
                if (_declaringModel._version == null) {
                    throw new JDOFatalInternalException("version not defined");
                }
                OutputStream os = new FileOutputStream(fileName);
                osw = new OutputStreamWriter(os, "UTF-8");
                if (_declaringModel._version.equals("0.3")) {
                    Renderer_0_3 renderer = new Renderer_0_3(osw);
                    renderer.render(this);
                }
                else if (_declaringModel._version.equals("1.0")) {
                    Renderer_1_0 renderer = new Renderer_1_0(osw);
                    renderer.render(this);
                }
                else {
                    throw new JDOFatalUserException("version " + _declaringModel._version + " unknown");
                }
            }
            catch (FileNotFoundException e) {
                throw new JDOUserException("file not found error", e);
            }
            catch (IOException x) {
                throw new JDOFatalDataStoreException("io error", x);
            }
            finally {
                // The writer is closed in all cases, which also flushes it; an error while closing
                // replaces any exception already on its way out.
                try {
                    if (osw != null) {
                        osw.close();
                    }
                }
                catch (IOException x) {
                    throw new JDOFatalDataStoreException("io error", x);
                }
            }
        }
    }

    public synchronized String toString() {
        return "MappingClass[name = " + getName() + "]";
    }

    /**
     * Model-level counter helpers used by the superclass, root and subclass caches.
     */
    private boolean isValidModelCID(long CID) {
        return _declaringModel.isValidModelCID(CID);
    }

    private void invalidateModelCID() {
        _declaringModel.invalidateModelCID();
    }

    private long getActualModelCID() {
        return _declaringModel.getActualModelCID();
    }

    synchronized boolean isValidClassCID(long CID) {
        return _CID == CID;
    }

    synchronized void invalidateClassCID() {
        invalidateClassCID(true);
    }

    /**
     * Moves this class's counter, making every class-level cache stale. With true it also moves
     * each loaded subclass's counter once, with false; since loaded subclasses include all
     * descendants, one level of calls reaches the whole hierarchy. Example: adding a field to A,
     * with B extends A and C extends B, stales the caches of A, B and C, whose merged field lists
     * include A's fields.
     */
    synchronized void invalidateClassCID(boolean subclasses) {
        _CID++;
        if (subclasses) {
            // invalidate subclasses, too - without further recursion
            MappingClassImpl[] mappingSubClasses = (MappingClassImpl[])getLoadedMappingSubClasses();
            for (int i = 0; i < mappingSubClasses.length; i++) {
                mappingSubClasses[i].invalidateClassCID(false);
            }
        }
    }

    synchronized long getActualClassCID() {
        return _CID;
    }
}
