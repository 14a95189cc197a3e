/*
 * Base for prepared statements handed out by SqlConnectionImpl's cache. The public executeQuery
 * and executeUpdate wrap the subclass's two-argument versions in profiling when the profiler is
 * enabled. They always pass closeStatement false, so the caller keeps the statement;
 * SqlConnectionImpl.executeQuery calls the two-argument form with true instead. The aggregator and
 * running time are shared with SqlResultSetImpl, whose next and skip add their time to this
 * statement.
 */
package com.pelmerio.rdbc.impl;

import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.SqlStatement;

/**
 * JDBC Statement representation.
 * <p>
 * This class encapsulates a JDBC prepared statement. It is prepared is the connection cache.
 * </p>
 * <p>When the profiler is enabled, the executions of {@link #executeQuery(Object...)} and
 *    {@link #executeUpdate(Object...)} are recorded.</p>
 */
public abstract class SqlStatementImpl implements SqlStatement {

    /*
     * Get the connection for this statement.
     */
    private SqlConnectionImpl connection;
    
    /*
     * Profiler information.
     */
	private ProfilerAggregator aggregator;
	/**
	 * Running time total: executeQuery sets it from endProfileBlock, then result-set next and skip
	 * calls add to it through addProfilerTime.
	 */
	private long profilerTime;
    
    public SqlStatementImpl(SqlConnectionImpl connection) {
    	this.connection = connection;
    }
    
    @Override
    public SqlConnectionImpl getConnection() throws RdbcException {
    	return connection;
    }

    public ProfilerAggregator getProfilerAggregator() {
    	return aggregator;
    }

    public long addProfilerTime(long time) {
    	profilerTime += time;
    	return profilerTime;
    }
    
	@Override
    public final SqlResultSet executeQuery(Object... parameters) throws RdbcException {
		if(Profiler.isEnabled()) {
			// The aggregator is created once per statement and labelled with the original SQL.
			// Whichever execution kind runs first fixes the "SQL Query" or "SQL Update" label.
			if(aggregator==null) {
				aggregator = Profiler.startProfileBlock("SQL Query", getSql());
			}
			long ts = Profiler.getCurrentTime();
			try {
				return executeQuery(parameters,false);
			} finally {
				// The value returned here becomes the base that later next and skip times on the
				// result set are added to.
				profilerTime = Profiler.endProfileBlock(aggregator, ts);
			}
		}
    	return executeQuery(parameters,false);
    }

    @Override
    public final int executeUpdate(Object... parameters) throws RdbcException {
		if(Profiler.isEnabled()) {
			if(aggregator==null) {
				aggregator = Profiler.startProfileBlock("SQL Update", getSql());
			}
			long ts = Profiler.getCurrentTime();
			try {
				return executeUpdate(parameters,false);
			} finally {
				Profiler.endProfileBlock(aggregator, ts);
			}
		}
    	return executeUpdate(parameters,false);
    }

    
    @Override
    public void addBatchUpdate(Object... parameters) throws RdbcException {
    	// No batching here: the update is executed immediately
    	executeUpdate(parameters);
    }
    
    @Override
    public void executeBatchUpdate() throws RdbcException {
    	executeBatchUpdate(false);
    }
    protected void executeBatchUpdate(boolean closeStatement) throws RdbcException {
    }
    
    /**
     * parameters is a plain Object, so the varargs array is passed through as a single value.
     * closeStatement true asks for the statement to be closed along with the result set.
     */
    protected abstract SqlResultSet executeQuery(Object parameters, boolean closeStatement) throws RdbcException;
    protected abstract int executeUpdate(Object parameters, boolean closeStatement) throws RdbcException;
}
