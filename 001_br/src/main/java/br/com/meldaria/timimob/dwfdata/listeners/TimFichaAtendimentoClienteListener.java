/*
 * Guards and records changes to a customer service record (FAC). Before insert and update, it
 * fills the audit fields through LogCadastroMgm and applies the stage rules in validaEstagio.
 * After an insert, and on any update that changes FACESTAGIO, lancarSACFechado creates a service
 * call (SAC) copied from a model SAC chosen by a parameter. It writes the old and new stage into
 * that call's text and then records the call as followed up, concluded and closed. Edits that
 * touch neither the stage nor a new record raise no SAC.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.sac.SACHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

import org.jdom.Element;

public class TimFichaAtendimentoClienteListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1173857973072785750L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		LogCadastroMgm logMgm = getLog(event);
		logMgm.inserting();	
		// This runs before the row is saved, so a missing stage defaults to 'P' and that value is
		// stored with the row.
		validaEstagio((DynamicVO) event.getVo());
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// The old VO is null after an insert, so the SAC text gets "Não Definido" for the previous
		// stage and user.
		validaEstagio(vo);
		lancarSACFechado(vo, null);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		LogCadastroMgm logMgm = getLog(event);
		logMgm.updating();
		
		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO oldVo = (DynamicVO) event.getOldVO();
		ModifingFields modFields = event.getModifingFields();

		// A change of partner alone also re-runs the check, so a record in stage 'F' cannot have
		// its partner cleared.
		if (modFields.isModifing("FACESTAGIO") || modFields.isModifing("FACCODPARC")) {	 
			validaEstagio(vo);
		}	
		
		if (modFields.isModifing("FACESTAGIO")) {
			lancarSACFechado(vo, oldVo);
		}
	}
	
	/**
	 * Criar e configurar o objeto LogCadastroMgm carregando os nomes dos campos corretos
	 */
	private LogCadastroMgm getLog(PersistenceEvent event) {
		// Points LogCadastroMgm at the FAC columns that hold the creation and change time and
		// user.
		LogCadastroMgm logMgm = new LogCadastroMgm(event);
		logMgm.setFieldDhInclusao("FACLANCAMENTO");
		logMgm.setFieldDhAlteracao("FACDHALTER");
		logMgm.setFieldUsuInclusao("FACUSUARIO");
		logMgm.setFieldUsuAlteracao("FACUSUALTER");
		return logMgm;
	}
	
	private void lancarSACFechado(DynamicVO newFACVO, DynamicVO oldFACVO) throws Exception {
		EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	
		// Ler parametro para saber qual sera o SAC modelo para gerar o log
		BigDecimal codSacMod = MGEParameters.requiredAsBigDecimal("mge.tim", "br.com.meldaria.timimob.parametro.timsacmodlogfac");
		// A parameter value of -1 turns the SAC log off entirely.
		if (codSacMod.compareTo(BigDecimal.ONE.negate()) == 0) {
			return;
		}
	
		// Carregar o SAC modelo pela PK
		DynamicVO sacModVO = null;
		
		try {
			sacModVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimAtendimentoCliente", codSacMod);
		} catch (Exception e) {
			// Any failure to load the model SAC is reported as TIM_E01601 with the configured
			// code.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01601", new MGEModelException("O SAC modelo, de código(" + codSacMod + ") não existe. "
							+ "Configure outro SAC modelo através do parâmetro (TIMSACMODLOGFAC)."));
		}

		BigDecimal usuario = AuthenticationInfo.getCurrent().getUserID();
		
		String facEstagioOld = "Não Definido";
		String facUsuarioOld = "Não Definido"; 
		
		if (oldFACVO != null) {
		
			FieldOption fo = DataDictionaryUtils.getFieldOptionPorValor("TIMFAC", "FACESTAGIO", oldFACVO.asString("FACESTAGIO"));
			if (fo != null) {
				facEstagioOld = fo.getDescription();
			}
			
			// When the old record has no FACUSUALTER, String.valueOf writes the text "null" here.
			facUsuarioOld = String.valueOf(oldFACVO.asBigDecimal("FACUSUALTER"));
		}
			
		// Obter texto a partir do SAC modelo
		String ocorrencia = sacModVO.asString("SACOCORRENCIA");

		// Alterar texto com valores do VO
		
		ocorrencia = ocorrencia.replaceAll("@FACESTAGIONEW", DataDictionaryUtils.getFieldOptionPorValor("TIMFAC", "FACESTAGIO", newFACVO.asString("FACESTAGIO")).getDescription());
		// The new stage's description, replaced just above, is read without a null check.
		// FACESTAGIO must therefore have a field option in the data dictionary for TIMFAC.
		ocorrencia = ocorrencia.replaceAll("@FACESTAGIOOLD", facEstagioOld);
		ocorrencia = ocorrencia.replaceAll("@CODUSUALTNEW", String.valueOf(usuario));
		ocorrencia = ocorrencia.replaceAll("@CODUSUALTOLD", facUsuarioOld);
		ocorrencia = ocorrencia.replaceAll("@DHALTERACAO", TimeUtils.getNow("dd/MM/yyyy HH:mm:ss"));
		
		// Inserir dados do objeto (SACOCORRENCIA e demais) 
		sacModVO.setProperty("SACCODIGO", null);
		// The model VO is reused as the new record. SACCODIGO was cleared just above, and the
		// generated code is read back from the created entity afterwards.
		sacModVO.setProperty("SACOCORRENCIA", ocorrencia);
		sacModVO.setProperty("SACORIGEM", "FA");
		sacModVO.setProperty("SACFAC", newFACVO.asBigDecimal("FACCODIGO"));
		sacModVO.setProperty("SACESTAGIOFAC", newFACVO.asString("FACESTAGIO"));

		// Salvar objeto
		PersistentLocalEntity sacPLE = dwf.createEntity("TimAtendimentoCliente", (EntityVO) sacModVO);
		BigDecimal sacCodigo = ((DynamicVO) sacPLE.getValueObject()).asBigDecimal("SACCODIGO");
	
		// Preparar XML para enviar para fechar o SAC
		Element params = new Element("params");
		// This one params element, with the new SAC code and the resolution text, is passed to
		// both concluirSAC and fecharSAC.
		params.setAttribute("sac", sacCodigo.toString());
		params.setAttribute("resultado", ocorrencia);
		params.setAttribute("comunicacao", "P");
		params.setAttribute("seAguardar", "N");
		params.setAttribute("comoConcluiu", "C");
		params.setAttribute("semSucesso", "-");
		params.setAttribute("comSucesso", "S");
		params.setAttribute("comReclamacao", "-");
		
		// Gravar acompanhamento com a resolução
		SACHelper.gravarAcompanhamentoFechado(sacCodigo, ocorrencia, ocorrencia , usuario);
		
		// Fechar o SAC
		SACHelper.concluirSAC(params);
		// The SAC is first given its closing follow-up, then concluded, then closed, in that
		// order.
		SACHelper.fecharSAC(params);	

	}

	/**
	 * Se o estágio for 'F', verifica se o parceiro foi informado e o parâmetro está configurado para validar.
	 * 
	 * @param newFACVO VO que está sendo salvo
	 * @throws Exception
	 */
	private void validaEstagio(DynamicVO newFACVO) throws Exception {
		boolean permiteSucessoSemParceiro = MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timprmsucesso");
		// A null stage becomes 'P'. Stage 'F' is rejected with TIM_E01602 when the parameter does
		// not allow success without a partner and FACCODPARC, read as zero when empty, equals
		// zero. Any other stage passes unchecked.
		if (newFACVO.asString("FACESTAGIO") == null) {
			newFACVO.setProperty("FACESTAGIO", "P");
		} else if ("F".equals(newFACVO.asString("FACESTAGIO")) && !permiteSucessoSemParceiro && BigDecimal.ZERO.equals(newFACVO.asBigDecimalOrZero("FACCODPARC"))) {
			String estagio = DataDictionaryUtils.getFieldOptionPorValor("TIMFAC", "FACESTAGIO", "F").getDescription();
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01602", new MGEModelException("Para definir o estágio '" + estagio + "' é necessário definir um " +
							"parceiro válido no campo 'Parceiro' "));
		}
	}
}
