/*
 * Guards and fills in negotiation records (entity TimNegociacao, table TIMLCR) that belong to a
 * rental contract (TimLocacao). Before insert and update it derives fields such as current rent,
 * stage, first due date, end date and fire-insurance data, and runs checks that abort the save by
 * throwing registered SKError errors. Before delete it refuses when financial entries in TGFFIN
 * point at the negotiation. After insert, after delete and after a stage change, it copies the
 * stage of the contract's highest-counter negotiation onto the contract. The session flag
 * ALTERANDO_DIA_VENCIMENTO, the session property "tim.job.envio.juridico" and the parameter
 * timreajuvar switch parts of this flow on or off.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.aluguel.AlugueisNegociacaoHelper;
import br.com.meldaria.timimob.model.aluguel.NegociacaoBO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.MessageBuilder;
import br.com.meldaria.timimob.model.utils.PersistenceEventUtils;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetByIndex;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TimNegociacaoListener extends PersistenceEventAdapter  {
	private static final long serialVersionUID = 1L;
	private static final String ESTAGIOS_ATIVO = "EF-JU-SU-RE";
	/**
	 * Stage codes joined by hyphens. verificaEstagioLocacao tests the contract stage and the
	 * negotiation stage against this string with safeContains.
	 */
	private static final String ESTAGIOS_EXTINTO = "ED-EJ-EX";
	//este campo deve ser iniciado com o nome da classe, 
	//para ficar único na sessão do usuário conectado como 
	//orientado para o objeto.
	public static final String ALTERANDO_DIA_VENCIMENTO = TimNegociacaoListener.class.getName()+".alterandodiavencimento";
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		DynamicVO negociacaoVO = (DynamicVO) event.getVo();
		// On insert the current rent always starts equal to the base rent. beforeUpdate only
		// resets it again when it drops to 0.01 or below.
		negociacaoVO.setProperty("LCRVALORALUGUELATUAL", negociacaoVO.getProperty("LCRVALORALUGUEL"));
		
		// The stage is copied from the contract before verificaEstagioLocacao runs, so that check
		// compares the contract stage with this copied value.
		sugereLocacao(negociacaoVO);
		verificaEstagioLocacao(negociacaoVO);
		
		EntityDAO dao = dwfFacade.getDAOInstance("TimNegociacao");
		// Runs before the validations below, which read the related TimLocacao record and its
		// children through asDymamicVO.
		dao.populateDeattachedValueObject(negociacaoVO, null, true);
		
		validaNegociacao(negociacaoVO);

		// Uses the new start date and this negotiation's counter, so only earlier counters of the
		// same contract are checked for an overlapping period.
		validarConflitoPeriodoVig(negociacaoVO.asTimestamp("LCRDATAINICIO"), 
								  negociacaoVO.asBigDecimal("LCRCONTRATO"), 
								  negociacaoVO.asBigDecimal("LCRCONTADOR"));
		
		// validar Informações da Contratação do Contrato (Antes da inclusão da negociação)
		DynamicVO locacaoVO = negociacaoVO.asDymamicVO("TimLocacao");
		validaContratoLocacao(locacaoVO);
		
		defineDataPrimeiroVencimento(negociacaoVO);
		
		// With timreajuvar off, the end date is derived from the start date and LCRPRAZOLOCACAO.
		// With it on, the insert keeps whatever end date the record already holds.
		if (!MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timreajuvar")) {
			NegociacaoBO negBO = new NegociacaoBO();
			negociacaoVO.setProperty("LCRDATATERMINO", 
					negBO.calcDtTermino(negociacaoVO.asTimestamp("LCRDATAINICIO"), negociacaoVO.asInt("LCRPRAZOLOCACAO")));
		}

		// Called only on insert. It must run after the populate step, since it walks TimLocacao to
		// TimImovel to TimImovelTipo.
		validarSeguroIncendio(negociacaoVO);
		
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO negociacaoVO = (DynamicVO) event.getVo();
		
		// Counts the TGFFIN entries tied to this contract and negotiation counter. Any count other
		// than zero, for example 3, aborts the delete with TIM_E01344.
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(1) QTD ");
		sql.append(" FROM TGFFIN ");
		sql.append(" WHERE  TIMCONTRATOLOC = :TIMCONTRATOLOC ");
		sql.append(" AND TIMNEGOCIACAO = :TIMNEGOCIACAO ");
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("TIMCONTRATOLOC", negociacaoVO.getProperty("LCRCONTRATO"));
		params.put("TIMNEGOCIACAO", negociacaoVO.getProperty("LCRCONTADOR"));
		
		ResultSetByIndex rset = NativeQuery.execute(sql.toString(), params);
		if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue(0)) != 0) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01344", 
					new MGEModelException("Existem parcelas geradas para esta negocia\u00c3\u00a7\u00c3\u00a3o, por favor remova as parcelas primeiro."));
		}
		
	}
	

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO negociacaoVO = (DynamicVO) event.getVo();
		// A null current rent reads as zero here. So null, 0.00 or 0.01 are replaced by the base
		// rent, while 0.02 is kept.
		BigDecimal valorAluguelAtual = negociacaoVO.asBigDecimalOrZero("LCRVALORALUGUELATUAL"); 
		if(valorAluguelAtual.compareTo(new BigDecimal("0.01")) <= 0) {
			negociacaoVO.setProperty("LCRVALORALUGUELATUAL", negociacaoVO.getProperty("LCRVALORALUGUEL"));
		}
		ModifingFields modFields = event.getModifingFields();
		
		//se o listener gravar a negociação, não prospectar mensagens.
		boolean alterandoDiaVencimento = JapeSession.getPropertyAsBoolean(ALTERANDO_DIA_VENCIMENTO,false);
				
		//evita alterações indevidas em negociações depois de gerada as parcelas.
		if(!alterandoDiaVencimento && "S".equals(negociacaoVO.asString("LCRGEROUPARCELAS"))) {
			// Editing any of these fields once LCRGEROUPARCELAS is "S" raises TIM_E00489. The
			// regex split trims spaces around the commas, so the message builder gets clean field
			// names for the labels.
			String camposProtegidos = "LCRDATAINICIO,LCRPRAZOLOCACAO,LCRVALORALUGUEL,LCRDIAVENC,LCRISENTATARIFABOL";
			if(modFields.isModifingAny(camposProtegidos)) {
				MessageBuilder msg = new MessageBuilder();
				msg.appendMsg("Ap\u00c3\u00b3s gerar a parcelas de uma negocia\u00c3\u00a7\u00c3\u00a3o n\u00c3\u00a3o \u00c3\u00a9 poss\u00c3\u00advel alterar os campos: %s." );
				msg.useEntity("TimNegociacao");
				msg.appendFieldList(camposProtegidos.split("\\s*,\\s*"));
				throw SKError.registry(TSLevel.ERROR, "TIM_E00489", 
						new MGEModelException(msg.build()));
			}
		}
		
		// Runs on every update, including saves made under the due-day session flag.
		verificaEstagioLocacao(negociacaoVO);
		validaNegociacao(negociacaoVO);
		// The period-conflict check is skipped once installments exist. It is also skipped in the
		// same update that changes LCRGEROUPARCELAS, so the save that marks installments as
		// generated is not blocked by it.
		if(!"S".equals(negociacaoVO.asString("LCRGEROUPARCELAS")) &&
				!modFields.isModifingAny("LCRGEROUPARCELAS")) {
			validarConflitoPeriodoVig(negociacaoVO.asTimestamp("LCRDATAINICIO"),
					negociacaoVO.asBigDecimal("LCRCONTRATO"),
					negociacaoVO.asBigDecimal("LCRCONTADOR"));
		}
			
		// job de envio ao jurídico não valida o contrato de locação
		boolean isJobJuridico = (boolean) JapeSession.getProperty("tim.job.envio.juridico",false);
		if(!isJobJuridico) {
			// validar Informações da Contratação do Contrato (Antes da alteração da negociação)
			validaContratoLocacao(negociacaoVO.asDymamicVO("TimLocacao"));
		}
		
		// The first due date is recomputed on every update, so changes to LCRDIAVENC,
		// LCRDATAINICIO or the contract's LOCAVENCER are reflected.
		defineDataPrimeiroVencimento(negociacaoVO);
		NegociacaoBO negociacaoBO = new NegociacaoBO();
		// With timreajuvar on, the end date comes from NegociacaoBO for the whole contract, and
		// the term becomes the installment count from qtLocacao, but only after installments
		// exist. Before that, the end date is cleared. With timreajuvar off, the end date is
		// recalculated from start date and term.
		if (MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timreajuvar")) {			
			 if("S".equals(negociacaoVO.getProperty("LCRGEROUPARCELAS"))) {
				 negociacaoVO.setProperty("LCRDATATERMINO",negociacaoBO.getDtTerminoNegociacao(negociacaoVO.asBigDecimal("LCRCONTRATO")));
				 negociacaoVO.setProperty("LCRPRAZOLOCACAO", qtLocacao(negociacaoVO.asBigDecimal("LCRCONTRATO")));
			 }
			 else {
				 negociacaoVO.setProperty("LCRDATATERMINO", null);
			 }
		}
		else {
			negociacaoVO.setProperty("LCRDATATERMINO", 
					negociacaoBO.calcDtTermino(negociacaoVO.asTimestamp("LCRDATAINICIO"), negociacaoVO.asInt("LCRPRAZOLOCACAO")));
		}
		
		// Several properties were set on the VO above, so the modified-field set is marked to be
		// reavaliated.
		event.getModifingFields().setReavaliate(true);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO negociacaoVO = (DynamicVO) event.getVo();
		alteraEstagioContratoLocacao(negociacaoVO);
	}
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO negociacaoVO = (DynamicVO) event.getVo();

		ModifingFields modFields = event.getModifingFields();
		// The contract stage is only propagated when this update actually changes LCRESTAGIO.
		if(modFields.isModifing("LCRESTAGIO")) {
			alteraEstagioContratoLocacao(negociacaoVO);
		}
	}
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// The VO is rebuilt from the event because the row is gone. The stage lookup then runs on
		// the negotiations that remain, and with none left it falls back to "EF".
		DynamicVO negociacaoVO = PersistenceEventUtils.buildVO(event); 
		alteraEstagioContratoLocacao(negociacaoVO);
	}
	/**
	 * Active only when the parameter timvldsegind is on and the property type's TPIEXIGESEGIND is
	 * "S". It then requires at least one TimUltimoLocacaoSeguroIncendio row for the contract,
	 * otherwise TIM_E01345 is thrown. The first row returned supplies the policy, insured value,
	 * start and end dates and the admin flag copied onto the negotiation.
	 */
	private void validarSeguroIncendio(DynamicVO negociacaoVO) throws Exception {
		if (MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timvldsegind")) {
			DynamicVO tipoImvVO = negociacaoVO.asDymamicVO("TimLocacao").asDymamicVO("TimImovel").asDymamicVO("TimImovelTipo");
			if ("S".equals(tipoImvVO.asString("TPIEXIGESEGIND"))) {
				FinderWrapper finder = new FinderWrapper("TimUltimoLocacaoSeguroIncendio", "this.SGICONTRATOLOC = ? ");
				finder.setFinderArguments(new Object[] { negociacaoVO.asBigDecimal("LCRCONTRATO") });
				Collection<WrapperVO> segIncendioColl = EntityFacadeW.newDWF().findByDynamicFinder(finder);
				if (segIncendioColl.isEmpty()) {
					throw SKError.registry(TSLevel.ERROR, "TIM_E01345", 
							new MGEModelException("N\u00c3\u00a3o \u00c3\u00a9 poss\u00c3\u00advel inserir uma Negocia\u00c3\u00a7\u00c3\u00a3o sem um Seguro Inc\u00c3\u00aandio cadastrado."));
				}
				WrapperVO segIncendioVO = segIncendioColl.iterator().next();
				negociacaoVO.setProperty("LCRAPOLICE", segIncendioVO.asString("SGIAPOLICE"));
				negociacaoVO.setProperty("LCRVALORSEGURO", segIncendioVO.asBigDecimal("SGIVLRSEGURO"));
				negociacaoVO.setProperty("LCRINICIOSEGURO", segIncendioVO.asTimestamp("SGIDTINICIO"));
				negociacaoVO.setProperty("LCRTERMINOSEGURO", segIncendioVO.asTimestamp("SGIDTFIM"));
				negociacaoVO.setProperty("LCRSEGADM", segIncendioVO.asString("SGIFEITOADM"));
			}
		}
	}
	/**
	 * Delegates to AlugueisNegociacaoHelper with the due day, the start date, and an in-advance
	 * flag that is true only when the contract's LOCAVENCER is "S".
	 */
	private void defineDataPrimeiroVencimento(DynamicVO negVO) throws Exception {
		BigDecimal dtVenc = negVO.asBigDecimal("LCRDIAVENC");
		Timestamp dtIni = negVO.asTimestamp("LCRDATAINICIO");
		boolean adiantado = "S".equals(negVO.asDymamicVO("TimLocacao").asString("LOCAVENCER"));
		
		negVO.setProperty("LCRDTPRIVENC", 
				AlugueisNegociacaoHelper.defineDataPrimeiroVencimento(dtVenc, adiantado, dtIni));
	}
	/**
	 * Loads the contract by LCRCONTRATO and overwrites the negotiation stage with the contract
	 * stage. It is used only on insert.
	 */
	private void sugereLocacao(DynamicVO negVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		DynamicVO locVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
				"TimLocacao", negVO.asBigDecimal("LCRCONTRATO"));
		negVO.setProperty("LCRESTAGIO", locVO.asString("LOCESTAGIO"));
	}

	/**
	 * Throws TIM_E00491 when the contract stage is in ESTAGIOS_EXTINTO but the negotiation stage
	 * is not. The message shows contract, counter, the contract stage label and the stage options
	 * EX and ED.
	 */
	private void verificaEstagioLocacao(DynamicVO negociacaoVO) throws Exception {
		EntityFacadeW dwfFacade = EntityFacadeW.newDWF();
		WrapperVO locacaoVO = dwfFacade.findByPK("TimLocacao", negociacaoVO.asBigDecimal("LCRCONTRATO"));
		String locEstagio = locacaoVO.asString("LOCESTAGIO");
		String negEstagio = negociacaoVO.asString("LCRESTAGIO");
		
		if(StringUtilsImob.safeContains(ESTAGIOS_EXTINTO, locEstagio) && 
			!StringUtilsImob.safeContains(ESTAGIOS_EXTINTO, negEstagio)) {
			
			MessageBuilder msg = new MessageBuilder();
			msg.appendMsg("O contrato %s desta negocia\u00c3\u00a7\u00c3\u00a3o %s esta com est\u00c3\u00a1gio de %s, ");
			msg.appendMsg("neste caso s\u00c3\u00b3 \u00c3\u00a9 permitido alterar o est\u00c3\u00a1gio para %s. ");
			
			msg.appendArg(negociacaoVO.getProperty("LCRCONTRATO"));
			msg.appendArg(negociacaoVO.getProperty("LCRCONTADOR"));
			msg.useEntity("TimNegociacao");
			msg.appendFieldOptionLabel("LCRESTAGIO", locEstagio);
			msg.appendFieldOptionList("LCRESTAGIO", new String[] {"EX", "ED"});
			
			throw SKError.registry(TSLevel.ERROR, "TIM_E00491", 
					new MGEModelException(msg.build()));
		}
	}
	
	/**
	 * Reads the stage of the highest-counter negotiation and writes it to the contract, then
	 * persists the contract. No write happens when that stage is "RE" or the contract is "CA".
	 * Example: latest counter 4 is "EX" and the contract is "EF", so the contract becomes "EX".
	 */
	public void alteraEstagioContratoLocacao(DynamicVO negociacaoVO) throws Exception {
		EntityFacadeW dwfFacade = EntityFacadeW.newDWF();
		WrapperVO contratoLocVO = dwfFacade.findEntityByPrimaryKey(
				"TimLocacao", negociacaoVO.asBigDecimal("LCRCONTRATO"));
		String estagioNeg = buscaEstagioUltimaNegociacao(negociacaoVO);
		//se risco ou se cancelado, não atualiza estagio
		if(!"RE".equals(estagioNeg) && !"CA".equals(contratoLocVO.asString("LOCESTAGIO"))) {
		contratoLocVO.setProperty("LOCESTAGIO", estagioNeg);
		contratoLocVO.persist();
		}
	}

	public void validaNegociacao(DynamicVO negociacaoVO)  throws Exception {
		
		// The due day must lie in 1 to 31 inclusive. A value of 0 or 32 raises TIM_E00492.
		if(negociacaoVO.asBigDecimal("LCRDIAVENC").compareTo(BigDecimal.ONE) < 0 ||
				negociacaoVO.asBigDecimal("LCRDIAVENC").compareTo(new BigDecimal(31)) > 0) 
		{
			throw SKError.registry(TSLevel.ERROR, "TIM_E00492", 
					new MGEModelException("O dia do vencimento deve estar entre 1 e 31"));
		}
		
		
		BigDecimal contrato = negociacaoVO.asBigDecimal("LCRCONTRATO");
		BigDecimal contador = negociacaoVO.asBigDecimal("LCRCONTADOR");

		
		// The uniqueness rule applies only while this negotiation's stage is EF or JU. Any other
		// negotiation of the same contract in EF or JU is a conflict.
		if(StringUtilsImob.safeContains("EF-JU", negociacaoVO.asString("LCRESTAGIO"))) 
		{ 
		
			StringBuilder sql = new StringBuilder();
			
			sql.append(" SELECT LCRCONTADOR ");
			sql.append(" FROM TIMLCR ");
			sql.append(" WHERE LCRESTAGIO IN ('EF','JU')  ");
			sql.append(" AND  LCRCONTRATO = :CONTRATO  ");
			sql.append(" AND LCRCONTADOR != :CONTADOR ");
			
			Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("CONTRATO", contrato);
			params.put("CONTADOR", contador);
			
			ResultSetByIndex rset = NativeQuery.execute(sql.toString(), params);
			
			if(rset.getRows().size() > 0) 
			{
				MessageBuilder msg = new MessageBuilder();
				msg.appendMsg("Somente uma negocia\u00c3\u00a7\u00c3\u00a3o com status 'Ativo' \u00c3\u00a9 permitida por contrato. ");
				msg.appendMsg("Negocia\u00c3\u00a7\u00c3\u00a3o %s j\u00c3\u00a1 est\u00c3\u00a1 vinculada e ativa.");
				
				// Only the counter of the first conflicting row is shown, even if several exist.
				msg.appendArg(rset.getFirstValue(0));
				
				throw SKError.registry(TSLevel.ERROR, "TIM_E00493", 
						new MGEModelException(msg.build()));
			}
		}
	}

	/**
	 * Returns the stage of the row with the highest LCRCONTADOR for the contract. Example:
	 * counters 1, 2 and 5 give the stage of 5. With no rows for the contract it returns "EF".
	 */
	public String buscaEstagioUltimaNegociacao(DynamicVO negociacaoVO) throws  Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT LCR.LCRESTAGIO ");
		sql.append(" FROM TIMLCR LCR ");
		sql.append(" WHERE LCR.LCRCONTRATO = ? ");
		sql.append(" AND LCR.LCRCONTADOR = ( ");
		sql.append(" \tSELECT MAX(LCR2.LCRCONTADOR)  ");
		sql.append(" \tFROM TIMLCR LCR2  ");
		sql.append(" \tWHERE LCR2.LCRCONTRATO = LCR.LCRCONTRATO ");
		sql.append(" ) ");
		ResultSetVisitor rset = Query.execute(sql.toString(), negociacaoVO.asBigDecimal("LCRCONTRATO"));
		
		if(rset.getRows().size() > 0) {
			return (String) rset.getFirstValue("LCRESTAGIO");
		} else {
			return "EF";
		}
	}
	
	/**
	 * Counts earlier negotiations of the contract whose stage is "RE", that have at least one
	 * TGFFIN entry with RECDESP = 1, and whose period includes the new start date. BETWEEN is
	 * inclusive, so a start date equal to an earlier end date also conflicts. Example: new counter
	 * 3 and counter 2 qualifies, so the count is 1 and TIM_E01346 is thrown.
	 */
	private void validarConflitoPeriodoVig(Timestamp dtInicio, BigDecimal locContrato, BigDecimal lcrContador) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(1) FROM TIMLCR  ");
		sql.append(" WHERE LCRCONTRATO = ? ");
		sql.append(" AND LCRCONTADOR < ? ");
		sql.append(" AND LCRESTAGIO = 'RE' ");
		sql.append(" AND EXISTS ( ");
		sql.append(" SELECT 1 ");
		sql.append(" FROM TGFFIN ");
		sql.append(" WHERE TIMCONTRATOLOC = LCRCONTRATO ");
		sql.append(" AND TIMNEGOCIACAO = LCRCONTADOR ");
		sql.append("\t AND RECDESP = 1 ");
		sql.append(") AND ( ? BETWEEN LCRDATAINICIO AND LCRDATATERMINO ) ");

		BigDecimal temConflitoPeriodoVig = Query.findBigDecimal(sql.toString(), 
				new Object[] {locContrato, lcrContador, dtInicio});
		if (temConflitoPeriodoVig.compareTo(BigDecimal.ZERO) > 0) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01346", 
					new MGEModelException("N\u00c3\u00a3o \u00c3\u00a9 permitido inserir nova negocia\u00c3\u00a7\u00c3\u00a3o, cujo a data de vig\u00c3\u00aancia conflite com negocia\u00c3\u00a7\u00c3\u00b5es anteriores ou que tenham parcelas em aberto."));
		}
	}

	/**
	 * Each guarantee code needs its own evidence. FI, IM, PO, SE and TC each require their child
	 * collection to be non-empty. SF and OU require a non-blank LOCGARJUSTIFICATIVA, where null
	 * counts as empty. Any other code, or a null code, passes.
	 */
	private void validaContratoLocacao(DynamicVO locacaoVO) throws Exception {
		// Validar Garantia do Contrato de Locação
		String tipoGarantia = locacaoVO.asString("LOCGARANTIA");
		if ("FI".equals(tipoGarantia)) {
			if (locacaoVO.asCollection("TimLocacaoFiador").isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01353", 
						new MGEModelException("Contrato de loca\u00c3\u00a7\u00c3\u00a3o com garantia do tipo 'Fiadores' deve possuir pelo menos um Fiador cadastrado, na Aba 'Garantia - Fiadores'."));
			}
		} else if ("IM".equals(tipoGarantia)) {
			if (locacaoVO.asCollection("TimLocacaoImovelCaucao").isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01352", 
						new MGEModelException("Contrato de loca\u00c3\u00a7\u00c3\u00a3o com garantia do tipo 'Im\u00c3\u00b3vel' Cau\u00c3\u00a7\u00c3\u00a3o deve possuir pelo menos um Im\u00c3\u00b3vel cadastrado, na Aba 'Garantia - Im\u00c3\u00b3vel Cau\u00c3\u00a7\u00c3\u00a3o'."));
			}
		} else if ("PO".equals(tipoGarantia)) {
			if (locacaoVO.asCollection("TimLocacaoGarantiaCaucao").isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01351", 
						new MGEModelException("Contrato de loca\u00c3\u00a7\u00c3\u00a3o com garantia do tipo 'Poupan\u00c3\u00a7a' deve possuir pelo menos uma Poupan\u00c3\u00a7a cadastrada, na Aba 'Garantia - Poupan\u00c3\u00a7a'."));
			}
		} else if ("SE".equals(tipoGarantia)) {
			if (locacaoVO.asCollection("TimLocacaoGarantiaSeguro").isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01350", 
						new MGEModelException("Contrato de loca\u00c3\u00a7\u00c3\u00a3o com garantia do tipo 'Seguro' deve possuir pelo menos um Seguro cadastrado, na Aba 'Garantia - Seguro'."));
			}
		} else if ("TC".equals(tipoGarantia)) {
			if (locacaoVO.asCollection("TimLocacaoGarantiaTituloCap").isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01349", 
						new MGEModelException("Contrato de loca\u00c3\u00a7\u00c3\u00a3o com garantia do tipo 'T\u00c3\u00adtulo de captaliza\u00c3\u00a7\u00c3\u00a3o' deve possuir pelo menos um T\u00c3\u00adtulo de captaliza\u00c3\u00a7\u00c3\u00a3o cadastrado, na Aba 'Garantia - T\u00c3\u00adtulo de captaliza\u00c3\u00a7\u00c3\u00a3o'."));
			}			
		} else if ("SF".equals(tipoGarantia)) {
			if (StringUtils.getNullAsEmpty(locacaoVO.asString("LOCGARJUSTIFICATIVA")).trim().isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01348", 
						new MGEModelException("Contrato de loca\u00c3\u00a7\u00c3\u00a3o com garantia do tipo 'Sem fian\u00c3\u00a7a' deve possuir o campo 'Lembrete de Problema' preenchido."));
			}			
		} else if ("OU".equals(tipoGarantia)) {
			if (StringUtils.getNullAsEmpty(locacaoVO.asString("LOCGARJUSTIFICATIVA")).trim().isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01347", 
						new MGEModelException("Contrato de loca\u00c3\u00a7\u00c3\u00a3o com garantia do tipo 'Outros' deve possuir o campo 'Lembrete de Problema' preenchido."));
			}			
		}
	}
	
	/**
	 * Counts installments in TGFFIN for the contract with origin 'AL', not marked as renegotiated
	 * (null counts as 'N'), installment number below 900 and SERIENOTA filled. Only rows of the
	 * highest negotiation number meeting the same origin, renegotiation and number filters are
	 * counted. The contract code is bound to both placeholders, and beforeUpdate stores the result
	 * as LCRPRAZOLOCACAO.
	 */
	public BigDecimal qtLocacao(BigDecimal locCodigo) throws Exception {

		StringBuilder sqlMesesLocacao = new StringBuilder();
		
		sqlMesesLocacao.append(" SELECT  ");
		sqlMesesLocacao.append(" COUNT(F.TIMPARCELA) ");
		sqlMesesLocacao.append(" FROM TGFFIN F ");
		sqlMesesLocacao.append(" WHERE F.TIMORIGEM = 'AL' ");
		sqlMesesLocacao.append(" AND nullValue(F.TIMORIGRENEG,'N') = 'N' ");
		sqlMesesLocacao.append(" AND F.TIMCONTRATOLOC = ? ");
		sqlMesesLocacao.append(" AND F.TIMPARCELA < 900  ");
		sqlMesesLocacao.append(" AND SERIENOTA IS NOT NULL ");
		sqlMesesLocacao.append(" AND F.TIMNEGOCIACAO = (SELECT  ");
		sqlMesesLocacao.append(" MAX(TIMNEGOCIACAO) ");
		sqlMesesLocacao.append(" FROM TGFFIN F ");
		sqlMesesLocacao.append(" WHERE F.TIMORIGEM = 'AL' ");
		sqlMesesLocacao.append(" AND nullValue(F.TIMORIGRENEG,'N') = 'N' ");
		sqlMesesLocacao.append(" AND F.TIMCONTRATOLOC = ? ");
		sqlMesesLocacao.append(" AND F.TIMPARCELA < 900 ) ");
		
		return Query.findBigDecimal(sqlMesesLocacao.toString(), 
				new Object[] {locCodigo, locCodigo});
	}
	
}
