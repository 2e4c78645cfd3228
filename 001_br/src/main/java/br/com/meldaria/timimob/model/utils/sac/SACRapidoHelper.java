/*
 * Creates a call from a template call and closes it at once. lancarSACModelo copies a fixed list
 * of fields from the template into a new default value object and applies the caller's properties
 * over them. It then calls concluirFechar, which saves the record, adds a finished follow-up for
 * the logged-in user and runs SACHelper.concluirSAC and then fecharSAC with fixed answers.
 */
package br.com.meldaria.timimob.model.utils.sac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.ctx.TimAuthenticationInfo;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.SACException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Map;

import org.jdom.Element;

public class SACRapidoHelper {
	
	/**
	 * Starts as the unsaved value object and is replaced by the persisted one inside
	 * concluirFechar.
	 */
	private DynamicVO sacVO;

	public SACRapidoHelper(DynamicVO sacVO) {
		this.sacVO = sacVO;
	}
	
	/**
	 * Copies each named property as is, including nulls, overwriting what the target held.
	 */
	public void copyPropsFrom(DynamicVO sacModVO, String[] props) throws Exception {
		for(String prop: props) {
			sacVO.setProperty(prop, sacModVO.getProperty(prop));
		}
	}
	
	public DynamicVO concluirFechar() throws Exception { 
		EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
		
		// Wrapping the created entity gives access to the generated SACCODIGO needed for the
		// params and the follow-up.
		sacVO = new WrapperVO(dwf.createEntity("TimAtendimentoCliente", (EntityVO) sacVO));
		
		String sacCodigo 			= sacVO.asBigDecimal("SACCODIGO").toString();				  
		String ocorrencia			= sacVO.asString("SACOCORRENCIA");
		
		Element params = new Element("params");
		params.setAttribute("sac", 				sacCodigo);
		params.setAttribute("resultado", 		ocorrencia);
		// Fixed answers: seAguardar "N" makes concluirSAC set the conclusion date, comSucesso "S"
		// is stored, and the "-" values leave those outcome columns untouched.
		params.setAttribute("comunicacao", 		"P");
		params.setAttribute("seAguardar", 		"N");
		params.setAttribute("comoConcluiu", 	"C");
		params.setAttribute("semSucesso", 		"-");
		params.setAttribute("comSucesso", 		"S");
		params.setAttribute("comReclamacao", 	"-");
		
		BigDecimal 	codUsu 	= new TimAuthenticationInfo().getCodUsuario();
				
		SACHelper.gravarAcompanhamentoFechado(
			sacVO.asBigDecimal("SACCODIGO"), 
			ocorrencia, 
			ocorrencia,
			codUsu
		);
		
		SACHelper.concluirSAC(params);
		SACHelper.fecharSAC(params);
		
		return sacVO;
	}
	
	public static DynamicVO lancarSACModelo(BigDecimal sacModCOD, Map<String, Object> props) throws SACException {
		try {
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			
			DynamicVO sacModVO = dwf.
					findEntityByPrimaryKey("TimAtendimentoCliente", sacModCOD);
			
			DynamicVO sacRapVO = dwf.
					getDefaultValueObjectInstance("TimAtendimentoCliente");
			
			SACRapidoHelper sacRapido = new SACRapidoHelper(sacRapVO);
			
			String[] propsMod = 
					("SACORIGCHAMADA,SACTIPO,SACTIPOHIST,SACESTAGIOFAC,SACEHOS," +
						"SACEHOS,SACTIPOOS,SACCODPARCPREST,SACQUEMPAGA,SACESTAGIOOS," +
						"SACVALORSERVICO,SACCONTESTACAO").
					split(",");
			
			sacRapido.copyPropsFrom(sacModVO, propsMod);
	
			// Applied after the template copy, so a caller's key overrides the template value of
			// the same name.
			for(String prop : props.keySet()) {
				sacRapVO.setProperty(prop, props.get(prop));
			}
			
			return sacRapido.concluirFechar();
			
		} catch(Throwable e) {
			// Any failure, including runtime errors, is registered under TIM_E00353 and rethrown
			// wrapped in a SACException.
			throw (SACException) SKError.
				registry(
					TSLevel.ERROR, "TIM_E00353", 
					new SACException(e));
		}
	}
}
