/*
 * Gathers, for one loteamento and one cliente, the cancelled contracts whose effective rescission
 * frees a balance and the open contracts that can take it up, and packs both into a Saldo with its
 * totals. levantCancelado and levantAberto each run one finder over TimContratoVendaLote, filtered
 * by loteam and cliente, then do lookups for each contract: rescisaoAtiva for cancelled ones, and
 * the contract record plus the current parcel value for open ones. levantarSaldo builds the result
 * from scratch. realizarRecalculo re-reads the open contracts and applies the caller's edited
 * quantity, amount and first due date before recomputing. A failed lookup throws an
 * MGEModelException and no Saldo is returned.
 */
package br.com.meldaria.timloteamento.model.aprovsaldo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo.DadosRefinanc;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class LevantSaldoHelper {

	/**
	 * Facade shared by the instance queries; the static rescisaoAtiva cannot reach it and builds
	 * its own.
	 */
	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	
	/**
	 * Approval date handed unchanged to every ContratoAberto built by levantAberto.
	 */
	private Timestamp dtAprovSaldo;

	/**
	 * loteam and cliente are bound, in that order, to the last two placeholders of both contract
	 * queries.
	 */
	private BigDecimal loteam;
	private BigDecimal cliente;

	/**
	 * Returns the effective ('EF') rescission with the highest DLVCODIGO for the contract; the
	 * descending order with a one-row limit picks the newest when several exist. Throws TIM_E01253
	 * when there is none.
	 */
	static DynamicVO rescisaoAtiva(BigDecimal nuContrato) throws Exception {
		EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();

		FinderWrapper finder = new FinderWrapper("TimRescisao", " DLVCONTRATO = ? AND DLVESTAGIO = 'EF' ", nuContrato);
		finder.setMaxResults(1);
		finder.setOrderBy(" DLVCODIGO DESC ");

		Collection<DynamicVO> rescisaoVOList = dwf.findByDynamicFinderAsVO(finder);

		if (rescisaoVOList.isEmpty())
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01253", new MGEModelException(
					"O contrato de nº(" + nuContrato + ") não possui rescisão efetivada."));

		return rescisaoVOList.iterator().next();
	}

	LevantSaldoHelper(Timestamp dtAprovSaldo, BigDecimal loteam, BigDecimal cliente) throws Exception {
		this.dtAprovSaldo = dtAprovSaldo;
		this.loteam = loteam;
		this.cliente = cliente;
	}

	private DadosRefinanc buscarDadosRefinanc(BigDecimal nuContrato) throws Exception {
		DynamicVO contratoVO = (DynamicVO) this.dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", nuContrato);

		DadosRefinanc dadosRefinanc = new DadosRefinanc(contratoVO);
		
		return dadosRefinanc;
	}

	/**
	 * The subquery is correlated on TIMORIGEM, so the oldest open row of every origin passes the
	 * filter, not just the single oldest row of the contract; the ordering below then decides
	 * which origin wins.
	 */
	private BigDecimal findValorParcelaAtual(BigDecimal nuContrato) throws Exception {
		// VALOR DE DESDOBRAMENTO DA PARCELA EM ABERTO DE VENCIMENTO MAIS ANTIGO
		StringBuilder where = new StringBuilder();
		where.append(" TIMCONTRATOLTV = ?  ");
		where.append(" AND RECDESP = 1  ");
		where.append(" AND TIMORIGEM IN ('FI','EN','AR','PC','PD','PI','AC')  ");
		where.append(" AND DHBAIXA IS NULL  ");
		where.append(" AND DTVENCINIC = (  ");
		where.append(" 	SELECT MIN(FIN.DTVENCINIC) 	 ");
		where.append(" 	FROM TGFFIN FIN 	 ");
		where.append(" 	WHERE FIN.TIMCONTRATOLTV = this.TIMCONTRATOLTV 	 ");
		where.append(" 	AND FIN.RECDESP = this.RECDESP 	 ");
		where.append(" 	AND FIN.TIMORIGEM = this.TIMORIGEM 	 ");
		where.append(" 	AND FIN.DHBAIXA IS NULL  ");
		where.append(" ) ");

		// Ranks FI first, then EN, then AR, then every other origin at the same rank, and the
		// one-row limit keeps the first. Example: if FI's oldest open parcel falls due later than
		// EN's, both rows pass the filter and the FI row's VLRDESDOB is returned. Origins sharing
		// rank 3 are not ordered among themselves.
		StringBuilder orderBy = new StringBuilder();
		orderBy.append(" CASE WHEN TIMORIGEM = 'FI' THEN 0 ");
		orderBy.append(" WHEN TIMORIGEM = 'EN' THEN 1 ");
		orderBy.append(" WHEN TIMORIGEM = 'AR' THEN 2 ");
		orderBy.append(" ELSE 3 END ASC ");

		FinderWrapper finderUltParc = new FinderWrapper("Financeiro", where.toString(), nuContrato);
		finderUltParc.setOrderBy(orderBy.toString());
		finderUltParc.setMaxResults(1);
		Collection<DynamicVO> parcelas = this.dwf.findByDynamicFinderAsVO(finderUltParc);

		// Throws TIM_E01254 when the contract has no open receivable row of the listed origins.
		if (parcelas.isEmpty())
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01254",
					new MGEModelException("Não foi localizada nenhuma parcela de financiamento, "
							+ "entrada/sinal ou diferenciada, aberta para o contrato nº(" + nuContrato + ")."));

		return parcelas.iterator().next().asBigDecimalOrZero("VLRDESDOB");
	}

	/**
	 * Lists cancelled ('CA') contracts of this loteamento and cliente that have an effective
	 * rescission flagged DLVAPROVEITHASALDO = 'S' and an open payable row of origin 'DR' (RECDESP
	 * = -1) tied to a rescission. The results are ordered by contract number.
	 */
	private List<Contrato> levantCancelado() throws Exception {
		StringBuilder where = new StringBuilder();
		where.append(" LTVESTAGIO = 'CA'  ");
		where.append(" AND EXISTS (  ");
		where.append(" 	SELECT NULL  ");
		where.append(" 	FROM TIMDLV  ");
		where.append(" 	WHERE DLVCONTRATO = LTVCODIGO  ");
		where.append(" 	AND DLVESTAGIO = 'EF'  ");
		where.append(" 	AND DLVAPROVEITHASALDO = 'S'  ");
		where.append(" )  ");
		where.append(" AND EXISTS (  ");
		where.append(" 	SELECT NULL  ");
		where.append(" 	FROM TGFFIN  ");
		where.append(" 	WHERE TIMCONTRATOLTV = LTVCODIGO  ");
		where.append(" 	AND TIMRESCISAOLTV IS NOT NULL  ");
		where.append(" 	AND TIMORIGEM = 'DR'  ");
		where.append(" 	AND RECDESP = -1  ");
		where.append(" 	AND DHBAIXA IS NULL  ");
		where.append(" )  ");
		where.append(" AND EXISTS (  ");
		where.append(" 	SELECT NULL  ");
		where.append(" 	FROM TIMLTE  ");
		where.append(" 	WHERE LTECODIGO = LTVLOTE  ");
		where.append(" 	AND LTELOTEAMENTO = ?  ");
		where.append(" )  ");
		where.append(" AND EXISTS (  ");
		where.append(" 	SELECT NULL  ");
		where.append(" 	FROM TIMLVC  ");
		where.append(" 	WHERE LVCCONTRATO = LTVCODIGO  ");
		where.append(" 	AND LVCCLIENTE = ?  ");
		where.append(" ) ");

		List<Contrato> cancelados = new ArrayList<Contrato>();

		FinderWrapper finder = new FinderWrapper("TimContratoVendaLote", where.toString(),
				new Object[] { this.loteam, this.cliente });
		finder.setOrderBy(" LTVCODIGO ");
		Collection<DynamicVO> contratoVOList = this.dwf.findByDynamicFinderAsVO(finder);
		ContratoCancelado cancelado = null;
		for (DynamicVO contratoVO : contratoVOList) {
			BigDecimal nuContrato = contratoVO.asBigDecimal("LTVCODIGO");
			// The EXISTS on an 'EF' rescission means rescisaoAtiva finds a row here; the row it
			// returns is the newest 'EF' rescission, whatever its DLVAPROVEITHASALDO.
			cancelado = new ContratoCancelado(nuContrato, rescisaoAtiva(nuContrato));

			// Lote and quadra come from the TimLote record related to the same contract.
			DynamicVO loteVO = contratoVO.asDymamicVO("TimLote");
			cancelado.setLteLote(loteVO.asString("LTELOTE"));

			cancelado.setLteQuadra(loteVO.asString("LTEQUADRA"));

			cancelados.add(cancelado);
		}

		return cancelados;
	}

	/**
	 * Open contracts are those whose LTVESTAGIO is one of the stages in the timesccapsd parameter
	 * and that still have an open FI or PI receivable. The parameter is split on commas, with the
	 * spaces around each comma dropped, so 'A, B' yields two stages.
	 */
	private List<ContratoAberto> levantAberto() throws Exception {
		String[] estagios = MGEParameters.requiredAsString("mge.timlte",
				"br.com.meldaria.timloteamento.parametro.timesccapsd").split("\\s*,\\s*");

		StringBuilder whereAbertos = new StringBuilder();
		List<Object> paramsAbertos = new ArrayList<Object>();
		// Stage values go into the parameter list first, so they line up with the placeholders of
		// the OR clause, ahead of loteam and cliente added below.
		whereAbertos.append(SqlUtil.buildORClause("LTVESTAGIO", estagios.length));
		paramsAbertos.addAll(Arrays.asList(estagios));
		whereAbertos.append(" AND EXISTS (  ");
		whereAbertos.append(" 	SELECT NULL  ");
		whereAbertos.append(" 	FROM TGFFIN  ");
		whereAbertos.append(" 	WHERE TIMCONTRATOLTV = LTVCODIGO  ");
		whereAbertos.append(" 	AND RECDESP = 1  ");
		whereAbertos.append(" 	AND TIMORIGEM IN('FI','PI') ");
		whereAbertos.append(" 	AND DHBAIXA IS NULL  ");
		whereAbertos.append(" )  ");
		whereAbertos.append(" AND EXISTS (  ");
		whereAbertos.append(" 	SELECT NULL  ");
		whereAbertos.append(" 	FROM TIMLTE  ");
		whereAbertos.append(" 	WHERE LTECODIGO = LTVLOTE  ");
		whereAbertos.append(" 	AND LTELOTEAMENTO = ?  ");
		whereAbertos.append(" )  ");
		whereAbertos.append(" AND EXISTS (  ");
		whereAbertos.append(" 	SELECT NULL  ");
		whereAbertos.append(" 	FROM TIMLVC  ");
		whereAbertos.append(" 	WHERE LVCCONTRATO = LTVCODIGO  ");
		whereAbertos.append(" 	AND LVCCLIENTE = ?  ");
		whereAbertos.append(" ) ");
		paramsAbertos.add(this.loteam);
		paramsAbertos.add(this.cliente);

		// Unlike levantCancelado, no ordering is set on this finder.
		FinderWrapper finderAbertos = new FinderWrapper("TimContratoVendaLote", whereAbertos.toString(), paramsAbertos.toArray());

		List<ContratoAberto> abertos = new ArrayList<ContratoAberto>();
		ContratoAberto aberto = null;
		Collection<DynamicVO> contratoVOList = this.dwf.findByDynamicFinderAsVO(finderAbertos);
		for (DynamicVO contratoVO : contratoVOList) {
			BigDecimal nuContrato = contratoVO.asBigDecimal("LTVCODIGO");
			
			// Each contract costs two more lookups. The EXISTS on an open FI or PI receivable also
			// meets findValorParcelaAtual's filter, so that method finds a row for every contract
			// listed here.
			aberto = new ContratoAberto(nuContrato, this.dtAprovSaldo, buscarDadosRefinanc(nuContrato), findValorParcelaAtual(nuContrato));
			
			DynamicVO loteVO = contratoVO.asDymamicVO("TimLote");
			aberto.setLteLote(loteVO.asString("LTELOTE"));
			aberto.setLteQuadra(loteVO.asString("LTEQUADRA"));
			
			aberto.levantarDados();
			
			abertos.add(aberto);
		}

		return abertos;
	}

	/**
	 * Builds a fresh Saldo. Cancelled contracts are stored as listed, and calcularValores runs on
	 * every open contract before calcularTotais sums their values.
	 */
	public Saldo levantarSaldo() throws Exception {
		Saldo saldo = new Saldo();

		saldo.setCancelados(levantCancelado());

		List<Contrato> abertos = new ArrayList<Contrato>();
		for (ContratoAberto contrato : levantAberto()) {
			contrato.calcularValores();
			abertos.add(contrato);
		}

		saldo.setAbertos(abertos);
		
		saldo.calcularTotais();

		return saldo;
	}

	/**
	 * Recomputes with open contracts edited by the caller. Each one is matched against a fresh
	 * levantAberto result by List.indexOf, so the match rests on the submitted Contrato's equals.
	 * Only the submitted contracts end up in the result, in the order submitted; fresh contracts
	 * that were not submitted are left out. A submitted contract with no match throws TIM_E01255
	 * and no Saldo is returned.
	 */
	public Saldo realizarRecalculo(List<Contrato> contratosAbertos) throws Exception {
		Saldo saldo = new Saldo();

		saldo.setCancelados(levantCancelado());
		saldo.setAbertos(new ArrayList<Contrato>());

		List<ContratoAberto> abertos = levantAberto();

		for (Contrato contrato : contratosAbertos) {

			int index = abertos.indexOf(contrato);

			if (index > -1) {
				ContratoAberto orig = abertos.get(index);
				
				// Only the installment count (rounded to scale 0), the amount to use (scale 2) and
				// the first due date come from the submitted contract; everything else stays as
				// freshly read. Submitting the same contract twice adds the same object twice,
				// holding the later values.
				orig.setQtdParc(BigDecimalUtil.getRounded(contrato.getQtdParc(), 0));
				orig.setVlrAproveitar(BigDecimalUtil.getRounded(contrato.getVlrAproveitar(), 2));
				orig.setDtPriParc(contrato.getDtPriParc());
				
				orig.calcularValores();
				saldo.getAbertos().add(orig);
			} else {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01255",
						new MGEModelException("Contrato de nº(" + contrato.getNuContrato() + ") não foi encontrado."));
			}

		}

		saldo.calcularTotais();

		return saldo;
	}

}
