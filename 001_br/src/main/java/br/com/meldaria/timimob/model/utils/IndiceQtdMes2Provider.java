package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.indice.IIndiceProvider;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Retorna os índices de atualização com base na quantidade de meses. Serão
 * retornados os índices dos n meses anteriores ao mês da data base (o mês da
 * data base não entra, pois o seu índice ainda não foi divulgado).
 */
public class IndiceQtdMes2Provider implements IIndiceProvider {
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
	public IndiceQtdMes2Provider(BigDecimal codMoeda, Timestamp dtBase) {
		this.codMoeda = codMoeda;
		dwf = EntityFacadeFactoryW.newEntityFacade();
		this.dtBase = dtBase;
		this.indicesUnitarios = true;
	}

	/**
	 * Instancia o calculador para um contrato: os índices são buscados até a
	 * data do próximo reajuste do contrato, limitada à data base.
	 * 
	 * @param codMoeda      código da moeda
	 * @param dtBase        data base para a busca dos índices
	 * @param dtReajuste    data do próximo reajuste do contrato (pode ser nula)
	 */
	public IndiceQtdMes2Provider(BigDecimal codMoeda, Timestamp dtBase, Timestamp dtReajuste) {
		this(codMoeda, TimTimeUtils.min(dtBase, dtReajuste));
	}

	/**
	 * Busca os índices de atualização da moeda dos meses anteriores à data base,
	 * na quantidade de meses especificada pelo parâmetro qtdMeses.
	 * 
	 * @param qtdMeses quantidade de meses de índices de conversão a retornar
	 * @return lista de taxa de conversão, do mês mais antigo ao mais recente
	 * @throws Exception
	 */
	@Override
	public List<BigDecimal> buscarIndices(BigDecimal qtdMeses) throws Exception {
		indices = new ArrayList<BigDecimal>();

		Timestamp dtFim = TimTimeUtils.truncMonth(dtBase);
		Timestamp dtIni = TimTimeUtils.addMonths(dtFim, -qtdMeses.intValue());

		ResultSetVisitor rset = new ResultSetVisitor();

		String sql = " SELECT COTACAO FROM TSICOT WHERE CODMOEDA = ? AND DTMOV >= ? AND DTMOV < ? ORDER BY DTMOV ";

		Query query = new Query(dwf, sql, new Object[] { codMoeda, dtIni, dtFim }, rset);
		query.execute();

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
			indicesUnit.add(BigDecimalUtil.divide(indice, BigDecimal.valueOf(100), 64));
		}
		return indicesUnit;
	}

}
