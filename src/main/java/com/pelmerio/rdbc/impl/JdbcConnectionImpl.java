/*
 * Adapts a java.sql.Connection to SqlConnectionImpl. initTransaction and termTransaction switch
 * JDBC auto-commit off and back on around a transaction. createCachedStatement builds cache
 * entries; each entry prepares one PreparedStatement on this connection and hands it to the
 * JdbcStatementImpl objects it creates. Every SQLException, including those from JdbcStatementImpl
 * and JdbcResultSetImpl, goes through error, which picks the exception type from the connection's
 * state at that moment.
 */
package com.pelmerio.rdbc.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.rdbc.RdbcConnectionClosedException;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * SqlConnection over a JDBC connection.
 * <p>
 * A transaction turns the JDBC auto-commit off until it ends. Each cached statement holds one
 * JDBC prepared statement.
 * </p>
 */
public class JdbcConnectionImpl extends SqlConnectionImpl {

	/**
	 * This object owns the connection, and close closes it; every cached entry prepares its
	 * statement on it.
	 */
	private Connection connection;

	public JdbcConnectionImpl(Connection connection) {
		this.connection = connection;
	}

	/**
	 * What an SQLException is reported as: RdbcConnectionClosedException once the JDBC connection
	 * is closed, else RdbcException.
	 */
	RdbcException error(SQLException ex) {
		boolean closed;
		try {
			closed = connection.isClosed();
		} catch(SQLException e) {
			// If isClosed itself fails, the connection is treated as closed, so a connection that
			// can no longer answer is reported as RdbcConnectionClosedException. The original
			// SQLException is the cause in both cases.
			closed = true;
		}
		return closed ? new RdbcConnectionClosedException(ex) : new RdbcException(ex);
	}

	@Override
	protected void initTransaction() throws RdbcException {
		try {
			connection.setAutoCommit(false);
		} catch(SQLException ex) {
			throw error(ex);
		}
	}

	@Override
	protected void termTransaction(boolean rollback) throws RdbcException {
		try {
			if(rollback) {
				connection.rollback();
			} else {
				connection.commit();
			}
			// Auto-commit is turned back on only after commit or rollback succeeds. If either
			// throws, this line is skipped and auto-commit stays off until the next
			// initTransaction sets it again.
			connection.setAutoCommit(true);
		} catch(SQLException ex) {
			throw error(ex);
		}
	}

	@Override
	protected CachedStatement createCachedStatement(String sql, String jdbcSql, int options, List<String> namedParameters) {
		return new JdbcCachedStatement(sql, jdbcSql, options, namedParameters);
	}

	/**
	 * Closes this connection as SqlConnectionImpl does, then the JDBC connection.
	 */
	@Override
	public void close() {
		// super.close runs first, while the JDBC connection is still open. A failure to close the
		// JDBC connection is only logged, so close never throws.
		super.close();
		try {
			connection.close();
		} catch(SQLException ex) {
			Platform.log(ex);
		}
	}

	/**
	 * A cache entry: its PreparedStatement is prepared on the first createSqlStatement and shared
	 * by every statement created from it; close closes it.
	 */
	public class JdbcCachedStatement extends CachedStatement {
		private PreparedStatement ps;

		JdbcCachedStatement(String sql, String jdbcSql, int options, List<String> namedParameters) {
			super(sql, jdbcSql, options, namedParameters);
		}

		PreparedStatement getPreparedStatement() {
			return ps;
		}

		@Override
		public SqlStatementImpl createSqlStatement() throws RdbcException {
			// The entry prepares its statement once, and later calls reuse it, so every statement
			// created from one entry binds into the same PreparedStatement.
			if(ps==null) {
				try {
					// OPTIONS_AUTOINC is tested first, so when both option bits are set only
					// generated keys are requested and the cursor is not held over commit.
					if((getOptions() & SqlStatement.OPTIONS_AUTOINC)!=0) {
						ps = connection.prepareStatement(getJdbcSql(), Statement.RETURN_GENERATED_KEYS);
					} else if((getOptions() & SqlStatement.OPTIONS_HOLD_CURSORS_OVER_COMMIT)!=0) {
						ps = connection.prepareStatement(getJdbcSql(), ResultSet.TYPE_FORWARD_ONLY,
								ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
					} else {
						ps = connection.prepareStatement(getJdbcSql());
					}
				} catch(SQLException ex) {
					// If preparing fails, ps stays null and the next createSqlStatement tries
					// again.
					throw error(ex);
				}
			}
			return new JdbcStatementImpl(JdbcConnectionImpl.this, this);
		}

		@Override
		public void close() {
			// An entry whose statement was never prepared has nothing to close. A close failure is
			// logged rather than thrown.
			if(ps!=null) {
				try {
					ps.close();
				} catch(SQLException ex) {
					Platform.log(ex);
				}
			}
		}
	}
}
