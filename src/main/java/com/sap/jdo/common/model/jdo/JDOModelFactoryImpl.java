package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;
import com.sap.jdo.model.jdo.JDOModelFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one model per key. A new model is set up by updateCache, which subclasses extend and
 * getJDOModel calls under its lock; it may ask for other keys' models while the new one is not yet
 * cached.
 */
public class JDOModelFactoryImpl implements JDOModelFactory {

    private final Map jdoModels = new HashMap();

    public JDOModel getJDOModel(Object key)
    throws JDOModelException
    {
        synchronized (jdoModels)
        {
            JDOModel jdoModel = (JDOModel)jdoModels.get(key);
            if (jdoModel == null)
            {
                jdoModel = new JDOModelImpl();
                updateCache(key, jdoModel);
            }
            return jdoModel;
        }
    }

    protected void updateCache(Object key, JDOModel jdoModel)
    throws JDOModelException
    {
        jdoModels.put(key, jdoModel);
    }

}
