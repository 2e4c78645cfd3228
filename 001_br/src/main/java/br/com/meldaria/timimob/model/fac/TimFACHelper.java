/*
 * Creates a prospect and a service record from prompt parameters and returns them as XML, and
 * reports which records hold an open proposal on a property. save copies recognised parameter keys
 * into new TimProspect and TimFichaAtendimentoCliente value objects and creates both through the
 * shared facade. It then turns the created values into string maps for TimXMLUtils.
 * getFacsProposta reads a system parameter to decide whether to return one record code or all of
 * them joined.
 */
package br.com.meldaria.timimob.model.fac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.PromptParamLeitorXml;
import br.com.meldaria.timimob.model.utils.TimXMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class TimFACHelper {

    EntityFacade dwf = null;

    public TimFACHelper() {
        this.dwf = EntityFacadeFactoryW.newEntityFacade();
    }

    public Element save(PromptParamLeitorXml promptParams) throws Exception {
        Map<String, Object> paramsValues = promptParams.getParams();

        DynamicVO prospVO = (DynamicVO) this.dwf.getDefaultValueObjectInstance("TimProspect");
        DynamicVO facVO = (DynamicVO)this.dwf.getDefaultValueObjectInstance("TimFichaAtendimentoCliente");

        for (Map.Entry<String, Object> item : paramsValues.entrySet()) {
            // A key is routed by whether it appears anywhere inside the hyphen-joined name string,
            // and keys found in neither string are ignored.
            if("PPRNOME-PPRSEXO-PPRTELEFONES".indexOf(item.getKey()) > -1) {
                prospVO.setProperty(item.getKey(), item.getValue());
            } else if("FACBUSCAPOR-FACOBSERVACAO-FACCORRETOR".indexOf(item.getKey()) > -1) {
                facVO.setProperty(item.getKey(), item.getValue());
            }
        }

        // The prospect is created before the record. Each value object is reread from its entity
        // so the maps below carry the values after creation, including the codes.
        PersistentLocalEntity prosPle = this.dwf.createEntity("TimProspect", (EntityVO) prospVO);
        PersistentLocalEntity facPle = this.dwf.createEntity("TimFichaAtendimentoCliente", (EntityVO) facVO);
        prospVO = (DynamicVO)prosPle.getValueObject();
        facVO = (DynamicVO)facPle.getValueObject();

        // Each entity name maps to a one-element collection, the shape passed to
        // buildEntitiesResultEqualCrud.
        Map<String, Collection<Map<String, String>>> entidadesMap = new HashMap<String, Collection<Map<String, String>>>();
        Collection<Map<String, String>> entidadesCol = new ArrayList<Map<String, String>>();
        entidadesCol.add( mapToMapProspect(prospVO) );
        entidadesMap.put("TimProspect", entidadesCol);

        entidadesCol = new ArrayList<Map<String, String>>();
        entidadesCol.add( mapToMapFAC(facVO) );
        entidadesMap.put("TimFichaAtendimentoCliente", entidadesCol);

        return TimXMLUtils.buildEntitiesResultEqualCrud(entidadesMap);
    }

    private Map<String, String> mapToMapProspect(DynamicVO prospVO) {
        Map<String, String> prospMap = new HashMap<String, String>();
        // The code is converted to a string here and read from the created entity's value object.
        prospMap.put("PPRCODIGO", prospVO.asBigDecimal("PPRCODIGO").toString());
        prospMap.put("PPRNOME", prospVO.asString("PPRNOME"));
        prospMap.put("PPRSEXO", prospVO.asString("PPRSEXO"));
        prospMap.put("PPRTELEFONES", prospVO.asString("PPRTELEFONES"));
        return prospMap;
    }

    private Map<String, String> mapToMapFAC(DynamicVO facVO) {
        Map<String, String> facMap = new HashMap<String, String>();
        // Only the code, FACBUSCAPOR and FACOBSERVACAO are returned, so FACCORRETOR set in save is
        // not echoed back.
        facMap.put("FACCODIGO", facVO.asBigDecimal("FACCODIGO").toString());
        facMap.put("FACBUSCAPOR", facVO.asString("FACBUSCAPOR"));
        facMap.put("FACOBSERVACAO", facVO.asString("FACOBSERVACAO"));
        return facMap;
    }

    public String getFacsProposta(BigDecimal imovel) throws Exception {
        boolean permiteMultiplasPropostas = MGEParameters.asBoolean("mge.tim","br.com.meldaria.timimob.parametro.timpermprop");

        // Matches property links for this property whose proposal stage is P or A.
        FinderWrapper finder = new FinderWrapper("TimImovelFAC","IPRIMOVEL = ? AND IPRPROPESTAGIO IN ('P','A') ",new Object[]{imovel});
        Collection<DynamicVO> iprFacColl = this.dwf.findByDynamicFinder(finder);

        if (iprFacColl.isEmpty()) {
            // No matching link yields the string 0 rather than an empty result.
            return "0";
        }

        if (!permiteMultiplasPropostas) {
            // When multiple proposals are not allowed, only the first row in the finder's
            // iteration order is reported.
            return iprFacColl.iterator().next().asString("IPRFAC");
        } else {
            // Joins every code with a comma and a space; codes 12 and 15 give "12, 15".
            StringBuilder facs = new StringBuilder();
            Iterator<DynamicVO> i = iprFacColl.iterator();
            while(i.hasNext()) {
                DynamicVO vo = i.next();
                facs.append(vo.asString("IPRFAC"));

                if (i.hasNext()) {
                    facs.append(", ");
                }
            }

            return facs.toString();
        }
    }
}
