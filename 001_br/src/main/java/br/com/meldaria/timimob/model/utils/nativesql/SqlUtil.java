/*
 * Static helpers for native SQL: loading SQL text from class-path resources, building an OR clause
 * of repeated placeholders, reading a table's next code as its maximum plus one, and taking the
 * next value from a TgfNumKeyGen with a transaction lock. The methods that take a JdbcWrapper do
 * not close its session, so the caller keeps ownership of it.
 */
package br.com.meldaria.timimob.model.utils.nativesql;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.timimob.model.utils.FileUtils;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.ResultSet;

public class SqlUtil {

    /**
     * Prints the clause for one placeholder and for five as a quick demonstration.
     */
    public static void main(String[] args) {
        System.out.println(SqlUtil.buildORClause("this.CODPARC", 1));
        System.out.println("-----------------------------------------------------");
        System.out.println(SqlUtil.buildORClause("this.CODPARC", 5));

    }


    public static String loadSql(Class<?> clazz, String fileName) throws Exception {
        // The bytes are decoded with the platform default charset; the overload below takes an
        // explicit encoding name.
        return new String(FileUtils.readBytes(clazz.getResourceAsStream(fileName)));
    }


    public static String loadSql(Class<?> clazz, String fileName, String encoding) throws Exception {
        return new String(FileUtils.readBytes(clazz.getResourceAsStream(fileName)), Charset.forName(encoding));
    }


    /**
     * Example: buildORClause("F", 3) returns " (F=? OR F=? OR F=?) ", with one placeholder for
     * each value to bind. A zero count or an empty name gives null. A negative count is not zero,
     * so it yields " (F=?) ".
     */
    public static String buildORClause(String fieldName, int count) {

        if (0 != count && !StringUtils.isEmpty(fieldName)) {
            StringBuilder orBlock = new StringBuilder(" (");
            orBlock.append(fieldName);
            orBlock.append("=?");
            if (count > 1) {
                for (int i = 1; i < count; i++) {
                    orBlock.append(" OR ");
                    orBlock.append(fieldName);
                    orBlock.append("=?");
                }

            }
            orBlock.append(") ");
            return orBlock.toString();
        }

        return null;
    }


    public static BigDecimal getMaxCodigo(JdbcWrapper jdbc, String pk, String table) throws Exception {
        return getMaxCodigo(jdbc, pk, table, null);
    }


    public static BigDecimal getMaxCodigo(JdbcWrapper jdbc, String pk, String table, String where) throws Exception {
        ResultSet rset = null;
        NativeSql queNextId = null;
        try {
            StringBuilder sql = new StringBuilder();

            // pk, table and where are concatenated as given, so they must be valid SQL text;
            // MAX(pk)+1 is passed through nullValue with 1.
            sql.append(" SELECT nullValue(MAX( ").append(pk).append(" )+1,1) FROM ").append(table);

            if (where != null) {
                sql.append(" WHERE ").append(where);
            }
            queNextId = new NativeSql(jdbc);

            queNextId.appendSql(sql.toString());

            queNextId.setReuseStatements(true);

            rset = queNextId.executeQuery();

            if (rset.next()) {
                return rset.getBigDecimal(1);
            }

            // Reached only when the query returns no row.
            return BigDecimal.ONE;
        } catch (Exception e) {
            throw e;
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queNextId);
        }
    }


    public static BigDecimal getProximaSequence(JdbcWrapper jdbc, EntityDAO dao, String nomeInstancia, String nomeTabela, String nomeCampo) throws Exception {
        TgfNumKeyGen getSequence = new TgfNumKeyGen(nomeInstancia, nomeTabela, nomeCampo);

        getSequence.setUseTxLock(true);

        return (BigDecimal) getSequence.generateKey(new KeyGenerateEvent(dao, jdbc, null));

    }

}
