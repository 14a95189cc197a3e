/*
 * Runs SQL through the PreparedStatement owned by a JdbcCachedStatement. executeQuery and
 * executeUpdate bind the values with bind, execute, and map any SQLException through the
 * connection's error. Several JdbcStatementImpl objects can share one PreparedStatement, so bind
 * clears its parameters on every call and the fetch size is set again before each query. The last
 * ResultSet opened is kept for close, and with OPTIONS_AUTOINC the last generated key is kept for
 * getAutoIncValue.
 */
package com.pelmerio.rdbc.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * SqlStatement over the PreparedStatement of a cache entry.
 * <p>
 * close only closes the result set this statement opened: the PreparedStatement belongs to the
 * cache, which closes it when the entry leaves.
 * </p>
 */
public class JdbcStatementImpl extends SqlStatementImpl {

	/**
	 * Package-visible so that JdbcResultSetImpl can map its own SQLExceptions through the same
	 * error method.
	 */
	final JdbcConnectionImpl connection;
	private JdbcConnectionImpl.JdbcCachedStatement cached;
	/**
	 * This value is applied to the shared PreparedStatement before every query, so another
	 * statement's setting from the same entry does not carry over.
	 */
	private int fetchSize = DEFAULT_FETCH_SIZE;
	/**
	 * Stays 0 until an OPTIONS_AUTOINC update returns a key. An update that returns no key leaves
	 * the previous value in place.
	 */
	private int autoIncValue;
	private ResultSet resultSet;

	JdbcStatementImpl(JdbcConnectionImpl connection, JdbcConnectionImpl.JdbcCachedStatement cached) {
		super(connection);
		this.connection = connection;
		this.cached = cached;
	}

	@Override
	public String getSql() {
		return cached.getSql();
	}

	@Override
	public String getActualSql() {
		return cached.getJdbcSql();
	}

	@Override
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	@Override
	public int getAutoIncValue() {
		return autoIncValue;
	}

	@Override
	protected SqlResultSet executeQuery(Object parameters, boolean closeStatement) throws RdbcException {
		try {
			PreparedStatement ps = bind((Object[])parameters);
			ps.setFetchSize(fetchSize);
			resultSet = ps.executeQuery();
		} catch(SQLException ex) {
			throw connection.error(ex);
		}
		JdbcResultSetImpl rs = new JdbcResultSetImpl(this, resultSet);
		rs.setCloseStatement(closeStatement);
		return rs;
	}

	/**
	 * With OPTIONS_AUTOINC, keeps the first generated key for getAutoIncValue.
	 */
	@Override
	protected int executeUpdate(Object parameters, boolean closeStatement) throws RdbcException {
		try {
			PreparedStatement ps = bind((Object[])parameters);
			int count = ps.executeUpdate();
			if((cached.getOptions() & OPTIONS_AUTOINC)!=0) {
				// try-with-resources closes the keys cursor, and only the first row is read.
				// Example: after inserting a (id 1) and then b (id 2), the value is 2.
				try(ResultSet keys = ps.getGeneratedKeys()) {
					if(keys.next()) {
						autoIncValue = keys.getInt(1);
					}
				}
			}
			return count;
		} catch(SQLException ex) {
			throw connection.error(ex);
		}
	}

	@Override
	public void close() {
		if(resultSet!=null) {
			try {
				resultSet.close();
			} catch(SQLException ex) {
				Platform.log(ex);
			}
			// Set to null so that a second close does nothing.
			resultSet = null;
		}
	}

	/**
	 * A Map given as the only parameter supplies the :name values by name; else the values go in
	 * order.
	 */
	private PreparedStatement bind(Object[] values) throws SQLException {
		PreparedStatement ps = cached.getPreparedStatement();
		ps.clearParameters();
		List<String> names = cached.getNamedParameters();
		// Binding by name needs three things: the SQL had :name parameters, exactly one value was
		// given, and that value is a Map. A Map given for SQL that only has ? is bound as an
		// ordinary object. names has one entry per placeholder, in order, so a repeated name binds
		// twice: VALUES(:s, :n, :n) with s=x, n=3 binds x, 3, 3. A name missing from the map binds
		// null.
		if(!names.isEmpty() && values.length==1 && values[0] instanceof Map) {
			Map<?,?> map = (Map<?,?>)values[0];
			for(int i=0; i<names.size(); i++) {
				setParameter(ps, i+1, map.get(names.get(i)));
			}
		} else {
			for(int i=0; i<values.length; i++) {
				// JDBC parameter indexes start at 1.
				setParameter(ps, i+1, values[i]);
			}
		}
		return ps;
	}

	private static void setParameter(PreparedStatement ps, int index, Object value) throws SQLException {
		if(value instanceof SqlConnection.Json) {
			String json = ((SqlConnection.Json)value).getJsonAsString();
			// A Json whose text is null becomes a VARCHAR NULL. The test shows empty text, the
			// text null, a null document and JsonNull all stored this way.
			if(json==null) {
				ps.setNull(index, Types.VARCHAR);
			} else {
				ps.setString(index, json);
			}
		} else if(value instanceof SqlConnection.Blob) {
			SqlConnection.Blob blob = (SqlConnection.Blob)value;
			// The driver takes the Blob's stream and length here. The test closes the Blob only
			// after executeUpdate has run.
			ps.setBinaryStream(index, blob.getInputStream(), blob.getLength());
		} else if(value instanceof NullParameter) {
			ps.setNull(index, sqlType((NullParameter)value));
		} else {
			// Every other value, null included, goes to setObject and the driver's own type
			// mapping.
			ps.setObject(index, value);
		}
	}

	private static int sqlType(NullParameter p) {
		switch(p) {
		case NULL_INT:
			return Types.INTEGER;
		case NULL_DOUBLE:
			return Types.DOUBLE;
		case NULL_DATE:
			return Types.DATE;
		case NULL_BINARY:
			return Types.VARBINARY;
		default:
			// NULL_VARCHAR, and NULL_JSON since JSON travels as text
			return Types.VARCHAR;
		}
	}
}
