/*
 * Validates rows linking a contract to an adjustment (TimReajusteLocContrato) by loading the
 * parent TimReajusteLocacao and checking its RLOESTAGIO together with the row's own RLCESTAGIO.
 * Rows may be inserted only while the parent is in CA. Once the parent is EF, EP or CN, a row's
 * stage may only move from PE to RE or from RE to CN. RLCINDICE, RLCTXCORR and RLCQTDMESES may
 * change only while the row is PE, and the row cannot be removed.
 */
package br.com.meldaria.timimob.model.aluguel.reajuste;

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
     * Entity facade used only to read the parent header.
     */
    private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
    private DynamicVO vo;
    public ReajusteContratoBO(DynamicVO reajusteCtVO) {
        vo = reajusteCtVO;
    }
    
    public void permiteInserir() throws Exception {
        DynamicVO reajusteVO = getReajuste();
        if (!"CA".equals(reajusteVO.asString("RLOESTAGIO"))) {
            EntityMetadata meta = new EntityMetadata("TimReajusteLocacao");
            throw SKError.registry(TSLevel.ERROR, "TIM_E00996",
                new MGEModelException("Só é permitido vincular um contrato a um reajuste " +
                    "com estágio de \"" + meta.getFieldOptionLabel("RLOESTAGIO", "CA") + "\"."));
        }
    }
    
    /**
     * Nothing is checked while the parent's stage is not found in "EF-EP-CN", such as CA; the
     * rules below apply only after that.
     */
    public void permiteAlterar(ModifingFieldsTrigger modFields) throws Exception {
        DynamicVO reajusteVO = getReajuste();
        String rloEstagio = reajusteVO.asString("RLOESTAGIO");
        if ("EF-EP-CN".indexOf(rloEstagio) > -1) {
            // The old value comes from the trigger, the new one from the row being saved.
            String estagioOld = modFields.getOldValueAsString("RLCESTAGIO");
            String estagioNew = vo.asString("RLCESTAGIO");
            if (modFields.isModifing("RLCESTAGIO")) {
                // Only the pairs PE to RE and RE to CN pass; for example, RE back to PE raises
                // TIM_E00998.
                if (!(("PE".equals(estagioOld) && "RE".equals(estagioNew)) ||
                      ("RE".equals(estagioOld) && "CN".equals(estagioNew)))) {
                    EntityMetadata meta = new EntityMetadata("TimReajusteLocContrato");
                    throw SKError.registry(TSLevel.ERROR, "TIM_E00998",
                        new MGEModelException("Não é permitido alterar o estágio de \"" +
                            meta.getFieldOptionLabel("RLCESTAGIO", estagioOld) + "\" para \"" +
                            meta.getFieldOptionLabel("RLCESTAGIO", estagioNew) + "\"."));
                }
            } else {
                // Reached only when the stage is unchanged: a row in RE, for example, may not
                // change any of these three fields, while a PE row may.
                String fields = "RLCINDICE,RLCTXCORR,RLCQTDMESES";
                if (!"PE".equals(estagioNew) && modFields.isModifingAny(fields)) {
                    EntityMetadata metaContrato = new EntityMetadata("TimReajusteLocContrato");
                    EntityMetadata meta = new EntityMetadata("TimReajusteLocacao");
                    throw SKError.registry(TSLevel.ERROR, "TIM_E00997",
                        new MGEModelException("Não é permitido alterar os campos \"" +
                            metaContrato.getFieldLabelList(fields, ", \"") + "\" de um contrato vinculado " +
                            "a um reajuste com estágio de " +
                            "\"" + meta.getFieldOptionLabel("RLOESTAGIO", reajusteVO.asString("RLOESTAGIO")) + "\"."));
                }
            }
        }
    }
    
    /**
     * A parent in EF, EP or CN blocks removal first, and only then is the row's own stage checked.
     */
    public void permiteRemover() throws Exception {
        DynamicVO reajusteVO = getReajuste();
        if ("EF-EP-CN".indexOf(reajusteVO.asString("RLOESTAGIO")) > -1) {
            EntityMetadata meta = new EntityMetadata("TimReajusteLocacao"); 
            throw SKError.registry(TSLevel.ERROR, "TIM_E00999",
                new MGEModelException("Não é permitido remover um contrato vinculado " +
                    "a um reajuste com estágio de \"" +
                    meta.getFieldOptionLabel("RLOESTAGIO", reajusteVO.asString("RLOESTAGIO")) + "\"."));
        }
        
        // A row already RE or CN is refused with TIM_E01000.
        if ("RE-CN".contains(StringUtils.getNullAsEmpty(vo.asString("RLCESTAGIO")))) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01000",
                new MGEModelException("Não é permitido remover um contrato reajustado ou cancelado."));
        }
    }
    
    /**
     * Loads the parent header by the row's RLCREAJUSTE; each validation calls it anew, so it sees
     * the stage stored at that moment.
     */
    private DynamicVO getReajuste() throws Exception {
        return (DynamicVO) 
            dwf.findEntityByPrimaryKeyAsVO("TimReajusteLocacao", vo.asBigDecimal("RLCREAJUSTE"));
    }
}
