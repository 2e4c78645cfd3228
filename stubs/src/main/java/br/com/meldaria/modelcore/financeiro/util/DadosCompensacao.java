// Stand-in for the ERP host's compensation data (not the real product): the receivable and payable titles that
// CompensacaoFinanceiraHelper.acertar settles against each other, the amount, date, user and settlement operations.
package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DadosCompensacao {
	private String chave;
	private String tipo;
	private BigDecimal userID;
	private Timestamp dtBaixa;
	private BigDecimal vlrAcerto;
	private boolean usarDtVencBaixa;
	private BigDecimal topRec;
	private BigDecimal topDesp;
	private List<BigDecimal> titulosRec = new ArrayList<BigDecimal>();
	private List<BigDecimal> titulosDesp = new ArrayList<BigDecimal>();

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public BigDecimal getUserID() {
		return userID;
	}

	public void setUserID(BigDecimal userID) {
		this.userID = userID;
	}

	public Timestamp getDtBaixa() {
		return dtBaixa;
	}

	public void setDtBaixa(Timestamp dtBaixa) {
		this.dtBaixa = dtBaixa;
	}

	public BigDecimal getVlrAcerto() {
		return vlrAcerto;
	}

	public void setVlrAcerto(BigDecimal vlrAcerto) {
		this.vlrAcerto = vlrAcerto;
	}

	public boolean isUsarDtVencBaixa() {
		return usarDtVencBaixa;
	}

	public void setUsarDtVencBaixa(boolean usarDtVencBaixa) {
		this.usarDtVencBaixa = usarDtVencBaixa;
	}

	public BigDecimal getTopRec() {
		return topRec;
	}

	public void setTopRec(BigDecimal topRec) {
		this.topRec = topRec;
	}

	public BigDecimal getTopDesp() {
		return topDesp;
	}

	public void setTopDesp(BigDecimal topDesp) {
		this.topDesp = topDesp;
	}

	public List<BigDecimal> getTitulosRec() {
		return titulosRec;
	}

	public void setTitulosRec(Collection<BigDecimal> titulosRec) {
		this.titulosRec = new ArrayList<BigDecimal>(titulosRec);
	}

	public List<BigDecimal> getTitulosDesp() {
		return titulosDesp;
	}

	public void setTitulosDesp(Collection<BigDecimal> titulosDesp) {
		this.titulosDesp = new ArrayList<BigDecimal>(titulosDesp);
	}
}
