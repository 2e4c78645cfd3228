/*
 * Drives a ResultSet proxy that turns a list of NUFIN keys into one query per key. The constructor
 * drains the given result set for its keys and prepares a reusable query filtered by NUFIN. Each
 * proxied next() closes the current result, calls visitRow for the next key, then re-queries and
 * positions on that key's first row.
 */
package br.com.meldaria.timimob.model.utils.edi;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResultSetHandler implements InvocationHandler {

	public ResultSetHandler(ResultSet rset, String sql, EventResultSetBeforeSelectRow beforeSelectRow) throws Exception {
		super();
		this.rset = rset;
		this.beforeSelectRow = beforeSelectRow;
		List<BigDecimal> finList = new ArrayList<BigDecimal>();
		// The original result set is fully consumed here and must have a NUFIN column.
		while (rset.next()) {
			finList.add(rset.getBigDecimal("NUFIN"));
		}
		this.finIter = finList.iterator();
		this.nsql = EntityFacadeFactoryW.newNativeSQL(EntityFacadeFactoryW.newEntityFacade().getJdbcWrapper());
		this.nsql.setReuseStatements(true);
		this.nsql.appendSql(sql);
		// The given SQL must end where an AND condition is valid.
		this.nsql.appendSql(" AND NUFIN = :NUFINPARAM ");
	}

	private Iterator<BigDecimal> finIter;
	private NativeSql nsql;
	private ResultSet rset;
	private EventResultSetBeforeSelectRow beforeSelectRow;

	private boolean next() throws Exception {
		close();
		boolean hasNext = finIter.hasNext();
		if (hasNext) {
			BigDecimal nuFin = finIter.next();
			beforeSelectRow.visitRow(nuFin);
			this.nsql.setNamedParameter("NUFINPARAM", nuFin);
			rset = this.nsql.executeQuery();
			// A key whose query returns no row makes next() return false, ending iteration even if
			// keys remain.
			hasNext = rset.next();
		}
		return hasNext;
	}

	private void close() throws Exception {
		if (rset != null) {
			rset.close();
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object args[]) throws Throwable {
		if ("next".equals(method.getName())) {
			return next();
		} else if ("close".equals(method.getName())) {
			close();
			return null;
		} else {
			// Every other call, such as getString, goes to the current per-key result set.
			return method.invoke(rset, args);
		}
	}

}
