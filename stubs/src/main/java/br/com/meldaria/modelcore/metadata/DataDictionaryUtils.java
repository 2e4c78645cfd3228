// Stand-in for the ERP host's data dictionary utilities (not the real product): what the dictionary tables say about
// instances (TDDINS), their fields (TDDCAM), the fields' options (TDDOPC) and properties (TDDPCO) and the links between
// instances (TDDLIG, TDDLGC). DictionaryTables fills them at install; the module's own rows ship in dwfdata/dictionary.sql.
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityReference;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataDictionaryUtils {

	/** The field of the entity (instance), or null when its table has no such field. */
	public static FieldMetadata getFieldMetadata(String entityName, String fieldName) throws Exception {
		List<FieldMetadata> fields = load(entityName, fieldName);
		return fields.isEmpty() ? null : fields.get(0);
	}

	/** All the fields of the entity (instance), in their order. */
	public static List<FieldMetadata> getFieldsMetadata(String entityName) throws Exception {
		return load(entityName, null);
	}

	/** The options of a field of a table, in their order (empty when the field has none). */
	public static Collection<FieldOption> getFieldOptions(String tableName, String fieldName) throws Exception {
		List<FieldOption> options = new ArrayList<FieldOption>();
		JapeSession.SessionHandle hnd = JapeSession.open();
		try (PreparedStatement pstm = connection().prepareStatement("SELECT O.VALOR, O.OPCAO FROM TDDOPC O"
				+ " INNER JOIN TDDCAM C ON C.NUCAMPO = O.NUCAMPO WHERE C.NOMETAB = ? AND C.NOMECAMPO = ? ORDER BY O.ORDEM, O.VALOR")) {
			pstm.setString(1, tableName);
			pstm.setString(2, fieldName);
			try (ResultSet rs = pstm.executeQuery()) {
				while (rs.next())
					options.add(new FieldOption(rs.getString("VALOR"), rs.getString("OPCAO")));
			}
		} finally {
			JapeSession.close(hnd);
		}
		return options;
	}

	/** The option of a field of a table that has this value, or null when there is none. */
	public static FieldOption getFieldOptionPorValor(String tableName, String fieldName, String value) throws Exception {
		if (value == null)
			return null;
		for (FieldOption option : getFieldOptions(tableName, fieldName))
			if (value.equals(option.getValue()))
				return option;
		return null;
	}

	/** The root instance of the entity's table (the entity itself when it is the root, or when its table has none). */
	public static String getNomeEntidadePai(String entityName) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try (PreparedStatement pstm = connection().prepareStatement("SELECT P.NOMEINSTANCIA FROM TDDINS I"
				+ " INNER JOIN TDDINS P ON P.NOMETAB = I.NOMETAB AND P.RAIZ = 'S' WHERE I.NOMEINSTANCIA = ? ORDER BY P.NUINSTANCIA")) {
			pstm.setString(1, entityName);
			try (ResultSet rs = pstm.executeQuery()) {
				return rs.next() ? rs.getString(1) : entityName;
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/** The to-one reference the field looks its value up through (the field alone joins it), or null. */
	public static EntityReference getSearchRelationship(String entityName, EntityPropertyDescriptor epd, EntityFacade facade) throws Exception {
		for (EntityReference ref : epd.getReferences())
			if (ref.getRelationType() == EntityReference.TO_ONE && ref.getMembers().size() == 1)
				return ref;
		return null;
	}

	// ------------------------------------------------------------------ reading the tables

	private static Connection connection() throws Exception {
		return JapeSession.getCurrentSession().getConnection();
	}

	private static List<FieldMetadata> load(String entityName, String onlyField) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			Connection conn = connection();
			BigDecimal nuInstancia;
			String table;
			try (PreparedStatement pstm = conn.prepareStatement("SELECT NUINSTANCIA, NOMETAB FROM TDDINS WHERE NOMEINSTANCIA = ?")) {
				pstm.setString(1, entityName);
				try (ResultSet rs = pstm.executeQuery()) {
					if (!rs.next())
						throw new IllegalArgumentException("Entidade não encontrada no dicionário de dados: " + entityName);
					nuInstancia = rs.getBigDecimal("NUINSTANCIA");
					table = rs.getString("NOMETAB");
				}
			}

			Set<String> keys = new HashSet<String>();
			try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, table)) {
				while (rs.next())
					keys.add(rs.getString("COLUMN_NAME"));
			}

			// Lookups: to-one links of this instance joined by one field alone
			Map<BigDecimal, String> lookups = new HashMap<BigDecimal, String>();
			try (PreparedStatement pstm = conn.prepareStatement("SELECT LC.NUCAMPOORIG, D.NOMEINSTANCIA FROM TDDLIG L"
					+ " INNER JOIN TDDLGC LC ON LC.NUINSTORIG = L.NUINSTORIG AND LC.NUINSTDEST = L.NUINSTDEST"
					+ " INNER JOIN TDDINS D ON D.NUINSTANCIA = L.NUINSTDEST"
					+ " WHERE L.NUINSTORIG = ? AND L.TIPLIGACAO = 'U'"
					+ " AND (SELECT COUNT(1) FROM TDDLGC X WHERE X.NUINSTORIG = L.NUINSTORIG AND X.NUINSTDEST = L.NUINSTDEST) = 1"
					+ " ORDER BY D.NUINSTANCIA")) {
				pstm.setBigDecimal(1, nuInstancia);
				try (ResultSet rs = pstm.executeQuery()) {
					while (rs.next())
						lookups.putIfAbsent(rs.getBigDecimal(1), rs.getString(2));
				}
			}

			Map<BigDecimal, FieldMetadata> fields = new LinkedHashMap<BigDecimal, FieldMetadata>();
			String fieldFilter = onlyField == null ? "" : " AND NOMECAMPO = ?";
			try (PreparedStatement pstm = conn.prepareStatement("SELECT NUCAMPO, NOMECAMPO, DESCRCAMPO, TIPCAMPO, TIPOAPRESENTACAO, ORDEM,"
					+ " APRESENTACAO, CALCULADO, PERMITEPESQUISA, VISIVELGRIDPESQUISA, VISIVEL FROM TDDCAM WHERE NOMETAB = ?" + fieldFilter
					+ " ORDER BY ORDEM, NUCAMPO")) {
				pstm.setString(1, table);
				if (onlyField != null)
					pstm.setString(2, onlyField);
				try (ResultSet rs = pstm.executeQuery()) {
					while (rs.next()) {
						BigDecimal nuCampo = rs.getBigDecimal("NUCAMPO");
						String name = rs.getString("NOMECAMPO");
						fields.put(nuCampo, new FieldMetadata(nuCampo, name, rs.getString("DESCRCAMPO"), rs.getString("TIPCAMPO"),
								rs.getString("TIPOAPRESENTACAO"), rs.getInt("ORDEM"), "S".equals(rs.getString("APRESENTACAO")),
								keys.contains(name), "S".equals(rs.getString("CALCULADO")), "S".equals(rs.getString("PERMITEPESQUISA")),
								"S".equals(rs.getString("VISIVELGRIDPESQUISA")), !"N".equals(rs.getString("VISIVEL")), lookups.get(nuCampo)));
					}
				}
			}
			if (fields.isEmpty())
				return new ArrayList<FieldMetadata>();

			try (PreparedStatement pstm = conn.prepareStatement("SELECT O.NUCAMPO, O.VALOR, O.OPCAO FROM TDDOPC O"
					+ " INNER JOIN TDDCAM C ON C.NUCAMPO = O.NUCAMPO WHERE C.NOMETAB = ? ORDER BY O.NUCAMPO, O.ORDEM, O.VALOR")) {
				pstm.setString(1, table);
				try (ResultSet rs = pstm.executeQuery()) {
					while (rs.next()) {
						FieldMetadata field = fields.get(rs.getBigDecimal("NUCAMPO"));
						if (field != null)
							field.addOption(new FieldOption(rs.getString("VALOR"), rs.getString("OPCAO")));
					}
				}
			}
			try (PreparedStatement pstm = conn.prepareStatement("SELECT P.NUCAMPO, P.NOME, P.VALOR FROM TDDPCO P"
					+ " INNER JOIN TDDCAM C ON C.NUCAMPO = P.NUCAMPO WHERE C.NOMETAB = ?")) {
				pstm.setString(1, table);
				try (ResultSet rs = pstm.executeQuery()) {
					while (rs.next()) {
						FieldMetadata field = fields.get(rs.getBigDecimal("NUCAMPO"));
						if (field != null)
							field.putProperty(rs.getString("NOME"), rs.getString("VALOR"));
					}
				}
			}
			return new ArrayList<FieldMetadata>(fields.values());
		} finally {
			JapeSession.close(hnd);
		}
	}
}
