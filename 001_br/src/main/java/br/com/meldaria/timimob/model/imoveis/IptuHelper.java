/*
 * Builds and tears down the installment schedule and financial records of one IPTU entry across
 * the properties linked to it. The constructor loads the IPTU row, its non-exempt property links,
 * two detail types and a model Financeiro record, then precomputes the base installment value.
 * gerarParcelasIptu writes TIMPIP rows per property. gerarFinanceiro creates those rows if
 * missing, attaches tenant-side and owner-side detail rows or standalone Financeiro records for a
 * property with a lease in stage EF or JU, and then creates the IPTU expense records.
 * removerFinanceiro deletes the TIMPIP rows and, for stage CN, cancels linked expenses.
 */
package br.com.meldaria.timimob.model.imoveis;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.timimob.model.aluguel.DespesaVinculadaHelper;
import br.com.meldaria.timimob.model.aluguel.LocacaoBO;
import br.com.meldaria.timimob.model.aluguel.Negociacao;
import br.com.meldaria.timimob.model.utils.FinanceiroUtil;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * All state is per IPTU code and is loaded once in the constructor, then reused by every call. The
 * NativeSql fields are created by an init method on the JdbcWrapper the caller passes in and are
 * released in finally blocks, so each public entry call prepares the statements it needs again.
 */
public class IptuHelper {

    /**
     * Primary key of the TimIptu row; bound into almost every query and finder below as PIPIPTU,
     * DTLCODIPTU, IVIIPTU or CODIPTU.
     */
    private BigDecimal iptCodigo;
    /**
     * Detail type code read from a system parameter; it is kept as a field only so the error
     * raised in gerarFinanceiro can quote it.
     */
    private BigDecimal paramHistDtlIptu;
    /**
     * Installment value of the whole IPTU, before it is split by property; each property's share
     * is this value times IVIPERCENTUAL / 100, rounded to 2 places.
     */
    private BigDecimal vlrBaseParcela = BigDecimal.ZERO;

    /**
     * Entity facade wrapper used for every finder, lookup by key, entity creation and removal in
     * this class.
     */
    private EntityFacadeW dwf;

    /**
     * Property links whose IVIISENTAIPTU is 'N' or null; the loop overloads of gerarParcelasIptu,
     * gerarFinanceiro and removerFinanceiro iterate over this snapshot.
     */
    private Collection<WrapperVO> iptuImoveisColl;
    /**
     * Detail type for IPTU detail rows; it supplies HCBCODIGO, HCBNATUREZA and the
     * juros/adm/irrf/garantido flags, and its HCBGERADESP must be off or gerarFinanceiro throws.
     */
    private WrapperVO histIptuVO;
    /**
     * Detail type given to the separate commission rows that gerarDtlComissaoIptuNoAluguel
     * creates.
     */
    private WrapperVO histComissaoIptu;
    /**
     * The TimIptu row itself: total, installment count, discount, fee, reference dates and the
     * IPTRECEBEDE/IPTREPASSAPARA codes that choose every branch below.
     */
    private WrapperVO iptuVO;
    /**
     * Template Financeiro record, named by a parameter, whose operation, title type, cost centre,
     * bank account, company and bank are copied into each expense record.
     */
    private WrapperVO finModDespesaVO;

    /**
     * Statements stay null until their init method runs: cancellation ones come from
     * initQuerysCancelamento, installment generation ones from initQueryExecucao, financial
     * generation ones from initQueryGeraFinanceiro.
     */
    private NativeSql queIptuImovel = null;
    private NativeSql queIptuImovelParcelaCancel = null;
    private NativeSql deleteIptuImovelParcela = null;
    private NativeSql queDetalhamentoCancel = null;
    private NativeSql insertParcelasIptu = null;
    private NativeSql updateIptuImovel = null;
    private NativeSql queDetalhamentoFin = null;
    private NativeSql queIptuImovelParcelaFin = null;
    private NativeSql updateParcelaIptuInqFin = null;
    private NativeSql queParcelasAluguel = null;
    private NativeSql updateParcelaIptuPropFin = null;
    private NativeSql insertDetalhamento = null;

    /**
     * Clears the generated flag on every non-exempt link of the IPTU so the installments can be
     * generated again.
     */
    private final static String sqlIptuImovel =
            "UPDATE TIMIVI "
            + "SET IVIGEROUPARCELAS = NULL "
            + "WHERE IVIIPTU = :IVIIPTU "
            + "AND nullvalue(IVIISENTAIPTU, 'N') = 'N'";

    /**
     * Lists every installment of one property; removerFinanceiro walks it to cancel and delete
     * each one.
     */
    private final static String sqlIptuImovelParcelaCancel = 
            "SELECT PIPCODIGO, PIPVLRPARCELA, PIPDTINIPERIODO, PIPDTFINPERIODO "
            + "FROM TIMPIP "
            + "WHERE PIPIPTU = :PIPIPTU "
            + "AND PIPIMOVEL = :PIPIMOVEL";

    /**
     * Deletes a single installment row identified by IPTU, property and installment number.
     */
    private final static String sqldeleteIptuImovelParcela = 
            "DELETE FROM TIMPIP "
            + "WHERE PIPIPTU = :PIPIPTU "
            + "AND PIPIMOVEL = :PIPIMOVEL "
            + "AND PIPCODIGO = :PIPCODIGO ";

    /**
     * Detail rows tied to one installment of one property, across every financial record; used
     * when cancelling expenses.
     */
    private final static String sqlDetalhamentoCancel = 
            "SELECT DTLPARCELA, DTLCODIGO "
            + "FROM TIMDTL "
            + "WHERE DTLCODIPTU = :DTLCODIPTU "
            + "AND DTLIMOVEL = :DTLIMOVEL "
            + "AND DTLPARCELAIPTU = :DTLPARCELAIPTU ";

    /**
     * Inserts one installment; PIPINCORPAOVALOR and PIPCOMISSAO are bound either by
     * gerarComissaoIptuParcela or by the no-commission branch.
     */
    private final static String sqlinsertParcelasIptu = 
            "INSERT INTO TIMPIP (PIPCODIGO, PIPIPTU, PIPIMOVEL, "
            + "PIPDTINIPERIODO, PIPDTFINPERIODO, PIPVLRPARCELA,"
            + " PIPINCORPAOVALOR, PIPCOMISSAO) "
            + "VALUES (:PIPCODIGO, :PIPIPTU, :PIPIMOVEL, "
            + ":PIPDTINIPERIODO, :PIPDTFINPERIODO, :PIPVLRPARCELA,"
            + " :PIPINCORPAOVALOR, :PIPCOMISSAO) ";

    /**
     * Sets the generated flag on every link of the IPTU, with no property or exemption filter.
     */
    private final static String sqlupdateIptuImovel = 
            "UPDATE TIMIVI "
            + "SET IVIGEROUPARCELAS = 'S' "
            + "WHERE IVIIPTU = :IVIIPTU";

    /**
     * Duplicate check: a match means this installment already has a detail row in that financial
     * record with the same receive-from and pass-to codes, so the insert is skipped.
     */
    private final static String sqlDetalhamentoFin = 
            "SELECT DTLPARCELA, DTLCODIGO "
            + "FROM TIMDTL "
            + "WHERE DTLCODIPTU = :DTLCODIPTU "
            + "AND DTLIMOVEL = :DTLIMOVEL "
            + "AND DTLPARCELAIPTU = :DTLPARCELAIPTU "
            + " AND DTLPARCELA = :DTLPARCELA "
            + "AND DTLRECEBEDE = :DTLRECEBEDE "
            + "AND DTLREPASSAPARA = :DTLREPASSAPARA ";

    /**
     * Installments of one property whose period starts on or after the given date, oldest first;
     * the first row returned is the one that gets prorated.
     */
    private final static String sqlIptuImovelParcelaFin = 
            "SELECT PIPCODIGO, PIPVLRPARCELA, PIPDTINIPERIODO, PIPDTFINPERIODO "
            + "FROM TIMPIP "
            + "WHERE PIPIPTU = :PIPIPTU "
            + "AND PIPIMOVEL = :PIPIMOVEL "
            + "AND PIPDTINIPERIODO >= :PIPDTINIPERIODO "
            + "ORDER BY PIPDTINIPERIODO ASC ";

    /**
     * Records the tenant-side amount on an installment and marks it as generated.
     */
    private final static String sqlUpdateParcelaIptuInqFin = 
            "UPDATE TIMPIP "
            + "SET PIPGEROUPARCELAS = 'S', "
            + "PIPVLRPAGOINQ = :PIPVLRPAGOINQ "
            + "WHERE PIPIPTU = :PIPIPTU "
            + "AND PIPIMOVEL = :PIPIMOVEL "
            + "AND PIPCODIGO = :PIPCODIGO ";

    /**
     * Open rent installments of a lease: not settled, no pass-on generated, and due in or after
     * the month of :DTVENC, earliest first. Callers cap the row count to pair each rent
     * installment with one IPTU installment in order.
     */
    private final static String sqlParcelaAluguel = 
            "SELECT NUFIN, TIMNEGOCIACAO "
            + "FROM TGFFIN "
            + "WHERE TIMCONTRATOLOC = :TIMCONTRATOLOC "
            + "AND TIMORIGEM = 'AL' "
            + "AND DHBAIXA IS NULL "
            + " AND TIMDHGERREPASSE IS NULL "
            + "AND TIMDHGERREPPARCIAL IS NULL "
            + "AND truncMonth(DTVENC) >= truncMonth(:DTVENC) "
            + "ORDER BY DTVENC ASC";

    /**
     * Records the owner-side amount on an installment and marks it as generated.
     */
    private final static String sqlUpdateParcelaIptuPropFin = 
            "UPDATE TIMPIP "
            + "SET PIPGEROUPARCELAS = 'S', "
            + "PIPVLRPAGOPROP = :PIPVLRPAGOPROP  "
            + "WHERE PIPIPTU = :PIPIPTU "
            + "AND PIPIMOVEL = :PIPIMOVEL "
            + "AND PIPCODIGO = :PIPCODIGO ";

    /**
     * Inserts one IPTU detail row into a financial record; DTLPARCELA holds the NUFIN and
     * DTLCODIGO the sequence within it.
     */
    private final static String sqlInsertDetalhamento = 
            "INSERT INTO TIMDTL (DTLCODIGO, DTLPARCELA, DTLRECEBEDE, "
            + "DTLREPASSAPARA, DTLHISTORICO, DTLJUROSMULTA, "
            + "DTLTAXAADM, DTLIRRF,  DTLVALOR, "
            + "DTLCOMPLEMENTO, DTLDATAMOV, DTLCONTRATOLOC, "
            + "DTLNEGOCIACAO, DTLORIGEM, DTLGARANTIDO, "
            + "DTLCODIPTU, DTLIMOVEL, DTLPARCELAIPTU, "
            + "DTLDTINIC, DTLDTFIM) "
            + "VALUES (:DTLCODIGO, :DTLPARCELA, :DTLRECEBEDE, "
            + ":DTLREPASSAPARA, :DTLHISTORICO, :DTLJUROSMULTA, "
            + ":DTLTAXAADM, :DTLIRRF, :DTLVALOR, "
            + ":DTLCOMPLEMENTO, :DTLDATAMOV,  "
            + ":DTLCONTRATOLOC, :DTLNEGOCIACAO, :DTLORIGEM, "
            + ":DTLGARANTIDO, :DTLCODIPTU, :DTLIMOVEL, "
            + ":DTLPARCELAIPTU, :DTLDTINIC, :DTLDTFIM)";

    /**
     * The three parameters are read through MGEParameters.requiredAsBigDecimal before any lookup,
     * so a missing parameter stops construction before anything is loaded.
     */
    public IptuHelper(BigDecimal iptcod) throws Exception {
        this.dwf = EntityFacadeW.newDWF();
        this.iptCodigo = iptcod;
        
        BigDecimal paramHistDtlComissaoIptu = MGEParameters.requiredAsBigDecimal("mge.tim",
                "br.com.meldaria.timimob.parametro.timdtlcmiptu");
        BigDecimal paramFinModeloDespesa = MGEParameters.requiredAsBigDecimal("mge.tim",
                "br.com.meldaria.timimob.parametro.timfinmodiptu");
        paramHistDtlIptu = MGEParameters.requiredAsBigDecimal("mge.tim",
                "br.com.meldaria.timimob.parametro.timdtliptu");

        // Only non-exempt links are kept here; getParceiroIptu runs its own finder without that
        // filter.
        FinderWrapper finderImoveis = new FinderWrapper(
                "TimIptuImovel",
                "this.IVIIPTU = ? AND nullValue(IVIISENTAIPTU, 'N') = 'N' ");

        finderImoveis.setFinderArguments(new Object[]{iptCodigo});
        this.iptuImoveisColl = dwf.findByFinder(finderImoveis);

        // iptuVO must be loaded before calcularParcelaIptu runs, because that method reads only
        // iptuVO.
        this.iptuVO = dwf.findByPK("TimIptu", iptCodigo);
        this.histIptuVO = dwf.findByPK("TimTipoDetalhamento", paramHistDtlIptu);
        this.finModDespesaVO = dwf.findByPK("Financeiro", paramFinModeloDespesa);

        this.histComissaoIptu = dwf.findByPK("TimTipoDetalhamento", paramHistDtlComissaoIptu);

        // The base value is computed once; a later change to the TimIptu row is not seen by this
        // instance, except in gerarDespesasIptuImobiliaria, which calls calcularParcelaIptu again
        // on the same cached iptuVO.
        this.vlrBaseParcela = calcularParcelaIptu();
    }

    /**
     * Calcula o valor da parcela do IPTU considerando: valor total, quantidade
     * de parcelas, taxa de expediente e desconto à vista
     *
     * @return Valor da parcela
     */
    private BigDecimal calcularParcelaIptu() {
        // Example: total 1200, discount 10 %, fee 5, 4 installments: factor 0.9, 1200 × 0.9 =
        // 1080, / 4 = 270, + 5 = 275. The fee is added whole to each installment, not split.
        BigDecimal vlrParcela = BigDecimal.ZERO;

        BigDecimal iptValorTotal = iptuVO.asBigDecimalOrZero("IPTVLRTOT");
        BigDecimal iptTaxaExpediente = iptuVO.asBigDecimalOrZero("IPTTXEXPEDIENTE");
        // The discount factor is 1 − IPTPERCDESC / 100, so 10 gives 0.9 and a missing discount
        // gives 1.
        BigDecimal iptTaxaDesconto = BigDecimal.ONE
                .subtract(iptuVO.asBigDecimalOrZero("IPTPERCDESC")
                .divide(
                        BigDecimalUtil.CEM_VALUE,
                        MathContext.DECIMAL128));

        // With a single installment, nothing is divided: the same example gives 1080 + 5 = 1085.
        if (iptuVO.asBigDecimal("IPTQTDPARC").compareTo(BigDecimal.ONE) == 0) {
            vlrParcela = iptValorTotal
                    .multiply(iptTaxaDesconto)
                    .add(iptTaxaExpediente);
        } else {
            // Division uses DECIMAL64, 16 significant digits; no scale is fixed here, and rounding
            // to cents happens when the per-property share is taken.
            vlrParcela = iptValorTotal
                    .multiply(iptTaxaDesconto)
                    .divide(
                            iptuVO.asBigDecimal("IPTQTDPARC"),
                            MathContext.DECIMAL64);

            vlrParcela = vlrParcela
                    .add(iptTaxaExpediente);
        }

        return vlrParcela;
    }

    /**
     * Generates installments for each property in the constructor's snapshot; each call below
     * prepares and releases its own statements.
     */
    public void gerarParcelasIptu(JdbcWrapper jdbc) throws Exception {
        for (WrapperVO imovelIptuVO : iptuImoveisColl) {
            gerarParcelasIptu(jdbc ,imovelIptuVO);
        }
    }

    /**
     * Writes IPTQTDPARC installment rows for one property unless its link is already flagged as
     * generated, then sets the flag.
     */
    public void gerarParcelasIptu(JdbcWrapper jdbc, WrapperVO imovelIptuVO) throws Exception {
        // Creates insertParcelasIptu and updateIptuImovel on this jdbc; the finally block releases
        // both, so they cannot be used after this method returns.
        initQueryExecucao(jdbc);

        try {
            // Integer division: 4 installments give 91 days, 12 give 30, 1 gives 365; an
            // IPTQTDPARC of 0 throws ArithmeticException here, before any row is written.
            int qtdDiasEntreParcelas = 365 / iptuVO.asInt("IPTQTDPARC");

            // The flag read is the one on the link VO passed in, as loaded by the caller, not a
            // fresh read of the table.
            if (!(imovelIptuVO.asBoolean("IVIGEROUPARCELAS"))) {
                // Picks the commission table with the latest CITVIGENCIA strictly before today,
                // comparing dates only; if several rows share that date, only the first returned
                // is used.
                Collection<WrapperVO> comissoesList = dwf.findByFinder(
                        "TimIptuComissao",
                        "CITVIGENCIA = (SELECT MAX(CITVIGENCIA) FROM TIMCIT "
                        + "WHERE onlydate(CITVIGENCIA) < onlydate(?))",
                        TimeUtils.getNow());

                WrapperVO comissaoVO = null;

                if (!comissoesList.isEmpty()) {
                    comissaoVO = comissoesList.iterator().next();
                }

                // Dividing by 100 always gives a terminating decimal, so BigDecimal.divide needs
                // no MathContext here.
                BigDecimal percentualImovel = imovelIptuVO.asBigDecimalOrZero("IVIPERCENTUAL")
                        .divide(BigDecimalUtil.CEM_VALUE);
                // Example: base 275 and IVIPERCENTUAL 50 give 275 × 0.5 = 137.50, the same value
                // for every installment of this property.
                BigDecimal valorIptu = BigDecimalUtil.getRounded(
                        vlrBaseParcela.multiply(percentualImovel), 2);

                BigDecimal codIptu = iptuVO.asBigDecimal("IPTCODIGO");
                BigDecimal imovel = imovelIptuVO.asBigDecimal("IVIIMOVEL");

                // Para alterar a data de acordo com a parcela, utilizar referencia como objeto Timestamp
                Timestamp dtRefIptu = TimTimeUtils.truncYear(iptuVO.asTimestamp("IPTREFERENCIA"));

                // Data fim do período sempre será dezembro do ano de referência
                Timestamp dtFimDezembro = TimeUtils.buildData(31, 11,
                        TimTimeUtils.get(dtRefIptu, Calendar.YEAR));

                int iptQtdParc = iptuVO.asInt("IPTQTDPARC");
                // Periods with 91-day steps: installment 1 runs from the first day to day +91;
                // installment 2 starts the next day, +92, and ends at +182; and so on. The last
                // one always ends at the year-end date, whatever the step sum reaches.
                for (int i = 0; i < iptQtdParc; i++) {
                    // Installment numbers are 1-based; gerarDespesasIptuImobiliaria relies on this
                    // when it matches expense number count + 1 to DTLPARCELAIPTU.
                    BigDecimal pipCodigo = new BigDecimal(i + 1);

                    insertParcelasIptu.setNamedParameter("PIPCODIGO", pipCodigo);
                    insertParcelasIptu.setNamedParameter("PIPIPTU", codIptu);
                    insertParcelasIptu.setNamedParameter("PIPIMOVEL", imovel);

                    insertParcelasIptu.setNamedParameter("PIPDTINIPERIODO",
                            (i == 0) ? dtRefIptu : TimTimeUtils.add(dtRefIptu, GregorianCalendar.DATE, 1));

                    // Advancing dtRefIptu before binding the end date makes this period's end the
                    // next period's base, and the next start is that base plus one day.
                    dtRefIptu = new Timestamp(
                            TimeUtils.add(dtRefIptu.getTime(),
                                    qtdDiasEntreParcelas,
                                    GregorianCalendar.DATE));

                    insertParcelasIptu.setNamedParameter("PIPDTFINPERIODO",
                            ((i == iptQtdParc - 1) ? dtFimDezembro : dtRefIptu));

                    insertParcelasIptu.setNamedParameter("PIPVLRPARCELA", valorIptu);

                    // gerarComissaoIptuParcela binds the two commission parameters on
                    // insertParcelasIptu itself, so it must run before executeUpdate below.
                    if (comissaoVO != null) {
                        gerarComissaoIptuParcela(valorIptu, comissaoVO);
                    } else {
                        insertParcelasIptu.setNamedParameter("PIPINCORPAOVALOR", null);
                        insertParcelasIptu.setNamedParameter("PIPCOMISSAO", BigDecimal.ZERO);
                    }

                    // The statement is reused with reuseStatements on, so every named parameter is
                    // rebound on each pass before executing.
                    insertParcelasIptu.executeUpdate();
                }

                // The update has no property filter, so it flags all links of this IPTU, including
                // ones not yet processed in the caller's loop.
                updateIptuImovel.setNamedParameter("IVIIPTU", codIptu);
                updateIptuImovel.executeUpdate();
            }
        } finally {
            NativeSql.releaseResources(insertParcelasIptu);
            NativeSql.releaseResources(updateIptuImovel);
        }
    }

    /**
     * Runs the full financial generation for each non-exempt property in the constructor's
     * snapshot, in sequence, on the caller's connection.
     */
    public void gerarFinanceiro(JdbcWrapper jdbc) throws Exception {
        for (WrapperVO imovelIptuVO : iptuImoveisColl) {
            gerarFinanceiro(jdbc, imovelIptuVO);
        }
    }

    /**
     * Opens its own session from the facade for a single property and always closes it in finally;
     * the link is loaded by the composite key (IPTU code, property).
     */
    public void gerarFinanceiro(BigDecimal imovel) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            WrapperVO imovelIptuVO = dwf.findByPK("TimIptuImovel", new Object[]{iptCodigo, imovel});

            gerarFinanceiro(jdbc, imovelIptuVO);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Order: check the detail type, skip exempt links, create missing installments, add tenant
     * then owner entries when a lease is active, and finally create the IPTU expense records.
     */
    public void gerarFinanceiro(JdbcWrapper jdbc, WrapperVO imovelIptuVO) throws Exception {
        // O tipo de detalhamento de IPTU não pode gerar despesa

        if (histIptuVO.asBoolean("HCBGERADESP")) {
            // Raised before any statement is prepared, so nothing is written when the IPTU detail
            // type is set to generate expenses.
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00796", new MGEModelException(
                    "O campo \"Gera Despesa\" do Tipo de Detalhamento " + paramHistDtlIptu + " - "
                    + histIptuVO.asString("HCBHISTORICO") + " deve estar desmarcado!"));
        }

        // An exempt link produces nothing at all, not even the expense records of
        // gerarDespesasIptuImobiliaria.
        if (!imovelIptuVO.asBoolean("IVIISENTAIPTU")) {

            // Six statements are prepared on jdbc; the finally block below releases five of them.
            initQueryGeraFinanceiro(jdbc);

            try {
                FinderWrapper finderParcelasIptu = new FinderWrapper(
                        "TimIptuImovelParcela",
                        "this.PIPIPTU = ? AND this.PIPIMOVEL = ? ");

                finderParcelasIptu.setFinderArguments(
                        new Object[]{imovelIptuVO.asBigDecimal("IVIIPTU"),
                            imovelIptuVO.asBigDecimal("IVIIMOVEL")});

                // Installments are created only when the property has none; gerarParcelasIptu
                // prepares and releases its own two statements, so the ones prepared above stay
                // usable.
                if (dwf.findByFinder(finderParcelasIptu).isEmpty()) {
                    gerarParcelasIptu(jdbc, imovelIptuVO);
                }

                // Verificando se possui contrato ativo para o imóvel
                FinderWrapper contratoAtivoFinder = new FinderWrapper(
                        "TimLocacao",
                        "(this.LOCESTAGIO = 'EF' OR this.LOCESTAGIO = 'JU') "
                        + "AND this.LOCIMOVEL = ? ");

                contratoAtivoFinder.setFinderArguments(new Object[]{
                    imovelIptuVO.asBigDecimal("IVIIMOVEL")});

                // If more than one lease matches, only the first returned drives the tenant and
                // owner entries.
                Collection<WrapperVO> contratosColl = dwf.findByFinder(contratoAtivoFinder);
                if (!contratosColl.isEmpty()) {
                    // Same commission lookup as in gerarParcelasIptu; comissaoVO stays null when
                    // no table is in force, and then no commission is generated further down.
                    Collection<WrapperVO> comissoesList = dwf.findByFinder(
                            "TimIptuComissao",
                            "CITVIGENCIA = (SELECT MAX(CITVIGENCIA) FROM TIMCIT "
                            + "WHERE onlydate(CITVIGENCIA) < onlydate(?))",
                            TimeUtils.getNow());

                    WrapperVO comissaoVO = null;

                    if (!comissoesList.isEmpty()) {
                        comissaoVO = comissoesList.iterator().next();
                    }

                    WrapperVO contratoVO = contratosColl.iterator().next();
                    BigDecimal locCodigo = contratoVO.asBigDecimal("LOCCODIGO");
                    Timestamp locDataInicio = contratoVO.asTimestamp("LOCDATAINICIO");

                    // The tenant side runs first; both sides share queDetalhamentoFin and
                    // queParcelasAluguel and rebind all of their parameters each time.
                    gerarParteInquilino(jdbc, imovelIptuVO, comissaoVO, locCodigo, locDataInicio);
                    
                    gerarParteLocador(jdbc, imovelIptuVO, comissaoVO, locCodigo, locDataInicio);
                    
                }

                // Runs whether or not a lease exists; its own guard returns early once any expense
                // of this IPTU exists, so in the loop overload only the first property creates
                // expenses.
                gerarDespesasIptuImobiliaria();
            } finally {
                NativeSql.releaseResources(queParcelasAluguel);
                NativeSql.releaseResources(updateParcelaIptuPropFin);
                NativeSql.releaseResources(updateParcelaIptuInqFin);
                NativeSql.releaseResources(queDetalhamentoFin);
                NativeSql.releaseResources(queIptuImovelParcelaFin);
            }
        }
    }
    
    /**
     * IPTGERAAVULSO chooses between standalone Financeiro records for the tenant and detail rows
     * attached to the existing rent installments.
     */
    private void gerarParteInquilino(JdbcWrapper jdbc, WrapperVO imovelIptuVO, WrapperVO comissaoVO, BigDecimal locCodigo, Timestamp locDataInicio) throws Exception{
        if (iptuVO.asBoolean("IPTGERAAVULSO")) {
            gerarFinRecAvulsoInquilino(jdbc, imovelIptuVO, comissaoVO, locDataInicio);
        } else {
            gerarDtlRecInquilinoNosAlugueis(jdbc, imovelIptuVO, comissaoVO, locCodigo, locDataInicio);
        }
    }
    
    /**
     * IPTRECEBEDE "L" leads to the full owner charge on every unpaid installment; any other value
     * leads to the partial charge for the days before the lease.
     */
    private void gerarParteLocador(JdbcWrapper jdbc, WrapperVO imovelIptuVO, WrapperVO comissaoVO, BigDecimal locCodigo, Timestamp locDataInicio) throws Exception{
        if ("L".equals(iptuVO.asString("IPTRECEBEDE"))) {
            gerarDtlDespTotalLocadorNosAlugueis(jdbc, imovelIptuVO, comissaoVO, locCodigo, locDataInicio);
        } else {
            gerarDtlDespParcialLocadorNosAlugueis(jdbc, imovelIptuVO, comissaoVO, locCodigo, locDataInicio);
        }
    }

    /**
     * Gera financeiros de recebimento de IPTU do inquilino
     *
     * @param jdbc
     * @param imovelIptuVO
     * @param comissaoVO
     * @param locDataInicio
     * @throws Exception
     */
    private void gerarFinRecAvulsoInquilino(JdbcWrapper jdbc,
            WrapperVO imovelIptuVO,
            WrapperVO comissaoVO,
            Timestamp locDataInicio) throws Exception {

        // Acts only when IPTRECEBEDE is "I" and IPTREPASSAPARA is not "I"; otherwise the method
        // writes nothing.
        if (!("I".equals(iptuVO.asString("IPTREPASSAPARA")))
                && ("I".equals(iptuVO.asString("IPTRECEBEDE")))) {

            // Inicializa dados do histórico
            BigDecimal hbcHistorico = histIptuVO.asBigDecimal("HCBCODIGO");
            BigDecimal hbcNatureza = histIptuVO.asBigDecimal("HCBNATUREZA");
            String hcbGarantido = histIptuVO.asString("HCBGARANTIDO");
            String hcbJuros = histIptuVO.asString("HCBJUROS");
            String hcbAdm = histIptuVO.asString("HCBADM");
            String hcbIrrf = histIptuVO.asString("HCBIRRF");

            // Inicializando valores do IPTU
            BigDecimal codIptu = iptuVO.asBigDecimal("IPTCODIGO");
            Timestamp iptRefIniPagto = iptuVO.asTimestamp("IPTREFINIPAGTO");
            String iptRepassaPara = iptuVO.asString("IPTREPASSAPARA");
            String iptInscricao = iptuVO.asString("IPTINSCRICAO");

            // Inicializando valores do IVI
            BigDecimal iviImovel = imovelIptuVO.asBigDecimal("IVIIMOVEL");
            BigDecimal percentualImovel = imovelIptuVO.asBigDecimalOrZero("IVIPERCENTUAL")
                    .divide(BigDecimalUtil.CEM_VALUE);

            // Per-property installment share, e.g. 137.50, used unchanged for every installment
            // except the first.
            BigDecimal valorImovel = BigDecimalUtil.getRounded(vlrBaseParcela.multiply(percentualImovel), 2);

                        
            // The negotiation comes from LocacaoBO.ultimaNegociacaoAtiva; a null result stops the
            // method with TIM_E01585 before any record is written.
            LocacaoBO locacaoBO = new LocacaoBO();
            WrapperVO negociacaoVO = locacaoBO.ultimaNegociacaoAtiva();
            
            if (negociacaoVO == null){
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01585", new MGEModelException(
                "Não é possível gerar movimentos de IPTU para o inquilino sem uma 'Negociação' para o "
                + "contrato de locação em vigor."));
            }
            
            // The negotiation supplies the tenant partner, project, operation type, title type,
            // cost centre, bank account and company/bank used in each Financeiro record.
            Negociacao negociacao = new Negociacao(negociacaoVO.asBigDecimal("LCRCONTRATO"), negociacaoVO.asBigDecimal("LCRCONTADOR"));
            BigDecimal codParcLocatario = negociacao.getInquilinoRespVO().asBigDecimal("LCLLOCATARIO");
            BigDecimal codProj = negociacao.getParamProjAlugueis();
            BigDecimal codTipoOper = negociacao.getParamCodTipOperAlugueis();
            BigDecimal codTipTit = negociacao.getParamTipTitAlugueis();
            BigDecimal codCencus = negociacao.getImobiliariaVO().asBigDecimal("IMBCODCENCUSLOCACAO");
            BigDecimal contaCorrente = negociacao.getContratoLocacaoVO().asBigDecimal("LOCCONTACORRENTE");

            BigDecimal codEmp = negociacao.getContratoLocacaoVO().asDymamicVO("ContaBancaria").asBigDecimal("CODEMP");
            BigDecimal codBco = negociacao.getContratoLocacaoVO().asDymamicVO("ContaBancaria").asBigDecimal("CODBCO");

            BigDecimal locCodigo = negociacao.getContratoLocacaoVO().asBigDecimal("LOCCODIGO");
            BigDecimal codNegociacao = negociacao.getNegociacaoVO().asBigDecimal("LCRCODIGO");
            
            Timestamp dhTipoOper = negociacao.getParamTopAlugueisVO().asTimestamp("DHALTER");
            int parcelaIni = negociacao.getParcelaIni();
            // Converted to "S"/"N" once, because the flag is the same for every record of this
            // lease.
            String geraTxAdmAluguel = FinanceiroUtil.gerarTxAdmNoAluguel(locCodigo) ? "S" : "N";

            ResultSet rsetParcelasIptu = null;
            try {

                // Only installments whose period starts on or after the lease start are read,
                // oldest first.
                queIptuImovelParcelaFin.setNamedParameter("PIPIPTU", iptCodigo);
                queIptuImovelParcelaFin.setNamedParameter("PIPIMOVEL", iviImovel);
                queIptuImovelParcelaFin.setNamedParameter("PIPDTINIPERIODO", locDataInicio);
                
                rsetParcelasIptu = queIptuImovelParcelaFin.executeQuery();
                
                // i counts the records actually created; it chooses the first-row proration and
                // the month offset of DTVENC, and it advances only when a record is written.
                int i = 0;
                while (rsetParcelasIptu.next()) {
                    BigDecimal valorParcela = valorImovel;

                    BigDecimal pipCodigo = rsetParcelasIptu.getBigDecimal("PIPCODIGO");
                    BigDecimal pipValorParcela = rsetParcelasIptu.getBigDecimal("PIPVLRPARCELA");
                    Timestamp pipDtIniPeriodo = rsetParcelasIptu.getTimestamp("PIPDTINIPERIODO");
                    Timestamp pipDtFinPeriodo = rsetParcelasIptu.getTimestamp("PIPDTFINPERIODO");

                    Timestamp dtIni = null;

                    // The first value is share × (days from dtInicPer to period end + 1) / (period
                    // days + 1); for example, 137.50 over a 92-day period with 61 counted days
                    // gives 137.50 / 92 × 61 = 91.17.
                    if (i == 0) {
                        /* Inicializar primeiro valor, proporcional aos dias
                         * entre o início da locação e o fim do período
                         */
                        Timestamp firstDayYear = TimTimeUtils.truncYear(pipDtIniPeriodo);
                        // The counted days start at the later of the lease start and the first day
                        // of that installment's year.
                        Timestamp dtInicPer = locDataInicio.after(firstDayYear) ? locDataInicio : firstDayYear;
                        dtIni = dtInicPer;

                        BigDecimal periodoTamanho = BigDecimal.valueOf(
                                TimeUtils.getDifference(pipDtIniPeriodo, pipDtFinPeriodo)).add(BigDecimal.ONE);
                        BigDecimal diasProp = BigDecimal.valueOf(
                                TimeUtils.getDifference(dtInicPer, pipDtFinPeriodo)).add(BigDecimal.ONE);

                        valorParcela = BigDecimalUtil.getRounded(
                                valorImovel
                                .divide(periodoTamanho, MathContext.DECIMAL64)
                                .multiply(diasProp, MathContext.DECIMAL64),
                                2);
                    } else {
                        dtIni = pipDtIniPeriodo;
                    }

                    // A value of zero creates no record and, because i does not advance, leaves
                    // the next installment treated as the first.
                    if (valorParcela.compareTo(BigDecimal.ZERO) != 0) {
                        // Built inside the loop, because SimpleDateFormat is not thread-safe and
                        // this one is used only for the history text.
                        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");

                        StringBuilder historico = new StringBuilder();
                        historico.append("Parcela avulsa gerada para o IPTU sob inscrição ")
                                .append(iptInscricao)
                                .append(" - ");
                        historico.append(formato.format(dtIni))
                                .append(" a ")
                                .append(formato.format(pipDtFinPeriodo));

                        // Time is cleared so DTENTSAI and DTNEG hold the date only.
                        Timestamp dhAtual = TimeUtils.clearTime(TimeUtils.getNow());

                        DynamicVO finIPTUVincVO = dwf.newVO("Financeiro");
                        finIPTUVincVO.setProperty("CODPARC", codParcLocatario);
                        finIPTUVincVO.setProperty("CODNAT", hbcNatureza);
                        finIPTUVincVO.setProperty("CODPROJ", codProj);
                        finIPTUVincVO.setProperty("CODTIPOPER", codTipoOper);
                        finIPTUVincVO.setProperty("DHTIPOPER", dhTipoOper);
                        finIPTUVincVO.setProperty("CODTIPTIT", codTipTit);
                        finIPTUVincVO.setProperty("CODCENCUS", codCencus);
                        finIPTUVincVO.setProperty("CODCTABCOINT", contaCorrente);
                        finIPTUVincVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
                        finIPTUVincVO.setProperty("DTENTSAI", dhAtual);
                        finIPTUVincVO.setProperty("DTNEG", dhAtual);
                        // Vencimento avança um mês a cada parcela
                        finIPTUVincVO.setProperty("DTVENC", new Timestamp(TimeUtils.add(iptRefIniPagto.getTime(), i, Calendar.MONTH)));

                        finIPTUVincVO.setProperty("DTVENCINIC", iptRefIniPagto);
                        finIPTUVincVO.setProperty("RECDESP", BigDecimal.ONE);
                        finIPTUVincVO.setProperty("CODEMP", codEmp);
                        finIPTUVincVO.setProperty("CODBCO", codBco);
                        finIPTUVincVO.setProperty("NUMNOTA", locCodigo);
                        finIPTUVincVO.setProperty("HISTORICO", historico.toString());
                        finIPTUVincVO.setProperty("TIMORIGEM", "DV");
                        finIPTUVincVO.setProperty("TIMCONTRATOLOC", locCodigo);
                        finIPTUVincVO.setProperty("TIMNEGOCIACAO", codNegociacao);
                        // Every record gets the same TIMPARCELA, parcelaIni + 1, from the
                        // negotiation, not the IPTU installment number.
                        finIPTUVincVO.setProperty("TIMPARCELA", new BigDecimal(parcelaIni + 1));
                        finIPTUVincVO.setProperty("CODIPTU", codIptu);
                        finIPTUVincVO.setProperty("TIMTXADMGERALU", geraTxAdmAluguel);

                        // The new NUFIN is read back from this VO after creation to bind the
                        // duplicate check and the detail row.
                        dwf.createEntity("Financeiro", finIPTUVincVO);
                        i++;

                        ResultSet rsetDtl = null;
                        try {
                            queDetalhamentoFin.setNamedParameter("DTLCODIPTU", iptCodigo);
                            queDetalhamentoFin.setNamedParameter("DTLIMOVEL", iviImovel);
                            queDetalhamentoFin.setNamedParameter("DTLPARCELAIPTU", pipCodigo);
                            queDetalhamentoFin.setNamedParameter("DTLPARCELA", finIPTUVincVO.asBigDecimal("NUFIN"));
                            queDetalhamentoFin.setNamedParameter("DTLRECEBEDE", "I");
                            queDetalhamentoFin.setNamedParameter("DTLREPASSAPARA", iptRepassaPara);

                            rsetDtl = queDetalhamentoFin.executeQuery();

                            // Only when no matching detail exists are the detail row inserted and
                            // PIPVLRPAGOINQ set; otherwise the Financeiro just created stays
                            // without a detail.
                            if (!rsetDtl.next()) {
                                
                                inserirDetalhamento(jdbc, finIPTUVincVO.asBigDecimal("NUFIN"), locCodigo,"DV", "I", 
                                        iptRepassaPara, hbcHistorico, hcbGarantido, imovelIptuVO.asBoolean("IVIISENTACOMISSAO"), 
                                        hcbJuros, hcbAdm, hcbIrrf, codNegociacao, valorParcela,iptCodigo, iviImovel, 
                                        pipValorParcela, dtIni, iptInscricao, pipDtFinPeriodo, pipCodigo, comissaoVO);

                                updateParcelaIptuInqFin.setNamedParameter("PIPVLRPAGOINQ", valorParcela);
                                updateParcelaIptuInqFin.setNamedParameter("PIPIPTU", iptCodigo);
                                updateParcelaIptuInqFin.setNamedParameter("PIPIMOVEL", iviImovel);
                                updateParcelaIptuInqFin.setNamedParameter("PIPCODIGO", pipCodigo);
                                
                                updateParcelaIptuInqFin.executeUpdate();
                            }

                        } finally {
                            JdbcUtils.closeResultSet(rsetDtl);
                        }
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rsetParcelasIptu);
            }
        }
    }

    /**
     * Attaches tenant detail rows to open rent installments instead of creating new financial
     * records, pairing the k-th rent installment with the k-th IPTU installment by date order.
     */
    private void gerarDtlRecInquilinoNosAlugueis(JdbcWrapper jdbc, WrapperVO imovelIptuVO, WrapperVO comissaoVO, BigDecimal locCodigo, Timestamp locDataInicio) throws Exception {
      // Gerando detalhamentos de recebimento do inquilino nos alugueis
        if (!("I".equals(iptuVO.asString("IPTREPASSAPARA")))
                && ("I".equals(iptuVO.asString("IPTRECEBEDE")))) {

            // Inicializa variáveis de controle do histórico
            BigDecimal hbcHistorico = histIptuVO.asBigDecimal("HCBCODIGO");
            String hcbGarantido = histIptuVO.asString("HCBGARANTIDO");
            String hcbJuros = histIptuVO.asString("HCBJUROS");
            String hcbAdm = histIptuVO.asString("HCBADM");
            String hcbIrrf = histIptuVO.asString("HCBIRRF");

            // Inicializa variáveis de controle do IPTU
            String iptRepassaPara = iptuVO.asString("IPTREPASSAPARA");
            String iptInscricao = iptuVO.asString("IPTINSCRICAO");

            // Inicializando variáveis e controle do IVI
            BigDecimal percentualImovel = imovelIptuVO.asBigDecimalOrZero("IVIPERCENTUAL")
                    .divide(BigDecimalUtil.CEM_VALUE);
            
            BigDecimal valorImovel = BigDecimalUtil.getRounded(
                    vlrBaseParcela.multiply(percentualImovel), 2);

            // Inicializando valores do IVI
            BigDecimal iviImovel = imovelIptuVO.asBigDecimal("IVIIMOVEL");

            // Same filter and order as sqlIptuImovelParcelaFin, loaded into a list so rows can be
            // reached by index while the rent result set is read.
            StringBuilder whereParcelasIptu = new StringBuilder();

            whereParcelasIptu.append(" PIPIPTU = ? ");
            whereParcelasIptu.append(" AND PIPIMOVEL = ? ");
            whereParcelasIptu.append(" AND PIPDTINIPERIODO >= ? ");

            List<Object> paramsParcelasIptu = new ArrayList<>();
            paramsParcelasIptu.add(iptCodigo);
            paramsParcelasIptu.add(iviImovel);
            paramsParcelasIptu.add(locDataInicio);

            FinderWrapper finderParcelasIptu = new FinderWrapper(
                    "TimIptuImovelParcela",
                    whereParcelasIptu.toString(),
                    paramsParcelasIptu.toArray());

            finderParcelasIptu.setOrderBy("PIPDTINIPERIODO ASC");

            List<WrapperVO> parcelasIptuColl = new ArrayList<>(dwf.findByFinder(finderParcelasIptu));

            // No installments from the lease start onward means nothing to attach.
            if (parcelasIptuColl.size() == 0) {
                return;
            }

            ResultSet rsetParcelasLoc = null;

            int i = 0;
            try {
                // Buscando parcelas do aluguel
                queParcelasAluguel.setNamedParameter("TIMCONTRATOLOC", locCodigo);
                // Rent installments are searched from the month of IPTREFINICOBRANCA, not from the
                // lease start.
                queParcelasAluguel.setNamedParameter("DTVENC", iptuVO.asTimestamp("IPTREFINICOBRANCA"));
                // Capping rows at the list size keeps i below the size, so get(i) cannot go past
                // the end; with fewer rent installments, the later IPTU installments are left
                // without detail rows.
                queParcelasAluguel.setMaxRows(parcelasIptuColl.size());

                rsetParcelasLoc = queParcelasAluguel.executeQuery();

                while (rsetParcelasLoc.next()) {
                    BigDecimal valorParcela = valorImovel;

                    BigDecimal nufin = rsetParcelasLoc.getBigDecimal("NUFIN");
                    // The negotiation is taken from each rent installment, so details may carry
                    // different negotiations over a long lease.
                    BigDecimal codNegociacao = rsetParcelasLoc.getBigDecimal("TIMNEGOCIACAO");
                    
                    WrapperVO parcelaIptuVO = parcelasIptuColl.get(i);

                    Timestamp pipDtIniPeriodo = parcelaIptuVO.asTimestamp("PIPDTINIPERIODO");
                    Timestamp pipDtFinPeriodo = parcelaIptuVO.asTimestamp("PIPDTFINPERIODO");
                    BigDecimal pipCodigo = parcelaIptuVO.asBigDecimal("PIPCODIGO");
                    BigDecimal pipValorParcela = parcelaIptuVO.asBigDecimal("PIPVLRPARCELA");

                    Timestamp dtIni = null;

                    // Same first-row proration as the standalone path, applied to the first
                    // installment paired with a rent installment.
                    if (i == 0) {
                        /* Inicializar primeiro valor, proporcional aos dias
                         * entre o início da locação e o fim do período
                         */
                        Timestamp firstDayYear = TimTimeUtils.truncYear(pipDtIniPeriodo);
                        Timestamp locInicio = locDataInicio;
                        Timestamp dtInicPer = locInicio.after(firstDayYear) ? locInicio : firstDayYear;
                        dtIni = dtInicPer;

                        BigDecimal periodoTamanho = BigDecimal.valueOf(
                                TimeUtils.getDifference(pipDtIniPeriodo, pipDtFinPeriodo))
                                .add(BigDecimal.ONE);
                        BigDecimal diasProp = BigDecimal.valueOf(
                                TimeUtils.getDifference(dtInicPer, pipDtFinPeriodo))
                                .add(BigDecimal.ONE);

                        valorParcela = BigDecimalUtil.getRounded(
                                valorParcela
                                .divide(periodoTamanho, MathContext.DECIMAL64)
                                .multiply(diasProp, MathContext.DECIMAL64),
                                2);
                    } else {
                        dtIni = pipDtIniPeriodo;
                    }
                   // i advances before the zero check here, so a zero first value does not shift
                   // the pairing of the next rows.
                   i++;
                    if (valorParcela.compareTo(BigDecimal.ZERO) != 0) {

                        ResultSet rsetDtl = null;
                        
                        try {
                            queDetalhamentoFin.setNamedParameter("DTLCODIPTU", iptCodigo);
                            queDetalhamentoFin.setNamedParameter("DTLIMOVEL", iviImovel);
                            queDetalhamentoFin.setNamedParameter("DTLPARCELAIPTU", pipCodigo);
                            queDetalhamentoFin.setNamedParameter("DTLPARCELA", nufin);
                            queDetalhamentoFin.setNamedParameter("DTLRECEBEDE", "I");
                            queDetalhamentoFin.setNamedParameter("DTLREPASSAPARA", iptRepassaPara);

                            rsetDtl = queDetalhamentoFin.executeQuery();

                            if (!rsetDtl.next()) {

                                // Origin "AL" with receive-from "I"; the rent installment's NUFIN
                                // becomes DTLPARCELA.
                                inserirDetalhamento(jdbc, nufin, locCodigo,"AL", "I", 
                                            iptRepassaPara, hbcHistorico, hcbGarantido, imovelIptuVO.asBoolean("IVIISENTACOMISSAO"), 
                                            hcbJuros, hcbAdm, hcbIrrf, codNegociacao, valorParcela,iptCodigo, iviImovel, 
                                            pipValorParcela, dtIni, iptInscricao, pipDtFinPeriodo, pipCodigo, comissaoVO);

                                updateParcelaIptuInqFin.setNamedParameter("PIPVLRPAGOINQ", valorParcela);
                                updateParcelaIptuInqFin.setNamedParameter("PIPIPTU", iptCodigo);
                                updateParcelaIptuInqFin.setNamedParameter("PIPIMOVEL", iviImovel);
                                updateParcelaIptuInqFin.setNamedParameter("PIPCODIGO", pipCodigo);
                                updateParcelaIptuInqFin.executeUpdate();
                            }
                        } finally {
                            JdbcUtils.closeResultSet(rsetDtl);
                        }
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rsetParcelasLoc);
            }
        }
    }

    /**
     * Charges the owner for the unpaid days of installments that began before the lease, attached
     * to the first open rent installments; skipped when IPTREPASSAPARA is "L".
     */
    private void gerarDtlDespParcialLocadorNosAlugueis(JdbcWrapper jdbc, WrapperVO imovelIptuVO, WrapperVO comissaoVO,BigDecimal locCodigo, Timestamp locDataInicio) throws Exception {
        if (!("L".equals(iptuVO.asString("IPTREPASSAPARA")))) {

            // Inicializa variáveis de controle do histórico
            BigDecimal hbcHistorico = histIptuVO.asBigDecimal("HCBCODIGO");
            String hcbGarantido = histIptuVO.asString("HCBGARANTIDO");
            String hcbJuros = histIptuVO.asString("HCBJUROS");
            String hcbAdm = histIptuVO.asString("HCBADM");
            String hcbIrrf = histIptuVO.asString("HCBIRRF");

            // Inicializando variáveis e controle do IVI
            BigDecimal iviImovel = imovelIptuVO.asBigDecimal("IVIIMOVEL");

            // Inicializa variáveis de controle do IVI
            BigDecimal percentualImovel = imovelIptuVO.asBigDecimalOrZero("IVIPERCENTUAL")
                    .divide(BigDecimalUtil.CEM_VALUE);
            
            BigDecimal valorImovel = BigDecimalUtil.getRounded(
                    vlrBaseParcela.multiply(percentualImovel), 2);

            // Inicializa variaveis de controle do IPTU
            String iptRepassaPara = iptuVO.asString("IPTREPASSAPARA");
            String iptInscricao = iptuVO.asString("IPTINSCRICAO");

            // Unpaid installments (PIPPAGO 'N' or null) whose period starts on or before the lease
            // start, oldest first.
            StringBuilder whereParcelasIptu = new StringBuilder();

            whereParcelasIptu.append(" PIPIPTU = ? ");
            whereParcelasIptu.append(" AND PIPIMOVEL = ? ");
            whereParcelasIptu.append(" AND nullValue(PIPPAGO, 'N') = 'N' ");
            whereParcelasIptu.append(" AND PIPDTINIPERIODO <= ? ");

            List<Object> paramsParcelasIptu = new ArrayList<>();
            paramsParcelasIptu.add(iptCodigo);
            paramsParcelasIptu.add(iviImovel);
            paramsParcelasIptu.add(locDataInicio);

            FinderWrapper finderParcelasIptu = new FinderWrapper(
                    "TimIptuImovelParcela",
                    whereParcelasIptu.toString(),
                    paramsParcelasIptu.toArray());

            finderParcelasIptu.setOrderBy("PIPDTINIPERIODO ASC");

            List<WrapperVO> parcelaIptuColl = new ArrayList<>(dwf.findByFinder(finderParcelasIptu));

            if (parcelaIptuColl.size() == 0) {
                return;
            }

            ResultSet rsetParcelasLoc = null;
            int i = 0;
            try {
                // Buscando parcelas do aluguel
                queParcelasAluguel.setNamedParameter("TIMCONTRATOLOC", locCodigo);
                queParcelasAluguel.setNamedParameter("DTVENC", iptuVO.asTimestamp("IPTREFINICOBRANCA"));
                // As on the tenant side, row capping keeps the index i inside the installment
                // list.
                queParcelasAluguel.setMaxRows(parcelaIptuColl.size());

                rsetParcelasLoc = queParcelasAluguel.executeQuery();
                
                while (rsetParcelasLoc.next()) {
                    BigDecimal valorParcela = valorImovel;

                    BigDecimal nufin = rsetParcelasLoc.getBigDecimal("NUFIN");
                    BigDecimal codNegociacao = rsetParcelasLoc.getBigDecimal("TIMNEGOCIACAO");

                    WrapperVO parcelaIptuVO = parcelaIptuColl.get(i);
                    Timestamp pipDtIniPeriodo = parcelaIptuVO.asTimestamp("PIPDTINIPERIODO");
                    Timestamp pipDtFinPeriodo = parcelaIptuVO.asTimestamp("PIPDTFINPERIODO");
                    BigDecimal pipCodigo = parcelaIptuVO.asBigDecimal("PIPCODIGO");
                    BigDecimal pipValorParcela = parcelaIptuVO.asBigDecimal("PIPVLRPARCELA");

                    // Days already paid are PIPVLRPAGO divided by the daily rate, truncated by
                    // intValue. Example: installment 137.50 over 92 days, paid 44.84 → 30 days;
                    // lease starts 61 days in → 31 pending days → 137.50 / 92 × 31 = 46.33.
                    if (i == 0) {
                        // Inicializar primeiro valor, proporcional aos dias
                        // pendentes antes do início da locação
                        BigDecimal diasPeriodoIptu = BigDecimal.valueOf(
                                TimeUtils.getDifference(pipDtIniPeriodo, pipDtFinPeriodo))
                                .add(BigDecimal.ONE);

                        BigDecimal vlrPagoIptu = parcelaIptuVO.asBigDecimal("PIPVLRPAGO");
                        BigDecimal vlrParcelaIptu = pipValorParcela;
                        // A PIPVLRPARCELA of zero makes the inner divide throw
                        // ArithmeticException.
                        BigDecimal diasPagosIptu = vlrPagoIptu.divide(vlrParcelaIptu.divide(diasPeriodoIptu, MathContext.DECIMAL64),
                                MathContext.DECIMAL64);

                        // Dia de início do período de pagamento para o proprietário
                        // Soma a quantidade de dias pagos sobre o início do período
                        Timestamp dtInicPgPendente = new Timestamp(
                                TimeUtils.add(pipDtIniPeriodo.getTime(), diasPagosIptu.intValue(), GregorianCalendar.DATE));

                        // No +1 here, unlike the period lengths, so a lease starting exactly on
                        // the pending start day gives zero and the row is skipped.
                        BigDecimal diasPropAntesLoc = BigDecimal.valueOf(
                                TimeUtils.getDifference(dtInicPgPendente, locDataInicio));

                        valorParcela = BigDecimalUtil.getRounded(
                                valorParcela
                                .divide(diasPeriodoIptu, MathContext.DECIMAL64)
                                .multiply(diasPropAntesLoc, MathContext.DECIMAL64),
                                2);
                    } 

                    if (valorParcela.compareTo(BigDecimal.ZERO) != 0) {
                        ResultSet rsetDtl = null;

                        try {
                            queDetalhamentoFin.setNamedParameter("DTLCODIPTU", iptCodigo);
                            queDetalhamentoFin.setNamedParameter("DTLIMOVEL", iviImovel);
                            queDetalhamentoFin.setNamedParameter("DTLPARCELAIPTU", pipCodigo);
                            queDetalhamentoFin.setNamedParameter("DTLPARCELA", nufin);
                            // Receive-from "L" keeps this duplicate check apart from the tenant
                            // detail of the same rent installment and IPTU installment.
                            queDetalhamentoFin.setNamedParameter("DTLRECEBEDE", "L");
                            queDetalhamentoFin.setNamedParameter("DTLREPASSAPARA", iptRepassaPara);

                            rsetDtl = queDetalhamentoFin.executeQuery();

                            if (!rsetDtl.next()) {
                                
                                // The detail period starts at the installment start date, not at
                                // the first pending day.
                                inserirDetalhamento(jdbc, nufin, locCodigo,"AL", "L", 
                                            iptRepassaPara, hbcHistorico, hcbGarantido, imovelIptuVO.asBoolean("IVIISENTACOMISSAO"), 
                                            hcbJuros, hcbAdm, hcbIrrf, codNegociacao, valorParcela,iptCodigo, iviImovel, 
                                            pipValorParcela, pipDtIniPeriodo, iptInscricao, pipDtFinPeriodo, pipCodigo, comissaoVO);

                                updateParcelaIptuPropFin.setNamedParameter("PIPVLRPAGOPROP", valorParcela);
                                updateParcelaIptuPropFin.setNamedParameter("PIPIPTU", iptCodigo);
                                updateParcelaIptuPropFin.setNamedParameter("PIPIMOVEL", iviImovel);
                                updateParcelaIptuPropFin.setNamedParameter("PIPCODIGO", pipCodigo);
                                updateParcelaIptuPropFin.executeUpdate();
                            }
                        } finally {
                            JdbcUtils.closeResultSet(rsetDtl);
                        }
                    }
                    // Unlike the tenant paths, i advances at the end of each row, whether or not a
                    // detail was inserted.
                    i++;
                }
            } finally {
                JdbcUtils.closeResultSet(rsetParcelasLoc);
            }
        } 
    }
    
    
    /**
     * Gera detalhamentos para repasse total ao locador nos financeiros de
     * aluguel, caso proprietário receba
     * @param jdbc
     * @param imovelIptuVO
     * @param comissaoVO
     * @param locCodigo
     * @param locDataInicio
     * @throws Exception 
     */
    private void gerarDtlDespTotalLocadorNosAlugueis(JdbcWrapper jdbc, WrapperVO imovelIptuVO, WrapperVO comissaoVO, BigDecimal locCodigo, Timestamp locDataInicio) throws Exception {
        // Charges the owner for every unpaid installment of the property with no date filter;
        // skipped when IPTREPASSAPARA is "L".
        if (!("L".equals(iptuVO.asString("IPTREPASSAPARA")))) {

            // Inicializa variáveis de controle do histórico
            BigDecimal hbcHistorico = histIptuVO.asBigDecimal("HCBCODIGO");
            String hcbGarantido = histIptuVO.asString("HCBGARANTIDO");
            String hcbJuros = histIptuVO.asString("HCBJUROS");
            String hcbAdm = histIptuVO.asString("HCBADM");
            String hcbIrrf = histIptuVO.asString("HCBIRRF");

            // Inicializando variáveis e controle do IVI
            BigDecimal iviImovel = imovelIptuVO.asBigDecimal("IVIIMOVEL");

            // Inicializa variáveis de controle do IVI
            BigDecimal percentualImovel = imovelIptuVO.asBigDecimalOrZero("IVIPERCENTUAL")
                    .divide(BigDecimalUtil.CEM_VALUE);
            
            BigDecimal valorImovel = BigDecimalUtil.getRounded(
                    vlrBaseParcela.multiply(percentualImovel), 2);

            // Inicializa variaveis de controle do IPTU
            String iptRepassaPara = iptuVO.asString("IPTREPASSAPARA");
            String iptInscricao = iptuVO.asString("IPTINSCRICAO");

            StringBuilder whereParcelasIptu = new StringBuilder();

            whereParcelasIptu.append(" PIPIPTU = ? ");
            whereParcelasIptu.append(" AND PIPIMOVEL = ? ");
            whereParcelasIptu.append(" AND nullValue(PIPPAGO, 'N') = 'N' ");

            List<Object> paramsParcelasIptu = new ArrayList<>();
            paramsParcelasIptu.add(iptCodigo);
            paramsParcelasIptu.add(iviImovel);

            FinderWrapper finderParcelasIptu = new FinderWrapper(
                    "TimIptuImovelParcela",
                    whereParcelasIptu.toString(),
                    paramsParcelasIptu.toArray());

            finderParcelasIptu.setOrderBy("PIPDTINIPERIODO ASC");

            List<WrapperVO> parcelaIptuColl = new ArrayList<>(dwf.findByFinder(finderParcelasIptu));

            if (parcelaIptuColl.size() == 0) {
                return;
            }

            ResultSet rsetParcelasLoc = null;
            int i = 0;
            try {
                // Buscando parcelas do aluguel
                queParcelasAluguel.setNamedParameter("TIMCONTRATOLOC", locCodigo);
                queParcelasAluguel.setNamedParameter("DTVENC", iptuVO.asTimestamp("IPTREFINICOBRANCA"));
                queParcelasAluguel.setMaxRows(parcelaIptuColl.size());

                rsetParcelasLoc = queParcelasAluguel.executeQuery();

                while (rsetParcelasLoc.next()) {
                    BigDecimal valorParcela = valorImovel;

                    BigDecimal nufin = rsetParcelasLoc.getBigDecimal("NUFIN");
                    BigDecimal codNegociacao = rsetParcelasLoc.getBigDecimal("TIMNEGOCIACAO");

                    WrapperVO parcelaIptuVO = parcelaIptuColl.get(i);
                    Timestamp pipDtIniPeriodo = parcelaIptuVO.asTimestamp("PIPDTINIPERIODO");
                    Timestamp pipDtFinPeriodo = parcelaIptuVO.asTimestamp("PIPDTFINPERIODO");
                    BigDecimal pipCodigo = parcelaIptuVO.asBigDecimal("PIPCODIGO");
                    BigDecimal pipValorParcela = parcelaIptuVO.asBigDecimal("PIPVLRPARCELA");
                    // PIPVLRPAGO is read for each row but is used only in the first one.
                    BigDecimal pipValorPago = parcelaIptuVO.asBigDecimal("PIPVLRPAGO");
                    
                    // The first value is the share minus what was already paid, e.g. 137.50 −
                    // 40.00 = 97.50; if everything was paid, the result is zero and the row is
                    // skipped.
                    if (i == 0) {
                        valorParcela = BigDecimalUtil.getRounded(
                                valorParcela.subtract(pipValorPago),2);
                    } 
                    
                    i++;
                    
                    if (valorParcela.compareTo(BigDecimal.ZERO) != 0) {
                        ResultSet rsetDtl = null;
                        
                        try {
                            queDetalhamentoFin.setNamedParameter("DTLCODIPTU", iptCodigo);
                            queDetalhamentoFin.setNamedParameter("DTLIMOVEL", iviImovel);
                            queDetalhamentoFin.setNamedParameter("DTLPARCELAIPTU", pipCodigo);
                            queDetalhamentoFin.setNamedParameter("DTLPARCELA", nufin);
                            queDetalhamentoFin.setNamedParameter("DTLRECEBEDE", "L");
                            queDetalhamentoFin.setNamedParameter("DTLREPASSAPARA", iptRepassaPara);

                            rsetDtl = queDetalhamentoFin.executeQuery();

                            if (!rsetDtl.next()) {
                                inserirDetalhamento(jdbc, nufin, locCodigo,"AL", "L", 
                                            iptRepassaPara, hbcHistorico, hcbGarantido, imovelIptuVO.asBoolean("IVIISENTACOMISSAO"), 
                                            hcbJuros, hcbAdm, hcbIrrf, codNegociacao, valorParcela,iptCodigo, iviImovel, 
                                            pipValorParcela, pipDtIniPeriodo, iptInscricao, pipDtFinPeriodo, pipCodigo, comissaoVO);

                                updateParcelaIptuPropFin.setNamedParameter("PIPVLRPAGOPROP", valorParcela);
                                updateParcelaIptuPropFin.setNamedParameter("PIPIPTU", iptCodigo);
                                updateParcelaIptuPropFin.setNamedParameter("PIPIMOVEL", iviImovel);
                                updateParcelaIptuPropFin.setNamedParameter("PIPCODIGO", pipCodigo);
                                
                                updateParcelaIptuPropFin.executeUpdate();
                            }
                        } finally {
                            JdbcUtils.closeResultSet(rsetDtl);
                        }
                    }
                    
                }
                
            } finally {
                JdbcUtils.closeResultSet(rsetParcelasLoc);
            }
        } 
    }

    /**
     * Gerar comissão sobre Detalhamento criado para recebimento do inquilino
     * relativo ao IPTU
     *
     * @param comissaoVO
     * @param vlrParcela - Valor da parcela do IPTU que será base para o
     * cálculo da comissão
     * @param dtIni
     * @param dtFin
     * @param dtlCodigo
     * @param nufin
     * @throws Exception
     */
    private void incluirComissaoIptuNoAluguel(WrapperVO comissaoVO,
            BigDecimal vlrParcela,
            Timestamp dtIni,
            Timestamp dtFin,
            BigDecimal dtlCodigo,
            BigDecimal nufin) throws Exception {

        // Reloads the detail row just inserted by its key (NUFIN, DTLCODIGO), so
        // inserirDetalhamento must execute its insert before calling here.
        WrapperVO dtlIptuVO = dwf.findEntityByPrimaryKey("TimDetalhamento", new Object[]{nufin, dtlCodigo});

        BigDecimal percVista = comissaoVO.asBigDecimalOrZero("CITCOMAVISTA");

        // Cash commission applies only to a single-installment IPTU with a non-zero CITCOMAVISTA,
        // e.g. detail 1085 × 5 / 100 = 54.25.
        if (((NumberUtil.igual(iptuVO.asBigDecimal("IPTQTDPARC"), BigDecimal.ONE))
                && (!NumberUtil.igualZero(percVista)))) {
            BigDecimal vlrComissao = dtlIptuVO.asBigDecimal("DTLVALOR").multiply(percVista, MathContext.DECIMAL64)
                    .divide(BigDecimalUtil.CEM_VALUE, MathContext.DECIMAL64);

            // This branch adds the commission into DTLVALOR only; the band branch below also
            // stores it in DTLCOMISSAOIPTU.
            if ((comissaoVO.asBoolean("CITINCORPAOVALOR"))) {
                // Incorpora a comissão ao valor do próprio detalhamento
                dtlIptuVO.setProperty("DTLVALOR",
                        BigDecimalUtil.getRounded(dtlIptuVO.asBigDecimal("DTLVALOR").add(vlrComissao), 2));
                dtlIptuVO.persist();
            } else {
                // Cria detalhamento de comissão avulso
                gerarDtlComissaoIptuNoAluguel(dtlIptuVO, vlrComissao, dtIni, dtFin);
            }
        } else {
            // Band selection: the smallest FCIMAXVALOR strictly above vlrParcela. With limits 100,
            // 500 and 1000, a value of 137.50 uses 500 and exactly 500 uses 1000; a value at or
            // above every limit finds no band and gets no commission.
            Collection<WrapperVO> comissaoFaixasList = dwf.findByFinder(
                    "TimIptuComissaoFaixa",
                    "FCICOMISSAO = ? "
                    + "AND FCIMAXVALOR = (SELECT MIN(FCIMAXVALOR) FROM TIMFCI "
                    + "WHERE FCICOMISSAO = ? "
                    + "AND FCIMAXVALOR > ?)",
                    new Object[]{comissaoVO.get("CITCODIGO"),
                        comissaoVO.get("CITCODIGO"),
                        vlrParcela});

            if (comissaoFaixasList.size() > 0) {
                WrapperVO comissaoFaixaMap = comissaoFaixasList.iterator().next();

                BigDecimal fciPercentual = comissaoFaixaMap.asBigDecimalOrZero("FCIPERCENTUAL");

                // The band is chosen by the full installment value passed in, but the percentage
                // is applied to DTLVALOR, which may be a prorated amount.
                BigDecimal vlrComissao = dtlIptuVO.asBigDecimal("DTLVALOR");
                vlrComissao = vlrComissao.multiply(fciPercentual, MathContext.DECIMAL64)
                        .divide(BigDecimalUtil.CEM_VALUE, MathContext.DECIMAL64);

                if (comissaoVO.asBoolean("CITINCORPAOVALOR")) {
                    dtlIptuVO.setProperty("DTLVALOR",
                            BigDecimalUtil.getRounded(dtlIptuVO.asBigDecimal("DTLVALOR").add(vlrComissao), 2));
                    dtlIptuVO.setProperty("DTLCOMISSAOIPTU", BigDecimalUtil.getRounded(vlrComissao, 2));

                    dtlIptuVO.persist();
                } else {
                    gerarDtlComissaoIptuNoAluguel(dtlIptuVO, vlrComissao, dtIni, dtFin);
                }
            }
        }
    }

    /**
     * Insere detalhamento de IPTU no financeiro informado
     *
     * @throws Exception
     */
    private void inserirDetalhamento(JdbcWrapper jdbc, BigDecimal nufin, BigDecimal locCodigo, String dtlOrigem, String recebeDe, 
            String repassaPara, BigDecimal hbcHistorico, String hcbGarantido, boolean isentaComissao, String hcbJuros, 
            String hcbAdm, String hcbIrrf, BigDecimal codNegociacao, BigDecimal valorParcela, BigDecimal codIptu, 
            BigDecimal codImovel, BigDecimal pipValorParcela, Timestamp dtIni, String iptInscricao, 
            Timestamp pipDtFinPeriodo, BigDecimal pipCodigo, WrapperVO comissaoVO) throws Exception {
        
        // Inserts one IPTU detail row and then, if the rules allow, adds its commission; every
        // caller checks for duplicates first with queDetalhamentoFin.
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");

        StringBuilder dtlComplemento = new StringBuilder();
        dtlComplemento.append("Detalhamento de IPTU para a inscrição ")
                .append(iptInscricao)
                .append(" - ");
        dtlComplemento.append(formato.format(dtIni))
                .append(" a ")
                .append(formato.format(pipDtFinPeriodo));
        
        // The code comes from SqlUtil.getMaxCodigo, scoped to rows with this DTLPARCELA; nufin is
        // concatenated into the condition text, not bound.
        BigDecimal dtlCodigo = SqlUtil.getMaxCodigo(jdbc, "DTLCODIGO", "TIMDTL", " DTLPARCELA = " + nufin);
        
        insertDetalhamento.setNamedParameter("DTLPARCELA", nufin);
        insertDetalhamento.setNamedParameter("DTLCODIGO", dtlCodigo);
        insertDetalhamento.setNamedParameter("DTLRECEBEDE", recebeDe);
        insertDetalhamento.setNamedParameter("DTLREPASSAPARA", repassaPara);
        insertDetalhamento.setNamedParameter("DTLHISTORICO", hbcHistorico);
        insertDetalhamento.setNamedParameter("DTLJUROSMULTA", hcbJuros);
        insertDetalhamento.setNamedParameter("DTLTAXAADM", hcbAdm);
        insertDetalhamento.setNamedParameter("DTLIRRF", hcbIrrf);
        insertDetalhamento.setNamedParameter("DTLVALOR", valorParcela);
        insertDetalhamento.setNamedParameter("DTLCOMPLEMENTO", dtlComplemento.toString());
        // DTLDATAMOV keeps the full current time, unlike the date-only DTNEG of the standalone
        // records.
        insertDetalhamento.setNamedParameter("DTLDATAMOV", new Timestamp(System.currentTimeMillis()));
        insertDetalhamento.setNamedParameter("DTLCONTRATOLOC", locCodigo);
        insertDetalhamento.setNamedParameter("DTLNEGOCIACAO", codNegociacao);
        insertDetalhamento.setNamedParameter("DTLORIGEM", dtlOrigem);
        insertDetalhamento.setNamedParameter("DTLGARANTIDO", hcbGarantido);
        insertDetalhamento.setNamedParameter("DTLCODIPTU", codIptu);
        insertDetalhamento.setNamedParameter("DTLIMOVEL", codImovel);
        insertDetalhamento.setNamedParameter("DTLPARCELAIPTU", pipCodigo);         
        insertDetalhamento.setNamedParameter("DTLDTINIC", dtIni);
        insertDetalhamento.setNamedParameter("DTLDTFIM", pipDtFinPeriodo);
        
        // The row must exist before incluirComissaoIptuNoAluguel, which loads it back by key to
        // change or copy its value.
        insertDetalhamento.executeUpdate();

        // Commission is added only when the link is not commission-exempt, the pass-to code is
        // "A", and a commission table was found.
        if ((!isentaComissao)
                && ("A".equals(repassaPara))
                && (comissaoVO != null)) {

            incluirComissaoIptuNoAluguel(comissaoVO, pipValorParcela, dtIni, pipDtFinPeriodo,
                    dtlCodigo, nufin);
        }
    }

    /**
     * Gerar detalhamento de comissão de IPTU
     *
     * @param dtlIptuVO
     * @param valor
     * @param dtIni
     * @param dtFin
     * @throws Exception
     */
    private void gerarDtlComissaoIptuNoAluguel(WrapperVO dtlIptuVO, BigDecimal valor, Timestamp dtIni, Timestamp dtFin) throws Exception {
        // Creates a separate commission detail in the same financial record, unless one with the
        // same installment, codes and commission detail type already exists.
        StringBuilder whereDtlIPTU = new StringBuilder();

        whereDtlIPTU.append("  this.DTLPARCELA = ?  ");
        whereDtlIPTU.append("     AND this.DTLCODIPTU = ? ");
        whereDtlIPTU.append("     AND this.DTLPARCELAIPTU = ? ");
        whereDtlIPTU.append("     AND this.DTLRECEBEDE = ? ");
        whereDtlIPTU.append("     AND this.DTLREPASSAPARA = ? ");
        whereDtlIPTU.append("     AND this.DTLHISTORICO = ? ");

        FinderWrapper finderDtlIPTU = new FinderWrapper(
                "TimDetalhamento",
                whereDtlIPTU.toString());

        finderDtlIPTU.setFinderArguments(
                new Object[]{dtlIptuVO.asBigDecimal("DTLPARCELA"),
                    iptCodigo,
                    dtlIptuVO.asBigDecimal("DTLPARCELAIPTU"),
                    dtlIptuVO.asString("DTLRECEBEDE"),
                    dtlIptuVO.asString("DTLREPASSAPARA"),
                    histComissaoIptu.asBigDecimal("HCBCODIGO")});

        List<WrapperVO> dtlIptuColl = new ArrayList<>(dwf.findByFinder(finderDtlIPTU));

        if (dtlIptuColl.size() == 0) {
            DynamicVO dtlComissaoIptuVO = dwf.newVO("TimDetalhamento");

            dtlComissaoIptuVO.setProperty("DTLPARCELA", dtlIptuVO.asBigDecimal("DTLPARCELA"));
            dtlComissaoIptuVO.setProperty("DTLRECEBEDE", dtlIptuVO.asString("DTLRECEBEDE"));
            dtlComissaoIptuVO.setProperty("DTLREPASSAPARA", dtlIptuVO.asString("DTLREPASSAPARA"));
            dtlComissaoIptuVO.setProperty("DTLHISTORICO", histComissaoIptu.asBigDecimal("HCBCODIGO"));
            dtlComissaoIptuVO.setProperty("DTLJUROSMULTA", histComissaoIptu.asString("HCBJUROS"));
            dtlComissaoIptuVO.setProperty("DTLTAXAADM", histComissaoIptu.asString("HCBADM"));
            dtlComissaoIptuVO.setProperty("DTLIRRF", histComissaoIptu.asString("HCBIRRF"));
            // The commission is rounded to cents only here; incluirComissaoIptuNoAluguel passes it
            // unrounded.
            dtlComissaoIptuVO.setProperty("DTLVALOR", BigDecimalUtil.getRounded(valor, 2));
            dtlComissaoIptuVO.setProperty("DTLCOMPLEMENTO",
                    "Detalhamento de comissão sobre IPTU para a inscrição "
                    + iptuVO.asString("IPTINSCRICAO"));
            dtlComissaoIptuVO.setProperty("DTLDATAMOV",
                    new Timestamp(System.currentTimeMillis()));
            dtlComissaoIptuVO.setProperty("DTLCONTRATOLOC", dtlIptuVO.asBigDecimal("DTLCONTRATOLOC"));
            dtlComissaoIptuVO.setProperty("DTLNEGOCIACAO", dtlIptuVO.asBigDecimal("DTLNEGOCIACAO"));
            // Origin is fixed to "AL" even when the IPTU detail came from a standalone "DV"
            // record.
            dtlComissaoIptuVO.setProperty("DTLORIGEM", "AL");
            dtlComissaoIptuVO.setProperty("DTLGARANTIDO", histComissaoIptu.asString("HCBGARANTIDO"));
            dtlComissaoIptuVO.setProperty("DTLCODIPTU", iptCodigo);
            dtlComissaoIptuVO.setProperty("DTLIMOVEL", dtlIptuVO.asBigDecimal("DTLIMOVEL"));
            dtlComissaoIptuVO.setProperty("DTLPARCELAIPTU", dtlIptuVO.asBigDecimal("DTLPARCELAIPTU"));
            dtlComissaoIptuVO.setProperty("DTLDTINIC", dtIni);
            dtlComissaoIptuVO.setProperty("DTLDTFIM", dtFin);

            dwf.createEntity("TimDetalhamento", dtlComissaoIptuVO);
        }
    }

    /**
     * Gerar despesas de IPTU para a imobiliária sendo repasse à prefeitura
     *
     * @throws Exception
     */
    public void gerarDespesasIptuImobiliaria() throws Exception {
        // Guard: any Financeiro of this IPTU with RECDESP −1 means the expenses exist, so repeated
        // calls create nothing.
        FinderWrapper finderDespImob = new FinderWrapper(
                "Financeiro",
                "this.CODIPTU = ? "
                + "AND this.RECDESP = -1 ",
                iptCodigo);

        finderDespImob.setMaxResults(1);

        Collection<WrapperVO> despFinImobVO = dwf.findByFinder(finderDespImob);

        if (!despFinImobVO.isEmpty()) {
            return;
        }

        // Expense records are created only when IPTREPASSAPARA is "A"; other values return without
        // writing.
        if ("A".equals(iptuVO.asString("IPTREPASSAPARA"))) {
            // Gerar o financeiro de despesa
            if (iptuVO.get("IPTREFINIPAGTO") == null) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01586", new MGEModelException(
                "Defina a data de início do pagamento para gerar os financeiros de "
                + "pagamento à Prefeitura."));
            }

            // Quantidade de despesas
            int qtdParcelas = iptuVO.asInt("IPTQTDPARC");

            // Creates IPTQTDPARC expense records, one month apart from IPTREFINIPAGTO; each
            // carries the whole IPTU installment from calcularParcelaIptu (e.g. 275), not a
            // property share.
            for (int count = 0; count < qtdParcelas; count++) {
                DynamicVO finDespesaVO = dwf.newVO("Financeiro");

                // getParceiroIptu runs its finder again on each pass and can throw partway, after
                // earlier expense records were created.
                finDespesaVO.setProperty("CODPARC", getParceiroIptu());
                finDespesaVO.setProperty("CODNAT", histIptuVO.asBigDecimal("HCBNATUREZA"));
                finDespesaVO.setProperty("CODTIPOPER", finModDespesaVO.asBigDecimal("CODTIPOPER"));
                finDespesaVO.setProperty("DHTIPOPER", finModDespesaVO.asTimestamp("DHTIPOPER"));
                finDespesaVO.setProperty("CODTIPTIT", finModDespesaVO.asBigDecimal("CODTIPTIT"));
                finDespesaVO.setProperty("CODCENCUS", finModDespesaVO.asBigDecimal("CODCENCUS"));
                finDespesaVO.setProperty("CODCTABCOINT", finModDespesaVO.asBigDecimal("CODCTABCOINT"));
                finDespesaVO.setProperty("VLRDESDOB", calcularParcelaIptu());
                finDespesaVO.setProperty("DTNEG", TimeUtils.getNow());
                // Vencimento avança um mês a cada parcela
                finDespesaVO.setProperty("DTVENC", new Timestamp(TimeUtils.add(iptuVO.asTimestamp("IPTREFINIPAGTO").getTime(), count, Calendar.MONTH)));
                finDespesaVO.setProperty("DTVENCINIC", new Timestamp(TimeUtils.add(iptuVO.asTimestamp("IPTREFINIPAGTO").getTime(), count, Calendar.MONTH)));

                
                // RECDESP −1 is the same value the guard above looks for.
                finDespesaVO.setProperty("RECDESP", BigDecimal.valueOf(-1l));

                finDespesaVO.setProperty("CODEMP", finModDespesaVO.asBigDecimal("CODEMP"));
                finDespesaVO.setProperty("CODBCO", finModDespesaVO.asBigDecimal("CODBCO"));
                finDespesaVO.setProperty("NUMNOTA", iptuVO.asBigDecimal("IPTCODIGO"));
                finDespesaVO.setProperty("CODIPTU", iptuVO.asBigDecimal("IPTCODIGO"));

                // The history ends with the position, e.g. "(2/4)" for the second of four.
                finDespesaVO.setProperty("HISTORICO", "Despesa de IPTU gerada para a inscrição "
                        + iptuVO.asString("IPTINSCRICAO")
                        + ". ("
                        + (count + 1)
                        + "/"
                        + qtdParcelas
                        + ") "
                );

                dwf.createEntity("Financeiro", finDespesaVO);

                // Finds detail rows of installment number count + 1 with pass-to 'A', across all
                // properties of the IPTU, and links each one to the new expense through
                // DTLFINDESP.
                FinderWrapper finderDtls = new FinderWrapper(
                        "TimDetalhamento",
                        "this.DTLCODIPTU = ? "
                        + "AND this.DTLPARCELAIPTU = ? "
                        + "AND this.DTLREPASSAPARA = 'A' ");

                finderDtls.setFinderArguments(new Object[]{
                    iptuVO.asBigDecimal("IPTCODIGO"), new BigDecimal(count + 1)});

                Collection<WrapperVO> dtlsColl = dwf.findByFinder(finderDtls);

                for (WrapperVO dtlVO : dtlsColl) {
                    // A detail already linked to an expense stops the whole run with TIM_E00799.
                    if (dtlVO.get("DTLFINDESP") != null) {
                        String msg = "Tipo de Detalhamento de IPTU %s não pode gerar despesa. "
                                + "Parcela %s. Detalhamento %s.";
                        msg = String.format(msg,
                                dtlVO.get("DTLHISTORICO"),
                                dtlVO.get("DTLPARCELA"),
                                dtlVO.get("DTLCODIGO"));
                        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00799",
                                new MGEModelException(msg));
                    } else {
                        dtlVO.set("DTLFINDESP", finDespesaVO.getProperty("NUFIN"));
                        dtlVO.persist();
                    }
                }
            }
        }
    }

    /**
     * Remove as parcelas de IPTU de todos os imóveis, sem cancelar despesas
     *
     * @param jdbc
     * @throws Exception
     */
    public void removerFinanceiro(JdbcWrapper jdbc) throws Exception {
        // Passing a null stage means installments are deleted without cancelling expenses or
        // removing Financeiro records.
        for (WrapperVO imovelIptuVO : iptuImoveisColl) {
            removerFinanceiro(jdbc, null, imovelIptuVO.asBigDecimal("IVIIMOVEL"));
        }
    }

    /**
     * Cancelar IPTU com ou sem despesas
     *
     * @param jdbc - JdbcWrapper aberto pela rotina chamadora
     * @param ripEstagio - Quando "CN", cancela também as despesas
     * @param imovel
     * @throws Exception
     */
    public void removerFinanceiro(JdbcWrapper jdbc, String ripEstagio, BigDecimal imovel) throws Exception {

        // Prepares the cancellation statements; queDetalhamentoCancel is prepared only when the
        // stage is "CN".
        initQuerysCancelamento(jdbc, ripEstagio);

        ResultSet rsetIptuImovelParcela = null;

        try {
            queIptuImovelParcelaCancel.setNamedParameter("PIPIPTU", iptCodigo);
            queIptuImovelParcelaCancel.setNamedParameter("PIPIMOVEL", imovel);

            rsetIptuImovelParcela = queIptuImovelParcelaCancel.executeQuery();

            while (rsetIptuImovelParcela.next()) {

                BigDecimal pipCodigo = rsetIptuImovelParcela.getBigDecimal("PIPCODIGO");

                // For "CN", the installment's details and their expenses are cancelled before the
                // installment row is deleted.
                if ("CN".equals(ripEstagio) && (ripEstagio != null)) {
                    cancelarDespesas(jdbc, imovel, pipCodigo);
                }

                removerParcelasIptu(jdbc, imovel, pipCodigo); 
                
            }

            /*
             * Limpa IVIGEROUPARCELAS para que as parcelas possam ser
             * geradas novamente.
             */
            queIptuImovel.setNamedParameter("IVIIPTU", iptCodigo);

            // With no property filter, this clears the flag on all non-exempt links of the IPTU,
            // even when only one property was processed.
            queIptuImovel.executeUpdate();

            /*
             * Se estiver Cancelando o Iptu, então o mesmo deverá apagar todas 
             * as suas despesas
             */
            if ("CN".equals(ripEstagio) && (ripEstagio != null)) {                
                // Removes every Financeiro carrying this CODIPTU: the expense records and also the
                // standalone "DV" tenant records, which set CODIPTU too.
                dwf.removeByCriteria(new FinderWrapper("Financeiro", 
                        "this.CODIPTU = ? ", new Object[]{iptCodigo}));
            }
        } finally {
            JdbcUtils.closeResultSet(rsetIptuImovelParcela);

            NativeSql.releaseResources(queDetalhamentoCancel);
            NativeSql.releaseResources(deleteIptuImovelParcela);
            NativeSql.releaseResources(queIptuImovelParcelaCancel);
            NativeSql.releaseResources(queIptuImovel);
        }
    }

    /**
     * Exposes the cached TimIptu row loaded in the constructor.
     */
    public WrapperVO getIptuVO() {
        return this.iptuVO;
    }

    /**
     * Remover parcelas de IPTU
     * @param jdbc
     * @param iviImovel
     * @param pipCodigo
     * @throws Exception 
     */
    public void removerParcelasIptu(JdbcWrapper jdbc, BigDecimal iviImovel, BigDecimal pipCodigo) throws Exception {
        // Uses deleteIptuImovelParcela, which only initQuerysCancelamento creates, so it works
        // inside removerFinanceiro after that init and before the release in its finally block.
        try {
            deleteIptuImovelParcela.setNamedParameter("PIPIPTU", iptCodigo);
            deleteIptuImovelParcela.setNamedParameter("PIPIMOVEL", iviImovel);
            deleteIptuImovelParcela.setNamedParameter("PIPCODIGO", pipCodigo);

            deleteIptuImovelParcela.executeUpdate();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Checked exceptions are wrapped in RuntimeException, so removerFinanceiro's callers receive
     * them unchecked.
     */
    private void cancelarDespesas(JdbcWrapper jdbc,
            BigDecimal iviImovel,
            BigDecimal pipCodigo) {

        ResultSet rsetQueDetalhamento = null;

        JapeWrapper dtlh = JapeFactory.dao("TimDetalhamento");

        try {
            queDetalhamentoCancel.setNamedParameter("DTLCODIPTU", iptCodigo);
            queDetalhamentoCancel.setNamedParameter("DTLIMOVEL", iviImovel);
            queDetalhamentoCancel.setNamedParameter("DTLPARCELAIPTU", pipCodigo);

            rsetQueDetalhamento = queDetalhamentoCancel.executeQuery();

            // Each detail is handed to DespesaVinculadaHelper.cancelarFinDespesaAluguel first; the
            // details are deleted only after all of them were processed.
            DespesaVinculadaHelper despHelper = new DespesaVinculadaHelper();

                // The if before the do-while makes the delete run only when at least one detail
                // row exists.
                if (rsetQueDetalhamento.next()) {
                    do {
                        DynamicVO dtlVO = dtlh.findByPK(
                                new Object[]{
                                    rsetQueDetalhamento.getBigDecimal("DTLPARCELA"),
                                    rsetQueDetalhamento.getBigDecimal("DTLCODIGO")
                                });

                        despHelper.cancelarFinDespesaAluguel(WrapperVO.castToWrapper(dtlVO, "TimDetalhamento"));
                    } while (rsetQueDetalhamento.next());
                
                    // Deletes by IPTU, property and installment number, across every financial
                    // record.
                    dtlh.deleteByCriteria(
                            " this.DTLCODIPTU = ? AND this.DTLIMOVEL = ? AND this.DTLPARCELAIPTU = ? ",
                            new Object[]{iptCodigo, iviImovel, pipCodigo});
                }
            
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            JdbcUtils.closeResultSet(rsetQueDetalhamento);
        }
    }

    /**
     * Calcula a comissão da parcela de IPTU e a define nos parâmetros
     * de inserção da parcela
     *
     * @param valorParcela
     * @param comissaoVO
     * @throws Exception
     */
    private void gerarComissaoIptuParcela(BigDecimal valorParcela, WrapperVO comissaoVO)
            throws Exception {
        
        // Commission for a new installment row; with no matching band, or the cash case with a
        // zero percentage on a multi-installment IPTU, it stays zero. Example: 137.50 in a 5 %
        // band gives 6.875, stored as 6.88.
        String valorIncorporado = null;
        BigDecimal vlrComissao = BigDecimal.ZERO;
        BigDecimal percVista = comissaoVO.asBigDecimalOrZero("CITCOMAVISTA");
        // Same cash versus band rule as incluirComissaoIptuNoAluguel, but applied to the
        // installment value instead of a detail value.
        if (((NumberUtil.igual(iptuVO.asBigDecimal("IPTQTDPARC"), BigDecimal.ONE))
                && (!NumberUtil.igualZero(percVista)))) {
            vlrComissao = valorParcela.multiply(percVista, MathContext.DECIMAL64)
                    .divide(BigDecimalUtil.CEM_VALUE, MathContext.DECIMAL64);
        } else {
            Collection<WrapperVO> comissaoFaixasList = dwf.findByFinder(
                    "TimIptuComissaoFaixa",
                    "FCICOMISSAO = ? "
                    + "AND FCIMAXVALOR = (SELECT MIN(FCIMAXVALOR) FROM TIMFCI "
                    + "WHERE FCICOMISSAO = ? "
                    + "AND FCIMAXVALOR > ?)",
                    new Object[]{comissaoVO.get("CITCODIGO"),
                        comissaoVO.get("CITCODIGO"),
                        valorParcela});

            if (comissaoFaixasList.size() > 0) {
                WrapperVO comissaoFaixaVO = comissaoFaixasList.iterator().next();
                BigDecimal fciPercentual = NumberUtil.getValueOrZero(
                        comissaoFaixaVO.asBigDecimal("FCIPERCENTUAL"));
                vlrComissao = valorParcela;
                vlrComissao = vlrComissao.multiply(fciPercentual, MathContext.DECIMAL64)
                        .divide(BigDecimalUtil.CEM_VALUE, MathContext.DECIMAL64);
            }
        }
        
        // CITINCORPAOVALOR is copied as its raw string, even when no commission was found.
        valorIncorporado = comissaoVO.asString("CITINCORPAOVALOR");

        insertParcelasIptu.setNamedParameter("PIPINCORPAOVALOR", valorIncorporado);
        insertParcelasIptu.setNamedParameter("PIPCOMISSAO", BigDecimalUtil.getRounded(vlrComissao, 2));
    }

    /**
     * Obtém o parceiro para a nota de despesa a partir da cidade definida nos
     * imóveis vinculados dos quais definem o IPTU
     *
     * @return Código do parceiro
     * @throws Exception
     */
    private BigDecimal getParceiroIptu() throws Exception {
        // Every link of the IPTU, exempt ones included, must share one city; the expense partner
        // is that city's TIMPARCPREFEITURA.
        BigDecimal cidade = null;

        FinderWrapper imoveisIptu = new FinderWrapper(
                "TimIptuImovel",
                "this.IVIIPTU = ? ");

        imoveisIptu.setFinderArguments(new Object[]{iptCodigo});
        Collection<WrapperVO> imoveisColl = dwf.findByFinder(imoveisIptu);

        for (WrapperVO imovelVO : imoveisColl) {
            if (cidade == null) {
                cidade = imovelVO.asBigDecimal("TimImovel.IMVCIDADE");
            } else if (imovelVO.asBigDecimal("TimImovel.IMVCIDADE").compareTo(cidade) != 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01587", new MGEModelException(
                        "Não é possível gerar despesas de IPTU para contas compostas por "
                        + "imóveis de cidades diferentes."));
            }
        }

        if (cidade != null) {
            BigDecimal parceiro = dwf.findByPK(
                    "Cidade", cidade).asBigDecimal("TIMPARCPREFEITURA");

            if (parceiro != null) {
                return parceiro;
            }
        }

        // Reached when there are no links or the city has no TIMPARCPREFEITURA.
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01588", new MGEModelException(
                "Não foi possível definir o parceiro de pagamento das despesas de IPTU. "
                + "Verifique o cadastro de Imóveis e Cidades."));
    }

    /**
     * Inicialização de querys de geração de financeiro
     *
     * @param jdbc
     * @throws Exception
     */
    private void initQueryGeraFinanceiro(JdbcWrapper jdbc) throws Exception {
        // Each call builds new statement objects on the given jdbc, so they belong to the
        // connection of the current gerarFinanceiro call.
        try {
            queIptuImovelParcelaFin = null;
            queIptuImovelParcelaFin = new NativeSql(jdbc);
            queIptuImovelParcelaFin.appendSql(sqlIptuImovelParcelaFin);
            queIptuImovelParcelaFin.setReuseStatements(true);

            queDetalhamentoFin = null;
            queDetalhamentoFin = new NativeSql(jdbc);
            queDetalhamentoFin.appendSql(sqlDetalhamentoFin);
            queDetalhamentoFin.setReuseStatements(true);

            queParcelasAluguel = null;
            queParcelasAluguel = new NativeSql(jdbc);
            queParcelasAluguel.appendSql(sqlParcelaAluguel);
            queParcelasAluguel.setReuseStatements(true);

            updateParcelaIptuInqFin = null;
            updateParcelaIptuInqFin = new NativeSql(jdbc);
            updateParcelaIptuInqFin.appendSql(sqlUpdateParcelaIptuInqFin);
            updateParcelaIptuInqFin.setReuseStatements(true);

            updateParcelaIptuPropFin = null;
            updateParcelaIptuPropFin = new NativeSql(jdbc);
            updateParcelaIptuPropFin.appendSql(sqlUpdateParcelaIptuPropFin);
            updateParcelaIptuPropFin.setReuseStatements(true);
            
            insertDetalhamento = null;
            insertDetalhamento = new NativeSql(jdbc);
            insertDetalhamento.appendSql(sqlInsertDetalhamento);
            insertDetalhamento.setReuseStatements(true);


        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Inicialização de querys de execução
     *
     * @param jdbc
     * @throws Exception
     */
    private void initQueryExecucao(JdbcWrapper jdbc) throws Exception {
        // Builds the insert and flag update used by gerarParcelasIptu on the given jdbc.
        try {
            insertParcelasIptu = null;
            insertParcelasIptu = new NativeSql(jdbc);
            insertParcelasIptu.appendSql(sqlinsertParcelasIptu);
            insertParcelasIptu.setReuseStatements(true);

            updateIptuImovel = null;
            updateIptuImovel = new NativeSql(jdbc);
            updateIptuImovel.appendSql(sqlupdateIptuImovel);
            updateIptuImovel.setReuseStatements(true);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Inicialização de querys de cancelamento
     *
     * @param jdbc
     * @param ripEstagio
     * @throws Exception
     */
    private void initQuerysCancelamento(JdbcWrapper jdbc, String ripEstagio) throws Exception {
        // When the stage is not "CN", queDetalhamentoCancel is not rebuilt here and keeps whatever
        // value the field already held.
        try {
            queIptuImovel = null;
            queIptuImovel = new NativeSql(jdbc);
            queIptuImovel.appendSql(sqlIptuImovel);
            queIptuImovel.setReuseStatements(true);

            queIptuImovelParcelaCancel = null;
            queIptuImovelParcelaCancel = new NativeSql(jdbc);
            queIptuImovelParcelaCancel.appendSql(sqlIptuImovelParcelaCancel);
            queIptuImovelParcelaCancel.setReuseStatements(true);

            deleteIptuImovelParcela = null;
            deleteIptuImovelParcela = new NativeSql(jdbc);
            deleteIptuImovelParcela.appendSql(sqldeleteIptuImovelParcela);
            deleteIptuImovelParcela.setReuseStatements(true);

            if (("CN".equals(ripEstagio)) && (ripEstagio != null)) {
                queDetalhamentoCancel = null;
                queDetalhamentoCancel = new NativeSql(jdbc);
                queDetalhamentoCancel.appendSql(sqlDetalhamentoCancel);
                queDetalhamentoCancel.setReuseStatements(true);

            }

        } catch (Exception e) {
            throw e;
        }
    }
}
