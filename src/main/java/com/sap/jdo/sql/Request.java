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
	 * Every bind overload takes the instance and its state manager; the others add collections,
	 * maps, an object id or a direction byte.
	 */
	void bind(PersistenceCapable pc, StateManagerInternal psm, Collection pc2SMEntries, Collection pc2SMEntries2);

	void bind(PersistenceCapable pc, StateManagerInternal _sm, HashMap pc2SMEntries, HashMap pc2SMEntries2, Collection c);

	void bind(PersistenceCapable pc, StateManagerInternal psm, Collection pc2SMEntries, Collection pc2SMEntries2, Collection c, byte direction);

    void bind(PersistenceCapable pc, StateManagerInternal _sm, HashMap pc2SMEntries, HashMap pc2SMEntries2, Collection c, Collection d, byte e);

	void bind(PersistenceCapable pc, StateManagerInternal psm, Object oid);

	/**
	 * The interface fixes no result type; what is returned depends on the implementation.
	 */
	Object execute();

	MappingClass getMappingClass();

    int getFieldNum();

	void setMappingClass(MappingClass mc);

    void close();

}
