/*
 * Returns the LVCCLIENTE of the one buyer in the contract's TimCompradorLote collection whose
 * LVCBOLETO is "S", compared ignoring case. The whole collection is scanned on every call.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.bo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class ResponsavelBoletoInfo {

    private DynamicVO contratoVO;

    public ResponsavelBoletoInfo(DynamicVO contratoVO) {
	super();
	this.contratoVO = contratoVO;
    }
    
    private BigDecimal buscaCompradorRespBoleto() throws Exception {
	Collection<DynamicVO> compradores = contratoVO.asCollection("TimCompradorLote");
	
	BigDecimal codParc = null;
	
	for (DynamicVO comprador : compradores) {
	    // Finding a second flagged buyer throws TIM_E01132 at once.
	    if("S".equalsIgnoreCase(comprador.asString("LVCBOLETO"))) {
		if(codParc != null)
		    throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01132", new MGEModelException("O Contrato só pode possuir um comprador responsável pelo boleto."));
		
		codParc = comprador.asBigDecimal("LVCCLIENTE");
	    }
	}
	
	// An empty collection, or one with no flagged buyer, ends here with TIM_E01133.
	if(codParc == null)
	    throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01133", new MGEModelException("Nenhum comprador responsável pelo boleto encontrado."));
	
	return codParc;
    }

    public BigDecimal getParceiroBoleto() throws Exception {
	return buscaCompradorRespBoleto();
    }
    
}
