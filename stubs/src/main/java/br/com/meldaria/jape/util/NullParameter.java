// Stand-in for the ERP host's typed null query parameter (not the real product): binds SQL NULL with a JDBC type.
package br.com.meldaria.jape.util;

public class NullParameter {

	private final int sqlType;

	public NullParameter(int sqlType) {
		this.sqlType = sqlType;
	}

	public int getSqlType() {
		return sqlType;
	}

	@Override
	public String toString() {
		return "NULL";
	}
}
