/*
 * Wraps the ResultSet opened by JdbcStatementImpl.executeQuery. Every accessor runs its JDBC call
 * through read, which maps SQLException through JdbcConnectionImpl.error, so reading after the
 * connection closes fails with RdbcConnectionClosedException. _next and _skip are the cursor moves
 * SqlResultSetImpl builds on. close releases the JDBC cursor before the base class does its part.
 */
package com.pelmerio.rdbc.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.rdbc.RdbcException;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * SqlResultSet over a JDBC ResultSet; column numbers go to JDBC as they are (1-based).
 */
public class JdbcResultSetImpl extends SqlResultSetImpl {

	/**
	 * Works like a supplier that may throw SQLException, so lambdas and method references over rs
	 * can be passed to read.
	 */
	private interface Read<T> {
		T read() throws SQLException;
	}

	private JdbcConnectionImpl connection;
	private ResultSet rs;

	JdbcResultSetImpl(JdbcStatementImpl statement, ResultSet rs) {
		super(statement);
		// The connection is kept only so that read can map errors.
		this.connection = statement.connection;
		this.rs = rs;
	}

	private <T> T read(Read<T> r) throws RdbcException {
		try {
			return r.read();
		} catch(SQLException ex) {
			throw connection.error(ex);
		}
	}

	@Override
	protected boolean _next() throws RdbcException {
		return read(rs::next);
	}

	/**
	 * Moves count rows forward; true when it then stands on a row.
	 */
	@Override
	protected boolean _skip(int count) throws RdbcException {
		return read(() -> {
			// The loop stops at the first next that returns false, so no call goes past the end; a
			// count of 0 returns true without moving. Example: over rows 7, 8, 9 from before the
			// first row, skip(2) stops on 8 and returns true. A second skip(2) moves to 9, then
			// gets false.
			boolean row = true;
			for(int i=0; i<count && row; i++) {
				row = rs.next();
			}
			return row;
		});
	}

	@Override
	public int getColumnCount() throws RdbcException {
		return read(() -> rs.getMetaData().getColumnCount());
	}

	@Override
	public String getColumnName(int col) throws RdbcException {
		return read(() -> rs.getMetaData().getColumnName(col));
	}

	@Override
	public Object get(int col) throws RdbcException {
		return read(() -> rs.getObject(col));
	}

	@Override
	public short getShort(int col) throws RdbcException {
		return read(() -> rs.getShort(col));
	}

	@Override
	public int getInt(int col) throws RdbcException {
		return read(() -> rs.getInt(col));
	}

	@Override
	public long getLong(int col) throws RdbcException {
		return read(() -> rs.getLong(col));
	}

	@Override
	public double getDouble(int col) throws RdbcException {
		return read(() -> rs.getDouble(col));
	}

	@Override
	public String getString(int col) throws RdbcException {
		return read(() -> rs.getString(col));
	}

	@Override
	public Timestamp getTimestamp(int col, TimeZone tz) throws RdbcException {
		// The Calendar supplies the time zone used to read a TIMESTAMP stored without a zone. In
		// the test, a value stored as 07:08:09 and read with UTC gives 07:08:09Z.
		return read(() -> rs.getTimestamp(col, Calendar.getInstance(tz)));
	}

	@Override
	public InputStream getBinaryStream(int col) throws RdbcException {
		return read(() -> rs.getBinaryStream(col));
	}

	/**
	 * Closes the JDBC ResultSet, then does what SqlResultSetImpl.close does.
	 */
	@Override
	public void close() {
		try {
			// The JDBC cursor is closed first. A failure here is logged, so super.close still
			// runs.
			rs.close();
		} catch(SQLException ex) {
			Platform.log(ex);
		}
		super.close();
	}
}
