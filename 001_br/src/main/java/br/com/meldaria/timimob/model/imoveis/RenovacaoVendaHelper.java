/*
 * Applies edits from an XML payload to property (TimImovel), administration contract
 * (TimContratoAdm) and partner (Parceiro) records during a sale renewal, and lets only listed
 * fields change. loadFields rebuilds six Field sets, a key set and an editable set per entity.
 * Each editable set joins a fixed list with a comma-separated list read from an MGEParameters
 * entry. salvarCadastros calls loadFields first, then passes each entity's elements and sets to
 * salvar, which finds every record by key and writes the submitted values. Fields are matched by
 * name through Field.equals.
 */
package br.com.meldaria.timimob.model.imoveis;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class RenovacaoVendaHelper {
	/**
	 * Key fields per entity; salvar reads each one from the record element to build the primary
	 * key, in this set's iteration order.
	 */
	private Set<Field> fieldsImovelPKSet;
	private Set<Field> fieldsContratoPKSet;
	private Set<Field> fieldsParceiroPKSet;
	/**
	 * Editable fields per entity; key fields are listed here too, but salvar skips them before it
	 * checks this set.
	 */
	private Set<Field> fieldsImovelSet;
	private Set<Field> fieldsContratoSet;
	private Set<Field> fieldsParceiroSet;
	
	/**
	 * Replaces all six sets with new instances on every call, so sets given to the setters are
	 * discarded when salvarCadastros runs.
	 */
	public void loadFields() throws Exception {
		// Each parameter holds extra field names for one entity, added to that entity's fixed list
		// below.
		String fieldsImovel = MGEParameters.asString("mge.tim", "br.com.meldaria.timimob.parametro.timfrenimv");
		String fieldsContrato = MGEParameters.asString("mge.tim", "br.com.meldaria.timimob.parametro.timfrenadm");
		String fieldsParceiro = MGEParameters.asString("mge.tim", "br.com.meldaria.timimob.parametro.timfrenpar");
		
		fieldsImovelPKSet = new HashSet<Field>();
		fieldsContratoPKSet = new HashSet<Field>();
		fieldsParceiroPKSet = new HashSet<Field>();
		fieldsImovelSet = new HashSet<Field>();
		fieldsContratoSet = new HashSet<Field>();
		fieldsParceiroSet = new HashSet<Field>();
		
		fieldsImovelPKSet.add(new Field("IMVCODIGO"));

		fieldsContratoPKSet.add(new Field("ADMNUCONTRATO"));
		
		fieldsParceiroPKSet.add(new Field("CODPARC"));

		fieldsImovelSet.add(new Field("IMVCODIGO"));
		fieldsImovelSet.add(new Field("IMVDESCRICAO"));
		fieldsImovelSet.add(new Field("IMVESTAGIO"));
		
		fieldsContratoSet.add(new Field("ADMNUCONTRATO"));
		fieldsContratoSet.add(new Field("ADMESTAGIO"));
		fieldsContratoSet.add(new Field("ADMLOCACAO"));
		fieldsContratoSet.add(new Field("ADMVENDA"));
		fieldsContratoSet.add(new Field("ADMDFPRECODEVENDA"));
		fieldsContratoSet.add(new Field("ADMAVLPRECODEVENDA"));
		fieldsContratoSet.add(new Field("ADMCONDICOESDAVENDA"));
		
		fieldsParceiroSet.add(new Field("CODPARC"));
		fieldsParceiroSet.add(new Field("NOMEPARC"));
		fieldsParceiroSet.add(new Field("CODBAI"));
		fieldsParceiroSet.add(new Field("CODCID"));
		fieldsParceiroSet.add(new Field("CODREG"));
		fieldsParceiroSet.add(new Field("FAX"));
		fieldsParceiroSet.add(new Field("RAMAL"));
		fieldsParceiroSet.add(new Field("EVENDA"));
		fieldsParceiroSet.add(new Field("LATITUDE"));
		fieldsParceiroSet.add(new Field("CAIXAPOSTAL"));
		fieldsParceiroSet.add(new Field("ECOMPRA"));
		fieldsParceiroSet.add(new Field("NUMEND"));
		fieldsParceiroSet.add(new Field("TELEFONE"));
		fieldsParceiroSet.add(new Field("LONGITUDE"));
		fieldsParceiroSet.add(new Field("CODEND"));
		fieldsParceiroSet.add(new Field("COMPLEMENTO"));
		fieldsParceiroSet.add(new Field("EMAIL"));
		fieldsParceiroSet.add(new Field("CEP"));
		fieldsParceiroSet.add(new Field("ENTREGAENDCONTATO"));
		fieldsParceiroSet.add(new Field("ENVIPEDEMAILTOP"));
		fieldsParceiroSet.add(new Field("TIMAINVESTIR"));
		fieldsParceiroSet.add(new Field("TIMBAIRROCOMPRA"));
		fieldsParceiroSet.add(new Field("TIMCARTORIO"));
		fieldsParceiroSet.add(new Field("TIMCARTREGIMEBENSV"));
		fieldsParceiroSet.add(new Field("TIMCOMPRADOR"));
		fieldsParceiroSet.add(new Field("TIMCORRESPBANCARIO"));
		fieldsParceiroSet.add(new Field("TIMCORRETOR"));
		fieldsParceiroSet.add(new Field("TIMDATACI"));
		fieldsParceiroSet.add(new Field("TIMESTADOCIVIL"));
		fieldsParceiroSet.add(new Field("TIMFAIXASALARIAL"));
		fieldsParceiroSet.add(new Field("TIMFIADOR"));
		fieldsParceiroSet.add(new Field("TIMINQUILINO"));
		fieldsParceiroSet.add(new Field("TIMMAE"));
		fieldsParceiroSet.add(new Field("TIMNACIONALIDAD"));
		fieldsParceiroSet.add(new Field("TIMORGAO"));
		fieldsParceiroSet.add(new Field("TIMOUTTELS"));
		fieldsParceiroSet.add(new Field("TIMPAI"));
		fieldsParceiroSet.add(new Field("TIMPROFISSAO"));
		fieldsParceiroSet.add(new Field("TIMPROPRIETA"));
		fieldsParceiroSet.add(new Field("TIMPROPVENDA"));
		fieldsParceiroSet.add(new Field("TIMQUERCOMPRAR"));
		fieldsParceiroSet.add(new Field("TIMREFERENCIA01"));
		fieldsParceiroSet.add(new Field("TIMREFERENCIA02"));
		fieldsParceiroSet.add(new Field("TIMSENHADESC"));
		fieldsParceiroSet.add(new Field("TIMSENHASITE"));
		fieldsParceiroSet.add(new Field("TIMTELEFONE01"));
		fieldsParceiroSet.add(new Field("TIMTELEFONE02"));
		fieldsParceiroSet.add(new Field("TIMTIPOMORADIA"));
		
		// Splitting on a comma with any surrounding whitespace trims names between entries: "A ,
		// B,,C" gives A, B, an empty entry that is skipped, and C.
		for(String field: fieldsImovel.split("\\s*,\\s*")) {
			if(!StringUtils.isEmpty(field))
				fieldsImovelSet.add(new Field(field));
		}

		for(String field: fieldsContrato.split("\\s*,\\s*")) {
			if(!StringUtils.isEmpty(field))
				fieldsContratoSet.add(new Field(field));
		}

		for(String field: fieldsParceiro.split("\\s*,\\s*")) {
			if(!StringUtils.isEmpty(field))
				fieldsParceiroSet.add(new Field(field));
		}

		for(Field field: fieldsImovelPKSet)
			field.setReadOnly(false);

		for(Field field: fieldsContratoPKSet)
			field.setReadOnly(true);
		
		for(Field field: fieldsParceiroPKSet)
			field.setReadOnly(true);

	}
	
	/**
	 * Salva os cadastros da renovação de venda: cada elemento TimImovel, TimContratoAdm ou Parceiro dos dados traz a
	 * chave e os campos alterados (um filho por campo, com o seu valor); só os campos da renovação (loadFields) podem
	 * ser alterados.
	 */
	public void salvarCadastros(Element dados) throws Exception {
		// Fields must be loaded first because salvar reads the sets. The entities are saved in
		// this order, so an error in a later entity is raised after the earlier entities'
		// setValueObject calls have already run.
		loadFields();
		salvar(dados.getChildren("TimImovel"), "TimImovel", fieldsImovelPKSet, fieldsImovelSet);
		salvar(dados.getChildren("TimContratoAdm"), "TimContratoAdm", fieldsContratoPKSet, fieldsContratoSet);
		salvar(dados.getChildren("Parceiro"), "Parceiro", fieldsParceiroPKSet, fieldsParceiroSet);
	}

	/**
	 * Runs one find-and-update cycle per element: builds the key, loads the entity, applies each
	 * child element as a property and writes the value object back.
	 */
	private void salvar(List<Element> registros, String entidade, Set<Field> chave, Set<Field> campos) throws Exception {
		EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
		for (Element registro : registros) {
			List<Object> pk = new ArrayList<Object>();
			for (Field field : chave) {
				// Key values are trimmed and must parse as numbers; a missing or blank key child
				// raises TIM_E01720, and a non-numeric one fails in the BigDecimal constructor.
				String valor = StringUtils.getEmptyAsNull(registro.getChildTextTrim(field.getName()));
				if (valor == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01720", new MGEModelException(String.format("O campo %s de %s deve ser informado.", field.getName(), entidade)));
				}
				pk.add(new BigDecimal(valor));
			}
			// Key values are passed in the order they were collected from the key set.
			PersistentLocalEntity entity = dwf.findEntityByPrimaryKey(entidade, pk.toArray());
			DynamicVO vo = (DynamicVO) entity.getValueObject();
			// Every child element of the record is treated as a field, with the element name used
			// as the property name.
			for (Element campo : (List<Element>) registro.getChildren()) {
				Field field = new Field(campo.getName());
				// The key check must come first: key children locate the record but are never
				// written, even though they also appear in the editable set.
				if (contem(chave, field)) {
					continue;
				}
				// Any field outside the editable set aborts with TIM_E01721, so one disallowed
				// child stops the whole save at this record.
				if (!contem(campos, field)) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01721", new MGEModelException(String.format("O campo %s de %s não pode ser alterado na renovação de venda.", campo.getName(), entidade)));
				}
				// Unlike the key, the value is not trimmed; an empty element becomes null and
				// clears the property.
				vo.setProperty(campo.getName(), StringUtils.getEmptyAsNull(campo.getText()));
			}
			// Changes are made on the value object fetched above and reach the entity only through
			// this call.
			entity.setValueObject((EntityVO) vo);
		}
	}

	/**
	 * Linear scan using Field.equals, so membership is decided by name rather than by object
	 * identity.
	 */
	private static boolean contem(Set<Field> fields, Field field) {
		for (Field f : fields) {
			if (f.equals(field)) {
				return true;
			}
		}
		return false;
	}

	public Set<Field> getFieldsImovelPKSet() {
		return fieldsImovelPKSet;
	}
	
	public void setFieldsImovelPKSet(Set<Field> fieldsImovelPKSet) {
		this.fieldsImovelPKSet = fieldsImovelPKSet;
	}
	
	public Set<Field> getFieldsContratoPKSet() {
		return fieldsContratoPKSet;
	}
	
	public void setFieldsContratoPKSet(Set<Field> fieldsContratoPKSet) {
		this.fieldsContratoPKSet = fieldsContratoPKSet;
	}
	
	public Set<Field> getFieldsParceiroPKSet() {
		return fieldsParceiroPKSet;
	}
	
	public void setFieldsParceiroPKSet(Set<Field> fieldsParceiroPKSet) {
		this.fieldsParceiroPKSet = fieldsParceiroPKSet;
	}
	
	public Set<Field> getFieldsImovelSet() {
		return fieldsImovelSet;
	}
	
	public void setFieldsImovelSet(Set<Field> fieldsImovelSet) {
		this.fieldsImovelSet = fieldsImovelSet;
	}
	
	public Set<Field> getFieldsContratoSet() {
		return fieldsContratoSet;
	}
	
	public void setFieldsContratoSet(Set<Field> fieldsContratoSet) {
		this.fieldsContratoSet = fieldsContratoSet;
	}
	
	public Set<Field> getFieldsParceiroSet() {
		return fieldsParceiroSet;
	}
	
	public void setFieldsParceiroSet(Set<Field> fieldsParceiroSet) {
		this.fieldsParceiroSet = fieldsParceiroSet;
	}

	/**
	 * Wraps a field name with a read-only flag; two fields are equal when their names are equal.
	 */
	public static class Field {
		private String name;
		private boolean isReadOnly;
		
		public Field(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public boolean isReadOnly() {
			return isReadOnly;
		}
		public void setReadOnly(boolean isReadOnly) {
			this.isReadOnly = isReadOnly;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			if(!(obj instanceof Field))
				return false;
			
			Field other = (Field) obj;
			
			// A null name on either side makes two fields unequal unless they are the same
			// instance, so a nameless field never matches a set entry.
			if(name == null)
				return false;
			if(other.name == null)
				return false;
			if(name == other.name)
				return true;
			
			return name.equals(other.name);
		}
	}

}
