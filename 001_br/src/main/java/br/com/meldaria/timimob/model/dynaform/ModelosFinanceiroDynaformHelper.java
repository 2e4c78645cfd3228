/*
 * Works out which child relations of the financial entity to hide by querying the data dictionary.
 * The query finds every instance linked from the 'Financeiro' instance through the NUFIN field of
 * TGFFIN. It joins the returned names into one comma-terminated string and then splits that string
 * back into a list.
 */
package br.com.meldaria.timimob.model.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class ModelosFinanceiroDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {

		StringBuilder sql = new StringBuilder();
		// Each row yields a name followed by a comma, so the string built below always ends with a
		// trailing comma.
		sql.append(" SELECT D.NOMEINSTANCIA||',' INSTANCIA  ");
		sql.append(" FROM TDDLIG L  ");
		sql.append(" INNER JOIN TDDINS D ON D.NUINSTANCIA = L.NUINSTDEST  ");
		sql.append(" INNER JOIN TDDINS O ON O.NUINSTANCIA = L.NUINSTORIG  ");
		sql.append(" INNER JOIN TDDLGC LC ON LC.NUINSTORIG = L.NUINSTORIG  ");
		sql.append(" AND LC.NUINSTDEST = L.NUINSTDEST  ");
		sql.append(" AND LC.NUCAMPOORIG = (  ");
		sql.append(" 	SELECT NUCAMPO  ");
		sql.append(" 	FROM TDDCAM  ");
		sql.append(" 	WHERE NOMETAB = 'TGFFIN'  ");
		sql.append(" 	AND NOMECAMPO = 'NUFIN')  ");
		sql.append(" WHERE O.NOMEINSTANCIA = 'Financeiro' ");

		ResultSetVisitor rsetv = new ResultSetVisitor();
		Query q = new Query(sql.toString(), rsetv);
		q.execute();

		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> row : rsetv.getRows()) {
			sb.append(String.valueOf(row.get("INSTANCIA")));
		}

		// With no rows the string is empty, so null is returned instead of an empty list; a single
		// name of up to two characters plus its comma also returns null.
		if (sb.length() <= 3) {
			return null;
		}

		// Example: rows "A," and "B," give "A,B,"; dropping the last character gives "A,B", which
		// splits into [A, B].
		return Arrays.asList(sb.substring(0, sb.length() - 1).split(","));
	}

}
