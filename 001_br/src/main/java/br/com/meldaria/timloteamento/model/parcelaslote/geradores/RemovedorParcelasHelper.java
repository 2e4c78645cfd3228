/*
 * Undoes the generated installments of the contract whose key is passed to the constructor, which
 * loads that contract once for all later steps. remover() refuses unless the contract's
 * LTVGEROUPARCS flag is "S" and no TGFFIN installment has been settled or given a NOSSONUM. It
 * then runs doWithTx inside a new JapeSession transaction. There it deletes the generated notes,
 * the installments and the accounting note, sets the contract back to the proposal stage, and
 * removes unsettled tax and commission entries.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.geradores;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Command;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.Map;

import org.jdom.Element;

public class RemovedorParcelasHelper implements JapeSession.TXBlock {

    /**
     * Shared by every step, so all deletions and the contract update go through the same facade.
     */
    private EntityFacadeW dwf = EntityFacadeW.newDWF();

    private BigDecimal ltvCodigo;
    private WrapperVO contratoVO;

    public RemovedorParcelasHelper(BigDecimal ltvCodigo) throws Exception {
        this.ltvCodigo = ltvCodigo;

        // Snapshot read by remover()'s flag check and by removerTaxasComissoesVenda.
        this.contratoVO = dwf.findEntityByPrimaryKey("TimContratoVendaLote", ltvCodigo);
    }

    private boolean temFinBaixadaOuNossoNum() throws Exception {
        String sql = SqlUtil.loadSql(RemovedorParcelasHelper.class, "temFinBaixadoOuNossoNumGerado.sql");
        ResultSetVisitor rset = Query.execute(sql, ltvCodigo);
        // Reads the single COUNT row, so a count of zero lets removal go on; a query that returns
        // no rows would make next() throw NoSuchElementException.
        return BigDecimal.ZERO.compareTo((BigDecimal) rset.getRows().iterator().next().get("COUNT")) < 0;
    }

    private void removerNotas() throws Exception {
        String sqlBuscaNotas = SqlUtil.loadSql(RemovedorParcelasHelper.class, "buscarNotasGeradas.sql");

        ResultSetVisitor rsetv = new ResultSetVisitor();

        Query query = new Query(sqlBuscaNotas, ltvCodigo, rsetv);
        query.execute();

        CACHelper cac = new CACHelper();
        ServiceContext ctx = ServiceContext.getCurrent();

        // Replaces any existing "notas" element so that only this contract's notes are listed for
        // excluirNotas.
        ctx.getRequestBody().removeChildren("notas");
        ctx.getRequestBody().addContent(new Element("notas"));

        try{
    		// Switched on only while the notes are removed; the finally block switches it off
    		// again even when a removal throws.
    		JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", true);
        	
            Element notas = ctx.getRequestBody().getChild("notas");

            for(Map<String, Object> row : rsetv.getRows()) {
                // Deletes the note's payment forms before the note itself is removed by
                // excluirNotas.
                dwf.removeByCriteria(new FinderWrapper("TimFormaPagamento", " NUNOTA = ? ", row.get("NUNOTA")));

                Element nota = new Element("nota");
                nota.setAttribute("NUNOTA", row.get("NUNOTA").toString());
                notas.addContent(nota);
            }

            // Removes every note listed under "notas" in the current request body in one call.
            cac.excluirNotas(ctx);
        }finally{
    		JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", false);
        }
    }

    private void removerParcelas() throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("  DELETE ");
        sql.append("  FROM TGFFIN ");
        sql.append("  WHERE TIMCONTRATOLTV = ?  ");
        // Only these origins are deleted here; the DC and RL tax and commission entries are
        // handled in removerTaxasComissoesVenda.
        sql.append("  AND TIMORIGEM IN ('FI', 'EN', 'PD', 'PC', 'AR', 'IT', 'FB','PI') ");
        Command.execute(dwf.getDWF(), sql.toString(), ltvCodigo);

		StringBuilder sqlNunotaContabil = new StringBuilder();
		sqlNunotaContabil.append(" SELECT NUNOTA FROM TGFCAB WHERE TIMCONTRATOLTV = ? ");
		sqlNunotaContabil.append(" AND CAST(OBSERVACAO AS VARCHAR(4000)) = 'NOTA GERADA PELA ROTINA DE NOTA CONTABIL DO LOTEAMENTO' ");
		BigDecimal nuNotaContabil = Query.findBigDecimal(sqlNunotaContabil.toString(), ltvCodigo);
		
		StringBuilder sqlCabContabil = new StringBuilder();
		sqlCabContabil.append(" DELETE TGFCAB WHERE NUNOTA = ? ");
		Command.execute(dwf.getDWF(), sqlCabContabil.toString(), nuNotaContabil );

		StringBuilder sqlIteContabil = new StringBuilder();
		sqlIteContabil.append(" DELETE TGFITE WHERE NUNOTA = ? ");
		Command.execute(dwf.getDWF(), sqlIteContabil.toString(), nuNotaContabil );
    }

    private void voltarContratoProposta() throws Exception {
        // Reloads before editing so the update is applied to the row as it stands now, not to the
        // snapshot taken in the constructor.
        contratoVO.reloadVO();
        // With the flag at "N", a second call to remover() fails the "S" check at its start.
        contratoVO.setProperty("LTVGEROUPARCS", "N");
        contratoVO.setProperty("LTVESTAGIO", "PR");
        contratoVO.persist();
    }

    public void remover() throws Exception {
        if(!"S".equals(contratoVO.asString("LTVGEROUPARCS"))) {
            throw(MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00944", new MGEModelException("As parcelas n\u00c3\u00a3o foram geradas."));
        }

        // Checked before the transaction opens, so a settled installment or one with NOSSONUM
        // leaves every record untouched.
        if(temFinBaixadaOuNossoNum()) {
            // Used only to put the NOSSONUM field's label into the message.
            EntityMetadata meta = new EntityMetadata("Financeiro");
            throw(MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00945", new MGEModelException("N\u00c3\u00a3o \u00c3\u00a9 poss\u00c3\u00advel remover as parcelas, uma ou mais parcelas tiveram o campo \"" 
            + meta.getFieldLabel("NOSSONUM") + "\" gerado ou foram baixadas."));
        }

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // Runs doWithTx inside a transaction; the session is closed in finally, whether or not
            // an exception is thrown.
            hnd.execWithTX(this);
        } finally {
            JapeSession.close(hnd);
        }
    }

    private void removerTaxasComissoesVenda() throws Exception {
        // Taxes count as generated only when the module parameter is on and the contract's
        // commission is not manual.
        boolean taxasGeradas = MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timtaxavendaltv")
            && !contratoVO.asBoolean("LTVTXCOMMANUAL");

        if (taxasGeradas) {
            BigDecimal ltvCodigo = contratoVO.asBigDecimal("LTVCODIGO");
            StringBuilder sqlFinPagos = new StringBuilder();

            sqlFinPagos.append(" SELECT COUNT(*)  ");
            sqlFinPagos.append(" FROM TGFFIN ");
            sqlFinPagos.append(" WHERE ABS(RECDESP) = 1 ");
            sqlFinPagos.append(" AND TIMORIGEM IN( 'DC', 'RL') ");
            sqlFinPagos.append(" AND TIMCONTRATOLTV = ? ");
			// A single DC or RL entry that is settled or has a NOSSONUM blocks the whole removal.
			sqlFinPagos.append(" AND (DHBAIXA IS NOT NULL OR LENGTH(NOSSONUM) > 0) ");

            BigDecimal countFin = Query.findBigDecimal(sqlFinPagos.toString(), ltvCodigo);
            if (countFin.compareTo(BigDecimal.ZERO) > 0)
                throw(MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00946", new MGEModelException("N\u00c3\u00a3o \u00c3\u00a9 poss\u00c3\u00advel remover as parcelas motivo: Uma ou mais parcelas foram baixadas ou impressas."));

            // Past the check, no matching entry has a settlement date, so this removes all of the
            // contract's DC and RL entries.
            dwf.removeByCriteria("Financeiro", "ABS(RECDESP) = 1 AND TIMORIGEM IN( 'DC', 'RL') AND TIMCONTRATOLTV = ? AND DHBAIXA IS NULL", ltvCodigo);

        }

    }
    @Override
    public void doWithTx() throws Exception {
        removerNotas();
        removerParcelas();
        voltarContratoProposta();

        // Runs last, after the notes, installments and contract stage have already been handled in
        // this same transaction.
        this.removerTaxasComissoesVenda();
    }

}
