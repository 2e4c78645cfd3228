package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utilizado para montar mensagens complexas
 */
public class MessageBuilder {
	/**
	 * msg is a String.format pattern, and args fills it in the order the append calls were made.
	 * Each call must match the next specifier in the pattern.
	 */
	private StringBuilder msg = new StringBuilder();
	private List<Object> args = new ArrayList<Object>();
	private String entityName;
	private String table;
	
	/**
	 * Concatena a string a mensagem atual
	 */
	public MessageBuilder appendMsg(String msg) {
		this.msg.append(msg);
		return this;
	}
	
	/**
	 * Define a entidade a ser utilizada para recuperar o rótulo e opções de campos
	 * mais para frente
	 */
	public MessageBuilder useEntity(String entityName) throws Exception {
		this.entityName = entityName;
		
		EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName);
		// useEntity must come before the field methods. Label and field-list lookups use the
		// entity name, and option lookups use the main table resolved here.
		table = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getTable();
		
		return this;
	}
	
	/**
	 * Adiciona a lista de campos utilizada a tabela principal definida pelo método
	 * "useEntity". Concatena a lista de rótulos dos campo especificados no argumemto
	 * a mensagem atual. Exemplo: 
	 * useEntity("TimAcumulo"); 
	 * appendFieldList(new String[] {
	 * 		"ACLVLRDESC", "ACLVLRTOTAL"
	 * });
	 */
	public MessageBuilder appendFieldList(String[] fields) throws Exception {
		args.add(MetaUtil.listFields(this.entityName, fields));
		return this;
	}
	
	/**
	 * Adiciona a lista de literais especificados no argumento. Os valores devem 
	 * representar valores das opções do campo especificado. 
	 * Exemplo: useEntity("TimAcumulo"); 
	 * appendFieldOptionList("ACLFREQ", new String[] { "1", "2" });
	 * 'Período de tempo' - É um campo de opção e os valores "1", "2" são referentes
	 * as opções "Mensal" e "Trimestral"
	 * 
	 * @param field campo do tipo opção
	 * @param valores lista de valores do campo
	 */
	public MessageBuilder appendFieldOptionList(String field, String[] valores) throws Exception {
		// Option lookups go by table name, not entity name.
		args.add(MetaUtil.listOptions(this.table, field, valores));
		return this;
	}
	
	/**
	 * Adiciona o rótulo especificado no argumento. O valor deve representar valores
	 * de uma das opções do campo especificado. Exemplo: useEntity("TimAcumulo");
	 * appendFieldOptionLabel("ACLFREQ", "1"); 'Período de Tempo' - É um campo de
	 * opção e os valor "1" é referente a opção "Mensal"
	 * 
	 * @param field campo do tipo opção
	 * @param valor Valor referente ao rótulo
	 */
	public MessageBuilder appendFieldOptionLabel(String field, String valor) throws Exception {
		this.args.add(MetaUtil.optionLabel(this.table, field, valor));
		return this;
	}
	
	/**
	 * Adiciona o rótulo do campo especificado no argumento.
	 * Exemplo: useEntity("TimAcumulo"); appendFieldLabel("ACLFREQ");
	 *
	 * 'Período de Tempo' - Valor do rótulo do campo de "ACLFREQ" da tabela "TimAcumulo"
	 */
	public MessageBuilder appendFieldLabel(String fieldName) throws Exception {
		this.args.add(MetaUtil.label(this.entityName, fieldName));
		return this;
	}
	
	/**
	 * Adiciona o valor e argumento formatando de modo a ficar com uma 
	 * representação monetária.
	 */
	public MessageBuilder appendCurrency(BigDecimal arg) {
		return appendCurrency(arg, 2);
	}
	
	/**
	 * Adiciona o valor do argumento formatando de modo a ficar com uma 
	 * representação monetária.
	 */
	public MessageBuilder appendCurrency(BigDecimal arg, int scale) {
		args.add(BigDecimalUtil.formatCurrency(arg, scale));
		return this;
	}
	
	/**
	 * Adiciona a data especificada no argumento
	 */
	public MessageBuilder appendData(Timestamp date) {
		// A new formatter is made per call, since SimpleDateFormat instances are not thread-safe.
		// A null date is added as null and formats as "null".
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		this.args.add(date != null ? dateFormat.format(date) : date);
		return this;
	}
	
	/**
	 * Adiciona o data/hora do argumento, mas não adiciona os segundos
	 */
	public MessageBuilder appendDataHora(Timestamp date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// Seconds are dropped, not rounded: 10:15:59 prints as 10:15.
		this.args.add(date != null ? dateFormat.format(date) : date);
		return this;
	}
	
	/**
	 * Adiciona o argumento
	 */
	public MessageBuilder appendArg(Object arg) {
		this.args.add(arg);
		return this;
	}
	
	/**
	 * Adiciona os argumentos
	 */
	public MessageBuilder appendArgs(Collection<Object> args) {
		this.args.addAll(args);
		return this;
	}
	
	/**
	 * Constrói a mensagem baseado nos seus argumentos e valores
	 */
	public String build() {
		// Fewer args than format specifiers throws MissingFormatArgumentException, and extra args
		// are ignored. A literal percent sign in msg must be written as %%. State is not cleared,
		// so repeated calls give the same text.
		return String.format(msg.toString(), this.args.toArray());
	}
}
