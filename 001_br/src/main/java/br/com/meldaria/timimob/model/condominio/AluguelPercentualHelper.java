/*
 * Builds an optional percentage-rent financial record for one rent-closing item entity and stamps
 * the item with the reference date of the payment form it used. The caller must call gerar before
 * persistir. gerar loads the item and the records linked to it into instance fields. It then finds
 * the payment form in force at the closing reference and the month's AL installment. From these it
 * computes a base value, a break-even value and, only when sales exceed that break-even, prepares
 * finAPVO. persistir creates that record, if one was prepared, and writes the modified item VO
 * back into the entity. Each step reads fields set by earlier steps.
 */
package br.com.meldaria.timimob.model.condominio;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.aluguel.AlugueisNegociacaoHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.data.LocacaoTimeUtils;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class AluguelPercentualHelper {
    /**
     * This facade runs every finder query here and creates the financial record in persistir.
     */
    private EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

    private PersistentLocalEntity fechamentoItemAluPLE;
    /**
     * These fields are filled in order by gerar. finAPVO stays null unless total sales exceed the
     * break-even value.
     */
    private DynamicVO fechamentoAluItemVO, aluguelFixoVO, fechamentoAluVO, empreendimentoVO, locacaoVO, formaPagamentoVO, inquilinoRespVO, finAPVO;
    private BigDecimal codContratoLoc, codParcInqResp, codFechamentoAlu;
    private Timestamp fecAluReferencia;
    private EntityMetadata empreendimentoEMD;

    /**
     * Nothing is read here. The metadata is used only to fetch a field label for an error message.
     */
    public AluguelPercentualHelper(PersistentLocalEntity fechamentoItemAluPLE) throws Exception {
        this.fechamentoItemAluPLE = fechamentoItemAluPLE;
        this.empreendimentoEMD = new EntityMetadata("TimEmpreendimento");
    }

    public void gerar() throws Exception {
        // This VO is changed in place and written back to the same entity by persistir.
        this.fechamentoAluItemVO = (DynamicVO) this.fechamentoItemAluPLE.getValueObject();
        this.fechamentoAluVO = fechamentoAluItemVO.asDymamicVO("TimFechamentoAluguel");
        // The reference is the upper bound for the payment-form lookup and the start of the month
        // searched for installments.
        this.fecAluReferencia = fechamentoAluVO.asTimestamp("FEAREFERENCIA");

        this.codContratoLoc = fechamentoAluItemVO.asBigDecimal("FAICONTRATOLOC");
        // This must run before the next line, which reads formaPagamentoVO. It throws if no
        // payment form exists.
        buscaFormaPagamento();

        fechamentoAluItemVO.setProperty("FAIREFFORMAPGTO", formaPagamentoVO.asTimestamp("FPCREFERENCIA"));
        this.codFechamentoAlu = fechamentoAluItemVO.asBigDecimal("FAIFECHAMENTO");

        this.locacaoVO = fechamentoAluItemVO.asDymamicVO("TimLocacao");
        this.fechamentoAluVO = fechamentoAluItemVO.asDymamicVO("TimFechamentoAluguel");
        this.empreendimentoVO = fechamentoAluVO.asDymamicVO("TimEmpreendimento");

        // The responsible tenant's party code becomes CODPARC on the generated record.
        this.inquilinoRespVO = AlugueisNegociacaoHelper.getInqRespContratoVO(this.dwfFacade, locacaoVO.asBigDecimal("LOCCODIGO"));
        this.codParcInqResp = inquilinoRespVO.asBigDecimal("LCLLOCATARIO");

        // This step needs every field assigned above.
        geraParcelaAluguelPercentual();
    }

    /**
     * Call this only after gerar. When no charge was due, only the item VO, with FAIREFFORMAPGTO
     * set, is written.
     */
    public void persistir() throws Exception {
        if (finAPVO != null)
            dwfFacade.createEntity("Financeiro", (EntityVO) finAPVO);

        fechamentoItemAluPLE.setValueObject((EntityVO) fechamentoAluItemVO);
    }

    public void buscaFormaPagamento() throws Exception, MGEModelException {
        // The query selects the row with the greatest FPCREFERENCIA not later than the closing
        // reference. For example, with rows at January and April and a closing in March, it
        // selects January.
        String where = " this.FPCCONTRATOLOC = ?  AND this.FPCREFERENCIA = (SELECT MAX(FPC2.FPCREFERENCIA) "
                + " \t\t\t\t\t    \tFROM TIMFPC FPC2" + " \t\t\t\t\t   \t\tWHERE FPC2.FPCCONTRATOLOC = this.FPCCONTRATOLOC"
                + " \t\t\t\t\t\t \tAND FPC2.FPCREFERENCIA <= ? )";
        FinderWrapper finder = new FinderWrapper("TimFormaPagCond", where, new Object[] {this.codContratoLoc, this.fecAluReferencia });
        Collection<DynamicVO> formaPagamentoColl = this.dwfFacade.findByDynamicFinderAsVO(finder);
        if (formaPagamentoColl.isEmpty()) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01396",
                    new MGEModelException(" O contrato de locação " + this.codContratoLoc + " não possui forma de pagamento definida. "));
        } else {
            // If several rows share that maximum reference, the first one returned is used.
            this.formaPagamentoVO = formaPagamentoColl.iterator().next();
        }
    }

    public BigDecimal buscaVlrCondComun() throws Exception, MGEModelException {
        // The query finds the CC-origin record for this contract in the TIMFEC closing of the same
        // enterprise and reference. It throws if those condominium installments were not generated
        // first.
        String where = " this.TIMFECHAMENTO = (SELECT FECCODIGO FROM TIMFEC " + "\t\t\t\t\t\tWHERE FECEMPREENDIMENTO = ? "
                + "\t\t\t\t\t\tAND FECREFERENCIA = ? ) "
                + " AND this.TIMCONTRATOLOC  = ? " + " AND this.TIMORIGEM   = ? ";
        FinderWrapper finder = new FinderWrapper("Financeiro", where, new Object[] {fechamentoAluVO.asBigDecimal("FEAEMPREENDIMENTO"), this.fecAluReferencia, this.codContratoLoc, "CC" });

        Collection<DynamicVO> finCondComunColl = this.dwfFacade.findByDynamicFinderAsVO(finder);
        if (finCondComunColl.isEmpty()) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01397",
                    new MGEModelException(" O cálculo do aluguel percentual do contrato de locação nº" + this.codContratoLoc + " depende do fechamento de Condomínio. Gere as parcelas do fechamento de condomínio antes de gerar as parcelas do fechamento de aluguel "));
        }
        DynamicVO finCondComunVO = finCondComunColl.iterator().next();
        return finCondComunVO.asBigDecimal("VLRDESDOB");
    }

    public BigDecimal buscaVlrFPP() throws Exception, MGEModelException {
        // The query finds the PP record linked to the rent installment through TIMNUFINORIG. It
        // needs aluguelFixoVO, so buscaParcelaAluguel must run first. When no record is found, it
        // contributes zero.
        String where = " this.TIMNUFINORIG = ? AND this.TIMORIGEM  = ? ";
        FinderWrapper finder = new FinderWrapper("Financeiro", where, new Object[] {aluguelFixoVO.asBigDecimal("NUFIN"), "PP" });

        Collection<DynamicVO> finFPPColl = this.dwfFacade.findByDynamicFinderAsVO(finder);
        if (finFPPColl.isEmpty()) {
            return BigDecimal.ZERO;
        }
        DynamicVO finFPPVO = finFPPColl.iterator().next();
        return finFPPVO.asBigDecimal("VLRDESDOB");
    }

    private void geraParcelaAluguelPercentual() throws Exception {
        // This is checked before any query runs, so a missing model field fails fast.
        BigDecimal nuFinMod = empreendimentoVO.asBigDecimal("EPRNUFINMODAP");
        if (nuFinMod == null) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01398",
                    new MGEModelException("Para gera parcelas de CDU é nescessário informar o campo '"
                    + this.empreendimentoEMD.getFieldLabel("EPRNUFINMODAP") + "' no empreendimento imobiliário do fechamento vinculado."));
        }
        String tipoBaseCalculo = formaPagamentoVO.asString("FPCBASECALCAP");
        BigDecimal vlrBaseCalculo = null;

        // This runs for every base type, so an AL installment must exist even for CMM, which does
        // not use its value.
        buscaParcelaAluguel();
        // The three base types are CTO (rent + CC + PP), CMM (CC + PP) and AMM (rent only). Any
        // other value throws. For example, rent 1000, CC 200 and PP 50 give a CTO base of 1250.
        if ("CTO".equals(tipoBaseCalculo)) {
            BigDecimal vlrAluguelFixo = aluguelFixoVO.asBigDecimal("VLRDESDOB");
            BigDecimal vlrCondominioComun = buscaVlrCondComun();
            BigDecimal vlrFPP = buscaVlrFPP();

            vlrBaseCalculo = vlrAluguelFixo.add(vlrCondominioComun).add(vlrFPP);
        } else if ("CMM".equals(tipoBaseCalculo)) {
            BigDecimal vlrCondominioComun = buscaVlrCondComun();
            BigDecimal vlrFPP = buscaVlrFPP();

            vlrBaseCalculo = vlrCondominioComun.add(vlrFPP);
        } else if ("AMM".equals(tipoBaseCalculo)) {
            vlrBaseCalculo = aluguelFixoVO.asBigDecimal("VLRDESDOB");
        } else {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01399",
                    new MGEModelException("Base de Cálculo não existe."));
        }

        // Ponto de equilíbrio: valor base dividido pelo percentual de equilíbrio
        BigDecimal percPE = formaPagamentoVO.asBigDecimal("FPCPERCPE");
        // The break-even value is the base divided by FPCPERCPE/100, at scale 64. For example, a
        // base of 1250 at 5% gives 1250 / 0.05 = 25000.
        BigDecimal percPE100 = BigDecimalUtil.divide(percPE, new BigDecimal("100"), 64);
        BigDecimal vlrPtoEquilibrio = BigDecimalUtil.divide(vlrBaseCalculo, percPE100, 64);

        BigDecimal somaVenda = fechamentoAluItemVO.asBigDecimal("FAITOTVENDA");

        // A charge is created only when sales are strictly above break-even. Equal or lower sales
        // leave finAPVO null, so persistir creates nothing.
        BigDecimal vlrBaseBAP = somaVenda.subtract(vlrPtoEquilibrio);
        if (vlrBaseBAP.compareTo(BigDecimal.ZERO) > 0) {
            this.finAPVO = getFinModFecVO(nuFinMod);
            finAPVO.setProperty("TIMORIGEM", "AP");

            if (formaPagamentoVO.asBigDecimal("FPCPERCPA") == null) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01400",
                        new MGEModelException("Contrato de locação " + this.codContratoLoc + " não possui o campo '% Aluguel Percentual' definido."));
            }

            // FPCPERCPA is turned into a fraction, so 10 becomes 0.10.
            BigDecimal percPA = BigDecimalUtil.divide(formaPagamentoVO.asBigDecimal("FPCPERCPA"), new BigDecimal("100"), 64);

            // The charge is the excess times the fraction, rounded to 2 places. For example, sales
            // 30000 minus break-even 25000 gives 5000, and 5000 × 0.10 = 500.00.
            finAPVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrBaseBAP.multiply(percPA), 2));
            // Both due-date fields receive the same value, built from the closing reference and
            // the contract's LOCDIAVENCAP.
            Timestamp dtVenc = LocacaoTimeUtils.defineDiaMes(this.fecAluReferencia, locacaoVO.asInt("LOCDIAVENCAP"));
            finAPVO.setProperty("DTVENC", dtVenc);
            finAPVO.setProperty("DTVENCINIC", dtVenc);
            // The history text formats percPA after the division, so a 10% rate appears as 0.10,
            // while percPE appears as entered.
            finAPVO.setProperty("HISTORICO", "Composição Aluguel Percentual: \n" + "Valor Base = $" + BigDecimalUtil.formatCurrency(vlrBaseCalculo, 2) + "\nTotal Venda = $"
                    + BigDecimalUtil.formatCurrency(somaVenda, 2) + "\n%Ponto Equilíbrio = " + BigDecimalUtil.formatCurrency(percPE, 2) + "\n%Aplicado  = " + BigDecimalUtil.formatCurrency(percPA, 2));
        }
    }

    public void buscaParcelaAluguel() throws Exception, MGEModelException {
        // The query finds the AL installment whose DTVENCINIC falls between the reference and the
        // last day of that month, using LAST_DAY in SQL.
        String where = " this.TIMORIGEM = 'AL' " + " AND this.TIMCONTRATOLOC = ? " + " AND this.DTVENCINIC BETWEEN ? AND LAST_DAY(?) ";
        FinderWrapper finder = new FinderWrapper("Financeiro", where, new Object[] {codContratoLoc, this.fecAluReferencia, this.fecAluReferencia });

        Collection<DynamicVO> formaPagamentoColl = this.dwfFacade.findByDynamicFinderAsVO(finder);
        if (formaPagamentoColl.isEmpty()) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01401",
                    new MGEModelException(" O não foi encontrada parcela de aluguel para o " + this.codContratoLoc + " no mês " + TimeUtils.formataDDMMYYYY(this.fecAluReferencia) + "."));
        } else {
            // The first match is used. Its NUFIN and VLRDESDOB feed the PP lookup, the base value
            // and TIMNUFINORIG.
            this.aluguelFixoVO = formaPagamentoColl.iterator().next();
        }
    }

    /**
     * Copies the model record and links it to the rent installment, contract, closing and
     * responsible tenant. The contract code also fills NUMNOTA. DHMOV keeps the current time,
     * while DTNEG is today with the time cleared.
     */
    public DynamicVO getFinModFecVO(BigDecimal nuFinMod) throws Exception {
        DynamicVO finModFecVO = ContasDoContratoHelper.getFinBaseVO(nuFinMod);
        BigDecimal nufinOrig = aluguelFixoVO.asBigDecimal("NUFIN");

        finModFecVO.setProperty("TIMNUFINORIG", nufinOrig);
        finModFecVO.setProperty("TIMCONTRATOLOC", this.codContratoLoc);
        finModFecVO.setProperty("NUMNOTA", this.codContratoLoc);
        finModFecVO.setProperty("TIMFECHAMENTOALU", codFechamentoAlu);
        finModFecVO.setProperty("CODPARC", this.codParcInqResp);
        finModFecVO.setProperty("RECDESP", new BigDecimal("1"));
        finModFecVO.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
        finModFecVO.setProperty("DTNEG", TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())));

        return finModFecVO;
    }
}
