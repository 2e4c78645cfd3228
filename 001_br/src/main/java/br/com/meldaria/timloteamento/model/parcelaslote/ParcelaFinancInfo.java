/*
 * Reads one installment's detail rows and reduces them to totals or collections, each method
 * running its own query filtered by the installment number given at construction. Amounts are
 * signed by direction: a row counts positive when LDTRECEBEDE is 'I', negative when LDTREPASSAPARA
 * is 'I', and zero otherwise. Which history codes count comes from system parameters read on every
 * call, or from the Definidor classes. No result is cached.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timloteamento.model.bo.DetalhaLoteamBO;
import br.com.meldaria.timloteamento.model.parcelaslote.detalhamento.DefinidorAntecipadoUnicos;
import br.com.meldaria.timloteamento.model.parcelaslote.detalhamento.DefinidorAtrasoUnicos;

import java.math.BigDecimal;
import java.util.Collection;

public class ParcelaFinancInfo {

	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	private BigDecimal nuFin;
	
	public ParcelaFinancInfo(BigDecimal nufinParcela) throws Exception {
		this.nuFin = nufinParcela;
	}

	public BigDecimal buscarTotalJuro() throws Exception{

		BigDecimal tipoHistJuro = MGEParameters.asBigDecimal("mge.timlte", "br.com.meldaria.timloteamento.parametro.timhcbjurolote");

		String param = MGEParameters.asString("mge.timlte", "br.com.meldaria.timloteamento.parametro.timdetatuparlot");

		// The configured list follows the interest code in the IN clause text. For example, code 5
		// with list 7,9 gives IN ( 5,7,9 ), and an empty list leaves only the one code.
		if (!"".equals(param))
			param = tipoHistJuro.toString() + "," + param;
		else
			param = tipoHistJuro.toString();
		
		StringBuilder sql = new StringBuilder();
		// The inner NVL turns rows matching neither direction into 0, and the outer NVL turns a
		// sum over no rows into 0. For example, receipts of 100 and 40 with a transfer of 30 total
		// 110.
		sql.append(" SELECT NVL(SUM(NVL( "); 
		sql.append(" 	CASE  ");
		sql.append(" 	WHEN LDTRECEBEDE = 'I' THEN LDTVALOR  ");
		sql.append(" 	WHEN LDTREPASSAPARA = 'I' THEN -LDTVALOR  ");
		sql.append(" 	END,0)), 0) LDTVALOR ");
		sql.append(" FROM TIMLDT  ");
		sql.append(" WHERE LDTPARCELA = ?  ");
		sql.append(" AND LDTHISTORICO IN ( " + param + " )");
		
		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(dwf, sql.toString(), new Object[] { nuFin }, rset);
		query.execute();
		return (BigDecimal) rset.getFirstValue("LDTVALOR");
	}
	
	public BigDecimal buscarTotalAmort() throws Exception{
		BigDecimal tipoHistAmort = MGEParameters.asBigDecimal("mge.timlte", "br.com.meldaria.timloteamento.parametro.timhcbamortlote");

		String param = MGEParameters.asString("mge.timlte", "br.com.meldaria.timloteamento.parametro.timdetatuparlot");

		// Built the same way as the interest total, led by the amortization code instead.
		if (!"".equals(param))
			param = tipoHistAmort.toString() + "," + param;
		else
			param = tipoHistAmort.toString();
        
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT NVL(SUM(NVL( ");
        sql.append(" 	CASE  ");
        sql.append(" 	WHEN LDTRECEBEDE = 'I' THEN LDTVALOR  ");
        sql.append(" 	WHEN LDTREPASSAPARA = 'I' THEN -LDTVALOR  ");
        sql.append(" 	END,0)), 0) LDTVALOR ");
        sql.append(" FROM TIMLDT  ");
        sql.append(" WHERE LDTPARCELA = ?  ");
        sql.append(" AND LDTHISTORICO IN ( " + param + " )");
        
        ResultSetVisitor rset = new ResultSetVisitor();
        Query query = new Query(dwf, sql.toString(), new Object[] { nuFin }, rset);
        query.execute();
        return (BigDecimal) rset.getFirstValue("LDTVALOR");
		
	}

	/** Retorna o detalhamento antecipado da parcela: retirada do Price, amortizacao, juros e correcao monetaria.
	 */
	public Collection<WrapperVO> buscarAntecipadosDetalhColl() throws Exception{
		// The four history codes are bound in the same order as the placeholders.
		FinderWrapper finder = new FinderWrapper("TimDetalhamentoLoteamento"
				, " LDTPARCELA = ? AND LDTHISTORICO IN (?,?,?,?) "
				, new Object[]{ this.nuFin,
					DefinidorAntecipadoUnicos.getHistoricoRetiradaPrice(),
					DefinidorAntecipadoUnicos.getHistoricoAmort(),
					DefinidorAntecipadoUnicos.getHistoricoJuro(),
					DefinidorAntecipadoUnicos.getHistoricoCorrMonet()});
		return WrapperVO.toList(dwf.findByDynamicFinder(finder));
	}

	/** Soma o detalhamento da parcela cujos historicos incidem no valor pago.
	 */
	public BigDecimal buscarValorPrincipal() throws Exception{
		FinderWrapper finder = new FinderWrapper("TimDetalhamentoLoteamento", " LDTPARCELA = ? AND EXISTS (SELECT NULL FROM TIMHCB WHERE HCBCODIGO = LDTHISTORICO AND HCBINCIDEVLRPGO = 'S') " , this.nuFin);
		Collection<WrapperVO> detalhColl = WrapperVO.toList(dwf.findByDynamicFinder(finder));
		// Rows are limited in SQL to histories flagged HCBINCIDEVLRPGO = 'S', and the netting is
		// left to calcularValorLiquido.
		return DetalhaLoteamBO.calcularValorLiquido((Collection) detalhColl);
	}

	public BigDecimal buscarAtualizacaoContrato() throws Exception{

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT NVL(SUM(NVL( ");
		sql.append(" 	CASE  ");
		sql.append(" 	WHEN LDTRECEBEDE = 'I' THEN LDTVALOR  ");
		sql.append(" 	WHEN LDTREPASSAPARA = 'I' THEN -LDTVALOR  ");
		sql.append(" 	END,0)), 0) CORR ");
		sql.append(" FROM TIMLDT ");
		sql.append(" WHERE LDTPARCELA = ? ");
		// A row counts when its code is a parameter keyed timhcbamortlote, timhcbjurolote or
		// timhcbcormon and LDTREAJUSTE is set. It also counts when its code is keyed timantamort,
		// timantjuro or timantcormon and LDTREAJUSTE is null. In both cases its history must be
		// flagged HCBINCIDEVLRPGO = 'S'.
		sql.append(" AND ((LDTHISTORICO IN (  ");
		sql.append("	     SELECT INTEIRO   ");
		sql.append("	     FROM TSIPAR   ");
		sql.append("	     WHERE LOWER(CHAVE) IN ('timhcbamortlote','timhcbjurolote','timhcbcormon') )  ");
		sql.append("	    AND LDTREAJUSTE IS NOT NULL)  ");
		sql.append(" OR (LDTHISTORICO IN (  ");
		sql.append("	     SELECT INTEIRO   ");
		sql.append("	     FROM TSIPAR   ");
		sql.append("	     WHERE LOWER(CHAVE) IN ('timantamort','timantjuro','timantcormon') ) ");
		sql.append("	     AND LDTREAJUSTE IS NULL)) ");
		sql.append(" AND EXISTS (SELECT NULL FROM TIMHCB WHERE HCBCODIGO = LDTHISTORICO AND HCBINCIDEVLRPGO = 'S') ");

		ResultSetVisitor rset = new ResultSetVisitor();
		// Unlike the other queries, this one is built without the entity facade.
		Query query = new Query(sql.toString(), this.nuFin, rset);
		query.execute();
		return (BigDecimal) rset.getFirstValue("CORR");
	}

	public Collection<WrapperVO> buscarTotalCorrAtrasoColl() throws Exception{
		FinderWrapper finder = new FinderWrapper("TimDetalhamentoLoteamento"
				, " LDTPARCELA = ? AND LDTHISTORICO IN (?,?,?) "
				, new Object[]{ this.nuFin,
				DefinidorAtrasoUnicos.getHistoricoJuro(),
				DefinidorAtrasoUnicos.getHistoricoCorrMonet(),
				DefinidorAtrasoUnicos.getHistoricoMulta()});
		return WrapperVO.toList(dwf.findByDynamicFinder(finder));
	}

	public BigDecimal buscarTotalCorrAtraso() throws Exception{
		// Nets the interest, correction and fine history rows returned by
		// buscarTotalCorrAtrasoColl.
		return DetalhaLoteamBO.calcularValorLiquido((Collection) this.buscarTotalCorrAtrasoColl());
	}
}
