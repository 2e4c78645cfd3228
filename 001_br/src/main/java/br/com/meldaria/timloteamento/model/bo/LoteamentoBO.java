/*
 * Validates a development record for the stage "CO". validarCamposObrig runs the owners' share
 * check, then the commission check, then a fixed series of required-field and range checks. It
 * stops at the first failure with a registered error whose message uses field labels from
 * TimLoteamento metadata. permiteAlterar separately blocks edits to five account and company
 * fields once the stored stage is "CO".
 */
package br.com.meldaria.timloteamento.model.bo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class LoteamentoBO {

	/**
	 * Created with each instance and used only to look up the development's owners.
	 */
	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();

	private DynamicVO vo;

	public LoteamentoBO(DynamicVO loteamentoVO) {

		vo = loteamentoVO;

	}

	/**
	 * Owners are matched by LOTCODIGO. Having none is reported as its own error, so a development
	 * without owners never reaches the sum.
	 */
	private void validarPercentPosseProp() throws Exception {
		FinderWrapper finder = new FinderWrapper("TimLoteamentoProprietarios",
				" LTPLOTEAMENTO = ? ",
				new Object[] { vo.asBigDecimal("LOTCODIGO") });

		Collection<DynamicVO> proprietarios = dwf.findByDynamicFinderAsVO(finder);

		if (proprietarios.size() == 0) {
			EntityMetadata meta = new EntityMetadata("TimLoteamento");
			throw SKError.registry(TSLevel.ERROR, "TIM_E01363", new MGEModelException(
					"O(s) proprietário(s) do loteamento deve(m) ser cadastrado(s) antes de mudar o campo \""
							+ meta.getFieldLabel("LOTESTAGIO")
							+ "\" para \""
							+ meta.getFieldOptionLabel("LOTESTAGIO", "CO")
							+ "\"!."));
		}

		BigDecimal percentual = BigDecimal.ZERO;

		for (DynamicVO item : proprietarios) {
			percentual = percentual.add(item.asBigDecimalOrZero("LTPPERCENTUAL"));
		}

		BigDecimal cem = BigDecimal.valueOf(100);

		// The shares must total exactly 100 by compareTo, so scale does not matter (100.00 passes)
		// but rounding does: three owners at 33.33 sum to 99.99 and fail. An owner with no
		// percentage counts as zero.
		if (cem.compareTo(percentual) != 0) {
			EntityMetadata meta = new EntityMetadata("TimLoteamento");
			throw SKError.registry(TSLevel.ERROR, "TIM_E01362", new MGEModelException(
					"O percentual de posse dos proprietários do loteamento deve fechar 100% antes de mudar o campo \""
							+ meta.getFieldLabel("LOTESTAGIO")
							+ "\" para \""
							+ meta.getFieldOptionLabel("LOTESTAGIO", "CO")
							+ "\"!."));
		}
	}

	/**
	 * LOTRECAADM plus LOTSINAL plus LOTRECAPARCEIRO must equal LOTENTRADA exactly; e.g. 2 + 3 + 5
	 * passes against 10. Blank fields count as zero, so four blanks also pass.
	 */
	private void validarPercComissoes() throws Exception {
		BigDecimal entradaPerc = vo.asBigDecimalOrZero("LOTENTRADA");
		BigDecimal somaPerc = vo.asBigDecimalOrZero("LOTRECAADM")
				.add(vo.asBigDecimalOrZero("LOTSINAL"))
				.add(vo.asBigDecimalOrZero("LOTRECAPARCEIRO"));

		if (somaPerc.compareTo(entradaPerc) != 0) {
			EntityMetadata meta = new EntityMetadata("TimLoteamento");
			throw SKError.registry(TSLevel.ERROR, "TIM_E00783", new MGEModelException("A soma dos campos \""
					+ meta.getFieldLabelList("LOTRECAADM,LOTSINAL,LOTRECAPARCEIRO", "\", \"") + "\" deve ser igual ao "
					+ "valor informado no campo \""
					+ meta.getFieldLabel("LOTENTRADA") + "\"  antes de mudar o campo \""
					+ meta.getFieldLabel("LOTESTAGIO")
					+ "\" para \""
					+ meta.getFieldOptionLabel("LOTESTAGIO", "CO")
					+ "\"!."));
		}
	}

	/**
	 * Judged by the stored stage, not the new one, so an update that leaves "CO" and changes a
	 * listed field in the same step is still refused, while one entering "CO" is not checked here.
	 */
	public void permiteAlterar(ModifingFieldsTrigger modFields) throws Exception {
		if ("CO".equals(modFields.getOldValueAsString("LOTESTAGIO"))) {
			String fields = "LOTCONTACORRENTE,LOTCCENTRADA,LOTPROJETO,LOTEMPRESA,LOTIMOBILIARIA";
			if (modFields.isModifingAny(fields)) {
				// The message labels every field modified in this update, not only the five that
				// trigger the check.
				fields = modFields.getModifingFieldsList();
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw SKError.registry(TSLevel.ERROR, "TIM_E01364", new MGEModelException(
						"Não é permitida a alteração do(s) campo(s) \"" + meta.getFieldLabelList(fields, "\", \"")
								+ "\" quando o campo \"" + meta.getFieldLabel("LOTESTAGIO")
								+ "\" estiver com estágio de \""
								+ meta.getFieldOptionLabel("LOTESTAGIO", "CO")
								+ "\"."));
			}
		}
	}

	public void validarCamposObrig() throws Exception {
		// Outside "CO" nothing is validated, and the order of the checks decides which error is
		// shown when several rules fail.
		if ("CO".equals(vo.asString("LOTESTAGIO"))) {
			validarPercentPosseProp();
			validarPercComissoes();

			if (vo.asBigDecimal("LOTCONTACORRENTE") == null) {
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw SKError.registry(TSLevel.ERROR, "TIM_E01365",
						new MGEModelException("Para mudar o estágio para \""
								+ meta.getFieldOptionLabel("LOTESTAGIO", "CO")
								+ "\" é necessário informar o campo \""
								+ meta.getFieldLabel("LOTCONTACORRENTE") + "\"."));
			}

			// LOTCCENTRADA is demanded only when LOTARRAS is strictly positive; zero, blank and
			// negative values need no entry account.
			if (BigDecimal.ZERO.compareTo(vo.asBigDecimalOrZero("LOTARRAS")) < 0
					&& vo.asBigDecimal("LOTCCENTRADA") == null) {
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw SKError.registry(TSLevel.ERROR, "TIM_E01366", new MGEModelException(
						"Quando o campo \"" + meta.getFieldLabel("LOTARRAS")
								+ "\" for informado é necessário definir o campo \""
								+ meta.getFieldLabel("LOTCCENTRADA") + "\"."));
			}

			// With LOTNAOCOBRAR "S", the reason must be non-empty, an empty string counting as
			// missing, and the date must be present.
			if ("S".equals(vo.asString("LOTNAOCOBRAR"))
					&& (StringUtils.getEmptyAsNull(vo.asString("LOTPQNAOCOBRAR")) == null
							|| vo.asTimestamp("LOTDTNAOCOBRAR") == null)) {
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw SKError.registry(TSLevel.ERROR, "TIM_E01367", new MGEModelException(
						"Quando o campo \"" + meta.getFieldLabel("LOTNAOCOBRAR")
								+ "\" for informado é obrigatório informar os campos \""
								+ meta.getFieldLabel("LOTPQNAOCOBRAR") + "\" e \""
								+ meta.getFieldLabel("LOTDTNAOCOBRAR") + "\"."));
			}

			if (vo.asBigDecimal("LOTMODFINPARC") == null) {
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw SKError.registry(TSLevel.ERROR, "TIM_E01368",
						new MGEModelException("É necessário informar o campo \""
								+ meta.getFieldLabel("LOTMODFINPARC") + "\"."));
			}

			if (vo.asBigDecimal("LOTMODFINRENEGPARC") == null) {
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw SKError.registry(TSLevel.ERROR, "TIM_E01369",
						new MGEModelException("É necessário informar o campo \""
								+ meta.getFieldLabel("LOTMODFINRENEGPARC") + "\"."));
			}

			if (vo.asBigDecimal("LOTINDEXADOR") == null) {
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw SKError.registry(TSLevel.ERROR, "TIM_E01370",
						new MGEModelException("É necessário informar o campo \""
								+ meta.getFieldLabel("LOTINDEXADOR") + "\"."));
			}

			// LOTPERIODICIDADE must be at least 1; blank reads as zero and fails, and so does 0.5.
			if (BigDecimal.ONE.compareTo(vo.asBigDecimalOrZero("LOTPERIODICIDADE")) > 0) {
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw SKError.registry(TSLevel.ERROR, "TIM_E01371",
						new MGEModelException("É necessário informar o campo \""
								+ meta.getFieldLabel("LOTPERIODICIDADE")
								+ "\" com um valor maior ou igual a 1."));
			}

			// Checked with getProperty, so any stored value, zero included, satisfies it.
			if (vo.getProperty("LOTJUROSDOFINANCIAMENTO") == null) {
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw SKError.registry(TSLevel.ERROR, "TIM_E01372",
						new MGEModelException("É necessário informar o campo \""
								+ meta.getFieldLabel("LOTJUROSDOFINANCIAMENTO") + "\"."));
			}

			// Zero or blank late interest and fine are rejected as missing; only values above zero
			// pass.
			if (BigDecimal.ZERO.compareTo(vo.asBigDecimalOrZero("LOTATRASOJUROS")) >= 0) {
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw SKError.registry(TSLevel.ERROR, "TIM_E01373",
						new MGEModelException("É necessário informar o campo \""
								+ meta.getFieldLabel("LOTATRASOJUROS") + "\"."));
			}

			if (BigDecimal.ZERO.compareTo(vo.asBigDecimalOrZero("LOTATRASOMULTA")) >= 0) {
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw SKError.registry(TSLevel.ERROR, "TIM_E01374",
						new MGEModelException("É necessário informar o campo \""
								+ meta.getFieldLabel("LOTATRASOMULTA") + "\"."));
			}

			// A minimum equal to the maximum passes; both blank compare as zero and pass, while a
			// minimum with a blank maximum fails.
			if (vo.asBigDecimalOrZero("LOTMINIMODEPARCELAS").compareTo(vo.asBigDecimalOrZero("LOTMAXIMODEPARCELAS")) > 0) {
				EntityMetadata meta = new EntityMetadata("TimLoteamento");
				throw SKError.registry(TSLevel.ERROR, "TIM_E00795", new MGEModelException("O campo \""
						+ meta.getFieldLabel("LOTMINIMODEPARCELAS") + "\" deve ter um valor menor ou igual a \""
								+ meta.getFieldLabel("LOTMAXIMODEPARCELAS") + "\"."));
			}
		}
	}
}
