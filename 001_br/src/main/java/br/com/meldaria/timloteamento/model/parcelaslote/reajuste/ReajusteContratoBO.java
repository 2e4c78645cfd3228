/*
 * Guards TimReajusteContrato rows, which tie a contract to a parent TimReajuste through
 * RCVREAJUSTE. The checks use the parent's stage RETESTAGIO and the row's own stage RCVESTAGIO.
 * Each permite method reloads the parent by primary key and throws a registered MGEModelException
 * to block the insert, update or delete.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class ReajusteContratoBO {

	/**
	 * Created once per instance and reused by every parent lookup.
	 */
	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	private DynamicVO vo;

	public ReajusteContratoBO(DynamicVO reajusteCtVO) {
		this.vo = reajusteCtVO;
	}

	/**
	 * A contract can be attached only while the parent is in stage CA.
	 */
	public void permiteInserir() throws Exception {
		DynamicVO reajusteVO = getReajuste(); 
		
		if(!"CA".equals(reajusteVO.asString("RETESTAGIO"))) {
			EntityMetadata meta = new EntityMetadata("TimReajuste");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01555", new MGEModelException("Só é permitido vincular um contrato a um reajuste com estágio de \""
					+meta.getFieldOptionLabel("RETESTAGIO", "CA") + "\"."));
		}
	}

	public void permiteAlterar(ModifingFieldsTrigger modFields) throws Exception {
		DynamicVO reajusteVO = getReajuste(); 
		String retEstagio = reajusteVO.asString("RETESTAGIO");
		
		// Restrictions apply only once the parent has left CA. For example, "EP" is found at index
		// 3 of "EF-EP-CN", while "CA" gives -1 and lets any change through.
		if ("EF-EP-CN".indexOf(retEstagio) > -1) {

			String estagioOld = modFields.getOldValueAsString("RCVESTAGIO");
			// The new stage is read from the row's current values rather than from modFields.
			String estagioNew = vo.asString("RCVESTAGIO");

			if (modFields.isModifing("RCVESTAGIO")) { // Alterando o estágio
				// Only two stage moves pass, PE to RE and RE to CN. Every other change is refused,
				// including any move back to PE.
				if (!("PE".equals(estagioOld) && "RE".equals(estagioNew))
						&& !("RE".equals(estagioOld) && "CN".equals(estagioNew))) {
					EntityMetadata meta = new EntityMetadata("TimReajusteContrato");
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01557",
							new MGEModelException("Não é permitido alterar o estágio de \""
									+ meta.getFieldOptionLabel("RCVESTAGIO", estagioOld) + "\" para \""
									+ meta.getFieldOptionLabel("RCVESTAGIO", estagioNew) + "\"."));
				}
			} else {
				String fields = "RCVTABELAPRICE,RCVINDICE,RCVTXJUROACM,RCVTXINDICEACM,RCVQTDMESES";
				
				// With the stage unchanged, the listed pricing fields may still be edited only
				// while the contract is in PE.
				if(!"PE".equals(estagioNew) && modFields.isModifingAny(fields) ) {
					EntityMetadata metaContrato = new EntityMetadata("TimReajusteContrato");
					EntityMetadata  meta = new EntityMetadata("TimReajuste");
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01556", new MGEModelException("Não é permitido alterar os campos \""
						+metaContrato.getFieldLabelList(fields, ", \"")+"\" de um contrato vinculado a um reajuste com estágio de \""
						+ meta.getFieldOptionLabel("RETESTAGIO", reajusteVO.asString("RETESTAGIO")) + "\"."));
				}
			}
		}
	}
	
	public void permiteRemover() throws Exception {
		DynamicVO reajusteVO = getReajuste(); 
		
		// A parent in EF, EP or CN blocks removal, and this is checked before the contract's own
		// stage.
		if ("EF-EP-CN".indexOf(StringUtils.getNullAsEmpty(reajusteVO.asString("RETESTAGIO"))) > -1) {
			EntityMetadata meta = new EntityMetadata("TimReajuste");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01558", new MGEModelException("Não é permitido remover um contrato vinculado a um reajuste com estágio de \""
					+ meta.getFieldOptionLabel("RETESTAGIO", reajusteVO.asString("RETESTAGIO")) + "\"."));
		}

		// A contract whose own stage is RE or CN cannot be removed either.
		if ("RE-CN".contains(StringUtils.getNullAsEmpty(vo.asString("RCVESTAGIO")))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01559", new MGEModelException("Não é permitido remover um contrato reajustado ou cancelado."));
		}
	}


	/**
	 * No result is kept, so each call queries the facade again for the parent.
	 */
	private DynamicVO getReajuste() throws Exception {
		return (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TimReajuste", vo.asBigDecimal("RCVREAJUSTE"));
	}

}
