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

import java.io.OutputStreamWriter;
import java.sql.Types;

import javax.jdo.JDOFatalInternalException;

/**
  Renders a field-to-table mapping as XML (map version 0.3).
  <p/>
  For now, it is a very dumb rendering instance.
**/
public class Renderer_0_3
implements MappingVisitor
{

  /**
   * Every element line ends with the platform line separator, so output differs between platforms.
   */
  private static final String lineSeparator
    = System.getProperty ("line.separator");
  private static final String xmlHeader
    = (new StringBuffer ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")).append (lineSeparator).append ("<!DOCTYPE map SYSTEM \"map.dtd\">").append (lineSeparator).toString();
  private static final String mapXMLStart
    = (new StringBuffer ("<map version=\"0.3\">")).append (lineSeparator).toString();
  private static final String mapXMLEnd
    = (new StringBuffer ("</map>")).append (lineSeparator).toString();
  private static final String packageXMLStart
    = (new StringBuffer ("<package name=\"{0}\">")).append (lineSeparator).toString();
  private static final String packageXMLEnd
    = (new StringBuffer ("</package>")).append (lineSeparator).toString();
  /**
   * The argument arrays are static and refilled on each write. Two renderers must not run at the
   * same time.
   */
  private static final Object[] packageXMLArguments
    = new Object [1];
  private static final String classXMLStart
    = (new StringBuffer ("<class name=\"{0}\">")).append (lineSeparator).toString();
  private static final String classXMLEnd
    = (new StringBuffer ("</class>")).append (lineSeparator).toString();
  private static final Object[] classXMLArguments
    = new Object [1];
  private static final String discriminatorXMLStart
    = (new StringBuffer ("<discriminator>")).append (lineSeparator).toString();
  private static final String discriminatorXMLEnd
    = (new StringBuffer ("</discriminator>")).append (lineSeparator).toString();
  private static final String columnXMLStart
    = (new StringBuffer ("<column name=\"{0}\" table=\"{1}\">")).append (lineSeparator).toString();
  private static final String columnXMLEnd
    = (new StringBuffer ("</column>")).append (lineSeparator).toString();
  private static final Object[] columnXMLArguments
    = new Object [2];
  private static final String fieldXMLStart
    = (new StringBuffer ("<field name=\"{0}\">")).append (lineSeparator).toString();
  private static final String virtualFieldXMLStart
    = (new StringBuffer ("<field name=\"{0}\" virtual=\"true\">")).append (lineSeparator).toString();
  private static final String fieldXMLEnd
    = (new StringBuffer ("</field>")).append (lineSeparator).toString();
  private static final Object[] fieldXMLArguments
    = new Object [1];
  private static final String relationshipFieldXMLStart
    = (new StringBuffer ("<relationship-field name=\"{0}\" multiplicity=\"{1}\" join-table=\"{2}\" update=\"{3}\">")).append (lineSeparator).toString();
  private static final String relationshipFieldXMLEnd
    = (new StringBuffer ("</relationship-field>")).append (lineSeparator).toString();
  private static final Object[] relationshipFieldXMLArguments
    = new Object [4];
  /**
   * Indexed directly by getMultiplicity(): 1 gives "one", 2 gives "many". Values outside 0 to 2
   * throw ArrayIndexOutOfBoundsException.
   */
  private static final String[] multiplicityTableXML
    = { null, "one", "many" };
  /**
   * Index 0 is "false" and 1 is "true". Callers map a boolean or a test to that index.
   */
  private static final String[] booleanTableXML
    = { "false", "true" };
  private static final String foreignKeyXMLStart
    = (new StringBuffer ("<foreign-key name=\"{0}\" foreign-key-table=\"{1}\" primary-key-table=\"{2}\">")).append (lineSeparator).toString();
  private static final String foreignKeyXMLEnd
    = (new StringBuffer ("</foreign-key>")).append (lineSeparator).toString();
  private static final Object[] foreignKeyXMLArguments
    = new Object [3];
  private static final String columnPairXML
    = (new StringBuffer ("<column-pair foreign-key-column=\"{0}\" primary-key-column=\"{1}\"/>").append (lineSeparator)).toString();
  private static final Object[] columnPairXMLArguments
    = new Object [2];
  private static final String referenceXMLStart
    = (new StringBuffer ("<reference>").append (lineSeparator)).toString();
  private static final String referenceXMLEnd
    = (new StringBuffer ("</reference>")).append (lineSeparator).toString();
  private static final String countXMLStart
    = (new StringBuffer ("<count>").append (lineSeparator)).toString();
  private static final String countXMLEnd
    = (new StringBuffer ("</count>")).append (lineSeparator).toString();
  private static final String serializedDataXMLStart
    = (new StringBuffer ("<serialized-data>").append (lineSeparator)).toString();
  private static final String serializedDataXMLEnd
    = (new StringBuffer ("</serialized-data>")).append (lineSeparator).toString();
  /**
   * There is no line separator here. The optional attributes are appended after it, and
   * jdbcTypeXMLEnd closes the tag.
   */
  private static final String jdbcTypeXMLStart
    = "<jdbc-type name=\"{0}\"";
  private static final String jdbcTypeLengthXML
    = " length=\"{0}\"";
  private static final String jdbcTypeDecimalsXML
    = " decimals=\"{0}\"";
  private static final String jdbcTypeIsNotNullXML
    = " is-not-null=\"{0}\"";
  private static final String jdbcTypeIsPrimaryKeyXML
    = " is-primary-key=\"{0}\"";
  private static final String jdbcTypeXMLEnd
    = (new StringBuffer ("/>").append (lineSeparator)).toString();
  private static final Object[] jdbcTypeXMLArguments
    = new Object [1];

  private OutputStreamWriter _out = null;
  private int _indent = 0;
  private java.io.IOException _ioException = null;
  private String _currentPackageName = null;

  /**
   * The caller owns the writer; this class never flushes or closes it.
   */
  public Renderer_0_3 (OutputStreamWriter outputStream) {
    _out = outputStream;
  }

  /**
   * IOException passes through unchanged. Any other exception becomes a RuntimeException carrying
   * only a fixed message.
   */
  public void render (MappingModel mappingModel)
    throws java.io.IOException {
    try {
      mappingModel.accept (this);
    } catch (java.io.IOException ioException) {
      throw ioException;
    } catch (Exception e) {
      throw new RuntimeException ("error in renderer");
    }
  }

  /**
   * Wraps one class in the model's start and end, so the output is still a complete document.
   */
  public void render (MappingClass mappingClass)
    throws java.io.IOException {
    MappingModel mappingModel = mappingClass.getDeclaringModel();
    try {
      visitMappingModelPre (mappingModel);
      mappingClass.accept (this);
      visitMappingModelPost (mappingModel);
    } catch (java.io.IOException ioException) {
      throw ioException;
    } catch (Exception e) {
      throw new RuntimeException ("error in renderer");
    }
  }

  public void visitMappingModelPre (MappingModel mappingModel)
    throws Exception {
    _indent = 0;
    _currentPackageName = null;
    write (xmlHeader);
    write (mapXMLStart);
  }

  public void visitMappingModelPost (MappingModel mappingModel)
    throws Exception {
    if (_currentPackageName != null) {
      write (packageXMLEnd);
      _indent--;
    }
    write (mapXMLEnd);
  }

  public void visitMappingClassPre (MappingClass mappingClass)
    throws Exception {
    // A package element opens only when the package name changes, so classes of one package must
    // be visited consecutively. Trace for classes A and B in p1, then C in p2: map at indent 0; p1
    // opens at 1; A at 2; B at 2; p1 closes and p2 opens at 1; C at 2; visitMappingModelPost
    // closes p2 at 1 and the map at 0.
    if (!mappingClass.getPackageName().equals (_currentPackageName)) {
      if (_currentPackageName != null) {
        write (packageXMLEnd);
      } else {
        // Only the first package raises the indent. Later switches reuse the same level.
        _indent++;
      }
      _currentPackageName = mappingClass.getPackageName();
      packageXMLArguments[0] = _currentPackageName;
      write (java.text.MessageFormat.format (packageXMLStart, packageXMLArguments));
    }
    _indent++;
    classXMLArguments[0] = mappingClass.getNonQualifiedName();
    write (java.text.MessageFormat.format (classXMLStart, classXMLArguments));
  }

  public void visitMappingClassPost (MappingClass mappingClass)
    throws Exception {
    write (classXMLEnd);
    _indent--;
  }

  public void visitMappingDiscriminatorPre (MappingDiscriminator mappingDiscriminator)
    throws Exception {
    _indent++;
    write (discriminatorXMLStart);
    render (mappingDiscriminator.getColumns());
  }

  public void visitMappingDiscriminatorPost (MappingDiscriminator mappingDiscriminator)
    throws Exception {
    write (discriminatorXMLEnd);
    _indent--;
  }

  public void visitMappingFieldPre (MappingField mappingField)
    throws Exception {
    // Fields with a relationship are written by visitMappingRelationshipPre instead.
    // visitMappingFieldPost tests the same condition, so open, close and indent stay balanced.
    if (mappingField.getMappingRelationship() == null) {
      _indent++;
      fieldXMLArguments[0] = mappingField.getName();
      if (mappingField.isVirtual()) {
        write (java.text.MessageFormat.format (virtualFieldXMLStart, fieldXMLArguments));
      } else {
        write (java.text.MessageFormat.format (fieldXMLStart, fieldXMLArguments));
      }
      render (mappingField.getColumns());
    }
  }

  public void visitMappingFieldPost (MappingField mappingField)
    throws Exception {
    if (mappingField.getMappingRelationship() == null) {
      write (fieldXMLEnd);
      _indent--;
    }
  }

  public void visitMappingRelationshipPre (MappingRelationship mappingRelationship)
    throws Exception {
    _indent++;
    relationshipFieldXMLArguments[0] = mappingRelationship.getDeclaringField().getName();
    relationshipFieldXMLArguments[1] = multiplicityTableXML[mappingRelationship.getMultiplicity()];
    // DOUBLEFOREIGNKEY is rendered as join-table="true"
    relationshipFieldXMLArguments[2] = booleanTableXML[(mappingRelationship.getKeyType() == MappingRelationship.DOUBLEFOREIGNKEY) ? 1 : 0];
    relationshipFieldXMLArguments[3] = booleanTableXML[mappingRelationship.getUpdate() ? 1 : 0];
    write (java.text.MessageFormat.format (relationshipFieldXMLStart, relationshipFieldXMLArguments));
    // The count column is optional and nests inside relationship-field, one level deeper.
    if (mappingRelationship.getCountColumn() != null) {
      _indent++;
      write (countXMLStart);
      render (mappingRelationship.getCountColumn());
      write (countXMLEnd);
      _indent--;
    }
  }

  public void visitMappingRelationshipPost (MappingRelationship mappingRelationship)
    throws Exception {
    write (relationshipFieldXMLEnd);
    _indent--;
  }

  public void visitMappingForeignKeyPre (MappingForeignKey mappingForeignKey)
    throws Exception {
    // The whole foreign key is written here, so the Post method has nothing to do.
    render (mappingForeignKey.getForeignKey());
  }

  public void visitMappingForeignKeyPost (MappingForeignKey mappingForeignKey)
    throws Exception {
  }

  public void visitMappingInterfaceKeyPre (MappingInterfaceKey mappingInterfaceKey)
    throws Exception {
    // Discriminator, reference and optional serialized-data are written as siblings in this one
    // call. The Post method has nothing to do.
    _indent++;
    write (discriminatorXMLStart);
    render (mappingInterfaceKey.getDiscriminatorColumn());
    write (discriminatorXMLEnd);
    write (referenceXMLStart);
    render (mappingInterfaceKey.getReferenceColumn());
    write (referenceXMLEnd);
    if (mappingInterfaceKey.getSerializedDataColumn() != null) {
      write (serializedDataXMLStart);
      render (mappingInterfaceKey.getSerializedDataColumn());
      write (serializedDataXMLEnd);
    }
    _indent--;
  }

  public void visitMappingInterfaceKeyPost (MappingInterfaceKey mappingInterfaceKey)
    throws Exception {
  }
    

  // some subroutines
  private void render (Column[] columns)
    throws java.io.IOException
  {
    for (int i = 0; i < columns.length; i++)
      render (columns[i]);
  }

  private void render (Column column)
    throws java.io.IOException
  {
    _indent++;
    columnXMLArguments[0] = column.getName();
    columnXMLArguments[1] = column.getTable().getName();
    write (java.text.MessageFormat.format (columnXMLStart, columnXMLArguments));
    render (
      column.getJdbcType(), column.getSize(), column.getDecimals(),
      !column.isNullable(), column.isPrimaryKey());
    write (columnXMLEnd);
    _indent--;
  }

  /**
   * Length is written only when greater than 0. Decimals are written only for DECIMAL or NUMERIC
   * and only with a length. Example: DECIMAL, length 10, decimals 2, not null, not key gives name,
   * length="10" decimals="2" is-not-null="true" is-primary-key="false".
   */
  private void render (int jdbcType, long length, int decimals,
                       boolean isNotNull, boolean isPrimaryKey)
    throws java.io.IOException
  {
    _indent++;
    try {
      jdbcTypeXMLArguments[0] = JDBCHelper.getJdbcTypeName (jdbcType);
    } catch (JDBCHelper.InvalidJdbcType e) {
        // An unknown type code aborts rendering with an unchecked exception.
        throw new JDOFatalInternalException ("JDBC type invalid", e);
      }
      StringBuffer s = new StringBuffer (java.text.MessageFormat.format (jdbcTypeXMLStart, jdbcTypeXMLArguments));
      if (length > 0) {
        // Converting to a String first stops MessageFormat from inserting grouping separators:
        // 10000 stays "10000".
        jdbcTypeXMLArguments[0] = new Long (length).toString();
        s.append (java.text.MessageFormat.format (jdbcTypeLengthXML, jdbcTypeXMLArguments));
        if ((jdbcType == Types.DECIMAL) || (jdbcType == Types.NUMERIC)) {
          jdbcTypeXMLArguments[0] = new Integer (decimals);
          s.append (java.text.MessageFormat.format (jdbcTypeDecimalsXML, jdbcTypeXMLArguments));
        }
      }
      // A Boolean formats as "true" or "false".
      jdbcTypeXMLArguments[0] = new Boolean(isNotNull);
      s.append (java.text.MessageFormat.format (jdbcTypeIsNotNullXML, jdbcTypeXMLArguments));
      jdbcTypeXMLArguments[0] = new Boolean(isPrimaryKey);
      s.append (java.text.MessageFormat.format (jdbcTypeIsPrimaryKeyXML, jdbcTypeXMLArguments));
      s.append (jdbcTypeXMLEnd);
      write (s.toString());
      _indent--;
  }

  private void render (Column fkColumn, Column pkColumn)
    throws java.io.IOException
  {
    _indent++;
    columnPairXMLArguments[0] = fkColumn.getName();
    columnPairXMLArguments[1] = pkColumn.getName();
    write (java.text.MessageFormat.format (columnPairXML, columnPairXMLArguments));
    _indent--;
  }

  private void render (ForeignKey foreignKey)
    throws java.io.IOException
  {
    _indent++;
    Column[] fkColumns = foreignKey.getForeignKeyColumns();
    Column[] pkColumns = foreignKey.getPrimaryKeyColumns();
    foreignKeyXMLArguments[0] = foreignKey.getName();
    foreignKeyXMLArguments[1] = foreignKey.getForeignKeyTable().getName();
    foreignKeyXMLArguments[2] = foreignKey.getPrimaryKeyTable().getName();
    write (java.text.MessageFormat.format (foreignKeyXMLStart, foreignKeyXMLArguments));
    // Columns are paired by index, so pkColumns must be at least as long as fkColumns.
    for (int i = 0; i < fkColumns.length; i++)
      render (fkColumns[i], pkColumns[i]);
    write (foreignKeyXMLEnd);
    _indent--;
  }

  // write to out stream -----------------------------------------------------

  private void write (String s)
    throws java.io.IOException
  {
    // produce indentation
    // Two spaces per indent level. Each written string holds a single line.
    for (int i = 0; i < _indent; i++) {
      _out.write (' ');
      _out.write (' ');
    }
    _out.write (s);
  }

}
