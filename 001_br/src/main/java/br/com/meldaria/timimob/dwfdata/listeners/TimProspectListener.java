/*
 * Normalizes prospect rows before they are saved. On insert it may take code values from the first
 * service record whose FACPROSPECT matches the prospect's code. On both insert and update it
 * strips newline characters from the name.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

import java.util.Collection;

public class TimProspectListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = -4392079993854748256L;

    public TimProspectListener() {}
    
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception{
    	EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
    	DynamicVO vo = (DynamicVO) event.getVo();
    	Collection facColl = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TimFichaAtendimentoCliente", "this.FACPROSPECT = ?", new Object[] {vo.asBigDecimal("PPRCODIGO")}));
    	
    	// When several records match, only the first returned by the finder is used; PPRCODIGO is
    	// set to the same value it was searched by, and PPRFACINI gets that record's FACCODIGO.
    	if(!facColl.isEmpty()) {
    	   	DynamicVO facVO = (DynamicVO) facColl.iterator().next();
    	   	vo.setProperty("PPRCODIGO",facVO.asBigDecimal("FACPROSPECT"));
    	   	vo.setProperty("PPRFACINI",facVO.asBigDecimal("FACCODIGO"));
    	}
    	
    	vo.setProperty("PPRNOME", this.tratarNome(vo.asString("PPRNOME")));
    }

    @Override
    public void beforeUpdate(PersistenceEvent event){
    	DynamicVO vo = (DynamicVO) event.getVo();
    	String oldName = vo.asString("PPRNOME");    	
    	String newName = this.tratarNome(oldName);
    	
    	vo.setProperty("PPRNOME", newName);
    	event.getModifingFields().setReavaliate(true);
    }
    
    /**
     * Método que remove o caracter marcador tipo "nova linha" - \n - e mantém o resto do nome do prospect.
     * @param nome: Nome do prospect
     * @return Nome sem quebras de linha
     */
    private String tratarNome(String nome) {
		// replaceAll treats "\n" as a regex matching line feeds only, so a carriage return in
		// "a\r\nb" stays, giving "a\rb".
		return nome.replaceAll("\n", "");
	}
}
