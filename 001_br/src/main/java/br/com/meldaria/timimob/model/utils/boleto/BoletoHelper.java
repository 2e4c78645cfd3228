/*
 * Generates boletos for receivable titles and returns them as one PDF. gerarBoleto loads each
 * title (NUFIN) in the configuration and checks its type, account, bank and company. If the title
 * has no nosso número, it draws the next number from the account's counter. It then computes the
 * barcode and linha digitável with JBoleto and writes all of these back to the title entity. The
 * JBoletoBean of each title is collected with its bank code, in the same order. All of them go
 * into one PDF, stored in boletosPDF for getBoletosPDF, so gerarBoleto must run first. When e-mail
 * is requested, each recipient also gets a separate PDF holding only their boletos, queued as a
 * message.
 */
package br.com.meldaria.timimob.model.utils.boleto;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.nativesql.Command;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboleto.control.Generator;
import org.jboleto.timimob.JBoleto;
import org.jboleto.timimob.JBoletoBean;
import org.jdom.Element;

/**
 * Geração de boletos dos títulos a receber: o nosso número (numeração própria de cada conta bancária), o código de
 * barras e a linha digitável (pelo leiaute do banco da conta, org.jboleto), gravados no título, e o arquivo com os
 * boletos. Opcionalmente envia os boletos por e-mail (fila de mensagens), um e-mail por destinatário.
 */
public class BoletoHelper {

    /** Tipo de saída: arquivo com os boletos (getBoletosPDF). */
    public static final int SAIDA_ARQUIVO = 1;

    /** Bancos com leiaute de boleto (JBoleto). */
    private static final Set<Integer> BANCOS = new HashSet<Integer>(Arrays.asList(JBoleto.BANCO_DO_BRASIL, JBoleto.BANSICREDI,
            JBoleto.BRADESCO, JBoleto.ITAU, JBoleto.BANCO_REAL, JBoleto.CAIXA_ECONOMICA, JBoleto.UNIBANCO, JBoleto.HSBC, JBoleto.NOSSACAIXA,
            JBoleto.SANTANDER, JBoleto.SAFRA, JBoleto.CITIBANK, JBoleto.BANCO_GENERICO, JBoleto.SANTANDER_BANESPA, JBoleto.BANCOOB,
            JBoleto.BANESTES, JBoleto.CECRED, JBoleto.BANRISUL, JBoleto.CCB, JBoleto.BANCO_DE_BRASILIA, JBoleto.BANCO_DAYCOVAL,
            JBoleto.CREDISIS));

    /**
     * Facade shared by the instance methods (gerarBoleto, buscarEmail, enviarEmail). The static
     * helpers either receive a facade or create their own.
     */
    private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();

    /**
     * Null until gerarBoleto finishes building the combined file, and replaced by each later call.
     */
    private byte[] boletosPDF;

    /** Impressões pedidas à fila de impressão do usuário; a saída em arquivo e o e-mail não pedem impressão. */
    private Collection<ImpressaoSolicitada> impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();

    /**
     * Configuração de uma geração de boletos.
     */
    public static class ConfiguracaoBoleto {
        private Collection<BigDecimal> financeirosSelecionados;
        /**
         * When true, titles with RECDESP 0 pass the receivable check; RECDESP 1 always passes.
         */
        private boolean dupRenegociadas;
        private boolean alterarTipo;
        private BigDecimal tipoTitulo;
        private boolean registraConta;
        private boolean usaContaBcoFinanceiros;
        private boolean bcoIgualConta;
        private boolean empIgualConta;
        /**
         * When false, any title still without a nosso número stops gerarBoleto with TIM_E01714
         * instead of getting a new number.
         */
        private boolean gerarNumeroBoleto;
        private boolean reimprimirBoleta;
        private int agrupamentoBoleto;
        /**
         * gerarBoleto accepts only SAIDA_ARQUIVO (1); any other value fails with TIM_E01712.
         */
        private int tipoSaidaBoleto;
        private boolean enviarEmail;
        private boolean enviarEmailParceiro;

        /** Títulos (NUFIN) dos boletos. */
        public Collection<BigDecimal> getFinanceirosSelecionados() {
            return financeirosSelecionados;
        }

        public void setFinanceirosSelecionados(Collection<BigDecimal> financeirosSelecionados) {
            this.financeirosSelecionados = financeirosSelecionados;
        }

        /** Permite boleto de duplicata renegociada (RECDESP 0). */
        public void setDupRenegociadas(boolean dupRenegociadas) {
            this.dupRenegociadas = dupRenegociadas;
        }

        /** Altera o tipo de título (CODTIPTIT) dos títulos para tipoTitulo. */
        public void setAlterarTipo(boolean alterarTipo) {
            this.alterarTipo = alterarTipo;
        }

        public void setTipoTitulo(BigDecimal tipoTitulo) {
            this.tipoTitulo = tipoTitulo;
        }

        public void setRegistraConta(boolean registraConta) {
            this.registraConta = registraConta;
        }

        /** Usa a conta bancária de cada título. */
        public void setUsaContaBcoFinanceiros(boolean usaContaBcoFinanceiros) {
            this.usaContaBcoFinanceiros = usaContaBcoFinanceiros;
        }

        /** Exige que o banco do título seja o da conta. */
        public void setBcoIgualConta(boolean bcoIgualConta) {
            this.bcoIgualConta = bcoIgualConta;
        }

        /** Exige que a empresa do título seja a da conta. */
        public void setEmpIgualConta(boolean empIgualConta) {
            this.empIgualConta = empIgualConta;
        }

        /** Gera o nosso número dos títulos que ainda não o têm. */
        public void setGerarNumeroBoleto(boolean gerarNumeroBoleto) {
            this.gerarNumeroBoleto = gerarNumeroBoleto;
        }

        /** Reimpressão: os títulos já têm o nosso número. */
        public void setReimprimirBoleta(boolean reimprimirBoleta) {
            this.reimprimirBoleta = reimprimirBoleta;
        }

        public void setAgrupamentoBoleto(int agrupamentoBoleto) {
            this.agrupamentoBoleto = agrupamentoBoleto;
        }

        public void setTipoSaidaBoleto(int tipoSaidaBoleto) {
            this.tipoSaidaBoleto = tipoSaidaBoleto;
        }

        /** Envia os boletos por e-mail. */
        public void setEnviarEmail(boolean enviarEmail) {
            this.enviarEmail = enviarEmail;
        }

        /** O e-mail vai ao parceiro do título; senão, ao usuário logado. */
        public void setEnviarEmailParceiro(boolean enviarEmailParceiro) {
            this.enviarEmailParceiro = enviarEmailParceiro;
        }
    }

    /**
     * Dados do título para o cálculo do boleto.
     */
    public static class InfoBoleto {
        /**
         * buildBoleto reuses this account only when its CODCTABCOINT equals the account in use;
         * otherwise it loads the account again.
         */
        private DynamicVO contaBancariaVO;
        private DynamicVO filaImpressaoVO;
        private DynamicVO finVO;
        private PersistentLocalEntity persistentFinVO;
        /**
         * Zero means "not informed": buildBoleto then takes CODPARC from the title.
         */
        private int codParc;
        /**
         * When null, buildBoleto uses the title's VLRDESDOB as the boleto value.
         */
        private BigDecimal vlrTotBoleto;
        private boolean calcularPelaNatureza;

        public void setContaBancariaVO(DynamicVO contaBancariaVO) {
            this.contaBancariaVO = contaBancariaVO;
        }

        public void setFilaImpressaoVO(DynamicVO filaImpressaoVO) {
            this.filaImpressaoVO = filaImpressaoVO;
        }

        public void setFinVO(DynamicVO finVO) {
            this.finVO = finVO;
        }

        public void setPersistentFinVO(PersistentLocalEntity persistentFinVO) {
            this.persistentFinVO = persistentFinVO;
        }

        public void setCodParc(int codParc) {
            this.codParc = codParc;
        }

        public void setVlrTotBoleto(BigDecimal vlrTotBoleto) {
            this.vlrTotBoleto = vlrTotBoleto;
        }

        public void setCalcularPelaNatureza(boolean calcularPelaNatureza) {
            this.calcularPelaNatureza = calcularPelaNatureza;
        }
    }

    /**
     * O boleto de um título: conta utilizada, nosso número, código de barras e linha digitável.
     */
    public static class Boleto {
        /**
         * Account whose counter and layout produce the nosso número and barcode; gerarBoleto
         * starts it from the title's CODCTABCOINT.
         */
        private BigDecimal codContaUtilizada;
        private String nossoNumero;
        private String codBarra;
        private String linhaDigitavel;

        public BigDecimal getCodContaUtilizada() {
            return codContaUtilizada;
        }

        public void setCodContaUtilizada(BigDecimal codContaUtilizada) {
            this.codContaUtilizada = codContaUtilizada;
        }

        public String getNossoNumero() {
            return nossoNumero;
        }

        public void setNossoNumero(String nossoNumero) {
            this.nossoNumero = nossoNumero;
        }

        public String getCodBarra() {
            return codBarra;
        }

        public void setCodBarra(String codBarra) {
            this.codBarra = codBarra;
        }

        public String getLinhaDigitavel() {
            return linhaDigitavel;
        }

        public void setLinhaDigitavel(String linhaDigitavel) {
            this.linhaDigitavel = linhaDigitavel;
        }
    }

    /**
     * Gera os boletos dos títulos da configuração: nosso número (quando pedido), código de barras e linha digitável
     * gravados em cada título, o arquivo com todos os boletos e, se pedido, o envio por e-mail.
     */
    public void gerarBoleto(ConfiguracaoBoleto cfg) throws Exception {
        // Output type is checked before any title is loaded, so a wrong setting changes nothing.
        if (cfg.tipoSaidaBoleto != SAIDA_ARQUIVO) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01712", new MGEModelException("Tipo de saída de boleto não suportado: " + cfg.tipoSaidaBoleto + "."));
        }
        // A null or empty selection fails with TIM_E00214.
        if (cfg.financeirosSelecionados == null || cfg.financeirosSelecionados.isEmpty()) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00214", new MGEModelException("Nenhum boleto informado!."));
        }

        // boletos and bancos are parallel lists: index i in both belongs to the same title.
        // porDestinatario stores those indexes per e-mail and keeps recipients in the order they
        // first appear.
        List<JBoletoBean> boletos = new ArrayList<JBoletoBean>();
        List<Integer> bancos = new ArrayList<Integer>();
        Map<String, List<Integer>> porDestinatario = new LinkedHashMap<String, List<Integer>>();

        for (BigDecimal nuFin : cfg.financeirosSelecionados) {
            // The persistent entity is kept, not just its VO, so the new NOSSONUM, barcode and
            // type can be written back with setValueObject.
            PersistentLocalEntity finPLE = dwf.findEntityByPrimaryKey("Financeiro", nuFin);
            DynamicVO finVO = (DynamicVO) finPLE.getValueObject();

            int recDesp = finVO.asInt("RECDESP");
            // Example: RECDESP -1 always fails with TIM_E01677. RECDESP 0 fails unless
            // dupRenegociadas is set.
            if (recDesp != 1 && !(recDesp == 0 && cfg.dupRenegociadas)) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01677", new MGEModelException("Não é permitido imprimir boletos que não sejam de receita. Título:" + nuFin));
            }

            // buscarConta fails with TIM_E01670 when CODCTABCOINT is null or not positive, so a
            // reprint also needs an account on the title.
            DynamicVO contaVO = buscarConta(dwf, finVO.asBigDecimal("CODCTABCOINT"), nuFin);

            InfoBoleto info = new InfoBoleto();
            info.setFinVO(finVO);
            info.setPersistentFinVO(finPLE);
            info.setContaBancariaVO(contaVO);
            info.setCodParc(finVO.asInt("CODPARC"));
            info.setVlrTotBoleto(finVO.asBigDecimal("VLRDESDOB"));

            Boleto boleto = new Boleto();
            boleto.setCodContaUtilizada(finVO.asBigDecimal("CODCTABCOINT"));
            // An empty NOSSONUM becomes null, so a blank stored value is treated like a missing
            // one and goes to the generation branch.
            boleto.setNossoNumero(StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")));

            // The boleto account was just copied from the title and already checked positive, so
            // here only the bank comparison can fail.
            if (cfg.bcoIgualConta) {
                verificarContaBoleto(boleto, finVO);
            }
            // Null companies compare as zero, so a title and an account that both lack CODEMP are
            // accepted.
            if (cfg.empIgualConta && finVO.asBigDecimalOrZero("CODEMP").compareTo(contaVO.asBigDecimalOrZero("CODEMP")) != 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01713", new MGEModelException(String.format("A empresa do título %s não é a empresa da sua conta.", nuFin)));
            }

            if (boleto.getNossoNumero() == null) {
                if (!cfg.gerarNumeroBoleto) {
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01714", new MGEModelException(String.format("O título %s não tem nosso número: o boleto deve ser gerado antes de ser reimpresso.", nuFin)));
                }
                // The account is already set, so preparaCalculoNossoNumero keeps it and only
                // clears the number fields. In this branch, the bank check runs whether or not
                // bcoIgualConta is set.
                preparaCalculoNossoNumero(boleto, info);
                verificarContaBoleto(boleto, finVO);
                calcularNossoNumero(dwf, info, boleto);
                finVO.setProperty("NOSSONUM", boleto.getNossoNumero());
            }

            // Barcode and linha digitável are recomputed for every title, reprints included, so
            // the stored values follow the current account data.
            calcularLinDigitavelCodBarra(info, boleto);
            finVO.setProperty("CODIGOBARRA", boleto.getCodBarra());
            finVO.setProperty("LINHADIGITAVEL", boleto.getLinhaDigitavel());
            if (cfg.alterarTipo) {
                finVO.setProperty("CODTIPTIT", cfg.tipoTitulo);
            }
            finPLE.setValueObject((EntityVO) finVO);

            // The bean added here sits at index boletos.size() - 1, the index recorded for the
            // e-mail group below.
            boletos.add(buildBoleto(dwf, info, boleto));
            bancos.add(Integer.valueOf(contaVO.asInt("CODBCO")));

            if (cfg.enviarEmail) {
                // buscarEmail throws when the recipient has no e-mail, which stops the loop before
                // any file is built.
                String email = buscarEmail(cfg, finVO);
                if (!porDestinatario.containsKey(email)) {
                    porDestinatario.put(email, new ArrayList<Integer>());
                }
                // Example: titles A, B and C addressed to x, y and x give {x: [0, 2], y: [1]}, so
                // x gets one PDF with A and C.
                porDestinatario.get(email).add(Integer.valueOf(boletos.size() - 1));
            }
        }

        // The combined file holds every boleto, including those also sent by e-mail.
        boletosPDF = gerarArquivo(boletos, bancos);

        for (Map.Entry<String, List<Integer>> destinatario : porDestinatario.entrySet()) {
            List<JBoletoBean> boletosEmail = new ArrayList<JBoletoBean>();
            List<Integer> bancosEmail = new ArrayList<Integer>();
            StringBuilder documentos = new StringBuilder();
            for (Integer i : destinatario.getValue()) {
                boletosEmail.add(boletos.get(i.intValue()));
                bancosEmail.add(bancos.get(i.intValue()));
                // The separator goes in only from the second document on, giving text such as
                // "123, 456".
                documentos.append(documentos.length() > 0 ? ", " : "").append(boletos.get(i.intValue()).getNumeroDocumento());
            }
            // Each recipient gets its own PDF built from the sublists, in the order their titles
            // were selected.
            enviarEmail(destinatario.getKey(), documentos.toString(), gerarArquivo(boletosEmail, bancosEmail));
        }
    }

    /**
     * O arquivo com os boletos da última geração.
     */
    public byte[] getBoletosPDF() {
        return boletosPDF;
    }

    public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
        return impressoesSolicitadas;
    }

    public boolean hasImpressoesPendentes() {
        return !impressoesSolicitadas.isEmpty();
    }

    /**
     * As impressões pedidas, como &lt;impressoes&gt;; a saída em arquivo e o e-mail não pedem impressão.
     */
    public Element getImpressoesSolicitadasElement() {
        return new Element("impressoes");
    }

    /**
     * Prepara o boleto para o cálculo do nosso número: a conta utilizada é a do título (ou a informada) e ainda não há
     * nosso número.
     */
    public static void preparaCalculoNossoNumero(Boleto boleto, InfoBoleto infoBoleto) throws Exception {
        // The account from InfoBoleto is used only when the boleto has none yet.
        if (boleto.getCodContaUtilizada() == null && infoBoleto.contaBancariaVO != null) {
            boleto.setCodContaUtilizada(infoBoleto.contaBancariaVO.asBigDecimal("CODCTABCOINT"));
        }
        // A null account reads as zero, so null, zero and negative codes all fail with TIM_E01670.
        if (BigDecimalUtil.getValueOrZero(boleto.getCodContaUtilizada()).compareTo(BigDecimal.ZERO) <= 0) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01670", new MGEModelException("Não é permitido imprimir títulos sem conta informada. Título:" + infoBoleto.finVO.asBigDecimal("NUFIN")));
        }
        // Clearing the old values means a failed calculation cannot leave a previous number or
        // barcode on the boleto.
        boleto.setNossoNumero(null);
        boleto.setCodBarra(null);
        boleto.setLinhaDigitavel(null);
    }

    /**
     * Verifica a conta do boleto: deve ser a do título e ter o banco do título.
     */
    public static void verificarContaBoleto(Boleto boleto, DynamicVO finVO) throws Exception {
        BigDecimal nuFin = finVO.asBigDecimal("NUFIN");
        // The title's null CODCTABCOINT reads as zero, so a boleto account of zero would match it.
        // A null boleto account always fails.
        if (boleto.getCodContaUtilizada() == null || boleto.getCodContaUtilizada().compareTo(finVO.asBigDecimalOrZero("CODCTABCOINT")) != 0) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01715", new MGEModelException(String.format("A conta do boleto não é a conta do título %s.", nuFin)));
        }
        // A new facade is used because this static method receives none; the account is loaded
        // again even when the caller already has it.
        DynamicVO contaVO = buscarConta(EntityFacadeFactoryW.newEntityFacade(), boleto.getCodContaUtilizada(), nuFin);
        // Null banks compare as zero on both sides, so a title and an account without CODBCO pass.
        if (finVO.asBigDecimalOrZero("CODBCO").compareTo(contaVO.asBigDecimalOrZero("CODBCO")) != 0) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01673", new MGEModelException(String.format("O banco informado no título %s, não pode ser diferente, do banco informado em sua conta.", nuFin)));
        }
    }

    /**
     * Calcula o próximo nosso número da conta do boleto: a numeração da conta (TGFNUM, ARQUIVO "NOSSONUM.conta"), sem
     * repetir o de outro título da conta.
     */
    public static void calcularNossoNumero(EntityFacade dwf, InfoBoleto infoBoleto, Boleto boleto) throws Exception {
        BigDecimal codCta = boleto.getCodContaUtilizada();
        // Each account has its own counter row; for example, account 15 uses ARQUIVO
        // "NOSSONUM.15".
        String arquivo = "NOSSONUM." + codCta.toPlainString();

        while (true) {
            // Increments the counter first. When no row matches (0 rows updated), it creates the
            // row with ULTCOD 1, so the first number of an account is 1. NVL treats a null ULTCOD
            // as 0.
            if (Command.execute(dwf, "UPDATE TGFNUM SET ULTCOD = NVL(ULTCOD, 0) + 1 WHERE ARQUIVO = ? AND CODEMP = 0 AND SERIE = ' '", new Object[] { arquivo }) == 0) {
                Command.execute(dwf, "INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, ULTCOD) VALUES (?, 0, ' ', 1)", new Object[] { arquivo });
            }
            // Reads back the value just written in this transaction, which becomes the candidate
            // number.
            BigDecimal numero = Query.findBigDecimal("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = ? AND CODEMP = 0 AND SERIE = ' '", arquivo);
            String nossoNumero = numero.toPlainString();

            // The match is on text, so only titles whose NOSSONUM equals the plain digits (for
            // example "42") count as taken. Example: counter at 41 and 42 already used by this
            // account; the first pass finds 42 taken and loops, the second takes 43.
            BigDecimal emUso = Query.findBigDecimal("SELECT COUNT(1) FROM TGFFIN WHERE CODCTABCOINT = ? AND NOSSONUM = ?", codCta, nossoNumero);
            if (emUso.intValue() == 0) {
                boleto.setNossoNumero(nossoNumero);
                return;
            }
        }
    }

    /**
     * Calcula o código de barras e a linha digitável do boleto pelo leiaute do banco da conta.
     */
    public static Boleto calcularLinDigitavelCodBarra(InfoBoleto infoBoleto, Boleto boleto) throws Exception {
        // Builds a full bean only to read its two computed fields. The boleto must already have a
        // nosso número, or buildBoleto fails with TIM_E01680.
        EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
        JBoletoBean bean = buildBoleto(dwf, infoBoleto, boleto);
        boleto.setCodBarra(bean.getCodigoBarras());
        boleto.setLinhaDigitavel(bean.getLinhaDigitavel());
        return boleto;
    }

    // Monta o boleto (JBoleto) do título: banco, agência, conta, carteira e convênio da conta; cedente (empresa) e sacado
    // (parceiro) do título; vencimento, valor e nosso número. O código de barras e a linha digitável vêm calculados.
    private static JBoletoBean buildBoleto(EntityFacade dwf, InfoBoleto info, Boleto boleto) throws Exception {
        DynamicVO finVO = info.finVO;
        BigDecimal nuFin = finVO.asBigDecimal("NUFIN");

        if (boleto.getNossoNumero() == null) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01680", new MGEModelException("Campo Nosso Número do financeiro possui dados inválidos. Título:" + nuFin));
        }

        // The boleto's account takes precedence over the title's. When neither exists, buscarConta
        // fails with TIM_E01670.
        BigDecimal codCta = boleto.getCodContaUtilizada() != null ? boleto.getCodContaUtilizada() : finVO.asBigDecimal("CODCTABCOINT");
        DynamicVO contaVO = info.contaBancariaVO != null && codCta != null && codCta.compareTo(info.contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT")) == 0
                ? info.contaBancariaVO : buscarConta(dwf, codCta, nuFin);

        int codBanco = contaVO.asInt("CODBCO");
        // Only banks in BANCOS are passed to JBoleto; any other code fails here with TIM_E01716,
        // before the bean is built.
        if (!BANCOS.contains(Integer.valueOf(codBanco))) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01716", new MGEModelException(String.format("O banco %s da conta %s não tem leiaute de boleto.", codBanco, codCta)));
        }

        JBoletoBean bean = new JBoletoBean();
        // The bank code is padded to three digits with leading zeros, for example 1 becomes "001".
        bean.setCodigoBanco(StringUtils.stringZero(codBanco, 3));
        // texto gives numeric fields without exponent notation and trims text fields, and returns
        // null when a field is null.
        bean.setAgencia(texto(contaVO.getProperty("CODAGE")));
        bean.setContaCorrente(texto(contaVO.getProperty("CODCTABCO")));
        bean.setCarteira(texto(contaVO.getProperty("CARTEIRA")));
        bean.setNumConvenio(texto(contaVO.getProperty("CONVENIO")));
        bean.setNossoNumero(nossoNumeroDoBanco(codBanco, boleto.getNossoNumero()));
        bean.setDataVencimento(finVO.asTimestamp("DTVENC"));
        bean.setValorBoleto(info.vlrTotBoleto != null ? info.vlrTotBoleto : finVO.asBigDecimal("VLRDESDOB"));
        // Example: NUMNOTA null or 0 with NUFIN 987 gives document "987"; NUMNOTA 5521 gives
        // "5521".
        bean.setNumeroDocumento(finVO.asBigDecimal("NUMNOTA") != null && finVO.asBigDecimal("NUMNOTA").signum() != 0
                ? finVO.asBigDecimal("NUMNOTA").toPlainString() : nuFin.toPlainString());

        // When the company or partner is not found, cedente or sacado is simply left unset.
        DynamicVO empresaVO = finVO.asBigDecimal("CODEMP") == null ? null : dwf.findEntityByPrimaryKeyAsVO("Empresa", finVO.asBigDecimal("CODEMP"));
        if (empresaVO != null) {
            bean.setCedente(nome(empresaVO.asString("RAZAOSOCIAL"), empresaVO.asString("NOMEFANTASIA"), empresaVO.getProperty("CGC")));
        }

        BigDecimal codParc = info.codParc != 0 ? BigDecimal.valueOf(info.codParc) : finVO.asBigDecimal("CODPARC");
        DynamicVO parceiroVO = codParc == null ? null : dwf.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
        if (parceiroVO != null) {
            bean.setSacado(nome(parceiroVO.asString("RAZAOSOCIAL"), parceiroVO.asString("NOMEPARC"), parceiroVO.getProperty("CGC_CPF")));
        }

        // The JBoleto instance is discarded. Constructing it is what fills the bean's barcode and
        // linha digitável, which the callers read from the bean.
        new JBoleto(bean, codBanco);
        return bean;
    }

    // O nosso número como o leiaute do banco o lê: os bancos do módulo (CCB, Bancoob) exigem os 7 dígitos, com zeros à esquerda.
    private static String nossoNumeroDoBanco(int codBanco, String nossoNumero) {
        // Example: CCB with "42" gives "0000042". A seven-digit or non-numeric value, or any other
        // bank, passes through unchanged.
        if ((codBanco == JBoleto.CCB || codBanco == JBoleto.BANCOOB) && nossoNumero.matches("\\d{1,6}")) {
            return StringUtils.stringZero(Integer.parseInt(nossoNumero), 7);
        }
        return nossoNumero;
    }

    // O arquivo com os boletos, na ordem dada.
    private byte[] gerarArquivo(List<JBoletoBean> boletos, List<Integer> bancos) throws Exception {
        // The generator gathers the boletos in list order; bancos.get(i) must be the bank of
        // boletos.get(i), or the wrong layout is used.
        Generator generator = new Generator();
        for (int i = 0; i < boletos.size(); i++) {
            new JBoleto(generator, boletos.get(i), bancos.get(i).intValue()).addBoleto();
        }
        // The generator writes to a path, so a temporary file carries the PDF. The finally block
        // deletes it even when reading fails.
        File arquivo = File.createTempFile("boletos", ".pdf");
        try {
            generator.closeBoleto(arquivo.getAbsolutePath());
            return Files.readAllBytes(arquivo.toPath());
        } finally {
            arquivo.delete();
        }
    }

    // E-mail do destinatário dos boletos do título: o parceiro do título ou o usuário logado.
    private String buscarEmail(ConfiguracaoBoleto cfg, DynamicVO finVO) throws Exception {
        String email;
        if (cfg.enviarEmailParceiro) {
            // A missing partner record is treated like a partner without e-mail and fails with
            // TIM_E01717.
            DynamicVO parceiroVO = dwf.findEntityByPrimaryKeyAsVO("Parceiro", finVO.asBigDecimal("CODPARC"));
            email = parceiroVO == null ? null : StringUtils.getEmptyAsNull(parceiroVO.asString("EMAIL"));
            if (email == null) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01717", new MGEModelException(String.format("O parceiro %s do título %s não tem e-mail cadastrado.", finVO.asBigDecimal("CODPARC"), finVO.asBigDecimal("NUFIN"))));
            }
        } else {
            // When e-mail does not go to the partner, every title's boletos go to the logged-in
            // user, so all of them end up in a single e-mail.
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            DynamicVO usuarioVO = dwf.findEntityByPrimaryKeyAsVO("Usuario", codUsu);
            email = usuarioVO == null ? null : StringUtils.getEmptyAsNull(usuarioVO.asString("EMAIL"));
            if (email == null) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01718", new MGEModelException(String.format("O usuário %s não tem e-mail cadastrado.", codUsu)));
            }
        }
        // The address is trimmed, so entries differing only in surrounding spaces share one
        // recipient group.
        return email.trim();
    }

    // Põe na fila de mensagens o e-mail com o arquivo dos boletos anexo.
    private void enviarEmail(String email, String documentos, byte[] arquivo) throws Exception {
        // The attachment is created first so that its generated NUANEXO can be linked to the queue
        // row.
        DynamicVO anexoMsgVO = dwf.getDefaultValueObjectInstance("AnexoMensagem");
        anexoMsgVO.setProperty("NOMEARQUIVO", "boletos.pdf");
        anexoMsgVO.setProperty("TIPO", "application/pdf");
        anexoMsgVO.setProperty("ANEXO", arquivo);
        PersistentLocalEntity anexoEntity = dwf.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
        anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();

        DynamicVO filaVO = dwf.getDefaultValueObjectInstance("MSDFilaMensagem");
        filaVO.setProperty("CODCON", BigDecimalUtil.ZERO_VALUE);
        filaVO.setProperty("CODMSG", null);
        filaVO.setProperty("STATUS", "Pendente");
        filaVO.setProperty("TIPOENVIO", "E");
        filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3));
        // MENSAGEM is set as a char array, and the document list is inserted as text.
        filaVO.setProperty("MENSAGEM", ("Segue(m) anexo(s) o(s) boleto(s) do(s) documento(s) " + documentos + ".").toCharArray());
        filaVO.setProperty("ASSUNTO", "Boletos");
        filaVO.setProperty("EMAIL", email);
        filaVO.setProperty("MIMETYPE", "text/html");
        filaVO.setProperty("NUANEXO", anexoMsgVO.asBigDecimal("NUANEXO"));
        dwf.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
    }

    private static DynamicVO buscarConta(EntityFacade dwf, BigDecimal codCta, BigDecimal nuFin) throws Exception {
        // A null, zero or negative account fails with TIM_E01670, the same rule and message used
        // by preparaCalculoNossoNumero.
        if (BigDecimalUtil.getValueOrZero(codCta).compareTo(BigDecimal.ZERO) <= 0) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01670", new MGEModelException("Não é permitido imprimir títulos sem conta informada. Título:" + nuFin));
        }
        return dwf.findEntityByPrimaryKeyAsVO("ContaBancaria", codCta);
    }

    private static String texto(Object valor) {
        if (valor == null) {
            return null;
        }
        // BigDecimal values use toPlainString so large codes do not come out in exponent form;
        // other values are trimmed.
        return valor instanceof BigDecimal ? ((BigDecimal) valor).toPlainString() : valor.toString().trim();
    }

    // Razão social (ou nome) e CNPJ/CPF.
    private static String nome(String razaoSocial, String nome, Object cgcCpf) {
        // Falls back to the second name when the razão social is null or empty; a null name
        // becomes "". Example: empty razão social, name "N" and document 123 give "N - 123"; with
        // no document, just "N".
        String texto = StringUtils.getEmptyAsNull(razaoSocial) != null ? razaoSocial.trim() : StringUtils.getNullAsEmpty(nome).trim();
        String documento = texto(cgcCpf);
        return documento == null ? texto : texto + " - " + documento;
    }
}
