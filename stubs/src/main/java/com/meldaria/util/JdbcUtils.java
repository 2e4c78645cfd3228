// Stand-in for the ERP host's com.meldaria.util.JdbcUtils: only the members TimImob calls.
package com.meldaria.util;

import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcUtils {

	public static void closeResultSet(ResultSet rset) {
		if (rset == null) {
			return;
		}
		try {
			rset.close();
		} catch (SQLException e) {
			// closing quietly, as the callers do it in finally blocks
		}
	}
}
