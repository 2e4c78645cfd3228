/*
 * Creates one TimLote record per label in a list, all sharing the lot attributes set beforehand
 * through the setters. It can then compare the development's recorded lot count and total area
 * with what is stored. A caller sets the fields and opcoes, calls gerarLotes, and may then call
 * validaCaracLoteamento for a message; both use the same loteamento value. Each lot's left and
 * right neighbours are the previous and next labels in opcoes, and its front is the street name of
 * the Endereco record codEnd.
 */
package br.com.meldaria.timloteamento.model.lotes;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetByIndex;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeracaoLotesHelper {

    /**
     * Created along with the helper and used for every lookup and insert in gerarLotes.
     */
    private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();

    private BigDecimal area;

    private String medVariante;

    private String medFundo;

    private String loteDir;

    private String medFrente;

    private String quadra;

    private BigDecimal codEnd;

    private String situacao;

    private String medChanfro;

    private String medDireita;

    private String medEsquerda;

    private BigDecimal tipoZona;

    private String cep;

    private BigDecimal vlrMetro;

    private BigDecimal cartorio;

    private BigDecimal loteamento;

    /**
     * Lot labels in their order along the block; this order decides the neighbour fields.
     */
    private List<String> opcoes;

    public void setCep(String cep) {
        this.cep = cep;
    }

    public void setVlrMetro(BigDecimal vlrMetro) {
        this.vlrMetro = vlrMetro;
    }

    public void setCartorio(BigDecimal cartorio) {
        this.cartorio = cartorio;
    }


    public void setArea(BigDecimal area) {
        this.area = area;
    }

    public void setMedVariante(String medVariante) {
        this.medVariante = medVariante;
    }

    public void setMedFundo(String medFundo) {
        this.medFundo = medFundo;
    }

    public void setLoteDir(String loteDir) {
        this.loteDir = loteDir;
    }

    public void setMedFrente(String medFrente) {
        this.medFrente = medFrente;
    }

    public void setQuadra(String quadra) {
        this.quadra = quadra;
    }

    public void setCodEnd(BigDecimal codEnd) {
        this.codEnd = codEnd;
    }

    public void setSituacao(String situacao) {
        this.situacao = situacao;
    }

    public void setMedChanfro(String medChanfro) {
        this.medChanfro = medChanfro;
    }

    public void setMedDireita(String medDireita) {
        this.medDireita = medDireita;
    }

    public void setMedEsquerda(String medEsquerda) {
        this.medEsquerda = medEsquerda;
    }

    public void setTipoZona(BigDecimal tipoZona) {
        this.tipoZona = tipoZona;
    }

    public void setLoteamento(BigDecimal loteamento) {
        this.loteamento = loteamento;
    }

    public void setOpcoes(List<String> opcoes) {
        this.opcoes = opcoes;
    }

    /**
     * opcoes must be set before the call, and one record is inserted per label. With A, B, C: A
     * gets right B, B gets left A and right C, and C gets left B; the first label gets no left
     * value and the last no right value.
     */
    public void gerarLotes() throws Exception {

        DynamicVO loteVO = null;
        for (int i = 0; i < opcoes.size(); i++) {
            String label = opcoes.get(i);

            // A fresh default value object each time, so neighbour fields from the previous lot
            // are not carried over.
            loteVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimLote");
            loteVO.setProperty("LTELOTE", label);
            loteVO.setProperty("LTEQUADRA", quadra);
            loteVO.setProperty("LTELOTEAMENTO", loteamento);
            loteVO.setProperty("LTESITUACAO", situacao);
            loteVO.setProperty("LTEAREA", area);
            loteVO.setProperty("LTEPRECODOMETRO", vlrMetro);
            loteVO.setProperty("LTEMEDFRENTE", medFrente);
            loteVO.setProperty("LTEMEDFUNDO", medFundo);
            loteVO.setProperty("LTEMEDDIREITA", medDireita);
            loteVO.setProperty("LTEMEDESQUERDA", medEsquerda);
            loteVO.setProperty("LTEMEDCHANFRO", medChanfro);
            loteVO.setProperty("LTEMEDVARIANTE", medVariante);
            loteVO.setProperty("LTECODEND", codEnd);
            loteVO.setProperty("LTECEP", cep);
            loteVO.setProperty("LTETIPOZONA", tipoZona);
            loteVO.setProperty("LTECARTORIO", cartorio);

            //Lógica para identificar os lotes vizinhos com base em suas posicoes na lista de opcoes
            if (i > 0) {
                String labelEsq = opcoes.get(i - 1);
                loteVO.setProperty("LTECNFESQUERDA", labelEsq);
            }

            if (i < (opcoes.size() - 1)) {
                String labelDir = opcoes.get(i + 1);
                loteVO.setProperty("LTECNFDIREITA", labelDir);
            }

            // The same codEnd is looked up for every lot; its NOMEEND fills the front neighbour
            // field.
            DynamicVO endVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Endereco", codEnd);
            loteVO.setProperty("LTECNFFRENTE", endVO.asString("NOMEEND"));

            dwf.createEntity("TimLote", (EntityVO) loteVO);
        }
    }

    /**
     * Counts all lots of the loteamento, including any just generated, and sums their area, joined
     * to its TIMLOT row. A warning is appended for each total that is larger than the one recorded
     * there. For example, 12 lots against a recorded 10 adds the count warning. The message always
     * starts with Lotes gerados!
     */
    public String validaCaracLoteamento() throws Exception {
        StringBuilder sql = new StringBuilder();

        sql.append(" SELECT ");
        sql.append("     COUNT(1) QTDLOTES, ");
        sql.append("     nullValue(SUM(LTEAREA),0) LTEAREA, ");
        sql.append("     LOTTOTALDAAREA, ");
        sql.append("     LOTQUANTIDADEDELOTES ");
        sql.append(" FROM TIMLTE , TIMLOT ");
        sql.append(" WHERE LTELOTEAMENTO = :LTELOTEAMENTO ");
        sql.append(" AND LTELOTEAMENTO = LOTCODIGO ");
        sql.append(" GROUP BY LOTTOTALDAAREA, LOTQUANTIDADEDELOTES ");

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("LTELOTEAMENTO", loteamento);

        ResultSetByIndex rset = NativeQuery.execute(sql.toString(), params);

        // Columns are read by position from the first row, in SELECT order: count, summed area,
        // recorded area, recorded count.
        BigDecimal qtdTotLotes = (BigDecimal) rset.getFirstValue(0);
        BigDecimal lteTotArea =  (BigDecimal) rset.getFirstValue(1);
        BigDecimal lotTotArea =  (BigDecimal) rset.getFirstValue(2);
        BigDecimal lotqtdLotes =  (BigDecimal) rset.getFirstValue(3);

        String msg = "Lotes gerados!";

        // BigDecimal.compareTo returns -1, 0 or 1, so 1 means greater; a recorded total that is
        // null skips its check.
        if(lotqtdLotes != null && qtdTotLotes.compareTo(lotqtdLotes) == 1){
            msg += "\rA qtd. de Lotes geradas mais a qtd. de lotes já cadastradas equivalem a ("+qtdTotLotes+") portanto está maior que a qtd. cadastrada no loteamento ("+lotqtdLotes+"). \nVerifique !";
        }

        if(lotTotArea != null && lteTotArea.compareTo(lotTotArea) == 1){
            msg += "\rO total de área gerada mais a quantidade cadastrada equivalem a ("+lteTotArea+"m²) portanto está maior que a quantidade total cadastrada no loteamento ("+lotTotArea+"m²). \nVerifique !";
        }
        return msg;
    }

}
