/*
 * Rejects a data generator record before insert or update when a field required by its OUTPUTTYPE
 * is empty. The error message names the field by its label from MetaUtil.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

/**
 * Gerador de Dados
 */
public class TimGeradorDadosListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validarObrigatorios(event);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validarObrigatorios(event);
    }
    
    private void validarObrigatorios(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        String outputType = vo.asString("OUTPUTTYPE");

        // For "XML", both TIPOLINGUA and LAYOUTXML are required. They are checked in that order,
        // so only the first missing one is reported.
        if ("XML".equals(outputType)) {
            if (StringUtils.isEmpty(vo.asString("TIPOLINGUA"))) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01380", new MGEModelException(String.format("Campo %s é obrigatório.", MetaUtil.label("TimGeradorDados", "TIPOLINGUA"))));
            }

            if (StringUtils.isEmpty(vo.asString("LAYOUTXML"))) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01381", new MGEModelException(String.format("Campo %s é obrigatório.", MetaUtil.label("TimGeradorDados", "LAYOUTXML"))));
            }
        } else if ("JSO".equals(outputType)){
            // For "JSO", only JAVASCRIPT is required. Any other output type, including null,
            // passes without checks.
            if (StringUtils.isEmpty(vo.asString("JAVASCRIPT"))) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01379", new MGEModelException(String.format("Campo %s é obrigatório.", MetaUtil.label("TimGeradorDados", "JAVASCRIPT"))));
            }
        }
    }

}
