/*
 * Sets up a late-payment corrector for one contract and hands each correction to it. The
 * contract's correction index feeds an index provider, its late interest and fine percentages
 * become fractions, and two required boolean parameters switch monetary correction and deflation
 * on or off.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import br.com.meldaria.timimob.model.utils.IndicePeriodoProvider;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.indice.IIndicePeriodoProvider;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.CorrecaoMora;
import br.com.meldaria.timloteamento.model.parcelaslote.bo.CorretorParcelaAtraso;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class CorretorParcelaAtrasoHelper {

    private CorretorParcelaAtraso corretor;
    
    public CorretorParcelaAtrasoHelper(ContratoVO contratoVO) throws Exception {

        IIndicePeriodoProvider indiceProv = new IndicePeriodoProvider(contratoVO.getLtvIndiceCorrecao());
        
        // A contract percentage of 2 becomes 0.02. Both rates reach the corrector as fractions,
        // with the fine rate passed before the interest rate.
        BigDecimal txJuro = BigDecimalUtil.divide(contratoVO.getLotAtrasoJuros(), BigDecimal.valueOf(100), 64);
        BigDecimal txMulta = BigDecimalUtil.divide(contratoVO.getLotAtrasoMulta(), BigDecimal.valueOf(100), 64);
        
        corretor = new CorretorParcelaAtraso(indiceProv, txMulta, txJuro);
        // Both flags are set once here and then apply to every installment corrected through this
        // helper.
        corretor.setIncidirCorrMonet(MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timdeslcorm"));
        corretor.setAplicarDeflacao(MGEParameters.requiredAsBoolean("mge.timlte", "br.com.meldaria.timloteamento.parametro.timapldefla"));
    }
    
    public CorrecaoMora corrigir(ParcelaVO parc, Timestamp dtVencNovo) throws Exception {
        return corretor.corrigir(parc, dtVencNovo);
    } 
    
}
