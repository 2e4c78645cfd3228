/*
 * Mutable holder for one set of values: a contract number and parcel identifier, several Timestamp
 * dates, BigDecimal quantities and amounts, text flags and one boolean. Each value has a getter
 * and a setter that do no validation or conversion. Fields have package visibility, so code in the
 * same package can read or write them without the accessors. Until set, object fields are null and
 * altDtVencInic is false.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class DadosAlteracao {

    /**
     * Package-private, like every field below, so the setters are not the only way in for code in
     * this package.
     */
    BigDecimal nroContrato;
    BigDecimal timParcela;
    Timestamp dataIni;
    Timestamp dataFim;
    Timestamp newDtVenc;
    /**
     * As a primitive boolean, this field cannot be null and starts as false. Its accessor is
     * isAltDtVencInic rather than a get method.
     */
    boolean altDtVencInic;
    String bloqLibBoleto;
    BigDecimal qtdBoleto;
    String bloqDJur;
    BigDecimal qtdDJur;
    Timestamp dtDJur;
    Timestamp dtIniRenov;
    Timestamp dtFimRenov;
    BigDecimal valorTarfifa;
    String timOrigem;

    /**
     * This is the only constructor, so instances are filled field by field through the setters.
     */
    public DadosAlteracao(){};

    public BigDecimal getNroContrato() {
        return nroContrato;
    }

    public void setNroContrato(BigDecimal nroContrato) {
        this.nroContrato = nroContrato;
    }

    public void setTimOrigem(String timOrigem) {
        this.timOrigem = timOrigem;
    }

    public String getTimOrigem() {
        return timOrigem;
    }

    public BigDecimal getTimParcela() {
        return timParcela;
    }

    public void setTimParcela(BigDecimal timParcela) {
        this.timParcela = timParcela;
    }

    public Timestamp getDataIni() {
        return dataIni;
    }

    public void setDataIni(Timestamp dataIni) {
        this.dataIni = dataIni;
    }

    public Timestamp getDataFim() {
        return dataFim;
    }

    public void setDataFim(Timestamp dataFim) {
        this.dataFim = dataFim;
    }

    public Timestamp getNewDtVenc() {
        return newDtVenc;
    }

    public void setNewDtVenc(Timestamp newDtVenc) {
        this.newDtVenc = newDtVenc;
    }
    public boolean isAltDtVencInic() {
        return altDtVencInic;
    }

    public void setAltDtVencInic(boolean altDtVencInic) {
        this.altDtVencInic = altDtVencInic;
    }

    public String getBloqLibBoleto() {
        return bloqLibBoleto;
    }

    public void setBloqLibBoleto(String bloqLibBoleto) {
        this.bloqLibBoleto = bloqLibBoleto;
    }

    public BigDecimal getQtdBoleto() {
        return qtdBoleto;
    }

    public void setQtdBoleto(BigDecimal qtdBoleto) {
        this.qtdBoleto = qtdBoleto;
    }

    public String getBloqDJur() {
        return bloqDJur;
    }

    public void setBloqDJur(String bloqDJur) {
        this.bloqDJur = bloqDJur;
    }

    public BigDecimal getQtdDJur() {
        return qtdDJur;
    }

    public void setQtdDJur(BigDecimal qtdDJur) {
        this.qtdDJur = qtdDJur;
    }

    public Timestamp getDtDJur() {
        return dtDJur;
    }

    public void setDtDJur(Timestamp dtDJur) {
        this.dtDJur = dtDJur;
    }

    public Timestamp getDtIniRenov() {
        return dtIniRenov;
    }

    public void setDtIniRenov(Timestamp dtIniRenov) {
        this.dtIniRenov = dtIniRenov;
    }

    public Timestamp getDtFimRenov() {
        return dtFimRenov;
    }

    public void setDtFimRenov(Timestamp dtFimRenov) {
        this.dtFimRenov = dtFimRenov;
    }

    public BigDecimal getValorTarfifa() {
        return valorTarfifa;
    }

    public void setValorTarfifa(BigDecimal valorTarfifa) {
        this.valorTarfifa = valorTarfifa;
    }
}
