package com.pelmerio.rdbc.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.cache.CacheException;
import com.pelmerio.commons.cache.MRUCache;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.util.DebugFinalize;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.text.SqlTextUtil;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JDBC Connection implementation.
 * <p>
 * This implementation embed a JDBC connection. It also offers a cached of pre-prepared
 * {@link com.pelmerio.rdbc.SqlStatement}s.
 * </p>
 * <p>
 * Nested transactions are managed with a level counter. The underlying transaction is
 * started at the first level and terminated when the last level ends.
 * The {@link #close()} method terminates a pending transaction with a rollback.
 * </p>
 */
public abstract class SqlConnectionImpl implements SqlConnection {
    public static final boolean DEBUG_TRANSACTION_THREAD = false;
	
    public static final int DEFAULT_CACHED_STATEMENTS = 16;
    
	/**
	 * Shared by all instances; each constructor takes the next value, so ids start at 1.
	 */
	private static final AtomicInteger connectionIds = new AtomicInteger();

	/**
	 * Keeps the caller's stream and declared length as given; close closes that stream.
	 */
	public static class BlobImpl implements SqlConnection.Blob {
    	private InputStream is;
    	private long length;
    	public BlobImpl(InputStream is, long length) throws RdbcException {
    		this.is = is;
    		this.length = length;
    	}
        @Override
        public void close() throws IOException {
        	StreamUtil.close(is);
        }
    	@Override
    	public String toString() {
    		return "[BLOB, length="+length+"]";
    	}
    	@Override
    	public InputStream getInputStream() {
    		return is;
    	}
    	@Override
    	public long getLength() {
    		return length;
    	}
    }
    
	/**
	 * Keeps the JSON text as given, which is null when createJsonFromString got empty text or
	 * "null".
	 */
	public static class JsonImpl implements SqlConnection.Json {
		private String json;
		public JsonImpl(String json) {
			this.json = json;
		}
    	@Override
    	public String toString() {
    		return this.json;
    	}
    	@Override
    	public String getJsonAsString() {
    		return this.json;
    	}
	}

	private int id;
	/**
	 * Nesting depth, 0 outside any transaction. The real transaction starts when this goes from 0
	 * to 1 and ends when it goes from 1 to 0.
	 */
	private int level;
	/**
	 * Applies to the current level only; startTransaction and the end of an inner level reset it.
	 */
	private boolean committed;
	/**
	 * Sticky for the whole transaction: once any level ends uncommitted or is aborted, the
	 * outermost end rolls back.
	 */
	private boolean aborted;
	private MRUCache<CachedStatement> statements;
	private Thread debugThread;
	private Thread conflictThread;
    private DebugFinalize debugFinalize;

	public SqlConnectionImpl() {
		this(DEFAULT_CACHED_STATEMENTS);
	}
	
	public SqlConnectionImpl(int maxCachedStatements) {
		this.id = connectionIds.incrementAndGet();
		// Entries evicted or destroyed by the cache have their prepared statement closed, so they
		// release their resources.
		this.statements = new MRUCache<CachedStatement>(maxCachedStatements) {
			@Override
			protected void entryRemoved(String key, CachedStatement value) throws CacheException {
				value.close();
			}
		};
        if(DebugFinalize.DEBUG_FINALIZE) {
            this.debugFinalize = new DebugFinalize(SqlConnectionImpl.class, "SqlConnectionImpl Transaction");
        }
	}
	/**
	 * Commit and abort require level >= 1.
	 */
	private void checkTransactionOnGoing() throws RdbcException {
		if(getTransactionLevel()<=0) {
			throw new RdbcException(null, "Transaction is not started");
		}
	}
	@Override
	public int getTransactionLevel() {
		return level;
	}

	/**
	 * Close this connection.
	 * <p>If a transaction is still pending, it is terminated with a rollback.</p>
	 */
	@Override
	public void close() {
        if(this.debugFinalize!=null) {
            this.debugFinalize.close();
        }
		// End the current transaction
		if(level>0) {
			// The rollback runs before the cache is destroyed. Errors in either step are only
			// logged, so close never throws.
			try {
				termTransaction(true);
			} catch(Exception ex) {
				Platform.log(ex);
			}
		}
		// Close the cache in any case
		try {
			statements.destroyContent();
		} catch(Exception ex) {
			Platform.log(ex);
		}
		// Reset even if the rollback failed, so the connection reports no transaction afterwards.
		this.level = 0;
		this.committed = false;
		this.aborted = false;
	}
	

	@Override
	public SqlConnectionImpl.Json createJson(JsonFactory f, Object json) throws RdbcException {
		try {
			// Convert to a JSON string
			String jsonAsString = null;
			// A null reference, or a value the factory treats as JSON null, leaves the string
			// null; createJsonFromString keeps it as null.
			if(null!= json && !f.isNull(json)) {
				jsonAsString = f.toJson(json, true);
			}
			return createJsonFromString(jsonAsString);
		} catch(JsonException ex) {
			throw new RdbcException(ex, "JSON document error");
		}
	}
	
	@Override
	public SqlConnectionImpl.Json createJsonFromString(String json) throws RdbcException {
		// Empty text and the literal "null" both give a JsonImpl holding null.
		if(StringUtil.isEmpty(json) || StringUtil.equals(json,"null")) {
			json = null;
		}
		return new JsonImpl(json);
	}

	@Override
	public SqlConnectionImpl.Blob createBlob(InputStream is, long length) throws RdbcException {
		return new BlobImpl(is, length);
	}
	
	/**
	 * Start a transaction, or enter a nested transaction level.
	 * <p>
	 * The underlying transaction is only initialized when the level is 0.
	 * </p>
	 * @throws RdbcException
	 */
	@Override
	public void startTransaction() throws RdbcException {
		// Only the outermost start opens the real transaction.
		if(level==0) {
			initTransaction();
		}
		// Each new level starts uncommitted, so a commit made at the outer level does not carry
		// into the inner one.
		this.committed = false;
		this.level++;
	}

	@Override
	public void endTransaction() throws RdbcException {
		checkTransactionOnGoing();
		// An end without a prior commitTransaction taints the whole transaction. E.g. start,
		// start, end with no commit, then commit, end: the outer commit does not help and the
		// transaction rolls back.
		this.level--;
		if(!committed) {
			aborted = true;
		}
		if(this.level==0) {
			// Final commit or rollback
			try {
				termTransaction(aborted);
			} finally {
				// Cleared for the next transaction even when termTransaction throws; level is
				// already 0 by this point.
				aborted = false;
			}
		}
		else {
			// The enclosing level must commit on its own before it ends.
			committed = false;
		}
	}
	
    @Override
    public SqlStatementImpl prepareStatement(String sql, int options) throws RdbcException {
    	if(StringUtil.isEmpty(sql)) {
    		throw new RdbcException(null, "Empty SQL statement");
    	}
    	// The cache key is the SQL plus the options, e.g. "SELECT 1" with options 2 gives "SELECT
    	// 1_2". The options always follow the last '_', so two SQL texts never share a key.
    	String stKey = sql+'_'+options;
		try {
	        CachedStatement st = statements.get(stKey);
	        if(st==null) {
	        	// The :name parsing runs only on a cache miss.
	        	st = prepareCachedStatement(sql, options);
	        	statements.put(stKey, st);
	        }
	        // The returned statement comes from the cached entry's createSqlStatement, also on a
	        // hit.
	        return st.createSqlStatement();
		} catch(CacheException ex) {
			throw new RdbcException(ex, "Error while accessing statement cache");
		}
    }
	/**
	 * Mark the current transaction level as committed.
	 * @throws RdbcException
	 */
	@Override
	public void commitTransaction() throws RdbcException {
		checkTransactionOnGoing();
		committed = true;
	}
	
	/**
	 * Mark the transaction as aborted, so it is rollbacked when it ends.
	 * @throws RdbcException
	 */
	@Override
	public void abortTransaction() throws RdbcException {
		checkTransactionOnGoing();
		aborted = true;
	}
	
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
	@Override
	public void commitIntermediate() throws RdbcException {
		// If endTransaction throws, startTransaction is not reached and the level is one lower
		// than on entry.
		commitTransaction();
		endTransaction();
		startTransaction();
	}
	
	@Override
	public SqlResultSet executeQuery(String sql, Object... parameters) throws RdbcException {
		SqlStatementImpl st = prepareStatement(sql, 0);
		// Passes closeStatement true, whereas SqlStatementImpl.executeQuery(Object...) passes
		// false.
		return st.executeQuery(parameters,true);
	}

	@Override
	public int executeUpdate(String sql, Object... parameters) throws RdbcException {
		SqlStatementImpl st = prepareStatement(sql, 0);
		try {
			return st.executeUpdate(parameters);
		} finally {
			// Runs even when the update throws.
			st.close();
		}
	}

	protected abstract void initTransaction() throws RdbcException;
	protected abstract void termTransaction(boolean rollback) throws RdbcException;
	protected abstract CachedStatement createCachedStatement(String sql, String jdbcSql, int options, List<String> namedParameters);
	
	
	// Statement cache
	
	/*
	 * A cached statement.
	 */
	public abstract static class CachedStatement {
		private String sql;
		private String jdbcSql;
		private int options;
		private List<String> namedParameters;
		protected CachedStatement(String sql, String jdbcSql, int options, List<String> namedParameters) {
			this.sql = sql;
			this.jdbcSql = jdbcSql;
			this.options = options;
			this.namedParameters = namedParameters;
		}
		public abstract void close();
		public String getSql() {
			return sql;
		}
		public String getJdbcSql() {
			return jdbcSql;
		}
		public int getOptions() {
			return options;
		}
		public List<String> getNamedParameters() {
			return namedParameters;
		}
		public abstract SqlStatementImpl createSqlStatement() throws RdbcException;
	}
	/**
	 * Turns :name placeholders into ? and records the names in order, e.g. "a = :x AND b = :y"
	 * gives "a = ? AND b = ?" and [x, y]. Colons inside '...', "..." or a -- comment are left as
	 * is. The same name used twice is recorded twice.
	 */
	protected CachedStatement prepareCachedStatement(String sql, int options) {
		// Replaces the :name parameters with ? and collects their names
        final int length = sql.length();
    	StringBuilder parsedQuery = new StringBuilder(length);
        int mode = 0; // 0=regular, 1='string', 2="string", 3=-- comment
        List<String> namedParameters = new ArrayList<String>();
        
		int start = 0;
        for(int i = 0; i < length; ) {
        	char c = sql.charAt(i++);
        	switch (c) {
        	case '\\':
    			// Skip the next character, if in regular mode
    			if(mode == 0 && i < length) {
    				// The backslash is dropped and the next character is kept without being
    				// examined, so "a\:b" yields "a:b" and no parameter.
    				parsedQuery.append(sql, start, i - 1);
    				start = i;
    				i++;
    			}
        		break;
        	case ':':
    			// COLON[:|a-z|A-Z]
    			if(mode == 0 && i < length) {
    				// A colon not followed by an identifier start, as in "x::int", is copied as
    				// is. The run of colons is skipped so the next colon is not read as a
    				// placeholder.
    				if (!Character.isJavaIdentifierStart(sql.charAt(i))) {
    					// Skip any double colons separating schema and table names
    					for (; i < length && sql.charAt(i) == ':'; i++);
    				}
    				else {
    					int j;
    					// The name runs while characters are Java identifier parts, e.g. ":id_2,"
    					// gives "id_2".
    					for (j = i + 1; j < length && Character.isJavaIdentifierPart(sql.charAt(j)); j++);
    					
    					namedParameters.add(sql.substring(i, j));
    					
    					// i - 1 is the colon, so the output skips both the colon and the name.
    					parsedQuery.append(sql, start, i - 1);
    					parsedQuery.append('?');
    					start = j;
    				}
    			}
        		break;
        	case '-':
    			// MINUS-MINUS[\r\n]
    			if(mode == 0 && i < length && sql.charAt(i) == '-' ) {
    				i++;
    				mode = 3;
    			}
        		break;

        	case '\n':
        	case '\r':
        		// A line end terminates a -- comment
    			if(mode == 3) {
        			mode = 0;
        		}
        		break;
        	case '\'':
    			// Apostrophes can start a string, and can also end one
    			// Backslashes do not escape
    			if(mode == 0) {
    				mode = 1;
    			}
    			else if(mode == 1) {
    				mode = 0;
    			}
        		break;
        	case '"':
    			// Quotes can start a string, and can also end one
    			// Backslashes do not escape
    			if(mode == 0) {
    				mode = 2;
    			}
    			else if(mode == 2) {
    				mode = 0;
    			}
        		break;
        	default:
        	}
        }
        // Copies the text after the last replaced placeholder or backslash.
        if(start < length) {
        	parsedQuery.append(sql, start, length);
        }
        String jdbcQuery = parsedQuery.toString();
        return createCachedStatement(sql, jdbcQuery, options, namedParameters);
	}
	@Override
	public String composeQueryWithParam(String sql, Object... parameters) throws RdbcException {
		// A single List argument is spread into the parameters, so compose(sql, list) equals
		// compose(sql, items...).
		if(parameters.length==1 && parameters[0] instanceof List<?>) {
			parameters = ((List<?>)parameters[0]).toArray();
		}
		
		final int LITERAL = 0;
		final int QUOTE = 1;
		final int PARAM = 2;
		
		int state = LITERAL;
		int pcount = 0;
		StringBuilder b = new StringBuilder(sql.length()+128);
		int length = sql.length();
		for(int i=0; i<length; i++) {
			char c = sql.charAt(i);
			switch(state) {
			case LITERAL:
				if(c=='\'') {
					state = QUOTE;
					b.append(c);
				} else if(c=='?') {
					// Parameters are used in order, one per ? outside single quotes. Fewer
					// parameters than ? throws ArrayIndexOutOfBoundsException, and a null
					// parameter throws NullPointerException.
					Object p = parameters[pcount++];
					if(p instanceof String) {
						// Strings go through SqlTextUtil.encodeString; other values use toString,
						// e.g. 42 gives 42.
						b.append(SqlTextUtil.encodeString(p.toString(), true));
					} else {
						b.append(p.toString());
					}
				} else {
					b.append(c);
				}
				break;
			case QUOTE:
				// Copy the quoted content as is
				b.append(c);
				// A doubled quote '' closes and reopens the literal, so 'it''s' is copied whole
				// and a ? inside it stays.
				if(c=='\'') {
					// Closing quote
					state = LITERAL;
				}
				break;
			case PARAM:
				break;
			}
		}
		return b.toString();
	}
}
