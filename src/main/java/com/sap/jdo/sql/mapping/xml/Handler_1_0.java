package com.sap.jdo.sql.mapping.xml;

import com.sap.jdo.model.jdo.JDOModelException;
import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.virtual.VirtualColumn;
import com.sap.jdo.sql.jdbc.JDBCHelper;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingClassMember;
import com.sap.jdo.sql.mapping.MappingDiscriminator;
import com.sap.jdo.sql.mapping.MappingField;
import com.sap.jdo.sql.mapping.MappingForeignKey;
import com.sap.jdo.sql.mapping.MappingInterfaceKey;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.jdo.sql.mapping.impl.MappingModelJDBCTypeSupplier;

import java.util.Stack;

import javax.jdo.JDOFatalUserException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The Handler_1_0 class handles SAX2 events 
 * from a MAP XML mapping metadata model parser.
 */
public class Handler_1_0
{

    private MappingModel model = null;
    /**
     * Parse stack, innermost open element on top: package name, MappingClass, field or
     * relationship, then foreign key, interface key, marker object or Column. Each start_* that
     * pushes is paired with an end_* that pops, so a push added without its pop shifts every later
     * peek cast.
     */
    private Stack context = null;
    private String lookupClassName = null;

    /** if true, only one class shall be parsed */
    boolean lookupSingleClass = false;

    /** if true, elements of other classes are ignored if lookupSingleClass is true */
    boolean ignoreClass = false;

    public Handler_1_0( MappingModel model )
    {
        this.model = model;
        context = new Stack();
    }

    /**
     * Lookup mode: only the class whose qualified name equals lookupClassName is built.
     */
    public Handler_1_0( MappingModel model, String lookupClassName )
    {
        this.model = model;
        context = new Stack();
        lookupSingleClass = true;
        this.lookupClassName = lookupClassName;
    }

    /**
     * Map.
     * <PRE>
     * &lt;!ELEMENT map       (package+)&gt;
     * &lt;!ATTLIST map
     *   version CDATA #REQUIRED
     * &gt;
     * </PRE>
     * The DTD of this document is equivalent
     * to the following xml schema (not all features of xml schema are used):
     * <PRE>
     * &lt;xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" elementFormDefault="unqualified" attributeFormDefault="unqualified"&gt;
     * 
     * &lt;xs:element name="map" type="MapType" /&gt;
     * &lt;xs:complexType name="MapType"&gt;
     * 	&lt;xs:sequence&gt;
     * 		&lt;xs:element ref="package" minOccurs="1" maxOccurs="unbounded" /&gt;
     * 	&lt;/xs:sequence&gt;
     * 	&lt;xs:attribute name="version" type="xs:string" use="required" /&gt;
     * &lt;/xs:complexType&gt;
     * 
     * 
     * &lt;xs:element name="package" type="PackageType" /&gt;
     * &lt;xs:complexType name="PackageType"&gt;
     * 	&lt;xs:sequence minOccurs="0"&gt;
     * 		&lt;xs:element ref="class" minOccurs="1" maxOccurs="unbounded" /&gt;
     * 	&lt;/xs:sequence&gt;
     *   &lt;xs:attribute name="name" type="IdentifierType" form="unqualified" use="required" /&gt;
     * &lt;/xs:complexType&gt;
     * 
     * 
     * &lt;xs:element name="class" type="ClassType" /&gt;
     * &lt;xs:complexType name="ClassType"&gt;
     *     &lt;xs:sequence minOccurs="0"&gt;
     *         &lt;xs:element ref="field" minOccurs="1" maxOccurs="unbounded" /&gt;
     *     &lt;/xs:sequence&gt;
     * 	&lt;xs:attribute name="name" type="IdentifierType" use="required" /&gt;
     * &lt;/xs:complexType&gt;
     * 
     * 
     * &lt;xs:element name="field" type="FieldType" /&gt;
     * &lt;xs:complexType name="FieldType"&gt;
     * 	&lt;xs:sequence minOccurs="0"&gt;
     *   		&lt;xs:element ref="column" minOccurs="1" maxOccurs="unbounded" /&gt;
     * 	&lt;/xs:sequence&gt;
     * 	&lt;xs:attribute name="name" type="IdentifierType" use="required" /&gt;
     * 	&lt;xs:attribute name="virtual" type="xs:boolean" default="false" /&gt;
     * &lt;/xs:complexType&gt;
     * 
     * 
     * &lt;xs:element name="column" type="ColumnType" /&gt;
     * &lt;xs:complexType name="ColumnType"&gt;
     * 	&lt;xs:sequence minOccurs="0"&gt;
     * 		&lt;xs:element ref="jdbc-type" minOccurs="0" maxOccurs="1" /&gt;
     *   &lt;/xs:sequence&gt;
     * 	&lt;xs:attribute name="name" type="IdentifierType" use="required" /&gt;
     * 	&lt;xs:attribute name="table" type="IdentifierType" use="optional" /&gt;
     * &lt;/xs:complexType&gt;
     * 
     * &lt;xs:element name="jdbc-type" type="JdbcTypeType" /&gt;
     * &lt;xs:complexType name="JdbcTypeType"&gt;
     * 	&lt;xs:attribute name="name" type="xs:string" use="required" /&gt;
     * 	&lt;xs:attribute name="length" type="xs:unsignedLong" default="0" /&gt;
     * 	&lt;xs:attribute name="decimals" type="xs:unsignedInt" default="0" /&gt;
     * 	&lt;xs:attribute name="is-not-null" type="xs:boolean" default="false" /&gt;
     *     &lt;xs:attribute name="is-primary-key" type="xs:boolean" default="false" /&gt;
     * &lt;/xs:complexType&gt;
     * 
     *  &lt;xs:element name="relationship-field" type="RelationshipFieldType"/&gt;
     * &lt;xs:complexType name="RelationshipFieldType"&gt;
     * 	&lt;xs:sequence minOccurs="0"&gt;
     * 		&lt;xs:choice minOccurs="0" maxOccurs="unbounded"&gt;
     * 			&lt;xs:element ref="foreign-key" minOccurs="0" maxOccurs="1" /&gt;
     *             &lt;xs:element ref="discriminator" minOccurs="0" maxOccurs="1" /&gt;
     *             &lt;xs:element ref="reference" minOccurs="0" maxOccurs="1" /&gt;
     *             &lt;xs:element ref="count" minOccurs="0" maxOccurs="1"/&gt;
     *             &lt;xs:element ref="serialized-data" minOccurs="0" maxOccurs="1"/&gt;
     * 		&lt;/xs:choice&gt;
     * 	&lt;/xs:sequence&gt;
     * 	&lt;xs:attribute name="name" type="IdentifierType" use="required" /&gt;
     * 	&lt;xs:attribute name="multiplicity" use="optional" default="one"&gt;
     * 		&lt;xs:simpleType&gt;
     * 			&lt;xs:restriction base="xs:string"&gt;
     * 				&lt;xs:enumeration value="one" /&gt;
     * 				&lt;xs:enumeration value="many" /&gt;
     * 			&lt;/xs:restriction&gt;
     * 		&lt;/xs:simpleType&gt;
     * 	&lt;/xs:attribute&gt;
     * 	&lt;xs:attribute name="join-table" type="xs:boolean" use="optional" /&gt;
     * 	&lt;xs:attribute name="update" type="xs:boolean" use="optional" default="true"/&gt;
     * &lt;/xs:complexType&gt;
     * 
     * &lt;xs:element name="foreign-key" type="ForeignKeyType" /&gt;
     * &lt;xs:complexType name="ForeignKeyType"&gt;
     * 	&lt;xs:sequence&gt;
     * 		&lt;xs:element ref="column-pair" minOccurs="1" maxOccurs="unbounded" /&gt;
     * 	&lt;/xs:sequence&gt;
     * 	&lt;xs:attribute name="name" type="IdentifierType" use="required" /&gt;
     * 	&lt;xs:attribute name="primary-key-table" type="IdentifierType" use="required" /&gt;
     * 	&lt;xs:attribute name="foreign-key-table" type="IdentifierType" use="required" /&gt;
     * &lt;/xs:complexType&gt;
     * 
     * &lt;xs:element name="column-pair" type="ColumnPairType" /&gt;
     * &lt;xs:complexType name="ColumnPairType"&gt;
     * 	&lt;xs:attribute name="primary-key-column" type="IdentifierType" use="required" /&gt;
     * 	&lt;xs:attribute name="foreign-key-column" type="IdentifierType" use="required" /&gt;
     * &lt;/xs:complexType&gt;
     * 
     * &lt;xs:element name="discriminator" type="DiscriminatorType" /&gt;
     * &lt;xs:complexType name="DiscriminatorType"&gt;
     * 	&lt;xs:sequence&gt;
     * 		&lt;xs:element ref="column" minOccurs="1" maxOccurs="1" /&gt;
     * 	&lt;/xs:sequence&gt;
     * &lt;/xs:complexType&gt;
     * 
     * &lt;xs:element name="reference" type="ReferenceType" /&gt;
     * &lt;xs:complexType name="ReferenceType"&gt;
     * 	&lt;xs:sequence minOccurs="1" maxOccurs="1"&gt;
     * 		&lt;xs:element ref="column" minOccurs="1" maxOccurs="1" /&gt;
     * 	&lt;/xs:sequence&gt;
     * &lt;/xs:complexType&gt;
     * 
     * &lt;xs:element name="count" type="CountType" /&gt;
     * &lt;xs:complexType name="CountType"&gt;
     * 	&lt;xs:sequence minOccurs="1" maxOccurs="1"&gt;
     * 		&lt;xs:element ref="column" minOccurs="1" maxOccurs="1" /&gt;
     * 	&lt;/xs:sequence&gt;
     * &lt;/xs:complexType&gt;
     * 
     * &lt;xs:element name="serialized-data" type="SerializedDataType" /&gt;
     * &lt;xs:complexType name="SerializedDataType"&gt;
     * 	&lt;xs:sequence minOccurs="1" maxOccurs="1"&gt;
     * 		&lt;xs:element ref="column" minOccurs="1" maxOccurs="1" /&gt;
     * 	&lt;/xs:sequence&gt;
     * &lt;/xs:complexType&gt;
     * 
     * &lt;xs:simpleType name="IdentifierType"&gt;
     * 	&lt;xs:restriction base="xs:string"&gt;
     * 		&lt;xs:pattern value="[\p{L}_$][\p{L}\p{N}_$]*" /&gt;
     * 		&lt;xs:minLength value="1" /&gt;
     * 	&lt;/xs:restriction&gt;
     * &lt;/xs:simpleType&gt;
     * &lt;/xs:schema&gt;
     * </PRE>
     */

    /**
     * start_map.
     */
    public void start_map( final Attributes meta )
    throws SAXException
    {
        final String version = meta.getValue( "" , "version" );
        // Only the exact string "1.0" is accepted. Any other version ends the parse.
        if (!version.equals( "1.0" )) {
            throw new SAXException( 
                "Illegal XML mapping metadata " +
                "document version " + 
                version + 
                ". Supported versions: 1.0" );
        }
    }
    /**
     * end_map.
     */
    public void end_map()
    throws SAXException
    {
    }

    /**
     * Package.
     * <PRE>
     * &lt;!ELEMENT package   (class+)&gt;
     * &lt;!ATTLIST package
     *   name    CDATA #REQUIRED
     * &gt;
     * </PRE>
     */

    /**
     * start_package.
     */
    public void start_package( final Attributes meta )
    throws SAXException
    {
        try {
            String packageName = meta.getValue( "" , "name" );
            // Null or empty names are rejected. The name is trimmed only after this check.
            if (packageName == null||packageName.length()==0) {
                throw new JDOModelException( 
                "Invalid empty package specification" );
            }
            packageName = packageName.trim();
            context.push( packageName );
        }
        catch (JDOModelException e) {
            // Model errors are wrapped so they propagate through the SAX parser and abort the
            // parse.
            throw new SAXException( "model exception" , e );
        }
    }
    /**
     * end_package.
     */
    public void end_package()
    throws SAXException
    {
        context.pop();
    }

    /**
     * Class.
     * <PRE>
     * &lt;!ELEMENT class     (field+)&gt;
     * &lt;!ATTLIST class
     *   name    CDATA #REQUIRED
     * &gt;
     * </PRE>
     */

    /**
     * start_class.
     */
    public void start_class( final Attributes meta )
    throws SAXException
    {
        try {
            // The enclosing package name pushed by start_package is expected on top. Any other
            // object there fails the cast.
            String packageName = (String) context.peek();
            String className = meta.getValue( "" , "name" );
            if (className == null||className.length()==0) {
                throw new JDOModelException( 
                "Invalid empty class specification" );
            }
            if( packageName != null ) {
                // Builds the fully qualified name, e.g. package "com.x" and class "A" give
                // "com.x.A". lookupClassName must be given in this form to match.
                className = packageName + '.' + className;
            }
            // Any other class sets ignoreClass and pushes nothing, so end_class must then skip its
            // pop. The flag changes only here, so it holds the same value from this class's start
            // to its end.
            if( lookupSingleClass && !className.equals( lookupClassName ) ) {
                ignoreClass = true;
            } else {
               ignoreClass = false;
               MappingClass mappingClass = model.createMappingClass( className );
               context.push( mappingClass );
            }
        }
        catch (JDOModelException e) {
            throw new SAXException( "model exception" , e );
        }
    }
    /**
     * end_class.
     */
    public void end_class()
    throws SAXException
    {
        if( !ignoreClass ) {
            MappingClass mappingClass = (MappingClass) context.pop();
            // Runs after every field and column of the class has been added, because end_class
            // fires only after all child end events.
            MappingModelJDBCTypeSupplier.process( mappingClass );
        }
    }

    /**
     * Field.
     * <PRE>
     * &lt;!ELEMENT field    (column*)&gt;
     * &lt;!ATTLIST field
     *   name    CDATA #REQUIRED
     *   virtual (true|false) #IMPLIED
     * &gt;
     * </PRE>
     */

    /**
     * start_field.
     */
    public void start_field( final Attributes meta )
    throws SAXException
    {
        // Top must be the current MappingClass. fieldName stays null when the name attribute is
        // absent.
        MappingClass mappingClass = (MappingClass) context.peek();
        String fieldName = null;
        Boolean virtual = new Boolean( false );

        for( int i = 0; i < meta.getLength(); ++i ) {
            final String name = meta.getLocalName( i );
            final String value = meta.getValue( i );
            // The name attribute
            if( "name".equals( name ) ) {
                fieldName = value;
            }
            // The virtual attribute
            else if( "virtual".equals( name ) ) {
                // new Boolean(String) is true only for "true" in any letter case. Every other
                // value, including "1" or "yes", gives a physical field.
                virtual = new Boolean( value );
            }
        }
        MappingField mappingField = null;
        if( ! virtual.booleanValue() ) { // physical
            mappingField = mappingClass.createMappingField( fieldName );
        } else { // virtual
            mappingField = mappingClass.createMappingVirtualField( fieldName );
        }

        context.push( mappingField );
    }
    /**
     * end_field.
     */
    public void end_field()
    {
        context.pop();
    }

    /**
     * Column.
     * <PRE>
     * &lt;!ELEMENT column   (jdbc-type?)&gt;
     * &lt;!ATTLIST column
     *   name    CDATA #REQUIRED
     *   table   CDATA #IMPLIED            
     * &gt;
     * </PRE>
     */

    /**
     * start_column.
     */
    public void start_column( final Attributes meta )
    throws SAXException
    {
        Object contextPeek = context.peek();
        String columnName = null;
        String tableName = null;
        Column column = null;

        for( int i = 0; i < meta.getLength(); ++i )
        {
            final String name = meta.getLocalName( i );
            final String value = meta.getValue( i );
            // The name attribute
            if( "name".equals( name ) )
            {
                columnName = value;
            }
            else if( "table".equals( name ) )
            {
                tableName = value;
            }
        }

        // Contained in MappingClassMember 
        // Physical Field, Virtual Field, Relationship Field
        if( contextPeek instanceof MappingClassMember ) {
            MappingClassMember mappingClassMember = (MappingClassMember) contextPeek;
            column = mappingClassMember.addColumn( columnName, tableName );
        } else if( contextPeek instanceof MappingInterfaceDiscriminator ) {
            MappingInterfaceDiscriminator mappingInterfaceDiscriminator = 
                (MappingInterfaceDiscriminator) contextPeek;
            column = mappingInterfaceDiscriminator.
                getDeclaringMappingInterfaceKey().
                setDiscriminatorColumn( columnName, tableName );
        } else if( contextPeek instanceof MappingInterfaceReference ) {
            MappingInterfaceReference mappingInterfaceReference = 
                (MappingInterfaceReference) contextPeek;
            column = mappingInterfaceReference.
                getDeclaringMappingInterfaceKey().
                setReferenceColumn( columnName, tableName );
        } else if( contextPeek instanceof MappingCountColumn ) {
            MappingCountColumn mappingCountColumn = 
                (MappingCountColumn) contextPeek;
            column = mappingCountColumn.
                getDeclaringMappingRelationship().
                    setCountColumn( columnName, tableName );
        } else if( contextPeek instanceof MappingSerializedDataColumn ) {
            MappingSerializedDataColumn mappingSerializedDataColumn = 
                (MappingSerializedDataColumn) contextPeek;
            column = mappingSerializedDataColumn.
                getDeclaringMappingInterfaceKey().
                setSerializedDataColumn( columnName, tableName );
        } else {
            throw new SAXException( "ASSERTION: internal parser error" );
        }

        context.push( column );
    }
    /**
     * end_column.
     */
    public void end_column()
    throws SAXException
    {
        context.pop();
    }

    /**
     * RelationshipField.
     * <PRE>
     * &lt;!ELEMENT relationship-field    (foreign-key?,discriminator?,reference?,count?,serialized-data?)&gt;
     * &lt;!ATTLIST relationship-field
     *   name                  CDATA #REQUIRED
     *   multiplicity          (one|many)    "one"
     *   join-table            (true|false)  #IMPLIED
     *   update                (true|false)  true
     * &gt;
     * </PRE>
     */

    /**
     * start_relationshipField.
     */
    public void start_relationshipField( final Attributes meta )
    throws SAXException
    {
        // Relationship fields are created as ordinary mapping fields of the class on top of the
        // stack, and the relationship becomes the new top.
        MappingClass mappingClass = (MappingClass) context.peek();
        String fieldName = null;
        // 1: one, 2: many
        int multiplicity = MappingRelationship.ONE;
        Boolean join = new Boolean( false );
        Boolean update = new Boolean( true );

        for( int i = 0; i < meta.getLength(); ++i )
        {
            final String name = meta.getLocalName( i );
            final String value = meta.getValue( i );
            // The name attribute
            if( "name".equals( name ) )
            {
                fieldName = value;
            }
            // The multiplicity attribute
            else if( "multiplicity".equals( name ) )
            {
                // Any value other than "one" or "many" leaves the default 1.
                if( "one".equals( value ) ) {
                    multiplicity = MappingRelationship.ONE;
                } else if( "many".equals( value ) ) {
                    multiplicity = MappingRelationship.MANY;
                }
            }
            // The join-table attribute
            else if( "join-table".equals( name ) ) {
                // As with virtual, only a case-insensitive "true" sets the flag. An update value
                // other than "true" turns the default true into false.
                join = new Boolean( value );
            }
            // The update attribute
            else if( "update".equals( name ) ) {
                update = new Boolean( value );
            }
        }
        MappingField mappingField = mappingClass.createMappingField( fieldName );
        MappingRelationship mappingRelationship = mappingField.createMappingRelationship( multiplicity, 
            join.booleanValue(), update.booleanValue() );
        context.push( mappingRelationship );
    }
    /**
     * end_relationshipField.
     */
    public void end_relationshipField()
    throws SAXException
    {
        // Pops until the relationship itself is removed. A relationship-level discriminator pushes
        // two entries and end_discriminator pops only one. The MappingInterfaceKey left behind is
        // what start_reference and start_serializedData peek, and this loop clears it.
        while( ! ( context.pop() instanceof MappingRelationship ) ) {
        }
    }

    /**
     * ForeignKey.
     * <PRE>
     * &lt;!ELEMENT foreign-key		(column-pair+)&gt;
     * &lt;!ATTLIST foreign-key
     *   name              CDATA #REQUIRED
     *   primary-key-table CDATA #REQUIRED
     *   foreign-key-table CDATA #REQUIRED
     * &gt;
     * </PRE>
     */

    /**
     * start_foreignKey.
     */
    public void start_foreignKey( final Attributes meta )
    throws SAXException
    {
        MappingRelationship mappingRelationship = (MappingRelationship) context.peek();
        String foreignKeyName = null;
        String pkTableName = null;
        String fkTableName = null;

        for( int i = 0; i < meta.getLength(); ++i )
        {
            final String name = meta.getLocalName( i );
            final String value = meta.getValue( i );
            // The name attribute
            if( "name".equals( name ) )
            {
                foreignKeyName = value;
            }
            else if( "primary-key-table".equals( name ) )
            {
                pkTableName = value;
            }
            else if( "foreign-key-table".equals( name ) )
            {
                fkTableName = value;
            }
        }

        MappingForeignKey mappingForeignKey = 
            mappingRelationship.createMappingForeignKey();
        context.push( mappingForeignKey );
        // Argument order is foreign-key table before primary-key table, the reverse of the
        // attribute order in the element.
        mappingForeignKey.setForeignKey( foreignKeyName, fkTableName, pkTableName );
    }

    /**
     * end_foreignKey.
     */
    public void end_foreignKey()
    throws SAXException
    {
        context.pop();
    }

    /**
     * ColumnPair.
     * <PRE>
     * &lt;!ELEMENT column-pair		EMPTY&gt;
     * &lt;!ATTLIST column-pair
     *   primary-key-column CDATA #REQUIRED
     *   foreign-key-column CDATA #REQUIRED
     * &gt;
     * </PRE>
     */

    /**
     * start_columnPair.
     */
    public void start_columnPair( final Attributes meta )
    throws SAXException
    {
        // Top must be the foreign key pushed by start_foreignKey.
        MappingForeignKey mappingForeignKey = (MappingForeignKey) context.peek();
        mappingForeignKey.getDeclaringRelationship();
        String pkColumnName = null;
        String fkColumnName = null;

        for( int i = 0; i < meta.getLength(); ++i )
        {
            final String name = meta.getLocalName( i );
            final String value = meta.getValue( i );
            if( "foreign-key-column".equals( name ) )
            {
                fkColumnName = value;
            }
            else if( "primary-key-column".equals( name ) )
            {
                pkColumnName = value;
            }
        }
        // Foreign-key column comes first here as well. Column pairs are not pushed, so
        // end_columnPair has nothing to pop.
        mappingForeignKey.addColumnPair( fkColumnName, pkColumnName );
    }

    /**
     * end_columnPair.
     */
    public void end_columnPair()
    throws SAXException
    {
    }

    /**
     * Discriminator.
     * <PRE>
     * &lt;!ELEMENT discriminator   (column?)&gt;
     * </PRE>
     */

    /**
     * start_discriminator.
     */
    public void start_discriminator( final Attributes meta )
    throws SAXException
    {
        Object contextPeek = context.peek();
        if( contextPeek instanceof MappingClass ) {
            MappingClass mappingClass = (MappingClass) contextPeek;
            MappingDiscriminator mappingDiscriminator = 
                mappingClass.createMappingDiscriminator();
            context.push( mappingDiscriminator ); 
        } else if( contextPeek instanceof MappingRelationship ) {
            MappingRelationship mappingRelationship = (MappingRelationship) contextPeek;
            // Pushed first and left on the stack after end_discriminator pops the marker above it.
            // Later reference and serialized-data siblings peek it as their MappingInterfaceKey,
            // so in a relationship-field they need a discriminator before them.
            MappingInterfaceKey mappingInterfaceKey = mappingRelationship.createMappingInterfaceKey();
            context.push( mappingInterfaceKey );
            MappingInterfaceDiscriminator mappingInterfaceDiscriminator = 
                new MappingInterfaceDiscriminator( mappingInterfaceKey );
            context.push( mappingInterfaceDiscriminator );
        }
    }
    /**
     * end_discriminator.
     */
    public void end_discriminator()
    throws SAXException
    {
        context.pop();
    }

    /**
     * Reference.
     * <PRE>
     * &lt;!ELEMENT reference       (column)&gt;
     * &lt;!ATTLIST reference
     * &gt;
     * </PRE>
     */

    /**
     * start_reference.
     */
    public void start_reference( final Attributes meta )
    throws SAXException
    {
        // Top must be the interface key left by a preceding relationship-level discriminator.
        MappingInterfaceKey mappingInterfaceKey = 
            (MappingInterfaceKey) context.peek();
        MappingInterfaceReference mappingInterfaceReference = new MappingInterfaceReference( 
            mappingInterfaceKey );
        context.push( mappingInterfaceReference );
    }
    /**
     * end_reference.
     */
    public void end_reference()
    throws SAXException
    {
        context.pop();
    }

    /**
     * Count.
     * <PRE>
     * &lt; .. count ..&gt;
     * </PRE>
     */

    /**
     * start_count.
     */
    public void start_count( final Attributes meta )
    throws SAXException
    {
        // Top must be the relationship itself. The count marker records it for the nested column.
        MappingRelationship mappingRelationship = 
            (MappingRelationship) context.peek();
        MappingCountColumn mappingCountColumn = new MappingCountColumn( 
            mappingRelationship );
        context.push( mappingCountColumn );
    }
    /**
     * end_count.
     */
    public void end_count()
    throws SAXException
    {
        context.pop();
    }

    /**
     * Serialized Data.
     * <PRE>
     * &lt;!ELEMENT serialized-data       (column)&gt;
     * </PRE>
     */

    /**
     * start_serializedData.
     */
    public void start_serializedData( final Attributes meta )
    throws SAXException
    {
        MappingInterfaceKey mik = 
            (MappingInterfaceKey) context.peek();
        MappingSerializedDataColumn mappingSerializedDataColumn = 
            new MappingSerializedDataColumn( mik );
        context.push( mappingSerializedDataColumn );
    }
    /**
     * end_serializedData.
     */
    public void end_serializedData()
    throws SAXException
    {
        context.pop();
    }

    /**
     * JDBCType.
     * <PRE>
     * &lt;!ELEMENT jdbc-type EMPTY&gt;
     * &lt;!ATTLIST jdbc-type
     *   name           CDATA                   #REQUIRED  
     *   length         CDATA                   "0"
     *   decimals       CDATA                   "0"
     *   is-not-null    (true|false)            "false"
     *   is-primary-key (true|false)            "false"
     * &gt;
     * </PRE>
     */

    /**
     * start_jdbcType.
     */
    public void start_jdbcType( final Attributes meta )
    throws SAXException
    {
        // Top is the column start_column pushed.
        Column column = (Column) context.peek();
        String jdbcTypeName = null;

        Long length = new Long( 0 );
        Integer decimals = new Integer( 0 );
        Boolean isNotNull = new Boolean( false );
        Boolean isPrimaryKey = new Boolean( false );
        for( int i = 0; i < meta.getLength(); ++i )
        {
            final String name = meta.getLocalName( i );
            final String value = meta.getValue( i );
            if( "name".equals( name ) )
            {
                jdbcTypeName = value;
            }
            else if( "length".equals( name ) )
            {
                // Length is a Long to hold the xs:unsignedLong range. A value that does not parse
                // throws NumberFormatException.
                length = new Long( value );
            }
            else if( "decimals".equals( name ) )
            {
                decimals = new Integer( value );
            }
            else if( "is-not-null".equals( name ) )
            {
                isNotNull = new Boolean( value );
            }
            else if( "is-primary-key".equals( name ) )
            {
                isPrimaryKey = new Boolean( value );
            }
        }
        // Only virtual columns take type information from jdbc-type. For any other column the
        // attributes are still parsed, so a non-numeric length or decimals still fails, but
        // nothing is stored.
        if( column instanceof VirtualColumn ) {
            VirtualColumn virtualColumn = (VirtualColumn) column;
            try {
                int jdbcType = JDBCHelper.parseJdbcType( jdbcTypeName );
                if( JDBCHelper.isSupportedJdbcType( jdbcType ) ) {
                    virtualColumn.setJdbcType( jdbcType );
                    virtualColumn.setSize( length );
                    virtualColumn.setDecimals( decimals );
                    // Nullability is the inverse of is-not-null, which defaults to false, so
                    // columns are nullable unless stated otherwise.
                    virtualColumn.setIsNullable( !isNotNull );
                    virtualColumn.setIsPrimaryKey( isPrimaryKey );
                } else {
                    // Unsupported and unparsable type names both end the parse with a
                    // JDOFatalUserException as the cause.
                    throw new SAXException( new JDOFatalUserException( 
                        "Unsupported JDBC Type " +
                        jdbcTypeName ) );
                }
            } catch( JDBCHelper.InvalidJdbcType ex ) {
                throw new SAXException( new JDOFatalUserException( 
                    "Invalid JDBC Type " +
                    jdbcTypeName, ex ) );
            }
        }
    }
    /**
     * end_jdbcType.
     */
    public void end_jdbcType()
    throws SAXException
    {
    }

    /**
     * Stack marker recording the interface key that a nested discriminator column belongs to.
     */
    static class MappingInterfaceDiscriminator
    {
        private MappingInterfaceKey _mappingInterfaceKey = null;

        public MappingInterfaceDiscriminator( MappingInterfaceKey mappingInterfaceKey )
        {
            _mappingInterfaceKey = mappingInterfaceKey;
        }

        public MappingInterfaceKey getDeclaringMappingInterfaceKey()
        {
            return _mappingInterfaceKey;
        }
    }

    /**
     * Stack marker recording the interface key that a nested reference column belongs to.
     */
    static class MappingInterfaceReference
    {
        private MappingInterfaceKey _mappingInterfaceKey = null;

        public MappingInterfaceReference( MappingInterfaceKey mappingInterfaceKey )
        {
            _mappingInterfaceKey = mappingInterfaceKey;
        }

        public MappingInterfaceKey getDeclaringMappingInterfaceKey()
        {
            return _mappingInterfaceKey;
        }
    }

    /**
     * Stack marker recording the relationship that a nested count column belongs to.
     */
    static class MappingCountColumn
    {
        private MappingRelationship _mappingRelationship = null;

        public MappingCountColumn( MappingRelationship mappingRelationship )
        {
            _mappingRelationship = mappingRelationship;
        }

        public MappingRelationship getDeclaringMappingRelationship()
        {
            return _mappingRelationship;
        }
    }

    /**
     * Stack marker recording the interface key that a nested serialized-data column belongs to.
     */
    static class MappingSerializedDataColumn
    {
        private MappingInterfaceKey _mappingInterfaceKey = null;

        public MappingSerializedDataColumn( MappingInterfaceKey mik )
        {
            _mappingInterfaceKey = mik;
        }

        public MappingInterfaceKey getDeclaringMappingInterfaceKey()
        {
            return _mappingInterfaceKey;
        }
    }
}
