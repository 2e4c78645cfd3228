/*
 * Computes a fee as percTxIntermed percent of negociacao.valor and spreads it over qtdParc
 * numbered installments starting at parcIni.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.timimob.model.utils.formacalc.DistribuidorValorProp;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

class TxIntermediacao
{
  BigDecimal valor;
  int parcIni;
  int qtdParc;
  Map<BigDecimal, BigDecimal> parcelas;

  public TxIntermediacao(Negociacao negociacao)
  {
    valor=BigDecimalUtil.divide(negociacao.valor.multiply(negociacao.percTxIntermed),new BigDecimal(100),64);
    parcIni=negociacao.parcIniTxIntermed;
    qtdParc=negociacao.qtdParcTxIntermed;
    this.parcelas=new HashMap<BigDecimal,BigDecimal>();
    DistribuidorValorProp dist=new DistribuidorValorProp(this.valor,this.qtdParc,2);
    {
      // Keys run from parcIni to parcIni+qtdParc-1, each paired with a 1-based index into dist.
      // For example, parcIni 3 and qtdParc 2 map 3 to index 1 and 4 to index 2.
      for (int parcela=this.parcIni;parcela<=this.parcIni+this.qtdParc-1;parcela++)
      {
        this.parcelas.put(new BigDecimal(parcela),dist.getValorIndividual(parcela-this.parcIni+1));
      }
    }
    
  }
  

}
