/*
 * Writes TimDetalhamentoLoteamento detail records for one financial entry nuFin over one Periodo.
 * Each gravar method builds a default VO, copies template fields through
 * DefinidorAntecipadoUnicos, adds the period dates, nuFin as LDTPARCELA, the amount rounded to 2
 * decimals and a text, then creates the entity. gravarPrice and gravarGradiente take their figures
 * from a DadosReajuste whose result must be the matching subtype, and both end with an interest
 * record through gravarJuro. Zero amounts produce no record.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.detalhamento;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.data.Periodo;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timloteamento.model.bo.DetalhaLoteamBO;
import br.com.meldaria.timloteamento.model.parcelaslote.ParcelaFinancInfo;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.GradienteResult;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.PriceResult;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class GravadorAntecipadoUnicos {
    
    private EntityFacadeW dwf = EntityFacadeW.newDWF();
    private Periodo periodo;
    private BigDecimal nuFin;
    
    /**
     * Removes every entity that ParcelaFinancInfo.buscarAntecipadosDetalhColl returns for nuFin;
     * the gravar methods only add records, so this is the one removal path here.
     */
    public static void clearAntecipado(BigDecimal nuFin) throws Exception {
        ParcelaFinancInfo parcInfo = new ParcelaFinancInfo(nuFin);
        for (PersistentLocalEntity entity: parcInfo.buscarAntecipadosDetalhColl()) {
            entity.remove();
        }
    }
    
    public GravadorAntecipadoUnicos(BigDecimal nuFin, Periodo periodo) throws Exception {
        this.nuFin = nuFin;
        this.periodo = periodo;
    }
    
    private void gravarJuro(BigDecimal juro, String complemento) throws Exception {
        // Compares the 2-decimal rounding, not the raw value, so a remainder that rounds to 0.00
        // is not written either.
        if (BigDecimal.ZERO.compareTo(BigDecimalUtil.getRounded(juro, 2)) == 0) {
            return;
        }
        
        DynamicVO detalhaJuroVO = dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
        
        DefinidorAntecipadoUnicos modelo = new DefinidorAntecipadoUnicos();
        modelo.juro(detalhaJuroVO);
        detalhaJuroVO.setProperty("LDTDTINIC", periodo.getDataInicial());
        detalhaJuroVO.setProperty("LDTDTFIM", periodo.getDataFinal());
        detalhaJuroVO.setProperty("LDTPARCELA", nuFin);
        detalhaJuroVO.setProperty("LDTVALOR", BigDecimalUtil.getRounded(juro, 2));
        detalhaJuroVO.setProperty("LDTCOMPLEMENTO", complemento);
        // Called after every field is filled and just before createEntity, so it sees the complete
        // VO.
        DetalhaLoteamBO.definirRecebeRepassa(detalhaJuroVO);
        dwf.createEntity("TimDetalhamentoLoteamento", detalhaJuroVO);
    }
    
    public void gravarPrice(DadosReajuste dados) throws Exception {
        PriceResult result = dados.getReajustePrice();
        BigDecimal qtdMeses = dados.getQtdMeses();
        // The index is a fraction scaled to percent: 0.0125 times 100 gives 1.25, formatted with 2
        // decimals. A null index or month count throws NullPointerException here or in the
        // comparison below.
        String indiceAcm = BigDecimalUtil.formatCurrency(dados.getIndiceAcumulado().multiply(BigDecimal.valueOf(100L)), 2);
        String compl = null;
        // True only when qtdMeses is above 1: 3 months gives the accumulated wording, while 1, 0
        // or a negative count gives the short form ending in a period.
        if (BigDecimal.ONE.compareTo(qtdMeses) < 0) {
            compl = "Índice "+ dados.getNomeMoeda() +" acumulado de " + qtdMeses + " meses (" + indiceAcm + "%)";
        } else {
            compl = "Índice " + dados.getNomeMoeda() + " " + indiceAcm + "%.";
        }
        
        if (BigDecimal.ZERO.compareTo(BigDecimalUtil.getRounded(result.getAmortizacao(), 2)) != 0) {
            DynamicVO detalhaAmortVO = dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
            DefinidorAntecipadoUnicos modelo = new DefinidorAntecipadoUnicos();
            modelo.amort(detalhaAmortVO);
            detalhaAmortVO.setProperty("LDTDTINIC", periodo.getDataInicial());
            detalhaAmortVO.setProperty("LDTDTFIM", periodo.getDataFinal());
            detalhaAmortVO.setProperty("LDTPARCELA", nuFin);
            detalhaAmortVO.setProperty("LDTVALOR", BigDecimalUtil.getRounded(result.getAmortizacao(), 2));
            detalhaAmortVO.setProperty("LDTCOMPLEMENTO", "Amortização utilizando " + compl);
            DetalhaLoteamBO.definirRecebeRepassa(detalhaAmortVO);
            dwf.createEntity("TimDetalhamentoLoteamento", detalhaAmortVO);
        }
        
        // Runs even when no amortization record was written; it shares compl, so both texts name
        // the same index.
        gravarJuro(result.getJuro(), "Juros utilizando " + compl);
    }
    
    public void gravarGradiente(DadosReajuste dados) throws Exception {
        GradienteResult result = dados.getGradiente();
        
        if (BigDecimal.ZERO.compareTo(BigDecimalUtil.getRounded(result.getCorrecao(), 2)) != 0) {
            DynamicVO detalhaCorrMonetVO = dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
            DefinidorAntecipadoUnicos modelo = new DefinidorAntecipadoUnicos();
            modelo.corrMonet(detalhaCorrMonetVO);
            detalhaCorrMonetVO.setProperty("LDTDTINIC", periodo.getDataInicial());
            detalhaCorrMonetVO.setProperty("LDTDTFIM", periodo.getDataFinal());
            detalhaCorrMonetVO.setProperty("LDTPARCELA", nuFin);
            detalhaCorrMonetVO.setProperty("LDTVALOR", BigDecimalUtil.getRounded(result.getCorrecao(), 2));
            // Unlike gravarPrice, this text always uses the month-count wording, even for a single
            // month.
            detalhaCorrMonetVO.setProperty("LDTCOMPLEMENTO", "Índice "+ dados.getNomeMoeda() +" de " + dados.getQtdMeses() + " meses ("+ BigDecimalUtil.formatCurrency(dados.getIndiceAcumulado().multiply(BigDecimal.valueOf(100L)), 2) +"%).");
            DetalhaLoteamBO.definirRecebeRepassa(detalhaCorrMonetVO);
            dwf.createEntity("TimDetalhamentoLoteamento", detalhaCorrMonetVO);
        }
        
        // The text is built before gravarJuro checks the amount, so juroAcumulado and txJuro must
        // be set even when the interest rounds to zero; e.g. 0.03 and 0.01 are shown as 3.00 and
        // 1.00 per cent.
        gravarJuro(result.getJuro(), "Juros de "+ BigDecimalUtil.formatCurrency(dados.getJuroAcumulado().multiply(BigDecimal.valueOf(100L)), 2) +"% (" + BigDecimalUtil.formatCurrency(dados.getTxJuro().multiply(BigDecimal.valueOf(100L)), 2) + "% ao mês).");
    }
    
    public void gravarRetiradaPrice(BigDecimal retirada) throws Exception {
    	
    	// Skips zero and negative amounts; the test uses the unrounded value, unlike the other
    	// methods.
    	if(BigDecimal.ZERO.compareTo(retirada) >= 0)
    		return;
    	
        DynamicVO detalhaVO = dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
        DefinidorAntecipadoUnicos modelo = new DefinidorAntecipadoUnicos();
        modelo.retiradaPrice(detalhaVO);
        detalhaVO.setProperty("LDTDTINIC", periodo.getDataInicial());
        detalhaVO.setProperty("LDTDTFIM", periodo.getDataFinal());
        detalhaVO.setProperty("LDTVALOR", BigDecimalUtil.getRounded(retirada, 2));
        detalhaVO.setProperty("LDTCOMPLEMENTO", "Desconto de retirada price");
        detalhaVO.setProperty("LDTPARCELA", nuFin);
        // No DetalhaLoteamBO.definirRecebeRepassa call precedes this, so LDTRECEBEDE and
        // LDTREPASSAPARA keep what retiradaPrice copied from the template.
        dwf.createEntity("TimDetalhamentoLoteamento", detalhaVO);
        
    }
    
}
