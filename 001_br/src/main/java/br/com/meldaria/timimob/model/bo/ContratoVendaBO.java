/*
 * Validates stage changes and required dates of sales contracts. A static map lists, for each
 * current stage code, the codes it may move to. validarEstagio checks the requested change against
 * that map and then checks the signing and cancellation dates that the new stage needs. Errors are
 * raised through SKError with an error code and a message built from field labels in the
 * TimContratoVenda metadata.
 */
package br.com.meldaria.timimob.model.bo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ContratoVendaBO {
	/**
	 * Shared by all instances and filled once in the static block; each value is a comma-separated
	 * list of codes, searched as a substring and split only to build the error message.
	 */
	private static Map<String, String> fluxoDeEstagios = new HashMap<String, String>();
	/**
	 * Supplies the field labels and option labels shown in error messages.
	 */
	private EntityMetadata contratoVendaMeta = new EntityMetadata("TimContratoVenda");;

	static {
		// Estágio atual -> estágios para os quais é permitido mudar
		fluxoDeEstagios.put("PR", "CO,CA");
		fluxoDeEstagios.put("CO", "HA,FI,ES,CA");
		fluxoDeEstagios.put("HA", "FI,ES,CA");
		fluxoDeEstagios.put("FI", "ES,CA");
		fluxoDeEstagios.put("ES", "RE,CA");
		fluxoDeEstagios.put("RE", "FZ,CA");
		// FZ may only move to CA; CA itself has no entry, so validarEstagio rejects any change
		// away from it.
		fluxoDeEstagios.put("FZ", "CA");
		fluxoDeEstagios.put("PE", "CO,CA");
	}

	public ContratoVendaBO() throws Exception {
	}

	public void validarEstagio(DynamicVO contratoVendaVO, String estagioOld) throws Exception {
		String novoEstagio = contratoVendaVO.asString("CLAESTAGIO");
		// When there is no old stage, as for a new record, any stage is accepted; the date checks
		// at the end still run.
		if ((novoEstagio != null) && (estagioOld != null)) {
			if (!novoEstagio.equals(estagioOld)) {
				String estagiosPermitidos = fluxoDeEstagios.get(estagioOld);
				if (estagiosPermitidos == null) {
					throw SKError.registry(TSLevel.ERROR, "TIM_E01435", new MGEModelException("N\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd permitido alterar o est\u00ef\u00bf\u00bdgio de contratos com est\u00ef\u00bf\u00bdgio atual \"" + contratoVendaMeta.getFieldOptionLabel("CLAESTAGIO", estagioOld) + "\""));
				} else {
					// Substring search: for example, old stage FI with the list "ES,CA" accepts ES
					// or CA and rejects CO.
					int i = estagiosPermitidos.indexOf(novoEstagio);
					if (i == -1) {
						// Builds the message from the label of every allowed code, for example two
						// labels when the old stage is FI.
						String estagios[] = estagiosPermitidos.split("\\,");
						String msgEstagiosPermitidos = "\u00ef\u00bf\u00bd permitido mudar o est\u00ef\u00bf\u00bdgio apenas para estes est\u00ef\u00bf\u00bdgios (";
						msgEstagiosPermitidos += "\"" + contratoVendaMeta.getFieldOptionLabel("CLAESTAGIO", estagios[0]) + "\"";
						for (i = 1; i < estagios.length; i++) {
							msgEstagiosPermitidos += (",\"" + contratoVendaMeta.getFieldOptionLabel("CLAESTAGIO", estagios[i]) + "\"");
						}
						msgEstagiosPermitidos += ").";
						throw SKError.registry(TSLevel.ERROR, "TIM_E00151", new Exception(msgEstagiosPermitidos));
					}
				}
			}
		} else {
			// Clearing the stage of a contract that already had one is refused.
			if ((novoEstagio == null) && (estagioOld != null)) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E00149", new Exception("O campo \"" + contratoVendaMeta.getFieldLabel("CLAESTAGIO") + "\" do contrato de ser informado."));
			}
		}

		// These run whether or not the stage changed.
		validarDataAssinatura(contratoVendaVO);
		validarDataCancelamento(contratoVendaVO);
	}

	private void validarDataAssinatura(DynamicVO contratoVendaVO) throws Exception {
		String estagio = contratoVendaVO.asString("CLAESTAGIO");

		// No estágio PR a data de assinatura deve estar preenchida
		if ("PR".equals(estagio)) {
			if (contratoVendaVO.asTimestamp("CLADATAASSINATURA") == null) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E00152", new Exception("O campo \"" + contratoVendaMeta.getFieldLabel("CLADATAASSINATURA") + "\" do contrato deve ser informado."));
			}
		}
	}

	private void validarDataCancelamento(DynamicVO contratoVendaVO) throws Exception {

		String estagio = contratoVendaVO.asString("CLAESTAGIO");
		// No estágio CA a data de cancelamento deve estar preenchida
		if ("CA".equals(estagio)) {
			if (contratoVendaVO.asTimestamp("CLADATACANCELAMENTO") == null) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E00153", new Exception("O campo \"" + contratoVendaMeta.getFieldLabel("CLADATACANCELAMENTO") + "\" do contrato deve ser informado."));
			}
		}

	}
	
	/**
	 * Runs both counts for every stage but fails only in CA: first the financial rows of origin PC
	 * for this property and admin contract, then the invoice headers linked to this contract code.
	 */
	private void validarVinculos(DynamicVO contratoVendaVO) throws Exception {
		String estagio = contratoVendaVO.asString("CLAESTAGIO");
		BigDecimal imovel = contratoVendaVO.asBigDecimal("CLAIMOVEL");
		BigDecimal ctrAdm = contratoVendaVO.asBigDecimal("CLACONTRATOADM");
		BigDecimal ctrInter = contratoVendaVO.asBigDecimal("CLACODIGO");

		StringBuilder sqlValidarVinculoFinanceiro = new StringBuilder();
		sqlValidarVinculoFinanceiro.append(" SELECT COUNT(1) FROM TGFFIN ");
		sqlValidarVinculoFinanceiro.append(" WHERE TIMIMOVEL = ? ");
		sqlValidarVinculoFinanceiro.append(" AND TIMCONTRATOADM = ? ");
		sqlValidarVinculoFinanceiro.append(" AND TIMORIGEM = 'PC' ");

		BigDecimal ValidarVinculoFinanceiro = Query.findBigDecimal(sqlValidarVinculoFinanceiro.toString(), new Object[] { imovel, ctrAdm });

		if ("CA".equals(estagio)) {

			if (ValidarVinculoFinanceiro.compareTo(BigDecimal.ZERO)>0) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E00154", new Exception("Existe financeiro vinculado a esse contrato"));
			} 

		}

		
		StringBuilder sqlValidarVinculoNota = new StringBuilder();
		sqlValidarVinculoNota.append(" SELECT COUNT(1) FROM TGFCAB ");
		sqlValidarVinculoNota.append(" WHERE TIMCONTRATOVENDA = ? ");

		BigDecimal ValidarVinculoNota = Query.findBigDecimal(sqlValidarVinculoNota.toString(), new Object[] {ctrInter });


		if ("CA".equals(estagio)) {

			if (ValidarVinculoNota.compareTo(BigDecimal.ZERO)>0) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E00155", new Exception("Existe Nota gerada para este contrato"));
			}
		}
	}
}
