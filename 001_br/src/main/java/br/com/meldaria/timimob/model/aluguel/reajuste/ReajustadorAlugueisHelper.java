/*
 * Drives one rent-adjustment header, identified by its number, through three operations: linking
 * leases, applying the adjustment to their installments, and cancelling it. The constructor reads
 * the header's adjustment date and builds the month-based strategy that later picks which leases
 * to link. Each public operation re-reads the header and checks its RLOESTAGIO stage. It then
 * loops over the linked TimReajusteLocContrato rows of one stage and hands each lease to Contrato.
 * Finally it derives the header's new stage from the rows left and saves it in a new transaction.
 */
package br.com.meldaria.timimob.model.aluguel.reajuste;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

/* Helper para automatizar a criação uma
 * rotina de reajuste de aluguéis paramerizável */
public class ReajustadorAlugueisHelper {
    
    /**
     * Facade used for every entity lookup and removal in this class; its underlying DWF is also
     * handed to each native Query.
     */
    private EntityFacadeW dwf = EntityFacadeW.newDWF();
    /**
     * Set once in the constructor; only vincularContratos asks it for leases.
     */
    private IReajusteStrategy strategy;
    /**
     * Primary key of the TimReajusteLocacao header, also used as the RLCREAJUSTE filter of every
     * linked-row query.
     */
    private BigDecimal nroReajuste;

    /**
     * Lists candidate adjustment months by delegating to the strategy's static query, so callers
     * need neither an instance nor an existing header.
     */
    public static Collection<Timestamp> getMesesFazerReajuste() throws Exception {
        return ReajustarMesRocaStrategy.getMesesFazerReajuste();
    }
    
    public ReajustadorAlugueisHelper(BigDecimal nroReajuste) throws Exception{
        this.nroReajuste = nroReajuste;
        // Fails with TIM_E00696 when the header has no date, because the strategy needs a month to
        // select leases.
        Timestamp dtReajuste = dwf.findEntityByPrimaryKey("TimReajusteLocacao", nroReajuste)
                                  .asTimestamp("RLODHREAJUSTE");
        if (dtReajuste == null) {
            EntityMetadata meta = new EntityMetadata("TimReajusteLocacao");
            throw SKError.registry(TSLevel.ERROR, "TIM_E00696",
                new MGEModelException("Para prosseguir informe o campo \""+meta.getFieldLabel("RLODHREAJUSTE")+"\"."));
        }
        strategy = new ReajustarMesRocaStrategy(dtReajuste);
    }
    
    /**
     * Rebuilds the header's contract links from scratch. It is allowed only in stage CA, deletes
     * all current links first, then links each lease code the strategy returns.
     */
    public void vincularContratos() throws Exception {
        WrapperVO reajusteVO = dwf.findEntityByPrimaryKey("TimReajusteLocacao", nroReajuste);
        if (!"CA".equals(reajusteVO.asString("RLOESTAGIO"))) {
            EntityMetadata meta = new EntityMetadata("TimReajusteLocacao");
            throw SKError.registry(TSLevel.ERROR, "TIM_E01098",
                new MGEModelException("Só é permitido vincular contratos a um reajuste com estágio de " +
                    "\""+meta.getFieldOptionLabel("RLOESTAGIO", "CA")+"\"."));
        }
        JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
        // The removal runs in its own transaction block on the top-most session handle, and the
        // linking loop below runs after it, outside that block.
        hnd.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                desvincularAtuais();
            }
        });
        for (BigDecimal ltvCodigo : strategy.buscarContratosReajustar()) {
            Contrato ct = new Contrato(nroReajuste,
                dwf.findEntityByPrimaryKey("TimLocacao", ltvCodigo));
            ct.vincular(); // Vincula o contrato ao reajuste
        }
    }
    
    /**
     * Applies the adjustment to every linked row still pending. The header then becomes EF when no
     * row is left in PE, or EP otherwise; for example, if one of three rows is still PE after the
     * loop, the header becomes EP and a later call processes it again.
     */
    public void efetivarReajuste() throws Exception {
        WrapperVO reajusteVO = dwf.findEntityByPrimaryKey("TimReajusteLocacao", nroReajuste);
        // The stage must occur inside the text "CA-EP", which lets CA and EP through and refuses
        // EF and CN.
        if ("CA-EP".indexOf(reajusteVO.asString("RLOESTAGIO")) == -1) {
            EntityMetadata meta = new EntityMetadata("TimReajusteLocacao");
            throw SKError.registry(TSLevel.ERROR, "TIM_E01099",
                new MGEModelException("Não é permitido efetivar um reajuste com estágio de " +
                    "\""+meta.getFieldOptionLabel("RLOESTAGIO", reajusteVO.asString("RLOESTAGIO"))+"\"."));
        }
        for (BigDecimal locCodigo : reajustesCtPorEstagio("PE")) {
            WrapperVO reajusteCtVO = dwf.findEntityByPrimaryKey("TimReajusteLocContrato", new Object[]{nroReajuste, locCodigo});
            Contrato ct = new Contrato(nroReajuste,
                dwf.findEntityByPrimaryKey("TimLocacao", locCodigo));
            ct.reajustarParcelas(reajusteCtVO); // Efetua todo o reajuste do contrato nas parcelas
        }
        // Installments have already been changed when this block runs, so a failure to save the
        // stage is reported as such, quoting the cause message with its trailing period removed.
        try {
            if (!existeReajustesPendentes()) {
                reajusteVO.setProperty("RLOESTAGIO", "EF");
            } else {
                reajusteVO.setProperty("RLOESTAGIO", "EP");
            }
                reajusteVO.persistInNewTran();
        } catch (Exception e) {
            e.printStackTrace();
            throw SKError.registry(TSLevel.ERROR, "TIM_E01100",
                new MGEModelException("Não foi possível mudar o estágio do reajuste motivo: \""+
                    StringUtils.getNullAsEmpty(ExceptionNavigator.getLastNotEmptyMessage(e)).replaceAll("(\\.)$","")+"\", mas as parcelas foram atualizadas."));
        }
    }
    
    /**
     * Undoes an effective or partly effective adjustment. It is allowed only when the stage occurs
     * in "EF-EP" and no linked installment was settled or printed, and it cancels every linked row
     * in stage RE.
     */
    public void cancelarReajuste() throws Exception {
        WrapperVO reajusteVO = dwf.findEntityByPrimaryKey("TimReajusteLocacao", nroReajuste);
        if ("EF-EP".indexOf(reajusteVO.asString("RLOESTAGIO")) == -1) {
            EntityMetadata meta = new EntityMetadata("TimReajusteLocacao");
            throw SKError.registry(TSLevel.ERROR, "TIM_E01101",
                new MGEModelException("Não é permitido cancelar um reajuste com estágio de " +
                    "\""+meta.getFieldOptionLabel("RLOESTAGIO", reajusteVO.asString("RLOESTAGIO"))+"\"."));
        }
        // Checked before any contract is touched, so a single settled or printed installment
        // blocks the whole cancellation.
        if (existeParcelaBaixadaImpressa()) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01102", 
                new MGEModelException("Não é possível cancelar o reajuste porque uma ou mais " +
                    "parcelas vinculadas a um de seus contratos foram baixadas ou impressas."));
        }
        for (BigDecimal rlcContrato : reajustesCtPorEstagio("RE")) {
            WrapperVO reajusteCtVO = dwf.findEntityByPrimaryKey("TimReajusteLocContrato", new Object[]{nroReajuste, rlcContrato});
            Contrato ct = new Contrato(nroReajuste, dwf.findEntityByPrimaryKey("TimLocacao", rlcContrato));
            ct.cancelarReajuste(reajusteCtVO); // Cancela o reajuste no contrato desfazendo as parcelas
        }
        try {
            // The RE list is queried again after the loop; the header moves to CN only when no row
            // is left in RE, otherwise its stage stays as it was.
            if (reajustesCtPorEstagio("RE").isEmpty()) {
                reajusteVO.setProperty("RLOESTAGIO", "CN");
                reajusteVO.persistInNewTran();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw SKError.registry(TSLevel.ERROR, "TIM_E01103",
                new MGEModelException("Não foi possível mudar o estágio do reajuste motivo: \""+
                    StringUtils.getNullAsEmpty(ExceptionNavigator.getLastNotEmptyMessage(e)).replaceAll("(\\.)$","")+"\", mas a atualização das parcelas do contrato foram canceladas."));
        }
    }
    
    /**
     * True when at least one linked row is PE or has no stage at all.
     */
    private boolean existeReajustesPendentes() throws Exception {
        return reajustesCtPorEstagio("PE").size() > 0;
    }
    
    /**
     * Deletes every TimReajusteLocContrato row of this header, whatever its stage.
     */
    private void desvincularAtuais() throws Exception {
        FinderWrapper finder = new FinderWrapper("TimReajusteLocContrato", " RLCREAJUSTE = ? ", nroReajuste);
        dwf.removeByCriteria(finder);
    }
    
    /**
     * Runs the bundled SQL resource with the header number and reads the COUNT column of the first
     * row; any count above zero means a linked installment was settled or printed. Only the first
     * row is read, so the query must return at least one.
     */
    private boolean existeParcelaBaixadaImpressa() throws Exception {
        String sql = SqlUtil.loadSql(ReajustadorAlugueisHelper.class, "existe_parcela_baixada_impressa.sql");
        
        ResultSetVisitor rset = new ResultSetVisitor();
        
        Query query = new Query(dwf.getDWF(), sql, nroReajuste, rset);
        query.execute();
        
        return BigDecimal.ZERO.compareTo((BigDecimal) ((Map) rset.getRows().iterator().next()).get("COUNT")) < 0;
    }
    
    /**
     * Returns the RLCCONTRATO codes of this header's linked rows in the given stage. NVL maps a
     * null RLCESTAGIO to PE, so asking for PE also returns rows never given a stage.
     */
    private Collection<BigDecimal> reajustesCtPorEstagio(String estagio) throws Exception {        
        ResultSetVisitor rset = new ResultSetVisitor();
        
        Query q = new Query(dwf.getDWF(),
            " SELECT RLCCONTRATO "+
            "  FROM TIMRLC "+
            "  WHERE RLCREAJUSTE = ? "+
            "  AND NVL(RLCESTAGIO, 'PE') = ? ",        
            new Object[]{nroReajuste,estagio}, rset);    
        q.execute();
        
        return rset.getList("RLCCONTRATO");
    }
    
}
