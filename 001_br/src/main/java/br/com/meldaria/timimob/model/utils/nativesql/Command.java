/*
 * Runs one native SQL update or DDL statement through the JDBC wrapper of the given entity facade
 * and returns the row count from executeUpdate. The SQL passes through MacroTranslator.translate
 * before it is prepared, and values bind by position starting at 1.
 */
package br.com.meldaria.timimob.model.utils.nativesql;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.timimob.model.utils.jape.MacroTranslator;

import java.sql.PreparedStatement;

public class Command {

    public static int execute(EntityFacade dwf, String sql) throws Exception {
        // The null literal resolves to the Object[] overload, so no parameters are bound.
        return execute(dwf, sql, null);
    }

    public static int execute(EntityFacade dwf, String sql, Object param) throws Exception {
        return execute(dwf, sql, new Object[]{param});
    }

    public static int execute(EntityFacade dwf, String sql, Object[] params) throws Exception {
        JdbcWrapper jdbc = null;
        PreparedStatement pstm = null;
        try {
            jdbc = dwf.getJdbcWrapper();
            jdbc.openSession();
            pstm = jdbc.getPreparedStatement(MacroTranslator.translate(sql));
            for (int i = 1; params != null && i <= params.length; i++) {
                pstm.setObject(i, params[i - 1]);
            }
            return pstm.executeUpdate();
        } finally {
            if (pstm != null) {
                pstm.close();
            }
            // The session closes even when preparing or executing throws.
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
