package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JDOElement;
import com.sap.jdo.model.jdo.JDOExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the model elements; keeps the vendor extensions of the element in document order.
 */
public abstract class JDOElementImpl implements JDOElement {

    private List jdoExtensions = new ArrayList();

    public synchronized JDOExtension createJDOExtension()
    {
        JDOExtension jdoExtension = new JDOExtensionImpl();
        jdoExtensions.add(jdoExtension);
        return jdoExtension;
    }

}
