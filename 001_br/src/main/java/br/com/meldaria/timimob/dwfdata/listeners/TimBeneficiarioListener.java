/*
 * Validates beneficiary rows before they are inserted, updated or deleted. The percentage of each
 * beneficiary, plus those of the other beneficiaries sharing the same property, contract and
 * property owner, may not exceed 100. The owning TimContratoAdm must also be in stage "C", unless
 * the timalteraadm parameter is true. The sum check runs on insert, and on update only when
 * IRBPERCENTUAL changes. Delete checks only the stage.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class TimBeneficiarioListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	public void beforeInsert(PersistenceEvent event) throws Exception {
		//Verifica se a soma dos percentuais nao passa de 100% incluindo o atual
		DynamicVO vo = (DynamicVO) event.getVo();
		// The sum already includes the new row's own percentage.
		BigDecimal somaPerc = somaPercentuaisBeneficiarios(vo);
		// The parameter is read before any check, but it only relaxes the stage rule, never the
		// percentage limit.
		boolean alteraContrato = MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timalteraadm");
		// Exactly 100 passes, because compareTo returns 0 there and only 1 fails. For example,
		// others at 40 and 35 with a new row of 30 make 105 and throw, while 25 makes 100 and is
		// accepted. BigDecimal.compareTo ignores scale, so 100.00 counts as 100.
		if (somaPerc.compareTo(new BigDecimal("100"))==1) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01180", new MGEModelException("A soma dos percentuais dos beneficiários ("+somaPerc+") não pode ser maior do que 100%."));
		}
		
		//Verifica se o contrato esta como em cadastro para a inclusao dos beneficiarios
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO contratoAdmVO = dwf.findByPK("TimContratoAdm", vo.getProperty("IRBCONTRATO"));
		// The stage rule blocks the insert only when the contract is not "C" and the parameter is
		// false.
		if (!"C".equals(contratoAdmVO.asString("ADMESTAGIO")) && !alteraContrato) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01181", new MGEModelException("Não é possível adicionar beneficiários quando o estágio do contrato é diferente de Em Cadastro"));
		}

	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		//Verifica se a soma dos percentuais nao passa de 100% incluindo o atual
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		boolean alteraContrato = MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timalteraadm");
		// Updates that leave IRBPERCENTUAL alone skip the sum query entirely.
		if (modFields.isModifing("IRBPERCENTUAL")) {
			BigDecimal somaPerc = somaPercentuaisBeneficiarios(vo);
			if (somaPerc.compareTo(new BigDecimal("100"))==1) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01182", new MGEModelException("A soma dos percentuais dos beneficiários ("+somaPerc+") não pode ser maior do que 100%."));
			}
		}

		// Verifica se o contrato esta como em cadastro para a alteracao dos
		// beneficiarios
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO contratoAdmVO = dwf.findByPK("TimContratoAdm", vo.getProperty("IRBCONTRATO"));
		if (!"C".equals(contratoAdmVO.asString("ADMESTAGIO")) && !alteraContrato) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01183",
					new MGEModelException("Não é possível alterar beneficiários quando o estágio do contrato é diferente de Em Cadastro"));
		}
		

	}

	/**
	 * Deleting never reduces a sum above 100, so only the contract stage is checked.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// Verifica se o contrato esta como em cadastro para a exclusao dos
		// beneficiarios
		DynamicVO vo = (DynamicVO) event.getVo();
		boolean alteraContrato = MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timalteraadm");
		
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO contratoAdmVO = dwf.findByPK("TimContratoAdm", vo.getProperty("IRBCONTRATO"));
		if (!"C".equals(contratoAdmVO.asString("ADMESTAGIO")) && !alteraContrato) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01184", new MGEModelException("Não é possível excluir beneficiários quando o estágio do contrato é diferente de Em Cadastro"));
		}

	}

	/**
	 * Sums this VO's IRBPERCENTUAL with the stored percentages of every other beneficiary of the
	 * same IRBIMOVEL, IRBCONTRATO and IRBPROPIMOVEL.
	 */
	private BigDecimal somaPercentuaisBeneficiarios(DynamicVO voBeneficiario) throws Exception {
	    EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		BigDecimal soma = BigDecimal.ZERO;
	    // Excluding this row's IRBBENEFICIARIO keeps an update from counting the stored old
	    // percentage next to the new one.
	    FinderWrapper finder = new FinderWrapper ("TimBeneficiario",
		        "this.IRBIMOVEL = ? AND this.IRBCONTRATO = ? AND this.IRBPROPIMOVEL = ?  AND this.IRBBENEFICIARIO <> ?",
		        new Object[] {voBeneficiario.asBigDecimal("IRBIMOVEL"), voBeneficiario.asBigDecimal("IRBCONTRATO"), voBeneficiario.asBigDecimal("IRBPROPIMOVEL"),voBeneficiario.asBigDecimal("IRBBENEFICIARIO") });
		Collection<DynamicVO> outrosBenefiario = dwfFacade.findByDynamicFinderAsVO(finder);
		soma = soma.add(voBeneficiario.asBigDecimal("IRBPERCENTUAL"));
		for (DynamicVO outroBeneficiarioVO : outrosBenefiario) {
			soma = soma.add(outroBeneficiarioVO.asBigDecimal("IRBPERCENTUAL"));
		}
		return soma;

	}
}
