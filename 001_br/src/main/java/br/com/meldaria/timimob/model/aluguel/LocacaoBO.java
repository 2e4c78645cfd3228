package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public class LocacaoBO {

	private DynamicVO locacaoVO;

	public LocacaoBO() {
	}

	public LocacaoBO(DynamicVO locacaoVO) {
		this.locacaoVO = locacaoVO;
	}

	/**
	 * Returns null when the last negotiation has no end date or the lease has no last adjustment.
	 */
	public Timestamp calcProxReajuste() throws Exception {
		int qtdMeses = calcQtdMesesReajuste();
		Timestamp fimUltimadNeg = buscaDataFimUltimaNegociacao();
		Timestamp ultimoReajuste = locacaoVO.asTimestamp("LOCULTIMOREAJUSTE");
		if (fimUltimadNeg == null || ultimoReajuste == null) {
			return null;
		}
		
		
		
		
		// An unknown LOCREAJUSTE gives 0 months, so the next adjustment then equals the last one.
		Timestamp proximoReajuste = TimTimeUtils.addMonths(ultimoReajuste, qtdMeses);

		// < 0 => A proximoReajuste é anterior à data fimUltimaNeg
		// = 0 => A proximoReajuste é igual à data fimUltimaNeg
		// > 0 => A proximoReajuste é posterior à data fimUltimaNeg
		if (TimeUtils.compareOnlyDates(proximoReajuste, fimUltimadNeg) >= 0) {
			/*  Se a data calculada para o próximo reajuste for após ou igual à data final 
			 *  da última negociação, verifico o parâmetro que indica se devo respeitar o 
			 *  período de realização do reajuste. Se sim, devo manter a data calculada para 
			 *  o próximo reajuste; caso contrário, a data do próximo reajuste deve ser um dia 
			 *  após a data final da última negociação (para que seja gerada uma nova negociação 
			 *  na data do reajuste).
			 * */
			if (MGEParameters.asBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timatureper")) {

				proximoReajuste = TimTimeUtils.addMonths(ultimoReajuste, qtdMeses);

			} else {
				// The day after the last negotiation ends, so a new negotiation starts on the
				// adjustment date.
				proximoReajuste = fimUltimadNeg;
				proximoReajuste = TimTimeUtils.addDays(proximoReajuste, 1);
			}
		}
		return proximoReajuste;
	}

	// Periodicidades: anual, semestral, quadrimestral, trimestral, bimestral e mensal.
	public int calcQtdMesesReajuste() throws Exception {
		int qtdMeses = 0;
		if ("AN".equals(locacaoVO.asString("LOCREAJUSTE"))) {
			qtdMeses = 12;
		} else if ("SE".equals(locacaoVO.asString("LOCREAJUSTE"))) {
			qtdMeses = 6;
		} else if ("QU".equals(locacaoVO.asString("LOCREAJUSTE"))) {
			qtdMeses = 4;
		} else if ("TR".equals(locacaoVO.asString("LOCREAJUSTE"))) {
			qtdMeses = 3;
		} else if ("BI".equals(locacaoVO.asString("LOCREAJUSTE"))) {
			qtdMeses = 2;
		} else if ("ME".equals(locacaoVO.asString("LOCREAJUSTE"))) {
			qtdMeses = 1;
		}
		return qtdMeses;
	}

	public WrapperVO ultimaNegociacaoAtiva() throws Exception {
		return ultimaNegociacaoAtiva(locacaoVO.asBigDecimal("LOCCODIGO"));
	}

	/**
	 * Only stages EF and JU count. Rows are ordered by end date, or by start date when the end is
	 * null, newest first; only one row is returned. Returns null if none exists.
	 */
	public static WrapperVO ultimaNegociacaoAtiva(BigDecimal loccodigo) throws Exception {
		StringBuilder where = new StringBuilder();
		where.append(" this.LCRCONTRATO = ?  ");
		where.append(" AND this.LCRESTAGIO IN ('EF','JU')  ");
		FinderWrapper finder = new FinderWrapper("TimNegociacao", where.toString(), loccodigo);
		finder.setOrderBy(" nullValue(LCRDATATERMINO,LCRDATAINICIO) DESC ");
		finder.setMaxResults(1);
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		Collection<WrapperVO> negColl = dwf.findByDynamicFinder(finder);
		if (negColl.size() > 0) {
			return negColl.iterator().next();
		}
		return null;
	}

	private Timestamp buscaDataFimUltimaNegociacao() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT LCR.LCRDATATERMINO");
		sql.append(" FROM TIMLCR LCR");
		sql.append(" WHERE LCR.LCRCONTRATO = ? ");
		// Takes the row with the highest LCRCONTADOR, not the latest end date. The ORDER BY only
		// matters when several rows share that counter.
		sql.append(" AND LCR.LCRCONTADOR = (SELECT MAX(LCR2.LCRCONTADOR) FROM TIMLCR LCR2 WHERE LCR2.LCRCONTRATO = LCR.LCRCONTRATO) ");
		sql.append(" ORDER BY LCR.LCRDATATERMINO DESC ");
		ResultSetVisitor rsetv = new ResultSetVisitor();
		Query query = new Query(sql.toString(), locacaoVO.asBigDecimal("LOCCODIGO"), rsetv);
		query.execute();
		List<Timestamp> list = rsetv.getList("LCRDATATERMINO");
		if (list.size() > 0) {
			return list.iterator().next();
		}
		return null;
	}

}
