/*
 * Base for the result-set wrappers. next and skip call the subclass's _next and _skip, timing each
 * call under the owning statement's profiler aggregator when it has one. close closes the
 * statement as well only when closeStatement is set. getAsJson maps column values to JSON-friendly
 * types. The statement reference doubles as the closed flag: close clears it only in the
 * closeStatement case, so isClosed returns true only after such a close.
 */
package com.pelmerio.rdbc.impl;

import com.pelmerio.commons.util.DateTimeISO8601;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAggregator;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlResultSet;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * JDBC ResultSet implementation.
 * <p>
 * This class is a wrapper for JDBC {@link java.sql.ResultSet}. 
 * </p>
 *
 */
public abstract class SqlResultSetImpl implements SqlResultSet {

	/*
	 * Statement.
	 */
	private SqlStatementImpl statement;
	/**
	 * When true, close() also closes the owning statement and drops the reference to it.
	 */
	private boolean closeStatement;

	public SqlResultSetImpl(SqlStatementImpl statement) {
		this.statement = statement;
	}
	
	@Override
	public final boolean next() throws RdbcException {
		// Profiling happens only if the statement already has an aggregator; SqlStatementImpl
		// creates one lazily while the profiler is enabled. The time is added in finally, so a
		// failing _next is still counted. addProfilerTime returns the statement's running total:
		// after a base of 10, calls taking 2 and 3 report totals 12 and 15.
		ProfilerAggregator stmtAgg = statement.getProfilerAggregator();
		if(stmtAgg!=null) {
			long ts = Profiler.getCurrentTime();
			try {
				return _next();
			}
			finally {
				long time = Profiler.getCurrentTime()-ts;
				long totalTime = statement.addProfilerTime(time);
				Profiler.addSubInfo(stmtAgg, totalTime, time);
			}
		}
		return _next();
	}
	
	protected abstract boolean _next() throws RdbcException;

	@Override
	public final boolean skip(int count) throws RdbcException {
		ProfilerAggregator stmtAgg = statement.getProfilerAggregator();
		if(stmtAgg!=null) {
			long ts = Profiler.getCurrentTime();
			try {
				return _skip(count);
			}
			finally {
				long time = Profiler.getCurrentTime()-ts;
				long totalTime = statement.addProfilerTime(time);
				Profiler.addSubInfo(stmtAgg, totalTime, time);
			}
		}
		return _skip(count);
	}
	
	protected abstract boolean _skip(int count) throws RdbcException;

	@Override
	public SqlStatementImpl getStatement() {
		return statement;
	}
	
	@Override
	public void close() {
		if (closeStatement && statement != null) {
			// The field is cleared before the statement is closed, so a second close() sees null
			// and does not close the statement twice.
			SqlStatementImpl st = statement;
			statement = null;
			st.close();
		}
	}

	@Override
	public boolean isClosed() {
		if (statement == null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isCloseStatement() {
		return closeStatement;
	}
	@Override
	public void setCloseStatement(boolean closeStatement) {
		this.closeStatement = closeStatement;
	}
	
	@Override
	public Object getAsJson(int index) throws RdbcException {
		Object o = get(index);
		if(null==o) {
			return null;
		}
		
		// Protect some performances and prevent Date manipulation
		if(o instanceof String || o instanceof Boolean || o instanceof Number) {
			return o;
		}
		
		if(o instanceof Date) {
		    Date dt = (Date)o;
		    // java.sql.Date, Time and Timestamp all extend java.util.Date, so the specific checks
		    // sit inside this branch. getYear counts from 1900 and getMonth starts at 0, hence the
		    // +1900 and +1.
		    if(o instanceof java.sql.Date) {
				java.sql.Date d = (java.sql.Date)o;
				return DateTimeISO8601.formatISO8601Date(d.getYear()+1900, d.getMonth()+1, d.getDate());
			} else if(o instanceof Time) {
				Time d = (Time)o;
				return DateTimeISO8601.formatISO8601Time(d.getHours(),d.getMinutes(),d.getSeconds());
			} else if(o instanceof Timestamp) {
				Timestamp d = (Timestamp)o;
				// The nanosecond part is dropped and 0 is passed as the last argument, giving
				// second precision.
				return DateTimeISO8601.formatISO8601(d.getYear()+1900, d.getMonth()+1, d.getDate(),
						d.getHours(), d.getMinutes(), d.getSeconds(), 0);
			} else {
				return DateTimeISO8601.formatISO8601(dt.getYear()+1900, dt.getMonth()+1, dt.getDate(),
						dt.getHours(), dt.getMinutes(), dt.getSeconds(), 0);
			}
		} else {
			// Everything else is cast to a string
			return getString(index);
		}
	}
}
