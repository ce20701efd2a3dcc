/*
 * Extent over the stored instances of one mapped class, optionally including subclasses. Each
 * iterator call gets a fresh iterator from the request factory and remembers it, so closeAll can
 * close every iterator handed out. Those iterators must be JDBCExtentRequest objects for closeAll
 * and close to work.
 */
package com.sap.jdo.sql.jdbc;

import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.common.PersistenceManagerImpl;
import com.sap.jdo.sql.RequestFactory;
import com.sap.jdo.sql.jdbc.request.basic.JDBCExtentRequest;
import com.sap.jdo.sql.mapping.MappingClass;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;

class JDBCExtent implements Extent {

  private Class _candidateClass;
  private boolean _subclasses;
  private PersistenceManagerInternal _pm;
  private RequestFactory _rf;
  private MappingClass _mappingClass;
  /**
   * Every iterator returned by iterator(), kept so closeAll can reach them.
   */
  private Set _iterators;

  public JDBCExtent(Class candidateClass, boolean subclasses, PersistenceManagerInternal pm, RequestFactory rf, MappingClass mappingClass) {
    _candidateClass = candidateClass;
    _subclasses = subclasses;
    _pm = pm;
    _rf = rf;
    _mappingClass = mappingClass;
  }

  public Iterator iterator() {
    // Inside an active transaction that does not ignore the cache, pending changes are flushed
    // first so the extent query sees them.
    if ( _pm.currentTransaction().isActive()
      && ! _pm.getIgnoreCache()
    )
      _pm.flush();
    Iterator iterator = (Iterator) _rf.getExtentRequest(_mappingClass, _subclasses);
    // The set is created on first use, so an extent that is never iterated holds no set.
    if (_iterators == null) {
      _iterators = new HashSet();
    }
    _iterators.add(iterator);
    return iterator;
  }

  public boolean hasSubclasses() {
    return _subclasses;
  }

  public Class getCandidateClass() {
    return _candidateClass;
  }

  public PersistenceManager getPersistenceManager() {
    // Returns the current wrapper of the persistence manager rather than the internal object; the
    // cast requires _pm to be a PersistenceManagerImpl.
    return ( (PersistenceManagerImpl) _pm).getCurrentWrapper();
  }

  public void closeAll() {
    if (_iterators != null) {
      Iterator i = _iterators.iterator();
      while (i.hasNext()) ( (JDBCExtentRequest) i.next()).close();
    }
  }

  public void close(Iterator it) {
    ( (JDBCExtentRequest) it).close();
  }

}
