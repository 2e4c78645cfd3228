/*
 * Runs a lot-listing SQL query and returns its rows as XML, taking prompt parameters from an XML
 * element. The SQL is loaded as a resource next to the class. getList loads and macro-translates
 * the SQL, reads a row cap from system parameters and hands both to resolveSql. resolveSql first
 * has processPromptParameters fill the shared map of resolved values and the sets of list-type
 * parameter names. injectSQLAndParameters then either splices each value into the SQL text or
 * binds it by name, and the rows become entidade elements. The instance fields carry state between
 * these steps, and result keeps the last call's output.
 */
package br.com.meldaria.timloteamento.model.lotes;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class BuscarLotesApresentacaoHelper {
    // Padrao que encontra um indicador de lista:
    private static Pattern REGEX_LIST = Pattern.compile("@lista\\(([0-9,-A-Z]+)\\)", Pattern.CASE_INSENSITIVE);
    // Padrao de uma lista de valores numericos ou textos entre aspas simples:
    private static final String LIST_ITEM = "(?:-?[0-9]+(?:\\.[0-9]+)?|'(?:[^']|'')*')";
    /**
     * Must match the whole value (matches, not find): comma-separated items with optional spaces,
     * each an optionally negative integer or decimal or a single-quoted text with inner quotes
     * doubled; 1, -2.5,'d''agua' passes, 1;2 does not.
     */
    private static final Pattern REGEX_SAFE_LIST = Pattern.compile("\\s*" + LIST_ITEM + "(?:\\s*,\\s*" + LIST_ITEM + ")*\\s*");
    /**
     * Mask applied to the shared dateFormat before every date parse in convertParamValue.
     */
    private static String DEFAULT_MASK_ddMMyyyy = "dd/MM/yyyy";

    // Conjunto de nomes de parametros que possuem valor List que devem ser
    // convertidos no sql em IN
    private Set multiListPromptParams;

    // Conjunto de nomes de parametros tipo multientitylist que devem ter seus
    // valores tratados como lista deles em SQL
    private Set multientityListPromptParams;

    /**
     * Parameter id to converted value, rebuilt on each processPromptParameters call; optional
     * parameters that were not sent map to null, and the login and date entries are added last.
     */
    private Map resolvedPromptParams;

    /**
     * Shared across calls; its pattern is reapplied before each use, so it holds no per-parameter
     * state.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat();

    private Element result;

    /**
     * The row cap comes from the timqtdregaprimv parameter, with 100 given to
     * BigDecimalUtil.getValue as the default; the returned element is named entidades with name
     * TimLote.
     */
    public Element getList(Element promptParams) throws Exception {
        String sql = SqlUtil.loadSql(BuscarLotesApresentacaoHelper.class, "BuscarLotesApresentacaoHelper.sql");

        MGEParameters params = new MGEParameters("mge.tim");
        BigDecimal maxRows = BigDecimalUtil
                .getValue(params.asBigDecimal("br.com.meldaria.timimob.parametro.timqtdregaprimv"), BigDecimal.valueOf(100));

        // Translation comes before parameter injection, so the :name and :@name markers are
        // searched for in the translated text.
        sql = MacroTranslator.translate(sql);

        resolveSql(sql, promptParams, maxRows.intValue());

        return result;
    }

    /**
     * Parameters must be resolved before injection, because injection reads resolvedPromptParams
     * and the list sets. Rows are copied out by ResultSetVisitor, so the XML is built after the
     * finally block has released the statement, session and JDBC wrapper. maxRows serves as both
     * fetch size and row cap.
     */
    private void resolveSql(String query, Element reqElem, int maxRows) throws Exception {

        EntityFacade dwf = null;

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        ResultSetVisitor rsetv = new ResultSetVisitor();

        try {
            hnd = JapeSession.open();
            dwf = EntityFacadeFactoryW.newEntityFacade();
            jdbc = dwf.getJdbcWrapper();

            // processa parâmetros enviados nessa chamada
            processPromptParameters(reqElem);
            sql = new NativeSql(jdbc);
            sql.setFetchSize(maxRows);
            sql.setMaxRows(maxRows);

            injectSQLAndParameters(sql, query);
            sql.setFillNamedParametersWithNull(true);

            ResultSet rset = sql.executeQuery();

            rsetv.visit(rset);
            rset.close();

        } finally {
            NativeSql.releaseResources(sql);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }

        result = new Element("entidades");
        result.setAttribute("name", "TimLote");
        Element entidade = null;

        // Each column name becomes a child element name, holding its value as CDATA; String values
        // are trimmed, so 'A1   ' becomes A1.
        for (Map<String, Object> row : rsetv.getRows()) {
            entidade = new Element("entidade");

            for (String key : row.keySet()) {

                Object value = row.get(key);
                if (value instanceof String && value != null) {
                    value = value.toString().trim();
                }

                XMLUtils.addCDATAContentElement(entidade, key, value);
            }
            result.addContent(entidade);
        }
    }

    /**
     * Every parameter, whatever its type, takes exactly one path: list forms are written into the
     * SQL text and the rest are bound by name. The finished text is appended to nsql only after
     * all replacements.
     */
    private void injectSQLAndParameters(NativeSql nsql, String sql) throws Exception {

        Iterator ite = resolvedPromptParams.entrySet().iterator();
        // itera todos os parametros encontrados para escrever seus valores no
        // SQL
        while (ite.hasNext()) {
            Map.Entry item = (Map.Entry) ite.next();

            Object valueParam = item.getValue();
            boolean listaForcada = false;

            // Caso o valor seja timestap transforma em java.sql.date
            if (valueParam instanceof Timestamp) {
                // Timestamps such as HOJE and AGORA are passed on as java.sql.Date built from the
                // same millisecond value.
                valueParam = new Date(((Timestamp) valueParam).getTime());
            }

            // transforma a lista
            if (valueParam != null && valueParam instanceof String) {
                // A text such as @LISTA(1,2) sets listaForcada and the value becomes 1,2, so it is
                // written as (1,2) even when its metadata is not a list type.
                Matcher mRegexLista = REGEX_LIST.matcher(valueParam.toString());
                if (mRegexLista.find()) {
                    valueParam = mRegexLista.group(1);
                    listaForcada = true;
                }
            }

            // For example, a multilist value 10, 20 for CODS turns :CODS into (10, 20); multilist
            // values go through checkListValue, which throws IllegalArgumentException on anything
            // outside REGEX_SAFE_LIST.
            if (multiListPromptParams.contains(item.getKey()) || listaForcada) {
                String inRightPart = "(" + (listaForcada ? valueParam : checkListValue(valueParam)) + ")";
                sql = sql.replaceAll(":" + item.getKey(), inRightPart);
            } else if (multientityListPromptParams.contains(item.getKey())) {
                // A multientitylist sent empty becomes (-1).
                if (valueParam == null) {
                    sql = sql.replaceAll(":" + item.getKey(), "(" + -1 + ")");
                } else {
                    sql = sql.replaceAll(":" + item.getKey(), "(" + checkListValue(valueParam) + ")");
                }
            } else {
                nsql.setNamedParameter((String) item.getKey(), valueParam);
            }
            // ":@" indica substituicao direta do valor, sem parenteses
            sql = sql.replaceAll(":@" + item.getKey(), valueParam == null ? "" : valueParam.toString());
        }

        nsql.appendSql(sql);
    }

    /**
     * Null passes through unchanged; any other value must fully match REGEX_SAFE_LIST.
     */
    private static Object checkListValue(Object value) {
        if (value != null && !REGEX_SAFE_LIST.matcher(value.toString()).matches()) {
            throw new IllegalArgumentException("Valor de lista invalido: " + value);
        }
        return value;
    }

    /**
     * Makes two passes over the same children of allParams. The first keeps each id's trimmed
     * text, with empty text counted as none, when it has a value or its metadata starts with
     * multientitylist; a repeated id keeps the last child's value. The second pass converts each
     * kept value by its metadata, stores null for a missing optional id, and throws for a missing
     * id whose required is true.
     */
    private void processPromptParameters(Element allParams) throws Exception {
        // parametros de prompt efetivos (valor+metadata) que efetivamente serao
        // usados na execucao
        resolvedPromptParams = new HashMap();

        multiListPromptParams = new HashSet();

        multientityListPromptParams = new HashSet();

        // ==== primeiro escolhe os parametros enviados ===
        if (allParams != null) {
            // valores enviados na requisicao
            Map incomingParams = new HashMap();

            Element incomingParamsElem = allParams;

            if (incomingParamsElem != null) {
                Iterator ite = incomingParamsElem.getChildren().iterator();
                while (ite.hasNext()) {
                    Element incomingParamElem = (Element) ite.next();

                    String paramID = incomingParamElem.getAttributeValue("id");
                    String metadata = XMLUtils.getRequiredAttributeAsString(incomingParamElem, "metadata");
                    String paramValue = StringUtils.getEmptyAsNull(incomingParamElem.getTextTrim());

                    if (!metadata.startsWith("multientitylist") && paramValue == null) {
                        // ignora parametros sem valor, exceto multientitylist
                    } else {
                        incomingParams.put(paramID, paramValue);
                    }
                }
            }

            // === percorre todos parametros declarados (usado para saber o
            // tipo de valor e qual usar do enviados na requisicao)
            // ====================
            Iterator ite = allParams.getChildren().iterator();
            while (ite.hasNext()) {
                Element declaredParamElem = (Element) ite.next();

                boolean isRequired = Boolean.valueOf(declaredParamElem.getAttributeValue("required", "false"))
                        .booleanValue();

                String id = XMLUtils.getRequiredAttributeAsString(declaredParamElem, "id");
                String metadata = XMLUtils.getRequiredAttributeAsString(declaredParamElem, "metadata");

                Object value = null;
                if (incomingParams.containsKey(id)) {
                    // o parametro deve ser resolvido contra o enviado na
                    // requisicao
                    value = convertParamValue(incomingParams.get(id), id, metadata);
                } else {
                    // nao foi enviado valor para esse parametro
                    if (isRequired) {
                        // The missing required parameter is reported as the registered error
                        // TIM_E00354.
                        throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E00354", new Exception("Erro interno: Parametro requerido '" + id + "'."));
                    } else {
                        value = null;
                    }
                }

                resolvedPromptParams.put(id, value);

            } // for allParams

        }

        AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();

        DateFormat hojeDf = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat inicioMesDf = new SimpleDateFormat("'01'/MM/yyyy");

        java.util.Date curDate = new java.util.Date();

        // These login entries are put after the sent ones, so they replace any sent parameter with
        // the same id.
        resolvedPromptParams.put("CODUSU_LOG", authInfo.getUserID());
        resolvedPromptParams.put("CODGRU_LOG", authInfo.getGroupID());

        resolvedPromptParams.put("CODPARC_B2B", authInfo.getCodParc());
        // Adiciona tambem o codigo do vendedor do usuario logado
        resolvedPromptParams.put("CODVEN_LOG", ComercialUtils.getVendedorUsuLogado(authInfo.getUserID()));

        // Formatting and reparsing through dd/MM/yyyy drops the time of day, so HOJE is today at
        // 00:00 while AGORA keeps the current time.
        resolvedPromptParams.put("HOJE", new Timestamp(hojeDf.parse(hojeDf.format(curDate)).getTime()));
        resolvedPromptParams.put("AGORA", new Timestamp(System.currentTimeMillis()));
        // The pattern writes a literal 01 as the day, so reparsing with hojeDf gives day 1 of the
        // current month at 00:00.
        resolvedPromptParams.put("INICIO_MES",
                new Timestamp(hojeDf.parse(inicioMesDf.format(curDate)).getTime()));

    }

    /**
     * Lowercases metadata and records multilist and multientitylist ids in their sets. A
     * multientitylist value is returned as text, even when null. Otherwise the type decides the
     * value: numbers and entities become BigDecimal, text stays text, boolean becomes S or N,
     * dates become Timestamp, and unknown types become null.
     */
    private Object convertParamValue(Object value, String id, String metadata) throws Exception {
        String valueAsString = value == null ? null : StringUtils.getEmptyAsNull(value.toString());
        // converte para lower case para poder comparar indiferentemente
        metadata = metadata.toLowerCase();

        boolean isMultiList = (metadata.startsWith("multilist"));
        if (isMultiList) {
            // marca param como multivalor
            multiListPromptParams.add(id);
        }

        boolean isMultiEntityList = (metadata.startsWith("multientitylist"));
        if (isMultiEntityList) {
            // marca param como multientityvalor
            multientityListPromptParams.add(id);
            return valueAsString;
        }

        if (valueAsString == null) {
            return null;
        }

        try {

            // em listas, o tipo e o que segue ':' no metadado
            if (metadata.indexOf("list") > -1) {
                // multilist:integer becomes integer; without a colon indexOf gives -1 and
                // substring(0) keeps the whole string.
                metadata = metadata.substring(metadata.indexOf(":") + 1);
            }

            // The type is found as a substring of the dash-joined names, so integer and
            // decimalinterval both match. A multilist keeps its text so that
            // injectSQLAndParameters can splice it in.
            if (metadata.startsWith("entity")
                    || "integer-decimal-number-decimalinterval-integerinterval".indexOf(metadata) > -1) {
                // numeros sao tratados como BigDecimal
                try {
                    // em caso de multivalor deixa como string para substituir
                    // no lugar na no sql
                    return isMultiList ? valueAsString : BigDecimalUtil.valueOf(valueAsString);
                } catch (NumberFormatException e) {
                }
                // Reached only after BigDecimalUtil.valueOf threw NumberFormatException; the
                // unparsed text is used instead.
                return valueAsString;
            } else if ("text".equals(metadata)) {
                return valueAsString;
            } else if ("boolean".equals(metadata)) {
                // S or N is kept as sent; otherwise true in any case gives S and any other text
                // gives N.
                if ("S-N".indexOf(valueAsString) > -1) {
                    // valor ja enviado como S/N
                    return valueAsString;
                }
                // codifica em S/N
                return (Boolean.valueOf(valueAsString).booleanValue() ? "S" : "N");
            } else if ("date-dateperiod-datecalendar".indexOf(metadata) > -1) {
                // codifica em timestamp para a consulta
                dateFormat.applyPattern(DEFAULT_MASK_ddMMyyyy);
                // The text must be in day/month/year form; a parse failure is caught below and
                // rethrown as TIM_E00355.
                return new Timestamp(dateFormat.parse(valueAsString).getTime());
            } else {
                // metadado nao mapeado
                return null;
            }
        } catch (Exception e) {
            // Any conversion failure leaves as the registered IllegalStateException TIM_E00355,
            // with the original exception attached as cause.
            IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "TIM_E00355",
                    new IllegalStateException("Erro ao converter parametro '" + id + "'. Valor informado: " + value));
            error.initCause(e);
            throw error;
        }
    }
}
