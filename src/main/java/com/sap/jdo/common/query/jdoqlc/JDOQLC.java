package com.sap.jdo.common.query.jdoqlc;

import antlr.ANTLRException;
import antlr.ASTFactory;

import com.sap.jdo.ClassDescriptor;
import com.sap.jdo.FieldDescriptor;
import com.sap.jdo.TypeDescriptor;
import com.sap.jdo.common.query.tree.Tree;
import com.sap.jdo.common.query.util.type.IntegralType;
import com.sap.jdo.common.query.util.type.NumberType;
import com.sap.jdo.common.query.util.type.TypeTable;
import com.sap.jdo.query.ConstantExpression;
import com.sap.jdo.query.Expression;
import com.sap.jdo.query.QueryTree;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.I18NHelper;

/**
 * The query compiler. It parses each string of a query with JDOQLParser, then resolves and checks
 * the parser's tree (the semantic pass): type names through the imports, identifiers as variable,
 * parameter or field of the candidate class, dots as field access, static field access or method
 * call, and the operand types of every operator. The result is a QueryTree whose nodes are made
 * through its factory and know their java class. The first error ends the compilation with a
 * JDOQueryException that names the Query method and the position.
 */
public class JDOQLC implements JDOQLTokenTypes {

    protected static final I18NHelper msg = I18NHelper.getInstance("com.sap.jdo.common.query.Bundle");

    /** The primitive classes of the token types BOOLEAN to DOUBLE. */
    private static final Class[] primitives = { Boolean.TYPE, Byte.TYPE, Character.TYPE,
        Short.TYPE, Integer.TYPE, Float.TYPE, Long.TYPE, Double.TYPE };

    protected ErrorMsg errorMsg = new ErrorMsg();

    protected TypeTable typeTable;

    protected QueryTree tree;

    /** Single-type imports by simple name. */
    protected Map imports = new HashMap();

    /** Package prefixes searched for a simple type name, in order. */
    protected List packages = new ArrayList();

    public JDOQLC(TypeTable typeTable) {
        this.typeTable = typeTable;
    }

    /**
     * Compiles a query; each string may be null. The filter must be of type boolean, each ordering
     * expression of an orderable type.
     */
    public QueryTree compile(Class candidateClass, String importString, String parameters,
                             String variables, String filter, String ordering) {
        tree = new Tree();
        tree.setCandidateClass(candidateClass);
        String name = candidateClass.getName();
        imports.clear();
        packages.clear();
        packages.add(name.substring(0, name.lastIndexOf('.') + 1));
        packages.add("java.lang.");
        for (JDOQLAST ast = parse(importString, 0); ast != null; ast = next(ast)) {
            JDOQLAST nameAst = ast.getChild(0);
            String typeName = qualifiedName(nameAst);
            if (ast.getType() == IMPORT_ON_DEMAND) {
                packages.add(packages.size() - 1, typeName + ".");
            }
            else {
                imports.put(typeName.substring(typeName.lastIndexOf('.') + 1), type(nameAst));
            }
        }
        declare(parse(parameters, 1), true);
        declare(parse(variables, 2), false);
        JDOQLAST ast = parse(filter, 3);
        if (ast != null) {
            Expression expr = expression(ast);
            if (!isBoolean(expr)) {
                error(ast, msg.msg("EXC_FilterNotBoolean", typeName(expr)));
            }
            tree.setFilter(expr);
        }
        for (ast = parse(ordering, 4); ast != null; ast = next(ast)) {
            Expression expr = expression(ast.getChild(0));
            Class cls = expr.getJavaClass();
            if (cls == null || isBoolean(expr)
                || !(cls.isPrimitive() || Comparable.class.isAssignableFrom(cls))) {
                error(ast, msg.msg("EXC_NotOrderable", typeName(expr)));
            }
            if (ast.getType() == ASCENDING) {
                tree.addAscendingOrdering(expr);
            }
            else {
                tree.addDescendingOrdering(expr);
            }
        }
        return tree;
    }

    /**
     * Parses text as the part of a query that rule names: 0 imports, 1 parameters, 2 variables,
     * 3 filter, 4 ordering. Returns the first of the trees, null for no text.
     */
    protected JDOQLAST parse(String text, int rule) {
        if (text == null) {
            return null;
        }
        JDOQLParser parser = new JDOQLParser(new JDOQLLexer(text));
        parser.init(errorMsg);
        parser.setASTFactory(new ASTFactory());
        parser.setASTNodeClass(JDOQLAST.class.getName());
        try {
            switch (rule) {
            case 0: parser.parseImports(); break;
            case 1: parser.parseParameters(); break;
            case 2: parser.parseVariables(); break;
            case 3: parser.parseFilter(); break;
            default: parser.parseOrdering(); break;
            }
        }
        catch (ANTLRException ex) {
            JDOQLLexer.handleANTLRException(ex, errorMsg);
        }
        return (JDOQLAST)parser.getAST();
    }

    /** Declares the parameters or variables of the parser's declaration trees. */
    protected void declare(JDOQLAST ast, boolean parameter) {
        for (; ast != null; ast = next(ast)) {
            JDOQLAST nameAst = ast.getChild(1);
            String name = nameAst.getText();
            Class cls = type(ast.getChild(0));
            if (tree.getDeclaredParameters().containsKey(name)
                || tree.getDeclaredVariables().containsKey(name)) {
                error(nameAst, msg.msg("EXC_DuplicateDeclaration", name));
            }
            if (parameter) {
                tree.declareParameter(cls, name);
                ((JDOQLAST)tree.getDeclaredParameters().get(name)).setPosition(nameAst);
            }
            else {
                tree.declareVariable(cls, name);
            }
        }
    }

    /**
     * Resolves and checks the parser's expression tree ast and returns the node made for it.
     */
    protected Expression expression(JDOQLAST ast) {
        int type = ast.getType();
        switch (type) {
        case THIS:
            return tree.newThis();
        case IDENT:
            return identifier(ast);
        case DOT:
            return dot(ast);
        case NULL: case TRUE: case FALSE: case INT_LITERAL: case LONG_LITERAL: case FLOAT_LITERAL:
        case DOUBLE_LITERAL: case CHAR_LITERAL: case STRING_LITERAL:
            return tree.newConstant(((ConstantExpression)ast).getValue());
        case CAST:
            return cast(ast);
        case LNOT: case BNOT: case UNARY_PLUS: case UNARY_MINUS:
            Expression expr = expression(ast.getChild(0));
            if (type == LNOT ? !isBoolean(expr)
                : !isNumber(expr) || (type == BNOT && !(typeOf(expr) instanceof IntegralType))) {
                error(ast, msg.msg("EXC_InvalidOperand", ast.getText(), typeName(expr)));
            }
            if (type == UNARY_MINUS && expr instanceof ConstantExpression) {
                // -literal is folded into a negative literal
                return tree.newConstant(
                    ((NumberType)typeOf(expr)).negate((Number)((ConstantExpression)expr).getValue()));
            }
            return tree.newUnary(type, expr);
        default:
            Expression left = expression(ast.getChild(0));
            Expression right = expression(ast.getChild(1));
            boolean valid;
            switch (type) {
            case OR: case AND: case BOR: case BAND:
                valid = isBoolean(left) && isBoolean(right);
                break;
            case EQUAL: case NOT_EQUAL:
                valid = (isBoolean(left) && isBoolean(right))
                    || (isNumberOrChar(left) && isNumberOrChar(right))
                    || isCompatible(left, right);
                break;
            case GE: case GT: case LE: case LT:
                Class cls = left.getJavaClass();
                valid = (isNumberOrChar(left) && isNumberOrChar(right))
                    || (cls != null && !isBoolean(left) && right.getJavaClass() != null
                        && Comparable.class.isAssignableFrom(Tree.toWrapperClass(cls))
                        && isCompatible(left, right));
                break;
            case PLUS:
                valid = left.getJavaClass() == String.class || right.getJavaClass() == String.class
                    || (isNumber(left) && isNumber(right));
                break;
            case MINUS: case STAR: case DIV:
                valid = isNumber(left) && isNumber(right);
                break;
            default:
                error(ast, msg.msg("EXC_UnexpectedToken", ast.getText()));
                return null;
            }
            if (!valid) {
                error(ast, msg.msg("EXC_InvalidOperands", ast.getText(),
                                   typeName(left) + ", " + typeName(right)));
            }
            return tree.newBinary(type, left, right);
        }
    }

    /**
     * An identifier alone: a variable, a parameter or a field of the candidate class, in this
     * order.
     */
    protected Expression identifier(JDOQLAST ast) {
        String name = ast.getText();
        if (tree.getDeclaredVariables().containsKey(name)) {
            return tree.newVariableAccess(name);
        }
        if (tree.getDeclaredParameters().containsKey(name)) {
            return tree.newParameterAccess(name);
        }
        if (!isField(name)) {
            error(ast, msg.msg("EXC_UnknownIdentifier", name));
        }
        return field(tree.newThis(), ast);
    }

    /**
     * DOT(target, name) is a field access, or a static field access if target is a type name;
     * DOT(target, name, ARG_LIST(...)) is a method call.
     */
    protected Expression dot(JDOQLAST ast) {
        JDOQLAST target = ast.getChild(0);
        JDOQLAST name = ast.getChild(1);
        JDOQLAST args = next(name);
        if (args != null) {
            return methodCall(target, name, args);
        }
        JDOQLAST first = target;
        while (first.getType() == DOT) {
            first = first.getChild(0);
        }
        if (first.getType() != IDENT || tree.getDeclaredVariables().containsKey(first.getText())
            || tree.getDeclaredParameters().containsKey(first.getText()) || isField(first.getText())) {
            return field(expression(target), name);
        }
        String typeName = qualifiedName(target);
        Class cls = findType(typeName);
        if (cls == null) {
            error(first, msg.msg("EXC_UnknownIdentifier", typeName));
        }
        FieldDescriptor field = ((ClassDescriptor)typeTable.checkType(cls)).getFieldDescriptor(name.getText());
        if (field == null || !Modifier.isStatic(field.getJavaField().getModifiers())) {
            error(name, msg.msg("EXC_UnknownField", name.getText(), cls.getName()));
        }
        return tree.newStaticFieldAccess(field);
    }

    /** Access to the field that ast names in the value of target. */
    protected Expression field(Expression target, JDOQLAST ast) {
        Class cls = target.getJavaClass();
        FieldDescriptor field = (cls == null || cls.isPrimitive()) ? null
            : ((ClassDescriptor)typeTable.checkType(cls)).getFieldDescriptor(ast.getText());
        if (field == null) {
            error(ast, msg.msg("EXC_UnknownField", ast.getText(), typeName(target)));
        }
        return tree.newFieldAccess(target, field);
    }

    /**
     * The supported methods: contains(Object) and isEmpty() of a Collection, startsWith(String)
     * and endsWith(String) of a String.
     */
    protected Expression methodCall(JDOQLAST targetAst, JDOQLAST name, JDOQLAST args) {
        Expression target = expression(targetAst);
        JDOQLAST argAst = args.getChild(0);
        Expression arg = (argAst == null) ? null : expression(argAst);
        String method = name.getText();
        int count = args.getNumberOfChildren();
        int code = -1;
        if (Tree.isA(Collection.class, target.getJavaClass())) {
            code = ("contains".equals(method) && count == 1) ? CONTAINS
                : ("isEmpty".equals(method) && count == 0) ? IS_EMPTY : -1;
        }
        else if (target.getJavaClass() == String.class && count == 1
                 && Tree.isA(String.class, arg.getJavaClass())) {
            code = "startsWith".equals(method) ? STARTS_WITH
                : "endsWith".equals(method) ? ENDS_WITH : -1;
        }
        if (code < 0) {
            error(name, msg.msg("EXC_UnsupportedMethod", method, typeName(target)));
        }
        return tree.newMethodCall(code, target, arg);
    }

    /**
     * CAST(type, operand): numbers and chars cast to each other, booleans to boolean, and
     * references to a sub- or superclass.
     */
    protected Expression cast(JDOQLAST ast) {
        Class cls = type(ast.getChild(0));
        Expression expr = expression(ast.getChild(1));
        TypeDescriptor type = typeTable.checkType(cls);
        boolean valid = (type instanceof NumberType || Tree.toPrimitiveClass(cls) == Character.TYPE)
            ? isNumberOrChar(expr)
            : (Tree.toPrimitiveClass(cls) == Boolean.TYPE) ? isBoolean(expr)
            : type.isCompatibleWith(typeOf(expr)) || typeOf(expr).isCompatibleWith(type);
        if (!valid) {
            error(ast, msg.msg("EXC_InvalidCast", typeName(expr), cls.getName()));
        }
        return tree.newCast(cls, expr);
    }

    /** The class that the parser's type tree ast names; an error if there is none. */
    protected Class type(JDOQLAST ast) {
        if (ast.getType() >= BOOLEAN && ast.getType() <= DOUBLE) {
            return primitives[ast.getType() - BOOLEAN];
        }
        String name = qualifiedName(ast);
        Class cls = findType(name);
        if (cls == null) {
            error(ast, msg.msg("EXC_UnknownType", name));
        }
        return cls;
    }

    /**
     * A qualified name is loaded as it is, a simple one looked up in the single-type imports,
     * then in the package of the candidate class, the on-demand imports and java.lang.
     */
    protected Class findType(String name) {
        if (name.indexOf('.') >= 0) {
            return load(name);
        }
        Class cls = (Class)imports.get(name);
        for (int i = 0; cls == null && i < packages.size(); i++) {
            cls = load(packages.get(i) + name);
        }
        return cls;
    }

    /** Loads a class with the class loader of the candidate class; null if there is none. */
    protected Class load(String name) {
        try {
            return Class.forName(name, true, tree.getCandidateClass().getClassLoader());
        }
        catch (ClassNotFoundException ex) {
            return null;
        }
    }

    protected boolean isField(String name) {
        return ((ClassDescriptor)typeTable.checkType(tree.getCandidateClass())).getFieldDescriptor(name) != null;
    }

    protected TypeDescriptor typeOf(Expression expr) {
        Class cls = expr.getJavaClass();
        return (cls == null) ? TypeTable.nullType : typeTable.checkType(cls);
    }

    protected boolean isBoolean(Expression expr) {
        return Tree.toPrimitiveClass(expr.getJavaClass()) == Boolean.TYPE;
    }

    protected boolean isNumber(Expression expr) {
        return typeOf(expr) instanceof NumberType;
    }

    protected boolean isNumberOrChar(Expression expr) {
        return isNumber(expr) || Tree.toPrimitiveClass(expr.getJavaClass()) == Character.TYPE;
    }

    /** Whether one of the types is assignable to the other, or one is null and the other not primitive. */
    protected boolean isCompatible(Expression left, Expression right) {
        return typeOf(left).isCompatibleWith(typeOf(right)) || typeOf(right).isCompatibleWith(typeOf(left));
    }

    protected String typeName(Expression expr) {
        return (expr.getJavaClass() == null) ? "null" : expr.getJavaClass().getName();
    }

    /** The dotted name of a tree of DOT and IDENT nodes. */
    protected String qualifiedName(JDOQLAST ast) {
        return (ast.getType() == DOT)
            ? qualifiedName(ast.getChild(0)) + "." + ast.getChild(1).getText() : ast.getText();
    }

    protected static JDOQLAST next(JDOQLAST ast) {
        return (JDOQLAST)ast.getNextSibling();
    }

    protected void error(JDOQLAST ast, String text) {
        errorMsg.error(ast.getLine(), ast.getColumn(), text);
    }
}
