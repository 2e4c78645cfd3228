/*
 * Creates and cancels the CDU installments of one rental contract. gerar validates the contract's
 * CDU fields and then inserts LOCQTDPARCCDU Financeiro records copied from the empreendimento's
 * template, one per month from LOCDTVENCINICDU. It then marks the contract as generated and sets a
 * readjustment date. cancelar deletes the contract's records of origin CD and clears that mark, so
 * gerar can run again. Both methods open a JapeSession and close it in a finally block.
 */
package br.com.meldaria.timimob.model.condominio;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.aluguel.AlugueisNegociacaoHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ParcelasCDUHelper {
	private BigDecimal codContratoLoc;
	private EntityFacade dwfFacade;

	private DynamicVO locacaoVO;
	private DynamicVO empreendimentoVO;

	/**
	 * Filled by gerar before the loop; getFinModCDUVO copies both into every installment.
	 */
	private BigDecimal codParcInqResp;
	private BigDecimal codCenCus;

	private DynamicVO finCDUVO;

	private EntityMetadata locacaoEMD;
	private EntityMetadata empreendimentoEMD;

	public ParcelasCDUHelper(BigDecimal codContratoLoc) throws Exception {
		this.codContratoLoc = codContratoLoc;
		this.dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		this.locacaoEMD = new EntityMetadata("TimLocacao");
		this.empreendimentoEMD = new EntityMetadata("TimEmpreendimento");
	}

	public void gerar() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			PersistentLocalEntity locacaoPLE = dwfFacade.findEntityByPrimaryKey("TimLocacao", codContratoLoc);
			locacaoVO = (DynamicVO) locacaoPLE.getValueObject();

			// The flag LOCGEROUCDU = S blocks a second run; cancelar resets it to N.
			if ("S".equals(locacaoVO.asString("LOCGEROUCDU"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01462", new MGEModelException("Já foram geradas parcelas de CDU para este contrato."));
			}

			Timestamp dtPrimeiroVenc = locacaoVO.asTimestamp("LOCDTVENCINICDU");
			if (dtPrimeiroVenc == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01463", new MGEModelException("Para gera parcelas de CDU é necessário informar o campo '" + locacaoEMD.getFieldLabel("LOCDTVENCINICDU") + "'."));
			}

			DynamicVO inquilinoRespVO = AlugueisNegociacaoHelper.getInqRespContratoVO(dwfFacade, codContratoLoc);
			codParcInqResp = inquilinoRespVO.asBigDecimal("LCLLOCATARIO");

			// The empreendimento is reached through the property, not the contract itself.
			DynamicVO imovelVO = locacaoVO.asDymamicVO("TimImovel");
			empreendimentoVO = imovelVO.asDymamicVO("TimEmpreendimento");

			DynamicVO imobiliariaVO = locacaoVO.asDymamicVO("TimImobiliaria");
			codCenCus = imobiliariaVO.asBigDecimal("IMBCODCENCUSLOCACAO");

			String gerouCDU = locacaoVO.asString("LOCGEROUCDU");
			if ("S".equals(gerouCDU)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01464", new MGEModelException("Contrato já possui parcelas de CDU geradas"));
			}

			BigDecimal vlrParcela = locacaoVO.asBigDecimal("LOCVLRCDU");

			if (vlrParcela == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01465", new MGEModelException("Para gera parcelas de CDU é necessário informar o campo '" + locacaoEMD.getFieldLabel("LOCVLRCDU") + "'."));
			}

			// Zero or negative counts are rejected, so the loop below runs at least once.
			int qtdParcelas = locacaoVO.asInt("LOCQTDPARCCDU");
			if (qtdParcelas <= 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00536", new MGEModelException("Para gera parcelas de CDU o campo '" + locacaoEMD.getFieldLabel("LOCQTDPARCCDU") + "' deve ser maior que 0."));
			}

			for (int i = 0; i < qtdParcelas; i++) {
				// Checked on every pass, but a null empreendimento fails on the first pass, before
				// any installment is inserted.
				if (empreendimentoVO == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01466", new MGEModelException("Para gera parcelas de CDU é necessário informar o campo '" + empreendimentoEMD.getFieldLabel("EPRNUFINMODCDU") + "' no empreendimento imobiliário do imóvel vinculado."));
				}

				BigDecimal nuFinMod = empreendimentoVO.asBigDecimal("EPRNUFINMODCDU");

				if (nuFinMod == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01466", new MGEModelException("Para gera parcelas de CDU é necessário informar o campo '" + empreendimentoEMD.getFieldLabel("EPRNUFINMODCDU") + "' no empreendimento imobiliário do imóvel vinculado."));
				}

				// Installments are numbered from 1 while month offsets start at 0. Three
				// installments from a first due date D get numbers 1, 2, 3, due at D, D plus one
				// month and D plus two months.
				BigDecimal nroParcela = new BigDecimal(i + 1);

				finCDUVO = getFinModCDUVO(nuFinMod);
				finCDUVO.setProperty("TIMPARCELA", nroParcela);
				finCDUVO.setProperty("TIMORIGEM", "CD");
				finCDUVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrParcela, 2));

				Timestamp dtVenc = TimTimeUtils.addMonths(dtPrimeiroVenc, i);

				finCDUVO.setProperty("DTVENC", dtVenc);
				finCDUVO.setProperty("DTVENCINIC", dtVenc);
				finCDUVO.setProperty("HISTORICO", "Parcela " + nroParcela + " CDU");

				// Each installment is inserted as soon as it is built; finCDUVO only holds the
				// current one.
				dwfFacade.createEntity("Financeiro", (EntityVO) finCDUVO);
			}

			// The readjustment date is twelve months after the first due date whatever the
			// installment count, and the contract is saved only after every insert has returned.
			locacaoVO.setProperty("LOCDTREAJUSTECDU", TimTimeUtils.addMonths(dtPrimeiroVenc, 12));
			locacaoVO.setProperty("LOCGEROUCDU", "S");

			locacaoPLE.setValueObject((EntityVO) locacaoVO);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Unlike ContasDoContratoHelper.getFinModFecVO, it adds the real estate agency's cost center
	 * and DTENTSAI and sets no closing or source installment. codCenCus and codParcInqResp must
	 * already be set by gerar.
	 */
	private DynamicVO getFinModCDUVO(BigDecimal nuFinMod) throws Exception {
		DynamicVO finModFecVO = ContasDoContratoHelper.getFinBaseVO(nuFinMod);

		finModFecVO.setProperty("TIMCONTRATOLOC", codContratoLoc);
		finModFecVO.setProperty("NUMNOTA", codContratoLoc);

		finModFecVO.setProperty("CODCENCUS", codCenCus);
		finModFecVO.setProperty("CODPARC", codParcInqResp);
		finModFecVO.setProperty("RECDESP", new BigDecimal("1"));
		finModFecVO.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
		finModFecVO.setProperty("DTNEG", TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())));
		finModFecVO.setProperty("DTENTSAI", TimeUtils.clearTime(TimeUtils.getNow()));

		return finModFecVO;
	}

	public void cancelar() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactoryW.newEntityFacade();

			// Removes every Financeiro row of this contract with origin CD, matched on those two
			// fields alone, before the flag is cleared.
			FinderWrapper finderParcelas = new FinderWrapper("Financeiro", "this.TIMCONTRATOLOC = ? AND this.TIMORIGEM = 'CD' ", codContratoLoc);
			dwfFacade.removeByCriteria(finderParcelas);

			PersistentLocalEntity locacaoPLE = dwfFacade.findEntityByPrimaryKey("TimLocacao", codContratoLoc);
			// A local VO shadows the field and is read fresh, since cancelar does not depend on
			// gerar having run on this instance.
			DynamicVO locacaoVO = (DynamicVO) locacaoPLE.getValueObject();

			// Resetting the flag and clearing the readjustment date lets gerar run again for this
			// contract.
			locacaoVO.setProperty("LOCGEROUCDU", "N");
			locacaoVO.setProperty("LOCDTREAJUSTECDU", null);
			
			locacaoPLE.setValueObject((EntityVO) locacaoVO);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
