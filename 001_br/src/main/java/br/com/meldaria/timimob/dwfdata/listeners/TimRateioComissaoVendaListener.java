/*
 * Checks a commission-split row against its sale contract before insert, and before update when
 * the basis or percentage changes. The stored value must match the percentage applied to a base
 * chosen by RCLAPLICARSOBRE: the sale's CLACOMISSAOVALOR for "CR", the agreed commission
 * (ADMDFCOMISSAO percent of ADMDFPRECODEVENDA from the linked administration contract) for "CA",
 * or that contract's ADMDFPRECODEVENDA for "VA". Any other basis passes without comparison.
 * Mismatches beyond a tolerance raise registered MGEModelException errors whose texts use field
 * labels from the entity's metadata.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class TimRateioComissaoVendaListener  extends PersistenceEventAdapter{
	
	private static final long serialVersionUID = 1L;
	private static final String RCLAPLICARSOBRE = "RCLAPLICARSOBRE";
	private static final String RCLPERCENTUAL = "RCLPERCENTUAL";
	private static final String RCLVALOR = "RCLVALOR";
	private static final String CLACOMISSAOVALOR = "CLACOMISSAOVALOR";
	private static final String CLACORRBANCARIO = "CLACORRBANCARIO";
	private static final String ADMDFPRECODEVENDA = "ADMDFPRECODEVENDA";
	private static final String ADMDFCOMISSAO = "ADMDFCOMISSAO";

	@Override
	public void beforeInsert( PersistenceEvent event ) throws Exception {
		validaValor( (DynamicVO) event.getVo() );
	}
	
	@Override
	public void beforeUpdate( PersistenceEvent event ) throws Exception {
		ModifingFields modFields = event.getModifingFields();
	
		// Changing only RCLVALOR does not trigger the check; the field names are passed as one
		// comma-separated string.
		if (modFields.isModifingAny(RCLAPLICARSOBRE + "," + RCLPERCENTUAL)) {
			validaValor((DynamicVO) event.getVo());
		}
	}
	
	private void validaValor(DynamicVO rateioVO) throws Exception {
	
		EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	
		String aplicarSobre = rateioVO.asString(RCLAPLICARSOBRE);
		
		BigDecimal percentual = rateioVO.asBigDecimal(RCLPERCENTUAL);
	
		BigDecimal valor = rateioVO.asBigDecimal(RCLVALOR);
	
		if (percentual != null) {
			// From here percentual is a fraction, e.g. 10 becomes 0.10, and the later comparisons
			// are done in that unit.
			percentual = BigDecimalUtil.divide(percentual, new BigDecimal(100), 64);
		}
	
		aplicarSobre = StringUtils.getEmptyAsNull(aplicarSobre);
	
		// Rows with no basis (empty text counts as none), no percentage or a zero percentage are
		// not validated at all.
		if ((aplicarSobre != null) && (percentual != null)
				&& (percentual.compareTo(BigDecimal.ZERO) != 0)) {
			// A non-zero percentage with a missing or zero value is rejected before the sale
			// contract is read.
			if ((valor == null) || (valor.compareTo(BigDecimal.ZERO) == 0)) {
	
				EntityMetadata rateioMetadata = new EntityMetadata(
						"TimRateioComisaoVenda");
				throw (MGEModelException) SKError.registry(
						TSLevel.ERROR,
						"TIM_E01549",
						new MGEModelException("O campo \""
								+ rateioMetadata.getFieldLabel(RCLVALOR)
								+ "\" não foi calculado."));
	
			}
	
			// RCLCONTRATO is looked up as the primary key of the sale contract.
			DynamicVO vendaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO(
					"TimContratoVenda",
					rateioVO.asBigDecimal("RCLCONTRATO"));
	
			BigDecimal comissaoValorVenda = vendaVO
					.asBigDecimal(CLACOMISSAOVALOR);
	
			BigDecimal vlrCorrBanc = vendaVO
					.asBigDecimal(CLACORRBANCARIO);
	
			if (aplicarSobre.equals("CR")) {
	
				// Derives the fraction the value represents of the sale's commission, e.g. 500
				// over 5000 gives 0.10; esperado is the same figure in percent, 10, for the
				// message.
				BigDecimal percCalculado = BigDecimalUtil.divide(valor,
						comissaoValorVenda, 64);
	
				BigDecimal esperado = percCalculado.multiply(new BigDecimal(100));
	
				percCalculado = percentual.subtract(percCalculado).abs();
				// The 0.01 tolerance is in fraction units, so it allows a gap of one percentage
				// point: 10% entered against a derived 10.8% passes, against 11.5% fails.
				if (percCalculado.compareTo(new BigDecimal("0.01")) > 0) {
					EntityMetadata rateioMetadata = new EntityMetadata(
							"TimRateioComisaoVenda");
					throw (MGEModelException) SKError
							.registry(
									TSLevel.ERROR,
									"TIM_E00352",
									new MGEModelException(
											"O valor calculado para o campo \""
													+ rateioMetadata
															.getFieldLabel(RCLVALOR)
													+ "\" com base em "
													+ rateioMetadata
															.getFieldOptionLabel(
																	RCLAPLICARSOBRE,
																	"CR")
													+ " ("
													+ BigDecimalUtil
															.formatCurrency(
																	vlrCorrBanc,
																	2)
													+ ") esta incorreto. Percentual esperado: ("
													+ BigDecimalUtil
															.formatCurrency(
																	esperado,
																	2) + "%)."));
				}
	
			} else if (aplicarSobre.equals("CA")) {
	
				DynamicVO contratoAdmVO = vendaVO.asDymamicVO("TimContratoAdm");
	
				BigDecimal valorVendaAdm = contratoAdmVO
						.asBigDecimal(ADMDFPRECODEVENDA);
	
				// Agreed commission is ADMDFCOMISSAO as a fraction times the sale price, e.g. 6%
				// of 200000 gives 12000; a value of 1200 then derives 0.10.
				BigDecimal comissaoAdm = BigDecimalUtil.divide(
						contratoAdmVO.asBigDecimal(ADMDFCOMISSAO),
						new BigDecimal(100), 64);
	
				BigDecimal valorComissaoAcertada = comissaoAdm
						.multiply(valorVendaAdm);
	
				BigDecimal percentualCalc = BigDecimalUtil.divide(valor,
						valorComissaoAcertada, 64);
	
				BigDecimal diferenca = percentual.subtract(percentualCalc);
				// Absolute difference taken by hand, checked against the same one-point tolerance
				// as the CR branch.
				diferenca = (diferenca.compareTo(BigDecimal.ZERO) >= 0 ? diferenca
						: diferenca.multiply(new BigDecimal(-1)));
				if (diferenca.compareTo(new BigDecimal("0.01")) > 0) {
	
					EntityMetadata rateioMetadata = new EntityMetadata(
							"TimRateioComisaoVenda");
	
					// The entered percentage is re-read from the VO because percentual now holds
					// the fraction.
					String msg = "O valor do campo \""
							+ rateioMetadata.getFieldLabel(RCLPERCENTUAL)
							+ "\" ("
							+ BigDecimalUtil.formatCurrency(rateioVO.asBigDecimal(RCLPERCENTUAL), 2)
							+ "%) não esta de acordo com o percentual ("
							+ BigDecimalUtil.formatCurrency(percentualCalc.multiply(new BigDecimal(100)), 2)
							+ "%) utilizado para calcular \""
							+ rateioMetadata.getFieldLabel(RCLVALOR) + "\""
							+ " (" + BigDecimalUtil.formatCurrency(valor, 2) + ").";
	
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00351",
								new MGEModelException(msg));
	
				}
	
			} else if (aplicarSobre.equals("VA")) {
	
				DynamicVO contratoAdmVO = vendaVO.asDymamicVO("TimContratoAdm");
	
				BigDecimal valorVendaAdm = contratoAdmVO.asBigDecimal(ADMDFPRECODEVENDA);
	
				// Here the base is the sale price itself, e.g. a value of 20000 on 200000 derives
				// 0.10.
				BigDecimal percentualCalc = BigDecimalUtil.divide(valor,
						valorVendaAdm, 64);
	
				BigDecimal diferenca = percentual.subtract(percentualCalc);
				diferenca = (diferenca.compareTo(BigDecimal.ZERO) >= 0 ? diferenca
						: diferenca.multiply(new BigDecimal(-1)));
	
				if (diferenca.compareTo(new BigDecimal("0.01")) > 0) {
					EntityMetadata rateioMetadata = new EntityMetadata(
							"TimRateioComisaoVenda");
					// This message shows percentual scaled back by 100 and prints valor
					// unformatted.
					String msg = "O valor do campo \""
							+ rateioMetadata.getFieldLabel(RCLPERCENTUAL)
							+ "\" ("
							+ BigDecimalUtil.formatCurrency(percentual.multiply(
											new BigDecimal(100)), 2)
									+ "%) não esta de acordo com o percentual ("
									+ BigDecimalUtil.formatCurrency(
											percentualCalc.multiply(new BigDecimal(
													100)), 2)
									+ "%) utilizado para calcular \""
									+ rateioMetadata.getFieldLabel(RCLVALOR)
									+ "\"" + " (" + valor + ").";
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00351",
									new MGEModelException(msg));
	
				}
	
			}
	
		}
	
	}
}
