package com.sap.jdo.sql;

import com.sap.jdo.FieldManager;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.SAPStoreManager;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.sql.mapping.MappingClass;

import java.util.Collection;
import java.util.HashMap;

import javax.jdo.spi.PersistenceCapable;

/**
 * This is an interface that defines the usage of the request pattern for the plugin.
 * All standard requests have a FactoryMethod defined in the RequestFactory.
 * Implementation/kind of request used in the plugin will be chosen by a RequestFactory implementation.
 * 
 * The Request derives from FieldManager because it will bundle all the provide/replace all fields information, too.
 * 
 * @see PersistenceCapable
 * @see RequestFactory
 */
public interface Request extends FieldManager, PersistenceCapable.ObjectIdFieldConsumer, PersistenceCapable.ObjectIdFieldSupplier {

	/**
	 * Supplies the factory, store manager and persistence manager this request works with.
	 */
	void prepare(RequestFactory factory, SAPStoreManager sm, PersistenceManagerInternal pm);

	void bind(PersistenceCapable pc, StateManagerInternal psm);

	/**
	 * Every bind overload takes the instance and its state manager; the others add element
	 * collections or maps, non-PC objects with their state byte, or a single value.
	 */
	void bind(PersistenceCapable pc, StateManagerInternal psm, Collection addedElements, Collection removedElements);

	void bind(PersistenceCapable pc, StateManagerInternal psm, HashMap addedElements, HashMap changedElements, Collection removedElements);

	void bind(PersistenceCapable pc, StateManagerInternal psm, Collection addedElements, Collection removedElements, Collection nonPCObjects, byte nonPCObjectState);

    void bind(PersistenceCapable pc, StateManagerInternal psm, HashMap addedElements, HashMap changedElements, Collection removedElements, Collection nonPCObjects, byte nonPCObjectState);

	void bind(PersistenceCapable pc, StateManagerInternal psm, Object value);

	/**
	 * The interface fixes no result type; what is returned depends on the implementation.
	 */
	Object execute();

	MappingClass getMappingClass();

    int getFieldNum();

	void setMappingClass(MappingClass mc);

    void close();

}
