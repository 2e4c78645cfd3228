/*
 * Recomputes interest and fine on a regular installment row whose due date moves later. The old
 * charges are taken out of the unfolded value, daily interest is charged for the days between the
 * original and new due dates, and a fine is added. The row is then rewritten. A system parameter
 * decides whether the charges are embedded in the value or kept in separate columns. getVlrLiquido
 * separately returns the value with its flagged charges, multiplied by RECDESP.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.data.Periodo;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class CorretorParcelaNormalHelper {

    private Timestamp dtBaseReneg;
    private Timestamp dtVencNovo;

    /**
     * The constructor stores both dates with the time of day cleared.
     */
    public CorretorParcelaNormalHelper(Timestamp dtBaseReneg, Timestamp dtVencNovo) throws Exception {

        // remover horas
        this.dtBaseReneg = dtBaseReneg = TimeUtils.clearTime(dtBaseReneg);
        this.dtVencNovo = dtVencNovo = TimeUtils.clearTime(dtVencNovo);
       
    }

    /**
     * Interest and fine are added only when their type flag is "1", and the sum is then multiplied
     * by RECDESP. For example, 100 plus interest 2 with TIPJURO "1" and RECDESP -1 gives -102.
     */
    public BigDecimal getVlrLiquido(DynamicVO finVO) throws Exception {

        BigDecimal recDesp = finVO.asBigDecimalOrZero("RECDESP");
        BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
        BigDecimal vlrJuro = finVO.asBigDecimalOrZero("VLRJURO");
        BigDecimal vlrMulta = finVO.asBigDecimalOrZero("VLRMULTA");
        String tipJuro = finVO.asString("TIPJURO");
        String tipMulta = finVO.asString("TIPMULTA");

        if ("1".equals(tipJuro)) {
            vlrDesdob = vlrDesdob.add(vlrJuro);
        }

        if ("1".equals(tipMulta)) {
            vlrDesdob = vlrDesdob.add(vlrMulta);
        }

        vlrDesdob = vlrDesdob.multiply(recDesp);

        return vlrDesdob;
    }

    /**
     * The dtVencNovo parameter is used here, not the field, and its time is not cleared.
     */
    public void corrigir(DynamicVO finVO, Timestamp dtVencNovo) throws Exception {

        Timestamp dtVencOrig = (Timestamp) finVO.asTimestamp("DTVENCINIC");

        // The row changes only when the new date is strictly later than DTVENCINIC. An earlier or
        // equal date returns with the row untouched.
        if (dtVencOrig.compareTo(dtVencNovo) >= 0) {
            return;
        }

        //atualiza a parcela normal
        MGEParameters params = new MGEParameters("mge.timlte");

        String tipoCalculo = params.requiredAsString("br.com.meldaria.timloteamento.parametro.timcaldesd");
        String campoJuro = "VLRJUROEMBUT";
        String campoMulta = "VLRMULTAEMBUT";

        // Any value other than "Extra" treats charges as embedded and uses the EMBUT columns.
        if("Extra".equals(tipoCalculo)){
            campoJuro = "VLRJURO";
            campoMulta = "VLRMULTA";
        }

        BigDecimal txJuro = null;
        BigDecimal txMulta = null;
        
        // Origin MF uses its own pair of rate parameters. Each percentage becomes a fraction, so 1
        // becomes 0.01.
        if("MF".equals(finVO.asString("TIMORIGEM"))){

            txJuro = BigDecimalUtil.divide(params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timcormfju"), BigDecimal.valueOf(100), 64);
			txMulta = BigDecimalUtil.divide(params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timcormfmu"), BigDecimal.valueOf(100), 64);

        } else {

            txJuro = BigDecimalUtil.divide(params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timcorjuro"), BigDecimal.valueOf(100), 64);
            txMulta = BigDecimalUtil.divide(params.requiredAsBigDecimal("br.com.meldaria.timloteamento.parametro.timcormulta"), BigDecimal.valueOf(100), 64);
        }
        
        BigDecimal vlrJuros = finVO.asBigDecimalOrZero(campoJuro);
        BigDecimal vlrMulta = finVO.asBigDecimalOrZero(campoMulta);
        BigDecimal vlrDesdob = finVO.asBigDecimal("VLRDESDOB");
        
        // Previous charges are removed to recover the base value. Embedded mode subtracts both
        // charges. Extra mode subtracts only those whose type resolves to "2".
        if(!"Extra".equals(tipoCalculo)){

            vlrDesdob = vlrDesdob.subtract(vlrJuros).subtract(vlrMulta);
        }else{

            if(StringUtilsImob.getValue(finVO.asString("TIPJURO"), "1").equals("2")){
                vlrDesdob = vlrDesdob.subtract(vlrJuros); 
            }
            if(StringUtilsImob.getValue(finVO.asString("TIPMULTA"), "1").equals("2")){
                vlrDesdob = vlrDesdob.subtract(vlrMulta);
            }
        } 

        // A negative base is clamped to zero, so neither interest nor fine comes out negative.
        if (BigDecimal.ZERO.compareTo(vlrDesdob) > 0) {
            vlrDesdob = BigDecimal.ZERO;
        }

        Periodo periodo = new Periodo(dtVencOrig, dtVencNovo);

        // Simple daily interest is derived from a monthly rate spread over 30 days. For example,
        // rate 0.01, 15 days and base 300 give 0.01 / 30 * 15 * 300 = 1.5.
        vlrJuros = BigDecimalUtil.divide(txJuro, BigDecimal.valueOf(30), 64)
                .multiply(BigDecimal.valueOf(periodo.getDifferenceInDays()))
                .multiply(vlrDesdob);

        // multa sobre o valor desdobrado, com ou sem os juros conforme parametro
        boolean multaSobreValorAtualizado = params
                .requiredAsBoolean("br.com.meldaria.timloteamento.parametro.timmulsobva");

        // With the parameter on, the fine applies to the base plus the new interest: base 300,
        // interest 1.5 and rate 0.02 give 6.03. With it off, the fine is 6.00.
        if (multaSobreValorAtualizado) {
            vlrMulta = vlrDesdob.add(vlrJuros).multiply(txMulta);
        } else {
            vlrMulta = vlrDesdob.multiply(txMulta);
        }

        // All four charge columns are zeroed first, so the pair not chosen by the current mode
        // keeps no earlier amount. Only the chosen pair is then set, rounded to 2 places.
        finVO.setProperty("VLRJURO",BigDecimal.ZERO);
        finVO.setProperty("VLRMULTA",BigDecimal.ZERO);

        finVO.setProperty("VLRJUROEMBUT",BigDecimal.ZERO);
        finVO.setProperty("VLRMULTAEMBUT",BigDecimal.ZERO);

        finVO.setProperty(campoJuro,BigDecimalUtil.getRounded(vlrJuros, 2));
        finVO.setProperty(campoMulta,BigDecimalUtil.getRounded(vlrMulta, 2));

        // The unrounded new charges are added back under the same rules used to remove the old
        // ones, and only the final value is rounded.
        if(!"Extra".equals(tipoCalculo)){
            
            vlrDesdob = vlrDesdob.add(vlrJuros).add(vlrMulta);
            
        }else{

            if(StringUtilsImob.getValue(finVO.asString("TIPJURO"), "1").equals("2")){
                vlrDesdob = vlrDesdob.add(vlrJuros); 
            }
            if(StringUtilsImob.getValue(finVO.asString("TIPMULTA"), "1").equals("2")){
                vlrDesdob = vlrDesdob.add(vlrMulta);
            }
        }

        finVO.setProperty("VLRDESDOB",BigDecimalUtil.getRounded(vlrDesdob, 2));
    }
}
