/*
 * Builds a mapping model from the SAX element events of a version 0.3 XML mapping document, one
 * start_/end_ method pair per element kind. Nesting is tracked on a shared context stack: the
 * stack holds a package name, then a mapping class, then a field or relationship, and then
 * columns, foreign keys, interface keys or small marker objects. Each start method peeks at the
 * top to learn its parent, and most push their own object for their children to find. The matching
 * end methods pop it again, and end_class also runs the JDBC type supplier over the finished
 * class. In lookup mode, classes other than the requested one are skipped.
 */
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
 * Defines the internal event handler for processing JDO XML mappings
 * of document version 0.3.
 */

public class Handler_0_3 {

  /**
   * Target model; every mapping class built here is created through it.
   */
  private MappingModel model = null;
  /**
   * Parent chain of the element being parsed; it holds Strings, mapping objects and the nested
   * marker classes, so readers cast after peek.
   */
  private Stack context = null;

  // when set, only the mapping class with this name is created
  private String lookupClassName = null;
  /**
   * True only when the lookup constructor was used; then start_class compares each qualified class
   * name against lookupClassName.
   */
  boolean lookupSingleClass = false;
  /**
   * Set per class element by start_class; end_class reads it to know whether a MappingClass was
   * pushed and must be popped.
   */
  boolean ignoreClass = false;

  /**
   * Construct an event handler for given mapping model that creates
   * all mapping classes of the document.
   *
   */
  public Handler_0_3(MappingModel model)  {
    this.model = model;
    context = new Stack();
  }

  /**
   * Construct an event handler for given mapping model for looking up one
   * mapping class. Only the mapping class with the given name is created.
   *
   */
  public Handler_0_3(MappingModel model, String lookupClassName)  {
    this.model = model;
    context = new Stack();
    this.lookupSingleClass =  true;
    this.lookupClassName = lookupClassName;
  }


  /**
   * Accepts only the exact string "0.3"; any other value, including "0.30", fails the parse with a
   * SAXException naming the version.
   */
  public void start_map(Attributes meta) throws SAXException {
    String version = meta.getValue("","version");
    if (!version.equals("0.3")) {
      throw new SAXException("Illegal XML mapping metadata document version "
          + version + ". Supported versions: 0.3");
    }
  }

  public void end_map() throws SAXException {
  }

  /**
   * Pushes the trimmed package name so start_class can qualify class names with it; end_package
   * pops it.
   */
  public void start_package(Attributes meta) throws SAXException {
    try {
      String packageName = meta.getValue("", "name");
      if (packageName == null || packageName.trim().length() == 0) {
        throw new JDOModelException("Invalid empty package specification");
      }
      // The emptiness check above runs on the trimmed value.
      packageName = packageName.trim();
      context.push(packageName);
    }
    catch (JDOModelException ex) {
     throw new SAXException("model exception", ex);
    }
  }

  public void end_package() throws SAXException  {
    context.pop();
  }

  public void start_class(Attributes meta) throws SAXException  {
    try {
      // The enclosing package name is the top of the stack here, because no class is pushed until
      // this method has read it.
      String packageName = (String)context.peek();
      String className = meta.getValue("", "name");
      if (className == null || className.length() == 0) {
        throw new JDOModelException("Invalid empty class specification");
      }
      // Builds the qualified name, e.g. package "com.acme" and class "Order" give
      // "com.acme.Order"; this full name is what lookupClassName is compared against.
      if (packageName != null) {
        className = packageName + '.' + className;
      }

      // A skipped class pushes nothing, which keeps the stack balanced only because end_class
      // checks ignoreClass before popping.
      if (this.lookupSingleClass && !className.equals(lookupClassName)) {
        // ignore that class
        ignoreClass = true;
      } else {
        // class of interest
        this.ignoreClass = false;

        MappingClass mappingClass = model.createMappingClass(className);
        context.push(mappingClass);
      }

    }
    catch (JDOModelException ex) {
     throw new SAXException("model exception", ex);
    }
  }

  /**
   * Pops the class and hands it to MappingModelJDBCTypeSupplier, so that step runs once per
   * created class after all its nested elements are done.
   */
  public void end_class() throws SAXException  {
    if (!ignoreClass) {
        MappingClass mappingClass = (MappingClass) context.pop();
        MappingModelJDBCTypeSupplier.process(mappingClass);
    }
  }

  public void start_field(Attributes meta) throws SAXException  {
    MappingClass mappingClass =  (MappingClass)context.peek();
    String fieldName = null;
    // A missing virtual attribute means a regular field; the Boolean(String) constructor yields
    // true only for "true" in any letter case, so "yes" or "1" also give a regular field.
    Boolean virtual = new Boolean(false);
    for (int i=0; i<meta.getLength(); ++i) {
      String name = meta.getLocalName(i);
      String value = meta.getValue(i);
      if ("name".equals(name)) {
        fieldName = value;
      } else if ("virtual".equals(name)) {
        virtual = new Boolean(value);
      }
    }
    MappingField mappingField = null;
    if (!virtual.booleanValue()) {
        mappingField = mappingClass.createMappingField(fieldName);
    } else {
        mappingField = mappingClass.createMappingVirtualField(fieldName);
    }
    // The field is pushed so a nested column element can attach to it.
    context.push(mappingField);
  }

  public void end_field() {
    context.pop();
  }

  /**
   * The column owner is chosen by the type of the stack top: a class member gets a plain column,
   * and each marker type routes to the matching setter of its interface key or relationship. Any
   * other parent is reported as an internal parser error.
   */
  public void start_column(Attributes meta) throws SAXException {
    Object contextPeek = context.peek();
    String columnName = null;
    String tableName = null;
    Column column = null;
    for (int i=0; i<meta.getLength(); ++i) {
      String name = meta.getLocalName(i);
      String value = meta.getValue(i);
      if ("name".equals(name)) {
        columnName = value;
      } else if ("table".equals(name)) {
        tableName = value;
      }
    }
    if (contextPeek instanceof MappingClassMember) {
      // normal SQL column
      MappingClassMember mappingClassMember =  (MappingClassMember)contextPeek;
      column = mappingClassMember.addColumn(columnName, tableName);
    } else if (contextPeek instanceof MappingInterfaceDiscriminator) {
      // discriminator column of interface key
      MappingInterfaceDiscriminator mappingInterfaceDiscriminator =  (MappingInterfaceDiscriminator)contextPeek;
      column = mappingInterfaceDiscriminator.getDeclaringMappingInterfaceKey().setDiscriminatorColumn(columnName, tableName);
    } else if (contextPeek instanceof MappingInterfaceReference) {
      // reference column of interface key
      MappingInterfaceReference mappingInterfaceReference =  (MappingInterfaceReference)contextPeek;
      column = mappingInterfaceReference.getDeclaringMappingInterfaceKey().setReferenceColumn(columnName, tableName);
    } else if (contextPeek instanceof MappingCountColumn) {
      // count column of one to many relationship
      MappingCountColumn mappingCountColumn =  (MappingCountColumn)contextPeek;
      column = mappingCountColumn.getDeclaringMappingRelationship().setCountColumn(columnName, tableName);
    } else if (contextPeek instanceof MappingSerializedDataColumn) {
      MappingSerializedDataColumn mappingSerializedDataColumn =  (MappingSerializedDataColumn)contextPeek;
      column = mappingSerializedDataColumn.getDeclaringMappingInterfaceKey().setSerializedDataColumn(columnName, tableName);
    } else {
      throw new SAXException("ASSERTION: internal parser error");
    }
    // The returned Column is pushed so a nested jdbc-type element can configure it.
    context.push(column);
  }

  public void end_column() throws SAXException  {
    context.pop();
  }

  public void start_relationshipField(Attributes meta) throws SAXException  {
    MappingClass mappingClass =  (MappingClass)context.peek();
    String fieldName = null;
    // 1 = one, 2 = many
    int multiplicity = MappingRelationship.ONE;
    // Defaults: no join table, update enabled; an attribute overrides a default only through
    // Boolean parsing, so update="no" turns update off.
    Boolean join = new Boolean(false);
    Boolean update = new Boolean(true);
    for (int i=0; i<meta.getLength(); ++i) {
      String name = meta.getLocalName(i);
      String value = meta.getValue(i);
      if ("name".equals(name)) {
        fieldName = value;
      } else if ("multiplicity".equals(name)) {
        if ("one".equals(value)) {
          multiplicity = MappingRelationship.ONE;
        } else if ("many".equals(value)) {
          multiplicity = MappingRelationship.MANY;
        }
      } else if ("join-table".equals(name)) {
        join = new Boolean(value);
      } else if ("update".equals(name)) {
        update = new Boolean(value);
      }
    }
    MappingField mappingField = mappingClass.createMappingField(fieldName);
    MappingRelationship mappingRelationship = mappingField.createMappingRelationship(multiplicity, join.booleanValue(), update.booleanValue());
    // The relationship, not the field, is pushed; child elements (foreign key, discriminator,
    // count) all peek for a MappingRelationship.
    context.push(mappingRelationship);
  }

  /**
   * Pops in a loop because a discriminator nested in the relationship pushes an interface key and
   * a marker, while end_discriminator pops only the marker. The interface key left behind, e.g.
   * stack [pkg, class, rel, key], is discarded here together with the relationship.
   */
  public void end_relationshipField() throws SAXException {
    // pop context objects, until it gets "MappingRelationship" object
    while(!(context.pop() instanceof MappingRelationship))
      ;
  }

  public void start_foreignKey(Attributes meta) throws SAXException {
    MappingRelationship mappingRelationship =  (MappingRelationship)context.peek();
    String foreignKeyName = null;
    String pkTableName = null;
    String fkTableName = null;
    for (int i=0; i<meta.getLength(); ++i) {
      String name = meta.getLocalName(i);
      String value = meta.getValue(i);
      if ("name".equals(name)) {
        foreignKeyName = value;
      } else if ("primary-key-table".equals(name)) {
        pkTableName = value;
      } else if ("foreign-key-table".equals(name)) {
        fkTableName = value;
      }
    }
    // Pushed before setForeignKey so the nested column pairs can reach it by peeking.
    MappingForeignKey mappingForeignKey = mappingRelationship.createMappingForeignKey();
    context.push(mappingForeignKey);
    // Note the argument order: foreign-key table before primary-key table, the reverse of the
    // local variable declarations.
    mappingForeignKey.setForeignKey(foreignKeyName, fkTableName, pkTableName);
  }

  public void end_foreignKey() throws SAXException {
    context.pop();
  }

  /**
   * Pushes nothing, so end_columnPair has nothing to pop.
   */
  public void start_columnPair(Attributes meta) throws SAXException {
    MappingForeignKey mappingForeignKey = (MappingForeignKey)context.peek();
    mappingForeignKey.getDeclaringRelationship();
    String pkColumnName = null;
    String fkColumnName = null;
    for (int i=0; i<meta.getLength(); ++i) {
      String name = meta.getLocalName(i);
      String value = meta.getValue(i);
      if ("foreign-key-column".equals(name)) {
        fkColumnName = value;
      } else if ("primary-key-column".equals(name)) {
        pkColumnName = value;
      }
    }
    // Arguments are passed as (foreign-key column, primary-key column), e.g. fk "ORDER_ID", pk
    // "ID".
    mappingForeignKey.addColumnPair(fkColumnName, pkColumnName);
  }

  public void end_columnPair() throws SAXException {
  }

  /**
   * A class parent gets a plain discriminator. A relationship parent gets a new interface key plus
   * a discriminator marker on top of it. The marker lets start_column store the column as the
   * key's discriminator column, and the key stays on the stack for later reference and
   * serialized-data elements.
   */
  public void start_discriminator(Attributes meta) throws SAXException {
    Object contextPeek = context.peek();
    if (contextPeek instanceof MappingClass) {
      MappingClass mappingClass = (MappingClass)contextPeek;
      MappingDiscriminator mappingDiscriminator = mappingClass.createMappingDiscriminator();
      context.push(mappingDiscriminator);
    } else if (contextPeek instanceof MappingRelationship) {
      MappingRelationship mappingRelationship =  (MappingRelationship)contextPeek;
      MappingInterfaceKey mappingInterfaceKey = mappingRelationship.createMappingInterfaceKey();
      context.push(mappingInterfaceKey);
      MappingInterfaceDiscriminator mappingInterfaceDiscriminator = new MappingInterfaceDiscriminator(mappingInterfaceKey);
      context.push(mappingInterfaceDiscriminator);
    }
  }

  public void end_discriminator() throws SAXException {
    context.pop();
  }

  /**
   * Relies on the interface key left on the stack by a preceding relationship discriminator
   * element.
   */
  public void start_reference(Attributes meta) throws SAXException {
    MappingInterfaceKey mappingInterfaceKey = (MappingInterfaceKey)context.peek();
    // The marker tells start_column to store the next column as the key's reference column.
    MappingInterfaceReference mappingInterfaceReference = new MappingInterfaceReference(mappingInterfaceKey);
    context.push(mappingInterfaceReference);
  }

  public void end_reference() throws SAXException {
    context.pop();
  }

  /**
   * Wraps the relationship so start_column stores its column as the relationship's count column
   * rather than treating it as a member column.
   */
  public void start_count(Attributes meta) throws SAXException {
    MappingRelationship mappingRelationship = (MappingRelationship)context.peek();
    MappingCountColumn mappingCountColumn = new MappingCountColumn(mappingRelationship);
    context.push(mappingCountColumn);
  }

  public void end_count() throws SAXException {
    context.pop();
  }

  /**
   * Like start_reference, this peeks the interface key left by the discriminator element, and the
   * marker routes the nested column to setSerializedDataColumn.
   */
  public void start_serializedData(Attributes meta) throws SAXException {
    MappingInterfaceKey mik = (MappingInterfaceKey)context.peek();
    MappingSerializedDataColumn mappingSerializedDataColumn = new MappingSerializedDataColumn(mik);
    context.push(mappingSerializedDataColumn);
  }

  public void end_serializedData() throws SAXException {
    context.pop();
  }


  /**
   * The column pushed by start_column is the target. Missing attributes default to length 0,
   * decimals 0, nullable and not primary key. A non-numeric length or decimals makes the Long or
   * Integer constructor throw NumberFormatException.
   */
  public void start_jdbcType(Attributes meta) throws SAXException {
    Column column = (Column)context.peek();
    String jdbcTypeName = null;
    Long length = new Long(0);
    Integer decimals = new Integer(0);
    Boolean isNotNull = new Boolean(false);
    Boolean isPrimaryKey = new Boolean(false);
    for (int i=0; i<meta.getLength(); ++i) {
      String name = meta.getLocalName(i);
      String value = meta.getValue(i);
      if ("name".equals(name)) {
        jdbcTypeName = value;
      } else if ("length".equals(name)) {
        length = new Long(value);
      } else if ("decimals".equals(name)) {
        decimals = new Integer(value);
      } else if ("is-not-null".equals(name)) {
        isNotNull = new Boolean(value);
      } else if ("is-primary-key".equals(name)) {
        isPrimaryKey = new Boolean(value);
      }
    }
    // Only virtual columns take these settings; for any other column the attributes are read and
    // then ignored.
    if (column instanceof VirtualColumn) {
      VirtualColumn virtualColumn = (VirtualColumn)column;
      try {
          // An unknown type name raises InvalidJdbcType, and a known but unsupported one is
          // rejected just below; both fail the parse wrapped in JDOFatalUserException.
          int jdbcType = JDBCHelper.parseJdbcType(jdbcTypeName);
          if (!JDBCHelper.isSupportedJdbcType(jdbcType)) {
              throw new SAXException(new JDOFatalUserException("Unsupported JDBC Type " + jdbcTypeName));
          }
          virtualColumn.setJdbcType(jdbcType);
          virtualColumn.setSize(length);
          virtualColumn.setDecimals(decimals);
          // The document states not-null while the column stores nullability, so the flag is
          // inverted: is-not-null="true" gives setIsNullable(false).
          virtualColumn.setIsNullable(!isNotNull.booleanValue());
          virtualColumn.setIsPrimaryKey(isPrimaryKey);
      } catch (JDBCHelper.InvalidJdbcType ex) {
          throw new SAXException(new JDOFatalUserException("Invalid JDBC Type " + jdbcTypeName, ex));
      }
    }
  }

  public void end_jdbcType() throws SAXException {
  }

  /**
   * Stack marker whose only job is its type, which start_column uses to pick the key's
   * discriminator-column setter; it carries just the declaring key.
   */
  static class MappingInterfaceDiscriminator {
    private MappingInterfaceKey _mappingInterfaceKey = null;
    public MappingInterfaceDiscriminator(MappingInterfaceKey mappingInterfaceKey) {
      this._mappingInterfaceKey = mappingInterfaceKey;
    }
    public MappingInterfaceKey getDeclaringMappingInterfaceKey() {
      return _mappingInterfaceKey;
    }
  }

  /**
   * Stack marker that routes the nested column to the interface key's reference column.
   */
  static class MappingInterfaceReference {
    private MappingInterfaceKey _mappingInterfaceKey = null;
    public MappingInterfaceReference(MappingInterfaceKey mappingInterfaceKey) {
      this._mappingInterfaceKey = mappingInterfaceKey;
    }
    public MappingInterfaceKey getDeclaringMappingInterfaceKey() {
      return _mappingInterfaceKey;
    }
  }

  /**
   * Stack marker that routes the nested column to the relationship's count column.
   */
  static class MappingCountColumn {
    private MappingRelationship _mappingRelationship = null;
    public MappingCountColumn(MappingRelationship mappingRelationship) {
      this._mappingRelationship = mappingRelationship;
    }
    public MappingRelationship getDeclaringMappingRelationship() {
      return _mappingRelationship;
    }
  }

  /**
   * Stack marker that routes the nested column to the interface key's serialized-data column.
   */
  static class MappingSerializedDataColumn {
    private MappingInterfaceKey _mappingInterfaceKey = null;
    public MappingSerializedDataColumn(MappingInterfaceKey mappingInterfaceKey) {
      this._mappingInterfaceKey = mappingInterfaceKey;
    }
    public MappingInterfaceKey getDeclaringMappingInterfaceKey() {
      return _mappingInterfaceKey;
    }
  }
}
