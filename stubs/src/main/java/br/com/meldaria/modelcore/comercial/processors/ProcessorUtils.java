// Stand-in for the ERP host's processor utilities (not the real product): the calculated fields a formula type
// registered from a result set carries beside its columns (AvaliadorFormula.registryType / instantiateType).
package br.com.meldaria.modelcore.comercial.processors;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ProcessorUtils {

	/** The calculated fields to register with a type. */
	public static class RegistryInfo {
		private final List<CalculatedField> calculatedFields = new ArrayList<CalculatedField>();

		public void addCalculatedField(CalculatedField field) {
			calculatedFields.add(field);
		}

		public List<CalculatedField> getCalculatedFields() {
			return calculatedFields;
		}
	}

	/** A field whose value is worked out from the current row of the result set. */
	public static class CalculatedField {
		private final String name;
		private final String type;
		private final ResolverRset resolver;

		public interface ResolverRset {
			Object resolve(ResultSet rset) throws Exception;
		}

		public CalculatedField(String name, String type, ResolverRset resolver) {
			this.name = name;
			this.type = type;
			this.resolver = resolver;
		}

		public String getName() {
			return name;
		}

		/** The field's type name ("int", "string", ...). */
		public String getType() {
			return type;
		}

		public Object resolve(ResultSet rset) throws Exception {
			return resolver.resolve(rset);
		}
	}
}
