/*
 * Holds the data-dictionary description of one instance. Its TDDINS header is read in the
 * constructor, and its TDDCAM fields are read later, either all at once through getFields or one
 * name at a time through getField. Private inner visitors write query results straight into this
 * object, and buildField maps a row to an EntityField for both paths. The header must load first,
 * because the field queries filter on nomeTab. Label helpers resolve field names and option values
 * to descriptions, with one lookup per name.
 */
package br.com.meldaria.timimob.model.utils.metadata;

import br.com.meldaria.timimob.model.utils.nativesql.IResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.Query;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class EntityMetadata {
	private static final String NUINSTANCIA = "NUINSTANCIA";
	private static final String NOMETAB = "NOMETAB";
	private static final String NOMEINSTANCIA = "NOMEINSTANCIA";
	private static final String DESCRINSTANCIA = "DESCRINSTANCIA";
	private static final String RAIZ = "RAIZ";
	private static final String FILTRO = "FILTRO";
	private static final String ATIVO = "ATIVO";
	
	/**
	 * Filled from TDDINS by buscaInstancia; the key not given to the constructor stays null until
	 * a row is found.
	 */
	private BigDecimal nuInstancia;
	private String nomeInstancia;
	private String nomeTab;
	private String descrInstancia;
	private String raiz;
	private String filtro;
	private boolean ativo;
	
	/**
	 * Either null, a partial cache grown by getField, or the full list once loadFields has run;
	 * fieldsLoaded tells only the last case apart.
	 */
	private Collection<EntityField> fields;
	private boolean fieldsLoaded = false;
	
	/**
	 * Looks up by name; if no row matches, only this name is set and the rest stays null or false.
	 */
	public EntityMetadata(String nomeInstancia) throws Exception {
		this.nomeInstancia = nomeInstancia;
		this.buscaInstancia();
	}
	
	public EntityMetadata(BigDecimal nuInstancia) throws Exception {
		this.nuInstancia = nuInstancia;
		this.buscaInstancia();
	}
	
	/**
	 * Reads only the first row and overwrites the key with the stored value, so a lookup by name
	 * also fills in the number.
	 */
	private class BuscaInstanciaVisitor implements IResultSetVisitor {
		public void visit(ResultSet rset) throws Exception {
			if(rset.next()) {
				nuInstancia = rset.getBigDecimal(NUINSTANCIA);
				nomeInstancia = rset.getString(NOMEINSTANCIA);
				nomeTab = rset.getString(NOMETAB);
				descrInstancia = rset.getString(DESCRINSTANCIA);
				raiz = rset.getString(RAIZ);
				filtro = rset.getString(FILTRO);
				// Only an ATIVO equal to "S" after trimming counts as active, so " S " counts;
				// null is turned into an empty string first so trim has a string to work on.
				ativo = "S".equals(StringUtils.getNullAsEmpty(rset.getString(ATIVO)).trim());
			}
		}
	}
	
	private void buscaInstancia() throws Exception {
		Object[] args = new Object[1];
		String nsql = " SELECT "
	               +"  "+NUINSTANCIA
			 +" , "+NOMETAB
			 +" , "+NOMEINSTANCIA
			 +" , "+DESCRINSTANCIA
			 +" , "+RAIZ
			 +" , "+FILTRO
			 +" , "+ATIVO
			 +" FROM TDDINS WHERE ";
		// The name takes priority when both keys are set; the number is used only when no name was
		// given.
		if(this.nomeInstancia != null) {
			nsql = nsql+" "+this.NOMEINSTANCIA+" = ? ";
			args[0] = this.nomeInstancia;
		}
		else if(this.nuInstancia != null) {
			nsql = nsql+" "+this.NUINSTANCIA+" = ? ";
			args[0] = this.nuInstancia;
		}
		
		BuscaInstanciaVisitor rsetVisitor = new BuscaInstanciaVisitor();
		Query query = new Query(nsql
											 , args
											 , rsetVisitor);
		query.execute();
	}
	
	/**
	 * Keeps only the last row it reads in ORDEM order, and with no matching row the field stays
	 * null.
	 */
	private class LoadFieldVisitor implements IResultSetVisitor {
		public EntityField field;
		
		@Override
		public void visit(ResultSet rset) throws Exception {
			while(rset.next()) {
				field = buildField(rset);
			}
		}
	}
	
	/**
	 * Looks up one column of this instance's table by exact name; getField caches whatever this
	 * returns.
	 */
	private EntityField loadField(String fieldName) throws Exception {
		LoadFieldVisitor rsetVisitor = new LoadFieldVisitor(); 
		Query queryPx = new Query( " SELECT "
				                       +"  NUCAMPO"
				             +", NOMECAMPO"
			                     +", DESCRCAMPO"
			                     +", TIPCAMPO"
			                     +", PERMITEPESQUISA"
			                     +", CALCULADO"
			                     +", PERMITEPADRAO"
			                     +", APRESENTACAO"
			                     +", ORDEM"
			                     +", VISIVELGRIDPESQUISA"
			                     +", TAMANHO"
                                 +" FROM TDDCAM WHERE NOMETAB = ? AND NOMECAMPO = ? ORDER BY ORDEM "
				
				                  , new Object[]{this.getNomeTab(), fieldName}
				                                , rsetVisitor);
		queryPx.execute();
		
		return rsetVisitor.field;
	}
	
	/**
	 * Replaces fields with a new list, so columns cached earlier by getField are discarded and
	 * come back through the full query.
	 */
	private class LoadFieldsVisitor implements IResultSetVisitor {
		public void visit(ResultSet rset) throws Exception {
			fields = new ArrayList<EntityField>();
			EntityField field = null;
			while(rset.next()) {
				field = buildField(rset);
				fields.add(field);
			}
		}
	}
	
	private void loadFields() throws Exception {
		LoadFieldsVisitor rsetVisitor = new LoadFieldsVisitor(); 
		Query queryPx = new Query("SELECT "
				                       +"  NUCAMPO"
				             +", NOMECAMPO"
			                     +", DESCRCAMPO"
			                     +", TIPCAMPO"
			                     +", PERMITEPESQUISA"
			                     +", CALCULADO"
			                     +", PERMITEPADRAO"
			                     +", APRESENTACAO"
			                     +", ORDEM"
			                     +", VISIVELGRIDPESQUISA"
			                     +", TAMANHO"
			                     +" FROM TDDCAM WHERE NOMETAB = ? "
				
				                 +" ORDER BY ORDEM "
				
				                  , new Object[]{this.nomeTab}
				                                , rsetVisitor);
		queryPx.execute();
		
		// Set only after the query finishes, so a query that throws leaves getFields to try again
		// on the next call.
		this.fieldsLoaded = true;
	}
	
	/**
	 * getInt yields 0 for a null ORDEM or TAMANHO, and only an exact "S" flag is true; a TIPCAMPO
	 * that FieldType.translate does not know gives a null type.
	 */
	private EntityField buildField(ResultSet rset) throws Exception {
		return new EntityField(rset.getBigDecimal("NUCAMPO")
				                           , rset.getString("NOMECAMPO")
				                           , rset.getString("DESCRCAMPO")
				                           , FieldType.translate(rset.getString("TIPCAMPO"))
				                           , "S".equals(rset.getString("PERMITEPESQUISA"))
				                           , "S".equals(rset.getString("CALCULADO"))
				                           , "S".equals(rset.getString("PERMITEPADRAO"))
				                           , "S".equals(rset.getString("APRESENTACAO"))
				                           , rset.getInt("ORDEM")
				                           , "S".equals(rset.getString("VISIVELGRIDPESQUISA"))
				                           , rset.getInt("TAMANHO"));
	}
	
	public BigDecimal getNuInstancia() {
		return this.nuInstancia;
	}
	
	public String getNomeInstancia() {
		return this.nomeInstancia;
	}
	
	public String getNomeTab() {
		return this.nomeTab;
	}
	
	public String getDescrInstancia() {
		return this.descrInstancia;
	}
	
	public String getRaiz() {
		return this.raiz;
	}
	
	public String getFiltro() {
		return this.filtro;
	}
	
	public boolean isAtivo() {
		return this.ativo;
	}
	
	/**
	 * Loads the full list once; later misses in getField may still append to it.
	 */
	public Collection<EntityField> getFields() throws Exception {
		if(!this.fieldsLoaded) this.loadFields();
		return this.fields;
	}
	
	/**
	 * Names that getEmptyAsNull maps to null return null with no query. Otherwise the cache is
	 * checked before TDDCAM; only found fields are cached, so an unknown name is queried again on
	 * every call.
	 */
	public EntityField getField(String fieldName) throws Exception {
		if(StringUtils.getEmptyAsNull(fieldName) == null) return null;
		if(this.fields != null) {
			for(EntityField field : this.fields) {
				if(fieldName.equals(field.getNomeCampo())) return field;
			}
		}
		
		EntityField field = this.loadField(fieldName);
		if(field != null) {
			if(this.fields == null) this.fields = new ArrayList<EntityField>();
			this.fields.add(field);
		}
		return field;
	}
	
	public String getFieldLabel(String fieldName) throws Exception {
		EntityField field = this.getField(fieldName);
		if(field != null) return field.getDescrCampo();
		return null;
	}
	
	/**
	 * Trims the whole list, then splits on commas with any surrounding whitespace and drops
	 * duplicates through a HashSet. For example, " A , B,A " yields labels for A and B in no fixed
	 * order.
	 */
	public String getFieldLabelList(String listFields, String separator) throws Exception {
		String[] fieldsNames = listFields.trim().split("(\\s*\\,\\s*)");
		return getFieldLabelList(new HashSet(Arrays.asList(fieldsNames)), separator);
	}
	
	/**
	 * Joins the labels with separator and no trailing separator. A name with no field appends the
	 * text null, and an empty collection gives an empty string.
	 */
	public String getFieldLabelList(Collection<String> fields, String separator) throws Exception {
		String[] fieldsNames = fields.toArray(new String[fields.size()]);
		StringBuilder listFields = new StringBuilder();
		if(fieldsNames.length > 0) {
			listFields.append(this.getFieldLabel(fieldsNames[0]));
			for(int i = 1; i < fieldsNames.length; i ++) {
				listFields.append(separator).append(this.getFieldLabel(fieldsNames[i]));
			}
		}
		
		return listFields.toString();
	}
	
	public String getFieldOptionLabel(String fieldName, String option) throws Exception {
		EntityField field = this.getField(fieldName);
		if(field != null) return field.getOptionLabel(option);
		return null;
	}
	
	/**
	 * Unlike getFieldLabelList, the list is not trimmed and duplicates are kept in order, so "1,
	 * 2,1" gives three labels; an empty list still performs one lookup of the empty option.
	 */
	public String getFieldOptionLabelList(String fieldName, String listOptions, String separator) throws Exception {
		String[] options = listOptions.split("(\\s*,\\s*)");
		listOptions = "";
		if(options.length > 0) {
			listOptions += this.getFieldOptionLabel(fieldName, options[0]);
			for(int i = 1; i < options.length; i ++) {
				listOptions += separator+this.getFieldOptionLabel(fieldName, options[i]);
			}
		}
		return listOptions;
	}
	
	public String getFieldPropertyValue(String fieldName, String nome) throws Exception {
		EntityField field = this.getField(fieldName);
		if(field != null) return field.getPropertyValue(nome);
		return null;
	}
}
