package com.sap.jdo.common.query.jdoqlc;

import antlr.ANTLRException;
import antlr.CommonToken;
import antlr.MismatchedTokenException;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;

import java.util.HashMap;
import java.util.Map;

import javax.jdo.I18NHelper;

/**
 * Splits a query string into tokens for JDOQLParser. Whitespace is skipped. Char and string
 * literals keep their quotes and escapes, and number literals their suffix, since the parser and
 * the literal nodes read them from the text. Assignment, increment and shift operators are tokens
 * of their own only so that the parser can name them in its error message.
 */
public class JDOQLLexer implements TokenStream, JDOQLTokenTypes {

    /**
     * Token of the query language; the parser also makes them for the nodes it adds itself.
     */
    public static class JDOQLToken extends CommonToken {

        public JDOQLToken(int type, String text) {
            super(type, text);
        }
    }

    protected static final I18NHelper msg = I18NHelper.getInstance("com.sap.jdo.common.query.Bundle");

    private static final Map keywords = new HashMap();

    /** Operators by their text; a two-character operator wins over its first character. */
    private static final Map operators = new HashMap();

    static {
        String[] words = { "import", "this", "ascending", "descending", "boolean", "byte", "char",
            "short", "int", "float", "long", "double", "null", "true", "false" };
        int[] wordTypes = { IMPORT, THIS, ASCENDING, DESCENDING, BOOLEAN, BYTE, CHAR,
            SHORT, INT, FLOAT, LONG, DOUBLE, NULL, TRUE, FALSE };
        for (int i = 0; i < words.length; i++) {
            keywords.put(words[i], new Integer(wordTypes[i]));
        }
        String[] ops = { "==", "!=", ">=", "<=", "||", "&&", "/=", "+=", "++", "-=", "--", "*=",
            ">>", "<<", "|=", "&=", "=", "!", ">", "<", "+", "-", "*", "/", "|", "&", "~", ".",
            "(", ")", ",", ";" };
        int[] opTypes = { EQUAL, NOT_EQUAL, GE, LE, OR, AND, DIV_ASSIGN, PLUS_ASSIGN, INC,
            MINUS_ASSIGN, DEC, STAR_ASSIGN, SR, SL, BOR_ASSIGN, BAND_ASSIGN, ASSIGN, LNOT, GT, LT,
            PLUS, MINUS, STAR, DIV, BOR, BAND, BNOT, DOT, LPAREN, RPAREN, COMMA, SEMI };
        for (int i = 0; i < ops.length; i++) {
            operators.put(ops[i], new Integer(opTypes[i]));
        }
    }

    private final String input;

    private int pos;

    private int line = 1;

    private int column = 1;

    public JDOQLLexer(String input) {
        this.input = input;
    }

    public Token nextToken() throws TokenStreamException {
        while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
            advance(1);
        }
        int startLine = line;
        int startColumn = column;
        int start = pos;
        int type;
        char c = charAt(pos);
        if (pos >= input.length()) {
            type = EOF;
        }
        else if (Character.isJavaIdentifierStart(c)) {
            while (pos < input.length() && Character.isJavaIdentifierPart(input.charAt(pos))) {
                advance(1);
            }
            Integer keyword = (Integer)keywords.get(input.substring(start, pos));
            type = (keyword != null) ? keyword.intValue() : IDENT;
        }
        else if (Character.isDigit(c) || (c == '.' && Character.isDigit(charAt(pos + 1)))) {
            type = number();
        }
        else if (c == '\'' || c == '"') {
            advance(1);
            while (charAt(pos) != c) {
                if (pos >= input.length() || charAt(pos) == '\n') {
                    throw error(msg.msg("EXC_UnterminatedLiteral", input.substring(start, pos)),
                                startLine, startColumn);
                }
                advance(charAt(pos) == '\\' ? 2 : 1);
            }
            advance(1);
            type = (c == '\'') ? CHAR_LITERAL : STRING_LITERAL;
        }
        else {
            Integer op = (Integer)operators.get(input.substring(pos, Math.min(pos + 2, input.length())));
            if (op != null) {
                advance(2);
            }
            else if ((op = (Integer)operators.get(String.valueOf(c))) != null) {
                advance(1);
            }
            else {
                throw error(msg.msg("EXC_UnexpectedChar", String.valueOf(c)), line, column);
            }
            type = op.intValue();
        }
        Token tok = new JDOQLToken(type, (type == EOF) ? "<EOF>" : input.substring(start, pos));
        tok.setLine(startLine);
        tok.setColumn(startColumn);
        return tok;
    }

    /**
     * Reads a decimal, octal or hex integer (suffix l or L makes it long) or a floating point
     * number (suffix f or F makes it float, otherwise double).
     */
    private int number() {
        boolean floating = false;
        if (charAt(pos) == '0' && Character.toLowerCase(charAt(pos + 1)) == 'x') {
            advance(2);
            while (Character.digit(charAt(pos), 16) >= 0) {
                advance(1);
            }
        }
        else {
            skipDigits();
            if (charAt(pos) == '.') {
                floating = true;
                advance(1);
                skipDigits();
            }
            if (Character.toLowerCase(charAt(pos)) == 'e') {
                floating = true;
                advance((charAt(pos + 1) == '+' || charAt(pos + 1) == '-') ? 2 : 1);
                skipDigits();
            }
        }
        char suffix = Character.toLowerCase(charAt(pos));
        if (suffix == 'l' && !floating) {
            advance(1);
            return LONG_LITERAL;
        }
        if (suffix == 'f' || suffix == 'd') {
            advance(1);
            return (suffix == 'f') ? FLOAT_LITERAL : DOUBLE_LITERAL;
        }
        return floating ? DOUBLE_LITERAL : INT_LITERAL;
    }

    private void skipDigits() {
        while (Character.isDigit(charAt(pos))) {
            advance(1);
        }
    }

    private char charAt(int i) {
        return (i < input.length()) ? input.charAt(i) : 0;
    }

    /** Moves on by n characters, counting lines and columns. */
    private void advance(int n) {
        for (int i = 0; i < n && pos < input.length(); i++) {
            if (input.charAt(pos++) == '\n') {
                line++;
                column = 1;
            }
            else {
                column++;
            }
        }
    }

    private static TokenStreamException error(String text, int line, int column) {
        return new TokenStreamRecognitionException(new RecognitionException(text, null, line, column));
    }

    /**
     * Reports a parser or lexer exception through errorMsg at the position it names. A token the
     * parser did not expect is named by its text, the end of the string by its own message.
     */
    public static void handleANTLRException(ANTLRException ex, ErrorMsg errorMsg) {
        if (ex instanceof TokenStreamRecognitionException) {
            ex = ((TokenStreamRecognitionException)ex).recog;
        }
        if (!(ex instanceof RecognitionException)) {
            errorMsg.error(0, 0, ex.getMessage());
        }
        RecognitionException re = (RecognitionException)ex;
        Token tok = null;
        if (re instanceof NoViableAltException) {
            tok = ((NoViableAltException)re).token;
        }
        else if (re instanceof MismatchedTokenException) {
            tok = ((MismatchedTokenException)re).token;
        }
        String text = re.getMessage();
        if (tok != null) {
            text = (tok.getType() == EOF) ? msg.msg("EXC_UnexpectedEOF")
                : msg.msg("EXC_UnexpectedToken", tok.getText());
        }
        errorMsg.error(re.getLine(), re.getColumn(), text);
    }
}
