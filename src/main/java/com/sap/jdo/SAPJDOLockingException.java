/*
 * Unchecked JDO user exception for a failed locking request. Each constructor hands its arguments
 * to the matching JDOUserException constructor, so the message, nested causes and failed object
 * are kept there.
 */
package com.sap.jdo;

import javax.jdo.JDOUserException;

/**
 * Exception signalling a failed locking request.
 *
 */
public class SAPJDOLockingException
   extends JDOUserException
{
   public SAPJDOLockingException()
   {
      super();
   }

   public SAPJDOLockingException(String msg)
   {
      super(msg);
   }

   public SAPJDOLockingException(String msg, Throwable[] nested)
   {
      super(msg, nested);
   }

   public SAPJDOLockingException(String msg, Throwable nested)
   {
      super(msg, nested);
   }

   public SAPJDOLockingException(String msg, Object failed)
   {
      super(msg, failed);
   }

   public SAPJDOLockingException(String msg, Throwable[] nested, Object failed)
   {
      super(msg, nested, failed);
   }

   public SAPJDOLockingException(String msg, Throwable nested, Object failed)
   {
      super(msg, nested, failed);
   }
   
}
