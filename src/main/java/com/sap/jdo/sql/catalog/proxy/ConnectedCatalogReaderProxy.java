/*
 * Reads table definitions over JDBC, getting connections from a ConnectionSource chosen by one of
 * two factory methods: a driver URL with credentials, or a DataSource found through JNDI. Each
 * table fetch opens its own connection and closes it before returning, so the proxy holds no open
 * connection between calls. The inherited TableProxy cache keeps a found table from being fetched
 * again.
 */
package com.sap.jdo.sql.catalog.proxy;

import com.sap.dictionary.database.catalog.DbCatalogReader;
import com.sap.jdo.EJBImplHelper;
import com.sap.sql.catalog.CatalogReader;
import com.sap.sql.jdbc.common.CommonConnection;
import com.sap.sql.services.OpenSQLServices;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ConnectedCatalogReaderProxy extends CatalogReaderProxy
{
    private ConnectionSource connectionSource;
    
    public static ConnectedCatalogReaderProxy getProxyFromUrl(String aDriver, String anURL, String anUser, String aPassword)
    {
        return new ConnectedCatalogReaderProxy(new URLConnectionSource(aDriver, anURL, anUser, aPassword));
    }
    
    public static ConnectedCatalogReaderProxy getProxyFromDataSource(String aDataSourceName)
    {
        return new ConnectedCatalogReaderProxy(new DataSourceConnectionSource(aDataSourceName));
    }
    
    private ConnectedCatalogReaderProxy(ConnectionSource aConnectionSource)
    {
        connectionSource = aConnectionSource;
    }
    
    com.sap.sql.catalog.Table getSQLTable(String aSchemaName, String aName) throws SQLException
    {
        // A new connection is opened on every call and is closed in the finally block, even when
        // the catalog lookup throws.
        Connection conn = connectionSource.getConnection();
        com.sap.sql.catalog.Table table = null;
        try
        {
            CatalogReader cr;
            // A CommonConnection gets the catalog reader provided by the SQL services class, and
            // any other JDBC connection gets a DbCatalogReader built on it.
            if (conn instanceof CommonConnection)
            {
                cr = OpenSQLServices.getCatalogReader((CommonConnection)conn);
            }
            else
            {
                cr = new DbCatalogReader(conn);
            }
            table = (aSchemaName == null) ? cr.getTable(aName) : cr.getTable(aSchemaName, aName);
        }
        finally
        {
            conn.close();
        }
        return table;
    }
    
    private static class URLConnectionSource implements ConnectionSource
    {
        String url;
        String user;
        String password;
        
        /**
         * A non-null driver name is loaded with Class.forName so the driver class can register
         * itself with DriverManager, while a null name relies on drivers already registered. A
         * missing class fails here, when the factory runs, with JDOFatalUserException.
         */
        URLConnectionSource(String aDriver, String anUrl, String aUser, String aPassword)
        {
            if (aDriver != null)
            {
                try
                {
                    Class.forName(aDriver);
                }
                catch (ClassNotFoundException e)
                {
                    throw new JDOFatalUserException("JDBC-Driver not found", e);
                }
            }
            url = anUrl;
            user = aUser;
            password = aPassword;
        }
        
        /**
         * Opens a new connection on every call, using the stored URL and credentials.
         */
        public Connection getConnection() throws SQLException
        {
            return DriverManager.getConnection(url, user, password);
        }
        
    }
    
    private static class DataSourceConnectionSource implements ConnectionSource
    {
        DataSource dataSource;
        
        /**
         * The DataSource is looked up once, here, and only when EJBImplHelper.isManaged() returns
         * true; otherwise, or when the JNDI lookup fails, construction throws JDOUserException.
         */
        DataSourceConnectionSource(String dataSourceName)
        {
            if (EJBImplHelper.isManaged())
            {
                try
                {
                    InitialContext jndiCntx = new InitialContext();
                    dataSource = (DataSource) jndiCntx.lookup(dataSourceName);
                }
                catch (NamingException e)
                {
                    throw new JDOUserException("Cannot create JDBC-Connection", e);
                }
            }
            else
                throw new JDOUserException("Cannot create JDBC-Connection");
        }
        
        public Connection getConnection() throws SQLException
        {
            return dataSource.getConnection();
        }
        
        
    }
}
