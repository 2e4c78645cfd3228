/*
 * Applies and reverses a balance renegotiation of a lot-sale contract. The constructor loads the
 * renegotiation row and its contract once, and both public methods change and persist those same
 * two objects in place. renegociar checks preconditions, then gathers the contract's open
 * receivables and builds replacement instalments: entry, refund, bank closing, intermediate and
 * monthly financing with balloons folded in. It hands both sets to the financial renegotiation
 * helper and then updates the contract's readjustment, table and interest fields. cancelar refuses
 * when an instalment is settled or the row is not the latest CP one; otherwise it either restores
 * the replaced instalments itself or undoes the financial renegotiation by its stored number, then
 * restores the saved contract fields. Each session flag set around a write is reset in a finally
 * block.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.renegociacao;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.CompensacaoFinanceiraHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.DadosCompensacao;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.timimob.model.utils.FinanceiroUtil;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.PropertyAcessorMap;
import br.com.meldaria.timimob.model.utils.SorterUtil;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timloteamento.model.bo.ContratoLoteBO;
import br.com.meldaria.timloteamento.model.bo.RenegociacaoBO;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.DefineTipoTabela;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.IDefineTipoTabela;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.TipoTabela;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.VendaLoteHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo.ManagerParcelaBO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenegociacaoSaldoHelper
{
	/**
	 * Shared facade for finders, entity creation and removal, and the JDBC wrapper used by the
	 * undo path.
	 */
	private EntityFacadeW dwf = EntityFacadeW.newDWF();

	/**
	 * Renegotiation row; effectivation stores LVRNURENEG, LVRFINBANCODEVOLVER, LVROLDPROXREAJUSTE
	 * and LVRNUACERTO on it, and cancelar reads them back.
	 */
	private WrapperVO renegVO;
	private WrapperVO contratoVO;
	/**
	 * Built for this renegotiation code; used only by cancelar, to restore original instalments
	 * when no financial renegotiation number was recorded.
	 */
	private ManagerParcelaBO managerParcBO;

	/**
	 * Entry/sinal instalments supplied by the caller, each map holding a BigDecimal VLRDESDOB and
	 * a Timestamp DTVENC; required only when LVRVLPAGORENEGOC is positive.
	 */
	private List<Map<String, Object>> parcelasEntrada;

	/**
	 * Both lookups run eagerly, so the renegotiation and contract state are fixed at construction;
	 * a helper kept across calls works on these loaded objects.
	 */
	public RenegociacaoSaldoHelper(BigDecimal contrato, BigDecimal reneg) throws Exception
	{
		// The renegotiation key is passed as (renegotiation code, contract code), in that order.
		renegVO = dwf.findEntityByPrimaryKey("TimRenegociacao", new Object[]{reneg, contrato});
		contratoVO = dwf.findEntityByPrimaryKey("TimContratoVendaLote", contrato);
		managerParcBO = new ManagerParcelaBO(reneg);
	}

	public void setParcelasEntrada(List<Map<String, Object>> parcelas)
	{
		// The reference is kept, not copied; renegociar sorts this list by DTVENC and then treats
		// index 0 as the earliest due date.
		this.parcelasEntrada = parcelas;
	}

	/**
	 * Efetiva uma renegociação de saldo de um contrato
	 */
	public void renegociar() throws Exception
	{
		// All checks run before efetivarReneg, so a contract with open PD/PC instalments, missing
		// required fields or a newer renegotiation fails before any instalment is touched.
		validarComissoes();

		RenegociacaoBO renegBO = new RenegociacaoBO(renegVO);
		renegBO.validarCamposObrig();
		validarSeEhUltima();
		efetivarReneg();

		// The stage becomes CP only after efetivarReneg returns; this persist also writes the
		// fields efetivarReneg set on renegVO, such as LVRNURENEG and LVRNUACERTO.
		renegVO.setProperty("LVRESTAGIO", "CP");
		renegVO.persist();
	}

	/**
	 * Cancela uma renegociação de saldo de um contrato, voltando à renegociação anterior
	 */
	public void cancelar() throws Exception
	{
		// A row still in AB was never effectivated, so only its stage changes to CA and no
		// instalment or contract field is touched.
		if("AB".equals(renegVO.asString("LVRESTAGIO")))
		{
			renegVO.set("LVRESTAGIO", "CA");
			renegVO.persist();
			return;
		}

		BigDecimal lvrcodigo = renegVO.asBigDecimal("LVRCODIGO");
		BigDecimal ltvcodigo = renegVO.asBigDecimal("LVRCONTRATO");

		//Verificar se tem baixa na renegociação
		StringBuilder sqlQtdBaixada = new StringBuilder();
		// Counts settled titles produced by this renegotiation: receivables of the listed origins,
		// or DR refund payables that are not tied to a rescission.
		sqlQtdBaixada.append(" SELECT COUNT(*) QTD ");
		sqlQtdBaixada.append(" FROM TGFFIN ");
		sqlQtdBaixada.append(" WHERE TIMCONTRATOLTV = ? ");
		sqlQtdBaixada.append(" AND DHBAIXA IS NOT NULL");
		sqlQtdBaixada.append(" AND TIMRENEGLOTE = ?");
		sqlQtdBaixada.append(" AND ((RECDESP = 1 AND TIMORIGEM IN ('FI','EN','PD','FF','FB','PI'))");
		sqlQtdBaixada.append(" 	OR (RECDESP = -1 AND TIMORIGEM = 'DR' AND TIMRESCISAOLTV IS NULL))");
		ResultSetVisitor rsetQtdBaixada = Query.execute(sqlQtdBaixada.toString(), new Object[]{ltvcodigo, lvrcodigo});

		// Any settled title, even one, blocks cancellation.
		if(BigDecimal.ZERO.compareTo((BigDecimal) rsetQtdBaixada.getFirstValue("QTD")) != 0) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01658", new MGEModelException("Não é possível cancelar uma renegociação que possua parcela baixada."));

		//Verifica se é a mais recente
		StringBuilder sqlPodeCancelar = new StringBuilder();
		// Returns 1 only when this row is CP and is the latest CP row of the contract: the highest
		// LVRDATA first, then the highest LVRCODIGO on that date. Example: CP rows with codes 3
		// and 5 on the same latest date allow only code 5 to be cancelled.
		sqlPodeCancelar.append(" SELECT COUNT(*) QTD ");
		sqlPodeCancelar.append(" FROM TIMLVR L ");
		sqlPodeCancelar.append(" WHERE LVRCONTRATO = ? AND LVRCODIGO = ? ");
		sqlPodeCancelar.append(" AND LVRESTAGIO = 'CP' ");
		sqlPodeCancelar.append(" AND LVRDATA = ( ");
		sqlPodeCancelar.append(" 	SELECT MAX(LVRDATA) ");
		sqlPodeCancelar.append(" 	FROM TIMLVR ");
		sqlPodeCancelar.append(" 	WHERE LVRCONTRATO = L.LVRCONTRATO ");
		sqlPodeCancelar.append(" 	AND LVRESTAGIO = 'CP'	 ");
		sqlPodeCancelar.append(" ) ");
		sqlPodeCancelar.append(" AND LVRCODIGO = ( ");
		sqlPodeCancelar.append(" 	SELECT MAX(LVRCODIGO) ");
		sqlPodeCancelar.append(" 	FROM TIMLVR ");
		sqlPodeCancelar.append(" 	WHERE LVRCONTRATO = L.LVRCONTRATO ");
		sqlPodeCancelar.append(" 	AND LVRESTAGIO = 'CP' ");
		sqlPodeCancelar.append(" 	AND LVRDATA = L.LVRDATA ");
		sqlPodeCancelar.append(" ) ");
		ResultSetVisitor rsetPodeCancelar = Query.execute(sqlPodeCancelar.toString(), new Object[]{ltvcodigo, lvrcodigo});

		if(BigDecimal.ZERO.compareTo((BigDecimal) rsetPodeCancelar.getFirstValue("QTD")) == 0) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01659", new MGEModelException("Não é possível cancelar uma renegociação que não seja a mais recente com parcelas."));

		//Buscar parcelas em aberto
		StringBuilder whereAbertas = new StringBuilder();
		// Open receivables created by this renegotiation; unlike the settled check, this list also
		// includes AR and AC origins.
		whereAbertas.append(" TIMCONTRATOLTV = ?  ");
		whereAbertas.append(" AND RECDESP = 1  ");
		whereAbertas.append(" AND TIMORIGEM IN ('FI','EN','PD','AR','AC','FF','FB','PI')  ");
		whereAbertas.append(" AND DHBAIXA IS NULL  ");
		whereAbertas.append(" AND NUFIN > 0  ");
		whereAbertas.append(" AND TIMRENEGLOTE = ? ");

		FinderWrapper finderAbertas = new FinderWrapper("Financeiro", whereAbertas.toString(), new Object[]{ltvcodigo, lvrcodigo});
		finderAbertas.setMaxResults(-1);
		Collection<PersistentLocalEntity> abertasColl = dwf.getDWF().findByDynamicFinder(finderAbertas);

		//Buscar parcelas originais
		StringBuilder whereAntigas = new StringBuilder();
		// Originals that this renegotiation replaced, found through the TIMRENEGCANCLOTE mark
		// written during efetivarReneg together with RECDESP 0.
		whereAntigas.append(" TIMCONTRATOLTV = ?  ");
		whereAntigas.append(" AND RECDESP = 0  ");
		whereAntigas.append(" AND TIMORIGEM IN ('FI', 'EN', 'PD', 'AR','AC','FF','FB','PI')  ");
		whereAntigas.append(" AND DHBAIXA IS NULL  ");
		whereAntigas.append(" AND NUFIN > 0  ");
		whereAntigas.append(" AND TIMRENEGCANCLOTE = ? ");

		FinderWrapper finderAntigas = new FinderWrapper("Financeiro", whereAntigas.toString(), new Object[]{ltvcodigo, lvrcodigo});
		finderAntigas.setMaxResults(-1);
		Collection<PersistentLocalEntity> antigasColl = dwf.getDWF().findByDynamicFinder(finderAntigas);

		//Verificar qual o método de renegociação
		if(renegVO.get("LVRNURENEG") == null)
		{
			try
			{
				// Listener bypass stays on for the whole removal and restore loop and is turned
				// off in finally even if a step throws.
				JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", true);

				//Remover parcelas de renegociação e voltar as antigas
				for(PersistentLocalEntity parcelaPLE : abertasColl) parcelaPLE.remove();

				DynamicVO parcelaVO = null;
				// voltarAntiga edits the value object, and setValueObject writes the edited state
				// back to the persistent entity.
				for(PersistentLocalEntity parcelaPLE : antigasColl)
				{
					parcelaVO = (DynamicVO) parcelaPLE.getValueObject();
					managerParcBO.voltarAntiga(parcelaVO);
					parcelaPLE.setValueObject((EntityVO) parcelaVO);
				}
			}
			finally
			{
				JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", false);
			}
		}
		else
		{
			// With a number recorded, the financial module's own undo reverses the renegotiation,
			// using a JDBC session that is closed in finally.
			BigDecimal nuReneg = renegVO.asBigDecimal("LVRNURENEG");
			JdbcWrapper jdbc = null;

			try
			{
				jdbc = dwf.getJdbcWrapper();
				JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
				JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", Boolean.TRUE);

				// Context setup comes before constructing the helper, the same order efetivarReneg
				// uses.
				RenegociacaoHelper.setupContext(ServiceContext.getCurrent());
				RenegociacaoHelper renegHelper = new RenegociacaoHelper();
				renegHelper.desfazer(nuReneg, dwf.getDWF(), jdbc);
			}
			finally
			{
				JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", Boolean.FALSE);
				JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
				JdbcWrapper.closeSession(jdbc);
			}

			//Desmarcar as parcelas que foram canceladas na renegociação
			renegVO.set("LVRNURENEG", null);
			// Removing the mark keeps a later cancel of another renegotiation from picking these
			// titles up as its originals.
			for(WrapperVO finVO : WrapperVO.toList(antigasColl))
			{
				finVO.set("TIMRENEGCANCLOTE", null);
				finVO.persist();
			}
		}

		// Deletes the DR refund title that efetivarReneg created and stored by NUFIN; the settled
		// check earlier already refused when that refund was paid.
		if(renegVO.get("LVRFINBANCODEVOLVER") != null)
		{
			dwf.removeEntity("Financeiro", new Object[]{renegVO.get("LVRFINBANCODEVOLVER")});
			renegVO.set("LVRFINBANCODEVOLVER", null);
		}

		//Voltar valor do Reajuste anterior
		if(renegVO.getProperty("LVROLDPROXREAJUSTE") != null)
		{
			// Restores the next readjustment date saved at effectivation and derives the last one
			// by going back one periodicity. Example: with LTVPERIODICIDADE 12 the last date is 12
			// months before the restored next date; a null periodicity gives 0 months, so both
			// dates are equal.
			contratoVO.setProperty("LTVPROXREAJUSTE", renegVO.getProperty("LVROLDPROXREAJUSTE"));
			contratoVO.setProperty("LTVDTULTREAJUSTE", TimTimeUtils.addMonths(renegVO.asTimestamp("LVROLDPROXREAJUSTE"), contratoVO.asBigDecimalOrZero("LTVPERIODICIDADE").negate().intValue()));
		}

		//Voltar se alterou tabela (Sim para Não)
		if("S".equals(renegVO.getProperty("LVRALTERATABELA"))) contratoVO.setProperty("LTVTABELAPRICE", "N");

		// The interest rate comes back from LVROLDJUROS, and a null value becomes zero.
		contratoVO.setProperty("LTVMAISJUROS", renegVO.asBigDecimalOrZero("LVROLDJUROS"));
		//Persistir o contrato
		persistirContrato();

		//Marca reneg como cancelada
		try
		{
			// The cancelando flag is visible to listeners only while the CA stage is persisted.
			JapeSession.putProperty("br.com.meldaria.timloteamento.renegociacao.cancelando", true);
			renegVO.setProperty("LVRESTAGIO", "CA");
			renegVO.persist();
		}
		finally
		{
			JapeSession.putProperty("br.com.meldaria.timloteamento.renegociacao.cancelando", false);
		}
	}

	/**
	 * Builds the new instalment set, gives it and the open originals to RenegociacaoHelper, then
	 * reattaches detail rows, optionally compensates the entry, and updates the contract. Any
	 * validation error in the early part throws before the helper runs; refund creation and
	 * marking of originals are persisted before it.
	 */
	private void efetivarReneg() throws Exception
	{
		BigDecimal ltvcodigo = renegVO.asBigDecimal("LVRCONTRATO");

		//Coleção de parcelas em aberto
		StringBuilder whereOrig = new StringBuilder();
		// Open receivables of these origins are the titles being replaced; FF and FB are left out
		// here and FB is added separately only for a bank closing.
		whereOrig.append(" TIMCONTRATOLTV = ?  ");
		whereOrig.append(" AND RECDESP = 1  ");
		whereOrig.append(" AND DHBAIXA IS NULL ");
		whereOrig.append(" AND NUFIN > 0 ");
		whereOrig.append(" AND TIMORIGEM IN ('FI','EN','PD','AR','AC','PI') ");

		FinderWrapper finderOrig = new FinderWrapper("Financeiro", whereOrig.toString(), ltvcodigo);
		finderOrig.setMaxResults(-1);
		Collection<PersistentLocalEntity> finOrigColl = dwf.getDWF().findByDynamicFinder(finderOrig);

		//Parcela atual de financiamento de banco
		DynamicVO finBancoFBVO = null;
		// A bank closing requires exactly one open FB title, and its value must match
		// LVRVLRBANCOATUAL.
		if(renegVO.asBoolean("LVRFECHAMENTOBANCO"))
		{
			StringBuilder whereBanco = new StringBuilder();
			whereBanco.append(" TIMCONTRATOLTV = ?  ");
			whereBanco.append(" AND RECDESP = 1  ");
			whereBanco.append(" AND DHBAIXA IS NULL ");
			whereBanco.append(" AND NUFIN > 0 ");
			whereBanco.append(" AND TIMORIGEM = 'FB' ");

			Collection<WrapperVO> finOrigBancoColl = dwf.findByFinder("Financeiro", whereBanco.toString(), ltvcodigo);
			if(finOrigBancoColl.isEmpty()) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01660", new MGEModelException("Não foi localizado no sistema a parcela de financiamento de banco."));
			if(finOrigBancoColl.size() > 1) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01661", new MGEModelException("Não é permitido mais de uma parcela de financiamento de banco por contrato."));

			finBancoFBVO = (DynamicVO) finOrigBancoColl.iterator().next();

			// A difference above 0.01 fails. Example: an expected 1000.00 against a title of
			// 999.98 differs by 0.02 and throws, while 999.99 passes.
			if(BigDecimal.valueOf(0.01).compareTo(renegVO.asBigDecimalOrZero("LVRVLRBANCOATUAL").subtract(finBancoFBVO.asBigDecimalOrZero("VLRDESDOB")).abs()) < 0) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01662", new MGEModelException("O valor da parcela de financiamento de banco não é igual ao valor do campo " + MetaUtil.label("TimRenegociacao", "LVRVLRBANCOATUAL") + "."));

			//Adiciona a finBancoFBVO para desfazê-lo
			finOrigColl.add((PersistentLocalEntity) finBancoFBVO);
		}

		//Coleção de novas parcelas da renegociação
		DynamicVO finNewEntVO = null; //Última parcela de entrada, usada na compensação das amortizações
		// Every title in this list is given to the helper as a new parcelled title.
		List<DynamicVO> finNewColl = new ArrayList<>();

		//Criação da parcela base a ser clonada
		DynamicVO finBaseVO = VendaLoteHelper.parcelaModeloRenegSaldo(contratoVO);
		finBaseVO.setProperty("DTNEG", renegVO.asTimestamp("LVRDATA"));
		finBaseVO.setProperty("DTENTSAI", renegVO.asTimestamp("LVRDATA"));
		finBaseVO.setProperty("TIMRENEGLOTE", renegVO.asBigDecimal("LVRCODIGO"));

		//Parcelas de sinais/entrada
		BigDecimal vlrAmort = renegVO.asBigDecimalOrZero("LVRVLPAGORENEGOC");
		// A positive paid amount requires caller-supplied entry instalments whose values sum to
		// it.
		if(vlrAmort.doubleValue() > 0)
		{
			if(parcelasEntrada == null || parcelasEntrada.isEmpty()) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01663", new MGEModelException("É necessário informar as parcelas de entrada."));

			BigDecimal totalParcelasEntrada = BigDecimal.ZERO;
			// The compareTo check ignores scale, so 100.0 equals 100.00. Example: entries of 300
			// and 200 match 500, but 300 and 199.99 throw with 499.99 in the message.
			for(Map<String, Object> item : parcelasEntrada) totalParcelasEntrada = totalParcelasEntrada.add((BigDecimal) item.get("VLRDESDOB"));
			if(totalParcelasEntrada.compareTo(vlrAmort) != 0)
			{
				String msg = "A soma das parcelas de entrada/sinal informadas (%s), não é igual ao total de entrada/sinal especificada na renegociação.";
				msg = String.format(msg, totalParcelasEntrada.toString());
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00136", new MGEModelException(msg));
			}

			SorterUtil.sort(parcelasEntrada, new PropertyAcessorMap(), "DTVENC"); //Ordena por data de vencimento

			//Configuração no MGE validando se a data de amortização antiga deve ser a mesma da primeira parcela de entrada
			if(!MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timnvalentre"))
			{
				Timestamp dtAmortSaldo = renegVO.asTimestamp("LVRDTAMORTSALDO"); //Data de vencimento das amortizações definido pelo usuário
				Timestamp minDtVenc = (Timestamp) parcelasEntrada.get(0).get("DTVENC"); //Menor data definida pelo usuário na tela de Parcelas de entrada
				if(dtAmortSaldo != null && minDtVenc.compareTo(dtAmortSaldo) != 0) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01664", new MGEModelException("Data de vencimento da primeira parcela de entrada/sinal não é igual a data especificada na renegociação."));
			}

			// Each entry becomes an EN title with TIMPARCELA 0; after the loop finNewEntVO holds
			// the last, latest-due entry, which the later compensation uses.
			for(Map<String, Object> item : parcelasEntrada)
			{
				finNewEntVO = finBaseVO.buildClone();
				finNewEntVO.setProperty("DTVENC", (Timestamp) item.get("DTVENC"));
				finNewEntVO.setProperty("DTVENCINIC", finNewEntVO.getProperty("DTVENC"));
				finNewEntVO.setProperty("VLRDESDOB", (BigDecimal) item.get("VLRDESDOB"));
				finNewEntVO.setProperty("TIMPARCELA", BigDecimal.ZERO);
				finNewEntVO.setProperty("TIMORIGEM", "EN");

				//Definir os detalhamentos da parcela de entrada
				VendaLoteHelper.definirEntradaRenegSaldoDetalhamentos(finNewEntVO);
				finNewColl.add(finNewEntVO);
			}
		}

		//Parcela de devolução de saldo ao comprador
		BigDecimal vlrBancoDevover = renegVO.asBigDecimalOrZero("LVRVLRBANCODEVOLVER");
		// The refund is created right away rather than through the helper, and its NUFIN is kept
		// on renegVO so cancelar can remove it.
		if(vlrBancoDevover.doubleValue() > 0)
		{
			DynamicVO finNewDevVO = VendaLoteHelper.parcelaModeloRestituicao(contratoVO);

			finNewDevVO.setProperty("DTNEG", renegVO.asTimestamp("LVRDATA"));
			finNewDevVO.setProperty("DTENTSAI", renegVO.asTimestamp("LVRDATA"));
			finNewDevVO.setProperty("TIMRENEGLOTE", renegVO.asBigDecimal("LVRCODIGO"));
			finNewDevVO.setProperty("TIMPARCELA", BigDecimal.ZERO);
			finNewDevVO.setProperty("PROVISAO", "N");
			finNewDevVO.setProperty("TIMORIGEM", "DR");
			finNewDevVO.setProperty("TimDetalhamentoLoteamento", null);

			Timestamp dtDevSaldo = renegVO.asTimestamp("LVRDTAMORTSALDO");
			// Without LVRDTAMORTSALDO the refund falls due five days after the current date; the
			// FF title below uses the same fallback.
			if(dtDevSaldo == null) dtDevSaldo = TimTimeUtils.addDays(TimTimeUtils.getNowDate(), 5);

			finNewDevVO.setProperty("DTVENC", dtDevSaldo);
			finNewDevVO.setProperty("DTVENCINIC", dtDevSaldo);
			finNewDevVO.setProperty("VLRDESDOB", NumberUtil.round(vlrBancoDevover));

			//Persistir parcela de DR
			dwf.createEntity("Financeiro", finNewDevVO);
			renegVO.set("LVRFINBANCODEVOLVER", finNewDevVO.getProperty("NUFIN"));
		}

		//Parcela de fechamento do novo financiamento de banco
		if(finBancoFBVO != null)
		{
			// FF is cloned from the current FB, and its compensation and renegotiation links are
			// cleared so the copy carries none of the old title's ties.
			DynamicVO finBancoFFVO = finBancoFBVO.buildClone();
			FinanceiroUtil finUtil = new FinanceiroUtil(finBancoFFVO);
			finUtil.limparCompensacaoSkw();
			finUtil.limparRenegociacaoSkw();
			finUtil.limparRenegVendaLote();

			// Nulling NUFIN makes the clone a new title when the helper creates it, valued at
			// LVRVLRBANCOFECHADO.
			finBancoFFVO.setProperty("NUFIN", null);
			finBancoFFVO.setProperty("DTNEG", renegVO.asTimestamp("LVRDATA"));
			finBancoFFVO.setProperty("DTENTSAI", renegVO.asTimestamp("LVRDATA"));
			finBancoFFVO.setProperty("TIMRENEGLOTE", renegVO.asBigDecimal("LVRCODIGO"));
			finBancoFFVO.setProperty("TIMPARCELA", BigDecimal.ZERO);
			finBancoFFVO.setProperty("PROVISAO", "N");
			finBancoFFVO.setProperty("TIMORIGEM", "FF");
			finBancoFFVO.setProperty("TimDetalhamentoLoteamento", null);

			Timestamp dtBancoFF = renegVO.asTimestamp("LVRDTAMORTSALDO");
			if(dtBancoFF == null) dtBancoFF = TimTimeUtils.addDays(TimTimeUtils.getNowDate(), 5);

			finBancoFFVO.setProperty("DTVENC", dtBancoFF);
			finBancoFFVO.setProperty("DTVENCINIC", dtBancoFF);
			finBancoFFVO.setProperty("VLRDESDOB", NumberUtil.round(renegVO.asBigDecimalOrZero("LVRVLRBANCOFECHADO")));

			//Adiciona finBancoFFVO a coleção para persistí-lo após ser desfeito o financiamento de banco
			finNewColl.add(finBancoFFVO);
		}

		//Financiamentos
		if(renegVO.asDouble("LVRVLAPARCELAR") > 0)
		{
			IDefineTipoTabela defineTipoTabela = new DefineTipoTabela(contratoVO, renegVO);
			boolean ehPrice = TipoTabela.PRICE.equals(defineTipoTabela.getTipoTabela());

			BigDecimal qtdParcelas = renegVO.asBigDecimalOrZero("LVRQTDPARCELAS");
			BigDecimal vlrParcela = renegVO.asBigDecimalOrZero("LVRVALORPARCELA");
			BigDecimal nroParcela = renegVO.asBigDecimalOrZero("LVRPRIPARCELA");
			BigDecimal vlrTotalParcelar = renegVO.asBigDecimalOrZero("LVRVLAPARCELAR");
			BigDecimal vlrTotalBalao = renegVO.asBigDecimalOrZero("LVRVLRTOTALBALAO");
			BigDecimal vlrTotalIntermed = renegVO.asBigDecimalOrZero("LVRVLRTOTALINTERMED");
			// What is left for the regular monthly instalments. Example: 100000 to finance, minus
			// 20000 in balloons and 10000 in intermediates, leaves 70000.
			BigDecimal vlrSaldoFinanc = vlrTotalParcelar.subtract(vlrTotalBalao).subtract(vlrTotalIntermed);

			// Converts the percent rate to a fraction with 64 digits of precision, for example 1.5
			// to 0.015.
			BigDecimal txJuro = BigDecimalUtil.divide(renegVO.asBigDecimalOrZero("LVRMAISJUROS"), BigDecimal.valueOf(100), 64);

			// A missing or non-positive first instalment number starts numbering at 1.
			if(nroParcela.compareTo(BigDecimal.ZERO) <= 0) nroParcela = BigDecimal.ONE;

			// A negative balance beyond a 0.01 tolerance is rejected unless timnaovalvlrfin is
			// set.
			if(vlrSaldoFinanc.doubleValue() < -0.01 && !MGEParameters.asBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timnaovalvlrfin")) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01665", new MGEModelException("O valor das intermediárias e/ou balões somam um valor acima do valor a financiar."));
			// Unless timrensemparc is set, having a balance or balloons requires a positive count
			// and a positive instalment value.
			if((vlrSaldoFinanc.doubleValue() > 0 || vlrTotalBalao.doubleValue() > 0) && !MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timrensemparc"))
			{
				if(BigDecimal.ZERO.compareTo(qtdParcelas) >= 0)
				{
					EntityMetadata meta = new EntityMetadata("TimRenegociacao");
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00139", new MGEModelException("O campo \"" + meta.getFieldLabel("LVRQTDPARCELAS") + "\" deve ter um valor maior que zero"));
				}

				if(BigDecimal.ZERO.compareTo(vlrParcela) >= 0)
				{
					EntityMetadata meta = new EntityMetadata("TimRenegociacao");
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00140", new MGEModelException("O campo \"" + meta.getFieldLabel("LVRVALORPARCELA") + "\" deve ter um valor maior que zero"));
				}
			}

			//Coleção para salvar as amortizações
			List<DynamicVO> parcelasColl = new ArrayList<>();
			RenegociacaoBO renegBO = new RenegociacaoBO(renegVO);

			//Parcelas intermediárias
			if(renegVO.asDouble("LVRVLRTOTALINTERMED") > 0)
			{
				//cria uma parcela base
				DynamicVO finBaseInterVO = VendaLoteHelper.parcelaModeloFinancIntermed(contratoVO);
				finBaseInterVO.setProperty("TIMBLOQUEADA", VendaLoteHelper.validarBloqueioParcelas());
				finBaseInterVO.setProperty("TIMORIGEM", "PI");
				finBaseInterVO.setProperty("TIMPARCELA", BigDecimal.ONE);
				finBaseInterVO.setProperty("DTNEG", renegVO.asTimestamp("LVRDATA"));
				finBaseInterVO.setProperty("DTENTSAI", renegVO.asTimestamp("LVRDATA"));
				finBaseInterVO.setProperty("TIMRENEGLOTE", renegVO.asBigDecimal("LVRCODIGO"));

				// Each row from the BO supplies the dates, number, value and intermediate type;
				// for PRICE it also supplies the interest and amortization used in the details.
				List<Map<String, Object>> intermedColl = renegBO.calcularParcelasIntermed();
				DynamicVO parcelaVO = null;
				for(Map<String, Object> row : intermedColl)
				{
					parcelaVO = finBaseInterVO.buildClone();
					parcelaVO.setProperty("DTVENC", row.get("DTVENC"));
					parcelaVO.setProperty("DTVENCINIC", row.get("DTVENCINIC"));
					parcelaVO.setProperty("TIMPARCELA", row.get("TIMPARCELA"));
					parcelaVO.setProperty("VLRDESDOB", row.get("VLRDESDOB"));
					parcelaVO.setProperty("TIMTIPOINTERMED", row.get("TIMTIPOINTERMED"));

					if(ehPrice) VendaLoteHelper.definirFinancPriceDetalhamentos(parcelaVO, (BigDecimal) row.get("VLRJURO"), (BigDecimal) row.get("VLRAMORT"));
					else VendaLoteHelper.definirFinancGradienteDetalhamentos(parcelaVO);

					parcelasColl.add(parcelaVO);
				}
			}

			//Parcelas Balões
			List<Map<String, Object>> baloesColl = renegBO.calcularParcelasBaloes();

			//Criação da parcela base a ser clonada
			finBaseVO.setProperty("DTVENC", renegVO.getProperty("LVRDTPRIPARCELA"));
			finBaseVO.setProperty("DTVENCINIC", renegVO.getProperty("LVRDTPRIPARCELA"));
			finBaseVO.setProperty("VLRDESDOB", vlrParcela);
			finBaseVO.setProperty("TIMORIGEM", "FI");
			finBaseVO.setProperty("TIMPARCELA", nroParcela);

			BigDecimal vlrParcOrig = vlrParcela;
			BigDecimal vlrParcBalao = null;

			Calendar cal = Calendar.getInstance();
			BigDecimal juro = null;
			BigDecimal amort = null;

			DynamicVO parcelaVO = null;
			// The PRICE period count goes either down or up. For 3 instalments with timpricedec
			// set it is 2, 1, 0; otherwise it is 0, 1, 2. The +1 below turns these into periods 3,
			// 2, 1 or 1, 2, 3.
			int contParcDec = qtdParcelas.intValue();
			boolean jurosPriceDecrescente = MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timpricedec");
			for(int i = 0; i < qtdParcelas.intValue(); i++)
			{
				contParcDec = jurosPriceDecrescente ? contParcDec - 1 : i;
				parcelaVO = finBaseVO.buildClone();
				// Due dates are offset i months from LVRDTPRIPARCELA and truncated to the day;
				// TIMPARCELA counts up from the first number, for example 5, 6, 7.
				parcelaVO.setProperty("DTVENC", TimTimeUtils.truncDay(TimTimeUtils.addMonths(parcelaVO.asTimestamp("DTVENC"), i)));
				parcelaVO.setProperty("DTVENCINIC", parcelaVO.getProperty("DTVENC"));
				parcelaVO.setProperty("TIMPARCELA", parcelaVO.asBigDecimalOrZero("TIMPARCELA").add(BigDecimal.valueOf(i)));

				cal.setTimeInMillis(parcelaVO.asTimestamp("DTVENC").getTime());
				int mesParcela = cal.get(Calendar.MONTH);
				int anoParcela = cal.get(Calendar.YEAR);

				//Verifica se a parcela é do mesmo mês/ano do Balão
				for(Map<String, Object> balao : baloesColl)
				{
					cal.setTimeInMillis(((Timestamp) balao.get("DTVENC")).getTime());
					int mesOther = cal.get(Calendar.MONTH);
					int anoOther = cal.get(Calendar.YEAR);

					if(mesParcela == mesOther && anoParcela == anoOther)
					{
						vlrParcBalao = (BigDecimal) balao.get("VLRDESDOB");
						break;
					}
				}

				//Se vlrParcBalao != null soma ao vlrParcOrig
				if(vlrParcBalao != null)
				{
					// Example: a 1000 instalment sharing its month with a 5000 balloon is written
					// as 6000, and the next month goes back to 1000.
					vlrParcela = vlrParcOrig.add(vlrParcBalao);
					vlrParcBalao = null; //"reseta" o valor
				}
				else vlrParcela = vlrParcOrig;

				parcelaVO.setProperty("VLRDESDOB", vlrParcela);

				if(ehPrice)
				{
					// Amortization is rounded to cents and interest is the rounded remainder, so
					// the two add back to the instalment value when that value has at most two
					// decimals.
					amort = BigDecimalUtil.getRounded(VendaLoteHelper.calcularAmortizacao(vlrParcela, txJuro, BigDecimal.valueOf(contParcDec + 1)), 2);
					juro = BigDecimalUtil.getRounded(vlrParcela.subtract(amort), 2);

					VendaLoteHelper.definirFinancPriceDetalhamentos(parcelaVO, juro, amort);
				}
				else VendaLoteHelper.definirFinancGradienteDetalhamentos(parcelaVO);

				parcelasColl.add(parcelaVO);
			}

			finNewColl.addAll(parcelasColl);
		}

		//Detalhamentos das novas parcelas, persistidos após a renegociação
		Map<DynamicVO, Collection<DynamicVO>> finDetaMap = new HashMap<>();

		DadosRenegociacao dadosReneg = new DadosRenegociacao();
		// Setup for the renegotiation run; the number read back from dadosReneg after the call is
		// stored as LVRNURENEG.
		dadosReneg.setNureneg(BigDecimal.ZERO);
		dadosReneg.setManterNossoNumero(false);
		dadosReneg.setDescontoMultasJuros(0);
		dadosReneg.setRenegContatoDif(true);
		dadosReneg.setAtualizaMetas(false);
		dadosReneg.setCopiarRateio(false);

		/*
		 * Remove as detalhamentoLoteamento dos financeiros que vão ser
		 * criados/alterados e acumula na lista finDetaMap.
		 */

		for(DynamicVO parcelaVO : finNewColl)
		{
			Collection detaColl = parcelaVO.asCollection("TimDetalhamentoLoteamento");

			// Only non-empty detail sets are kept, but the property is cleared on every new title.
			if(detaColl != null && detaColl.size() > 0) finDetaMap.put(parcelaVO, detaColl);

			parcelaVO.setProperty("TimDetalhamentoLoteamento", null);
		}

		// Each original is registered with its NUFIN, interest and fine (zero when null) and
		// persisted with the TIMRENEGCANCLOTE mark before the helper runs, which lets cancelar
		// find it later.
		for(WrapperVO origFinVO : WrapperVO.toList(finOrigColl))
		{
			dadosReneg.addTitOriginal(new DadosRenegociacao.Financeiro(origFinVO.asBigDecimal("NUFIN"), origFinVO.asBigDecimalOrZero("VLRJURO"), origFinVO.asBigDecimalOrZero("VLRMULTA")));
			origFinVO.set("TIMRENEGCANCLOTE", renegVO.get("LVRCODIGO")); //Para "guardar" o LVR e poder desfazer se cancelar
			origFinVO.persist();
		}

		for(DynamicVO finNewVO : finNewColl) dadosReneg.addTitParcelado(finNewVO);

		try
		{
			// The flag is on only while the helper runs and is turned off in finally.
			JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);

			RenegociacaoHelper.setupContext(ServiceContext.getCurrent());
			RenegociacaoHelper negHelper = new RenegociacaoHelper();
			// The helper runs under the user ID of the current service session.
			negHelper.setCodigoUsuario(((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
			negHelper.setDadosRenegociacao(dadosReneg);
			negHelper.renegociar(finOrigColl);

			// Storing the number sends a later cancelar through the financial undo path instead of
			// the manual restore.
			renegVO.set("LVRNURENEG", dadosReneg.getNureneg());
		}
		finally
		{
			JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
		}

		//Persistir os detalhamentos
		for(DynamicVO parcelaVO : finDetaMap.keySet()) VendaLoteHelper.persistirDetalhamentos(parcelaVO, finDetaMap.get(parcelaVO));

		//Compensar a parcela de entrada com o financeiro de aproveitamento de saldo
		if(finNewEntVO != null && renegVO.asBoolean("LVRAPROVEITASALDO") && renegVO.asBigDecimal("LVRFINCOMPENSAMORT") != null)
		{
			if(parcelasEntrada.size() > 1) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01666", new MGEModelException("Renegociação de aproveitamento de saldo não da suporte para mais de uma parcela de entrada/sinal."));

			// Reloads the entry title by the NUFIN held on finNewEntVO so the compensation works
			// on the persisted row.
			PersistentLocalEntity finNewEntPLE = dwf.findByPK("Financeiro", (Object) finNewEntVO.getProperty("NUFIN"));
			compensarAmort(finNewEntPLE);
		}

		//Atualiza a 1a data de reaj. do novo valor e validar p/ calcular
		Timestamp dtProxReajuste = ContratoLoteBO.calcProxReajuste(TimeUtils.clearTime(renegVO.asTimestamp("LVRDATA")), contratoVO.asBigDecimal("LTVPERIODICIDADE"));
		if(dtProxReajuste == null) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01667", new MGEModelException("Não foi possível calcular a data de próximo reajuste para o contrato."));

		//Salva a prox data de reajuste antiga e atualiza pelo valor calculado
		renegVO.setProperty("LVROLDPROXREAJUSTE", contratoVO.getProperty("LTVPROXREAJUSTE"));
		contratoVO.setProperty("LTVDTULTREAJUSTE", renegVO.getProperty("LVRDATA"));
		contratoVO.setProperty("LTVPROXREAJUSTE", dtProxReajuste);

		DefineTipoTabela def = new DefineTipoTabela(contratoVO, renegVO);
		// The table flag becomes S for PRICE and N for any other table type.
		contratoVO.setProperty("LTVTABELAPRICE", def.getTipoTabela().equals(TipoTabela.PRICE) ? "S" : "N");

		//Persistir contrato
		contratoVO.setProperty("LTVMAISJUROS", renegVO.asBigDecimalOrZero("LVRMAISJUROS"));
		persistirContrato();
		// Runs after the contract is persisted, so it sees the updated contract fields.
		VendaLoteHelper.liberarParcelas(contratoVO);
	}

	/**
	 * Settles the new entry receivable against the payable in LVRFINCOMPENSAMORT for the entry's
	 * full VLRDESDOB, dated now, with the receivable and payable settlement TOPs taken from
	 * parameters. The returned settlement number is stored on renegVO and persisted by renegociar.
	 */
	private void compensarAmort(PersistentLocalEntity finPLE) throws Exception
	{
		DynamicVO finAmortVO = (DynamicVO) finPLE.getValueObject();

		//Utilizado antes da chamada da compensação
		MGEParameters params = new MGEParameters("mge.timlte");
		BigDecimal pTopBaiDesCom = params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timrnbdesp");
		BigDecimal pTopBaiRecCom = params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timrnbrec");
		Timestamp dhBaixa = TimTimeUtils.getNowDate();

		//Monta objeto para fazer a compensação
		DadosCompensacao dadosComp = new DadosCompensacao();
		dadosComp.setChave(null);
		dadosComp.setTipo(null);
		dadosComp.setUserID(null);
		dadosComp.setDtBaixa(dhBaixa);
		dadosComp.setVlrAcerto(finAmortVO.asBigDecimal("VLRDESDOB"));
		dadosComp.setUsarDtVencBaixa(false);
		dadosComp.setTopRec(pTopBaiRecCom); //Top de baixa de receita da compensação
		dadosComp.setTopDesp(pTopBaiDesCom); //Top de baixa de despesa da compensação
		dadosComp.setTitulosRec(Arrays.asList(finAmortVO.asBigDecimal("NUFIN"))); //Financeiros da parcela de entrada

		dadosComp.setTitulosDesp(Arrays.asList(renegVO.asBigDecimal("LVRFINCOMPENSAMORT")));

		BigDecimal nuAcerto = CompensacaoFinanceiraHelper.acertar(dadosComp);
		renegVO.setProperty("LVRNUACERTO", nuAcerto);
	}

	/**
	 * Não admite renegociar caso tenha parcelas de tipo PD ou PC em aberto,
	 * a menos que o parâmetro
	 * <i>br.com.meldaria.timloteamento.parametro.timprrnpcpd</i> esteja ativo
	 *
	 * @throws Exception
	 */
	private void validarComissoes() throws Exception
	{
		// With the parameter on, the check is skipped and no query runs.
		if(MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timprrnpcpd")) return;

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(*) QTD ");
		sql.append(" FROM TGFFIN ");
		sql.append(" WHERE RECDESP = 1 ");
		sql.append(" AND TIMCONTRATOLTV = ? ");
		sql.append(" AND TIMORIGEM IN ('PD','PC') ");
		sql.append(" AND DHBAIXA IS NULL");

		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(dwf.getDWF(), sql.toString(), contratoVO.getProperty("LTVCODIGO"), rset);
		query.execute();

		// A count of one or more open PD or PC receivables blocks renegotiation; the message shows
		// their option labels from the field metadata.
		if(BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue("QTD")) < 0)
		{
			EntityMetadata meta = new EntityMetadata("Financeiro");
			StringBuilder msg = new StringBuilder("Não é permitido renegociar contrato com parcelas de tipo \"");
			msg.append(meta.getFieldOptionLabel("TIMORIGEM", "PD"));
			msg.append("\" ou \"");
			msg.append(meta.getFieldOptionLabel("TIMORIGEM", "PC"));
			msg.append("\" em aberto");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00143", new MGEModelException(msg.toString()));
		}
	}

	/**
	 * Persistir o contrato utilizando esta variável de sessão para permitir
	 * alterar
	 *
	 * @throws Exception
	 */
	private void persistirContrato() throws Exception
	{
		// The previous flag value is restored in finally instead of false, so a caller that had
		// already turned it on keeps it on.
		boolean oldValue = JapeSession.getPropertyAsBoolean("br.com.meldaria.timloteamento.model.listener.permitiralteracoes", false);
		try
		{
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.listener.permitiralteracoes", true);
			contratoVO.persist();
		}
		finally
		{
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.listener.permitiralteracoes", oldValue);
		}
	}

	/**
	 * Allows effectivation only for the latest AB, EF or CP row of the contract, chosen by highest
	 * LVRDATA and then highest LVRCODIGO. Example: AB rows with codes 4 and 6 on the latest date
	 * allow only code 6.
	 */
	private void validarSeEhUltima() throws Exception
	{
		BigDecimal lvrcodigo = renegVO.asBigDecimal("LVRCODIGO");
		BigDecimal ltvcodigo = renegVO.asBigDecimal("LVRCONTRATO");

		StringBuilder sqlPodeEfetivar = new StringBuilder();
		sqlPodeEfetivar.append(" SELECT COUNT(*) QTD ");
		sqlPodeEfetivar.append(" FROM TIMLVR L ");
		sqlPodeEfetivar.append(" WHERE LVRCONTRATO = ? ");
		sqlPodeEfetivar.append(" AND LVRCODIGO = ? ");
		sqlPodeEfetivar.append(" AND LVRESTAGIO IN ('AB','EF','CP') ");
		sqlPodeEfetivar.append(" AND LVRDATA = ( ");
		sqlPodeEfetivar.append(" 	SELECT MAX(LVRDATA) ");
		sqlPodeEfetivar.append(" 	FROM TIMLVR ");
		sqlPodeEfetivar.append(" 	WHERE LVRCONTRATO = L.LVRCONTRATO ");
		sqlPodeEfetivar.append(" 	AND LVRESTAGIO IN ('AB','EF','CP') ");
		sqlPodeEfetivar.append(" ) ");
		sqlPodeEfetivar.append(" AND LVRCODIGO = ( ");
		sqlPodeEfetivar.append(" 	SELECT MAX(LVRCODIGO) ");
		sqlPodeEfetivar.append(" 	FROM TIMLVR ");
		sqlPodeEfetivar.append(" 	WHERE LVRCONTRATO = L.LVRCONTRATO ");
		sqlPodeEfetivar.append(" 	AND LVRDATA = L.LVRDATA ");
		sqlPodeEfetivar.append(" 	AND LVRESTAGIO IN ('AB','EF','CP') ");
		sqlPodeEfetivar.append(" ) ");

		ResultSetVisitor rset = Query.execute(sqlPodeEfetivar.toString(), new Object[]{ltvcodigo, lvrcodigo});
		if(BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue("QTD")) == 0) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01668", new MGEModelException("Não é possível efetivar uma renegociação que não seja a mais recente."));
	}
}
