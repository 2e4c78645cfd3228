/*
 * Fills a target DynamicVO from a TimTipoDetalhamento template record. clonar reads a named
 * parameter as a BigDecimal key, loads the record with that key and hands it to copyOfModel, which
 * writes three of its fields into the VO given at construction. Callers build one instance per
 * target VO.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.detalhamento;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

import javax.ejb.ObjectNotFoundException;

public class ClonadorModelo {
    
    private MGEParameters params = new MGEParameters("mge.timlte");
    private DynamicVO destinoVO;
    
    public ClonadorModelo(DynamicVO destinoVO){
        this.destinoVO = destinoVO;
    }
    
    /**
     * Maps HCBRECEBEDE to LDTRECEBEDE, HCBREPASSAPARA to LDTREPASSAPARA and the template's
     * HCBCODIGO key to LDTHISTORICO; every other destination field is left untouched.
     */
    private void copyOfModel(DynamicVO origem, DynamicVO destino) throws Exception {
        destino.setProperty("LDTRECEBEDE", origem.asString("HCBRECEBEDE"));
        destino.setProperty("LDTREPASSAPARA", origem.asString("HCBREPASSAPARA"));
        destino.setProperty("LDTHISTORICO", origem.asBigDecimal("HCBCODIGO"));
    }
    
    public void clonar(String paramName) throws Exception {
        EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
        BigDecimal pk = params.requiredAsBigDecimal(paramName);
        DynamicVO tipoDetalhVO = null;
        try {
            tipoDetalhVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimTipoDetalhamento", pk);
        } catch (ObjectNotFoundException onf){
            String preparandoParametro = paramName.toUpperCase();
            // Drops the first 40 characters, the length of the shared prefix
            // br.com.meldaria.timloteamento.parametro. that every name passed here carries, so the
            // message shows only the short name, e.g. TIMANTJURO.
            String preparandoParametroFim = preparandoParametro.substring(40);
            throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01161", new MGEModelException("O tipo de detalhamento informado no parâmetro \""+ preparandoParametroFim +"\" não existe! "));
        }
        copyOfModel(tipoDetalhVO, destinoVO);
    }
    
}
