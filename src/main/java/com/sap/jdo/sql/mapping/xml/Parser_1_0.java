package com.sap.jdo.sql.mapping.xml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Stack;

import javax.jdo.JDOFatalInternalException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX content handler that routes map XML elements to a Handler_1_0. "package", "map" and "class"
 * always reach the handler. Every element nested inside them is passed on only while
 * handler.ignoreClass is false, so the handler can skip a whole class from its start_class call.
 * Any other element name aborts the parse.
 */
public class Parser_1_0
  implements ContentHandler
{


  /**
   * This constructs custom parser, sets a handler and initializes means
   * to gather textual content of any element.
   * The custom parser is used by setting this Parser_1_0
   * as content handler in the XMLReader and then parsing a given XML file
   * via XMLReader.parse().
   */
  public Parser_1_0 (Handler_1_0 handlerImpl)
  {
    // The handler receives every callback; this parser holds no mapping state of its own.
    this.handler = handlerImpl;
    this.buffer = new StringBuffer (111);
    this.context = new Stack();
  }


  /**
  * Nothing to be done.
  */
  public void setDocumentLocator (Locator locator)
  {
  }

  /**
  * Nothing to be done.
  */
  public void startDocument() throws SAXException
  {
  }

  /**
  * Nothing to be done.
  */
  public void endDocument() throws SAXException
  {
  }

  public void startElement (String namespaceURI, String localName,
                            String qName, Attributes atts)
  throws SAXException
  {
    // Runs before the push, so any text gathered so far is cleared while the enclosing element is
    // still on top of the stack.
    dispatch (true);
    // Each entry holds the qName and a copy of the attributes. SAX parsers may reuse the
    // Attributes object after startElement returns. The entry is popped in endElement, so the
    // stack depth always matches the element nesting.
    context.push (new Object[] {qName, new AttributesImpl (atts)});
    // Matching uses localName, which the namespace-aware factory in parse fills in.
    if ("package".equals (localName)) {
      this.handler.start_package (atts);
    } else if ("map".equals (localName)) {
      this.handler.start_map (atts);
    } else if ("class".equals (localName)) {
      this.handler.start_class (atts);
    } else if ("field".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.start_field (atts);
    } else if ("column".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.start_column (atts);
    } else if ("relationship-field".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.start_relationshipField (atts);
    } else if ("foreign-key".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.start_foreignKey (atts);
    } else if ("column-pair".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.start_columnPair (atts);
    } else if ("discriminator".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.start_discriminator (atts);
    } else if ("reference".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.start_reference (atts);
    } else if ("count".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.start_count (atts);
    } else if ("serialized-data".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.start_serializedData (atts);
    } else if ("jdbc-type".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.start_jdbcType (atts);
    } else {
      // Unknown names throw, which ends the parse at the first unexpected element.
      throw new SAXException (
        new StringBuffer()
          .append ("element ")
          .append (localName)
          .append (" unknown")
          .toString());
    }
  }

  public void endElement (String namespaceURI, String localName,
                          String qName)
  throws SAXException
  {
    // Must run before the pop: dispatch peeks at the stack, and on the root's end tag the pop
    // would leave it empty.
    dispatch (false);
    this.context.pop();
    if ("package".equals (localName)) {
      this.handler.end_package();
    } else if ("map".equals (localName)) {
      this.handler.end_map();
    } else if ("class".equals (localName)) {
      this.handler.end_class();
    } else if ("field".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.end_field();
    } else if ("column".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.end_column();
    } else if ("relationship-field".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.end_relationshipField();
    } else if ("foreign-key".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.end_foreignKey();
    } else if ("column-pair".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.end_columnPair();
    } else if ("discriminator".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.end_discriminator();
    } else if ("reference".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.end_reference();
    } else if ("count".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.end_count();
    } else if ("serialized-data".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.end_serializedData();
    } else if ("jdbc-type".equals (localName)) {
        if (!this.handler.ignoreClass)
            this.handler.end_jdbcType();
    } else {
      throw new SAXException (
        new StringBuffer()
          .append ("element ")
          .append (localName)
          .append (" unknown")
          .toString());
    }
  }

  public void characters (char [] ch,
                          int start,
                          int length)
  throws SAXException
  {
    // Text can arrive in several chunks per element. It accumulates here until the next start or
    // end tag clears it.
    this.buffer.append (ch, start, length);
  }

  public void ignorableWhitespace (char [] ch,
                                   int start,
                                   int length)
  throws SAXException
  {
  }

  public void processingInstruction (String target,
                                     String data)
  throws SAXException
  {
  }

  public void startPrefixMapping (String prefix,
                                  String uri)
  throws SAXException
  {
  }

  public void endPrefixMapping (String prefix)
  throws SAXException
  {
  }

  public void skippedEntity (String name)
  throws SAXException
  {
  }

  private void dispatch (boolean start)
  throws SAXException
  {
    // At a start tag with no pending text there is nothing to clear. At an end tag the stack is
    // never empty, because the matching start pushed an entry.
    if (start && (this.buffer.length() == 0))
      return;
    {
      Object[] ctx = (Object[])this.context.peek();
      String here = (String)ctx[0];
      Attributes attrs = (Attributes)ctx[1];
    }
    // Clears the buffer so text from one element never carries into the next.
    this.buffer.delete (0, this.buffer.length());
  }

  public void parse(InputSource inputSource)
    throws SAXException, ParserConfigurationException, IOException
  {
    parse(inputSource, this);
  }

  public void parse(java.net.URL url)
    throws SAXException, ParserConfigurationException, IOException
  {
    // The URL's external form becomes the system id, and the parser opens it itself.
    parse(new InputSource(url.toExternalForm()), this);
  }

  public static void parse(InputSource inputSource, Handler_1_0 handler)
    throws SAXException, ParserConfigurationException, IOException
  {
    parse(inputSource, new Parser_1_0(handler));
  }

  public static void parse(java.net.URL url, Handler_1_0 handler)
    throws SAXException, ParserConfigurationException, IOException
  {
    parse(new InputSource(url.toExternalForm()), handler);
  }

  /**
  * Parses with this class's class loader set as the thread's context
  * class loader; the previous context class loader is restored afterwards.
  **/
  private static void parse (InputSource inputSource,
                             Parser_1_0 recognizer)
    throws SAXException, ParserConfigurationException, IOException
  {
    ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
    // The class is looked up once and kept in parserClassCache for later calls.
    Thread.currentThread().setContextClassLoader (
                    (parserClassCache == null ? parserClassCache = classForName ("com.sap.jdo.sql.mapping.xml.Parser_1_0")
                    : parserClassCache).getClassLoader());
    try {
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      // Validation against the map DTD is on. MapEntityResolver supplies that DTD from the
      // classpath.
      parserFactory.setValidating (true);
      parserFactory.setNamespaceAware (true);
      // External general entities are not loaded. The DTD itself is still fetched through the
      // entity resolver.
      parserFactory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
      SAXParser parser
        = parserFactory.newSAXParser();
      XMLReader r = parser.getXMLReader();
      r.setEntityResolver (new MapEntityResolver());
      r.setContentHandler (recognizer);
      // Errors and fatal errors are rethrown, so a document that fails validation aborts the
      // parse. Warnings are ignored.
      r.setErrorHandler (recognizer.getDefaultErrorHandler());
      r.parse (inputSource);
    } finally {
      // Restored even when parsing throws.
      Thread.currentThread().setContextClassLoader (oldClassLoader);
    }
  }

  private org.xml.sax.ErrorHandler getDefaultErrorHandler()
  {
    return new ErrorHandler()
    {
      public void error (SAXParseException exception)
        throws SAXException
      {
        throw exception;
      }
      public void fatalError (SAXParseException exception)
        throws SAXException
      {
        throw exception;
      }
      public void warning (SAXParseException exception)
        throws SAXException
      {
      }
    };
  }

  private static class MapEntityResolver
    implements org.xml.sax.EntityResolver
  {

    public InputSource resolveEntity (String publicId, String systemId)
      throws SAXException, IOException
    {
      // Matches by suffix, so any path or URL ending in either DTD name resolves to the bundled
      // copy. Any other id returns null, and the parser falls back to its default resolution.
      if ((systemId != null)
          && (systemId.endsWith ("map.dtd")
              || systemId.endsWith ("map_1_0.dtd"))
      ) {
        // Tries map_1_0.dtd first, then map.dtd. If neither resource exists, an unchecked
        // JDOFatalInternalException is thrown.
        java.io.InputStream in =
          this.getClass().getClassLoader().getResourceAsStream ("com/sap/jdo/sql/map_1_0.dtd");
        if (in == null) {
          in = this.getClass().getClassLoader().getResourceAsStream ("com/sap/jdo/sql/map.dtd");
          if (in == null) {
            throw new JDOFatalInternalException ("cannot find MAP DTD");
          }
        }
        // The reader decodes with the platform default charset.
        return new InputSource (new InputStreamReader (in));
      } else {
        return null;
      }
    }

  }

  private StringBuffer buffer;
  private Handler_1_0 handler;
  private Stack context;

  static Class parserClassCache;

  static Class classForName (String className) {
    try {
      return Class.forName (className);
    }
    catch (ClassNotFoundException ex) {
      // The checked exception becomes an Error, so callers need not declare it.
      throw new NoClassDefFoundError (ex.getMessage());
    }
  }

}
