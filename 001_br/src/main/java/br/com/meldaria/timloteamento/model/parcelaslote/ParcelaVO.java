/*
 * Holds five installment fields that IReportUtil hands to the corrector. The DynamicVO constructor
 * copies them once by column name: NUFIN, VLRDESDOB, DTVENCINIC, DTVENC and TIMORIGEM. The
 * no-argument constructor leaves all five null for the setters to fill.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ParcelaVO {
    private BigDecimal nuFin;
    private BigDecimal vlrDesdob;
    private Timestamp dtVencInic;
    private Timestamp dtVenc;
    private String timOrigem;

    public ParcelaVO(DynamicVO parcelaVO){
        ParcelaVO parcela = this;
        parcela.setNuFin(parcelaVO.asBigDecimal("NUFIN"));
        parcela.setVlrDesdob(parcelaVO.asBigDecimal("VLRDESDOB"));
        parcela.setDtVencInic(parcelaVO.asTimestamp("DTVENCINIC"));
        parcela.setDtVenc(parcelaVO.asTimestamp("DTVENC"));
        parcela.setTimOrigem(parcelaVO.asString("TIMORIGEM"));
    };

    public ParcelaVO(){}

    public String getTimOrigem() {
        return timOrigem;
    }

    public void setTimOrigem(String timOrigem) {
        this.timOrigem = timOrigem;
    }

    public BigDecimal getNuFin() {
        return nuFin;
    }

    public void setNuFin(BigDecimal nuFin) {
        this.nuFin = nuFin;
    }

    public BigDecimal getVlrDesdob() {
        return vlrDesdob;
    }

    public void setVlrDesdob(BigDecimal vlrDesdob) {
        this.vlrDesdob = vlrDesdob;
    }

    /**
     * Sets dtVencInic, not dtVenc, despite the parameter name.
     */
    public void setDtVencInic(Timestamp dtVenc) {
        this.dtVencInic = dtVenc;
    }

    public Timestamp getDtVencInic() {
        return this.dtVencInic;
    }

    public Timestamp getDtVenc() {
        return dtVenc;
    }

    public void setDtVenc(Timestamp dtVenc) {
        this.dtVenc = dtVenc;
    }
}
