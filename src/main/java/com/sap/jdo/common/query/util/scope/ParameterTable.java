package com.sap.jdo.common.query.util.scope;

import com.sap.jdo.common.query.tree.Tree;
import com.sap.jdo.query.Declaration;
import com.sap.jdo.query.ValueTable;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of the parameters of one query execution. A declared parameter holds
 * UNDEFINED until a value is set; null is a value.
 */
public class ParameterTable implements ValueTable {

    protected Map declarations = new HashMap();

    protected Map values = new HashMap();

    public void declare(Declaration decl) {
        declarations.put(decl.getName(), decl);
        values.put(decl.getName(), UNDEFINED.getInstance());
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    /**
     * null fits any parameter that is not of a primitive type, any other value a parameter whose
     * type, or the wrapper of its primitive type, is a class of the value.
     */
    public boolean isCompatibleValue(String name, Object obj) {
        Class type = ((Declaration)declarations.get(name)).getJavaClass();
        return (obj == null) ? !type.isPrimitive() : Tree.toWrapperClass(type).isInstance(obj);
    }
}
