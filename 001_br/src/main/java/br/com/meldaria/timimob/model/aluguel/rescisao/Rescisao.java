/*
 * Handles the termination of a rental contract in three stages, all driven by one rescission
 * record: generating its detail rows, turning them into financial titles, and undoing that. The
 * constructor loads the rescission and the contract's last active negotiation, and every later
 * step reads them through the shared rescisaoVO and negociacao fields. gerarRescisao rebuilds the
 * TimRescisaoLocDetalhamentos rows either through the movement generators or, when the
 * timatiperthais parameter is on, through a proportional penalty split. It then copies the open
 * expense details of future rent titles. efetivarRescisao reads the rows that generation left,
 * creates a closing Financeiro title, and moves each row onto it or into separate penalty titles.
 * cancelarRescisao deletes those titles and their details, restores the expense links, and clears
 * the contract's closing date.
 */
package br.com.meldaria.timimob.model.aluguel.rescisao;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.dwfdata.listeners.TimRescisaoLocDetalhamentosListener;
import br.com.meldaria.timimob.model.aluguel.DespesaVinculadaHelper;
import br.com.meldaria.timimob.model.aluguel.LocacaoBO;
import br.com.meldaria.timimob.model.aluguel.Negociacao;
import br.com.meldaria.timimob.model.aluguel.rescisao.movimentos.AluguelMovimento;
import br.com.meldaria.timimob.model.aluguel.rescisao.movimentos.CalculadorMultaRescisao;
import br.com.meldaria.timimob.model.aluguel.rescisao.movimentos.CondominioMovimento;
import br.com.meldaria.timimob.model.aluguel.rescisao.movimentos.IptuMovimento;
import br.com.meldaria.timimob.model.aluguel.rescisao.movimentos.MultaContratualMovimento;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance is bound to the single rescission loaded in the constructor; none of its fields is
 * reassigned afterwards.
 */
public class Rescisao {
    /**
     * One facade per instance, used for every find, create and delete the class performs.
     */
    private EntityFacadeW dwf = EntityFacadeW.newDWF();
    private Negociacao negociacao;
    private WrapperVO rescisaoVO;
    /**
     * Read once, when the object is built, so a later change to the parameter is not seen by an
     * existing instance; it switches both gerarRescisao and vincularDespesas between their two
     * modes.
     */
    private boolean paramUtilizarThais = MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timatiperthais");

    /**
     * Throws if the contract has no active negotiation, so no instance exists for such a contract.
     */
    public Rescisao(BigDecimal codRescisao) throws Exception {
        this.rescisaoVO = this.dwf.findByPK("TimRescisaoLoc", new Object[]{codRescisao});
        // findNegociacaoAtiva reads rescisaoVO, so this line depends on the assignment above
        // running first.
        this.negociacao = new Negociacao(this.rescisaoVO.asBigDecimal("RECCONTRATOLOC"), this.findNegociacaoAtiva().asBigDecimal("LCRCONTADOR"));
    }
    
    /**
     * Builds a LocacaoBO over the contract named in RECCONTRATOLOC and asks it for the latest
     * active negotiation; a null answer becomes registered error TIM_E01494 instead of a null
     * being passed to Negociacao.
     */
    private DynamicVO findNegociacaoAtiva() throws Exception {
        WrapperVO locacaoVO = this.dwf.findByPK("TimLocacao", new Object[]{this.rescisaoVO.get("RECCONTRATOLOC")});
        LocacaoBO locBO = new LocacaoBO(locacaoVO);
        DynamicVO negociacaoVO = locBO.ultimaNegociacaoAtiva();
        if (negociacaoVO == null) {
            throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01494", new MGEModelException("Não é possível rescindir um contrato sem uma negociação cadastrada."));
        } else {
            return negociacaoVO;
        }
    }
    
    /**
     * Rebuilds the rescission's detail rows from scratch, so calling it again replaces the earlier
     * result rather than adding to it.
     */
    public void gerarRescisao() throws Exception {
        FinderWrapper finderMovimentos = new FinderWrapper("TimRescisaoLocDetalhamentos", "this.RCMRESCISAO = ? ");
        finderMovimentos.setFinderArguments(new Object[]{this.rescisaoVO.asBigDecimal("RECCODIGO")});
        // Every existing detail row of this rescission is deleted before any generator runs; if
        // the order were reversed, the freshly generated rows would be deleted too.
        this.dwf.removeByCriteria(finderMovimentos);
        // Rent movements are generated in both modes.
        AluguelMovimento movAluguel = new AluguelMovimento(this);
        movAluguel.gerarMovimentos();
        // In the standard mode, IPTU movements are always added, while condominium and
        // contractual-penalty movements depend on the extra timrescisaoadd parameter, which is
        // read on each call.
        if (!this.paramUtilizarThais) {
            IptuMovimento movIptu = new IptuMovimento(this);
            movIptu.gerarMovimentos();
            if (MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timrescisaoadd")) {
                CondominioMovimento movCondominio = new CondominioMovimento(this);
                movCondominio.gerarMovimentos();
                MultaContratualMovimento movMulta = new MultaContratualMovimento(this);
                movMulta.gerarMovimentos();
            }
        } else {
            // In the alternative mode, the proportional penalty split replaces all of the IPTU,
            // condominium and penalty generators.
            this.proporcinalizarFinal();
        }
        // Runs last in both modes, so the linked expenses are appended after the generated
        // movements.
        this.vincularDespesas();
    }
    
    
    /**
     * Computes the early-termination penalty with CalculadorMultaRescisao and splits it into up to
     * three detail rows: an owner share, a withholding-tax deduction on that share for a
     * legal-entity tenant, and the administrator's remainder.
     */
    private void proporcinalizarFinal() throws Exception {
        BigDecimal reccodigo = this.rescisaoVO.asBigDecimal("RECCODIGO");
        Timestamp dtRescisao = this.rescisaoVO.asTimestamp("RECDTRESCISAO");
        DynamicVO negociacaoVO = this.negociacao.getNegociacaoVO();
        DynamicVO locacaoVO = this.negociacao.getContratoLocacaoVO();
        // Precondition: the negotiation must already have generated rent installments; otherwise
        // registered error TIM_E01495 is raised and no row is touched.
        if (!"S".equals(negociacaoVO.asString("LCRGEROUPARCELAS"))) {
            throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01495", new MGEModelException("Só é possível rescindir contrato que tenha ao menos uma parcela de aluguel gerada."));
        } else {
            BigDecimal loccodigo = locacaoVO.asBigDecimal("LOCCODIGO");
            BigDecimal vlrAluguelAtualizado = negociacaoVO.asBigDecimal("LCRVALORALUGUELATUAL");
            Timestamp dtTerminoVigencia = negociacaoVO.asTimestamp("LCRDATATERMINO");
            Timestamp dtInicioVigencia = negociacaoVO.asTimestamp("LCRDATAINICIO");
            // The OrZero readers make a contract with no configured months count as zero, not
            // null, in the calculator and in the complement text.
            BigDecimal qtdMesesMultar = locacaoVO.asBigDecimalOrZero("LOCMESESMULTA");
            BigDecimal qtdMesesIsentar = locacaoVO.asBigDecimalOrZero("LOCMESESISENTA");
            // Counts the contract's receivable rent titles (origin AL, RECDESP 1, not from
            // renegotiation) that have a settlement date; NVL turns the empty case into 0. Only
            // M_QTDALUPG is read below, and only for the complement text.
            StringBuilder sqlFinPagos = new StringBuilder();
            sqlFinPagos.append(" SELECT  ");
            sqlFinPagos.append(" 	NVL(SUM(CASE WHEN DHBAIXA IS NULL THEN 0 ELSE 1 END), 0) M_QTDALUPG, ");
            sqlFinPagos.append(" 	COUNT(1) M_PRAZOVIG ");
            sqlFinPagos.append(" FROM TGFFIN ");
            sqlFinPagos.append(" WHERE TIMCONTRATOLOC = ? ");
            sqlFinPagos.append(" AND TIMORIGEM = 'AL' ");
            sqlFinPagos.append(" AND RECDESP = 1 ");
            sqlFinPagos.append(" AND NVL(TIMORIGRENEG,'N') = 'N' ");
            List<Map<String, Object>> rowsFinPagos = Query.findRows(sqlFinPagos.toString(), new Object[]{loccodigo});
            // An aggregate with no GROUP BY always returns exactly one row, so get(0) is safe even
            // when the contract has no matching titles.
            Map<String, Object> rowFinPago = rowsFinPagos.get(0);
            BigDecimal qtdAlugueisPagos = (BigDecimal)rowFinPago.get("M_QTDALUPG");
            CalculadorMultaRescisao calcMulta = new CalculadorMultaRescisao();
            calcMulta.setDtRescisao(dtRescisao);
            calcMulta.setDtTerminoVigencia(dtTerminoVigencia);
            calcMulta.setValorAluguelAtualizado(vlrAluguelAtualizado);
            calcMulta.setQtdMesesMultar(qtdMesesMultar);
            calcMulta.setQtdMesesIsentar(qtdMesesIsentar);
            calcMulta.setDtInicioVigencia(dtInicioVigencia);
            // The calculator receives the rescission and term dates, the updated rent, and the
            // months to charge and to waive; its result is the total penalty that the rows below
            // split.
            BigDecimal valorMulta = calcMulta.calcularValorMulta();
            // Penalties of 0.01 or less produce no rows at all, so neither the owner row nor the
            // administrator row exists for them.
            if (valorMulta.doubleValue() > 0.01d) {
                MathContext mc = MathContext.DECIMAL128;
                DynamicVO contratoAdmVO = locacaoVO.asDymamicVO("TimContratoAdm");
                // The administration contract stores the owner's share as a percentage, so 40
                // becomes 0.4 here under DECIMAL128.
                BigDecimal percMultaRepProprietario = contratoAdmVO.asBigDecimalOrZero("ADMPERCREPMULTAPROPRIE").divide(BigDecimal.valueOf(100), mc);
                BigDecimal vlrPercMultaRepPropriet = BigDecimal.ZERO;
                BigDecimal histMultaRescisoria = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timtpdtlmulres");
                // Any earlier penalty rows with this history code are removed first, so the owner
                // and administrator rows created below are the only ones for this rescission.
                this.dwf.removeByCriteria("TimRescisaoLocDetalhamentos", "RCMRESCISAO = ?  AND RCMHISTORICO = ?", new Object[]{reccodigo, histMultaRescisoria});
                DynamicVO movVO;
                // With a zero owner percentage, this block is skipped, vlrPercMultaRepPropriet
                // stays zero, and the whole penalty goes to the administrator row.
                if (percMultaRepProprietario.doubleValue() > 0.0d) {
                    // Example: a penalty of 3000.00 at 0.4 gives an owner share of 1200.00,
                    // rounded by NumberUtil.round; the administrator row later receives 3000.00 -
                    // 1200.00 = 1800.00.
                    vlrPercMultaRepPropriet = NumberUtil.round(valorMulta.multiply(percMultaRepProprietario, mc));
                    movVO = this.dwf.newVO("TimRescisaoLocDetalhamentos");
                    movVO.setProperty("RCMRESCISAO", reccodigo);
                    movVO.setProperty("RCMHISTORICO", histMultaRescisoria);
                    movVO.setProperty("RCMVALOR", vlrPercMultaRepPropriet);
                    movVO.setProperty("RCMCOMPLEMENTO", "MESES CUMPRIDOS: " + qtdAlugueisPagos + " - MESES P/ ISENÇÃO : " + qtdMesesIsentar);
                    movVO.setProperty("RCMRECEBEDE", "I");
                    // Collected from the tenant ("I") and passed on with code "L", unlike the
                    // administrator row further down, which uses "A".
                    movVO.setProperty("RCMREPASSAPARA", "L");
                    this.dwf.createEntity("TimRescisaoLocDetalhamentos", movVO);
                    // Precondition: the contract needs at least one tenant flagged LCLBOLETO =
                    // 'S'; with none, iterator().next() throws NoSuchElementException. Only the
                    // first match is examined.
                    WrapperVO inquilinoRespList = (WrapperVO)this.dwf.findByFinder(new FinderWrapper("TimLocatario", "this.LCLLOCACAO = ? AND this.LCLBOLETO = 'S'", new Object[]{loccodigo})).iterator().next();
                    // Only a tenant whose partner TIPPESSOA is "J" triggers the withholding-tax
                    // row.
                    boolean inquilinoRespEhPJ = "J".equals(inquilinoRespList.asDymamicVO("Parceiro").asString("TIPPESSOA"));
                    if (inquilinoRespEhPJ) {
                        BigDecimal percIRRF = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timpercirdtlres");
                        BigDecimal histIRRFDtlResc = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timirrfdtlrec");
                        // The rate is computed on the owner share, not on the whole penalty.
                        // Example: an owner share of 1200.00 at a parameter of 1.5 gives 1200.00 ×
                        // 0.015 = 18.00.
                        BigDecimal vlrPercIRRF = NumberUtil.round(vlrPercMultaRepPropriet.multiply(percIRRF.divide(BigDecimal.valueOf(100), mc), mc));
                        DynamicVO movVO2 = this.dwf.newVO("TimRescisaoLocDetalhamentos");
                        movVO2.setProperty("RCMRESCISAO", reccodigo);
                        movVO2.setProperty("RCMHISTORICO", histIRRFDtlResc);
                        movVO2.setProperty("RCMVALOR", vlrPercIRRF);
                        movVO2.setProperty("RCMCOMPLEMENTO", "Dedução de " + percIRRF.toString() + "% sobre o valor da multa da rescisão gerada para o proprietário");
                        movVO2.setProperty("RCMRECEBEDE", "I");
                        movVO2.setProperty("RCMREPASSAPARA", "L");
                        this.dwf.createEntity("TimRescisaoLocDetalhamentos", movVO2);
                    }
                }
                // The administrator's row always carries the unrounded remainder, so the owner row
                // and this row add up to exactly valorMulta.
                BigDecimal vlrPercMultaRepAdm = valorMulta.subtract(vlrPercMultaRepPropriet, mc);
                movVO = this.dwf.newVO("TimRescisaoLocDetalhamentos");
                movVO.setProperty("RCMRESCISAO", reccodigo);
                movVO.setProperty("RCMHISTORICO", histMultaRescisoria);
                movVO.setProperty("RCMVALOR", vlrPercMultaRepAdm);
                movVO.setProperty("RCMCOMPLEMENTO", "MESES CUMPRIDOS: " + qtdAlugueisPagos + " - MESES P/ ISENÇÃO : " + qtdMesesIsentar);
                movVO.setProperty("RCMRECEBEDE", "I");
                movVO.setProperty("RCMREPASSAPARA", "A");
                this.dwf.createEntity("TimRescisaoLocDetalhamentos", movVO);
            }

        }
    }

    /**
     * Copies into this rescission the expense-linked details of the contract's future rent titles,
     * recording where each came from so that efetivarRescisao and cancelarRescisao can move the
     * link and restore it.
     */
    private void vincularDespesas() throws Exception {
        StringBuilder whereDtlsDesp = new StringBuilder();
        // Matches details whose rent title is still open (no DHBAIXA), belongs to this contract
        // with a positive negotiation, has origin AL, is not from renegotiation, and has an
        // initial due date strictly after the rescission date.
        whereDtlsDesp.append(" EXISTS ( ");
        whereDtlsDesp.append(" 	SELECT 1  ");
        whereDtlsDesp.append(" 	FROM TGFFIN  ");
        whereDtlsDesp.append(" 	WHERE NUFIN = this.DTLPARCELA ");
        whereDtlsDesp.append(" 	AND DHBAIXA IS NULL  ");
        whereDtlsDesp.append(" 	AND TIMCONTRATOLOC = ?  ");
        whereDtlsDesp.append(" 	AND TIMNEGOCIACAO > 0 ");
        whereDtlsDesp.append(" 	AND TIMORIGEM = 'AL'  ");
        whereDtlsDesp.append(" 	AND DTVENCINIC > ? ");
        whereDtlsDesp.append(" 	AND nullValue(TIMORIGRENEG,'N')='N' ");
        whereDtlsDesp.append(" ) ");
        // Only details that carry an expense title (DTLFINDESP) and that are not themselves from
        // renegotiation qualify.
        whereDtlsDesp.append(" AND DTLFINDESP IS NOT NULL ");
        whereDtlsDesp.append(" AND nullValue(DTLORIGRENEG,'N')='N' ");
        // The values are added in the order of the placeholders: contract and rescission date for
        // the EXISTS clause first, then the six history codes for the NOT IN list.
        List<Object> paramsDtlsDesp = new ArrayList<>();
        paramsDtlsDesp.add(this.rescisaoVO.get("RECCONTRATOLOC"));
        paramsDtlsDesp.add(this.rescisaoVO.get("RECDTRESCISAO"));
        // In the standard mode, the history codes configured for rent, condominium, condominium
        // commission, IPTU, IPTU commission and contractual penalty are excluded; in the
        // alternative mode, nothing is excluded by history.
        if (!this.paramUtilizarThais) {
            whereDtlsDesp.append(" AND DTLHISTORICO NOT IN (?,?,?,?,?,?) ");
            BigDecimal paramHistAluguel = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timhistdetlalug");
            BigDecimal paramHistCondominio = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdtlcondom");
            BigDecimal paramHistCondominioComissao = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdtlcomicond");
            BigDecimal paramHistIptu = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdtliptu");
            BigDecimal paramHistIptuComissao = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdtlcmiptu");
            BigDecimal paramHistMulta = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdtlmltctr");
            paramsDtlsDesp.add(paramHistAluguel);
            paramsDtlsDesp.add(paramHistCondominio);
            paramsDtlsDesp.add(paramHistCondominioComissao);
            paramsDtlsDesp.add(paramHistIptu);
            paramsDtlsDesp.add(paramHistIptuComissao);
            paramsDtlsDesp.add(paramHistMulta);
        }
        Collection<WrapperVO> dtlsDespColl = this.dwf.findByFinder("TimDetalhamento", whereDtlsDesp.toString(), paramsDtlsDesp.toArray());
        Iterator<WrapperVO> dtlsDespIterator = dtlsDespColl.iterator();

        while(dtlsDespIterator.hasNext()) {
            WrapperVO detaVO = dtlsDespIterator.next();
            // Each matching detail becomes one rescission row that copies its values, periods,
            // IPTU and expense fields.
            DynamicVO movVO = this.dwf.newVO("TimRescisaoLocDetalhamentos");
            movVO.setProperty("RCMRESCISAO", this.rescisaoVO.get("RECCODIGO"));
            movVO.setProperty("RCMHISTORICO", detaVO.get("DTLHISTORICO"));
            movVO.setProperty("RCMRECEBEDE", detaVO.get("DTLRECEBEDE"));
            movVO.setProperty("RCMREPASSAPARA", detaVO.get("DTLREPASSAPARA"));
            movVO.setProperty("RCMVALOR", detaVO.get("DTLVALOR"));
            movVO.setProperty("RCMCOMPLEMENTO", detaVO.get("DTLCOMPLEMENTO"));
            movVO.setProperty("RCMDTINICIO", detaVO.get("DTLDTINIC"));
            movVO.setProperty("RCMDTFIM", detaVO.get("DTLDTFIM"));
            movVO.setProperty("RCMCODIPTU", detaVO.get("DTLCODIPTU"));
            movVO.setProperty("RCMPARCELAIPTU", detaVO.get("DTLPARCELAIPTU"));
            movVO.setProperty("RCMPARCDESP", detaVO.get("DTLPARCDESP"));
            movVO.setProperty("RCMDTVENCDESP", detaVO.get("DTLDTVENCDESP"));
            movVO.setProperty("RCMIMOVEL", detaVO.get("DTLIMOVEL"));
            // Both generation flags are "N", so efetivarRescisao posts these rows onto the closing
            // title rather than splitting them into separate penalty titles.
            movVO.setProperty("RCMGERADESP", "N");
            movVO.setProperty("RCMGERAALUG", "N");
            movVO.setProperty("RCMFINDESP", detaVO.get("DTLFINDESP"));
            // The detail's parcel and code together form the key that later finds the original
            // TimDetalhamento again; RCMORIGEMDESPESA = "S" marks the row as copied.
            movVO.setProperty("RCMNUFINORIGEM", detaVO.get("DTLPARCELA"));
            movVO.setProperty("RCMDTLORIGEM", detaVO.get("DTLCODIGO"));
            movVO.setProperty("RCMORIGEMDESPESA", "S");
            this.dwf.createEntity("TimRescisaoLocDetalhamentos", movVO);
        }

    }

    /**
     * Deletes the detail rows of this rescission tied to each given expense title. An empty
     * collection deletes nothing; a repeated NUFIN only repeats the same delete.
     */
    public void removerDtlsDespesa(Collection<BigDecimal> despesasFinColl) throws Exception {

        for(Iterator<BigDecimal> nufinIterator = despesasFinColl.iterator(); nufinIterator.hasNext();) {
            BigDecimal paramNufinDespesa = nufinIterator.next();
            this.dwf.removeByCriteria("TimRescisaoLocDetalhamentos", "RCMRESCISAO=? AND RCMFINDESP=?", new Object[]{this.rescisaoVO.get("RECCODIGO"), paramNufinDespesa});
       }
    }
    
    /**
     * Turns the rescission rows into financial records and returns the closing title.
     * Precondition: RECDTPAGAMENTO must be set, or registered error TIM_E01496 is raised before
     * anything is created.
     */
    public WrapperVO efetivarRescisao() throws Exception {
        if (this.rescisaoVO.asTimestamp("RECDTPAGAMENTO") == null) {
            throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01496", new MGEModelException("Defina uma data de pagamento da rescisão para gerar a parcela de fechamento."));
        } else {
            // The checklist is checked before any entity is created, so a failure here leaves
            // nothing behind.
            this.validarCheckList();
            DynamicVO contratoLocVO = this.negociacao.getContratoLocacaoVO();
            DynamicVO contaBancariaVO = contratoLocVO.asDymamicVO("ContaBancaria");
            DynamicVO financeiroFechamentoVO = this.dwf.newVO("Financeiro");
            // The closing title is charged to the contract's responsible tenant as returned by
            // Negociacao.
            financeiroFechamentoVO.setProperty("CODPARC", this.negociacao.getInquilinoRespVO().asBigDecimal("LCLLOCATARIO"));
            // Guaranteed contracts ("S") use the guaranteed-rent nature; all others use the
            // ordinary rent nature.
            if ("S".equals(contratoLocVO.asString("LOCGARANTIDO"))) {
                financeiroFechamentoVO.setProperty("CODNAT", this.negociacao.getParamNatAlugueisGaran());
            } else {
                financeiroFechamentoVO.setProperty("CODNAT", this.negociacao.getParamNatAlugueis());
            }

            financeiroFechamentoVO.setProperty("CODPROJ", this.negociacao.getParamProjAlugueis());
            financeiroFechamentoVO.setProperty("CODTIPOPER", this.negociacao.getParamCodTipOperAlugueis());
            financeiroFechamentoVO.setProperty("CODTIPTIT", this.negociacao.getParamTipTitAlugueis());
            financeiroFechamentoVO.setProperty("DHTIPOPER", this.negociacao.getParamTopAlugueisVO().asTimestamp("DHALTER"));
            financeiroFechamentoVO.setProperty("CODCENCUS", this.negociacao.getImobiliariaVO().asBigDecimal("IMBCODCENCUSLOCACAO"));
            financeiroFechamentoVO.setProperty("CODCTABCOINT", contratoLocVO.asBigDecimal("LOCCONTACORRENTE"));
            // The title is created with a zero split value; the amounts live in the
            // TimDetalhamento rows attached to it below.
            financeiroFechamentoVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
            financeiroFechamentoVO.setProperty("DTENTSAI", TimeUtils.clearTime(TimeUtils.getNow()));
            // The negotiation date is the rescission date with its time cleared, while the entry
            // date is today; both the due date and the initial due date are the payment date.
            financeiroFechamentoVO.setProperty("DTNEG", TimeUtils.clearTime(this.rescisaoVO.asTimestamp("RECDTRESCISAO")));
            financeiroFechamentoVO.setProperty("DTVENC", this.rescisaoVO.asTimestamp("RECDTPAGAMENTO"));
            financeiroFechamentoVO.setProperty("DTVENCINIC", this.rescisaoVO.asTimestamp("RECDTPAGAMENTO"));
            financeiroFechamentoVO.setProperty("RECDESP", BigDecimal.ONE);
            financeiroFechamentoVO.setProperty("CODEMP", contaBancariaVO.asBigDecimal("CODEMP"));
            financeiroFechamentoVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
            financeiroFechamentoVO.setProperty("NUMNOTA", contratoLocVO.asBigDecimal("LOCCODIGO"));
            // The closing title continues the negotiation's numbering. Example: if getParcelaIni()
            // returns 10, this is installment 11, and any split penalty titles become 12, 13 and
            // so on.
            financeiroFechamentoVO.setProperty("SERIENOTA", (new BigDecimal(this.negociacao.getParcelaIni() + 1)).toString());
            financeiroFechamentoVO.setProperty("HISTORICO", "Parcela " + (this.negociacao.getParcelaIni() + 1));
            // Origin "FC" together with TIMRESCISAOLOC is what lets cancelarRescisao find every
            // title this rescission created.
            financeiroFechamentoVO.setProperty("TIMORIGEM", "FC");
            financeiroFechamentoVO.setProperty("TIMCONTRATOLOC", this.negociacao.getNegociacaoVO().asBigDecimal("LCRCONTRATO"));
            financeiroFechamentoVO.setProperty("TIMNEGOCIACAO", this.negociacao.getNegociacaoVO().asBigDecimal("LCRCONTADOR"));
            financeiroFechamentoVO.setProperty("TIMPARCELA", new BigDecimal(this.negociacao.getParcelaIni() + 1));
            financeiroFechamentoVO.setProperty("TIMRESCISAOLOC", this.rescisaoVO.asBigDecimal("RECCODIGO"));
            // The bank account's fee (zero when absent) is charged unless the negotiation is
            // exempt from the slip fee.
            if (!"S".equals(this.negociacao.getNegociacaoVO().asString("LCRISENTATARIFABOL"))) {
                financeiroFechamentoVO.setProperty("VLRVENDOR", contaBancariaVO.asBigDecimalOrZero("TAXA"));
            }

            // The created wrapper supplies the NUFIN and the contract, negotiation and origin
            // fields that each detail below copies.
            WrapperVO fechamentoVO = this.dwf.createEntity("Financeiro", financeiroFechamentoVO);
            // Valores recebidos do inquilino primeiro, depois os repassados a ele
            StringBuilder sqlOrderBy = new StringBuilder();
            sqlOrderBy.append(" CASE  ");
            sqlOrderBy.append(" 	WHEN this.RCMRECEBEDE = CHR(73) THEN this.RCMVALOR  ");
            sqlOrderBy.append(" 	WHEN this.RCMREPASSAPARA = CHR(73) THEN this.RCMVALOR * (-1)  ");
            sqlOrderBy.append(" 	ELSE 0  ");
            sqlOrderBy.append(" END DESC,  ");
            sqlOrderBy.append(" this.RCMCODIGO  ");
            FinderWrapper finderMovimentos = new FinderWrapper("TimRescisaoLocDetalhamentos", "this.RCMRESCISAO = ? ");
            finderMovimentos.setFinderArguments(new Object[]{this.rescisaoVO.asBigDecimal("RECCODIGO")});
            finderMovimentos.setOrderBy(sqlOrderBy.toString());
            Collection<WrapperVO> movColl = this.dwf.findByFinder(finderMovimentos);
            Iterator<WrapperVO> movIterator = movColl.iterator();

            // The nested loops run the row loop once; control always reaches the return after the
            // iterator is exhausted.
            while(true) {
                while(true) {
                    while(movIterator.hasNext()) {
                        WrapperVO movVO = movIterator.next();
                        WrapperVO dtlOrigVO;
                        // For a copied expense row, the link is taken off the original detail; the
                        // new detail below receives the same RCMFINDESP, so the expense ends up
                        // tied to the closing title instead.
                        if (movVO.asBoolean("RCMORIGEMDESPESA")) {
                            dtlOrigVO = this.dwf.findByPK("TimDetalhamento", new Object[]{movVO.get("RCMNUFINORIGEM"), movVO.get("RCMDTLORIGEM")});
                            dtlOrigVO.set("DTLFINDESP", null);
                            dtlOrigVO.persist();
                        }

                        // Rows not marked RCMGERAALUG become one detail on the closing title;
                        // marked rows are spread across their own titles by
                        // gerarMultaContratualAvulsa.
                        if (!movVO.asBoolean("RCMGERAALUG")) {
                            // The detail type provides the interest, administration-fee,
                            // withholding and guaranteed flags that the new detail copies.
                            WrapperVO tipoDtlVO = this.dwf.findByPK("TimTipoDetalhamento", new Object[]{movVO.asBigDecimal("RCMHISTORICO")});
                            DynamicVO detaVO = this.dwf.newVO("TimDetalhamento");
                            detaVO.setProperty("DTLPARCELA", fechamentoVO.getProperty("NUFIN"));
                            detaVO.setProperty("DTLRECEBEDE", movVO.getProperty("RCMRECEBEDE"));
                            detaVO.setProperty("DTLREPASSAPARA", movVO.getProperty("RCMREPASSAPARA"));
                            detaVO.setProperty("DTLHISTORICO", movVO.getProperty("RCMHISTORICO"));
                            detaVO.setProperty("DTLJUROSMULTA", tipoDtlVO.getProperty("HCBJUROS"));
                            detaVO.setProperty("DTLTAXAADM", tipoDtlVO.getProperty("HCBADM"));
                            detaVO.setProperty("DTLIRRF", tipoDtlVO.getProperty("HCBIRRF"));
                            // Values are rounded to two decimals here, so an unrounded row such as
                            // the administrator's penalty share is posted at cents.
                            detaVO.setProperty("DTLVALOR", BigDecimalUtil.getRounded(movVO.asBigDecimal("RCMVALOR"), 2));
                            detaVO.setProperty("DTLCOMPLEMENTO", movVO.getProperty("RCMCOMPLEMENTO"));
                            detaVO.setProperty("DTLDATAMOV", new Timestamp(System.currentTimeMillis()));
                            detaVO.setProperty("DTLCONTRATOLOC", fechamentoVO.getProperty("TIMCONTRATOLOC"));
                            detaVO.setProperty("DTLNEGOCIACAO", fechamentoVO.getProperty("TIMNEGOCIACAO"));
                            detaVO.setProperty("DTLORIGEM", fechamentoVO.getProperty("TIMORIGEM"));
                            detaVO.setProperty("DTLGARANTIDO", tipoDtlVO.getProperty("HCBGARANTIDO"));
                            detaVO.setProperty("DTLDTINIC", movVO.getProperty("RCMDTINICIO"));
                            detaVO.setProperty("DTLDTFIM", movVO.getProperty("RCMDTFIM"));
                            detaVO.setProperty("DTLCODIPTU", movVO.getProperty("RCMCODIPTU"));
                            detaVO.setProperty("DTLIMOVEL", movVO.getProperty("RCMIMOVEL"));
                            detaVO.setProperty("DTLPARCELAIPTU", movVO.getProperty("RCMPARCELAIPTU"));
                            detaVO.setProperty("DTLPARCDESP", movVO.getProperty("RCMPARCDESP"));
                            detaVO.setProperty("DTLDTVENCDESP", movVO.getProperty("RCMDTVENCDESP"));
                            detaVO.setProperty("DTLFINDESP", movVO.getProperty("RCMFINDESP"));
                            detaVO = this.dwf.createEntity("TimDetalhamento", detaVO);
                        } else {
                            this.gerarMultaContratualAvulsa(movVO);
                        }
                    }

                    // The generated flag is set only after every row has been posted, so an
                    // exception midway leaves it unchanged.
                    this.rescisaoVO.setProperty("RECGEROURESCISAO", "S");
                    this.rescisaoVO.persist();
                    return fechamentoVO;
                }
            }
        }
    }

    /**
     * Reverses efetivarRescisao. The listener flag stays set for the whole operation and is reset
     * in finally, so it is cleared even when an exception is thrown.
     */
    public void cancelarRescisao() throws Exception {
        try {
            JapeSession.putProperty(TimRescisaoLocDetalhamentosListener.CANCELANDO_RESCISAO, Boolean.TRUE);
            Collection<WrapperVO> movColl = this.dwf.findByFinder("TimRescisaoLocDetalhamentos", "this.RCMRESCISAO = ?", this.rescisaoVO.get("RECCODIGO"));
            FinderWrapper finderParcelas = new FinderWrapper("Financeiro", "this.TIMRESCISAOLOC = ?", this.rescisaoVO.asBigDecimal("RECCODIGO"));
            Collection<WrapperVO> parcelasColl = this.dwf.findByFinder(finderParcelas);
            BigDecimal codContratoLoc = null;
            // Only when both titles and rows exist are the titles torn down; otherwise the method
            // only reopens the contract and resets the flag, which covers a rescission that was
            // never made effective.
            if (!parcelasColl.isEmpty() && !movColl.isEmpty()) {
                Iterator<WrapperVO> iterator = parcelasColl.iterator();

                while(true) {
                    while(iterator.hasNext()) {
                        WrapperVO parcelaVO = iterator.next();
                        // A title whose full or partial transfer has already been generated blocks
                        // the cancellation with registered error TIM_E01497; titles visited
                        // earlier in this loop have already been removed by then.
                        if (parcelaVO.getProperty("TIMDHGERREPASSE") == null && parcelaVO.getProperty("TIMDHGERREPPARCIAL") == null) {
                            // Only details of this title that carry an expense title are examined
                            // here; they are removed along with it below.
                            FinderWrapper finderDtlsDesp = new FinderWrapper("TimDetalhamento", "this.DTLPARCELA = ? AND this.DTLFINDESP IS NOT NULL ", new Object[]{parcelaVO.asBigDecimal("NUFIN")});
                            Collection<WrapperVO> dtlsDespColl = this.dwf.findByFinder(finderDtlsDesp);
                            // The contract code comes from the last title processed and is used
                            // afterwards to reopen the contract.
                            codContratoLoc = parcelaVO.asBigDecimal("TIMCONTRATOLOC") != null ? parcelaVO.asBigDecimal("TIMCONTRATOLOC") : null;
                            DespesaVinculadaHelper despHelper = new DespesaVinculadaHelper();
                            Iterator<WrapperVO> dtlDespIterator = dtlsDespColl.iterator();

                            while(dtlDespIterator.hasNext()) {
                                WrapperVO dtlDespVO = dtlDespIterator.next();
                                boolean geradoNaRescisao = true;
                                // An expense whose NUFIN matches some rescission row's RCMFINDESP
                                // came from an existing detail; one with no match is treated as
                                // created by the rescission. Both sides use zero for null, so two
                                // nulls count as a match.
                                Iterator<WrapperVO> movIterator = movColl.iterator();

                                while(movIterator.hasNext()) {
                                    WrapperVO movVO = movIterator.next();
                                    if (movVO.asBigDecimalOrZero("RCMFINDESP").compareTo(dtlDespVO.asBigDecimalOrZero("DTLFINDESP")) == 0) {
                                        geradoNaRescisao = false;
                                        break;
                                    }
                                }

                                if (geradoNaRescisao) {
                                    // An expense created by the rescission is cancelled through
                                    // DespesaVinculadaHelper; a carried-over expense only has its
                                    // link cleared so that it survives.
                                    despHelper.cancelarFinDespesaAluguel(dtlDespVO);
                                } else {
                                    dtlDespVO.set("DTLFINDESP", null);
                                    dtlDespVO.persist();
                                }

                                // The detail is deleted in either case, and then the title itself.
                                dtlDespVO.remove();
                            }

                            parcelaVO.remove();
                        } else {
                            throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01497", new MGEModelException("Não foi possível cancelar a Rescisão, uma ou mais parcelas já possuem repasse."));
                        }
                    }

                    // After the titles are gone, every original detail from which an expense was
                    // copied gets its link back, undoing the clearing done in efetivarRescisao.
                    iterator = movColl.iterator();

                    while(iterator.hasNext()) {
                        WrapperVO movVO = iterator.next();
                        if (movVO.asBoolean("RCMORIGEMDESPESA")) {
                            WrapperVO dtlOrigVO = this.dwf.findByPK("TimDetalhamento", new Object[]{movVO.get("RCMNUFINORIGEM"), movVO.get("RCMDTLORIGEM")});
                            dtlOrigVO.set("DTLFINDESP", movVO.get("RCMFINDESP"));
                            dtlOrigVO.persist();
                        }
                    }
                    break;
                }
            } else {
                // With no titles or no rows, the contract is taken from the negotiation instead.
                codContratoLoc = this.negociacao.getContratoLocacaoVO().asBigDecimal("LOCCODIGO");
            }

            DynamicVO contratoLocVO = this.dwf.findByPK("TimLocacao", new Object[]{codContratoLoc});
            // Clearing the closing date reopens the contract.
            contratoLocVO.setProperty("LOCDATAENCERRAMENTO", null);
            ((WrapperVO)contratoLocVO).persist();
            this.rescisaoVO.setProperty("RECGEROURESCISAO", "N");
            this.rescisaoVO.persist();
        } finally {
            JapeSession.putProperty(TimRescisaoLocDetalhamentosListener.CANCELANDO_RESCISAO, Boolean.FALSE);
        }
    }

    /**
     * Applies only when the timexgchkrecloc parameter is on. At least one checklist must be linked
     * to the rescission (error TIM_E01498), and every linked checklist must have CHKCONCLUIDO =
     * "S"; the first incomplete one raises TIM_E01499 with its number.
     */
    private void validarCheckList() throws Exception {
        if (MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timexgchkrecloc")) {
            FinderWrapper finder = new FinderWrapper("TimCheckList", " CHKRESCISAOLOC = ? ", new Object[]{this.rescisaoVO.asBigDecimal("RECCODIGO")});
            Collection<DynamicVO> checkListColl = (Collection<DynamicVO>) (Collection) this.dwf.findByFinder(finder);
            if (checkListColl.isEmpty()) {
                throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01498", new MGEModelException("É necessário vincular um check-list à rescisão antes de efetivar"));
            }

            Iterator<DynamicVO> checkListIterator = checkListColl.iterator();

            while(checkListIterator.hasNext()) {
                DynamicVO checkListVO = checkListIterator.next();
                if (!"S".equals(checkListVO.asString("CHKCONCLUIDO"))) {
                    throw (MGEModelException)SKError.registry(TSLevel.ERROR, "TIM_E01499", new MGEModelException("É necessário concluir o check-list de número (" + checkListVO.asBigDecimal("CHKNUCHECK") + ") para efetivar a rescisão."));
                }
            }
        }

    }

    /**
     * Splits a penalty row into titles of at most one rent each, numbered and dated after the
     * closing title, with one detail on each.
     */
    private void gerarMultaContratualAvulsa(WrapperVO movVO) throws Exception {
        BigDecimal vlrAluguel = this.negociacao.getNegociacaoVO().asBigDecimal("LCRVALORALUGUEL");
        BigDecimal vlrTotMulta = BigDecimalUtil.getRounded(movVO.asBigDecimal("RCMVALOR"), 2);
        // The division is done in double, and the loop runs while i is below it, so a partial rent
        // adds one more title. Example: 2500.00 against a rent of 1000.00 gives 2.5, so i = 0, 1,
        // 2 produce titles of 1000.00, 1000.00 and 500.00.
        double qtdParcelas = vlrTotMulta.doubleValue() / vlrAluguel.doubleValue();

        for(int i = 0; i < qtdParcelas; ++i) {
            // Each title takes a full rent, or whatever is left when the remainder is smaller.
            BigDecimal vlrMulta = vlrTotMulta.compareTo(vlrAluguel) < 0 ? vlrTotMulta : vlrAluguel;
            vlrTotMulta = vlrTotMulta.subtract(vlrMulta, MathContext.DECIMAL64);
            DynamicVO contratoLocVO = this.negociacao.getContratoLocacaoVO();
            DynamicVO contaBancariaVO = contratoLocVO.asDymamicVO("ContaBancaria");
            DynamicVO financeiroMultaVO = this.dwf.newVO("Financeiro");
            financeiroMultaVO.setProperty("CODPARC", this.negociacao.getInquilinoRespVO().getProperty("LCLLOCATARIO"));
            if ("S".equals(contratoLocVO.asString("LOCGARANTIDO"))) {
                financeiroMultaVO.setProperty("CODNAT", this.negociacao.getParamNatAlugueisGaran());
            } else {
                financeiroMultaVO.setProperty("CODNAT", this.negociacao.getParamNatAlugueis());
            }

            financeiroMultaVO.setProperty("CODPROJ", this.negociacao.getParamProjAlugueis());
            financeiroMultaVO.setProperty("CODTIPOPER", this.negociacao.getParamCodTipOperAlugueis());
            financeiroMultaVO.setProperty("CODTIPTIT", this.negociacao.getParamTipTitAlugueis());
            financeiroMultaVO.setProperty("DHTIPOPER", this.negociacao.getParamTopAlugueisVO().asTimestamp("DHALTER"));
            financeiroMultaVO.setProperty("CODCENCUS", this.negociacao.getImobiliariaVO().asBigDecimal("IMBCODCENCUSLOCACAO"));
            financeiroMultaVO.setProperty("CODCTABCOINT", contratoLocVO.getProperty("LOCCONTACORRENTE"));
            financeiroMultaVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
            financeiroMultaVO.setProperty("DTENTSAI", TimeUtils.clearTime(TimeUtils.getNow()));
            financeiroMultaVO.setProperty("DTNEG", TimeUtils.clearTime(this.rescisaoVO.asTimestamp("RECDTRESCISAO")));
            // Both due dates come from the payment date, advanced by i + 1 units of TimeUtils
            // field 2, so every penalty title falls after the closing title and they follow one
            // another.
            financeiroMultaVO.setProperty("DTVENC", new Timestamp(TimeUtils.add(this.rescisaoVO.asTimestamp("RECDTPAGAMENTO").getTime(), i + 1, 2)));
            financeiroMultaVO.setProperty("DTVENCINIC", new Timestamp(TimeUtils.add(this.rescisaoVO.asTimestamp("RECDTPAGAMENTO").getTime(), i + 1, 2)));
            financeiroMultaVO.setProperty("RECDESP", new BigDecimal(1));
            financeiroMultaVO.setProperty("CODEMP", contaBancariaVO.getProperty("CODEMP"));
            financeiroMultaVO.setProperty("CODBCO", contaBancariaVO.getProperty("CODBCO"));
            financeiroMultaVO.setProperty("NUMNOTA", contratoLocVO.getProperty("LOCCODIGO"));
            // Offset by 2 because getParcelaIni() + 1 is taken by the closing title.
            financeiroMultaVO.setProperty("SERIENOTA", (new BigDecimal(this.negociacao.getParcelaIni() + i + 2)).toString());
            financeiroMultaVO.setProperty("HISTORICO", "Parcela " + (this.negociacao.getParcelaIni() + i + 2));
            financeiroMultaVO.setProperty("TIMORIGEM", "FC");
            financeiroMultaVO.setProperty("TIMCONTRATOLOC", this.negociacao.getNegociacaoVO().getProperty("LCRCONTRATO"));
            financeiroMultaVO.setProperty("TIMNEGOCIACAO", this.negociacao.getNegociacaoVO().getProperty("LCRCONTADOR"));
            financeiroMultaVO.setProperty("TIMPARCELA", new BigDecimal(this.negociacao.getParcelaIni() + i + 2));
            financeiroMultaVO.setProperty("TIMRESCISAOLOC", this.rescisaoVO.getProperty("RECCODIGO"));
            if (!"S".equals(this.negociacao.getNegociacaoVO().asString("LCRISENTATARIFABOL"))) {
                financeiroMultaVO.setProperty("VLRVENDOR", contaBancariaVO.asBigDecimalOrZero("TAXA"));
            }

            financeiroMultaVO = this.dwf.createEntity("Financeiro", financeiroMultaVO);
            WrapperVO tipoDtlVO = this.dwf.findEntityByPrimaryKey("TimTipoDetalhamento", movVO.asBigDecimal("RCMHISTORICO"));
            // Precondition: the row needs RCMDTINICIO and RCMDTFIM, since both are dereferenced.
            // Each period starts i units of field 2 after RCMDTINICIO; its end is that start
            // advanced one unit of field 2 and then moved back one unit of field 5.
            Timestamp dtInicio = new Timestamp(TimeUtils.add(movVO.asTimestamp("RCMDTINICIO").getTime(), i, 2));
            Timestamp dtFim = new Timestamp(TimeUtils.add(TimeUtils.add(dtInicio.getTime(), 1, 2), -1, 5));
            DynamicVO detaVO = this.dwf.newVO("TimDetalhamento");
            detaVO.setProperty("DTLPARCELA", financeiroMultaVO.getProperty("NUFIN"));
            detaVO.setProperty("DTLRECEBEDE", movVO.getProperty("RCMRECEBEDE"));
            detaVO.setProperty("DTLREPASSAPARA", movVO.getProperty("RCMREPASSAPARA"));
            detaVO.setProperty("DTLHISTORICO", movVO.getProperty("RCMHISTORICO"));
            detaVO.setProperty("DTLJUROSMULTA", tipoDtlVO.getProperty("HCBJUROS"));
            detaVO.setProperty("DTLTAXAADM", tipoDtlVO.getProperty("HCBADM"));
            detaVO.setProperty("DTLIRRF", tipoDtlVO.getProperty("HCBIRRF"));
            detaVO.setProperty("DTLVALOR", BigDecimalUtil.getRounded(vlrMulta, 2));
            detaVO.setProperty("DTLCOMPLEMENTO", movVO.getProperty("RCMCOMPLEMENTO"));
            detaVO.setProperty("DTLDATAMOV", new Timestamp(System.currentTimeMillis()));
            detaVO.setProperty("DTLCONTRATOLOC", financeiroMultaVO.getProperty("TIMCONTRATOLOC"));
            detaVO.setProperty("DTLNEGOCIACAO", financeiroMultaVO.getProperty("TIMNEGOCIACAO"));
            detaVO.setProperty("DTLORIGEM", financeiroMultaVO.getProperty("TIMORIGEM"));
            detaVO.setProperty("DTLGARANTIDO", tipoDtlVO.getProperty("HCBGARANTIDO"));
            detaVO.setProperty("DTLDTINIC", dtInicio);
            // The period end is capped at the row's own RCMDTFIM, so the last detail never goes
            // past the original period.
            detaVO.setProperty("DTLDTFIM", movVO.asTimestamp("RCMDTFIM").after(dtFim) ? dtFim : movVO.asTimestamp("RCMDTFIM"));
            detaVO.setProperty("DTLCODIPTU", movVO.getProperty("RCMCODIPTU"));
            detaVO.setProperty("DTLIMOVEL", movVO.getProperty("RCMIMOVEL"));
            detaVO.setProperty("DTLPARCELAIPTU", movVO.getProperty("RCMPARCELAIPTU"));
            this.dwf.createEntity("TimDetalhamento", detaVO);
        }

    }

    /**
     * Returns the negotiation resolved at construction; every call returns the same instance.
     */
    public Negociacao getNegociacao() {
        return this.negociacao;
    }

    /**
     * Returns the live wrapper of the rescission, the same object that efetivarRescisao and
     * cancelarRescisao update and persist.
     */
    public WrapperVO getRescisaoVO() {
        return this.rescisaoVO;
    }
}
