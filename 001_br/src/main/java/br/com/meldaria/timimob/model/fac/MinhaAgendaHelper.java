/*
 * Builds the agenda lists of open TimFichaAtendimentoCliente records. carregarAgenda fetches up to
 * 100 records whose stage is neither F nor D. It then re-sorts that one in-memory list by
 * different fields and fills seven lists of at most ten entries each, which the getters expose.
 * Every entry is a flat map made by buildMapOfFAC, which reads the related prospect, property
 * links and phone rows and caches the map per record, so a record that appears in several lists
 * shares one map object. Call carregarAgenda before the getters, which return null until then.
 */
package br.com.meldaria.timimob.model.fac;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.CollectionsHelper;
import br.com.meldaria.timimob.model.utils.PropertyAcessorVO;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MinhaAgendaHelper {

    /**
     * Facade used by buildMapOfFAC for the phone lookup; carregarAgenda uses its own local
     * instance for the main query.
     */
    private EntityFacadeW dwf   = EntityFacadeW.newDWF();

    private Set<String> fieldsFac           = new HashSet<String>();
    private Set<String> fieldsProspect;

    private List<Map<String, Object>>   facsRecentes;
    private List<Map<String, Object>>   facsAntigos;
    private List<Map<String, Object>>   facsDoDia;

    private List<Map<String, Object>>   facsAguardandoChave;
    private List<Map<String, Object>>   facsAguardandoProposta;
    private List<Map<String, Object>>   facsChavesEntregues;
    private List<Map<String, Object>>   facsPropostaEmAndamento;

    /**
     * Cache from record to its built map. It is never cleared, so entries survive repeated
     * carregarAgenda calls and the same map instance is reused for any key equal to a cached
     * record.
     */
    private Map<WrapperVO, Map<String, Object>> facVOfacMap;
    
    /**
     * Sets the field names copied into every entry map: four record fields and the prospect's
     * PPREMAIL.
     */
    public MinhaAgendaHelper() throws Exception {
        fieldsFac.add("FACCODIGO");
        fieldsFac.add("FACNOMEPPROSPECT");
        fieldsFac.add("FACRETORNAR");
        fieldsFac.add("FACLANCAMENTO");

        fieldsProspect = new HashSet<String>();
        fieldsProspect.add("PPREMAIL");

        facVOfacMap = new HashMap<WrapperVO, Map<String, Object>>();
    }

    public void carregarAgenda() throws Exception {
        EntityFacadeW dwf   = EntityFacadeW.newDWF();
        // Used only for the FACRETORNAR test in this method; buildMapOfFAC reads its own current
        // time.
        Timestamp dhNow     = TimeUtils.getNow();

        
        // NVL treats a null stage as D, so records without a stage are excluded along with stages
        // F and D.
        FinderWrapper finderFac  = new FinderWrapper("TimFichaAtendimentoCliente", "NVL(FACESTAGIO,'D') NOT IN ('F','D')");
        finderFac.setOrderBy(" FACLANCAMENTO DESC ");
        // The database order and limit keep the 100 newest records by FACLANCAMENTO, and all later
        // sorting and filtering works only within these.
        finderFac.setMaxResults(100);
        List<WrapperVO> facColl = new ArrayList<WrapperVO>(dwf.findByFinder(finderFac));

        this.facsRecentes           = new ArrayList<Map<String, Object>>();
        this.facsAntigos            = new ArrayList<Map<String, Object>>();

        this.facsDoDia              = new ArrayList<Map<String, Object>>();

        this.facsAguardandoChave        = new ArrayList<Map<String, Object>>();
        this.facsAguardandoProposta     = new ArrayList<Map<String, Object>>();
        this.facsChavesEntregues        = new ArrayList<Map<String, Object>>();
        this.facsPropostaEmAndamento    = new ArrayList<Map<String, Object>>();

        PropertyAcessorVO acessor = new PropertyAcessorVO();
        // Sorted in memory by FACDHALTER. The Antigos block re-sorts the same list with the fourth
        // argument flipped, and each of these two blocks takes the first ten of its order.
        CollectionsHelper.sort(facColl, acessor, "FACDHALTER", true, false);
        // -- Recentes
        for (int i = 0; i < Math.min(facColl.size(),10); i ++) {
            WrapperVO facVO = facColl.get(i);
            Map<String, Object> fac = buildMapOfFAC(facVO);
            this.facsRecentes.add(fac);
        }

        // -- Antigos
        CollectionsHelper.sort(facColl, acessor, "FACDHALTER", false, false);
        for (int i = 0; i < Math.min(facColl.size(),10); i ++) {
            WrapperVO facVO = facColl.get(i);
            Map<String, Object> fac = buildMapOfFAC(facVO);
            this.facsAntigos.add(fac);
        }
        
        // -- Retorno a partir de hoje
        CollectionsHelper.sort(facColl, acessor, "FACRETORNAR", false, false);
        // Unlike the other blocks, this loop scans the whole list and stops once ten matches are
        // found. It keeps records whose FACRETORNAR falls today or later, compared by date only,
        // so a time earlier today still qualifies.
        for (int i = 0; i < facColl.size() && this.facsDoDia.size() < 10; i++) {
            WrapperVO facVO = facColl.get(i);
            if(TimeUtils.compareOnlyDates(facVO.asTimestamp("FACRETORNAR"), dhNow) >= 0) {
                Map<String, Object> fac = buildMapOfFAC(facVO);
                this.facsDoDia.add(fac);
            }
        }

        // -- Aguardando chave (vinculo como interessado)
        CollectionsHelper.sort(facColl, acessor, "FACLANCAMENTO", true, false);
        // Only the first ten records in FACLANCAMENTO order are examined, so this list holds at
        // most ten and can hold fewer even when later records would match; the next three blocks
        // work the same way.
        for (int i = 0; i < Math.min(facColl.size(),10); i ++) {
            WrapperVO facVO = facColl.get(i);

            boolean aguardandoChave = false;
            Collection<DynamicVO> imoveisFacColl = facVO.asCollection("TimImovelFAC");
            for (DynamicVO imovelFacVO : imoveisFacColl) {
                if("I".equals((imovelFacVO.getProperty("IPRESTAGIO"))) && !"S".equals(imovelFacVO.getProperty("IPRCHAVE"))) {
                    aguardandoChave = true;
                    break;
                } else if("F".equals(imovelFacVO.getProperty("IPRESTAGIO"))) {
                    aguardandoChave = true;
                    break;
                }
            }

            if(aguardandoChave) {
                Map<String, Object> fac = buildMapOfFAC(facVO);
                this.facsAguardandoChave.add(fac);
            }
        }

        // -- Aguardando proposta (vinculo como visitante)
        CollectionsHelper.sort(facColl, acessor, "FACLANCAMENTO", true, false);
        for (int i = 0; i < Math.min(facColl.size(),10); i ++) {
            WrapperVO facVO = facColl.get(i);
            boolean aguardandoProposta = false;
            Collection<DynamicVO> imoveisFacColl = facVO.asCollection("TimImovelFAC");
            for (DynamicVO imovelFacVO : imoveisFacColl) {
                // Any linked property at stage V qualifies; the key and proposal fields are not
                // checked.
                if("V".equals((imovelFacVO.getProperty("IPRESTAGIO")))) {
                    aguardandoProposta = true;
                    break;
                }
            }

            if(aguardandoProposta) {
                Map<String, Object> fac = buildMapOfFAC(facVO);
                this.facsAguardandoProposta.add(fac);
            }
        }

        // -- Chaves entregues
        CollectionsHelper.sort(facColl, acessor, "FACLANCAMENTO", true, false);
        for (int i = 0; i < Math.min(facColl.size(),10); i++) {
            WrapperVO facVO = facColl.get(i);
            boolean chavesEntregues = false;
            Collection<DynamicVO> imoveisFacColl = facVO.asCollection("TimImovelFAC");
            for (DynamicVO imovelFacVO : imoveisFacColl) {
                // Keys count as delivered only at stage V with IPRCHAVE S, a delivery time set and
                // no return time. buildMapOfFAC uses the same test for qtdChavesEntregues.
                if("V".equals((imovelFacVO.getProperty("IPRESTAGIO"))) && "S".equals(imovelFacVO.getProperty("IPRCHAVE")) && imovelFacVO.getProperty("IPRDHENTCHAVES") != null && imovelFacVO.getProperty("IPRDHDEVCHAVES") == null ) {
                    chavesEntregues = true;
                    break;
                }
            }

            if(chavesEntregues) {
                Map<String, Object> fac = buildMapOfFAC(facVO);
                this.facsChavesEntregues.add(fac);
            }
        }


        // -- Em proposta (vinculo como proposta)
        CollectionsHelper.sort(facColl, acessor, "FACLANCAMENTO", true, false);
        for (int i = 0; i < Math.min(facColl.size(),10); i++) {
            WrapperVO facVO = facColl.get(i);
            boolean emProposta = false;
            Collection<DynamicVO> imoveisFacColl = facVO.asCollection("TimImovelFAC");
            for (DynamicVO imovelFacVO : imoveisFacColl) {
                // Any linked property at stage P qualifies, whatever its proposal stage, which is
                // looser than the open-proposal count in buildMapOfFAC.
                if("P".equals((imovelFacVO.getProperty("IPRESTAGIO")))) {
                    emProposta = true;
                    break;
                }
            }

            if(emProposta) {
                Map<String, Object> fac = buildMapOfFAC(facVO);
                this.facsPropostaEmAndamento.add(fac);
            }
        }
    }

    private Map<String, Object> buildMapOfFAC(WrapperVO facVO) throws Exception {
        // A cache hit returns the existing map, so its counts, phones and last-contact values are
        // not recomputed.
        Map<String, Object> fac = facVOfacMap.get( facVO );
        if( fac != null ) {
            return fac;
        }

        fac = new HashMap<String, Object>();
        for (String fieldName : this.fieldsFac) {
            fac.put(fieldName, facVO.get(fieldName));
        }

        // Prospect fields listed in fieldsProspect are copied under their own names into the same
        // map.
        DynamicVO prospectVO = facVO.asDymamicVO("TimProspect");
        for (String fieldName : this.fieldsProspect) {
            fac.put(fieldName, prospectVO.getProperty(fieldName));
        }

        int qtdFavoritos = 0;
        int qtdChavesEntregues = 0;
        int qtdPropostasAbertas = 0;
        Collection<DynamicVO> imoveisFacColl = facVO.asCollection("TimImovelFAC");
        // qtdFavoritos counts every linked property row, whatever its stage.
        qtdFavoritos = imoveisFacColl.size();
        for (DynamicVO imovelFacVO : imoveisFacColl) {
            if("V".equals((imovelFacVO.getProperty("IPRESTAGIO"))) && "S".equals(imovelFacVO.getProperty("IPRCHAVE")) && imovelFacVO.getProperty("IPRDHENTCHAVES") != null && imovelFacVO.getProperty("IPRDHDEVCHAVES") == null ) {
                qtdChavesEntregues ++;
            }

            // An open proposal needs both the link stage and the proposal stage IPRPROPESTAGIO to
            // be P.
            if("P".equals((imovelFacVO.getProperty("IPRESTAGIO"))) && "P".equals((imovelFacVO.getProperty("IPRPROPESTAGIO")))) {
                qtdPropostasAbertas ++;
            }

        }

        fac.put("qtdFavoritos", qtdFavoritos);
        fac.put("qtdChavesEntregues", qtdChavesEntregues);
        fac.put("qtdPropostasAbertas", qtdPropostasAbertas);

        
        FinderWrapper finder = new FinderWrapper("TimTelefoneProspect", "PTPPROSPECT=?", facVO.get("FACPROSPECT"));
        finder.setOrderBy("PTPCODIGO DESC");
        // Only the two newest phone rows by PTPCODIGO are read, and values that are empty before
        // or after formatting are dropped.
        finder.setMaxResults(2);
        Collection<WrapperVO> telefoneColl = dwf.findByFinder(finder);

        // A HashSet merges two equal formatted numbers into one and keeps no order.
        Set<String> telefones = new HashSet<String>();
        for (WrapperVO telefoneVO : telefoneColl) {
            if(!StringUtils.isEmpty(telefoneVO.asString("PTPTELEFONE") )){
                String telefone = StringUtilsImob.formatarTelefone(telefoneVO.asString("PTPTELEFONE"));
                if(!StringUtils.isEmpty(telefone)) {
                    telefones.add(telefone);
                }
            }
        }

        fac.put("telefone", telefones);

        Timestamp dhNow         = TimeUtils.getNow();
        Timestamp dhUltContato  = facVO.asTimestamp("FACLANCAMENTO");
        if(dhUltContato == null) {
            // Without FACLANCAMENTO the search starts from a fixed early date, so any past
            // property event replaces it.
            dhUltContato = TimeUtils.buildTimestamp("01/01/1998");
        }

        List<String> fieldsDhContato = new ArrayList<String>();
        fieldsDhContato.add("IPRDATA");
        fieldsDhContato.add("IPRDHENTCHAVES");
        fieldsDhContato.add("IPRDHDEVCHAVES");
        fieldsDhContato.add("IPRDHPROP");


        // Ultimo contato: data mais recente, ate agora, entre o lancamento e os eventos dos imoveis
        for (DynamicVO imovelFacVO : imoveisFacColl) {
            for (String fieldName : fieldsDhContato) {
                // Keeps the latest of the four event times that is not after now. For example,
                // FACLANCAMENTO ten days ago, IPRDHENTCHAVES three days ago and IPRDHPROP tomorrow
                // give three days ago, because the future proposal time is skipped.
                if( imovelFacVO.getProperty(fieldName) != null && imovelFacVO.asTimestamp(fieldName).getTime() <= dhNow.getTime() && imovelFacVO.asTimestamp(fieldName).getTime() > dhUltContato.getTime() ) {
                    dhUltContato = imovelFacVO.asTimestamp(fieldName);
                }
            }
        }

        fac.put("FACDHULTCONTATO", dhUltContato);
        // Clamped at zero, so the stored difference between now and the last contact is never
        // negative.
        fac.put("FACQTDDIASULTCONTATO", Math.max(0, TimeUtils.getDifference(dhNow, dhUltContato)) );

        // The map is cached only after all lookups succeed, so an exception earlier leaves no
        // partial entry.
        this.facVOfacMap.put(facVO, fac);
        return fac;
    }

    /**
     * Each getter returns the live list from the last carregarAgenda call, or null before the
     * first call.
     */
    public List<Map<String, Object>> getFacsRecentes() {
        return facsRecentes;
    }

    public void setFacsRecentes(List<Map<String, Object>> facsRecentes) {
        this.facsRecentes = facsRecentes;
    }

    public List<Map<String, Object>> getFacsAntigos() {
        return facsAntigos;
    }

    public void setFacsAntigos(List<Map<String, Object>> facsAntigos) {
        this.facsAntigos = facsAntigos;
    }

    public List<Map<String, Object>> getFacsDoDia() {
        return facsDoDia;
    }

    public void setFacsDoDia(List<Map<String, Object>> facsDoDia) {
        this.facsDoDia = facsDoDia;
    }

    public List<Map<String, Object>> getFacsAguardandoChave() {
        return facsAguardandoChave;
    }

    public void setFacsAguardandoChave(List<Map<String, Object>> facsAguardandoChave) {
        this.facsAguardandoChave = facsAguardandoChave;
    }

    public List<Map<String, Object>> getFacsAguardandoProposta() {
        return facsAguardandoProposta;
    }

    public void setFacsAguardandoProposta(List<Map<String, Object>> facsAguardandoProposta) {
        this.facsAguardandoProposta = facsAguardandoProposta;
    }

    public List<Map<String, Object>> getFacsChavesEntregues() {
        return facsChavesEntregues;
    }

    public void setFacsChavesEntregues(List<Map<String, Object>> facsChavesEntregues) {
        this.facsChavesEntregues = facsChavesEntregues;
    }

    public List<Map<String, Object>> getFacsPropostaEmAndamento() {
        return facsPropostaEmAndamento;
    }

    public void setFacsPropostaEmAndamento(List<Map<String, Object>> facsPropostaEmAndamento) {
        this.facsPropostaEmAndamento = facsPropostaEmAndamento;
    }
}
