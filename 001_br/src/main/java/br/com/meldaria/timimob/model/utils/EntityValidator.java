/*
 * Checks field values for a named entity and uses its metadata to put the field's label into the
 * error message. A failed check throws an MGEModelException registered under error code
 * TIM_E01576.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class EntityValidator {

	private EntityMetadata meta;

	public EntityValidator(String entityName) throws Exception {
		this.meta = new EntityMetadata(entityName);
	}

	/**
	 * A missing value throws; a present value returns without effect.
	 */
	public void required(String field, Object valor) throws Exception {

		if (valor == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01576",
					new MGEModelException("O campo \"" + meta.getFieldLabel(field) + "\" é obrigatório"));
		}

		if (valor instanceof String) {
			// A string that StringUtils.getEmptyAsNull maps to null counts as missing, just like a
			// null value.
			if(StringUtils.getEmptyAsNull((String)valor) == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01576",
						new MGEModelException("O campo \"" + meta.getFieldLabel(field) + "\" é obrigatório"));
			}
		}
	}

	public void maiorZero(String field, BigDecimal valor) throws Exception {
	}
}
