package com.sap.jdo.common.query.jdoqlc;

import com.sap.jdo.query.JDOQueryException;

import javax.jdo.I18NHelper;

/**
 * Reports the errors of one query compilation. The context is the Query method whose string is
 * being compiled; an error is thrown at once as a JDOQueryException naming context, line and
 * column, so compilation stops at the first error.
 */
public class ErrorMsg {

    protected static final I18NHelper msg = I18NHelper.getInstance("com.sap.jdo.common.query.Bundle");

    protected String context;

    public void setContext(String name) {
        context = name;
    }

    public void error(int line, int column, String text) {
        throw new JDOQueryException(
            msg.msg("EXC_PositionInfo", context + "(" + line + "," + column + ")", text));
    }
}
