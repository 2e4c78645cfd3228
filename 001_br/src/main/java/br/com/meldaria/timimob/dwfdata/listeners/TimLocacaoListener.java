/*
 * Enforces rules on TimLocacao contract rows as they are inserted, updated and deleted, and keeps
 * the linked TimImovel and Financeiro rows in step. beforeInsert forces stage CA and runs the
 * shared field checks. beforeUpdate blocks forbidden edits and requires a permission and a closing
 * installment before a contract moves into an extinct stage. It also recomputes dates, stamps the
 * user and time, and can rewrite installment repasse dates. afterUpdate and beforeDelete set the
 * property's IMVESTAGIO back to AD. Stage codes are tested with safeContains against the
 * hyphen-joined lists ESTAGIOS_ATIVO and ESTAGIOS_EXTINTO.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.timimob.model.aluguel.LocacaoBO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.MessageBuilder;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.data.LocacaoTimeUtils;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetByIndex;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimLocacaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * Stage codes treated as an active contract; tested against LOCESTAGIO with
	 * StringUtilsImob.safeContains.
	 */
	private static final String ESTAGIOS_ATIVO = "EF-JU-SU-RE";

	/**
	 * Stage codes treated as an extinct contract: edits are frozen and the property is released to
	 * stage AD.
	 */
	private static final String ESTAGIOS_EXTINTO = "ED-EJ-EX";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		// Every new contract starts in stage CA, whatever value the caller sent, before any check
		// below reads LOCESTAGIO.
		vo.setProperty("LOCESTAGIO", "CA");
		this.calcDtProxReajusteCDU(vo);
		// Clearing runs before validarCampos, so the cap check on LOCPAPERCENTUAL sees the cleared
		// value when LOCPRIMEIRO is not "S".
		this.limparCamposInvisiveis(vo);
		this.validarCampos(vo);
		this.umLocAtivoPorImv(vo, true);
		this.verificaTipoTxAdm(vo);
		this.verificarPagamentoAdiantado(vo);
		this.verificarGarantiaVariavel(vo);

		if (StringUtilsImob.safeContains(ESTAGIOS_ATIVO, vo.asString("LOCESTAGIO")))
			this.imovelLocado(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		// Recomputed on every update, so a changed LOCDTVENCINICDU always carries through to
		// LOCDTREAJUSTECDU.
		this.calcDtProxReajusteCDU(vo);

		// Session flags that relax this method. When the first is true, field validation and the
		// extinct-stage freeze are skipped. The second skips only the freeze.
		boolean isJobJuridico = JapeSession.getPropertyAsBoolean("tim.job.envio.juridico", Boolean.FALSE);
		boolean isFinalizarContrato = JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.services.finalizarContrato", Boolean.FALSE);

		ModifingFields modFields = event.getModifingFields();
		// The stage read here is the new value, so the freeze also covers the update that moves a
		// contract into ED, EJ or EX.
		if (!isJobJuridico && !isFinalizarContrato && StringUtilsImob.safeContains(ESTAGIOS_EXTINTO, vo.asString("LOCESTAGIO"))) {
			ModifingFieldsTrigger modField = ModifingFieldsTrigger.forUpdate(vo, modFields);
			this.camposAlterados(modField, vo);
		}

		if (!isJobJuridico) {
			this.validarCampos(vo);
		}

		// The property link is fixed once the contract exists, in every stage.
		if (modFields.isModifing("LOCIMOVEL")) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00712", new MGEModelException(
					"Não é permitido alterar o imóvel de um Contrato de locação."));
		}

		// Unless this session flag is set, LOCCONTRATOADM cannot change while the contract is EF.
		// The message also names LOCIMOVEL, which the check above already blocks.
		boolean trocandoContratoAdm = JapeSession.getPropertyAsBoolean("TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC",
				false);
		if (!trocandoContratoAdm && modFields.isModifing("LOCCONTRATOADM")
				&& "EF".equals(vo.asString("LOCESTAGIO"))) {
			MessageBuilder msg = new MessageBuilder();
			msg.appendMsg("Quando o Contrato de Locação está %s os campos %s e %s não podem ser alterados.");
			msg.useEntity("TimLocacao");
			msg.appendFieldOptionLabel("LOCESTAGIO", vo.asString("LOCESTAGIO"));
			msg.appendFieldLabel("LOCIMOVEL");
			msg.appendFieldLabel("LOCCONTRATOADM");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00713",
					new MGEModelException(msg.build()));
		}

		// Counts receivable TGFFIN rows of origin AL, AV or FC for this contract. Any count above
		// zero blocks the fee-type change; for example, one generated AL row gives 1 and throws.
		if (modFields.isModifing("LOCTIPOTXADM")
				&& StringUtilsImob.safeContains(ESTAGIOS_ATIVO, vo.asString("LOCESTAGIO"))) {
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT COUNT(1) QTD ");
			sql.append("   FROM TGFFIN ");
			sql.append(" WHERE TIMORIGEM IN('AL','AV','FC') ");
			sql.append("  AND RECDESP = 1 ");
			sql.append("  AND TIMCONTRATOLOC = :TIMCONTRATOLOC ");

			Map<String, Object> params = new HashMap<>();
			params.put("TIMCONTRATOLOC", vo.getProperty("LOCCODIGO"));

			ResultSetByIndex rset = NativeQuery.execute(sql.toString(), params);
			if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue(0)) != 0) {
				MessageBuilder msg = new MessageBuilder();
				msg.appendMsg("Não é possivel alterar o campo %s quando existe parcela gerada para o imóvel.");
				msg.useEntity("TimLocacao");
				msg.appendFieldLabel("LOCTIPOTXADM");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00713",
						new MGEModelException(msg.build()));
			}
		}

		// A new readjustment setting makes LocacaoBO recompute LOCDATABASE from the VO as it now
		// stands.
		if (modFields.isModifing("LOCREAJUSTE")) {
			LocacaoBO locBO = new LocacaoBO(vo);
			vo.setProperty("LOCDATABASE", locBO.calcProxReajuste());
		}

		if (modFields.isModifing("LOCESTAGIO")) {
			// Only the crossing from a non-extinct stage into an extinct one is gated. A move
			// between extinct stages, such as ED to EX, skips both checks.
			if (!StringUtilsImob.safeContains(ESTAGIOS_EXTINTO, (String) modFields.getOldValue("LOCESTAGIO"))
					&& StringUtilsImob.safeContains(ESTAGIOS_EXTINTO, (String) modFields.getNewValue("LOCESTAGIO"))) {
				MGEAuthorizationManager authManager = new MGEAuthorizationManager();
				AuthenticationInfo info = AuthenticationInfo.getCurrent();

				// The user needs the "finalizar" right on the contract screen resource before a
				// contract can be extinguished.
				if (!authManager.possuiAcesso("br.com.meldaria.tim.cad.contratolocacao", "finalizar",
						info.getUserID())) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00714", new MGEModelException(
							"Usuário logado não tem permissão para finalizar o contrato."));
				}

				if (!existeParcelaFechamento(vo.asBigDecimal("LOCCODIGO"))) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00715",
							new MGEModelException(
									"Para extinguir um contrato de locação é necessário existir alguma parcela do tipo 'Fechamento' com pelo menos um detalhamento."));
				}
			}

			// Runs on every stage change; the method itself acts only on EF to JU and JU to EF.
			this.alterarGarantiaSeJuridico(event);
		}

		// A change to the guarantee amount or mode on an active contract re-derives which open
		// rent installments carry a repasse date.
		if (StringUtilsImob.safeContains(ESTAGIOS_ATIVO, vo.asString("LOCESTAGIO"))
				&& (modFields.isModifing("LOCGARANTIDOPOR") || modFields.isModifing("LOCQTDEGARANTIDA"))) {
			this.ajustarDtRepParcelas(event);
		}

		vo.setProperty("LOCDHALTER", new Timestamp(System.currentTimeMillis()));
		ServiceContext ctx = ServiceContext.getCurrent();
		// With no service context or no authentication, LOCUSUARIO keeps its stored value, but
		// LOCDHALTER is still stamped.
		if (ctx != null) {
			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			if (auth != null) {
				vo.setProperty("LOCUSUARIO", auth.getUserID());
			}
		}

		// With isInserting false, the duplicate-contract check runs only when the contract is in
		// RE, JU or EF.
		this.umLocAtivoPorImv(vo, false);
		this.verificaTipoTxAdm(vo);

		// Unlike on insert, the advance-payment rule is rechecked only when one of its two input
		// fields changes.
		if (modFields.isModifing("LOCGARANTIA") || modFields.isModifing("LOCAVENCER"))
			this.verificarPagamentoAdiantado(vo);

		this.verificarGarantiaVariavel(vo);

		// The property is marked AL or LV only on the update that changes the stage into an active
		// one.
		if (modFields.isModifing("LOCESTAGIO") && StringUtilsImob.safeContains(ESTAGIOS_ATIVO, vo.asString("LOCESTAGIO")))
			this.imovelLocado(vo);

		// Flags the modified-field set for re-evaluation, since this method itself set LOCDHALTER
		// and possibly LOCDATABASE, LOCUSUARIO and LOCDTREAJUSTECDU.
		modFields.setReavaliate(true);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();

		// Runs after the stage change into an extinct stage is saved. A property still in AL or LV
		// returns to AD; other property stages are left alone.
		if (modFields.isModifing("LOCESTAGIO")&& StringUtilsImob.safeContains(ESTAGIOS_EXTINTO, vo.asString("LOCESTAGIO"))) {
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			WrapperVO imovelVO = dwf.findByPK("TimImovel", vo.asBigDecimal("LOCIMOVEL"));
			if (StringUtilsImob.safeContains("AL-LV",imovelVO.asString("IMVESTAGIO"))) {
				imovelVO.setProperty("IMVESTAGIO", "AD");
				imovelVO.persist();
			}
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// The property is loaded for every delete, even when the contract stage turns out not to
		// be active.
		WrapperVO imovelVO = dwf.findByPK("TimImovel", vo.asBigDecimal("LOCIMOVEL"));
		if (StringUtilsImob.safeContains(ESTAGIOS_ATIVO, vo.asString("LOCESTAGIO"))
				&& StringUtilsImob.safeContains("AL-LV",imovelVO.asString("IMVESTAGIO"))) {
			imovelVO.setProperty("IMVESTAGIO", "AD");
			imovelVO.persist();
		}
	}

	/**
	 * Marks the contract's property as leased under the administration contract's terms, writing
	 * only when its stage differs.
	 */
	private void imovelLocado(DynamicVO locacaoVO) throws Exception {

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		WrapperVO contratoAdmVO = dwf.findByPK("TimContratoAdm", locacaoVO.asBigDecimal("LOCCONTRATOADM"));
		WrapperVO imovelVO = dwf.findByPK("TimImovel", locacaoVO.asBigDecimal("LOCIMOVEL"));

		String estagio = "";
		// ADMVENDA true gives LV, otherwise AL.
		if (contratoAdmVO.asBoolean("ADMVENDA")) {
			estagio = "LV";
		} else {
			estagio = "AL";
		}

		if (!estagio.equals(imovelVO.asString("IMVESTAGIO"))) {
			imovelVO.setProperty("IMVESTAGIO", estagio);
			imovelVO.persist();
		}

	}

	/**
	 * Sets LOCDTREAJUSTECDU to twelve months after LOCDTVENCINICDU; for example, a start in month
	 * 3 gives month 3 of the following year. A null start leaves the field as it was.
	 */
	private void calcDtProxReajusteCDU(DynamicVO vo) throws Exception {
		Timestamp dtVencInicCDU = vo.asTimestamp("LOCDTVENCINICDU");
		if (dtVencInicCDU != null) {
			vo.setProperty("LOCDTREAJUSTECDU", TimTimeUtils.addMonths(dtVencInicCDU, 12));
		}
	}

	/**
	 * True when at least one Financeiro row of origin FC for the contract has a TIMDTL row whose
	 * DTLPARCELA points to its NUFIN.
	 */
	private boolean existeParcelaFechamento(BigDecimal nuContrato) throws Exception {

		FinderWrapper finder = new FinderWrapper("Financeiro",
				" TIMCONTRATOLOC = ? AND TIMORIGEM = ? AND EXISTS(SELECT 1 FROM TIMDTL DTL WHERE DTL.DTLPARCELA = this.NUFIN)",
				new Object[] { nuContrato, "FC" });

		return !EntityFacadeFactoryW.newEntityFacade().findByDynamicFinder(finder).isEmpty();

	}

	/**
	 * Shared by insert and update. The first rule caps the intermediation rate; the second demands
	 * a justification for certain guarantee types.
	 */
	private void validarCampos(DynamicVO vo) throws Exception {

		// compareTo returns -1 only when the parameter is below the rate. With the parameter at
		// 10, a rate of 12 throws and a rate of 10 passes.
		if (
				MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timtxintermloc").compareTo(vo.asBigDecimalOrZero("LOCPAPERCENTUAL")) == -1
				) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00716",
					new MGEModelException(
							"O campo '% Tx. Intermed.' não pode ser maior que " + MGEParameters.requiredAsBigDecimal("mge.tim","br.com.meldaria.timimob.parametro.timtxintermloc")));

		}

		// Guarantee SF or OU needs a justification; text made only of spaces counts as empty after
		// trim.
		if (StringUtilsImob.safeContains("SF-OU",vo.asString("LOCGARANTIA"))
				&& StringUtils.getNullAsEmpty(vo.asString("LOCGARJUSTIFICATIVA")).trim().isEmpty()) {
			MessageBuilder msg = new MessageBuilder();
			msg.appendMsg("Contrato de locação com garantia do tipo %s deve possuir o campo %s preenchido.");
			msg.useEntity("TimLocacao");
			msg.appendFieldOptionLabel("LOCGARANTIA", vo.asString("LOCGARANTIA"));
			msg.appendFieldLabel("LOCGARJUSTIFICATIVA");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00717",
					new MGEModelException(msg.build()));
		}

	}

	/**
	 * Clears fields that depend on a toggle when that toggle is not "S"; a null toggle is also
	 * treated as not "S".
	 */
	private DynamicVO limparCamposInvisiveis(DynamicVO locacaoVO) throws MGEModelException {
		if (!"S".equals(locacaoVO.asString("LOCSEMBOLETO"))) {
			locacaoVO.setProperty("LOCMOTIVOBLOQUEIO", null);
		}

		if (!"S".equals(locacaoVO.asString("LOCPRIMEIRO"))) {
			locacaoVO.setProperty("LOCPAPRIPARC", null);
			locacaoVO.setProperty("LOCPAQTDPARC", null);
			locacaoVO.setProperty("LOCPAPERCENTUAL", null);
		}
		return locacaoVO;
	}

	/**
	 * Enforces one active contract (RE, JU or EF) per property, naming the first conflicting
	 * LOCCODIGO found in the message.
	 */
	private void umLocAtivoPorImv(DynamicVO vo, boolean isInserting) throws Exception {

		if ((StringUtilsImob.safeContains("RE-JU-EF", vo.asString("LOCESTAGIO")))
				|| (isInserting && !"CA".equals(vo.asString("LOCESTAGIO")))) {
			// LOCCODIGO <> ? excludes the row being saved, so an update never conflicts with
			// itself.
			FinderWrapper finder = new FinderWrapper("TimLocacao",
					"this.LOCIMOVEL = ? AND LOCESTAGIO IN ('RE','JU','EF') AND LOCCODIGO <> ? ",
					new Object[] { vo.asBigDecimal("LOCIMOVEL"), vo.asBigDecimal("LOCCODIGO") });
			Collection<EntityVO> collReps = EntityFacadeFactoryW.newEntityFacade().findByDynamicFinderAsVO(finder);
			if (!collReps.isEmpty()) {
				DynamicVO contratoAtivoVO = (DynamicVO) collReps.iterator().next();
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00718",
						new MGEModelException("Já existe um contrato de locação("
								+ contratoAtivoVO.asBigDecimal("LOCCODIGO") + ") ativo para este imóvel("
								+ vo.asBigDecimal("LOCIMOVEL") + ")."));
			}

		}
	}

	/**
	 * Active only when parameter timaltgarjur is on. It then also needs the old LOCGARANTIDO not
	 * to be "N" and the old LOCQTDEGARANTIDA to be "S".
	 */
	private void alterarGarantiaSeJuridico(PersistenceEvent e) throws Exception {
		if (!MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timaltgarjur"))
			return;

		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		ModifingFields modFields = e.getModifingFields();
		DynamicVO contratoVO = (DynamicVO) e.getVo();

		if ("N".equals(modFields.getOldValue("LOCGARANTIDO"))) {
			return;
		}

		if (!"S".equals((String) modFields.getOldValue("LOCQTDEGARANTIDA"))) {
			return;
		}

		// From EF to JU, the repasse date is cleared on open AL installments whose DTNEG falls
		// today or later.
		if ("EF".equals((String) modFields.getOldValue("LOCESTAGIO"))
				&& "JU".equals((String) modFields.getNewValue("LOCESTAGIO"))) {

			StringBuffer whereAlu = new StringBuffer(256);
			whereAlu.append(" this.TIMCONTRATOLOC = ? ");
			whereAlu.append(" AND this.TIMORIGEM = 'AL' ");
			whereAlu.append(" AND this.DHBAIXA IS NULL ");
			whereAlu.append(" AND onlyDate(this.DTNEG) >= onlyDate(?) ");

			FinderWrapper finderAlugueis = new FinderWrapper("Financeiro", whereAlu.toString());
			finderAlugueis.setFinderArguments(new Object[] { (BigDecimal) contratoVO.getProperty("LOCCODIGO"),
					new Timestamp(System.currentTimeMillis()) });
			finderAlugueis.setMaxResults(-1);
			Collection<PersistentLocalEntity> alugueis = dwfFacade.findByDynamicFinder(finderAlugueis);
			for (PersistentLocalEntity aluguelEntity : alugueis) {
				DynamicVO aluguelVO = (DynamicVO) aluguelEntity.getValueObject();
				aluguelVO.setProperty("TIMDTREPASSE", null);
				// Each changed VO is handed back to its entity through setValueObject.
				aluguelEntity.setValueObject((EntityVO) aluguelVO);
			}
		} else if ("JU".equals((String) modFields.getOldValue("LOCESTAGIO"))
				&& "EF".equals((String) modFields.getNewValue("LOCESTAGIO"))) {

			StringBuffer whereAlu = new StringBuffer(256);
			whereAlu.append(" this.TIMCONTRATOLOC = ? ");
			whereAlu.append(" AND this.TIMORIGEM = 'AL' ");
			whereAlu.append(" AND this.DHBAIXA IS NULL ");
			whereAlu.append(" AND onlyDate(this.DTNEG) >= onlyDate(?) ");

			FinderWrapper finderAlugueis = new FinderWrapper("Financeiro", whereAlu.toString());
			finderAlugueis.setFinderArguments(new Object[] { (BigDecimal) contratoVO.getProperty("LOCCODIGO"),
					new Timestamp(System.currentTimeMillis()) });
			finderAlugueis.setMaxResults(-1);
			Collection<PersistentLocalEntity> alugueis = dwfFacade.findByDynamicFinder(finderAlugueis);
			for (PersistentLocalEntity aluguelEntity : alugueis) {
				DynamicVO aluguelVO = (DynamicVO) aluguelEntity.getValueObject();
				aluguelVO.setProperty("TIMDTREPASSE", this.calcularDataRepasse(aluguelVO));
				aluguelEntity.setValueObject((EntityVO) aluguelVO);
			}
		}
	}

	private void verificaTipoTxAdm(DynamicVO vo) throws Exception {
		// Fee type ID requires an index in LOCINDICETXADM.
		if ("ID".equals(vo.asString("LOCTIPOTXADM")) && vo.getProperty("LOCINDICETXADM") == null) {
			MessageBuilder msg = new MessageBuilder();
			msg.appendMsg("Quando o campo %s for igual %s, o campo %s deve ser preenchido.");
			msg.useEntity("TimLocacao");
			msg.appendFieldLabel("LOCTIPOTXADM");
			msg.appendFieldOptionLabel("LOCTIPOTXADM", vo.asString("LOCTIPOTXADM"));
			msg.appendFieldLabel("LOCINDICETXADM");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00719",
					new MGEModelException(msg.build()));
		}
	}

	private void verificarPagamentoAdiantado(DynamicVO vo) throws Exception {
		// With parameter timprmadiant on, LOCAVENCER "S" is rejected for any LOCGARANTIA not found
		// inside the text "SF".
		if (MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timprmadiant")
				&& "SF".indexOf(vo.asString("LOCGARANTIA")) == -1
				&& "S".equals(vo.asString("LOCAVENCER"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00720", new MGEModelException(
					"O Pagamento Adiantado é permitido apenas para contratos com Tipo de Garantia 'Sem Fiança'."));
		}
	}

	private void verificarGarantiaVariavel(DynamicVO vo) throws Exception {

		// A guaranteed contract without a fixed quantity needs a non-zero LOCGARANTIDOPOR. For
		// example, LOCGARANTIDO "S", LOCQTDEGARANTIDA "N" and LOCGARANTIDOPOR 0 throws.
		if (
				"S".equals(vo.asString("LOCGARANTIDO")) &&
				!"S".equals(vo.asString("LOCQTDEGARANTIDA"))
				&& vo.asBigDecimalOrZero("LOCGARANTIDOPOR").compareTo(BigDecimal.ZERO) == 0) {
			MessageBuilder msg = new MessageBuilder();
			msg.appendMsg("Contratos com garantia variável devem possuir o campo %s preenchido e diferente de zero.");
			msg.useEntity("TimLocacao");
			msg.appendFieldLabel("LOCGARANTIDOPOR");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00721",
					new MGEModelException(msg.build()));
		}
	}

	/**
	 * Rejects any change to the listed fields, naming in the message only the listed fields that
	 * actually changed.
	 */
	private void camposAlterados(ModifingFieldsTrigger modFields, DynamicVO vo) throws Exception {

		StringBuilder campos = new StringBuilder();
		campos.append("LOCCODIGO,LOCAPRESENTACAO,LOCESTAGIO,LOCDATAENCERRAMENTO");
		campos.append(",LOCIMOVEL,LOCCONTRATOADM,LOCPASTA,LOCIMOBILIARIA");
		campos.append(",LOCCONTACORRENTE,LOCCORRETOR,LOCTRANSFERENCIA");
		campos.append(",LOCTIPOFPP,LOCVLRFPP,LOCPERCFPP,LOCNUCHECKLIST");
		campos.append(",LOCDIAVENCCE,LOCDIAVENCCC,LOCDIAVENCFPP,LOCDIAVENCAP");
		campos.append(",LOCCRDAREA,LOCCRDLOCAL,LOCCRDFORMATO,LOCCRDVITRINE");
		campos.append(",LOCATIVIDADE,LOCPRAZODELOCACAO,LOCVALORMERCADO,LOCAVENCER");
		campos.append(",LOCINDEXADOR,LOCREAJUSTE,LOCGARANTIA,LOCDESTINACAO");
		campos.append(",LOCATIVIDADE,LOCDTINICPRIREAJUSTE,LOCULTIMOREAJUSTE");
		campos.append(",LOCDATABASE,LOCTIPOTXADM,LOCPERCENTUALADM,LOCTXADMVLR");
		campos.append(",LOCPARCINIADM,LOCINDICETXADM,LOCPRIMEIRO,LOCPAPRIPARC");
		campos.append(",LOCPAQTDPARC,LOCGARANTIDO,LOCDIAS,LOCQTDEGARANTIDA");
		campos.append(",LOCGARANTIDOPOR,LOCVLRCDU,LOCQTDPARCCDU,LOCCODMOEDACDU");
		campos.append(",LOCGEROUCDU,LOCDTREAJUSTECDU,LOCDTVENCINICDU");

		if (modFields.isModifingAny(campos.toString())) {
			// The regex split allows spaces around the commas. LOCATIVIDADE appears twice in the
			// list, which does not affect the lookups.
			List<String> fieldsList = Arrays.asList(campos.toString().split("\\s*,\\s*"));
			Set<String> fields = new HashSet<>(modFields.getModifingFields());

			// Iterates over a copy because removing from fields while looping over it would throw
			// ConcurrentModificationException.
			for (String field : new HashSet<>(fields)) {
				if (!fieldsList.contains(field))
					fields.remove(field);
			}

			String msg = "Quando o contrato estiver em estágio de %s os campos %s não podem ser alterados.";
			msg = String.format(msg, MetaUtil.optionLabel("TIMLOC", "LOCESTAGIO", vo.asString("LOCESTAGIO")),
					MetaUtil.listFields("TimLocacao", fields.toArray(new String[fields.size()])));
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00722",
					new MGEModelException(msg));
		}
	}

	/**
	 * Re-derives repasse dates for a variable guarantee. It clears the open rent installments
	 * first, then dates the first LOCGARANTIDOPOR installments by TIMPARCELA.
	 */
	private void ajustarDtRepParcelas(PersistenceEvent e) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		DynamicVO contratoVO = (DynamicVO) e.getVo();

		// Selects open AL receivables (not provisional, not settled, no full or partial repasse
		// generated) whose TIMDTREPASSE is no more than timdiapasrepaut days before today. For
		// example, a parameter of 5 keeps dates from five days ago onward.
		StringBuffer whereAlu = new StringBuffer(256);
		whereAlu.append(" this.TIMCONTRATOLOC = ? ");
		whereAlu.append(" AND this.RECDESP = 1 ");
		whereAlu.append(" AND nullvalue(this.PROVISAO,'N') = 'N' ");
		whereAlu.append(" AND this.TIMORIGEM = 'AL' ");
		whereAlu.append(" AND this.DHBAIXA IS NULL ");
		whereAlu.append(" AND this.TIMDHGERREPASSE IS NULL ");
		whereAlu.append(" AND this.TIMDHGERREPPARCIAL IS NULL ");
		whereAlu.append(" AND onlyDate(this.TIMDTREPASSE) >= (onlyDate(?) - ?) ");

		BigDecimal qtdDiasPassados = MGEParameters.requiredAsBigDecimal("mge.tim",
				"br.com.meldaria.timimob.parametro.timdiapasrepaut");
		Timestamp dtAgora = TimeUtils.getNow();

		FinderWrapper finderAlugueis = new FinderWrapper("Financeiro", whereAlu.toString());
		finderAlugueis.setFinderArguments(
				new Object[] { contratoVO.asBigDecimal("LOCCODIGO"), dtAgora, qtdDiasPassados });
		finderAlugueis.setMaxResults(-1);
		Collection<PersistentLocalEntity> alugueis = dwfFacade.findByDynamicFinder(finderAlugueis);

		// Only the combination LOCQTDEGARANTIDA "N" with LOCGARANTIDO "S" acts; any other
		// combination ends after the first query with nothing changed.
		if ("N".equals(contratoVO.asString("LOCQTDEGARANTIDA")) && "S".equals(contratoVO.asString("LOCGARANTIDO"))) {
			// intValue drops any fraction, so 2.7 guaranteed installments become 2.
			int garantidos = contratoVO.asBigDecimalOrZero("LOCGARANTIDOPOR").intValue();

			// A zero or negative count exits before clearing anything.
			if (garantidos <= 0) {
				return;
			}

			if (!alugueis.isEmpty()) {
				for (PersistentLocalEntity aluguelEntity : alugueis) {
					DynamicVO aluguelVO = (DynamicVO) aluguelEntity.getValueObject();
					aluguelVO.setProperty("TIMDTREPASSE", null);
					aluguelEntity.setValueObject((EntityVO) aluguelVO);
				}
			}

			// Reads every AL installment of the contract, but only while some TIMLCR row for the
			// contract is in EF or JU.
			StringBuffer whereAlugueis = new StringBuffer(256);
			whereAlugueis.append(" TIMCONTRATOLOC = ? ");
			whereAlugueis.append(" AND TIMORIGEM = 'AL' ");
			whereAlugueis.append(" AND EXISTS ( ");
			whereAlugueis.append(" \tSELECT 1 FROM TIMLCR ");
			whereAlugueis.append("\tWHERE LCRCONTRATO = TIMCONTRATOLOC ");
			whereAlugueis.append("\t  AND LCRESTAGIO IN ('EF', 'JU')) ");

			FinderWrapper finder = new FinderWrapper("Financeiro", whereAlugueis.toString(),
					contratoVO.asBigDecimal("LOCCODIGO"));
			finder.setOrderBy("TIMPARCELA");
			finder.setMaxResults(-1);
			Collection<PersistentLocalEntity> colAlugueis = dwfFacade.findByDynamicFinder(finder);
			// Only the first LOCGARANTIDOPOR installments (by TIMPARCELA) get a repasse date
			for (PersistentLocalEntity finAluguelEntity : colAlugueis) {
				DynamicVO finAluguelVO = (DynamicVO) finAluguelEntity.getValueObject();
				// The counter drops for every installment in order, including settled or past
				// ones. With 3 guaranteed and installment 1 already paid, only installments 2 and
				// 3 get dates, and installment 4 gets none.
				if (garantidos <= 0)
					return;
				else if (finAluguelVO.getProperty("DHBAIXA") == null
						&& finAluguelVO.getProperty("TIMDHGERREPASSE") == null
						&& finAluguelVO.getProperty("TIMDHGERREPPARCIAL") == null
						&& finAluguelVO.asTimestamp("DTNEG").compareTo(new Timestamp(System.currentTimeMillis())) >= 0) {
					finAluguelVO.setProperty("TIMDTREPASSE", this.calcularDataRepasse(finAluguelVO));
					// The installment records its own NUFIN as its guarantee origin.
					finAluguelVO.setProperty("TIMFINGARANTORIG", finAluguelVO.asBigDecimal("NUFIN"));
					finAluguelEntity.setValueObject((EntityVO) finAluguelVO);
				}
				garantidos--;
			}
			return;
		}
	}

	/**
	 * Adds LOCDIAS to the installment's DTVENC. ADMDIASUTEIS "CO" counts commercial days, "UT"
	 * counts business days for the installment's CODPARC, and any other value counts calendar
	 * days; for example, 5 calendar days from DTVENC.
	 */
	public Timestamp calcularDataRepasse(DynamicVO vo) throws Exception {

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		// Contract and administration contract are read by primary key from stored rows, not from
		// a VO being saved by the caller.
		WrapperVO contratoLocVO = dwf.findEntityByPrimaryKey("TimLocacao", vo.asBigDecimal("TIMCONTRATOLOC"));
		WrapperVO contratoAdmVO = dwf.findEntityByPrimaryKey("TimContratoAdm",
				contratoLocVO.asBigDecimal("LOCCONTRATOADM"));

		BigDecimal numDiasRepasse = contratoLocVO.asBigDecimal("LOCDIAS");
		String tipoDias = contratoAdmVO.asString("ADMDIASUTEIS");

		if ("CO".equals(tipoDias)) {
			return LocacaoTimeUtils.somarDiaComercial(vo.asTimestamp("DTVENC"), numDiasRepasse.intValue());
		} else if ("UT".equals(tipoDias)) {
			return FeriadoUtil.somaDiasUteis(vo.asTimestamp("DTVENC"), numDiasRepasse, vo.asBigDecimal("CODPARC"));
		} else {
			return TimTimeUtils.addDays(vo.asTimestamp("DTVENC"), numDiasRepasse.intValue());
		}
	}
}
