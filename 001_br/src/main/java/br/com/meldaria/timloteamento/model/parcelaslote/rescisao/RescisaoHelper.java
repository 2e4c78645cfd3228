/*
 * Carries out, generates refunds for and reverses the rescission of one lot sale contract, keyed
 * by contract and rescission code. The constructor loads the rescission, the contract and its lot
 * development settings. efetivar runs a fixed chain of steps on the finance titles, the commission
 * notes, the lot and the contract, then stamps the rescission EF. efetivarDevolucao later creates
 * the refund installments for an EF rescission. cancelar undoes efetivar in roughly reverse order
 * and ends at CN. All three public operations take the same in-memory lock per contract and
 * rescission, so they exclude one another within one JVM.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.rescisao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.CompensacaoFinanceiraHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetByIndex;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.timimob.model.utils.sac.SACRapidoHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.CompensacaoParcelasHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.VendaLoteHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RescisaoHelper {

    /**
     * Keys of the "contrato:rescisao" pairs being processed right now, shared by every instance in
     * the JVM and guarded by synchronizing on the set itself; a second caller with the same key is
     * refused rather than made to wait.
     */
    private static Set<String> lockMonitor = new HashSet<String>();

    /**
     * One facade for every step; several methods wrap it in EntityFacadeW to get WrapperVO results
     * from the same facade.
     */
    private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();

    /**
     * Read from parameter timrmtitdp in the constructor; removerBaixarProvisao deletes the
     * provisional DP titles when it is true and marks them settled when it is false.
     */
    private boolean pRemTitRestProv;
    private BigDecimal contrato;
    private BigDecimal rescisao;
    private MGEParameters parameters;
    private WrapperVO rescisaoVO;
    private DynamicVO contratoVO;

    /**
     * Taken from the contract's lot development at construction; passed to the installment
     * compensation in compensarAbertas.
     */
    private BigDecimal lotContaCorrente;
    /**
     * Also read at construction; liberarLote writes it into the lot's LTESITUACAO.
     */
    private String lotEstagioAposRescisao;

    /**
     * The rescission key array is (rescisao, contrato), in that order. Contract, lot and
     * development values are read once here, so later steps see the state from construction; only
     * voltarLote replaces contratoVO afterwards.
     */
    public RescisaoHelper(BigDecimal contrato, BigDecimal codRescisao) throws Exception {
        this.contrato = contrato;
        this.rescisao = codRescisao;
        this.rescisaoVO = new WrapperVO(dwf.findEntityByPrimaryKey("TimRescisao", new Object[]{rescisao, contrato}));

        parameters = new MGEParameters("mge.timlte");
        pRemTitRestProv = parameters.asBoolean("br.com.meldaria.timloteamento.parametro.timrmtitdp");

        this.contratoVO = (DynamicVO)dwf.findEntityByPrimaryKeyAsVO("TimContratoVendaLote", new Object[]{contrato});

        DynamicVO loteVO = contratoVO.asDymamicVO("TimLote");
        DynamicVO loteamentoVO = loteVO.asDymamicVO("TimLoteamento");

        this.lotContaCorrente = loteamentoVO.asBigDecimal("LOTCONTACORRENTE");
        this.lotEstagioAposRescisao = loteamentoVO.asString("LOTESTAGIOAPRES");

    }

    /**
     * Contract 120 with rescission 3 gives "120:3"; efetivar, efetivarDevolucao and cancelar all
     * build the same key, so none of them can run while another holds it.
     */
    private String getKey() {
        return this.contrato + ":" + this.rescisao;
    }

    /**
     * Set.add returns false when the key is already present, which makes this a non-blocking
     * try-lock.
     */
    private boolean lock() {

        synchronized (lockMonitor) {
            return lockMonitor.add(getKey());
        }
    }

    /**
     * Called only from finally blocks, so the key is released even when a step throws.
     */
    private void unlock() {
        synchronized (lockMonitor) {
            lockMonitor.remove(getKey());
        }
    }

    /**
     * Refuses to start when the key is held or when the stage is not CA. The steps then run in the
     * order shown, and the EF stamp is written only if every step returns normally.
     */
    public void efetivar() throws Exception {

        // The lock is taken before the stage is read, so two concurrent calls cannot both pass the
        // CA check.
        if (!this.lock()) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01256", new MGEModelException("Esta rescis\u00e3o j\u00e1 esta sendo efetivada."));
        }

        try {

            // Only stage CA can be carried out; the error message shows the option label from the
            // entity metadata, not the raw code.
            if (!"CA".equals(rescisaoVO.asString("DLVESTAGIO"))) {
                EntityMetadata meta = new EntityMetadata("TimRescisao");
                String est = rescisaoVO.asString("DLVESTAGIO");
                throw SKError.registry(TSLevel.ERROR, "TIM_E01257", new MGEModelException("Rescis\u00e3o com est\u00e1gio de \"" + meta.getFieldOptionLabel("DLVESTAGIO", est) + "\" n\u00e3o pode ser efetivada."));
            }

            // validar a necessidade de efetivar a ultima rescisao cadastrada no
            // sistema.
            validarSeEhUltima();

            // Open IT payables of the contract get RECDESP 0 here; voltarITU turns them back to -1
            // when the rescission is cancelled.
            cancelarITU();

            cancelarPedidoNota();

            // Compensação entre Aberta X Reservas em aberto
            compensarAbertas();

            // Devolução ao compromissário (se houver).
            devolverReceber();

            // Liberar Lote
            liberarLote();

            //Verificar necessidade de removar taxas relacionadas a venda.
            cancelarTaxasComissoesVenda();

            // The user, time and EF stage are set only after every financial step has succeeded,
            // so a failure in any of them leaves the stage at CA.
            rescisaoVO.setProperty("DLVUSUARIO", AuthenticationInfo.getCurrent().getUserID());
            rescisaoVO.setProperty("DLVDHEFETIVADA", TimeUtils.getNow());
            rescisaoVO.setProperty("DLVESTAGIO", "EF");
            rescisaoVO.persist();

            // The SAC record is written after the EF stage has been persisted.
            lancarSAC();

        } finally {
            this.unlock();
        }
    }

    /**
     * Returns a message without throwing when parcels do not apply, and throws for a missing first
     * due date, a stage other than EF, parcels already generated or a held lock.
     */
    public String efetivarDevolucao() throws Exception {

        if (lock()) {
            try {

                boolean aprovSald = rescisaoVO.asBoolean("DLVAPROVEITHASALDO");
                String provisao = rescisaoVO.asString("DLVPROVISAO");

                // When the balance is used (DLVAPROVEITHASALDO) or the provision is not "PA",
                // nothing is changed and a message is returned; the finally block still releases
                // the lock.
                if (aprovSald || !"PA".equals(provisao)) {
                    return "N\u00e3o \u00e9 poss\u00edvel gerar parcelas para esta Rescis\u00e3o.";
                }

                Timestamp dtPriParc = rescisaoVO.asTimestamp("DLVPRIMEIRAPARCELA");

                // The first due date is checked before the stage, so a rescission missing both
                // fails on the date.
                if (dtPriParc == null) {
                    EntityMetadata meta = new EntityMetadata("TimRescisao");
                    throw SKError.registry(TSLevel.ERROR, "TIM_E00731", new MGEModelException("O campo \"" + meta.getFieldLabel("DLVPRIMEIRAPARCELA") + "\" deve ser informado."));
                }

                if (!"EF".equals(rescisaoVO.asString("DLVESTAGIO"))) {
                    EntityMetadata meta = new EntityMetadata("TimRescisao");
                    throw SKError.registry(TSLevel.ERROR, "TIM_E01259", new MGEModelException("N\u00e3o \u00e9 permitido gerar parcelas para Rescis\u00e3o com est\u00e1gio de \"" + meta.getFieldOptionLabel("DLVESTAGIO", rescisaoVO.asString("DLVESTAGIO")) + "\"."));
                }

                // DLVGEROUPARCS "S" stops a second generation; devolverReceber also sets it when
                // it creates a non-provisional DR title.
                if ("S".equals(rescisaoVO.asString("DLVGEROUPARCS"))) {
                    throw SKError.registry(TSLevel.ERROR, "TIM_E01260", new MGEModelException("As parcelas Reais desta Rescis\u00e3o j\u00e1 foram geradas."));
                }

                // Titles are created only for a positive total. A zero or negative total skips
                // creation but still marks the parcels as generated below.
                if (BigDecimal.ZERO.compareTo(rescisaoVO.asBigDecimalOrZero("DLVVALORTOTAL")) < 0) {

                    // remove ou baixa os titulos criados a titulo de provisao,
                    // caso existam.
                    this.removerBaixarProvisao();

                    // The model title comes from the contract; the dates, rescission code and
                    // rounded parcel value set here are copied into every installment by the
                    // clones below.
                    DynamicVO finModVO = VendaLoteHelper.parcelaModeloRestituicao(contratoVO);

                    finModVO.setProperty("DTENTSAI", rescisaoVO.asTimestamp("DLVDATA"));
                    finModVO.setProperty("DTNEG", rescisaoVO.asTimestamp("DLVDATA"));
                    finModVO.setProperty("TIMRESCISAOLTV", rescisao);
                    // Each installment gets the same DLVLRPARCELA rounded to 2 decimals; the sum
                    // is not checked against DLVVALORTOTAL.
                    finModVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(rescisaoVO.asBigDecimal("DLVLRPARCELA"), 2));

                    DynamicVO finVO = null;
                    int qtdParcelas = rescisaoVO.asInt("DLVQTDPARCELAS");
                    // A zero or negative count is treated as one installment.
                    qtdParcelas = qtdParcelas <= 0 ? 1 : qtdParcelas;

                    // With a count of 3, i takes 0, 1 and 2, giving TIMPARCELA 1, 2 and 3 due at
                    // the first date plus 0, 1 and 2 months. Each one is a fresh clone, so the
                    // created entities do not share a value object.
                    for (int i = 0; i < qtdParcelas; i++) {
                        finVO = finModVO.buildClone();
                        finVO.setProperty("DTVENC", TimTimeUtils.addMonths(dtPriParc, i));
                        finVO.setProperty("DTVENCINIC", TimTimeUtils.addMonths(dtPriParc, i));
                        finVO.setProperty("TIMPARCELA", BigDecimal.valueOf(i + 1));
                        dwf.createEntity("Financeiro", (EntityVO)finVO);
                    }

                }

                // Runs for a zero or negative total as well, so a later call is refused with
                // TIM_E01260.
                rescisaoVO.setProperty("DLVGEROUPARCS", "S");
                rescisaoVO.persist();

                return "Parcelas Geradas com Sucesso!.";

            } finally {
                this.unlock();
            }

        }

        // Reached only when lock() fails, because the try block always returns or throws.
        throw SKError.registry(TSLevel.ERROR, "TIM_E01258", new MGEModelException("Esta rescis\u00e3o j\u00e1 esta com a gera\u00e7\u00e3o de parcelas em andamento."));
    }

    /**
     * Public mutable fields with no behaviour; this class neither fills nor reads them.
     */
    public static class NotaDevolucaoParametros {
        public BigDecimal codContrato;
        public BigDecimal codRescisao;
        public BigDecimal nuNotaModelo;
        public Timestamp dtNota;
        public ServiceContext ctx;

    }

    /**
     * ltvEstagio is the stage the contract gets back from voltarLote once an EF rescission is
     * reversed.
     */
    public void cancelar(String ltvEstagio) throws Exception {
        if (!this.lock()) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01261", new MGEModelException("Esta rescis\u00e3o j\u00e1 esta sendo cancelada."));
        }

        try {

            // Only CA or EF can be cancelled; the message lists the labels of both options through
            // MetaUtil.
            if (!"CA".equals(rescisaoVO.asString("DLVESTAGIO")) && !"EF".equals(rescisaoVO.asString("DLVESTAGIO"))) {
                String msg = "S\u00f3 \u00e9 permitido cancelar uma rescis\u00e3o nos est\u00e1gios %s.";
                msg = String.format(msg, MetaUtil.listOptions("TIMDLV", "DLVESTAGIO", new String[]{"CA", "EF"}));
                throw SKError.registry(TSLevel.ERROR, "TIM_E00735", new MGEModelException(msg));
            }

            // A CA rescission was never carried out, so there is nothing to reverse and only the
            // stage changes to CN.
            if ("CA".equals(rescisaoVO.asString("DLVESTAGIO"))) {

                rescisaoVO.set("DLVESTAGIO", "CN");
                rescisaoVO.persist();
                return;
            }

            // Counts the real refund titles (origin DR) of this rescission that are already
            // settled; any nonzero count blocks the cancellation.
            StringBuilder sql = new StringBuilder();

            sql.append(" SELECT COUNT(*) QTD ");
            sql.append(" FROM TGFFIN  ");
            sql.append(" WHERE TIMCONTRATOLTV = ?  ");
            sql.append(" AND TIMRESCISAOLTV = ?  ");
            sql.append(" AND TIMORIGEM = 'DR'  ");
            sql.append(" AND DHBAIXA IS NOT NULL ");

            ResultSetVisitor rset = new ResultSetVisitor();
            Query query = new Query(sql.toString(), new Object[]{contrato, rescisao}, rset);
            query.execute();

            if (BigDecimal.ZERO.compareTo((BigDecimal)rset.getFirstValue("QTD")) != 0) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E01262",
                        new MGEModelException("N\u00e3o \u00e9 permitido cancelar uma rescis\u00e3o que tenha parcelas Reais baixadas."));
            }


            // A rescission that RescisaoDaViradaHelper recognises is undone by that helper; every
            // other one has its refund titles removed and its compensation and renegotiation
            // undone here.
            RescisaoDaViradaHelper rescisaoVirHelper = new RescisaoDaViradaHelper(rescisaoVO);

            if (rescisaoVirHelper.ehRescisaoDaVirada()) {
                rescisaoVirHelper.cancelar();
            } else {
                // Devolução para o compromissário (se houver).
                removerDevolvido();

                // Compensação entre Aberta X Reservas em baixadas
                desfazerCompensadas();
            }

            // These steps run after either branch: IT payables are restored, commission notes
            // reversed, and the contract and lot put back.
            voltarITU();

            //Desfazer Pedido
            estornarPedidoNota();

            voltarLote(ltvEstagio);

            // CN is stored only after every reversal step has returned normally.
            rescisaoVO.setProperty("DLVESTAGIO", "CN");
            rescisaoVO.persist();

        } finally {
            this.unlock();
        }
    }

    /**
     * Selects the open IT titles of the contract with RECDESP -1 and sets each to 0, so they no
     * longer count as payables.
     */
    private void cancelarITU() throws Exception {

        FinderWrapper finderAtivas = new FinderWrapper("Financeiro", " TIMCONTRATOLTV = ? AND RECDESP = -1 AND DHBAIXA IS NULL AND TIMORIGEM = 'IT' ", contrato);

        finderAtivas.setMaxResults(-1);
        finderAtivas.setLimitedResultSize(-1);

        WrapperVO finVO;
        for (Iterator iterator = WrapperVO.toList(dwf.findByDynamicFinder(finderAtivas)).iterator(); iterator.hasNext();) {
            finVO = (WrapperVO)iterator.next();
            finVO.setProperty("RECDESP", BigDecimal.ZERO);
            finVO.persist();
        }

    }

    /**
     * Sets RECDESP back to -1 on every open IT title of the contract that has 0, including any
     * that cancelarITU did not change.
     */
    private void voltarITU() throws Exception {

        FinderWrapper finderCanceladas = new FinderWrapper("Financeiro", " TIMCONTRATOLTV = ? AND RECDESP = 0 AND DHBAIXA IS NULL AND TIMORIGEM = 'IT' ", contrato);

        finderCanceladas.setMaxResults(-1);
        finderCanceladas.setLimitedResultSize(-1);

        WrapperVO finVO;
        for (Iterator iterator = WrapperVO.toList(dwf.findByDynamicFinder(finderCanceladas)).iterator(); iterator.hasNext();) {
            finVO = (WrapperVO)iterator.next();
            finVO.setProperty("RECDESP", BigDecimal.ONE.negate());
            finVO.persist();
        }
    }

    /**
     * Runs only when the required parameter timtratapc is true and the commission query returns
     * rows. Each open PC receivable of those notes becomes origin CP with PDD "S" and is settled,
     * and the note header is marked CP.
     */
    private void cancelarPedidoNota() throws Exception {


        // Local wrapper over the same facade, so the finders here return WrapperVO.
        EntityFacadeW dwf = new EntityFacadeW(this.dwf);

        MGEParameters params = new MGEParameters("mge.timlte");

        if (!params.requiredAsBoolean("br.com.meldaria.timloteamento.parametro.timtratapc")) {
            return;
        }

        Collection<Map<String, Object>> rows = getPedidosNotasComissao();

        if (rows.isEmpty()) {
            return;
        }

        // Account codes used for settlement: timctaperppc for TIPMOV "P" and timctapernpc for "V".
        // They are read only when there are rows.
        BigDecimal timctaperppc = params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timctaperppc");
        BigDecimal timctapernpc = params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timctapernpc");

        try {

            // Both session flags are set for the loop and set back to false in finally, even when
            // a settlement throws.
            JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", true);

            JapeSession.putProperty("skip_usuario_logado", true);


            Timestamp dtBaixa = rescisaoVO.asTimestamp("DLVDATA");


            // Both finders are built once and get the NUNOTA of each row as their argument inside
            // the loop.
            FinderWrapper finderFin = new FinderWrapper("Financeiro", " NUNOTA = ? AND RECDESP = 1 AND DHBAIXA IS NULL AND TIMORIGEM = 'PC' ");
            FinderWrapper finderItem = new FinderWrapper("ItemNota", " NUNOTA = ? ");

            Collection<WrapperVO> finColl = null;
            Collection<WrapperVO> itemColl = null;

            for (Map<String, Object> row : rows) {

                finderFin.setFinderArguments(new Object[]{row.get("NUNOTA")});
                finColl = dwf.findByDynamicFinder(finderFin);

                for (WrapperVO finVO : finColl) {

                    // seta pdd e marca a origem como CP
                    finVO.setProperty("TIMORIGEM", "CP");
                    finVO.setProperty("PDD", "S");
                    // The current bank account is kept in TIMCONTALANC, so estornarPedidoNota can
                    // put it back and can find these titles by it.
                    finVO.setProperty("TIMCONTALANC", finVO.getProperty("CODCTABCOINT"));

                    // Provisional titles are settled directly, with today's date, the absolute net
                    // value and the account for TIPMOV. For example, VLRLIQUIDO -150.00 gives
                    // VLRBAIXA 150.00. Non-provisional titles go through BaixaHelper below.
                    if ("S".equals(finVO.getProperty("PROVISAO"))) {

                        finVO.setProperty("DHBAIXA", TimTimeUtils.getNowDate());
                        finVO.setProperty("VLRBAIXA", finVO.asBigDecimalOrZero("VLRLIQUIDO").abs());

                        if ("P".equals(row.get("TIPMOV"))) {
                            finVO.setProperty("CODCTABCOINT", timctaperppc);

                        } else if ("V".equals(row.get("TIPMOV"))) {
                            finVO.setProperty("CODCTABCOINT", timctapernpc);
                        }
                    }

                    // Origin, PDD and TIMCONTALANC are persisted before the settlement, which
                    // receives only the NUFIN of the title.
                    finVO.persist();

                    if (!"S".equals(finVO.getProperty("PROVISAO"))) {

                        // The settlement is dated at the rescission date DLVDATA, while the
                        // provisional branch above uses the current date.
                        BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID(), dtBaixa);

                        DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, false, false);
                        dadosBaixa.setImprimeRecibo(false);
                        dadosBaixa.setRegimeCaixa(false);

                        // For a TIPMOV other than "P" or "V" the account chosen by montaDadosBaixa
                        // stays as it is.
                        if ("P".equals(row.get("TIPMOV"))) {
                            dadosBaixa.getDadosBancarios().setCodConta(timctaperppc);

                        } else if ("V".equals(row.get("TIPMOV"))) {
                            dadosBaixa.getDadosBancarios().setCodConta(timctapernpc);
                        }

                        baixaHelper.baixar(dadosBaixa);

                    }
                }

                // A null or empty PENDENTE counts as "N".
                String pendente = StringUtilsImob.getValue(StringUtils.getEmptyAsNull((String)row.get("PENDENTE")), "N");

                WrapperVO notaVO = null;

                // Only pending purchase notes (TIPMOV "P") have their items and header set to not
                // pending; every note header is marked CP either way.
                if ("S".equals(pendente) && "P".equals(row.get("TIPMOV"))) {

                    finderItem.setFinderArguments(new Object[]{row.get("NUNOTA")});
                    itemColl = dwf.findByDynamicFinder(finderItem);

                    for (WrapperVO itemVO : itemColl) {

                        itemVO.setProperty("PENDENTE", "N");
                        itemVO.persist();
                    }

                    notaVO = dwf.findEntityByPrimaryKey("CabecalhoNota", row.get("NUNOTA"));
                    notaVO.setProperty("PENDENTE", "N");
                    notaVO.setProperty("TIMORIGEM", "CP");
                    notaVO.persist();

                } else {

                    notaVO = dwf.findEntityByPrimaryKey("CabecalhoNota", row.get("NUNOTA"));
                    notaVO.setProperty("TIMORIGEM", "CP");
                    notaVO.persist();
                }

            }

        } finally {
            JapeSession.putProperty("br.com.meldaria.timloteamento.model.listeners.TimDetalhamentosLoteamentoListener.bypasslisteners", false);

            JapeSession.putProperty("skip_usuario_logado", false);

        }
    }

    /**
     * Loads the SQL from a resource beside this class, binds the contract as its only parameter
     * and returns one column-name map per row. Callers read NUNOTA, TIPMOV and PENDENTE.
     * cancelarPedidoNota and estornarPedidoNota both use it, so both walk the same set of notes.
     */
    private Collection<Map<String, Object>> getPedidosNotasComissao() throws Exception {

        String sqlPedidosNotasCancelar = SqlUtil.loadSql(RescisaoHelper.class, "PedidosNotasComissao.sql");

        ResultSetVisitor rsetCancelar = new ResultSetVisitor();
        Query queryCancelar = new Query(this.dwf, sqlPedidosNotasCancelar, contrato, rsetCancelar);
        queryCancelar.execute();

        return rsetCancelar.getRows();

    }

    /**
     * Reverses cancelarPedidoNota when parameter timestornotapc is true. It finds settled CP
     * titles with PDD "S" and TIMCONTALANC set, undoes their settlement, and marks them PC again
     * with their saved account.
     */
    private void estornarPedidoNota() throws Exception {


        EntityFacadeW dwf = new EntityFacadeW(this.dwf);

        MGEParameters params = new MGEParameters("mge.timlte");

        if (!params.asBoolean("br.com.meldaria.timloteamento.parametro.timestornotapc")) {
            return;
        }

        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();

        try {

            // Only mov.financeiro.estornando is set back in finally; the other two properties keep
            // the values set here.
            JapeSession.putProperty("mov.financeiro.estornando", Boolean.TRUE);
            JapeSession.putProperty("ignorar.validacao.usuario.caixa", Boolean.FALSE);
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

            FinderWrapper finderFinCab = new FinderWrapper("Financeiro", " NUNOTA = ? AND DHBAIXA IS NOT NULL AND RECDESP = 1 AND TIMORIGEM = 'CP' AND PDD = 'S' AND TIMCONTALANC IS NOT NULL ");

            FinderWrapper finderItem = new FinderWrapper("ItemNota", " NUNOTA = ? ");

            Collection<WrapperVO> finColl = null;
            Collection<WrapperVO> itemColl = null;

            Collection<Map<String, Object>> pedidosNotas = getPedidosNotasComissao();

            for (Map<String, Object> row : pedidosNotas) {

                finderFinCab.setFinderArguments(new Object[]{row.get("NUNOTA")});
                finColl = dwf.findByDynamicFinder(finderFinCab);

                for (WrapperVO finVO : finColl) {

                    // Provisional titles only lose their settlement date and value;
                    // non-provisional ones go through the full bank reversal in the else branch.
                    if ("S".equals(finVO.getProperty("PROVISAO"))) {

                        finVO.setProperty("DHBAIXA", null);
                        finVO.setProperty("VLRBAIXA", BigDecimal.ZERO);

                    } else {

                        EntityFacade dwfEntityFacade = this.dwf;

                        // The cash-open check uses the account saved in TIMCONTALANC, the one that
                        // held the title before cancelarPedidoNota.
                        JapeSession.putProperty("conta.para.caixa.aberto", finVO.asBigDecimalOrZero("TIMCONTALANC"));
                        BigDecimal nuFin = finVO.asBigDecimal("NUFIN");

                        FinanceiroVO tituloEstornoVO = (FinanceiroVO)finVO.wrapInterface(FinanceiroVO.class);

                        // A null NUBCO or NUDEV counts as zero in the checks below.
                        BigDecimal nuBco = BigDecimalUtil.getValue(tituloEstornoVO.getNUBCO(), BigDecimalUtil.ZERO_VALUE);
                        BigDecimal nuDev = BigDecimalUtil.getValue(tituloEstornoVO.getNUDEV(), BigDecimalUtil.ZERO_VALUE);
                        FinanceiroUtils.Acerto acertoAntecipacao = FinanceiroUtils.verificaAntecipacao(tituloEstornoVO.getNUFIN(), dwfEntityFacade);
                        EstornoHelper helper = new EstornoHelper(dwfEntityFacade);
                        helper.validaFaturaCartao(tituloEstornoVO, dwfEntityFacade);

                        // The checks run in this order: no bank movement with NUDEV set gives
                        // TIM_E01263, no bank movement at all gives TIM_E01264, and an advance
                        // settlement gives TIM_E01265.
                        if (nuBco.intValue() == 0 && nuDev.intValue() != 0) {

                            throw SKError.registry(TSLevel.ERROR, "TIM_E01263", new MGEModelException("Rescis\u00e3o n\u00e3o pode estornar devolu\u00e7\u00e3o para o titulo:" + nuFin));
                        }

                        if (nuBco.intValue() == 0) {

                            throw SKError.registry(TSLevel.ERROR, "TIM_E01264", new MGEModelException("N\u00e3o existe movimenta\u00e7\u00e3o banc\u00e1ria para o titulo:" + nuFin));
                        }

                        if (acertoAntecipacao != null) {

                            throw SKError.registry(TSLevel.ERROR, "TIM_E01265", new MGEModelException("Rescis\u00e3o n\u00e3o pode estornar antecipa\u00e7\u00e3o para o titulo:" + nuFin));
                        }

                        // The reversal runs in this order: validate the cash movement, prepare the
                        // reversal for the user, remove the monthly taxes, then adjust using the
                        // reversed financial rows when there are any.
                        helper.validarEstornoMovimentoCaixa(nuBco, false);
                        helper.preparaEstorno(nuBco, authInfo.getUserID());

                        FinanceiroUtils.removeImpostosMensais(nuBco);

                        Collection copyEstornos = FinanceiroUtils.estornoFinanceirosPorNubco(tituloEstornoVO.getNURENEG(), nuBco);

                        if ((copyEstornos != null) && (!copyEstornos.isEmpty())) {
                            FinanceiroUtils.ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos);
                        }

                        // Reloaded after the reversal helpers, so the changes below are applied on
                        // top of the state those helpers left.
                        finVO.reloadVO();

                    }

                    // Undoes the marks from cancelarPedidoNota, putting the saved TIMCONTALANC
                    // back into CODCTABCOINT.
                    finVO.setProperty("TIMORIGEM", "PC");
                    finVO.setProperty("PDD", "N");
                    finVO.setProperty("CODCTABCOINT", finVO.getProperty("TIMCONTALANC"));

                    finVO.persist();

                }

                String pendente = StringUtilsImob.getValue(StringUtils.getEmptyAsNull((String)row.get("PENDENTE")), "N");

                WrapperVO notaVO = null;

                // Pending "S" is restored only on purchase notes that are now not pending and had
                // at least one title reversed here; finColl holds this row's finder result.
                if ("N".equals(pendente) && "P".equals(row.get("TIPMOV")) && !finColl.isEmpty()) {

                    notaVO = dwf.findEntityByPrimaryKey("CabecalhoNota", row.get("NUNOTA"));
                    notaVO.setProperty("PENDENTE", "S");
                    notaVO.setProperty("TIMORIGEM", "PC");
                    notaVO.persist();

                    finderItem.setFinderArguments(new Object[]{row.get("NUNOTA")});

                    itemColl = dwf.findByDynamicFinder(finderItem);

                    for (WrapperVO itemVO : itemColl) {

                        itemVO.setProperty("PENDENTE", "S");
                        itemVO.persist();
                    }

                } else {

                    notaVO = dwf.findEntityByPrimaryKey("CabecalhoNota", row.get("NUNOTA"));
                    notaVO.setProperty("TIMORIGEM", "PC");
                    notaVO.persist();
                }

            }
        } finally {
            JapeSession.putProperty("mov.financeiro.estornando", Boolean.FALSE);
        }
    }

    /**
     * Runs only when the required parameter timlansacrc is true. It then opens a SAC from the
     * model in timmodscvelo, linked to the contract with origin VL.
     */
    private void lancarSAC() throws Exception {

        if (!MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timlansacrc")) {
            return;
        }

        BigDecimal sacModCOD = MGEParameters.requiredAsBigDecimal("mge.timlte", "br.com.meldaria.timloteamento.parametro.timmodscvelo");

        AuthenticationInfo auth = AuthenticationInfo.getCurrent();

        Map<String, Object> props = new HashMap<String, Object>();

        props.put("SACVENDALOTE", contratoVO.asBigDecimal("LTVCODIGO"));
        props.put("SACORIGEM", "VL");
        // The placeholders are plain text replaced with String.replace: user ID 7 fills {0} and
        // the user's name fills {1}.
        props.put("SACOCORRENCIA", "Rescis\u00e3o efetivada pelo usu\u00e1rio \"{0}\" : \"{1}\" ".replace("{0}", String.valueOf(auth.getUserID())).replace("{1}", auth.getName()));

        SACRapidoHelper.lancarSACModelo(sacModCOD, props);

    }

    /**
     * Uses a new facade from newDWF instead of the field. Settled DP titles are first marked
     * unsettled, then every DR and DP title of this rescission is removed with the same criteria.
     * Settled DR titles already blocked cancelar, so only open ones can remain here.
     */
    private void removerDevolvido() throws Exception {

        EntityFacadeW dwf = EntityFacadeW.newDWF();

        FinderWrapper finderRemove = new FinderWrapper("Financeiro", "TIMCONTRATOLTV = ? AND TIMRESCISAOLTV = ? AND TIMORIGEM IN ('DR','DP') ", new Object[]{contrato, rescisao});

        Collection<WrapperVO> finColl = dwf.findByDynamicFinder(finderRemove);


        for (WrapperVO finVO : finColl) {

            if ((finVO.getProperty("DHBAIXA") != null) && "DP".equals(finVO.asString("TIMORIGEM"))) {
                finVO.setProperty("DHBAIXA", null);
                finVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
                finVO.persist();
            }

        }

        dwf.removeByCriteria(finderRemove);

    }

    /**
     * Needs DLVNUACERTO before anything is changed. It undoes the compensation of that acerto and
     * deletes the CR titles, and only then checks DLVNURENEG. A missing renegotiation number
     * therefore throws after those changes.
     */
    private void desfazerCompensadas() throws Exception {

        BigDecimal nuAcerto = rescisaoVO.asBigDecimal("DLVNUACERTO");

        if (nuAcerto == null) {
            EntityMetadata meta = new EntityMetadata("TimRescisao");
            throw SKError.registry(TSLevel.ERROR, "TIM_E01266", new MGEModelException("N\u00e3o \u00e9 poss\u00edvel cancelar, campo \"" + meta.getFieldLabel("DLVNUACERTO") + "\" n\u00e3o foi informado."));
        }

        JdbcWrapper jdbcWrapper = null;

        try {
            JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", true);

            EntityFacade dwfEntityFacade = dwf;
            jdbcWrapper = dwf.getJdbcWrapper();
            jdbcWrapper.openSession();

            // The statement must be scrollable, because the same result is read twice and rewound
            // with beforeFirst.
            NativeSql nativeSql = EntityFacadeFactoryW.newNativeSQL(jdbcWrapper);
            nativeSql.setReuseStatements(true);
            nativeSql.setScrollableResult(true);
            // Picks the type "C" rows of this acerto that have NUFINORIG. It also picks the rows
            // of titles that have no such row in the acerto, with duplicates removed and ordered
            // by NUFIN descending.
            nativeSql.appendSql("SELECT DISTINCT FRE.NUACERTO, FRE.NUFIN, FRE.NUFINORIG");
            nativeSql.appendSql(" FROM TGFFRE FRE");
            nativeSql.appendSql(" WHERE FRE.NUACERTO = :NUACERTO");
            nativeSql.appendSql(" AND FRE.TIPACERTO = 'C'");
            nativeSql.appendSql(" AND ((FRE.NUFINORIG IS NOT NULL)");
            nativeSql.appendSql(" OR NOT EXISTS(SELECT 1 FROM TGFFRE F");
            nativeSql.appendSql(" WHERE F.NUACERTO = FRE.NUACERTO");
            nativeSql.appendSql(" AND F.NUFIN = FRE.NUFIN");
            nativeSql.appendSql(" AND F.NUFINORIG IS NOT NULL))");
            nativeSql.appendSql(" ORDER BY FRE.NUFIN DESC");
            nativeSql.setNamedParameter("NUACERTO", nuAcerto);

            ResultSet rSet = nativeSql.executeQuery();

            // estorna a compensação e depois a recompõe, percorrendo o mesmo resultado duas vezes.
            JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", true);
            CompensacaoFinanceiraHelper.estornarCompensacao(rSet, dwfEntityFacade, nuAcerto);

            // Rewinds to the first row so recomporCompensacao reads the same rows
            // estornarCompensacao just used.
            rSet.beforeFirst();
            CompensacaoFinanceiraHelper.recomporCompensacao(rSet, dwfEntityFacade, nuAcerto);

            rSet.close();

            // Deletes the AcertoFrete records of this acerto only after both passes.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUACERTO = ?", new Object[]{nuAcerto}));

        } finally {
            // The session is closed and the flag cleared in finally, even when a pass throws.
            JdbcWrapper.closeSession(jdbcWrapper);

            JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", false);
        }

        // Compensation result titles (origin CR) of this rescission are deleted before the
        // renegotiation is undone.
        FinderWrapper finderRemoveCR = new FinderWrapper("Financeiro", "TIMCONTRATOLTV = ? AND TIMRESCISAOLTV = ? AND TIMORIGEM = 'CR'", new Object[]{contrato, rescisao});
        dwf.removeByCriteria(finderRemoveCR);

        BigDecimal nuReneg = rescisaoVO.asBigDecimal("DLVNURENEG");

        if (nuReneg == null) {
            EntityMetadata meta = new EntityMetadata("TimRescisao");
            throw SKError.registry(TSLevel.ERROR, "TIM_E01267", new MGEModelException("N\u00e3o \u00e9 poss\u00edvel cancelar, campo \"" + meta.getFieldLabel("DLVNURENEG") + "\" n\u00e3o foi informado."));
        }

        JdbcWrapper jdbc = null;
        try {

            jdbc = dwf.getJdbcWrapper();
            jdbc.openSession();

            // The renegotiation flag and service context are set before RenegociacaoHelper undoes
            // renegotiation nuReneg on this session; the flag is cleared in finally.
            JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);

            RenegociacaoHelper.setupContext(ServiceContext.getCurrent());

            RenegociacaoHelper negHelper = new RenegociacaoHelper();
            negHelper.setCodigoUsuario(((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID());

            negHelper.desfazer(nuReneg, dwf, jdbc);

        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
        }

    }

    /**
     * Puts the contract back to the stage given by the caller and always sets the lot to "VE",
     * whatever it was before. It then replaces the cached contratoVO with the reloaded contract.
     */
    private void voltarLote(String ltvEstagio) throws Exception {

        EntityFacadeW dwf = new EntityFacadeW(this.dwf);

        WrapperVO contratoVO = dwf.findEntityByPrimaryKey("TimContratoVendaLote", contrato);
        contratoVO.setProperty("LTVESTAGIO", ltvEstagio);
        contratoVO.persist();

        WrapperVO loteVO = dwf.findEntityByPrimaryKey("TimLote", contratoVO.asBigDecimal("LTVLOTE"));

        loteVO.setProperty("LTESITUACAO", "VE");
        loteVO.persist();

        this.contratoVO = (DynamicVO)contratoVO.getValueObject();

    }

    /**
     * The key comes from the DLVCONTRATO and DLVCODIGO fields of the rescission record, not from
     * the contrato and rescisao fields.
     */
    private void removerBaixarProvisao() throws Exception {
        FinderWrapper finder = new FinderWrapper("Financeiro", " TIMCONTRATOLTV = ? AND TIMRESCISAOLTV = ? AND TIMORIGEM = 'DP' AND PROVISAO = 'S' ",
                new Object[]{rescisaoVO.asBigDecimal("DLVCONTRATO"), rescisaoVO.asBigDecimal("DLVCODIGO")});

        if (this.pRemTitRestProv) {
            dwf.removeByCriteria(finder);
        } else {

            EntityFacadeW dwf = new EntityFacadeW(this.dwf);

            Collection<WrapperVO> colFin = dwf.findByDynamicFinder(finder);
            for (WrapperVO finVO : colFin) {
                finVO.setProperty("DHBAIXA", TimTimeUtils.getNowDate());
                finVO.setProperty("VLRBAIXA", finVO.asBigDecimalOrZero("VLRLIQUIDO").abs());
                finVO.persist();
            }
        }
    }

    /**
     * A zero total creates no title. A negative total becomes a receivable (RECDESP 1) of the
     * absolute value and is always provisional; for example -250.00 gives VLRDESDOB 250.00 with
     * origin DP. A positive total with the balance used becomes a real DR title and marks the
     * parcels as generated.
     */
    private void devolverReceber() throws Exception {

        BigDecimal vlrDevolver = rescisaoVO.asBigDecimal("DLVVALORTOTAL");

        if (BigDecimal.ZERO.compareTo(vlrDevolver) == 0) {
            return;
        }

        boolean aprovSaldo = rescisaoVO.asBoolean("DLVAPROVEITHASALDO");

        // The model gets the original aprovSaldo, before a negative total forces it to false
        // below.
        DynamicVO finVO = VendaLoteHelper.parcelaModeloDevolucao(contratoVO, aprovSaldo);

        finVO.setProperty("TIMRESCISAOLTV", rescisao);

        if (vlrDevolver.compareTo(BigDecimal.ZERO) < 0) {
            finVO.setProperty("RECDESP", BigDecimal.ONE);
            vlrDevolver = vlrDevolver.multiply(BigDecimal.ONE.negate());
            aprovSaldo = Boolean.FALSE;
        }

        finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDevolver, 2));
        // The due date is the current time, while the negotiation and entry dates are the
        // rescission date.
        finVO.setProperty("DTVENC", TimeUtils.getNow());
        finVO.setProperty("DTVENCINIC", TimeUtils.getNow());
        finVO.setProperty("DTNEG", rescisaoVO.asTimestamp("DLVDATA"));
        finVO.setProperty("DTENTSAI", rescisaoVO.asTimestamp("DLVDATA"));

        if (aprovSaldo) {
            finVO.setProperty("PROVISAO", "N");
            finVO.setProperty("TIMORIGEM", "DR");
            rescisaoVO.setProperty("DLVGEROUPARCS", "S");
            rescisaoVO.persist();
        } else {
            finVO.setProperty("PROVISAO", "S");
            finVO.setProperty("TIMORIGEM", "DP");
        }

        dwf.createEntity("Financeiro", (EntityVO)finVO);
    }

    /**
     * Sets the contract to stage "CA" and the lot to lotEstagioAposRescisao. It writes the value
     * objects back through setValueObject. The local contratoVO hides the field, which keeps its
     * earlier state.
     */
    private void liberarLote() throws Exception {

        PersistentLocalEntity contratoPLE = dwf.findEntityByPrimaryKey("TimContratoVendaLote", contrato);

        DynamicVO contratoVO = (DynamicVO)contratoPLE.getValueObject();

        contratoVO.setProperty("LTVESTAGIO", "CA");

        contratoPLE.setValueObject((EntityVO)contratoVO);

        // The lot VO reached through the contract is edited and then written to the lot entity
        // found by its LTECODIGO.
        DynamicVO loteVO = contratoVO.asDymamicVO("TimLote");

        loteVO.setProperty("LTESITUACAO", lotEstagioAposRescisao);

        PersistentLocalEntity lotePLE = dwf.findEntityByPrimaryKey("TimLote", loteVO.asBigDecimal("LTECODIGO"));
        lotePLE.setValueObject((EntityVO)loteVO);

    }

    /**
     * Collects the contract's open receivables of the listed origins that have an initial due date
     * and a positive NUFIN, and does nothing when there are none. When timcomplucpre is true they
     * go to compensarAbertasRescisaoParaVarias; when it is false or null they go to
     * compensarAbertasRescisaoParaUma.
     */
    private void compensarAbertas() throws Exception {

        StringBuilder where = new StringBuilder();

        where.append(" TIMCONTRATOLTV = ? ");
        where.append(" AND RECDESP = 1 ");
        where.append(" AND TIMORIGEM IN ('FI','EN','PD','AR','AC','PI') ");
        where.append(" AND DHBAIXA IS NULL ");
        where.append(" AND DTVENCINIC IS NOT NULL");
        where.append(" AND NUFIN > 0 ");

        FinderWrapper finderAbertas = new FinderWrapper("Financeiro", where.toString(), contrato);
        finderAbertas.setMaxResults(-1);

        Collection<WrapperVO> parcelasAbertas = WrapperVO.toList(dwf.findByDynamicFinder(finderAbertas));

        if (parcelasAbertas.size() > 0) {
            Boolean parametroLucroPresumido = MGEParameters.asBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timcomplucpre");

            CompensacaoParcelasHelper cp = new CompensacaoParcelasHelper();

            if (parametroLucroPresumido != null && parametroLucroPresumido) {
                cp.compensarAbertasRescisaoParaVarias(parcelasAbertas, rescisaoVO, lotContaCorrente);
            } else {
                cp.compensarAbertasRescisaoParaUma(parcelasAbertas, rescisaoVO, lotContaCorrente);
            }

        }
    }

    /**
     * Among the CA rescissions of the contract, the query keeps the latest DLVDHINCLUSAO and
     * breaks ties with the highest DLVCODIGO. If codes 4 and 5 are both CA and 5 is newer,
     * carrying out 4 fails and shows code 5. efetivar has already checked that this rescission is
     * CA, so the query returns a row.
     */
    private void validarSeEhUltima() throws Exception {

        StringBuilder sql = new StringBuilder();

        sql.append(" SELECT DLVCODIGO ");
        sql.append(" FROM TIMDLV D ");
        sql.append(" WHERE DLVCONTRATO = :CONTRATO ");
        sql.append(" AND DLVESTAGIO = 'CA' ");
        sql.append(" AND DLVDHINCLUSAO = ( ");
        sql.append("     SELECT MAX(DLVDHINCLUSAO) ");
        sql.append("     FROM TIMDLV ");
        sql.append("     WHERE DLVCONTRATO = D.DLVCONTRATO ");
        sql.append("     AND DLVESTAGIO = D.DLVESTAGIO ");
        sql.append(" ) AND DLVCODIGO = ( ");
        sql.append("     SELECT MAX(DLVCODIGO) ");
        sql.append("     FROM TIMDLV ");
        sql.append("     WHERE DLVCONTRATO = D.DLVCONTRATO ");
        sql.append("     AND DLVESTAGIO = D.DLVESTAGIO ");
        sql.append("     AND DLVDHINCLUSAO = D.DLVDHINCLUSAO ");
        sql.append(" ) ");

        Map<String, Object> paramsByName = new HashMap<>();
        paramsByName.put("CONTRATO", rescisaoVO.get("DLVCONTRATO"));

        ResultSetByIndex rset = NativeQuery.execute(sql.toString(), paramsByName);

        if (rescisaoVO.asBigDecimal("DLVCODIGO").compareTo((BigDecimal)rset.getFirstValue(0)) != 0) {
            String msg = "S\u00f3 \u00e9 permitido efetivar \u00faltima rescis\u00e3o cadastrada no sistema. C\u00f3digo da \u00faltima:(%s).";
            msg = String.format(msg, rset.getFirstValue(0));
            throw SKError.registry(TSLevel.ERROR, "TIM_E00742", new MGEModelException(msg));
        }

    }

    /**
     * Applies only when parameter timtaxavendaltv is true and the contract is not flagged
     * LTVTXCOMMANUAL. Open RL titles are looked up by the contract's LTVCODIGO.
     */
    private void cancelarTaxasComissoesVenda() throws Exception {

        boolean taxasGeradas = MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timtaxavendaltv")
                && !contratoVO.asBoolean("LTVTXCOMMANUAL");

        if (taxasGeradas) {

            BigDecimal ltvCodigo = contratoVO.asBigDecimal("LTVCODIGO");

            StringBuilder sqlFinPagos = new StringBuilder();

            // Counts open RL titles, receivable or payable, that have a TGFMDC row linked to them;
            // MIN(NUFIN) names one of them in the error.
            sqlFinPagos.append(" SELECT COUNT(*) CONT, MIN(NUFIN) NUFIN ");
            sqlFinPagos.append(" FROM TGFFIN F ");
            sqlFinPagos.append(" WHERE ABS(RECDESP) = 1 ");
            sqlFinPagos.append(" AND TIMORIGEM = 'RL' ");
            sqlFinPagos.append(" AND TIMCONTRATOLTV = ? ");
            sqlFinPagos.append(" AND DHBAIXA IS NULL ");
            sqlFinPagos.append(" AND EXISTS ( ");
            sqlFinPagos.append(" \tSELECT 1 ");
            sqlFinPagos.append(" \tFROM TGFMDC ");
            sqlFinPagos.append(" \tWHERE NUFINREC = F.NUFIN ");
            sqlFinPagos.append(" \t\tOR NUFINDESP = F.NUFIN ");
            sqlFinPagos.append(" \t\tOR NUFINORIG = F.NUFIN ");
            sqlFinPagos.append(" ) ");

            ResultSetVisitor rset = Query.execute(sqlFinPagos.toString(), ltvCodigo);

            // Any linked title aborts before anything is deleted, so the RL titles are removed
            // either all together or not at all.
            if (BigDecimal.ZERO.compareTo((BigDecimal)rset.getFirstValue("CONT")) < 0) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E01268",
                        new MGEModelException("N\u00e3o \u00e9 poss\u00edvel remover as parcelas de comiss\u00e3o/registro de lote em aberto. O t\u00edtulo de nro. \u00fanico:("
                                + rset.getFirstValue("NUFIN") + ") tem movimentos de cheque vinculados a ele."));
            }

            // Deletes every open RL title of the contract in either direction, the same set the
            // count above checked.
            dwf.removeByCriteria(
                    new FinderWrapper("Financeiro", "ABS(RECDESP) = 1 AND TIMORIGEM = 'RL' AND TIMCONTRATOLTV = ? AND DHBAIXA IS NULL", new Object[]{ltvCodigo}));

        }

    }

}
