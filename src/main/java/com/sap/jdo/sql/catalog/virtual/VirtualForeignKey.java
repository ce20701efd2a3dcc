/*
 * Foreign key of the virtual catalog that records each column pair in its base class and also
 * links the foreign key column back to this key.
 */
package com.sap.jdo.sql.catalog.virtual;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.impl.AbstractForeignKey;

public class VirtualForeignKey extends AbstractForeignKey {

  public VirtualForeignKey(JDOCatalogReader catalogReader, String foreignKeyName) {
    super(catalogReader, foreignKeyName);
  }
  
  public VirtualForeignKey(JDOCatalogReader catalogReader, String schemaName, String foreignKeyName) {
    super(catalogReader, schemaName, foreignKeyName);
  }
  
  public synchronized void setColumnPair(Column foreignKeyColumn,
                                         Column primaryKeyColumn) {
    // From here on the foreign key column takes its type, size and decimals from its partner. It
    // must be a VirtualColumn, or the cast throws ClassCastException after the base class has
    // already stored the pair.
    super.setColumnPair(foreignKeyColumn, primaryKeyColumn);
    ((VirtualColumn) foreignKeyColumn).setForeignKey(this);
  }

}
