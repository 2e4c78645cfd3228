/*
 * Runs native SELECT statements with positional arguments and passes the result set to a visitor.
 * An instance keeps its facade, SQL, arguments and visitor. Each execute opens a session, builds a
 * fresh NativeSql, adds the arguments, lets the visitor read the rows and then closes everything.
 * The static helpers build a Query on a new entity facade, run it once and return the filled
 * visitor. Other helpers narrow that result to a row list, to the first column, or to the first
 * row's first value cast to a given type.
 */
package br.com.meldaria.timimob.model.utils.nativesql;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class Query {

    private EntityFacade dwf;
    private String sql;
    private Object[] args;
    private IResultSetVisitor resultSetVisitor;

    public Query(String sql, IResultSetVisitor resultSetVisitor) {
        // An empty array means the SQL runs with no arguments added.
        this(sql, new Object[]{}, resultSetVisitor);
    }

    public Query(String sql, Object arg, IResultSetVisitor resultSetVisitor) {
        // Each constructor without a facade argument creates a new one through
        // EntityFacadeFactoryW.
        this(EntityFacadeFactoryW.newEntityFacade(), sql, new Object[]{arg}, resultSetVisitor);
    }

    public Query(String sql, Object[] args, IResultSetVisitor resultSetVisitor) {
        this(EntityFacadeFactoryW.newEntityFacade(), sql, args, resultSetVisitor);
    }

    public Query(EntityFacade dwf, String sql, Object arg, IResultSetVisitor resultSetVisitor) {
        this(dwf, sql, new Object[]{arg}, resultSetVisitor);
    }

    public Query(EntityFacade dwf, String sql, Object[] args, IResultSetVisitor resultSetVisitor) {
        this.dwf = dwf;
        this.sql = sql;
        this.args = args;
        this.resultSetVisitor = resultSetVisitor;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setArgument(Object arg) {
        setArguments(new Object[]{arg});
    }

    public void setArguments(Object[] args) {
        this.args = args;
    }

    public void setResultSetVisitor(IResultSetVisitor resultSetVisitor) {
        this.resultSetVisitor = resultSetVisitor;
    }

    /**
     * The args array must not be null, since the loop iterates it directly.
     */
    public void execute() throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql nsql = null;
        ResultSet rset = null;
        try {
            jdbc = dwf.getJdbcWrapper();
            nsql = EntityFacadeFactoryW.newNativeSQL(jdbc);
            nsql.appendSql(sql);
            // Arguments are added in array order.
            for (Object arg : args) {
                nsql.addParameter(arg);
            }
            rset = nsql.executeQuery();
            resultSetVisitor.visit(rset);
        } finally {
            // These close in the reverse order of opening: the result set, then the NativeSql,
            // then the session.
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(nsql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static ResultSetVisitor execute(String sql) throws Exception {
        // An explicit Object[] picks the varargs overload rather than execute(String, Object), so
        // the array is not wrapped a second time.
        return execute(sql, new Object[]{});
    }

    public static ResultSetVisitor execute(String sql, Object arg) throws Exception {
        return execute(sql, new Object[]{arg});
    }

    /**
     * Column labels become the map keys. Each call uses its own session, which closes before the
     * method returns.
     */
    public static ResultSetVisitor execute(String sql, Object... args) throws Exception {
        ResultSetVisitor rset = new ResultSetVisitor();
        Query query = new Query(sql, args, rset);
        query.execute();
        return rset;
    }

    public static ResultSetByIndex executeByColIndex(String sql) throws Exception {
        return executeByColIndex(sql, new Object[]{});
    }

    public static ResultSetByIndex executeByColIndex(String sql, Object arg) throws Exception {
        return executeByColIndex(sql, new Object[]{arg});
    }

    public static ResultSetByIndex executeByColIndex(String sql, Object[] args) throws Exception {
        ResultSetByIndex rset = new ResultSetByIndex();
        Query query = new Query(sql, args, rset);
        query.execute();
        return rset;
    }

    public static List<Map<String, Object>> findRows(String sql) throws Exception {
        return findRows(sql, new Object[]{});
    }

    public static List<Map<String, Object>> findRows(String sql, Object arg) throws Exception {
        return findRows(sql, new Object[]{arg});
    }

    public static List<Map<String, Object>> findRows(String sql, Object[] args) throws Exception {
        return execute(sql, args).getRows();
    }

    public static List findList(String sql) throws Exception {
        return findList(sql, new Object[]{});
    }

    public static List findList(String sql, Object arg) throws Exception {
        return findList(sql, new Object[]{arg});
    }

    public static List findList(String sql, Object... args) throws Exception {
        // Takes column 0, the first selected column, from every row; an empty result gives an
        // empty list.
        return executeByColIndex(sql, args).getList(0);
    }

    public static Object findValue(String sql) throws Exception {
        return findValue(sql, new Object[]{});
    }

    public static Object findValue(String sql, Object arg) throws Exception {
        return findValue(sql, new Object[]{arg});
    }

    public static Object findValue(String sql, Object[] args) throws Exception {
        // Returns column 0 of the first row, or null when there are no rows or that value is SQL
        // NULL.
        return executeByColIndex(sql, args).getFirstValue(0);
    }

    public static BigDecimal findBigDecimal(String sql) throws Exception {
        return findBigDecimal(sql, new Object[]{});
    }

    public static BigDecimal findBigDecimal(String sql, Object arg) throws Exception {
        return findBigDecimal(sql, new Object[]{arg});
    }

    public static BigDecimal findBigDecimal(String sql, Object... args) throws Exception {
        // The cast works for numeric columns because ResultSetByIndex reads every numeric type it
        // lists as BigDecimal. Any other non-null column type throws ClassCastException.
        return (BigDecimal) findValue(sql, args);
    }

    public static Timestamp findTimestamp(String sql) throws Exception {
        return findTimestamp(sql, new Object[]{});
    }

    public static Timestamp findTimestamp(String sql, Object arg) throws Exception {
        return findTimestamp(sql, new Object[]{arg});
    }

    public static Timestamp findTimestamp(String sql, Object[] args) throws Exception {
        // DATE and TIMESTAMP columns are both read as Timestamp, so either one casts here.
        return (Timestamp) findValue(sql, args);
    }

    public static String findString(String sql) throws Exception {
        return findString(sql, new Object[]{});
    }

    public static String findString(String sql, Object arg) throws Exception {
        return findString(sql, new Object[]{arg});
    }

    public static String findString(String sql, Object[] args) throws Exception {
        // CHAR, VARCHAR, CLOB and their N variants come back as String.
        return (String) findValue(sql, args);
    }

}
