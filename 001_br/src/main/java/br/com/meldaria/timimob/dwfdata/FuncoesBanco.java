/*
 * Holds static methods that the H2 database calls as SQL functions and as one procedure. They
 * cover date truncation, a trim that keeps nulls, a compound index factor, address and description
 * text for a property, its extra details as key/value rows, and moving a contract to a new
 * adjustment. Methods that query take the caller's Connection and run plain JDBC on it, closing
 * statements with try-with-resources. The two methods that return a ResultSet first check for H2's
 * column-list connection; on it they skip their data work and only describe their columns.
 */
package br.com.meldaria.timimob.dwfdata;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;

import org.h2.tools.SimpleResultSet;

/**
 * Funções de banco de dados do TimImob (TimTruncDay, TimTruncMonth, TimTruncYear, TimTrim, TIM_ACUMULAINDICEPROP, TIM_ENDERECO_IMOVEL_MAPS,
 * Tim_Dnorm_Endereco, TIM_GERADESCRICAO, TIM_FIELDSMENURETROAPR),
 * declaradas no schema do módulo (dwfdata/schema.sql).
 */
public class FuncoesBanco {

	/**
	 * Drops the time of day and keeps the date. A null argument gives null, the usual result of an
	 * SQL function called with null.
	 */
	public static Timestamp truncDay(Timestamp data) {
		return data == null ? null : Timestamp.valueOf(data.toLocalDateTime().toLocalDate().atStartOfDay());
	}

	public static Timestamp truncMonth(Timestamp data) {
		// Moves to day 1 of the same month at midnight, so a moment on the 17th at 15:40 becomes
		// the 1st at 00:00.
		return data == null ? null : Timestamp.valueOf(data.toLocalDateTime().toLocalDate().withDayOfMonth(1).atStartOfDay());
	}

	public static Timestamp truncYear(Timestamp data) {
		if (data == null)
			return null;
		// Only the year of the date is used: any day of the year becomes 1 January of that year at
		// 00:00.
		LocalDate dia = data.toLocalDateTime().toLocalDate();
		return Timestamp.valueOf(LocalDate.of(dia.getYear(), 1, 1).atStartOfDay());
	}

	public static String trim(String texto) {
		// String.trim removes leading and trailing characters up to and including the space; null
		// passes through unchanged.
		return texto == null ? null : texto.trim();
	}

	/**
	 * Fator acumulado (composto) das cotações do índice entre as datas: produto de (1 + cotação/100) das cotações
	 * com data maior que o início e até o fim.
	 */
	public static BigDecimal acumulaIndiceProp(Connection conn, BigDecimal codMoeda, Timestamp dtIni, Timestamp dtFim) throws SQLException {
		// Any null argument makes the whole result null instead of a factor of 1.
		if (codMoeda == null || dtIni == null || dtFim == null)
			return null;
		// Starting at 1 makes a period with no quotations yield exactly 1, meaning no change.
		BigDecimal fator = BigDecimal.ONE;
		// The start date is excluded and the end date included, so two consecutive periods never
		// count the same quotation twice.
		try (PreparedStatement pstm = conn.prepareStatement("SELECT COTACAO FROM TSICOT WHERE CODMOEDA = ? AND DTMOV > ? AND DTMOV <= ? ORDER BY DTMOV")) {
			pstm.setBigDecimal(1, codMoeda);
			pstm.setTimestamp(2, dtIni);
			pstm.setTimestamp(3, dtFim);
			try (ResultSet rs = pstm.executeQuery()) {
				// Each quotation is a percentage: movePointLeft(2) turns 1.25 into 0.0125, so
				// quotations 1.25 and 2 give 1 × 1.0125 × 1.02 = 1.03275; DECIMAL128 keeps 34
				// significant digits at each step.
				while (rs.next())
					fator = fator.multiply(BigDecimal.ONE.add(rs.getBigDecimal(1).movePointLeft(2)), MathContext.DECIMAL128);
			}
		}
		return fator;
	}

	/**
	 * TIM_ENDERECO_IMOVEL_MAPS: o endereço do imóvel na forma que o geocodificador recebe,
	 * "Rua das Flores, 100 - Centro, Cidade - UF, CEP".
	 */
	public static String enderecoImovelMaps(Connection conn, BigDecimal imovel) throws SQLException {
		// Left joins keep the property row when the street, type, neighbourhood, city or state is
		// missing. The type text comes from TSITEND, matched ignoring case and surrounding spaces,
		// and falls back to the raw street type; the street name falls back to the property's own
		// address field.
		try (PreparedStatement pstm = conn.prepareStatement("SELECT NVL(T.DESCRICAO, E.TIPO), NVL(E.NOMEEND, I.IMVENDERECO), I.IMVNUMERO,"
				+ " B.NOMEBAI, C.NOMECID, U.UF, I.IMVCEP FROM TIMIMV I LEFT JOIN TSIEND E ON E.CODEND = I.IMVCODEND"
				+ " LEFT JOIN TSITEND T ON UPPER(TRIM(T.TIPO)) = UPPER(TRIM(E.TIPO)) LEFT JOIN TSIBAI B ON B.CODBAI = I.IMVBAIRRO"
				+ " LEFT JOIN TSICID C ON C.CODCID = I.IMVCIDADE LEFT JOIN TSIUFS U ON U.CODUF = C.UF WHERE I.IMVCODIGO = ?")) {
			pstm.setBigDecimal(1, imovel);
			try (ResultSet rs = pstm.executeQuery()) {
				// An unknown property code yields null rather than an empty string.
				if (!rs.next())
					return null;
				String[] v = new String[7];
				// Nulls become empty strings and every value is trimmed, so the concatenation
				// below never prints "null".
				for (int i = 0; i < v.length; i++)
					v[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1).trim();
				// Joining type and name before trimming removes the extra space when one of them
				// is empty. The separators between the other parts are always written.
				return ((v[0] + " " + v[1]).trim() + ", " + v[2] + " - " + v[3] + ", " + v[4] + " - " + v[5] + ", " + v[6]).trim();
			}
		}
	}

	/**
	 * Tim_Dnorm_Endereco: o endereço como as telas o mostram, "R Flores, 100, Bloco B, Apto 12 - Centro - Cidade/UF".
	 */
	public static String dnormEndereco(Connection conn, BigDecimal codEnd, String numero, String complemento, String apto,
			BigDecimal codBai, BigDecimal codCid) throws SQLException {
		StringBuilder endereco = new StringBuilder();
		// Each scalar subquery returns null when its code is null or not found. The query over
		// DUAL yields one row in every case, which is why the result of next() is not checked.
		try (PreparedStatement pstm = conn.prepareStatement("SELECT (SELECT TRIM(E.TIPO || ' ' || E.NOMEEND) FROM TSIEND E WHERE E.CODEND = ?),"
				+ " (SELECT B.NOMEBAI FROM TSIBAI B WHERE B.CODBAI = ?), (SELECT C.NOMECID || NVL2(U.UF, '/' || U.UF, '')"
				+ " FROM TSICID C LEFT JOIN TSIUFS U ON U.CODUF = C.UF WHERE C.CODCID = ?) FROM DUAL")) {
			pstm.setBigDecimal(1, codEnd);
			pstm.setBigDecimal(2, codBai);
			pstm.setBigDecimal(3, codCid);
			try (ResultSet rs = pstm.executeQuery()) {
				rs.next();
				if (rs.getString(1) != null)
					endereco.append(rs.getString(1));
				// The apartment gets the "Apto " prefix only when it is not blank. A blank number
				// or complement is skipped by the loop below.
				String[] partes = { numero, complemento, apto == null || apto.trim().isEmpty() ? null : "Apto " + apto.trim() };
				for (String parte : partes)
					if (parte != null && !parte.trim().isEmpty())
						endereco.append(", ").append(parte.trim());
				// The neighbourhood (column 2) and "City/UF" (column 3) are joined with " - " only
				// after something has already been written. An address with only a city becomes
				// just "Cidade/UF", and NVL2 leaves out the slash when the state is missing.
				for (int i = 2; i <= 3; i++)
					if (rs.getString(i) != null)
						endereco.append(endereco.length() > 0 ? " - " : "").append(rs.getString(i));
			}
		}
		return endereco.toString();
	}

	/**
	 * TIM_GERADESCRICAO: a descrição do imóvel, "Apartamento, 80 m², Centro, Cidade".
	 */
	public static String geraDescricao(Connection conn, BigDecimal imovel) throws SQLException {
		// Left joins keep the property row when its type, neighbourhood or city is missing, so
		// only an unknown code returns null.
		try (PreparedStatement pstm = conn.prepareStatement("SELECT T.TPIDESCRICAO, I.IMVIFEAREACONSTRUIDA, B.NOMEBAI, C.NOMECID"
				+ " FROM TIMIMV I LEFT JOIN TIMTPI T ON T.TPICODIGO = I.IMVTIPODOIMOVEL LEFT JOIN TSIBAI B ON B.CODBAI = I.IMVBAIRRO"
				+ " LEFT JOIN TSICID C ON C.CODCID = I.IMVCIDADE WHERE I.IMVCODIGO = ?")) {
			pstm.setBigDecimal(1, imovel);
			try (ResultSet rs = pstm.executeQuery()) {
				if (!rs.next())
					return null;
				// A property without a type description starts with the word "Imóvel".
				StringBuilder descricao = new StringBuilder(rs.getString(1) == null ? "Imóvel" : rs.getString(1));
				// The area is added only when it is positive. stripTrailingZeros followed by
				// toPlainString turns 80.00 into "80" instead of "8E+1".
				if (rs.getBigDecimal(2) != null && rs.getBigDecimal(2).signum() > 0)
					descricao.append(", ").append(rs.getBigDecimal(2).stripTrailingZeros().toPlainString()).append(" m²");
				// The neighbourhood and then the city are appended, each one skipped when null.
				for (int i = 3; i <= 4; i++)
					if (rs.getString(i) != null)
						descricao.append(", ").append(rs.getString(i));
				return descricao.toString();
			}
		}
	}

	/**
	 * TIM_FIELDSMENURETROAPR: as linhas (KEY, VALUE) das informações adicionais do imóvel na apresentação.
	 */
	public static ResultSet fieldsMenuRetroApr(Connection conn, BigDecimal imovel) throws SQLException {
		// The columns are declared before any early return because H2 reads them from the
		// column-list call as well.
		SimpleResultSet linhas = new SimpleResultSet();
		linhas.addColumn("KEY", Types.VARCHAR, 100, 0);
		linhas.addColumn("VALUE", Types.VARCHAR, 400, 0);
		// On H2's column-list connection, or when the property is null, the method returns an
		// empty set that still has both columns.
		if (imovel == null || "jdbc:columnlist:connection".equals(conn.getMetaData().getURL()))
			return linhas;
		// Selects four values in the same order as the labels below.
		try (PreparedStatement pstm = conn.prepareStatement("SELECT OPTION_LABEL('TIMIMV', 'IMVESTAGIO', I.IMVESTAGIO), T.TPIDESCRICAO,"
				+ " I.IMVIFEANO, I.IMVIFEAREACONSTRUIDA FROM TIMIMV I LEFT JOIN TIMTPI T ON T.TPICODIGO = I.IMVTIPODOIMOVEL WHERE I.IMVCODIGO = ?")) {
			pstm.setBigDecimal(1, imovel);
			try (ResultSet rs = pstm.executeQuery()) {
				// Labels pair with the select columns by position. A null value produces no row,
				// and an unknown property produces no rows at all.
				String[] rotulos = { "Estágio", "Tipo", "Ano de construção", "Área construída (m²)" };
				if (rs.next())
					for (int i = 0; i < rotulos.length; i++)
						if (rs.getObject(i + 1) != null)
							linhas.addRow(rotulos[i], rs.getObject(i + 1) instanceof BigDecimal
									? ((BigDecimal) rs.getObject(i + 1)).stripTrailingZeros().toPlainString() : rs.getString(i + 1));
			}
		}
		return linhas;
	}

	/**
	 * Procedimento STP_TIM_DESVINCREAJUSTE(contrato, reajuste, OUT nro): individualiza o reajuste de um contrato,
	 * passando o seu vínculo (e os detalhamentos que o reajuste gerou) para um novo reajuste da mesma data, no estágio
	 * que o contrato tem (reajustado: efetivado; cancelado: cancelado; pendente: em cadastro). Devolve (em NRO) o
	 * número do novo reajuste.
	 */
	public static ResultSet desvincularReajuste(Connection conn, BigDecimal contrato, BigDecimal reajuste, Integer nro) throws SQLException {
		// Stays 0 on the column-list call, so the returned row still carries an NRO value.
		int novo = 0;
		// Only a real connection runs the lookups and updates; the column-list probe goes straight
		// to building the result.
		if (!"jdbc:columnlist:connection".equals(conn.getMetaData().getURL())) {
			String estagio;
			try (PreparedStatement pstm = conn.prepareStatement("SELECT RLCESTAGIO FROM TIMRLC WHERE RLCREAJUSTE = ? AND RLCCONTRATO = ?")) {
				pstm.setBigDecimal(1, reajuste);
				pstm.setBigDecimal(2, contrato);
				try (ResultSet rs = pstm.executeQuery()) {
					if (!rs.next())
						throw new SQLException("O contrato " + contrato + " não está vinculado ao reajuste " + reajuste + ".");
					// The contract's link stage sets the new adjustment's stage: "RE" gives "EF",
					// "CN" gives "CN", and any other value gives "CA".
					estagio = "RE".equals(rs.getString(1)) ? "EF" : "CN".equals(rs.getString(1)) ? "CN" : "CA";
				}
			}
			// The new code is one above the larger of the highest TIMRLO code and the TGFNUM
			// counter, with missing values counted as 0. For example, 40 and 42 give 43.
			try (PreparedStatement pstm = conn.prepareStatement("SELECT GREATEST(NVL((SELECT MAX(RLOCODIGO) FROM TIMRLO), 0),"
					+ " NVL((SELECT MAX(ULTCOD) FROM TGFNUM WHERE ARQUIVO = 'TIMRLO' AND CODEMP = 0 AND SERIE = ' '), 0)) + 1 FROM DUAL");
					ResultSet rs = pstm.executeQuery()) {
				rs.next();
				novo = rs.getInt(1);
			}
			// The counter is updated first so it records the code just taken. Next, the new header
			// is copied from the old adjustment with the chosen stage and current timestamps. Then
			// the contract link and its details are moved to it.
			String[] comandos = {
					"UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = 'TIMRLO' AND CODEMP = 0 AND SERIE = ' '",
					"INSERT INTO TIMRLO (RLOCODIGO, RLODHREAJUSTE, RLOESTAGIO, RLOUSUINCLUSAO, RLODHINCLUSAO, RLOUSUALTERACAO, RLODHALTERACAO)"
							+ " SELECT ?, RLODHREAJUSTE, '" + estagio + "', RLOUSUINCLUSAO, SYSDATE, RLOUSUALTERACAO, SYSDATE FROM TIMRLO WHERE RLOCODIGO = ?",
					"UPDATE TIMRLC SET RLCREAJUSTE = ? WHERE RLCREAJUSTE = ? AND RLCCONTRATO = ?",
					"UPDATE TIMDTL SET DTLREAJUSTE = ? WHERE DTLREAJUSTE = ? AND DTLCONTRATOLOC = ?" };
			// Parameter 1 is the new code in every command. From index 1 on, parameter 2 is the
			// old adjustment; from index 2 on, parameter 3 is the contract, matching each
			// command's placeholders.
			for (int i = 0; i < comandos.length; i++)
				try (PreparedStatement pstm = conn.prepareStatement(comandos[i])) {
					pstm.setInt(1, novo);
					if (i > 0)
						pstm.setBigDecimal(2, reajuste);
					if (i > 1)
						pstm.setBigDecimal(3, contrato);
					pstm.executeUpdate();
				}
		}
		// The casts give H2 typed CONTRATO, REAJUSTE and NRO columns for the one-row result
		// returned to the caller.
		PreparedStatement resultado = conn.prepareStatement("SELECT CAST(? AS NUMBER(10)) CONTRATO, CAST(? AS NUMBER(10)) REAJUSTE,"
				+ " CAST(? AS INTEGER) NRO FROM DUAL");
		resultado.setBigDecimal(1, contrato);
		resultado.setBigDecimal(2, reajuste);
		resultado.setInt(3, novo);
		return resultado.executeQuery();
	}
}
