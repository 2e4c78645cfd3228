// Stand-in for the ERP host's preferences service (not the real product): only its parameter holder is used.
package br.com.meldaria.modelcore.facades;

public class ManutencaoPreferenciasSPBean {

	/** A parameter of the host's parameters table: key, type, description and value as text. */
	public static class Parameter {
		private String key;
		private String type;
		private String description;
		private Object value;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}
}
