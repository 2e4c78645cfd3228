/*
 * Blocks an insert, update or delete of a TimReajuste record by throwing a registered
 * MGEModelException when the record's stage RETESTAGIO breaks a rule. Only one CA record may exist
 * per adjustment day. Stages move only along a fixed table. The date can be edited only in CA.
 * Records in EF, EP or CN cannot be removed.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.HashMap;
import java.util.Map;

public class ReajusteBO {

	private DynamicVO vo;

	public ReajusteBO(DynamicVO reajusteVO) throws Exception {
		this.vo = reajusteVO;
	}

	/**
	 * Looks for any TimReajuste in stage CA whose RETDTREAJUSTE falls on the same day, via
	 * TIMTRUNCDAY, as this record. One row proves a conflict exists, so the query is capped at a
	 * single result.
	 */
	private void validarOutroEmCadastro() throws Exception {
		EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
		
		FinderWrapper existeOutraFinder = new FinderWrapper(
			"TimReajuste", " TIMTRUNCDAY(RETDTREAJUSTE) = TIMTRUNCDAY(?) AND RETESTAGIO = 'CA' ", 
			vo.asTimestamp("RETDTREAJUSTE"));

		existeOutraFinder.setMaxResults(1);
		existeOutraFinder.setLimitedResultSize(1);
	
		if(dwf.findByDynamicFinder(existeOutraFinder).size()>0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00990", new MGEModelException("Já existe um reajuste em cadastro para este mês de reajuste."));
		}
	}

	public void permiteIncluir() throws Exception {
		if("CA".equals(vo.asString("RETESTAGIO"))) {
			validarOutroEmCadastro();
		}
	}

	public void permiteAlterar(ModifingFieldsTrigger modFields) throws Exception {
		String estagioOld = modFields.getOldValueAsString("RETESTAGIO");
		String estagioNew = modFields.getNewValueAsString("RETESTAGIO");

		if(modFields.isModifing("RETESTAGIO")) {
			if("CA".equals(estagioNew)) {
				validarOutroEmCadastro();
			}

			// Allowed moves from each old stage, stored as comma-joined targets. Old CA to new EF
			// finds "EF" in "EP,EF" and passes. Old EF to CA finds nothing in "CN" and fails. Old
			// CN has no entry, so any change from it is refused.
			Map<String, String> dePara = new HashMap<String, String>();
			dePara.put("CA", "EP,EF");
			dePara.put("EP", "EF,CN");
			dePara.put("EF", "CN");

			if(dePara.get(estagioOld)==null || dePara.get(estagioOld).indexOf(estagioNew)==-1) {
				EntityMetadata meta = new EntityMetadata("TimReajuste");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00991", new MGEModelException(
					"Não é permitido alterar um reajuste para o estágio de \""+meta.getFieldOptionLabel("RETESTAGIO", estagioNew)+"\"."));
			}			
		}

		
		// Skipped when the stage also changed, since the block above already ran the duplicate
		// check for CA.
		if("CA".equals(estagioNew) && modFields.isModifing("RETDTREAJUSTE") && !modFields.isModifing("RETESTAGIO")) {
			validarOutroEmCadastro();
		}
		// Date edits are allowed only while the stage is CA.
		if(!"CA".equals(estagioNew) && modFields.isModifing("RETDTREAJUSTE")) {
			EntityMetadata meta = new EntityMetadata("TimReajuste");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00992", new MGEModelException(
				"Não é permitido alterar o campo \""+meta.getFieldLabel("RETDTREAJUSTE")+"\"."));
		}			
	}

	public void permiteRemover() throws Exception {
		// Records in EF, EP or CN cannot be removed, while CA passes.
		if("EF-EP-CN".indexOf(vo.asString("RETESTAGIO"))>-1) {
			EntityMetadata meta = new EntityMetadata("TimReajuste");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00993", new MGEModelException(
				"Não é permitido remover um reajuste \""+meta.getFieldOptionLabel("RETESTAGIO", vo.asString("RETESTAGIO"))+"\"."));
		}			
	}

}
