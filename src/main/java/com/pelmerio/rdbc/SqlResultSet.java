package com.pelmerio.rdbc;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.TimeZone;

/**
 * JDBC ResultSet representation.
 * <p>
 * This class is a wrapper for JDBC result sets.
 * </p>
 */
public interface SqlResultSet {

	/**
	 * Check if the result set is closed.
	 * @return
	 */
	public boolean isClosed();

	/**
	 * Close this result set.
	 */
	public void close();
	
	/**
	 * In SqlResultSetImpl this becomes null after close, but only when closeStatement is set.
	 */
	public SqlStatement getStatement();

	/**
	 * When true, closing the result set also closes its statement, and isClosed then reports true;
	 * when false, close leaves the statement open.
	 */
	public boolean isCloseStatement();
	public void setCloseStatement(boolean closeStatement);
	
	/**
	 * Increment the current position.
	 * @return true if there's a row
	 * @throws RdbcException
	 */
    public boolean next() throws RdbcException;
    
    /**
     * Skip a number of records.
     * @return true if there's a row
	 * @throws RdbcException
     */
    public boolean skip(int count) throws RdbcException;
    
	/**
	 * Column count of the current result, taken from the result set's metadata.
	 */
	public int getColumnCount() throws RdbcException;
	public String getColumnName(int col) throws RdbcException;
	
    /**
     * Raw column value; getAsJson turns it into JSON-friendly types.
     */
    public Object get(int col) throws RdbcException;
    
    public short getShort(int col) throws RdbcException;
    public int getInt(int col) throws RdbcException;
    public long getLong(int col) throws RdbcException;
    public double getDouble(int col) throws RdbcException;
    public String getString(int col) throws RdbcException;
    /**
     * The time zone is passed to the driver along with the column to read the timestamp.
     */
    public Timestamp getTimestamp(int col, TimeZone tz) throws RdbcException;
    
    public InputStream getBinaryStream(int col) throws RdbcException;

    /**
     * Converts a value returned by get as a basic JSON-compatible type:
	 * <ul>
	 * <li>String, Number and Boolean values are returned as is</li>
	 * <li>date: encoded as ISO-8601 dates (day precision)</li>
	 * <li>time: encoded as ISO-8601 times (second precision)</li>
	 * <li>timestamp: encoded as ISO-8601 dates (second precision)</li>
	 * <li>any other value is returned as its String form</li>
	 * </ul>
     * 
     * @param col
     * @return
     * @throws RdbcException
     */
    public Object getAsJson(int col) throws RdbcException;
}
