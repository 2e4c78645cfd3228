/*
 * Records a customer service call (TimAtendimentoCliente) that is opened and closed in one step.
 * gravarSACFechado builds or takes a params element and creates the call record. It links the call
 * to one related record and adds a follow-up (TimAtendClienteAcompanhamento) whose end time is
 * already set. It then writes the new call code into params as "sac" and runs concluirSAC and
 * fecharSAC on it. Both of those first ask temAtendimentoAberto whether the call has a follow-up
 * with no end time: concluirSAC then does nothing, while fecharSAC throws.
 */
package br.com.meldaria.timimob.model.utils.sac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

import org.jdom.Element;

public class SACHelper {
	
	/**
	 * Plain holder for the string inputs of gravarSACFechado; each field becomes one attribute of
	 * the params element, and numeric ones are parsed back out of strings later.
	 */
	public static class Params {
		public String origem;
		public String tipo;
		public String origemChamada;
		public String tipoSac;
		public String ocorrencia;
		public String usuario;
		public String produtoPK;
		public String nomeCampoSac;
		public String sac;
		public String resultado;
		public String comunicacao;
		public String seAguardar;
		public String comoConcluiu;
		public String semSucesso;
		public String comSucesso;
		public String comReclamacao;
	}
	
	/**
	 * Turns null or empty input into "" so every attribute is written with a value; otherwise
	 * returns the value as getEmptyAsNull gives it.
	 */
	private static String getDefault(String str) {
		if(StringUtils.getEmptyAsNull(str) == null) {
			return "";
		}
		return StringUtils.getEmptyAsNull(str);
	}
	
	public static void  gravarSACFechado(Params params) throws Exception {
		Element paramsEl = new Element("params");
		paramsEl.setAttribute("SACORIGEM", 			getDefault(params.origem));
		paramsEl.setAttribute("SACORIGCHAMADA", 	getDefault(params.origemChamada));
		paramsEl.setAttribute("SACTIPO",			getDefault(params.tipoSac));
		paramsEl.setAttribute("SACTIPOHIST",		getDefault(params.tipo));
		paramsEl.setAttribute("SACOCORRENCIA",		getDefault(params.ocorrencia));
		paramsEl.setAttribute("SACUSUARIO",			getDefault(params.usuario));
		paramsEl.setAttribute("PRODUTO_PK",			getDefault(params.produtoPK));
		paramsEl.setAttribute("NOMECAMPOSAC",		getDefault(params.nomeCampoSac));
		// Whatever is passed here is overwritten with the generated call code before concluirSAC
		// and fecharSAC read it.
		paramsEl.setAttribute("sac",				getDefault(params.sac)); 
		paramsEl.setAttribute("resultado", 			getDefault(params.resultado));
		paramsEl.setAttribute("comunicacao", 		getDefault(params.comunicacao));
		paramsEl.setAttribute("seAguardar", 		getDefault(params.seAguardar));
		paramsEl.setAttribute("comoConcluiu", 		getDefault(params.comoConcluiu));
		paramsEl.setAttribute("semSucesso",			getDefault(params.semSucesso)); 
		paramsEl.setAttribute("comSucesso",			getDefault(params.comSucesso)); 
		paramsEl.setAttribute("comReclamacao",		getDefault(params.comReclamacao));
		gravarSACFechado(paramsEl);
	}
	
	/**
	 * Expects SACTIPOHIST, SACUSUARIO and PRODUTO_PK to hold numeric text, since they are read as
	 * BigDecimal; the same element is later reused, with "sac" set, as input for concluirSAC and
	 * fecharSAC.
	 */
	public static void gravarSACFechado(Element params) throws Exception {
		EntityFacade				dwf					= EntityFacadeFactoryW.newEntityFacade();
		DynamicVO 					sacVO 				= (DynamicVO) dwf.getDefaultValueObjectInstance("TimAtendimentoCliente");
		sacVO.setProperty("SACORIGCHAMADA",   XMLUtils.getAttributeAsString(params, 		"SACORIGCHAMADA"));
		sacVO.setProperty("SACTIPO",   		  XMLUtils.getAttributeAsString(params, 		"SACTIPO"));
		sacVO.setProperty("SACORIGEM",   	  XMLUtils.getAttributeAsString(params,			"SACORIGEM"));
		sacVO.setProperty("SACTIPOHIST",   	  XMLUtils.getAttributeAsBigDecimal(params, 	"SACTIPOHIST"));
		sacVO.setProperty("SACOCORRENCIA",	  XMLUtils.getAttributeAsString(params,			"SACOCORRENCIA"));
		sacVO.setProperty("SACUSUARIO",		  XMLUtils.getAttributeAsBigDecimal(params, 	"SACUSUARIO"));
		
		String				produto				= sacVO.asString("SACORIGEM");
		BigDecimal 			produtoPK 			= XMLUtils.getAttributeAsBigDecimal(params, 	"PRODUTO_PK");
		String 				nomeCampoSAC 		= XMLUtils.getAttributeAsString(params, 		"NOMECAMPOSAC");
		
		// A non-empty NOMECAMPOSAC names the link column directly and takes precedence over the
		// origin-code mapping below.
		if(StringUtils.getEmptyAsNull(nomeCampoSAC) != null) {
			sacVO.setProperty(nomeCampoSAC, produtoPK);
		} else {//legado...
			// Maps the SACORIGEM code to a link column, e.g. SACORIGEM "CL" with PRODUTO_PK "42"
			// sets SACLOCACAO to 42; an unlisted code leaves the call unlinked.
			if("PA".equals(produto)) {
				sacVO.setProperty("SACPARCEIRO", 		produtoPK);
			} else if("CL".equals(produto)) {
				sacVO.setProperty("SACLOCACAO",  		produtoPK);
			} else if("CO".equals(produto)) {
				sacVO.setProperty("SACCORRETOR", 		produtoPK);
			} else if("IM".equals(produto)) {
				sacVO.setProperty("SACIMOVEL",   		produtoPK);
			} else if("EP".equals(produto)) {
				sacVO.setProperty("SACEMPREENDIMENTO", 	produtoPK);
			} else if("VI".equals(produto)) {
				sacVO.setProperty("SACVENDAIMV",   		produtoPK);
			} else if("FA".equals(produto)) {
				sacVO.setProperty("SACFAC",   		  	produtoPK);
			} else if("LE".equals(produto)) {
				sacVO.setProperty("SACLOTE",   		  	produtoPK);
			} else if("LO".equals(produto)) {
				sacVO.setProperty("SACLOTEAMENTO",   	produtoPK);
			} else if("VL".equals(produto)) {
				sacVO.setProperty("SACVENDALOTE",   	produtoPK);
			}
		}
		
		//TODO - dependendo da chamada até faz sentido fazer retornar erro caso não tenha uma associada.
		
		Timestamp 			dataPadrao			= new  Timestamp(System.currentTimeMillis());
		
		sacVO.setProperty("SACPROMETIDO",   dataPadrao);
		 
		// The created entity's value object is read back because SACCODIGO is only known after
		// creation.
		PersistentLocalEntity SACple = dwf.createEntity("TimAtendimentoCliente", (EntityVO) sacVO);
		sacVO = (DynamicVO) SACple.getValueObject();
		
		String solicitacao = sacVO.asString("SACOCORRENCIA");
		// Caps the follow-up request text at 1020 characters, while the result text below receives
		// the full SACOCORRENCIA.
		if(solicitacao != null && solicitacao.length() > 1020) {
			solicitacao = solicitacao.substring(0, 1020);
		}
		
		// This follow-up gets SCAHORAFIM set, so it does not count as open and the concluir and
		// fechar steps below can proceed.
		gravarAcompanhamentoFechado(
			sacVO.asBigDecimal("SACCODIGO"),
			solicitacao, 
			sacVO.asString("SACOCORRENCIA"),
			sacVO.asBigDecimal("SACUSUARIO")
		);
		
		params.setAttribute("sac", sacVO.asBigDecimal("SACCODIGO").toString());
		
		// concluirSAC must run before fecharSAC: with seAguardar "N" it sets SACDTCONCLUSAO
		// itself, and fecharSAC then keeps that date because it only fills a null one.
		concluirSAC(params);
		fecharSAC(params);
	}
	
	/**
	 * Creates one follow-up whose result date, start, end and promised times all share the same
	 * current timestamp, so it is recorded as already finished.
	 */
	public static void gravarAcompanhamentoFechado(BigDecimal sac, String solicitacao, String resultado, BigDecimal usuDestino) throws Exception {
		Timestamp        dataResultado = new Timestamp(System.currentTimeMillis());
		EntityFacade     dwfFacade    = EntityFacadeFactoryW.newEntityFacade();
		DynamicVO        TimAtendimentoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TimAtendClienteAcompanhamento");
		
		TimAtendimentoVO.setProperty("SCASAC",        sac);
		TimAtendimentoVO.setProperty("SCASOLICITACAO",solicitacao);
		TimAtendimentoVO.setProperty("SCARESULTADO",  resultado);
		TimAtendimentoVO.setProperty("SCAUSUDEST", 	  usuDestino);
		
		TimAtendimentoVO.setProperty("SCADATARES",    dataResultado);
		TimAtendimentoVO.setProperty("SCAHORAFIM",    dataResultado);
		TimAtendimentoVO.setProperty("SCAHORAINICIO", dataResultado);
		TimAtendimentoVO.setProperty("SCAPROMETIDO",  dataResultado);
		
		dwfFacade.createEntity("TimAtendClienteAcompanhamento", (EntityVO) TimAtendimentoVO);
	}
	
	/**
	 * Throws error TIM_E01385 when the call still has a follow-up without an end time; otherwise
	 * stamps SACDTCONCLUSAO with the current time unless a conclusion date already exists.
	 */
	public static void fecharSAC(Element params) throws Exception {
		Element			atendElement	= params;
		BigDecimal 	 	codSac 			= XMLUtils.getAttributeAsBigDecimal(atendElement, 	"sac");
		
		SACHelper timSacHelper = new SACHelper();
		
		boolean temAberto = timSacHelper.temAtendimentoAberto(codSac);
		
		if(temAberto) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01385", new MGEModelException("Não é possivel fechar um atendimento com algum acompanhamento em aberto."));
		} else {
			EntityFacade			 dwf    	 	= EntityFacadeFactoryW.newEntityFacade();
			Timestamp        		 dataConclusao 	= new Timestamp(System.currentTimeMillis());
			WrapperVO		 		 sacVO			= new WrapperVO(dwf.findEntityByPrimaryKey("TimAtendimentoCliente", codSac));
			
			if(sacVO.asTimestamp("SACDTCONCLUSAO") == null){
				sacVO.setProperty("SACDTCONCLUSAO", dataConclusao);
				sacVO.persist();
			}
		}
	}
	
	/**
	 * Silently does nothing when an open follow-up exists. comunicacao and comoConcluiu must be
	 * present, since trim is called on them without a null check.
	 */
	public static void concluirSAC(Element params) throws Exception {
		Element			atendElement	= params;
		BigDecimal 	 	codSac 			= XMLUtils.getAttributeAsBigDecimal(atendElement, 	"sac");
		
		SACHelper timSacHelper = new SACHelper();
		
		boolean temAberto = timSacHelper.temAtendimentoAberto(codSac);
		
		if(!temAberto) {
			EntityFacade			 dwfFacade    	 		= EntityFacadeFactoryW.newEntityFacade();
			String              	 resultado      	 	= XMLUtils.getAttributeAsString(atendElement, 		"resultado");
			String              	 comunicacao    	 	= XMLUtils.getAttributeAsString(atendElement, 		"comunicacao");
			String 		    	 	 seAguardar 	 	 	= XMLUtils.getAttributeAsString(atendElement,		"seAguardar");
			String				 	 comoConcluiu	 		= XMLUtils.getAttributeAsString(atendElement,		"comoConcluiu");
			String					 semSucesso		 		= XMLUtils.getAttributeAsString(atendElement,		"semSucesso");
			String					 comSucesso		 		= XMLUtils.getAttributeAsString(atendElement,		"comSucesso");
			String					 comReclamacao	 		= XMLUtils.getAttributeAsString(atendElement,		"comReclamacao");
			
			Timestamp           	 dataResultado       	= new Timestamp(System.currentTimeMillis());
			
			PersistentLocalEntity     ple 	       		= dwfFacade.findEntityByPrimaryKey("TimAtendimentoCliente",new Object[] {codSac});
			DynamicVO 				  vo				= (DynamicVO) ple.getValueObject();
			vo.setProperty("SACRESULTADO",    resultado);	
			vo.setProperty("SACDATARES",      dataResultado);
			vo.setProperty("SACTIPOCOMUNICACAO", comunicacao.trim());	
			vo.setProperty("SACCOMOCONCLUIU", comoConcluiu.trim());
			
			// "-" marks an outcome as not given, so that column keeps its existing value; the same
			// rule applies to comReclamacao and semSucesso.
			if(comSucesso != null && !"-".equals(comSucesso)) {
				vo.setProperty("SACCOMSUCESSO",   comSucesso.trim());
			}
			
			if(comReclamacao != null && !"-".equals(comReclamacao)) {
				vo.setProperty("SACCOMRECLAMACAO",comReclamacao.trim());
			}
			
			if(semSucesso != null && !"-".equals(semSucesso)) {
				vo.setProperty("SACSEMSUCESSO", semSucesso.trim());
			}

			// Only an explicit "N" (do not wait) concludes the call here; any other value, or
			// none, leaves the conclusion date for fecharSAC.
			if("N".equals(seAguardar)) {
				vo.setProperty("SACDTCONCLUSAO",  dataResultado);
			}
			
			// Writing the value object back to the entity is what saves the changes; setProperty
			// alone only changes the local value object.
			ple.setValueObject((EntityVO)vo);	
		}
	}
	
	/**
	 * A null code is treated as having no open follow-up, so no query is run.
	 */
	public boolean temAtendimentoAberto(BigDecimal codSac) throws Exception {
		if(codSac != null) {
			return temAtendAberto(codSac);
		}
		
		return false;
	}	
	
	private boolean temAtendAberto(BigDecimal codSac) throws Exception {
		boolean 	   		 temAberto 	 = true;
		EntityFacade     	 dwfFacade 	 = EntityFacadeFactoryW.newEntityFacade();
		
		// An open follow-up is one for this call whose SCAHORAFIM is null; any match, even one,
		// makes the result true.
		Collection<DynamicVO>  topList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TimAtendClienteAcompanhamento", "this.SCASAC = ? AND this.SCAHORAFIM IS NULL", new Object [] {codSac}));
		if(topList.isEmpty()) {
			temAberto = false;
		}
		
		return temAberto;
	}

}
