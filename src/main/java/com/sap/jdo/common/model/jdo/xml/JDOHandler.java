/*
 * Contract for turning JDO descriptor elements into model objects. Each element kind has a start
 * method that receives the element's SAX attributes and an end method; JDOParser calls them in
 * document nesting order. handledJDOClasses reports the classes built along the way.
 */
package com.sap.jdo.common.model.jdo.xml;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface JDOHandler {
  void start_jdo(Attributes aMetaData) throws SAXException;

  void end_jdo() throws SAXException;

  void start_package(Attributes aMetaData) throws SAXException;

  void end_package() throws SAXException;

  void start_class(Attributes aMetaData) throws SAXException;

  void end_class() throws SAXException;

  void start_field(Attributes aMetaData) throws SAXException;

  void end_field() throws SAXException;

  void start_collection(Attributes aMetaData) throws SAXException;

  void end_collection() throws SAXException;

  void start_array(Attributes aMetaData) throws SAXException;

  void end_array() throws SAXException;

  void start_map(Attributes aMetaData) throws SAXException;

  void end_map() throws SAXException;

  void start_extension(Attributes aMetaData) throws SAXException;

  void end_extension() throws SAXException;

  /**
   * Returns the classes created while the handler received events.
   */
  Collection handledJDOClasses();
}
