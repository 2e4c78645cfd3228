// Stand-in for the ERP host's persistence event (not the real product): what an entity listener receives.
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;

public class PersistenceEvent {
	public static final int INSERT = 0;
	public static final int UPDATE = 1;
	public static final int DELETE = 2;
	// what getType() tells a listener, as the host numbers the phases of a write
	public static final int BEFORE_INSERT = 0;
	public static final int AFTER_INSERT = 1;
	public static final int BEFORE_DELETE = 2;
	public static final int AFTER_DELETE = 3;
	public static final int BEFORE_UPDATE = 4;
	public static final int AFTER_UPDATE = 5;

	private final int type;
	private final DynamicVO vo;
	private final DynamicVO oldVO;
	private final ModifingFields modifingFields;
	private final EntityDAO targetDAO;

	public PersistenceEvent(int type, DynamicVO vo, DynamicVO oldVO, ModifingFields modifingFields, EntityDAO targetDAO) {
		this.type = type;
		this.vo = vo;
		this.oldVO = oldVO;
		this.modifingFields = modifingFields;
		this.targetDAO = targetDAO;
	}

	public int getType() {
		return type;
	}

	public DynamicVO getVo() {
		return vo;
	}

	public DynamicVO getOldVO() {
		return oldVO;
	}

	public ModifingFields getModifingFields() {
		return modifingFields;
	}

	public Object getEntityProperty(String name) {
		return vo.getProperty(name);
	}

	public EntityDAO getTargetDAO() {
		return targetDAO;
	}
}
