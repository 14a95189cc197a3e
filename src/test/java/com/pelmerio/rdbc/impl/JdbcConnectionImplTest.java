/*
 * Runs JdbcConnectionImpl against an H2 in-memory database through a dynamic proxy of
 * java.sql.Connection. The proxy lets tests count prepareStatement calls, see the arguments of the
 * last one, and make one rollback fail. open creates table t before each test, and close shuts the
 * connection after it. H2 drops a named in-memory database once its last connection closes, so
 * each test starts with an empty t.
 */
package com.pelmerio.rdbc.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonNull;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;
import com.pelmerio.rdbc.RdbcConnectionClosedException;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;
import com.pelmerio.rdbc.SqlStatement.NullParameter;
import com.pelmerio.rdbc.utils.SqlSelect;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JdbcConnectionImplTest {
	/**
	 * A named in-memory database, so a second DriverManager connection to this URL sees the same
	 * tables.
	 */
	private static final String URL = "jdbc:h2:mem:rdbc";

	/**
	 * The real H2 connection behind the proxy; tests read isClosed from it directly.
	 */
	private Connection jdbc;
	private SqlConnection c;
	/** prepareStatement calls that reach the JDBC connection. */
	private AtomicInteger prepared = new AtomicInteger();
	/**
	 * Index 3 holds the holdability when the four-argument prepareStatement is used.
	 */
	private Object[] lastPrepareArgs;
	/** When set, the next rollback fails. */
	private boolean failRollback;

	@Before
	public void open() throws Exception {
		jdbc = DriverManager.getConnection(URL);
		Connection counting = (Connection)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {Connection.class}, (proxy, m, args) -> {
					// Counting happens before forwarding, so a prepare that fails is still
					// counted.
					if(m.getName().equals("prepareStatement")) {
						prepared.incrementAndGet();
						lastPrepareArgs = args;
					}
					if(m.getName().equals("rollback") && failRollback) {
						// The flag is cleared first so that only one rollback fails. The failing
						// call never reaches H2.
						failRollback = false;
						throw new SQLException("rollback failed");
					}
					try {
						return m.invoke(jdbc, args);
					} catch(InvocationTargetException ex) {
						// Unwraps the reflection wrapper so callers get the driver's own
						// SQLException, which error then classifies.
						throw ex.getCause();
					}
				});
		c = new JdbcConnectionImpl(counting);
		// DDL reports 0 updated rows.
		assertEquals(0, c.executeUpdate("CREATE TABLE t(id INT AUTO_INCREMENT PRIMARY KEY, s VARCHAR(100), n INT,"
				+" d DOUBLE, dt DATE, b VARBINARY(100), j VARCHAR(100), ts TIMESTAMP)"));
	}

	@After
	public void close() {
		c.close();
	}

	/** The first column of every row. */
	private List<Object> column(String sql, Object... params) throws RdbcException {
		// A single Map passed as params reaches bind as a one-element array, so it binds :name
		// values.
		SqlResultSet rs = c.executeQuery(sql, params);
		List<Object> values = values(rs);
		rs.close();
		return values;
	}

	private static List<Object> values(SqlResultSet rs) throws RdbcException {
		List<Object> values = new ArrayList<Object>();
		while(rs.next()) {
			values.add(rs.get(1));
		}
		return values;
	}

	private long count() throws RdbcException {
		// H2 returns COUNT(*) as BIGINT, hence the Long cast.
		return (Long)column("SELECT COUNT(*) FROM t").get(0);
	}

	@Test
	public void queryReadsRowsBuiltBySqlSelect() throws Exception {
		assertEquals(1, c.executeUpdate("INSERT INTO t(s, n, d, b, ts) VALUES(?, ?, ?, ?, ?)", "x", 7, 1.5,
				new byte[] {1, 2}, java.sql.Timestamp.valueOf("2024-03-05 07:08:09")));
		c.executeUpdate("INSERT INTO t(s, n) VALUES('y', 8), ('z', 9)");
		SqlSelect select = new SqlSelect().appendField("s").appendField("n").appendField("d").appendField("b")
				.appendField("ts").appendFrom("t").appendWhereAnd("n < ?").appendOrderBy("n");
		// Only n=7 and n=8 pass n < 9, so two rows follow in n order.
		SqlResultSet rs = c.executeQuery(select.getSql(), 9);
		// A query run on the connection, not on a prepared statement, gives a result set flagged
		// to close its statement.
		assertTrue(rs.isCloseStatement());
		assertTrue(rs.next());
		assertEquals(5, rs.getColumnCount());
		// H2 reports unquoted names in upper case.
		assertEquals("N", rs.getColumnName(2));
		assertEquals("x", rs.get(1));
		assertEquals("x", rs.getString(1));
		assertEquals(7, rs.getShort(2));
		assertEquals(7, rs.getInt(2));
		assertEquals(7L, rs.getLong(2));
		assertEquals(1.5, rs.getDouble(3), 0);
		assertArrayEquals(new byte[] {1, 2}, rs.getBinaryStream(4).readAllBytes());
		// Read with a UTC calendar, the stored local time 07:08:09 comes back as that instant in
		// UTC.
		assertEquals(Instant.parse("2024-03-05T07:08:09Z"), rs.getTimestamp(5, TimeZone.getTimeZone("UTC")).toInstant());
		assertTrue(rs.next());
		assertEquals("y", rs.getString(1));
		assertFalse(rs.next());
		rs.close();
		assertTrue(rs.isClosed());

		rs = c.executeQuery("SELECT n FROM t ORDER BY n");
		// Rows are 7, 8, 9: skip(2) lands on 8, and the next skip(2) reaches 9, then runs out and
		// returns false.
		assertTrue(rs.skip(2));
		assertEquals(8, rs.getInt(1));
		assertFalse(rs.skip(2));
		rs.close();
	}

	@Test
	public void statementCacheReusesEntriesAndClosesTheLeastRecentlyUsed() throws Exception {
		SqlStatement s0 = c.prepareStatement("SELECT 0", 0);
		// From here on, neither the repeated prepare of SELECT 0 nor its query may reach JDBC,
		// which shows the entry and its PreparedStatement outlive s0.close.
		int before = prepared.get();
		s0.close();
		SqlStatement again = c.prepareStatement("SELECT 0", 0);
		assertEquals("SELECT 0", again.getSql());
		assertSame(c, again.getConnection());
		again.setFetchSize(1);
		assertEquals(List.of(0), values(again.executeQuery()));
		assertEquals(before, prepared.get());

		// 16 entries: SELECT 0 to SELECT 15; SELECT 0 is then used again, so SELECT 1 is evicted
		SqlStatement s1 = c.prepareStatement("SELECT 1", 0);
		for(int i=2; i<16; i++) {
			c.prepareStatement("SELECT "+i, 0);
		}
		c.prepareStatement("SELECT 0", 0);
		c.prepareStatement("SELECT 16", 0);
		assertEquals(List.of(0), values(s0.executeQuery()));
		// Evicting SELECT 1 closed its PreparedStatement, so s1, which still uses it, fails while
		// s0 keeps working.
		assertThrows(RdbcException.class, () -> s1.executeQuery());
		int prepares = prepared.get();
		c.prepareStatement("SELECT 1", 0);
		// SELECT 1 gets a new entry, which prepares on JDBC exactly once.
		assertEquals(prepares+1, prepared.get());
	}

	@Test
	public void namedParametersTakeTheirValuesFromAMap() throws Exception {
		SqlStatement st = c.prepareStatement("INSERT INTO t(s, n, d) VALUES(:s, :n, :n)", 0);
		// Each :name becomes ?, and the repeated :n gives two placeholders.
		assertEquals("INSERT INTO t(s, n, d) VALUES(?, ?, ?)", st.getActualSql());
		Map<String,Object> values = new HashMap<String,Object>();
		values.put("s", "x");
		values.put("n", 3);
		assertEquals(1, st.executeUpdate(values));
		// x and 3 were bound to s, n and d, so n + d is 6.0, a double because d is DOUBLE.
		assertEquals(List.of(6.0), column("SELECT n + d FROM t WHERE s = :s", values));
	}

	@Test
	public void namedParameterParserLeavesQuotesCommentsAndEscapesAlone() throws Exception {
		// The quoted ':a', the quoted identifier x:y, the :: cast and :c after the -- comment are
		// kept as written, and \: becomes a plain colon. Only :b and :d turn into ?.
		assertEquals("SELECT ':a' AS \"x:y\", ?, 1::INT, ? -- :c\n, JSON_OBJECT('k':n) FROM t",
				c.prepareStatement("SELECT ':a' AS \"x:y\", :b, 1::INT, :d -- :c\n, JSON_OBJECT('k'\\:n) FROM t", 0)
				.getActualSql());
	}

	@Test
	public void autoIncrementKeyOfTheLastInsert() throws Exception {
		SqlStatement st = c.prepareStatement("INSERT INTO t(s) VALUES(?)", SqlStatement.OPTIONS_AUTOINC);
		st.executeUpdate("a");
		assertEquals(1, st.executeUpdate("b"));
		// Each update replaces the stored key, so after a (id 1) and b (id 2) it holds 2.
		assertEquals(2, st.getAutoIncValue());
	}

	@Test
	public void cursorHeldOverCommitIsStillRead() throws Exception {
		c.executeUpdate("INSERT INTO t(n) VALUES(1), (2)");
		c.startTransaction();
		SqlResultSet rs = c.prepareStatement("SELECT n FROM t ORDER BY n", SqlStatement.OPTIONS_HOLD_CURSORS_OVER_COMMIT)
				.executeQuery();
		// H2 holds every cursor, so what is asked of the driver is checked too
		assertEquals(java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT, lastPrepareArgs[3]);
		c.commitTransaction();
		c.endTransaction();
		assertEquals(List.of(1, 2), values(rs));
	}

	@Test
	public void batchUpdatesAreExecuted() throws Exception {
		SqlStatement st = c.prepareStatement("INSERT INTO t(n) VALUES(?)", 0);
		// Two queued value sets give two rows once executeBatchUpdate runs.
		st.addBatchUpdate(1);
		st.addBatchUpdate(2);
		st.executeBatchUpdate();
		assertEquals(2, count());
	}

	@Test
	public void committedTransactionIsKept() throws Exception {
		c.startTransaction();
		c.executeUpdate("INSERT INTO t(n) VALUES(1)");
		// The level counts open startTransaction calls. Once endTransaction brings it back to 0,
		// auto-commit is on again and the next insert commits at once.
		assertEquals(1, c.getTransactionLevel());
		c.commitTransaction();
		c.endTransaction();
		assertEquals(0, c.getTransactionLevel());
		c.executeUpdate("INSERT INTO t(n) VALUES(2)");
		assertEquals(2, count());
	}

	@Test
	public void transactionRollsBackUnlessEveryLevelCommits() throws Exception {
		// An inner level that ends without commit rolls the whole back
		c.startTransaction();
		c.executeUpdate("INSERT INTO t(n) VALUES(1)");
		c.startTransaction();
		c.endTransaction();
		c.commitTransaction();
		c.endTransaction();
		assertEquals(0, count());

		// abort wins over a later commit
		c.startTransaction();
		c.executeUpdate("INSERT INTO t(n) VALUES(1)");
		c.abortTransaction();
		c.commitTransaction();
		c.endTransaction();
		assertEquals(0, count());

		// commitIntermediate keeps the work so far and stays at level 1
		c.startTransaction();
		c.executeUpdate("INSERT INTO t(n) VALUES(1)");
		c.commitIntermediate();
		assertEquals(1, c.getTransactionLevel());
		c.executeUpdate("INSERT INTO t(n) VALUES(2)");
		// Ending without a commit rolls back only the row 2 inserted after commitIntermediate, so
		// only row 1 remains.
		c.endTransaction();
		assertEquals(List.of(1), column("SELECT n FROM t"));

		// a failed rollback does not roll back the next transaction
		c.startTransaction();
		c.abortTransaction();
		// The rollback inside endTransaction fails before reaching H2, so termTransaction throws
		// before turning auto-commit back on. The next transaction must still commit, leaving rows
		// 1 and 3.
		failRollback = true;
		assertThrows(RdbcException.class, () -> c.endTransaction());
		c.startTransaction();
		c.executeUpdate("INSERT INTO t(n) VALUES(3)");
		c.commitTransaction();
		c.endTransaction();
		assertEquals(List.of(1, 3), column("SELECT n FROM t ORDER BY n"));
	}

	@Test
	public void closeRollsBackThePendingTransaction() throws Exception {
		// other keeps the in-memory database alive after c closes, and it reads t outside c's
		// transaction.
		try(Connection other = DriverManager.getConnection(URL)) {
			c.startTransaction();
			c.executeUpdate("INSERT INTO t(n) VALUES(1)");
			c.close();
			assertTrue(jdbc.isClosed());
			// close also resets the transaction level.
			assertEquals(0, c.getTransactionLevel());
			java.sql.ResultSet rs = other.createStatement().executeQuery("SELECT COUNT(*) FROM t");
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	public void blobIsStoredAndReadBack() throws Exception {
		byte[] bytes = {1, 2, 3};
		SqlConnection.Blob blob = c.createBlob(new ByteArrayInputStream(bytes), bytes.length);
		c.executeUpdate("INSERT INTO t(b) VALUES(?)", blob);
		// The Blob is closed only after the insert has consumed its stream.
		blob.close();
		SqlResultSet rs = c.executeQuery("SELECT b FROM t");
		rs.next();
		assertArrayEquals(bytes, rs.getBinaryStream(1).readAllBytes());
		rs.close();
	}

	@Test
	public void jsonTextIsStoredAndJsonNullsStoreSqlNull() throws Exception {
		JsonFactory f = new JsonFactory();
		String sql = "INSERT INTO t(j) VALUES(?)";
		c.executeUpdate(sql, c.createJsonFromString("[1]"));
		c.executeUpdate(sql, c.createJson(f, Map.of("a", "b")));
		// Empty text, the text null, a null document and JsonNull all store SQL NULL, so six rows
		// exist but only two are non-null.
		for(SqlConnection.Json json : List.of(c.createJsonFromString(""), c.createJsonFromString("null"),
				c.createJson(f, null), c.createJson(f, JsonNull.INSTANCE))) {
			c.executeUpdate(sql, json);
		}
		assertEquals(List.of("[1]", "{\"a\":\"b\"}"), column("SELECT j FROM t WHERE j IS NOT NULL ORDER BY id"));
		assertEquals(6, count());
	}

	@Test
	public void typedNullParametersStoreSqlNull() throws Exception {
		// Every NullParameter constant is passed in enum order, one per column, and each becomes
		// setNull with the type chosen by sqlType.
		c.executeUpdate("INSERT INTO t(s, n, d, dt, b, j) VALUES(?, ?, ?, ?, ?, ?)", (Object[])NullParameter.values());
		assertEquals(List.of(1L), column("SELECT COUNT(*) FROM t WHERE s IS NULL AND n IS NULL"
				+" AND d IS NULL AND dt IS NULL AND b IS NULL AND j IS NULL"));
	}

	@Test
	public void asJsonGivesJsonFriendlyValues() throws Exception {
		SqlResultSet rs = c.executeQuery("SELECT 'a', 1, TRUE, DATE '2024-03-05', TIME '07:08:09',"
				+" TIMESTAMP '2024-03-05 07:08:09.5', CAST('123e4567-e89b-12d3-a456-426614174000' AS UUID), NULL");
		rs.next();
		// Dates, times and timestamps become ISO-8601 text, with the timestamp's .5 second
		// fraction gone. A UUID becomes its text form, and NULL stays null.
		Object[] expected = {"a", 1, true, "2024-03-05", "07:08:09", "2024-03-05T07:08:09",
				"123e4567-e89b-12d3-a456-426614174000", null};
		for(int i=0; i<expected.length; i++) {
			assertEquals(expected[i], rs.getAsJson(i+1));
		}
		rs.close();
	}

	@Test
	public void composeQueryQuotesStringsAndSpreadsAList() throws Exception {
		// Strings are quoted with inner quotes doubled, numbers go in bare, and a ? inside quotes
		// is left alone.
		assertEquals("SELECT 'it''s', 42, '?'", c.composeQueryWithParam("SELECT ?, ?, '?'", "it's", 42));
		// A single List supplies the values in order.
		assertEquals("VALUES(1, 'a')", c.composeQueryWithParam("VALUES(?, ?)", List.of(1, "a")));
	}

	@Test
	public void profilerCountsAndTimesEachExecution() throws Exception {
		Profiler.setEnabled(true);
		try {
			c.executeUpdate("INSERT INTO t(n) VALUES(1), (2)");
			SqlStatement st = c.prepareStatement("SELECT n FROM t", 0);
			values(st.executeQuery());
			values(st.executeQuery());
			// Two executions of one statement add up in one aggregator labelled with its SQL. The
			// static profiler switch is turned off again in finally so other tests are unaffected.
			ProfilerAggregator agg = ((SqlStatementImpl)st).getProfilerAggregator();
			assertEquals("SELECT n FROM t", agg.getInfo());
			assertEquals(2, agg.getCount());
			assertTrue(agg.getTime()>0 && agg.getSubTime()>0);
		} finally {
			Profiler.setEnabled(false);
		}
	}

	@Test
	public void closedConnectionFailsWithConnectionClosed() throws Exception {
		SqlStatement st = c.prepareStatement("SELECT 1", 0);
		c.close();
		// Once closed, isClosed is true, so error turns every SQLException into
		// RdbcConnectionClosedException. This covers new queries, statements prepared before
		// close, and starting a transaction.
		assertThrows(RdbcConnectionClosedException.class, () -> c.executeQuery("SELECT 2"));
		assertThrows(RdbcConnectionClosedException.class, () -> st.executeQuery());
		assertThrows(RdbcConnectionClosedException.class, () -> c.startTransaction());
	}

	@Test
	public void mistakesFailWithRdbcExceptionAndLeaveTheConnectionUsable() throws Exception {
		assertEquals("Empty SQL statement", assertThrows(RdbcException.class, () -> c.executeQuery("")).getMessage());
		assertEquals("Transaction is not started", assertThrows(RdbcException.class, () -> c.commitTransaction()).getMessage());
		// endTransaction also fails when no transaction was started.
		assertThrows(RdbcException.class, () -> c.endTransaction());
		RdbcException ex = assertThrows(RdbcException.class, () -> c.executeUpdate("INSERT INTO nope VALUES(1)"));
		// The connection is still open, so a bad table name gives a plain RdbcException wrapping
		// the driver's SQLException, and the connection keeps working afterwards.
		assertFalse(ex instanceof RdbcConnectionClosedException);
		assertTrue(ex.getCause() instanceof SQLException);
		assertEquals(List.of(1), column("SELECT 1"));
	}
}
