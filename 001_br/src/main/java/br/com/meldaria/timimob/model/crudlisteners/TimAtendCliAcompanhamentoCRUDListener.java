/*
 * After a follow-up record is inserted or updated, tells the client to close the follow-up once an
 * end time (SCAHORAFIM) is set.
 */
package br.com.meldaria.timimob.model.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.ws.ServiceContext;

import org.jdom.Element;

public class TimAtendCliAcompanhamentoCRUDListener extends CRUDServiceListenerAdapter {

    @Override
    public void afterUpdate(final DynamicVO vo) throws Exception {
        voltaAcao(vo);
    }

    @Override
    public void afterInsert(final DynamicVO vo) throws Exception {
        voltaAcao(vo);
    }

    private void voltaAcao(final DynamicVO vo) {        
        // Records still without an end time queue no event.
        if (vo.asTimestamp("SCAHORAFIM") != null) {
            ServiceContext.getCurrent().addClientEvent("TimAtendCliAcompanhamento.fecharAcompanhamento", new Element("fecharAcompanhamento"));
        }
    }

}
