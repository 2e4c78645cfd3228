/*
 * Applies a buyer's refundable balance from cancelled lot contracts in one allotment to that
 * buyer's open contracts on a chosen date. The constructor rejects past dates and keeps a
 * balance-survey helper that `levantarSaldo` and `recalcular` call directly. `efetivar`
 * recalculates the balance and compares it with the totals the caller approved, then runs the
 * checks. It then loads one unpaid refund installment per cancelled contract and creates one
 * renegotiation record per open contract. Finally it runs the financial renegotiation and writes
 * an approval record with one child row per contract. Renegotiation records must exist before
 * `negociarSkw`, which reads their amounts and later stores each generated title number back into
 * them.
 */
package br.com.meldaria.timloteamento.model.aprovsaldo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timloteamento.model.parcelaslote.geradores.VendaLoteHelper;
import br.com.meldaria.timloteamento.model.parcelaslote.renegociacao.LevantamentoSaldoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the buyer, allotment and date fixed at construction, so one instance serves one approval
 * for one buyer.
 */
public class AprovSaldoHelper {

    /**
     * Entity facade used for every find and create here; created once in the constructor.
     */
    private EntityFacade dwf;
    /**
     * Balance survey built with the same date, allotment and buyer as this helper; distinct from
     * the per-contract `LevantamentoSaldoHelper` used inside `gerarRenengociacoes`.
     */
    private LevantSaldoHelper levantSaldo;

    private Timestamp dtAprovSaldo;
    private BigDecimal loteam;
    private BigDecimal cliente;

    public AprovSaldoHelper(Timestamp dtAprovSaldo, BigDecimal loteam, BigDecimal cliente) throws Exception {
        // `before` is strict, so a date equal to today's date passes; an earlier one throws
        // TIM_E00385 before any helper or facade is created.
        if (dtAprovSaldo.before(TimTimeUtils.getNowDate()))
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00385",
                    new MGEModelException("A data do aproveitamento de saldo deve ser igual ou maior que a data de hoje."));

        this.levantSaldo = new LevantSaldoHelper(dtAprovSaldo, loteam, cliente);
        this.dwf = EntityFacadeFactoryW.newEntityFacade();
        this.dtAprovSaldo = dtAprovSaldo;
        this.loteam = loteam;
        this.cliente = cliente;
    }

    /**
     * Returns the open refund installment of the contract's active cancellation: rows tied to the
     * contract and cancellation code, origin 'DR', RECDESP -1 and no settlement date (DHBAIXA
     * null).
     */
    private WrapperVO parcelaAprov(BigDecimal nuContrato) throws Exception {
        // The active cancellation's DLVCODIGO becomes the second bind value of the query below.
        DynamicVO rescisaoVO = LevantSaldoHelper.rescisaoAtiva(nuContrato);

        // Buscar a parcela de aproveitamento de saldo
        StringBuilder where = new StringBuilder();
        where.append(" TIMCONTRATOLTV = ?  ");
        where.append(" AND TIMRESCISAOLTV = ?  ");
        where.append(" AND TIMORIGEM = 'DR'  ");
        where.append(" AND RECDESP = -1  ");
        where.append(" AND DHBAIXA IS NULL ");

        FinderWrapper finderDevReal = new FinderWrapper("Financeiro", where.toString(),
                new Object[]{nuContrato, rescisaoVO.asBigDecimal("DLVCODIGO")});

        // Only the first match is used; if none exists, TIM_E01517 aborts the whole approval.
        finderDevReal.setMaxResults(1);
        Collection devRealColl = dwf.findByDynamicFinder(finderDevReal);
        if (devRealColl.isEmpty())
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01517",
                    new MGEModelException("Parcela de aproveitamento de saldo (devolução real rescisão) não encontrada"));

        return new WrapperVO((PersistentLocalEntity) devRealColl.iterator().next());
    }

    /**
     * Creates and persists one TimRenegociacao per open contract with a positive amount to apply,
     * so the result can be shorter than the input; order follows the contract list.
     */
    private List<WrapperVO> gerarRenengociacoes(List<Contrato> contratos) throws Exception {
        List<WrapperVO> renegVOList = new ArrayList();
        for (Contrato contrato : contratos) {
            // Skips contracts whose amount to apply is zero or negative, e.g. 0.00, so they get no
            // renegotiation and no new title.
            if (BigDecimal.ZERO.compareTo(contrato.getVlrAproveitar()) >= 0)
                continue;

            JapeWrapper contratoVendaLoteDAO = JapeFactory.dao("TimContratoVendaLote");
            // Read only to copy the contract's LTVMAISJUROS flag into the renegotiation.
            DynamicVO contratoVLVO = (DynamicVO) contratoVendaLoteDAO.findByPK(new Object[]{contrato.getNuContrato()});

            // Cria uma nova renegociação para cada contrato com valor a aproveitar
            DynamicVO renegVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimRenegociacao");
            renegVO.setProperty("LVRCONTRATO", contrato.getNuContrato());
            renegVO.setProperty("LVRMAISJUROS", contratoVLVO.asBigDecimal("LTVMAISJUROS"));
            renegVO.setProperty("LVRAPROVEITASALDO", "S");
            renegVO.setProperty("LVRDATA", dtAprovSaldo);
            renegVO.setProperty("LVRRENEGOCIACAO", "Aproveitamento de Saldo - " + TimeUtils.formataDDMMYYYY(dtAprovSaldo) + ".");
            renegVO.setProperty("LVRDTPRIPARCELA", contrato.getDtPriParc());
            renegVO.setProperty("LVRESTAGIO", "AB");
            renegVO.setProperty("LVRALTERATABELA", "N");
            // Money fields are rounded to 2 places and counts to 0 places before they are stored.
            renegVO.setProperty("LVRVLPAGORENEGOC", BigDecimalUtil.getRounded(contrato.getVlrAproveitar(), 2));
            renegVO.setProperty("LVRQTDPARCELAS", contrato.getQtdParc());
            renegVO.setProperty("LVRVALORPARCELA", BigDecimalUtil.getRounded(contrato.getVlrParcReneg(), 2));
            renegVO.setProperty("LVRJUROS", BigDecimal.ZERO);

            // Preenche os campos restantes da renegociação com base no movimento do contrato
            LevantamentoSaldoHelper levantSaldo = new LevantamentoSaldoHelper(contrato.getNuContrato(), renegVO.asTimestamp("LVRDATA"));
            levantSaldo.efetuarLevantamento();
            renegVO.setProperty("LVRVALORPAGO", BigDecimalUtil.getRounded(levantSaldo.getTotalValorPago(), 2));
            renegVO.setProperty("LVRQTDPARPAGAS", BigDecimalUtil.getRounded(levantSaldo.getQtdParcPagas(), 0));
            renegVO.setProperty("LVRVALOREMATRASO", BigDecimalUtil.getRounded(levantSaldo.getTotalValorAtraso(), 2));
            renegVO.setProperty("LVRPARCELASEMATRASO", BigDecimalUtil.getRounded(levantSaldo.getQtdParcAtraso(), 0));
            renegVO.setProperty("LVRSMJURMUL", BigDecimalUtil.getRounded(levantSaldo.getSomaJurosMultas(), 2));
            renegVO.setProperty("LVRVALOREMABERTO", BigDecimalUtil.getRounded(levantSaldo.getTotalValorAberto(), 2));
            renegVO.setProperty("LVRQTDPARCABERTO", BigDecimalUtil.getRounded(levantSaldo.getQtdParcAberto(), 0));
            renegVO.setProperty("LVRMAXDESC", BigDecimalUtil.getRounded(levantSaldo.getLimiteDesc(), 2));
            renegVO.setProperty("LVRCORRECAO", BigDecimalUtil.getRounded(levantSaldo.getTotalCorrFinanc(), 2));
            renegVO.setProperty("LVRDESCAP", BigDecimalUtil.getRounded(levantSaldo.getTotalDescapFinanc(), 2));

            // `createEntity` persists the record; the returned wrapper is kept so `negociarSkw`
            // can read its contract relation and persist it again later.
            renegVO = new WrapperVO(dwf.createEntity("TimRenegociacao", (EntityVO) renegVO));
            renegVOList.add((WrapperVO) renegVO);
        }

        return renegVOList;
    }

    /**
     * Returns one refund installment per cancelled contract, in the same order; a missing one
     * throws before any renegotiation record is created in `efetivar`.
     */
    private List<WrapperVO> buscarFinRescisao(List<Contrato> cancelados) throws Exception {
        List<WrapperVO> finVOList = new ArrayList();
        for (Contrato contrato : cancelados)
            finVOList.add(parcelaAprov(contrato.getNuContrato()));
        return finVOList;
    }

    /**
     * Sums VLRDESDOB of the refund installments (null counts as zero) and LVRVLPAGORENEGOC of the
     * renegotiations. It throws TIM_E00387 only when the applied sum is larger; equal sums pass.
     * Example: refunds 1000 + 500 = 1500 and renegotiations 800 + 800 = 1600 fail.
     */
    private void validaTotaisAprov(Collection<WrapperVO> finAprovVOList, Collection<WrapperVO> renegVOList) throws Exception {
        BigDecimal somaAproveitar = BigDecimal.ZERO;
        BigDecimal somaAproveitado = BigDecimal.ZERO;
        for (DynamicVO finVO : finAprovVOList)
            somaAproveitar = somaAproveitar.add(finVO.asBigDecimalOrZero("VLRDESDOB"));

        for (DynamicVO renegVO : renegVOList)
            somaAproveitado = somaAproveitado.add(renegVO.asBigDecimalOrZero("LVRVLPAGORENEGOC"));

        if (somaAproveitado.compareTo(somaAproveitar) > 0) {
            StringBuilder msg = new StringBuilder("O valor informado para ser aproveitado (");
            msg.append(somaAproveitado);
            msg.append(") é maior que o valor disponível para aproveitar (");
            msg.append(somaAproveitar);
            msg.append(").");

            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00387",
                    new MGEModelException(msg.toString()));
        }
    }

    /**
     * NURENEG starts at zero; `negociarSkw` reads `getNureneg` after `renegociar` and returns it
     * as the renegotiation number.
     */
    private DadosRenegociacao createDadosReneg() {
        DadosRenegociacao dadosReneg = new DadosRenegociacao();
        dadosReneg.setNureneg(BigDecimal.ZERO);
        dadosReneg.setManterNossoNumero(false);
        dadosReneg.setDescontoMultasJuros(0);
        dadosReneg.setRenegContatoDif(false);
        dadosReneg.setAtualizaMetas(false);
        dadosReneg.setCopiarRateio(false);
        return dadosReneg;
    }

    /**
     * Makes the refund installments the original titles of one financial renegotiation. The new
     * titles are clones of a model restitution installment: one per renegotiation record, plus one
     * for any leftover amount.
     */
    private BigDecimal negociarSkw(List finAprovVOList, List renegVOList) throws Exception {
        DadosRenegociacao dadosReneg = createDadosReneg();

        BigDecimal somaAproveitar = BigDecimal.ZERO;
        for (DynamicVO origFinVO : (List<DynamicVO>) finAprovVOList) {
            // Each original title is added with zero for both extra amounts and also counted into
            // the amount available.
            dadosReneg.addTitOriginal(new DadosRenegociacao.Financeiro(origFinVO.asBigDecimal("NUFIN"), BigDecimal.ZERO, BigDecimal.ZERO));
            somaAproveitar = somaAproveitar.add(origFinVO.asBigDecimal("VLRDESDOB"));
        }

        Collection<Map<String, Object>> finRenegColl = new ArrayList();
        Map<String, Object> finReneg = null;
        DynamicVO finRestBaseVO = null;
        BigDecimal somaAproveitado = BigDecimal.ZERO;

        for (WrapperVO renegVO : (List<WrapperVO>) renegVOList) {

            // Busca a parcela modelo apenas uma vez, o resto será um clone dela
            if (finRestBaseVO == null) {
                finRestBaseVO = VendaLoteHelper.parcelaModeloRestituicao(renegVO.asDymamicVO("TimContratoVendaLote"));
                finRestBaseVO.setProperty("NUBCO", null);
                finRestBaseVO.setProperty("NURENEG", null);
                finRestBaseVO.setProperty("NUCOMPENS", null);
                finRestBaseVO.setProperty("DTENTSAI", dtAprovSaldo);
                finRestBaseVO.setProperty("DTNEG", dtAprovSaldo);
                finRestBaseVO.setProperty("DTVENC", dtAprovSaldo);
                finRestBaseVO.setProperty("DTVENCINIC", dtAprovSaldo);
                finRestBaseVO.setProperty("TIMCONTRATOLTV", null);
                finRestBaseVO.setProperty("TIMRENEGLOTE", null);
                finRestBaseVO.setProperty("TIMRENEGCANCLOTE", null);
                finRestBaseVO.setProperty("TIMRESCISAOLTV", null);
                finRestBaseVO.setProperty("ORIGEM", "F");
                finRestBaseVO.setProperty("NOSSONUM", null);
            }

            // Each renegotiation gets its own clone so that VLRDESDOB, rounded to 2 places, is set
            // per title without changing the model.
            DynamicVO finRestVO = finRestBaseVO.buildClone();
            finRestVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(renegVO.asBigDecimal("LVRVLPAGORENEGOC"), 2));

            dadosReneg.addTitParcelado(finRestVO);

            // Pairs each new title with its renegotiation record so that, after `renegociar`, the
            // title's NUFIN can be written back.
            finReneg = new HashMap<String, Object>();
            finReneg.put("fin", finRestVO);
            finReneg.put("reneg", renegVO);

            finRenegColl.add(finReneg);

            somaAproveitado = somaAproveitado.add(finRestVO.asBigDecimal("VLRDESDOB"));
        }

        // Leftover amount stays as a separate title. Example: 1500 available and 1200 applied give
        // 300.00, so the parcelled titles also total 1500. A zero or negative difference adds
        // nothing.
        BigDecimal diferenca = BigDecimalUtil.getRounded(somaAproveitar.subtract(somaAproveitado), 2);

        if (diferenca.compareTo(BigDecimal.ZERO) > 0) {
            DynamicVO finRestVO = finRestBaseVO.buildClone();
            finRestVO.setProperty("VLRDESDOB", diferenca);
            dadosReneg.addTitParcelado(finRestVO);
        }

        try {
            // The session flag is TRUE only while `renegociar` runs; the finally block resets it
            // to FALSE even when the renegotiation throws.
            JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
            RenegociacaoHelper.setupContext(ServiceContext.getCurrent());
            RenegociacaoHelper negHelper = new RenegociacaoHelper();
            // The renegotiation is attributed to the user of the current service context.
            negHelper.setCodigoUsuario(((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
            negHelper.setDadosRenegociacao(dadosReneg);
            negHelper.renegociar((List) finAprovVOList);

        } finally {
            JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
        }

        WrapperVO renegVO = null;
        // Stores in LVRFINCOMPENSAMORT the NUFIN read from each paired title after the
        // renegotiation, then persists the record; the leftover title has no pair and is skipped.
        for (Map<String, Object> item : finRenegColl) {

            renegVO = (WrapperVO) item.get("reneg");
            renegVO.setProperty("LVRFINCOMPENSAMORT", ((DynamicVO) item.get("fin")).asBigDecimal("NUFIN"));
            renegVO.persist();
        }

        return dadosReneg.getNureneg();
    }

    /**
     * Creates the approval header with buyer, allotment, date, renegotiation number and the
     * balance totals rounded to 2 places. It then adds one TimContratoCancelado row per cancelled
     * contract and one TimContratoRenegociado row per open contract, each pointing at the header
     * code that is returned.
     */
    private BigDecimal registrarMovAprov(Saldo saldo, BigDecimal nuReneg) throws Exception {
        DynamicVO regAprovVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimRegistroAprovSaldo");
        regAprovVO.setProperty("APSCOMPRADOR", cliente);
        regAprovVO.setProperty("APSLOTEAMENTO", loteam);
        regAprovVO.setProperty("APSDATA", dtAprovSaldo);
        regAprovVO.setProperty("APSNURENEG", nuReneg);
        regAprovVO.setProperty("APSVLRTOTALRESTITUIR", BigDecimalUtil.getRounded(saldo.getVlrRestituir(), 2));
        regAprovVO.setProperty("APSVLRTOTALABERTO", BigDecimalUtil.getRounded(saldo.getVlrTotalAberto(), 2));
        regAprovVO.setProperty("APSVLRTOTALAPROVEITADO", BigDecimalUtil.getRounded(saldo.getVlrTotalAproveitado(), 2));
        regAprovVO.setProperty("APSVLRTOTALAPROVEITAR", BigDecimalUtil.getRounded(saldo.getVlrTotalAproveitar(), 2));
        regAprovVO.setProperty("APSVLRTOTALCANCELADO", BigDecimalUtil.getRounded(saldo.getVlrTotalCancelado(), 2));
        regAprovVO.setProperty("APSVLRTOTALPENDENTE", BigDecimalUtil.getRounded(saldo.getVlrTotalPendente(), 2));
        regAprovVO.setProperty("APSVLRTOTALRESTANTE", BigDecimalUtil.getRounded(saldo.getVlrTotalRestante(), 2));

        PersistentLocalEntity regAprovPLE = dwf.createEntity("TimRegistroAprovSaldo", (EntityVO) regAprovVO);
        // The header code is the first value of the generated primary key; the child rows below
        // use it as their foreign key.
        BigDecimal apsCodigo = (BigDecimal) ((EntityPrimaryKey) regAprovPLE.getPrimaryKey()).getValues()[0];

        // Registra os contratos cancelados
        for (Contrato cancelado : saldo.getCancelados()) {
            DynamicVO canceladoVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimContratoCancelado");
            canceladoVO.setProperty("APOAPROVSALDO", apsCodigo);
            canceladoVO.setProperty("APOCONTRATO", cancelado.getNuContrato());
            canceladoVO.setProperty("APOLOTE", cancelado.getLote());
            canceladoVO.setProperty("APOQUADRA", cancelado.getQuadra());
            canceladoVO.setProperty("APOVLRTOTAL", cancelado.getVlrTotal());
            canceladoVO.setProperty("APOAPROVEITAR", cancelado.getVlrAproveitar());

            dwf.createEntity("TimContratoCancelado", (EntityVO) canceladoVO);
        }

        // Registra os contratos em aberto
        for (Contrato aberto : saldo.getAbertos()) {
            DynamicVO abertoVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimContratoRenegociado");
            abertoVO.setProperty("APRAPROVSALDO", apsCodigo);
            abertoVO.setProperty("APRCONTRATO", aberto.getNuContrato());
            abertoVO.setProperty("APRLOTE", aberto.getLote());
            abertoVO.setProperty("APRQUADRA", aberto.getQuadra());
            abertoVO.setProperty("APRVLRTOTAL", BigDecimalUtil.getRounded(aberto.getVlrTotal(), 2));
            abertoVO.setProperty("APRPENDENTE", BigDecimalUtil.getRounded(aberto.getVlrPendente(), 2));
            abertoVO.setProperty("APRAPROVEITADO", BigDecimalUtil.getRounded(aberto.getVlrAproveitar(), 2));
            // The remaining amount of an open contract is its refinanced value.
            abertoVO.setProperty("APRRESTANTE", BigDecimalUtil.getRounded(aberto.getVlrRefinanc(), 2));
            abertoVO.setProperty("APRVLRPARCANT", BigDecimalUtil.getRounded(aberto.getVlrParc(), 2));

            dwf.createEntity("TimContratoRenegociado", (EntityVO) abertoVO);
        }

        return apsCodigo;
    }

    /**
     * Rejects the approval when the totals the caller confirmed differ from the fresh calculation
     * rounded to 2 places. Checks run in order: amount to apply, pending, remaining. The first
     * mismatch throws TIM_E00388 with both values.
     */
    private void validarAlteracoes(DadosEfetivar dadosEfet, Saldo saldo) throws Exception {
        BigDecimal totalAproveitar = BigDecimalUtil.getRounded(saldo.getVlrTotalAproveitar(), 2);
        BigDecimal totalPendente = BigDecimalUtil.getRounded(saldo.getVlrTotalPendente(), 2);
        BigDecimal totalRestante = BigDecimalUtil.getRounded(saldo.getVlrTotalRestante(), 2);

        StringBuilder msg = new StringBuilder();
        msg.append("Alterações no sistema causaram uma diferença no calculo do ");

        // `compareTo` ignores scale, so a confirmed 10.5 matches a calculated 10.50.
        if (dadosEfet.getVlrTotalAproveitar().compareTo(totalAproveitar) != 0) {
            msg.append("valor total disponível para aproveitar. ");
            msg.append("Aterior(");
            msg.append(dadosEfet.getVlrTotalAproveitar());
            msg.append("), ");
            msg.append("Atual(");
            msg.append(saldo.getVlrTotalAproveitar());
            msg.append(").");
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00388",
                    new MGEModelException(msg.toString()));
        }
        if (dadosEfet.getVlrTotalPendente().compareTo(totalPendente) != 0) {
            msg.append("valor total pendente dos contratos abertos. ");
            msg.append("Aterior(");
            msg.append(dadosEfet.getVlrTotalPendente());
            msg.append("), ");
            msg.append("Atual(");
            msg.append(saldo.getVlrTotalPendente());
            msg.append(").");
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00388",
                    new MGEModelException(msg.toString()));
        }
        if (dadosEfet.getVlrTotalRestante().compareTo(totalRestante) != 0) {
            msg.append("valor total restante dos contratos abertos. ");
            msg.append("Aterior(");
            msg.append(dadosEfet.getVlrTotalRestante());
            msg.append("), ");
            msg.append("Atual(");
            msg.append(saldo.getVlrTotalRestante());
            msg.append(").");
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00388",
                    new MGEModelException(msg.toString()));
        }
    }

    /**
     * A smaller new installment is rejected only when parameter timparrngvlm is false, the
     * contract applies a positive amount, and that amount differs from its pending value. Example:
     * current 500 and new 400, applying 1000 of 3000 pending, fails; applying all 3000 passes.
     */
    private void validarValorParcela(List<Contrato> abertos) throws Exception {
        MGEParameters params = new MGEParameters("mge.timlte");
        boolean permiteVlrMenor = params.requiredAsBoolean("br.com.meldaria.timloteamento.parametro.timparrngvlm");

        for (Contrato contrato : abertos) {
            if (!permiteVlrMenor && contrato.getVlrParcReneg().compareTo(contrato.getVlrParc()) < 0) {
                if (BigDecimal.ZERO.compareTo(contrato.getVlrAproveitar()) < 0 && contrato.getVlrPendente().compareTo(contrato.getVlrAproveitar()) != 0) {
                    StringBuilder msg = new StringBuilder("O contrato nº(");
                    msg.append(contrato.getNuContrato());
                    msg.append(") esta com o valor da parcela renegociada menor que o valor da parcela atual.");

                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00389",
                            new MGEModelException(msg.toString()));
                }
            }
        }
    }

    /**
     * A negative amount to refund throws TIM_E01518; zero passes.
     */
    private void validarVlrRestituir(Saldo saldo) throws Exception {
        if (BigDecimal.ZERO.compareTo(saldo.getVlrRestituir()) > 0) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01518",
                    new MGEModelException("O valor a restituir não pode ser menor que zero."));
        }
    }

    /**
     * Both the amount available to apply and the amount applied must be strictly positive,
     * otherwise TIM_E01519 or TIM_E01520 is thrown.
     */
    private void validarTotaisAproveitar(Saldo saldo) throws Exception {
        if (BigDecimal.ZERO.compareTo(saldo.getVlrTotalAproveitar()) >= 0) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01519",
                    new MGEModelException("O valor a aproveitar não pode ser menor ou igual a zero."));
        }
        if (BigDecimal.ZERO.compareTo(saldo.getVlrTotalAproveitado()) >= 0) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01520",
                    new MGEModelException("O valor aproveitado não pode ser menor ou igual a zero."));
        }
    }

    /**
     * Delegates to the survey helper; no state of this class changes.
     */
    public Saldo levantarSaldo() throws Exception {
        return this.levantSaldo.levantarSaldo();
    }

    /**
     * Recalculates the balance from the open contracts as the caller edited them.
     */
    public Saldo recalcular(List<Contrato> contratosAbertos) throws Exception {
        return this.levantSaldo.realizarRecalculo(contratosAbertos);
    }

    /**
     * All validations run before anything is written. The approval header code is returned only
     * when at least one open contract remains.
     */
    public BigDecimal efetivar(DadosEfetivar dadosEfetivar) throws Exception {
        Saldo saldo = recalcular(dadosEfetivar.getAbertos());
        validarAlteracoes(dadosEfetivar, saldo);
        validarTotaisAproveitar(saldo);
        validarVlrRestituir(saldo);
        validarValorParcela(saldo.getAbertos());

        // Without open contracts there is nothing to renegotiate, so TIM_E01521 is thrown after
        // validation and before any data is written.
        if (saldo.getAbertos().size() > 0) {
            List finAprovVOList = buscarFinRescisao(saldo.getCancelados());
            List renegVOList = gerarRenengociacoes(saldo.getAbertos());

            // Runs after the renegotiation records are persisted but before the financial
            // renegotiation, so an excess amount stops the process before any title is changed.
            validaTotaisAprov(finAprovVOList, renegVOList);
            BigDecimal nuReneg = negociarSkw(finAprovVOList, renegVOList);

            BigDecimal nuReg = registrarMovAprov(saldo, nuReneg);
            return nuReg;
        } else {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01521",
                    new MGEModelException("Não foram encontrados contratos abertos."));
        }
    }
}
