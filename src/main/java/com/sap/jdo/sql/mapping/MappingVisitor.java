/*
 * Callbacks for walking the mapping tree through each element's accept method. There is a Pre and
 * a Post callback for each of seven element kinds: model, class, discriminator, field,
 * relationship, foreign key and interface key. Any callback may throw, and accept declares
 * Exception so that the error can pass out.
 */
package com.sap.jdo.sql.mapping;

public interface MappingVisitor {
    /**
     * The interface has no default methods, so an implementation must supply all fourteen
     * callbacks, even those it leaves empty.
     */
    public void visitMappingModelPre(MappingModel mappingModel) throws Exception;
    public void visitMappingModelPost(MappingModel mappingModel) throws Exception;

    public void visitMappingClassPre(MappingClass mappingClass) throws Exception;
    public void visitMappingClassPost(MappingClass mappingClass) throws Exception;

    public void visitMappingDiscriminatorPre(MappingDiscriminator mappingDiscriminator) throws Exception;
    public void visitMappingDiscriminatorPost(MappingDiscriminator mappingDiscriminator) throws Exception;

    public void visitMappingFieldPre(MappingField mappingField) throws Exception;
    public void visitMappingFieldPost(MappingField mappingField) throws Exception;

    public void visitMappingRelationshipPre(MappingRelationship mappingRelationship) throws Exception;
    public void visitMappingRelationshipPost(MappingRelationship mappingRelationship) throws Exception;

    public void visitMappingForeignKeyPre(MappingForeignKey mappingForeignKey) throws Exception;
    public void visitMappingForeignKeyPost(MappingForeignKey mappingForeignKey) throws Exception;

    public void visitMappingInterfaceKeyPre(MappingInterfaceKey mappingInterfaceKey) throws Exception;
    public void visitMappingInterfaceKeyPost(MappingInterfaceKey mappingInterfaceKey) throws Exception;
}
