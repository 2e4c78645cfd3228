/*
 * Prepares and applies readjustment of not-yet-due installments for one contract. The constructor
 * reads two parameters. inicializar must run before corrigir and the getters. It derives the Price
 * flag, the monthly rate, the period from the last readjustment to the renegotiation base date and
 * its month count, and the compounded index over that period. For non-Price contracts it also
 * derives compounded interest. corrigir passes these to a calculator: gradient contracts readjust
 * the installment value, while Price contracts use the installment's total interest and
 * amortization. The setters change how indexes are fetched and take effect only if called before
 * inicializar.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import br.com.meldaria.timimob.model.utils.IndicePeriodoProvider;
import br.com.meldaria.timimob.model.utils.IndiceQtdMes2Provider;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.Periodo;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.indice.AcumuladorIndices2;
import br.com.meldaria.timimob.model.utils.indice.CalculoProRata;
import br.com.meldaria.timimob.model.utils.indice.IIndicePeriodoProvider;
import br.com.meldaria.timimob.model.utils.indice.IIndiceProvider;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.CorretorParcelaVencer;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.GradienteResult;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.IReajusteResult;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.PriceResult;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class CorretorParcelaVencerHelper {

    private CorretorParcelaVencer corretor;

    private ContratoVO contratoVO;
    private boolean ehPrice;
    private BigDecimal indiceIGPMAcum;
    private BigDecimal indiceJuroAcum;
    private BigDecimal qtdMeses;
    private BigDecimal codMoeda;
    private BigDecimal txJuro;
    private Timestamp dtBaseReneg;
    private Periodo perReajuste;
    /**
     * Defaults to true. With pro rata, interest compounds by days / 30 and the index list gets an
     * extra pro-rata entry for the end month.
     */
    private boolean proRata = true;
    /**
     * The constructor overwrites this default with a parameter, so setIndicesPorQtdMes is the only
     * way to force it afterwards.
     */
    private boolean indicesPorQtdMes = false;
    private boolean aplicarDeflacao = true;
    /**
     * When set, this date replaces the base date, but only for index lookup by month count.
     */
    private Timestamp dtBaseBuscaIndice = null;
    private Collection<BigDecimal> indices;

    public CorretorParcelaVencerHelper(ContratoVO contratoVO, Timestamp dtBaseReneg)
            throws Exception {

        this.contratoVO = contratoVO;
        this.dtBaseReneg = TimeUtils.clearTime(dtBaseReneg);

        indicesPorQtdMes = MGEParameters.requiredAsBoolean("mge.timlte",
                "br.com.meldaria.timloteamento.parametro.timipmesls");

        aplicarDeflacao = MGEParameters.requiredAsBoolean("mge.timlte",
                "br.com.meldaria.timloteamento.parametro.timapldefla");

    }

    /**
     * Prepara os dados do reajuste antes de chamar corrigir.
     *
     * @throws Exception
     */
    public void inicializar() throws Exception {
        // A new calculator is created on each call, so calling inicializar again also recomputes
        // every derived field.
        corretor = new CorretorParcelaVencer();

        //Moeda
        codMoeda = contratoVO.getLtvIndiceCorrecao();

        //tabela Price
        ehPrice = "S".equals(contratoVO.getLtvTabelaPrice());

        //taxa juros
        txJuro = BigDecimalUtil.divide(contratoVO.getLtvMaisJuros(), BigDecimal.valueOf(100),
                64);

        //período
        perReajuste = new Periodo();
        perReajuste.setDataInicial(contratoVO.getLtvDtUltReajuste());
        perReajuste.setDataFinal(dtBaseReneg);

        // A last readjustment after the base date is pulled back to it, giving an empty period
        // instead of a reversed one.
        if (perReajuste.getDataInicial().after(perReajuste.getDataFinal())) {
            perReajuste.setDataInicial(perReajuste.getDataFinal());
        }

        qtdMeses = BigDecimal.valueOf(perReajuste.getDifferenceInMonths());

        //igpm acumulado
        acumularIndices();

        // Price contracts never compute indiceJuroAcum, so for them it stays null.
        if (!ehPrice) {
            acumularJuros();
        }
    }

    /**
     * Acumula indices.
     *
     * @throws Exception
     */
    private void acumularIndices() throws Exception {

        buscarIndices();

        AcumuladorIndices2 acmIGPM = new AcumuladorIndices2(indices);
        indiceIGPMAcum = acmIGPM.getAcumuladoComposto();

        // A negative compounded index is deflation. It is kept only when aplicarDeflacao is true;
        // otherwise it is zeroed.
        if (BigDecimal.ZERO.compareTo(indiceIGPMAcum) > 0) {
            if (!aplicarDeflacao) {
                indiceIGPMAcum = BigDecimal.ZERO;
            }
        }
    }

    /**
     * Acumula Juros.
     *
     * @throws Exception
     */
    private void acumularJuros() throws Exception {

        // Pro-rata compounding computes (1 + rate)^(days / 30) - 1. Rate 0.01 over 45 days gives
        // 1.01^1.5 - 1 ≈ 0.01504. The power is computed in double, so the result has double
        // precision.
        if (proRata) {
            indiceJuroAcum = BigDecimal.valueOf(Math.pow(txJuro.add(BigDecimal.ONE).doubleValue(),
                    BigDecimalUtil.divide(BigDecimal.valueOf(perReajuste.getDifferenceInDays()),
                            BigDecimal.valueOf(30),
                            64).doubleValue()))
                    .subtract(BigDecimal.ONE);
        } else {
            // Whole-month compounding: rate 0.01 over 3 months gives 1.01^3 - 1 = 0.030301.
            indiceJuroAcum = BigDecimal.valueOf(
                    Math.pow(txJuro.add(BigDecimal.ONE).doubleValue(), qtdMeses.doubleValue()))
                    .subtract(BigDecimal.ONE);
        }
    }

    /**
     * Busca os indices do período.
     *
     * @throws Exception
     */
    private void buscarIndices() throws Exception {

        //tipo do indice
        if (!indicesPorQtdMes) {

            IIndicePeriodoProvider indiceProvider = new IndicePeriodoProvider(codMoeda);

            Timestamp dtIniTrunc = perReajuste.getDataInicial();
            Timestamp dtFimTrunc = perReajuste.getDataFinal();

            // Both ends move to day 1 of their month, so 15 March becomes 1 March.
            Timestamp dtIniTruncM = TimTimeUtils.set(dtIniTrunc, Calendar.DAY_OF_MONTH, 1);
            Timestamp dtFimTruncM = TimTimeUtils.set(dtFimTrunc, Calendar.DAY_OF_MONTH, 1);

            if (proRata) {

                //pegar dia do mês

                Timestamp dtFimTruncMMi = TimTimeUtils.add(dtFimTruncM, Calendar.MINUTE, -1);

                // Fetches indexes from the first day of the start month up to the actual end date.
                indices = indiceProvider.buscarIndices(dtIniTruncM, dtFimTrunc);

                // The window runs from one minute before the end month's first day to the end
                // date. The last index found goes to CalculoProRata with the end date's day of
                // month, and the result is appended to the list.
                List<BigDecimal> indicesAcmProp = indiceProvider.buscarIndices(dtFimTruncMMi,
                        dtFimTrunc);

                // If that window holds no index, no pro-rata entry is added.
                if (indicesAcmProp.size() > 0) {
                    CalculoProRata calcProRata = new CalculoProRata(dtFimTrunc,
                            indicesAcmProp.get(indicesAcmProp.size() - 1),
                            TimTimeUtils.getAsBigDecimal(dtFimTrunc, Calendar.DAY_OF_MONTH));

                    indices.add(calcProRata.getIndice());
                }
            } else {

                // Without pro rata, the window runs from one minute before the start month's first
                // day to the end month's first day.
                Timestamp dtIniTruncMMi = TimTimeUtils.add(dtIniTruncM, Calendar.MINUTE, -1);
                indices = indiceProvider.buscarIndices(dtIniTruncMMi, dtFimTruncM);
            }

        } else {

            // This local shadows the field, so dtBaseBuscaIndice overrides the base date for this
            // lookup only.
            Timestamp dtBaseReneg = this.dtBaseReneg;
            if (dtBaseBuscaIndice != null) {
                dtBaseReneg = dtBaseBuscaIndice;
            }

            IIndiceProvider indiceProvider = new IndiceQtdMes2Provider(codMoeda, dtBaseReneg);
            // Indexes are fetched by month count here, with no date range.
            indices = indiceProvider.buscarIndices(qtdMeses);
        }
    }

    public void setProRata(boolean proRata) {
        this.proRata = proRata;
    }

    public void setIndicesPorQtdMes(boolean indicesPorQtdMes) {
        this.indicesPorQtdMes = indicesPorQtdMes;
    }

    public void setDtBaseBuscaIndice(Timestamp dtFim) {
        this.dtBaseBuscaIndice = dtFim;
    }

    public void setAplicarDeflacao(boolean aplicar) {
        this.aplicarDeflacao = aplicar;
    }

    /**
     * Devolve indices que serão usados no cálculo
     *
     * @return
     * @throws Exception
     */
    public Collection<BigDecimal> getIndices() throws Exception {
        return indices;
    }

    /**
     * Devolve inicio do período.
     *
     * @return
     */
    public Timestamp getDtInicio() {
        return perReajuste.getDataInicial();
    }

    /**
     * Devolve data final do período.
     *
     * @return
     */
    public Timestamp getDtFinal() {
        return perReajuste.getDataFinal();
    }

    public boolean ehPrice() {
        return ehPrice;
    }

    public BigDecimal getIndiceIGPMAcum() {
        return indiceIGPMAcum;
    }

    public BigDecimal getIndiceJuroAcum() {
        return indiceJuroAcum;
    }

    public BigDecimal getQtdMeses() {
        return qtdMeses;
    }

    public BigDecimal getCodMoeda() {
        return codMoeda;
    }

    public BigDecimal getTxJuro() {
        return txJuro;
    }

    /**
     * Devolve resultado do reajuste.
     *
     * @param parc
     * @return
     * @throws Exception
     */
    public IReajusteResult corrigir(ParcelaVO parc) throws Exception {

        BigDecimal parcValue = parc.getVlrDesdob();

        // Gradient readjustment uses the installment's VLRDESDOB value with both accumulated
        // rates. It needs inicializar to have set indiceJuroAcum.
        if (!ehPrice) {

            GradienteResult gradResult = corretor.calcReajusteGradiente(indiceIGPMAcum, indiceJuroAcum, parcValue);
            return gradResult;
        }

        // Price contracts ignore the installment value and instead use the total interest and
        // amortization found by the installment's NUFIN.
        ParcelaFinancInfo parcInfo = new ParcelaFinancInfo(parc.getNuFin());

        PriceResult priceResult = corretor.calcReajustePrice(indiceIGPMAcum, parcInfo.buscarTotalJuro(), parcInfo.buscarTotalAmort());

        return priceResult;
    }
}
