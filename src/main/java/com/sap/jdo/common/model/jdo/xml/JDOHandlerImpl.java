/*
 * Builds a JDOModel from descriptor events using a stack of the element currently being filled.
 * Each start method peeks its parent on the stack, creates the child through the parent's factory
 * method, applies the attributes, and pushes the child; the matching end method pops it. Calls
 * must therefore nest as jdo > package > class > field > collection/array/map, or the casts on
 * peek fail with ClassCastException. Model exceptions and unknown attributes become SAXExceptions,
 * which abort the parse. Each created class is also recorded for handledJDOClasses.
 */
package com.sap.jdo.common.model.jdo.xml;

import com.sap.jdo.model.jdo.JDOArray;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOCollection;
import com.sap.jdo.model.jdo.JDOElement;
import com.sap.jdo.model.jdo.JDOExtension;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDOIdentityType;
import com.sap.jdo.model.jdo.JDOMap;
import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;
import com.sap.jdo.model.jdo.JDOPackage;
import com.sap.jdo.model.jdo.NullValueTreatment;
import com.sap.jdo.model.jdo.PersistenceModifier;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class JDOHandlerImpl implements JDOHandler {
  /**
   * Target model. start_class creates classes on it directly, while start_package reaches the same
   * object through the stack entry pushed by start_jdo.
   */
  private final JDOModel model;
  /**
   * Raw stack of parent elements: the model at the bottom, then package, class, field,
   * collection/array/map. Entries are cast to the expected type on peek.
   */
  private final Stack context = new Stack();
  /**
   * A HashSet, so the same class object counts once. It keeps growing across every document this
   * handler instance processes.
   */
  private Collection handledJDOClasses = new HashSet();

  /**
   * Logging location for this class. The Class object is resolved once through loadClass and
   * cached in jdoHandlerImplClass.
   */
  private static final Location LOCATION = Location.getLocation(JDOHandlerImpl.jdoHandlerImplClass == null
      ? (JDOHandlerImpl.jdoHandlerImplClass =
          loadClass("com.sap.jdo.common.model.jdo.xml.JDOHandlerImpl"))
      : JDOHandlerImpl.jdoHandlerImplClass);

  /**
   * Captured once in the constructor, so later changes to the location's debug level don't affect
   * path tracing here. The per-attribute debugT calls are not gated by it.
   */
  private final boolean bePath;

  public JDOHandlerImpl(JDOModel aModel) {
    model = aModel;
    bePath = LOCATION.beDebug();
  }

  /**
   * Look for the &lt;jdo&gt; root node of the rep descriptor.
   * @param metaData the SAX organized data
   */
  public void start_jdo(Attributes metaData) {
    // Attributes of the root element are ignored.
    if (bePath) LOCATION.pathT("start_jdo");
    // Pushes the model so that start_package finds it on top of the stack.
    context.push(model);
  }

  public void end_jdo() {
    if (bePath) LOCATION.pathT("end_jdo");
    // Removes the model pushed by start_jdo, leaving the stack empty for a balanced document.
    context.pop();
  }

  /**
   * Look for the &lt;package&gt; node of the rep descriptor and create the java mapping object.
   * @param metaData the SAX organized data
   */
  public void start_package(Attributes metaData)  throws SAXException {
    if (bePath) LOCATION.pathT("start_package");
    JDOPackage jdoPackage = null;
    try {
      // Shadows the field. This is the entry start_jdo pushed, and the cast fails if package is
      // not directly inside jdo.
      JDOModel model = (JDOModel) context.peek();
      // Looks the attribute up by empty namespace URI and local name; the result is null when the
      // attribute is absent.
      String packageName = metaData.getValue("", "name");
      // A missing or empty name is reported through the same JDOModelException path as model
      // failures, so the catch below traces and wraps it.
      if (packageName == null || packageName.length() == 0) {
        throw new JDOModelException("Invalid empty package specification");
      }
      jdoPackage = model.createJDOPackage(packageName);
    } catch (JDOModelException ex) {
      // Traces the model failure at ERROR, then wraps it as the cause of a SAXException so the
      // parser stops.
      LOCATION.traceThrowableT(Severity.ERROR, "model exception in start_package", ex);
      SAXException se = new SAXException("model exception", ex);
      LOCATION.throwing(se);
      throw se;
    }
    // Pushed only after successful creation; a failure never leaves a partial package on the
    // stack.
    context.push(jdoPackage);
  }

  /**
   * Look for the &lt;/package&gt; end tag of the package node.
   */
  public void end_package() {
    if (bePath) LOCATION.pathT("end_package");
    context.pop();
  }

  /**
   * Look for the &lt;class&gt; node and create the java mapping object.
   * @param metaData the SAX organized data
   */
  public void start_class(Attributes metaData) throws SAXException {
    if (bePath) LOCATION.pathT("start_class");

    JDOClass jdoClass  = null;
    try {
      // The enclosing package supplies the name prefix; the cast fails if class is not directly
      // inside package.
      JDOPackage jdoPackage = (JDOPackage) context.peek();
      String packageName = jdoPackage.getName();
      String className = metaData.getValue("", "name");
      // Qualifies the class name, e.g. package "com.example" and class "Person" give
      // "com.example.Person".
      className = packageName + '.' + className;
      jdoClass = model.createJDOClass(className, false);
      // Walks every attribute, including name, so unknown keys are caught. The order of setters
      // follows the attribute order in the document.
      for (int i = 0; i < metaData.getLength(); i++) {
        String key = metaData.getLocalName(i);
        String value = metaData.getValue(i);
        // Logs every attribute regardless of bePath.
        LOCATION.debugT("  " + key + " = " + value);
        if ("name".equals(key)) {
          continue; // handled above
        } else if ("identity-type".equals(key)) {
          // Converts the text through the model's own lookup; a value it rejects surfaces as the
          // JDOModelException handled below.
          jdoClass.setIdentityType(JDOIdentityType.toJDOIdentityType(value));
        } else if ("objectid-class".equals(key)) {
          jdoClass.setObjectIdClassName(value);
        } else if ("requires-extent".equals(key)) {
          // Boolean(String) yields true only for "true" ignoring case; any other text, such as
          // "yes", gives false.
          jdoClass.setRequiresExtent(new Boolean(value));
        } else if ("persistence-capable-superclass".equals(key)) {
          if (jdoClass.getPersistenceCapableSuperclassName() == null) {
            // an already set superclass name is kept
            jdoClass.setPersistenceCapableSuperclassName(value);
          }
        } else {
          // Aborts the parse on an unrecognized attribute. This is not a JDOModelException, so it
          // bypasses the catch and is not traced at ERROR.
          SAXException se = new SAXException("unknown class attribute " + key + "=" + value);
          LOCATION.throwing(se);
          throw se;
        }
      }
    } catch (JDOModelException ex) {
      LOCATION.traceThrowableT(Severity.ERROR, "model exception in start_class", ex);
      SAXException se = new SAXException("model exception", ex);
      LOCATION.throwing(se);
      throw se;
    }
    // Recorded only after all attributes were applied, and before any of the class's fields are
    // parsed.
    handledJDOClasses.add(jdoClass);
    // Makes the class the parent for the fields that follow.
    context.push(jdoClass);
  }

  /**
   * Look for the &lt;/class&gt; end tag of the class node.
   */
  public void end_class() {
    if (bePath) LOCATION.pathT("end_class");
    context.pop();
  }

  /**
   * Look for the &lt;field&gt; node and create the java mapping object.
   * @param metaData the SAX organized data
   */
  public void start_field(Attributes metaData)  throws SAXException {
    if (bePath) LOCATION.pathT("start_field");
    JDOField jdoField = null;
    try {
      // The cast requires field to appear directly inside class.
      JDOClass jdoClass = (JDOClass) context.peek();
      String fieldName = metaData.getValue("", "name");
      // The field is created under the class before its attributes are read; name is then skipped
      // in the loop.
      jdoField = jdoClass.createJDOField(fieldName);
      for (int i = 0; i < metaData.getLength(); i++) {
        String key = metaData.getLocalName(i);
        String value = metaData.getValue(i);
        LOCATION.debugT("  " + key + " = " + value);
        if ("name".equals(key)) {
          continue; // handled above
        } else if ("persistence-modifier".equals(key)) {
          jdoField.setPersistenceModifier(PersistenceModifier.toPersistenceModifier(value));
        } else if ("primary-key".equals(key)) {
          // Same Boolean parsing as the class flags: only "true", ignoring case, sets it.
          jdoField.setPrimaryKey(new Boolean(value));
        } else if ("null-value".equals(key)) {
          jdoField.setNullValueTreatment(NullValueTreatment.toNullValueTreatment(value));
        } else if ("default-fetch-group".equals(key)) {
          jdoField.setDefaultFetchGroup(new Boolean(value));
        } else if ("embedded".equals(key)) {
          jdoField.setEmbedded(new Boolean(value));
        } else {
          // Unknown field attributes stop the parse the same way as unknown class attributes.
          SAXException se = new SAXException("unknown field attribute " + key + "=" + value);
          LOCATION.throwing(se);
          throw se;
        }
      }
    } catch (JDOModelException ex) {
      LOCATION.traceThrowableT(Severity.ERROR, "model exception in start_field", ex);
      SAXException se = new SAXException("model exception", ex);
      LOCATION.throwing(se);
      throw se;
    }
    // Pushed so that collection, array, map or extension children attach to this field.
    context.push(jdoField);
  }


  /**
   * Look for the &lt;/field&gt; end tag of the field node.
   */
  public void end_field() {
    if (bePath) LOCATION.pathT("end_field");
    context.pop();
  }

  /**
   * Look for the &lt;collection&gt; node and create the java mapping object.
   * @param metaData the SAX organized data
   */
  public void start_collection(Attributes metaData) throws SAXException {
    if (bePath) LOCATION.pathT("start_collection");
     JDOCollection jdoCollection = null;
    try {
      // A collection belongs to the field on top; no name is read because it is part of that
      // field.
      JDOField jdoField = (JDOField) context.peek();
      jdoCollection = jdoField.createJDOCollection();
      for (int i = 0; i < metaData.getLength(); i++) {
        String key = metaData.getLocalName(i);
        String value = metaData.getValue(i);
        LOCATION.debugT("  " + key + " = " + value);
        // Only element-type and embedded-element are accepted; any other key aborts the parse.
        if ("element-type".equals(key)) {
          jdoCollection.setElementTypeName(value);
        } else if ("embedded-element".equals(key)) {
          jdoCollection.setEmbeddedElement(new Boolean(value));
        } else {
          SAXException se = new SAXException("unknown collection attribute " + key + "=" + value);
          LOCATION.throwing(se);
          throw se;
        }
      }
    } catch (JDOModelException ex) {
      LOCATION.traceThrowableT(Severity.ERROR, "model exception in start_collection", ex);
      SAXException se = new SAXException("model exception", ex);
      LOCATION.throwing(se);
      throw se;
    }
    // Pushed so end_collection has a matching entry to pop and nested extensions attach here.
    context.push(jdoCollection);
  }


  /**
   * Look for the &lt;/collection&gt; end tag of the collection node.
   */
  public void end_collection() {
    if (bePath) LOCATION.pathT("end_collection");
    context.pop();
  }

  /**
   * Look for the &lt;array&gt; node and create the java mapping object.
   * @param metaData the SAX organized data
   */
  public void start_array(Attributes metaData) throws SAXException {
    if (bePath) LOCATION.pathT("start_array");
    JDOArray jdoArray  = null;
    try {
      JDOField jdoField = (JDOField) context.peek();
      jdoArray = jdoField.createJDOArray();
      for (int i = 0; i < metaData.getLength(); i++) {
        String key = metaData.getLocalName(i);
        String value = metaData.getValue(i);
        LOCATION.debugT("  " + key + " = " + value);
        // embedded-element is the only accepted array attribute.
        if ("embedded-element".equals(key)) {
          jdoArray.setEmbeddedElement(new Boolean(value));
        } else {
          SAXException se = new SAXException("unknown array attribute " + key + "=" + value);
          LOCATION.throwing(se);
          throw se;
        }
      }
    } catch (JDOModelException ex) {
      LOCATION.traceThrowableT(Severity.ERROR, "model exception in start_array", ex);
      SAXException se = new SAXException("model exception", ex);
      LOCATION.throwing(se);
      throw se;
    }
    // Pushed so end_array pops it and nested extensions attach to the array.
    context.push(jdoArray);
  }


  /**
   * Look for the &lt;/array&gt; end tag of the array node.
   */
  public void end_array() {
    if (bePath) LOCATION.pathT("end_array");
    context.pop();
  }

  /**
   * Look for the &lt;map&gt; node and create the java mapping object.
   * @param metaData the SAX organized data
   */
  public void start_map(Attributes metaData) throws SAXException {
    if (bePath) LOCATION.pathT("start_map");
    JDOMap jdoMap = null;
    try {
      JDOField jdoField = (JDOField) context.peek();
      jdoMap = jdoField.createJDOMap();
      for (int i = 0; i < metaData.getLength(); i++) {
        String key = metaData.getLocalName(i);
        String value = metaData.getValue(i);
        LOCATION.debugT("  " + key + " = " + value);
        // Key and value each have a type name and an embedded flag; anything else is rejected.
        if ("key-type".equals(key)) {
          jdoMap.setKeyTypeName(value);
        } else if ("embedded-key".equals(key)) {
          jdoMap.setEmbeddedKey(new Boolean(value));
        } else if ("value-type".equals(key)) {
          jdoMap.setValueTypeName(value);
        } else if ("embedded-value".equals(key)) {
          jdoMap.setEmbeddedValue(new Boolean(value));
        } else {
          SAXException se = new SAXException("unknown map attribute " + key + "=" + value);
          LOCATION.throwing(se);
          throw se;
        }
      }
    } catch (JDOModelException ex) {
      LOCATION.traceThrowableT(Severity.ERROR, "model exception in start_map", ex);
      SAXException se = new SAXException("model exception", ex);
      LOCATION.throwing(se);
      throw se;
    }
    // Pushed so end_map pops it and nested extensions attach to the map.
    context.push(jdoMap);
  }


  /**
   * Look for the &lt;/map&gt; end tag of the map node.
   */
  public void end_map() {
    if (bePath) LOCATION.pathT("end_map");
    context.pop();
  }

  /**
   * Look for the &lt;extension&gt; node and create the java mapping object.
   * @param metaData the SAX organized data
   */
  public void start_extension(Attributes metaData) throws SAXException {
    if (bePath) LOCATION.pathT("start_extension");
    JDOExtension jdoExtension = null;
    try {
      // Peeks the generic JDOElement type, so an extension attaches to whatever element is
      // currently on top, whether model, package, class, field, collection, array or map.
      JDOElement jdoElement = (JDOElement) context.peek();
      // The extension is never pushed, so end_extension must not pop; this keeps the stack
      // balanced.
      jdoExtension = jdoElement.createJDOExtension();
      for (int i = 0; i < metaData.getLength(); i++) {
        String key = metaData.getLocalName(i);
        String value = metaData.getValue(i);
        LOCATION.debugT("  " + key + " = " + value);
        if ("vendor-name".equals(key)) {
          jdoExtension.setVendorName(value);
        } else if ("key".equals(key)) {
          jdoExtension.setKey(value);
        } else if ("value".equals(key)) {
          jdoExtension.setValue(value);
        } else {
          SAXException se = new SAXException("unknown extension attribute " + key + "=" + value);
          LOCATION.throwing(se);
          throw se;
        }
      }
    } catch (JDOModelException ex) {
      LOCATION.traceThrowableT(Severity.ERROR, "model exception in start_extension", ex);
      SAXException se = new SAXException("model exception", ex);
      LOCATION.throwing(se);
      throw se;
    }
  }

  /**
   * Look for the &lt;/extension&gt; end tag of the extension node.
   */
  public void end_extension() {
    // Does not pop, matching start_extension, which pushes nothing; popping here would drop the
    // enclosing element.
    if (bePath) LOCATION.pathT("end_extension");
  }

  public Collection handledJDOClasses() {
    // Returns the set itself, so callers see classes added by later events.
    return handledJDOClasses;
  }

   /**
    * Cache filled on first use by the LOCATION initializer.
    */
   static Class jdoHandlerImplClass;
   /**
    * Resolves the class by name through the caller's loader.
    */
   static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Converts the checked exception into an Error, so static initializers can call this without
      // declaring it.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
