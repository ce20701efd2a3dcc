/*
 * Turns the separate strings of a query (imports, parameter and variable declarations, ordering
 * and filter) into trees of the query node classes. A caller first passes an ErrorMsg to init and
 * then calls one of parseImports, parseParameters, parseVariables, parseOrdering or parseFilter,
 * each of which sets its own error context and requires the whole string to be consumed. The rules
 * call each other top-down over one shared token stream. Expressions descend through one rule per
 * precedence level down to primaries, literals, dotted member access and calls. Casts are settled
 * by a trial parse that is rewound afterwards. After a syntax error is reported, the failing rule
 * skips to its resync set and hands back a null tree.
 */
package com.sap.jdo.common.query.jdoqlc;

import antlr.ASTPair;
import antlr.BaseAST;
import antlr.CommonAST;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import com.sap.jdo.query.JDOQueryException;

import javax.jdo.I18NHelper;

/**
 * Recursive-descent parser for the query strings: imports, parameter and variable declarations,
 * ordering and filter each have their own entry rule. Every rule leaves its tree in returnAST for
 * the caller to pick up. While inputState.guessing is above zero the parser is only trying out an
 * alternative. In that mode the tree is not built and errors are rethrown instead of reported.
 */
public class JDOQLParser extends LLkParser implements JDOQLTokenTypes {

  // -- errors protocol handling:
  protected ErrorMsg errorMsg;

  /**
   * Looks up message texts by key in the query Bundle. Here it supplies the "EXC_UnexpectedToken"
   * text that names a rejected operator in invalidExpression and unaryExpression. It is static, so
   * all parser instances share one helper.
   */
  protected static final I18NHelper msg = I18NHelper.getInstance("com.sap.jdo.common.query.Bundle");

  /**
   * Must be called before any parse method. The entry rules set the error context, and all
   * reported errors go through errorMsg, without a null check.
   */
  public void init(ErrorMsg errorMsg) {
    // Overwrites any earlier reporter, so one parser object can be pointed at a new ErrorMsg
    // before another parse. With null here, the first setContext call in an entry rule would throw
    // a NullPointerException.
    this.errorMsg = errorMsg;
  }

  public void reportError(RecognitionException ex) {
    // Overrides the library hook that every rule's catch block reaches on a real parse. The
    // exception and the current reporter go to the lexer's static handler, so parser and lexer
    // recognition errors pass through one conversion into messages.
    JDOQLLexer.handleANTLRException(ex, errorMsg);
  }

  public void reportError(String s) {
    // No position is known here, so the message is filed at line 0, column 0.
    errorMsg.error(0, 0, s);
  }

  /**
   * Used for messages that carry their own position; line and column are passed straight through
   * to errorMsg.
   */
  public void reportError(int line, int column, String s) {
    errorMsg.error(line, column, s);
  }

  public void reportWarning(String s) {
    // Warnings are not collected: any warning aborts the parse with a JDOQueryException.
    throw new JDOQueryException(s);
  }

// ############ parser grammar ############
protected JDOQLParser(TokenBuffer tokenBuf, int k) {
  // k is how many tokens LA and LT can look ahead; every public constructor fixes it at two.
  super(tokenBuf,k);
  // The names are used when error messages print the expected or found token.
  tokenNames = _tokenNames;
}

/**
 * Two tokens of lookahead. Several loops test LA(2) to tell a separator from a trailing
 * terminator.
 */
public JDOQLParser(TokenBuffer tokenBuf) {
  this(tokenBuf,2);
}

/**
 * Same as the buffer constructor, except that the library wraps the lexer in a token buffer of
 * depth k itself.
 */
protected JDOQLParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

/**
 * The usual way to build the parser directly on a lexer, with the two-token lookahead the list
 * loops and the cast test need.
 */
public JDOQLParser(TokenStream lexer) {
  this(lexer,2);
}

public JDOQLParser(ParserSharedInputState state) {
  // Reads tokens through the given shared state, so the token position and the guessing depth are
  // the ones held in that state object.
  super(state,2);
  tokenNames = _tokenNames;
}

	/**
	 * Entry rule for the import string: zero or more import declarations separated by ";", an
	 * optional final ";", then end of input. For "import a.b; import c.*" the result is the IMPORT
	 * node for a.b, with the IMPORT_ON_DEMAND node for c as its next sibling. That chaining
	 * happens because the first child added under an empty ASTPair becomes its root and later ones
	 * are linked after it.
	 */
	public final void parseImports() throws RecognitionException, TokenStreamException {
		returnAST = null;
		// Holds the root and the last child of the tree this rule builds; the astFactory add and
		// make-root calls keep it up to date.
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST parseImports_AST = null;
		
		  // The context names the API call whose string is being parsed, so error messages can
		  // point at it.
		  errorMsg.setContext("declareImports");
		
		try {      // for error handling
			{
			// The first token picks the branch. EOF or ";" means no declaration at all, so "" and
			// ";" both pass with a null tree, while "import" starts the list. Any other first
			// token, such as an identifier, is a syntax error.
			switch ( LA(1)) {
			case EOF:
			case SEMI:
			{
				break;
			}
			case IMPORT:
			{
				declareImport();
				if ( inputState.guessing==0 ) {
					// Appends the declaration's tree. While guessing no trees are built, so
					// nothing is added.
					astFactory.addASTChild(currentAST, returnAST);
				}
				{
				_loop4:
				do {
					// The second-token test keeps a trailing ";" from being read as a separator.
					// "import a; import b;" loops once, and the last ";" is matched by the
					// optional terminator below.
					if ((LA(1)==SEMI) && (LA(2)==IMPORT)) {
						com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp3_AST = null;
						tmp3_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
						// The separator is consumed without being added, so the result holds only
						// declaration nodes.
						match(SEMI);
						declareImport();
						if ( inputState.guessing==0 ) {
							astFactory.addASTChild(currentAST, returnAST);
						}
					}
					else {
						break _loop4;
					}
					
				} while (true);
				}
				break;
			}
			default:
			{
				// Thrown into this rule's own catch block below, where it is reported and the
				// parser resynchronises.
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			// At most one trailing separator is accepted, and then the string must end; anything
			// after it is a syntax error. Empty input passes and yields a null tree.
			switch ( LA(1)) {
			case EOF:
			{
				break;
			}
			case SEMI:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp4_AST = null;
				tmp4_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
				match(SEMI);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp5_AST = null;
			tmp5_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
			// Matching EOF after the optional ";" is what rejects trailing input. In "import a; ;"
			// the first ";" is taken as the terminator, because the token after it is not
			// "import", and the second one fails this match.
			match(Token.EOF_TYPE);
			parseImports_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			// On a real parse the error is reported and the parser resynchronises. consume()
			// always skips the offending token first, so recovery makes progress even when that
			// token is already in the resync set. consumeUntil then skips ahead to a token in this
			// rule's set. While guessing, the error is rethrown so the enclosing predicate can
			// fail.
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_0);
			} else {
			  throw ex;
			}
		}
		// Set on every exit that is not a rethrow. After a reported error parseImports_AST is
		// still null, so the caller never gets a partial tree.
		returnAST = parseImports_AST;
	}
	 
	/**
	 * Parses "import" followed by a dotted name, with or without a trailing ".*", into one IMPORT
	 * or IMPORT_ON_DEMAND node. parseImports calls it for the first declaration and after each
	 * separator.
	 */
	public final void declareImport() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST declareImport_AST = null;
		Token  i = null;
		com.sap.jdo.common.query.tree.Node i_AST = null;
		com.sap.jdo.common.query.jdoqlc.JDOQLAST q_AST = null;
		
		try {      // for error handling
			// The import token is kept in i so that its node, built directly as a tree Node, can
			// be made the root and later retyped.
			i = LT(1);
			if ( inputState.guessing==0 ) {
				i_AST = new com.sap.jdo.common.query.tree.Node(i);
				astFactory.makeASTRoot(currentAST, i_AST);
			}
			match(IMPORT);
			qualifiedNameStar();
			if ( inputState.guessing==0 ) {
				// The name tree is kept in q_AST so that its root type can be tested just below.
				q_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)returnAST;
				astFactory.addASTChild(currentAST, returnAST);
			}
			if ( inputState.guessing==0 ) {
			      // For "a.b.*", qualifiedNameStar returns STAR(DOT(a,b)). The IMPORT node is
			      // retyped to IMPORT_ON_DEMAND and takes the name directly as its child, dropping
			      // the STAR node, which gives IMPORT_ON_DEMAND(DOT(a,b)). "a.*" likewise gives
			      // IMPORT_ON_DEMAND(a). A single-type import stays IMPORT with the name as its
			      // child.
			      if (((CommonAST)q_AST).getType() == STAR) {
			      ((CommonAST)i_AST).setType(IMPORT_ON_DEMAND);
			      i_AST.setFirstChild(((BaseAST)q_AST).getFirstChild());
			  }
			}
			declareImport_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				// Resyncs on the same set as qualifiedNameStar and declareVariable.
				consumeUntil(_tokenSet_1);
			} else {
			  throw ex;
			}
		}
		returnAST = declareImport_AST;
	}
	
	/**
	 * Reads an identifier, then any number of ".ident" steps, then optionally ".*". Only EOF or
	 * ";" may end a name that has no star, so "import a.b c" fails here at "c".
	 */
	public final void qualifiedNameStar() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST qualifiedNameStar_AST = null;
		
		try {      // for error handling
			{
			com.sap.jdo.common.query.tree.IdentifierExpr tmp6_AST = null;
			if ( inputState.guessing==0 ) {
				// Each name part becomes an IdentifierExpr built on its own token, so the part's
				// text travels with the node.
				tmp6_AST = new com.sap.jdo.common.query.tree.IdentifierExpr(LT(1));
				astFactory.addASTChild(currentAST, tmp6_AST);
			}
			match(IDENT);
			}
			{
			_loop31:
			do {
				// Requiring an identifier after the dot leaves a ".*" suffix to the switch below.
				// Each step makes the DOT the new root, so "a.b.c" becomes DOT(DOT(a,b),c).
				if ((LA(1)==DOT) && (LA(2)==IDENT)) {
					com.sap.jdo.common.query.tree.Node tmp9_AST = null;
					if ( inputState.guessing==0 ) {
						tmp9_AST = new com.sap.jdo.common.query.tree.Node(LT(1));
						astFactory.makeASTRoot(currentAST, tmp9_AST);
					}
					match(DOT);
					com.sap.jdo.common.query.tree.IdentifierExpr tmp10_AST = null;
					if ( inputState.guessing==0 ) {
						tmp10_AST = new com.sap.jdo.common.query.tree.IdentifierExpr(LT(1));
						astFactory.addASTChild(currentAST, tmp10_AST);
					}
					match(IDENT);
				}
				else {
					break _loop31;
				}
				
			} while (true);
			}
			{
			// After the loop a DOT can only start ".*", because a DOT followed by an identifier
			// would already have been taken. So "a.b.*" reaches the DOT case, while "a." fails
			// when STAR is not found after the dot.
			switch ( LA(1)) {
			case EOF:
			case SEMI:
			{
				break;
			}
			case DOT:
			{
				// The dot before "*" is matched but kept out of the tree. The STAR node becomes
				// the root over the name built so far.
				com.sap.jdo.common.query.tree.Node tmp11_AST = null;
				tmp11_AST = new com.sap.jdo.common.query.tree.Node(LT(1));
				match(DOT);
				com.sap.jdo.common.query.tree.TimesExpr tmp12_AST = null;
				if ( inputState.guessing==0 ) {
					tmp12_AST = new com.sap.jdo.common.query.tree.TimesExpr(LT(1));
					astFactory.makeASTRoot(currentAST, tmp12_AST);
				}
				match(STAR);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			qualifiedNameStar_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_1);
			} else {
			  throw ex;
			}
		}
		returnAST = qualifiedNameStar_AST;
	}
	
	/**
	 * Entry rule for the parameter string: comma-separated declarations of a type and a name, at
	 * most one trailing comma, then end of input. "int a, String b" gives PARAMETER_DECL(int,a)
	 * followed by its sibling PARAMETER_DECL(String,b). An empty string or a lone "," yields a
	 * null tree.
	 */
	public final void parseParameters() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST parseParameters_AST = null;
		
		  errorMsg.setContext("declareParameters");
		
		try {      // for error handling
			{
			switch ( LA(1)) {
			case EOF:
			case COMMA:
			{
				break;
			}
			// These nine cases are the tokens that can begin a type: a primitive type keyword, or
			// the first identifier of a class name.
			case BOOLEAN:
			case BYTE:
			case CHAR:
			case SHORT:
			case INT:
			case FLOAT:
			case LONG:
			case DOUBLE:
			case IDENT:
			{
				declareParameter();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				{
				_loop10:
				do {
					// The second-token test keeps one trailing comma from being read as a
					// separator; that comma is matched by the optional terminator below, as in
					// parseImports.
					if ((LA(1)==COMMA) && (_tokenSet_2.member(LA(2)))) {
						com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp18_AST = null;
						tmp18_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
						match(COMMA);
						declareParameter();
						if ( inputState.guessing==0 ) {
							astFactory.addASTChild(currentAST, returnAST);
						}
					}
					else {
						break _loop10;
					}
					
				} while (true);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case EOF:
			{
				break;
			}
			case COMMA:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp19_AST = null;
				tmp19_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
				match(COMMA);
				break;
			}
			default:
			{
				// Leftover tokens after the list end up here and are reported as a syntax error;
				// in "int a b" the second name arrives here.
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp20_AST = null;
			tmp20_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
			// The parameter string must be fully consumed; nothing may follow the list or its
			// trailing comma.
			match(Token.EOF_TYPE);
			parseParameters_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_0);
			} else {
			  throw ex;
			}
		}
		returnAST = parseParameters_AST;
	}
	 
	/**
	 * Parses one type and one identifier and wraps them in a ParameterDecl node. The type comes
	 * from type(), so it may be a primitive keyword or a dotted class name: "java.util.Date d"
	 * gives PARAMETER_DECL(DOT(DOT(java,util),Date), d).
	 */
	public final void declareParameter() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST declareParameter_AST = null;
		
		try {      // for error handling
			// The type tree is added first, so after wrapping it is the declaration's first child
			// and the name is its second.
			type();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			com.sap.jdo.common.query.tree.IdentifierExpr tmp21_AST = null;
			if ( inputState.guessing==0 ) {
				tmp21_AST = new com.sap.jdo.common.query.tree.IdentifierExpr(LT(1));
				astFactory.addASTChild(currentAST, tmp21_AST);
			}
			match(IDENT);
			if ( inputState.guessing==0 ) {
				declareParameter_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				// The type and name built so far are hung under a new PARAMETER_DECL root, so "int
				// x" becomes PARAMETER_DECL(int, x). The child pointer is then moved to the last
				// sibling, so anything added later would follow the name rather than replace it.
				com.sap.jdo.common.query.tree.ParameterDecl paramDecl = new com.sap.jdo.common.query.tree.ParameterDecl(new JDOQLLexer.JDOQLToken(PARAMETER_DECL, "parameterDecl"));
				((BaseAST)paramDecl).setFirstChild(declareParameter_AST);
				declareParameter_AST = paramDecl;
				currentAST.root = declareParameter_AST;
				currentAST.child = declareParameter_AST!=null &&declareParameter_AST.getFirstChild()!=null ?
					declareParameter_AST.getFirstChild() : declareParameter_AST;
				currentAST.advanceChildToEnd();
			}
			declareParameter_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				// Resyncs on the same set as orderSpec.
				consumeUntil(_tokenSet_3);
			} else {
			  throw ex;
			}
		}
		returnAST = declareParameter_AST;
	}
	
	/**
	 * Chooses between primitiveType and qualifiedName by the first token and returns that subtree
	 * unchanged. Only these two forms are accepted, so any other first token is reported here.
	 */
	public final void type() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST type_AST = null;
		
		try {      // for error handling
			{
			switch ( LA(1)) {
			case BOOLEAN:
			case BYTE:
			case CHAR:
			case SHORT:
			case INT:
			case FLOAT:
			case LONG:
			case DOUBLE:
			{
				primitiveType();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				// type_AST is assigned inside each branch, so the default branch, which throws,
				// leaves it null.
				type_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case IDENT:
			{
				qualifiedName();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				type_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				// Resyncs on the same set as qualifiedName and primitiveType, the two rules it
				// calls.
				consumeUntil(_tokenSet_4);
			} else {
			  throw ex;
			}
		}
		returnAST = type_AST;
	}
	
	/**
	 * Semicolon-separated variable declarations, with one optional trailing ";". The string must
	 * end after it, and empty input yields a null tree.
	 */
	public final void parseVariables() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST parseVariables_AST = null;
		
		  errorMsg.setContext("declareVariables");
		
		try {      // for error handling
			{
			// As in parseImports, EOF or ";" first means there are no declarations. The nine
			// declaration start tokens are the same as for parameters.
			switch ( LA(1)) {
			case EOF:
			case SEMI:
			{
				break;
			}
			case BOOLEAN:
			case BYTE:
			case CHAR:
			case SHORT:
			case INT:
			case FLOAT:
			case LONG:
			case DOUBLE:
			case IDENT:
			{
				declareVariable();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				{
				_loop15:
				do {
					// A ";" is taken as a separator only when the token after it can begin another
					// declaration.
					if ((LA(1)==SEMI) && (_tokenSet_2.member(LA(2)))) {
						com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp23_AST = null;
						tmp23_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
						match(SEMI);
						// Each further declaration is appended as a sibling of the first, so "int
						// i; String s" yields two sibling VARIABLE_DECL nodes.
						declareVariable();
						if ( inputState.guessing==0 ) {
							astFactory.addASTChild(currentAST, returnAST);
						}
					}
					else {
						break _loop15;
					}
					
				} while (true);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case EOF:
			{
				break;
			}
			case SEMI:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp24_AST = null;
				tmp24_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
				match(SEMI);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp25_AST = null;
			tmp25_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
			// For "int i;;" the first ";" is not a separator, because another ";" follows it. It
			// is taken as the terminator, and the second ";" fails this EOF match.
			match(Token.EOF_TYPE);
			parseVariables_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_0);
			} else {
			  throw ex;
			}
		}
		returnAST = parseVariables_AST;
	}
	 
	/**
	 * Same shape as declareParameter but with a VariableDecl root, so "String s" gives
	 * VARIABLE_DECL(String, s). After an error it resyncs on the same set as declareImport.
	 */
	public final void declareVariable() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST declareVariable_AST = null;
		
		try {      // for error handling
			type();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			com.sap.jdo.common.query.tree.IdentifierExpr tmp26_AST = null;
			if ( inputState.guessing==0 ) {
				tmp26_AST = new com.sap.jdo.common.query.tree.IdentifierExpr(LT(1));
				astFactory.addASTChild(currentAST, tmp26_AST);
			}
			match(IDENT);
			if ( inputState.guessing==0 ) {
				declareVariable_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				// Same wrapping as for parameters: "int x" becomes VARIABLE_DECL(int, x).
				com.sap.jdo.common.query.tree.VariableDecl variableDecl = new com.sap.jdo.common.query.tree.VariableDecl(new JDOQLLexer.JDOQLToken(VARIABLE_DECL, "variableDecl"));
				((BaseAST)variableDecl).setFirstChild(declareVariable_AST);
				declareVariable_AST = variableDecl;
				currentAST.root = declareVariable_AST;
				currentAST.child = declareVariable_AST!=null &&declareVariable_AST.getFirstChild()!=null ?
					declareVariable_AST.getFirstChild() : declareVariable_AST;
				currentAST.advanceChildToEnd();
			}
			declareVariable_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_1);
			} else {
			  throw ex;
			}
		}
		returnAST = declareVariable_AST;
	}
	
	/**
	 * Comma-separated ordering items, each an expression followed by a direction. One trailing
	 * comma is allowed, then the string must end. Empty input yields a null tree.
	 */
	public final void parseOrdering() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST parseOrdering_AST = null;
		
		  errorMsg.setContext("setOrdering");
		
		try {      // for error handling
			{
			// The item start tokens are those that may begin an expression, including PLUS, MINUS,
			// INC and DEC. EOF or "," first means there is no item at all.
			switch ( LA(1)) {
			case EOF:
			case COMMA:
			{
				break;
			}
			case NULL:
			case TRUE:
			case FALSE:
			case PLUS:
			case MINUS:
			case INT_LITERAL:
			case LONG_LITERAL:
			case FLOAT_LITERAL:
			case DOUBLE_LITERAL:
			case CHAR_LITERAL:
			case STRING_LITERAL:
			case IDENT:
			case LPAREN:
			case LNOT:
			case BNOT:
			case THIS:
			case INC:
			case DEC:
			{
				orderSpec();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				{
				_loop19:
				do {
					// A comma counts as a separator only when the token after it is in
					// _tokenSet_5; otherwise it is left for the optional trailing comma below. So
					// "a ascending, b descending," gives two items and the final comma is accepted
					// as the terminator.
					if ((LA(1)==COMMA) && (_tokenSet_5.member(LA(2)))) {
						com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp27_AST = null;
						tmp27_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
						match(COMMA);
						orderSpec();
						if ( inputState.guessing==0 ) {
							astFactory.addASTChild(currentAST, returnAST);
						}
					}
					else {
						break _loop19;
					}
					
				} while (true);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case EOF:
			{
				break;
			}
			case COMMA:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp28_AST = null;
				tmp28_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
				match(COMMA);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp29_AST = null;
			tmp29_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
			match(Token.EOF_TYPE);
			parseOrdering_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_0);
			} else {
			  throw ex;
			}
		}
		returnAST = parseOrdering_AST;
	}
	 
	/**
	 * Parses one ordering item, an expression followed by its direction. "a.b + 1 ascending" gives
	 * AscendingOrderingExpr(PlusExpr(DOT(a,b),1)), because invalidExpression stops at the
	 * direction keyword and leaves it for this rule.
	 */
	public final void orderSpec() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST orderSpec_AST = null;
		com.sap.jdo.common.query.jdoqlc.JDOQLAST e_AST = null;
		
		try {      // for error handling
			expression();
			if ( inputState.guessing==0 ) {
				e_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)returnAST;
				astFactory.addASTChild(currentAST, returnAST);
			}
			{
			// The direction keyword is mandatory and becomes the root, with the expression as its
			// child: "x descending" gives DescendingOrderingExpr(x).
			switch ( LA(1)) {
			case ASCENDING:
			{
				com.sap.jdo.common.query.tree.AscendingOrderingExpr tmp30_AST = null;
				if ( inputState.guessing==0 ) {
					tmp30_AST = new com.sap.jdo.common.query.tree.AscendingOrderingExpr(LT(1));
					astFactory.makeASTRoot(currentAST, tmp30_AST);
				}
				match(ASCENDING);
				break;
			}
			case DESCENDING:
			{
				com.sap.jdo.common.query.tree.DescendingOrderingExpr tmp31_AST = null;
				if ( inputState.guessing==0 ) {
					tmp31_AST = new com.sap.jdo.common.query.tree.DescendingOrderingExpr(LT(1));
					astFactory.makeASTRoot(currentAST, tmp31_AST);
				}
				match(DESCENDING);
				break;
			}
			default:
			{
				// A missing direction is reported here: in "a, b ascending" the first item meets
				// the comma where a direction is required.
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			orderSpec_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_3);
			} else {
			  throw ex;
			}
		}
		returnAST = orderSpec_AST;
	}
	
	/**
	 * Every expression goes through invalidExpression, so misplaced assignment and shift operators
	 * are named in the error.
	 */
	public final void expression() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST expression_AST = null;
		
		try {      // for error handling
			// Adds no node of its own, so the expression tree is exactly the tree
			// invalidExpression returns.
			invalidExpression();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			expression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				// Resyncs on the same set as invalidExpression.
				consumeUntil(_tokenSet_6);
			} else {
			  throw ex;
			}
		}
		returnAST = expression_AST;
	}
	
	/**
	 * The whole filter must be a single expression followed by end of input; trailing tokens are a
	 * syntax error.
	 */
	public final void parseFilter() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST parseFilter_AST = null;
		com.sap.jdo.common.query.jdoqlc.JDOQLAST e_AST = null;
		
		  errorMsg.setContext("setFilter");
		
		try {      // for error handling
			// The filter's tree is the expression tree itself. "a == 1 && b" gives
			// ConditionalAndExpr(EqualsExpr(a,1), b), since equality binds tighter than the AND
			// operator.
			expression();
			if ( inputState.guessing==0 ) {
				e_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)returnAST;
				astFactory.addASTChild(currentAST, returnAST);
			}
			com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp32_AST = null;
			tmp32_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
			// A filter such as "a b" fails before this match. invalidExpression already rejects
			// the second identifier, which is not among the tokens it accepts after an expression.
			match(Token.EOF_TYPE);
			parseFilter_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_0);
			} else {
			  throw ex;
			}
		}
		returnAST = parseFilter_AST;
	}
	 
	/**
	 * At least one expression is required, and unlike the top-level lists no trailing comma is
	 * accepted.
	 */
	public final void expressionList() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST expressionList_AST = null;
		
		try {      // for error handling
			expression();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			{
			_loop229:
			do {
				// There is no second-token test here, so every comma must be followed by an
				// expression; "m(a,)" fails in expression at the ")".
				if ((LA(1)==COMMA)) {
					com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp33_AST = null;
					tmp33_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
					match(COMMA);
					expression();
					if ( inputState.guessing==0 ) {
						// The arguments are chained as siblings in source order; argList then
						// hangs the whole chain under its ARG_LIST node.
						astFactory.addASTChild(currentAST, returnAST);
					}
				}
				else {
					break _loop229;
				}
				
			} while (true);
			}
			expressionList_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_7);
			} else {
			  throw ex;
			}
		}
		returnAST = expressionList_AST;
	}
	
	/**
	 * Wraps every expression so that assignment and shift operators, which the query language does
	 * not allow, are recognised and reported by name. Without this they would surface as a generic
	 * syntax error at the operator.
	 */
	public final void invalidExpression() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST invalidExpression_AST = null;
		com.sap.jdo.common.query.jdoqlc.JDOQLAST op_AST = null;
		
		try {      // for error handling
			conditionalOrExpression();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			{
			// The first group holds the tokens that may end an expression in one of its callers:
			// end of input, a list comma, an ordering direction or a closing parenthesis. The
			// second group holds the nine rejected operators. Any other token following an
			// expression is a syntax error here.
			switch ( LA(1)) {
			case EOF:
			case COMMA:
			case ASCENDING:
			case DESCENDING:
			case RPAREN:
			{
				break;
			}
			case ASSIGN:
			case DIV_ASSIGN:
			case PLUS_ASSIGN:
			case MINUS_ASSIGN:
			case STAR_ASSIGN:
			case SR:
			case SL:
			case BOR_ASSIGN:
			case BAND_ASSIGN:
			{
				invalidOperator();
				if ( inputState.guessing==0 ) {
					// op_AST is kept because the message needs the operator's text, line and
					// column.
					op_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)returnAST;
					astFactory.addASTChild(currentAST, returnAST);
				}
				// The assignment or shift operator is reported with its own line and column, but
				// parsing goes on into the right-hand side. So "a = b" gives one precise message
				// instead of a resync, and errors further right are still found. The operator and
				// both operands end up as siblings with no operator root.
				if ( inputState.guessing==0 ) {
					errorMsg.error(op_AST.getLine(), op_AST.getColumn(), msg.msg("EXC_UnexpectedToken", op_AST.getText()));
				}
				// Recursion, rather than a loop, lets a chain such as "a = b += c" report each
				// operator in turn, first "=" and then "+=".
				invalidExpression();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			invalidExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_6);
			} else {
			  throw ex;
			}
		}
		returnAST = invalidExpression_AST;
	}
	
	/**
	 * The binary operator rules are chained from loosest to tightest binding: ||, &&, |, &,
	 * equality, relational, additive, multiplicative, then unary. Each loop makes the operator the
	 * new root, so operators of the same level associate to the left: "a || b || c" gives
	 * ConditionalOrExpr(ConditionalOrExpr(a,b),c).
	 */
	public final void conditionalOrExpression() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST conditionalOrExpression_AST = null;
		
		try {      // for error handling
			conditionalAndExpression();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			{
			_loop119:
			do {
				if ((LA(1)==OR)) {
					com.sap.jdo.common.query.tree.ConditionalOrExpr tmp34_AST = null;
					if ( inputState.guessing==0 ) {
						tmp34_AST = new com.sap.jdo.common.query.tree.ConditionalOrExpr(LT(1));
						astFactory.makeASTRoot(currentAST, tmp34_AST);
					}
					match(OR);
					// The right operand comes from the next tighter level, so "a || b && c" gives
					// ConditionalOrExpr(a, ConditionalAndExpr(b,c)).
					conditionalAndExpression();
					if ( inputState.guessing==0 ) {
						astFactory.addASTChild(currentAST, returnAST);
					}
				}
				else {
					break _loop119;
				}
				
			} while (true);
			}
			conditionalOrExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_8);
			} else {
			  throw ex;
			}
		}
		returnAST = conditionalOrExpression_AST;
	}
	
	/**
	 * Matches exactly one of the nine rejected operators and returns it as a plain node from
	 * astFactory, with no dedicated tree class. In this file the node serves the error message in
	 * invalidExpression and ends up as a sibling in that rule's tree.
	 */
	public final void invalidOperator() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST invalidOperator_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case ASSIGN:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp35_AST = null;
				if ( inputState.guessing==0 ) {
					tmp35_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp35_AST);
				}
				match(ASSIGN);
				invalidOperator_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case DIV_ASSIGN:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp36_AST = null;
				if ( inputState.guessing==0 ) {
					tmp36_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp36_AST);
				}
				match(DIV_ASSIGN);
				invalidOperator_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case PLUS_ASSIGN:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp37_AST = null;
				if ( inputState.guessing==0 ) {
					tmp37_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp37_AST);
				}
				match(PLUS_ASSIGN);
				invalidOperator_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case MINUS_ASSIGN:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp38_AST = null;
				if ( inputState.guessing==0 ) {
					tmp38_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp38_AST);
				}
				match(MINUS_ASSIGN);
				invalidOperator_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case STAR_ASSIGN:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp39_AST = null;
				if ( inputState.guessing==0 ) {
					tmp39_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp39_AST);
				}
				match(STAR_ASSIGN);
				invalidOperator_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case SR:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp40_AST = null;
				if ( inputState.guessing==0 ) {
					tmp40_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp40_AST);
				}
				match(SR);
				invalidOperator_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case SL:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp41_AST = null;
				if ( inputState.guessing==0 ) {
					tmp41_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp41_AST);
				}
				match(SL);
				invalidOperator_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case BOR_ASSIGN:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp42_AST = null;
				if ( inputState.guessing==0 ) {
					tmp42_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp42_AST);
				}
				match(BOR_ASSIGN);
				invalidOperator_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case BAND_ASSIGN:
			{
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp43_AST = null;
				if ( inputState.guessing==0 ) {
					tmp43_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp43_AST);
				}
				match(BAND_ASSIGN);
				invalidOperator_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			default:
			{
				// Cannot be reached through invalidExpression, which calls this rule only when one
				// of these nine tokens is next.
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				// After an error it resyncs on _tokenSet_5, the same set that parseOrdering tests
				// against the token after a comma.
				consumeUntil(_tokenSet_5);
			} else {
			  throw ex;
			}
		}
		returnAST = invalidOperator_AST;
	}
	
	/**
	 * Builds ConditionalAndExpr nodes over inclusiveOrExpression operands, so the BOR operator
	 * binds tighter: "a && b | c" gives ConditionalAndExpr(a, OrExpr(b,c)).
	 */
	public final void conditionalAndExpression() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST conditionalAndExpression_AST = null;
		
		try {      // for error handling
			inclusiveOrExpression();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			{
			_loop124:
			do {
				if ((LA(1)==AND)) {
					com.sap.jdo.common.query.tree.ConditionalAndExpr tmp45_AST = null;
					if ( inputState.guessing==0 ) {
						tmp45_AST = new com.sap.jdo.common.query.tree.ConditionalAndExpr(LT(1));
						astFactory.makeASTRoot(currentAST, tmp45_AST);
					}
					match(AND);
					inclusiveOrExpression();
					if ( inputState.guessing==0 ) {
						astFactory.addASTChild(currentAST, returnAST);
					}
				}
				else {
					break _loop124;
				}
				
			} while (true);
			}
			conditionalAndExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_9);
			} else {
			  throw ex;
			}
		}
		returnAST = conditionalAndExpression_AST;
	}
	
	/**
	 * BOR tokens become OrExpr nodes, which are distinct from the ConditionalOrExpr nodes built
	 * for OR. The operands come from andExpression, so "a | b & c" gives OrExpr(a, AndExpr(b,c)).
	 */
	public final void inclusiveOrExpression() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST inclusiveOrExpression_AST = null;
		
		try {      // for error handling
			andExpression();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			{
			_loop128:
			do {
				if ((LA(1)==BOR)) {
					com.sap.jdo.common.query.tree.OrExpr tmp46_AST = null;
					if ( inputState.guessing==0 ) {
						tmp46_AST = new com.sap.jdo.common.query.tree.OrExpr(LT(1));
						astFactory.makeASTRoot(currentAST, tmp46_AST);
					}
					match(BOR);
					andExpression();
					if ( inputState.guessing==0 ) {
						astFactory.addASTChild(currentAST, returnAST);
					}
				}
				else {
					break _loop128;
				}
				
			} while (true);
			}
			inclusiveOrExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_10);
			} else {
			  throw ex;
			}
		}
		returnAST = inclusiveOrExpression_AST;
	}
	
	/**
	 * BAND tokens become AndExpr nodes over equalityExpression operands, so "a & b == c" gives
	 * AndExpr(a, EqualsExpr(b,c)).
	 */
	public final void andExpression() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST andExpression_AST = null;
		
		try {      // for error handling
			equalityExpression();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			{
			_loop132:
			do {
				if ((LA(1)==BAND)) {
					com.sap.jdo.common.query.tree.AndExpr tmp47_AST = null;
					if ( inputState.guessing==0 ) {
						tmp47_AST = new com.sap.jdo.common.query.tree.AndExpr(LT(1));
						astFactory.makeASTRoot(currentAST, tmp47_AST);
					}
					match(BAND);
					equalityExpression();
					if ( inputState.guessing==0 ) {
						astFactory.addASTChild(currentAST, returnAST);
					}
				}
				else {
					break _loop132;
				}
				
			} while (true);
			}
			andExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_11);
			} else {
			  throw ex;
			}
		}
		returnAST = andExpression_AST;
	}
	
	/**
	 * EQUAL and NOT_EQUAL share one level and chain to the left: "a == b != c" gives
	 * NotEqualsExpr(EqualsExpr(a,b), c). Plain EqualsExpr and NotEqualsExpr nodes are built here
	 * whatever the operand types.
	 */
	public final void equalityExpression() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST equalityExpression_AST = null;
		
		try {      // for error handling
			relationalExpression();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			{
			_loop136:
			do {
				// Relies on EQUAL and NOT_EQUAL having adjacent token type numbers; the range
				// tests for additive and multiplicative operators below rely on the same.
				if (((LA(1) >= EQUAL && LA(1) <= NOT_EQUAL))) {
					{
					switch ( LA(1)) {
					case EQUAL:
					{
						com.sap.jdo.common.query.tree.EqualsExpr tmp48_AST = null;
						if ( inputState.guessing==0 ) {
							tmp48_AST = new com.sap.jdo.common.query.tree.EqualsExpr(LT(1));
							astFactory.makeASTRoot(currentAST, tmp48_AST);
						}
						match(EQUAL);
						break;
					}
					case NOT_EQUAL:
					{
						com.sap.jdo.common.query.tree.NotEqualsExpr tmp49_AST = null;
						if ( inputState.guessing==0 ) {
							tmp49_AST = new com.sap.jdo.common.query.tree.NotEqualsExpr(LT(1));
							astFactory.makeASTRoot(currentAST, tmp49_AST);
						}
						match(NOT_EQUAL);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					relationalExpression();
					if ( inputState.guessing==0 ) {
						astFactory.addASTChild(currentAST, returnAST);
					}
				}
				else {
					break _loop136;
				}
				
			} while (true);
			}
			equalityExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_12);
			} else {
			  throw ex;
			}
		}
		returnAST = equalityExpression_AST;
	}
	
	/**
	 * Relational operands are additive expressions, so "a < b + c" gives LessThanExpr(a,
	 * PlusExpr(b,c)). The loop also accepts "a < b < c" as LessThanExpr(LessThanExpr(a,b),c);
	 * nothing here checks the operand types.
	 */
	public final void relationalExpression() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST relationalExpression_AST = null;
		
		try {      // for error handling
			additiveExpression();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			{
			_loop141:
			do {
				// The range test needs GE, GT, LE and LT to have consecutive token type numbers
				// with nothing between them. Reordering the token types would let other tokens
				// into this loop, where the inner switch would then throw, or shut these four out.
				if (((LA(1) >= GE && LA(1) <= LT))) {
					{
					switch ( LA(1)) {
					case GE:
					{
						com.sap.jdo.common.query.tree.GreaterThanEqualsExpr tmp50_AST = null;
						if ( inputState.guessing==0 ) {
							tmp50_AST = new com.sap.jdo.common.query.tree.GreaterThanEqualsExpr(LT(1));
							astFactory.makeASTRoot(currentAST, tmp50_AST);
						}
						match(GE);
						break;
					}
					case GT:
					{
						com.sap.jdo.common.query.tree.GreaterThanExpr tmp51_AST = null;
						if ( inputState.guessing==0 ) {
							tmp51_AST = new com.sap.jdo.common.query.tree.GreaterThanExpr(LT(1));
							astFactory.makeASTRoot(currentAST, tmp51_AST);
						}
						match(GT);
						break;
					}
					case LE:
					{
						com.sap.jdo.common.query.tree.LessThanEqualsExpr tmp52_AST = null;
						if ( inputState.guessing==0 ) {
							tmp52_AST = new com.sap.jdo.common.query.tree.LessThanEqualsExpr(LT(1));
							astFactory.makeASTRoot(currentAST, tmp52_AST);
						}
						match(LE);
						break;
					}
					case LT:
					{
						com.sap.jdo.common.query.tree.LessThanExpr tmp53_AST = null;
						if ( inputState.guessing==0 ) {
							tmp53_AST = new com.sap.jdo.common.query.tree.LessThanExpr(LT(1));
							astFactory.makeASTRoot(currentAST, tmp53_AST);
						}
						match(LT);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					additiveExpression();
					if ( inputState.guessing==0 ) {
						astFactory.addASTChild(currentAST, returnAST);
					}
				}
				else {
					break _loop141;
				}
				
			} while (true);
			}
			relationalExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_13);
			} else {
			  throw ex;
			}
		}
		returnAST = relationalExpression_AST;
	}
	
	/**
	 * Binary PLUS and MINUS chain to the left: "a - b + c" gives PlusExpr(MinusExpr(a,b),c). A
	 * sign on the right operand is read by unaryExpression, so "a - -b" gives MinusExpr(a,
	 * UNARY_MINUS(b)).
	 */
	public final void additiveExpression() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST additiveExpression_AST = null;
		
		try {      // for error handling
			multiplicativeExpression();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			{
			_loop145:
			do {
				if (((LA(1) >= PLUS && LA(1) <= MINUS))) {
					{
					switch ( LA(1)) {
					case PLUS:
					{
						com.sap.jdo.common.query.tree.PlusExpr tmp54_AST = null;
						if ( inputState.guessing==0 ) {
							tmp54_AST = new com.sap.jdo.common.query.tree.PlusExpr(LT(1));
							astFactory.makeASTRoot(currentAST, tmp54_AST);
						}
						match(PLUS);
						break;
					}
					case MINUS:
					{
						com.sap.jdo.common.query.tree.MinusExpr tmp55_AST = null;
						if ( inputState.guessing==0 ) {
							tmp55_AST = new com.sap.jdo.common.query.tree.MinusExpr(LT(1));
							astFactory.makeASTRoot(currentAST, tmp55_AST);
						}
						match(MINUS);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					multiplicativeExpression();
					if ( inputState.guessing==0 ) {
						astFactory.addASTChild(currentAST, returnAST);
					}
				}
				else {
					break _loop145;
				}
				
			} while (true);
			}
			additiveExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_14);
			} else {
			  throw ex;
			}
		}
		returnAST = additiveExpression_AST;
	}
	
	/**
	 * STAR and DIV bind tighter than addition, so "a + b * c" gives PlusExpr(a, TimesExpr(b,c)).
	 * STAR here gives a TimesExpr, the same class qualifiedNameStar uses for the import wildcard.
	 */
	public final void multiplicativeExpression() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST multiplicativeExpression_AST = null;
		
		try {      // for error handling
			unaryExpression();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			{
			_loop149:
			do {
				if (((LA(1) >= STAR && LA(1) <= DIV))) {
					{
					switch ( LA(1)) {
					case STAR:
					{
						com.sap.jdo.common.query.tree.TimesExpr tmp56_AST = null;
						if ( inputState.guessing==0 ) {
							tmp56_AST = new com.sap.jdo.common.query.tree.TimesExpr(LT(1));
							astFactory.makeASTRoot(currentAST, tmp56_AST);
						}
						match(STAR);
						break;
					}
					case DIV:
					{
						com.sap.jdo.common.query.tree.DivideExpr tmp57_AST = null;
						if ( inputState.guessing==0 ) {
							tmp57_AST = new com.sap.jdo.common.query.tree.DivideExpr(LT(1));
							astFactory.makeASTRoot(currentAST, tmp57_AST);
						}
						match(DIV);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					unaryExpression();
					if ( inputState.guessing==0 ) {
						astFactory.addASTChild(currentAST, returnAST);
					}
				}
				else {
					break _loop149;
				}
				
			} while (true);
			}
			multiplicativeExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_15);
			} else {
			  throw ex;
			}
		}
		returnAST = multiplicativeExpression_AST;
	}
	
	/**
	 * Handles prefix signs and the INC and DEC tokens, and passes every other start token on to
	 * unaryExpressionNotPlusMinus. Signs nest by recursion: "- + x" gives
	 * UNARY_MINUS(UNARY_PLUS(x)).
	 */
	public final void unaryExpression() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST unaryExpression_AST = null;
		Token  i = null;
		com.sap.jdo.common.query.jdoqlc.JDOQLAST i_AST = null;
		Token  d = null;
		com.sap.jdo.common.query.jdoqlc.JDOQLAST d_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case LNOT:
			case BNOT:
			case LPAREN:
			case THIS:
			case INT_LITERAL:
			case LONG_LITERAL:
			case FLOAT_LITERAL:
			case DOUBLE_LITERAL:
			case CHAR_LITERAL:
			case STRING_LITERAL:
			case IDENT:
			case NULL:
			case TRUE:
			case FALSE:
			{
				unaryExpressionNotPlusMinus();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				unaryExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case PLUS:
			{
				com.sap.jdo.common.query.tree.PlusExpr tmp58_AST = null;
				if ( inputState.guessing==0 ) {
					tmp58_AST = new com.sap.jdo.common.query.tree.PlusExpr(LT(1));
					astFactory.makeASTRoot(currentAST, tmp58_AST);
				}
				match(PLUS);
				// Unary plus reuses the PlusExpr class, but its node type is changed to UNARY_PLUS
				// so later passes can tell "+x" apart from binary addition.
				if ( inputState.guessing==0 ) {
					((CommonAST)tmp58_AST).setType(UNARY_PLUS);
				}
				unaryExpression();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				unaryExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case MINUS:
			{
				com.sap.jdo.common.query.tree.MinusExpr tmp59_AST = null;
				if ( inputState.guessing==0 ) {
					tmp59_AST = new com.sap.jdo.common.query.tree.MinusExpr(LT(1));
					astFactory.makeASTRoot(currentAST, tmp59_AST);
				}
				match(MINUS);
				// Same retyping for "-x", which becomes UNARY_MINUS rather than a binary minus.
				if ( inputState.guessing==0 ) {
					((CommonAST)tmp59_AST).setType(UNARY_MINUS);
				}
				unaryExpression();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				unaryExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case INC:
			{
				// The INC token is kept in i so that the error below can name it at its own
				// position.
				i = LT(1);
				if ( inputState.guessing==0 ) {
					i_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(i);
					astFactory.makeASTRoot(currentAST, i_AST);
				}
				match(INC);
				// The operand is still parsed, so errors inside it are reported as well and the
				// caller continues with a complete subtree.
				unaryExpression();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				// "++" and "--" are parsed together with their operand so the tree stays whole,
				// then reported as unexpected tokens at their own position.
				if ( inputState.guessing==0 ) {
					errorMsg.error(i_AST.getLine(), i_AST.getColumn(), msg.msg("EXC_UnexpectedToken", i_AST.getText()));
				}
				unaryExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case DEC:
			{
				// DEC is kept in d for the same reason as INC above.
				d = LT(1);
				if ( inputState.guessing==0 ) {
					d_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(d);
					astFactory.makeASTRoot(currentAST, d_AST);
				}
				match(DEC);
				unaryExpression();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				if ( inputState.guessing==0 ) {
					errorMsg.error(d_AST.getLine(), d_AST.getColumn(), msg.msg("EXC_UnexpectedToken", d_AST.getText()));
				}
				unaryExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			default:
			{
				// A token that cannot begin an operand is reported here; in "a + )" the ")" after
				// the plus lands in this branch.
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_16);
			} else {
			  throw ex;
			}
		}
		returnAST = unaryExpression_AST;
	}
	
	/**
	 * A cast and a parenthesized expression both start with "(", so the cast is tried first by a
	 * trial parse. Only if that trial fails does the input fall through to postfixExpression.
	 */
	public final void unaryExpressionNotPlusMinus() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST unaryExpressionNotPlusMinus_AST = null;
		Token  lp = null;
		com.sap.jdo.common.query.jdoqlc.JDOQLAST lp_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case LNOT:
			{
				com.sap.jdo.common.query.tree.NotExpr tmp60_AST = null;
				if ( inputState.guessing==0 ) {
					tmp60_AST = new com.sap.jdo.common.query.tree.NotExpr(LT(1));
					astFactory.makeASTRoot(currentAST, tmp60_AST);
				}
				match(LNOT);
				// The operand is a full unaryExpression, so a sign may follow: LNOT before "-x"
				// gives NotExpr(UNARY_MINUS(x)).
				unaryExpression();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				unaryExpressionNotPlusMinus_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case BNOT:
			{
				com.sap.jdo.common.query.tree.ComplementExpr tmp61_AST = null;
				if ( inputState.guessing==0 ) {
					tmp61_AST = new com.sap.jdo.common.query.tree.ComplementExpr(LT(1));
					astFactory.makeASTRoot(currentAST, tmp61_AST);
				}
				match(BNOT);
				// BNOT works the same way but builds a ComplementExpr over its operand.
				unaryExpression();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				unaryExpressionNotPlusMinus_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			default:
				// syntactic predicate: try to parse a cast expression first
				boolean synPredMatched161 = false;
				// Syntactic predicate for casts. With guessing raised, the trial parse of "(type)
				// unaryExpression" builds no tree, and any mismatch is rethrown to the catch below
				// instead of being recovered from. rewind then restores the input whether the
				// trial passed or failed, and the cast is parsed for real only if the trial
				// succeeded.
				if (((LA(1)==LPAREN) && (_tokenSet_2.member(LA(2))))) {
					// mark records the token position so that rewind can go back to the "("
					// however far the trial has read.
					int _m161 = mark();
					synPredMatched161 = true;
					inputState.guessing++;
					try {
						{
						match(LPAREN);
						// As in Java, a cast to a class takes no operand with a sign, so that
						// "(salary) - 10" stays a subtraction.
						boolean classCast = LA(1)==IDENT;
						type();
						match(RPAREN);
						if (classCast && (LA(1)==PLUS || LA(1)==MINUS)) throw new NoViableAltException(LT(1), getFilename());
						// The operand belongs to the trial, so "(a) == b" fails it at "==" and
						// "(a)" at the end of input fails it too. Both are then read as a
						// parenthesized name.
						unaryExpression();
						}
					}
					catch (RecognitionException pe) {
						// Errors from any nested rule land here during the trial, because those
						// rules rethrow instead of reporting while guessing.
						synPredMatched161 = false;
					}
					rewind(_m161);
					inputState.guessing--;
				}
				if ( synPredMatched161 ) {
					lp = LT(1);
					if ( inputState.guessing==0 ) {
						lp_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(lp);
						astFactory.makeASTRoot(currentAST, lp_AST);
					}
					match(LPAREN);
					// The LPAREN token itself becomes the CAST node, with the type as first child
					// and the operand as second. For example, "(int) x" gives CAST(int, x).
					if ( inputState.guessing==0 ) {
						((CommonAST)lp_AST).setType(CAST);
					}
					// The type is parsed a second time, now building its tree: "(java.util.Date)
					// d" gives CAST(DOT(DOT(java,util),Date), d).
					type();
					if ( inputState.guessing==0 ) {
						astFactory.addASTChild(currentAST, returnAST);
					}
					com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp62_AST = null;
					tmp62_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
					// The closing parenthesis is matched but not kept in the tree.
					match(RPAREN);
					unaryExpression();
					if ( inputState.guessing==0 ) {
						astFactory.addASTChild(currentAST, returnAST);
					}
					unaryExpressionNotPlusMinus_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				}
				else if ((_tokenSet_17.member(LA(1))) && (_tokenSet_18.member(LA(2)))) {
					// Everything else, including a parenthesized expression whose cast trial
					// failed, is parsed as a primary with optional member access.
					postfixExpression();
					if ( inputState.guessing==0 ) {
						astFactory.addASTChild(currentAST, returnAST);
					}
					unaryExpressionNotPlusMinus_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_16);
			} else {
			  throw ex;
			}
		}
		returnAST = unaryExpressionNotPlusMinus_AST;
	}
	
	/**
	 * Parses a primary and then any number of ".name" steps, each of which may be followed by an
	 * argument list. "this.items.contains(x)" gives DOT(DOT(this,items), contains, ARG_LIST(x)). A
	 * call is recognised only after a dotted member name, so a bare "f(x)" is rejected once the
	 * "(" is reached.
	 */
	public final void postfixExpression() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST postfixExpression_AST = null;
		
		try {      // for error handling
			primary();
			if ( inputState.guessing==0 ) {
				astFactory.addASTChild(currentAST, returnAST);
			}
			{
			_loop175:
			do {
				// Member access and calls build left-nested DOT nodes. When an argument list
				// follows, it becomes a third child of the DOT, so "a.b.m(x)" gives DOT(DOT(a,b),
				// m, ARG_LIST(x)).
				if ((LA(1)==DOT)) {
					com.sap.jdo.common.query.tree.Node tmp63_AST = null;
					if ( inputState.guessing==0 ) {
						tmp63_AST = new com.sap.jdo.common.query.tree.Node(LT(1));
						astFactory.makeASTRoot(currentAST, tmp63_AST);
					}
					match(DOT);
					com.sap.jdo.common.query.tree.IdentifierExpr tmp64_AST = null;
					if ( inputState.guessing==0 ) {
						tmp64_AST = new com.sap.jdo.common.query.tree.IdentifierExpr(LT(1));
						astFactory.addASTChild(currentAST, tmp64_AST);
					}
					match(IDENT);
					{
					// After the member name, LPAREN starts an argument list, and the long group
					// lists the tokens that may follow a field access. Any other token is a syntax
					// error; in "a.b c" the identifier c lands here.
					switch ( LA(1)) {
					case LPAREN:
					{
						argList();
						if ( inputState.guessing==0 ) {
							astFactory.addASTChild(currentAST, returnAST);
						}
						break;
					}
					case EOF:
					case COMMA:
					case ASCENDING:
					case DESCENDING:
					case LE:
					case LT:
					case EQUAL:
					case NOT_EQUAL:
					case GE:
					case GT:
					case AND:
					case OR:
					case PLUS:
					case MINUS:
					case STAR:
					case DIV:
					case DOT:
					case BAND:
					case RPAREN:
					case BOR:
					case ASSIGN:
					case DIV_ASSIGN:
					case PLUS_ASSIGN:
					case MINUS_ASSIGN:
					case STAR_ASSIGN:
					case SR:
					case SL:
					case BOR_ASSIGN:
					case BAND_ASSIGN:
					{
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
				}
				else {
					break _loop175;
				}
				
			} while (true);
			}
			postfixExpression_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_16);
			} else {
			  throw ex;
			}
		}
		returnAST = postfixExpression_AST;
	}
	
	/**
	 * Reads one operand: this, a literal, an identifier, or an expression in parentheses. Each
	 * kind gets its own node class, except the parenthesized expression, which adds no node.
	 */
	public final void primary() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST primary_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case THIS:
			{
				com.sap.jdo.common.query.tree.ThisExpr tmp65_AST = null;
				if ( inputState.guessing==0 ) {
					tmp65_AST = new com.sap.jdo.common.query.tree.ThisExpr(LT(1));
					astFactory.addASTChild(currentAST, tmp65_AST);
				}
				match(THIS);
				primary_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case NULL:
			case TRUE:
			case FALSE:
			case INT_LITERAL:
			case LONG_LITERAL:
			case FLOAT_LITERAL:
			case DOUBLE_LITERAL:
			case CHAR_LITERAL:
			case STRING_LITERAL:
			{
				literal();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				primary_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case IDENT:
			{
				com.sap.jdo.common.query.tree.IdentifierExpr tmp66_AST = null;
				if ( inputState.guessing==0 ) {
					tmp66_AST = new com.sap.jdo.common.query.tree.IdentifierExpr(LT(1));
					astFactory.addASTChild(currentAST, tmp66_AST);
				}
				match(IDENT);
				primary_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case LPAREN:
			{
				// The parentheses are matched but not kept. The inner expression's tree is the
				// result, so grouping shows only in the shape of the tree.
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp67_AST = null;
				tmp67_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
				match(LPAREN);
				// The inner expression also goes through invalidExpression, so "(a = b)" is
				// reported by operator name, and RPAREN is one of the tokens that rule accepts
				// after an expression.
				expression();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp68_AST = null;
				tmp68_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
				// A missing ")" fails here and is reported at whatever token was found instead.
				match(RPAREN);
				primary_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_19);
			} else {
			  throw ex;
			}
		}
		returnAST = primary_AST;
	}
	
	/**
	 * Parses "(" and then either ")" or an expression list and ")". On success it returns an
	 * ARG_LIST node in both cases: "(a, b)" gives ARG_LIST(a, b) and "()" gives a childless
	 * ARG_LIST.
	 */
	public final void argList() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST argList_AST = null;
		
		try {      // for error handling
			com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp69_AST = null;
			tmp69_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
			// The opening parenthesis is matched but not kept in the tree.
			match(LPAREN);
			{
			switch ( LA(1)) {
			case RPAREN:
			{
				// "()" still produces an ARG_LIST node, here with no children, so in the tree a
				// call without arguments stays distinct from a plain field access.
				if ( inputState.guessing==0 ) {
					argList_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
					// The node is built on a new JDOQLToken of type ARG_LIST rather than on an
					// input token.
					com.sap.jdo.common.query.tree.Node argListRoot = new com.sap.jdo.common.query.tree.Node(new JDOQLLexer.JDOQLToken(ARG_LIST, "argList"));
					argList_AST = argListRoot;
					currentAST.root = argList_AST;
					currentAST.child = argList_AST!=null &&argList_AST.getFirstChild()!=null ?
						argList_AST.getFirstChild() : argList_AST;
					currentAST.advanceChildToEnd();
				}
				break;
			}
			case NULL:
			case TRUE:
			case FALSE:
			case PLUS:
			case MINUS:
			case INT_LITERAL:
			case LONG_LITERAL:
			case FLOAT_LITERAL:
			case DOUBLE_LITERAL:
			case CHAR_LITERAL:
			case STRING_LITERAL:
			case IDENT:
			case LPAREN:
			case LNOT:
			case BNOT:
			case THIS:
			case INC:
			case DEC:
			{
				// The start tokens here are the same expression start tokens listed in
				// parseOrdering, so anything that can begin an argument reaches expressionList.
				expressionList();
				if ( inputState.guessing==0 ) {
					astFactory.addASTChild(currentAST, returnAST);
				}
				if ( inputState.guessing==0 ) {
					// The argument expressions become children of a new ARG_LIST root, in source
					// order.
					argList_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
					com.sap.jdo.common.query.tree.Node argListRoot = new com.sap.jdo.common.query.tree.Node(new JDOQLLexer.JDOQLToken(ARG_LIST, "argList"));
					((BaseAST)argListRoot).setFirstChild(argList_AST);
					argList_AST = argListRoot;
					currentAST.root = argList_AST;
					currentAST.child = argList_AST!=null &&argList_AST.getFirstChild()!=null ?
						argList_AST.getFirstChild() : argList_AST;
					currentAST.advanceChildToEnd();
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			com.sap.jdo.common.query.jdoqlc.JDOQLAST tmp70_AST = null;
			tmp70_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)astFactory.create(LT(1));
			// The closing parenthesis ends the list; a trailing comma has already been rejected
			// inside expressionList.
			match(RPAREN);
			argList_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				// Resyncs on the same set as primary and literal.
				consumeUntil(_tokenSet_19);
			} else {
			  throw ex;
			}
		}
		returnAST = argList_AST;
	}
	
	/**
	 * Turns one literal token into the node class for its kind. NULL and STRING_LITERAL both
	 * become ConstantExpr, TRUE and FALSE share BooleanLiteralExpr, and each numeric kind gets its
	 * own class. Apart from trimming quotes, the token text is left as it is here.
	 */
	public final void literal() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST literal_AST = null;
		Token  c = null;
		com.sap.jdo.common.query.tree.CharLiteralExpr c_AST = null;
		Token  s = null;
		com.sap.jdo.common.query.tree.ConstantExpr s_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case NULL:
			{
				com.sap.jdo.common.query.tree.ConstantExpr tmp71_AST = null;
				if ( inputState.guessing==0 ) {
					tmp71_AST = new com.sap.jdo.common.query.tree.ConstantExpr(LT(1));
					astFactory.addASTChild(currentAST, tmp71_AST);
				}
				match(NULL);
				literal_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case TRUE:
			{
				com.sap.jdo.common.query.tree.BooleanLiteralExpr tmp72_AST = null;
				if ( inputState.guessing==0 ) {
					tmp72_AST = new com.sap.jdo.common.query.tree.BooleanLiteralExpr(LT(1));
					astFactory.addASTChild(currentAST, tmp72_AST);
				}
				match(TRUE);
				literal_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case FALSE:
			{
				com.sap.jdo.common.query.tree.BooleanLiteralExpr tmp73_AST = null;
				if ( inputState.guessing==0 ) {
					tmp73_AST = new com.sap.jdo.common.query.tree.BooleanLiteralExpr(LT(1));
					astFactory.addASTChild(currentAST, tmp73_AST);
				}
				match(FALSE);
				literal_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case INT_LITERAL:
			{
				com.sap.jdo.common.query.tree.IntLiteralExpr tmp74_AST = null;
				if ( inputState.guessing==0 ) {
					tmp74_AST = new com.sap.jdo.common.query.tree.IntLiteralExpr(LT(1));
					astFactory.addASTChild(currentAST, tmp74_AST);
				}
				match(INT_LITERAL);
				literal_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case LONG_LITERAL:
			{
				com.sap.jdo.common.query.tree.LongLiteralExpr tmp75_AST = null;
				if ( inputState.guessing==0 ) {
					tmp75_AST = new com.sap.jdo.common.query.tree.LongLiteralExpr(LT(1));
					astFactory.addASTChild(currentAST, tmp75_AST);
				}
				match(LONG_LITERAL);
				literal_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case FLOAT_LITERAL:
			{
				com.sap.jdo.common.query.tree.FloatLiteralExpr tmp76_AST = null;
				if ( inputState.guessing==0 ) {
					tmp76_AST = new com.sap.jdo.common.query.tree.FloatLiteralExpr(LT(1));
					astFactory.addASTChild(currentAST, tmp76_AST);
				}
				match(FLOAT_LITERAL);
				literal_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case DOUBLE_LITERAL:
			{
				com.sap.jdo.common.query.tree.DoubleLiteralExpr tmp77_AST = null;
				if ( inputState.guessing==0 ) {
					tmp77_AST = new com.sap.jdo.common.query.tree.DoubleLiteralExpr(LT(1));
					astFactory.addASTChild(currentAST, tmp77_AST);
				}
				match(DOUBLE_LITERAL);
				literal_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case CHAR_LITERAL:
			{
				// The char token is kept in c so that its node's text can be trimmed after the
				// match.
				c = LT(1);
				if ( inputState.guessing==0 ) {
					c_AST = new com.sap.jdo.common.query.tree.CharLiteralExpr(c);
					astFactory.addASTChild(currentAST, c_AST);
				}
				match(CHAR_LITERAL);
				// The token text still carries its quotes, and only the first and last characters
				// are removed. So "'a'" becomes "a", and any escape sequence inside is left as
				// written.
				if ( inputState.guessing==0 ) {
					// strip the surrounding quotes
					String text = c_AST.getText();
					// Relies on the token text holding at least its two quote characters;
					// substring would throw on anything shorter.
					c_AST.setText(text.substring(1,text.length()-1));
				}
				literal_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case STRING_LITERAL:
			{
				s = LT(1);
				if ( inputState.guessing==0 ) {
					s_AST = new com.sap.jdo.common.query.tree.ConstantExpr(s);
					astFactory.addASTChild(currentAST, s_AST);
				}
				match(STRING_LITERAL);
				// As for char literals, only the surrounding quotes are removed: "\"ab\"" becomes
				// "ab".
				if ( inputState.guessing==0 ) {
					// strip the surrounding quotes
					String text = s_AST.getText();
					// The same trimming as for char literals, applied to the ConstantExpr built
					// for the string.
					s_AST.setText(text.substring(1,text.length()-1));
				}
				literal_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_19);
			} else {
			  throw ex;
			}
		}
		returnAST = literal_AST;
	}
	 
	/**
	 * Reads a dotted name into left-nested DOT nodes: "java.util.Date" gives
	 * DOT(DOT(java,util),Date). In this file type() calls it for class types in declarations and
	 * casts.
	 */
	public final void qualifiedName() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST qualifiedName_AST = null;
		
		try {      // for error handling
			{
			com.sap.jdo.common.query.tree.IdentifierExpr tmp78_AST = null;
			if ( inputState.guessing==0 ) {
				tmp78_AST = new com.sap.jdo.common.query.tree.IdentifierExpr(LT(1));
				astFactory.addASTChild(currentAST, tmp78_AST);
			}
			match(IDENT);
			}
			{
			_loop207:
			do {
				// Unlike qualifiedNameStar there is no second-token check here, so every dot must
				// be followed by an identifier; "a.*" is an error where a type is expected.
				if ((LA(1)==DOT)) {
					com.sap.jdo.common.query.tree.Node tmp79_AST = null;
					if ( inputState.guessing==0 ) {
						tmp79_AST = new com.sap.jdo.common.query.tree.Node(LT(1));
						astFactory.makeASTRoot(currentAST, tmp79_AST);
					}
					match(DOT);
					com.sap.jdo.common.query.tree.IdentifierExpr tmp80_AST = null;
					if ( inputState.guessing==0 ) {
						tmp80_AST = new com.sap.jdo.common.query.tree.IdentifierExpr(LT(1));
						astFactory.addASTChild(currentAST, tmp80_AST);
					}
					match(IDENT);
				}
				else {
					break _loop207;
				}
				
			} while (true);
			}
			qualifiedName_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_4);
			} else {
			  throw ex;
			}
		}
		returnAST = qualifiedName_AST;
	}
	
	/**
	 * Matches one primitive type keyword and returns a plain tree Node built on that token, so the
	 * node keeps the keyword's token type and text.
	 */
	public final void primitiveType() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		com.sap.jdo.common.query.jdoqlc.JDOQLAST primitiveType_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case BOOLEAN:
			{
				com.sap.jdo.common.query.tree.Node tmp81_AST = null;
				if ( inputState.guessing==0 ) {
					tmp81_AST = new com.sap.jdo.common.query.tree.Node(LT(1));
					astFactory.addASTChild(currentAST, tmp81_AST);
				}
				match(BOOLEAN);
				primitiveType_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case BYTE:
			{
				com.sap.jdo.common.query.tree.Node tmp82_AST = null;
				if ( inputState.guessing==0 ) {
					tmp82_AST = new com.sap.jdo.common.query.tree.Node(LT(1));
					astFactory.addASTChild(currentAST, tmp82_AST);
				}
				match(BYTE);
				primitiveType_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case CHAR:
			{
				com.sap.jdo.common.query.tree.Node tmp83_AST = null;
				if ( inputState.guessing==0 ) {
					tmp83_AST = new com.sap.jdo.common.query.tree.Node(LT(1));
					astFactory.addASTChild(currentAST, tmp83_AST);
				}
				match(CHAR);
				primitiveType_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case SHORT:
			{
				com.sap.jdo.common.query.tree.Node tmp84_AST = null;
				if ( inputState.guessing==0 ) {
					tmp84_AST = new com.sap.jdo.common.query.tree.Node(LT(1));
					astFactory.addASTChild(currentAST, tmp84_AST);
				}
				match(SHORT);
				primitiveType_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case INT:
			{
				com.sap.jdo.common.query.tree.Node tmp85_AST = null;
				if ( inputState.guessing==0 ) {
					tmp85_AST = new com.sap.jdo.common.query.tree.Node(LT(1));
					astFactory.addASTChild(currentAST, tmp85_AST);
				}
				match(INT);
				primitiveType_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case FLOAT:
			{
				com.sap.jdo.common.query.tree.Node tmp86_AST = null;
				if ( inputState.guessing==0 ) {
					tmp86_AST = new com.sap.jdo.common.query.tree.Node(LT(1));
					astFactory.addASTChild(currentAST, tmp86_AST);
				}
				match(FLOAT);
				primitiveType_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case LONG:
			{
				com.sap.jdo.common.query.tree.Node tmp87_AST = null;
				if ( inputState.guessing==0 ) {
					tmp87_AST = new com.sap.jdo.common.query.tree.Node(LT(1));
					astFactory.addASTChild(currentAST, tmp87_AST);
				}
				match(LONG);
				primitiveType_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			case DOUBLE:
			{
				com.sap.jdo.common.query.tree.Node tmp88_AST = null;
				if ( inputState.guessing==0 ) {
					tmp88_AST = new com.sap.jdo.common.query.tree.Node(LT(1));
					astFactory.addASTChild(currentAST, tmp88_AST);
				}
				match(DOUBLE);
				primitiveType_AST = (com.sap.jdo.common.query.jdoqlc.JDOQLAST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				consume();
				consumeUntil(_tokenSet_4);
			} else {
			  throw ex;
			}
		}
		returnAST = primitiveType_AST;
	}
	 
	
	/**
	 * Indexed by token type. Keyword entries carry their quotes, and IDENT is shown as "an
	 * identifier" in messages.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"\"import\"",
		"IMPORT_ON_DEMAND",
		"\"this\"",
		"\"ascending\"",
		"\"descending\"",
		"\"boolean\"",
		"\"byte\"",
		"\"char\"",
		"\"short\"",
		"\"int\"",
		"\"float\"",
		"\"long\"",
		"\"double\"",
		"\"null\"",
		"\"true\"",
		"\"false\"",
		"EQUAL",
		"NOT_EQUAL",
		"GE",
		"GT",
		"LE",
		"LT",
		"PLUS",
		"MINUS",
		"STAR",
		"DIV",
		"BOR",
		"OR",
		"BAND",
		"AND",
		"LNOT",
		"BNOT",
		"INT_LITERAL",
		"LONG_LITERAL",
		"FLOAT_LITERAL",
		"DOUBLE_LITERAL",
		"CHAR_LITERAL",
		"STRING_LITERAL",
		"an identifier",
		"DOT",
		"LPAREN",
		"RPAREN",
		"COMMA",
		"SEMI",
		"WS",
		"NEWLINE",
		"ESC",
		"HEX_DIGIT",
		"EXPONENT",
		"FLOAT_SUFFIX",
		"DOUBLE_SUFFIX",
		"UNICODE_DIGIT",
		"UNICODE_STR",
		"ASSIGN",
		"DIV_ASSIGN",
		"PLUS_ASSIGN",
		"INC",
		"MINUS_ASSIGN",
		"DEC",
		"STAR_ASSIGN",
		"SR",
		"SL",
		"BOR_ASSIGN",
		"BAND_ASSIGN",
		"QUERY_TREE",
		"CANDIDATE_CLASS",
		"PARAMETER_DECL",
		"VARIABLE_DECL",
		"OBJECT_EQUAL",
		"OBJECT_NOT_EQUAL",
		"COLLECTION_EQUAL",
		"COLLECTION_NOT_EQUAL",
		"UNARY_MINUS",
		"UNARY_PLUS",
		"CONCAT",
		"CAST",
		"FIELD_ACCESS",
		"STATIC_FIELD_ACCESS",
		"NAVIGATION",
		"CONTAINS",
		"STARTS_WITH",
		"ENDS_WITH",
		"IS_EMPTY",
		"VARIABLE_ACCESS",
		"PARAMETER_ACCESS",
		"TYPE",
		"CONSTANT",
		"BOOLEAN_LITERAL",
		"BYTE_LITERAL",
		"SHORT_LITERAL",
		"ARG_LIST"
	};
	
	/**
	 * Resync sets, one per rule. After a reported error the rule skips input until it reaches a
	 * token in its set. Each bit stands for a token type, so the sets have to follow the numbering
	 * in _tokenNames.
	 */
	private static final long[] _tokenSet_0_data_ = { 2L, 0L };
	/**
	 * _tokenSet_0 is the resync set of all five entry rules, used after an error in any of them.
	 */
	public static final BitSet _tokenSet_0 = new BitSet(_tokenSet_0_data_);
	private static final long[] _tokenSet_1_data_ = { 140737488355330L, 0L };
	/**
	 * _tokenSet_1 is the resync set of declareImport, qualifiedNameStar and declareVariable.
	 */
	public static final BitSet _tokenSet_1 = new BitSet(_tokenSet_1_data_);
	private static final long[] _tokenSet_2_data_ = { 4398046641664L, 0L };
	/**
	 * _tokenSet_2 is tested on the second token: after a separator in the parameter and variable
	 * lists, and after "(" in the cast trial.
	 */
	public static final BitSet _tokenSet_2 = new BitSet(_tokenSet_2_data_);
	private static final long[] _tokenSet_3_data_ = { 70368744177666L, 0L };
	/**
	 * _tokenSet_3 is the resync set of declareParameter and orderSpec.
	 */
	public static final BitSet _tokenSet_3 = new BitSet(_tokenSet_3_data_);
	private static final long[] _tokenSet_4_data_ = { 39582418599936L, 0L };
	/**
	 * _tokenSet_4 is shared as the resync set by type, qualifiedName and primitiveType.
	 */
	public static final BitSet _tokenSet_4 = new BitSet(_tokenSet_4_data_);
	private static final long[] _tokenSet_5_data_ = { 5764633894335676480L, 0L };
	/**
	 * _tokenSet_5 is tested on the token after a comma in parseOrdering and is also the resync set
	 * of invalidOperator.
	 */
	public static final BitSet _tokenSet_5 = new BitSet(_tokenSet_5_data_);
	private static final long[] _tokenSet_6_data_ = { 105553116266882L, 0L };
	/**
	 * _tokenSet_6 is shared as the resync set by expression and invalidExpression.
	 */
	public static final BitSet _tokenSet_6 = new BitSet(_tokenSet_6_data_);
	private static final long[] _tokenSet_7_data_ = { 35184372088832L, 0L };
	/**
	 * _tokenSet_7 is the resync set of expressionList.
	 */
	public static final BitSet _tokenSet_7 = new BitSet(_tokenSet_7_data_);
	/**
	 * Sets with more than one word also cover token types of 64 and above, since each long holds
	 * 64 bits.
	 */
	private static final long[] _tokenSet_8_data_ = { -5908617157993823870L, 
		15L, 0L, 0L };
	/**
	 * _tokenSet_8 through _tokenSet_15 are the resync sets of the binary operator rules, one each,
	 * in order from conditionalOrExpression down to multiplicativeExpression.
	 */
	public static final BitSet _tokenSet_8 = new BitSet(_tokenSet_8_data_);
	private static final long[] _tokenSet_9_data_ = { -5908617155846340222L, 
		15L, 0L, 0L };
	public static final BitSet _tokenSet_9 = new BitSet(_tokenSet_9_data_);
	private static final long[] _tokenSet_10_data_ = { -5908617147256405630L, 
		15L, 0L, 0L };
	public static final BitSet _tokenSet_10 = new BitSet(_tokenSet_10_data_);
	private static final long[] _tokenSet_11_data_ = { -5908617146182663806L, 
		15L, 0L, 0L };
	public static final BitSet _tokenSet_11 = new BitSet(_tokenSet_11_data_);
	private static final long[] _tokenSet_12_data_ = { -5908617141887696510L, 
		15L, 0L, 0L };
	public static final BitSet _tokenSet_12 = new BitSet(_tokenSet_12_data_);
	private static final long[] _tokenSet_13_data_ = { -5908617141884550782L, 
		15L, 0L, 0L };
	public static final BitSet _tokenSet_13 = new BitSet(_tokenSet_13_data_);
	private static final long[] _tokenSet_14_data_ = { -5908617141821636222L, 
		15L, 0L, 0L };
	public static final BitSet _tokenSet_14 = new BitSet(_tokenSet_14_data_);
	private static final long[] _tokenSet_15_data_ = { -5908617141620309630L, 
		15L, 0L, 0L };
	public static final BitSet _tokenSet_15 = new BitSet(_tokenSet_15_data_);
	private static final long[] _tokenSet_16_data_ = { -5908617140815003262L, 
		15L, 0L, 0L };
	/**
	 * _tokenSet_16 is shared as the resync set by unaryExpression, unaryExpressionNotPlusMinus and
	 * postfixExpression.
	 */
	public static final BitSet _tokenSet_16 = new BitSet(_tokenSet_16_data_);
	private static final long[] _tokenSet_17_data_ = { 26319560507456L, 0L };
	/**
	 * _tokenSet_17 and _tokenSet_18 are the first-token and second-token tests that send input to
	 * postfixExpression once the cast trial has failed or was not tried.
	 */
	public static final BitSet _tokenSet_17 = new BitSet(_tokenSet_17_data_);
	private static final long[] _tokenSet_18_data_ = { -143974450587631166L, 
		15L, 0L, 0L };
	public static final BitSet _tokenSet_18 = new BitSet(_tokenSet_18_data_);
	private static final long[] _tokenSet_19_data_ = { -5908608344721981054L, 
		15L, 0L, 0L };
	/**
	 * _tokenSet_19 is shared as the resync set by primary, argList and literal.
	 */
	public static final BitSet _tokenSet_19 = new BitSet(_tokenSet_19_data_);
	
}
