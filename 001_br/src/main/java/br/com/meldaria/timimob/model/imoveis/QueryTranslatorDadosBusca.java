/*
 * Does the same template rewriting as the context-based translator, for the search-data query,
 * without a context code or per-user sale and rental blocks. translate replaces the address,
 * order-by and stage placeholders from "mge.tim" parameters. It then uncomments either the custom
 * or the default info-window block and passes the result to MacroTranslator.
 */
package br.com.meldaria.timimob.model.imoveis;

import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;
import br.com.meldaria.timimob.model.utils.nativesql.SqlCommentManager;

import com.meldaria.util.StringUtils;

public class QueryTranslatorDadosBusca {

	private MGEParameters mgetim = new MGEParameters("mge.tim");
	/**
	 * Fixed when the instance is built, so a parameter change only takes effect in a new instance.
	 */
	private boolean infoMapaCustom = mgetim.asBoolean("br.com.meldaria.timimob.parametro.timmapimvendcu");

	public QueryTranslatorDadosBusca() throws Exception {}

	private String processSubstitutions(String sql) throws Exception {

		String orderBy = StringUtils.getNullAsEmpty(mgetim.asString("br.com.meldaria.timimob.parametro.timorderbyap"));
		String montagemEndereco = StringUtils
				.getEmptyAsNull(mgetim.asString("br.com.meldaria.timimob.parametro.timmonendbimv"));
		boolean ocultarEndereco = mgetim.asBoolean("br.com.meldaria.timimob.parametro.timocultend");
		// With timocultbaap off the stage literal is 'ZZ'; with it on it is 'BA'.
		String estagioBaixado = !mgetim.asBoolean("br.com.meldaria.timimob.parametro.timocultbaap") ? "'ZZ'" : "'BA'";
		montagemEndereco = montagemEndereco == null ? "${USER.NAME}.Tim_Dnorm_Endereco(IMV.IMVCODEND,IMV.IMVNUMERO,IMV.IMVCOMPLEMENTO,IMV.IMVAPTO,IMV.IMVBAIRRO,IMV.IMVCIDADE)"
				: montagemEndereco;
		// This overrides both the configured and the default address expression.
		if (ocultarEndereco) {
			montagemEndereco = "'Informação Protegida'";
		}
		sql = sql.replace(":MONTADOR_ENDEDRECO", montagemEndereco);
		sql = sql.replace(":ORDERBY", orderBy);
		sql = sql.replace(":EST_BAIXADO", estagioBaixado);

		return sql;

	}

	private String processComments(StringBuilder sql) throws Exception {

		SqlCommentManager sqlCommentMgm = new SqlCommentManager(sql);

		// Exactly one of the two info-window blocks is uncommented, chosen by the flag.
		if (infoMapaCustom) {
			sqlCommentMgm.uncomment("INFO_WINDOW_CUSTOM");
		} else {
			sqlCommentMgm.uncomment("INFO_WINDOW_DEFAULT");
		}

		return sql.toString();
	}

	/**
	 * Unlike the other translator there is no :FACCODIGO replacement, so a template carrying that
	 * placeholder keeps it as written.
	 */
	public String translate(String sql) throws Exception {
		sql = processSubstitutions(sql);
		sql = processComments(new StringBuilder(sql));
		sql = MacroTranslator.translate(sql);
		return sql;

	}

}
