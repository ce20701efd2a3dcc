/*
 * Declares one factory method per kind of SQL request, each building a Request for a given
 * MappingClass; the Request in turn receives a factory through its prepare method. Variants that
 * also take a field number address one field of the mapped class, while the others address the
 * class as a whole. The returned Request then has instances bound to it, is executed and is closed
 * through its own methods.
 */
package com.sap.jdo.sql;

import com.sap.jdo.query.QueryTree;
import com.sap.jdo.sql.mapping.MappingClass;

import javax.jdo.Query;

public interface RequestFactory {

	Request getInsertRequest(MappingClass mappingClass);

	Request getUpdateRequest(MappingClass mappingClass);

    /**
     * Same kind of request as the class-wide update, but the field number passed here selects a
     * single field of the mapping class.
     */
    Request getUpdateRequest(MappingClass mappingClass, int fieldNum);

	Request getUpdateVerifyRequest(MappingClass mappingClass);

	Request getUpdateVerifyRequest(MappingClass mappingClass, int fieldNum);

	Request getDeleteRequest(MappingClass mappingClass);

	Request getFetchRequest(MappingClass mappingClass);

	Request getFetchRequest(MappingClass mappingClass, int fieldNum);

	Request getVerifyRequest(MappingClass mappingClass);

	Request getVerifyRequest(MappingClass mappingClass, int fieldNum);

	Request getDiscriminatorRequest(MappingClass mappingClass);

	/**
	 * The boolean is passed through unchanged, so its effect depends entirely on the implementing
	 * factory.
	 */
	Request getExtentRequest(MappingClass mappingClass, boolean bReferencedByItem);

    /**
     * Besides the mapping class, this takes the source class, the query tree and the javax.jdo
     * Query; addResultFields is passed on to the implementation.
     */
    Request getQueryRequest(MappingClass mappingClass, Class src, QueryTree queryTree, Query query, boolean addResultFields);

    Request getSingleFKRequest(MappingClass mappingClass, int fieldNum);

    /**
     * Only this field-based variant adds a boolean, which the implementation can use to choose
     * between its request forms.
     */
    Request getSingleFKUpdateRequest(MappingClass mappingClass, int fieldNum, boolean update);

    Request getSimpleSingleFKRequest(MappingClass mappingClass, int fieldNum);

    Request getSimpleSingleFKUpdateRequest(MappingClass mappingClass, int fieldNum);

    Request getDoubleFKRequest(MappingClass mappingClass, int fieldNum);

    Request getDoubleFKUpdateRequest(MappingClass mappingClass, int fieldNum);

    Request getDoubleFKInsertRequest(MappingClass mappingClass, int fieldNum);

    Request getDoubleFKDeleteRequest(MappingClass mappingClass, int fieldNum);

    Request getSingleUpdateRequest(MappingClass mappingClass, int fieldNum);

    Request getDoubleDeleteRequest(MappingClass mappingClass, int fieldNum);

    Request getSingleInterfaceRequest(MappingClass mappingClass, int fieldNum);

    Request getSingleInterfaceUpdateRequest(MappingClass mappingClass, int fieldNum);

    Request getDoubleInterfaceRequest(MappingClass mappingClass, int fieldNum);

    Request getDoubleInterfaceUpdateRequest(MappingClass mappingClass, int fieldNum);

    Request getDoubleInterfaceInsertRequest(MappingClass mappingClass, int fieldNum);

    Request getDoubleInterfaceDeleteRequest(MappingClass mappingClass, int fieldNum);

    Request getDoubleInterfaceUpdateSerDataRequest(MappingClass mappingClass, int fieldNum);

    Request getDoubleInterfaceDeleteSerDataRequest(MappingClass mappingClass, int fieldNum);

    Request getExistenceRequest(MappingClass mappingClass);

}
