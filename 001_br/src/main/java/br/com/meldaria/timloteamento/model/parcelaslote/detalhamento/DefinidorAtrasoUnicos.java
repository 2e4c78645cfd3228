/*
 * Resolves three parameter keys to TimTipoDetalhamento templates: the static getters return a
 * key's value, and the instance methods copy the matching template's fields into a VO through a
 * new ClonadorModelo. The keys differ from those in DefinidorAntecipadoUnicos, so methods of the
 * same name here read separate parameters.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.detalhamento;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.MGEParameters;

import java.math.BigDecimal;

public class DefinidorAtrasoUnicos {
    
    private static final String PARAM_JURO = "br.com.meldaria.timloteamento.parametro.timacmjur";
    private static final String PARAM_MULTA = "br.com.meldaria.timloteamento.parametro.timacmmul";
    private static final String PARAM_CORR_MONET = "br.com.meldaria.timloteamento.parametro.timacmcormo";
    
    // Getters
    public static BigDecimal getHistoricoJuro() throws Exception {
        MGEParameters params = new MGEParameters("mge.timlte");
        return params.requiredAsBigDecimal(PARAM_JURO);
    }

    public static BigDecimal getHistoricoMulta() throws Exception {
        MGEParameters params = new MGEParameters("mge.timlte");
        return params.requiredAsBigDecimal(PARAM_MULTA);
    }

    public static BigDecimal getHistoricoCorrMonet() throws Exception {
        MGEParameters params = new MGEParameters("mge.timlte");
        return params.requiredAsBigDecimal(PARAM_CORR_MONET);
    }
    
    
    /**
     * Fills only LDTRECEBEDE, LDTREPASSAPARA and LDTHISTORICO; throws the registered TIM_E01161
     * error when no template has the configured key.
     */
    public void juro(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar(PARAM_JURO);
    }

    public void corrMonet(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar(PARAM_CORR_MONET);
    }

    public void multa(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar(PARAM_MULTA);
    }
}
