package com.pelmerio.rdbc;

import com.pelmerio.commons.json.JsonFactory;

import java.io.Closeable;
import java.io.InputStream;

/**
 * JDBC Connection representation.
 * <p>
 * This interface embeds a JDBC connection. It also offers a cached of pre-prepared
 * {@link SqlStatement}.
 * </p>
 */
public interface SqlConnection {
	/**
	 * Constant set to false, so any tracing keyed on this flag stays off.
	 */
	public static final boolean TRACE = false;
	
	/**
	 * Marks a value as JSON when it is passed as a statement parameter; instances come from
	 * createJson or createJsonFromString.
	 */
	public static interface Json {
		/**
		 * In JsonImpl this is null when the source was null, empty, JSON null or the literal text
		 * "null".
		 */
		public String getJsonAsString();
	}
	
    /**
     * A stream paired with a length, for use as an insert or update parameter; in BlobImpl, close
     * closes that stream.
     */
    public static interface Blob extends Closeable {
    	/**
    	 * In BlobImpl this is the very stream given to createBlob, so reading it consumes it.
    	 */
    	public InputStream getInputStream();
    	/**
    	 * The length declared by the caller of createBlob; BlobImpl never checks it against the
    	 * stream content.
    	 */
    	public long getLength();
    }
	
	/**
	 * Close this connection.
	 * <p>If a transaction is still pending, it is terminated with a rollback.</p>
	 */
	public void close();
	
	/**
	 * Executes the provided SQL and returns the response.
	 * <p>
	 * It is the responsibility of the caller to close the returned result set by invoking its close method.
	 * </p>
	 * @param sql A SQL query
	 * @param parameters Optional ? parameters
	 * @return the returned {@link SqlResultSet}
	 * @throws RdbcException
	 */
	public SqlResultSet executeQuery(String sql, Object... parameters) throws RdbcException;
	
	/**
	 * Executes the provided SQL and returns the response.
	 * <p>
	 * This methods closes the statement after the execution.
	 * </p>
	 * @param sql SQL statement to be executed (DELETE, INSERT, UPDATE, DDL statement)
	 * @param parameters Optional ? parameters
	 * @return either (1) the row count for DELETE, INSERT, UPDATE, or (2) 0 for SQL statements that return nothing
	 * @throws RdbcException
	 */
	public int executeUpdate(String sql, Object... parameters) throws RdbcException;
	
	/**
	 * Create a instance of blob from an ({@link InputStream}).
	 * <p>A {@link Blob} can be used as parameter in a insert or update statement.</p>
	 *   
	 * @param is 
	 * @param length
	 * @return The newly created blob.
	 * @throws RdbcException
	 */
	public Blob createBlob(InputStream is, long length) throws RdbcException;
	
	/**
	 * Create a instance of Json from a Json string.
	 * <p>Json objects can be used as parameter in a insert or update statement.</p>
	 * @param jsonAsString a JSON string
	 * @return The newly created Json object.
	 * @throws RdbcException
	 */
	public Json createJsonFromString(String jsonAsString) throws RdbcException;

	/**
	 * Create a instance of Json from a JSON document and a JSON factory.
	 * 
	 * @param f a JSON factory
	 * @param json a JSON document
	 * @return The newly created Json object.
	 * @throws RdbcException
	 */
	public Json createJson(JsonFactory f, Object json) throws RdbcException;
	
	/**
	 * Get a cached prepared statement, or prepare a new statement.
	 * <p>SQL statements are cached by connection so they can be reused.</p>
	 * @param sql
	 * @param options
	 * @return
	 * @throws RdbcException
	 */
    public SqlStatement prepareStatement(String sql, int options) throws RdbcException;
    
	/**
	 * Return the transaction nesting level.
	 * <p>A transaction context is started by the {@link #startTransaction()} method
	 *    and completed by the {@link #endTransaction()} method. Database updates
	 *    that are done inside a transaction context can be committed or aborted
	 *    by the {@link #commitTransaction()} and {@link #abortTransaction()}
	 *    methods. These method should be called inside a transaction context.</p>
	 * <p>The nesting level is managed as a reference counter. The
	 *    counter is incremented by the start method and decremented by the end
	 *    method. A level of 0 means that no transaction is started.</p>
	 * @return
	 * @throws RdbcException
	 */
	public int getTransactionLevel() throws RdbcException;

	/**
	 * Start a transaction, or enter a nested transaction level.
	 * @throws RdbcException
	 */
	public void startTransaction() throws RdbcException;
	
	/**
	 * End a transaction.
	 * <p>{@link #commitTransaction()} must be called first before 
	 *    {@link #endTransaction()} to commit the transaction. Else the transaction
	 *    is rollbacked.</p> 
	 * @throws RdbcException
	 */
	public void endTransaction() throws RdbcException;

	/**
	 * Mark the current transaction level as committed.
	 * @throws RdbcException
	 */
	public void commitTransaction() throws RdbcException;

	/**
	 * Mark the transaction as aborted, so it is rollbacked when it ends.
	 * @throws RdbcException
	 */
	public void abortTransaction() throws RdbcException;

	/**
	 * Commit the transaction intermediately.
	 * This method is equivalent to a call to:
	 * <br>{@link #commitTransaction()}
	 * <br>{@link #endTransaction()}
	 * <br>{@link #startTransaction()}
	 * 
	 * <p>Upon commitIntermediate returning with no error,
	 *  update operations are committed successfully and the transaction
	 *  stack remains in the same state once commitIntermediate
	 *  started.</p>
	 * <p>Upon exception, the transaction stack could be
	 *  invalidated and must be restarted in its initial state by
	 *  issuing calls to {@link #endTransaction()}, until
	 *  {@link #getTransactionLevel()} returns 0.
	 * </p>
	 * 
	 * @throws RdbcException
	 */
	public void commitIntermediate() throws RdbcException;
	
	/**
	 * Compose the SQL query by replacing the ? placeholders with the literal parameter values.
	 * @param sql
	 * @param parameters
	 * @throws RdbcException
	 */
	public String composeQueryWithParam(String sql, Object... parameters) throws RdbcException;
}
