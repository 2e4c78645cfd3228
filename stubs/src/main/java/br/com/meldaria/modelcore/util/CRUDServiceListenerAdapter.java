// Stand-in for the ERP host's screen CRUD listener base class (not the real product): the hooks the host's CRUD
// service runs around a save or delete made on the screen of the entity it is registered on.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import org.jdom.Element;

public class CRUDServiceListenerAdapter {

	public void beforeInsert(DynamicVO vo) throws Exception {
	}

	public void afterInsert(DynamicVO vo) throws Exception {
	}

	public void beforeUpdate(DynamicVO vo) throws Exception {
	}

	public void afterUpdate(DynamicVO vo) throws Exception {
	}

	public void beforeDelete(DynamicVO vo) throws Exception {
	}

	public void afterDelete(DynamicVO vo) throws Exception {
	}

	/** Lets the listener change the metadata request of the screen's grid before the host answers it. */
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		return dataSetMetadata;
	}
}
