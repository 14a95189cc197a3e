/*
 * Reuses one prepared INSERT for three rows by refilling the same HashMap. The inserts run inside
 * startTransaction and commitTransaction, with endTransaction in finally, so an exception mid-loop
 * ends the transaction without the commit. The query then binds one positional Date to the ? that
 * SqlSelect writes, and prints each column through getAsJson. The outer finally closes the
 * connection.
 */
package com.pelmerio.rdbc;

import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.rdbc.impl.JdbcConnectionImpl;
import com.pelmerio.rdbc.utils.SqlSelect;

import java.sql.Date;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

/**
 * rdbc in use on an H2 in-memory database: rows inserted in a transaction with :name parameters
 * and a JSON parameter, then read back through an SqlSelect as JSON-friendly values.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		SqlConnection c = new JdbcConnectionImpl(DriverManager.getConnection("jdbc:h2:mem:example"));
		try {
			c.executeUpdate("CREATE TABLE city(id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), founded DATE, info VARCHAR(200))");
			SqlStatement insert = c.prepareStatement("INSERT INTO city(name, founded, info) VALUES(:name, :founded, :info)", 0);
			JsonFactory json = new JsonFactory();
			Map<String,Object> row = new HashMap<String,Object>();
			c.startTransaction();
			try {
				String[][] cities = {{"Quebec", "1608-07-03", "Canada"}, {"Lyon", "1600-01-01", "France"},
						{"Montreal", "1642-05-17", "Canada"}};
				for(String[] city : cities) {
					row.put("name", city[0]);
					row.put("founded", Date.valueOf(city[1]));
					// All three keys are overwritten for every city, because bind looks up every
					// placeholder name on each execution.
					row.put("info", c.createJson(json, Map.of("country", city[2])));
					insert.executeUpdate(row);
				}
				c.commitTransaction();
			} finally {
				// The tests show that ending a transaction without commitTransaction rolls it
				// back, so an exception before 445 leaves no rows.
				c.endTransaction();
			}
			SqlSelect select = new SqlSelect().appendField("id").appendField("name").appendField("founded").appendField("info")
					.appendFrom("city").appendWhereAnd("founded > ?").appendOrderBy("founded");
			// The cut-off of 1601-01-01 drops Lyon (1600), leaving Quebec and then Montreal in
			// founded order.
			SqlResultSet rs = c.executeQuery(select.getSql(), Date.valueOf("1601-01-01"));
			while(rs.next()) {
				StringBuilder line = new StringBuilder();
				// Columns count from 1, as in JDBC.
				for(int col=1; col<=rs.getColumnCount(); col++) {
					line.append(col>1 ? " | " : "").append(rs.getAsJson(col));
				}
				System.out.println(line);
			}
			rs.close();
		} finally {
			c.close();
		}
	}
}
