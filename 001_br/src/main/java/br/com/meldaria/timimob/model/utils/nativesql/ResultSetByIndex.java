/*
 * Visitor that copies a whole result set into memory as a list of rows, each row a list of column
 * values in select order. Values are read with the same per-type rules as ResultSetVisitor. The
 * accessors use zero-based column indexes and work only after visit has run.
 */
package br.com.meldaria.timimob.model.utils.nativesql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

public class ResultSetByIndex implements IResultSetVisitor {

    /**
     * Null until visit runs; each visit replaces it with a new list.
     */
    private List<List<Object>> rows;

    @Override
    public void visit(ResultSet rset) throws Exception {
        rows = new ArrayList<List<Object>>();
        ResultSetMetaData rsetMeta = rset.getMetaData();

        // Column types are read once from the metadata; index i-1 holds the JDBC type of column i.
        int[] columnsType = new int[rsetMeta.getColumnCount()];
        for (int i = 1; i <= rsetMeta.getColumnCount(); i++) {
            columnsType[i - 1] = rsetMeta.getColumnType(i);
        }

        List<Object> row = null;
        Object value = null;
        while (rset.next()) {
            row = new ArrayList<Object>();

            for (int i = 1; i <= rsetMeta.getColumnCount(); i++) {
                // Numeric types, including FLOAT and DOUBLE, become BigDecimal, DATE and TIMESTAMP
                // become Timestamp, and character types become String, so callers can cast by type
                // family.
                switch (columnsType[i - 1]) {
                    case java.sql.Types.DECIMAL:
                    case java.sql.Types.BIGINT:
                    case java.sql.Types.NUMERIC:
                    case java.sql.Types.REAL:
                    case java.sql.Types.TINYINT:
                    case java.sql.Types.SMALLINT:
                    case java.sql.Types.INTEGER:
                    case java.sql.Types.FLOAT:
                    case java.sql.Types.DOUBLE:
                        value = rset.getBigDecimal(i);
                        break;
                    case java.sql.Types.DATE:
                    case java.sql.Types.TIMESTAMP:
                        value = rset.getTimestamp(i);
                        break;
                    case java.sql.Types.CHAR:
                    case java.sql.Types.VARCHAR:
                    case java.sql.Types.CLOB:
                    case java.sql.Types.NCHAR:
                    case java.sql.Types.NVARCHAR:
                    case java.sql.Types.NCLOB:
                        value = rset.getString(i);
                        break;
                    case java.sql.Types.NULL:
                        value = null;
                        break;
                    // Any other type, such as BOOLEAN or BLOB, keeps the value the driver returns
                    // from getObject.
                    default:
                        value = rset.getObject(i);
                        break;
                }
                row.add(value);
            }

            rows.add(row);
        }

    }

    public List<List<Object>> getRows() {
        return rows;
    }

    /**
     * Zero-based, so getList(0) returns the first selected column. With two columns, getList(2)
     * throws from List.get.
     */
    public List getList(int columnIndex) {
        List<Object> list = new ArrayList<Object>();

        for (List<Object> row : rows) {
            list.add(row.get(columnIndex));
        }

        return list;
    }

    /**
     * Returns the value from the first row only, or null when there are no rows; a SQL NULL in
     * that row also gives null.
     */
    public Object getFirstValue(int columnIndex) {
        Object value = null;

        for (int i = 0; i < rows.size(); i++) {
            value = rows.get(i).get(columnIndex);
            break;
        }

        return value;
    }

}
