/*
 * Fills in a note built from a model note, for an amount taken from the contract's LTVRECAADM
 * field. visitModeloNota rounds that amount and checks that the installments in DadosGeracao add
 * up to it. It then copies company, project, cost center, city, partner, dates and negotiation
 * type into the model header, filling cost center, project and city only where the model leaves
 * them zero. getItensNota returns a single item priced at the same amount. It relies on codEmp,
 * timModeloNotaVO, vlrNota and codVol, which visitModeloNota sets, so it must be called after that
 * method.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.geradores;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.NumberUtil;
import br.com.meldaria.timimob.model.utils.nota.GeraNotaStrategy;
import br.com.meldaria.timimob.model.utils.nota.TipoNegociacaoInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NotaRecaStrategy implements GeraNotaStrategy {

	private EntityFacade dwfFacade;
	private DadosGeracao params;
	private DynamicVO contratoVO;
	private DynamicVO loteVO;	
	private DynamicVO loteamentoVO;
	private BigDecimal codEmp;
	/**
	 * Stays null when the model note has no CNFCODPROD, and is then written to the item as is.
	 */
	private String codVol;
	/**
	 * Note amount rounded to two places; it becomes the header VLRNOTA and the item's unit, total
	 * and cost values.
	 */
	private BigDecimal vlrNota; 
	
	private DynamicVO modeloNotaVO;
	private DynamicVO timModeloNotaVO;	
	private DynamicVO imobiliariaVO;

	public NotaRecaStrategy(
		DynamicVO contratoVO, DynamicVO loteVO, DynamicVO loteamentoVO, DadosGeracao params 
	) throws Exception {
		
		this.contratoVO = contratoVO;
		this.loteVO = loteVO;
		this.loteamentoVO = loteamentoVO;
		this.params = params;
		dwfFacade = EntityFacadeFactoryW.newEntityFacade();	
		
	}
	
	/**
	 * Sets imobiliariaVO, which injetarCidade reads, so it must run before that step; the cost
	 * center is replaced only when the model has none or zero.
	 */
	private void injetarDadosImobiliaria() throws Exception {		
		imobiliariaVO = contratoVO.asDymamicVO( "TimImobiliaria" );
		BigDecimal centroResultado = modeloNotaVO.asBigDecimalOrZero( "CODCENCUS" );
		if ( BigDecimal.ZERO.compareTo( centroResultado ) == 0 ) {
			modeloNotaVO.setProperty( "CODCENCUS", imobiliariaVO.asBigDecimal( "IMBCODCENCUSLOTEAMENTO" ) );
		}
	}
	
	/**
	 * Company and negotiating company are always overwritten, while the project is taken from the
	 * development only when the model lacks one.
	 */
	private void injetarDadosLoteamento() throws Exception {
		codEmp = loteamentoVO.asBigDecimal( "LOTEMPRESA" );
		BigDecimal codProj = modeloNotaVO.asBigDecimalOrZero( "CODPROJ" );
		if ( BigDecimal.ZERO.compareTo( codProj ) == 0 ) {
			codProj = loteamentoVO.asBigDecimal( "LOTPROJETO" );
			modeloNotaVO.setProperty( "CODPROJ", codProj );
		}	
		modeloNotaVO.setProperty( "CODEMP", codEmp );
		modeloNotaVO.setProperty( "CODEMPNEGOC", codEmp );
	}
	
	private void injetarComprador() throws Exception {		
		modeloNotaVO.setProperty( "CODPARC", params.parcNota );		
	}
	
	private void injetarCidade() throws Exception {
		BigDecimal codCid = modeloNotaVO.asBigDecimalOrZero( "CODCID" );
		if ( BigDecimal.ZERO.compareTo( codCid ) == 0 ) {
			DynamicVO empVO = imobiliariaVO.asDymamicVO( "Empresa" );
			codCid = empVO.asBigDecimal( "CODCID" );
			modeloNotaVO.setProperty( "CODCID", codCid );
		}
	}	
	
	private BigDecimal buscarCodTipVenda() throws Exception {		
		// Negotiation type is chosen from the installment count: three due dates in mapaParcelas
		// give TipoNegociacaoInfo(3).
		TipoNegociacaoInfo tipNegInfo = new TipoNegociacaoInfo( new BigDecimal( params.mapaParcelas.size() ) );		
		return tipNegInfo.getCodTipoNegociacao();
	}
	
	/**
	 * The local vlrNota shadows the field; the field, set before this call, is the value the sum
	 * is checked against.
	 */
	private void validarAlteracaoParcelas( Map<Timestamp, BigDecimal> dadosParcelas, Timestamp dhNota ) throws Exception {
		Timestamp dtVcto = null;
		BigDecimal valorDesdob = BigDecimal.ZERO;
		BigDecimal vlrNota = BigDecimal.ZERO;
		for ( Map.Entry<Timestamp, BigDecimal> entry : dadosParcelas.entrySet() ) {
			dtVcto = entry.getKey();
			valorDesdob = entry.getValue();
			if ( dtVcto == null ) {
				throw SKError.registry( TSLevel.ERROR, 
					                    "TIM_E01193", 
					                    new MGEModelException( "Data de Vencimento da Parcela inválida ou não foi informada!" ) );
			}
			else if ( ( valorDesdob == null ) || ( valorDesdob.compareTo( BigDecimal.ZERO ) <= 0 ) ) {
				throw SKError.registry( TSLevel.ERROR, 
					                    "TIM_E01194", 
					                    new MGEModelException( "Valor da Parcela inválido ou não foi informado!" ) );
			}
			// Reached only for entries with a date and a positive value, so the sum counts only
			// valid installments.
			vlrNota = vlrNota.add( valorDesdob );
		}
		vlrNota = BigDecimalUtil.getRounded( vlrNota, 2 );		
		// Checked with a 0.01 tolerance: installments of 100.00 and 50.00 round to 150.00 and pass
		// against a note of 150.00.
		if ( !NumberUtil.igual( vlrNota, this.vlrNota, BigDecimal.valueOf( 0.01 ) ) ) {
			throw SKError.registry( TSLevel.ERROR, 
					                "TIM_E01195", 
					                new MGEModelException( "A soma das parcelas não é igual ao valor da nota." ) ); 					                
		}
		
	}
	
	@Override
	public BigDecimal getModeloNota() throws Exception {
		return params.nuNotaModelo;
	}
	
	@Override
	public void visitModeloNota( DynamicVO modeloNotaVO ) throws Exception {		
		this.modeloNotaVO = modeloNotaVO;
		// Must come before validation, which compares the installment sum with this field; a
		// missing LTVRECAADM counts as zero.
		vlrNota = BigDecimalUtil.getRounded( contratoVO.asBigDecimalOrZero( "LTVRECAADM" ), 2 );
		validarAlteracaoParcelas( params.mapaParcelas, params.dtNota );
		DynamicVO TOPNotaNodeloVO = modeloNotaVO.asDymamicVO( "TipoOperacao" );	
		// TIPMOV is copied from the model's operation type, overwriting whatever the header held.
		modeloNotaVO.setProperty( "TIPMOV",  TOPNotaNodeloVO.asString( "TIPMOV" ) );
		injetarDadosImobiliaria();
		injetarDadosLoteamento();
		injetarComprador();		
		injetarCidade();		
		// Model configuration keyed by the model note number; its CNFCODPROD and CNFCODCFO are
		// reused for the item.
		timModeloNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO( "TimModeloNota", params.nuNotaModelo );
		BigDecimal codProd = timModeloNotaVO.asBigDecimalOrZero( "CNFCODPROD" );
		// The product is read only for a nonzero product code, to take its unit of volume.
		if ( BigDecimal.ZERO.compareTo( codProd ) != 0 ) {
			DynamicVO produto = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO( "Produto", codProd );
			codVol = produto.asString( "CODVOL" );
		}
		modeloNotaVO.setProperty( "CODTIPVENDA", buscarCodTipVenda() );
		modeloNotaVO.setProperty( "DTNEG", params.dtNota );
		modeloNotaVO.setProperty( "DTFATUR", params.dtNota );
		modeloNotaVO.setProperty( "DTENTSAI", params.dtNota );		
		modeloNotaVO.setProperty( "VLRNOTA", vlrNota );
		// Marks the note pending, links it to the contract and tags its origin as PC.
		modeloNotaVO.setProperty( "STATUSNOTA", "P" );
		modeloNotaVO.setProperty( "TIMCONTRATOLTV", params.codContrato );
		modeloNotaVO.setProperty( "TIMORIGEM", "PC" );		
	}

	@Override
	public Collection<DynamicVO> getItensNota() throws Exception {		
		// Builds one default item with quantity one, so unit price, total and cost all equal the
		// note amount.
		EntityDAO dao = dwfFacade.getDAOInstance( "ItemNota" ); 
		DynamicVO item = (DynamicVO) dao.getDefaultValueObjectInstance();
		item.setProperty( "CODEMP", codEmp );
		item.setProperty( "CODPROD", timModeloNotaVO.asBigDecimal( "CNFCODPROD" ) );
		item.setProperty( "CODCFO", timModeloNotaVO.asBigDecimal( "CNFCODCFO" ) );
		item.setProperty( "QTDNEG", BigDecimal.ONE );
		item.setProperty( "VLRUNIT", vlrNota );
		item.setProperty( "VLRTOT", vlrNota );// Isso é o valor da nota
		item.setProperty( "VLRCUS", vlrNota );
		item.setProperty( "CONTROLE", "-" );		
		String usoProduto = (String) MGECoreParameter.getParameter( 
				"mge.timlte",
				"br.com.meldaria.timloteamento.parametro.timlteusoprod" 
	        );   
		// USOPROD is set only when the system parameter is present and not empty; otherwise the
		// item keeps its default.
		if ( usoProduto != null && StringUtils.getEmptyAsNull( usoProduto ) != null ) {
			item.setProperty( "USOPROD",  usoProduto );
		}
		item.setProperty( "CODVOL", codVol );
		// Observation records the block and lot of the sold lot, as in "QD: 3, LT: 12".
		item.setProperty( "OBSERVACAO", "QD: " + loteVO.asString( "LTEQUADRA" ) + ", LT: " + loteVO.asString( "LTELOTE" ) );		
		List<DynamicVO> itens = new ArrayList<DynamicVO>( );
		itens.add( item );
		return itens;
	}

}
