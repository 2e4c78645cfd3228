/*
 * Lets the helper stream rows through a proxy: visitSql stores the layout SQL, and wrapper builds
 * the ResultSetHandler proxy with that SQL and itself as callback. visitRow runs gerarBoleto for
 * each NUFIN in a transaction on the topmost session handle. visitSql must run before wrapper, or
 * the handler receives a null SQL.
 */
package br.com.meldaria.timimob.model.utils.edi;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;

public class ResultSetListeners implements ResultSetWrapper, ResultSetVisitorSql, EventResultSetBeforeSelectRow {
	private static Constructor<?> constructorResultSetProxyClass;
	private String sql;
	private GeraEDIHelper geraEDIBoletoHelper;

	public ResultSetListeners(GeraEDIHelper geraEDIBoletoHelper) {
		super();
		this.geraEDIBoletoHelper = geraEDIBoletoHelper;
	}

	@Override
	public void visitSql(DynamicVO remessaVO, String sql) {
		this.sql = sql;
	}

	@Override
	public ResultSet wrapper(ResultSet rset) throws Exception {

		// The proxy class constructor is cached in a static field and shared by all instances.
		if (constructorResultSetProxyClass == null) {
			Class<?> resultSetProxyClass = Proxy.getProxyClass(getClass().getClassLoader(), ResultSet.class);
			constructorResultSetProxyClass = resultSetProxyClass.getConstructor(InvocationHandler.class);
		}
		ResultSetHandler handler = new ResultSetHandler(rset, sql, this);
		return (ResultSet) constructorResultSetProxyClass.newInstance(handler);

	}

	@Override
	public void visitRow(final BigDecimal nuFin) throws Exception {
		try {
			JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					geraEDIBoletoHelper.gerarBoleto(nuFin);
				}
			});
		} catch (Exception exc) {
			// Logs the failing NUFIN, then rethrows, which stops the proxied iteration.
			System.out.println("LOG IMOBILIARIA Listeners.visitRow: NUFIN: " + nuFin);
			throw exc;
		}
	}

}
