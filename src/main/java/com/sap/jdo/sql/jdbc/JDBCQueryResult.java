package com.sap.jdo.sql.jdbc;

import com.sap.jdo.query.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;

  /**
   * A read-only collection view over one JDBCQueryRequest. Rows are cached in _instances as
   * iterators advance. Once the request is closed, every row is cached and new iterators read the
   * list.
   */
  class JDBCQueryResult implements QueryResult {
    
    private List              _instances = new ArrayList(128);
    private PersistenceManager _pm;
    private JDBCQueryRequest _request;
    private String _requestString;
    private boolean _requestIsClosed;
    /**
     * Emptiness cache with three states: UNKNOWN until asked, then EMPTY or NOTEMPTY.
     */
    private byte _empty;
    private final byte UNKNOWN = 0;
    private final byte EMPTY   = 1;
    private final byte NOTEMPTY= 2;
    
    /**
     * Every iterator handed out, so close() can stop them all.
     */
    private Collection _iterators = new ArrayList();
    
    public JDBCQueryResult(PersistenceManager pm, JDBCQueryRequest request, String requestString) {
      super();
      _pm = pm;
      _request = request;
      _requestString = requestString;
      _requestIsClosed = false;
      _empty = (request.emptyRequest() ? EMPTY : UNKNOWN);
    }
    
    
    /**
     * A closed request means all rows are cached, so the list can be served directly.
     */
    public Iterator iterator() {
      Iterator it;

      // Check if there's already results
      if (allLoaded()) {
        // Iterator to retrieve previously loaded object
        it = new JDBCCollectionIterator(_instances.iterator());
      } else {
        // Iterator querying results
        it = new JDBCQueryIterator();
      }
      // Add iterator to list of open iterators
      _iterators.add(it);
      
      return it;
    }
    
    public PersistenceManager getPersistenceManager() {
      return _pm;
    }
    
    // Don't support any modification
    
    public void clear() {
      throw new UnsupportedOperationException("Method clear() not supported");
    }
    
    public boolean retainAll() {
      throw new UnsupportedOperationException("Method retainAll() not supported");
    }
    
    public boolean retainAll(Collection c) {
      throw new UnsupportedOperationException("Method retainAll() not supported");
    }
    
    public boolean addAll(Collection c) {
      throw new UnsupportedOperationException("Method addAll() not supported");
    }
    
    public boolean add(Object o) {
      throw new UnsupportedOperationException("Method add() not supported");
    }
    
    public boolean removeAll(Collection c) {
      throw new UnsupportedOperationException("Method removeAll() not supported");
    }
    
    public boolean remove(Object o) {
      throw new UnsupportedOperationException("Method remove() not supported");
    }
    
    /**
     * Must load every row before the answer is complete.
     */
    public boolean containsAll(Collection c) {
      checkNotClosed();
      // Load all objects
      loadAll();
      return _instances.containsAll(c);
    }
        
    public boolean contains(Object o) {
      // Check if request closed
      checkNotClosed();
      
      if (allLoaded()) {
        // Check if list contains object
        return _instances.contains(o);
      } else {
        // Throws unsupported operation exception when closed
        checkNotClosed();
        // Check if current objects contains objects
        if (_instances.contains(o))
          return true;

        // Check again while holding the list lock
        synchronized (this._instances) {
          if (_instances.contains(o))
            return true;
        }
        // Reads to the end, caching every row.
        loadAll();
        
        // Check loaded instances
        return _instances.contains(o);
      }
    }
    
    public Object[] toArray() {
      // Check if request closed
      checkNotClosed();
      // Load all objects
      loadAll();
      return _instances.toArray();
    }
    
    public Object[] toArray(Object[] o) {
      // Check if request closed
      checkNotClosed();
      // Load all objects
      loadAll();
      return _instances.toArray(o);
    }
    
    /**
     * _request.hasNext() only peeks, so no row is lost. The answer is computed once and then
     * cached.
     */
    public boolean isEmpty() {
      // Check if request closed
      checkNotClosed();
      if (_empty == UNKNOWN) {
        if (_request.hasNext()) {
          _empty = NOTEMPTY;
        } else {
          _empty = EMPTY;
        }
      }
      return _empty == EMPTY;
    }
    
    /**
     * Reports Integer.MAX_VALUE until all rows are loaded. Calling size() never triggers loading.
     */
    public int size() {
      int rc;
      // Check if request closed
      checkNotClosed();
      if (allLoaded()) {
        rc = _instances.size();
      } else {
        rc = Integer.MAX_VALUE;
      }
      
      return rc;
    }
    
    boolean isClosed() {
      return this._requestIsClosed;
    }
    
    /**
     * Idempotent. Afterwards contains, size, toArray and isEmpty throw
     * UnsupportedOperationException.
     */
    public void close() {
      
      if (_requestIsClosed) return;
      
      _requestIsClosed = true;
      
      // Close open query request instance
      this._request.close();
      // Close open iterators
      Iterator it = this._iterators.iterator();
      while(it.hasNext()) {
        ((JDBCQueryResultIterator)it.next()).close();
      }
    }
    
    /**
     * o.containsAll(this) iterates this result and so loads rows. size() is exact only once
     * everything is loaded.
     */
    public boolean equals(Object o) {
      // Check if o is a collection
      if (!(o instanceof Collection)) {
        return false;
      }
      if (((Collection)o).containsAll(this) && ((Collection)o).size() == size())
        return true;

      return false;
    }
    
    public String toString() {
      return "JDBCQueryResult for: "+this._requestString;
    }
    
    /**
     * A closed request is the signal that _instances holds every row.
     */
    private synchronized boolean allLoaded() {
      return _request.isClosed();
    }
    
    /**
     * The iterator closes the request itself when it runs out of rows. It also stays registered in
     * _iterators.
     */
    private synchronized void loadAll() {
      // Load all objects
      if (!_request.isClosed()) {
        // Access and load all objects
        for(Iterator it = iterator(); it.hasNext();)
          it.next();
      }

      // Close query request
      this._request.close();
    }
    
    private void checkNotClosed() {
      if (this._requestIsClosed)
        throw new UnsupportedOperationException("Query result already closed");
    }
    
    // Query Result implements iterator directly to query
    class JDBCQueryIterator implements JDBCQueryResultIterator {
      
      /**
       * Position in the shared _instances list. A later iterator replays cached rows before
       * pulling new ones.
       */
      private int _position = 0;
      private boolean _iteratorIsClosed = false;
      
      // Iterator
      public boolean hasNext() {
        
        // isEmpty() may peek at the request and throws once this result is closed.
        if (_iteratorIsClosed || JDBCQueryResult.this.isEmpty()) {
          return false;
        }
        
        // Check if already object exists
        synchronized (JDBCQueryResult.this._instances) {
          // Rows already cached by another iterator are served first.
          if (_position < JDBCQueryResult.this._instances.size())
            return true;
          
          // A closed request has handed out all its rows.
          if (JDBCQueryResult.this._request.isClosed())
            return false;
          
          if (JDBCQueryResult.this._request.hasNext())
            return true;
        
          // Close request
          JDBCQueryResult.this._request.close();
          // No more elements could be found
          return false;
        }
      }
      
      public Object next() {
        if (_iteratorIsClosed) throw new NoSuchElementException("Iterator already closed");
        // Check if next element exists
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        
        Object next;
        // When _position is past the cached rows, it equals the list size, so the add appends.
        synchronized (JDBCQueryResult.this._instances) {
          // Check if instance already retrieved from query request
          if (_position < JDBCQueryResult.this._instances.size()) {
            // Retrieve from list
            next = JDBCQueryResult.this._instances.get(_position);
          } else {
            // Load from query request
            next = JDBCQueryResult.this._request.next();
            // Add to result list
            JDBCQueryResult.this._instances.add(_position,next);
          }
        }
        _position++;
        
        return next;
      }
      
      public void remove() {
        // Remove not supported
        throw new UnsupportedOperationException("Method remove() not supported");
      }
      
      public void close() {
        this._iteratorIsClosed = true;
      }
    }
    
    // Query Result already loaded
    class JDBCCollectionIterator implements JDBCQueryResultIterator {
      private Iterator _it;
      private boolean _iteratorIsClosed=false;
      
      JDBCCollectionIterator(Iterator it) {
        this._it = it;
      }
      
      public void close() {
        this._iteratorIsClosed = true;
      }
      
      public boolean hasNext() {
        if (_iteratorIsClosed)
          return false;
        return _it.hasNext();
      }
      
      public Object next() {
        if (_iteratorIsClosed) throw new NoSuchElementException("Iterator already closed");
        return _it.next();
      }
      
      public void remove() {
        if (_iteratorIsClosed) throw new UnsupportedOperationException("Iterator already closed");
        // Remove not supported: _it runs over the rows shared by every iterator
        throw new UnsupportedOperationException("Method remove() not supported");
      }
    }
    
    /**
     * Lets close() end an iteration early.
     */
    interface JDBCQueryResultIterator extends Iterator {
      void close();
    }
  }
