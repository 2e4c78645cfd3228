// Stand-in for the ERP host's pre-persist entity state (not the real product): a value object about to be written,
// with its entity, as the host's commercial central takes it.
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;

public class PrePersistEntityState {
	private final String entityName;
	private final DynamicVO newVO;

	private PrePersistEntityState(String entityName, DynamicVO newVO) {
		this.entityName = entityName;
		this.newVO = newVO;
	}

	public static PrePersistEntityState build(EntityFacade dwf, String entityName, DynamicVO newVO) throws Exception {
		return new PrePersistEntityState(entityName, newVO);
	}

	/**
	 * The old value object and the entity given (the row the value object was read from) are a model only: the write
	 * goes to the row the value object's key names, a new row when the key is empty.
	 */
	public static PrePersistEntityState build(EntityFacade dwf, String entityName, DynamicVO newVO, DynamicVO oldVO,
			PersistentLocalEntity entity) throws Exception {
		return new PrePersistEntityState(entityName, newVO);
	}

	public String getEntityName() {
		return entityName;
	}

	public DynamicVO getNewVO() {
		return newVO;
	}
}
