/*
 * Builds the rent line of a lease rescission and saves it as one TimRescisaoLocDetalhamentos
 * record. gerarMovimentos loads the rent history type named by a parameter and reads the dates and
 * current rent from the Rescisao and its Negociacao. It then finds the latest qualifying rent
 * installment due on or before the rescission date and passes the numbers to CalculoAluguelParcial
 * for proration. The history type and the calculation's isReceber result set the payer and payee
 * codes, and the rounded value, period and those codes are written to the record.
 */
package br.com.meldaria.timimob.model.aluguel.rescisao.movimentos;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.aluguel.Negociacao;
import br.com.meldaria.timimob.model.aluguel.rescisao.IMovimento;
import br.com.meldaria.timimob.model.aluguel.rescisao.Rescisao;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.Periodo;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class AluguelMovimento implements IMovimento {
	private EntityFacadeW dwf;
	
	/**
	 * Key of the rent history type and its loaded row; both are set at the start of
	 * gerarMovimentos, and setReceberDeInquilino reads the row, so it must be loaded first.
	 */
	private BigDecimal histAluguel;
	private WrapperVO histAluguelVO;
	
	private BigDecimal valor = BigDecimal.ZERO;
	private Periodo periodo;
	
	/**
	 * Payer and payee codes; the helper setters fill them and the final write reads them.
	 */
	private String recebeDe;
	private String repassaPara;
	
	private Rescisao rescisao;
	
	public AluguelMovimento(Rescisao r) throws Exception{
		dwf = EntityFacadeW.newDWF();
		this.rescisao = r;
	}
	
	/**
	 * Copies the default direction from the history type's HCBRECEBEDE and HCBREPASSAPARA columns.
	 */
	private void setReceberDeInquilino() throws Exception{
		recebeDe = histAluguelVO.asString("HCBRECEBEDE");
		repassaPara = histAluguelVO.asString("HCBREPASSAPARA");
	}
	
	/**
	 * Fixed codes L and I, used when the installment already covers days past the rescission.
	 */
	private void setPagarParaInquilino() throws Exception{
		recebeDe = "L";
		repassaPara = "I";
	}
	
	@Override
	public void gerarMovimentos() throws Exception {
		MGEParameters params = new MGEParameters("mge.tim");
		histAluguel = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timhistdetlalug");
		histAluguelVO = dwf.findEntityByPrimaryKey("TimTipoDetalhamento", histAluguel);
		
		// Sets a default direction, so the codes are filled before either branch below runs.
		setReceberDeInquilino();
		
		WrapperVO rescisaoVO = rescisao.getRescisaoVO();
		
		Negociacao negociacao = rescisao.getNegociacao();
		
		DynamicVO negociacaoVO = negociacao.getNegociacaoVO();
		DynamicVO locacaoVO = negociacao.getContratoLocacaoVO();
		DynamicVO contratoAdmVO = negociacao.getContratoAdmVO();
		
		Timestamp dtIniVigencia = negociacaoVO.asTimestamp("LCRDATAINICIO");
		Timestamp dtRescisao = rescisaoVO.asTimestamp("RECDTRESCISAO");
		BigDecimal locCodigo = locacaoVO.asBigDecimal("LOCCODIGO");
		BigDecimal vlrAluguel = negociacaoVO.asBigDecimal("LCRVALORALUGUELATUAL");
		
		// Null means no rent installment was found up to the rescission date.
		Map<String,Object> aluguelMap = buscarUltimoAluguelNaoExtinguir(dtRescisao, locCodigo, histAluguel);
		
		CalculoAluguelParcial calculo = new CalculoAluguelParcial();
		calculo.setValorAluguel(vlrAluguel);
		calculo.setDtRescisao(dtRescisao);
		calculo.setTipoDiasProporcionais(contratoAdmVO.getProperty("ADMDIASUTEISCALCPROP"));
		
		
		//CASO NÃO ENCONTROU O ALUGUEL, NÃO HÁ A NECESSIDADE DE FAZER A PROPORCIONALIZACAO DE ACORDO COM AS PARCELAS REFERENTES A ELE, POIS AINDA NÃO HOUVE.
		if(aluguelMap == null) {
			valor = BigDecimal.ZERO;
			// With no earlier installment, the charged period runs from the start of validity to
			// the rescission date.
			periodo = new Periodo(dtIniVigencia,dtRescisao);
			
			calculo.setDtIniVigencia(dtIniVigencia);
			calculo.calcularProporcionalSemParcelasAnteriores();
			
			valor = calculo.getValor();
			setReceberDeInquilino();
			
		}else {			
			// The casts expect the query's date columns to come back as Timestamps.
			calculo.setDtIni((Timestamp)aluguelMap.get("DTLDTINIC"));
			calculo.setDtFin((Timestamp)aluguelMap.get("DTLDTFIM"));
			calculo.calcularProporcional();
			
			valor = calculo.getValor();
			periodo = new Periodo(calculo.getDtIniPer(),calculo.getDtFinPer());
			
			// isReceber is true when the installment period ended on or before the rescission, so
			// the extra days are charged as usual; otherwise the paid period reaches past the
			// rescission and the direction is reversed.
			if(calculo.isReceber())
				setReceberDeInquilino();
			else
				setPagarParaInquilino();
			
		}
		
		DynamicVO movimentoVO = dwf.getDefaultValueObjectInstance("TimRescisaoLocDetalhamentos");
		
		movimentoVO.setProperty("RCMRESCISAO", rescisao.getRescisaoVO().asBigDecimal("RECCODIGO"));
		movimentoVO.setProperty("RCMRECEBEDE", recebeDe);
		movimentoVO.setProperty("RCMREPASSAPARA", repassaPara);
		movimentoVO.setProperty("RCMHISTORICO", histAluguelVO.asBigDecimal("HCBCODIGO"));
		// Stored with two decimal places.
		movimentoVO.setProperty("RCMVALOR", BigDecimalUtil.getRounded(valor,2));
		movimentoVO.setProperty("RCMCOMPLEMENTO", "Referente ao período "+periodo.toString());
		movimentoVO.setProperty("RCMDTINICIO", periodo.getDataInicial());
		movimentoVO.setProperty("RCMDTFIM", periodo.getDataFinal());
				
		dwf.createEntity("TimRescisaoLocDetalhamentos", movimentoVO);		
	}
	
	/**
	 * Returns the newest installment row with origin AL for the contract that has a detail line
	 * for codDtl, has no adjustment (DTLREAJUSTE null) and is not renegotiated (a null
	 * TIMORIGRENEG counts as N). Its due date must be on or before dtRescisao, and a matching
	 * TIMLCR negotiation must exist. Results are sorted by due date, newest first.
	 */
	private Map<String,Object> buscarUltimoAluguelNaoExtinguir(Timestamp dtRescisao,BigDecimal locCodigo, BigDecimal codDtl) throws Exception {
		
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	FIN.NUFIN, ");
		sql.append(" 	FIN.DTVENCINIC, ");
		sql.append(" 	DTL.DTLDTINIC, ");
		sql.append(" 	DTL.DTLDTFIM ");
		sql.append(" FROM TGFFIN FIN ");
		sql.append(" INNER JOIN TIMDTL DTL ON DTL.DTLPARCELA = FIN.NUFIN ");
		sql.append(" INNER JOIN TIMLCR LCR ON LCR.LCRCONTRATO = FIN.TIMCONTRATOLOC AND LCR.LCRCONTADOR = FIN.TIMNEGOCIACAO ");
		sql.append(" WHERE DTL.DTLHISTORICO = ? ");
		sql.append(" AND FIN.TIMORIGEM = 'AL' ");
		sql.append(" AND DTL.DTLREAJUSTE IS NULL ");
		sql.append(" AND NVL(FIN.TIMORIGRENEG,'N') = 'N' ");
		sql.append(" AND FIN.TIMCONTRATOLOC = ? ");
		sql.append(" AND FIN.DTVENCINIC <= ? ");
		sql.append(" ORDER BY ");
		sql.append(" 	FIN.DTVENCINIC DESC ");
		
		List<Map<String,Object>> alugueisPeriodo = Query.findRows(sql.toString(), new Object[] {codDtl, locCodigo, dtRescisao});
		
		if(alugueisPeriodo.isEmpty()) {
			return null;
		}else {
			// Only the first row, the latest due date, is used.
			return alugueisPeriodo.iterator().next();
		}
		
	}
}
