package com.sap.jdo.common.model.jdo.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Stack;

import javax.jdo.JDOFatalInternalException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A SAX content handler that forwards the JDO element names to a JDOHandler. Elements with other
 * names are still pushed and popped on the context stack, but they are not forwarded.
 */
public class JDOParser implements ContentHandler {

    private StringBuffer buffer;  // buffers the contiguous PCDATA
    private JDOHandler handler;   // forwards the events to this handler

    // maintains a stack of object arrays, for each element holds the qName
    // and a copy of its Attributes
    private Stack context;

    /**
     * The JDOHandler is simply wrapped.
     */
    public JDOParser(JDOHandler metaDataHandler) {
        handler = metaDataHandler;
        // The initial capacity is only a hint; the buffer grows as needed.
        buffer = new StringBuffer(111);
        context = new Stack();
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException {
        // Text gathered before this tag is cleared here.
        discardText(true);  // discard accumulated contiguous PCDATA, if any
        // The attributes are copied because SAX may reuse the Attributes object after this
        // callback returns.
        context.push(new Object[]{ qName, new AttributesImpl(atts) });
        // dispatch start tag
        if ("package".equals(localName)) handler.start_package(atts);
        else if ("jdo".equals(localName)) handler.start_jdo(atts);
        else if ("class".equals(localName)) handler.start_class(atts);
        else if ("map".equals(localName)) handler.start_map(atts);
        else if ("field".equals(localName)) handler.start_field(atts);
        else if ("collection".equals(localName)) handler.start_collection(atts);
        else if ("extension".equals(localName)) handler.start_extension(atts);
        else if ("array".equals(localName)) handler.start_array(atts);
    }

    public void endElement(String ns, String localName, String qName) throws SAXException {
        discardText(false); // discard accumulated contiguous PCDATA
        context.pop();
        // dispatch end tag
        if ("package".equals(localName)) handler.end_package();
        else if ("jdo".equals(localName)) handler.end_jdo();
        else if ("class".equals(localName)) handler.end_class();
        else if ("map".equals(localName)) handler.end_map();
        else if ("field".equals(localName)) handler.end_field();
        else if ("collection".equals(localName)) handler.end_collection();
        else if ("extension".equals(localName)) handler.end_extension();
        else if ("array".equals(localName)) handler.end_array();
    }

    /**
     * A parser may split one text run into several calls, so the pieces are joined until the next
     * tag.
     */
    public void characters(char[] ch, int start, int length) throws SAXException { // PCDATA
        buffer.append(ch, start, length); // append to buffer
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { // IgnorableWhitespace
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
    }


    /**
     * Discards the accumulated contiguous PCDATA.
     * Only if the accumulated buffer has non zero length if the
     * boolean is true.
     */
    private void discardText(boolean skipIfEmpty) throws SAXException {
        if (skipIfEmpty) {
            if (buffer.length()==0) return;
        }
        // The text is only discarded; nothing is forwarded.
        buffer.delete(0, buffer.length());
    }

    /**
     * Parse the given input source.
     */
    public void parse(InputSource metaDataStream) throws SAXException, ParserConfigurationException, IOException {
        parse(metaDataStream, this);
    }

    /**
     * Parse the document at the given URL.
     */
    public void parse(URL metaDataURL) throws SAXException, ParserConfigurationException, IOException {
        parse(new InputSource(metaDataURL.toExternalForm()), this);
    }

    /**
     * Parse the given input source, forwarding the events to the given handler.
     */
    public static void parse(InputSource metaDataStream, JDOHandler metaDataHandler) throws SAXException, ParserConfigurationException, IOException {
        parse(metaDataStream, new JDOParser(metaDataHandler));
    }

    /**
     * Parse the document at the given URL.
     */
    public static void parse(URL metaDataURL, JDOHandler metaDataHandler) throws SAXException, ParserConfigurationException, IOException {
        parse(new InputSource(metaDataURL.toExternalForm()), metaDataHandler);
    }

    /**
     * Parses the given input source with the given content handler.
     */
    private static void parse(InputSource metaDataStream, JDOParser contentHandler) throws SAXException, ParserConfigurationException, IOException {
        // use this class's loader as context classloader while parsing
        ClassLoader previousContextLoader = Thread.currentThread().getContextClassLoader();
        // The context class loader is switched to this class's loader while the parser is created
        // and runs. The finally block restores it, even when parsing fails.
        Thread.currentThread().setContextClassLoader((jdoParserClass == null ? (jdoParserClass = loadClass("com.sap.jdo.common.model.jdo.xml.JDOParser")) : jdoParserClass).getClassLoader());

        try {
            // Parse the input
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Validation runs against the DTD. The error handler rethrows, so an invalid document
            // aborts the parse.
            spf.setValidating(true);
            // Elements are dispatched by local name, which a parser that is not namespace-aware
            // may leave empty.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader parser = sp.getXMLReader();
            // External general entities are turned off. The DTD itself is still loaded, through
            // JDOEntityResolver.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setEntityResolver(new JDOEntityResolver());
            parser.setContentHandler(contentHandler);
            parser.setErrorHandler(contentHandler.getDefaultErrorHandler());
            parser.parse(metaDataStream);
        } finally {
            // reset the classloader
            Thread.currentThread().setContextClassLoader(previousContextLoader);
        }
    }

    private ErrorHandler getDefaultErrorHandler() {
        return new ErrorHandler() {
          public void error(SAXParseException exception) throws SAXException {
            // missing DOCTYPE
            if (context.isEmpty()) System.err.println("Missing DOCTYPE.");
            // rethrow so that the parser interrupts
            throw exception;
          }
          public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
          }
          // Warnings are dropped, and parsing continues.
          public void warning(SAXParseException exception) throws SAXException {
          }
        };
    }

    private static class JDOEntityResolver implements EntityResolver {
      public InputSource resolveEntity(String name, String systemId) throws SAXException, IOException {
        // Any system id ending in "jdo.dtd" is served from the classpath. For every other id, null
        // lets the parser resolve it the default way.
        if (systemId != null && systemId.endsWith("jdo.dtd")) {
          InputStream stream = getClass().getClassLoader().getResourceAsStream("javax/jdo/jdo.dtd");
          if (stream == null) {
            // This unchecked exception is not a SAXException, so it propagates out of parse
            // unwrapped.
            throw new JDOFatalInternalException("cannot find JDO DTD");
          }
          // The DTD is read with the platform default charset.
          return new InputSource(new InputStreamReader(stream));
        } else {
          return null;
        }
      }
    } // of class JDOEntityResolver
    static Class jdoParserClass;
    static Class loadClass(String className) {
        try {
          return Class.forName(className);
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
