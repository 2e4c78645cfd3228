// Stand-in for the ERP host's dictionary install (not the real product): fills the data dictionary tables from the
// entities (host/entities.xml, dwfdata/entities.xml) and their tables' DDL, keeping the rows already there (the labels,
// options and properties the schema and dictionary scripts give).
//   TDDINS  one instance per entity (and per reference named apart from its target entity: an instance of the
//           target's table); RAIZ S marks the root instance of a table
//   TDDCAM  one field per column of each entity's table (type, size, order, precision, scale and NOT NULL from the
//           DDL; label = the name until the dictionary says otherwise)
//   TDDLIG  one link per reference (TIPLIGACAO U to-one, M to-many), TDDLGC its pairs of fields
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.metadata.DataDictionary;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

public class DictionaryTables {

	/** Fills the dictionary tables for every entity; rows already there are kept, and only their empty columns filled. */
	public static void install(Connection conn) throws SQLException {
		Map<String, EntityMetaData> entities = DataDictionary.getEntities();
		Map<String, String> roots = new LinkedHashMap<String, String>();
		for (EntityMetaData md : entities.values()) {
			instance(conn, md.getName(), md.getTableName(), md.getEntityCriteria() == null ? null : md.getEntityCriteria().getExpression());
			if (md.getEntityCriteria() == null)
				roots.putIfAbsent(md.getTableName(), md.getName());
		}
		for (EntityMetaData md : entities.values())
			roots.putIfAbsent(md.getTableName(), md.getName());
		for (Map.Entry<String, String> root : roots.entrySet()) {
			update(conn, "UPDATE TDDINS SET RAIZ = 'S' WHERE NOMEINSTANCIA = ? AND RAIZ IS NULL"
					+ " AND NOT EXISTS (SELECT 1 FROM TDDINS R WHERE R.NOMETAB = ? AND R.RAIZ = 'S')", root.getValue(), root.getKey());
			fields(conn, root.getKey());
		}
		for (EntityMetaData md : entities.values())
			for (EntityReference ref : md.getReferences())
				link(conn, md, ref, entities.get(ref.getTargetEntity()));
		update(conn, "UPDATE TDDINS SET RAIZ = 'N' WHERE RAIZ IS NULL");
	}

	private static BigDecimal instance(Connection conn, String name, String table, String filter) throws SQLException {
		BigDecimal nu = number(conn, "SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?", name);
		if (nu == null) {
			update(conn, "INSERT INTO TDDINS (NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA, FILTRO, ATIVO) VALUES (?, ?, ?, ?, 'S')", name, table, name, filter);
			return number(conn, "SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?", name);
		}
		update(conn, "UPDATE TDDINS SET NOMETAB = NVL(NOMETAB, ?), DESCRINSTANCIA = NVL(DESCRINSTANCIA, NOMEINSTANCIA),"
				+ " FILTRO = NVL(FILTRO, ?), ATIVO = NVL(ATIVO, 'S') WHERE NUINSTANCIA = ?", table, filter, nu);
		return nu;
	}

	private static void fields(Connection conn, String table) throws SQLException {
		DatabaseMetaData dmd = conn.getMetaData();
		try (ResultSet rs = dmd.getColumns(null, null, table, null)) {
			while (rs.next()) {
				if (!"PUBLIC".equalsIgnoreCase(rs.getString("TABLE_SCHEM")))
					continue;
				String column = rs.getString("COLUMN_NAME");
				String type = userType(rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), rs.getInt("DECIMAL_DIGITS"));
				BigDecimal size = "S".equals(type) ? BigDecimal.valueOf(rs.getInt("COLUMN_SIZE")) : null;
				BigDecimal order = BigDecimal.valueOf(rs.getInt("ORDINAL_POSITION"));
				boolean number = "I".equals(type) || "F".equals(type);
				BigDecimal precision = number ? BigDecimal.valueOf(rs.getInt("COLUMN_SIZE")) : null;
				BigDecimal scale = number ? BigDecimal.valueOf(rs.getInt("DECIMAL_DIGITS")) : null;
				String required = rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? "S" : "N";
				if (number(conn, "SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = ? AND NOMECAMPO = ?", table, column) == null)
					update(conn, "INSERT INTO TDDCAM (NOMETAB, NOMECAMPO, DESCRCAMPO, TIPCAMPO, TAMANHO, ORDEM, PRECISAO, SCALA, REQUERIDO)"
							+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", table, column, column, type, size, order, precision, scale, required);
				else
					update(conn, "UPDATE TDDCAM SET DESCRCAMPO = NVL(DESCRCAMPO, NOMECAMPO), TIPCAMPO = NVL(TIPCAMPO, ?),"
							+ " TAMANHO = NVL(TAMANHO, ?), ORDEM = NVL(ORDEM, ?), PRECISAO = NVL(PRECISAO, ?), SCALA = NVL(SCALA, ?),"
							+ " REQUERIDO = NVL(REQUERIDO, ?) WHERE NOMETAB = ? AND NOMECAMPO = ?", type, size, order, precision, scale, required,
							table, column);
			}
		}
	}

	/** The dictionary's type of a column: I integer, F decimal, S text, D date, H date and time, C long text, B binary. */
	private static String userType(int sqlType, String typeName, int scale) {
		switch (sqlType) {
		case Types.NUMERIC:
		case Types.DECIMAL:
			return scale == 0 && !"DECFLOAT".equalsIgnoreCase(typeName) ? "I" : "F";
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
			return "I";
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return "F";
		case Types.DATE:
			return "D";
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return scale == 0 ? "D" : "H";
		case Types.TIME:
			return "T";
		case Types.CLOB:
		case Types.NCLOB:
			return "C";
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return "B";
		default:
			return "S";
		}
	}

	private static void link(Connection conn, EntityMetaData from, EntityReference ref, EntityMetaData target) throws SQLException {
		if (target == null)
			return;
		BigDecimal orig = number(conn, "SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?", from.getName());
		BigDecimal dest = number(conn, "SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?", ref.getName());
		if (dest == null)
			dest = instance(conn, ref.getName(), target.getTableName(), ref.getCriteria());
		String destTable = string(conn, "SELECT NOMETAB FROM TDDINS WHERE NUINSTANCIA = ?", dest);
		if (number(conn, "SELECT COUNT(1) FROM TDDLIG WHERE NUINSTORIG = ? AND NUINSTDEST = ?", orig, dest).signum() == 0)
			update(conn, "INSERT INTO TDDLIG (NUINSTORIG, NUINSTDEST, TIPLIGACAO, EXPRESSAO) VALUES (?, ?, ?, ?)", orig, dest,
					ref.getRelationType() == EntityReference.TO_ONE ? "U" : "M", ref.getCriteria());
		for (DynamicReferenceLink member : ref.getMembers()) {
			BigDecimal campoOrig = number(conn, "SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = ? AND NOMECAMPO = ?", from.getTableName(), member.getLocalField());
			BigDecimal campoDest = number(conn, "SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = ? AND NOMECAMPO = ?", destTable, member.getTargetField());
			if (campoOrig != null && campoDest != null
					&& number(conn, "SELECT COUNT(1) FROM TDDLGC WHERE NUINSTORIG = ? AND NUINSTDEST = ? AND NUCAMPOORIG = ?", orig, dest, campoOrig).signum() == 0)
				update(conn, "INSERT INTO TDDLGC (NUINSTORIG, NUINSTDEST, NUCAMPOORIG, NUCAMPODEST) VALUES (?, ?, ?, ?)", orig, dest, campoOrig, campoDest);
		}
	}

	private static BigDecimal number(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement pstm = prepare(conn, sql, params); ResultSet rs = pstm.executeQuery()) {
			return rs.next() ? rs.getBigDecimal(1) : null;
		}
	}

	private static String string(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement pstm = prepare(conn, sql, params); ResultSet rs = pstm.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void update(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement pstm = prepare(conn, sql, params)) {
			pstm.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement pstm = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			if (params[i] == null)
				pstm.setNull(i + 1, Types.VARCHAR);
			else
				pstm.setObject(i + 1, params[i]);
		return pstm;
	}
}
