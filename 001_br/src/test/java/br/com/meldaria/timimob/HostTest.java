/*
 * Base class for integration tests: before each test it points the data source URL property at a
 * new H2 in-memory database in Oracle mode and asserts that Main.init returns 0. Subclasses then
 * prepare and inspect data with sql and rows, call services with call, and check the response
 * status with ok or error.
 */
package br.com.meldaria.timimob;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;

import host.Main;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;

/** Each test on a new in-memory database with the host's and the module's tables, calling jobs as the launcher does. */
public abstract class HostTest {
	/**
	 * Shared counter that gives each test its own database name (test0, test1, ...);
	 * DB_CLOSE_DELAY=-1 keeps each in-memory database alive between connections, so sql and rows
	 * see what the host wrote.
	 */
	private static int databases;

	@Before
	public void newDatabase() throws Exception {
		System.setProperty(DataSourceDescriptor.URL_PROPERTY,
				"jdbc:h2:mem:test" + (databases++) + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		assertEquals(0, Main.init(null, System.out));
	}

	/**
	 * Each call opens its own connection as sa and runs the statements in order; under JDBC's
	 * default auto-commit each one is committed as it runs.
	 */
	protected static void sql(String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(DataSourceDescriptor.getDefault().getUrl(), "sa", "");
				Statement stm = conn.createStatement()) {
			for (String s : statements)
				stm.execute(s);
		}
	}

	protected static List<Map<String, Object>> rows(String select) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection conn = DriverManager.getConnection(DataSourceDescriptor.getDefault().getUrl(), "sa", "");
				Statement stm = conn.createStatement(); ResultSet rs = stm.executeQuery(select)) {
			while (rs.next()) {
				// LinkedHashMap keeps the columns in select order, keyed by label; values go
				// through EntityDAO.readValue, which is why tests compare numbers as BigDecimal.
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.put(rs.getMetaData().getColumnLabel(i), EntityDAO.readValue(rs, i));
				rows.add(row);
			}
		}
		return rows;
	}

	/** Calls Service.method with the given request body and returns the service response. */
	protected static Element call(String serviceAndMethod, String requestBody) throws Exception {
		return Main.call(serviceAndMethod, new SAXBuilder().build(new StringReader("<requestBody>" + requestBody + "</requestBody>")).detachRootElement());
	}

	protected static Element ok(Element response) {
		// The status message is the assertion text, so a failed call shows why; "1" means success
		// and "0" failure.
		assertEquals(response.getChildText("statusMessage"), "1", response.getAttributeValue("status"));
		return response.getChild("responseBody");
	}

	protected static String error(Element response) {
		assertEquals("0", response.getAttributeValue("status"));
		return response.getChildText("statusMessage");
	}
}
