/*
 * Routes installment corrections during a renegotiation. Each installment's due date is read from
 * the financial table, with a system parameter choosing the column, and compared with the
 * renegotiation base date to classify it as overdue or still to fall due. Overdue installments go
 * to the late-payment helper. Installments still to fall due, from accepted origins, go to the
 * readjustment helper, which the constructor initializes before any classification asks for its
 * Price flag. Result carries one of the two outcomes, or corrigir returns null when no correction
 * applies.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.CorrecaoMora;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.GradienteResult;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.IReajusteResult;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.PriceResult;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class CorretorParcelaHelper {

    private CorretorParcelaAtrasoHelper corretorAtraso;
    private CorretorParcelaVencerHelper corretorReajuste;
    /**
     * getEstado compares a time-cleared due date with this value as given. If the base date
     * carries a time of day, a due date on that same day counts as ATRASADA.
     */
    private Timestamp dtBaseReneg;
    private DadosVencer dadosVencer;

    public static enum Estado {
        ATRASADA, A_VENCER
    };

    public enum TipoCorrecao {
        ANTECIPAR_GRADIENTE, ANTECIPAR_PRICE, POSTERGAR_PRICE,
        POSTERGAR_GRADIENTE, CORRIGIR_ATRASO, NAO_CORRIGIR
    };

    /**
     * Reads the readjustment helper's fields on each call, so its values are whatever inicializar
     * computed.
     */
    public class DadosVencer {
        public boolean ehPrice(){
            return corretorReajuste.ehPrice();
        }
        public BigDecimal getIndiceAcumulado(){
            return corretorReajuste.getIndiceIGPMAcum();
        }
        public BigDecimal getJuroAcumulado(){
            return corretorReajuste.getIndiceJuroAcum();
        }
        public BigDecimal getQtdMeses(){
            return corretorReajuste.getQtdMeses();
        }
        public BigDecimal getCodMoeda(){
            return corretorReajuste.getCodMoeda();
        }
        public BigDecimal getTxJuro(){
            return corretorReajuste.getTxJuro();
        }        
    }

    /**
     * Both helpers are built here. inicializar runs at once so that the Price flag and the
     * accumulated indexes exist before getTipoCorrecao or corrigir read them.
     */
    public CorretorParcelaHelper(ContratoVO contratoVO, Timestamp dtBaseReneg) throws Exception {

        this.dtBaseReneg = dtBaseReneg;

        corretorAtraso = new CorretorParcelaAtrasoHelper(contratoVO);
        corretorReajuste = new CorretorParcelaVencerHelper(contratoVO, dtBaseReneg);

        corretorReajuste.inicializar();
        dadosVencer = new DadosVencer();
    }

    public DadosVencer getDadosVencer() throws Exception {
        return dadosVencer;
    }

    public Estado getEstado(ParcelaVO parcelaVO) throws Exception {

        // A due date equal to the base date counts as A_VENCER. For example, a due date of 10
        // March against a base of 10 March 00:00 is not overdue.
        Timestamp dtVencOrig = TimeUtils.clearTime(getParcDtVencPorParametro(parcelaVO));
        if(dtVencOrig.compareTo(dtBaseReneg) >= 0 ){
            return Estado.A_VENCER;
        }
        return Estado.ATRASADA;
    }

    public TipoCorrecao getTipoCorrecao(ParcelaVO parcelaVO, Timestamp dtVencNovo) throws Exception {

        Estado estado = getEstado(parcelaVO);
        
        // Origins are matched as substrings of "FI-AC-PI", so FI, AC and PI pass, and so would a
        // fragment such as AC-PI. Any other installment still to fall due is left uncorrected.
        if (Estado.A_VENCER.equals(estado) && !"FI-AC-PI"
                .contains(StringUtils.getNullAsEmpty(parcelaVO.getTimOrigem()))
        ) {
            return TipoCorrecao.NAO_CORRIGIR;
        }

        // The due date is queried again and its time is not cleared, so the comparison with the
        // new due date keeps any time of day.
        Timestamp dtVencOrig = getParcDtVencPorParametro(parcelaVO);

        // Moving the due date strictly later is a postponement. An equal or earlier new date falls
        // through to the anticipation types below.
        if (Estado.A_VENCER.equals(estado) && dtVencOrig.compareTo(dtVencNovo) < 0 ) {
            if(dadosVencer.ehPrice()){
                return TipoCorrecao.POSTERGAR_PRICE;    
            }
            return TipoCorrecao.POSTERGAR_GRADIENTE;
        }

        if (Estado.A_VENCER.equals(estado)) {
            if(dadosVencer.ehPrice()){
                return TipoCorrecao.ANTECIPAR_PRICE;    
            }
            return TipoCorrecao.ANTECIPAR_GRADIENTE;
        }

        return TipoCorrecao.CORRIGIR_ATRASO;
    }

    /**
     * All four to-fall-due types call the same readjustment method, which picks Price or gradient
     * by itself. NAO_CORRIGIR leaves result null.
     */
    public Result corrigir(ParcelaVO parcela, Timestamp dtVencNovo) throws Exception {

        Result result = null;
        TipoCorrecao tipoCor = getTipoCorrecao(parcela, dtVencNovo);

        if (TipoCorrecao.CORRIGIR_ATRASO.equals(tipoCor)) { //atraso
            result = new Result(corretorAtraso.corrigir(parcela, dtVencNovo), null);

        } else if (TipoCorrecao.ANTECIPAR_PRICE.equals(tipoCor)) { //a vencer antecipar price
            result = new Result(null, corretorReajuste.corrigir(parcela));

        } else if (TipoCorrecao.ANTECIPAR_GRADIENTE.equals(tipoCor)) { //a  vencer antecipar gradiente
            result = new Result(null, corretorReajuste.corrigir(parcela));

        } else if (TipoCorrecao.POSTERGAR_PRICE.equals(tipoCor)) { //a  vencer postergar price
            result = new Result(null, corretorReajuste.corrigir(parcela));

        } else if (TipoCorrecao.POSTERGAR_GRADIENTE.equals(tipoCor)) { //a vencer postergar gradiente
            result = new Result(null, corretorReajuste.corrigir(parcela));
        }

        return result;
    }

    /**
     * When the boolean parameter is true, DTVENC is read; otherwise DTVENCINIC is read. Either way
     * the row is looked up by the installment's NUFIN.
     */
    public static Timestamp getParcDtVencPorParametro(ParcelaVO parcelaVO) throws Exception {

        Boolean isDtVenc = MGEParameters.requiredAsBoolean("mge.timlte",
                "br.com.meldaria.timloteamento.parametro.timdtvencreng");

		BigDecimal nuFin = parcelaVO.getNuFin();

        if (isDtVenc) {

			StringBuilder sql = new StringBuilder();

            sql.append(" SELECT DTVENC from TGFFIN ");
			sql.append(" WHERE NUFIN = ? ");

			Timestamp dtVenc = Query.findTimestamp(sql.toString(), new Object[] { nuFin });

			return dtVenc;
		}

		StringBuilder sql = new StringBuilder();

		sql.append(" SELECT DTVENCINIC from TGFFIN ");
		sql.append(" WHERE NUFIN = ? ");

		Timestamp dtVencInic = Query.findTimestamp(sql.toString(), new Object[] { nuFin });

		return dtVencInic;
    }

    /**
     * getPrice and getGradiente cast the stored result, so calling the one that does not match its
     * type throws ClassCastException. isReajustePrice and isReajusteGradiente tell which one
     * applies.
     */
    public static class Result {
        private CorrecaoMora correcaoMora;
        private IReajusteResult reajuste;

        public Result(CorrecaoMora correcao, IReajusteResult reajuste) {
            this.correcaoMora = correcao;
            this.reajuste = reajuste;
        }

        public CorrecaoMora getAtraso() {
            return correcaoMora;
        }

        public PriceResult getPrice() {
            return (PriceResult) reajuste;
        }

        public GradienteResult getGradiente() {
            return (GradienteResult) reajuste;
        }

        public IReajusteResult getReajuste() {
            return reajuste;
        }

        public boolean isCorrecaoAtraso() {
            return getAtraso() != null;
        }

        public boolean isReajuste() {
            return getReajuste() != null;
        }

        public boolean isReajustePrice() {
            return isReajuste() && (getReajuste() instanceof PriceResult);
        }

        public boolean isReajusteGradiente() {
            return isReajuste() && (getReajuste() instanceof GradienteResult);
        }
    }
}
