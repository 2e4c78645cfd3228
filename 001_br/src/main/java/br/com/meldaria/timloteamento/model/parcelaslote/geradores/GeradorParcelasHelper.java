/*
 * Generates every installment of a lot sale contract in one transaction, then confirms the
 * resulting notes once that transaction has closed. gerar opens a JapeSession and runs doWithTx.
 * doWithTx loads the contract and validates it. It then creates, in order, commission or
 * differentiated installments, an optional accounting note, and the down-payment, entry, bank,
 * intermediate and financing installments. After that it creates sale fees and commissions and
 * flags the contract as generated. Fields carry state between these steps: the number of the next
 * installment, whether installments must be released, and the notes still waiting for
 * confirmation. gerarTaxasBotaoAcao reuses the fee logic on its own, and verificaZeraParcelas uses
 * none of the shared state.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.geradores;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.PropertyAcessorMap;
import br.com.meldaria.timimob.model.utils.SorterUtil;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nota.AlteraParcelasHelper;
import br.com.meldaria.timimob.model.utils.nota.FormaPagamentoHelper;
import br.com.meldaria.timimob.model.utils.nota.GeraNotaStrategy;
import br.com.meldaria.timimob.model.utils.nota.NotaFiscalContabilLoteamento;
import br.com.meldaria.timimob.model.utils.nota.NotaFiscalHelper;
import br.com.meldaria.timloteamento.model.bo.ContratoLoteBO;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.ResponsavelBoletoInfo;
import br.com.meldaria.timloteamento.model.parcelaslote.detalhamento.DefinidorFinanc;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Fields are filled by initialize inside the transaction and read by the later steps and by the
 * post-transaction confirmations; geraRecaResp and geraNotaContabil are not reset there, only
 * assigned when their notes are created.
 */
public class GeradorParcelasHelper implements JapeSession.TXBlock {
    /**
     * Facade created in initialize or gerarTaxasBotaoAcao; every lookup and createEntity in this
     * class goes through it except in verificaZeraParcelas, which builds its own.
     */
    private EntityFacadeW dwf;
    private WrapperVO contratoVO;
    private ContratoLoteBO contratoBO;
    private DadosGeracao params;
    /**
     * Assigned only on the RECA note path of gerarNotaComissaoOuParcsDif; while it stays null,
     * confirmarNotaComissao returns at once.
     */
    private GeraRecaResp geraRecaResp;
    /**
     * Assigned only when gerarNotaContabil finds both of its parameters; null means there is no
     * accounting note to confirm.
     */
    private GeraNotaContabil geraNotaContabil;
    /**
     * Number given to the first financing installment; initialize sets 1, and the differentiated
     * path moves it past the last differentiated number, e.g. differentiated installments 1, 2, 3
     * make financing start at 4.
     */
    private BigDecimal nuProxTimParcela;
    /**
     * Set by gerarNotaComissaoOuParcsDif when the relevant commission amount is 0.01 or less;
     * liberarParcelasFianc acts on it at the end of the transaction.
     */
    private boolean liberarParcsFianc;
    /**
     * Value from VendaLoteHelper.validarBloqueioParcelas, written to TIMBLOQUEADA of down-payment,
     * entry, intermediate and financing installments, while differentiated, bank and ITU
     * installments are always "N".
     */
    private String blocParcelas;

    /**
     * Null-tolerant wrapper around TimeUtils.clearTime, so optional contract dates can pass
     * through and still be tested for null afterwards, as gerarParcArras and gerarParcFinancEnt
     * do.
     */
    private Timestamp clearTime(Timestamp data) {
        if (data == null) {
            return null;
        } else {
            return TimeUtils.clearTime(data);
        }
    }

    /**
     * Must run inside the transaction before any generation step, since every gerar method reads
     * contratoVO, dwf and blocParcelas set here; it also resets nuProxTimParcela to 1 and
     * liberarParcsFianc to false.
     */
    private void initialize() throws Exception {
        this.dwf = EntityFacadeW.newDWF();
        // params.codContrato is used as the primary key of TimContratoVendaLote.
        this.contratoVO = this.dwf.findByPK("TimContratoVendaLote", this.params.codContrato);
        this.nuProxTimParcela = BigDecimal.ONE;
        this.liberarParcsFianc = false;
        this.contratoBO = new ContratoLoteBO(this.contratoVO);

        this.blocParcelas = VendaLoteHelper.validarBloqueioParcelas();
    }

    /**
     * Stores params, runs doWithTx as the transaction block of a fresh session and closes the
     * session in finally even when generation throws; the confirmations below run only if the
     * transaction returned normally.
     */
    public void gerar(final DadosGeracao params) throws Exception {
        this.params = params;

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(this);
        } finally {
            JapeSession.close(hnd);
        }

        // confirma nota depois de finalizar a transacao principal
        this.confirmarNotaComissao();

        // Reached only if confirmarNotaComissao returned normally, since a failure there throws
        // and skips the accounting confirmation.
        this.confirmarNotaContabil();
    }

    /**
     * Order matters: gerarNotaComissaoOuParcsDif runs before gerarParcFinanc because it sets
     * nuProxTimParcela, and gerarTaxasComissoesVenda runs after the entry and differentiated
     * installments because gerarComissao searches the Financeiro rows with origin EN or PD. An
     * exception in any step happens before the contract flags are written.
     */
    @Override
    public void doWithTx() throws Exception {
        this.initialize();

        // LTVGEROUPARCS is set to "S" at the end of this method, so a second gerar for the same
        // contract stops here with TIM_E00285.
        if (this.contratoVO.asBoolean("LTVGEROUPARCS")) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E00285",
                    new MGEModelException("As parcelas j\u00c3\u00a1 foram geradas!."));
        }

        this.validarCheckList();

        this.gerarNotaComissaoOuParcsDif();

        this.gerarNotaContabil();

        this.gerarParcArras();
        this.gerarParcFinancEnt();
        this.gerarParcFinancBanco();
        this.gerarParcFinancIntermed();
        this.gerarParcFinanc();

        this.gerarTaxasComissoesVenda();

        // Runs after every generator, so VendaLoteHelper.liberarParcelas sees the installments
        // created above.
        this.liberarParcelasFianc();

        // atualiza estagio
        this.contratoVO.setProperty("LTVGEROUPARCS", "S");
        this.contratoVO.setProperty("LTVESTAGIO", "CO");

        // marcar como juros iniciais
        this.contratoVO.setProperty("LTVOLDJUROS", this.contratoVO.asBigDecimal("LTVMAISJUROS"));

        // One persist writes the generated flag, the stage and the saved interest rate together.
        this.contratoVO.persist();
    }

    /**
     * Enforced only when parameter timexgchkcttltv is on. Every check-list linked through
     * CHKCONTRATOLTV = LTVCODIGO must be concluded; the first one whose CHKCONCLUIDO is not "S"
     * stops generation and its CHKNUCHECK appears in the message.
     */
    private void validarCheckList() throws Exception {
        if (MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timexgchkcttltv")) {
            FinderWrapper finder = new FinderWrapper("TimCheckList", " CHKCONTRATOLTV = ? ", this.contratoVO.asBigDecimal("LTVCODIGO"));
            Collection<DynamicVO> checkListColl = (Collection<DynamicVO>) (Collection) this.dwf.findByFinder(finder);
            // Having no check-list at all is an error, not a pass.
            if (checkListColl.isEmpty()) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E00286", new MGEModelException("\u00c3\u0089 necess\u00c3\u00a1rio vincular um check-list ao contrato antes de gerar as parcelas"));
            }

            for (DynamicVO checkListVO : checkListColl) {
                if (!"S".equals(checkListVO.asString("CHKCONCLUIDO"))) {
                    throw SKError.registry(TSLevel.ERROR, "TIM_E00287", new MGEModelException(
                            "\u00c3\u0089 necess\u00c3\u00a1rio concluir o check-list de n\u00c3\u00bamero ("
                                    + checkListVO.asBigDecimal("CHKNUCHECK")
                                    + ") para gerar as parcelas."));
                }
            }
        }
    }

    /**
     * Handles the installments that come before financing, with params.mapaParcelas mapping due
     * date to amount. When the loteamento has LOTGERARECA = "S", only LTVRECAADM counts and a RECA
     * note is built from the map. Otherwise the three commission fields together are split into
     * differentiated Financeiro rows. If the relevant amount is 0.01 or less, nothing is generated
     * and the contract is flagged for release instead.
     */
    private void gerarNotaComissaoOuParcsDif() throws Exception {
        BigDecimal vlrAdm = this.contratoVO.asBigDecimalOrZero("LTVRECAADM");
        BigDecimal vlrCor = this.contratoVO.asBigDecimalOrZero("LTVRECAFRANQUIA");
        BigDecimal vlrFranq = this.contratoVO.asBigDecimalOrZero("LTVRECACORRETOR");
        DynamicVO loteVO = this.contratoVO.asDymamicVO("TimLote");
        DynamicVO loteamentoVO = loteVO.asDymamicVO("TimLoteamento");

        if ("S".equals(loteamentoVO.asString("LOTGERARECA"))) {
            // 0.01 >= vlrAdm treats a value of 0.01 or less as empty, e.g. 0.00 and 0.01 both skip
            // while 0.02 proceeds.
            if (BigDecimal.valueOf(0.01).compareTo(vlrAdm) >= 0) {
                this.liberarParcsFianc = true;
                return;
            }
        } else if (vlrAdm.add(vlrCor).add(vlrFranq).compareTo(BigDecimal.valueOf(0.01)) <= 0) {
            this.liberarParcsFianc = true;
            return;
        }

        // From here on the map has at least one entry, which the last-key lookup and the loops
        // below rely on.
        if (this.params.mapaParcelas.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E00288",
                    new MGEModelException("\u00c3\u0089 obrigat\u00c3\u00b3rio informar no m\u00c3\u00adnimo uma parcela."));
        }

        // validar intervalo de dias entre comissao e primeira parcela de financiamento
        int paramDifDias = MGEParameters.requiredAsBigDecimal("mge.timlte", "br.com.meldaria.timloteamento.parametro.timvctdif").intValue();
        // The last key in the map's iteration order is taken as the latest commission due date;
        // time is cleared so the day difference ignores hours.
        Timestamp ultimoVenc = this.clearTime((Timestamp) this.params.mapaParcelas.keySet().toArray()[this.params.mapaParcelas.size() - 1]);
        Timestamp dtPriVencFin = this.clearTime(this.contratoVO.asTimestamp("LTVPRIMEIRAPARCELA"));

        // The gap reported by getDifferenceInDays between the first financing date and this last
        // date must reach parameter TIMVCTDIF, e.g. with the parameter at 30 a reported 29 is
        // rejected and 30 passes.
        if (TimTimeUtils.getDifferenceInDays(dtPriVencFin, ultimoVenc) < paramDifDias) {
            StringBuilder msg = new StringBuilder("A quantidade de dias entre a data de vencimento da \u00c3\u00baltima parcela ");
            msg.append("de Comiss\u00c3\u00a3o/Diferenciada e a primeira parcela do financiamento n\u00c3\u00a3o \u00c3\u00a9 maior ou igual a ");
            msg.append(paramDifDias);
            msg.append(" dias, informado pelo parametro \"TIMVCTDIF\" ");
            throw SKError.registry(TSLevel.ERROR, "TIM_E00289", new MGEModelException(msg.toString()));
        }

        // Second branch on the same LOTGERARECA flag tested at the top, now choosing between the
        // RECA note and differentiated installments.
        if ("S".equals(loteamentoVO.asString("LOTGERARECA"))) {
            // validar total comissoes parcelas X total comissao contrato
            BigDecimal totalComissao = BigDecimal.ZERO;
            for (BigDecimal valor : this.params.mapaParcelas.values()) {
                totalComissao = totalComissao.add(valor);
            }

            // One-cent tolerance: the map total must be within 0.01 of LTVRECAADM, e.g. 1500.00
            // against 1499.99 passes and against 1499.98 fails.
            if (vlrAdm.subtract(totalComissao).abs().compareTo(BigDecimal.valueOf(0.01)) > 0) {
                EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");
                throw SKError.registry(TSLevel.ERROR, "TIM_E00293", new MGEModelException("A soma das parcelas de comiss\u00c3\u00a3o deve ser igual ao valor informado no campo \""
                        + meta.getFieldLabel("LTVRECAADM")
                        + "\"."));
            }

            ResponsavelBoletoInfo respBolHelper = new ResponsavelBoletoInfo(this.contratoVO);
            // The note partner params.parcNota must be the boleto-responsible partner resolved by
            // ResponsavelBoletoInfo; compareTo makes 10 and 10.0 equal.
            if (respBolHelper.getParceiroBoleto().compareTo(this.params.parcNota) != 0) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E00294", new MGEModelException("Parceiro da nota deve estar cadastrado como comprador, e seu cadastro marcado como responsavel pelo boleto!"));
            }

            // gerar nota de RECA
            NotaFiscalHelper notaHelper = new NotaFiscalHelper();
            // NotaRecaStrategy receives contract, lot, loteamento and params; the returned note
            // number is kept in geraRecaResp for the steps below and for confirmation after the
            // transaction.
            GeraNotaStrategy notaRecaStrategy = new NotaRecaStrategy(this.contratoVO, loteVO, loteamentoVO, this.params);
            this.geraRecaResp = new GeraRecaResp();
            this.geraRecaResp.nuNota = notaHelper.gerarNotaPorModelo(notaRecaStrategy);

            // informar forma pagamento, detalhamento
            AlteraParcelasHelper alteraHelper = new AlteraParcelasHelper(this.geraRecaResp.nuNota);
            // Rewrites the note's installments to the dates and amounts of mapaParcelas, tagged
            // with the contract code and "PC".
            alteraHelper.alteraParcelasLote(this.params.mapaParcelas, this.contratoVO.asBigDecimal("LTVCODIGO"), "PC");

            // Reloads the note's Financeiro rows with RECDESP 0, 1 or -1 so commission detail
            // lines can be defined and saved on each one.
            Collection<DynamicVO> parcelaNotaColl = (Collection<DynamicVO>) (Collection) this.dwf.findByFinder(new FinderWrapper("Financeiro", " this.NUNOTA = ? AND this.RECDESP IN (0,1,-1) ", this.geraRecaResp.nuNota));
            for (DynamicVO parcelaVO : parcelaNotaColl) {
                VendaLoteHelper.definirComissaoDetalhamentos(parcelaVO);
                VendaLoteHelper.persistirDetalhamentos(parcelaVO, parcelaVO.asCollection("TimDetalhamentoLoteamento"));
            }

            FormaPagamentoHelper formaHelper = new FormaPagamentoHelper();
            // Payment form is stored on the note from the same map.
            formaHelper.salvaFormaPagamento(this.params.mapaParcelas, this.geraRecaResp.nuNota);

            // consultar se nota deve ser confirmada
            DynamicVO timModeloNota = this.dwf.findEntityByPrimaryKey("TimModeloNota", this.params.nuNotaModelo);
            // Only a model with CNFCONFIRMARNOTA = "S" makes confirmarNotaComissao confirm the
            // note later.
            this.geraRecaResp.confirmar = "S".equals(timModeloNota.asString("CNFCONFIRMARNOTA"));
        } else {
            // validar total parcelas diferenciadas X total diferenciadas contrato
            BigDecimal totalDifer = BigDecimal.ZERO;
            for (BigDecimal valor : this.params.mapaParcelas.values()) {
                totalDifer = totalDifer.add(valor);
            }

            // Same one-cent tolerance, here against the sum of LTVRECAADM, LTVRECAFRANQUIA and
            // LTVRECACORRETOR.
            if (vlrAdm.add(vlrFranq).add(vlrCor).subtract(totalDifer).abs().compareTo(BigDecimal.valueOf(0.01)) > 0) {
                EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");
                throw SKError.registry(TSLevel.ERROR, "TIM_E00290",
                        new MGEModelException("A soma das parcelas diferenciadas deve ser igual a soma dos campos \""
                                + meta.getFieldLabelList("LTVRECAADM,LTVRECAFRANQUIA,LTVRECACORRETOR", "\", \"")
                                + "\"."));
            }

            // LTVQTPPARDIF must be positive and equal to the number of map entries, e.g. 3 on the
            // contract with 4 dates entered fails with TIM_E00292.
            BigDecimal qtdParcelas = this.contratoVO.asBigDecimalOrZero("LTVQTPPARDIF");
            if (qtdParcelas.compareTo(BigDecimal.ZERO) <= 0) {
                EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");
                throw SKError.registry(TSLevel.ERROR, "TIM_E00291",
                        new MGEModelException("Para gerar Comiss\u00c3\u00b5es diferenciadas \u00c3\u00a9 necess\u00c3\u00a1rio informar o campo \""
                                + meta.getFieldLabel("LTVQTPPARDIF")
                                + "\"."));
            }

            if (qtdParcelas.compareTo(BigDecimal.valueOf(this.params.mapaParcelas.size())) != 0) {
                EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");
                throw SKError.registry(TSLevel.ERROR, "TIM_E00292", new MGEModelException("A quantidade de parcela(s) informada n\u00c3\u00a3o \u00c3\u00a9 igual a informada no contrato campo \""
                        + meta.getFieldLabel("LTVQTPPARDIF")
                        + "\"."));
            }

            // gerar parcelas diferenciada
            DynamicVO finBaseVO = VendaLoteHelper.parcelaModeloDiferenciada(this.contratoVO);
            // Template shared by every clone below; differentiated installments are never blocked,
            // whatever blocParcelas says.
            finBaseVO.setProperty("TIMBLOQUEADA", "N");
            finBaseVO.setProperty("TIMORIGEM", "PD");
            finBaseVO.setProperty("TIMPARCELA", BigDecimal.ONE);
            // Negotiation and entry dates are the sale date with time cleared, as in the other
            // installment generators here.
            finBaseVO.setProperty("DTNEG", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));
            finBaseVO.setProperty("DTENTSAI", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));

            List<DynamicVO> parcelaColl = new ArrayList<>();
            int i = 0;
            DynamicVO parcelaVO = null;
            for (Map.Entry<Timestamp, BigDecimal> item : this.params.mapaParcelas.entrySet()) {
                parcelaVO = finBaseVO.buildClone();
                parcelaVO.setProperty("DTVENC", this.clearTime(item.getKey()));
                parcelaVO.setProperty("DTVENCINIC", this.clearTime(item.getKey()));
                // Each amount is rounded to cents; the total check above used the unrounded
                // values.
                parcelaVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(item.getValue(), 2));
                // Template number 1 plus i gives 1, 2, 3 in map order; the last number plus one
                // becomes nuProxTimParcela for the financing installments.
                parcelaVO.setProperty("TIMPARCELA", parcelaVO.asBigDecimalOrZero("TIMPARCELA").add(BigDecimal.valueOf(i)));

                // definir detalhamentos
                VendaLoteHelper.definirDiferenciadaDetalhamentos(parcelaVO);
                parcelaColl.add(parcelaVO);

                i++;
            }

            // validar e persistir parcelas
            VendaLoteHelper.validarParcelas(parcelaColl);
            // Persists the list only after validarParcelas has been called on the whole list.
            VendaLoteHelper.persistirParcelas(parcelaColl);

            // guardar proxima parcela e salvar total diferenciada
            this.nuProxTimParcela = parcelaVO.asBigDecimalOrZero("TIMPARCELA").add(BigDecimal.ONE);
            // Saved total is later subtracted from the lot price by gerarTaxas to form the base of
            // fees over the financed value ("VF").
            this.contratoVO.setProperty("LTVTOTALDIFER", BigDecimalUtil.getRounded(totalDifer, 2));
            this.contratoVO.persist();
        }
    }

    /**
     * Skips when LTVADIANTAMENTO is 0.01 or less; otherwise splits it into LTVPARCARRAS monthly
     * installments starting on LTVPRIPARARRAS, numbered from 600, the last one absorbing the
     * rounding remainder.
     */
    private void gerarParcArras() throws Exception {
        if (BigDecimal.valueOf(0.01).compareTo(this.contratoVO.asBigDecimalOrZero("LTVADIANTAMENTO")) >= 0) {
            return;
        }

        Timestamp dtArras = this.clearTime(this.contratoVO.asTimestamp("LTVPRIPARARRAS"));
        BigDecimal qtdParcelas = this.contratoVO.asBigDecimalOrZero("LTVPARCARRAS");
        BigDecimal vlrArras = this.contratoVO.asBigDecimalOrZero("LTVADIANTAMENTO");

        // Once an amount exists, the date and a positive count are mandatory; the error names all
        // three fields.
        if (dtArras == null || qtdParcelas.compareTo(BigDecimal.ZERO) <= 0) {
            EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");
            throw SKError.registry(TSLevel.ERROR, "TIM_E00295", new MGEModelException("Para gerar parcelas do tipo ARRAS \u00c3\u00a9 necess\u00c3\u00a1rio informar (\""
                    + meta.getFieldLabelList("LTVPRIPARARRAS,LTVPARCARRAS,LTVADIANTAMENTO", "\", \"")
                    + "\")"));
        }

        // Even share, divided at scale 64 and then rounded to cents, e.g. 1000.00 over 3 gives
        // 333.33.
        BigDecimal vlrDesdob = BigDecimalUtil.getRounded(BigDecimalUtil.divide(vlrArras, qtdParcelas, 64), 2);

        // gerar parcelas arras
        DynamicVO finBaseVO = VendaLoteHelper.parcelaModeloArras(this.contratoVO);
        // Down-payment installments take the blocked flag computed in initialize.
        finBaseVO.setProperty("TIMBLOQUEADA", this.blocParcelas);
        finBaseVO.setProperty("TIMORIGEM", "AR");
        // First down-payment number; the clones get 600, 601, 602 and so on.
        finBaseVO.setProperty("TIMPARCELA", BigDecimal.valueOf(600));
        finBaseVO.setProperty("DTNEG", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));
        finBaseVO.setProperty("DTENTSAI", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));
        finBaseVO.setProperty("DTVENC", dtArras);
        finBaseVO.setProperty("DTVENCINIC", dtArras);
        finBaseVO.setProperty("VLRDESDOB", vlrDesdob);

        List<DynamicVO> parcelaColl = new ArrayList<>();
        DynamicVO parcelaVO = null;
        for (int i = 0; i < qtdParcelas.intValue(); i++) {
            parcelaVO = finBaseVO.buildClone();
            // Each clone starts from the template's date, so months are added to the first date
            // rather than chained: i = 0, 1, 2 gives the first date, then one and two months
            // later.
            parcelaVO.setProperty("DTVENC", this.clearTime(TimTimeUtils.addMonths(parcelaVO.asTimestamp("DTVENC"), i)));
            parcelaVO.setProperty("DTVENCINIC", parcelaVO.asTimestamp("DTVENC"));
            parcelaVO.setProperty("TIMPARCELA", parcelaVO.asBigDecimalOrZero("TIMPARCELA").add(BigDecimal.valueOf(i)));

            // Last installment gets share + (total - round(share × count)), e.g. 333.33 + (1000.00
            // - 999.99) = 333.34, so the installments add up exactly to LTVADIANTAMENTO.
            if (i + 1 == qtdParcelas.intValue()) {
                parcelaVO.setProperty("VLRDESDOB",
                        BigDecimalUtil.getRounded(vlrDesdob.add(vlrArras.subtract(BigDecimalUtil.getRounded(vlrDesdob.multiply(qtdParcelas), 2))), 2));
            }

            // definir detalhamentos
            VendaLoteHelper.definirArrasDetalhamentos(parcelaVO);
            parcelaColl.add(parcelaVO);
        }

        // validar e persistir parcelas
        VendaLoteHelper.validarParcelas(parcelaColl);
        VendaLoteHelper.persistirParcelas(parcelaColl);
    }

    /**
     * Entry installments come from the caller in params.parcelasEntrada, as maps with DTVENC and
     * VLRDESDOB; the contract fixes their count, total and first date, and this method checks them
     * and copies them into Financeiro rows.
     */
    private void gerarParcFinancEnt() throws Exception {
        if (BigDecimal.valueOf(0.01).compareTo(this.contratoVO.asBigDecimalOrZero("LTVENTRADA")) >= 0) {
            return;
        }

        BigDecimal vlrEntrada = this.contratoVO.asBigDecimalOrZero("LTVENTRADA");
        BigDecimal qtdParcelas = this.contratoVO.asBigDecimalOrZero("LTVQTPPARENTRADA");
        Timestamp dtEntrada = this.clearTime(this.contratoVO.asTimestamp("LTVVENCPARENTRADA"));

        // A due date is required as soon as LTVENTRADA exceeds 0.01.
        if (dtEntrada == null) {
            EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");
            throw SKError.registry(TSLevel.ERROR, "TIM_E00296", new MGEModelException("O campo \""
                    + meta.getFieldLabel("LTVVENCPARENTRADA")
                    + "\" deve ser informado."));
        }

        if (qtdParcelas.compareTo(BigDecimal.ZERO) <= 0) {
            EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");
            throw SKError.registry(TSLevel.ERROR, "TIM_E00297", new MGEModelException("O campo \""
                    + meta.getFieldLabel("LTVQTPPARENTRADA")
                    + "\" deve ser informado com um valor maior que zero."));
        }

        // The caller must pass exactly LTVQTPPARENTRADA entries.
        if (qtdParcelas.intValue() != this.params.parcelasEntrada.size()) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E00298",
                    new MGEModelException("Quantidade de parcelas de entrada/sinal informada \u00c3\u00a9 diferente da especificada no contrato."));
        }

        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> item : this.params.parcelasEntrada) {
            total = total.add((BigDecimal) item.get("VLRDESDOB"));
        }

        // Exact comparison with no one-cent tolerance; compareTo ignores scale, so 500.0 equals
        // 500.00, but 499.99 against 500.00 fails.
        if (total.compareTo(vlrEntrada) != 0) {
            String msg = "A soma das parcelas de entrada informadas (%s), n\u00c3\u00a3o \u00c3\u00a9 igual ao total de entrada/sinal especificado no contrato.";
            msg = String.format(msg, total.toString());
            throw SKError.registry(TSLevel.ERROR, "TIM_E00299", new MGEModelException(msg));
        }

        // Sorts the caller's list by due date; index 0 is then read as the earliest date, and the
        // loop below reads entries by index.
        SorterUtil.sort(this.params.parcelasEntrada, new PropertyAcessorMap(), "DTVENC");
        Timestamp minDtVenc = (Timestamp) this.params.parcelasEntrada.get(0).get("DTVENC");

        // The earliest entry date must equal LTVVENCPARENTRADA exactly.
        if (minDtVenc.compareTo(dtEntrada) != 0) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E00300",
                    new MGEModelException("Data de vencimento da primeira parcela de entrada/sinal n\u00c3\u00a3o \u00c3\u00a9 igual a data especificada no contrato."));
        }

        // Default value on the template only, since each clone overwrites it with the caller's own
        // amount.
        BigDecimal vlrDesdob = BigDecimalUtil.getRounded(BigDecimalUtil.divide(vlrEntrada, qtdParcelas, 64), 2);

        // gerar parcelas entrada
        DynamicVO finBaseVO = VendaLoteHelper.parcelaModeloEntrada(this.contratoVO);
        finBaseVO.setProperty("TIMBLOQUEADA", this.blocParcelas);
        finBaseVO.setProperty("TIMORIGEM", "EN");
        // A single entry installment is numbered 0; several are numbered 701, 702 and so on.
        finBaseVO.setProperty("TIMPARCELA",
                qtdParcelas.compareTo(BigDecimal.ONE) > 0 ? BigDecimal.valueOf(701) : BigDecimal.ZERO);
        finBaseVO.setProperty("DTNEG", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));
        finBaseVO.setProperty("DTENTSAI", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));
        finBaseVO.setProperty("DTVENC", dtEntrada);
        finBaseVO.setProperty("DTVENCINIC", dtEntrada);
        finBaseVO.setProperty("VLRDESDOB", vlrDesdob);

        List<DynamicVO> parcelaColl = new ArrayList<>();
        DynamicVO parcelaVO = null;
        for (int i = 0; i < qtdParcelas.intValue(); i++) {
            parcelaVO = finBaseVO.buildClone();

            Map<String, Object> item = this.params.parcelasEntrada.get(i);
            parcelaVO.setProperty("DTVENC", this.clearTime((Timestamp) item.get("DTVENC")));
            parcelaVO.setProperty("DTVENCINIC", parcelaVO.asTimestamp("DTVENC"));
            // Amount is copied as the caller gave it, without rounding.
            parcelaVO.setProperty("VLRDESDOB", item.get("VLRDESDOB"));
            parcelaVO.setProperty("TIMPARCELA", parcelaVO.asBigDecimalOrZero("TIMPARCELA").add(BigDecimal.valueOf(i)));

            // definir detalhamentos
            VendaLoteHelper.definirEntradaDetalhamentos(parcelaVO);
            parcelaColl.add(parcelaVO);
        }

        // validar e persistir parcelas
        VendaLoteHelper.validarParcelas(parcelaColl);
        VendaLoteHelper.persistirParcelas(parcelaColl);
    }

    /**
     * Creates at most one installment for the amount financed by the bank, due on
     * LTVDTFINANCBANCO, with one detail line carrying the whole amount.
     */
    private void gerarParcFinancBanco() throws Exception {
        if (BigDecimal.valueOf(0.01).compareTo(this.contratoVO.asBigDecimalOrZero("LTVVLRFINANCBANCO")) >= 0) {
            return;
        }

        BigDecimal vlrParcela = this.contratoVO.asBigDecimal("LTVVLRFINANCBANCO");
        // Unlike the other contract dates, this one is not passed through clearTime.
        Timestamp dtParcela = this.contratoVO.asTimestamp("LTVDTFINANCBANCO");

        // A bank amount above 0.01 without its date stops generation with TIM_E00301.
        if (dtParcela == null) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E00301", new MGEModelException("Se o campo "
                    + MetaUtil.label("TimContratoVendaLote", "LTVVLRFINANCBANCO")
                    + "\" for informado, o campo \""
                    + MetaUtil.label("TimContratoVendaLote", "LTVDTFINANCBANCO")
                    + " \u00c3\u00a9 obrigat\u00c3\u00b3rio."));
        }

        List<DynamicVO> parcelaColl = new ArrayList<>();
        DynamicVO finBaseVO = VendaLoteHelper.parcelaModeloFinancBanco(this.contratoVO);
        finBaseVO.setProperty("TIMBLOQUEADA", "N");
        finBaseVO.setProperty("TIMORIGEM", "FB");
        finBaseVO.setProperty("TIMPARCELA", BigDecimal.ZERO);
        finBaseVO.setProperty("DTNEG", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));
        finBaseVO.setProperty("DTENTSAI", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));
        finBaseVO.setProperty("DTVENC", dtParcela);
        finBaseVO.setProperty("DTVENCINIC", dtParcela);
        finBaseVO.setProperty("VLRDESDOB", vlrParcela);

        // gerar detalhamento
        DynamicVO detaVO = this.dwf.newVO("TimDetalhamentoLoteamento");
        // The detail line is filled by DefinidorFinanc.financBanco and then given the full
        // installment value, so the detail total equals VLRDESDOB.
        DefinidorFinanc def = new DefinidorFinanc();
        def.financBanco(detaVO);
        detaVO.setProperty("LDTVALOR", vlrParcela);
        detaVO.setProperty("LDTCOMPLEMENTO", "Valor financiado pelo banco");

        finBaseVO.setProperty("TimDetalhamentoLoteamento", Arrays.asList(detaVO));
        // Only a clone is added; the template itself is not persisted.
        parcelaColl.add(finBaseVO.buildClone());

        // validar e persistir parcelas
        VendaLoteHelper.validarParcelas(parcelaColl);
        VendaLoteHelper.persistirParcelas(parcelaColl);
    }

    /**
     * Intermediate installments are computed by ContratoLoteBO.calcularParcelasIntermed; each row
     * supplies dates, number, amount and intermediate type, and under Price also VLRJURO and
     * VLRAMORT for the detail lines.
     */
    private void gerarParcFinancIntermed() throws Exception {
        if (BigDecimal.valueOf(0.01).compareTo(this.contratoVO.asBigDecimalOrZero("LTVVLRTOTALINTERMED")) >= 0) {
            return;
        }

        // LTVTABELAPRICE chooses Price detail lines (interest plus amortization) over gradient
        // detail lines.
        boolean ehPrice = this.contratoVO.asBoolean("LTVTABELAPRICE");

        // gerar parcelas intermediarias
        DynamicVO finBaseVO = VendaLoteHelper.parcelaModeloFinancIntermed(this.contratoVO);
        finBaseVO.setProperty("TIMBLOQUEADA", this.blocParcelas);
        finBaseVO.setProperty("TIMORIGEM", "PI");
        finBaseVO.setProperty("TIMPARCELA", BigDecimal.ONE);
        finBaseVO.setProperty("DTNEG", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));
        finBaseVO.setProperty("DTENTSAI", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));

        List<DynamicVO> parcelaColl = new ArrayList<>();
        // Unlike the other generators, number and dates here come from each row, so the template's
        // TIMPARCELA of 1 is always overwritten.
        List<Map<String, Object>> intermedColl = this.contratoBO.calcularParcelasIntermed();

        DynamicVO parcelaVO = null;
        for (Map<String, Object> row : intermedColl) {
            parcelaVO = finBaseVO.buildClone();
            parcelaVO.setProperty("DTVENC", row.get("DTVENC"));
            parcelaVO.setProperty("DTVENCINIC", row.get("DTVENCINIC"));
            parcelaVO.setProperty("TIMPARCELA", row.get("TIMPARCELA"));
            parcelaVO.setProperty("VLRDESDOB", row.get("VLRDESDOB"));
            parcelaVO.setProperty("TIMTIPOINTERMED", row.get("TIMTIPOINTERMED"));

            // definir detalhamentos
            if (ehPrice) {
                VendaLoteHelper.definirFinancPriceDetalhamentos(parcelaVO, (BigDecimal) row.get("VLRJURO"), (BigDecimal) row.get("VLRAMORT"));
            } else {
                VendaLoteHelper.definirFinancGradienteDetalhamentos(parcelaVO);
            }

            parcelaColl.add(parcelaVO);
        }

        // validar e persistir parcelas
        VendaLoteHelper.validarParcelas(parcelaColl);
        VendaLoteHelper.persistirParcelas(parcelaColl);
    }

    /**
     * Creates LTVPARCELAS monthly installments of LTVVALORPARCELA starting on LTVPRIMEIRAPARCELA,
     * numbered from nuProxTimParcela. A balloon falling in the same month is added to that
     * installment, and with parameter timgerparitu on an ITU row is appended for each installment.
     */
    private void gerarParcFinanc() throws Exception {
        if (BigDecimal.valueOf(0.01).compareTo(this.contratoVO.asBigDecimalOrZero("LTVVLRFINANC")) >= 0) {
            return;
        }

        BigDecimal nroParcela = this.nuProxTimParcela;
        BigDecimal qtdParcelas = this.contratoVO.asBigDecimalOrZero("LTVPARCELAS");
        BigDecimal vlrParcela = this.contratoVO.asBigDecimalOrZero("LTVVALORPARCELA");
        Timestamp dtVenc = this.clearTime(this.contratoVO.asTimestamp("LTVPRIMEIRAPARCELA"));
        boolean ehPrice = this.contratoVO.asBoolean("LTVTABELAPRICE");
        // Monthly rate as a fraction, e.g. LTVMAISJUROS 1.5 becomes 0.015.
        BigDecimal txJuro = BigDecimalUtil.divide(this.contratoVO.asBigDecimalOrZero("LTVMAISJUROS"), BigDecimal.valueOf(100), 64);
        // Base value kept apart because vlrParcela is overwritten each month with any balloon
        // added.
        BigDecimal vlrParcOrig = vlrParcela;

        // gerar parcelas financiamento
        DynamicVO finBaseVO = VendaLoteHelper.parcelaModeloFinanciamento(this.contratoVO);
        finBaseVO.setProperty("TIMBLOQUEADA", this.blocParcelas);
        finBaseVO.setProperty("TIMORIGEM", "FI");
        finBaseVO.setProperty("TIMPARCELA", nroParcela);
        finBaseVO.setProperty("DTNEG", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));
        finBaseVO.setProperty("DTENTSAI", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));
        finBaseVO.setProperty("DTVENC", dtVenc);
        finBaseVO.setProperty("DTVENCINIC", dtVenc);
        finBaseVO.setProperty("VLRDESDOB", vlrParcela);

        List<DynamicVO> parcelaColl = new ArrayList<>();
        BigDecimal vlrParcBalao = null;
        BigDecimal juro = null;
        BigDecimal amort = null;
        DynamicVO parcelaVO = null;
        // Balloon schedule from ContratoLoteBO; only the month and year of each row's DTVENC and
        // its VLRDESDOB are used here.
        List<Map<String, Object>> baloesColl = this.contratoBO.calcularParcelasBaloes();
        // One Calendar serves both installment and balloon dates; the installment's month and year
        // are read before it is reset for each balloon.
        Calendar cal = Calendar.getInstance();
        int contParcDec = qtdParcelas.intValue();
        int mesParcela;
        int anoParcela;
        int mesOther;
        int anoOther;

        // With timpricedec on, the period passed to the Price amortization counts down; with it
        // off, it counts up.
        boolean jurosPriceDecrescente = MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timpricedec");

        for (int i = 0; i < qtdParcelas.intValue(); i++) {
            // contParcDec starts at the count, so for 3 installments it becomes 2, 1, 0 when
            // decreasing or 0, 1, 2 otherwise, and calcularAmortizacao receives contParcDec + 1.
            contParcDec = jurosPriceDecrescente ? contParcDec - 1 : i;
            parcelaVO = finBaseVO.buildClone();
            parcelaVO.setProperty("DTVENC", this.clearTime(TimTimeUtils.addMonths(parcelaVO.asTimestamp("DTVENC"), i)));
            parcelaVO.setProperty("DTVENCINIC", parcelaVO.asTimestamp("DTVENC"));
            parcelaVO.setProperty("TIMPARCELA", parcelaVO.asBigDecimalOrZero("TIMPARCELA").add(BigDecimal.valueOf(i)));

            // verificar se possui parcelas baloes separadas do financiamento
            cal.setTimeInMillis(parcelaVO.asTimestamp("DTVENC").getTime());
            mesParcela = cal.get(Calendar.MONTH);
            anoParcela = cal.get(Calendar.YEAR);

            for (Map<String, Object> balao : baloesColl) {
                cal.setTimeInMillis(((Timestamp) balao.get("DTVENC")).getTime());
                mesOther = cal.get(Calendar.MONTH);
                anoOther = cal.get(Calendar.YEAR);

                // Matching is by calendar month and year only; the first matching balloon is used
                // and later ones in the same month are ignored.
                if (mesParcela == mesOther && anoParcela == anoOther) {
                    vlrParcBalao = (BigDecimal) balao.get("VLRDESDOB");
                    break;
                }
            }

            if (vlrParcBalao != null) {
                vlrParcela = vlrParcOrig.add(vlrParcBalao);
                // Reset so that a balloon is not carried into the next month.
                vlrParcBalao = null;
            } else {
                vlrParcela = vlrParcOrig;
            }

            // setar valor do desdobramento
            parcelaVO.setProperty("VLRDESDOB", vlrParcela);

            // definir detalhamentos
            if (ehPrice) {
                // Amortization for this period comes from VendaLoteHelper and is rounded; interest
                // is the rounded remainder of the installment value.
                amort = BigDecimalUtil.getRounded(VendaLoteHelper
                        .calcularAmortizacao(vlrParcela, txJuro, BigDecimal.valueOf(contParcDec + 1)), 2);
                juro = BigDecimalUtil.getRounded(vlrParcela.subtract(amort), 2);
                VendaLoteHelper.definirFinancPriceDetalhamentos(parcelaVO, juro, amort);
            } else {
                VendaLoteHelper.definirFinancGradienteDetalhamentos(parcelaVO);
            }

            // adicionar na lista
            parcelaColl.add(parcelaVO);
        }

        // gerar parcela de conta de ITU
        boolean gerarParcelaITU = MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timgerparitu");

        // ITU rows are payables (RECDESP -1) with PROVISAO "S", number 0 and the same due dates as
        // the financing installments.
        if (gerarParcelaITU) {
            finBaseVO = VendaLoteHelper.parcelaModeloITU(this.contratoVO);
            finBaseVO.setProperty("TIMBLOQUEADA", "N");
            finBaseVO.setProperty("TIMORIGEM", "IT");
            finBaseVO.setProperty("TIMPARCELA", BigDecimal.ZERO);
            finBaseVO.setProperty("RECDESP", BigDecimal.ONE.negate());
            finBaseVO.setProperty("PROVISAO", "S");
            finBaseVO.setProperty("DTNEG", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));
            finBaseVO.setProperty("DTENTSAI", this.clearTime(this.contratoVO.asTimestamp("LTVDATADAVENDA")));
            finBaseVO.setProperty("DTVENC", dtVenc);
            finBaseVO.setProperty("DTVENCINIC", dtVenc);
            // Sets the detail lines to null so the ITU clones carry none.
            finBaseVO.setProperty("TimDetalhamentoLoteamento", null);

            for (int i = 0; i < qtdParcelas.intValue(); i++) {
                // valor do ITU: 1/50 da parcela de financiamento correspondente
                parcelaVO = finBaseVO.buildClone();
                parcelaVO.setProperty("DTVENC", this.clearTime(TimTimeUtils.addMonths(parcelaVO.asTimestamp("DTVENC"), i)));
                parcelaVO.setProperty("DTVENCINIC", parcelaVO.asTimestamp("DTVENC"));
                // parcelaColl.get(i) is still the i-th financing installment because ITU rows are
                // appended after the first qtdParcelas entries; e.g. 500.00 / 50 gives 10.00, and
                // a month with a 2000.00 balloon gives 2500.00 / 50 = 50.00.
                parcelaVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(BigDecimalUtil.divide(parcelaColl.get(i).asBigDecimalOrZero("VLRDESDOB"), BigDecimal.valueOf(50), 64), 2));

                parcelaColl.add(parcelaVO);
            }
        }

        // validar e persistir parcelas
        VendaLoteHelper.validarParcelas(parcelaColl);
        // Financing and ITU rows are persisted together as one list.
        VendaLoteHelper.persistirParcelas(parcelaColl);
    }

    /**
     * Acts only when gerarNotaComissaoOuParcsDif found no commission or differentiated amount
     * above 0.01.
     */
    private void liberarParcelasFianc() throws Exception {
        if (!this.liberarParcsFianc) {
            return;
        }

        // liberar parcelas do contrato
        VendaLoteHelper.liberarParcelas(this.contratoVO);
    }

    /**
     * Called after the transaction closes, and confirms the RECA note only when one was generated
     * and its model asks for it. Any Throwable is rethrown as TIM_E01140 when an accounting note
     * is also pending confirmation, or as TIM_E01139 otherwise. Both keep the original stack trace
     * and the last non-empty cause message.
     */
    private void confirmarNotaComissao() throws Exception {
        if ((this.geraRecaResp == null) || !this.geraRecaResp.confirmar) {
            return;
        }

        try {
            NotaFiscalHelper.confirmarNota(this.geraRecaResp.nuNota);
        } catch (Throwable e) {
            if ((this.geraNotaContabil != null) && this.geraNotaContabil.confirmar) {
                Exception exc = SKError.registry(TSLevel.ERROR, "TIM_E01140", new MGEModelException(
                        "As parcelas foram geradas e as notas de comissao e contabil lanadas, mas houve erro ao confirmar a nota, causa:"
                                + ExceptionNavigator.getLastNotEmptyMessage(e)));
                exc.setStackTrace(e.getStackTrace());
                throw exc;
            } else {
                Exception exc = SKError.registry(TSLevel.ERROR, "TIM_E01139", new MGEModelException(
                        "As parcelas foram geradas e a notas de comissao lanada, mas houve erro ao confirmar a nota, causa:"
                                + ExceptionNavigator.getLastNotEmptyMessage(e)));
                exc.setStackTrace(e.getStackTrace());
                throw exc;
            }
        }
    }

    /**
     * Runs only when parameter timtaxavendaltv is on and LTVTXCOMMANUAL is not set; it requires
     * broker, supervisor and agency on the contract, derives the fee due date from
     * LTVPRAZOESCRITURA, then creates fees and commissions.
     */
    private void gerarTaxasComissoesVenda() throws Exception {
        boolean gerarTaxas = MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timtaxavendaltv") && !this.contratoVO.asBoolean("LTVTXCOMMANUAL");

        if (gerarTaxas) {
            BigDecimal ltvCodigo = this.contratoVO.asBigDecimal("LTVCODIGO");
            String ltvPrazoEscritura = this.contratoVO.asString("LTVPRAZOESCRITURA");
            Timestamp ltvDtVenda = this.contratoVO.asTimestamp("LTVDATADAVENDA");

            BigDecimal codParc = null;

            Timestamp dtVenc;

            // These checks come before the agency lookup, so the three fields are demanded even
            // when no fee or commission ends up matching.
            if (this.contratoVO.get("LTVCORRETOR") == null) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E00304",
                        new MGEModelException("Quando o par\u00c3\u00a2metro 'timtaxavendaltv' estiver ligado e o campo 'Tx/Comiss. manualmente' estiver desmarcado, \u00c3\u00a9 obrigat\u00c3\u00b3rio informar o corretor que vendeu o lote."));
            }

            if (this.contratoVO.get("LTVSUPERVISORCOR") == null) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E00305", new MGEModelException(
                        "Quando o par\u00c3\u00a2metro 'timtaxavendaltv' estiver ligado e o campo 'Tx/Comiss. manualmente' estiver desmarcado, \u00c3\u00a9 obrigat\u00c3\u00b3rio informar o corretor supervisor."));
            }

            if (this.contratoVO.get("LTVIMOBILIARIA") == null) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E00306", new MGEModelException("\u00c3\u0089 obrigat\u00c3\u00b3rio informar a imobili\u00c3\u00a1ria."));
            }

            FinderWrapper finderImb = new FinderWrapper("TimImobiliaria", " IMBCODIGO = ? ", this.contratoVO.asBigDecimal("LTVIMOBILIARIA"));
            // A record with a zero or empty IMBPARCEIRO stops generation; the last record read
            // supplies codParc for the business-day calendar below, and codParc stays null when
            // none is found.
            Collection<WrapperVO> collFinderImb = dwf.findByFinder(finderImb);
            for (DynamicVO imbVO : collFinderImb) {
                codParc = imbVO.asBigDecimalOrZero("IMBPARCEIRO");

                if (codParc.compareTo(BigDecimal.ZERO) == 0) {
                    throw SKError.registry(TSLevel.ERROR, "TIM_E00307",
                            new MGEModelException("O cadastro da imobili\u00c3\u00a1ria deste contrato venda de lote (" + ltvCodigo + ") n\u00c3\u00a3o possu\u00c3\u00ad parceiro v\u00c3\u00a1lido informado."));
                }
            }

            // "1M" to "6M" add that many months to the sale date; any other value, null included,
            // gives five business days after the sale according to FeriadoUtil for that partner.
            if ("1M".equals(ltvPrazoEscritura)) {
                dtVenc = TimTimeUtils.addMonths(ltvDtVenda, 1);
            } else if ("2M".equals(ltvPrazoEscritura)) {
                dtVenc = TimTimeUtils.addMonths(ltvDtVenda, 2);
            } else if ("3M".equals(ltvPrazoEscritura)) {
                dtVenc = TimTimeUtils.addMonths(ltvDtVenda, 3);
            } else if ("4M".equals(ltvPrazoEscritura)) {
                dtVenc = TimTimeUtils.addMonths(ltvDtVenda, 4);
            } else if ("5M".equals(ltvPrazoEscritura)) {
                dtVenc = TimTimeUtils.addMonths(ltvDtVenda, 5);
            } else if ("6M".equals(ltvPrazoEscritura)) {
                dtVenc = TimTimeUtils.addMonths(ltvDtVenda, 6);
            } else {
                dtVenc = FeriadoUtil.somaDiasUteis(ltvDtVenda, new BigDecimal(5), codParc);
            }

            // Fees are created first, then commissions; gerarComissao works from the installments
            // persisted earlier in doWithTx, not from the fees.
            this.gerarTaxas(dtVenc, ltvCodigo);
            this.gerarComissao(ltvCodigo);
        }

    }

    /**
     * Public entry point that creates only the sale fees of an existing contract; it refuses when
     * an unpaid payable with origin RL or DC already exists, then loads its own facade and
     * contract instead of calling initialize.
     */
    public void gerarTaxasBotaoAcao(Timestamp dtVenc, BigDecimal ltvCodigo) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT COUNT(*)  ");
        sql.append(" FROM TGFFIN ");
        sql.append(" WHERE RECDESP = -1 ");
        sql.append(" AND DHBAIXA IS NULL ");
        sql.append(" AND TIMCONTRATOLTV = ? ");
        sql.append(" AND TIMORIGEM IN ( 'RL', 'DC') ");

        // Any positive count of open RL or DC payables means the fees were already generated.
        BigDecimal countFin = Query.findBigDecimal(sql.toString(), ltvCodigo);

        if (countFin.compareTo(BigDecimal.ZERO) > 0) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E00308",
                    new MGEModelException(String.format("O contrato de c\u00c3\u00b3digo: %s j\u00c3\u00a1 teve as taxas geradas!", ltvCodigo)));
        }

        this.dwf = EntityFacadeW.newDWF();
        this.contratoVO = this.dwf.findByPK("TimContratoVendaLote", ltvCodigo);

        // Commissions are not generated on this path.
        this.gerarTaxas(dtVenc, ltvCodigo);
    }

    /**
     * Creates one Financeiro row for each fee of type "TR" that matches. Fees over the lot value
     * ("VL") are always selected. Fees over the financed value ("VF") are selected only when the
     * lot price exceeds the commission, down-payment and entry amounts by more than 0.01. The
     * amount is a percentage or a fixed value, taken from the fee itself or from a notary bracket.
     */
    private void gerarTaxas(Timestamp dtVenc, BigDecimal ltvCodigo) throws Exception {
        BigDecimal vlrLote = this.contratoVO.asBigDecimalOrZero("LTVPRECODOLOTE");
        BigDecimal totalVlrEntrada = this.contratoVO.asBigDecimalOrZero("LTVRECAFRANQUIA").add(this.contratoVO.asBigDecimalOrZero("LTVRECACORRETOR")).add(this.contratoVO.asBigDecimalOrZero("LTVRECAADM")).add(this.contratoVO.asBigDecimalOrZero("LTVADIANTAMENTO")).add(this.contratoVO.asBigDecimalOrZero("LTVENTRADA"));
        // The filter's closing parenthesis lives in this fragment, giving " TXCTIPO = 'TR' AND (
        // TXCTAXASOBRE = 'VL'  OR TXCTAXASOBRE = 'VF' ) " or ending right after 'VL'.
        String whereTaxaSobre = vlrLote.subtract(totalVlrEntrada).compareTo(BigDecimal.valueOf(0.01)) > 0 ? " OR TXCTAXASOBRE = 'VF' ) "
                : " ) ";

        StringBuilder whereTaxas = new StringBuilder();

        whereTaxas.append(" TXCTIPO = 'TR' AND ( TXCTAXASOBRE = 'VL' ");
        whereTaxas.append(whereTaxaSobre);

        // criar taxas de venda
        Collection<WrapperVO> taxasColl = this.dwf.findByDynamicFilter("TimTaxasVendas", whereTaxas.toString());

        // When no fee matches, no rows are created.
        if (taxasColl.isEmpty()) {
            return;
        }

        for (WrapperVO taxaVO : taxasColl) {
            BigDecimal codParc = null;
            BigDecimal vlrDesdob = null;
            // Base for "VF" fees is the lot price minus LTVTOTALDIFER, e.g. 100000.00 - 5000.00 =
            // 95000.00.
            BigDecimal vlrLoteMenosTotalDif = BigDecimalUtil.getRounded(
                    vlrLote.subtract(this.contratoVO.asBigDecimalOrZero("LTVTOTALDIFER")), 2);

            String txcOrigemParceiro = taxaVO.asString("TXCORIGEMPARCEIRO");
            // A null TXCPORFAIXA counts as "N", the manual fee path.
            String txcPorFaixa = StringUtilsImob.nullValue(taxaVO.asString("TXCPORFAIXA"), "N");
            String txcTaxasSobre = taxaVO.asString("TXCTAXASOBRE");

            // "DQ" takes the partner set on the fee and "PB" the contract's boleto-responsible
            // buyer; other origins leave CODPARC null.
            if ("DQ".equals(txcOrigemParceiro)) {
                codParc = taxaVO.asBigDecimalOrZero("TXCPARCEIRO");
            } else if ("PB".equals(txcOrigemParceiro)) {
                codParc = this.getCompradorLote();
            }

            // taxas vendas manuais
            if ("N".equals(txcPorFaixa)) {
                if ("VL".equals(txcTaxasSobre)) {
                    vlrDesdob = this.calcVlrDesdob(taxaVO.asBigDecimal("TXCTAXALOTE"), taxaVO.asBigDecimal("TXCTAXAVALOR"), vlrLote);
                } else if ("VF".equals(txcTaxasSobre)) {
                    vlrDesdob = this.calcVlrDesdob(taxaVO.asBigDecimal("TXCTAXALOTE"), taxaVO.asBigDecimal("TXCTAXAVALOR"),
                            vlrLoteMenosTotalDif);
                }
            }
            // taxas cartoriais
            else if ("S".equals(txcPorFaixa)) {
                // Bracket fees take their rate and fixed value from the TimTxCartoriais bracket
                // found for the same base value used in the percentage.
                if ("VL".equals(txcTaxasSobre)) {
                    // Procura faixa de taxas sobre o valor do lote.
                    WrapperVO taxaCartorialVO = this.getTaxaCartorialPorFaixa(vlrLote);
                    vlrDesdob = this.calcVlrDesdob(taxaCartorialVO.asBigDecimal("FTCTAXA"), taxaCartorialVO.asBigDecimal("FTCFIXO"), vlrLote);
                } else if ("VF".equals(txcTaxasSobre)) {
                    WrapperVO taxaCartorialVO = this.getTaxaCartorialPorFaixa(vlrLoteMenosTotalDif);
                    vlrDesdob = this.calcVlrDesdob(taxaCartorialVO.asBigDecimal("FTCTAXA"), taxaCartorialVO.asBigDecimal("FTCFIXO"), vlrLoteMenosTotalDif);
                }
            }

            DynamicVO contaBancariaVO = taxaVO.asDymamicVO("ContaBancaria");
            Timestamp now = TimeUtils.getNow();

            DynamicVO financeiroVO = this.dwf.newVO("Financeiro");
            financeiroVO.setProperty("DTNEG", TimeUtils.clearTime(now));
            financeiroVO.setProperty("DTENTSAI", TimeUtils.clearTime(now));
            // The row's sign comes from the fee's TXCRECDESP, whereas gerarComissao always writes
            // -1.
            financeiroVO.setProperty("RECDESP", taxaVO.asBigDecimalOrZero("TXCRECDESP"));
            financeiroVO.setProperty("PROVISAO", "N");
            financeiroVO.setProperty("CODPARC", codParc);
            financeiroVO.setProperty("CODEMP", taxaVO.asBigDecimalOrZero("TXCCODEMP"));
            financeiroVO.setProperty("CODNAT", taxaVO.asBigDecimalOrZero("TXCCODNAT"));
            financeiroVO.setProperty("CODPROJ", this.getProjetoByTaxa(taxaVO));
            financeiroVO.setProperty("CODCENCUS", taxaVO.asBigDecimalOrZero("TXCCODCENCUS"));
            financeiroVO.setProperty("CODTIPTIT", taxaVO.asBigDecimalOrZero("TXCCODTIPTIT"));
            financeiroVO.setProperty("CODCTABCOINT", taxaVO.asBigDecimalOrZero("TXCCODCTABCOINT"));
            financeiroVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
            financeiroVO.setProperty("CODTIPOPER", taxaVO.asBigDecimalOrZero("TXCCODTIPOPER"));
            // DHTIPOPER receives the DHALTER of the operation type found for this code at today's
            // cleared date.
            financeiroVO.setProperty("DHTIPOPER", this.getTipoOperacao(taxaVO.asBigDecimalOrZero("TXCCODTIPOPER"), financeiroVO.asTimestamp("DTNEG")));
            financeiroVO.setProperty("VLRVENDOR", contaBancariaVO.asBigDecimalOrZero("TAXA"));
            financeiroVO.setProperty("DTVENC", dtVenc);
            financeiroVO.setProperty("DTVENCINIC", dtVenc);
            // The amount is rounded to cents only when it is stored.
            financeiroVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob, 2));
            financeiroVO.setProperty("TIMCONTRATOLTV", ltvCodigo);
            // Origin "RL", together with "DC" from gerarComissao, is what gerarTaxasBotaoAcao
            // counts to detect a previous run.
            financeiroVO.setProperty("TIMORIGEM", "RL");
            financeiroVO.setProperty("TIMPARCELA", BigDecimal.ONE);
            financeiroVO.setProperty("NUMNOTA", this.contratoVO.asBigDecimal("LTVCONTRATO"));
            financeiroVO.setProperty("DHMOV", now);
            financeiroVO.setProperty("DTALTER", now);
            financeiroVO.setProperty("HISTORICO", taxaVO.asString("TXCDESCRICAO"));

            this.dwf.createEntity("Financeiro", financeiroVO);
        }
    }

    /**
     * Creates commission payables tied to the contract's receivable installments with origin EN or
     * PD, ranked by due date and then NUFIN. A commission of type "CO", set for this loteamento or
     * for none, applies to the installment whose rank equals its TXCNROPARCELA. It applies only
     * when the installment count fits its quantity rule and the payee it names is filled on the
     * contract.
     */
    private void gerarComissao(BigDecimal ltvCodigo) throws Exception {
        FinderWrapper finderParcelas = new FinderWrapper("Financeiro",
                " this.TIMCONTRATOLTV = ? AND RECDESP = 1 AND TIMORIGEM IN('EN','PD')", ltvCodigo);
        finderParcelas.setOrderBy("DTVENC ASC, NUFIN ASC");
        List<WrapperVO> financeiroColl = new ArrayList<>(this.dwf.findByFinder(finderParcelas));

        // Total number of these installments, compared with each commission's quantity rule.
        int qtdEntradas = financeiroColl.size();

        DynamicVO timLoteVO = this.contratoVO.asDymamicVO("TimLote");

        // Without EN or PD installments there is nothing to attach commissions to.
        if (financeiroColl.isEmpty()) {
            return;
        }

        FinderWrapper finderTaxas = new FinderWrapper("TimTaxasVendas",
                " TXCTIPO = 'CO' AND (TXCLOTEAMENTO IS NULL OR TXCLOTEAMENTO = ?) ",
                timLoteVO.asBigDecimal("LTELOTEAMENTO"));
        // criar taxas de comissoes de venda
        Collection<WrapperVO> taxasColl = this.dwf.findByDynamicFinder(finderTaxas);

        if (taxasColl.isEmpty()) {
            return;
        }

        // DECIMAL128 keeps 34 significant digits in the percentage arithmetic below.
        MathContext mctx = MathContext.DECIMAL128;
        for (WrapperVO financeiroVO : financeiroColl) {
            // 1-based rank in the ordered list, so the earliest installment is 1.
            int nroParcela = financeiroColl.indexOf(financeiroVO) + 1;

            for (WrapperVO taxaVO : taxasColl) {
                String txcOrigemParceiro = taxaVO.asString("TXCORIGEMPARCEIRO");

                boolean parcelaDeMesmoNro = taxaVO.asInt("TXCNROPARCELA") == nroParcela;
                // Range form needs TXCQTDPARCELA <= count <= TXCQTDPARCELAMAX with a maximum
                // present, e.g. range 2 to 4 matches 3 installments; qtdParcelasIgual accepts an
                // exact TXCQTDPARCELA match instead.
                boolean qtdParcelasNaFaixa = ((taxaVO.asInt("TXCQTDPARCELA") <= qtdEntradas) && (taxaVO.asInt("TXCQTDPARCELAMAX") >= qtdEntradas)) && taxaVO.get("TXCQTDPARCELAMAX") != null;
                boolean qtdParcelasIgual = taxaVO.asInt("TXCQTDPARCELA") == qtdEntradas;

                // Each payee origin requires its source: "DQ" needs TXCPARCEIRO, "SC"
                // LTVSUPERVISORCOR, "GC" LTVGERENTECOR, "CC" LTVCORRETOR and "PI" LTVIMOBILIARIA;
                // when the source is empty the commission is skipped without error.
                if (parcelaDeMesmoNro && (qtdParcelasNaFaixa || qtdParcelasIgual) && (("DQ".equals(txcOrigemParceiro) && (taxaVO.get("TXCPARCEIRO") != null)) || ("SC".equals(txcOrigemParceiro) && (this.contratoVO.get("LTVSUPERVISORCOR") != null)) || ("GC".equals(txcOrigemParceiro) && (this.contratoVO.get("LTVGERENTECOR") != null)) || ("CC".equals(txcOrigemParceiro) && (this.contratoVO.get("LTVCORRETOR") != null)) || ("PI".equals(txcOrigemParceiro) && (this.contratoVO.get("LTVIMOBILIARIA") != null)))) {
                    BigDecimal codParc = null;
                    BigDecimal vlrDesdob = null;
                    // Lot area times price per metre, e.g. 300 × 200.00 = 60000.00.
                    BigDecimal vlrPrecoAreaPorMetro = timLoteVO.asBigDecimalOrZero("LTEAREA")
                            .multiply(timLoteVO.asBigDecimalOrZero("LTEPRECODOMETRO"), mctx);

                    // Percentage applies only when the commission rate and both lot fields are
                    // present, e.g. 1.5 of 60000.00 gives 900.00; otherwise the fixed TXCTAXAVALOR
                    // is used.
                    vlrDesdob = taxaVO.get("TXCTAXALOTE") != null
                            && timLoteVO.getProperty("LTEAREA") != null
                            && timLoteVO.getProperty("LTEPRECODOMETRO") != null
                            ? taxaVO.asBigDecimal("TXCTAXALOTE").divide(BigDecimal.valueOf(100L), mctx).multiply(vlrPrecoAreaPorMetro, mctx)
                            : taxaVO.asBigDecimal("TXCTAXAVALOR");

                    if ("DQ".equals(txcOrigemParceiro)) {
                        codParc = taxaVO.asBigDecimalOrZero("TXCPARCEIRO");
                    } else if ("SC".equals(txcOrigemParceiro)) {
                        // Origins based on contract people store CORPARCEIRO from the TimCorretor
                        // record, not the code held on the contract.
                        codParc = this.getCorretorParceiro(this.contratoVO.asBigDecimal("LTVSUPERVISORCOR"));
                    } else if ("GC".equals(txcOrigemParceiro) && (this.contratoVO.get("LTVGERENTECOR") != null)) {
                        codParc = this.getCorretorParceiro(this.contratoVO.asBigDecimal("LTVGERENTECOR"));
                    } else if ("CC".equals(txcOrigemParceiro)) {
                        codParc = this.getCorretorParceiro(this.contratoVO.asBigDecimal("LTVCORRETOR"));
                    } else if ("PI".equals(txcOrigemParceiro)) {
                        codParc = this.contratoVO.asDymamicVO("TimImobiliaria").asBigDecimal("IMBPARCEIRO");
                    }

                    DynamicVO contaBancariaVO = taxaVO.asDymamicVO("ContaBancaria");
                    Timestamp now = TimeUtils.getNow();

                    DynamicVO newFinanceiroVO = this.dwf.newVO("Financeiro");
                    newFinanceiroVO.setProperty("RECDESP", BigDecimal.ONE.negate());
                    newFinanceiroVO.setProperty("PROVISAO", "N");
                    // Negotiation dates are the sale date without clearing time, while gerarTaxas
                    // uses today's cleared date.
                    newFinanceiroVO.setProperty("DTNEG", this.contratoVO.asTimestamp("LTVDATADAVENDA"));
                    newFinanceiroVO.setProperty("DTENTSAI", this.contratoVO.asTimestamp("LTVDATADAVENDA"));
                    newFinanceiroVO.setProperty("CODPARC", codParc);
                    newFinanceiroVO.setProperty("CODEMP", taxaVO.asBigDecimalOrZero("TXCCODEMP"));
                    newFinanceiroVO.setProperty("CODNAT", taxaVO.asBigDecimalOrZero("TXCCODNAT"));
                    newFinanceiroVO.setProperty("CODPROJ", this.getProjetoByTaxa(taxaVO));
                    newFinanceiroVO.setProperty("CODCENCUS", taxaVO.asBigDecimalOrZero("TXCCODCENCUS"));
                    newFinanceiroVO.setProperty("CODTIPTIT", taxaVO.asBigDecimalOrZero("TXCCODTIPTIT"));
                    newFinanceiroVO.setProperty("CODTIPOPER", taxaVO.asBigDecimalOrZero("TXCCODTIPOPER"));
                    newFinanceiroVO.setProperty("DHTIPOPER", this.getTipoOperacao(taxaVO.asBigDecimalOrZero("TXCCODTIPOPER"),
                            newFinanceiroVO.asTimestamp("DTNEG")));
                    newFinanceiroVO.setProperty("CODCTABCOINT", taxaVO.asBigDecimalOrZero("TXCCODCTABCOINT"));
                    newFinanceiroVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
                    newFinanceiroVO.setProperty("VLRVENDOR", contaBancariaVO.asBigDecimalOrZero("TAXA"));
                    // Due dates and number are copied from the installment the commission belongs
                    // to.
                    newFinanceiroVO.setProperty("DTVENC", financeiroVO.asTimestamp("DTVENC"));
                    newFinanceiroVO.setProperty("DTVENCINIC", financeiroVO.asTimestamp("DTVENCINIC"));
                    newFinanceiroVO.setProperty("TIMCONTRATOLTV", ltvCodigo);
                    newFinanceiroVO.setProperty("TIMORIGEM", "DC");
                    newFinanceiroVO.setProperty("TIMPARCELA", financeiroVO.asBigDecimal("TIMPARCELA"));
                    newFinanceiroVO.setProperty("NUMNOTA", this.contratoVO.asBigDecimal("LTVCONTRATO"));

                    newFinanceiroVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob, 2));

                    newFinanceiroVO.setProperty("DHMOV", now);
                    newFinanceiroVO.setProperty("DTALTER", now);
                    newFinanceiroVO.setProperty("HISTORICO", taxaVO.asString("TXCDESCRICAO"));

                    this.dwf.createEntity("Financeiro", newFinanceiroVO);
                }
            }
        }
    }

    /**
     * Picks the highest bracket whose FTCVALOR is not above the value: with brackets 0, 50000 and
     * 100000, a value of 80000 selects 50000; a value below every bracket raises TIM_E00309.
     */
    private WrapperVO getTaxaCartorialPorFaixa(BigDecimal vlrLote) throws Exception {
        FinderWrapper findTaxaCartorial = new FinderWrapper("TimTxCartoriais", " FTCVALOR <= ? ", vlrLote);
        findTaxaCartorial.setOrderBy("FTCVALOR DESC");
        findTaxaCartorial.setMaxResults(1);

        Collection<WrapperVO> taxasColl = this.dwf.findByFinder(findTaxaCartorial);

        if (taxasColl.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E00309",
                    new MGEModelException(String.format("Nenhuma taxa cartorial localizada para o valor de lote %s.", vlrLote)));
        }

        return taxasColl.iterator().next();
    }

    /**
     * Opens its own session and returns false when there are no entry installments and true when
     * parameter timhcbentrad is absent. With the parameter set, it returns false when that
     * TimTipoDetalhamento has HCBRECEBEDE "I" and true otherwise. Any exception is printed and
     * yields false.
     */
    public boolean verificaZeraParcelas(DadosGeracao dadosGeracao) {
        // Local facade, independent of the dwf field.
        EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();

        // abre a sessão
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            if (dadosGeracao.parcelasEntrada.size() <= 0) {
                return false;
            }

            // The parameter holds the primary key of a TimTipoDetalhamento record.
            BigDecimal pk = MGEParameters.asBigDecimal("mge.timlte", "br.com.meldaria.timloteamento.parametro.timhcbentrad");
            if (pk == null) {
                return true;
            }

            DynamicVO tipoDetalhVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimTipoDetalhamento", pk);
            if ("I".equals(tipoDetalhVO.getProperty("HCBRECEBEDE"))) {
                return false;
            }
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the partner code registered on the broker record.
     */
    private BigDecimal getCorretorParceiro(BigDecimal corcodigo) throws Exception {
        WrapperVO corretorVO = this.dwf.findByPK("TimCorretor", corcodigo);
        return corretorVO.asBigDecimal("CORPARCEIRO");
    }

    /**
     * The fee's own project when set, otherwise the project of the contract's loteamento.
     */
    private BigDecimal getProjetoByTaxa(WrapperVO taxaVO) {
        return taxaVO.get("TXCCODPROJ") != null ? taxaVO.asBigDecimal("TXCCODPROJ") : this.contratoVO.asDymamicVO("TimLote").asDymamicVO("TimLoteamento").asBigDecimal("LOTPROJETO");
    }

    /**
     * Same partner that gerarNotaComissaoOuParcsDif requires as the note partner.
     */
    private BigDecimal getCompradorLote() throws Exception {
        ResponsavelBoletoInfo respBolHelper = new ResponsavelBoletoInfo(this.contratoVO);
        return respBolHelper.getParceiroBoleto();
    }

    /**
     * Percentage of the base when the rate is set and the contract has LTVPRECODOLOTE, otherwise
     * the fixed value, e.g. rate 2 on 95000.00 gives 1900.00; the result is unrounded and callers
     * round it to cents.
     */
    private BigDecimal calcVlrDesdob(BigDecimal taxaLote, BigDecimal vlrTaxa, BigDecimal vlrLote) {
        MathContext mctx = MathContext.DECIMAL128;
        return (taxaLote != null) && (this.contratoVO.get("LTVPRECODOLOTE") != null)
                ? taxaLote.divide(BigDecimal.valueOf(100L), mctx).multiply(vlrLote, mctx)
                : vlrTaxa;
    }

    /**
     * Looks up the operation type for the code and date and returns its DHALTER.
     */
    private Timestamp getTipoOperacao(BigDecimal txcCodTipoOper, Timestamp dtNeg) throws Exception {
        return ComercialUtils.getTipoOperacao(txcCodTipoOper, dtNeg).asTimestamp("DHALTER");
    }

    /**
     * Runs only when parameters timntmocont and timpromodcon are both set and positive. It builds
     * an accounting note for LTVVALORFECHAMENTO dated at the sale, taking CODEMP, CODCENCUS,
     * CODNAT and CODPROJ from the financing template and the partner from the boleto responsible.
     * The note is marked for confirmation after the transaction.
     */
    private void gerarNotaContabil() throws Exception {

        BigDecimal notaModelo = MGEParameters.asBigDecimal("mge.timlte", "br.com.meldaria.timloteamento.parametro.timntmocont");
        BigDecimal codProd = MGEParameters.asBigDecimal("mge.timlte", "br.com.meldaria.timloteamento.parametro.timpromodcon");

        // A null, zero or negative value in either parameter skips the accounting note silently.
        if (notaModelo != null && codProd != null
                && notaModelo.compareTo(BigDecimal.ZERO) > 0 && codProd.compareTo(BigDecimal.ZERO) > 0) {

            try {
                DynamicVO finBaseVO = VendaLoteHelper.parcelaModeloFinanciamento(this.contratoVO);
                ResponsavelBoletoInfo respBolHelper = new ResponsavelBoletoInfo(this.contratoVO);

                //Capturando os valores do template de financiamento
                BigDecimal codEmp = (BigDecimal) finBaseVO.getProperty("CODEMP");
                BigDecimal codCR = (BigDecimal) finBaseVO.getProperty("CODCENCUS");
                BigDecimal codNT = (BigDecimal) finBaseVO.getProperty("CODNAT");
                BigDecimal codPJ = (BigDecimal) finBaseVO.getProperty("CODPROJ");

                BigDecimal codParc = respBolHelper.getParceiroBoleto();             //codigo do parceiro
                BigDecimal codContratoVendaLote = this.contratoVO.asBigDecimalOrZero("LTVCODIGO"); //codigo do contrato de venda do lote
                BigDecimal vlrNota = this.contratoVO.asBigDecimalOrZero("LTVVALORFECHAMENTO");      //valor do lote
                Timestamp dhNota = this.contratoVO.asTimestamp("LTVDATADAVENDA");                   //data da nota
                String Observacao = "NOTA GERADA PELA ROTINA DE NOTA CONTABIL DO LOTEAMENTO";

                NotaFiscalContabilLoteamento NFCL = new NotaFiscalContabilLoteamento();
                geraNotaContabil = new GeraNotaContabil();

                // The note number is kept so that confirmarNotaContabil can confirm it once the
                // transaction has closed.
                geraNotaContabil.nuNota = NFCL.gerarNotaPorModelo(notaModelo, codProd, codParc, codContratoVendaLote, vlrNota, dhNota, codEmp, codCR, codNT, codPJ, Observacao);
                if (geraNotaContabil != null) {
                    geraNotaContabil.confirmar = true;
                }
            } catch (Exception exc) {
                // Any failure is printed and rethrown as TIM_E00310 with the cause message, ending
                // doWithTx before any installment is generated.
                exc.printStackTrace();
                throw SKError.registry(TSLevel.ERROR, "TIM_E00310", new MGEModelException("Erro ao gerar nota contabil, " + exc.getMessage()));
            }

        }
    }

    /**
     * Called after confirmarNotaComissao, outside the transaction; a failure becomes TIM_E01141
     * with the last non-empty cause message and the original stack trace.
     */
    private void confirmarNotaContabil() throws Exception {

        if ((this.geraNotaContabil == null) || !this.geraNotaContabil.confirmar) {
            return;
        }

        try {
            NotaFiscalHelper.confirmarNota(this.geraNotaContabil.nuNota);
        } catch (Throwable e) {
            Exception exc = SKError.registry(TSLevel.ERROR, "TIM_E01141", new MGEModelException(
                    "As parcelas foram geradas e as notas de comissao e contabil lanadas, mas houve erro ao confirmar a nota, causa:"
                            + ExceptionNavigator.getLastNotEmptyMessage(e)));
            exc.setStackTrace(e.getStackTrace());
            throw exc;
        }
    }
}
