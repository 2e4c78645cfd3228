// Stand-in for the ERP host's com.meldaria.util.SQLUtils: only the members TimImob calls.
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class SQLUtils {

	/** Oracle accepts at most 1000 items in one IN list. */
	private static final int MAX_IN_ITEMS = 1000;

	/**
	 * Builds "column IN (v1,v2,...)", split into ORed IN lists of up to 1000 values. An empty
	 * collection gives a clause that matches nothing.
	 */
	public static String buildINClauseByValues(String column, Collection<BigDecimal> values) {
		if (values == null || values.isEmpty()) {
			return "1 = 0";
		}
		StringBuilder sql = new StringBuilder();
		boolean several = values.size() > MAX_IN_ITEMS;
		if (several) {
			sql.append("(");
		}
		Iterator<BigDecimal> it = values.iterator();
		int count = 0;
		while (it.hasNext()) {
			BigDecimal value = it.next();
			if (count % MAX_IN_ITEMS == 0) {
				if (count > 0) {
					sql.append(") OR ");
				}
				sql.append(column).append(" IN (");
			} else {
				sql.append(",");
			}
			sql.append(value == null ? "NULL" : value.toPlainString());
			count++;
		}
		sql.append(")");
		if (several) {
			sql.append(")");
		}
		return sql.toString();
	}
}
