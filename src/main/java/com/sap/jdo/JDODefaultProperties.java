package com.sap.jdo;

/** JDODefaultProperties defines constants with default values as defined in the JDO Specification.
 *  <p><b><FONT color="#FF0000">ATTENTION:</FONT></b> This interface is for internal use only! </p>
 */
public interface JDODefaultProperties
{
  /** key for option ignoreCache */
  public static final String IGNORE_CACHE_KEY = "javax.jdo.option.IgnoreCache";
  /** default value for option ignoreCache as defined in the JDO Specification */
  public static final Boolean IGNORE_CACHE_DEFAULT_VALUE = Boolean.TRUE;

  /** key for option optimistic */
  public static final String OPTIMISTIC_KEY = "javax.jdo.option.Optimistic";
  /** default value for option optimistic as defined in the JDO Specification */
  public static final Boolean OPTIMISTIC_DEFAULT_VALUE = Boolean.TRUE;

  /** key for option retainValues */
  public static final String RETAIN_VALUES_KEY = "javax.jdo.option.RetainValues";
  /** default value for option retainValues as defined in the JDO Specification */
  public static final Boolean RETAIN_VALUES_DEFAULT_VALUE = Boolean.FALSE;

  /** key for option restoreValues */
  public static final String RESTORE_VALUES_KEY = "javax.jdo.option.RestoreValues";
  /** default value for option restoreValues as defined in the JDO Specification */
  public static final Boolean RESTORE_VALUES_DEFAULT_VALUE = Boolean.FALSE;

    /** key for option nontransactionalRead */
    public static final String NONTRANSACTIONAL_READ_KEY = "javax.jdo.option.NontransactionalRead";
    /** default value for option nontransactionalRead*/
    public static final Boolean NONTRANSACTIONAL_READ_DEFAULT_VALUE = Boolean.TRUE;

    /** key for option nontransactionalWrite*/
    public static final String NONTRANSACTIONAL_WRITE_KEY = "javax.jdo.option.NontransactionalWrite";
    /** default value for option nontransactionalWrite*/
    public static final Boolean NONTRANSACTIONAL_WRITE_DEFAULT_VALUE = Boolean.FALSE;

    /** key for option multithreaded*/
    public static final String MULTITHREADED_KEY = "javax.jdo.option.Multithreaded";
    /** default value for option multithreaded*/
    public static final Boolean MULTITHREADED_DEFAULT_VALUE = Boolean.FALSE;

    /** key for option connection factory name*/
    public static final String CONNECTIONFACTORY_NAME_KEY = "javax.jdo.option.ConnectionFactoryName";
    /** default value for option connection factory name*/
    public static final String CONNECTIONFACTORY_NAME_DEFAULT_VALUE = "jdbc/SAP/BC_JDO";

    /** key for option user name*/
    public static final String CONNECTION_USER_NAME_KEY = "javax.jdo.option.ConnectionUserName";

    /** key for option password*/
    public static final String CONNECTION_PASSWORD_KEY = "javax.jdo.option.ConnectionPassword";

    /** key for option connection url*/
    public static final String CONNECTION_URL_KEY = "javax.jdo.option.ConnectionURL";

    /** key for option connection driver name*/
    public static final String CONNECTION_DRIVER_NAME_KEY = "javax.jdo.option.ConnectionDriverName";

    /** key for option persistence manager factory class */
    public static final String PERSISTENCEMANAGERFACTORY_CLASS_KEY = "javax.jdo.PersistenceManagerFactoryClass";
    /** default value for option persistence manger factory class */
    public static final String PERSISTENCEMANAGERFACTORY_CLASS_DEFAULT_VALUE = "com.sap.jdo.sql.SQLPMF";

    /** key for option store character as number */
    public static final String STORE_CHARACTER_AS_NUMBER_KEY = "com.sap.jdo.sql.mapping.storeCharacterAsNumber";
    /** default value for option store character as number */
    public static final Boolean STORE_CHARACTER_AS_NUMBER_DEFAULT_VALUE = Boolean.FALSE;

    /** key for option store all numbers as decimals */
    public static final String STORE_ALL_NUMBERS_AS_DECIMALS_KEY = "com.sap.jdo.sql.mapping.storeAllNumbersAsDecimals";
    /** default value for option store all numbers as decimals */
    public static final Boolean STORE_ALL_NUMBERS_AS_DECIMALS_DEFAULT_VALUE = Boolean.FALSE;

    /** key for option store float as double */
    public static final String STORE_FLOAT_AS_DOUBLE_KEY = "com.sap.jdo.sql.mapping.storeFloatAsDouble";
    /** default value for option store float as double */
    public static final Boolean STORE_FLOAT_AS_DOUBLE_DEFAULT_VALUE = Boolean.FALSE;
    
    /** key for option store date as long */
    public static final String STORE_DATE_AS_LONG_KEY = "com.sap.jdo.sql.mapping.storeDateAsLong";
    /** default value for option store date as long */
    public static final Boolean STORE_DATE_AS_LONG_DEFAULT_VALUE = Boolean.FALSE;

    /** key for option trim BigDecimals */
    public static final String TRIM_BIG_DECIMALS_KEY = "com.sap.jdo.sql.mapping.trimBigDecimals";
    /** default value for option trim BigDecimals */
    public static final Boolean TRIM_BIG_DECIMALS_DEFAULT_VALUE = Boolean.FALSE;
    
    /** key for option lookup single class */
    public static final String LOOKUP_SINGLE_CLASS_KEY = "com.sap.jdo.sql.mapping.lookupSingleClass";
    /** default value for option lookup single class */
    public static final Boolean LOOKUP_SINGLE_CLASS_DEFAULT_VALUE = Boolean.FALSE;
    
    /** key for option use catalog */
    public static final String USE_CATALOG_KEY = "com.sap.jdo.sql.mapping.useCatalog";
    /** default value for option use catalog */
    public static final Boolean USE_CATALOG_DEFAULT_VALUE = Boolean.TRUE;

    /** key for option catalog path */
    public static final String CATALOG_PATH_KEY = "com.sap.jdo.sql.mapping.catalogPath";

    /** key for option forward mapping */
    public static final String FORWARDMAPPING_KEY = "com.sap.jdo.sql.mapping.forwardMapping";
    /** default value for option forward mapping */
    public static final Boolean FORWARDMAPPING_DEFAULT_VALUE = Boolean.FALSE;

    /** key for option create mapping file */
    public static final String CREATE_MAPPINGFILE_KEY = "com.sap.jdo.sql.mapping.createMappingFile";
    /** default value for option create mapping file */
    public static final Boolean CREATE_MAPPINGFILE_DEFAULT_VALUE = Boolean.FALSE;

    /** key for option mapping file name */
    public static final String MAPPINGFILE_NAME_KEY = "com.sap.jdo.sql.mapping.mappingFileName";

    /** key for option mapping path */
    public static final String MAPPINGFILES_PATH_KEY = "com.sap.jdo.sql.mapping.mappingFilesPath";

    /** key for option table name prefix */
    public static final String TABLENAME_PREFIX_KEY = "com.sap.jdo.sql.mapping.tableNamePrefix";

    /** key for option column name prefix */
    public static final String COLUMNNAME_PREFIX_KEY = "com.sap.jdo.sql.mapping.columnNamePrefix";

    /** key for option max length of table names */
    public static final String MAX_TABLENAME_LENGTH_KEY = "com.sap.jdo.sql.mapping.maxTableNameLength";
    /** default value for max length of table names */
    public static final Integer MAX_TABLENAME_LENGTH_DEFAULT_VALUE = new Integer(255);

    /** key for option max length of column names */
    public static final String MAX_COLUMNNAME_LENGTH_KEY = "com.sap.jdo.sql.mapping.maxColumnNameLength";
    /** default value for max length of column names */
    public static final Integer MAX_COLUMNNAME_LENGTH_DEFAULT_VALUE = new Integer(255);

    /** key for option generic reference to additional table*/
    public static final String GENERIC_REFERENCE_TO_ADDITIONAL_TABLE_KEY = "com.sap.jdo.sql.mapping.genericReferenceToAdditionalTable";
    /** default value for generic reference to additional table*/
    public static final Boolean GENERIC_REFERENCE_TO_ADDITIONAL_TABLE_DEFAULT_VALUE = Boolean.FALSE;

    /** key for option checking wether object has correct mapping on beginning of first transaction (or flush) */
    public static final String CHECK_CONSISTENCY_KEY = "com.sap.jdo.sql.mapping.checkConsistency";
    /** default value for option checking wether object has correct mapping on beginning of first transaction (or flush) */
    public static final Boolean CHECK_CONSISTENCY_DEFAULT_VALUE = Boolean.TRUE;

    /** key for option checking consistency mapping deeply */
    public static final String CHECK_CONSISTENCY_DEEP_KEY = "com.sap.jdo.sql.mapping.checkConsistencyDeep";
    /** default value for option checking consistency mapping deeply */
    public static final Boolean CHECK_CONSISTENCY_DEEP_DEFAULT_VALUE = Boolean.FALSE;

    /** key for used mapping version */
    public static final String MAPPING_VERSION_KEY = "com.sap.jdo.sql.mapping.version";
    /** default value for used mapping version */
    public static final String MAPPING_VERSION_DEFAULT_VALUE = "1.0";

    /** key for option using the lock server for locking */
    public static final String USE_LOCKSERVER_KEY = "com.sap.jdo.locking.useLockServer";
    /** default value for using the lock server for locking */
    public static final Boolean USE_LOCKSERVER_DEFAULT_VALUE = Boolean.FALSE;

    /**option for having caching happen */
    public static final String CACHE_KEY = "com.sap.jdo.sql.mapping.cache";
    /** default value for using caching */
    public static final Boolean CACHE_DEFAULT_VALUE = Boolean.FALSE;

    /**option for having caching within single request (caching relationship only) */
    public static final String CACHE_SINGLE_REQUEST_KEY = "com.sap.jdo.sql.mapping.cacheSingleRequest";
    /** default value for using single request caching */
    public static final Boolean CACHE_SINGLE_REQUEST_DEFAULT_VALUE = Boolean.FALSE;


    /** key for option cachePath */
    public static final String CACHE_PATH_KEY = "com.sap.jdo.sql.mapping.cachePath";

}
