/*
 * Supplies the runtime JDOModelFactory, whose models are keyed by class loader. The first
 * getInstance call creates the single factory and registers a RegisterClassListener with
 * JDOImplHelper, so classes registering later are recorded in their loader's model. Each new model
 * gets a RuntimeJavaModel for its loader and, except for the system loader's model, the parent
 * loader's model as parent.
 */
package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;
import com.sap.jdo.model.jdo.JDOModelFactory;

import javax.jdo.I18NHelper;
import javax.jdo.spi.JDOImplHelper;

public class RuntimeJDOModelFactoryImpl
extends JDOModelFactoryImpl
{
    private static JDOModelFactory jdoModelFactory;
    
    private static final I18NHelper msg = 
    I18NHelper.getInstance("com.sap.jdo.common.model.jdo.Bundle");
    
    /**
     * Synchronized on the class so concurrent first calls create and register one factory; a
     * SecurityException from JDOImplHelper becomes JDOModelException.
     */
    public synchronized static JDOModelFactory getInstance()
    throws JDOModelException
    {
        if (jdoModelFactory == null)
        {
            jdoModelFactory = new RuntimeJDOModelFactoryImpl();
            try
            { // register for pcClass registrations
                JDOImplHelper helper = JDOImplHelper.getInstance();
                RegisterClassListener listener = new RegisterClassListener(helper, jdoModelFactory);
                helper.addRegisterClassListener(listener);
            }
            catch (SecurityException ex)
            {
                throw new JDOModelException(msg.msg("EXC_NoJDOImplHelper"), ex);
            }
        }
        return jdoModelFactory;
    }
    
    public JDOModel getJDOModel(Object key)
    throws JDOModelException
    {
        // Any other key type fails with a message naming its class.
        if (!(key instanceof ClassLoader))
        {
            throw new JDOModelException(
            msg.msg("EXC_InvalidJDOModelKey", key.getClass().getName()));
        }
        return super.getJDOModel(key);
    }
    
    protected void updateCache(Object key, JDOModel jdoModel)
    throws JDOModelException
    {
        ClassLoader classLoader = (ClassLoader)key;
        jdoModel.setJavaModel(new RuntimeJavaModel(classLoader));
        
        if (classLoader != ClassLoader.getSystemClassLoader())
        {
            try
            {
                // getParent may throw a SecurityException; the model then has no parent
                ClassLoader parentClassLoader = classLoader.getParent();
                if (parentClassLoader != null)
                {
                    // Recurses through getJDOModel, so models are linked up the loader chain to
                    // the system loader or a loader without parent.
                    jdoModel.setParent(getJDOModel(parentClassLoader));
                }
            }
            catch (SecurityException ex)
            {
                jdoModel.setParent(null);
            }
        }
        super.updateCache(key, jdoModel);
    }
    
}
