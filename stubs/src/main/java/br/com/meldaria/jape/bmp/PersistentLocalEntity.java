// Stand-in for the ERP host's persistent entity (not the real product): a row of an entity, read and written
// through its value object.
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.EntityVO;

import javax.ejb.EJBLocalObject;

public interface PersistentLocalEntity extends EJBLocalObject {
	EntityVO getValueObject() throws PersistenceException;

	EntityVO getValueObject(String name) throws PersistenceException;

	EntityVO getValueObject(String name, int loadPolicy) throws PersistenceException;

	void setValueObject(EntityVO vo) throws PersistenceException;

	boolean isValid();

	void makeActive();
}
