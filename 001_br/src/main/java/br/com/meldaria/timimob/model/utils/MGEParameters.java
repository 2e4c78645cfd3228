package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.ManutencaoPreferenciasSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Reads the parameters of a single group through MGECoreParameter. The typed getters only cast the
 * stored value, so a parameter of another type raises ClassCastException.
 */
public class MGEParameters {
	private String groupName;
	
	public MGEParameters(String groupName) {
		this.groupName = groupName;
	}
	
	/**
	 * Each call goes to MGECoreParameter, and nothing is cached in this class.
	 */
	public Object getParameter(String paramName) throws Exception {
		return MGECoreParameter.getParameter(this.groupName, paramName);
	}
	
	/**
	 * Lança um erro caso o parâmetro não tenha sido configurado.
	 */
	public void required(String paramName, Object param) throws Exception {
		// Only null counts as not configured; an empty string passes.
		if(param == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01405", new MGEModelException("O parametro \"" + paramName + "\" não foi configurado."));
		}
	}
	
	/**
	 * Retorna o parâmetro especificado, ou null caso não tenha sido configurado.
	 */
	public static String asString(String groupName, String paramName) throws Exception {
		MGEParameters p = new MGEParameters(groupName);
		return p.asString(paramName);
	}

	/**
	 * Retorna o parâmetro especificado. Exibe uma mensagem de erro caso não tenha 
	 * sido configurado.
	 */
	public static String requiredAsString(String groupName, String paramName) throws Exception {
		MGEParameters p = new MGEParameters(groupName);
		return p.requiredAsString(paramName);
	}

	/**
	 * Retorna o parâmetro especificado, ou null caso não tenha sido configurado.
	 */
	public static BigDecimal asBigDecimal(String groupName, String paramName) throws Exception {
		MGEParameters p = new MGEParameters(groupName);
		return p.asBigDecimal(paramName);
	}

	/**
	 * Retorna o parâmetro especificado. Exibe uma mensagem de erro caso não tenha 
	 * sido configurado.
	 */
	public static BigDecimal requiredAsBigDecimal(String groupName, String paramName)
			throws Exception {
		MGEParameters p = new MGEParameters(groupName);
		return p.requiredAsBigDecimal(paramName);
	}

	/**
	 * Retorna o parâmetro especificado, ou null caso não tenha sido configurado.
	 */
	public static Boolean asBoolean(String groupName, String paramName) throws Exception {
		MGEParameters p = new MGEParameters(groupName);
		return p.asBoolean(paramName);
	}

	/**
	 * Retorna o parâmetro especificado. Exibe uma mensagem de erro caso não tenha 
	 * sido configurado.
	 */
	public static Boolean requiredAsBoolean(String groupName, String paramName) throws Exception {
		MGEParameters p = new MGEParameters(groupName);
		return p.requiredAsBoolean(paramName);
	}
	
	/**
	 * Retorna o parâmetro especificado, ou null caso não tenha sido configurado.
	 */
	public String asString(String paramName) throws Exception {
		return(String) getParameter(paramName);
	}

	/**
	 * Retorna o parâmetro especificado. Exibe uma mensagem de erro caso não tenha 
	 * sido configurado.
	 */
	public String requiredAsString(String paramName) throws Exception {
		String param = this.asString(paramName);
		this.required(paramName, param);
		return param;
	}
	
	/**
	 * Retorna o parâmetro especificado, ou null caso não tenha sido configurado.
	 */
	public BigDecimal asBigDecimal(String paramName) throws Exception {
		return (BigDecimal) getParameter(paramName);
	}
	
	/**
	 * Retorna o parâmetro especificado. Exibe uma mensagem de erro caso não tenha 
	 * sido configurado.
	 */
	public BigDecimal requiredAsBigDecimal(String paramName) throws Exception {
		BigDecimal param = this.asBigDecimal(paramName);
		this.required(paramName, param);
		return param;
	}
	
	/**
	 * Retorna o parâmetro especificado, ou null caso não tenha sido configurado.
	 */
	public Boolean asBoolean(String paramName) throws Exception {
		return (Boolean) getParameter(paramName);
	}
	
	/**
	 * Retorna o parâmetro especificado. Exibe uma mensagem de erro caso não tenha 
	 * sido configurado.
	 */
	public boolean requiredAsBoolean(String paramName) throws Exception {
		Boolean param = this.asBoolean(paramName);
		this.required(paramName, param);
		// Unboxing cannot fail here because required has already rejected null.
		return param;
	}
	
	/**
	 * Reads a TSIPAR row directly by key and returns null when the key has no row. Only the first
	 * row is used.
	 */
	public static ManutencaoPreferenciasSPBean.Parameter getParameterTSIPAR(String key) throws Exception {

		JdbcWrapper jdbcWrapper = null;
		ManutencaoPreferenciasSPBean.Parameter paramInfo = null;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queParams = new NativeSql(jdbcWrapper);
			// The key is bound as a named parameter, not concatenated into the SQL.
			queParams.appendSql(" SELECT * FROM TSIPAR WHERE CHAVE = :CHAVE ");// named parameter
			queParams.setNamedParameter("CHAVE", key);
			ResultSet rs = queParams.executeQuery();
			if (rs.next()) {
				paramInfo = new ManutencaoPreferenciasSPBean.Parameter();
				String desc = rs.getString("DESCRICAO");
				String type = rs.getString("TIPO");
				paramInfo.setKey(key);
				paramInfo.setType(type);
				// A null description becomes an empty string, and any other is trimmed.
				paramInfo.setDescription(desc != null ? desc.trim() : "");
				if ("L".equalsIgnoreCase(type)) {
					paramInfo.setValue(rs.getString("LOGICO"));
				} else if ("I".equalsIgnoreCase(type) || "C".equalsIgnoreCase(type)) {
					paramInfo.setValue(rs.getString("INTEIRO"));
				} else if ("F".equalsIgnoreCase(type)) {
					paramInfo.setValue(rs.getString("NUMDEC"));
				} else if ("D".equalsIgnoreCase(type)) {
					paramInfo.setValue(rs.getString("DATA"));
				} else if ("T".equalsIgnoreCase(type)) {
					paramInfo.setValue(rs.getString("TEXTO"));
				} else {
					paramInfo.setValue(rs.getString("TEXTO"));
				}
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Runs on every path, so the session is closed even when the query fails.
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return paramInfo;
	}
}
