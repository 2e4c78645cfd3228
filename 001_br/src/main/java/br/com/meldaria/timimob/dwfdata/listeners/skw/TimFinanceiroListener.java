/*
 * Applies rules for financial titles as they are inserted, updated and deleted, keyed mainly on
 * the origin code in TIMORIGEM (rental, lot-sale, linked-expense and payable origins). Insertion
 * sets up admin-fee generation and creates condominium installments; updates validate reversals,
 * settlements and due-date changes, then unblock lot installments, warn the client about reprinted
 * bank slips and advance contract stages; deletion blocks protected rental titles and cascades
 * removal of dependent rows. Every hook first reads a shared renegotiation flag from JapeSession
 * and does nothing while it is set. Errors are raised as MGEModelException registered through
 * SKError, which aborts the persistence operation.
 */
package br.com.meldaria.timimob.dwfdata.listeners.skw;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.timimob.model.aluguel.CondominioHelper;
import br.com.meldaria.timimob.model.aluguel.DespesaVinculadaHelper;
import br.com.meldaria.timimob.model.utils.FinanceiroUtil;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.data.LocacaoTimeUtils;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Command;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetByIndex;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Only the insert, update and delete hooks overridden below react; each one reads the record being
 * persisted from event.getVo() as a DynamicVO.
 */
public class TimFinanceiroListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// A missing property defaults to FALSE, so the rules run normally unless a renegotiation
		// process has explicitly set the flag in the session.
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.FALSE)) {
			return;
		}
		
		DynamicVO vo = (DynamicVO) event.getVo();
		// safeContains checks whether the origin appears in the quoted list, so "AL" matches while
		// a lot origin such as "PD" does not; a rental contract must also be linked before fee
		// generation is configured.
		if (StringUtilsImob.safeContains("'AL','AV','FC'", vo.asString("TIMORIGEM")) && vo.getProperty("TIMCONTRATOLOC") != null) {
			FinanceiroUtil.configurarGeracaoTxAdm(vo);
		}
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.FALSE)) {
			return;
		}
		
		DynamicVO vo = (DynamicVO) event.getVo();
		CondominioHelper condominioHelper = new CondominioHelper();
		// Runs after the insert, so the helper works with the record as already stored.
		condominioHelper.gerarParcelaFPP(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.FALSE)) {
			return;
		}
		
		DynamicVO vo = (DynamicVO) event.getVo();
		// The reversal check comes first, so a blocked reversal throws before the condominium
		// helper or the linked-expense validation changes anything.
		validarEstorno(vo);
		CondominioHelper condominioHelper = new CondominioHelper();
		condominioHelper.alteraFPPercentual(vo);
	    
		if ("DV".equals(vo.asString("TIMORIGEM"))) {
			DespesaVinculadaHelper despHelper = new DespesaVinculadaHelper();
			// The modified-field set is passed along so the helper can tell which columns the
			// update touches.
			despHelper.validarFinanceiroDespesa(vo, event.getModifingFields());
		}
		
		validarBaixaEstorno(vo);
				
	    ModifingFields modFields = event.getModifingFields();
		// The transfer date is recalculated only when the due date itself is part of this update.
		if (modFields.isModifing("DTVENC")) {
			definirDataRepasse(vo);
		}
		
		// Set last, after definirDataRepasse may have written TIMDTREPASSE on the same vo.
		event.getModifingFields().setReavaliate(true);
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.FALSE)) {
			return;
		}
		
		DynamicVO vo = (DynamicVO) event.getVo();
	    ModifingFields modFields = event.getModifingFields();
				
		// The order matters: validarTxComissoes can throw, and if it does, no installments are
		// unblocked and no client warning is queued.
		validarTxComissoes(vo, modFields);
		liberarParcelas(event);
		notificarTituloJaImpresso(event);

		if ("DV".equals(vo.asString("TIMORIGEM"))) {
			DespesaVinculadaHelper despHelper = new DespesaVinculadaHelper();
			despHelper.atualizarDetalhamentosDespesa(vo, event.getModifingFields());
		}

		alterarEstagioaAposEstorno(vo);
	}
	
	/**
	 * After an update of an open lot-sale title (DHBAIXA still null), moves the linked sale
	 * contract from stage QI to CO; other stages are left unchanged.
	 */
	private void alterarEstagioaAposEstorno(DynamicVO vo) throws Exception {
		if (StringUtilsImob.safeContains("PC-PD-AR-EN-FI-PI-AC", vo.asString("TIMORIGEM"))) {
			if(vo.getProperty("DHBAIXA") == null) {
				EntityFacadeW dwf = EntityFacadeW.newDWF();
				BigDecimal ltvCodigo = vo.asBigDecimal("TIMCONTRATOLTV");
				WrapperVO contratoVO = dwf.findEntityByPrimaryKey("TimContratoVendaLote", ltvCodigo);
				if("QI".equals(contratoVO.asString("LTVESTAGIO"))) {
					contratoVO.setProperty("LTVESTAGIO", "CO");
					// persist is reached only when the stage actually changes, so contracts in
					// other stages are not rewritten.
					contratoVO.persist();
				}
			}
		}
    }

    @Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.renegociando", Boolean.FALSE)) {
			return;
		}
		
		EntityFacadeW dwf = EntityFacadeW.newDWF();
	    DynamicVO vo = (DynamicVO) event.getVo();
		// The flag is stored as a string; when it is absent the default "false" parses to false,
		// so only edits made from the financial screen count as manual.
		boolean origemTelaFinanceiro = Boolean.parseBoolean((String) JapeSession.getProperty("mov.financeiro.edicao", "false"));
		// Rental titles deleted manually from that screen are rejected before any dependent row is
		// removed.
		if (origemTelaFinanceiro & "AL".equals(vo.asString("TIMORIGEM"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01047", new MGEModelException("Não é permitido excluir parcela do tipo Aluguel manualmente.\nReveja os processos que permitem a exclusão desta parcela."));
		}
		// Runs before every removal below, so a settled rental title, or one whose transfer has
		// been generated, aborts the delete with nothing cascaded.
		validarRemoverRepasseGerado(vo);
		
		if ("AL".equals(vo.asString("TIMORIGEM"))) {
			// Deleting a rental title also removes the PP titles whose TIMNUFINORIG points back to
			// its NUFIN.
			dwf.removeByCriteria("Financeiro", "this.TIMNUFINORIG = ? AND TIMORIGEM = ? ", new Object[]{vo.asBigDecimal("NUFIN"), "PP"});
		}
		
		if ( StringUtilsImob.safeContains("PC-PD-AR-EN-FI-PI-AC", vo.asString("TIMORIGEM")) ) {
			FinderWrapper finder = new FinderWrapper("TimDetalhamentoLoteamento", " this.LDTPARCELA = ? ", vo.getProperty("NUFIN"));
			// Rows whose LDTRECEBEDE differs from the compared character, with null treated as
			// different through NVL, sort first (key 0); matching rows are removed last (key 1).
			finder.setOrderBy(" CASE WHEN NVL(LDTRECEBEDE,CHR(89)) != CHR(73) THEN 0 ELSE 1 END ASC ");
			// The previous bypass value is saved and restored in finally, so an outer caller's
			// setting survives even when the removal throws.
			boolean oldValue = JapeSession.getPropertyAsBoolean("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners",false);
			try {
				JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners",true);
				dwf.removeByCriteria(finder);
			} finally {
				JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners",oldValue);
			}
		}
		
		// While an accumulation is being cancelled, the linked-expense check is skipped and the
		// title can go regardless of its expense details.
		if(!JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.cancelandoacumulo",false)) {
			if (StringUtilsImob.safeContains("'AL','AV','FC'", vo.asString("TIMORIGEM"))) {
				Collection<WrapperVO> detaColl = dwf.findByFinder("TimDetalhamento", "DTLPARCELA=? AND DTLFINDESP IS NOT NULL", vo.getProperty("NUFIN"));
				// A single detail row with DTLFINDESP set is enough to block deletion, and the
				// message includes this NUFIN.
				if (detaColl.size() > 0) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01048", new MGEModelException(String.format("Não é permitido excluir esta parcela %s sem antes cancelar os detalhamentos de despesa vinculados a ela.", vo.getProperty("NUFIN"))));
				}
			}
		}
	}
	
	/**
	 * Rejects grouped or partial settlements and reversals with recomposition when they arrive
	 * from any resource other than the lot installments screen, with different messages for rental
	 * and lot origins.
	 */
	private void validarBaixaEstorno(DynamicVO vo) throws Exception {
		if (StringUtilsImob.safeContains("'AL','AV','FC''PD','EN','FI','AR','PI','PC','FP','FB','AC'", vo.asString("TIMORIGEM"))) {
			ServiceContext ctx = ServiceContext.getCurrent();
			// Without a current service context or resource id there is no request body to
			// inspect, so nothing is checked.
			if (ctx == null || ctx.getResourceId() == null) return;
			
			// The resource id comparison ignores case; requests from the lot installments screen
			// skip every check in this method.
			Boolean isTimBaixaSP = "br.com.meldaria.tim.mov.parcelasloteamento".equalsIgnoreCase(ctx.getResourceId());
			if (!isTimBaixaSP) {
				// A dadosBaixa child in the request body marks the request as a settlement;
				// otherwise the param element is examined as a possible reversal.
				Boolean ehBaixa = ctx.getRequestBody().getChild("dadosBaixa") == null ? false : true;
				if (ehBaixa) {
					Element dadosBaixa = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosBaixa");
					Boolean ehAgrupada = dadosBaixa.getChild("baixaAgrupada") == null ? false : true;
					Boolean ehParcial = dadosBaixa.getChild("dadosPendencia") == null ? false : true;
					
					// Grouped is tested before partial, so a request carrying both baixaAgrupada
					// and dadosPendencia reports the grouped-settlement error.
					if (ehAgrupada) {
						if (StringUtilsImob.safeContains("'AL','AV','FC'", vo.asString("TIMORIGEM"))) {
							throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01052", new MGEModelException("Não é possível fazer baixa agrupada de parcelas de locação."));
						} else {
							throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01051", new MGEModelException("Só é possível fazer baixa agrupada na tela 'Parcelas de Loteamento'."));
						}
					} else if (ehParcial) {
						if (StringUtilsImob.safeContains("'AL','AV','FC'", vo.asString("TIMORIGEM"))) {
							throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01054", new MGEModelException("Não é possível fazer baixa parcial de parcelas de locação."));
						} else {
							throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01053", new MGEModelException("Só é possível fazer baixa parcial na tela 'Parcelas de Loteamento'."));
						}
					}					
				} else {
					Element parameters = ctx.getRequestBody().getChild("param");
					if (parameters != null) {
						Boolean ehRecomposicao = XMLUtils.getAttributeAsBoolean(parameters, "recompoe");
						if (ehRecomposicao) {
							// Lot origins are tested before rental ones, so each family gets its
							// own recomposition message.
							if (StringUtilsImob.safeContains("'PD','EN','FI','AR','PI','PC','FP','FB','AC'", vo.asString("TIMORIGEM"))) {
								throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01050", new MGEModelException("Só é possível fazer estorno com recomposição na tela 'Parcelas de Loteamento'."));
							} else if (StringUtilsImob.safeContains("'AL','AV','FC'", vo.asString("TIMORIGEM"))) {
								throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01049", new MGEModelException("Não é possível fazer estorno de parcelas de locação com recomposição nesta tela."));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Applies only to rental, standalone and closing titles: a settled title can never be removed,
	 * and one with a full or partial transfer date can be removed only while an accumulation is
	 * being cancelled.
	 */
	private void validarRemoverRepasseGerado(DynamicVO vo) throws Exception {
		if (StringUtilsImob.safeContains("'AL','AV','FC'", vo.asString("TIMORIGEM"))) {
			
			if (vo.getProperty("DHBAIXA") != null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01055", new MGEModelException("Não é permitido remover parcela de aluguel, avulsa ou fechamento baixada."));
			}
			
			boolean cancelandoAcumulo = JapeSession.getPropertyAsBoolean("br.com.meldaria.timimob.model.aluguel.acumulo.cancelandoacumulo", false);
			if (!cancelandoAcumulo && (vo.getProperty("TIMDHGERREPASSE") != null || vo.getProperty("TIMDHGERREPPARCIAL") != null)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01056", new MGEModelException("Não é permitido remover parcela de aluguel, avulsa ou fechamento com repasse gerado."));
			}
		}
	}

	/**
	 * Runs only when DHBAIXA is part of the update and the lot sale fee parameter is enabled.
	 */
	private void validarTxComissoes(DynamicVO vo, ModifingFields modFields) throws Exception {
		if (modFields.isModifing("DHBAIXA") && MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timtaxavendaltv")) {
		    BigDecimal recDespNew = vo.asBigDecimal("RECDESP");
			BigDecimal contratoLtv = vo.asBigDecimal("TIMCONTRATOLTV");
		    Timestamp dhBaixaOld = (Timestamp) modFields.getOldValue("DHBAIXA"), dhBaixaNew = (Timestamp) modFields.getNewValue("DHBAIXA");
		    String timOrigem = vo.asString("TIMORIGEM");	    	
			
			// Continues only for a payable title (RECDESP -1) being settled now (old DHBAIXA null,
			// new not null) with origin RL or DC and a linked lot contract; a receivable title
			// with RECDESP 1, for example, returns here.
			if (recDespNew.compareTo(BigDecimal.ONE.negate()) != 0 ||
				dhBaixaOld != null || 
				dhBaixaNew == null || 
				!StringUtilsImob.safeContains("RL-DC", timOrigem) || 
				contratoLtv == null) {
				return;
			}
			
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			// Collects the contract's receivable entry titles of origin EN or PD, which gate
			// payment of both lot registration and commission.
			FinderWrapper finderEntradasColl = new FinderWrapper("Financeiro", "RECDESP = 1 AND TIMCONTRATOLTV = ? AND TIMORIGEM IN ('EN','PD')", contratoLtv);
			Collection<WrapperVO> entradasColl = dwf.findByFinder(finderEntradasColl);
			
			// Consultando permissão do usuário para baixar título de lote em aberto
			final BigDecimal CODUSU_LOGADO = ( (AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
			WrapperVO usuVO = dwf.findEntityByPrimaryKey("Usuario", CODUSU_LOGADO);
			// Users with TIMBAIXTITRECABE set may settle the title even though the entry titles
			// are still open.
			boolean baixTitRecAberta = usuVO.asBoolean("TIMBAIXTITRECABE");

			// Verifica pagamento das entradas para validar o pagamento do Registro de Lote
			if ("RL".equals(timOrigem)) {
				// Lot registration needs every entry settled: one open entry throws unless the
				// user flag is set, and an empty collection lets the payment through.
				for (DynamicVO entradaVO : entradasColl) {
					if (entradaVO.asTimestamp("DHBAIXA") == null && !baixTitRecAberta) {
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01058", new MGEModelException("Só é permitido pagar registro de lote após pagamento de todas as entradas de venda de lote."));
					}
				}
			// Verifica pagamento da entrada para validar o pagamento da Comissão
			} else if ("DC".equals(timOrigem)) {
				// Commission needs at least one settled entry; with entries open, open, settled it
				// is allowed, while an empty collection counts as unpaid and throws unless the
				// user flag is set.
				boolean pgtoParcelaEntrada = false;
				for (DynamicVO entradaVO : entradasColl) {
					if (entradaVO.asTimestamp("DHBAIXA") != null) {
						pgtoParcelaEntrada = true;
						break;
					}
				}
				if (!pgtoParcelaEntrada && !baixTitRecAberta) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01057", new MGEModelException("Só é permitido pagar comissão após pagamento de uma ou mais parcelas de entrada."));
				} else {
					return;
				}
			}
		}
	}

	private void notificarTituloJaImpresso(PersistenceEvent event) throws Exception {
		// The warning feature is off unless the timnottijal parameter is enabled.
		if (!MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timnottijal")) return; 

		// Wraps the vo and the modified-field set so that old and new values of each column can be
		// read with typed getters.
		ModifingFieldsTrigger modFields = ModifingFieldsTrigger.forUpdate((DynamicVO) event.getVo(), event.getModifingFields());
		// @formatter:off
		BigDecimal recDespOld = modFields.getOldValueAsBigDecimal("RECDESP");
		BigDecimal recDespNew = modFields.getNewValueAsBigDecimal("RECDESP");
		Timestamp dhBaixaOld = modFields.getOldValueAsTimestamp("DHBAIXA");
		Timestamp dhBaixaNew = modFields.getNewValueAsTimestamp("DHBAIXA");
		String nossoNumOld = modFields.getOldValueAsString("NOSSONUM");
		String nossoNumNew = modFields.getNewValueAsString("NOSSONUM");
		BigDecimal numRemessaOld = modFields.getOldValueAsBigDecimal("NUMREMESSA");
		BigDecimal numRemessaNew = modFields.getNewValueAsBigDecimal("NUMREMESSA");
		String provisaoOld = modFields.getOldValueAsString("PROVISAO");
		String provisaoNew = modFields.getNewValueAsString("PROVISAO");
		// O título não pode estar baixado nem ser provisão (provisao != 'S') para ser notificado
		if (BigDecimal.ONE.compareTo(recDespOld) == 0 &&
			BigDecimal.ONE.compareTo(recDespNew) == 0 &&
			dhBaixaOld == null &&
			dhBaixaNew == null &&
			StringUtils.getNullAsEmpty(nossoNumOld).trim().length() > 0 &&
			StringUtils.getNullAsEmpty(nossoNumNew).trim().length() > 0 &&
			numRemessaOld != null && numRemessaNew != null && numRemessaOld.compareTo(numRemessaNew) == 0 && 
			!"S".equals(provisaoOld) && !"S".equals(provisaoNew) &&
			// Usuário alterou algum valor que altere a composição do boleto
			modFields.isModifingAny("VLRDESDOB,DTVENC")) {
        //@formatter:on
			String clientId = "AlugueisRepasses.avisarTituloJaImpresso";
			// Reached only for a receivable that is unsettled, not a provision, has a nonblank
			// NOSSONUM and the same NUMREMESSA before and after, and whose VLRDESDOB or DTVENC is
			// changing; for example, moving the due date of a slip already sent in remittance 5
			// queues the warning.
			ServiceContext ctx = ServiceContext.getCurrent();
			// hasClientEvent ensures the warning is added only once per request, even when several
			// titles in the same request meet the condition.
			if (ctx != null && !ctx.hasClientEvent(clientId)) {
				ctx.addClientEvent(clientId, new Element("avisarTituloJaImpresso"));
			}
		}
	}
	
    /**
	 * Só se permite o estorno de uma parcela de aluguel, avulsa ou fechamento caso
	 * não existam repasses gerados a partir dela.
	 */
	private void validarEstorno(DynamicVO finOrigVO) throws Exception, PersistenceException {
		// Defaults to false when no reversal is in progress, and the check applies only to rental,
		// standalone and closing origins.
		boolean ehEstorno =  (Boolean) JapeSession.getProperty("mov.financeiro.estornando", false);
		if (ehEstorno && StringUtilsImob.safeContains("'AL','AV','FC'", finOrigVO.asString("TIMORIGEM"))) {
			// Counts transfer titles that reference this NUFIN through TIMNUFINORIG and are
			// related through TIMREL to an accumulation, limited to those negotiated on or after
			// the accumulation's effective date.
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT COUNT(1) QTD ");
			sql.append(" FROM TGFFIN I, TIMACL A, TIMREL R ");
			sql.append(" WHERE I.NUFIN = R.RELNUFIN ");
			sql.append(" AND A.ACLCODIGO = R.RELACUMULO ");
			sql.append(" AND I.DTNEG >= A.ACLDTEFETIVA ");
			sql.append(" AND TIMNUFINORIG = :NUFIN ");
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("NUFIN",finOrigVO.getProperty("NUFIN"));
			
			ResultSetByIndex rset = NativeQuery.execute(sql.toString(), params);
			// Any count above zero blocks the reversal; a count of 0 lets it proceed.
			if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue(0)) < 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01059", new MGEModelException("Não foi possível estornar a parcela("+finOrigVO.asBigDecimal("NUFIN")+") pois existem repasses gerados. Ao cancelar seus repassses será possível estorna-la."));
		    }
		}
	}

	
	/**
	 * Libera as parcelas bloqueadas do contrato de venda de lote quando
	 * a última parcela PD/PC em aberto é baixada.
	 * 
	 * Chamado feito a partir do evento afterUpdate().
	 */
	private void liberarParcelas(PersistenceEvent event) throws Exception {
		// Só vai liberar se baixou a última parcela da entrada...
	    DynamicVO finNewVO = (DynamicVO) event.getVo();
	    ModifingFields modFields = event.getModifingFields();
	    // The old settlement timestamp comes from the modified-field set and the new one from the
	    // vo, so the test below detects a title going from open to settled in this update.
	    Timestamp dhBaixaOld = (Timestamp) modFields.getOldValue("DHBAIXA"), dhBaixaNew = finNewVO.asTimestamp("DHBAIXA");
	    BigDecimal nuFin = finNewVO.asBigDecimal("NUFIN");
        
        // Besides the settlement transition, the title must belong to a lot contract and have an
        // origin found within "PC-PD".
        if(	dhBaixaOld == null && 
        	dhBaixaNew != null && 
        	finNewVO.containsProperty("TIMCONTRATOLTV") && 
        	finNewVO.asBigDecimal("TIMCONTRATOLTV") != null && 
        	"PC-PD".contains(StringUtils.getNullAsEmpty(finNewVO.asString("TIMORIGEM")))
        	) {

        	// Conta as demais parcelas PD/PC ainda em aberto:
        	StringBuilder sql = new StringBuilder();
    		// Counts the contract's other open PC/PD receivables; the current NUFIN is excluded,
    		// so the title being settled is never counted, whatever its stored state.
    		sql.append(" SELECT COUNT(*) QTD ");
    		sql.append(" FROM TGFFIN ");
    		sql.append(" WHERE RECDESP = 1 ");
    		sql.append(" AND TIMCONTRATOLTV = ? ");
    		sql.append(" AND TIMORIGEM IN ('PD','PC') ");
    		sql.append(" AND DHBAIXA IS NULL");
    		sql.append(" AND NUFIN != ? ");
    		EntityFacadeW dwf = EntityFacadeW.newDWF();
    		ResultSetVisitor rset = new ResultSetVisitor();
    		Query query = new Query(dwf.getDWF(), sql.toString(), new Object[]{finNewVO.asBigDecimal("TIMCONTRATOLTV"), nuFin}, rset);
    		query.execute();
    		// A count of zero means this was the last open one: with three PD titles, two already
    		// settled and this one being settled, QTD is 0 and the blocked titles are released.
    		if(BigDecimal.ZERO.compareTo((BigDecimal)rset.getList("QTD").get(0))==0){
    			// Já pagou a última... Agora irá liberar as bloqueadas...
    			BigDecimal ltvCodigo = finNewVO.asBigDecimal("TIMCONTRATOLTV");
    			WrapperVO contratoVO = dwf.findEntityByPrimaryKey("TimContratoVendaLote", ltvCodigo);
    			// The next readjustment date is read once before the updates and used only by the
    			// interest-installment release below.
    			Timestamp dtProxReajusteInic = contratoVO.asTimestamp("LTVPROXREAJUSTE");

    			// setLength(0) clears the builder so the same StringBuilder can be reused for each
    			// statement.
    			sql.setLength(0);
    			sql.append(" UPDATE TGFFIN  ");
    			sql.append(" SET TIMBLOQUEADA = 'N'  ");
    			sql.append(" WHERE RECDESP = 1  ");
    			sql.append(" AND TIMCONTRATOLTV = ?  ");
    			sql.append(" AND TIMBLOQUEADA = 'S'  ");
    			sql.append(" AND TIMORIGEM IN ('EN','AR') ");
    			sql.append(" AND DHBAIXA IS NULL  ");
    			sql.append(" AND NUFIN != ?  ");
    			// Blocked, open EN and AR receivables of the contract are released whatever their
    			// due date.
    			Command.execute(dwf.getDWF(), sql.toString(), new Object[]{ltvCodigo, nuFin});

    			sql.setLength(0);
    			sql.append(" UPDATE TGFFIN  ");
    			sql.append(" SET TIMBLOQUEADA = 'N'  ");
    			sql.append(" WHERE RECDESP = 1  ");
    			sql.append(" AND TIMCONTRATOLTV = ?  ");
    			sql.append(" AND TIMBLOQUEADA = 'S'  ");
    			// só libera as parcelas de juros com vencimento inicial anterior ao próximo reajuste do contrato
    			sql.append(" AND DTVENCINIC < TIMTRUNCDAY(?)  ");
    			sql.append(" AND TIMORIGEM IN('FI','PI') ");
    			sql.append(" AND DHBAIXA IS NULL  ");
    			sql.append(" AND NUFIN != ?  ");
    			// FI and PI installments are released only when DTVENCINIC falls strictly before
    			// TIMTRUNCDAY of the readjustment date, so one due on the readjustment day itself
    			// stays blocked.
    			Command.execute(dwf.getDWF(), sql.toString(), new Object[]{ltvCodigo, dtProxReajusteInic, nuFin});
    		}
        }
	}
	
	/**
	 * Recomputes TIMDTREPASSE for an open rental title with no transfer generated, only when a
	 * transfer date is already filled in and the rental contract is guaranteed (LOCGARANTIDO).
	 */
	private void definirDataRepasse(DynamicVO vo) throws Exception {
		if ("AL".equals(vo.asString("TIMORIGEM"))) {
			boolean baixada = vo.getProperty("DHBAIXA") != null;
			boolean repasseGerado = vo.getProperty("TIMDHGERREPASSE") != null || vo.getProperty("TIMDHGERREPPARCIAL") != null || vo.getProperty("TIMDTREPPARCIAL") != null;
			// This only tests that TIMDTREPASSE has a value, not that it changed in this update.
			boolean dtReplAlterada = vo.getProperty("TIMDTREPASSE") != null;
			
			if (!baixada && !repasseGerado && dtReplAlterada) {
				EntityFacadeW dwf = EntityFacadeW.newDWF();
				WrapperVO contratoVO = dwf.findEntityByPrimaryKey("TimLocacao", vo.asBigDecimal("TIMCONTRATOLOC"));
				if (contratoVO.asBoolean("LOCGARANTIDO")) {
					WrapperVO contratoAdmVO = dwf.findEntityByPrimaryKey("TimContratoAdm", contratoVO.asBigDecimal("LOCCONTRATOADM"));
					// ADMDIASUTEIS on the administration contract chooses how LOCDIAS is counted
					// from DTVENC: CO adds commercial days, UT adds business days using the
					// partner's holidays, and any other value adds calendar days.
					String tipoDias = contratoAdmVO.asString("ADMDIASUTEIS");
					BigDecimal numDiasRepasse = contratoVO.asBigDecimal("LOCDIAS");
					if ("CO".equals(tipoDias)) {
						vo.setProperty("TIMDTREPASSE", LocacaoTimeUtils.somarDiaComercial(vo.asTimestamp("DTVENC"),numDiasRepasse.intValue()));
					} else if ("UT".equals(tipoDias)) {
						vo.setProperty("TIMDTREPASSE", FeriadoUtil.somaDiasUteis(vo.asTimestamp("DTVENC"),numDiasRepasse,vo.asBigDecimal("CODPARC")));
					} else {
						// Fallback for unrecognized day types; with LOCDIAS 5 the transfer date
						// becomes exactly five calendar days after DTVENC.
						vo.setProperty("TIMDTREPASSE", TimTimeUtils.addDays(vo.asTimestamp("DTVENC"),numDiasRepasse.intValue()));
					}
				}
			}
		}
	}
}
