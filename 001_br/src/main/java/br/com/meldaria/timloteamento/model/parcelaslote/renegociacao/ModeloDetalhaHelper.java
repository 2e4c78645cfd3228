/*
 * Clones a detail model for a renegotiation entry by handing the given detail record to
 * ClonadorModelo together with a parameter key.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.renegociacao;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timloteamento.model.parcelaslote.detalhamento.ClonadorModelo;

public class ModeloDetalhaHelper {
	
	public void entrada(DynamicVO detalhaVO) throws Exception {
		ClonadorModelo copia = new ClonadorModelo(detalhaVO);
		copia.clonar("br.com.meldaria.timloteamento.parametro.timhcbrenegent");		
	}

}
