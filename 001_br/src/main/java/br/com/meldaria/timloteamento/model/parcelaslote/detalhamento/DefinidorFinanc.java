/*
 * Nine methods each copy a TimTipoDetalhamento template into a detail VO through a new
 * ClonadorModelo, naming the parameter inline. The class holds no state, so one instance can serve
 * any number of VOs.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.detalhamento;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

public class DefinidorFinanc {
    public DefinidorFinanc() {

    }

    public void amort(DynamicVO detalhaVO) throws Exception{
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        // Throws the registered TIM_E01161 error when the parameter's value names no template;
        // detalhaVO is then left unchanged, because copying happens only after a successful
        // lookup.
        copia.clonar("br.com.meldaria.timloteamento.parametro.timhcbamortlote");
    }
    public void juro(DynamicVO detalhaVO) throws Exception{
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar("br.com.meldaria.timloteamento.parametro.timhcbjurolote");
    }
    public void corrMonet(DynamicVO detalhaVO) throws Exception{
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar("br.com.meldaria.timloteamento.parametro.timhcbcormon");
        // Runs after clonar, which does not touch LDTCOMPLEMENTO, and stamps the text with the
        // current date in the pattern dd/MM/yyyy; a failed template lookup throws before this text
        // is set.
        detalhaVO.setProperty("LDTCOMPLEMENTO", "Correção monetária referente reajuste de " +  TimeUtils.getNow("dd/MM/yyyy"));
    }

    public void gradiente(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar("br.com.meldaria.timloteamento.parametro.timhcbfingrad");
    }

    public void diferenciada(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar("br.com.meldaria.timloteamento.parametro.timhcbdif");
    }
    
    public void arras(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar("br.com.meldaria.timloteamento.parametro.timhcbarras");
    }
    
    public void entrada(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar("br.com.meldaria.timloteamento.parametro.timhcbentrad");
    }
    public void comissao(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar("br.com.meldaria.timloteamento.parametro.timhcbcomm");
    }
    public void financBanco(DynamicVO detalhaVO) throws Exception {
        ClonadorModelo copia = new ClonadorModelo(detalhaVO);
        copia.clonar("br.com.meldaria.timloteamento.parametro.timhcbfinancba");
    }

}
