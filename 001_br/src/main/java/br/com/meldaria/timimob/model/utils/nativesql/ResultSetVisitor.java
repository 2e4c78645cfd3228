/*
 * Visitor that copies a whole result set into memory, turning each row into a map from column
 * label to value. Numeric columns become BigDecimal, dates become Timestamp and character columns
 * become String. Rows keep result-set order, and lookups by label read from this copy after the
 * result set has closed.
 */
package br.com.meldaria.timimob.model.utils.nativesql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ResultSetVisitor implements IResultSetVisitor {

    /**
     * Null until visit runs; each visit replaces it with a new list.
     */
    private List<Map<String, Object>> rows;

    @Override
    public void visit(ResultSet rset) throws Exception {
        rows = new ArrayList<Map<String, Object>>();
        ResultSetMetaData rsetMeta = rset.getMetaData();

        int[] columnsType = new int[rsetMeta.getColumnCount()];
        for (int i = 1; i <= rsetMeta.getColumnCount(); i++) {
            columnsType[i - 1] = rsetMeta.getColumnType(i);
        }

        Map<String, Object> row = null;
        Object value = null;
        while (rset.next()) {
            // A HashMap keeps no column order, and when two columns share a label only the later
            // value stays.
            row = new HashMap<String, Object>();

            for (int i = 1; i <= rsetMeta.getColumnCount(); i++) {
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
                    default:
                        value = rset.getObject(i);
                        break;
                }
                // Keys are labels, so with an alias such as SELECT CODPARC AS ID the value is
                // stored under ID.
                row.put(rsetMeta.getColumnLabel(i), value);
            }

            rows.add(row);
        }

    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    /**
     * A label absent from the rows yields a null entry for each row instead of failing. Matching
     * is exact, so the case must match what the driver reports.
     */
    public List getList(String columnLabel) {
        List<Object> list = new LinkedList<Object>();

        for (Map<String, Object> row : rows) {
            list.add(row.get(columnLabel));
        }

        return list;
    }

    /**
     * Returns the value from the first row only, or null when there are no rows.
     */
    public Object getFirstValue(String columnLabel) {
        Object value = null;

        for (int i = 0; i < rows.size(); i++) {
            value = rows.get(i).get(columnLabel);
            break;
        }

        return value;
    }
}
