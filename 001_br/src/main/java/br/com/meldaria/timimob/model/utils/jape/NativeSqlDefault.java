/*
 * Runs native SQL after rewriting its portable date, text and number macros into the dialect of
 * the default data source. Each executeQuery and executeUpdate overload either converts its input
 * to a String and delegates to the String form, or passes the text through
 * MacroTranslator.translate before the superclass runs it.
 */
package br.com.meldaria.timimob.model.utils.jape;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.sql.ResultSet;
import java.util.Collection;

public class NativeSqlDefault
  extends NativeSql
{
  public NativeSqlDefault(JdbcWrapper conn)
  {
    super(conn);
  }
  
  public NativeSqlDefault(JdbcWrapper conn, Class clazz, String fileName)
    throws Exception
  {
    super(conn, clazz, fileName);
  }
  
  @Override
  public ResultSet executeQuery()
    throws Exception
  {
    // The text is copied out, so the stored buffer keeps the untranslated macros.
    return executeQuery(getSqlBuf().toString());
  }
  
  @Override
  public ResultSet executeQuery(String sql)
    throws Exception
  {
    // Null or empty text and unknown dialects pass through unchanged; unbalanced quotes or
    // parentheses throw.
    return super.executeQuery(MacroTranslator.translate(sql));
  }
  
  @Override
  public ResultSet executeQuery(StringBuffer sql)
    throws Exception
  {
    return executeQuery(sql.toString());
  }
  
  @Override
  public ResultSet executeQuery(String sql, Collection params)
    throws Exception
  {
    // Only the SQL text is rewritten; params go to the superclass as given.
    return super.executeQuery(MacroTranslator.translate(sql), params);
  }
  
  public ResultSet executeQuery(StringBuffer sql, Collection params)
    throws Exception
  {
    return executeQuery(sql.toString(), params);
  }
  
  @Override
  public boolean executeUpdate()
    throws Exception
  {
    return executeUpdate(getSqlBuf().toString());
  }
  
  @Override
  public boolean executeUpdate(String sql)
    throws Exception
  {
    return super.executeUpdate(MacroTranslator.translate(sql));
  }
  
  public boolean executeUpdate(StringBuffer sql)
    throws Exception
  {
    // Delegating to the String overload keeps translation to a single pass.
    return executeUpdate(sql.toString());
  }
  
  @Override
  public boolean executeUpdate(String sql, Collection params)
    throws Exception
  {
    return super.executeUpdate(MacroTranslator.translate(sql), params);
  }
  
  public boolean executeUpdate(StringBuffer sql, Collection params)
    throws Exception
  {
    return executeUpdate(sql.toString(), params);
  }
}
