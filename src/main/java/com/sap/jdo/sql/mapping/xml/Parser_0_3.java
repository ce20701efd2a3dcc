/*
 * Reads a mapping XML document with a validating, namespace-aware SAX parser and turns each
 * element's start and end into a call on a Handler_0_3. The static parse methods build a reader,
 * point its DTD lookup at a classpath resource, and register a fresh instance as content and error
 * handler. startElement and endElement pick the handler method by the element's local name. Apart
 * from map, package and class, events are forwarded only while the handler's ignoreClass flag is
 * false. Each instance keeps a stack of open elements and a buffer of character data that is
 * collected and then discarded.
 */
package com.sap.jdo.sql.mapping.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Stack;

import javax.jdo.JDOFatalInternalException;
import javax.xml.parsers.ParserConfigurationException;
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
 * The Parser_0_3 class parses a MAP file that conforms
 * to map_0_3.dtd, and invokes the corresponding method
 * on a Handler instance.
 */
public class Parser_0_3
implements ContentHandler
{
	// EXTERNAL FUNCTIONS ====================================================

	/**
	 * Parses a MAP document from <code>url</code>. For every
	 * XML element found in <code>url</code> the corresponding
	 * method in <code>handler</code> will be invoked.
	 * @param source The URL to be parsed
	 * @param handler The observer that is notified while parsing.
	 */
	public static void parse ( final URL source, final Handler_0_3 handler )
	throws SAXException, ParserConfigurationException, IOException
	{
		// The URL becomes a string system ID, so the parser opens the stream itself and can
		// resolve the DOCTYPE's relative DTD reference against that location.
		parse( new InputSource( source.toExternalForm() ), handler );
	}

	/**
	 * Parses a MAP document from <code>input</code>. For every
	 * XML element found in <code>input</code> the corresponding
	 * method in <code>handler</code> will be invoked.
	 * @param source The InputSource to be parsed
	 * @param handler The listener that is notified while parsing.
	 */
	public static void parse ( final InputSource source, final Handler_0_3 handler )
	throws SAXException, ParserConfigurationException, IOException
	{
		// A new recognizer per call gives each parse its own empty element stack and character
		// buffer.
		parse( source, new Parser_0_3( handler ) );
	}

	// INTERNAL MECHANISMS (parse and construct) =================

	private static void parse ( final InputSource input, final Parser_0_3 recognizer )
	throws SAXException, ParserConfigurationException, IOException
	{
		final ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
		// The Parser_0_3 class is looked up once and cached in parserClass. Its loader becomes the
		// context class loader while parsing, so SAXParserFactory.newInstance searches for its
		// implementation through that loader. The finally block puts back the caller's loader even
		// if parsing fails.
		Thread.currentThread().setContextClassLoader( ( Parser_0_3.parserClass == null ? (Parser_0_3.parserClass = Parser_0_3.loadClass( "com.sap.jdo.sql.mapping.xml.Parser_0_3" )) : Parser_0_3.parserClass ).getClassLoader() );

		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// Validation checks the document against the DTD. Validity errors reach the error
			// handler below, which rethrows them and so stops the parse.
			factory.setValidating( true );
			// Namespace awareness makes the parser fill in the local name, which is the name that
			// startElement and endElement compare against.
			factory.setNamespaceAware( true );
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			final XMLReader parser = factory.newSAXParser().getXMLReader();
			// Declared DTDs with a matching system ID are read from the classpath rather than from
			// the location named in the document.
			parser.setEntityResolver( new Parser_0_3.MapEntityResolver() );
			parser.setContentHandler( recognizer );
			parser.setErrorHandler( recognizer.getDefaultErrorHandler() );
			parser.parse( input );
		}
		finally {
			Thread.currentThread().setContextClassLoader( currentLoader );
		}
	}

	// NON-PUBLIC INSTANCE MEMBERS (independent of Handler flavor) =======================

	private StringBuffer buffer;
	private Handler_0_3 handler;
	private Stack<Object[]> context;
    /**
     * Static and set lazily on the first parse, then shared by every later parse in this JVM.
     */
    static Class parserClass;

	/**
	 * Creates a ContentHandler that forwards parse events.
	 * @param handler The observer that will be registered with this instance.
	 */
	public Parser_0_3 ( final Handler_0_3 handler )
	{
		this.handler = handler;
		// 111 is only the starting capacity. The buffer grows as characters arrive.
		this.buffer = new StringBuffer( 111 );
		this.context = new Stack<Object[]>();
	}

	// CONTENT HANDLER =======================================================

	/**
	 * see ContentHandler.
	 */
	public void setDocumentLocator ( final Locator locator )
	{
	}

	/**
	 * see ContentHandler.
	 */
	public void startDocument()
	throws SAXException
	{
	}

	/**
	 * see ContentHandler.
	 */
	public void endDocument()
	throws SAXException
	{
	}

	/**
	 * see ContentHandler.
	 */
	public void startElement ( final String ns, final String name, final String qname,
		final Attributes attrs )
	throws SAXException
	{
		dispatch( true );
		// Copied into an AttributesImpl because a SAX parser may reuse its Attributes object after
		// the callback returns.
		this.context.push( new Object[] { qname, new AttributesImpl( attrs ) } );
		// Elements are matched by local name, so an element with a namespace prefix still matches.
		// Any name not listed ends the parse with a SAXException.
		if("package" .equals( name )) {
			this.handler.start_package( attrs );
		}
		else if("map" .equals( name )) {
			this.handler.start_map( attrs );
		}
		else if("class" .equals( name )) {
			this.handler.start_class( attrs );
		}
		else if("field" .equals( name )) {
			// While the handler's ignoreClass flag is set, only map, package and class are
			// forwarded. All nested elements of a skipped class are dropped here and never reach
			// the handler.
			if( !this.handler.ignoreClass )
			{
				this.handler.start_field( attrs );
			}
		}
		else if("column" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.start_column( attrs );
			}
		}
		else if("relationship-field" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.start_relationshipField( attrs );
			}
		}
		else if("foreign-key" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.start_foreignKey( attrs );
			}
		}
		else if("column-pair" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.start_columnPair( attrs );
			}
		}
		else if("discriminator" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.start_discriminator( attrs );
			}
		}
		else if("reference" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.start_reference( attrs );
			}
		}
		else if("count" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.start_count( attrs );
			}
		}
		else if("serialized-data" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.start_serializedData( attrs );
			}
		}
		else if("jdbc-type" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.start_jdbcType( attrs );
			}
		}
		else {
			throw new SAXException( "element " + name + " unknown" );
		}
	}

	/**
	 * see ContentHandler.
	 */
	public void endElement ( final String ns, final String name, final String qname )
	throws SAXException
	{
		// Passing false makes dispatch always run and clear the buffer. It peeks before the pop,
		// so the ending element's entry is still on the stack.
		dispatch( false );
		this.context.pop();

		if("package" .equals( name )) {
			this.handler.end_package();
		}
		else if("map" .equals( name )) {
			this.handler.end_map();
		}
		else if("class" .equals( name )) {
			// end_class is forwarded even for ignored classes, so the handler itself decides what
			// to do at the end of a skipped class.
			this.handler.end_class();
		}
		else if("field" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.end_field();
			}
		}
		else if("column" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.end_column();
			}
		}
		else if("relationship-field" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.end_relationshipField();
			}
		}
		else if("foreign-key" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.end_foreignKey();
			}
		}
		else if("column-pair" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.end_columnPair();
			}
		}
		else if("discriminator" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.end_discriminator();
			}
		}
		else if("reference" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.end_reference();
			}
		}
		else if("count" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.end_count();
			}
		}
		else if("serialized-data" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.end_serializedData();
			}
		}
		else if("jdbc-type" .equals( name )) {
			if( !this.handler.ignoreClass )
			{
				this.handler.end_jdbcType();
			}
		}
		else {
			throw new SAXException( "element " + name + " unknown" );
		}
	}

	/**
	 * see ContentHandler.
	 */
	public void characters ( final char[] chars, final int start, final int len )
	throws SAXException
	{
		// Text is only collected here. It stays in the buffer until the next start or end tag,
		// when dispatch clears it.
		this.buffer.append( chars, start, len );
	}

	/**
	 * see ContentHandler.
	 */
	public void ignorableWhitespace ( final char[] chars, final int start, final int len )
	throws SAXException
	{
	}

	/**
	 * see ContentHandler.
	 */
	public void processingInstruction ( final String target, final String data )
	throws SAXException
	{
	}

	/**
	 * see ContentHandler.
	 */
	public void startPrefixMapping ( final String prefix, final String uri )
	throws SAXException
	{
	}

	/**
	 * see ContentHandler.
	 */
	public void endPrefixMapping ( final String prefix )
	throws SAXException
	{
	}

	/**
	 * see ContentHandler.
	 */
	public void skippedEntity ( final String name )
	throws SAXException
	{
	}

	/**
	 * dispatch clears the collected text at each tag boundary. With fireOnlyIfMixed true and an
	 * empty buffer it returns before peeking, so an empty stack is never read. For example, in
	 * "<class>\n<field", the newline is buffered, and the start of field peeks at class's entry
	 * and then empties the buffer.
	 */
	private void dispatch ( final boolean fireOnlyIfMixed )
	throws SAXException
	{
		if( fireOnlyIfMixed && this.buffer.length() == 0 )
		{
			return;
		}

		final Object[] ctx = this.context.peek();
		final String here = (String)ctx[0];
		final Attributes attrs = (Attributes)ctx[1];

		// discard the collected character data
		this.buffer.delete( 0, this.buffer.length() );
	}

	// INTERNAL MECHANISMS =========================================================

	public void parse ( InputSource input )
	throws SAXException, ParserConfigurationException, IOException
	{
		// Reuses this instance, so its stack and buffer carry over from any earlier parse call.
		parse( input, this );
	}

	public void parse ( URL url )
	throws SAXException, ParserConfigurationException, IOException
	{
		parse( new InputSource( url.toExternalForm() ), this );
	}

	private ErrorHandler getDefaultErrorHandler()
	{
		// Errors and fatal errors are rethrown, which aborts the parse. Warnings are ignored.
		return new ErrorHandler()
			{
				public void error ( final SAXParseException ex )
				throws SAXException
				{
					throw ex;
				}

                public void fatalError ( final SAXParseException ex )
				throws SAXException
				{
					throw ex;
				}

                public void warning ( final SAXParseException ex )
				throws SAXException
				{
				}
			};
	}

	/**
	 * A ClassNotFoundException is rethrown as a NoClassDefFoundError carrying the same message.
	 */
	static Class loadClass ( final String clazz )
	{
		try {
			return Class.forName( clazz );
		}
		catch( ClassNotFoundException ex )
		{
			throw new NoClassDefFoundError( ex.getMessage() );
		}
	}

	/**
	 * Replaces ".../map_0_3.dtd" by ".../com/sap/jdo/sql/map_0_3.dtd".
	 */
	private static class MapEntityResolver
	implements EntityResolver
	{

		public InputSource resolveEntity ( final String publicId, final String systemId )
		throws SAXException, IOException
		{
			// Returning null for any other system ID, or for a missing one, lets the parser
			// resolve that entity itself.
			if( ( systemId == null )
				|| !( systemId.endsWith( "map.dtd" ) || systemId.endsWith( "map_0_3.dtd" ) ) )
			{
				return null;
			}
			// map_0_3.dtd on the classpath is tried first, then map.dtd. If neither is found, a
			// JDOFatalInternalException ends the parse.
			InputStream stream = this.getClass().getClassLoader().getResourceAsStream( "com/sap/jdo/sql/map_0_3.dtd" );
			if( stream == null )
			{
				stream = this.getClass().getClassLoader().getResourceAsStream( "com/sap/jdo/sql/map.dtd" );

				if( stream == null )
				{
					throw new JDOFatalInternalException( "cannot find MAP DTD" );
				}
			}
			// InputStreamReader decodes the DTD with the platform default charset.
			return new InputSource( new InputStreamReader( stream ) );
		}
	}
}
