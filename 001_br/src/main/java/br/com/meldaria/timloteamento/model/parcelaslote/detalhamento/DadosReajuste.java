/*
 * Carries the figures of one adjustment to GravadorAntecipadoUnicos: month count, accumulated
 * index, accumulated interest, currency name, monthly rate and the calculation result. The rates
 * are held as fractions that the writer multiplies by 100 for display, so 0.0125 is shown as 1.25
 * per cent.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.detalhamento;

import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.GradienteResult;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.IReajusteResult;
import br.com.meldaria.timloteamento.model.parcelaslote.reajuste.PriceResult;

import java.math.BigDecimal;

public class DadosReajuste {
    private BigDecimal qtdMeses;
    private BigDecimal indiceAcumulado;
    private BigDecimal juroAcumulado;
    private String nomeMoeda;
    private BigDecimal txJuro;
    /**
     * Held under the interface and exposed only through the casting getters below, so the caller
     * must store the subtype that the matching writer method expects.
     */
    private IReajusteResult reajuste;
        
    public BigDecimal getQtdMeses(){
        return qtdMeses;
    }

    public BigDecimal getIndiceAcumulado(){
        return indiceAcumulado;
    }

    public String getNomeMoeda(){
        return nomeMoeda;
    }
    
    public BigDecimal getTxJuro(){
        return txJuro;
    }
    
    public void setQtdMeses(BigDecimal qtdMeses){
        this.qtdMeses = qtdMeses;
    }

    public void  setIndiceAcumulado(BigDecimal indiceAcumulado){
        this.indiceAcumulado = indiceAcumulado;
    }

    public void setNomeMoeda(String nomeMoeda){
        this.nomeMoeda= nomeMoeda;
    }
    
    public void setTxJuro(BigDecimal txJuro){
        this.txJuro = txJuro;
    }

    public void  setReajuste(IReajusteResult reajuste){
        this.reajuste = reajuste;
    }

    /**
     * Throws ClassCastException if a GradienteResult, or any other type that is not a PriceResult,
     * was stored.
     */
    public PriceResult getReajustePrice() {
        return (PriceResult) reajuste;
    }
    
    public GradienteResult getGradiente() {
        return (GradienteResult) this.reajuste;
    }
        
    public void setJuroAcumulado(BigDecimal juroAcumulado) {
        this.juroAcumulado = juroAcumulado;
    }
    public BigDecimal getJuroAcumulado(){
        return juroAcumulado;
    }
    
    
}
