/*
 * Blocks changes to a record tied to a transfer unless that transfer is still at stage "CA". It
 * loads the TimTransferencia entity using the record's TNPTRANSFERENCIA and TNPCONTRATO values,
 * checks its TLVESTAGIO, and throws a registered model error for any other stage.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.transferencia.bo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class NovoCompradorBO {
	
	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	
	
	private DynamicVO vo;
	
	
	public NovoCompradorBO( DynamicVO vo ) {
		this.vo = vo;
	}
	
	
	
	public void podeAlterar( ModifingFieldsTrigger modFields ) throws Exception {
		DynamicVO transfVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO(
				"TimTransferencia", 
				new Object[] { vo.asBigDecimal("TNPTRANSFERENCIA"), 
						vo.asBigDecimal("TNPCONTRATO") });
		
		// A null stage also fails this test. The error is registered under TIM_E01589 before it is
		// thrown.
		if ( !"CA".equals( transfVO.asString("TLVESTAGIO") ) ) {
			throw (MGEModelException)
			SKError.registry(TSLevel.ERROR, 
					"TIM_E01589", 
					new MGEModelException( "Não é permitido alterar uma transferência efetivada."));
		}
		 
	}

}
