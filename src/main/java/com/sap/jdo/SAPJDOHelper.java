package com.sap.jdo;

import com.sap.jdo.common.model.jdo.RuntimeJDOModelFactoryImpl;
import com.sap.jdo.model.jdo.JDOModelException;

import javax.jdo.JDOFatalUserException;

/**
 * SAP context for JDO, helper class for client code.
 *
 */
public class SAPJDOHelper {

   /**
    * Register a pc class programmatically.
    *
    * @param pcClass the persistence-capable class to register
    */
   public static void registerPCClass(Class pcClass) {
      try {
         // Looking the class up in the JDO model of its own class loader is the whole
         // registration; a model failure becomes a fatal user exception naming the class.
         RuntimeJDOModelFactoryImpl.getInstance().getJDOModel(pcClass.getClassLoader()).getJDOClass(pcClass.getName(), true);
      }
      catch (JDOModelException ex) {
         throw new JDOFatalUserException("cannot register class " + pcClass.getName(), ex);
      }
   }
   
   /**
    * Get the SAP locking interface.
    *
    * @return Locking implementation
    */
   public static Locking getLocking() {
      return LockingImpl.getInstance();
   }

}
