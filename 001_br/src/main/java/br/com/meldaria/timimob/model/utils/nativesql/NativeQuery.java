/*
 * Reusable query runner that binds named parameters and hands the result set to a visitor that
 * copies the rows into memory. An instance keeps its JdbcWrapper and NativeSql between calls and
 * creates them on the first execute, so one object can run again with new SQL or arguments. The
 * caller must call releaseResources, or releaseNsql and releaseJdbc, when done. The static helpers
 * build a throwaway instance, run it once and release it in a finally block.
 */
package br.com.meldaria.timimob.model.utils.nativesql;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class NativeQuery {

    /**
     * Set by setJdbc or taken lazily from a new entity facade; releaseJdbc closes it and sets it
     * to null.
     */
    private JdbcWrapper jdbc;
    /**
     * Created once for the current jdbc with statement reuse on, and kept until releaseNsql.
     */
    private NativeSql nsql;
    private int maxRows;
    private String sql;
    /**
     * setArgument writes into this map, so after setArguments it changes the map the caller passed
     * in.
     */
    private Map<String, Object> paramsByName;

    public NativeQuery() {
        this("", new HashMap<String, Object>());
    }

    public NativeQuery(String sql) {
        this(sql, new HashMap<String, Object>());
    }

    public NativeQuery(String sql, Map<String, Object> paramsByName) {
        this.sql = sql;
        this.paramsByName = paramsByName;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }


    public void setArgument(String name, Object value) {
        paramsByName.put(name, value);
    }


    public void setArguments(Map<String, Object> paramsByName) {
        this.paramsByName = paramsByName;
    }

    public void setJdbc(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }


    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }


    private void executeInterno(IResultSetVisitor rsetv) throws Exception {
        ResultSet rset = null;
        try {
            if (jdbc == null) {
                jdbc = EntityFacadeFactoryW.newEntityFacade().getJdbcWrapper();
            }

            if (nsql == null) {
                nsql = EntityFacadeFactoryW.newNativeSQL(jdbc);
                nsql.setReuseStatements(true);
            }

            // The buffer and parameters are cleared on every run because nsql is reused; without
            // this, SQL and values from the previous call would remain.
            nsql.getSqlBuf().setLength(0);
            nsql.getSqlBuf().append(sql);
            nsql.cleanParameters();
            for (Map.Entry<String, Object> param : paramsByName.entrySet()) {
                nsql.setNamedParameter(param.getKey(), param.getValue());
            }

            nsql.setMaxRows(maxRows);

            rset = nsql.executeQuery();
            // Both visitors used here copy every row before the finally closes the result set.
            rsetv.visit(rset);

        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }


    public ResultSetVisitor executeByColName() throws Exception {
        ResultSetVisitor rsetv = new ResultSetVisitor();
        executeInterno(rsetv);
        return rsetv;
    }


    public ResultSetByIndex execute() throws Exception {
        ResultSetByIndex rsetv = new ResultSetByIndex();
        executeInterno(rsetv);
        return rsetv;
    }


    public void releaseResources() {
        releaseNsql();
        releaseJdbc();
    }


    public void releaseNsql() {
        NativeSql.releaseResources(nsql);
        nsql = null;
    }


    public void releaseJdbc() {
        JdbcWrapper.closeSession(jdbc);
        jdbc = null;
    }


    public static ResultSetVisitor executeByColName(String sql) throws Exception {
        return executeByColName(sql, new HashMap<String, Object>());
    }


    public static ResultSetVisitor executeByColName(String sql, Map<String, Object> paramsByName) throws Exception {
        ResultSetVisitor rset = null;
        NativeQuery query = new NativeQuery(sql, paramsByName);
        try {
            rset = query.executeByColName();
        } finally {
            // Resources are released even on failure; the returned visitor already holds the rows,
            // so it stays usable.
            query.releaseResources();
        }
        return rset;
    }


    public static ResultSetByIndex execute(String sql) throws Exception {
        return execute(sql, new HashMap<String, Object>());
    }


    public static ResultSetByIndex execute(String sql, Map<String, Object> paramsByName) throws Exception {
        ResultSetByIndex rset = null;
        NativeQuery query = new NativeQuery(sql, paramsByName);
        try {
            rset = query.execute();
        } finally {
            query.releaseResources();
        }
        return rset;
    }

}
