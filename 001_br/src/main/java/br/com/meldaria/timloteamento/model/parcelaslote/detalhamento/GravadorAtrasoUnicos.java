/*
 * Writes late-payment detail rows for one financial installment into TimDetalhamentoLoteamento,
 * one row each for interest, fine and monetary correction. Each update method looks up the row by
 * installment and history code. If none is found, it builds a default value object and has
 * DefinidorAtrasoUnicos fill the fixed fields. It then sets the period dates, the amount rounded
 * to two places and a text with the day count, and either creates the entity or persists the
 * wrapper it found. The static clearAtraso removes, one by one, the entities that
 * ParcelaFinancInfo returns for an installment.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.detalhamento;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.data.Periodo;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timloteamento.model.bo.DetalhaLoteamBO;
import br.com.meldaria.timloteamento.model.parcelaslote.ParcelaFinancInfo;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class GravadorAtrasoUnicos {
		
	/**
	 * Installment key, used in every lookup and written to LDTPARCELA on rows created here.
	 */
	private BigDecimal nuFin;	
	/**
	 * Supplies the start and end dates and the day count for every row written by this instance.
	 */
	private Periodo per;
	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	
	/**
	 * Needs no instance; it removes each entity that buscarTotalCorrAtrasoColl returns for this
	 * installment.
	 */
	public static void clearAtraso( BigDecimal nuFin ) throws Exception {
		ParcelaFinancInfo parcInfo = new ParcelaFinancInfo( nuFin );
		for ( PersistentLocalEntity entity : parcInfo.buscarTotalCorrAtrasoColl() )
			entity.remove();		
	}

	public GravadorAtrasoUnicos(BigDecimal nuFin, Periodo per) throws Exception {		
		this.nuFin = nuFin;
		this.per = per;
	}
		
	/**
	 * Returns the first row matching this installment and history code, or null when there is
	 * none; only one result is fetched, so any further matches are ignored.
	 */
	private WrapperVO buscarDetalhamento( BigDecimal historico ) throws Exception {
		FinderWrapper finder = new FinderWrapper( "TimDetalhamentoLoteamento", " LDTPARCELA = ? AND LDTHISTORICO = ? ", new Object[] { nuFin, historico } );
		finder.setMaxResults( 1 );
		finder.setLimitedResultSize( 1 );
		Collection<PersistentLocalEntity> ldtColl = (Collection<PersistentLocalEntity>) dwf.findByDynamicFinder( finder );
		if ( ldtColl.size() > 0 ) {			
			return new WrapperVO( ldtColl.iterator().next() ); 
		}
		return null;
	}
	
	public void updateJuro( BigDecimal juro ) throws Exception {			
		// Amounts that round to zero or less at two places are skipped, so 0.004 or -3.00 writes
		// nothing and leaves any existing interest row unchanged.
		if ( BigDecimal.ZERO.compareTo( BigDecimalUtil.getRounded( juro, 2 ) ) >= 0 )
			return;
		DynamicVO detalhaVO = buscarDetalhamento( DefinidorAtrasoUnicos.getHistoricoJuro() );
		boolean isNew = detalhaVO == null;
		// Only a fresh row gets the template fields from DefinidorAtrasoUnicos; a found row keeps
		// what it already has.
		if ( isNew ) {
			detalhaVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
			DefinidorAtrasoUnicos modelo = new DefinidorAtrasoUnicos(); 
			modelo.juro( detalhaVO );
		}
		detalhaVO.setProperty( "LDTDTINIC", per.getDataInicial() );
		detalhaVO.setProperty( "LDTDTFIM", per.getDataFinal() );
		detalhaVO.setProperty( "LDTVALOR", BigDecimalUtil.getRounded( juro, 2 ) );
		detalhaVO.setProperty( "LDTCOMPLEMENTO", "Juros por atraso de " + per.getDifferenceInDays() + " dias" );
		// LDTPARCELA is set only on new rows; the else branch's cast holds because a found row
		// always comes back from buscarDetalhamento as a WrapperVO.
		if ( isNew ) {
			detalhaVO.setProperty( "LDTPARCELA", nuFin );
			dwf.createEntity( "TimDetalhamentoLoteamento", (EntityVO) detalhaVO );
		} else {
			WrapperVO ldtVO = (WrapperVO) detalhaVO;
			ldtVO.persist();
		}
	}	
	
	/**
	 * Follows the same steps as updateJuro, using the fine history code and fine text.
	 */
	public void updateMulta( BigDecimal multa ) throws Exception {		
		if ( BigDecimal.ZERO.compareTo( BigDecimalUtil.getRounded( multa, 2 ) ) >= 0 )
			return;
		DynamicVO detalhaVO = buscarDetalhamento( DefinidorAtrasoUnicos.getHistoricoMulta() );
		boolean isNew = detalhaVO == null;
		if ( isNew ) {
			detalhaVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
			DefinidorAtrasoUnicos modelo = new DefinidorAtrasoUnicos(); 
			modelo.multa( detalhaVO );
		}
		detalhaVO.setProperty( "LDTDTINIC", per.getDataInicial() );
		detalhaVO.setProperty( "LDTDTFIM", per.getDataFinal() );
		detalhaVO.setProperty( "LDTVALOR", BigDecimalUtil.getRounded( multa, 2 ) );
		detalhaVO.setProperty( "LDTCOMPLEMENTO", "Multa por atraso de " + per.getDifferenceInDays() + " dias" );
		if ( isNew ) {
			detalhaVO.setProperty( "LDTPARCELA", nuFin );
			dwf.createEntity( "TimDetalhamentoLoteamento", (EntityVO) detalhaVO );
		} else {
			WrapperVO ldtVO = (WrapperVO) detalhaVO;
			ldtVO.persist();
		}
	}
	
	public void updateCorrMonet( BigDecimal corrMonet ) throws Exception {		
		// Unlike interest and fine, only an exact rounded zero is skipped, so a negative
		// correction such as -1.50 is still written.
		if ( BigDecimal.ZERO.compareTo( BigDecimalUtil.getRounded( corrMonet, 2 ) ) == 0 )
			return;
		DynamicVO detalhaVO = buscarDetalhamento( DefinidorAtrasoUnicos.getHistoricoCorrMonet() );
		boolean isNew = detalhaVO == null;
		if ( isNew ) {
			detalhaVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimDetalhamentoLoteamento");
			DefinidorAtrasoUnicos modelo = new DefinidorAtrasoUnicos(); 
			modelo.corrMonet( detalhaVO );
		}
		detalhaVO.setProperty( "LDTDTINIC", per.getDataInicial() );
		detalhaVO.setProperty( "LDTDTFIM", per.getDataFinal() );
		detalhaVO.setProperty( "LDTVALOR", BigDecimalUtil.getRounded( corrMonet, 2 ) );
		detalhaVO.setProperty( "LDTCOMPLEMENTO", "Correção monetária por atraso de " + per.getDifferenceInDays() + " dias" );
		// Applied to both new and existing rows before saving, and only on the correction path.
		DetalhaLoteamBO.definirRecebeRepassa( detalhaVO );
		if ( isNew ) {
			detalhaVO.setProperty( "LDTPARCELA", nuFin );
			dwf.createEntity( "TimDetalhamentoLoteamento", (EntityVO) detalhaVO );
		} else {
			WrapperVO ldtVO = (WrapperVO) detalhaVO;
			ldtVO.persist();
		}
	}
	
	
	
}
