/*
 * Validates a record's portal classification fields before insert and update, using fixed lookup
 * tables filled once in static blocks. The three ZAP/OLX fields must be all filled or all empty;
 * the subtype must appear in the list mapped to the type, and the category in the list mapped to
 * the subtype. The two Wimoveis/Imovelweb fields follow the same all-or-none rule and
 * type-to-subtype check. Failures throw registered MGEModelException errors whose messages list
 * the accepted option labels from the TIMTPI metadata. On update, each group is checked again only
 * when one of its own fields changes.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.sps.util.Strings;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimImovelTipoListener extends PersistenceEventAdapter {
    private static final long serialVersionUID = 1L;

    /**
     * Maps a Wimoveis/Imovelweb type code to the subtype codes it accepts; for example "TER"
     * accepts only "TER" and "LOT".
     */
    private static final Map<String, List<String>> wimTiposMap = new HashMap<String, List<String>>();
    static {
        wimTiposMap.put("APE", Arrays.asList("PAD", "KIT", "LOF", "FLA", "COB", "DUP", "TRI", "QUA"));
        wimTiposMap.put("CAS", Arrays.asList("PAD", "CCD", "CVI", "SOB", "QUA"));
        wimTiposMap.put("COM", Arrays.asList("BOX", "PRE", "CJC", "COM", "LOS", "LOJ", "GDB", "HOT", "MOT", "POU", "IND",
                                             "AIN", "CON", "CLI", "AND", "PON", "ACO"));
        wimTiposMap.put("RUR", Arrays.asList("CHA", "FAZ", "HAR"));
        wimTiposMap.put("TER", Arrays.asList("TER", "LOT"));
    }

    /**
     * These two tables are used as a chain: type to allowed subtypes, then subtype to allowed
     * categories. For example, tipo "CAS", subtipo "CVI" and categoria "STR" pass, while categoria
     * "PAD" fails because the CVI list lacks PAD.
     */
    private static final Map<String, List<String>> olxTiposMap = new HashMap<>();
    private static final Map<String, List<String>> olxSubtiposMap = new HashMap<>();
    static {
        olxTiposMap.put("APE", Arrays.asList("LOF", "APE", "APR", "APC"));
        olxTiposMap.put("DUP", Arrays.asList("DUP"));
        olxTiposMap.put("TRI", Arrays.asList("TRI"));
        olxTiposMap.put("CAS", Arrays.asList("CCD", "CVI", "CAS"));
        olxTiposMap.put("CHA", Arrays.asList("CHA"));
        olxTiposMap.put("COB", Arrays.asList("COB"));
        olxTiposMap.put("COM", Arrays.asList("COM", "CJC", "LOJ", "HOT"));
        olxTiposMap.put("CIN", Arrays.asList("BOX", "CJC", "GDA", "LOJ", "PRE"));
        olxTiposMap.put("FLA", Arrays.asList("FRE"));
        olxTiposMap.put("FAP", Arrays.asList("FLA"));
        olxTiposMap.put("KIT", Arrays.asList("KRE"));
        olxTiposMap.put("SIT", Arrays.asList("SIT"));
        olxTiposMap.put("SOB", Arrays.asList("SOB"));
        olxTiposMap.put("TER", Arrays.asList("TER", "LOT"));

        // Some codes, such as APE, DUP and COM, appear as keys in both tables; each table is
        // looked up independently, so the same code can carry different meanings in each.
        olxSubtiposMap.put("APC", Arrays.asList("PAD"));
        olxSubtiposMap.put("DUP", Arrays.asList("PAD"));
        olxSubtiposMap.put("APE", Arrays.asList("COB", "DUP", "TRI", "CDU", "CTR", "PAD"));
        olxSubtiposMap.put("APR", Arrays.asList("PAD"));
        olxSubtiposMap.put("TRI", Arrays.asList("PAD"));
        olxSubtiposMap.put("BOX", Arrays.asList("PAD"));
        olxSubtiposMap.put("COM", Arrays.asList("PAD"));
        olxSubtiposMap.put("CCD", Arrays.asList("SDU", "STR", "TER", "PAD"));
        olxSubtiposMap.put("CVI", Arrays.asList("SDU", "STR", "TER"));
        olxSubtiposMap.put("CAS", Arrays.asList("SDU", "STR", "TER", "PAD"));
        olxSubtiposMap.put("CHA", Arrays.asList("PAD"));
        olxSubtiposMap.put("COB", Arrays.asList("PAD"));
        olxSubtiposMap.put("CJC", Arrays.asList("PAD"));
        olxSubtiposMap.put("FLA", Arrays.asList("PAD"));
        olxSubtiposMap.put("FRE", Arrays.asList("PAD"));
        olxSubtiposMap.put("GDA", Arrays.asList("PAD"));
        olxSubtiposMap.put("HOT", Arrays.asList("PAD"));
        olxSubtiposMap.put("KIT", Arrays.asList("PAD"));
        olxSubtiposMap.put("KRE", Arrays.asList("PAD"));
        olxSubtiposMap.put("LOF", Arrays.asList("DUP", "TRI", "PAD"));
        olxSubtiposMap.put("LOJ", Arrays.asList("PAD"));
        olxSubtiposMap.put("LOT", Arrays.asList("PAD"));
        olxSubtiposMap.put("PRE", Arrays.asList("PAD"));
        olxSubtiposMap.put("SIT", Arrays.asList("PAD"));
        olxSubtiposMap.put("SOB", Arrays.asList("PAD"));
        olxSubtiposMap.put("TER", Arrays.asList("PAD"));
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO tipoVO = (DynamicVO) event.getVo();
        // On insert both groups are checked unconditionally, so a new record with all fields empty
        // passes both.
        this.validaZapOLX(tipoVO);
        this.validaWimWeb(tipoVO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO tipoVO = (DynamicVO) event.getVo();
        ModifingFields modFields = event.getModifingFields();

        // The field name TPIZAPCATEGRIAIMOVEL must match the entity column exactly, here and in
        // validaZapOLX.
        if (modFields.isModifingAny("TPIZAPTIPOIMOVEL,TPIZAPSUBTIPOIMOVEL,TPIZAPCATEGRIAIMOVEL"))
            this.validaZapOLX(tipoVO);

        if (modFields.isModifingAny("TPIWIMOVEISTIPO,TPIWIMOVEISSUBTIPO"))
            this.validaWimWeb(tipoVO);
    }

    private void validaZapOLX(DynamicVO tipoVO) throws Exception {
        String tipo = tipoVO.asString("TPIZAPTIPOIMOVEL");
        String subtipo = tipoVO.asString("TPIZAPSUBTIPOIMOVEL");
        String categoria = tipoVO.asString("TPIZAPCATEGRIAIMOVEL");

        // The outer test asks whether any field is filled and the inner test whether any is empty,
        // which together enforce all-or-none. For example, tipo "APE", subtipo "LOF" and an empty
        // categoria throw TIM_E01089.
        if (!Strings.isNullOrEmpty(tipo) || !Strings.isNullOrEmpty(subtipo)
            || !Strings.isNullOrEmpty(categoria)) {
            if (Strings.isNullOrEmpty(tipo) || Strings.isNullOrEmpty(subtipo) || Strings.isNullOrEmpty(categoria)) {
                throw (MGEModelException) SKError.registry(
                        TSLevel.ERROR,
                        "TIM_E01089",
                        new MGEModelException(
                                "Quando algum campo de \"ZAPImóveis / OLX\" está preenchido, todos os demais também devem ser preenchidos."));
            }

            // The subtype is checked against the list for the type before the category is checked,
            // so a bad subtype is reported first even if the category is also wrong.
            if (!olxTiposMap.get(tipo).contains(subtipo)) {
                String tipoLabel = MetaUtil.optionLabel("TIMTPI", "TPIZAPTIPOIMOVEL", tipo);
                String opcoesAceitas = MetaUtil.listOptions("TIMTPI", "TPIZAPSUBTIPOIMOVEL", olxTiposMap.get(tipo)
                                                                                                        .toArray(new String[0]));

                throw (MGEModelException) SKError.registry(
                        TSLevel.ERROR,
                        "TIM_E01090",
                        new MGEModelException("ZAPImóveis / OLX: o tipo " + tipoLabel
                                              + " só aceita os seguintes subtipos: " + opcoesAceitas
                                              + "."));
            }

            // At this point the subtype is known to belong to the type, so its entry in
            // olxSubtiposMap decides which categories are accepted.
            if (!olxSubtiposMap.get(subtipo).contains(categoria)) {
                String subtipoLabel = MetaUtil.optionLabel("TIMTPI", "TPIZAPSUBTIPOIMOVEL", subtipo);
                String opcoesAceitas = MetaUtil.listOptions("TIMTPI", "TPIZAPCATEGRIAIMOVEL", olxSubtiposMap.get(subtipo)
                                                                                                            .toArray(new String[0]));

                throw (MGEModelException) SKError.registry(
                        TSLevel.ERROR,
                        "TIM_E01091",
                        new MGEModelException("ZAPImóveis / OLX: o subtipo " + subtipoLabel
                                              + " só aceita as seguintes categorias: " + opcoesAceitas
                                              + "."));
            }
        }
    }

    private void validaWimWeb(DynamicVO tipoVO) throws Exception {
        String tipo = tipoVO.asString("TPIWIMOVEISTIPO");
        String subtipo = tipoVO.asString("TPIWIMOVEISSUBTIPO");

        // This uses the same all-or-none pattern as validaZapOLX, but over two fields.
        if (!Strings.isNullOrEmpty(tipo) || !Strings.isNullOrEmpty(subtipo)) {
            if (Strings.isNullOrEmpty(tipo) || Strings.isNullOrEmpty(subtipo)) {
                throw (MGEModelException) SKError.registry(
                        TSLevel.ERROR,
                        "TIM_E01092",
                        new MGEModelException(
                                "Quando algum campo de \"Wimoveis / Imovelweb\" está preenchido, todos os demais também devem ser preenchidos."));
            }

            // For example, tipo "CAS" with subtipo "KIT" is not in the CAS list, so TIM_E01093 is
            // thrown, listing the labels of the accepted CAS subtypes.
            if (!wimTiposMap.get(tipo).contains(subtipo)) {
                String tipoLabel = MetaUtil.optionLabel("TIMTPI", "TPIWIMOVEISTIPO", tipo);
                String opcoesAceitas = MetaUtil.listOptions("TIMTPI", "TPIWIMOVEISSUBTIPO", wimTiposMap.get(tipo)
                                                                                                        .toArray(new String[0]));

                throw (MGEModelException) SKError.registry(
                        TSLevel.ERROR,
                        "TIM_E01093",
                        new MGEModelException("Wimoveis / Imovelweb: o tipo " + tipoLabel
                                              + " só aceita os seguintes subtipos: " + opcoesAceitas + "."));
            }
        }
    }
}
