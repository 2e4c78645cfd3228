/*
 * Loads one rental negotiation of a lease contract, together with the system parameters and linked
 * records it needs, and either generates its monthly rent installments or extends it by a number
 * of months. The constructor runs initilize, which reads the parameters and the negotiation and
 * contract records. It then derives the term, starting installment, first due date and several
 * flags into fields, and each Aluguel and TxIntermediacao is given this object. gerarAlugueis
 * validates the records, builds one Aluguel per month, marks the negotiation as generated, resets
 * the contract's adjustment dates, unblocks overdue installments and then, if configured,
 * generates IPTU. prorrogarAlugueis saves a longer term, reruns initilize, builds only the added
 * months and runs similar follow-up steps.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.imoveis.IptuHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.PeriodoDiario;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.sac.SACRapidoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State built once per negotiation. The public methods change the fields in place, so one instance
 * should drive one generation or one extension run.
 */
public class Negociacao {
    BigDecimal codContratoLocacao;
    BigDecimal codNegociacao;
    /**
     * dataIni comes from LCRDATAINICIO; dataFim is computed from dataIni and prazo by
     * NegociacaoBO.calcDtTermino.
     */
    PeriodoDiario periodo;
    /**
     * Taken from the contract's existing rent financials when there are any; otherwise computed by
     * definirDataPrimeiroVencimento.
     */
    Timestamp dataPrimeiroVencimento;
    BigDecimal diaVencimento;
    /**
     * True when the contract's LOCAVENCER is "S"; it changes how the first due date and the
     * proportional extra month are handled.
     */
    boolean adiantado;
    /**
     * Highest installment number already recorded for the contract (0 when there is none).
     * prorrogarAlugueis overwrites it with its own offset.
     */
    int parcelaIni;
    /**
     * Number of months to generate. It can be one more than LCRPRAZOLOCACAO because of the
     * proportional-month rule, and gerarAluguel can lower it again while the generation loop is
     * running.
     */
    int prazo;
    BigDecimal valor;
    /**
     * Filled in generation order, one entry per installment built in this run.
     */
    List<Aluguel> alugueis;

    /**
     * True when the contract's first intermediation-fee installment is not below parcelaIni; only
     * then are the fee percentage, count and txIntermediacao loaded.
     */
    Boolean possuiTxIntermediacao = false;
    BigDecimal percTxIntermed;
    int parcIniTxIntermed;
    int qtdParcTxIntermed;
    TxIntermediacao txIntermediacao;
    
    /**
     * Set in initilize when the responsible tenant's partner has TIPPESSOA "J" and at least one
     * owner's partner has TIPPESSOA "F".
     */
    Boolean podePossuirIRRF = false;

    DynamicVO negociacaoVO;
    PersistentLocalEntity negociacaoPLE;
    DynamicVO contratoLocacaoVO;
    DynamicVO imobiliariaVO;
    DynamicVO contratoAdmVO;
    DynamicVO inquilinoRespVO;
    Collection<DynamicVO> proprietariosList;
    /**
     * Accounts of the leased property whose type is not 3 and whose CIMRESPONSAVEL is LO or AD.
     */
    Collection<DynamicVO> taxasEncargosColl;

    /**
     * Parameter values loaded by inicializarParametros; most are checked against their tables
     * there before any generation starts.
     */
    BigDecimal paramNatAlugueis;
    BigDecimal paramNatAlugueisGaran;
    BigDecimal paramProjAlugueis;
    BigDecimal paramCodTipOperAlugueis;
    BigDecimal paramTipTitAlugueis;
    DynamicVO paramTopAlugueisVO;
    BigDecimal paramHistDetlAluguel;
    BigDecimal paramHistDetlTxIntermed;
    Boolean paramIncTxAdmLoc;

    boolean paramAlugAteVenc;
    boolean paramGerAlBlq;
    boolean paramMesProporcional;
    boolean paramGeraIptu;
    boolean paramGeraTaxas;
    /**
     * Read from the timlanscrj parameter; when true, an extension also records a service entry
     * through lancarSACProrrogacao.
     */
    boolean altContratoGeraSAC;
    boolean paramFlagJurosMulta;

    /**
     * Facade used by initilize, the finders and the entity updates. It is created again on every
     * initilize call, including the one inside prorrogarAlugueis.
     */
    EntityFacade dwfFacade;


    public Negociacao(BigDecimal codContratoLocacao, BigDecimal codNegociacao) throws Exception {
        initilize(codContratoLocacao, codNegociacao);
    }

    /**
     * The order matters. Parameters come first because paramMesProporcional changes prazo. The
     * negotiation VO must be loaded before getUltimaParcelaContrato, which reads LCRCONTRATO from
     * it. prazo has to be final before calcDtTermino runs.
     */
    private void initilize(BigDecimal codContratoLocacao, BigDecimal codNegociacao) throws Exception {
        dwfFacade = EntityFacadeFactoryW.newEntityFacade();
        this.codContratoLocacao = codContratoLocacao;
        this.codNegociacao = codNegociacao;
        inicializarParametros();
        periodo = new PeriodoDiario();
        negociacaoPLE = dwfFacade.findEntityByPrimaryKey("TimNegociacao", new Object[]{codContratoLocacao, codNegociacao});
        this.setNegociacaoVO((DynamicVO) negociacaoPLE.getValueObject());
        this.alugueis = new ArrayList<>();
        // Takes the contract's highest installment across origins AL, AV and FC; for example, a
        // contract with installments up to 24 starts at 24, and a new one starts at 0.
        this.setParcelaIni(BigDecimalUtil.getValue(this.getUltimaParcelaContrato(), 0));
        this.prazo = BigDecimalUtil.getValue(this.getNegociacaoVO().asBigDecimal("LCRPRAZOLOCACAO"), 0);
        this.diaVencimento = this.getNegociacaoVO().asBigDecimal("LCRDIAVENC");
        this.valor = this.getNegociacaoVO().asBigDecimal("LCRVALORALUGUEL");
        this.periodo.setDataIni(this.getNegociacaoVO().asTimestamp("LCRDATAINICIO"));
        this.setContratoLocacaoVO(this.getNegociacaoVO().asDymamicVO("TimLocacao"));
        this.adiantado = "S".equals(this.getContratoLocacaoVO().asString("LOCAVENCER"));
        // With proportional months enabled and rent paid in arrears, one extra month is added for
        // a possible partial first month. gerarAluguel removes it again when the first installment
        // is not proportional.
        if (paramMesProporcional && !adiantado) {
            this.prazo++;
        }

        final NegociacaoBO negBO = new NegociacaoBO();
        this.periodo.setDataFim(negBO.calcDtTermino(periodo.getDataIni(), this.prazo));

        this.parcIniTxIntermed = BigDecimalUtil.getValue(this.getContratoLocacaoVO().asBigDecimal("LOCPAPRIPARC"), 0);
        // A missing LOCPAPRIPARC counts as 0, so with parcelaIni 0 (no financials yet) the fee is
        // still enabled; with parcelaIni 24 and LOCPAPRIPARC 1 it is not.
        this.possuiTxIntermediacao = (this.parcIniTxIntermed >= this.getParcelaIni());
        if (this.possuiTxIntermediacao) {
            this.percTxIntermed = this.getContratoLocacaoVO().asBigDecimal("LOCPAPERCENTUAL");
            this.qtdParcTxIntermed = BigDecimalUtil.getValue(this.getContratoLocacaoVO().asBigDecimal("LOCPAQTDPARC"), 0);
            this.txIntermediacao = new TxIntermediacao(this);
        }

        // The query looks for the earliest initial due date among the non-renegotiated AL
        // financials, below installment 900 and with SERIENOTA filled, in the contract's highest
        // negotiation number. This keeps the due-date sequence of earlier negotiations.
        BigDecimal locCodigo = this.getContratoLocacaoVO().asBigDecimal("LOCCODIGO");
        StringBuilder sqlDtVenInic = new StringBuilder();
        sqlDtVenInic.append(" SELECT  ");
        sqlDtVenInic.append(" MIN(F.DTVENCINIC) ");
        sqlDtVenInic.append(" FROM TGFFIN F ");
        sqlDtVenInic.append(" WHERE F.TIMORIGEM = 'AL' ");
        sqlDtVenInic.append(" AND nullValue(F.TIMORIGRENEG,'N') = 'N' ");
        sqlDtVenInic.append(" AND F.TIMCONTRATOLOC = ? ");
        sqlDtVenInic.append(" AND F.TIMPARCELA < 900  ");
        sqlDtVenInic.append(" AND SERIENOTA IS NOT NULL ");
        
        sqlDtVenInic.append(" AND F.TIMNEGOCIACAO = (SELECT  ");
        sqlDtVenInic.append(" MAX(TIMNEGOCIACAO) ");
        sqlDtVenInic.append(" FROM TGFFIN F ");
        sqlDtVenInic.append(" WHERE F.TIMORIGEM = 'AL' ");
        sqlDtVenInic.append(" AND nullValue(F.TIMORIGRENEG,'N') = 'N' ");
        sqlDtVenInic.append(" AND F.TIMCONTRATOLOC = ? ");
        sqlDtVenInic.append(" AND F.TIMPARCELA < 900 ) ");
        // The contract code is bound twice, once for the outer query and once for the subquery.
        final Timestamp dataPrimeiroVenc = Query.findTimestamp(sqlDtVenInic.toString(), new Object[]{locCodigo, locCodigo});
        // MIN returns null when that latest negotiation has no matching financial with SERIENOTA,
        // and also when the contract has none at all; in both cases the date is computed from the
        // negotiation's own terms.
        if (dataPrimeiroVenc == null) {
        	this.dataPrimeiroVencimento = definirDataPrimeiroVencimento(this.diaVencimento, this.adiantado, this.periodo.getDataIni());
        } else {
        	this.dataPrimeiroVencimento = dataPrimeiroVenc;
        }
        
        this.contratoAdmVO = this.getContratoLocacaoVO().asDymamicVO("TimContratoAdm");
        this.setImobiliariaVO(this.getContratoLocacaoVO().asDymamicVO("TimImobiliaria"));
        this.proprietariosList = this.contratoAdmVO.asCollection("TimProprietario");
        
        DynamicVO inquilinoRespList = AlugueisNegociacaoHelper.getInqRespContratoVO(this.dwfFacade, codContratoLocacao);
        this.setInquilinoRespVO(inquilinoRespList);
        
        // The partner type is read from the responsible tenant found by AlugueisNegociacaoHelper.
        // The owners are scanned only when it is "J", and the scan stops at the first match.
        if ("J".equals(this.getInquilinoRespVO().asDymamicVO("Parceiro").asString("TIPPESSOA"))) {
    		for (DynamicVO proprietarioVO : proprietariosList) {
    			DynamicVO parcProprietarioVO = proprietarioVO.asDymamicVO("Parceiro");
    			if ("F".equals(parcProprietarioVO.asString("TIPPESSOA"))) {
    				this.podePossuirIRRF = true;
    				break;
    			}
    		}
        }
        
        // Finder arguments bind the contract's LOCIMOVEL to CIMIMOVEL.
        this.taxasEncargosColl = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TimImovelConta", "CIMIMOVEL=? AND CIMTIPODECONTA != 3 AND CIMRESPONSAVEL IN ('LO','AD') ", this.getContratoLocacaoVO().getProperty("LOCIMOVEL")));
        this.altContratoGeraSAC = MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timlanscrj");
    }
    
    /**
     * Works on a Calendar set to the start date. When the due day equals the start day, advance
     * payment yields the start day itself and arrears yields the same day one month later.
     * Otherwise the due day is moved into the same month, or into the next month when it already
     * passed. The day is clamped to the month's length, so day 31 in April becomes 30.
     */
    public static Timestamp definirDataPrimeiroVencimento(BigDecimal diaVencimentoBig, boolean adiantado, Timestamp dataIniVig) throws Exception {
        int diaVencNeg = BigDecimalUtil.getValue(diaVencimentoBig, 0);
        // metodo que traz a data de 1º vencimento
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dataIniVig.getTime());
        int diaMesPriVenc = cal.get(Calendar.DAY_OF_MONTH);
        // Example: due day 15 and start 15 Jan; advance gives 15 Jan truncated to the day, arrears
        // gives 15 Feb.
        if (diaVencNeg == diaMesPriVenc) {
            if (adiantado) {
                cal = TimTimeUtils.truncDay(cal);
            } else {
                cal.add(Calendar.MONTH, 1);
            }
            return new Timestamp(cal.getTimeInMillis());
        }
        // Example: due day 10 and start 20 Jan moves to Feb and sets day 10, giving 10 Feb; due
        // day 25 keeps Jan and gives 25 Jan.
        if (diaVencNeg < diaMesPriVenc) {
            cal.add(Calendar.MONTH, 1);
        }
        cal.set(Calendar.DAY_OF_MONTH, Math.min(diaVencNeg, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));

        // In arrears, when the day difference that TimeUtils.getDifference reports between the
        // candidate date and the start is below the timmindiasalu parameter, the due date is
        // pushed one more month, with the day clamped again.
        if (!adiantado) {
            BigDecimal paramMinDiasAlu = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timmindiasalu");
            int minDiasAlu = BigDecimalUtil.getValue(paramMinDiasAlu, 0);
            int numDiaPrimeiroMes = TimeUtils.getDifference(new Timestamp(cal.getTimeInMillis()), dataIniVig);
            if (numDiaPrimeiroMes < minDiasAlu) {
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DAY_OF_MONTH, Math.min(diaVencNeg, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
            }
        }
        cal = TimTimeUtils.truncDay(cal);
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Checks run in this order, and the first failure throws a registered error. The negotiation
     * stage must be one of the listed codes and its parcels must not be generated yet. The
     * contract must have a current account with bank and company filled in. When timexgchkcttloc
     * is on, the contract must have a concluded checklist.
     */
    private void validarCadastro(DynamicVO contratoLocVO, DynamicVO contaBancariaVO) throws Exception {
        EntityFacadeW dwf = EntityFacadeW.newDWF();

        /**
         * Estágio deve ser um dos permitidos (NE, AS, EF, AV, JU)
         */
        if ("NE-AS-EF-AV-JU".indexOf(this.getNegociacaoVO().asString("LCRESTAGIO")) == -1) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01073", new MGEModelException("Somente com est\u00c3\u00a1gio 'Ativo' \u00c3\u00a9 poss\u00c3\u00advel gerar alugu\u00c3\u00a9is."));
        }

        /**
         * As parcelas da negociação não podem estar geradas
         */
        if ("S".equals(this.getNegociacaoVO().asString("LCRGEROUPARCELAS"))) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01074", new MGEModelException("N\u00c3\u00a3o \u00c3\u00a9 poss\u00c3\u00advel gerar alugu\u00c3\u00a9is para esta negocia\u00c3\u00a7\u00c3\u00a3o, eles j\u00c3\u00a1 foram gerados"));
        }

        if (contratoLocVO.getProperty("LOCCONTACORRENTE") == null) {
            EntityMetadata meta = new EntityMetadata("TimLocacao");
            throw SKError.registry(TSLevel.ERROR, "TIM_E01075", new MGEModelException("Para gerar alugu\u00c3\u00a9is \u00c3\u00a9 necess\u00c3\u00a1rio informar no contrato de loca\u00c3\u00a7\u00c3\u00a3o o campo:\"" + meta.getFieldLabel("LOCCONTACORRENTE") + "\"."));
        }

        if ((contaBancariaVO.getProperty("CODBCO") == null) || (contaBancariaVO.getProperty("CODEMP") == null)) {
            EntityMetadata meta = new EntityMetadata("ContaBancaria");
            StringBuilder msg = new StringBuilder();
            msg.append("Para gerar alugu\u00c3\u00a9is \u00c3\u00a9 necess\u00c3\u00a1rio informar na conta corrente ");
            msg.append("do contrato de loca\u00c3\u00a7\u00c3\u00a3o, os campos:\"");
            msg.append(meta.getFieldLabel("CODBCO"));
            msg.append("\",").append(meta.getFieldLabel("CODEMP"));
            msg.append("\".");
            throw SKError.registry(TSLevel.ERROR, "TIM_E00962", new MGEModelException(msg.toString()));
        }

        if (MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timexgchkcttloc")) {
            // The contract is read again by primary key so that its current LOCNUCHECKLIST value
            // is used.
            WrapperVO contrato = dwf.findEntityByPrimaryKey("TimLocacao", negociacaoVO.asBigDecimal("LCRCONTRATO"));
            if (contrato.asBigDecimal("LOCNUCHECKLIST") == null) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E00963", new MGEModelException("O contrato precisa ter um checklist para ser aprovado."));
            }
            WrapperVO checklist = dwf.findEntityByPrimaryKey("TimCheckList", contrato.asBigDecimal("LOCNUCHECKLIST"));
            if (!checklist.asBoolean("CHKCONCLUIDO")) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E01076", new MGEModelException("\u00c3\u0089 necess\u00c3\u00a1rio concluir o checklist deste contrato para ativ\u00c3\u00a1-lo."));
            }
        }
    }

    /**
     * Returns how many of the first installments are marked guaranteed. Example: prazo 30,
     * LOCQTDEGARANTIDA not "S", LOCGARANTIDO "S" and LOCGARANTIDOPOR 12 gives 12. With
     * LOCQTDEGARANTIDA "S" the whole prazo is returned, even when LOCGARANTIDO is not "S".
     */
    private int calcularGarantidos(DynamicVO contratoLocVO) throws Exception {
        int garantidos = this.prazo;

        /*	A quantidade de meses garantidos do contrato so e usada se o aluguel for marcado como garantido e
         o campo LOCQTDEGARANTIDA nao estiver marcado; caso contrario todo o prazo conta como garantido
        */
        if (!"S".equals(contratoLocVO.asString("LOCQTDEGARANTIDA"))) {
            if ("S".equals(contratoLocVO.asString("LOCGARANTIDO"))) {
                garantidos = contratoLocVO.asBigDecimalOrZero("LOCGARANTIDOPOR").intValue();
            }
        }

        return garantidos;
    }

    /**
     * Marks the parcels as generated and stores the computed end date, then writes the VO back
     * through the persistent entity. Without this, a second generation would not be blocked by
     * validarCadastro.
     */
    private void atualizarNegociacao() throws Exception {
        this.getNegociacaoVO().setProperty("LCRGEROUPARCELAS", "S");
        this.getNegociacaoVO().setProperty("LCRDATATERMINO", this.periodo.getDataFim());
        this.negociacaoPLE.setValueObject((EntityVO) this.getNegociacaoVO());
    }

    /**
     * The counter is tested before it is decremented, so with 12 guaranteed months installments 1
     * to 12 are flagged and 13 onward are not. The caller must pass the returned value into the
     * next call.
     */
    private int gerarAluguel(DynamicVO contratoLocVO, int garantidos, int contador) throws Exception {
        boolean ehGarantido = ("S".equals(contratoLocVO.asString("LOCGARANTIDO")) && (garantidos > 0));

        // Marcar financeiro como Garantido se possuir meses garantidos.
        garantidos--;
        final Aluguel aluguel = new Aluguel(this, contador, ehGarantido);
        // Cancels the extra month added in initilize. Because the callers' loops compare against
        // this.prazo on every pass, lowering it here ends the loop one installment earlier.
        if (!aluguel.proporcional && aluguel.parcela == 1 && !adiantado && paramMesProporcional) {
            this.prazo--;
        }
        aluguel.gerarAluguel();
        this.alugueis.add(aluguel);

        return garantidos;
    }
    
    /**
     * Validation runs before anything is written. The adjustment step runs after
     * atualizarNegociacao because cacularReajuste also unblocks installments using the newly
     * computed base date.
     */
    private void gerarAlugueisNegoc() throws Exception {
        DynamicVO contratoLocVO = getContratoLocacaoVO();
        DynamicVO contaBancariaVO = contratoLocVO.asDymamicVO("ContaBancaria");
        validarCadastro(contratoLocVO, contaBancariaVO);
        
        // Exige um detalhamento de seguro contra incêndio no contrato quando o tipo do imóvel o requer
        if (MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timvldsegind")) {
        	DynamicVO tipoImvVO = contratoLocVO.asDymamicVO("TimImovel").asDymamicVO("TimImovelTipo");
            if ("S".equals(tipoImvVO.asString("TPIEXIGESEGIND"))) {
            	FinderWrapper finder = new FinderWrapper("TimDetalhamento", "this.DTLCONTRATOLOC = ? AND this.DTLHISTORICO = ? ");
            	// Looks for a detail of the contract whose history equals the timdtlsegind
            	// parameter; an empty result stops the generation.
            	finder.setFinderArguments(new Object[]{contratoLocVO.asBigDecimal("LOCCODIGO"), MGEParameters.asBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timdtlsegind")});
            	Collection<?> dynamicFinder = dwfFacade.findByDynamicFinder(finder);
            	if (dynamicFinder.isEmpty()) {
            		throw SKError.registry(TSLevel.ERROR, "TIM_E01077", new MGEModelException("N\u00c3\u00a3o \u00c3\u00a9 poss\u00c3\u00advel gerar alugu\u00c3\u00a9is sem um detalhamento de Seguro contra Inc\u00c3\u00aandio vinculado a algum financeiro do contrato."));
            	}
            }
        }

        int garantidos = calcularGarantidos(contratoLocVO);
        // Installments are numbered from 1 within the negotiation; Aluguel receives the counter as
        // its position.
        for (int contador = 1; contador <= this.prazo; contador++) {
        	garantidos = gerarAluguel(contratoLocVO, garantidos, contador);
        }

        atualizarNegociacao();
        cacularReajuste();
    }

    /**
     * Gera os aluguéis da negociação e, se parametrizado, o IPTU
     *
     * @throws Exception
     */
    public void gerarAlugueis() throws Exception {
        // The IPTU runs only after the rent generation has succeeded, because any exception thrown
        // earlier skips it.
        gerarAlugueisNegoc();
        if (paramGeraIptu) {
            gerarIPTU();
        }
    }

    /**
     * Prorroga a negociação, gerando os aluguéis dos meses adicionais
     *
     * @param qtdMeses quantidade de meses a prorrogar
     * @throws Exception
     */
    public void prorrogarAlugueis(int qtdMeses) throws Exception {
        // A quantidade de meses a prorrogar não pode ser menor ou igual a 0
        if (qtdMeses <= 0) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01078", new MGEModelException("A quantidade de meses a prorrogar n\u00c3\u00a3o pode ser menor ou igual a zero"));
        }

        // The offset equals the last AL installment minus the current term. For example, last
        // installment 30 and prazoAtual 12 give 18, so the added months continue after the
        // contract's earlier negotiations.
        int prazoAtual = this.getNegociacaoVO().asBigDecimalOrZero("LCRPRAZOLOCACAO").intValue();
        int parcelaIniNeg = (getUltimaParcelaContratoProrro().intValue() - prazoAtual);

        // The reset flag and the longer term are saved first, because initilize reloads the
        // negotiation and recomputes prazo, the end date and the other derived fields from them.
        this.getNegociacaoVO().setProperty("LCRGEROUPARCELAS", "N");
        this.getNegociacaoVO().setProperty("LCRPRAZOLOCACAO", BigDecimal.valueOf(prazoAtual + qtdMeses));
        this.negociacaoPLE.setValueObject((EntityVO) this.getNegociacaoVO());

        initilize(this.codContratoLocacao, this.codNegociacao);

        // Overrides the parcelaIni that initilize just computed across all origins with the
        // AL-only offset.
        this.setParcelaIni(parcelaIniNeg);

        // When a current rent value exists, it replaces the original LCRVALORALUGUEL for the new
        // months.
        if (this.getNegociacaoVO().getProperty("LCRVALORALUGUELATUAL") != null) {
            this.valor = this.getNegociacaoVO().asBigDecimalOrZero("LCRVALORALUGUELATUAL");
        }

        DynamicVO contratoLocVO = this.getContratoLocacaoVO();
        DynamicVO contaBancariaVO = contratoLocVO.asDymamicVO("ContaBancaria");
        validarCadastro(contratoLocVO, contaBancariaVO);

        // The guaranteed count is still measured from the first month, so the added months are
        // flagged only while that count has not run out by their position.
        int garantidos = calcularGarantidos(contratoLocVO);
        // Only counters after the old term are generated; for example, old term 12 extended by 6
        // builds 13 to 18, or up to 19 when the proportional month was added.
        for (int contador = (prazoAtual + 1); contador <= this.prazo; contador++) {
        	garantidos = gerarAluguel(contratoLocVO, garantidos, contador);
        }
        atualizarNegociacao();

        // Adds the extension months to the running LCRQTDMPRO total, with a missing value treated
        // as 0.
        this.getNegociacaoVO().setProperty("LCRQTDMPRO", this.getNegociacaoVO().asBigDecimalOrZero("LCRQTDMPRO").add(BigDecimal.valueOf(qtdMeses)));
        this.negociacaoPLE.setValueObject((EntityVO) this.getNegociacaoVO());

        // recalcular prox reajuste
        LocacaoBO locacaoBO = new LocacaoBO(contratoLocVO);
        // The next adjustment date is recomputed from the contract VO loaded by initilize and is
        // written before desbloquearParcelas, which compares due dates against it.
        contratoLocVO.setProperty("LOCDATABASE", locacaoBO.calcProxReajuste());
        // Atualizar contrato
        PersistentLocalEntity locacaoPLE = dwfFacade.findEntityByPrimaryKey("TimLocacao", this.negociacaoVO.asBigDecimal("LCRCONTRATO"));
        locacaoPLE.setValueObject((EntityVO) contratoLocVO);

        // Desbloquear Parcelas, caso estejam Bloqueadas
        desbloquearParcelas(contratoLocVO, negociacaoVO);

        if (paramGeraIptu) {
            gerarIPTU();
        }

        if (altContratoGeraSAC) {
            lancarSACProrrogacao(qtdMeses);
        }
        // The duplicate check runs last, after every change has been written through the entities,
        // and throws if two open rent receivables share a due date.
        this.validarAluguelDuplicado(this.negociacaoVO.asBigDecimal("LCRCONTRATO"));
    }

    /**
     * Builds the occurrence text from the negotiation number and month count, adding " meses."
     * when more than one month is added and the other suffix otherwise. It then opens a service
     * entry from the timcmodaltr model for the contract with origin CL.
     */
    private void lancarSACProrrogacao(int qtdMeses) throws Exception {
        BigDecimal sacModCOD = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timcmodaltr");
        String ocorrencia = "Negocia\u00c3\u00a7\u00c3\u00a3o n\u00c2\u00ba " + this.codNegociacao + " prorrogada por mais " + qtdMeses;

        if (qtdMeses > 1) {
            ocorrencia += " meses.";
        } else {
            ocorrencia += " m\u00c3\u00aas.";
        }

        Map<String, Object> props = new HashMap<>();
        props.put("SACLOCACAO", this.codContratoLocacao);
        props.put("SACORIGEM", "CL");
        props.put("SACOCORRENCIA", ocorrencia);
        SACRapidoHelper.lancarSACModelo(sacModCOD, props);

    }

    /**
     * Chooses the reference date: the negotiation start, or the first due date when timreajuvar is
     * on. When timcanrearen is off, the last and first adjustment dates are always reset and the
     * next one is computed. When it is on, they are reset only if no negotiation of the contract
     * has stage RE; otherwise the existing LOCDATABASE is kept.
     */
    private void cacularReajuste() throws Exception {
        DynamicVO locacaoVO = getContratoLocacaoVO();
        DynamicVO negociacaoVO = this.getNegociacaoVO();
        // lancar reajuste
        PersistentLocalEntity locacaoPLE = dwfFacade.findEntityByPrimaryKey("TimLocacao", negociacaoVO.asBigDecimal("LCRCONTRATO"));
        Timestamp dtInicial = periodo.getDataIni();
        if (MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timreajuvar")) {
            dtInicial = dataPrimeiroVencimento;
        }
        if (!MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timcanrearen")) {
            locacaoVO.setProperty("LOCULTIMOREAJUSTE", dtInicial);
            locacaoVO.setProperty("LOCDTINICPRIREAJUSTE", dtInicial);

            LocacaoBO locacaoBO = new LocacaoBO(locacaoVO);
            locacaoVO.setProperty("LOCDATABASE", locacaoBO.calcProxReajuste());
        } else {
            String sql = "SELECT COUNT(1) LCRESTAGIO FROM TIMLCR WHERE LCRCONTRATO = ? AND LCRESTAGIO = 'RE' ";
            // COUNT returns a row even when nothing matches, so qtd is 0 rather than null when
            // there is no RE negotiation.
            BigDecimal qtd = Query.findBigDecimal(sql.toString(), new Object[]{negociacaoVO.asBigDecimal("LCRCONTRATO")});
            if (qtd.compareTo(BigDecimal.ZERO) == 0) {
                locacaoVO.setProperty("LOCULTIMOREAJUSTE", dtInicial);
                locacaoVO.setProperty("LOCDTINICPRIREAJUSTE", dtInicial);
                LocacaoBO locacaoBO = new LocacaoBO(locacaoVO);
                locacaoVO.setProperty("LOCDATABASE", locacaoBO.calcProxReajuste());
            }
        }
        // The contract is saved before the unblock query runs, so that query uses the LOCDATABASE
        // just set on the VO.
        locacaoPLE.setValueObject((EntityVO) locacaoVO);
        desbloquearParcelas(locacaoVO, negociacaoVO);
    }

    /**
     * Finds open, blocked, non-renegotiated AL receivables of this contract and negotiation
     * counter whose initial due date falls before the day-truncated LOCDATABASE. Each one is
     * loaded and saved with TIMBLOQUEADA set to "N". An empty result changes nothing.
     */
    private void desbloquearParcelas(DynamicVO locacaoVO, DynamicVO negociacaoVO) throws Exception {
        EntityFacadeW dwf = EntityFacadeW.newDWF();
        //Desbloquear Parcelas, caso estejam Bloqueadas
        StringBuilder sqlDesbloquear = new StringBuilder();
        sqlDesbloquear.append(" SELECT NUFIN ");
        sqlDesbloquear.append(" FROM TGFFIN ");
        sqlDesbloquear.append(" WHERE RECDESP = 1 ");
        sqlDesbloquear.append(" AND DHBAIXA IS NULL ");
        sqlDesbloquear.append(" AND TIMCONTRATOLOC = ? ");
        sqlDesbloquear.append(" AND TIMNEGOCIACAO = ? ");
        sqlDesbloquear.append(" AND DTVENCINIC < TimTruncDay(?) ");
        sqlDesbloquear.append(" AND TIMORIGEM = 'AL' ");
        sqlDesbloquear.append(" AND TIMBLOQUEADA = 'S' ");
        sqlDesbloquear.append(" AND NVL(TIMORIGRENEG, 'N') = 'N' ");

        // Recuperar aluguéis
        List<BigDecimal> alugueisList = Query.findList(
                sqlDesbloquear.toString(),
                new Object[]{negociacaoVO.getProperty("LCRCONTRATO"), negociacaoVO.getProperty("LCRCONTADOR"), locacaoVO.getProperty("LOCDATABASE")}
        );

        WrapperVO finVO = null;

        // Desbloquear alugueis
        for (Object nuFin : alugueisList) {
            // Each financial is loaded and saved on its own, so one failure leaves the earlier
            // ones already unblocked.
            finVO = dwf.findByPK("Financeiro", nuFin);
            finVO.setProperty("TIMBLOQUEADA", "N");
            finVO.persist();
        }
    }

    /**
     * Looks up the IPTU records linked to the leased property whose reference year matches the
     * year of the contract's LOCDATAINICIO. Only the first row returned is used to generate
     * financials; with no match nothing happens.
     */
    private void gerarIPTU() throws Exception {
        StringBuilder whereImoveisSB = new StringBuilder();
        whereImoveisSB.append(" SELECT ");
        whereImoveisSB.append(" IPT.IPTCODIGO  ");
        whereImoveisSB.append(" FROM TIMIVI IVI ");
        whereImoveisSB.append("   INNER JOIN TIMIPT IPT ON IPT.IPTCODIGO = IVIIPTU ");
        whereImoveisSB.append(" WHERE IVIIMOVEL = ? ");
        whereImoveisSB.append("   AND TimTruncYear(IPTREFERENCIA) = TimTruncYear(?) ");

        ResultSetVisitor rsetImoveis = new ResultSetVisitor();
        Query queryImoveis = new Query(
                this.dwfFacade,
                whereImoveisSB.toString(),
                new Object[]{this.contratoLocacaoVO.asBigDecimal("LOCIMOVEL"), this.contratoLocacaoVO.asTimestamp("LOCDATAINICIO")},
                rsetImoveis
        );
        queryImoveis.execute();

        List<Map<String, Object>> imoveisList = rsetImoveis.getRows();

        if (!imoveisList.isEmpty()) {
            Map<String, Object> imovel = imoveisList.iterator().next();
            IptuHelper iptuHelper = new IptuHelper((BigDecimal) imovel.get("IPTCODIGO"));
            iptuHelper.gerarFinanceiro(this.contratoLocacaoVO.asBigDecimal("LOCIMOVEL"));
        }
    }

    /**
     * Every required* call throws when its parameter is missing. Names, projects, title types and
     * detail histories are checked to exist by count queries, and the operation type is taken as
     * its most recent version by DHALTER.
     */
    private void inicializarParametros() throws Exception {
        MGEParameters params = new MGEParameters("mge.tim");
        this.setParamCodTipOperAlugueis(params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timtopgeralug"));
        this.setParamNatAlugueis(params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timnatgeralug"));
        this.setParamNatAlugueisGaran(params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timnatgeralugar"));
        this.setParamProjAlugueis(params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timprojgeralug"));
        this.setParamTipTitAlugueis(params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timtitgeralug"));
        this.paramHistDetlAluguel = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timhistdetlalug");
        this.paramHistDetlTxIntermed = params.requiredAsBigDecimal("br.com.meldaria.timimob.parametro.timhtdetltxint");
        this.paramIncTxAdmLoc = params.asBoolean("br.com.meldaria.timimob.parametro.timinctxadmloc");
        this.paramAlugAteVenc = params.asBoolean("br.com.meldaria.timimob.parametro.timalugatevenc");
        this.paramGeraIptu = params.asBoolean("br.com.meldaria.timimob.parametro.timgeraiptu");
        this.paramMesProporcional = params.asBoolean("br.com.meldaria.timimob.parametro.timconsmesfrcgr");
        this.paramGeraTaxas = params.asBoolean("br.com.meldaria.timimob.parametro.timgerataxasim");
        this.paramFlagJurosMulta = params.asBoolean("br.com.meldaria.timimob.parametro.timflagjuromult");

        FinderWrapper finderTop = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{this.getParamCodTipOperAlugueis()});
        finderTop.setOrderBy("this.DHALTER DESC");
        // Several versions can share CODTIPOPER; ordering by DHALTER descending makes the first
        // element the latest one.
        Collection<DynamicVO> topList = dwfFacade.findByDynamicFinderAsVO(finderTop);
        if (topList.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01079", new MGEModelException("A TOP(" + this.getParamCodTipOperAlugueis() + ") vinculada ao par\u00c3\u00a2metro TIMTOPGERALUG n\u00c3\u00a3o existe."));
        }
        this.setParamTopAlugueisVO(topList.iterator().next());

        // The last argument only picks the gendered ending in the error text: false gives "a" for
        // Natureza, and the five-argument overload passes true, which gives "o".
        this.validarCadastro(this.getParamNatAlugueis(), "timnatgeralug", "A Natureza ", "TGFNAT", "CODNAT", false);
        this.validarCadastro(this.getParamNatAlugueisGaran(), "timnatgeralugar", "A Natureza ", "TGFNAT", "CODNAT", false);
        this.validarCadastro(this.getParamProjAlugueis(), "timprojgeralug", "O Projeto ", "TCSPRJ", "CODPROJ");
        this.validarCadastro(this.getParamTipTitAlugueis(), "timtitgeralug", "O Tipo de T\u00c3\u00adtulo ", "TGFTIT", "CODTIPTIT");
        this.validarCadastro(this.paramHistDetlAluguel, "timhistdetlalug", "O Tipo de detalhamento ", "TIMHCB", "HCBCODIGO");
        this.validarCadastro(this.paramHistDetlTxIntermed, "timhtdetltxint", "O Tipo de detalhamento ", "TIMHCB", "HCBCODIGO");
        // Read after the existence checks, so it is not set when any of those checks throws.
        this.paramGerAlBlq = params.asBoolean("br.com.meldaria.timimob.parametro.timgeralblq");
    }

    private void validarCadastro(BigDecimal pkValue, String paramName, String descr, String nomeTab, String pkName) throws Exception {
        validarCadastro(pkValue, paramName, descr, nomeTab, pkName, true);
    }

    /**
     * Counts the rows whose key column equals pkValue in the named table; a count of zero or less
     * throws with a message naming the parameter. The table and column names are joined straight
     * into the SQL and come only from the constant arguments in inicializarParametros.
     */
    private void validarCadastro(BigDecimal pkValue, String paramName, String descr, String nomeTab, String pkName, boolean mas) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT COUNT(*) QTD FROM ");
        sql.append(nomeTab);
        sql.append(" WHERE ");
        sql.append(pkName);
        sql.append(" = ? ");

        ResultSetVisitor rset = new ResultSetVisitor();
        Query query = new Query(sql.toString(), pkValue, rset);
        query.execute();
        if (BigDecimal.ZERO.compareTo((BigDecimal) rset.getList("QTD").get(0)) >= 0) {
            StringBuilder msg = new StringBuilder();
            msg.append(descr);
            msg.append("(");
            msg.append(pkValue);
            msg.append(") definid");
            if (mas) {
                msg.append("o");
            } else {
                msg.append("a");
            }
            msg.append(" no par\u00c3\u00a2metro \"");
            msg.append(paramName);
            msg.append("\" n\u00c3\u00a3o est\u00c3\u00a1 cadastrad");
            if (mas) {
                msg.append("o");
            } else {
                msg.append("a");
            }
            throw SKError.registry(TSLevel.ERROR, "TIM_E00962", new MGEModelException(msg.toString()));
        }
    }

    /**
     * Covers origins AL, AV and FC below installment 900 for the contract in LCRCONTRATO. When no
     * row is found the result is zero, not null.
     */
    private BigDecimal getUltimaParcelaContrato() throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT MAX(TIMPARCELA) TIMPARCELA  ");
        sql.append(" FROM TGFFIN ");
        sql.append(" WHERE TIMCONTRATOLOC = ? ");
        sql.append(" AND TIMPARCELA < 900  ");
        sql.append(" AND TIMORIGEM IN ('AL','AV', 'FC') ");
        ResultSetVisitor rset = Query.execute(sql.toString(), this.getNegociacaoVO().asBigDecimal("LCRCONTRATO"));
        return BigDecimalUtil.getValueOrZero((BigDecimal) rset.getFirstValue("TIMPARCELA"));
    }

    /**
     * Groups the open AL receivables below installment 900 by initial due date and keeps only
     * groups with more than one row. A non-null positive count therefore means at least one due
     * date is used twice. When every date is unique, no rows come back.
     */
    private void validarAluguelDuplicado(BigDecimal locContrato) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT Count(1) FROM TGFFIN ");
        sql.append(" WHERE TIMCONTRATOLOC = ? ");
        sql.append(" AND TIMORIGEM = 'AL' ");
        sql.append(" AND DHBAIXA IS NULL ");
        sql.append(" AND TIMPARCELA < 900 ");
        sql.append(" AND RECDESP = 1 ");
        sql.append(" GROUP BY DTVENCINIC ");
        sql.append(" HAVING Count(1) > 1 ");
        BigDecimal validarAluguelDuplicado = Query.findBigDecimal(sql.toString(), new Object[]{locContrato});
        if (validarAluguelDuplicado != null) {
            if (validarAluguelDuplicado.compareTo(BigDecimal.ZERO) > 0) {
                throw SKError.registry(TSLevel.ERROR, "TIM_E01080", new MGEModelException("Contrato de loca\u00c3\u00a7\u00c3\u00a3o possui parcelas de aluguel com a data de vencimento na mesma refer\u00c3\u00aancia, verifique e prorrogue novamente."));
            }
        }
    }

    /**
     * Same query as getUltimaParcelaContrato but limited to origin AL. prorrogarAlugueis subtracts
     * the current term from it to get the starting offset for the added months.
     */
    private BigDecimal getUltimaParcelaContratoProrro() throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT MAX(TIMPARCELA) TIMPARCELA  ");
        sql.append(" FROM TGFFIN ");
        sql.append(" WHERE TIMCONTRATOLOC = ? ");
        sql.append(" AND TIMPARCELA < 900  ");
        sql.append(" AND TIMORIGEM = 'AL' ");
        ResultSetVisitor rset = Query.execute(sql.toString(), this.getNegociacaoVO().asBigDecimal("LCRCONTRATO"));
        return BigDecimalUtil.getValueOrZero((BigDecimal) rset.getFirstValue("TIMPARCELA"));
    }

    public void setInquilinoRespVO(DynamicVO inquilinoRespVO) {
        this.inquilinoRespVO = inquilinoRespVO;
    }

    public DynamicVO getInquilinoRespVO() {
        return inquilinoRespVO;
    }

    public void setContratoLocacaoVO(DynamicVO contratoLocacaoVO) {
        this.contratoLocacaoVO = contratoLocacaoVO;
    }

    public DynamicVO getContratoLocacaoVO() {
        return contratoLocacaoVO;
    }

    public void setParamNatAlugueisGaran(BigDecimal paramNatAlugueisGaran) {
        this.paramNatAlugueisGaran = paramNatAlugueisGaran;
    }

    public BigDecimal getParamNatAlugueisGaran() {
        return paramNatAlugueisGaran;
    }

    public void setParamNatAlugueis(BigDecimal paramNatAlugueis) {
        this.paramNatAlugueis = paramNatAlugueis;
    }

    public BigDecimal getParamNatAlugueis() {
        return paramNatAlugueis;
    }

    public void setParamProjAlugueis(BigDecimal paramProjAlugueis) {
        this.paramProjAlugueis = paramProjAlugueis;
    }

    public BigDecimal getParamProjAlugueis() {
        return paramProjAlugueis;
    }

    public void setParamCodTipOperAlugueis(BigDecimal paramCodTipOperAlugueis) {
        this.paramCodTipOperAlugueis = paramCodTipOperAlugueis;
    }

    public BigDecimal getParamCodTipOperAlugueis() {
        return paramCodTipOperAlugueis;
    }

    public void setParamTipTitAlugueis(BigDecimal paramTipTitAlugueis) {
        this.paramTipTitAlugueis = paramTipTitAlugueis;
    }

    public BigDecimal getParamTipTitAlugueis() {
        return paramTipTitAlugueis;
    }

    public void setParamTopAlugueisVO(DynamicVO paramTopAlugueisVO) {
        this.paramTopAlugueisVO = paramTopAlugueisVO;
    }

    public DynamicVO getParamTopAlugueisVO() {
        return paramTopAlugueisVO;
    }

    public void setImobiliariaVO(DynamicVO imobiliariaVO) {
        this.imobiliariaVO = imobiliariaVO;
    }

    public DynamicVO getImobiliariaVO() {
        return imobiliariaVO;
    }

    public DynamicVO getContratoAdmVO() {
        return contratoAdmVO;
    }

    public void setNegociacaoVO(DynamicVO negociacaoVO) {
        this.negociacaoVO = negociacaoVO;
    }

    public DynamicVO getNegociacaoVO() {
        return negociacaoVO;
    }

    public void setParcelaIni(int parcelaIni) {
        this.parcelaIni = parcelaIni;
    }

    public int getParcelaIni() {
        return parcelaIni;
    }

}
