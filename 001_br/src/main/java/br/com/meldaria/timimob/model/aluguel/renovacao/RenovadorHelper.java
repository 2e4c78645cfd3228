/*
 * Drives a renewal record through its stages: linking contracts whose end date falls in a month
 * window around the renewal's base date, renewing the approved pending links, and cancelling the
 * renewed ones. Each public method reloads the TimRenovacao row by the code given at construction
 * and checks RCTESTAGIO. It then runs native SQL to pick link rows, hands each row to Contrato,
 * and recounts TIMCTR rows to decide the next stage. vincularContratos needs stage CA, efetivar CA
 * or EP, and cancelar EF or EP.
 */
package br.com.meldaria.timimob.model.aluguel.renovacao;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

public class RenovadorHelper {

	/**
	 * Taken from the current session's topmost handle at construction; used only to run the unlink
	 * step inside its own transaction block.
	 */
	private JapeSession.SessionHandle hnd;
	private EntityFacadeW dwf = EntityFacadeW.newDWF();
	
	/**
	 * Primary key of the renewal; every method re-reads the row by it, so stage checks see the
	 * stored state rather than a cached copy.
	 */
	private BigDecimal rctcodigo;

	public RenovadorHelper(BigDecimal rctcodigo) throws Exception{
		this.hnd = JapeSession.getCurrentSession().getTopMostHandle();

		this.rctcodigo = rctcodigo;
	}

	/**
	 * Returns how many TimRenovacaoContrato rows point at this renewal after the run, counted by a
	 * fresh query rather than by loop iterations.
	 */
	public int vincularContratos() throws Exception{
		final WrapperVO renovacaoVO = dwf.findByPK("TimRenovacao", rctcodigo);
		// A missing stage also fails this test, since equals on null is false, and raises
		// TIM_E01293.
		if(!"CA".equals(renovacaoVO.asString("RCTESTAGIO"))){
			EntityMetadata meta = new EntityMetadata("TimRenovacao");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01293", new MGEModelException("Só é permitido vincular contratos a um renavação com estágio de \"" + meta.getFieldOptionLabel("RCTESTAGIO", "CA") + "\"."));
		}

		//desvincula os contratos já vinculados a esta renovação
		hnd.execWithTX(new JapeSession.TXBlock(){      
			@Override
			public void doWithTx() throws Exception {
				FinderWrapper finderDesvincular = new FinderWrapper("TimRenovacaoContrato"," CTRRENOVACAO = ? ", renovacaoVO.get("RCTCODIGO"));
				finderDesvincular.setMaxResults(-1);
				dwf.removeByCriteria(finderDesvincular);
			}});

		//vincula os contratos que necessitam de renovar
		StringBuilder sqlVincular = new StringBuilder();
		sqlVincular.append(" SELECT LOCCODIGO,LCRCONTADOR,LCRDATATERMINO ");
		sqlVincular.append(" FROM VIMNRE C ");
		// With the base date in month M, qtdMesAnt 2 and qtdMesPos 1, contracts ending in months
		// M-2 through M+1 inclusive qualify; the day of the month is ignored on both sides.
		sqlVincular.append(" WHERE TimTruncMonth(LCRDATATERMINO) >= ADD_MONTHS(TimTruncMonth(?), -(?) ) ");
		sqlVincular.append(" AND TimTruncMonth(LCRDATATERMINO) <= ADD_MONTHS(TimTruncMonth(?), +(?) ) ");
		// Skips contracts already pending in any renewal at stage CA or EP, this one included;
		// unlinking first is what lets this renewal's own former links be selected again.
		sqlVincular.append(" AND NOT EXISTS ( ");
		sqlVincular.append(" \tSELECT NULL ");
		sqlVincular.append(" \tFROM TIMCTR ");
		sqlVincular.append(" \tINNER JOIN TIMRCT ON RCTCODIGO = CTRRENOVACAO ");
		sqlVincular.append(" \tWHERE CTRCONTRATO = LOCCODIGO ");
		sqlVincular.append(" \tAND CTRESTAGIO = 'PE' ");
		sqlVincular.append(" \tAND RCTESTAGIO IN('CA','EP') ");
		sqlVincular.append(" ) ");
		sqlVincular.append(" ORDER BY LOCCODIGO,LCRDATATERMINO ");
		
		MGEParameters paramsMgeTim = new MGEParameters("mge.tim");
		BigDecimal qtdMesAnt = paramsMgeTim.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timqtdmesanter");
		BigDecimal qtdMesPos = paramsMgeTim.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timqtdmesposter");

		// Order matches the placeholders: base date and months before for the lower bound, then
		// base date and months after for the upper bound.
		Object[] params = {renovacaoVO.get("RCTDTBASE"),qtdMesAnt,renovacaoVO.get("RCTDTBASE"),qtdMesPos};				
		ResultSetVisitor rset = Query.execute(sqlVincular.toString(), params);
		Contrato contrato = null;			
		
		for(Iterator iterator = rset.getRows().iterator();iterator.hasNext();) {
			// The cast assumes the two numeric columns come back as BigDecimal; LCRDATATERMINO is
			// selected for ordering but never read.
			Map<String, BigDecimal> row = (Map<String, BigDecimal>) iterator.next();
			contrato = new Contrato(renovacaoVO,row.get("LOCCODIGO"),row.get("LCRCONTADOR"));
			contrato.vincular();
		}
		
		int qtsContratosVinculados = dwf.findByFinder("TimRenovacaoContrato","CTRRENOVACAO = ? ", renovacaoVO.get("RCTCODIGO")).size();
		return qtsContratosVinculados;
	}				

	public void efetivar() throws Exception{
		final WrapperVO renovacaoVO = dwf.findByPK("TimRenovacao", rctcodigo);
		// The stage is matched as a substring of the literal, so CA and EP pass; a null stage
		// would make indexOf throw before the error message is built.
		if("CA-EP".indexOf(renovacaoVO.asString("RCTESTAGIO")) == -1){
			EntityMetadata meta = new EntityMetadata("TimRenovacao");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01294",new MGEModelException("Não é permitido efetivar um reajuste com estágio de \"" + meta.getFieldOptionLabel("RCTESTAGIO", renovacaoVO.asString("RCTESTAGIO")) + "\"."));
		}
		
		//efetiva os contratos liberados para renovar
		StringBuilder sqlRenovar = new StringBuilder();
		sqlRenovar.append(" SELECT CTRCONTRATO,CTRNEGOCIACAO ");
		sqlRenovar.append(" FROM TIMCTR ");
		sqlRenovar.append(" WHERE CTRRENOVACAO = ? ");
		sqlRenovar.append(" AND CTRESTAGIO = 'PE' ");
		// Only approved pending links are renewed; unapproved ones stay PE, which keeps the
		// renewal at EP below.
		sqlRenovar.append(" AND CTRAPROVADO = 'S' ");
				
		ResultSetVisitor rset = Query.execute(sqlRenovar.toString(), renovacaoVO.get("RCTCODIGO"));			
		Contrato contrato = null;

		for(Iterator iterator = rset.getRows().iterator();iterator.hasNext();) {
			Map<String, BigDecimal> row = (Map<String, BigDecimal>) iterator.next();
			contrato = new Contrato(renovacaoVO,row.get("CTRCONTRATO"), row.get("CTRNEGOCIACAO"));
			contrato.renovar();
		}

		//verifica se o estágio deve ser alterado ou não
		StringBuilder sqlPendentes = new StringBuilder();
		sqlPendentes.append(" SELECT COUNT(*) QTD ");
		sqlPendentes.append(" FROM TIMCTR ");
		sqlPendentes.append(" WHERE CTRRENOVACAO = ? ");
		sqlPendentes.append(" AND CTRESTAGIO = 'PE' ");
		
		rset = Query.execute(sqlPendentes.toString(),renovacaoVO.get("RCTCODIGO"));
		
		// Zero links left in PE moves the renewal to EF; any remaining pending link, for example
		// one not yet approved, sets EP.
		if(BigDecimal.ZERO.compareTo((BigDecimal)rset.getFirstValue("QTD")) == 0){
			renovacaoVO.setProperty("RCTESTAGIO", "EF");
		}else{
			renovacaoVO.setProperty("RCTESTAGIO", "EP");
		}
		renovacaoVO.persistInNewTran();
	}
	
	public void cancelar() throws Exception{
		final WrapperVO renovacaoVO = dwf.findByPK("TimRenovacao", rctcodigo);
		// EF and EP pass through the same substring test used in efetivar.
		if("EF-EP".indexOf(renovacaoVO.asString("RCTESTAGIO")) == -1){
			EntityMetadata meta = new EntityMetadata("TimRenovacao");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01295", new MGEModelException("Não é permitido cancelar um reajuste com estágio de \"" + meta.getFieldOptionLabel("RCTESTAGIO", renovacaoVO.asString("RCTESTAGIO")) + "\"."));
		}

		//verifica se uma das parcelas vinculadas já foi impressa ou baixada
		StringBuilder sqlBaixadaImpressa = new StringBuilder();
		sqlBaixadaImpressa.append(" SELECT COUNT(*) QTD  ");
		sqlBaixadaImpressa.append(" FROM TGFFIN F ");
		sqlBaixadaImpressa.append(" INNER JOIN TIMLCR N ON LCRCONTADOR = TIMNEGOCIACAO ");
		sqlBaixadaImpressa.append("     AND LCRCONTRATO = TIMCONTRATOLOC ");
		sqlBaixadaImpressa.append(" INNER JOIN TIMLOC L ON LOCCODIGO = LCRCONTRATO ");
		sqlBaixadaImpressa.append("     AND LOCCODIGO = TIMCONTRATOLOC ");
		sqlBaixadaImpressa.append(" INNER JOIN TIMCTR C ON CTRCONTRATO = LOCCODIGO ");
		// Restricts to negotiations numbered above the one stored on the link, so earlier
		// installments of the contract do not count.
		sqlBaixadaImpressa.append("     AND LCRCONTADOR > CTRNEGOCIACAO  ");
		sqlBaixadaImpressa.append(" WHERE CTRRENOVACAO = ? ");
		sqlBaixadaImpressa.append(" AND TIMORIGEM = 'AL' ");
		sqlBaixadaImpressa.append(" AND RECDESP = 1 ");
		// An installment counts if it has a settlement date or a non-blank NOSSONUM. A single one
		// blocks the whole cancellation before any contract is touched.
		sqlBaixadaImpressa.append(" AND (DHBAIXA IS NOT NULL OR LENGTH(TimTrim(NOSSONUM)) > 0) ");
				
		ResultSetVisitor rset = Query.execute(sqlBaixadaImpressa.toString(), renovacaoVO.get("RCTCODIGO"));
		
		if(BigDecimal.ZERO.compareTo((BigDecimal)rset.getFirstValue("QTD")) < 0){
			throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01296",new MGEModelException("Não é possível cancelar o reajuste por quê uma ou mais parcelas vinculadas a um de seus contratos foram baixadas ou impressas."));
		}
		
		//cancela os contratos já renovados
		StringBuilder sqlCancelar = new StringBuilder();
		sqlCancelar.append(" SELECT CTRCONTRATO,CTRNEGOCIACAO ");
		sqlCancelar.append(" FROM TIMCTR ");
		sqlCancelar.append(" WHERE CTRRENOVACAO = ? ");
		// Only links already in RE are cancelled; PE links are left as they are.
		sqlCancelar.append(" AND CTRESTAGIO = 'RE' ");
				
		rset = Query.execute(sqlCancelar.toString(),renovacaoVO.get("RCTCODIGO"));
		Contrato contrato = null;

		for(Iterator iterator = rset.getRows().iterator();iterator.hasNext();) {
			Map<String, BigDecimal> row = (Map<String, BigDecimal>) iterator.next();
			contrato = new Contrato(renovacaoVO,row.get("CTRCONTRATO"), row.get("CTRNEGOCIACAO"));
			contrato.cancelar();
		}

		//verifica para alterar o estagio
		StringBuilder sqlRenovados = new StringBuilder();
		sqlRenovados.append(" SELECT COUNT(*) QTD ");
		sqlRenovados.append(" FROM TIMCTR ");
		sqlRenovados.append(" WHERE CTRRENOVACAO = ? ");
		sqlRenovados.append(" AND CTRESTAGIO = 'RE' ");
				
		rset = Query.execute(sqlRenovados.toString(), renovacaoVO.get("RCTCODIGO"));
		
		// The stage becomes CN only when no RE links remain; otherwise it is left unchanged and
		// nothing is persisted.
		if(BigDecimal.ZERO.compareTo((BigDecimal)rset.getFirstValue("QTD")) == 0){
			renovacaoVO.setProperty("RCTESTAGIO", "CN");
			renovacaoVO.persistInNewTran();
		}
	}	

}
