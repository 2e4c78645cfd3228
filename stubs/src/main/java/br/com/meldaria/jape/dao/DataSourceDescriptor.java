// Stand-in for the ERP host's data source descriptor (not the real product): the database the host runs on.
// Here an embedded H2 database in Oracle mode (the module's dialect 0); its JDBC URL is the system property
// "timimob.db.url" (default: a file under target/, so a run keeps its data between launcher calls).
package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DataSourceDescriptor {

	public static final String URL_PROPERTY = "timimob.db.url";
	public static final String DEFAULT_URL = "jdbc:h2:./target/timimob-db;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

	private static final DataSourceDescriptor DEFAULT = new DataSourceDescriptor();

	public static DataSourceDescriptor getDefault() {
		return DEFAULT;
	}

	public String getUrl() {
		return System.getProperty(URL_PROPERTY, DEFAULT_URL);
	}

	/** 0: Oracle (the dialect this stand-in's database speaks); 1 would be MSSQL. */
	public int getDialect() {
		return 0;
	}

	public Connection openConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(getUrl(), "sa", "");
		// names Oracle lets columns have (SELECT KEY, VALUE FROM ...), keywords to H2
		try (java.sql.Statement stm = conn.createStatement()) {
			stm.execute("SET NON_KEYWORDS KEY, VALUE");
		}
		return conn;
	}
}
