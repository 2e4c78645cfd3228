/*
 * Holds the filters for one loteamento EDI run: a due-date range, the juridico and atraso strings,
 * a parcel type and the loteamento codes to process. GeraEDILoteamHelper reads the dates and
 * parcel type for its query and layout parameters, and makes one EDI pass per code in lotes.
 */
package br.com.meldaria.timloteamento.model.boletos;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class DadosGeracao {
	private Timestamp dtInicio;
	private Timestamp dtFinal;
	private String juridico;
	private String atraso;
	private String tipoParcela;
	/**
	 * Iterated by GeraEDILoteamHelper.gerarArquivo with a for-each, so it must be set, even to an
	 * empty collection, before generation; a null value throws NullPointerException there.
	 */
	private Collection<BigDecimal> lotes;
	
	public Timestamp getDtInicio() {
		return dtInicio;
	}
	public void setDtInicio(Timestamp dtInicio) {
		this.dtInicio = dtInicio;
	}
	public Timestamp getDtFinal() {
		return dtFinal;
	}
	public void setDtFinal(Timestamp dtFinal) {
		this.dtFinal = dtFinal;
	}
	public String getJuridico() {
		return juridico;
	}
	public void setJuridico(String juridico) {
		this.juridico = juridico;
	}
	public String getAtraso() {
		return atraso;
	}
	public void setAtraso(String atraso) {
		this.atraso = atraso;
	}
	public String getTipoParcela() {
		return tipoParcela;
	}
	public void setTipoParcela(String tipoParcela) {
		this.tipoParcela = tipoParcela;
	}
	public void setLotes(Collection<BigDecimal> lotes) {
		this.lotes = lotes;
	}
	public Collection<BigDecimal> getLotes() {
		return lotes;
	}
	
}
