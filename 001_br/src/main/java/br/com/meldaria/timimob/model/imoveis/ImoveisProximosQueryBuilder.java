/*
 * Prepares the SQL text and named arguments for a search for properties near a coordinate. The
 * caller sets the fields first. build then loads ImoveisProximosQuery.sql, translates it for
 * facContext, enables the distance block that matches the database dialect, and hands the SQL and
 * arguments to the given NativeQuery without executing it.
 */
package br.com.meldaria.timimob.model.imoveis;

import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.SqlCommentManager;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ImoveisProximosQueryBuilder {
	private BigDecimal facContext;
	private BigDecimal imvcodigo;
	private BigDecimal lat;
	private BigDecimal lng;
	private BigDecimal distanciaKM;
	private boolean paraVenda;
	private boolean paraLocacao;

	public void build(NativeQuery nativeQuery) throws Exception {

		EntityFacadeW dwf = EntityFacadeW.newDWF();
		QueryTranslator translator = new QueryTranslator();
		StringBuilder sql = new StringBuilder(translator.translate(
				SqlUtil.loadSql(getClass(), "ImoveisProximosQuery.sql"), facContext));

		SqlCommentManager commentManager = new SqlCommentManager(sql);

		// Dialect 1 enables the block marked DISTANCIA_MSSQL; every other dialect enables
		// DISTANCIA_ORACLE, and the other block stays commented out.
		if (dwf.getJdbcWrapper().getDialect() == 1) {
			commentManager.uncomment("DISTANCIA_MSSQL");
		} else {
			commentManager.uncomment("DISTANCIA_ORACLE");
		}

		// The constructor already truncates. Coordinates are cut only when both are present and
		// nonzero, so a zero latitude reaches the query unchanged.
		LatLng latLng = new LatLng(lat, lng);

		latLng.resize();

		Map<String, Object> paramsByName = new HashMap<String, Object>();

		// The code and distance are passed exactly as set on this builder.
		paramsByName.put("IMVCODIGO", imvcodigo);
		paramsByName.put("DISTANCIA", distanciaKM);
		paramsByName.put("LAT", latLng.getLat());
		paramsByName.put("LON", latLng.getLng());
		// The flags become S or N text; for example, paraVenda true gives ADMVENDA S.
		paramsByName.put("ADMVENDA", (paraVenda ? "S" : "N"));
		paramsByName.put("ADMLOCACAO", (paraLocacao ? "S" : "N"));

		nativeQuery.setSql(sql.toString());
		nativeQuery.setArguments(paramsByName);

	}

	public BigDecimal getFacContext() {
		return facContext;
	}

	public void setFacContext(BigDecimal facContext) {
		this.facContext = facContext;
	}

	public BigDecimal getImvcodigo() {
		return imvcodigo;
	}

	public void setImvcodigo(BigDecimal imvcodigo) {
		this.imvcodigo = imvcodigo;
	}

	public BigDecimal getLat() {
		return lat;
	}

	public void setLat(BigDecimal lat) {
		this.lat = lat;
	}

	public BigDecimal getLng() {
		return lng;
	}

	public void setLng(BigDecimal lng) {
		this.lng = lng;
	}

	public BigDecimal getDistanciaKM() {
		return distanciaKM;
	}

	public void setDistanciaKM(BigDecimal distanciaKM) {
		this.distanciaKM = distanciaKM;
	}

	public boolean isParaVenda() {
		return paraVenda;
	}

	public void setParaVenda(boolean paraVenda) {
		this.paraVenda = paraVenda;
	}

	public boolean isParaLocacao() {
		return paraLocacao;
	}

	public void setParaLocacao(boolean paraLocacao) {
		this.paraLocacao = paraLocacao;
	}
}
