/*
 * Substitutes a ResultSet; ResultSetListeners returns a per-NUFIN re-querying proxy.
 */
package br.com.meldaria.timimob.model.utils.edi;

import java.sql.ResultSet;

public interface ResultSetWrapper {

	ResultSet wrapper(ResultSet rset) throws Exception;
	
}
