/*
 * Turns a group of open installment records into renegotiated ones, then settles them by financial
 * compensation, for either a contract rescission or a transfer. Each public method starts a fresh
 * DadosRenegociacao, registers the open records as originals, builds the new records (one merged
 * record, or one clone per open record) and runs the renegotiation. It then passes the new records
 * to compensarTotalAberto, which creates a mirrored expense-side record for each and settles both
 * sides through CompensacaoFinanceiraHelper, keeping the settlement number in nuAcerto. The
 * rescission variants also write the renegotiation and settlement numbers back onto the rescission
 * record.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.CompensacaoFinanceiraHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.DadosCompensacao;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.FinanceiroUtil;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The instance holds per-operation state in dadosReneg, dataAtual and nuAcerto. Every public
 * method replaces the first two, and compensarTotalAberto replaces nuAcerto, so values from one
 * operation are overwritten by the next call.
 */
public class CompensacaoParcelasHelper {
    private EntityFacade dwf = null;
    private DadosRenegociacao dadosReneg = null;
    private MGEParameters parameters;

    private BigDecimal pTopBaiDesCom;
    private BigDecimal pTopBaiRecCom;
    private BigDecimal pTopLanDesCom;
    private BigDecimal nuAcerto;

    private Timestamp dataAtual;

    /**
     * The three operation-type codes are read once here, so they stay fixed for the life of the
     * instance and are reused by every compensation it runs.
     */
    public CompensacaoParcelasHelper() throws Exception {
        this.dwf = EntityFacadeFactoryW.newEntityFacade();
        this.parameters = new MGEParameters("mge.timlte");
        this.pTopBaiDesCom = parameters.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timtopdescomlte");
        this.pTopBaiRecCom = parameters.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timtopreccomlte");
        this.pTopLanDesCom = parameters.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timtoplandescom");
    }

    /**
     * Merges all open records into one new record due on the rescission date (DLVDATA) and
     * renegotiates the originals into it. It then stores the renegotiation number in DLVNURENEG,
     * persists the rescission and compensates the merged record. With an empty collection the
     * merged record is null, so nothing is added as new and no compensation runs, but the
     * rescission is still persisted.
     */
    public void compensarAbertasRescisaoParaUma(Collection<WrapperVO> parcelasAbertas, WrapperVO rescisaoVO, BigDecimal lotContaCorrente) throws Exception {
        this.dadosReneg = getNewDadosRenegociacao();
        DynamicVO finJuncao = this.negociarAbertasParaUma(parcelasAbertas, rescisaoVO.asTimestamp("DLVDATA"));
        if (finJuncao != null) this.dadosReneg.addTitParcelado(finJuncao);
        this.renegociaParcelas(parcelasAbertas);
        BigDecimal nuNeg = this.dadosReneg.getNureneg();
        rescisaoVO.setProperty("DLVNURENEG", nuNeg);
        rescisaoVO.persist();
        // Runs only after the rescission has been persisted with DLVNURENEG;
        // compensarParcelasAbertasRescisao persists it a second time with DLVNUACERTO.
        if (finJuncao != null) this.compensarParcelasAbertasRescisao(Arrays.asList(finJuncao), rescisaoVO, lotContaCorrente);
    }

    /**
     * One-to-one variant: every open record gets its own new copy, with VLRVENDOR zeroed and the
     * FinanceiroUtil clearing calls applied. All the copies are then compensated together against
     * the rescission.
     */
    public void compensarAbertasRescisaoParaVarias(Collection<WrapperVO> parcelasAbertas, WrapperVO rescisaoVO, BigDecimal lotContaCorrente) throws Exception {
        this.dadosReneg = getNewDadosRenegociacao();
        List<DynamicVO> parcelasDynamicVO = new ArrayList<>();
        // The loop variable is reassigned to the clone, so the original goes to addTitOriginal
        // while only the clone is added as new and collected for compensation.
        for(DynamicVO finVO: parcelasAbertas){
            dadosRenegAddTitOrigByVO(finVO);
            finVO = cloneNewFinVO(finVO);
            finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
            acoesFinUtilByVO(finVO);
            this.dadosReneg.addTitParcelado(finVO);
            parcelasDynamicVO.add(finVO);
        }
        this.renegociaParcelas(parcelasAbertas);
        BigDecimal nuNeg = this.dadosReneg.getNureneg();
        rescisaoVO.setProperty("DLVNURENEG", nuNeg);
        rescisaoVO.persist();
        this.compensarParcelasAbertasRescisao(parcelasDynamicVO, rescisaoVO, lotContaCorrente);
    }

    /**
     * Works like the rescission merge, but the due date and all stamped dates are dataAtual, which
     * getNewDadosRenegociacao has just set to the current time. Nothing is written back to a
     * rescission record.
     */
    public void compensarAbertasTransferenciaParaUma(Collection<WrapperVO> parcelasAbertas) throws Exception {
        this.dadosReneg = getNewDadosRenegociacao();
        DynamicVO finJuncao = this.negociarAbertasParaUma(parcelasAbertas, this.dataAtual);
        this.dadosReneg.addTitParcelado(finJuncao);
        this.renegociaParcelas(parcelasAbertas);
        if (finJuncao != null) this.compensarParcelasAbertasTransferencia(Arrays.asList(finJuncao), this.dataAtual);
    }

    /**
     * Per-record transfer variant; unlike the rescission variant, it keeps each clone's VLRVENDOR
     * as copied.
     */
    public void compensarAbertasTransferenciaParaVarias(Collection<WrapperVO> parcelasAbertas) throws Exception {
        this.dadosReneg = getNewDadosRenegociacao();
        List<DynamicVO> parcelasDynamicVO = new ArrayList<>();
        for(DynamicVO finVO : parcelasAbertas) {
            dadosRenegAddTitOrigByVO(finVO);
            finVO = cloneNewFinVO(finVO);
            acoesFinUtilByVO(finVO);
            this.dadosReneg.addTitParcelado(finVO);
            parcelasDynamicVO.add(finVO);
        }
        this.renegociaParcelas(parcelasAbertas);
        this.compensarParcelasAbertasTransferencia(parcelasDynamicVO, this.dataAtual);
    }


    // COMPENSAR ---------------------------------------------------------
    private void renegociaParcelas(Collection<WrapperVO> parcelasAbertas) throws Exception {
        RenegociacaoHelper negHelper;
        // Runs the platform renegotiation of the original records with this.dadosReneg, with the
        // session flag mov.financeiro.renegociacao raised for the duration. The finally block sets
        // the flag back to FALSE even when renegociar throws or nothing runs.
        try {
            List listaVazia = new ArrayList();
            // Equality with an empty ArrayList holds only for an empty List, so an empty list
            // skips the renegotiation. The user ID comes from the current service context's
            // authentication.
            if(!parcelasAbertas.equals(listaVazia)){
                JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
                RenegociacaoHelper.setupContext(ServiceContext.getCurrent());

                negHelper = new RenegociacaoHelper();
                negHelper.setCodigoUsuario(((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
                negHelper.setDadosRenegociacao(this.dadosReneg);
                negHelper.renegociar(parcelasAbertas);
            }
        }
        finally {
            JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
        }
    }

    /**
     * Stamps each new record with the rescission code (as TIMRESCISAOLTV and NUMNOTA), the
     * rescission date in three date fields and, when given, the bank account. It then compensates
     * the records and persists the settlement number in DLVNUACERTO.
     */
    private void compensarParcelasAbertasRescisao(Collection<DynamicVO> finVoColl, WrapperVO rescisaoVO, BigDecimal lotContaCorrente) throws Exception {
        for(DynamicVO finVO : finVoColl) {
            finVO.setProperty("TIMRESCISAOLTV", rescisaoVO.asBigDecimal("DLVCODIGO"));
            finVO.setProperty("NUMNOTA", rescisaoVO.asBigDecimal("DLVCODIGO"));
            finVO.setProperty("DTALTER", rescisaoVO.asTimestamp("DLVDATA"));
            finVO.setProperty("DTNEG", rescisaoVO.asTimestamp("DLVDATA"));
            finVO.setProperty("DTENTSAI", rescisaoVO.asTimestamp("DLVDATA"));
            if(lotContaCorrente != null) finVO.setProperty("CODCTABCOINT", lotContaCorrente); // Banco a ser usado na baixa.
        }
        compensarTotalAberto(finVoColl, rescisaoVO.asTimestamp("DLVDATA"));
        // nuAcerto is set by the compensarTotalAberto call just above, so this line must stay
        // after it.
        rescisaoVO.setProperty("DLVNUACERTO", this.nuAcerto);
        rescisaoVO.persist();
    }

    /**
     * Transfer counterpart: only the three date fields are stamped before compensation, and no
     * settlement number is stored here.
     */
    private void compensarParcelasAbertasTransferencia(Collection<DynamicVO> finVoColl, Timestamp data) throws Exception {
        for(DynamicVO finVO : finVoColl) {
            finVO.setProperty("DTALTER", data);
            finVO.setProperty("DTNEG", data);
            finVO.setProperty("DTENTSAI", data);
        }
        this.compensarTotalAberto(finVoColl, data);
    }

    /**
     * Sums the money fields of all open records, registering each one as an original. It returns a
     * clone of the last record in iteration order that carries those sums, rounded to two
     * decimals, and the given due date. For example, VLRDESDOB values of 150.00 and 250.50 give
     * one record with 400.50. Empty interest, fine and similar values count as zero.
     */
    private DynamicVO negociarAbertasParaUma(Collection<WrapperVO> parcelasAbertas, Timestamp dataVenc) {
        BigDecimal somaAberto = BigDecimal.ZERO;
        BigDecimal somaJuroEmbut = BigDecimal.ZERO;
        BigDecimal somaMultaEmbut = BigDecimal.ZERO;
        BigDecimal somaDescEmbut = BigDecimal.ZERO;
        BigDecimal somaJuro = BigDecimal.ZERO;
        BigDecimal somaMulta = BigDecimal.ZERO;
        BigDecimal somaDesc = BigDecimal.ZERO;
        BigDecimal somaCorrMon = BigDecimal.ZERO;
        BigDecimal somaJurosContrato = BigDecimal.ZERO;
        BigDecimal somaAmortContrato = BigDecimal.ZERO;

        for(DynamicVO origFinVO : parcelasAbertas) {
            dadosRenegAddTitOrigByVO(origFinVO);

            somaAberto = somaAberto.add(origFinVO.asBigDecimal("VLRDESDOB"));
            somaJuroEmbut = somaJuroEmbut.add(origFinVO.asBigDecimalOrZero("VLRJUROEMBUT"));
            somaMultaEmbut = somaMultaEmbut.add(origFinVO.asBigDecimalOrZero("VLRMULTAEMBUT"));
            somaDescEmbut = somaDescEmbut.add(origFinVO.asBigDecimalOrZero("VLRDESCEMBUT"));
            somaJuro = somaJuro.add(origFinVO.asBigDecimalOrZero("VLRJURO"));
            somaMulta = somaMulta.add(origFinVO.asBigDecimalOrZero("VLRMULTA"));
            somaDesc = somaDesc.add(origFinVO.asBigDecimalOrZero("VLRDESC"));
            somaCorrMon = somaCorrMon.add(origFinVO.asBigDecimalOrZero("TIMVLRCORRMONET"));
            somaJurosContrato = somaJurosContrato.add(origFinVO.asBigDecimalOrZero("TIMVLRJUROCONTRATO"));
            somaAmortContrato = somaAmortContrato.add(origFinVO.asBigDecimalOrZero("TIMVLRAMORTCONTRATO"));
        }

        // Checked after the loop, which does nothing for an empty collection, so empty input
        // returns null before toArray is indexed at position -1.
        if(parcelasAbertas.size() == 0) return null;

        // The last record supplies every field that is not summed; cloneNewFinVO clears its NUFIN
        // so it is saved as a new record.
        DynamicVO finVO = cloneNewFinVO((DynamicVO) parcelasAbertas.toArray()[parcelasAbertas.size() - 1]);
        finVO.setProperty("DTVENC", dataVenc);
        finVO.setProperty("DTVENCINIC", dataVenc);
        finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(somaAberto, 2));
        finVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(somaJuroEmbut, 2));
        finVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(somaMultaEmbut, 2));
        finVO.setProperty("VLRDESCEMBUT", BigDecimalUtil.getRounded(somaDescEmbut, 2));
        finVO.setProperty("VLRJURO", BigDecimalUtil.getRounded(somaJuro, 2));
        finVO.setProperty("VLRMULTA", BigDecimalUtil.getRounded(somaMulta, 2));
        finVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(somaDesc, 2));
        // VLRVENDOR is not summed; the merged record starts at zero.
        finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
        finVO.setProperty("TIMVLRCORRMONET", BigDecimalUtil.getRounded(somaCorrMon, 2));
        finVO.setProperty("TIMVLRJUROCONTRATO", BigDecimalUtil.getRounded(somaJurosContrato, 2));
        finVO.setProperty("TIMVLRAMORTCONTRATO", BigDecimalUtil.getRounded(somaAmortContrato, 2));
        acoesFinUtilByVO(finVO);
        return finVO;
    }

    /**
     * For each new record, creates an expense-side copy (RECDESP -1) under the launch operation
     * type pTopLanDesCom and links the two through NUDEV. It then hands both lists to
     * CompensacaoFinanceiraHelper.acertar so they settle each other on the given date. The settled
     * amount is the sum of absolute VLRDESDOB values, so 300.00 and -50.00 give 350.00. An empty
     * collection still reaches acertar, with zero and empty lists.
     */
    private void compensarTotalAberto(Collection<DynamicVO> finVoColl, Timestamp data) throws Exception {
        BigDecimal vlrBaixa = BigDecimal.ZERO;
        Collection<BigDecimal> nufinCompensavelColl = new ArrayList<>();
        Collection<BigDecimal> nufinCompensarColl = new ArrayList<>();

        for(DynamicVO finVO : finVoColl) {
            vlrBaixa = vlrBaixa.add(finVO.asBigDecimalOrZero("VLRDESDOB").abs());
            BigDecimal nufinCompensavel = finVO.asBigDecimal("NUFIN");
            DynamicVO newFinVO = finVO.buildClone();
            acoesFinUtilByVO(newFinVO);

            // Clearing the key, bank, renegotiation, compensation and settlement fields makes
            // createEntity insert a fresh, unsettled record instead of reusing the source's
            // identity.
            newFinVO.setPrimaryKey(null);
            newFinVO.setProperty("NUFIN",null);
            newFinVO.setProperty("NUBCO",null);
            newFinVO.setProperty("NURENEG",null);
            newFinVO.setProperty("NUCOMPENS",null);
            newFinVO.setProperty("NUDEV",nufinCompensavel); //RECEBEU O NUFIN DO TITULO QUE COMPENSA.
            newFinVO.setProperty("RECDESP", BigDecimal.ONE.negate()); // de receita para despesa.
            newFinVO.setProperty("CODTIPOPERBAIXA",null);
            newFinVO.setProperty("DHTIPOPERBAIXA",null);
            newFinVO.setProperty("DHTIPOPER",null);
            newFinVO.setProperty("VLRBAIXA",null);
            newFinVO.setProperty("DHBAIXA",null);
            newFinVO.setProperty("CODUSUBAIXA",null);
            newFinVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB"));
            newFinVO.setProperty("VLRJUROEMBUT", finVO.getProperty("VLRJUROEMBUT"));
            newFinVO.setProperty("VLRMULTAEMBUT", finVO.getProperty("VLRMULTAEMBUT"));
            newFinVO.setProperty("VLRDESCEMBUT", finVO.getProperty("VLRDESCEMBUT"));
            newFinVO.setProperty("VLRJURO", finVO.getProperty("VLRJURO"));
            newFinVO.setProperty("VLRMULTA", finVO.getProperty("VLRMULTA"));
            newFinVO.setProperty("VLRDESC", finVO.getProperty("VLRDESC"));
            newFinVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
            newFinVO.setProperty("BASEICMS", BigDecimal.ZERO);
            newFinVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            newFinVO.setProperty("TIMORIGEM", "CR");
            newFinVO.setProperty("TIMPARCELA", null);

            //valida se os parâmetros das Tops existem e estão ativos
            BigDecimal qtdTop1 = Query.findBigDecimal("SELECT COUNT(*) FROM TGFTOP WHERE ATIVO = 'S' AND CODTIPOPER = ? ", this.pTopLanDesCom);
            BigDecimal qtdTop2 = Query.findBigDecimal("SELECT COUNT(*) FROM TGFTOP WHERE ATIVO = 'S' AND CODTIPOPER = ? ", this.pTopBaiRecCom);
            BigDecimal qtdTop3 = Query.findBigDecimal("SELECT COUNT(*) FROM TGFTOP WHERE ATIVO = 'S' AND CODTIPOPER = ? ", this.pTopBaiDesCom);
            // All three configured operation types must exist and be active in TGFTOP. The check
            // repeats for every record, and a failure throws TIM_E01072 after any earlier
            // iterations have already created their records.
            if(qtdTop1.compareTo(BigDecimal.ZERO) != 0 && qtdTop2.compareTo(BigDecimal.ZERO) != 0 && qtdTop3.compareTo(BigDecimal.ZERO) != 0) {
                newFinVO.setProperty("CODTIPOPER", this.pTopLanDesCom);
                WrapperVO finCompensarVO = new WrapperVO(this.dwf.createEntity("Financeiro", (EntityVO) newFinVO));

                BigDecimal nufinCompensar = finCompensarVO.asBigDecimal("NUFIN");

                // Writes finVO, with the dates and bank stamped by the caller, onto the stored
                // record with the same NUFIN; NUDEV is set on finVO only after this write.
                PersistentLocalEntity finPLE = this.dwf.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
                finPLE.setValueObject((EntityVO) finVO);

                finVO.setProperty("NUDEV", nufinCompensar);

                nufinCompensarColl.add(nufinCompensar);
                // Both lists are filled in step, so the same position in the revenue list and the
                // expense list refers to one pair.
                nufinCompensavelColl.add(nufinCompensavel);
            }
            else {
                throw SKError.registry(TSLevel.ERROR,
                        "TIM_E01072",
                        new MGEModelException("Os parâmetros 'timtoplandescom, timtopreccomlte e timtopdescomlte' podem estar com a TOP incorreta ou inativa. Verifique!"));
            }
        }

        // Key, type and user are left null, and setUsarDtVencBaixa(false) means the given data,
        // not the records' due dates, is used as the settlement date.
        DadosCompensacao dadosComp = new DadosCompensacao();
        dadosComp.setChave(null);
        dadosComp.setTipo(null);
        dadosComp.setUserID(null);
        dadosComp.setVlrAcerto(BigDecimalUtil.getRounded(vlrBaixa, 2));
        dadosComp.setUsarDtVencBaixa(false);
        dadosComp.setTopRec(this.pTopBaiRecCom);
        dadosComp.setTopDesp(this.pTopBaiDesCom);
        dadosComp.setTitulosRec(nufinCompensavelColl);
        dadosComp.setTitulosDesp(nufinCompensarColl);
        dadosComp.setDtBaixa(data);

        // The returned settlement number is kept for compensarParcelasAbertasRescisao to store on
        // the rescission.
        this.nuAcerto = CompensacaoFinanceiraHelper.acertar(dadosComp);
    }

    // MÉTODOS AUXILIARES -----------------------------------------------------------------
    private DadosRenegociacao getNewDadosRenegociacao() {
        // Also refreshes dataAtual, so the transfer methods must call this before reading
        // dataAtual. The renegotiation number starts at zero, and every other option is switched
        // off or set to zero.
        this.dataAtual = TimeUtils.getNow();
        this.dadosReneg = new DadosRenegociacao();
        dadosReneg.setNureneg(BigDecimal.ZERO);
        dadosReneg.setManterNossoNumero(false);
        dadosReneg.setDescontoMultasJuros(0);
        dadosReneg.setRenegContatoDif(false);
        dadosReneg.setAtualizaMetas(false);
        dadosReneg.setCopiarRateio(false);
        return dadosReneg;
    }
    /**
     * Registers a record as an original of the renegotiation with its NUFIN, interest and fine,
     * treating empty values as zero. The call is ignored when either the record or dadosReneg is
     * null.
     */
    private void dadosRenegAddTitOrigByVO(DynamicVO origFinVO) {
        if(this.dadosReneg != null && origFinVO != null)
            this.dadosReneg.addTitOriginal(
                    new DadosRenegociacao.Financeiro(
                            origFinVO.asBigDecimal("NUFIN"),
                            origFinVO.asBigDecimalOrZero("VLRJURO"),
                            origFinVO.asBigDecimalOrZero("VLRMULTA")));
    }
    /**
     * Applies FinanceiroUtil's three limpar calls to the given VO; a null VO is ignored.
     */
    private void acoesFinUtilByVO(DynamicVO finVO) {
        if(finVO != null){
            FinanceiroUtil finUtil = new FinanceiroUtil(finVO);
            finUtil.limparCompensacaoSkw();
            finUtil.limparRenegociacaoSkw();
            finUtil.limparRenegVendaLote();
        }
    }
    /**
     * Copies a record as a new one, with NUFIN and NOSSONUM cleared, ORIGEM F, TIMORIGEM NR and no
     * TIMPARCELA; a null input gives null.
     */
    private DynamicVO cloneNewFinVO(DynamicVO finVO) {
        if(finVO != null){
            DynamicVO cloneFinVO = finVO.buildClone();
            cloneFinVO.setProperty("NUFIN", null);
            cloneFinVO.setProperty("NOSSONUM", null);
            cloneFinVO.setProperty("ORIGEM", "F");
            cloneFinVO.setProperty("TIMORIGEM", "NR");
            cloneFinVO.setProperty("TIMPARCELA", null);
            return cloneFinVO;
        }
        else return null;
    }
}
