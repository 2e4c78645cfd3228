/*
 * Fills detail VOs from one of four TimTipoDetalhamento templates, each named by a parameter key.
 * The static getters return the parameter's value itself, the same number ClonadorModelo uses as
 * the template key, so a caller can match a stored LDTHISTORICO against a template. The instance
 * methods keep no state; each builds its own ClonadorModelo for the VO passed in.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.detalhamento;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.MGEParameters;

import java.math.BigDecimal;

public class DefinidorAntecipadoUnicos {
    
    private static final String PARAM_RETIRADA_PRICE = "br.com.meldaria.timloteamento.parametro.timretprice";

    private static final String PARAM_AMORT_PRICE = "br.com.meldaria.timloteamento.parametro.timantamort";
    private static final String PARAM_JURO = "br.com.meldaria.timloteamento.parametro.timantjuro";
    private static final String PARAM_CORR_MONET = "br.com.meldaria.timloteamento.parametro.timantcormon";
    
    // Getters 
    public static BigDecimal getHistoricoRetiradaPrice() throws Exception {
        MGEParameters params = new MGEParameters("mge.timlte");
        return params.requiredAsBigDecimal(PARAM_RETIRADA_PRICE);
    }
    
    public static BigDecimal getHistoricoJuro() throws Exception {
        MGEParameters params = new MGEParameters("mge.timlte");
        return params.requiredAsBigDecimal(PARAM_JURO);
    }

    public static BigDecimal getHistoricoAmort() throws Exception {
        MGEParameters params = new MGEParameters("mge.timlte");
        return params.requiredAsBigDecimal(PARAM_AMORT_PRICE);
    }

    public static BigDecimal getHistoricoCorrMonet() throws Exception {
        MGEParameters params = new MGEParameters("mge.timlte");
        return params.requiredAsBigDecimal(PARAM_CORR_MONET);
    }
    
    
    /**
     * Overwrites only LDTRECEBEDE, LDTREPASSAPARA and LDTHISTORICO of detalhaVO; dates, value and
     * complement are left for the caller, as GravadorAntecipadoUnicos sets them afterwards.
     */
    public void juro(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar(PARAM_JURO);
    }

    public void corrMonet(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar(PARAM_CORR_MONET);
    }

    public void amort(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar(PARAM_AMORT_PRICE);
    }
    public void retiradaPrice(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar(PARAM_RETIRADA_PRICE);
    }
}
