/*
 * Gathers the readjustment and interest settings of a lot sale contract, together with the
 * late-payment interest and fine of the lot's parent development, into plain fields. It is built
 * either from a contract code, by loading TimContratoVendaLote, or from an already loaded record,
 * which it follows through TimLote to TimLoteamento. Getters and setters do no validation.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ContratoVO {
    private BigDecimal ltvCodigo;
    private Timestamp ltvProxReajuste;
    private Timestamp ltvDtUltReajuste;
    private BigDecimal ltvIndiceCorrecao;
    private BigDecimal ltvMaisJuros;
    private String ltvTabelaPrice;
    private BigDecimal lotAtrasoJuros;
    private BigDecimal lotAtrasoMulta;

    /**
     * Loads the contract by primary key through a new EntityFacadeW and passes the record to the
     * record-based constructor.
     */
    public ContratoVO(BigDecimal ltvcodigo) throws Exception {
        this(EntityFacadeW.newDWF().findByPK("TimContratoVendaLote", ltvcodigo));
    }

    /**
     * LTVMAISJUROS and both late-payment values default to zero when empty, while the other
     * contract fields may stay null. The record must reach its lot and development, because both
     * nested lookups are dereferenced without a check.
     */
    public ContratoVO(DynamicVO contratoVO) throws Exception {
        ContratoVO dadosContrato = this;
        dadosContrato.setLtvCodigo(contratoVO.asBigDecimal("LTVCODIGO"));
        dadosContrato.setLtvProxReajuste(contratoVO.asTimestamp("LTVPROXREAJUSTE"));
        dadosContrato.setLtvDtUltReajuste(contratoVO.asTimestamp("LTVDTULTREAJUSTE"));
        dadosContrato.setLtvIndiceCorrecao(contratoVO.asBigDecimal("LTVINDICECORRECAO"));
        dadosContrato.setLtvMaisJuros(contratoVO.asBigDecimalOrZero("LTVMAISJUROS"));
        dadosContrato.setLtvTabelaPrice(contratoVO.asString("LTVTABELAPRICE"));

        DynamicVO loteVO = contratoVO.asDymamicVO("TimLote");
        DynamicVO loteamentoVO = loteVO.asDymamicVO("TimLoteamento");
        dadosContrato.setLotAtrasoJuros(loteamentoVO.asBigDecimalOrZero("LOTATRASOJUROS"));
        dadosContrato.setLotAtrasoMulta(loteamentoVO.asBigDecimalOrZero("LOTATRASOMULTA"));
    }

    /**
     * Leaves every field null, for callers that fill the values through the setters.
     */
    public ContratoVO() {
    }

    public BigDecimal getLtvCodigo() {
        return ltvCodigo;
    }

    public void setLtvCodigo(BigDecimal ltvCodigo) {
        this.ltvCodigo = ltvCodigo;
    }

    public Timestamp getLtvProxReajuste() {
        return ltvProxReajuste;
    }

    public void setLtvProxReajuste(Timestamp ltvProxReajuste) {
        this.ltvProxReajuste = ltvProxReajuste;
    }

    public Timestamp getLtvDtUltReajuste() {
        return ltvDtUltReajuste;
    }

    public void setLtvDtUltReajuste(Timestamp ltvDtUltReajuste) {
        this.ltvDtUltReajuste = ltvDtUltReajuste;
    }

    public BigDecimal getLtvIndiceCorrecao() {
        return ltvIndiceCorrecao;
    }

    public void setLtvIndiceCorrecao(BigDecimal ltvIndiceCorrecao) {
        this.ltvIndiceCorrecao = ltvIndiceCorrecao;
    }

    public BigDecimal getLtvMaisJuros() {
        return ltvMaisJuros;
    }

    public void setLtvMaisJuros(BigDecimal ltvMaisJuros) {
        this.ltvMaisJuros = ltvMaisJuros;
    }

    public String getLtvTabelaPrice() {
        return ltvTabelaPrice;
    }

    public void setLtvTabelaPrice(String ltvTabelaPrice) {
        this.ltvTabelaPrice = ltvTabelaPrice;
    }

    public BigDecimal getLotAtrasoJuros() {
        return lotAtrasoJuros;
    }

    public void setLotAtrasoJuros(BigDecimal lotAtrasoJuros) {
        this.lotAtrasoJuros = lotAtrasoJuros;
    }

    public BigDecimal getLotAtrasoMulta() {
        return lotAtrasoMulta;
    }

    public void setLotAtrasoMulta(BigDecimal lotAtrasoMulta) {
        this.lotAtrasoMulta = lotAtrasoMulta;
    }
}
