/*
 * Describes one field's metadata, with fixed attributes set at construction and three lists read
 * from the database only when first requested: options from TDDOPC, properties from TDDPCO and
 * option rules from TIMCOP, each filtered by nuCampo. Each loader builds a Query whose inner
 * visitor class fills the matching outer field. A flag set after the query records that the load
 * is done, so each list is read at most once per instance, even when it comes back empty. If the
 * query throws, the flag stays false and the next getter call tries again.
 */
package br.com.meldaria.timimob.model.utils.metadata;

import br.com.meldaria.timimob.model.utils.nativesql.IResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.Query;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EntityField {

	private BigDecimal nuCampo;

	private String nomeCampo;

	private String descrCampo;

	private FieldType tipCampo;

	private boolean permitePesquisa;

	private boolean calculado;

	private boolean permitePadrao;

	private boolean apresentacao;

	private int ordem;

	private boolean visivelGridPesquisa;

	private int tamanho;

	private Collection<EntityFieldOption> options;

	private Collection<EntityFieldProperty> properties;

	private boolean optionsLoaded = false;

	private boolean propertiesLoaded = false;

	private boolean optionsRulesLoaded = false;

	private Collection<EntityFieldOptionRule> optionsRules;

	public EntityField(BigDecimal nuCamp, String nomeCamp, String descrCamp, FieldType tipCamp, boolean permitePesquis,
			boolean calculad, boolean permitePadra, boolean apresentaca, int orde, boolean visivelGridPesquis,
			int tamnh) {
		this.nuCampo = nuCamp;
		this.nomeCampo = nomeCamp;
		this.descrCampo = descrCamp;
		this.tipCampo = tipCamp;
		this.permitePesquisa = permitePesquis;
		this.calculado = calculad;
		this.permitePadrao = permitePadra;
		this.apresentacao = apresentaca;
		this.ordem = orde;
		this.visivelGridPesquisa = visivelGridPesquis;
		this.tamanho = tamnh;
	}

	/**
	 * Replaces the options field with a new list on every visit, keeping the row order given by
	 * the query's ORDER BY ORDEM.
	 */
	private class LoadOptionsVisitor implements IResultSetVisitor {
		public void visit(ResultSet rset) throws Exception {
			options = new ArrayList<EntityFieldOption>();
			EntityFieldOption option = null;
			while (rset.next()) {
				option = new EntityFieldOption(rset.getString("VALOR"), rset.getString("OPCAO"));
				options.add(option);
			}
		}
	}

	private void loadOptions() throws Exception {
		LoadOptionsVisitor rsetVisitor = new LoadOptionsVisitor();
		// The single placeholder is bound to nuCampo.
		Query pxQuery = new Query(" SELECT VALOR, OPCAO FROM TDDOPC WHERE NUCAMPO = ? ORDER BY ORDEM ",
				new Object[] { nuCampo }, rsetVisitor);
		pxQuery.execute();
		optionsLoaded = true;

	}

	/**
	 * Builds the properties list as name and value pairs, in whatever order the database returns
	 * them.
	 */
	private class LoadProprierties implements IResultSetVisitor {
		public void visit(ResultSet rset) throws Exception {
			properties = new ArrayList<EntityFieldProperty>();
			EntityFieldProperty property = null;
			while (rset.next()) {
				property = new EntityFieldProperty(rset.getString("NOME"), rset.getString("VALOR"));
				properties.add(property);
			}
		}
	}

	private void loadProperties() throws Exception {
		LoadProprierties rsetVisitor = new LoadProprierties();
		Query pxQuery = new Query(" SELECT NOME, VALOR FROM TDDPCO WHERE NUCAMPO = ? ",
				new Object[] { nuCampo }, rsetVisitor);
		pxQuery.execute();
		propertiesLoaded = true;

	}

	private class LoadOptionRules implements IResultSetVisitor {
		public void visit(ResultSet rset) throws Exception {
			optionsRules = new ArrayList<EntityFieldOptionRule>();
			EntityFieldOptionRule optionRule = null;

			// Starts as null so that the first row always opens a new rule.
			String ultimaOrig = null;
			while (rset.next()) {
				// Consecutive rows that share an origin are grouped into one rule, which depends
				// on the ORDER BY OPCAOORIG in the query. For example, rows (A,X), (A,Y), (B,Z)
				// give A→[X,Y] and B→[Z].
				if (!rset.getString("OPCAOORIG").equals(ultimaOrig)) {
					List<String> opcoesDestino = new ArrayList<String>();
					opcoesDestino.add(rset.getString("OPCAODEST"));
					optionRule = new EntityFieldOptionRule(rset.getString("OPCAOORIG"), opcoesDestino);
					optionsRules.add(optionRule); 
				} else { 
					// Appends to the list held by the current rule, which is the same list object
					// the rule was created with.
					optionRule.getOpcoesDestino().add(rset.getString("OPCAODEST")); 
				}
				 
				ultimaOrig = rset.getString("OPCAOORIG");
			}
		}
	}

	private void loadOptionsRules() throws Exception {
		LoadOptionRules rsetVisitor = new LoadOptionRules();
		Query pxQuery = new Query(" SELECT OPCAOORIG, OPCAODEST FROM TIMCOP WHERE NUCAMPO = ? ORDER BY OPCAOORIG",
				new Object[] { nuCampo }, rsetVisitor);
		pxQuery.execute();
		optionsRulesLoaded = true;

	}

	public BigDecimal getNuCampo() {
		return nuCampo;
	}

	public String getNomeCampo() {
		return nomeCampo;
	}

	public String getDescrCampo() {
		return descrCampo;
	}

	public FieldType getTipCampo() {
		return tipCampo;
	}

	public boolean isPermitePesquisa() {
		return permitePesquisa;
	}

	public boolean isCalculado() {
		return calculado;
	}

	public boolean isPermitePadrao() {
		return permitePadrao;
	}

	public boolean isApresentacao() {
		return apresentacao;
	}

	/**
	 * The int field is boxed when returned.
	 */
	public Integer getOrdem() {
		return ordem;
	}

	public boolean isVisivelGridPesquisa() {
		return visivelGridPesquisa;
	}

	public Integer getTamanho() {
		return tamanho;
	}

	/**
	 * Lazy getter; the first call runs the query, and later calls return the same collection
	 * instance.
	 */
	public Collection<EntityFieldOption> getOptions() throws Exception {
		if (!optionsLoaded)
			loadOptions();
		return options;
	}

	public Collection<EntityFieldOptionRule> getOptionsRules() throws Exception {
		if (!optionsRulesLoaded)
			loadOptionsRules();
		return optionsRules;

	}

	public Collection<EntityFieldProperty> getProperties() throws Exception {
		if (!propertiesLoaded)
			loadProperties();
		return properties;
	}

	public String getOptionLabel(String opcao) throws Exception {
		// Called only to make sure the options are loaded; the lookup then reads the field
		// directly.
		this.getOptions();
		// Linear search by stored value that returns the label of the first match, or null when no
		// option has that value.
		for (EntityFieldOption option : options)
			if (opcao.equals(option.getValor()))
				return option.getOpcao();
		return null;
	}

	public String getPropertyValue(String nome) throws Exception {
		// Same pattern as getOptionLabel, matched on property name; a missing name gives null.
		this.getProperties();
		for (EntityFieldProperty prop : properties)
			if (nome.equals(prop.getNome()))
				return prop.getValor();
		return null;
	}

}
