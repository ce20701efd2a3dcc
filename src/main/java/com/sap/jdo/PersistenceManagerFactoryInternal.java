package com.sap.jdo;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * Extends the standard factory with internal services: class descriptors, object-id and
 * tracked-class lookups, a transcriber factory, and getting and releasing a store manager per
 * persistence manager.
 */
public interface PersistenceManagerFactoryInternal
  extends PersistenceManagerFactory
{
  public
  TranscriberFactory getTranscriberFactory();

  public
  Class getObjectIdClass(Class pcClass);

  public
  StoreManager getStoreManager(PersistenceManager persistenceManager);

  public
  void releaseStoreManager(PersistenceManager persistenceManager);

  public
  Class getTrackedClass(Class pcClass);

  public
  ClassDescriptor getClassDescriptor(Class pcClass);
}
