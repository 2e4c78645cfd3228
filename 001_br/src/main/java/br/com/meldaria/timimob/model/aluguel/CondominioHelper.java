/*
 * Creates and maintains FPP child financial records, marked TIMORIGEM "PP" and linked through
 * TIMNUFINORIG, for rent titles whose TIMORIGEM is "AL". gerarParcelaFPP reads the TimLocacao
 * contract and builds either a fixed-value or a percentage child. Each child starts as a clone of
 * a template Financeiro configured on the property's TimEmpreendimento, receives the origin's
 * links, value and due date, and is then created. alteraFPPercentual later recomputes an existing
 * percentage child from the origin's detail lines summed by buscaValorBaseFPP. Each method opens
 * its own facade, and the class holds no state.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.FinanceiroUtil;
import br.com.meldaria.timimob.model.utils.data.LocacaoTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class CondominioHelper {

	/**
	 * Acts only on "AL" titles that already have a "PP" child and whose contract has LOCTIPOFPP
	 * "P". Otherwise it does nothing. The base here is the detail-line sum from buscaValorBaseFPP,
	 * not the title's VLRDESDOB that generation uses.
	 */
	public void alteraFPPercentual(DynamicVO finOrigVO ) throws Exception, PersistenceException {

		if("AL".equals(finOrigVO.asString("TIMORIGEM"))){

			EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

			// Finds children by their TIMNUFINORIG back-link, which getFinModFecVO sets when the
			// child is generated.
			FinderWrapper finderFPP = new FinderWrapper("Financeiro", "this.TIMNUFINORIG = ? AND TIMORIGEM = ? ", new Object[] {  finOrigVO.asBigDecimal("NUFIN"), "PP" });
			Collection<PersistentLocalEntity> finFPPColl = dwfFacade.findByDynamicFinder(finderFPP);

			if(!finFPPColl.isEmpty()){
				DynamicVO locacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TimLocacao", finOrigVO.asBigDecimal("TIMCONTRATOLOC"));

				if(locacaoVO != null){
					String tipoFPP = locacaoVO.asString("LOCTIPOFPP");

					if("P".equals(tipoFPP)){
						// Only the first child returned is updated; any further "PP" children of
						// the same title are left as they are.
						PersistentLocalEntity finFPPPLE = finFPPColl.iterator().next(); 
						DynamicVO finFPPVO = (DynamicVO) finFPPPLE.getValueObject();

						BigDecimal vlrBase  = buscaValorBaseFPP(finOrigVO.asBigDecimal("NUFIN"));
						BigDecimal percFPP = locacaoVO.asBigDecimal("LOCPERCFPP");
						// Dividing by 100 at scale 64 before multiplying defers rounding to the
						// 2-decimal step below. For example, 10% of a base of 1500 gives 0.1 ×
						// 1500 = 150, stored as 150.00.
						BigDecimal vlrFPP = BigDecimalUtil.divide(percFPP, new BigDecimal("100"), 64).multiply(vlrBase);

						finFPPVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrFPP, 2));
						finFPPVO.setProperty("HISTORICO", "Composição FPP Forma: \n% FPP = "+BigDecimalUtil.formatCurrency(percFPP, 2)+"\nVlr Aluguel = "+ BigDecimalUtil.formatCurrency(vlrBase, 2));

						// Writing the VO back to the entity persists the new value and history.
						finFPPPLE.setValueObject((EntityVO) finFPPVO);
					}

				}
			}
		
		}
	}

	/**
	 * Requires TIMCONTRATOLOC to reference an existing TimLocacao and skips renegotiated titles
	 * (NURENEG set). Type "F" with a positive rounded fixed value gives a fixed child. Any other
	 * case gives a percentage child if the rounded percentage is positive, so "F" with a zero
	 * value can still fall to the percentage. If neither value is positive, nothing is created.
	 */
	public void gerarParcelaFPP(DynamicVO finOrigVO ) throws Exception {
		
		if("AL".equals(finOrigVO.asString("TIMORIGEM")) && finOrigVO.asBigDecimal("NURENEG") == null ){
			
			BigDecimal contratoLoc = finOrigVO.asBigDecimal("TIMCONTRATOLOC");
			
			EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
			DynamicVO locacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TimLocacao", contratoLoc);
			
			BigDecimal vlrFPPFixo = BigDecimalUtil.getRounded(locacaoVO.asBigDecimal("LOCVLRFPP"), 2);
			BigDecimal percFPP = BigDecimalUtil.getRounded(locacaoVO.asBigDecimal("LOCPERCFPP"), 2);
			
			if("F".equals(locacaoVO.asString("LOCTIPOFPP")) && BigDecimal.ZERO.compareTo(vlrFPPFixo) == -1 ){
				geraParcelaFPPFixo(finOrigVO, locacaoVO);
			}else if(BigDecimal.ZERO.compareTo(percFPP) == -1){
				geraParcelaFPPPercentual(finOrigVO, locacaoVO);
			}
		}

	}

	/**
	 * Builds the fixed-value child from the template EPRNUFINMODFPPF and fails with TIM_E01238
	 * when it is not configured. The value is LOCVLRFPP rounded to 2 decimals.
	 */
	private void geraParcelaFPPFixo(DynamicVO finOrigVO, DynamicVO locacaoVO ) throws Exception{


		// Walks contract → property → development to reach the template numbers.
		DynamicVO empreendimentoVO = locacaoVO.asDymamicVO("TimImovel").asDymamicVO("TimEmpreendimento");

		BigDecimal nuFinMod = empreendimentoVO.asBigDecimal("EPRNUFINMODFPPF");

		if(nuFinMod == null){
			throw  (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01238", new MGEModelException("Para gera parcelas de CDU é nescessário informar o campo 'Financeiro Mod. FPPF' no empreendimento imobiliário do imóvel." ));
		}

		EntityFacade dwfEntityFacade =  EntityFacadeFactoryW.newEntityFacade();

		DynamicVO finFPPVO = getFinModFecVO(nuFinMod, finOrigVO);

		finFPPVO.setProperty("TIMORIGEM", "PP");
		finFPPVO.setProperty("TIMPARCELA", finOrigVO.asBigDecimal("TIMPARCELA"));
		finFPPVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(locacaoVO.asBigDecimal("LOCVLRFPP"), 2) );



		Timestamp dtVenc = null;
		try {
			// The due date comes from the origin's DTVENC and the contract's LOCDIAVENCFPP. A
			// failure there is re-registered as TIM_E01239 with a hint to fix "Dia Venc. FPP"
			// appended to the original message.
			dtVenc = LocacaoTimeUtils.defineDiaMes(finOrigVO.asTimestamp("DTVENC"), locacaoVO.asInt("LOCDIAVENCFPP") );
		} catch (MGEModelException e) {
			e.printStackTrace();
			throw  (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01239", new MGEModelException(e.getMessage()+ " Informe um dia válido no campo 'Dia Venc. FPP'." ));
		}

		// DTVENC and DTVENCINIC get the same date, so the child starts with its initial due date
		// equal to its current one.
		finFPPVO.setProperty("DTVENC", dtVenc);
		finFPPVO.setProperty("DTVENCINIC", dtVenc);

		finFPPVO.setProperty("HISTORICO", "Valor fixo definido no contrato de locação "); 

		dwfEntityFacade.createEntity("Financeiro", (EntityVO) finFPPVO);

	}

	/**
	 * Builds the percentage child from the template EPRNUFINMODFPPP and fails with TIM_E01240 if
	 * it is missing. Its value is the origin's VLRDESDOB × LOCPERCFPP / 100. The unrounded
	 * percentage is used, although gerarParcelaFPP tested the rounded one.
	 */
	private void geraParcelaFPPPercentual(DynamicVO finOrigVO, DynamicVO locacaoVO ) throws Exception{
		
		DynamicVO empreendimentoVO = locacaoVO.asDymamicVO("TimImovel").asDymamicVO("TimEmpreendimento");

		BigDecimal nuFinMod = empreendimentoVO.asBigDecimal("EPRNUFINMODFPPP");

		if(nuFinMod == null){
			throw  (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01240", new MGEModelException("Para gera parcelas de CDU é nescessário informar o campo 'Financeiro Mod. FPPP' no empreendimento imobiliário do imóvel." ));
		}

		EntityFacade dwfEntityFacade =  EntityFacadeFactoryW.newEntityFacade();
		
		BigDecimal vlrDesdob = finOrigVO.asBigDecimal("VLRDESDOB");
		BigDecimal perc = locacaoVO.asBigDecimal("LOCPERCFPP");

		DynamicVO finFPPVO = getFinModFecVO(nuFinMod, finOrigVO);

		finFPPVO.setProperty("TIMORIGEM", "PP");
		finFPPVO.setProperty("TIMPARCELA", finOrigVO.asBigDecimal("TIMPARCELA"));
		// Multiplying before the scale-64 division keeps precision until the final 2-decimal
		// rounding. For example, 1200 × 8.5 = 10200, and 10200 / 100 = 102.00.
		finFPPVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(BigDecimalUtil.divide(vlrDesdob.multiply(perc), new BigDecimal("100"), 64), 2) );

		Timestamp dtVenc = null;
		try {
			dtVenc = LocacaoTimeUtils.defineDiaMes(finOrigVO.asTimestamp("DTVENC"), locacaoVO.asInt("LOCDIAVENCFPP") );
		} catch (MGEModelException e) {
			e.printStackTrace();
			throw  (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01241", new MGEModelException(e.getMessage()+ " Informe um dia válido no campo 'Dia Venc. FPP'." ));
		}

		finFPPVO.setProperty("DTVENC", dtVenc);
		finFPPVO.setProperty("DTVENCINIC", dtVenc);

		// The history records the percentage and base used, the same text format that
		// alteraFPPercentual writes on recalculation.
		finFPPVO.setProperty("HISTORICO", "Composição FPP Forma: \n% FPP = "+BigDecimalUtil.formatCurrency(perc, 2)+"\nVlr Aluguel = "+ BigDecimalUtil.formatCurrency(vlrDesdob, 2));

		dwfEntityFacade.createEntity("Financeiro", (EntityVO) finFPPVO);

	}

	/**
	 * Clones the template and ties it to the origin. TIMNUFINORIG is the link alteraFPPercentual
	 * searches on, and NUMNOTA carries the contract number. RECDESP is forced to 1, so every FPP
	 * child is a receivable. DHMOV is now, and DTNEG and DTENTSAI are today with the time cleared.
	 */
	private DynamicVO getFinModFecVO(BigDecimal nuFinMod, DynamicVO finOrigVO) throws Exception{
		DynamicVO finModFecVO = getFinBaseVO(nuFinMod);
		finModFecVO.setProperty("TIMNUFINORIG", finOrigVO.asBigDecimal("NUFIN"));
		finModFecVO.setProperty("TIMCONTRATOLOC", finOrigVO.asBigDecimal("TIMCONTRATOLOC"));
		finModFecVO.setProperty("NUMNOTA", finOrigVO.asBigDecimal("TIMCONTRATOLOC"));
		finModFecVO.setProperty("CODPARC", finOrigVO.asBigDecimal("CODPARC"));
		finModFecVO.setProperty("RECDESP", BigDecimal.ONE);
		finModFecVO.setProperty("DHMOV",TimeUtils.getNow() );
		finModFecVO.setProperty("DTNEG", TimeUtils.clearTime(TimeUtils.getNow()) );
		finModFecVO.setProperty("DTENTSAI", TimeUtils.clearTime(TimeUtils.getNow()));
		return finModFecVO;
	}

	/**
	 * Works on buildClone of the loaded template, so the template record itself is not modified.
	 * The clone then goes through FinanceiroUtil.limparObrigatorios before it is returned.
	 */
	private DynamicVO getFinBaseVO(BigDecimal nuFinMod) throws Exception{
		EntityFacade dwfEntityFacade =  EntityFacadeFactoryW.newEntityFacade();

		DynamicVO finModVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinMod);

		DynamicVO finModeloVO = finModVO.buildClone();

		FinanceiroUtil finUtil = new FinanceiroUtil(finModeloVO);

		finUtil.limparObrigatorios();
		return finModeloVO;
	}

	/**
	 * Sums the title's TIMDTL detail lines whose TIMHCB history has HCBINCIDEFPP 'S'. A line is
	 * added when DTLRECEBEDE is 'I' and subtracted when DTLREPASSAPARA is 'I'; a line with both
	 * flags is only added, since CASE takes the first match. For example, 1000 received and 200
	 * passed on give 800. NVL makes the sum 0 when no lines match.
	 */
	private BigDecimal buscaValorBaseFPP(BigDecimal nufin) throws MGEModelException{

		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		NativeSql queVlrBaseFPP = null; 

		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		try{
			jdbc = dwfFacade.getJdbcWrapper();
			queVlrBaseFPP = new NativeSql(jdbc);

			queVlrBaseFPP.appendSql(" SELECT ");
			queVlrBaseFPP.appendSql("     NVL(SUM( ");

			queVlrBaseFPP.appendSql("     CASE WHEN DTLRECEBEDE ='I' AND HCBINCIDEFPP = 'S' ");
			queVlrBaseFPP.appendSql("     THEN NVL(DTLVALOR,0)  ");

			queVlrBaseFPP.appendSql("     WHEN DTLREPASSAPARA = 'I' AND HCBINCIDEFPP = 'S' ");
			queVlrBaseFPP.appendSql("     THEN NVL(DTLVALOR,0)*(-1)");

			queVlrBaseFPP.appendSql("     ELSE 0 END),0) VLRBASEFPP ");

			queVlrBaseFPP.appendSql(" FROM TIMDTL INNER JOIN TIMHCB ON (DTLHISTORICO = HCBCODIGO) ");
			queVlrBaseFPP.appendSql(" WHERE DTLPARCELA = ? ");

			// The SQL buffer goes through MacroTranslator before the parameter is bound and the
			// query runs.
			MacroTranslator.translate(queVlrBaseFPP.getSqlBuf());

			queVlrBaseFPP.addParameter(nufin);

			rset = queVlrBaseFPP.executeQuery();
			if(rset.next()){
				return rset.getBigDecimal(1);
			}
		}catch(Exception e){
			MGEModelException.throwMe(e);
		}finally{
			// Statement, result set and session are released in this order whether the query
			// succeeded or failed.
			NativeSql.releaseResources(queVlrBaseFPP);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		// Reached when the aggregate query yields no row.
		return BigDecimal.ZERO;
	}

}
