// Stand-in for the ERP host's data dictionary (not the real product). Entities are read from the classpath files
// host/entities.xml (the host's own tables, in stubs/) and dwfdata/entities.xml (the module's), in this form:
//   <entities>
//     <entity name="TimLote" table="TIMLTE" criteria="optional fixed filter"
//             crudListener="class" dynaformHelper="class">
//       <listener class="br...TimLoteListener"/>
//       <reference name="TimLoteamento" entity="TimLoteamento" fields="LTELOTEAMENTO=LTOCODIGO" many="false"/>
//     </entity>
//   </entities>
// An <entity> without a table adds its listeners and references to an entity declared before it (the module's
// listeners on the host's entities).
package br.com.meldaria.jape.metadata;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class DataDictionary {
	public static final String[] FILES = { "host/entities.xml", "dwfdata/entities.xml" };

	private static Map<String, EntityMetaData> entities;

	public static synchronized Map<String, EntityMetaData> getEntities() {
		if (entities == null) {
			Map<String, EntityMetaData> all = new LinkedHashMap<String, EntityMetaData>();
			try {
				for (String file : FILES) {
					Enumeration<URL> urls = DataDictionary.class.getClassLoader().getResources(file);
					while (urls.hasMoreElements())
						try (InputStream in = urls.nextElement().openStream()) {
							read(new SAXBuilder().build(in).getRootElement(), all);
						}
				}
			} catch (Exception e) {
				throw new IllegalStateException("Erro lendo o dicionário de dados: " + e.getMessage(), e);
			}
			entities = all;
		}
		return entities;
	}

	private static void read(Element root, Map<String, EntityMetaData> all) {
		for (Object o : root.getChildren("entity")) {
			Element e = (Element) o;
			EntityMetaData md = e.getAttributeValue("table") == null ? all.get(e.getAttributeValue("name"))
					: new EntityMetaData(e.getAttributeValue("name"), e.getAttributeValue("table"), e.getAttributeValue("criteria"));
			if (md == null)
				throw new IllegalStateException("Entidade " + e.getAttributeValue("name") + " sem tabela no dicionário de dados");
			if (e.getAttributeValue("crudListener") != null || e.getAttributeValue("table") != null)
				md.setCrudListener(e.getAttributeValue("crudListener"));
			if (e.getAttributeValue("dynaformHelper") != null || e.getAttributeValue("table") != null)
				md.setDynaformHelper(e.getAttributeValue("dynaformHelper"));
			for (Object l : e.getChildren("listener"))
				md.getListeners().add(((Element) l).getAttributeValue("class"));
			for (Object r : e.getChildren("reference")) {
				Element ref = (Element) r;
				List<String[]> members = new ArrayList<String[]>();
				for (String pair : ref.getAttributeValue("fields").split("\\s*,\\s*"))
					members.add(pair.trim().split("\\s*=\\s*"));
				md.addReference(new EntityReference(ref.getAttributeValue("name"), ref.getAttributeValue("entity"), members,
						"true".equals(ref.getAttributeValue("many")) ? EntityReference.TO_MANY : EntityReference.TO_ONE,
						ref.getAttributeValue("criteria")));
			}
			all.put(md.getName(), md);
		}
	}

	public static boolean exists(String entityName) {
		return getEntities().containsKey(entityName);
	}

	public static EntityMetaData getEntity(String entityName) {
		EntityMetaData md = getEntities().get(entityName);
		if (md == null)
			throw new IllegalArgumentException("Entidade não encontrada no dicionário de dados: " + entityName);
		return md;
	}
}
