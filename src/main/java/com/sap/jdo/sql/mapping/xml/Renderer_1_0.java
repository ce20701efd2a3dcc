/*
 * Serializes a mapping model to the version 1.0 XML mapping format by acting as a visitor. The
 * model's accept method calls back the Pre/Post methods, which open and close the map, package,
 * class, discriminator, field and relationship-field elements, while the private render overloads
 * write nested column, jdbc-type, foreign-key and column-pair elements directly. Each element line
 * is built with MessageFormat from a static pattern and a static argument array that is filled
 * just before formatting. A single _indent counter, raised before and lowered after each nested
 * element, drives the two-space indentation in write. A package element is opened when a class
 * with a new package name arrives and is closed by the next package change or at the end of the
 * model.
 */
package com.sap.jdo.sql.mapping.xml;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.ForeignKey;
import com.sap.jdo.sql.jdbc.JDBCHelper;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingDiscriminator;
import com.sap.jdo.sql.mapping.MappingField;
import com.sap.jdo.sql.mapping.MappingForeignKey;
import com.sap.jdo.sql.mapping.MappingInterfaceKey;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.jdo.sql.mapping.MappingVisitor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Types;
import java.text.MessageFormat;

import javax.jdo.JDOFatalInternalException;

/**
 * Renders a mapping model as XML.
 * This class generates the mapping file format version 1.0.
 */
public class Renderer_1_0
    implements MappingVisitor
{
    /**
     * Every pattern below ends with this separator, so each write call emits whole lines, and line
     * endings follow the platform that runs the renderer.
     */
    private static final String
        lineSeparator = System.getProperty("line.separator");
    /**
     * This two-line prolog is written once per document, at depth 0, because visitMappingModelPre
     * resets _indent before writing it.
     */
    private static final String
        xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + lineSeparator + "<!DOCTYPE map SYSTEM \"map.dtd\">" + lineSeparator;
    private static final String
        mapXMLStart =
            "<map version=\"1.0\">"
                + lineSeparator;
    private static final String
        mapXMLEnd =
            "</map>"
                + lineSeparator;
    private static final String
        packageXMLStart =
            "<package name=\"{0}\">"
                + lineSeparator;
    private static final String
        packageXMLEnd =
            "</package>"
                + lineSeparator;
    /**
     * Each argument array is sized to its pattern's placeholder count and is overwritten right
     * before every format call, so no value carries over from one element to the next.
     */
    private static final Object[]
        packageXMLArguments = new Object[1];
    private static final String
        classXMLStart =
            "<class name=\"{0}\">"
                + lineSeparator;
    private static final String
        classXMLEnd =
            "</class>"
                + lineSeparator;
    private static final Object[]
        classXMLArguments = new Object[1];
    private static final String
        discriminatorXMLStart =
            "<discriminator>"
                + lineSeparator;
    private static final String
        discriminatorXMLEnd =
            "</discriminator>"
                + lineSeparator;
    private static final String
        columnXMLStart =
            "<column name=\"{0}\" table=\"{1}\">"
                + lineSeparator;
    private static final String
        columnXMLEnd =
            "</column>"
                + lineSeparator;
    private static final Object[]
        columnXMLArguments = new Object[2];
    private static final String
        fieldXMLStart =
            "<field name=\"{0}\">"
                + lineSeparator;
    private static final String
        virtualFieldXMLStart =
            "<field name=\"{0}\" virtual=\"true\">"
                + lineSeparator;
    private static final String
        fieldXMLEnd =
            "</field>"
                + lineSeparator;
    private static final Object[]
        fieldXMLArguments = new Object[1];
    /**
     * The four placeholders are filled in visitMappingRelationshipPre: declaring field name,
     * multiplicity word, join-table flag and update flag.
     */
    private static final String
        relationshipFieldXMLStart =
            "<relationship-field name=\"{0}\" multiplicity=\"{1}\""
                + " join-table=\"{2}\" update=\"{3}\">"
                + lineSeparator;
    private static final String
        relationshipFieldXMLEnd =
            "</relationship-field>"
                + lineSeparator;
    private static final Object[]
        relationshipFieldXMLArguments = new Object[4];
    /**
     * Indexed directly by getMultiplicity(), so 1 gives "one" and 2 gives "many". An index outside
     * the table throws ArrayIndexOutOfBoundsException, which the public render methods turn into a
     * RuntimeException.
     */
    private static final String[]
        multiplicityTableXML =
            { null, "one", "many" };
    /**
     * Callers map a boolean to index 1 for true and 0 for false.
     */
    private static final String[]
        booleanTableXML =
            { "false", "true" };
    private static final String
        foreignKeyXMLStart =
            "<foreign-key name=\"{0}\" foreign-key-table=\"{1}\""
                + " primary-key-table=\"{2}\">"
                + lineSeparator;
    private static final String
        foreignKeyXMLEnd =
            "</foreign-key>"
                + lineSeparator;
    private static final Object[]
        foreignKeyXMLArguments = new Object[3];
    private static final String
        columnPairXML =
            "<column-pair foreign-key-column=\"{0}\""
                + " primary-key-column=\"{1}\"/>"
                + lineSeparator;
    private static final Object[]
        columnPairXMLArguments = new Object[2];
    private static final String
        referenceXMLStart =
            "<reference>"
                + lineSeparator;
    private static final String
        referenceXMLEnd =
            "</reference>"
                + lineSeparator;
    private static final String
        countXMLStart =
            "<count>"
                + lineSeparator;
    private static final String
        countXMLEnd =
            "</count>"
                + lineSeparator;
    private static final String
        serializedDataXMLStart =
            "<serialized-data>"
                + lineSeparator;
    private static final String
        serializedDataXMLEnd =
            "</serialized-data>"
                + lineSeparator;
    /**
     * The start pattern is left unclosed so that the optional length and decimals attributes and
     * the two flag attributes can be appended before jdbcTypeXMLEnd closes the empty element.
     */
    private static final String
        jdbcTypeXMLStart =
            "<jdbc-type name=\"{0}\"";
    private static final String
        jdbcTypeLengthXML =
            " length=\"{0}\"";
    private static final String
        jdbcTypeDecimalsXML =
            " decimals=\"{0}\"";
    private static final String
        jdbcTypeIsNotNullXML =
            " is-not-null=\"{0}\"";
    private static final String
        jdbcTypeIsPrimaryKeyXML =
            " is-primary-key=\"{0}\"";
    private static final String
        jdbcTypeXMLEnd =
            "/>"
                + lineSeparator;
    /**
     * Reused in turn by the name, length, decimals and flag patterns, each of which has the single
     * placeholder {0}.
     */
    private static final Object[]
        jdbcTypeXMLArguments = new Object[1];

    /**
     * Supplied by the caller; nothing in this class flushes or closes it.
     */
    private OutputStreamWriter
        _out = null;
    /**
     * Current nesting depth. Each increment is undone either before the same method returns or in
     * the matching Post method, so depth returns to 0 after the map end tag.
     */
    private int
        _indent = 0;
    private IOException
        _ioException = null;
    /**
     * Package name of the package element that is currently open, or null while no package element
     * has been written.
     */
    private String
        _currentPackageName = null;

    // public methods

    /**
     * Constructor for this visitor.
     * Pass an output writer.
     * @param out the output writer.
     */
    public Renderer_1_0 (OutputStreamWriter out)
    {
        _out = out;
    }
    
    /**
     * Visits the mapping model and renders it.
     */
    public void render (MappingModel mappingModel)
        throws IOException
    {
        // Visitor methods declare Exception, so an IOException from write is rethrown unchanged.
        // Anything else, including the JDOFatalInternalException raised for an unknown JDBC type,
        // becomes a RuntimeException with a fixed message.
        try {
            mappingModel.accept(this);
        }
        catch (IOException e) {
            // carry IOException through visitor call to this method
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException("error in renderer");
        }
    }

    /**
     * Visits the mapping class and renders it inside the map element
     * of its declaring model.
     */
    public void render (MappingClass mappingClass)
        throws IOException
    {
        // Wrapping the class in the model Pre/Post calls still yields a complete document: header,
        // map root, the package element the class opens, and the closing tags.
        MappingModel mappingModel = mappingClass.getDeclaringModel();
        try {
            visitMappingModelPre(mappingModel);
            mappingClass.accept(this);
            visitMappingModelPost(mappingModel);
        }
        catch (IOException e) {
            // carry IOException through visitor call to this method
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException("error in renderer");
        }
    }

    // MappingVisitor implementation

    /**
     * Prior to visiting the model.
     */
    public void visitMappingModelPre (MappingModel mappingModel)
        throws Exception
    {
        // Resetting both fields lets one instance render several documents in turn. A stale
        // package name would suppress the first package start tag and make the model Post write an
        // unmatched end tag.
        _indent = 0;
        _currentPackageName = null;
        write(xmlHeader);
        write(mapXMLStart);
    }

    /**
     * After visiting the model.
     */
    public void visitMappingModelPost (MappingModel mappingModel)
        throws Exception
    {
        // This closes the last open package. If no class was visited, no package was opened and
        // only the map end tag is written.
        if (_currentPackageName != null) {
            write(packageXMLEnd);
            _indent--;
        }
        write(mapXMLEnd);
    }

    /**
     * Prior to visiting the class.
     */
    public void visitMappingClassPre (MappingClass mappingClass)
        throws Exception
    {
        // Trace: the first class, in package a, finds null, so _indent goes from 0 to 1 and the
        // package start is written at depth 1. A later class in package b writes a's end tag at
        // depth 1 and b's start at the same depth without another increment. Classes of one
        // package that are not adjacent therefore produce repeated package elements.
        // getPackageName() is dereferenced here, so it must not be null.
        if (!mappingClass.getPackageName().equals(_currentPackageName)) {
            if (_currentPackageName != null)
                write(packageXMLEnd);
            else
                _indent++;
            _currentPackageName = mappingClass.getPackageName();
            packageXMLArguments[0] = _currentPackageName;
            write(MessageFormat.format(packageXMLStart, packageXMLArguments));
        }
        // The class element sits one level inside the package; visitMappingClassPost undoes only
        // this increment, leaving the package level open.
        _indent++;
        classXMLArguments[0] = mappingClass.getNonQualifiedName();
        write(MessageFormat.format(classXMLStart, classXMLArguments));
    }

    /**
     * After visiting the class.
     */
    public void visitMappingClassPost (MappingClass mappingClass)
        throws Exception
    {
        write(classXMLEnd);
        _indent--;
    }

    /**
     * Prior to visiting the discriminator.
     */
    public void visitMappingDiscriminatorPre (
        MappingDiscriminator mappingDiscriminator)
        throws Exception
    {
        // Discriminator columns are written here, before the visitor descends, so they precede any
        // children; the end tag comes from the Post method.
        _indent++;
        write(discriminatorXMLStart);
        render(mappingDiscriminator.getColumns());
    }

    /**
     * After visiting the discriminator.
     */
    public void visitMappingDiscriminatorPost (
        MappingDiscriminator mappingDiscriminator)
        throws Exception
    {
        write(discriminatorXMLEnd);
        _indent--;
    }

    /**
     * Prior to visiting the field.
     */
    public void visitMappingFieldPre (MappingField mappingField)
        throws Exception
    {
        // visitMappingFieldPost applies the same null test. If either test changed alone, the
        // start/end tags and the _indent increment/decrement would become unbalanced for
        // relationship fields.
        if (mappingField.getMappingRelationship() == null) {
            // relationship fields are rendered by the relationship
            _indent++;
            fieldXMLArguments[0] = mappingField.getName();
            if (mappingField.isVirtual())
                write(MessageFormat
                    .format(virtualFieldXMLStart, fieldXMLArguments));
            else
                write(MessageFormat.format(fieldXMLStart, fieldXMLArguments));
            render(mappingField.getColumns());
        }
    }

    /**
     * After visiting the field.
     */
    public void visitMappingFieldPost (MappingField mappingField)
        throws Exception
    {
        if (mappingField.getMappingRelationship() == null) {
            write(fieldXMLEnd);
            _indent--;
        }
    }

    /**
     * Prior to visiting the relationship.
     */
    public void visitMappingRelationshipPre (
        MappingRelationship mappingRelationship)
        throws Exception
    {
        // relationship fields are rendered by the relationship
        _indent++;
        // The name comes from the declaring field, since this element replaces the field element
        // that visitMappingFieldPre skips.
        relationshipFieldXMLArguments[0] =
            mappingRelationship.getDeclaringField().getName();
        // join-table is written true only when getKeyType() returns DOUBLEFOREIGNKEY.
        relationshipFieldXMLArguments[1] =
            multiplicityTableXML[mappingRelationship.getMultiplicity()];
        // A key type of DOUBLEFOREIGNKEY selects index 1, giving "true"; any other key type gives
        // "false".
        relationshipFieldXMLArguments[2] = booleanTableXML[
            mappingRelationship.getKeyType() == MappingRelationship.DOUBLEFOREIGNKEY
            ? 1 : 0];
        relationshipFieldXMLArguments[3] =
            booleanTableXML[mappingRelationship.getUpdate() ? 1 : 0];
        write(MessageFormat.format(
            relationshipFieldXMLStart, relationshipFieldXMLArguments));
        // The optional count element is one level inside the relationship, and its column is one
        // level further. The decrement restores relationship depth before any foreign-key or
        // interface-key children are written.
        if (mappingRelationship.getCountColumn() != null) {
            _indent++;
            write(countXMLStart);
            render(mappingRelationship.getCountColumn());
            write(countXMLEnd);
            _indent--;
        }
    }

    /**
     * After visiting the relationship.
     */
    public void visitMappingRelationshipPost (
        MappingRelationship mappingRelationship)
        throws Exception
    {
        write(relationshipFieldXMLEnd);
        _indent--;
    }

    /**
     * Prior to visiting the relationship key.
     */
    public void visitMappingForeignKeyPre (MappingForeignKey mappingForeignKey)
        throws Exception
    {
        // The whole foreign-key element is written here, so the Post method has nothing to close.
        render(mappingForeignKey.getForeignKey());
    }

    /**
     * After visiting the relationship key.
     */
    public void visitMappingForeignKeyPost (
        MappingForeignKey mappingForeignKey)
        throws Exception
    {
    }

    /**
     * Prior to visiting the relationship interface key.
     */
    public void visitMappingInterfaceKeyPre (
        MappingInterfaceKey mappingInterfaceKey)
        throws Exception
    {
        // All sections are written in this Pre method, one level inside the relationship, so the
        // Post method is empty. The discriminator and reference columns are dereferenced
        // unconditionally, while serialized-data is written only when present.
        _indent++;
        write(discriminatorXMLStart);
        render(mappingInterfaceKey.getDiscriminatorColumn());
        write(discriminatorXMLEnd);
        write(referenceXMLStart);
        render(mappingInterfaceKey.getReferenceColumn());
        write(referenceXMLEnd);
        if (mappingInterfaceKey.getSerializedDataColumn() != null) {
            write(serializedDataXMLStart);
            render(mappingInterfaceKey.getSerializedDataColumn());
            write(serializedDataXMLEnd);
        }
        _indent--;
    }

    /**
     * After visiting the relationship interface key.
     */
    public void visitMappingInterfaceKeyPost (
        MappingInterfaceKey mappingInterfaceKey)
        throws Exception
    {
    }

    // local methods

    private void render (Column[] columns)
        throws IOException
    {
        // Columns are written in array order; an empty array writes nothing between the parent's
        // tags.
        for (int i = 0; i < columns.length; i++)
            render(columns[i]);
    }

    /**
     * The column element is one level below its parent and its jdbc-type one level further.
     * Nullability is inverted so that the attribute reads is-not-null.
     */
    private void render (Column column)
        throws IOException
    {
        _indent++;
        columnXMLArguments[0] = column.getName();
        columnXMLArguments[1] = column.getTable().getName();
        write(MessageFormat.format(columnXMLStart, columnXMLArguments));
        render(column.getJdbcType(), column.getSize(), column.getDecimals(),
            ! column.isNullable(), column.isPrimaryKey());
        write(columnXMLEnd);
        _indent--;
    }

    /**
     * Example: DECIMAL, length 10, decimals 2, not null, not primary key, gives the helper's type
     * name followed by length="10" decimals="2" is-not-null="true" is-primary-key="false" and
     * "/>". With length 0, both length and decimals are omitted.
     */
    private void render (int jdbcType, long length, int decimals,
        boolean isNotNull, boolean isPrimaryKey)
        throws IOException
    {
        _indent++;
        try {
            // The helper's checked InvalidJdbcType is rethrown as the unchecked
            // JDOFatalInternalException, which passes through the Exception-declaring visitor
            // methods.
            jdbcTypeXMLArguments[0] = JDBCHelper.getJdbcTypeName(jdbcType);
        }
        catch (JDBCHelper.InvalidJdbcType e) {
            throw new JDOFatalInternalException("invalid JDBC type", e);
        }
        StringBuffer s = new StringBuffer(MessageFormat.format
            (jdbcTypeXMLStart, jdbcTypeXMLArguments));
        if (length > 0) {
            // The length is passed as a String because MessageFormat would format a Long with
            // locale grouping, so 10000 could appear as "10,000".
            jdbcTypeXMLArguments[0] = new Long(length).toString();
            s.append(MessageFormat
                .format(jdbcTypeLengthXML, jdbcTypeXMLArguments));
            // Decimals are written only for these two types, and only when a positive length was
            // written.
            if (jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC) {
                jdbcTypeXMLArguments[0] = new Integer(decimals);
                s.append(MessageFormat
                    .format(jdbcTypeDecimalsXML, jdbcTypeXMLArguments));
            }
        }
        // MessageFormat renders a Boolean through toString, so the attribute is "true" or "false".
        jdbcTypeXMLArguments[0] = new Boolean(isNotNull);
        s.append(MessageFormat
            .format(jdbcTypeIsNotNullXML, jdbcTypeXMLArguments));
        jdbcTypeXMLArguments[0] = new Boolean(isPrimaryKey);
        s.append(MessageFormat
            .format(jdbcTypeIsPrimaryKeyXML, jdbcTypeXMLArguments));
        s.append(jdbcTypeXMLEnd);
        write(s.toString());
        _indent--;
    }

    /**
     * One self-closing line per column pair, nested one level inside its foreign-key element.
     */
    private void render (Column fkColumn, Column pkColumn)
        throws IOException
    {
        _indent++;
        columnPairXMLArguments[0] = fkColumn.getName();
        columnPairXMLArguments[1] = pkColumn.getName();
        write(MessageFormat.format(columnPairXML, columnPairXMLArguments));
        _indent--;
    }

    private void render (ForeignKey foreignKey)
        throws IOException
    {
        _indent++;
        // Pairs are matched by position, so pkColumns must have at least as many entries as
        // fkColumns.
        Column[] fkColumns = foreignKey.getForeignKeyColumns();
        Column[] pkColumns = foreignKey.getPrimaryKeyColumns();
        foreignKeyXMLArguments[0] = foreignKey.getName();
        foreignKeyXMLArguments[1] = foreignKey.getForeignKeyTable().getName();
        foreignKeyXMLArguments[2] = foreignKey.getPrimaryKeyTable().getName();
        write(MessageFormat.format(foreignKeyXMLStart, foreignKeyXMLArguments));
        for (int i = 0; i < fkColumns.length; i++)
            render(fkColumns[i], pkColumns[i]);
        write(foreignKeyXMLEnd);
        _indent--;
    }

    /**
     * The indent is written once per call, before the whole string. Each string holds one line,
     * except the two-line header, which is written at depth 0.
     */
    private void write (String s)
        throws IOException
    {
        for (int i = 0; i < _indent; i++) {
            _out.write(' ');
            _out.write(' ');
        }
        _out.write(s);
    }
}
