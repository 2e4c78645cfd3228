/*
 * Configures a form over TGFFIN financial records. It hides one child relation and turns off the
 * personalized filter. It also hides every non-additional TGFFIN field unless the data dictionary
 * flags it with timVisible = 'S'. getIgnoredFields and isVisibleField both key on that same
 * timVisible property, so a flagged field is neither ignored nor left hidden.
 */
package br.com.meldaria.timimob.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class AlugueisRepassesDynaformHelper extends DynaformHelperAdapter{

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {

		return Arrays.asList("TimDetalhamentoLoteamento");
	}

	@Override
	public Collection<String> getIgnoredFields() throws Exception {

		StringBuilder sql = new StringBuilder();
		// Builds fully qualified names such as "TGFFIN.NUFIN", the table name, a dot and the field
		// name, which is the format the ignored-field list is matched against.
		sql.append(" SELECT concatstr(concatstr(NOMETAB, '.'), NOMECAMPO) AS NOMECAMPO_COMPLETO ");
		sql.append(" FROM TDDCAM ");
		sql.append(" WHERE NOMETAB='TGFFIN' ");
		// Fields marked as additional are never ignored, and a null ADICIONAL counts as not
		// additional, so those fields fall under the exclusion rule.
		sql.append(" AND (ADICIONAL <> 'S' OR ADICIONAL IS NULL ) ");
		sql.append(" AND NOT EXISTS ( ");
		sql.append(" 	SELECT 1 ");
		sql.append(" 	FROM TDDPCO ");
		sql.append(" 	WHERE TDDPCO.NUCAMPO = TDDCAM.NUCAMPO ");
		sql.append(" 	AND TDDPCO.NOME = 'timVisible' ");
		// Only the first character of the property value is compared, so any value starting with
		// 'S' exempts the field from being ignored.
		sql.append(" 	AND CAST(TDDPCO.VALOR AS VARCHAR(1)) = 'S' ");
		sql.append(" ) ");

		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(sql.toString(), rset );
		query.execute();

		Collection<String> ignoredFields = new ArrayList<String>();
		// Copies the column values into a new list; when the query returns no rows, the result is
		// an empty list and no field is ignored.
		for( String field : (List<String>) rset.getList("NOMECAMPO_COMPLETO")) {
			ignoredFields.add(field);
		}

		return ignoredFields;
	}

	@Override
	public boolean isVisibleField(FieldMetadata fieldMetadata) throws Exception {

		// This only ever switches visibility on, case-insensitively; a field without the flag
		// keeps whatever visibility its metadata already had.
		if ("S".equalsIgnoreCase(fieldMetadata.getProperty( "timVisible" ))) {
			fieldMetadata.setVisible( true );
		}

		return fieldMetadata.isVisible();
	}

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {

		DynaformToolBarManager manager = new DynaformToolBarManager();
		manager.setUsePersonalizedFilter(false);
		return manager;
	}

}
