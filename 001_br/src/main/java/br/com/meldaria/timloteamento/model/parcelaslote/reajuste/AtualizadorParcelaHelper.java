/*
 * Runs one price-adjustment batch, a TimReajuste record chosen by its number, through three
 * operations: linking eligible sale contracts to it, applying it to each linked contract, and
 * reversing it. Progress is kept on the batch record. RETESTAGIO holds the stage, RETDETALHES
 * holds the last refusal or error text, and a set RETSTART with an empty RETSTOP means a run is in
 * progress. Each contract link is a TIMRCV row whose RCVESTAGIO moves between PE and RE. The apply
 * and cancel loops look up each contract and call the Contrato class for the per-contract work.
 * Before each contract they check the current Task's status so a user can stop the run.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AtualizadorParcelaHelper
{
	/**
	 * Shared by every instance and thread. The synchronized wrapper guards single calls, but code
	 * that iterates it must still lock on the list itself.
	 */
	private static final Collection< Task > tasks = Collections.synchronizedList( new LinkedList< Task >() ); 
	public static Collection< Task > getTasks()
	{
		return tasks;
	}

	
	/**
	 * Entity facade for lookups. efetivarReajuste and cancelarReajuste wrap it in EntityFacadeW so
	 * their lookups return WrapperVO.
	 */
	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	
	/**
	 * paramMaxDifMes stays null until vincularContratos loads it, and validarIndicesReajuste
	 * relies on that load having happened first.
	 */
	private BigDecimal 
		nroReajuste,
		paramMaxDifMes;
	private Timestamp dtReajuste;
	
	public AtualizadorParcelaHelper( BigDecimal nroReajuste ) throws Exception
	{
		this.nroReajuste = nroReajuste;
		
		// A missing batch number fails here, before any operation can run, because every later
		// query uses this date or number.
		Timestamp dtReajuste = ((DynamicVO)dwf.findEntityByPrimaryKeyAsVO( "TimReajuste", nroReajuste )).asTimestamp( "RETDTREAJUSTE" );
		
		if( dtReajuste == null )
		{
			EntityMetadata meta = new EntityMetadata( "TimReajuste" );
			// The error text is built from the field's label in entity metadata rather than its
			// column name.
			throw SKError.registry( TSLevel.ERROR, "TIM_E00875", new MGEModelException( "Para prosseguir informe o campo \""+meta.getFieldLabel( "RETDTREAJUSTE" )+"\"." ) );
		}
		
		this.dtReajuste = dtReajuste;
	}
	
	
	// Faz validações referente aos indices informados no contrato/títulos
	private void validarIndicesReajuste( WrapperVO contratoVO ) throws Exception
	{
		// This index code is the CODMOEDA used to find quotations in TSICOT.
		BigDecimal indice = contratoVO.asBigDecimal( "LTVINDICECORRECAO" );
		
		if( indice == null )
		{
			EntityMetadata meta = new EntityMetadata( "TimContratoVendaLote" );
			throw SKError.registry( TSLevel.ERROR, "TIM_E01225", new MGEModelException( 
				"O contrato nº("+contratoVO.asBigDecimal( "LTVCODIGO" )+") não possui índice de correção informado através do campo \""+meta.getFieldLabel( "LTVINDICECORRECAO" )+"\"." 
			) );
		}
		
		// A ultima cotacao lançada para o indice do contrato não pode ser maior do que o paramentro indicado (TIMMAXMESDIF)
		ResultSetVisitor rsetVerifCot = new ResultSetVisitor(); 
		// NVL on MAX makes the query return a fallback date when the index has no quotation, so it
		// always yields exactly one row and the month check below still runs.
		Query queryVerifCot = new Query( 
			"SELECT NVL(MAX(DTMOV),TIMTODATE('01/01/1990'))MAXDT FROM TSICOT WHERE CODMOEDA = ? ", indice, rsetVerifCot );
		queryVerifCot.execute();
		
		// Data de referência é a data próximo reajuste do contrato
		Timestamp dtProxReajuste = contratoVO.asTimestamp( "LTVPROXREAJUSTE" );
		// Reads the single aggregate row produced above.
		Timestamp dtMaxMov = (Timestamp)((Map)rsetVerifCot.getRows().iterator().next()).get( "MAXDT" );
		int difMeses = TimTimeUtils.getDifferenceInMonths( dtProxReajuste, dtMaxMov );
		
		// The comparison is strict, so a difference equal to the parameter passes. For example, a
		// difference of 3 months with TIMMAXMESDIF = 2 fails, while 2 passes.
		if( difMeses > paramMaxDifMes.intValue() )
		{
			StringBuilder msg = new StringBuilder();
			msg.append( "A diferença entre os meses da data de reajuste (" );
			msg.append( TimeUtils.formataDDMMYYYY( dtProxReajuste ) );
			msg.append( ") e a data do último índice lançado no sistema (" );
			msg.append( TimeUtils.formataDDMMYYYY( dtMaxMov ) );
			msg.append( ") é maior que o permitido pelo parâmetro \"" );
			msg.append( "TIMMAXMESDIF" );
			msg.append( "\" = (" );
			msg.append( paramMaxDifMes );
			msg.append( ")." );
			
			throw SKError.registry( TSLevel.ERROR, "TIM_E00877", new MGEModelException( msg.toString() ) );
		}
		
		// TODO: validar títulos atrelados ao contrato caso tenha índice especifico lançado
	}
	
	
	/**
	 * The batch must be in stage CA and not running. Its current links are deleted, then contracts
	 * due for adjustment in the batch's month are selected. Each one is validated and linked, and
	 * the number linked is returned. A validation error stops the loop after the old links are
	 * already gone, leaving only the contracts linked before the failure.
	 */
	public int vincularContratos() throws Exception
	{
		WrapperVO reajusteVO = new WrapperVO( dwf.findEntityByPrimaryKey( "TimReajuste", nroReajuste ) );
		
		// A null stage is also refused, because "CA".equals(null) is false.
		if( ! "CA".equals( reajusteVO.asString( "RETESTAGIO" ) ) )
		{
			EntityMetadata meta = new EntityMetadata( "TimReajuste" );
			throw SKError.registry( TSLevel.ERROR, "TIM_E01226", new MGEModelException( 
				"Só é permitido vincular contratos a um reajuste com estágio de \""+meta.getFieldOptionLabel( "RETESTAGIO", "CA" )+"\"."
			) );
		}
		
		// A start time with no stop time means a run of this batch is still going.
		if( reajusteVO.asTimestamp( "RETSTART" ) != null && reajusteVO.getProperty( "RETSTOP" ) == null )
		{
			throw SKError.registry( TSLevel.ERROR, "TIM_E01227", new MGEModelException( "Reajuste em andamento não pode ser alterado." ) );
		}
		
		// Apaga os vinculos atuais
		JapeSession.SessionHandle hnd = null;
		try
		{
			 // The deletion runs and commits in its own session transaction before the selection
			 // query. Otherwise the NOT EXISTS clause, which also matches this batch's own
			 // CA-stage links, would exclude the contracts it already had.
			 hnd = JapeSession.open();
			 hnd.execWithTX( new JapeSession.TXBlock(){
				 public void doWithTx() throws Exception
				 {
					 desvincularAtuais();
				 }
			 } );
		}
		finally
		{
			JapeSession.close( hnd );
		}
		
		// Carrega o parâmetro: TIMMAXMESDIF
		paramMaxDifMes = MGEParameters.requiredAsBigDecimal( "mge.timlte", "br.com.meldaria.timloteamento.parametro.timmaxmesdif" );

		int numContratosVinculados = 0;

		StringBuilder sqlContratosAhVincular = new StringBuilder();
		// The CAST makes the driver return DECIMAL values, so getList yields BigDecimal codes.
		sqlContratosAhVincular.append( " SELECT CAST(LTVCODIGO AS DECIMAL(12))LTVCODIGO " );
		sqlContratosAhVincular.append( " FROM TIMLTV L " );
		sqlContratosAhVincular.append( " WHERE LTVESTAGIO != 'CA' " );
		sqlContratosAhVincular.append( " 	AND NVL(L.LTVPERIODICIDADE, 0) > 0 " );
		// Keeps only contracts whose next adjustment falls in the same month as the batch date
		// bound to the single parameter.
		sqlContratosAhVincular.append( " 	AND TIMTRUNCMONTH(L.LTVPROXREAJUSTE) = TIMTRUNCMONTH(?) " );
		// The contract must still have at least one unsettled receivable installment of origin FI,
		// FB or PI.
		sqlContratosAhVincular.append( " 	AND EXISTS ( " );
		sqlContratosAhVincular.append( " 		SELECT NULL " );
		sqlContratosAhVincular.append( " 		FROM TGFFIN " );
		sqlContratosAhVincular.append( " 		WHERE RECDESP = 1 " );	// Parcelas a receber
		sqlContratosAhVincular.append( " 			AND DHBAIXA IS NULL" );
		sqlContratosAhVincular.append( " 			AND TIMCONTRATOLTV = L.LTVCODIGO " );

		// Parâmetro que dá a possibilidade de considerar o reajuste nas parcelas VENCIDAS
		Boolean permiteAttParcAberta = MGEParameters.requiredAsBoolean( "mge.timlte", "br.com.meldaria.timloteamento.parametro.timperatparabec" );
		// A null parameter is treated as false.
		if( permiteAttParcAberta != null && permiteAttParcAberta )
		{
			// When allowed, any open installment with a due date qualifies, overdue ones included.
			sqlContratosAhVincular.append( " 		AND DTVENC IS NOT NULL " );	// Inclui parcela de entrada e intermediárias em aberto
		}
		else{
			// Existência de parcelas em aberto, a partir da data do reajuste cadastrada
			sqlContratosAhVincular.append( " 		AND TIMTRUNCDAY(DTVENCINIC) >= TIMTRUNCDAY(L.LTVPROXREAJUSTE) " ); // parcela intermediária
		}
		sqlContratosAhVincular.append( " 			AND TIMORIGEM IN('FI','FB','PI') ");	
		// Skips contracts still pending in another batch of stage EP or CA for the same month.
		sqlContratosAhVincular.append( " 	) AND NOT EXISTS ( " );
		sqlContratosAhVincular.append( " 		SELECT NULL " );
		sqlContratosAhVincular.append( " 		FROM TIMRCV " );
		sqlContratosAhVincular.append( " 		INNER JOIN TIMRET ON RETCODIGO = RCVREAJUSTE " );
		sqlContratosAhVincular.append( " 			AND RETESTAGIO IN( 'EP','CA')  " );	// Evita que o mesmo contrato faça parte de 2 reajustes para o mesmo mês
		sqlContratosAhVincular.append( " 		WHERE RCVCONTRATO = L.LTVCODIGO  " );
		sqlContratosAhVincular.append( " 			AND RCVESTAGIO = 'PE' " );
		sqlContratosAhVincular.append( " 			AND TIMTRUNCMONTH(RETDTREAJUSTE) = TIMTRUNCMONTH(L.LTVPROXREAJUSTE) " );
		sqlContratosAhVincular.append( " 	) " );
		sqlContratosAhVincular.append( " ORDER BY 1 " );
		
		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query( sqlContratosAhVincular.toString(), dtReajuste, rset );
		query.execute();

		List< BigDecimal > ltvCodigoList = rset.getList( "LTVCODIGO" );
		
		for( BigDecimal ltvCodigo : ltvCodigoList )
		{
			WrapperVO contratoVO = new WrapperVO( dwf.findEntityByPrimaryKey( "TimContratoVendaLote", ltvCodigo ) );
			
			// Faz validações referente aos indices informados no contrato/títulos
			this.validarIndicesReajuste( contratoVO );

			Contrato contrato = new Contrato( nroReajuste, contratoVO );
			contrato.vincular();
			numContratosVinculados++;
		}
		
		return numContratosVinculados;
	}
	
	
	/**
	 * Applies the batch to every link still in PE. Refusals and errors do not throw: the reason is
	 * written to RETDETALHES in a new transaction and the method returns. When processing ends,
	 * the stage becomes EF if nothing is pending, or stays EP so the batch can be run again.
	 */
	public void efetivarReajuste() throws Exception
	{
		EntityFacadeW dwf = new EntityFacadeW( this.dwf );
		
		WrapperVO reajusteVO = dwf.findEntityByPrimaryKey( "TimReajuste", nroReajuste );

		// The stage is accepted when it is found inside the text "CA-EP", which admits CA and EP.
		if( ! ("CA-EP".indexOf( reajusteVO.asString( "RETESTAGIO" ) ) != -1) )
		{
			EntityMetadata meta = new EntityMetadata( "TimReajuste" );
			reajusteVO.setProperty( "RETDETALHES", "Não é permitido efetivar um reajuste com estágio de \""+meta.getFieldOptionLabel( "RETESTAGIO", reajusteVO.asString( "RETESTAGIO" ) )+"\"." );
			reajusteVO.persistInNewTran();
			return;
		}
		
		if( reajusteVO.getProperty( "RETSTART" ) != null && reajusteVO.getProperty( "RETSTOP" ) == null )
		{
			reajusteVO.setProperty( "RETDETALHES", "Reajuste já esta em andamento." );
			reajusteVO.persistInNewTran();
			return;
		}
		
		try
		{
			// Seta início do reajuste
			reajusteVO.setProperty( "RETESTAGIO", "EP" );
			reajusteVO.setProperty( "RETSTART", TimeUtils.getNow() );
			reajusteVO.setProperty( "RETSTOP", null );
			reajusteVO.setProperty( "RETDETALHES", null );
			// The running state is saved before any contract is touched, so it is already recorded
			// while the loop works.
			reajusteVO.persistInNewTran();

			// The pending list is read once, at the start.
			for( BigDecimal ltvCodigo : reajustesCtPorEstagio( "PE" ) )
			{
				// Verifica se o reajuste foi cancelado pelo usuário, deve ter uma transação separa para o status do reajuste
				if( TaskStatus.CANCELADA.equals( Task.getCurrent().getStatus() ) )
				{
					throw SKError.registry( TSLevel.ERROR, "TIM_E01228", new MGEModelException( "Operação cancelada pelo usuário!" ) );
				}
				
				// The link's composite key is given as contract code, then batch number.
				WrapperVO reajusteCtVO = dwf.findEntityByPrimaryKey( "TimReajusteContrato", new Object[] { ltvCodigo, nroReajuste } );
				Contrato contrato = new Contrato( nroReajuste, dwf.findEntityByPrimaryKey( "TimContratoVendaLote", ltvCodigo ) );
				contrato.reajustarParcelas( reajusteCtVO );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			// The finally block still runs after this return, so the stage and stop time are
			// updated even on failure, while RETDETALHES keeps the error text.
			reajusteVO.setProperty( "RETDETALHES", e.getMessage() );
			reajusteVO.persistInNewTran();
			return;
		}
		finally
		{
			// Recounts pending links after the loop. For example, with 10 linked and a failure at
			// the 8th, 3 remain PE, so the batch stays EP and the CA-EP check lets it run again.
			if( ! existeReajustesPendentes() )
			{
				reajusteVO.setProperty( "RETESTAGIO", "EF" );	// Finalizado com êxito
			}
			else
			{
				reajusteVO.setProperty( "RETESTAGIO", "EP" );
			}
			
			// Setting the stop time ends the in-progress state, so later calls pass their running
			// checks.
			reajusteVO.setProperty( "RETSTOP", TimeUtils.getNow() );
			reajusteVO.persistInNewTran();
		}
	}
	
	
	public void cancelarReajuste() throws Exception
	{
		// A null list means every link in RE is reversed, and the settled/printed check applies.
		cancelarReajuste( null );
	}
	
	
	/**
	 * Reverses an EF or EP batch, either for all contracts in RE or only for the codes given. Like
	 * efetivarReajuste, it reports refusals and errors through RETDETALHES instead of throwing.
	 * The stage changes to CN only when no link is left in RE.
	 */
	public void cancelarReajuste( final Collection< BigDecimal > contratos ) throws Exception
	{
		EntityFacadeW dwf = new EntityFacadeW( this.dwf );
		
		WrapperVO reajusteVO = dwf.findEntityByPrimaryKey( "TimReajuste", nroReajuste );
		
		if( ! ("EF-EP".indexOf( reajusteVO.asString( "RETESTAGIO" ) ) != -1) )
		{
			EntityMetadata meta = new EntityMetadata( "TimReajuste" );
			reajusteVO.setProperty( "RETDETALHES", "Não é permitido cancelar um reajuste com estágio de \""+meta.getFieldOptionLabel( "RETESTAGIO", reajusteVO.asString( "RETESTAGIO" ) )+"\"." );
			reajusteVO.persistInNewTran();
			return;
		}
		
		// Não permite o cancelamento se ocorreu uma baixa / impressão em algumas de suas parcelas a partir da data de efetivação.
		if( contratos == null && existeParcelaBaixadaImpressa() )
		{
			reajusteVO.setProperty( "RETDETALHES", "Não é possível cancelar o reajuste por quê uma ou mais parcelas vinculadas a um de seus contratos foram baixadas ou impressas." );
			reajusteVO.persistInNewTran();
			return;
		}
		
		if( reajusteVO.getProperty( "RETSTART" ) != null && reajusteVO.asTimestamp( "RETSTOP" ) == null )
		{
			reajusteVO.setProperty( "RETDETALHES", "Reajuste em andamento não pode ser cancelado." );
			reajusteVO.persistInNewTran();
			return;
		}
		
		try
		{
			// Only RETSTART is stamped here; the stage keeps its value during the run.
			reajusteVO.setProperty( "RETSTART", TimeUtils.getNow() );
			reajusteVO.setProperty( "RETSTOP", null );
			reajusteVO.setProperty( "RETDETALHES", null );
			reajusteVO.persistInNewTran();

			if( contratos == null )
			{
				for( BigDecimal rcvContrato : reajustesCtPorEstagio( "RE" ) )
				{
					// Verifica se o reajuste foi cancelado pelo usuário
					if( TaskStatus.CANCELADA.equals( Task.getCurrent().getStatus() ) )
					{
						throw SKError.registry( TSLevel.ERROR, "TIM_E01229", new MGEModelException( "Operação cancelada pelo usuário!" ) );
					}
					
					WrapperVO reajusteCtVO = dwf.findEntityByPrimaryKey( "TimReajusteContrato", new Object[] { rcvContrato, nroReajuste } );
					Contrato contrato = new Contrato( nroReajuste, dwf.findEntityByPrimaryKey( "TimContratoVendaLote", rcvContrato ) );
					contrato.cancelarReajuste( reajusteCtVO );
				}
			}
			else
			{
				for( BigDecimal rcvContrato : contratos )
				{
					// Verifica se o reajuste foi cancelado pelo usuário
					if( TaskStatus.CANCELADA.equals( Task.getCurrent().getStatus() ) )
					{
						throw SKError.registry( TSLevel.ERROR, "TIM_E01229", new MGEModelException( "Operação cancelada pelo usuário!" ) );
					}

					WrapperVO reajusteCtVO = dwf.findEntityByPrimaryKey( "TimReajusteContrato", new Object[] { rcvContrato, nroReajuste } );
					
					// Verifica se é necessário cancelar o reajuste do contrato
					if( ! "RE".equals( reajusteCtVO.asString( "RCVESTAGIO" ) ) )
					{
						continue;
					}
					
					Contrato contrato = new Contrato( nroReajuste, dwf.findEntityByPrimaryKey( "TimContratoVendaLote", rcvContrato ) );
					contrato.cancelarReajuste( reajusteCtVO );
				}
			}			
		}
		catch( Exception e )
		{
			e.printStackTrace();
			reajusteVO.setProperty( "RETDETALHES", e.getMessage() );
			reajusteVO.persistInNewTran();
			return;
		}
		finally
		{
			// Verifica se todos os contratos do reajuste foram cancelados
			ResultSetVisitor rset = new ResultSetVisitor(); 
			// Counts links still in RE. For example, cancelling 2 of 5 leaves 3, so the stage is
			// not set to CN.
			Query query = new Query( "SELECT CAST(COUNT(*) AS DECIMAL(12)) QTD FROM TIMRCV WHERE RCVREAJUSTE = ? AND RCVESTAGIO = 'RE'", nroReajuste, rset );
			query.execute();
			boolean cancelouTudo = BigDecimal.ZERO.compareTo( (BigDecimal)((Map)rset.getRows().iterator().next()).get( "QTD" ) ) == 0;
			
			if( cancelouTudo )
			{
				reajusteVO.setProperty( "RETESTAGIO", "CN" );
			}
			
			reajusteVO.setProperty( "RETSTOP", TimeUtils.getNow() );
			reajusteVO.persistInNewTran();
		}
	}
	
	
	/**
	 * Returns true when any link is PE or has a null stage, which NVL counts as PE.
	 */
	private boolean existeReajustesPendentes() throws Exception
	{
		ResultSetVisitor existsResult = new ResultSetVisitor(); 
		Query query = new Query( "SELECT CAST(COUNT(*) AS DECIMAL(12))QTD FROM TIMRCV WHERE RCVREAJUSTE = ? AND NVL(RCVESTAGIO,'PE') = 'PE' ", nroReajuste, existsResult );
		query.execute();

		return BigDecimal.ZERO.compareTo( (BigDecimal)((Map)existsResult.getRows().iterator().next()).get( "QTD" ) ) != 0;
	}
	
	
	private void desvincularAtuais() throws Exception
	{
		FinderWrapper finder = new FinderWrapper( "TimReajusteContrato", " RCVREAJUSTE = ? ", nroReajuste );
		// Removes every TIMRCV link of this batch, whatever its stage.
		dwf.removeByCriteria( finder );
	}
	
	
	private boolean existeParcelaBaixadaImpressa() throws Exception
	{
		// The SQL is read from a resource found relative to this class. The batch number is its
		// only bound parameter, and the result must have a COUNT column.
		String sql = SqlUtil.loadSql( AtualizadorParcelaHelper.class, "existe_parcela_baixada_impressa.sql" );
		
		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query( sql, nroReajuste, rset );
		query.execute();
		
		// Existem parcelas baixadas ou impressas quando COUNT for maior que zero
		return BigDecimal.ZERO.compareTo( (BigDecimal)((Map)rset.getRows().iterator().next()).get( "COUNT" ) ) < 0;
	}
	
	
	// Retorna os contratos atreladas ao reajuste conforme estágio informado
	private Collection< BigDecimal > reajustesCtPorEstagio( String estagio ) throws Exception
	{
		ResultSetVisitor rset = new ResultSetVisitor();
		
		// NVL makes a link with a null stage count as PE, and the CAST keeps the codes as
		// BigDecimal.
		Query query = new Query( " SELECT CAST(RCVCONTRATO AS DECIMAL(12))RCVCONTRATO FROM TIMRCV WHERE RCVREAJUSTE = ? AND NVL(RCVESTAGIO, 'PE') = ? ", new Object[] {
			nroReajuste, estagio
		}, rset);
				
		query.execute();
		
		return rset.getList( "RCVCONTRATO" );
	}
}
