/*
 * Configures the property form for the renewal and sale flow. Visible fields are limited to the
 * property field set that RenovacaoVendaHelper loads, each prefixed with TIMIMV. The hidden
 * relations are those linked to TimImovel through IMVCODIGO in the data dictionary, plus
 * TimAtendClienteAcompanhamento, but never TimCaracterizacaoObjeto. The toolbar drops add, copy,
 * remove and attachment and keeps the personalized filter at its default.
 */
package br.com.meldaria.timimob.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.timimob.model.imoveis.RenovacaoVendaHelper;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TimRenovacaoVendaDynaformHelper extends DynaformHelperAdapter {

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		
		DynaformToolBarManager toolbarManager = new DynaformToolBarManager();
		toolbarManager.setUseDBNavAddButton(false);
		toolbarManager.setUseDBNavCopyButton(false);
		toolbarManager.setUseDBNavRemoveButton(false);
		toolbarManager.setUseDBNavAttachmentButton(false);

		return toolbarManager;
	}

	public Collection<String> getOnlyVisibleFields() throws Exception {

		Collection<String> visibleFields = new HashSet<String>();

		// loadFields must run before getFieldsImovelSet is read; a new helper is loaded on every
		// call.
		RenovacaoVendaHelper vendaHelper = new RenovacaoVendaHelper();
		vendaHelper.loadFields();
		
		Set<RenovacaoVendaHelper.Field> fieldsImovel = vendaHelper.getFieldsImovelSet();
		for( RenovacaoVendaHelper.Field field : fieldsImovel ) {
			// Names take the TIMIMV.<field> form to match the framework's field keys.
			visibleFields.add( "TIMIMV." + field.getName() );
		}

		return visibleFields;
	}

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {

		Collection<String> relations = new HashSet<String>();
		
		// Same dictionary lookup as the other renewal helpers, with the instance and key field
		// written into the SQL, so the query is run without parameters.
		StringBuilder sql = new StringBuilder();
		sql.append( " SELECT DISTINCT ID.NOMEINSTANCIA ");
		sql.append( " FROM TDDINS I ");
		sql.append( " INNER JOIN TDDLIG L ON L.NUINSTORIG = I.NUINSTANCIA ");
		sql.append( " INNER JOIN TDDINS ID ON ID.NUINSTANCIA = L.NUINSTDEST ");
		sql.append( " WHERE I.NOMEINSTANCIA = 'TimImovel' ");
		sql.append( " AND EXISTS ( ");
		sql.append( " 	SELECT 1 ");
		sql.append( "     FROM TDDLGC LC ");
		sql.append( "     INNER JOIN TDDCAM CO ON CO.NUCAMPO = LC.NUCAMPOORIG  ");
		sql.append( "     WHERE CO.NOMECAMPO = 'IMVCODIGO' ");
		sql.append( "     AND LC.NUINSTORIG = L.NUINSTORIG ");
		sql.append( "     AND LC.NUINSTDEST = L.NUINSTDEST ");
		sql.append( " ) ");

		ResultSetVisitor rset = Query.execute(sql.toString());
		for( Iterator iterator = rset.getRows().iterator(); iterator.hasNext(); ) {
			Map<String, String> row = (Map<String, String>) iterator.next();
			// Each distinct destination name is hidden; the HashSet keeps duplicates out.
			relations.add( row.get("NOMEINSTANCIA") );
		}
		
		// Added after the query so this relation is hidden whether or not a dictionary link exists
		// for it.
		relations.add("TimAtendClienteAcompanhamento");
		// The removal must come after the query loop, otherwise the loop could add this relation
		// back; it keeps TimCaracterizacaoObjeto visible even when the dictionary links it.
		relations.remove("TimCaracterizacaoObjeto");

		return relations;
	}

}
