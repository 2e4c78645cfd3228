package br.com.meldaria.timloteamento.model.parcelaslote.renegociacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.timloteamento.model.parcelaslote.ContratoVO;
import br.com.meldaria.timloteamento.model.parcelaslote.CorretorParcelaAtrasoHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.CorretorParcelaVencerHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.ParcelaFinancInfo;
import br.com.meldaria.timloteamento.model.parcelaslote.ParcelaVO;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.CorrecaoMora;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.GradienteResult;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.PriceResult;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.bo.DescaptalizadorPrice;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Computes the balances of one lot sale contract for a renegotiation at a given base date. Call
 * efetuarLevantamento before any getter, or the getters return null.
 */
public class LevantamentoSaldoHelper {
	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	private DynamicVO contratoVO;
	private Timestamp dtBaseReneg;
	private BigDecimal totalValorPago;
	private BigDecimal qtdParcPagas; 
	private BigDecimal totalCorrecao;
	private BigDecimal totalValorAtraso;
	private BigDecimal qtdParcAtraso;
	private BigDecimal somaJurosMultas;
	private BigDecimal qtdParcAberto;
	private BigDecimal totalValorAberto;
	private BigDecimal limiteDesc;
	private BigDecimal vlrTxReneg;
	private BigDecimal txJuroLimDesc;
	private BigDecimal txMultaLimDesc;
	private BigDecimal txTotalLimDesc;
	private BigDecimal txAdmDesc;
	private BigDecimal totalCorrFinanc;
	private BigDecimal totalDescapFinanc;
	private BigDecimal totalFinancBanco;
	private BigDecimal totalValorRestContratoAtualizado;
	private BigDecimal vlrFruicao;
	private BigDecimal txfruicao;
	private BigDecimal vlrDeducaoAdm;
	private boolean aplicaDeflacao;
	private boolean considerarDtVencReneg;

	public LevantamentoSaldoHelper(BigDecimal ltvCodigo, Timestamp dtBaseReneg) throws Exception {
		contratoVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", new Object[]{ltvCodigo});
		// The base date is cut to midnight, so every SQL parameter and date comparison below uses
		// the day only.
		this.dtBaseReneg = TimeUtils.clearTime(dtBaseReneg);
		// Each rate parameter is a percentage and is turned into a fraction by dividing by 100 at
		// scale 64, so 2 becomes 0.02.
		MGEParameters params = new MGEParameters("mge.timlte");
		//Busca os parametros do lotimob
		txJuroLimDesc = BigDecimalUtil.divide(params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timtxlimdjur"), BigDecimal.valueOf(100), 64);
		txMultaLimDesc = BigDecimalUtil.divide(params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timtxlimdmul"), BigDecimal.valueOf(100), 64);
		txTotalLimDesc = BigDecimalUtil.divide(params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timtxlimdtot"), BigDecimal.valueOf(100), 64);
		txAdmDesc = BigDecimalUtil.divide(params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timtxadmresc"), BigDecimal.valueOf(100), 64);
		txfruicao = BigDecimalUtil.divide(params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timtxfruicao"), BigDecimal.valueOf(100), 64);
		aplicaDeflacao = params.requiredAsBoolean("br.com.meldaria.timloteamento.parametro.timapldefla");
		considerarDtVencReneg = params.requiredAsBoolean("br.com.meldaria.timloteamento.parametro.timdtvencreng");
	}

	/**
	 * The order is required. calcParcAtraso zeroes totalCorrFinanc and sets totalValorAtraso, and
	 * calcParcAberto then adds to totalCorrFinanc and folds totalValorAtraso into
	 * totalValorAberto.
	 */
	public void efetuarLevantamento() throws Exception {
		// Calcula Parcelas Pagas atualizada pelo indice
		calcParcPagoCorrigido();
		// Calcula Parcelas em Atraso atualizada pelo indice
		calcParcAtraso();
		// Calcula Parcelas a Vencer atualizada pelo indice
		calcParcAberto();
		//Calcula Parcelas de Fechamento de Banco
		calcParcFechamentoBanco();
		// Calcula o valor atualizado do contratoLote caso seja aplicado a fruicao
		this.calcVlrContratoAtualizado();
	}

	/**
	 * Verifica se no campo Aplicar Fruicao esta preenchido com 'S', caso sim, calcula o indice acumulado -> VlrContratoAtualizado pelo indice,
	 * a fruicao e a deducao administrativa. Senao os valores ficam zerados.
	 */
	private void calcVlrContratoAtualizado() throws Exception {
		// Reset first, so a contract without fruicao reports zeros rather than values from an
		// earlier call.
		setTotalValorRestContratoAtualizado(BigDecimal.ZERO); ;
		vlrFruicao = BigDecimal.ZERO; ;
		vlrDeducaoAdm = BigDecimal.ZERO; ;
		if ("S".equals(contratoVO.asString("LTVAPLICARFRUICAO"))) {
			//Busca o indice acumulado desde a venda
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT ${USER.NAME}.TIM_ACUMULAINDICEPROP(?, TIMTRUNCDAY(?), TIMTRUNCDAY(?)) INDICE ");
			sql.append(" FROM DUAL ");
			ResultSetVisitor rset = Query.execute(sql.toString(), contratoVO.asBigDecimal("LTVINDICECORRECAO"),
					contratoVO.asTimestamp("LTVDATADAVENDA"), dtBaseReneg);
			// With no index row or a null result the factor is 1, which leaves the sale price
			// uncorrected.
			BigDecimal txIndiceAcumulado = NumberUtil.getValue((BigDecimal) rset.getFirstValue("INDICE"), BigDecimal.valueOf(1));

			// Without deflation, a factor below 1 is raised to 1, so 0.98 becomes 1 and the
			// updated value never drops below the sold price.
			if (!aplicaDeflacao && txIndiceAcumulado.compareTo(BigDecimal.ONE) == -1) {
				txIndiceAcumulado = BigDecimal.ONE;
			}

			MathContext mc = MathContext.DECIMAL128;
			int qtdMesesDesdeVenda = TimTimeUtils.getDifferenceInMonths(dtBaseReneg, contratoVO.asTimestamp("LTVDATADAVENDA"));
			BigDecimal vlrContratoAtualizado = contratoVO.asBigDecimalOrZero("LTVPRECOVENDIDO").multiply(txIndiceAcumulado, mc);

			setTotalValorRestContratoAtualizado(vlrContratoAtualizado);
			vlrDeducaoAdm = vlrContratoAtualizado.multiply(txAdmDesc, mc);
			// Example: a price of 100000 with factor 1.1 gives 110000. With txfruicao 0.005 over
			// 24 months, fruicao is 110000 * 0.005 * 24 = 13200, and with txAdmDesc 0.1 the
			// deduction is 11000.
			vlrFruicao = NumberUtil.getValueOrZero(vlrContratoAtualizado.multiply(txfruicao, mc).multiply(new BigDecimal(qtdMesesDesdeVenda), mc));
		}
	}

	private void setTotalValorRestContratoAtualizado(BigDecimal vlrContratoAtualizado) {
		totalValorRestContratoAtualizado = vlrContratoAtualizado;
	}

	public BigDecimal getTotalValorRestContratoAtualizado() {
		return totalValorRestContratoAtualizado;
	}

	public BigDecimal getVlrFruicao() {
		return vlrFruicao;
	}

	public BigDecimal getVlrAdmLeiDistrato() {
		return vlrDeducaoAdm;
	}

	public BigDecimal getTotalValorPago() {
		return totalValorPago;
	}

	public BigDecimal getQtdParcPagas() {
		return qtdParcPagas;
	}

	public BigDecimal getTotalValorAtraso() {
		return totalValorAtraso;
	}

	public BigDecimal getQtdParcAtraso() {
		return qtdParcAtraso;
	}

	public BigDecimal getSomaJurosMultas() {
		return somaJurosMultas;
	}

	public BigDecimal getQtdParcAberto() {
		return qtdParcAberto;
	}

	public BigDecimal getTotalValorAberto() {
		return totalValorAberto;
	}

	public BigDecimal getLimiteDesc() {
		return limiteDesc;
	}

	public BigDecimal getVlrTxReneg() {
		return vlrTxReneg;
	}

	public BigDecimal getTotalCorrecao() {
		return totalCorrecao;
	}

	public BigDecimal getTotalCorrFinanc() {
		return totalCorrFinanc;
	}

	public BigDecimal getTotalDescapFinanc() {
		return totalDescapFinanc;
	}

	public BigDecimal getTotalFinancBanco() {
		return totalFinancBanco;
	}

	public String getMarcacaoRestVlrContrato() {
		// An empty field is reported as "N".
		return contratoVO.asString("LTVAPLICARFRUICAO") != null ? contratoVO.asString("LTVAPLICARFRUICAO") : "N";
	}

	private void calcParcPagoCorrigido() throws Exception {
		//Metodo para calcular as parcelas pagas atualizadas pelo indice da base da renegociacao
		String sqlParcelasPagas = loadSql("ParcelasPagas.sql");
		// The order must match the placeholders in ParcelasPagas.sql: three index and date pairs,
		// then the contract code twice.
		List<Object> params = new ArrayList<>();
		params.add(contratoVO.asBigDecimal("LTVINDICECORRECAO"));
		params.add(dtBaseReneg);
		params.add(contratoVO.asBigDecimal("LTVINDICECORRECAO"));
		params.add(dtBaseReneg);
		params.add(contratoVO.asBigDecimal("LTVINDICECORRECAO"));
		params.add(dtBaseReneg);
		params.add(contratoVO.asBigDecimal("LTVCODIGO"));
		params.add(contratoVO.asBigDecimal("LTVCODIGO"));
		ResultSetVisitor rset = Query.execute(sqlParcelasPagas, params.toArray());
		@SuppressWarnings("unchecked")
		Map<String, BigDecimal> row = (Map) rset.getRows().iterator().next();
		this.totalCorrecao = row.get("VLRCORRECAO");
		this.totalValorPago = row.get("VLRPAGO");
		this.qtdParcPagas = row.get("COUNT");
	}

	private void calcParcAtraso() throws Exception {
		//Metodo para calcular as parcelas atrasadas utilizando o corretor de parcelas de acordo com a data base da renegociacao
		String sqlParcelasAtrasadas = loadSql("ParcelasAtrasadas.sql");
		// alterar Sql para considerar a data de vencimento atual em vez da inicial do financeiro
		if (considerarDtVencReneg) {
			// replaceAll treats the text as a regex and changes every occurrence, including any
			// column or alias that contains DTVENCINIC.
			sqlParcelasAtrasadas = sqlParcelasAtrasadas.replaceAll("DTVENCINIC", "DTVENC");
		}
		BigDecimal ltvCodigo = contratoVO.asBigDecimal("LTVCODIGO");
		ResultSetVisitor rset = Query.execute(sqlParcelasAtrasadas, ltvCodigo, dtBaseReneg, ltvCodigo, dtBaseReneg);
		List<Map<String, Object>> rowsColl = rset.getRows();
		CorretorParcelaAtrasoHelper corretor = new CorretorParcelaAtrasoHelper(new ContratoVO(contratoVO));
		this.totalValorAtraso = (BigDecimal.ZERO);
		this.somaJurosMultas = (BigDecimal.ZERO);
		this.totalCorrFinanc = (BigDecimal.ZERO);
		CorrecaoMora correcao = null;
		BigDecimal totalJuro = BigDecimal.ZERO;
		BigDecimal totalMulta = BigDecimal.ZERO;
		ParcelaVO parc = null;
		ParcelaFinancInfo parcInfo = null;
		for (Map<String, Object> row : rowsColl) {
			DynamicVO parcelaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", row.get("NUFIN"));
			parc = new ParcelaVO(parcelaVO);
			// Each overdue parcel is corrected to the base date starting from the principal stored
			// at origination, not from its current VLRDESDOB.
			parc.setDtVenc(dtBaseReneg);
			//Busca informacoes da parcela que foi guardada no momento da origemlote
			parcInfo = new ParcelaFinancInfo(parc.getNuFin());
			parc.setVlrDesdob(parcInfo.buscarValorPrincipal());

			correcao = corretor.corrigir(parc, dtBaseReneg);
			this.totalValorAtraso = totalValorAtraso.add(correcao.getValorCorrigido());
			// This sum includes monetary correction, while limiteDesc below uses only interest and
			// penalty.
			this.somaJurosMultas = somaJurosMultas.add(correcao.getJuro().add(correcao.getMulta()).add(correcao.getCorrMonetaria()));
			totalJuro = totalJuro.add(correcao.getJuro());
			totalMulta = totalMulta.add(correcao.getMulta());
			this.totalCorrFinanc = totalCorrFinanc.add(parcInfo.buscarAtualizacaoContrato());
		}
		this.qtdParcAtraso = BigDecimal.valueOf( rowsColl.size());
		// Example: interest 200 at 0.5 plus penalty 50 at 0.2 gives a discount limit of 110.
		this.limiteDesc = totalJuro.multiply(txJuroLimDesc).add(totalMulta.multiply(txMultaLimDesc));
		// The renegotiation fee is the corrected overdue total times txTotalLimDesc.
		this.vlrTxReneg = this.totalValorAtraso.multiply(txTotalLimDesc);
	}

	private void calcParcAberto() throws Exception {
		//Metodo para calcular as parcelas a vencer, porem caso seja table price serah necessario calcular o atual valor cada parcela a vencer de acordo com a data base da renegociacao
		String sqlParcelasAbertas = loadSql("ParcelasAbertas.sql");
		// alterar Sql para considerar a data de vencimento atual em vez da inicial do financeiro
		if (considerarDtVencReneg) {
			sqlParcelasAbertas = sqlParcelasAbertas.replaceAll("DTVENCINIC", "DTVENC");
		}
		BigDecimal ltvCodigo = contratoVO.asBigDecimal("LTVCODIGO");
		ResultSetVisitor rset = Query.execute(sqlParcelasAbertas, ltvCodigo, dtBaseReneg, ltvCodigo, dtBaseReneg);
		List<Map<String, Object>> rowsColl = rset.getRows();
		CorretorParcelaVencerHelper corretor = new CorretorParcelaVencerHelper(new ContratoVO(contratoVO), dtBaseReneg);
		corretor.inicializar();
		boolean ehPrice = corretor.ehPrice();
		BigDecimal txJuro = corretor.getTxJuro();
		this.totalValorAberto = BigDecimal.ZERO;
		this.totalDescapFinanc = BigDecimal.ZERO;
		ParcelaVO parc = null;
		if (!ehPrice) {
			for (Map<String, Object> row : rowsColl) {
				DynamicVO parcelaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", row.get("NUFIN"));
				ParcelaFinancInfo parcInfo = new ParcelaFinancInfo(parcelaVO.asBigDecimal("NUFIN"));
				// verifica se a parcela eh de contrato ou do financeiro que esta sendo carregado
				if ("FI-PI".contains(parcelaVO.asString("TIMORIGEM"))) {

					parc = new ParcelaVO(parcelaVO);
					parc.setDtVenc(dtBaseReneg);
					//Busca informacoes da parcela que foi guardada no momento da origemlote
					parc.setVlrDesdob(parcInfo.buscarValorPrincipal());

					GradienteResult result = (GradienteResult) corretor.corrigir(parc);
					this.totalValorAberto = totalValorAberto.add(parc.getVlrDesdob().add(result.getCorrecaoTotal()));
					// totalCorrFinanc is not reset here; it keeps adding to the overdue total from
					// calcParcAtraso.
					this.totalCorrFinanc = totalCorrFinanc.add(parcInfo.buscarAtualizacaoContrato()).add(result.getCorrecao());
				} else {
					// Parcels of any other origin count at their stored principal, with no
					// correction.
					this.totalValorAberto = totalValorAberto.add(parcInfo.buscarValorPrincipal());
				}
			}
		} else {
			//Descapitaliza ate o vencimento
			DescaptalizadorPrice calcAteVenc = new DescaptalizadorPrice(calcularDtBaseDescap(), txJuro);
			calcAteVenc.carregarConfig();

			ParcelaFinancInfo parcInfo = null;
			for (Map<String, Object> row : rowsColl) {
				DynamicVO parcelaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", row.get("NUFIN"));
				parcInfo = new ParcelaFinancInfo(parcelaVO.asBigDecimal("NUFIN"));
				//verifica se a parcela eh de contrato ou do financeiro que esta sendo carregado
				if ("FI-PI".contains(parcelaVO.asString("TIMORIGEM"))) {
					parc = new ParcelaVO(parcelaVO);
					parc.setDtVenc(dtBaseReneg);
					//Busca informacoes da parcela que foi guardada no momento da origemlote
					parc.setVlrDesdob(parcInfo.buscarValorPrincipal());
					//Corrige a parcela a partir do valor principal
					PriceResult result = (PriceResult) corretor.corrigir(parc);
					// From here VLRDESDOB holds the corrected value. The discount and the
					// totalDescapFinanc difference are both taken from it, so this must come
					// first.
					parc.setVlrDesdob(parc.getVlrDesdob().add(result.getCorrecaoTotal()));
					//zera o juro envolto desdobramento, utilizando descapitalizacao para calcular o valorAvista
					BigDecimal valorAntecipado = calcAteVenc.descaptalizar(parc.getDtVencInic(), parc.getVlrDesdob());
					this.totalValorAberto = totalValorAberto.add(valorAntecipado);
					this.totalCorrFinanc = totalCorrFinanc.add(parcInfo.buscarAtualizacaoContrato()).add(result.getCorrecaoTotal());
					this.totalDescapFinanc = totalDescapFinanc.add(parc.getVlrDesdob().subtract(valorAntecipado));
				} else {
					this.totalValorAberto = totalValorAberto.add(parcInfo.buscarValorPrincipal());
				}
			}
		}
		// The count includes every open row, not only FI/PI parcels.
		this.qtdParcAberto = BigDecimal.valueOf( rowsColl.size());
		// totalValorAberto ends as the whole balance, open plus overdue, so callers must not add
		// the overdue total again.
		this.totalValorAberto = totalValorAberto.add(this.totalValorAtraso);
	}

	private void calcParcFechamentoBanco() throws Exception {
		//Metodo para calcular as parcelas que serao geradas no fechamento do banco
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT SUM(VLRDESDOB) TOTAL ");
		sql.append(" FROM TGFFIN ");
		sql.append(" WHERE RECDESP = 1 ");
		sql.append(" AND DHBAIXA IS NULL ");
		sql.append(" AND TIMCONTRATOLTV = ? ");
		sql.append(" AND TIMORIGEM = 'FB' ");
		ResultSetVisitor rset = Query.execute(sql.toString(), contratoVO.getProperty("LTVCODIGO"));
		// With no open FB parcels SUM yields null, which becomes zero.
		this.totalFinancBanco = NumberUtil.getValueOrZero((BigDecimal) rset.getFirstValue("TOTAL"));
	}

	private Timestamp calcularDtBaseDescap() throws Exception {
		//Metodo para calcular a data base para de descapitalizacao do valor atualizado da parcela -> um mes antes do menor vencimento das parcelas do contrato, nunca antes da data base
		StringBuilder sql = new StringBuilder();
		if (considerarDtVencReneg) {
			// With no FI/PI parcels, NVL falls back to the database's current date.
			sql.append(" SELECT NVL(MIN(TimTruncDay(DTVENC)),SYSDATE) DTVENC ");
		} else {
			sql.append(" SELECT NVL(MIN(TimTruncDay(DTVENCINIC)),SYSDATE) DTVENC ");
		}
		sql.append(" FROM TGFFIN ");
		sql.append(" WHERE RECDESP = 1 ");
		sql.append(" AND TIMCONTRATOLTV = ? ");
		sql.append(" AND TIMORIGEM IN('FI','PI') ");
		//Mes antes do menor vencimento das parcelas FI/PI
		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(sql.toString(), contratoVO.asBigDecimal("LTVCODIGO"), rset);
		query.execute();
		Timestamp minDtVenc = (Timestamp) rset.getFirstValue("DTVENC");
		// Example: an earliest due date of 15 March gives 15 February. If the renegotiation base
		// date is later, the base date is used instead.
		minDtVenc = TimeUtils.clearTime(TimTimeUtils.addMonths(minDtVenc, -1));
		if (dtBaseReneg.after(minDtVenc)) {
			minDtVenc = dtBaseReneg;
		}
		return minDtVenc;
	}

	private String loadSql(String name) throws Exception {
		// The SQL is read as a resource found relative to this class.
		return SqlUtil.loadSql(LevantamentoSaldoHelper.class, name);
	}
}
