/*
 * Prepares and validates Financeiro records before handing a BoletoHelper.ConfiguracaoBoleto to
 * BoletoHelper for boleto generation. Static builders turn a request XML element, or a single
 * NUFIN, into a configuration whose gerarNumeroBoleto flag also decides the reprint flag and the
 * grouping mode. The instance path captures the configuration and its selected NUFIN list at
 * construction. getBoletoHelper and getBoletoTxt then load those titles, clear their barcode
 * fields, run bank, account and validarImpressao checks, and write the changed values back before
 * BoletoHelper.gerarBoleto runs. Any failed check throws an MGEModelException registered through
 * SKError, which stops the whole selection.
 */
package br.com.meldaria.timimob.model.utils.boleto;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class TimBoletoHelper {

    /**
     * Facade used by this instance for both the Financeiro finder and the ContaBancaria lookups.
     */
    private EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

    private BoletoHelper.ConfiguracaoBoleto configuracaoBoleto;

    /**
     * NUFIN list taken from the configuration in the constructor; replacing the configuration's
     * list afterwards does not change this field.
     */
    private Collection<BigDecimal> financeirosColl;
    /**
     * Filled by prepararFinaceiros with the loaded Financeiro entities; null until getBoletoHelper
     * or getBoletoTxt runs.
     */
    private Collection<PersistentLocalEntity> finPerEntityColl;

    public TimBoletoHelper(BoletoHelper.ConfiguracaoBoleto configuracaoBoleto) {
        super();
        this.configuracaoBoleto = configuracaoBoleto;
        this.financeirosColl = configuracaoBoleto.getFinanceirosSelecionados();

    }

    /**
     * Fails through XMLUtils.getRequiredChild when configBoleto is absent. The gerarNumeroBoleto
     * attribute drives three settings: true gives gerarNumeroBoleto true, reimprimirBoleta false
     * and grouping 1, while false gives the reverse flags and grouping 4. The other flags are
     * fixed, and tipoSaida is passed through unchanged.
     */
    @SuppressWarnings("unchecked")
    public static BoletoHelper.ConfiguracaoBoleto buildConfiguracaoBoleto(Element requestBoleto, int tipoSaida) throws Exception {
        Element configBoleto = XMLUtils.getRequiredChild(requestBoleto, "configBoleto");

        BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
        cfg.setFinanceirosSelecionados(buildColecaoFinanceiros(configBoleto.getChildren("titulo")));
        cfg.setDupRenegociadas(false);
        cfg.setAlterarTipo(false);
        cfg.setTipoTitulo(new BigDecimal(-1));
        cfg.setRegistraConta(false);
        cfg.setUsaContaBcoFinanceiros(true);
        cfg.setBcoIgualConta(true);
        cfg.setEmpIgualConta(true);
        cfg.setGerarNumeroBoleto(XMLUtils.getAttributeAsBoolean(configBoleto, "gerarNumeroBoleto"));
        cfg.setReimprimirBoleta(!XMLUtils.getAttributeAsBoolean(configBoleto, "gerarNumeroBoleto"));
        cfg.setAgrupamentoBoleto(XMLUtils.getAttributeAsBoolean(configBoleto, "gerarNumeroBoleto") ? 1 : 4);
        cfg.setTipoSaidaBoleto(tipoSaida);
        return cfg;
    }

    /**
     * Parses each titulo element's text as a BigDecimal NUFIN, keeping document order and
     * duplicates; an empty child list yields an empty collection.
     */
    public static Collection<BigDecimal> buildColecaoFinanceiros(Collection<Element> financeirosEl) {
        Collection<BigDecimal> financeiros = new ArrayList<BigDecimal>();
        for (Element e : financeirosEl) {
            financeiros.add(BigDecimalUtil.valueOf(e.getText()));
        }
        return financeiros;
    }

    /**
     * Order matters: prepararFinaceiros must validate the titles and write them back before
     * BoletoHelper reads them, so one failing title prevents generation for the whole selection.
     */
    public BoletoHelper getBoletoHelper() throws SQLException, Exception {
        prepararFinaceiros();

        BoletoHelper boletoHelper = new BoletoHelper();
        boletoHelper.gerarBoleto(configuracaoBoleto);
        return boletoHelper;
    }

    /**
     * Builds the same fixed configuration as buildConfiguracaoBoleto for one NUFIN with output
     * type 1 and returns the PDF bytes. This path does not go through prepararFinaceiros, so the
     * bank, account and validarImpressao checks and the barcode clearing are not applied here.
     */
    public static byte[] gerarBoleto(BigDecimal nuFin, boolean gerarNumeroBoleto) throws Exception {
        Collection<BigDecimal> fins = new ArrayList<BigDecimal>();
        fins.add(nuFin);

        BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
        cfg.setFinanceirosSelecionados(fins);
        cfg.setDupRenegociadas(false);
        cfg.setAlterarTipo(false);
        cfg.setTipoTitulo(new BigDecimal(-1));
        cfg.setRegistraConta(false);
        cfg.setUsaContaBcoFinanceiros(true);
        cfg.setBcoIgualConta(true);
        cfg.setEmpIgualConta(true);
        cfg.setGerarNumeroBoleto(gerarNumeroBoleto);
        cfg.setReimprimirBoleta(!gerarNumeroBoleto);
        cfg.setAgrupamentoBoleto(gerarNumeroBoleto ? 1 : 4);
        cfg.setTipoSaidaBoleto(1);
        BoletoHelper boletoHelper = new BoletoHelper();
        boletoHelper.gerarBoleto(cfg);
        return boletoHelper.getBoletosPDF();
    }

    /**
     * Runs the same preparation and generation as getBoletoHelper, then returns a temporary text
     * file.
     */
    public File getBoletoTxt() throws SQLException, Exception {
        prepararFinaceiros();

        BoletoHelper boletoHelper = new BoletoHelper();
        boletoHelper.gerarBoleto(configuracaoBoleto);

        // Cria o arquivo no formato texto.
        File arquivo = File.createTempFile("Boletos_txt", ".txt", ServiceContext.getCurrent().getTempFolder());
        // The file is removed when the JVM exits, so callers must read or copy it before then.
        arquivo.deleteOnExit();
        BufferedWriter bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));
        // Writes a fixed comma-separated header with no trailing line break.
        bufWriteArquivo.write("FNAME, LNAME, ADDRESS, CITY, ZIP, STATE ID, COUNTRY ID, EMAIL");
        bufWriteArquivo.flush();
        bufWriteArquivo.close();

        return arquivo;
    }

    /**
     * Moves each pending impressao element from the helper into one new impressoes element
     * appended to the response body; when nothing is pending, the body is left untouched.
     */
    public void buildElementImpresoes(ServiceContext ctx, BoletoHelper boletoHelper) {
        Collection<Element> impressoes = new ArrayList<>();
        Element impressoesElem;
        if (boletoHelper.hasImpressoesPendentes()) {
            // addAll copies the children into a separate list, so detaching them below does not
            // alter the list being iterated.
            impressoes.addAll(boletoHelper.getImpressoesSolicitadasElement().getChildren("impressao"));
        }


        if (!impressoes.isEmpty()) {
            impressoesElem = new Element("impressoes");

            for (Element impressaoElem : impressoes) {
                // detach is needed because JDOM rejects adding an element that still has a parent.
                impressoesElem.addContent(impressaoElem.detach());
            }
            ctx.getBodyElement().addContent(impressoesElem);
        }
    }

    /**
     * Loads the selected titles and checks them in finder order; a failure stops the loop, leaving
     * earlier titles already updated and later ones untouched.
     */
    private void prepararFinaceiros() throws Exception {

        finPerEntityColl = buscaFinPerEntity(financeirosColl);

        // Caches ContaBancaria records by CODCTABCOINT so each account is loaded once per call.
        Map<BigDecimal, DynamicVO> contasBancarias = new HashMap<>();
        // Holds the previous title in the loop; comparing each title only with its predecessor
        // still forces one bank across all of them, e.g. CODBCO values 1, 1, 2 fail at the third
        // title.
        DynamicVO oldFinVO = null;

        for (PersistentLocalEntity finPerEntity : finPerEntityColl) {
            DynamicVO finVO = (DynamicVO) finPerEntity.getValueObject();

            // These changes are made before any check and reach the entity only through
            // setValueObject at the end of the iteration.
            finVO.setProperty("CODIGOBARRA", null);
            finVO.setProperty("LINHADIGITAVEL", null);
            finVO.setProperty("TIMDTIMPBOLLOCAL", TimeUtils.getNow());

            //Verifica se o Título possui conta bancária informada
            if (finVO.asBigDecimalOrZero("CODCTABCOINT").compareTo(BigDecimal.ZERO) <= 0) {
                // A missing account reads as zero through asBigDecimalOrZero, so null and
                // non-positive values are both rejected; the bank check below works the same way.
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01670", new MGEModelException("Não é permitido imprimir títulos sem conta informada. Título:" + finVO.asBigDecimal("NUFIN")));
            }

            //Verifica se o Título possui banco informado.
            if (finVO.asBigDecimalOrZero("CODBCO").compareTo(BigDecimal.ZERO) <= 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01671", new MGEModelException("Não é permitido imprimir títulos sem banco informado. Título:" + finVO.asBigDecimal("NUFIN")));
            }


            //Verifica se o Título possui o mesmo Banco da da Conta, caso contrário não permite a impressão do boleto.
            BigDecimal newCodCtaBcoInt = finVO.asBigDecimalOrZero("CODCTABCOINT");
            DynamicVO newContaBancariaVO = contasBancarias.get(newCodCtaBcoInt);
            if (newContaBancariaVO == null) {
                newContaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", newCodCtaBcoInt);
                contasBancarias.put(newCodCtaBcoInt, newContaBancariaVO);
            }
            // The account itself must name a positive bank, and that bank must equal the title's
            // CODBCO.
            if (newContaBancariaVO.asBigDecimalOrZero("CODBCO").compareTo(BigDecimal.ZERO) <= 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01672", new MGEModelException(String.format("A conta do título %s, não possui banco informado.", finVO.asBigDecimal("NUFIN"))));
            }

            if (finVO.asBigDecimalOrZero("CODBCO").compareTo(newContaBancariaVO.asBigDecimalOrZero("CODBCO")) != 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01673", new MGEModelException(String.format("O banco informado no título %s, não pode ser diferente, do banco informado em sua conta.", finVO.asBigDecimal("NUFIN"))));
            }

            //Verifica se o Título possui o mesmo Banco dos demais títulos selecionados para a impressão de boletos.
            if (oldFinVO != null) {
                if (oldFinVO.asBigDecimalOrZero("CODBCO").compareTo(finVO.asBigDecimalOrZero("CODBCO")) != 0) {
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01674", new MGEModelException("Os títulos selecionados para impressão, não podem ser de bancos diferentes."));
                }

                // The previous title's account is always in the cache, because the previous
                // iteration stored it under this same key.
                BigDecimal oldCodCtaBcoInt = oldFinVO.asBigDecimalOrZero("CODCTABCOINT");
                DynamicVO oldContaBancariaVO = contasBancarias.get(oldCodCtaBcoInt);
                if (oldContaBancariaVO.asBigDecimalOrZero("CODBCO").compareTo(newContaBancariaVO.asBigDecimalOrZero("CODBCO")) != 0) {
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01675", new MGEModelException("Os títulos selecionados para impressão, não podem ter contas de bancos diferentes."));
                }
            }

            //Validações
            validarImpressao(finVO);

            // Writes the modified value object back to the entity only after every check has
            // passed for this title.
            finPerEntity.setValueObject((EntityVO) finVO);
            oldFinVO = finVO;
        }
    }

    /**
     * Applies the business rules to one title in a fixed order and throws at the first broken
     * rule, each with its own registered error code.
     */
    public static void validarImpressao(DynamicVO finVO) throws Exception {

        // # Todo contrato de locação marcado com o campo "Locação sem boleto"
        // # não deve poder ser impresso
        DynamicVO contratoLocVO = finVO.asDymamicVO("TimLocacao");

        // Only an explicit S flag blocks printing; a title with no linked TimLocacao skips this
        // check.
        if (contratoLocVO != null && "S".equals(contratoLocVO.asString("LOCSEMBOLETO"))) {
            EntityMetadata meta = new EntityMetadata("TimLocacao");
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01676", new MGEModelException("Não é possível imprimir boletos para contratos de locação (" + contratoLocVO.getPrimaryKey() + ") com a opção \"" + meta.getFieldLabel("LOCSEMBOLETO") + "\" marcada."));
        }


        // The parameter is required, so an unset value fails here. The check uses String.contains,
        // so a TIMORIGEM passes when its text appears anywhere in the parameter value, and a null
        // TIMORIGEM skips the check.
        String passiveisImpressao = MGEParameters.requiredAsString("mge.tim", "br.com.meldaria.timimob.parametro.timpassimp");
        String timOrigem = finVO.asString("TIMORIGEM");
        if (timOrigem != null && !passiveisImpressao.contains(timOrigem)) {
            String msg = "Não é possível imprimir boletos de parcelas do tipo %s.";
            msg = String.format(msg, MetaUtil.optionLabel("TGFFIN", "TIMORIGEM", timOrigem));
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00438", new MGEModelException(msg));
        }

        // RECDESP must be exactly 1; a missing value reads as zero and is rejected, as is -1.
        if (BigDecimal.ONE.compareTo(finVO.asBigDecimalOrZero("RECDESP")) != 0) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01677", new MGEModelException("Não é permitido imprimir boletos que não sejam de receita."));
        }

        // # Impressão de boletos de empresa parceira com conta compartilhada não é permitida
        if ("FP".equals(timOrigem)) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01678", new MGEModelException("Não é permitido imprimir boletos de empresa parceira com conta compartilhada."));
        }

        // # Não permite imprimir títulos baixados
        if (finVO.asTimestamp("DHBAIXA") != null) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01679", new MGEModelException("Não é permitido imprimir boleto(s) de financeiro(s) baixado(s)."));
        }

        // Não permite imprimir títulos com campo Nosso Número inválido

        if (StringUtils.getNullAsEmpty(finVO.asString("NOSSONUM")).trim().matches("^(0+)$")) {
            // After trimming, only values made entirely of zeros, such as 000 or " 00 ", are
            // rejected; null becomes empty and passes, since the pattern needs at least one zero.
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01680", new MGEModelException("Campo Nosso Número do financeiro possui dados inválidos."));
        }

        // # Não imprimir boleto de contratos que não satisfazem o estágio do lote
        // # e do loteamento

        if (finVO.containsProperty("TIMCONTRATOLTV")) {

            // The blocking flag and the contract checks apply only when the value object carries a
            // TIMCONTRATOLTV property.
            if ("S".equals(finVO.asString("TIMBLOQUEADA"))) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01681", new MGEModelException("Não é permitido imprimir boleto de parcela bloqueada."));
            }

            DynamicVO contratoVO = finVO.asDymamicVO("TimContratoVendaLote");
            if (contratoVO != null) {

                // Follows the contract to its TimLote and then to TimLoteamento to read
                // LOTSEMBOLETO.
                DynamicVO loteamVO = contratoVO.asDymamicVO("TimLote").asDymamicVO("TimLoteamento");
                if ("S".equals(loteamVO.asString("LOTSEMBOLETO"))) {
                    EntityMetadata meta = new EntityMetadata("TimLoteamento");
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01682", new MGEModelException("Não é permitida a impressão de boletos de um lote cujo loteamento esteja com o campo \"" + meta.getFieldLabel("LOTSEMBOLETO") + "\" marcado."));
                }

                // # Não permitir a impressão de boleto para títulos pendentes contemplados em contratos com estágio de cancelamento.
                // # Exceção para a rotina MF o boleto deve ser gerado normalmente

                if (!"MF".equals(timOrigem) && "CA".equals(contratoVO.asString("LTVESTAGIO"))) {
                    // The message shows the option label of LTVESTAGIO rather than its raw code.
                    EntityMetadata meta = new EntityMetadata("TimContratoVendaLote");
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01683", new MGEModelException("Não é permitido imprimir boleto de contrato com estágio de \"" + meta.getFieldOptionLabel("LTVESTAGIO", contratoVO.asString("LTVESTAGIO")) + "\"."));
                }
            }
        }

    }

    /**
     * Builds an IN clause on this.NUFIN from the selected values and returns the matching
     * Financeiro entities from the dynamic finder.
     */
    private Collection<PersistentLocalEntity> buscaFinPerEntity(Collection<BigDecimal> finaceirosColl) throws Exception {

        StringBuilder whereFin = new StringBuilder(SQLUtils.buildINClauseByValues("this.NUFIN", finaceirosColl));

        FinderWrapper finderFin = new FinderWrapper("Financeiro", whereFin.toString());

        return dwfFacade.findByDynamicFinder(finderFin);

    }

}
