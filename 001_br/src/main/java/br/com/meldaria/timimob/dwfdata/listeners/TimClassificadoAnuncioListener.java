/*
 * Fills in an ad line's description and value by calling two database functions whose names are
 * read from system parameters. On insert a missing or empty description is first built from the
 * classified, property and ad codes, and then the value is computed from that description. After
 * an update the value is computed again from the current description, and the modified fields are
 * flagged for reevaluation. Both helpers are static and open their own JDBC session from a new
 * facade.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class TimClassificadoAnuncioListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
			// getEmptyAsNull treats an empty string like null, so only a missing or empty
			// description is generated and one the user typed is kept; the value lookup runs
			// second because it reads the description this step may have just set.
			if (StringUtils.getEmptyAsNull(vo.asString("CFIDESCRICAO")) == null) {
				atualizaDescrAnuncio(vo);
			}
			atualizaVlrAnuncio(vo);

	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		atualizaVlrAnuncio(vo);
		// Flags the modified fields for reevaluation after CFIVALOR was changed on the VO.
		modFields.setReavaliate(true);

	}

	
	public static void atualizaDescrAnuncio(DynamicVO vo) throws Exception{
		//Composição CFICLASSIFICADO, CFIIMOVEL, CFIANUNCIO
		BigDecimal clfCodigo= vo.asBigDecimal("CFICLASSIFICADO");
		BigDecimal imvCodigo= vo.asBigDecimal("CFIIMOVEL");
		BigDecimal anuCodigo= vo.asBigDecimal("CFIANUNCIO");
		
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		NativeSql queAnuDescricao = null; 
		NativeSql queExisteFaixaIRRF = null;
		EntityFacade dwfFacade =  EntityFacadeFactoryW.newEntityFacade();
		
		try{
			
			// The parameter holds a function name that is appended into the SQL text, while the
			// three codes go in as bind parameters; the function is called once against DUAL and
			// returns a single CFIDESCRICAO column.
			String paramFunDescrAnun = (String) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timfundescranun");
			//buscar a descrição/titulo do anuncio
			jdbc = dwfFacade.getJdbcWrapper();
			queAnuDescricao = new NativeSql(jdbc);
			queAnuDescricao.appendSql(" SELECT ${user.name}.");
			queAnuDescricao.appendSql(paramFunDescrAnun);
			queAnuDescricao.appendSql("( ?, ?, ?) CFIDESCRICAO");
			queAnuDescricao.appendSql(" FROM DUAL ");
			queAnuDescricao.addParameter(clfCodigo);
			queAnuDescricao.addParameter(imvCodigo);
			queAnuDescricao.addParameter(anuCodigo);
			
			
			rset = queAnuDescricao.executeQuery();
			// If no row comes back the description stays unchanged; any failure is rethrown
			// through MGEModelException.throwMe.
			if (rset.next()) {
				String cfiDescricao = rset.getString("CFIDESCRICAO");
				vo.setProperty("CFIDESCRICAO", cfiDescricao);
				
				
				
			} 	
		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			 
			NativeSql.releaseResources(queExisteFaixaIRRF);
			NativeSql.releaseResources(queAnuDescricao);
			// Closing in finally releases the result set and the session on both success and
			// failure.
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
			
		}
		
	}
	
	
	
	public static void atualizaVlrAnuncio(DynamicVO vo) throws Exception{
		String cfiDescricao= vo.asString("CFIDESCRICAO");
		
		
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		NativeSql queAnuDescricao = null; 
		NativeSql queExisteFaixaIRRF = null;
		EntityFacade dwfFacade =  EntityFacadeFactoryW.newEntityFacade();
		
		try{
			
			// Same pattern with a one-argument function that maps the description to a value.
			String paramFunVlrAnun = (String) MGECoreParameter.getParameter("mge.tim", "br.com.meldaria.timimob.parametro.timfunvlranun");
			//buscar o valor do anuncio a partir da descrição
			jdbc = dwfFacade.getJdbcWrapper();
			queAnuDescricao = new NativeSql(jdbc);
			queAnuDescricao.appendSql(" SELECT ${user.name}.");
			queAnuDescricao.appendSql(paramFunVlrAnun);
			queAnuDescricao.appendSql("(?) CFIVALOR");
			queAnuDescricao.appendSql(" FROM DUAL ");
			queAnuDescricao.addParameter(cfiDescricao);
			
			
			rset = queAnuDescricao.executeQuery();
			// getBigDecimal returns null for an SQL NULL result, and in that case the property is
			// set to null.
			if (rset.next()) {
				BigDecimal cfiValor = rset.getBigDecimal("CFIVALOR");
				vo.setProperty("CFIVALOR", cfiValor);
				
				
				
			} 	
		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			 
			NativeSql.releaseResources(queExisteFaixaIRRF);
			NativeSql.releaseResources(queAnuDescricao);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
			
		}
	}
	
}
