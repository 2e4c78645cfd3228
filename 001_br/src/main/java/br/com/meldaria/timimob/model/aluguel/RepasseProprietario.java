/*
 * Generates one owner's share of a rent payout. It creates a payable Financeiro record for the
 * owner, copies the rent's breakdown lines that belong to that owner into TimDetalhamento rows
 * pointing at that record, and issues service notes for the administration and intermediation fees
 * found among those lines. gerar drives the sequence, and gerarFinanceiro must run first because
 * every copied line stores nuFinRepasse, the key the record receives on creation. After the lines
 * are saved, the record is reloaded, settled at once when its value is zero, and its value is
 * split into a retained part and a beneficiaries part by percRetido.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

/**
 * gerar appends to collections created once in the constructor, so a second call on the same
 * instance would also carry over and persist again the lines of the first call.
 */
public class RepasseProprietario {

    /**
     * Owner row: IMPPROPRIETARIO is the partner code, and IMPPERCENTUAL, IMPPERCENTUALRETIDO,
     * IMPCODTIPTIT and IMPCONTACORRENTE feed the record and the apportionment.
     */
    DynamicVO proprietarioVO;
    DynamicVO repasseVO;
    AluguelRepasse aluguel;
    /**
     * NUFIN of the record created by gerarFinanceiro. It is null until then and is used by
     * recarregarRepasse, the copied lines, the settlement and the note header.
     */
    BigDecimal nuFinRepasse;
    /**
     * Part of vlrCheio not retained. It stays zero when percRetido equals CEM_VALUE.
     */
    BigDecimal vlrBeneficiarios;

    /**
     * All lines copied for this owner, persisted together at the end of ratearDetalhamentos.
     */
    private Collection<DynamicVO> detalhamentosRepasseColl;
    /**
     * Subset of the same line objects whose DTLHISTORICO matches the administration fee code; its
     * total drives gerarNotaTxAdm.
     */
    private Collection<DynamicVO> detaTxAdmColl;
    /**
     * Same as above for the intermediation fee code, feeding gerarNotaTxIntermed.
     */
    private Collection<DynamicVO> detaTxIntermedColl;
    private Collection<WrapperVO> detalhamentosColl;

    /**
     * The note numbers stay null when no fee lines exist or the fee is under 0.01. percPosse is a
     * percentage that is divided by 100 when applied.
     */
    private BigDecimal nuNotaTxAdm,
                    nuNotaTxIntermed,
                    percPosse,
                    percRetido,
                    vlrCheio,
                    vlrRetido;

    private RepassesAluguelHelper helper;
    private EntityFacade dwfFacade;
    private EntityFacadeW dwf;

    /**
     * Only reads the owner row and prepares empty collections; nothing is persisted until gerar.
     */
    public RepasseProprietario(RepassesAluguelHelper helper, DynamicVO proprietarioVO, AluguelRepasse aluguel) {
        this.helper = helper;
        this.dwfFacade = EntityFacadeFactoryW.newEntityFacade();
        this.dwf = EntityFacadeW.newDWF();
        this.proprietarioVO = proprietarioVO;
        this.aluguel = aluguel;
        this.percPosse = proprietarioVO.asBigDecimal("IMPPERCENTUAL");
        this.percRetido = proprietarioVO.asBigDecimal("IMPPERCENTUALRETIDO");
        // A missing retained percentage counts as 100, so by default the whole value is retained.
        this.percRetido = this.percRetido == null? new BigDecimal(100)  : this.percRetido;
        this.detalhamentosRepasseColl = new ArrayList<>();
        this.detaTxAdmColl = new ArrayList<>();
        this.detaTxIntermedColl = new ArrayList<>();
    }

    /**
     * Order matters: the record must exist before lines reference it, and the lines must be saved
     * before the record is reloaded and its value read.
     */
    public void gerar(Collection<WrapperVO> detalhamentosColl) throws Exception {
        this.detalhamentosColl = detalhamentosColl;

        gerarFinanceiro();
        ratearDetalhamentos();
        // Reload so the checks below read VLRDESDOB and RECDESP as stored, not the values built in
        // memory by gerarFinanceiro.
        this.recarregarRepasse();

        if (NumberUtil.igualZero(repasseVO.asBigDecimal("VLRDESDOB"))) {
            // Repasse sem valor: baixado imediatamente
            baixarFinanceiroRepasse();
        }

        this.vlrCheio = repasseVO.asBigDecimal("VLRDESDOB");
        this.vlrRetido = this.vlrCheio;
        this.vlrBeneficiarios = BigDecimal.ZERO;
        // Example: vlrCheio 1000 and percRetido 80 give vlrRetido 1000*80/CEM_VALUE, and
        // vlrBeneficiarios is 1000 minus that. The division keeps scale 64.
        if (this.percRetido.compareTo(BigDecimalUtil.CEM_VALUE) != 0) {
            this.vlrRetido = BigDecimalUtil.divide(this.vlrCheio.multiply(percRetido), BigDecimalUtil.CEM_VALUE, 64);
            this.vlrBeneficiarios = this.vlrCheio.subtract(vlrRetido);

            // When the reloaded record has RECDESP 1, the beneficiaries part is stored with its
            // sign flipped.
            if (repasseVO.asInt("RECDESP") == 1)
                this.vlrBeneficiarios = this.vlrBeneficiarios.negate();
        }

        // A note is issued only for a fee type that has at least one matching line. The methods
        // themselves may still return null when the total is too small.
        if (detaTxAdmColl.size() > 0)
            this.nuNotaTxAdm = this.gerarNotaTxAdm();

        if (detaTxIntermedColl.size() > 0)
            this.nuNotaTxIntermed = this.gerarNotaTxIntermed();
    }

    /**
     * Requires nuFinRepasse, so it must not be called before gerarFinanceiro.
     */
    public void recarregarRepasse() throws Exception {
        this.repasseVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinRepasse);
    }

    /**
     * Builds the payable record for the owner with value zero and RECDESP -1. Entry and
     * negotiation dates are today with the time cleared, and the due date is the rent's
     * dataRepasse.
     */
    private void gerarFinanceiro() throws Exception {
        Timestamp now = TimeUtils.getNow();
        repasseVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("Financeiro");
        repasseVO.setProperty("CODPARC", proprietarioVO.asBigDecimal("IMPPROPRIETARIO"));
        // The contact is cleared explicitly, overriding whatever the default instance carries.
        repasseVO.setProperty("CODCONTATO", null);
        repasseVO.setProperty("CODNAT", helper.paramNatRepasses);
        repasseVO.setProperty("CODPROJ", helper.paramProjRepasses);
        repasseVO.setProperty("CODTIPOPER", helper.paramCodTipOperRepasses);
        repasseVO.setProperty("DHTIPOPER", helper.paramTopRepassesVO.asTimestamp("DHALTER"));
        repasseVO.setProperty("CODTIPTIT", proprietarioVO.asBigDecimal("IMPCODTIPTIT"));
        repasseVO.setProperty("CODCENCUS", aluguel.aluguelVO.asBigDecimal("CODCENCUS"));
        repasseVO.setProperty("CODCTABCOINT", aluguel.aluguelVO.asBigDecimal("CODCTABCOINT"));
        repasseVO.setProperty("CODBCO", aluguel.aluguelVO.asBigDecimal("CODBCO"));
        repasseVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
        repasseVO.setProperty("DTENTSAI", TimeUtils.clearTime(now));
        repasseVO.setProperty("DTNEG", TimeUtils.clearTime(now));
        repasseVO.setProperty("DTVENC", aluguel.dataRepasse);
        repasseVO.setProperty("DTVENCINIC", aluguel.dataRepasse);
        repasseVO.setProperty("RECDESP", new BigDecimal(-1));
        repasseVO.setProperty("CODEMP", aluguel.aluguelVO.asBigDecimal("CODEMP"));
        repasseVO.setProperty("NUMNOTA", aluguel.aluguelVO.asBigDecimal("NUMNOTA"));
        repasseVO.setProperty("HISTORICO", proprietarioVO.asDymamicVO("Parceiro").asString("RAZAOSOCIAL"));
        repasseVO.setProperty("TIMORIGEM", "RP");
        repasseVO.setProperty("TIMCONTRATOLOC", aluguel.codContratoLoc);
        repasseVO.setProperty("TIMNEGOCIACAO", aluguel.codNegociacao);
        repasseVO.setProperty("TIMPARCELA", aluguel.aluguelVO.asBigDecimal("TIMPARCELA"));
        // TIMNUFINORIG links back to the rent record this payout comes from.
        repasseVO.setProperty("TIMNUFINORIG", aluguel.nuFin);
        repasseVO.setProperty("TIMCONTAREP", proprietarioVO.asBigDecimal("IMPCONTACORRENTE"));
        repasseVO.setProperty("TIMREPPARCIAL", aluguel.existeRepasseParcial ? "S" : "N");

        dwfFacade.createEntity("Financeiro", (EntityVO) repasseVO);
        // NUFIN is read only after createEntity, because the key is assigned during creation.
        nuFinRepasse = repasseVO.asBigDecimal("NUFIN");
    }

    private void ratearDetalhamentos() throws Exception {
        Timestamp now = TimeUtils.getNow();

        // Every source line is stamped with DTLDHGERREPASSE, even one that ratearDetalhamento
        // skips for belonging to another partner or a contact.
        for (WrapperVO detalhamentoAluguelVO : detalhamentosColl) {
            DynamicVO detalhamentoRateado = ratearDetalhamento(detalhamentoAluguelVO);

            if (detalhamentoRateado != null) {
                detalhamentosRepasseColl.add(detalhamentoRateado);
                // A line matching neither fee history code is still kept in
                // detalhamentosRepasseColl but feeds no note.
                if (helper.paramHistDetlTxAdm.compareTo(detalhamentoRateado.asBigDecimal("DTLHISTORICO")) == 0)
                    detaTxAdmColl.add(detalhamentoRateado);
                else if (helper.paramHistDetlTxIntermed.compareTo(detalhamentoRateado.asBigDecimal("DTLHISTORICO")) == 0)
                    detaTxIntermedColl.add(detalhamentoRateado);
            }

            detalhamentoAluguelVO.set("DTLDHGERREPASSE", now);
        }

        // When no line belongs to this owner, a zero-value placeholder is added, so the record
        // always ends up with at least one line.
        if (detalhamentosRepasseColl.isEmpty()) {
            DynamicVO dtlZeradoRateado = this.ratearDetalhamentoZerado();
            detalhamentosRepasseColl.add(dtlZeradoRateado);
        }

        // Creation happens after classification. The fee collections hold these same objects, so
        // note totals use exactly the values persisted here.
        for (DynamicVO detalhamentoRepasseVO : detalhamentosRepasseColl) {
            dwf.createEntity("TimDetalhamento", detalhamentoRepasseVO);
        }
    }

    /**
     * Three cases. With no partner and no contact, the line is shared by all owners and scaled by
     * percPosse. With the partner equal to this owner and no contact, it goes to this owner in
     * full. Anything else returns null and the line is left out.
     */
    private DynamicVO ratearDetalhamento(DynamicVO detalhamentoAluguelVO) throws Exception {
        DynamicVO detalhamentoRateado = DetalhamentoHelper.duplicar(detalhamentoAluguelVO);
        // These fields are copied one by one after duplicar, so the copy carries them whatever
        // duplicar copies.
        detalhamentoRateado.setProperty("DTLCODIGO", detalhamentoAluguelVO.getProperty("DTLCODIGO"));
        detalhamentoRateado.setProperty("DTLCOMPADM", detalhamentoAluguelVO.getProperty("DTLCOMPADM"));
        detalhamentoRateado.setProperty("DTLPROPORCIONAL", detalhamentoAluguelVO.getProperty("DTLPROPORCIONAL"));
        detalhamentoRateado.setProperty("DLTRECALCIRRF", detalhamentoAluguelVO.getProperty("DLTRECALCIRRF"));
        detalhamentoRateado.setProperty("DTLORIGRENEG", detalhamentoAluguelVO.getProperty("DTLORIGRENEG"));
        detalhamentoRateado.setProperty("DTLPARCEIRO", detalhamentoAluguelVO.getProperty("DTLPARCEIRO"));
        detalhamentoRateado.setProperty("DTLCONTATO", detalhamentoAluguelVO.getProperty("DTLCONTATO"));

        if (detalhamentoAluguelVO.asBigDecimal("DTLPARCEIRO") == null &&
                detalhamentoAluguelVO.asBigDecimal("DTLCONTATO") == null) {
            BigDecimal dtlValor = detalhamentoAluguelVO.asBigDecimal("DTLVALOR");

            // A positive IPTU commission is removed before sharing. Example: DTLVALOR 1500.00
            // minus commission 30.00 gives 1470.00.
            if (detalhamentoAluguelVO.asBigDecimalOrZero("DTLCOMISSAOIPTU").compareTo(BigDecimal.ZERO) > 0)
                dtlValor = BigDecimalUtil.getRounded(dtlValor.subtract(detalhamentoAluguelVO.asBigDecimal("DTLCOMISSAOIPTU")), 2);

            detalhamentoRateado.setProperty("DTLPARCELA", nuFinRepasse);
            // Example: 1470.00 * percPosse 40 = 58800.00, and movePointLeft(2) gives 588.00,
            // rounded to 2 decimals.
            detalhamentoRateado.setProperty("DTLVALOR", BigDecimalUtil.getRounded(dtlValor.multiply(this.percPosse).movePointLeft(2), 2));
            detalhamentoRateado.setProperty("DTLORIGEM", "RP");
            detalhamentoRateado.setProperty("DTLORIGCOMISSAO", null);
            detalhamentoRateado.setProperty("DTLCODORIGEM", null);

            return detalhamentoRateado;
        } else if (detalhamentoAluguelVO.asBigDecimal("DTLPARCEIRO") != null &&
                   detalhamentoAluguelVO.asBigDecimal("DTLPARCEIRO").compareTo(proprietarioVO.asBigDecimal("IMPPROPRIETARIO")) == 0 &&
                   detalhamentoAluguelVO.asBigDecimal("DTLCONTATO") == null) {
            BigDecimal dtlValor = detalhamentoAluguelVO.asBigDecimal("DTLVALOR");

            if (detalhamentoAluguelVO.asBigDecimalOrZero("DTLCOMISSAOIPTU").compareTo(BigDecimal.ZERO) > 0)
                dtlValor = BigDecimalUtil.getRounded(dtlValor.subtract(detalhamentoAluguelVO.asBigDecimal("DTLCOMISSAOIPTU")), 2);

            detalhamentoRateado.setProperty("DTLPARCELA", nuFinRepasse);
            // A line that names this owner directly is not scaled by percPosse, only reduced by
            // the IPTU commission.
            detalhamentoRateado.setProperty("DTLVALOR", dtlValor);
            detalhamentoRateado.setProperty("DTLORIGEM", "RP");
            detalhamentoRateado.setProperty("DTLORIGCOMISSAO", null);
            detalhamentoRateado.setProperty("DTLCODORIGEM", null);

            return detalhamentoRateado;
        } else {
            return null;
        }
    }

    /**
     * Builds, without saving, a single value-zero line of the history type set by the parameter,
     * so an owner with no lines still gets a traceable record.
     */
    private DynamicVO ratearDetalhamentoZerado() throws Exception {
        Timestamp now = TimeUtils.getNow();

        BigDecimal paramHistDtlZero = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlzero");
        WrapperVO tipoDtlVO = this.dwf.findByPK("TimTipoDetalhamento", paramHistDtlZero);

        DynamicVO dtlZeradoVO = this.dwf.newVO("TimDetalhamento");
        dtlZeradoVO.setProperty("DTLVALOR", BigDecimal.ZERO);
        dtlZeradoVO.setProperty("DTLHISTORICO", paramHistDtlZero);
        dtlZeradoVO.setProperty("DTLPARCELA", nuFinRepasse);
        dtlZeradoVO.setProperty("DTLORIGEM", "RP");
        // Interest, admin fee, IRRF, guaranteed and receive/pass flags are taken from the history
        // type, so the placeholder behaves like any line of that type.
        dtlZeradoVO.setProperty("DTLJUROSMULTA", tipoDtlVO.getProperty("HCBJUROS"));
        dtlZeradoVO.setProperty("DTLTAXAADM", tipoDtlVO.getProperty("HCBADM"));
        dtlZeradoVO.setProperty("DTLIRRF", tipoDtlVO.getProperty("HCBIRRF"));
        dtlZeradoVO.setProperty("DTLGARANTIDO", tipoDtlVO.getProperty("HCBGARANTIDO"));
        dtlZeradoVO.setProperty("DTLRECEBEDE", tipoDtlVO.getProperty("HCBRECEBEDE"));
        dtlZeradoVO.setProperty("DTLREPASSAPARA", tipoDtlVO.getProperty("HCBREPASSAPARA"));
        // Movement, start and end dates are all the same moment.
        dtlZeradoVO.setProperty("DTLDATAMOV", now);
        dtlZeradoVO.setProperty("DTLDTINIC", now);
        dtlZeradoVO.setProperty("DTLDTFIM", now);
        // The complement names the rent record's nuFin so the placeholder can be traced back to
        // it.
        dtlZeradoVO.setProperty("DTLCOMPLEMENTO", "Repasse de valor zero ref. nro único " + aluguel.nuFin);
        dtlZeradoVO.setProperty("DTLCONTRATOLOC", aluguel.contratoLocVO.asBigDecimal("LOCCODIGO"));
        // The property comes from the administration contract linked to the lease, not from the
        // lease itself.
        dtlZeradoVO.setProperty("DTLIMOVEL", aluguel.contratoLocVO.asDymamicVO("TimContratoAdm").asBigDecimal("ADMIMOVEL"));

        return dtlZeradoVO;
    }

    /**
     * Settles the record in full under the current user, on its DTENTSAI date, without creating a
     * bank movement.
     */
    private void baixarFinanceiroRepasse() throws Exception {
        BigDecimal codigoUsuario = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
        BaixaHelper baixaHelper = new BaixaHelper(nuFinRepasse, codigoUsuario);
        baixaHelper.setIncluirMovimentoBancario(false);

        DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(repasseVO.asTimestamp("DTENTSAI"), false, false);

        DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
        // Settled, total and pending amounts all take VLRDESDOB, which is zero when gerar calls
        // this.
        valoresBaixa.setVlrBaixa(repasseVO.asBigDecimal("VLRDESDOB").doubleValue());
        valoresBaixa.setVlrTotal(repasseVO.asBigDecimal("VLRDESDOB").doubleValue());

        dadosBaixa.getDadosPendencia().setVlrTotal(repasseVO.asBigDecimal("VLRDESDOB").doubleValue());
        dadosBaixa.getDescisaoBaixa().setDescisao(1);
        dadosBaixa.getDadosAdicionais().setNumeroDevolucao(nuFinRepasse);
        // The operation type depends on RECDESP. For 1 the receivable type is used, for -1 the
        // payable type, and for any other value none is set.
        if (repasseVO.asInt("RECDESP") == 1) {
            dadosBaixa.getDadosAdicionais().setCodTipoOperacao(helper.paramTopBaiRecCom);
        } else if (repasseVO.asInt("RECDESP") == -1) {
            dadosBaixa.getDadosAdicionais().setCodTipoOperacao(helper.paramTopBaiDesCom);
        }

        baixaHelper.baixar(dadosBaixa);
    }

    /**
     * Public but depends on detaTxAdmColl, which only gerar fills. Returns the new note number, or
     * null when the net fee is under 0.01.
     */
    public BigDecimal gerarNotaTxAdm() throws Exception {
        BigDecimal vlrTaxaAdm = TaxaAdministracao.calcularVlrLiquido(detaTxAdmColl);

        // Example: a net fee of 0.004 fails this check and no note is issued, while 0.01 passes.
        if (BigDecimal.valueOf(0.01).compareTo(vlrTaxaAdm) <= 0) {
            // The agency's own series and service code take priority, and the helper's general
            // settings are the fallback when they are null.
            String serieNF = aluguel.imobiliariaVO.asString("IMBSERIENOTATXADM") == null? helper.paramSerieNF :
                                aluguel.imobiliariaVO.asString("IMBSERIENOTATXADM");
            BigDecimal codServ = aluguel.imobiliariaVO.asBigDecimal("IMBCODSERVTXADM") == null? helper.paramServTxAdm :
                                    aluguel.imobiliariaVO.asBigDecimal("IMBCODSERVTXADM");

            if (BigDecimal.valueOf(0.01).compareTo(vlrTaxaAdm) <= 0)
                return incluirNota(buildXmlNota( vlrTaxaAdm, helper.paramNatTxAdmNF, codServ, serieNF));
        }

        return null;
    }

    /**
     * Same flow as gerarNotaTxAdm, using the intermediation lines and the intermediation settings.
     */
    public BigDecimal gerarNotaTxIntermed() throws Exception {
        BigDecimal vlrTaxaIntermed = TaxaAdministracao.calcularVlrLiquido(detaTxIntermedColl);

        if (BigDecimal.valueOf(0.01).compareTo(vlrTaxaIntermed) <= 0) {
            String serieNF = aluguel.imobiliariaVO.asString("IMBSERIENOTATXINTER") == null? helper.paramSerieNF : aluguel.imobiliariaVO.asString("IMBSERIENOTATXINTER");
            BigDecimal codServ = aluguel.imobiliariaVO.asBigDecimal("IMBCODSERVTXINTER") == null? helper.paramServTxTnt : aluguel.imobiliariaVO.asBigDecimal("IMBCODSERVTXINTER");

            if (BigDecimal.valueOf(0.01).compareTo(vlrTaxaIntermed) <= 0)
                return incluirNota(buildXmlNota( vlrTaxaIntermed, helper.paramNatTxTntNF, codServ, serieNF));
        }

        return null;
    }

    /**
     * Builds a nota element with one cabecalho and one item. The fee value fills VLRNOTA and the
     * item's unit, total and cost values, with quantity 1.
     */
    private Element buildXmlNota(BigDecimal valor, BigDecimal paramNatNF, BigDecimal paramServ, String serieNF) throws Exception {
        Timestamp now = TimeUtils.getNow();

        Element cabecalho = new Element("cabecalho");
        // An empty NUNOTA leaves the number to be assigned when the header is included.
        cabecalho.addContent(new Element("NUNOTA").setText(null));

        // Date fields are sent as text in this day/month/year pattern, while HRMOV is the current
        // time as the number HHmmss.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        BigDecimal codEmp = aluguel.aluguelVO.asBigDecimal("CODEMP");
        // A company without a city sends CODCID zero instead of null.
        BigDecimal codCid = aluguel.imobiliariaVO.asDymamicVO("Empresa").asBigDecimalOrZero("CODCID");
        String descricaoContrato = "Contrato - "+aluguel.contratoLocVO.asBigDecimal("LOCCODIGO");

        XMLUtils.addContentElement(cabecalho, "CODPARC", proprietarioVO.asBigDecimal("IMPPROPRIETARIO"));
        XMLUtils.addContentElement(cabecalho, "CODTIPOPER", helper.paramTopNF);
        XMLUtils.addContentElement(cabecalho, "TIPMOV", helper.paramTopNFVO.asString("TIPMOV"));
        XMLUtils.addContentElement(cabecalho, "DHTIPOPER", df.format(helper.paramTopNFVO.asTimestamp("DHALTER")));
        XMLUtils.addContentElement(cabecalho, "CODEMP", codEmp);
        XMLUtils.addContentElement(cabecalho, "CODEMPNEGOC", codEmp);
        XMLUtils.addContentElement(cabecalho, "DTNEG", df.format(now));
        XMLUtils.addContentElement(cabecalho, "DTMOV", df.format(now));
        XMLUtils.addContentElement(cabecalho, "DTFATUR", df.format(now));
        XMLUtils.addContentElement(cabecalho, "HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
        XMLUtils.addContentElement(cabecalho, "DTENTSAI", df.format(now));
        XMLUtils.addContentElement(cabecalho, "DTALTER", df.format(now));
        XMLUtils.addContentElement(cabecalho, "CODCENCUS", aluguel.aluguelVO.asBigDecimal("CODCENCUS"));
        XMLUtils.addContentElement(cabecalho, "CODTIPVENDA", helper.paramTipNegNF);
        XMLUtils.addContentElement(cabecalho, "CODNAT", paramNatNF);
        XMLUtils.addContentElement(cabecalho, "CODPROJ", helper.paramProjRepasses);
        XMLUtils.addContentElement(cabecalho, "VLRNOTA", valor);
        // TIMNUFINORIG ties the note to the payout record that generated it.
        XMLUtils.addContentElement(cabecalho, "TIMNUFINORIG", nuFinRepasse);
        XMLUtils.addContentElement(cabecalho, "OBSERVACAO", descricaoContrato);
        XMLUtils.addContentElement(cabecalho, "SERIENOTA", serieNF);
        XMLUtils.addContentElement(cabecalho, "CODCID", codCid);

        Element itens = new Element("itens");

        Element itemNotaElem = new Element("item");
        itemNotaElem.addContent(new Element("NUNOTA").setText(null));
        XMLUtils.addContentElement(itemNotaElem, "CODPROD", paramServ);
        XMLUtils.addContentElement(itemNotaElem, "CODCFO", helper.paramCodCfopNF);
        XMLUtils.addContentElement(itemNotaElem, "CODEMP", codEmp);
        XMLUtils.addContentElement(itemNotaElem, "OBSERVACAO", descricaoContrato);
        XMLUtils.addContentElement(itemNotaElem, "QTDNEG", new BigDecimal(1));
        XMLUtils.addContentElement(itemNotaElem, "VLRUNIT", valor);
        XMLUtils.addContentElement(itemNotaElem, "VLRTOT", valor);
        XMLUtils.addContentElement(itemNotaElem, "VLRCUS", valor);
        itens.addContent(itemNotaElem);

        Element nota = new Element("nota");
        nota.addContent(cabecalho);
        nota.addContent(itens);

        return nota;
    }

    /**
     * The header must be included first, because the items are attached to the NUNOTA it produces.
     */
    private BigDecimal incluirNota(Element pedidoElem) throws Exception {
        BigDecimal nuNota = null;

        Element cabecalhoElem = XMLUtils.getRequiredChild(pedidoElem, "cabecalho");

        CACHelper cacHelper = new CACHelper();
        BarramentoRegra bRegrasCab = cacHelper.incluirAlterarCabecalho(helper.ctx, cabecalhoElem);

        DynamicVO newCabVO = bRegrasCab.getState().getNewVO();
        // With no new header state, the registered error TIM_E01035 is thrown and no items are
        // included.
        if (newCabVO == null)
            throw (Exception) SKError.registry( TSLevel.ERROR, "TIM_E01035", new Exception("Erro interno: não foi possível incluir a nota."));
        nuNota = newCabVO.asBigDecimal("NUNOTA");

        Element itensElem = XMLUtils.getRequiredChild(pedidoElem, "itens");
        // The item is included under the number just obtained, using the helper's context.
        cacHelper.incluirAlterarItem(nuNota, helper.ctx, itensElem, true);

        return nuNota;
    }

}
