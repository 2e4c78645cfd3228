/*
 * Creates a note from a model note. The model header is copied and its CODPARC, CODEMP, CODCENCUS,
 * CODNAT, CODPROJ, TIMCONTRATOLTV, VLRNOTA, dates and OBSERVACAO are overwritten. CACHelper then
 * inserts the header through its rule bus. A single item of the given product, quantity 1 at the
 * note value, is added under the new note number. That number is returned and also kept in nuNota.
 */
package br.com.meldaria.timimob.model.utils.nota;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class NotaFiscalContabilLoteamento {

	private BigDecimal nuNota;

	public BigDecimal gerarNotaPorModelo(BigDecimal notaModelo, BigDecimal codProd, BigDecimal codParc, BigDecimal codContratoVendaLote,
			BigDecimal vlrNota, Timestamp dhNota, BigDecimal codEmp,BigDecimal codCR,BigDecimal codNT,BigDecimal codPJ, String Observacao) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		AuthenticationInfo auth = AuthenticationInfo.getCurrent();
		BigDecimal nuNotaModelo = notaModelo;

		PersistentLocalEntity modeloNotaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuNotaModelo);

		DynamicVO modeloCabVO = (DynamicVO) modeloNotaEntity.getValueObject();
		// DHTIPOPER, DHTIPVENDA, HRMOV and NUNOTA are cleared, while DTMOV, DTENTSAI and DTNEG all
		// take dhNota. The new note number is later read from the VO the rule bus returns.
		modeloCabVO.setProperty("DHTIPOPER",   null);
		modeloCabVO.setProperty("DHTIPVENDA",  null);
		modeloCabVO.setProperty("DTMOV",   dhNota);
		modeloCabVO.setProperty("HRMOV",       null);
		modeloCabVO.setProperty("NUNOTA",      null);
		modeloCabVO.setProperty("CODPARC",   codParc);
		modeloCabVO.setProperty("CODEMP",    codEmp);
		modeloCabVO.setProperty("CODCENCUS", codCR);
		modeloCabVO.setProperty("CODNAT",    codNT);
		modeloCabVO.setProperty("CODPROJ",   codPJ);
		modeloCabVO.setProperty("TIMCONTRATOLTV", codContratoVendaLote);
		modeloCabVO.setProperty("VLRNOTA", vlrNota);
		modeloCabVO.setProperty("DTENTSAI", dhNota);
		modeloCabVO.setProperty("DTNEG", dhNota);
		modeloCabVO.setProperty("OBSERVACAO", Observacao);
		// TIPMOV is forced to V whatever the model holds, and TIMNUNOTAMOD links the new note back
		// to its model.
		modeloCabVO.setProperty("TIPMOV", "V");

		modeloCabVO.setProperty("TIMNUNOTAMOD", nuNotaModelo);

		// The session flag is set before the header state is built and passed through CACHelper.
		// The state is built against the model entity.
		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
		PrePersistEntityState cabPreState = PrePersistEntityState.build(dwfFacade, "CabecalhoNota", modeloCabVO, null, modeloNotaEntity);

		CACHelper cacHelper = new CACHelper();
		BarramentoRegra bRegrasCab = cacHelper.incluirAlterarCabecalho(auth, cabPreState);
		DynamicVO newCabVO = bRegrasCab.getState().getNewVO();
		// A null new VO means the header was not inserted, so TIM_E00422 is raised before any item
		// is built.
		if (newCabVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E00422", new Exception("Erro interno: no foi possvel incluir a nota."));
		}
		nuNota = newCabVO.asBigDecimal("NUNOTA");

		Collection<PrePersistEntityState> itensNota = new ArrayList<PrePersistEntityState>();

		DynamicVO itemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");
		itemVO.setProperty("NUNOTA",   nuNota);
		itemVO.setProperty("CODPROD",  codProd);
		itemVO.setProperty("QTDNEG",   BigDecimal.ONE);
		itemVO.setProperty("VLRUNIT",  vlrNota);

		// A null TITCONTEST gives CONTROLE a single space. Otherwise CONTROLE is the first
		// character of LISCONTEST; for example, a list starting with X yields X.
		StringBuilder sqlTitcontest = new StringBuilder();
		sqlTitcontest.append(" SELECT TITCONTEST FROM TGFPRO WHERE CODPROD = ? ");
		String titcontest = Query.findString(sqlTitcontest.toString(), new Object[] { codProd });

		if (titcontest == null) {
			itemVO.setProperty("CONTROLE",   " ");
		} else {
			StringBuilder sqlControle = new StringBuilder();
			sqlControle.append(" SELECT LISCONTEST FROM TGFPRO WHERE CODPROD = ? ");
			String controles = Query.findString(sqlControle.toString(), new Object[]{codProd});
			String controle = controles.substring(0,1);
			itemVO.setProperty("CONTROLE",   controle);

		}

		PrePersistEntityState itemMontado = PrePersistEntityState.build(dwfFacade, "ItemNota", itemVO);
		itensNota.add(itemMontado);

		// The item is added under the number obtained from the header insert, with web-order mode
		// off.
		cacHelper.setPedidoWeb(false);
		cacHelper.incluirAlterarItem(nuNota, auth, itensNota, true);

		return nuNota;
	}
}
