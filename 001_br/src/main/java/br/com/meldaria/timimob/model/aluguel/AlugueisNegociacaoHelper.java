/*
 * Runs the rental-installment operations for one lease contract and one of its negotiations. It
 * generates installments inside a session it opens itself, and first moves both records from stage
 * CA to EF when the contract is at CA. It removes all installments, or those from a given number
 * on, after a permission check and checks on the financial records. It also works out income-tax
 * withholding from a bracket table. The static helpers fetch the one tenant responsible for the
 * payment slip, the first due date, and contract-closing installments that have linked TIMDTL
 * rows.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.timimob.dwfdata.listeners.TimNegociacaoListener;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthorizationHelper;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class AlugueisNegociacaoHelper {
    /**
     * Quoted, comma-separated origins, ready to place inside an SQL IN clause.
     */
    public static final String ORIGENS_ALUGUEL    = "'AL','AV','FC'";
    /**
     * Origem AL:Aluguel, FC:Fechamento, AV:Avulso
     */
    public static final String ORIGEM_ALUGUEL     = "AL";


    /**
     * Set by each gerar call to the Negociacao that generated the installments; replaced on the
     * next call.
     */
    private Negociacao                        negociacao;
    private JapeSession.SessionHandle         hnd;

    public AlugueisNegociacaoHelper() {

    }

    public void gerar(BigDecimal codContratoLocacao, BigDecimal codNegociacao) throws Exception {
        // Cleared before opening, so that if JapeSession.open throws, the finally block passes
        // null rather than a handle from an earlier call.
        this.hnd = null;

        try {
            hnd = JapeSession.open();
            // The flag stays TRUE only while generation runs; the finally block resets it to FALSE
            // even when the stage change or the generation fails.
            JapeSession.putProperty("AlugueisNegociacaoHelper.gerar", Boolean.TRUE );
            //Alterar o estágio do contrato e da negociação de CA para EF
            EntityFacadeW dwf = EntityFacadeW.newDWF();
            WrapperVO contratoLocacaoVO = dwf.findEntityByPrimaryKey("TimLocacao", codContratoLocacao);
            // The negotiation's primary key is composite: contract code first, then negotiation
            // code.
            WrapperVO negociacaoVO = dwf.findEntityByPrimaryKey("TimNegociacao", new Object[] {codContratoLocacao, codNegociacao});

            // Stages move only from CA to EF, and contract and negotiation move together; at any
            // other stage both records are left as they are.
            if ("CA".equals(contratoLocacaoVO.asString("LOCESTAGIO"))) {
                contratoLocacaoVO.setProperty("LOCESTAGIO", "EF");
                contratoLocacaoVO.persist();
                negociacaoVO.setProperty("LCRESTAGIO", "EF");
                negociacaoVO.persist();
            }

            // A fresh Negociacao is built from the two keys, and the installment generation runs
            // inside the session opened above.
            negociacao = new Negociacao(codContratoLocacao, codNegociacao);
            negociacao.gerarAlugueis();

        } finally {
            JapeSession.putProperty("AlugueisNegociacaoHelper.gerar", Boolean.FALSE );
            JapeSession.close(hnd);
        }

    }

    /**
     * Checks the removeralu permission, then removes linked expenses before the financial records.
     * Finally it flags the negotiation as having no generated installments, so the three writes
     * happen in this order.
     */
    public void removerAlugueis(BigDecimal codContratoLocacao, BigDecimal negociacao) throws Exception {
        TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
        if (!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratolocacao", "removeralu")) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01619", new MGEModelException("Usuário logado não possui permissão para remover aluguéis."));
        }

        EntityFacadeW dwfFacade = EntityFacadeW.newDWF();
        Object[] pkNeg = new Object[] {codContratoLocacao, negociacao};

        DespesaVinculadaHelper despHelper = new DespesaVinculadaHelper();
        despHelper.removerDespesasAlugueis(codContratoLocacao, negociacao);

        // Matches every Financeiro record of the contract and negotiation pair, with no filter on
        // origin or payment state.
        FinderWrapper finderParcelas = new FinderWrapper("Financeiro", "this.TIMCONTRATOLOC = ? AND this.TIMNEGOCIACAO = ? ", pkNeg);
        dwfFacade.removeByCriteria(finderParcelas);

        WrapperVO negociacaoVO = dwfFacade.findEntityByPrimaryKey("TimNegociacao", pkNeg);
        negociacaoVO.setProperty("LCRGEROUPARCELAS", "N");
        negociacaoVO.persist();
    }

    public static Collection<WrapperVO> getParcelasFechamento(BigDecimal nuContrato) throws Exception {
        // Only records of origin FC that at least one TIMDTL row references through DTLPARCELA;
        // they are sorted newest negotiation date first.
        FinderWrapper finder = new FinderWrapper("Financeiro", " TIMCONTRATOLOC = ? AND TIMORIGEM = 'FC' AND EXISTS(SELECT 1 FROM TIMDTL DTL WHERE DTL.DTLPARCELA = this.NUFIN)", nuContrato);
        finder.setOrderBy("this.DTNEG DESC");

        return EntityFacadeW.newDWF().findByFinder(finder);
    }
    
    public static void finalizarContrato(BigDecimal loccodigo, String locestagio, Timestamp dtEncerramento, boolean ehDesistencia) throws Exception {
        FinalizarContrato finalizador = new FinalizarContrato();
        finalizador.finalizar(loccodigo, locestagio, dtEncerramento, ehDesistencia);
    }

    public static BigDecimal aplicaTabelaIRRF(BigDecimal vlrReceita) throws Exception {
        // The current moment is the reference date, so the table in force today is used.
        return getVlrIRRF(vlrReceita, new Timestamp(System.currentTimeMillis()));
    }

    public static BigDecimal getVlrIRRF(BigDecimal vlrReceita, Timestamp dataRef) throws Exception {
        // Table code and table type come from system parameters; both feed both queries below.
        BigDecimal paramCodTabIRRF     = (BigDecimal) MGECoreParameter.getParameter("mge.tim",  "br.com.meldaria.timimob.parametro.timcodtabirrf");
        String paramTipoTabIRRF        = (String) MGECoreParameter.getParameter("mge.tim",  "br.com.meldaria.timimob.parametro.timtipotabirrf");
        JdbcWrapper jdbc               = null;
        ResultSet rset                 = null;
        NativeSql queFaixaIRRF         = null;
        NativeSql queExisteFaixaIRRF   = null;
        EntityFacade dwfFacade         = EntityFacadeFactoryW.newEntityFacade();

        try {
            jdbc = dwfFacade.getJdbcWrapper();
            queFaixaIRRF = new NativeSql(jdbc);
            queFaixaIRRF.appendSql(" SELECT VALOR1,VALOR2 ");
            queFaixaIRRF.appendSql(" FROM TFPFAI FAI ");
            queFaixaIRRF.appendSql(" WHERE FAI.CODTAB = ? ");
            queFaixaIRRF.appendSql(" AND FAI.TIPOTAB = ?  ");
            // Picks the latest table reference on or before dataRef, then, within that reference,
            // the bracket with the smallest LIMFAIXA that is at least the amount.
            queFaixaIRRF.appendSql(" AND FAI.REFERENCIA = (SELECT MAX(REFERENCIA)  ");
            queFaixaIRRF.appendSql("                       FROM TFPFAI FAI2  ");
            queFaixaIRRF.appendSql("                       WHERE FAI2.CODTAB = FAI.CODTAB  ");
            queFaixaIRRF.appendSql("                       AND FAI2.TIPOTAB = FAI.TIPOTAB  ");
            queFaixaIRRF.appendSql("                       AND TimTruncDay(FAI2.REFERENCIA) <= TimTruncDay(?)  ) ");
            queFaixaIRRF.appendSql(" AND FAI.LIMFAIXA = (SELECT MIN(LIMFAIXA)  ");
            queFaixaIRRF.appendSql("                     FROM TFPFAI FAI2  ");
            queFaixaIRRF.appendSql("                     WHERE FAI2.CODTAB = FAI.CODTAB  ");
            queFaixaIRRF.appendSql("                     AND FAI2.TIPOTAB = FAI.TIPOTAB  ");
            queFaixaIRRF.appendSql("                     AND LIMFAIXA >= ?   ");
            queFaixaIRRF.appendSql("                     AND FAI2.REFERENCIA = (SELECT MAX(REFERENCIA)  ");
            queFaixaIRRF.appendSql("                                            FROM TFPFAI FAI3  ");
            queFaixaIRRF.appendSql("                                            WHERE FAI3.CODTAB = FAI2.CODTAB  ");
            queFaixaIRRF.appendSql("                                            AND FAI3.TIPOTAB = FAI2.TIPOTAB  ");
            queFaixaIRRF.appendSql("                                            AND TimTruncDay(FAI3.REFERENCIA) <= TimTruncDay(?))) ");

            //
            // Buscando a faixa da tabela de IRRF vigente na data para o valor informado
            //
            MacroTranslator.translate(queFaixaIRRF.getSqlBuf());
            // Parameters follow the placeholder order: table code, table type, date for the outer
            // reference, amount for LIMFAIXA, date for the nested reference.
            queFaixaIRRF.addParameter(paramCodTabIRRF);
            queFaixaIRRF.addParameter(paramTipoTabIRRF);
            queFaixaIRRF.addParameter(TimTimeUtils.truncDay(dataRef));
            queFaixaIRRF.addParameter(vlrReceita);
            queFaixaIRRF.addParameter(TimTimeUtils.truncDay(dataRef));
            rset = queFaixaIRRF.executeQuery();
            // Only the first row is read.
            if (rset.next()) {
                BigDecimal percIRRF = rset.getBigDecimal("VALOR1");
                BigDecimal deducIRRF = rset.getBigDecimal("VALOR2");
                // Tax is amount times VALOR1 over 100, divided at scale 64, minus VALOR2. For
                // example, VALOR1 15, VALOR2 100 and an amount of 2000 give 300 - 100 = 200.
                return BigDecimalUtil.divide(percIRRF.multiply(vlrReceita), new BigDecimal(100), 64).subtract(deducIRRF);
            } else {
                //
                // Caso não encontre faixa explicita Verificar se existe a tabela do IRRF
                //
                JdbcUtils.closeResultSet(rset);
                // Nulled after closing, so that the finally block closes whichever result set is
                // open last.
                rset = null;
                queExisteFaixaIRRF = new NativeSql(jdbc);
                queExisteFaixaIRRF.appendSql(" SELECT * ");
                queExisteFaixaIRRF.appendSql(" FROM TFPFAI FAI ");
                queExisteFaixaIRRF.appendSql(" WHERE FAI.CODTAB = ? ");
                queExisteFaixaIRRF.appendSql(" AND FAI.TIPOTAB = ?  ");
                queExisteFaixaIRRF.appendSql(" AND FAI.REFERENCIA = (SELECT MAX(REFERENCIA)  ");
                queExisteFaixaIRRF.appendSql("                       FROM TFPFAI FAI2  ");
                queExisteFaixaIRRF.appendSql("                       WHERE FAI2.CODTAB = FAI.CODTAB  ");
                queExisteFaixaIRRF.appendSql("                       AND FAI2.TIPOTAB = FAI.TIPOTAB  ");
                queExisteFaixaIRRF.appendSql("                       AND TimTruncDay(FAI2.REFERENCIA) <= TimTruncDay(?)  ) ");
                MacroTranslator.translate(queExisteFaixaIRRF.getSqlBuf());
                queExisteFaixaIRRF.addParameter(paramCodTabIRRF);
                queExisteFaixaIRRF.addParameter(paramTipoTabIRRF);
                queExisteFaixaIRRF.addParameter(TimTimeUtils.truncDay(dataRef));
                rset = queExisteFaixaIRRF.executeQuery();
                // Throws only when no table exists for the date. When a table exists but no
                // bracket reaches the amount, execution falls through and the method returns zero.
                if (!rset.next()) {
                    throw SKError.registry(TSLevel.ERROR, "TIM_E01620", new MGEModelException("Tabela para cálculo de IRRF não encontrada. CODTAB=" + paramCodTabIRRF.toString() + " TIPOTAB=" + paramTipoTabIRRF + " DATA=" + TimeUtils.formataDDMMYYYY(dataRef)));
                }
            }
        } catch (Exception e) {
            // Any failure, including the missing-table error, is rethrown through throwMe, so the
            // zero return below is reached only in the no-bracket case.
            MGEModelException.throwMe(e);
        } finally {
            // Both queries, the result set and the JDBC session are released whichever path was
            // taken.
            NativeSql.releaseResources(queExisteFaixaIRRF);
            NativeSql.releaseResources(queFaixaIRRF);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }

        return BigDecimal.ZERO;
    }

    public Negociacao getNegociacao(BigDecimal codContratoLocacao, BigDecimal codNegociacao) throws Exception {
        // Builds a new instance on each call; the negociacao field is left unchanged.
        return new Negociacao(codContratoLocacao, codNegociacao);
    }
    
    public static DynamicVO getInqRespContratoVO(EntityFacade dwfFacade, BigDecimal codContratoLocacao) throws Exception, MGEModelException {
        Collection<DynamicVO> inquilinoRespList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TimLocatario", "this.LCLLOCACAO = ? AND this.LCLBOLETO = 'S'", new Object[]{codContratoLocacao}));
        // Exactly one tenant of the contract must have LCLBOLETO = 'S'. None and more than one
        // raise different errors.
        if (inquilinoRespList.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01621", new MGEModelException("Para gerar parcelas é nescessário vincular ao Contrato de Locação um inquilino com a opção 'Responsável pelo Boleto' selecionada."));
        }
        if (inquilinoRespList.size() > 1) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01622", new MGEModelException("Para gerar parcelas é nescessário que somente 1 inquilino do contrato esteja com a opção 'Responsável pelo Boleto'."));
        }

        return inquilinoRespList.iterator().next();
    }
    
    public static Timestamp defineDataPrimeiroVencimento(BigDecimal diaVencimentoBig, boolean adiantado, Timestamp dataIniVig) throws Exception {
        return Negociacao.definirDataPrimeiroVencimento(diaVencimentoBig, adiantado, dataIniVig);
    }
    
    /**
     * Removes unpaid rental installments numbered from parcelaIni up to, but excluding, 900. It
     * first checks permission and runs two blocking checks, then shortens the negotiation's term
     * to match.
     */
    public void removerAlugDaParcela(BigDecimal codContratoLocacao, BigDecimal negociacao, BigDecimal parcelaIni) throws Exception {
        TimAuthorizationHelper authHelper = new TimAuthorizationHelper();
        if(!authHelper.possuiAcesso("br.com.meldaria.tim.cad.contratolocacao", "removeralu"))
            throw SKError.registry(TSLevel.ERROR, "TIM_E01623", new MGEModelException("Usuário logado não possui permissão para remover aluguéis."));

        //Verificar se a parcela da negociação iniciada já possui múltiplas parcelas de repasse
        StringBuilder sql2 = new StringBuilder();
        // Counts unpaid records with nonzero RECDESP from parcelaIni up to 899, limited to
        // installment numbers that have more than one such record. This check filters by contract
        // only, not by negotiation.
        sql2.append(" SELECT COUNT(1) FROM TGFFIN ");
        sql2.append(" WHERE TIMPARCELA IN ");
        sql2.append(" (SELECT TIMPARCELA FROM TGFFIN ");
        sql2.append(" WHERE TIMCONTRATOLOC = ? ");
        sql2.append(" AND RECDESP <> 0 ");
        sql2.append(" AND TIMPARCELA >= ? ");
        sql2.append(" AND TIMPARCELA < 900 ");
        sql2.append(" GROUP BY TIMPARCELA HAVING Count(1) > 1) ");
        sql2.append(" AND TIMCONTRATOLOC = ? ");
        sql2.append(" AND RECDESP <> 0 ");
        sql2.append(" AND TIMPARCELA >= ? ");
        sql2.append(" AND TIMPARCELA < 900 ");
        sql2.append(" AND DHBAIXA IS NULL ");
        BigDecimal repasseAberto = Query.findBigDecimal(sql2.toString(), new Object[] {codContratoLocacao, parcelaIni, codContratoLocacao, parcelaIni});
        // Any positive count aborts before anything is deleted.
        if (repasseAberto.compareTo(BigDecimal.ZERO) > 0) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01624", new MGEModelException("Existe parcela com repasse gerado sem estar baixada no financeiro ou o repasse gerado não está com a baixado. Para excluir as parcelas é necessário que todas as pendências do contrato atual estejam quitadas."));
        }

        //Verificar se existe parcelas baixadas a partir da inicial para bloquear exclusão.
        StringBuilder sql = new StringBuilder();
        // Counts paid rental receivables of this negotiation from parcelaIni on, leaving out
        // renegotiation records; a single one blocks the removal.
        sql.append(" SELECT COUNT(1)");
        sql.append(" FROM TGFFIN "); 
        sql.append(" WHERE TIMCONTRATOLOC = ? ");
        sql.append(" AND TIMNEGOCIACAO = ? ");
        sql.append(" AND TIMPARCELA >= ? ");
        sql.append(" AND TIMPARCELA < 900 ");
        sql.append(" AND RECDESP = 1 ");
        sql.append(" AND TIMORIGEM = 'AL' ");
        sql.append(" AND nullValue(TIMORIGRENEG,'N') = 'N' ");
        sql.append(" AND DHBAIXA IS NOT NULL ");
        BigDecimal parcelasPagas = Query.findBigDecimal(sql.toString(), new Object[] {codContratoLocacao, negociacao, parcelaIni});
        if (parcelasPagas.compareTo(BigDecimal.ZERO) > 0) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01625", new MGEModelException("Existe aluguel pago após a parcela informada. Para exclusão é necessário que todas as parcelas estejam em aberto."));
        }

        //Removendo parcelas abertas do contrato de locação
        FinderWrapper finderParcelasAbertas = new FinderWrapper("Financeiro",
                                                                "this.TIMCONTRATOLOC = ? AND this.TIMNEGOCIACAO = ? AND this.TIMORIGEM = 'AL' AND nullValue(TIMORIGRENEG,'N') = 'N' AND this.DHBAIXA IS NULL AND this.TIMPARCELA >= ? AND this.TIMPARCELA < 900 ", new Object[] {codContratoLocacao, negociacao, parcelaIni});
        EntityFacadeW dwfFacade = EntityFacadeW.newDWF();
        // Uses the same criteria as the removal below; it is fetched first only so that an empty
        // set raises an error instead of deleting nothing silently.
        Collection<WrapperVO> parcelasAbertasColl = dwfFacade.findByDynamicFinder(finderParcelasAbertas);
        if (parcelasAbertasColl.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01626", new MGEModelException("Não existem parcelas em aberto para remover maior ou igual a parcela informada."));
        }
        dwfFacade.removeByCriteria(finderParcelasAbertas);
        
        //Ajustar prazo da locação em contrato
        try {
            // The flag is set only while the negotiation is saved, and the finally block clears it
            // even if persist fails.
            JapeSession.putProperty(TimNegociacaoListener.ALTERANDO_DIA_VENCIMENTO, true);
 
            WrapperVO negociacaoVO = dwfFacade.findEntityByPrimaryKey("TimNegociacao", new Object[]{codContratoLocacao, negociacao});
            //Setar o prazo de locação para o parcelaIni menos 1
            negociacaoVO.setProperty("LCRPRAZOLOCACAO", BigDecimal.valueOf(parcelaIni.intValue()-1));
            // The end date is cleared rather than recalculated here.
            negociacaoVO.setProperty("LCRDATATERMINO", null);
 
            negociacaoVO.persist();
        } finally {
            JapeSession.putProperty(TimNegociacaoListener.ALTERANDO_DIA_VENCIMENTO, false);
        }
    }
}
