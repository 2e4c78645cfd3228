/*
 * After every insert, queues the gerarAcompanhamento event for the client on the current service
 * context, regardless of the record's content.
 */
package br.com.meldaria.timimob.model.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.ws.ServiceContext;

import org.jdom.Element;

public class TimAtendimentoClienteCRUDListener extends CRUDServiceListenerAdapter {
    
    @Override
    public void afterInsert(final DynamicVO vo) throws Exception {
        this.voltaAcao(vo);
    }
    
    private void voltaAcao(final DynamicVO vo) {
        ServiceContext.getCurrent().addClientEvent("TimAtendimentoCliente.gerarAcompanhamento", new Element("gerarAcompanhamento"));
    }
    
}
