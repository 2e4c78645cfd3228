/*
 * Generates boletos for chosen NUFINs through TimBoletoHelper, using one fixed configuration that
 * always generates a boleto number with grouping 1 and output type 1. Each public call rebuilds
 * the configuration, sets the titles, and only then creates the TimBoletoHelper, because that
 * helper captures the title list in its constructor. Results go to a PDF stored in the parent HTTP
 * session under a generated key, to a run whose PDF is not kept, or to an email request.
 */
package br.com.meldaria.timimob.model.utils.boleto;

import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modulemgr.MGESession;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

import javax.servlet.http.HttpSession;

public class TimBoletoHelper2 {

    private HttpSession sessionPai;
    private BoletoHelper.ConfiguracaoBoleto cfg;
    private BoletoHelper boletoHelper;

    /**
     * If looking up the parent session throws, the given session is used instead, so stored PDFs
     * land in that session.
     */
    public TimBoletoHelper2(HttpSession session) {
        try {
            sessionPai = MGESession.getSessaoPai(session);
        } catch (Throwable ignored) {
            System.err.println("sessão pai não localizada ao gerar boleto!");
            sessionPai = session;
        }
    }

    private void buildCfgBoleto() throws Exception {
        cfg = new BoletoHelper.ConfiguracaoBoleto();
        cfg.setDupRenegociadas(false);
        cfg.setAlterarTipo(false);
        cfg.setTipoTitulo(new BigDecimal(-1));
        cfg.setRegistraConta(false);
        cfg.setUsaContaBcoFinanceiros(true);
        cfg.setBcoIgualConta(true);
        cfg.setEmpIgualConta(true);
        cfg.setGerarNumeroBoleto(true);
        cfg.setReimprimirBoleta(false);
        cfg.setAgrupamentoBoleto(1);
        cfg.setTipoSaidaBoleto(1);
    }

    private void createBoletoHelper() throws Exception {
        TimBoletoHelper timBoletoHelper = new TimBoletoHelper(cfg);
        boletoHelper = timBoletoHelper.getBoletoHelper();
    }

    private byte[] gerarBoletos() throws Exception {
        return boletoHelper.getBoletosPDF();
    }

    private String salvarNaSessao() throws Exception {
        byte[] boletosPDF = gerarBoletos();
        // Keys are boleto_ followed by UIDGenerator.getNextID(); the caller needs the returned key
        // to fetch the file from the session.
        String chave = "boleto_" + UIDGenerator.getNextID();
        sessionPai.setAttribute(chave, SessionFile.createSessionFile("boleto.pdf", "application/pdf", boletosPDF));
        return chave;
    }

    public String gerarVisualizar(Collection<BigDecimal> nuFins) throws Exception {
        buildCfgBoleto();
        cfg.setFinanceirosSelecionados(nuFins);
        createBoletoHelper();
        return salvarNaSessao();
    }

    /**
     * Validates and generates the boleto for one title; the returned PDF bytes are not kept.
     */
    public void gerar(BigDecimal nuFin) throws Exception {
        buildCfgBoleto();
        cfg.setFinanceirosSelecionados(Arrays.asList(nuFin));
        createBoletoHelper();
        gerarBoletos();
    }
    
    /**
     * Both email flags are set before the helper is created, and the result lists the print
     * requests that BoletoHelper registered.
     */
    public Collection<ImpressaoSolicitada> enviarPorEmail(Collection<BigDecimal> nuFins) throws Exception {
        buildCfgBoleto();
        cfg.setFinanceirosSelecionados(nuFins);
        cfg.setEnviarEmail(true);
        cfg.setEnviarEmailParceiro(true);
        createBoletoHelper();
        
        return boletoHelper.getImpressoesSolicitadas();
    }

    
}
