/*
 * Callback that receives an open ResultSet to read its rows.
 */
package br.com.meldaria.timimob.model.utils.nativesql;

import java.sql.ResultSet;

public interface IResultSetVisitor {

    public void visit(ResultSet rset) throws Exception;
}
