/*
 * Builds the text of a SQL SELECT statement from clause parts kept in separate StringBuilders,
 * each created on first access and filled either through an append method or by editing the
 * returned builder directly. getSql joins the non-empty parts in SELECT, FROM, WHERE, GROUP BY,
 * ORDER BY order, unless setSql has stored a fixed statement. Once that fixed statement is
 * non-null, every builder getter throws, so callers must build the clauses before calling setSql.
 */
package com.pelmerio.rdbc.utils;

public class SqlSelect {
	
	/**
	 * When non-null, getSql returns this text unchanged and the clause builders become
	 * unreachable.
	 */
	private String sql;
	private StringBuilder fields;
	private StringBuilder from;
	private StringBuilder where;
	private StringBuilder orderBy;
	private StringBuilder groupBy;
	private StringBuilder limit;

	/**
	 * Guards each get* builder accessor and, through them, each append method; setSql(null) lifts
	 * the lock.
	 */
	private void checkSqlSet() {
		if(sql!=null)
			throw new IllegalStateException();
	}
	
	// *******************************************************************************
	// * Fields
	// *******************************************************************************
	
	public boolean hasFields() {
		// Skips checkSqlSet, so it can still be called after setSql.
		if(fields!=null && fields.length()>0)
			return true;
		else
			return false;
	}
	
	public StringBuilder getFields() {
		checkSqlSet();
		// Created lazily so that unused clauses stay null; callers may edit the returned builder,
		// which skips the separator logic of the append methods.
		if(fields==null)
			fields = new StringBuilder();
		return fields;
	}
	
	public SqlSelect appendField(String field) {
		StringBuilder b = getFields();
		// A comma goes only between entries: appending "a" then "b" yields "a,b".
		if(b.length()>0) {
			b.append(',');
		}
		b.append(field);
		return this;
	}
	
	// *******************************************************************************
	// * From
	// *******************************************************************************
	
	public boolean hasFrome() {
		if(from!=null && from.length()>0)
			return true;
		else
			return false;
	}
	
	public StringBuilder getFrom() {
		checkSqlSet();
		if(from==null)
			from = new StringBuilder();
		return from;
	}
	
	public SqlSelect appendFrom(String from) {
		StringBuilder b = getFrom();
		if(b.length()>0) {
			b.append(',');
		}
		b.append(from);
		return this;
	}
	
	// *******************************************************************************
	// * Where
	// *******************************************************************************
	
	public boolean hasWhere() {
		if(where!=null && where.length()>0)
			return true;
		else
			return false;
	}
	
	public StringBuilder getWhere() {
		checkSqlSet();
		if(where==null)
			where = new StringBuilder();
		return where;
	}
	
	public SqlSelect appendWhereAnd(String where) {
		StringBuilder b = getWhere();
		// Each condition is wrapped in parentheses, so an OR inside one condition cannot bind
		// across the AND: "x=1 OR y=2" then "z=3" gives "(x=1 OR y=2) AND (z=3)".
		if(b.length()>0) {
			b.append(" AND (");
		} else {
			b.append("(");
		}
		b.append(where);
		b.append(")");
		return this;
	}
	
	// *******************************************************************************
	// * Order By
	// *******************************************************************************
	
	public boolean hasOrderBy() {
		if(orderBy!=null && orderBy.length()>0)
			return true;
		else
			return false;
	}
	
	public StringBuilder getOrderBy() {
		checkSqlSet();
		if(orderBy==null)
			orderBy = new StringBuilder();
		return orderBy;
	}
	
	public SqlSelect appendOrderBy(String orderBy) {
		StringBuilder b = getOrderBy();
		if(b.length()>0) {
			b.append(',');
		}
		b.append(orderBy);
		return this;
	}
	
	// *******************************************************************************
	// * GroupBy
	// *******************************************************************************
	
	public boolean hasGroupBy() {
		if(groupBy!=null && groupBy.length()>0)
			return true;
		else
			return false;
	}
	
	public StringBuilder getGroupBy() {
		checkSqlSet();
		if(groupBy==null)
			groupBy = new StringBuilder();
		return groupBy;
	}
	
	public SqlSelect appendGroupBy(String groupBy) {
		StringBuilder b = getGroupBy();
		if(b.length()>0) {
			b.append(',');
		}
		b.append(groupBy);
		return this;
	}

	// *******************************************************************************
	// * Limit
	// *******************************************************************************
	
	public boolean hasLimit() {
		if(limit!=null && limit.length()>0)
			return true;
		else
			return false;
	}
	
	/**
	 * Limit has no append method; getSql adds the builder's text verbatim after one space, so the
	 * caller writes the whole clause, keyword included.
	 */
	public StringBuilder getLimit() {
		checkSqlSet();
		if(limit==null)
			limit = new StringBuilder();
		return limit;
	}
	
	// *******************************************************************************
	// * Sql
	// *******************************************************************************
	
	public String getSql() {
		// The result is rebuilt on each call and is not cached in sql.
		if(this.sql!=null)
			return this.sql;
		StringBuilder b = new StringBuilder(256);
		b.append("SELECT ");
		// With no fields the query selects "*", e.g. from "t" and where "(a=1)" give "SELECT *
		// FROM t WHERE (a=1)".
		if(fields!=null && fields.length()>0) {
			b.append(fields);
		} else {
			b.append("*"); // $NON-NLS-1$
		}
		b.append(" FROM "); // $NON-NLS-1$
		// Unlike the other clauses, FROM is appended without an emptiness check.
		b.append(from);
		if(where!=null && where.length()>0) {
			b.append(" WHERE "); // $NON-NLS-1$
			b.append(where);
		}
		// GROUP BY must precede ORDER BY in SQL
		if(groupBy!=null && groupBy.length()>0) {
			b.append(" GROUP BY "); // $NON-NLS-1$
			b.append(groupBy);
		}
		if(orderBy!=null && orderBy.length()>0) {
			b.append(" ORDER BY "); // $NON-NLS-1$
			b.append(orderBy);
		}
		if(limit!=null && limit.length()>0) {
			b.append(" "); // $NON-NLS-1$
			b.append(limit);
		}
		return b.toString();
	}
	/**
	 * Stores the statement text; any non-null value locks the builder getters.
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}
	
}
