/*
 * Checks that SqlSelect writes clauses in SQL order whatever order they were appended in, wrapping
 * each WHERE condition in parentheses joined by AND. Once setSql is called, its text is returned
 * as is and the clause builders throw IllegalStateException.
 */
package com.pelmerio.rdbc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SqlSelectTest {

	@Test
	public void buildsClausesInOrderAndSetSqlOverrides() {
		SqlSelect s = new SqlSelect().appendField("a").appendField("COUNT(*)").appendFrom("t")
				.appendWhereAnd("a>1 OR a<0").appendWhereAnd("b=2").appendOrderBy("a").appendGroupBy("a");
		s.getLimit().append("LIMIT 5");
		assertEquals("SELECT a,COUNT(*) FROM t WHERE (a>1 OR a<0) AND (b=2) GROUP BY a ORDER BY a LIMIT 5", s.getSql());

		s.setSql("SELECT 1");
		assertEquals("SELECT 1", s.getSql());
		assertThrows(IllegalStateException.class, () -> s.appendField("b"));
		assertThrows(IllegalStateException.class, s::getWhere);
	}
}
