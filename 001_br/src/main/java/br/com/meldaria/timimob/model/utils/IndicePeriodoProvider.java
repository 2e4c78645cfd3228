package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.timimob.model.utils.indice.IIndicePeriodoProvider;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Retorna os índices de atualização de um período: as cotações da moeda com
 * data posterior à data inicial e até a data final, em valor unitário
 * (exemplo: 0,0125 e não 1,25%).
 */
public class IndicePeriodoProvider implements IIndicePeriodoProvider {
	private EntityFacade dwf;
	private BigDecimal codMoeda;

	/**
	 * @param codMoeda código da moeda
	 */
	public IndicePeriodoProvider(BigDecimal codMoeda) {
		this.codMoeda = codMoeda;
		dwf = EntityFacadeFactoryW.newEntityFacade();
	}

	/**
	 * Busca os índices de atualização da moeda do período.
	 * 
	 * @param dtInicio início do período (exclusive)
	 * @param dtFim    fim do período (inclusive)
	 * @return lista de taxa de conversão, da mais antiga à mais recente
	 * @throws Exception
	 */
	@Override
	public List<BigDecimal> buscarIndices(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		List<BigDecimal> indices = new ArrayList<BigDecimal>();

		ResultSetVisitor rset = new ResultSetVisitor();

		String sql = " SELECT COTACAO FROM TSICOT WHERE CODMOEDA = ? AND DTMOV > ? AND DTMOV <= ? ORDER BY DTMOV ";

		Query query = new Query(dwf, sql, new Object[] { codMoeda, dtInicio, dtFim }, rset);
		query.execute();

		for (Map<String, Object> row : rset.getRows())
			indices.add(BigDecimalUtil.divide((BigDecimal) row.get("COTACAO"), BigDecimal.valueOf(100), 64));

		return indices;
	}

}
