/*
 * Date rules for negotiations: computing an end date from a start date and term, and reading a
 * contract's last rental due date from TGFFIN.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.nativesql.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class NegociacaoBO {

	/**
	 * End date = start + prazo months − 1 day. A start on the 10th with prazo 12 ends on the 9th
	 * of the same month one year later.
	 */
	public Timestamp calcDtTermino(Timestamp dtInicio, int prazo) throws Exception {
		Timestamp dtFimNeg = TimTimeUtils.addMonths(dtInicio, prazo);
		dtFimNeg = TimTimeUtils.addDays(dtFimNeg, -1);
		return dtFimNeg;
	}
	
	/**
	 * Takes the latest DTVENCINIC among the contract's rental rows that are not renegotiated, have
	 * RECDESP other than −1 and have TIMPARCELA below 900.
	 */
	public Timestamp getDtTerminoNegociacao(BigDecimal locCodigo) throws Exception {

		StringBuilder sqlDtTermino = new StringBuilder();
		sqlDtTermino.append(" SELECT  ");
		sqlDtTermino.append(" \tMAX(F.DTVENCINIC) DTATERMINO ");
		sqlDtTermino.append(" FROM TGFFIN F ");
		sqlDtTermino.append(" WHERE F.RECDESP <> -1 ");
		sqlDtTermino.append(" AND nullValue(F.TIMORIGRENEG,'N') = 'N' ");
		sqlDtTermino.append(" AND F.TIMCONTRATOLOC = ? ");
		sqlDtTermino.append(" AND F.TIMPARCELA < 900  ");
		sqlDtTermino.append(" AND F.TIMORIGEM = 'AL' ");
		
		return Query.findTimestamp(sqlDtTermino.toString(), new Object[] { locCodigo });
	}

}
