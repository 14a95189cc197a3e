package com.pelmerio.rdbc;

/**
 * JDBC Statement representation.
 * <p>
 * This interface encapsulates a JDBC prepared statement. It is prepared is the connection cache.
 * </p>
 * <p>See {@link SqlConnection}</p>
 */
public interface SqlStatement {
    /**
     * Parameter values that stand for SQL NULL of a given type, for places where a bare null
     * carries no type.
     */
    public enum NullParameter {NULL_VARCHAR, NULL_INT, NULL_DOUBLE, NULL_DATE, NULL_BINARY, NULL_JSON}
    
    /**
     * Default number of rows to fetch at a time; setFetchSize changes it for one statement.
     */
    public static final int DEFAULT_FETCH_SIZE = 32;

    /**
     * Option bits for prepareStatement that can be OR-ed together, e.g. 0x01|0x02 = 3. Any
     * non-zero value gives an entry in the statement cache separate from the same SQL with no
     * options.
     */
    public static final int OPTIONS_AUTOINC = 0x01;
    /**
     * Asks for open cursors to stay usable after a commit, as with JDBC's
     * HOLD_CURSORS_OVER_COMMIT.
     */
    public static final int OPTIONS_HOLD_CURSORS_OVER_COMMIT = 0x02;

	/**
	 * Close the statement and release any JDBC object associated
	 * <p>Once the statement is close, it cannot be used anymore !</p>
	 */
	public void close();

	/**
	 * Return the connection of this statement.
	 * @return
	 * @throws RdbcException
	 */
	public SqlConnection getConnection() throws RdbcException;
	
	/**
	 * Get the SQL query for this statement.
	 * @return
	 * @throws RdbcException 
	 */
	public String getSql() throws RdbcException;
	
	/**
	 * Get the actual SQL query for this statement, with any named parameters parsed to ?.
	 * @return
	 * @throws RdbcException  
	 */
	public String getActualSql() throws RdbcException;

	/**
	 * Execute the SQL query with the given parameters.
	 * <p>
	 * The returned result set must be closed by the caller.
	 * </p>
	 * <p>
	 * This method is a select.
	 * </p>
	 * @param parameters
	 * @return
	 * @throws RdbcException 
	 */
    public SqlResultSet executeQuery(Object... parameters) throws RdbcException;
    
	/**
	 * Execute the SQL statement with the given parameters.
	 * <p>
	 * This method is either an insert, update, delete or a ddl.
	 * </p>
	 * @param parameters
	 * @return Number of row affected, or number of auto increment value fill, or 0 for ddl
	 * @throws RdbcException
	 */
    public int executeUpdate(Object... parameters) throws RdbcException;
    
    /**
     * Add a batch for the query.
     * @param parameters
     * @throws RdbcException
     */
    public void addBatchUpdate(Object... parameters) throws RdbcException;
    
    /**
     * Execute the batches.
     * @throws RdbcException
     */
    public void executeBatchUpdate() throws RdbcException;
    
    /**
     * Return the value of the auto increment call;
     * 
     * @throws RdbcException
     */
    public int getAutoIncValue() throws RdbcException;
    
	/**
	 * Set the fetch size.
	 * 
	 * @param fetchSize
	 * @throws RdbcException
	 */
    public void setFetchSize(int fetchSize) throws RdbcException;
}
