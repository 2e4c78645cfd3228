/*
 * Validates inserts, updates and removals of a TimReajusteLocacao header against its RLOESTAGIO
 * stage. The stage may only move from CA to EP or EF, from EP to EF or CN, and from EF to CN. Only
 * a header in CA can be removed. A dynamic finder enforces one CA header per adjustment day
 * whenever a header is created in CA or changes its date while in CA.
 */
package br.com.meldaria.timimob.model.aluguel.reajuste;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.HashMap;
import java.util.Map;

public class ReajusteBO {
    private DynamicVO vo;
    
    public ReajusteBO(DynamicVO reajusteVO) throws Exception {
        vo = reajusteVO;
    }
    
    /**
     * Looks for a CA header on the same day, applying TimTruncDay to both dates, and fetches at
     * most one row since only existence matters.
     */
    private void validarOutroEmCadastro() throws Exception {
        EntityFacadeW dwf = EntityFacadeW.newDWF();
        
        FinderWrapper existeOutraFinder = new FinderWrapper("TimReajusteLocacao",
            " TimTruncDay(RLODHREAJUSTE) = TimTruncDay(?) AND RLOESTAGIO = 'CA' ",
            vo.asTimestamp("RLODHREAJUSTE"));
        
        existeOutraFinder.setMaxResults(1);
        existeOutraFinder.setLimitedResultSize(1);
        
        if (dwf.findByDynamicFinder(existeOutraFinder).size() > 0) {
            throw SKError.registry(TSLevel.ERROR, "TIM_E01590",
                new MGEModelException("Já existe um reajuste em cadastro " +
                    "para este mês de reajuste."));
        }
    }
    
    /**
     * Only headers created in CA go through the one-per-day check.
     */
    public void permiteIncluir() throws Exception {
        if ("CA".equals(vo.asString("RLOESTAGIO"))) {
            validarOutroEmCadastro();
        }
    }
    
    public void permiteAlterar(ModifingFieldsTrigger modFields) throws Exception {
        String estagioOld = modFields.getOldValueAsString("RLOESTAGIO");
        String estagioNew = modFields.getNewValueAsString("RLOESTAGIO");

        if (modFields.isModifing("RLOESTAGIO")) {
            
            if ("CA".equals(estagioNew)) {
                validarOutroEmCadastro();
            }
            // Allowed targets per old stage, matched by substring in the comma list. An old stage
            // absent from the map, such as CN or null, rejects every change. CA is in no list, so
            // a change into CA fails here even after passing the duplicate check above.
            Map<String, String> dePara = new HashMap<>();
            dePara.put("CA", "EP,EF");
            dePara.put("EP", "EF,CN");
            dePara.put("EF", "CN");

            if (dePara.get(estagioOld) == null || dePara.get(estagioOld).indexOf(estagioNew) == -1) {
                EntityMetadata meta = new EntityMetadata("TimReajusteLocacao");
                throw SKError.registry(TSLevel.ERROR, "TIM_E01591",
                    new MGEModelException("Não é permitido alterar um reajuste para o estágio de " +
                        "\"" + meta.getFieldOptionLabel("RLOESTAGIO", estagioNew) + "\"."));
            }
        }
        // A date change while staying in CA repeats the one-per-day check, which the stage branch
        // above already covers when the stage itself changes.
        if ("CA".equals(estagioNew) && modFields.isModifing("RLODHREAJUSTE") && !modFields.isModifing("RLOESTAGIO")) {
            validarOutroEmCadastro();
        }
        // Outside CA the date is frozen: for example, an EP header whose RLODHREAJUSTE changes is
        // rejected with TIM_E01592.
        if (!"CA".equals(estagioNew) && modFields.isModifing("RLODHREAJUSTE")) {
            EntityMetadata meta = new EntityMetadata("TimReajusteLocacao");
            throw SKError.registry(TSLevel.ERROR, "TIM_E01592",
                new MGEModelException("Não é permitido alterar o campo " +
                    "\"" + meta.getFieldLabel("RLODHREAJUSTE") + "\"."));
        }
    }
    
    public void permiteRemover() throws Exception {
        // EF, EP and CN occur in "EF-EP-CN" and are refused, while CA passes.
        if ("EF-EP-CN".indexOf(vo.asString("RLOESTAGIO")) > -1) {
            EntityMetadata meta = new EntityMetadata("TimReajusteLocacao");
            
            throw SKError.registry(TSLevel.ERROR, "TIM_E01593",
                new MGEModelException("Não é permitido remover um reajuste \"" +
                    meta.getFieldOptionLabel("RLOESTAGIO", vo.asString("RLOESTAGIO")) + "\"."));
        }
    }
}
