// Stand-in for the ERP host's invoice numbering helper (not the real product): the next invoice number, kept in the
// host's numbering table TGFNUM (entity ControleNumeracao: one row per key, company, series and document model).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class NumeracaoNotaHelper {
	private static final Map<String, String> ARQUIVOS = new HashMap<String, String>();

	static {
		ARQUIVOS.put("P", "PEDVEN");
		ARQUIVOS.put("V", "VENDA");
		ARQUIVOS.put("T", "TOP");
		ARQUIVOS.put("Q", "REQUIS");
		ARQUIVOS.put("D", "DEVVEN");
		ARQUIVOS.put("L", "LOTEPRODUC");
		ARQUIVOS.put("O", "PEDCOM");
		ARQUIVOS.put("C", "COMPRA");
		ARQUIVOS.put("E", "DEVCOM");
		ARQUIVOS.put("S", "SEMNUM");
		ARQUIVOS.put("I", "IMP-");
		ARQUIVOS.put("A", "DAV");
	}

	/** What numbers an invoice: its number so far, company, document model, the TOP's numbering rules and the series. */
	public static class ParamNota {
		private final BigDecimal numNota;
		private final BigDecimal codEmp;
		private final BigDecimal codModDoc;
		private final String base;
		private final String tipoNumeracao;
		private final BigDecimal codTop;
		private final String serie;

		public ParamNota(BigDecimal numNota, BigDecimal codEmp, BigDecimal codModNF, BigDecimal codModDoc, BigDecimal codParc,
				Timestamp dtNeg, String base, String tipoNumeracao, BigDecimal codTop, String validaData, String serie) {
			this.numNota = numNota;
			this.codEmp = codEmp;
			this.codModDoc = codModDoc;
			this.base = base;
			this.tipoNumeracao = tipoNumeracao;
			this.codTop = codTop;
			this.serie = serie;
		}

		/** The TOP's numbering base (BASENUMERACAO): T per TOP, or the key letter of a shared sequence. */
		public String getBase() {
			return base;
		}

		public BigDecimal getCodTop() {
			return codTop;
		}

		public BigDecimal getCodModDoc() {
			return codModDoc;
		}
	}

	/**
	 * The invoice's number. Automatic numbering (TIPONUMERACAO 'A') takes the next number of the sequence in TGFNUM
	 * (key per the base, the company, the series, document model 0 or the TOP's) when the invoice has none yet;
	 * manual numbering ('M') requires the number given; any other keeps the number as it is.
	 */
	public static BigDecimal getNumeroNota(ParamNota p) throws Exception {
		BigDecimal numNota = p.numNota == null ? BigDecimal.ZERO : p.numNota;
		if ("M".equals(p.tipoNumeracao) && numNota.signum() <= 0)
			throw new MGEModelException("Número da nota não informado: a TOP " + p.codTop + " tem numeração manual.");
		if (!"A".equals(p.tipoNumeracao) || numNota.signum() > 0)
			return numNota;
		String arquivo = "T".equals(p.base) ? "TOP-" + p.codTop : ARQUIVOS.get(p.base);
		if (arquivo == null)
			throw new MGEModelException("Base de numeração: '" + p.base + "' não prevista. Corrija este parâmetro no Cadastro de Tipo de Operação.");
		String serie = p.serie == null || p.serie.isEmpty() ? " " : p.serie;
		BigDecimal codModDoc = p.codModDoc == null ? BigDecimal.ZERO : p.codModDoc;
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			Connection conn = JapeSession.getCurrentSession().getConnection();
			BigDecimal ultCod = null, modDoc = null;
			try (PreparedStatement pstm = conn.prepareStatement("SELECT ULTCOD, CODMODDOC FROM TGFNUM WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ?"
					+ " AND (CODMODDOC = 0 OR CODMODDOC = ?) ORDER BY CODMODDOC DESC FOR UPDATE")) {
				pstm.setString(1, arquivo);
				pstm.setBigDecimal(2, p.codEmp);
				pstm.setString(3, serie);
				pstm.setBigDecimal(4, codModDoc);
				try (ResultSet rs = pstm.executeQuery()) {
					if (rs.next()) {
						ultCod = rs.getBigDecimal(1) == null ? BigDecimal.ZERO : rs.getBigDecimal(1);
						modDoc = rs.getBigDecimal(2);
					}
				}
			}
			if (ultCod == null)
				throw new MGEModelException("Numeração não configurada.\nTop: " + p.codTop + "\nEmpresa: " + p.codEmp + "\nSérie: " + serie
						+ "\nCodModDoc = 0 ou " + codModDoc + "\nVerifique no Cadastro de Tipo de Operação->Outras Opções->Controle de Numeração.");
			BigDecimal next = ultCod.add(BigDecimal.ONE);
			try (PreparedStatement pstm = conn.prepareStatement("UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ? AND CODMODDOC = ?")) {
				pstm.setBigDecimal(1, next);
				pstm.setString(2, arquivo);
				pstm.setBigDecimal(3, p.codEmp);
				pstm.setString(4, serie);
				pstm.setBigDecimal(5, modDoc);
				pstm.executeUpdate();
			}
			return next;
		} finally {
			JapeSession.close(hnd);
		}
	}
}
