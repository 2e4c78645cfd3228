package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.timimob.model.utils.indice.IIndiceProvider;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Retorna os índices de atualização com base na quantidade de meses. Serão
 * retornados os índices dos n últimos meses.
 */
public class IndiceQtdMesProvider implements IIndiceProvider {
	private EntityFacade dwf;
	private BigDecimal codMoeda;
	private Timestamp dtBase; // data base para a busca dos índices
	private boolean indicesUnitarios;
	private List<BigDecimal> indices;
	
	/**
	 * Instancia o calculador, automaticamente será retornado o índice com valor
	 * unitário. Exemplo: 1,25 e não 125%.
	 * 
	 * @param codMoeda código da moeda
	 * @param dtBase    data base para a busca dos índices
	 */
	public IndiceQtdMesProvider(BigDecimal codMoeda, Timestamp dtBase) {
		this.codMoeda = codMoeda;
		dwf = EntityFacadeFactoryW.newEntityFacade();
		this.dtBase = dtBase;
		this.indicesUnitarios = true;
	}

	/**
	 * Busca os últimos índices de atualização da moeda, na quantidade de meses
	 * especificada pelo parâmetro qtdMeses.
	 * 
	 * @param qtdMeses quantidade de meses de índices de conversão a retornar
	 * @return lista de taxa de conversão
	 * @throws Exception
	 */
	@Override
	public List<BigDecimal> buscarIndices(BigDecimal qtdMeses) throws Exception {
		// The list is rebuilt on each call. When indicesUnitarios is false, the caller receives
		// this same list, and the next call replaces it.
		indices = new ArrayList<BigDecimal>();
		
		ResultSetVisitor rset = new ResultSetVisitor();
		
		String sql = SqlUtil.loadSql(IndiceQtdMesProvider.class, "IndiceQtdMesProvider.sql");

		// Bind values are positional and must follow the placeholder order in
		// IndiceQtdMesProvider.sql. dtBase and codMoeda are each bound twice.
		Query query = new Query(dwf, sql, new Object[] { dtBase, qtdMeses, dtBase, codMoeda, codMoeda }, rset);
		query.execute();

		// Rows keep the order the query returns them in. A null COTACAO is added as null.
		for (Map<String, Object> row : rset.getRows())
			indices.add((BigDecimal) row.get("COTACAO"));

		if (indicesUnitarios)
			return percentPraUnitario(indices);

		return indices;
	}

	/**
	 * @param isIndicesUnitarios se true então divide cada índice por 100
	 */
	@Override
	public void setIndicesUnitarios(boolean isIndicesUnitarios) {
		this.indicesUnitarios = isIndicesUnitarios;
	}

	// percentual para unitário
	private List<BigDecimal> percentPraUnitario(List<BigDecimal> indices) throws Exception {
		List<BigDecimal> indicesUnit = new ArrayList<BigDecimal>();
		for (BigDecimal indice : indices) {
			// Converts a percentage to a unit factor: 125 becomes 1.25.
			indicesUnit.add(BigDecimalUtil.divide(indice, BigDecimal.valueOf(100), 64));
		}
		return indicesUnit;
	}

}
