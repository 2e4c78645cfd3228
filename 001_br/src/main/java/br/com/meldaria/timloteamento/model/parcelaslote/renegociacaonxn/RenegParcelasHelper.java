/*
 * Manages the renegotiation of a lot-sale contract's open titles. It records a header with the
 * titles being replaced and prices each one as of a base date, adding interest, fine and
 * correction and subtracting a discount. It then builds a schedule of new installments,
 * recalculates that schedule, and finally executes the financial renegotiation or undoes it.
 * recalcularSaldoReneg is the shared pricing step: incluirRenegParcelas, gerarParcelas,
 * recalcularParcelas and efetivar each call it, so origin totals and RENVLRPARCELAR are current
 * before anything reads them. New installments live in TimRenegNovaParcela rows (table TIMREP)
 * until efetivar creates Financeiro titles from them and stores each title's NUFIN back on its
 * row. The RENESTAGIO stage gates every step: four methods require "CA", efetivar sets "EF", and
 * cancelar requires "EF" and sets "CN".
 */
package br.com.meldaria.timloteamento.model.parcelaslote.renegociacaonxn;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timloteamento.model.parcelaslote.ContratoVO;
import br.com.meldaria.timloteamento.model.parcelaslote.CorretorParcelaHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.ParcelaFinancInfo;
import br.com.meldaria.timloteamento.model.parcelaslote.ParcelaVO;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.VendaLoteHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo.DescaptalizadorPrice;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no state between calls apart from the facade, so each method works only from the records
 * it receives or reloads.
 */
public class RenegParcelasHelper {

	/**
	 * One facade per helper instance. It is used for default VOs, creating entities, finding
	 * records by key or finder, removing by criteria, and reaching the underlying DWF and JDBC
	 * layers.
	 */
	private EntityFacadeW dwf = EntityFacadeW.newDWF();

	/**
	 * Gera uma negociação com os financeiros especificados, utilizando a data
	 * base atual para calcular os acrescimos.
	 * 
	 * @return Código da renegociação gerada.
	 * @throws Exception
	 */
	public BigDecimal incluirRenegParcelas(BigDecimal ltvcodigo, List<BigDecimal> nufins) throws Exception {
		// The base date is the current moment. recalcularSaldoReneg prices every origin as of
		// RENDTBASE, so a renegotiation created now is priced at now.
		Timestamp dtBaseReneg = TimTimeUtils.getNowDate();

		// The header starts in stage "CA" so that the recalcularSaldoReneg call below passes its
		// stage check.
		DynamicVO renegVO = dwf.getDefaultVO("TimRenegParcelas");
		renegVO.setProperty("RENESTAGIO", "CA");
		renegVO.setProperty("RENDTBASE", dtBaseReneg);
		renegVO.setProperty("RENCONTRATO", ltvcodigo);
		// The VO returned by createEntity is kept because RENCODIGO is read from it to link the
		// origin rows and as the return value.
		renegVO = dwf.createEntity("TimRenegParcelas", renegVO);

		DynamicVO reoVO = null;
		// Creates one origin row per NUFIN given. With an empty list no rows are created and the
		// recalculation leaves every total at zero.
		for (BigDecimal nufin : nufins) {
			reoVO = dwf.getDefaultVO("TimRenegParcelaOrigem");
			reoVO.setProperty("REORENEG", renegVO.getProperty("RENCODIGO"));
			reoVO.setProperty("REONUFIN", nufin);
			dwf.createEntity("TimRenegParcelaOrigem", reoVO);
		}

		// Recalculates without validation, because the schedule fields are still empty. It also
		// persists, so the header's totals are stored at once. The cast assumes the facade returns
		// a WrapperVO.
		recalcularSaldoReneg((WrapperVO) renegVO);

		return renegVO.asBigDecimal("RENCODIGO");
	}

	/**
	 * Recalcula os acrescimos da negociação com estágio 'CA', sem validar parametros.
	 * 
	 * @param renegVO Renegociação a ser recalculada.
	 * @throws Exception
	 */
	public void recalcularSaldoReneg(WrapperVO renegVO) throws Exception {
		// validar false means missing entrance or installment fields never throw; only the stage
		// check can.
		recalcularSaldoReneg(renegVO, false, true);
	}

	/**
	 * Recalcula os acrescimos da negociação com estágio 'CA'.
	 * 
	 * @param renegVO    Renegociação a ser recalculada.
	 * @param validar    Se serão validados os parametros da negociação.
	 * @param persistir  Se serão persistidas as alterações na negociação, ou
	 *                   mantidas apenas em memória.
	 * @throws Exception
	 */
	public void recalcularSaldoReneg(DynamicVO renegVO, boolean validar, boolean persistir) throws Exception {

		// Recalculation is refused unless the stage is "CA". The message uses the option label
		// from entity metadata rather than the raw code.
		if (!"CA".equals(renegVO.asString("RENESTAGIO"))) {
			EntityMetadata meta = new EntityMetadata("TimRenegParcelas");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01698", new MGEModelException("Não é permitido recalcular renegociação com estágio diferente de \"" + meta.getFieldOptionLabel("RENESTAGIO", "CA") + "\"."));
		}

		// The contract drives both the correction rules and the rate, and the base date is the
		// reference date for every origin.
		BigDecimal ltvcodigo = renegVO.asBigDecimal("RENCONTRATO");
		Timestamp dtBaseReneg = renegVO.asTimestamp("RENDTBASE");

		BigDecimal vlrTotJuros = BigDecimal.ZERO;
		BigDecimal vlrTotMulta = BigDecimal.ZERO;
		BigDecimal vlrTotCorr = BigDecimal.ZERO;
		BigDecimal vlrTotDescap = BigDecimal.ZERO;
		BigDecimal vlrTotal = BigDecimal.ZERO;

		// Before pricing, deletes each origin row whose title no longer matches all of these: it
		// exists in TGFFIN, RECDESP = 1, DHBAIXA is null and TIMORIGEM = 'FI'. Doing this first
		// keeps settled or changed titles out of the totals summed below.
		FinderWrapper finderRemove = new FinderWrapper("TimRenegParcelaOrigem", " this.REORENEG = ? AND NOT EXISTS ( SELECT NULL FROM TGFFIN WHERE NUFIN = REONUFIN AND RECDESP = 1 AND DHBAIXA IS NULL AND TIMORIGEM = 'FI' ) ", renegVO.getProperty("RENCODIGO"));
		finderRemove.setMaxResults(-1);
		finderRemove.setLimitedResultSize(-1);
		dwf.removeByCriteria(finderRemove); // Remove as origens cujo financeiro não está mais em aberto.

		FinderWrapper finder = new FinderWrapper("TimRenegParcelaOrigem", " this.REORENEG = ? ", renegVO.getProperty("RENCODIGO"));
		finder.setMaxResults(-1);
		finder.setLimitedResultSize(-1);

		// The contract is loaded once. The corrector is built from it with the base date and is
		// reused for every origin in the loop.
		DynamicVO contratoVO = dwf.findByPK("TimContratoVendaLote", ltvcodigo);
		CorretorParcelaHelper corretor = new CorretorParcelaHelper(new ContratoVO(contratoVO), dtBaseReneg);

		CorretorParcelaHelper.DadosVencer dadosVencer = corretor.getDadosVencer();
		// The discounter works from the base date with the rate taken from the contract's
		// still-due data. carregarConfig must run before descaptalizar is first called in the
		// loop.
		DescaptalizadorPrice calcAteVenc = new DescaptalizadorPrice(dtBaseReneg, dadosVencer.getTxJuro());
		calcAteVenc.carregarConfig();

		CorretorParcelaHelper.Result result = null;
		ParcelaFinancInfo finInfo = null;
		DynamicVO finVO = null;
		ParcelaVO parcelaVO = null;
		Timestamp dtVencPorParametro;

		// For each origin, loads its Financeiro title, stores the due date derived by parameter,
		// and resets the four addition fields to zero. Without the reset, values from an earlier
		// recalculation would remain whenever a result part below is null.
		for (WrapperVO reoVO : dwf.findByFinder(finder)) {
			finVO = dwf.findByPK("Financeiro", reoVO.getProperty("REONUFIN"));
			parcelaVO = new ParcelaVO(finVO);
			dtVencPorParametro = CorretorParcelaHelper.getParcDtVencPorParametro(parcelaVO);
			reoVO.set("REODTVENC", dtVencPorParametro);

			reoVO.set("REOVLRJUROS", BigDecimal.ZERO);
			reoVO.set("REOVLRMULTA", BigDecimal.ZERO);
			reoVO.set("REOVLRCORR", BigDecimal.ZERO);
			reoVO.set("REOVLRDESCAP", BigDecimal.ZERO);

			finInfo = new ParcelaFinancInfo(reoVO.asBigDecimal("REONUFIN"));
			// The principal comes from ParcelaFinancInfo, rounded to cents. It replaces VLRDESDOB
			// on the in-memory title and on parcelaVO, so correction is computed on the principal
			// and not on the title's current value.
			BigDecimal vlrPrincipal = BigDecimalUtil.getRounded(finInfo.buscarValorPrincipal(), 2);

			finVO.setProperty("VLRDESDOB", vlrPrincipal);
			reoVO.set("REOVLRDESDOB", vlrPrincipal);

			parcelaVO.setVlrDesdob(vlrPrincipal);

			// corrigir returns an overdue part (atraso) and a readjustment part (reajuste). Either
			// can be null, and a null part leaves its fields at zero.
			result = corretor.corrigir(parcelaVO, dtBaseReneg);

			if (result.getAtraso() != null) {
				// Monetary correction and interest are summed into REOVLRJUROS. The fine goes
				// separately to REOVLRMULTA.
				reoVO.set("REOVLRJUROS", BigDecimalUtil.getRounded(result.getAtraso().getCorrMonetaria().add(result.getAtraso().getJuro()), 2));
				reoVO.set("REOVLRMULTA", BigDecimalUtil.getRounded(result.getAtraso().getMulta(), 2));
			}

			if (result.getReajuste() != null) {
				// Under Price, the principal plus total correction is discounted from the
				// parameter due date back to the base date, and the amount removed is stored as
				// REOVLRDESCAP. Example: principal 1000 and correction 50 give 1050; if
				// descaptalizar returns 1020, then REOVLRCORR = 50 and REOVLRDESCAP = 30.
				if (dadosVencer.ehPrice()) {
					BigDecimal vlrDesdob = vlrPrincipal.add(result.getPrice().getCorrecaoTotal());
					BigDecimal vlrDesdobNovo = calcAteVenc.descaptalizar(dtVencPorParametro, vlrDesdob);
					BigDecimal vlrRetirada = vlrDesdob.subtract(vlrDesdobNovo);
					reoVO.set("REOVLRCORR", BigDecimalUtil.getRounded(result.getPrice().getCorrecaoTotal(), 2));
					reoVO.set("REOVLRDESCAP", BigDecimalUtil.getRounded(vlrRetirada, 2));
				} else {
					// The gradient contract stores only the total correction and no discount.
					reoVO.set("REOVLRCORR", BigDecimalUtil.getRounded(result.getGradiente().getCorrecaoTotal(), 2));
				}
			}

			// Origin total = principal + correction + interest + fine − discount. Example: 1000 +
			// 50 + 20 + 10 − 30 = 1050.
			reoVO.set("REOVLRTOTAL", BigDecimalUtil.getRounded(reoVO.asBigDecimalOrZero("REOVLRDESDOB")
					.add(reoVO.asBigDecimalOrZero("REOVLRCORR"))
					.add(reoVO.asBigDecimalOrZero("REOVLRJUROS"))
					.add(reoVO.asBigDecimalOrZero("REOVLRMULTA"))
					.subtract(reoVO.asBigDecimalOrZero("REOVLRDESCAP"))
					, 2));

			// The header totals add up values already rounded per origin, and are rounded again
			// when stored.
			vlrTotJuros = vlrTotJuros.add(reoVO.asBigDecimalOrZero("REOVLRJUROS"));
			vlrTotMulta = vlrTotMulta.add(reoVO.asBigDecimalOrZero("REOVLRMULTA"));
			vlrTotCorr = vlrTotCorr.add(reoVO.asBigDecimalOrZero("REOVLRCORR"));
			vlrTotDescap = vlrTotDescap.add(reoVO.asBigDecimalOrZero("REOVLRDESCAP"));
			vlrTotal = vlrTotal.add(reoVO.asBigDecimalOrZero("REOVLRTOTAL"));

			// Each origin row is persisted here even when persistir is false. The flag controls
			// only the header write at the end.
			reoVO.persist();
		}

		renegVO.setProperty("RENVLRJUROS", BigDecimalUtil.getRounded(vlrTotJuros, 2));
		renegVO.setProperty("RENVLRMULTA", BigDecimalUtil.getRounded(vlrTotMulta, 2));
		renegVO.setProperty("RENVLRCORR", BigDecimalUtil.getRounded(vlrTotCorr, 2));
		renegVO.setProperty("RENVLRDESCAP", BigDecimalUtil.getRounded(vlrTotDescap, 2));
		// The header total is the sum of origin totals minus the RENVLRDESC discount. Example:
		// origins of 1050 and 500 with a discount of 50 give 1500.
		renegVO.setProperty("RENVLRTOTAL", BigDecimalUtil.getRounded(vlrTotal.subtract(renegVO.asBigDecimalOrZero("RENVLRDESC")), 2));


		// CALCULO CORRECAO PARA PARCELAS GERADAS
		BigDecimal txJuro = BigDecimalUtil.divide(contratoVO.asBigDecimalOrZero("LTVMAISJUROS"), BigDecimal.valueOf(100L), 64);
		// "S" in LTVTABELAPRICE selects Price. Any other value, including null, selects gradient.
		boolean ehPrice = "S".equals(contratoVO.asString("LTVTABELAPRICE"));

		// Numeric schedule fields default to zero when empty. mesBalao and the two dates stay null
		// when empty.
		BigDecimal vlrEntrada = renegVO.asBigDecimalOrZero("RENVLRENTRADA");
		BigDecimal vlrParcelar = renegVO.asBigDecimalOrZero("RENVLRTOTAL");
		BigDecimal vlrBalaoAnual = renegVO.asBigDecimalOrZero("RENVLRBALAO");
		Timestamp dtVencInic = renegVO.asTimestamp("RENDTPARCELA");
		BigDecimal qtdParc = renegVO.asBigDecimalOrZero("RENQTDPARCELA");
		BigDecimal mesBalao = renegVO.asBigDecimal("RENMESBALAO");
		BigDecimal qtdEntrada = renegVO.asBigDecimalOrZero("RENQTDENTRADA");
		Timestamp dtEntrada = renegVO.asTimestamp("RENDTENTRADA");

		// Throughout this file, an amount of one cent or less counts as absent. A balloon above
		// one cent needs RENMESBALAO, but this is checked only when validating.
		if ((vlrBalaoAnual.compareTo(BigDecimal.valueOf(0.01)) > 0) && (mesBalao == null) && (validar)) {
			EntityMetadata meta = new EntityMetadata("TimRenegParcelas");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00447", new MGEModelException("O campo \"" + meta.getFieldLabel("RENMESBALAO") + "\" deve ser informado"));
		}

		// The entrance is taken out of the amount to finance. Example: a total of 1500 with an
		// entrance of 300 leaves 1200. When validating, the entrance also needs a positive count
		// and a date no earlier than the base date.
		if (vlrEntrada.compareTo(BigDecimal.valueOf(0.01)) > 0) {
			vlrParcelar = vlrParcelar.subtract(vlrEntrada);
			if (((qtdEntrada == null) || (BigDecimal.ZERO.compareTo(qtdEntrada) >= 0)) && (validar)) {
				EntityMetadata meta = new EntityMetadata("TimRenegParcelas");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00448", new MGEModelException("O campo \"" + meta.getFieldLabel("RENQTDENTRADA") + "\" deve ser informado com um valor maior que zero"));
			}
			if (((dtEntrada == null) || (dtEntrada.before(dtBaseReneg))) && (validar)) {
				EntityMetadata meta = new EntityMetadata("TimRenegParcelas");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00449", new MGEModelException("O campo \"" + meta.getFieldLabel("RENDTENTRADA") + "\" deve ser informado com uma data maior ou igual a data do campo \"" + meta.getFieldLabel("RENDTBASE") + "\""));
			}
		}

		// A financed amount above one cent needs a positive count and a first due date no earlier
		// than the base date, checked only when validating.
		if (vlrParcelar.compareTo(BigDecimal.valueOf(0.01)) > 0) {
			if (((qtdParc == null) || (BigDecimal.ZERO.compareTo(qtdParc) >= 0)) && (validar)) {
				EntityMetadata meta = new EntityMetadata("TimRenegParcelas");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00450", new MGEModelException("O campo \"" + meta.getFieldLabel("RENQTDPARCELA") + "\" deve ser informado com um valor maior que zero"));
			}
			if (((dtVencInic == null) || (dtVencInic.before(dtBaseReneg))) && (validar)) {
				EntityMetadata meta = new EntityMetadata("TimRenegParcelas");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00451", new MGEModelException("O campo \"" + meta.getFieldLabel("RENDTPARCELA") + "\" deve ser informado com uma data maior ou igual a data do campo \"" + meta.getFieldLabel("RENDTBASE") + "\""));
			}
			// When that date is valid, calcularCarencia adjusts the amount for the gap between the
			// base date and the first due date. Without validation, a null or earlier date simply
			// skips the adjustment.
			if ((dtVencInic != null) && (dtVencInic.compareTo(dtBaseReneg) >= 0)) {
				vlrParcelar = VendaLoteHelper.calcularCarencia(ehPrice, vlrParcelar, dtBaseReneg, dtVencInic, txJuro);
			}
		}
		// RENVLRPARCELAR is what gerarParcelas and recalcularParcelas read after calling this
		// method.
		renegVO.setProperty("RENVLRPARCELAR", BigDecimalUtil.getRounded(vlrParcelar, 2));

		// The cast requires a WrapperVO only when persistir is true.
		if (persistir) {
			((WrapperVO) renegVO).persist(); // Efetuado somente se permitir.
		}

	}

	/**
	 * Gera parcelas à serem persistidas no contrato. Removendo a geração anterior
	 * caso exista.
	 * 
	 * @param rencodigo Código da renegociação.
	 * @throws Exception Lançado caso a renegociação não esteja com estágio 'CA'.
	 */
	public void gerarParcelas(BigDecimal rencodigo) throws Exception {

		// The stage is checked here before the recalculation, which checks it again and throws its
		// own message.
		WrapperVO renegVO = dwf.findByPK("TimRenegParcelas", rencodigo);

		if (!"CA".equals(renegVO.asString("RENESTAGIO"))) {
			EntityMetadata meta = new EntityMetadata("TimRenegParcelas");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01699", new MGEModelException("Não é permitido alterar uma renegociação com estágio diferente de \"" + meta.getFieldOptionLabel("RENESTAGIO", "CA") + "\"."));
		}

		// Recalculates with validation, so missing schedule fields throw before any row is
		// deleted. The values read below come from the freshly recalculated header.
		recalcularSaldoReneg(renegVO, true, true);

		// The rate and the Price flag are derived here exactly as in recalcularSaldoReneg.
		DynamicVO contratoVO = dwf.findByPK("TimContratoVendaLote", renegVO.get("RENCONTRATO"));
		BigDecimal txJuro = BigDecimalUtil.divide(contratoVO.asBigDecimalOrZero("LTVMAISJUROS"), BigDecimal.valueOf(100L), 64);
		boolean ehPrice = "S".equals(contratoVO.asString("LTVTABELAPRICE"));

		BigDecimal qtdParc = renegVO.asBigDecimalOrZero("RENQTDPARCELA");
		Timestamp dtVencInic = renegVO.asTimestamp("RENDTPARCELA");
		// The month is read with a zero default here. Validation above already requires it
		// whenever a balloon above one cent is set.
		BigDecimal mesBalao = renegVO.asBigDecimalOrZero("RENMESBALAO");
		BigDecimal vlrBalaoAnual = renegVO.asBigDecimalOrZero("RENVLRBALAO");
		BigDecimal vlrParcelar = renegVO.asBigDecimalOrZero("RENVLRPARCELAR");

		BigDecimal vlrEntrada = renegVO.asBigDecimalOrZero("RENVLRENTRADA");
		BigDecimal qtdEntrada = renegVO.asBigDecimalOrZero("RENQTDENTRADA");
		Timestamp dtEntrada = renegVO.asTimestamp("RENDTENTRADA");

		// At least one of the entrance or the financed amount must exceed one cent, or nothing is
		// generated.
		if ((vlrEntrada.compareTo(BigDecimal.valueOf(0.01)) <= 0) && (vlrParcelar.compareTo(BigDecimal.valueOf(0.01)) <= 0)) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01700", new MGEModelException("Não é possível gerar parcelas sem ter valor de entrada/sinal ou valor a parcelar maior que (R$ 0,01)"));
		}

		// Deleting first means every call rebuilds the whole schedule instead of adding to it.
		FinderWrapper finderRep = new FinderWrapper("TimRenegNovaParcela", " this.REPRENEG = ? ", rencodigo);
		finderRep.setMaxResults(-1);
		finderRep.setLimitedResultSize(-1);
		dwf.removeByCriteria(finderRep); // Exclui todas que estiverem relacionadas a essa renegociação.

		if (vlrEntrada.compareTo(BigDecimal.valueOf(0.01)) > 0) {

			// Each entrance installment is the entrance divided by the count, rounded to cents.
			// Any rounding remainder is settled on the last installment below.
			BigDecimal vlrParcela = BigDecimalUtil.getRounded(BigDecimalUtil.divide(vlrEntrada, qtdEntrada, 64), 2);

			BigDecimal saldo = vlrEntrada;
			DynamicVO repVO = null;
			// Entrance installments fall due monthly from RENDTENTRADA. They carry no interest, so
			// the amortization equals the installment and the running balance drops by that
			// amount.
			for (int i = 0; i < qtdEntrada.intValue(); i++) {

				repVO = dwf.getDefaultVO("TimRenegNovaParcela");
				repVO.setProperty("REPRENEG", rencodigo);
				repVO.setProperty("REPVLRBALAO", null);
				repVO.setProperty("REPDTVENC", TimTimeUtils.addMonths(dtEntrada, i));
				repVO.setProperty("REPVLRDESDOB", vlrParcela);
				repVO.setProperty("REPVLRJUROS", BigDecimal.ZERO); // Entrada nao calcula juros
				repVO.setProperty("REPVLRAMORT", vlrParcela);
				repVO.setProperty("REPVLRSALDODEV", BigDecimalUtil.getRounded(saldo.subtract(vlrParcela), 2));
				repVO.setProperty("REPTIMORIGEM", "EN");

				saldo = repVO.asBigDecimalOrZero("REPVLRSALDODEV");

				// repVO is reassigned to the created entity, so the adjustment below changes the
				// last stored row.
				repVO = dwf.createEntity("TimRenegNovaParcela", repVO);
			}

			// The remainder can have either sign. Example: 1000 in 3 gives 333.33 each and a
			// remainder of 0.01, so the last becomes 333.34. 1000 in 6 gives 166.67 each and a
			// remainder of −0.02, so the last becomes 166.65.
			if (BigDecimal.ZERO.compareTo(saldo) != 0) {
				repVO.setProperty("REPVLRAMORT", BigDecimalUtil.getRounded(repVO.asBigDecimalOrZero("REPVLRAMORT").add(saldo), 2));
				repVO.setProperty("REPVLRDESDOB", BigDecimalUtil.getRounded(repVO.asBigDecimalOrZero("REPVLRDESDOB").add(saldo), 2));
				repVO.setProperty("REPVLRSALDODEV", BigDecimal.ZERO);
				saldo = BigDecimal.ZERO;
				((WrapperVO) repVO).persist();
			}

		}

		if (vlrParcelar.compareTo(BigDecimal.valueOf(0.01)) > 0) {

			/*
			 * Calcula ou define o Valor total do balão.
			 */
			BigDecimal vlrBalaoTotal = BigDecimal.ZERO;
			if (vlrBalaoAnual.compareTo(BigDecimal.valueOf(0.01)) > 0) {
				// The balloon total is obtained from VendaLoteHelper using the first due date,
				// rate, count, balloon month and annual balloon, and is removed from the base used
				// for the regular installment.
				vlrBalaoTotal = VendaLoteHelper.calcularBalaoTotal(ehPrice, dtVencInic, txJuro, qtdParc.intValue(), mesBalao.intValue(), vlrBalaoAnual);
			}

			/*
			 * Define o valor da parcela de acordo com as condições informadas.
			 */
			BigDecimal vlrParcela = VendaLoteHelper.calcularValorParcela(ehPrice, vlrParcelar.subtract(vlrBalaoTotal), txJuro, qtdParc.intValue());

			BigDecimal saldo = vlrParcelar;
			BigDecimal vlrParcOrig = vlrParcela;
			// In a balloon month, the installment is the regular value plus the annual balloon,
			// rounded to cents.
			BigDecimal vlrParcBalao = BigDecimalUtil.getRounded(vlrBalaoAnual.add(vlrParcela), 2);

			BigDecimal vlrBalao = null;
			Calendar calendar = Calendar.getInstance();

			Timestamp dtVencAtual = null;
			DynamicVO repVO = null;
			// Each iteration writes one financing row and carries its remaining balance into the
			// next.
			for (int i = 0; i < qtdParc.intValue(); i++) {

				// Vencimentos mensais a partir da data da primeira parcela
				dtVencAtual = TimTimeUtils.addMonths(dtVencInic, i);

				// A balloon month is found by the calendar month of each due date. Calendar.MONTH
				// is zero-based, hence the +1. Example: with a balloon month of 12 and a first due
				// date in March, i = 9 falls in December. Without a balloon, vlrBalao stays null
				// and the installment stays the computed value.
				if (vlrBalaoAnual.compareTo(BigDecimal.valueOf(0.01)) > 0) {

					calendar.setTimeInMillis(dtVencAtual.getTime());
					if (calendar.get(Calendar.MONTH) + 1 == mesBalao.intValue()) {
						vlrParcela = vlrParcBalao;
						vlrBalao = vlrBalaoAnual;
					} else {
						vlrParcela = vlrParcOrig;
						vlrBalao = null;
					}
				}

				repVO = dwf.getDefaultVO("TimRenegNovaParcela");
				repVO.setProperty("REPRENEG", rencodigo);
				repVO.setProperty("REPDTVENC", dtVencAtual);
				repVO.setProperty("REPVLRBALAO", vlrBalao);
				repVO.setProperty("REPVLRDESDOB", vlrParcela);

				// Under Price, interest is the running balance × rate and the amortization is the
				// installment minus interest. Example: balance 1200 at 0.01 gives interest 12.00,
				// so an installment of 106.62 amortizes 94.62 and leaves 1105.38. Under gradient,
				// interest is zero and the whole installment amortizes.
				if (ehPrice) {
					repVO.setProperty("REPVLRJUROS", BigDecimalUtil.getRounded(saldo.multiply(txJuro), 2));
				} else {
					repVO.setProperty("REPVLRJUROS", BigDecimal.ZERO);
				}

				repVO.setProperty("REPVLRAMORT", BigDecimalUtil.getRounded(vlrParcela.subtract(repVO.asBigDecimalOrZero("REPVLRJUROS")), 2));
				repVO.setProperty("REPVLRSALDODEV", BigDecimalUtil.getRounded(saldo.subtract(repVO.asBigDecimalOrZero("REPVLRAMORT")), 2));
				repVO.setProperty("REPTIMORIGEM", "FI");

				saldo = repVO.asBigDecimalOrZero("REPVLRSALDODEV");

				repVO = dwf.createEntity("TimRenegNovaParcela", repVO);
			}

			// Settles any remaining balance on the last financing row, as for the entrance rows.
			if (BigDecimal.ZERO.compareTo(saldo) != 0) {
				repVO.setProperty("REPVLRAMORT", BigDecimalUtil.getRounded(repVO.asBigDecimalOrZero("REPVLRAMORT").add(saldo), 2));
				repVO.setProperty("REPVLRDESDOB", BigDecimalUtil.getRounded(repVO.asBigDecimalOrZero("REPVLRDESDOB").add(saldo), 2));
				repVO.setProperty("REPVLRSALDODEV", BigDecimal.ZERO);
				saldo = BigDecimal.ZERO;
				((WrapperVO) repVO).persist();
			}

		}

	}

	/**
	 * Recalcula o vencimento e o valor das parcelas .
	 * 
	 * @param rencodigo Código da renegociação.
	 * @throws Exception Lançado caso a renegociação não esteja com estágio 'CA'.
	 */
	public void recalcularParcelas(BigDecimal rencodigo) throws Exception {

		// Stage and recalculation work as in gerarParcelas, so RENVLRPARCELAR is current before it
		// is read below.
		WrapperVO renegVO = dwf.findByPK("TimRenegParcelas", rencodigo);

		if (!"CA".equals(renegVO.asString("RENESTAGIO"))) {
			EntityMetadata meta = new EntityMetadata("TimRenegParcelas");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01701", new MGEModelException("Não é permitido alterar uma renegociação com estágio diferente de \"" + meta.getFieldOptionLabel("RENESTAGIO", "CA") + "\"."));
		}

		recalcularSaldoReneg(renegVO, true, true);

		DynamicVO contratoVO = dwf.findByPK("TimContratoVendaLote", renegVO.asBigDecimal("RENCONTRATO"));
		BigDecimal txJuro = BigDecimalUtil.divide(contratoVO.asBigDecimalOrZero("LTVMAISJUROS"), BigDecimal.valueOf(100L), 64);
		boolean ehPrice = "S".equals(contratoVO.asString("LTVTABELAPRICE"));

		BigDecimal qtdParc = renegVO.asBigDecimalOrZero("RENQTDPARCELA");
		Timestamp dtVencInic = renegVO.asTimestamp("RENDTPARCELA");
		BigDecimal vlrParcelar = renegVO.asBigDecimalOrZero("RENVLRPARCELAR");

		// Counts every schedule row for this renegotiation, of either origin. This method only
		// rewrites existing rows and never creates them, so an empty schedule is rejected.
		StringBuilder sqlQtdRep = new StringBuilder();
		sqlQtdRep.append(" SELECT COUNT(*) QTD ");
		sqlQtdRep.append(" FROM TIMREP ");
		sqlQtdRep.append(" WHERE REPRENEG = ? ");

		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(dwf.getDWF(), sqlQtdRep.toString(), rencodigo, rset);
		query.execute();

		if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue("QTD")) >= 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01702", new MGEModelException("Não existem parcelas geradas para recalcular"));
		}

		if (vlrParcelar.compareTo(BigDecimal.valueOf(0.01)) <= 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01703", new MGEModelException("Não é possível recalcular parcelas sem ter valor a parcelar maior que (R$ 0,01)"));
		}

		// The same Query and visitor are reused with new SQL and argument. This reads the stored
		// balloon of each financing row in due-date order.
		StringBuilder sqlBalao = new StringBuilder();
		sqlBalao.append(" SELECT ");
		sqlBalao.append(" \tREPVLRBALAO ");
		sqlBalao.append(" FROM TIMREP ");
		sqlBalao.append(" WHERE REPRENEG = ? ");
		sqlBalao.append(" AND REPTIMORIGEM = 'FI' ");
		sqlBalao.append(" ORDER BY REPDTVENC ASC ");

		query.setResultSetVisitor(rset);
		query.setSql(sqlBalao.toString());
		query.setArgument(rencodigo);
		query.execute();

		// Calculando o valor total de todos os balões. Considerando a taxa de juros.
		BigDecimal vlrBalaoTotal = BigDecimal.ZERO;

		List<BigDecimal> vlrBalaoColl = rset.getList("REPVLRBALAO");
		// Under Price, each balloon is discounted by (1 + rate)^(i + 1), where i is its position
		// in the list. Example: rate 0.01 and a balloon of 1000 at i = 11 give 1000 / 1.01^12 ≈
		// 887.45. Under gradient, balloons are summed as they are.
		for (int i = 0; i < vlrBalaoColl.size(); i++) {

			BigDecimal vlrBalao = vlrBalaoColl.get(i);

			if (vlrBalao != null) {
				if (ehPrice) { // Se for PRICE recalcula com juros cumulativos.
					vlrBalaoTotal = vlrBalaoTotal.add(BigDecimalUtil.divide(BigDecimal.ONE, txJuro.add(BigDecimal.ONE).pow(i + 1), 64).multiply(vlrBalao));
				} else {
					vlrBalaoTotal = vlrBalaoTotal.add(vlrBalao);
				}
			}
		}

		// Only financing rows are recalculated, and entrance rows stay as they were. The due-date
		// order must match the order used for the balloon list.
		FinderWrapper finderRep = new FinderWrapper("TimRenegNovaParcela", " this.REPRENEG = ? AND this.REPTIMORIGEM = 'FI' ", rencodigo);
		finderRep.setOrderBy(" REPDTVENC ASC ");
		finderRep.setMaxResults(-1);
		finderRep.setLimitedResultSize(-1);

		// The base installment uses RENQTDPARCELA, but the loop walks the existing rows, so the
		// row count decides how many are updated.
		BigDecimal vlrParcela = VendaLoteHelper.calcularValorParcela(ehPrice, vlrParcelar.subtract(vlrBalaoTotal), txJuro, qtdParc.intValue());
		BigDecimal saldo = vlrParcelar;

		List<WrapperVO> repColl = new ArrayList<WrapperVO>(dwf.findByFinder(finderRep));

		WrapperVO repVO = null;
		for (int i = 0; i < repColl.size(); i++) {

			repVO = repColl.get(i);
			// Due dates are spread monthly from RENDTPARCELA by position. Each row keeps its
			// stored balloon, and that balloon is added on top of the new base installment.
			repVO.set("REPDTVENC", TimTimeUtils.addMonths(dtVencInic, i));
			repVO.set("REPVLRDESDOB", BigDecimalUtil.getRounded(vlrParcela.add(repVO.asBigDecimalOrZero("REPVLRBALAO")), 2));
			if (ehPrice) {
				// Interest and amortization follow the same rule as in gerarParcelas, starting
				// from RENVLRPARCELAR.
				repVO.set("REPVLRJUROS", BigDecimalUtil.getRounded(saldo.multiply(txJuro), 2));
			} else {
				repVO.set("REPVLRJUROS", BigDecimal.ZERO);
			}
			repVO.set("REPVLRAMORT", BigDecimalUtil.getRounded(repVO.asBigDecimalOrZero("REPVLRDESDOB").subtract(repVO.asBigDecimalOrZero("REPVLRJUROS")), 2));
			repVO.set("REPVLRSALDODEV", BigDecimalUtil.getRounded(saldo.subtract(repVO.asBigDecimalOrZero("REPVLRAMORT")), 2));

			saldo = repVO.asBigDecimalOrZero("REPVLRSALDODEV");

			repVO.persist();
		}

		// Caso por arredondamento o saldo seja diferente de ZERO, joga toda a variação do
		// saldo na última parcela.
		if ((repVO != null) && (BigDecimal.ZERO.compareTo(saldo) != 0)) {
			repVO.setProperty("REPVLRAMORT", BigDecimalUtil.getRounded(repVO.asBigDecimalOrZero("REPVLRAMORT").add(saldo), 2));
			repVO.setProperty("REPVLRDESDOB", BigDecimalUtil.getRounded(repVO.asBigDecimalOrZero("REPVLRDESDOB").add(saldo), 2));
			repVO.setProperty("REPVLRSALDODEV", BigDecimal.ZERO);
			saldo = BigDecimal.ZERO;
			repVO.persist();
		}

	}

	/**
	 * Executes the renegotiation. After a validating recalculation and consistency checks, it
	 * turns the schedule rows into new Financeiro titles and passes the originals and the new
	 * titles to RenegociacaoHelper.renegociar. It then links each row to its new NUFIN and moves
	 * the header to "EF".
	 */
	public void efetivar(WrapperVO renegVO) throws Exception {
		if (!"CA".equals(renegVO.asString("RENESTAGIO"))) {
			EntityMetadata meta = new EntityMetadata("TimRenegParcelas");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01704", new MGEModelException("Não é permitido efetivar renegociação com estágio diferente de \"" + meta.getFieldOptionLabel("RENESTAGIO", "CA") + "\"."));
		}

		recalcularSaldoReneg(renegVO, true, true);

		// Any schedule row with a negative balloon blocks execution.
		StringBuilder sqlBalaoNegativo = new StringBuilder();
		sqlBalaoNegativo.append(" SELECT COUNT(*) QTD ");
		sqlBalaoNegativo.append(" FROM TIMREP ");
		sqlBalaoNegativo.append(" WHERE REPRENEG = ? ");
		sqlBalaoNegativo.append(" AND REPVLRBALAO < 0 ");

		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(sqlBalaoNegativo.toString(), renegVO.get("RENCODIGO"), rset);
		query.execute();

		if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue("QTD")) < 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01705", new MGEModelException("Não é permitido valor de balão negativo"));
		}

		StringBuilder sqlTotalAmort = new StringBuilder();
		sqlTotalAmort.append(" SELECT NVL(SUM(NVL(REPVLRAMORT,0)),0) TOTAL ");
		sqlTotalAmort.append(" FROM TIMREP ");
		sqlTotalAmort.append(" WHERE REPRENEG = ? ");

		query.setSql(sqlTotalAmort.toString());
		query.setArgument(renegVO.get("RENCODIGO"));

		query.setResultSetVisitor(rset);
		query.execute();

		// The header total may exceed the sum of amortizations by at most 5. Example: with a total
		// of 1500, a sum of 1496 passes (1495 > 1496 is false), while 1494 fails.
		if (renegVO.asBigDecimalOrZero("RENVLRTOTAL").subtract(BigDecimal.valueOf(5L)).compareTo((BigDecimal) rset.getFirstValue("TOTAL")) > 0) {
			EntityMetadata meta = new EntityMetadata("TimRenegParcelas");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01706", new MGEModelException("O campo \"" + meta.getFieldLabel("RENVLRTOTAL") + "\" não pode ter um valor maior que a soma das amortizações das novas parcelas."));
		}

		// Counts origin rows whose title no longer exists in TGFFIN, or exists but has RECDESP
		// other than 1 or a filled DHBAIXA. Any such row blocks execution.
		StringBuilder sqlTitOrigInvalidos = new StringBuilder();
		sqlTitOrigInvalidos.append(" SELECT COUNT(*) QTD ");
		sqlTitOrigInvalidos.append(" FROM TIMREO ");
		sqlTitOrigInvalidos.append(" WHERE REORENEG = ? ");
		sqlTitOrigInvalidos.append(" AND (NOT EXISTS ( ");
		sqlTitOrigInvalidos.append(" \tSELECT NULL ");
		sqlTitOrigInvalidos.append(" \tFROM TGFFIN ");
		sqlTitOrigInvalidos.append(" \tWHERE NUFIN = REONUFIN ");
		sqlTitOrigInvalidos.append(" ) OR EXISTS ( ");
		sqlTitOrigInvalidos.append(" \tSELECT NULL ");
		sqlTitOrigInvalidos.append(" \tFROM TGFFIN ");
		sqlTitOrigInvalidos.append(" \tWHERE NUFIN = REONUFIN ");
		sqlTitOrigInvalidos.append(" \tAND ( ");
		sqlTitOrigInvalidos.append(" \t\tRECDESP != 1 ");
		sqlTitOrigInvalidos.append(" \t\tOR DHBAIXA IS NOT NULL ");
		sqlTitOrigInvalidos.append(" \t) ");
		sqlTitOrigInvalidos.append(" )) ");

		query.setSql(sqlTitOrigInvalidos.toString());
		query.setArgument(renegVO.get("RENCODIGO"));
		query.setResultSetVisitor(rset);
		query.execute();

		if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue("QTD")) < 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01707", new MGEModelException("Não é possível efetivar está renegociação, alguns títulos de origem foram baixados, removidos, renegociados ou cancelados."));
		}

		Timestamp dtBaseReneg = renegVO.asTimestamp("RENDTBASE");
		// The operation type from this parameter is applied to every new title built below.
		BigDecimal topReneg = MGEParameters.requiredAsBigDecimal("mge.timlte", "br.com.meldaria.timloteamento.parametro.timtoprenegvl");

		// nureneg starts at zero. After renegociar it is read back from dadosReneg and stored in
		// RENNURENEG.
		DadosRenegociacao dadosReneg = new DadosRenegociacao();
		dadosReneg.setNureneg(BigDecimal.ZERO);
		dadosReneg.setManterNossoNumero(false);
		dadosReneg.setDescontoMultasJuros(0);
		dadosReneg.setRenegContatoDif(true);
		dadosReneg.setAtualizaMetas(false);
		dadosReneg.setCopiarRateio(false);

		// The origin titles are loaded as entities. Their interest and fine become the originals
		// in dadosReneg, and the same collection is the argument to renegociar.
		FinderWrapper finderOrigFin = new FinderWrapper("Financeiro", " EXISTS ( SELECT NULL FROM TIMREO WHERE REORENEG = ? AND REONUFIN = NUFIN )", renegVO.get("RENCODIGO"));
		finderOrigFin.setMaxResults(-1);
		finderOrigFin.setLimitedResultSize(-1);

		Collection<PersistentLocalEntity> parcelaOrigColl = dwf.getDWF().findByDynamicFinder(finderOrigFin);

		DynamicVO origFinVO = null;
		for (PersistentLocalEntity origFinPLE : parcelaOrigColl) {
			origFinVO = (DynamicVO) origFinPLE.getValueObject();
			dadosReneg.addTitOriginal(new DadosRenegociacao.Financeiro(origFinVO.asBigDecimal("NUFIN"), origFinVO.asBigDecimalOrZero("VLRJURO"), origFinVO.asBigDecimalOrZero("VLRMULTA")));
		}

		DynamicVO contratoVO = dwf.findByPK("TimContratoVendaLote", renegVO.get("RENCONTRATO"));
		// Separate templates are built from the contract for entrance and financing titles. NUFIN
		// is cleared so that each clone becomes a new title.
		DynamicVO clonedFinEntVO = VendaLoteHelper.parcelaModeloEntrada(contratoVO);
		DynamicVO clonedFinVO = VendaLoteHelper.parcelaModeloFinanciamento(contratoVO);
		clonedFinEntVO.setProperty("NUFIN", null);
		clonedFinEntVO.setProperty("TIMRENEGLOTE", null); // NUNCA PODE SER 0 OU PREENCHIDO
		clonedFinEntVO.setProperty("TIMRENEGCANCLOTE", null); // NUNCA PODE SER 0 OU PREENCHIDO
		clonedFinVO.setProperty("NUFIN", null);
		clonedFinVO.setProperty("TIMRENEGLOTE", null); // NUNCA PODE SER 0 OU PREENCHIDO
		clonedFinVO.setProperty("TIMRENEGCANCLOTE", null); // NUNCA PODE SER 0 OU PREENCHIDO

		// Only rows above one cent become titles.
		FinderWrapper finderRep = new FinderWrapper("TimRenegNovaParcela", " this.REPRENEG = ? AND REPVLRDESDOB > 0.01 ", renegVO.get("RENCODIGO"));
		finderRep.setOrderBy(" REPDTVENC ASC ");
		finderRep.setMaxResults(-1);
		finderRep.setLimitedResultSize(-1);

		List<DynamicVO> finNewColl = new ArrayList<DynamicVO>();
		Map<WrapperVO, DynamicVO> repParaFinEnt = new HashMap<WrapperVO, DynamicVO>();
		Map<WrapperVO, DynamicVO> repParaFin = new HashMap<WrapperVO, DynamicVO>();

		DynamicVO finNewVO = null;
		// Each row gets a clone of the template matching its origin, "EN" or any other value. The
		// two maps keep each row paired with its title so NUFIN can be written back later.
		for (WrapperVO repVO : dwf.findByDynamicFinder(finderRep)) {

			finNewVO = null;
			if ("EN".equals(repVO.get("REPTIMORIGEM"))) {
				finNewVO = clonedFinEntVO.buildClone();
			} else {
				finNewVO = clonedFinVO.buildClone();
			}

			finNewVO.setProperty("VLRDESDOB", repVO.get("REPVLRDESDOB"));
			finNewVO.setProperty("DTVENC", repVO.get("REPDTVENC"));
			finNewVO.setProperty("TIMORIGEM", repVO.get("REPTIMORIGEM"));

			if ("EN".equals(repVO.get("REPTIMORIGEM"))) {
				repParaFinEnt.put(repVO, finNewVO);
			} else {
				repParaFin.put(repVO, finNewVO);
			}

			finNewColl.add(finNewVO);
			dadosReneg.addTitParcelado(finNewVO);
		}

		// Orders titles by DTVENC, earliest first, with null titles and null dates last.
		Comparator<DynamicVO> sorterDtVencAsc = new Comparator<DynamicVO>() {
			@Override
			public int compare(DynamicVO o1, DynamicVO o2) {
				if ((o1 == null) && (o2 == null)) {
					return 0;
				} else if ((o1 != null) && (o2 == null)) {
					return -1;
				} else if ((o1 == null) && (o2 != null)) {
					return 1;
				} else if ((o1 == o2) || (o1.equals(o2))) {
					return 0;
				}

				Timestamp dtVenc1 = o1.asTimestamp("DTVENC");
				Timestamp dtVenc2 = o2.asTimestamp("DTVENC");

				if ((dtVenc1 == null) && (dtVenc2 == null)) {
					return 0;
				} else if ((dtVenc1 != null) && (dtVenc2 == null)) {
					return -1;
				} else if ((dtVenc1 == null) && (dtVenc2 != null)) {
					return 1;
				} else if (dtVenc1 == dtVenc2) {
					return 0;
				}

				return dtVenc1.compareTo(dtVenc2);
			}
		};

		// HashMap values have no defined order, so the financing titles are sorted before they are
		// numbered.
		List<DynamicVO> sortedNewFinColl = new ArrayList<DynamicVO>(repParaFin.values());
		Collections.sort(sortedNewFinColl, sorterDtVencAsc);

		// Entrance titles get TIMPARCELA 0, and financing titles get 1 to n by due date. Example:
		// financing titles due in January, February and March get 1, 2 and 3.
		for (DynamicVO finEntVO : repParaFinEnt.values()) {
			finEntVO.setProperty("TIMPARCELA", BigDecimal.ZERO);
		}

		for (int i = 0; i < sortedNewFinColl.size(); i++) {
			DynamicVO finVO = sortedNewFinColl.get(i);
			finVO.setProperty("TIMPARCELA", BigDecimal.ONE.add(BigDecimal.valueOf(i)));
		}

		DynamicVO finVO;
		WrapperVO repVO;
		// Entrance titles take the row's value and due date, the renegotiation operation type, and
		// the base date as negotiation and entry dates, and then get their entrance details.
		for (Map.Entry<WrapperVO, DynamicVO> entry : repParaFinEnt.entrySet()) {

			finVO = entry.getValue();
			repVO = entry.getKey();

			finVO.setProperty("VLRDESDOB", repVO.get("REPVLRDESDOB"));
			finVO.setProperty("DTVENCINIC", repVO.get("REPDTVENC"));
			finVO.setProperty("DTVENC", repVO.get("REPDTVENC"));

			finVO.setProperty("CODTIPOPER", topReneg);
			finVO.setProperty("DHTIPOPER", null);
			finVO.setProperty("DTNEG", dtBaseReneg);
			finVO.setProperty("DTENTSAI", dtBaseReneg);
			finVO.setProperty("TIMORIGEM", repVO.get("REPTIMORIGEM"));

			VendaLoteHelper.definirEntradaDetalhamentos(finVO);
		}

		// Price financing titles get details built from the row's stored interest and
		// amortization. Gradient titles get details from their own rule.
		boolean ehPrice = "S".equals(contratoVO.asString("LTVTABELAPRICE"));
		for (Map.Entry<WrapperVO, DynamicVO> entry : repParaFin.entrySet()) {

			finVO = entry.getValue();
			repVO = entry.getKey();

			finVO.setProperty("VLRDESDOB", repVO.get("REPVLRDESDOB"));
			finVO.setProperty("DTVENCINIC", repVO.get("REPDTVENC"));
			finVO.setProperty("DTVENC", repVO.get("REPDTVENC"));

			finVO.setProperty("CODTIPOPER", topReneg);
			finVO.setProperty("DHTIPOPER", null);
			finVO.setProperty("DTNEG", dtBaseReneg);
			finVO.setProperty("DTENTSAI", dtBaseReneg);
			finVO.setProperty("TIMORIGEM", repVO.get("REPTIMORIGEM"));

			if (ehPrice) {
				VendaLoteHelper.definirFinancPriceDetalhamentos(finVO, (BigDecimal) repVO.get("REPVLRJUROS"), (BigDecimal) repVO.get("REPVLRAMORT"));
			} else {
				VendaLoteHelper.definirFinancGradienteDetalhamentos(finVO);
			}
		}

		// The map is keyed by the title VO, so the same objects must still be in use when the
		// details are persisted after renegociar.
		Map<DynamicVO, Collection<DynamicVO>> finDetaColl = new HashMap<DynamicVO, Collection<DynamicVO>>();
		for (DynamicVO parcelaVO : finNewColl) {
			finDetaColl.put(parcelaVO, parcelaVO.asCollection("TimDetalhamentoLoteamento"));
			parcelaVO.setProperty("TimDetalhamentoLoteamento", null); // Os detalhamentos são persistidos separadamente após a renegociação.
		}

		// Validates all new titles together before any financial change is made.
		VendaLoteHelper.validarParcelas(finNewColl);

		// The session flag is cleared in finally, so later financial moves in the same session are
		// not marked as renegotiation even if renegociar throws.
		try {
			// Sinaliza na sessão que o financeiro está sendo movimentado por renegociação.
			JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
			RenegociacaoHelper.setupContext(ServiceContext.getCurrent());

			RenegociacaoHelper negHelper = new RenegociacaoHelper();
			negHelper.setCodigoUsuario(((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID());
			negHelper.setDadosRenegociacao(dadosReneg);
			negHelper.renegociar(parcelaOrigColl);
		} finally {
			JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
		}

		// Details are persisted only after renegociar, once the new titles have been processed.
		for (DynamicVO parcelaVO : finNewColl) {
			VendaLoteHelper.persistirDetalhamentos(parcelaVO, finDetaColl.get(parcelaVO));
		}

		VendaLoteHelper.liberarParcelas(contratoVO);

		// NUFIN is read from the same VO objects that were handed to dadosReneg. Storing it on
		// each row is what cancelar later checks.
		for (Map.Entry<WrapperVO, DynamicVO> entry : repParaFinEnt.entrySet()) {
			entry.getKey().set("REPNUFIN", entry.getValue().getProperty("NUFIN"));
			entry.getKey().persist();
		}

		for (Map.Entry<WrapperVO, DynamicVO> entry : repParaFin.entrySet()) {
			entry.getKey().set("REPNUFIN", entry.getValue().getProperty("NUFIN"));
			entry.getKey().persist();
		}

		// The stage and the renegotiation number are persisted together, after all title work has
		// finished.
		renegVO.set("RENESTAGIO", "EF");
		renegVO.set("RENNURENEG", dadosReneg.getNureneg());
		renegVO.persist();
	}

	/**
	 * Undoes an executed renegotiation through RenegociacaoHelper.desfazer. This succeeds only
	 * while every new title still exists, is a receivable, is open and has no NOSSONUM.
	 */
	public void cancelar(WrapperVO renegVO) throws Exception {
		if (!"EF".equals(renegVO.asString("RENESTAGIO"))) {
			EntityMetadata meta = new EntityMetadata("TimRenegParcelas");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01708", new MGEModelException("Não é permitido cancelar renegociação com estágio diferente de \"" + meta.getFieldOptionLabel("RENESTAGIO", "EF") + "\"."));
		}

		// The number is read before the header field is cleared below.
		BigDecimal nuReneg = renegVO.asBigDecimal("RENNURENEG");
		// The count adds two parts: rows whose title is gone, and linked titles with RECDESP 0, a
		// filled DHBAIXA or a non-blank NOSSONUM. The same RENCODIGO is bound to both
		// placeholders.
		StringBuilder sqlRenegBaixImpRem = new StringBuilder();
		sqlRenegBaixImpRem.append(" SELECT SUM(QTD) QTD ");
		sqlRenegBaixImpRem.append(" FROM ( ");
		sqlRenegBaixImpRem.append(" \tSELECT COUNT(*)QTD ");
		sqlRenegBaixImpRem.append(" \tFROM TIMREP ");
		sqlRenegBaixImpRem.append(" \tWHERE REPRENEG = ? ");
		sqlRenegBaixImpRem.append(" \tAND NOT EXISTS ( ");
		sqlRenegBaixImpRem.append(" \t\tSELECT NULL ");
		sqlRenegBaixImpRem.append(" \t\tFROM TGFFIN ");
		sqlRenegBaixImpRem.append(" \t\tWHERE NUFIN = REPNUFIN ");
		sqlRenegBaixImpRem.append(" \t) ");
		sqlRenegBaixImpRem.append(" \tUNION ALL ");
		sqlRenegBaixImpRem.append(" \tSELECT COUNT(*)QTD ");
		sqlRenegBaixImpRem.append(" \tFROM TGFFIN ");
		sqlRenegBaixImpRem.append(" \tWHERE (RECDESP = 0  ");
		sqlRenegBaixImpRem.append(" \t\tOR DHBAIXA IS NOT NULL  ");
		sqlRenegBaixImpRem.append(" \t\tOR LENGTH(TIMTRIM(NOSSONUM)) > 0 ) ");
		sqlRenegBaixImpRem.append(" \tAND EXISTS ( ");
		sqlRenegBaixImpRem.append(" \t\tSELECT NULL ");
		sqlRenegBaixImpRem.append(" \t\tFROM TIMREP ");
		sqlRenegBaixImpRem.append(" \t\tWHERE REPRENEG = ? ");
		sqlRenegBaixImpRem.append(" \t\tAND REPNUFIN = NUFIN ");
		sqlRenegBaixImpRem.append(" \t) ");
		sqlRenegBaixImpRem.append(" )SUMQTD ");

		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(sqlRenegBaixImpRem.toString(), new Object[] { renegVO.get("RENCODIGO"), renegVO.get("RENCODIGO") }, rset);
		query.execute();

		if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getFirstValue("QTD")) < 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01709", new MGEModelException("Não é possível cancelar a renegociação, uma ou mais parcelas foi renegociada, baixada, impressa ou removida."));
		}

		// Both session flags are set before desfazer. The finally block clears them and closes the
		// JDBC session even if desfazer fails.
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwf.getJdbcWrapper();

			JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", Boolean.TRUE);

			RenegociacaoHelper.setupContext(ServiceContext.getCurrent());
			RenegociacaoHelper renegHelper = new RenegociacaoHelper();

			renegHelper.desfazer(nuReneg, dwf.getDWF(), jdbc);
		} finally {
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", Boolean.FALSE);
			JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
			JdbcWrapper.closeSession(jdbc);
		}

		// The header loses its renegotiation number and moves to "CN".
		renegVO.setProperty("RENNURENEG", null);
		renegVO.setProperty("RENESTAGIO", "CN");
		
		try{
			// The CANCELANDO flag is set only around this persist and cleared in finally, so only
			// this save sees it.
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimRenegParcelasListener.CANCELANDO",true);
			renegVO.persist();
		}finally{
			JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimRenegParcelasListener.CANCELANDO",false);
		}

	}
}
