package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Utilitário para facilitar encontrar o valor do campo que está sendo modificado
 * durante o evento.
 * 
 * Obs: nos eventos de inserção e deleção é utilizado o vo ao invés do
 * 'modifingFields'.
 */
public class ModifingFieldsTrigger {
	/**
	 * Internal operation codes. Any operation that is neither insert nor delete is treated as
	 * update and relies on modFields.
	 */
	static private final int OPER_INSERT = 0;
	static private final int OPER_UPDATE = 1;
	static private final int OPER_DELETE = 2;
	
	private final int operacao;
	private ModifingFields modFields; 
	private DynamicVO vo; 
	
	/** Fabrica uma trigger para ser usada em eventos de inserção */
	public static ModifingFieldsTrigger forInsert(DynamicVO vo) {
		return new ModifingFieldsTrigger(vo, null, OPER_INSERT); 
	}
	
	/** Fabrica uma trigger para ser usada em eventos de alteração */
	public static ModifingFieldsTrigger forUpdate(DynamicVO vo, ModifingFields modFields) {
		return new ModifingFieldsTrigger(vo, modFields, OPER_UPDATE); 
	}
	
	/** Fabrica uma trigger para ser usada em eventos de deleção */
	public static ModifingFieldsTrigger forDelete(DynamicVO vo) {
		return new ModifingFieldsTrigger(vo, null, OPER_DELETE); 
	}
	
	/**
	 * modFields is null for insert and delete. On update it must be non-null, since isModifing,
	 * isEmpty, isModifingAny and getModifingFields use it without a check.
	 */
	private ModifingFieldsTrigger(DynamicVO vo, ModifingFields modFields, int operacao) {
		this.vo = vo; 
		this.modFields = modFields;
		this.operacao = operacao;
	}
	
	/**
	 * Valor anterior do campo; na inserção é sempre null.
	 */
	public Object getOldValue(String property) {
		// A field being modified yields its old value from modFields. On update or delete, an
		// unmodified field's old value is its current VO value.
		if(this.modFields != null && this.modFields.isModifing(property))
			return this.modFields.getOldValue(property); 
		
		if(this.operacao == OPER_INSERT)
			return null; 
		
		return vo.getProperty(property);
	}
	
	/**
	 * Utilizado para obter o valor do "campo" durante a edição de um registro
	 * Atenção! Este valor não necessariamente é o mesmo que está gravado na base de dados
	 *
	 * @param property o nome do "campo"
	 */
	public String getOldValueAsString(String property) {
		return (String) this.getOldValue(property);
	}
	
	/**
	 * Utilizado para obter o valor do "campo" durante a edição de um registro
	 * Atenção! Este valor não necessariamente é o mesmo que está gravado na base de dados
	 *
	 * @param property o nome do "campo"
	 */
	public BigDecimal getOldValueAsBigDecimal(String property) {
		return (BigDecimal) this.getOldValue(property);
	}
	
	/**
	 * Utilizado para obter o valor do "campo" durante a edição de um registro
	 * Atenção! Este valor não necessariamente é o mesmo que está gravado na base de dados
	 *
	 * @param property o nome do "campo"
	 */
	public boolean getOldValueAsBigBoolean(String property) {
		// True only for exactly "S"; null, "N" or any other value gives false.
		return "S".equals(this.getOldValue(property));
	}
	
	/**
	 * Utilizado para obter o valor do "campo" durante a edição de um registro
	 * Atenção! Este valor não necessariamente é o mesmo que está gravado na base de dados
	 *
	 * @param property o nome do "campo"
	 */
	public Timestamp getOldValueAsTimestamp(String property) {
		return (Timestamp) this.getOldValue(property);
	}
	
	/**
	 * Novo valor do campo; na deleção é sempre null.
	 */
	public Object getNewValue(String property) {
		if(this.modFields != null && this.modFields.isModifing(property))
			return this.modFields.getNewValue(property); 
		
		// Deletion has no new value. Insertion and unmodified fields on update read the VO.
		if(this.operacao == OPER_DELETE)
			return null; 
		
		return vo.getProperty(property);
	}
	
	/**
	 * Utilizado para obter o valor do "campo" durante a edição de um registro
	 * Atenção! Este valor não necessariamente é o mesmo que está gravado na base de dados
	 *
	 * @param property o nome do "campo"
	 */
	public String getNewValueAsString(String property) {
		return (String) this.getNewValue(property);
	}
	
	/**
	 * Utilizado para obter o valor do "campo" durante a edição de um registro
	 * Atenção! Este valor não necessariamente é o mesmo que está gravado na base de dados
	 *
	 * @param property o nome do "campo"
	 */
	public BigDecimal getNewValueAsBigDecimal(String property) {
		return (BigDecimal) this.getNewValue(property);
	}
	
	/**
	 * Utilizado para obter o valor do "campo" durante a edição de um registro
	 * Atenção! Este valor não necessariamente é o mesmo que está gravado na base de dados
	 *
	 * @param property o nome do "campo"
	 */
	public boolean getNewValueAsBigBoolean(String property) {
		return "S".equals(this.getNewValue(property));
	}
	
	/**
	 * Utilizado para obter o valor do "campo" durante a edição de um registro
	 * Atenção! Este valor não necessariamente é o mesmo que está gravado na base de dados
	 *
	 * @param property o nome do "campo"
	 */
	public Timestamp getNewValueAsTimestamp(String property) {
		return (Timestamp) this.getNewValue(property);
	}
	
	/**
	 * Retorna uma lista com os nomes dos campos que estão sendo modificados
	 * 
	 * @return lista com o nome dos campos modificados
	 */
	public Set<String> getModifingFields() {
		Set<String> fields = null;
		
		// On insert and delete, every property the VO iterates counts as modified.
		if(this.operacao == OPER_INSERT || this.operacao == OPER_DELETE) {
			fields = new HashSet<String>();
			Iterator<VOProperty> iter = this.vo.iterator();
			while(iter.hasNext()) {
				fields.add(iter.next().getName());
			}
		} else {
			// Copies the modFields keys into a String array, so a key that is not a String would
			// raise ArrayStoreException.
			fields = new HashSet<String>(Arrays.asList(Arrays.copyOf(modFields.keySet().toArray(), modFields.size(), String[].class)));
		}
		return fields;
	}
	
	/**
	 * Retorna uma lista de campo que estão sendo modificados. Campos são separados por vírgulas
	 * <campo 1>,<campo 2>,<campo n>
	 * 
	 * @return lista de campos modificados
	 */
	public String getModifingFieldsList() {
		StringBuilder fields = new StringBuilder();
		
		// HashSet order is unspecified, so field order in the list can vary. Example: {A, B}
		// builds ",A,B", the leading comma is removed giving "A,B", and no fields give "".
		for(String field : this.getModifingFields()) {
			fields.append(",").append(field);
		}
		
		if(fields.length() > 0) {
			fields.delete(0, 1);
		}
		
		return fields.toString();
	}
	
	/**
	 * Verifica se o campo está sendo modificado
	 *
	 * @param property nome do campo
	 */
	public boolean isModifing(String property) {
		if(this.operacao != OPER_INSERT && this.operacao != OPER_DELETE) {
			return this.modFields.isModifing(property);
		}
		
		// Insert and delete report every field as modified.
		return true;
	}
	
	/**
	 * Verifica se não há nenhum campo sendo modificado
	 */
	public boolean isEmpty() {
		if(this.operacao != OPER_INSERT && this.operacao != OPER_DELETE) {
			return this.modFields.isEmpty();
		}
		
		// Insert and delete are never empty, even for a VO without properties.
		return false;
	}
	
	/**
	 * Verifica se algum campo da lista especificada no parâmetro está sendo modificado
	 */
	public boolean isModifingAny(String propertyList) {
		if(this.operacao != OPER_INSERT && this.operacao != OPER_DELETE) {
			return this.modFields.isModifingAny(propertyList);
		}
		// propertyList is ignored on insert and delete.
		return true;
	}
	
	/**
	 * Indica que o evento deve ser reavaliado pela engine
	 */
	public void setReavaliate(boolean reavaliate) {
		// Has no effect on insert and delete, where there is no modFields.
		if(this.modFields != null) {
			this.modFields.setReavaliate(reavaliate);
		}
	}
	
	/**
	 * Indica se o evento deve ser reavaliado; sem modFields é sempre true.
	 */
	public boolean isReavaliate() {
		return this.modFields == null ? true : this.modFields.isReavaliate();
	}

}
