/*
 * Computes the contractual termination penalty for a lease rescission and records it as detail
 * rows of that rescission. The constructor reads the parameters, the rent value and the dates, and
 * fixes the penalty amount up front. gerarMovimentos then finds the rent detail period that covers
 * the rescission date. It first adds a row for any rent of that period not yet charged and deducts
 * that row from the penalty, then stores what is left of the penalty for the span after the
 * period. valorMulta is reduced in place, so a second call starts from the already reduced amount.
 */
package br.com.meldaria.timimob.model.aluguel.rescisao.movimentos;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.aluguel.rescisao.IMovimento;
import br.com.meldaria.timimob.model.aluguel.rescisao.Rescisao;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.Collection;

public class MultaContratualMovimento implements IMovimento {

	private EntityFacadeW dwf;

	private Rescisao rescisao;

	/**
	 * History type record found through the penalty parameter; its receiver, pass-to, code and
	 * label fill both rows that gerarMovimentos creates.
	 */
	private WrapperVO histMultaVO;
	private BigDecimal vlrAluguel = BigDecimal.ZERO;
	private Timestamp dtLibMulta;
	private Timestamp dtRescisao;
	private BigDecimal diasMulta = BigDecimal.ZERO;
	private BigDecimal valorMulta = BigDecimal.ZERO;

	/**
	 * Rent history code from the parameters, used both to find the rent detail period and to sum
	 * the rent rows already on the rescission.
	 */
	private BigDecimal histAluguel;

	public MultaContratualMovimento(Rescisao r) throws Exception {
		dwf = EntityFacadeW.newDWF();
		rescisao = r;
		initialize();
	}

	private void initialize() throws Exception {
		BigDecimal paramHistMultaContratual = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdtlmltctr");
		histAluguel = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlalug");
		histMultaVO = dwf.findByPK("TimTipoDetalhamento", paramHistMultaContratual);
		vlrAluguel = this.rescisao.getNegociacao().getNegociacaoVO().asBigDecimal("LCRVALORALUGUEL");
		dtLibMulta = rescisao.getNegociacao().getContratoLocacaoVO().asTimestamp("AD_LIBMULTA");
		// Falls back to the negotiation end date when the contract has no penalty release date.
		dtLibMulta = dtLibMulta == null ? rescisao.getNegociacao().getNegociacaoVO().asTimestamp("LCRDATATERMINO") : dtLibMulta;
		dtRescisao = rescisao.getRescisaoVO().asTimestamp("RECDTRESCISAO");
		
        // Days stay zero when release falls on or before the rescission date, which makes the
        // penalty zero and gerarMovimentos create nothing.
        if (dtLibMulta.after(dtRescisao)) {
               diasMulta = BigDecimal.valueOf(TimeUtils.getDifference(dtLibMulta, dtRescisao));
        }

        // 1/120 do valor do aluguel por dia entre a rescisão e a liberação da multa
        valorMulta = vlrAluguel.multiply(BigDecimal.valueOf(1D / 120D), MathContext.DECIMAL64).multiply(diasMulta, MathContext.DECIMAL64).abs();
        // Example: rent 1200 and 30 days give 1200 × (1/120), about 10 per day, so about 300; the
        // double 1/120 leaves the product slightly off until this rounding brings it to 300.00.
        valorMulta = BigDecimalUtil.getRounded(valorMulta, 2);
	}
	 
	@Override
	public void gerarMovimentos() throws Exception {
		if (valorMulta.compareTo(BigDecimal.ZERO) != 0) {

		      // Looks for the rent detail of this contract whose start-to-end range contains the
		      // rescission date; without one, no row is created at all.
		      FinderWrapper findetDtlAluguel = new FinderWrapper("TimDetalhamento", " this.DTLCONTRATOLOC = ?  AND this.DTLHISTORICO = ?  AND onlydate(?) BETWEEN this.DTLDTINIC AND this.DTLDTFIM ");
			  findetDtlAluguel.setFinderArguments(new Object[] { this.rescisao.getRescisaoVO().asBigDecimal("RECCONTRATOLOC"), histAluguel, this.rescisao.getRescisaoVO().asTimestamp("RECDTRESCISAO") });
		      Collection<WrapperVO> dtlAluguelColl = dwf.findByDynamicFinder(findetDtlAluguel);
		      
		      if (!dtlAluguelColl.isEmpty()) {
		    	  // Only the first match is used.
		    	  WrapperVO dtlAluguelVO = dtlAluguelColl.iterator().next();
		    	  
		    	  StringBuffer sqlTotalAPagar = new StringBuffer();
		    	  sqlTotalAPagar.append(" SELECT  ");
		    	  sqlTotalAPagar.append(" 	SUM(RCM.RCMVALOR) VLR ");
		    	  sqlTotalAPagar.append(" FROM TIMRCM RCM ");
		    	  sqlTotalAPagar.append(" WHERE RCM.RCMRESCISAO = ? ");
		    	  sqlTotalAPagar.append("   AND RCM.RCMHISTORICO = ? ");
		    	  sqlTotalAPagar.append("   AND RCM.RCMRECEBEDE = 'I' ");
		    	  
		    	  // The rent already charged on this rescission: the sum of its rent-history rows
		    	  // with receiver 'I', passed through NumberUtil.getValueOrZero.
		    	  BigDecimal vlrAluguelAPagar = NumberUtil.getValueOrZero(Query.findBigDecimal(sqlTotalAPagar.toString(), new Object[] {this.rescisao.getRescisaoVO().asBigDecimal("RECCODIGO"), this.histAluguel}));
		    	  
		    	  // Example: rent 1200 with 800 already charged creates a 400.00 row from the
		    	  // rescission date to the end of the rent period; a penalty of 300.00 then drops
		    	  // to -100.00, so the second row below is skipped.
		    	  if (vlrAluguelAPagar.compareTo(this.vlrAluguel) < 0) {
		    		  DynamicVO movimentoVO = dwf.getDefaultValueObjectInstance("TimRescisaoLocDetalhamentos");
		    		  movimentoVO.setProperty("RCMRESCISAO", this.rescisao.getRescisaoVO().asBigDecimal("RECCODIGO"));
		    		  movimentoVO.setProperty("RCMRECEBEDE", histMultaVO.asString("HCBRECEBEDE"));
		    		  movimentoVO.setProperty("RCMREPASSAPARA", histMultaVO.asString("HCBREPASSAPARA"));
		    		  movimentoVO.setProperty("RCMHISTORICO", histMultaVO.asBigDecimal("HCBCODIGO"));
		    		  movimentoVO.setProperty("RCMVALOR", BigDecimalUtil.getRounded(this.vlrAluguel.subtract(vlrAluguelAPagar, MathContext.DECIMAL64), 2));
		    		  movimentoVO.setProperty("RCMCOMPLEMENTO", "Detalhamento de " + histMultaVO.asString("HCBHISTORICO"));
		    		  movimentoVO.setProperty("RCMDTINICIO", this.dtRescisao);
		    		  movimentoVO.setProperty("RCMDTFIM", dtlAluguelVO.asTimestamp("DTLDTFIM"));
		    	      
		    		  // Subtracts the rounded value just stored on the row, so the rent row and
		    		  // the remaining penalty add up exactly to the original penalty.
		    		  valorMulta = this.valorMulta.subtract(movimentoVO.asBigDecimal("RCMVALOR"), MathContext.DECIMAL64);

		    		  dwf.createEntity("TimRescisaoLocDetalhamentos", movimentoVO);
		    	  }
		    	  
		    	  DynamicVO movimentoVO = dwf.getDefaultValueObjectInstance("TimRescisaoLocDetalhamentos");
		    	  movimentoVO.setProperty("RCMRESCISAO", this.rescisao.getRescisaoVO().asBigDecimal("RECCODIGO"));
		    	  movimentoVO.setProperty("RCMRECEBEDE", histMultaVO.asString("HCBRECEBEDE"));
		    	  movimentoVO.setProperty("RCMREPASSAPARA", histMultaVO.asString("HCBREPASSAPARA"));
		    	  movimentoVO.setProperty("RCMHISTORICO", histMultaVO.asBigDecimal("HCBCODIGO"));
		    	  movimentoVO.setProperty("RCMVALOR", BigDecimalUtil.getRounded(this.valorMulta, 2));
		    	  movimentoVO.setProperty("RCMCOMPLEMENTO", "Detalhamento de " + histMultaVO.asString("HCBHISTORICO"));
		    	  // The remaining penalty covers the day after the rent period ends up to the
		    	  // release date.
		    	  movimentoVO.setProperty("RCMDTINICIO", TimTimeUtils.addDays(dtlAluguelVO.asTimestamp("DTLDTFIM"), 1));
		    	  movimentoVO.setProperty("RCMDTFIM", dtLibMulta);
		    	  movimentoVO.setProperty("RCMGERAALUG", "S");
		    	  
		    	  // A zero or negative remainder, left when the rent row used up the whole
		    	  // penalty, creates nothing.
		    	  if (this.valorMulta.compareTo(BigDecimal.ZERO) > 0) {
		    		  dwf.createEntity("TimRescisaoLocDetalhamentos", movimentoVO);
		    	  }
		      }
		}
	}

}
