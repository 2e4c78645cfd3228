/*
 * Builds a real-estate sale invoice from a template invoice header and fills it with data from the
 * sale contract. It first validates the inputs. Then, in one transaction, it changes the template
 * header's values, clears NUNOTA and passes them to CACHelper, whose new header supplies the
 * number stored in nuNota. That number keys one item worth the whole value, the rewritten
 * installments and the payment forms, all taken from the same map. After the transaction, the
 * template may request confirmation; a confirmation failure is reported in the returned message
 * instead of being thrown.
 */
package br.com.meldaria.timimob.model.utils.nota;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;

/**
 * Classe utilizada para gerar as notas imobiliárias.
 *
 */
public class NotaFiscalVendaImvHelper {

	/**
	 * Holds the constructor argument until the transaction overwrites it with the generated
	 * invoice's number, which the message and the confirmation then read.
	 */
	private BigDecimal nuNota;

	public NotaFiscalVendaImvHelper( BigDecimal nuNota ) {
		this.nuNota = nuNota;
	}

	/**
	 * Gera uma nota de venda imobiliária a partir de uma nota modelo, com as parcelas informadas no mapa
	 * (data de vencimento e valor).
	 * 
	 * @return mensagem com o número único da nota gerada e o resultado da confirmação, quando houver
	 * @throws Exception
	 */
	public String gerarNota( final ServiceContext ctx, JapeSession.SessionHandle hnd, final BigDecimal codContratoVenda, final BigDecimal codParc, final BigDecimal nunotaModelo, final BigDecimal vlrNota, final Timestamp dhNota,
			final Map<Timestamp, BigDecimal> mapaParcelasAlteracao ) throws Exception {

		if (codContratoVenda == null) {
			throw (MGEModelException) SKError.registry( TSLevel.ERROR, "TIM_E01467", new MGEModelException( "Para gerar notas é necessário selecionar um Contrato de Venda válido." ) );
		}

		if (codParc == null) {
			throw (MGEModelException) SKError.registry( TSLevel.ERROR, "TIM_E01468",
					new MGEModelException( "Para gerar notas é necessário definir o campo 'Cód Parceiro'." ) );
		}

		if (nunotaModelo == null) {
			throw (MGEModelException) SKError.registry( TSLevel.ERROR, "TIM_E01469",
					new MGEModelException( "Para gerar notas é necessário definir o campo 'Nota Modelo'." ) );
		}

		// compareTo is used so that a value with scale, such as 0.00, also counts as zero, which
		// equals() would not do.
		if (vlrNota == null || BigDecimal.ZERO.compareTo( vlrNota ) == 0) {
			throw (MGEModelException) SKError.registry( TSLevel.ERROR, "TIM_E01470",
					new MGEModelException( "Para gerar notas é necessário definir um valor maior que 0 para o campo 'Vlr. Nota'." ) );
		}

		if (dhNota == null) {
			throw (MGEModelException) SKError.registry( TSLevel.ERROR, "TIM_E01471",
					new MGEModelException( "Para gerar notas é necessário definir o campo 'Dt. Nota'." ) );
		}

		// Negotiation, billing and entry dates all get the start of the day of dhNota.
		final Timestamp dtNota = TimeUtils.clearTime( dhNota );

		// Read before the transaction and reused after it; it supplies the item's product and
		// CNFCODCFO, the project choice and the confirmation flag.
		DynamicVO timModeloNotaVO = (DynamicVO) EntityFacadeFactoryW.newEntityFacade().findEntityByPrimaryKeyAsVO( "TimModeloNota", nunotaModelo );

		hnd.execWithTX( new JapeSession.TXBlock() {

			@Override
			public void doWithTx() throws Exception {

				EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

				// The template header entity is loaded by nunotaModelo; its VO is changed in place
				// and the entity is also passed as the base for both pre-persist states.
				PersistentLocalEntity modeloNotaEntity = dwfFacade.findEntityByPrimaryKey( "CabecalhoNota", new Object[] { nunotaModelo } );
				DynamicVO modeloCabVO = (DynamicVO) modeloNotaEntity.getValueObject();

				modeloCabVO.setProperty( "DHTIPOPER", null );

				// The installment count is the map size: a map with 12 due dates needs exactly one
				// negotiation type whose TIMQTDPARC is 12, otherwise an exception is thrown.
				TipoNegociacaoInfo tipNeg = new TipoNegociacaoInfo(new BigDecimal(mapaParcelasAlteracao.size()));

				modeloCabVO.setProperty( "CODTIPVENDA", tipNeg.getCodTipoNegociacao() );
				modeloCabVO.setProperty( "DHTIPVENDA", null );
				modeloCabVO.setProperty( "DTMOV", null );
				modeloCabVO.setProperty( "HRMOV", null );
				modeloCabVO.setProperty( "NUNOTA", null );

				DynamicVO TOPNotaNodeloVO = modeloCabVO.asDymamicVO( "TipoOperacao" );

				DynamicVO contratoVendaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO( "TimContratoVenda", new Object[] { codContratoVenda } );
				DynamicVO imobiliariaVO = contratoVendaVO.asDymamicVO( "TimImobiliaria" );

				modeloCabVO.setProperty( "TIPMOV", TOPNotaNodeloVO.asString( "TIPMOV" ) );

				// The contract's agency company fills CODEMP, CODEMPNEGOC and later the item's
				// CODEMP.
				BigDecimal codEmp = imobiliariaVO.asBigDecimal( "IMBCODEMP" );

				modeloCabVO.setProperty( "CODEMP", codEmp );
				modeloCabVO.setProperty( "CODEMPNEGOC", codEmp );

				BigDecimal codCid = modeloCabVO.asBigDecimalOrZero( "CODCID" );

				// The city is filled only when the template left it empty or zero; with no company
				// on the agency it stays as it is.
				if (BigDecimal.ZERO.compareTo( codCid ) == 0) {
					DynamicVO empVO = imobiliariaVO.asDymamicVO( "Empresa" );
					if (empVO != null) {
						codCid = empVO.asBigDecimal( "CODCID" );
						modeloCabVO.setProperty( "CODCID", codCid );
					}
				}

				BigDecimal codProj = modeloCabVO.asBigDecimalOrZero( "CODPROJ" );

				// The project is taken from the property's development only when the template has
				// none; CNFPROJCORRBANC "S" picks EPRPROJCORBANCARIO, otherwise EPRPROJETO.
				if (BigDecimal.ZERO.compareTo( codProj ) == 0) {

					DynamicVO imovelVO = contratoVendaVO.asDymamicVO( "TimImovel" );
					if (imovelVO != null) {

						DynamicVO empreendimentoVO = imovelVO.asDymamicVO( "TimEmpreendimento" );
						if (empreendimentoVO != null) {

							if ("S".equals( timModeloNotaVO.asString( "CNFPROJCORRBANC" ) ))
								codProj = empreendimentoVO.asBigDecimal( "EPRPROJCORBANCARIO" );
							else
								codProj = empreendimentoVO.asBigDecimal( "EPRPROJETO" );

							modeloCabVO.setProperty( "CODPROJ", codProj );
						}

					}
				}

				BigDecimal centroResultado = modeloCabVO.asBigDecimalOrZero( "CODCENCUS" );
				// Precedence: the manager's CORCENTROCUSTO if nonzero; else IMBCODCENCUSVENDA when
				// a development exists and EPRLANCAMENTO is not "N" (null included); else
				// IMBCODCENCUSREVENDA, which may store zero.
				if (BigDecimal.ZERO.compareTo( centroResultado ) == 0) {

					DynamicVO gerenteVO = contratoVendaVO.asDymamicVO( "TimCorretorGerente" );

					if (gerenteVO != null && BigDecimal.ZERO.compareTo( gerenteVO.asBigDecimalOrZero( "CORCENTROCUSTO" ) ) != 0) {
						centroResultado = gerenteVO.asBigDecimalOrZero( "CORCENTROCUSTO" );
					} else {
						DynamicVO imovelVO = contratoVendaVO.asDymamicVO( "TimImovel" );
						DynamicVO empreendimentoVO = imovelVO != null ? imovelVO.asDymamicVO( "TimEmpreendimento" ) : null;

						if (empreendimentoVO != null && !"N".equals( empreendimentoVO.asString( "EPRLANCAMENTO" ) ))
							centroResultado = imobiliariaVO.asBigDecimalOrZero( "IMBCODCENCUSVENDA" );
						else
							centroResultado = imobiliariaVO.asBigDecimalOrZero( "IMBCODCENCUSREVENDA" );

					}

					modeloCabVO.setProperty( "CODCENCUS", centroResultado );
				}

				// These fields always replace the template's values.
				modeloCabVO.setProperty( "CODPARC", codParc );
				modeloCabVO.setProperty( "TIMCONTRATOVENDA", codContratoVenda );

				modeloCabVO.setProperty( "DTNEG", dtNota );
				modeloCabVO.setProperty( "DTFATUR", dtNota );
				modeloCabVO.setProperty( "DTENTSAI", dtNota );

				// The header gets the value rounded to 2 decimals, while the item below keeps
				// vlrNota unrounded.
				modeloCabVO.setProperty( "VLRNOTA", BigDecimalUtil.getRounded( vlrNota, 2 ) );

				JapeSessionContext.putProperty( "br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE );

				PrePersistEntityState cabPreState = PrePersistEntityState.build( dwfFacade, "CabecalhoNota", modeloCabVO, null, modeloNotaEntity );

				CACHelper cacHelper = new CACHelper();
				BarramentoRegra bRegrasCab = cacHelper.incluirAlterarCabecalho( ctx, cabPreState );

				DynamicVO newCabVO = bRegrasCab.getState().getNewVO();

				// A null new VO aborts the transaction with TIM_E01472, so no item or installments
				// are written.
				if (newCabVO == null)
					throw (Exception) SKError.registry( TSLevel.ERROR, "TIM_E01472",
							new Exception( "Erro interno: não foi possível incluir a nota." ) );

				// From here on, the item, installments and payment forms refer to the new invoice,
				// not the template.
				nuNota = newCabVO.asBigDecimal( "NUNOTA" );

				EntityDAO dao = dwfFacade.getDAOInstance( "ItemNota" );
				// The item starts from the DAO defaults and is one unit at the full value, so unit
				// value and total are equal.
				DynamicVO newITEVO = (DynamicVO) dao.getDefaultValueObjectInstance();

				newITEVO.setProperty( "CODEMP", codEmp );
				newITEVO.setProperty( "CODPROD", timModeloNotaVO.asBigDecimal( "CNFCODPROD" ) );
				newITEVO.setProperty( "CODCFO", timModeloNotaVO.asBigDecimal( "CNFCODCFO" ) );

				newITEVO.setProperty( "QTDNEG", BigDecimal.ONE );
				newITEVO.setProperty( "VLRUNIT", vlrNota );
				newITEVO.setProperty( "VLRTOT", vlrNota );
				newITEVO.setProperty( "VLRCUS", vlrNota );

				PrePersistEntityState itePreState = PrePersistEntityState.build( dwfFacade, "ItemNota", newITEVO, null, modeloNotaEntity );

				ArrayList<PrePersistEntityState> itens = new ArrayList<PrePersistEntityState>();
				itens.add( itePreState );

				cacHelper.incluirAlterarItem( nuNota, ctx, itens, true );

				// Installments are rewritten only after the header and item exist; the payment
				// forms follow, both built from the same map.
				AlteraParcelasHelper alteraHelper = new AlteraParcelasHelper( nuNota );
				alteraHelper.alterarParcelas( mapaParcelasAlteracao );
				
				FormaPagamentoHelper formaHelper = new FormaPagamentoHelper();
				formaHelper.salvaFormaPagamento(mapaParcelasAlteracao, nuNota);
				
			}

		} );

		// This is reached only after the transaction commits, so nuNota now holds the new number.
		String mensagem = "Foi gerada a nota de Nº Único: " + nuNota.toString();

		// Confirmation runs outside the transaction; if it fails, the invoice stays generated and
		// the error text is appended to the message.
		if ("S".equals( timModeloNotaVO.asString( "CNFCONFIRMARNOTA" ) )) {
			try {
				CACHelper cacHelper = new CACHelper();
				cacHelper.processarConfirmacao( nuNota );
				mensagem += ". Nota Confirmada com sucesso.";
			} catch (Exception e) {
				mensagem += ". Erro ao tentar confirmar:" + e.getMessage();
				e.printStackTrace();
			}
		}

		return mensagem;
	}

}
