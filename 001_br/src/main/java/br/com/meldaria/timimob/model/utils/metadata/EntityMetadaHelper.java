/*
 * Builds JDOM XML descriptions of one data-dictionary instance. Both constructors end in init,
 * which reads NOMEINSTANCIA (and NOMETAB) from a params element and loads one EntityMetadata for
 * that name; every getter then reads that shared object. getMetadata and getMetadata2 emit only
 * the instance header. getMetadataEntity adds each field with its options and properties, loading
 * the field list on first use. getFormFormatFields instead runs its own SQL through nested
 * result-set visitors and issues an extra options query for each field flagged as optioned.
 */
package br.com.meldaria.timimob.model.utils.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.nativesql.IResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.CDATA;
import org.jdom.Element;

public class EntityMetadaHelper {
	private static final String NUINSTANCIA = "NUINSTANCIA";
	private static final String NOMETAB = "NOMETAB";
	private static final String NOMEINSTANCIA = "NOMEINSTANCIA";
	private static final String DESCRINSTANCIA = "DESCRINSTANCIA";
	private static final String RAIZ = "RAIZ";
	private static final String FILTRO = "FILTRO";
	private static final String ATIVO = "ATIVO";
	private Element params;
	private String pNomeInstancia;
	private String pNomeTab;
	private EntityMetadata entity;	
	private EntityFacade dwfFacade;
	
	/**
	 * Expects params to carry a NOMEINSTANCIA child; its trimmed text selects the instance that
	 * init loads.
	 */
	public EntityMetadaHelper(Element params) throws Exception {
		this.params = params;
		init();
	}
	
	/**
	 * Wraps the name in a minimal params element so both constructors share init; no NOMETAB child
	 * is added, so getChildTextTrim leaves pNomeTab null here.
	 */
	public EntityMetadaHelper(String entityName) throws Exception {
		this.params = new Element("params");
		Element nIns = new Element("NOMEINSTANCIA");
		nIns.setText(entityName);
		this.params.addContent(nIns);
		init();
	}
	
	/**
	 * The EntityMetadata constructor queries the instance row at once. A name with no matching row
	 * leaves its number, table and other header values null and ativo false.
	 */
	private void init() throws Exception {
		this.dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		this.pNomeInstancia = params.getChildTextTrim(NOMEINSTANCIA);
		this.pNomeTab = params.getChildTextTrim(NOMETAB);
		this.entity = new EntityMetadata(this.pNomeInstancia);
	}
	
	/**
	 * Writes the attribute only for positive values; null, 0 or a negative value leave it absent.
	 * For example, ORDEM 0 adds nothing while 3 becomes ORDEM="3".
	 */
	private void setStrIntegerNullable(Element el, String attrName, Integer value) {
		if(!(value == null || value <= 0)) el.setAttribute(attrName, String.valueOf(value));
	}
	
	/**
	 * Wraps a single entity element in an entities root, with the instance number and filter
	 * passed through getNullAsEmpty; getMetadata2 returns the bare entity element instead.
	 */
	@Deprecated
	public Element getMetadata() throws Exception {
		// Informações da Entidade
		Element entities = new Element("entities");
		Element entity = new Element("entity");
		entity.setAttribute(NUINSTANCIA, StringUtils.getNullAsEmpty(this.entity.getNuInstancia()));
		entity.setAttribute(NOMEINSTANCIA, this.entity.getNomeInstancia());
		entity.setAttribute(NOMETAB, this.entity.getNomeTab());
		entity.setAttribute(DESCRINSTANCIA, this.entity.getDescrInstancia());
		entity.setAttribute(RAIZ, this.entity.getRaiz());
		entity.setAttribute(FILTRO, StringUtils.getNullAsEmpty(this.entity.getFiltro()));
		entity.setAttribute(ATIVO, String.valueOf(this.entity.isAtivo()));
		entities.addContent(entity);
		return entities;
	}
	
	public Element getMetadata2() {
		Element entity = new Element("entity");
		// String.valueOf turns a missing instance number into the text "null", whereas getMetadata
		// passes it through getNullAsEmpty.
		entity.setAttribute(NUINSTANCIA, String.valueOf(this.entity.getNuInstancia()));
		entity.setAttribute(NOMEINSTANCIA, this.entity.getNomeInstancia());
		entity.setAttribute(DESCRINSTANCIA, this.entity.getDescrInstancia());
		entity.setAttribute(NOMETAB, this.entity.getNomeTab());
		entity.setAttribute(RAIZ, this.entity.getRaiz());
		entity.setAttribute(FILTRO, StringUtils.getNullAsEmpty(this.entity.getFiltro()));
		entity.setAttribute(ATIVO, String.valueOf(this.entity.isAtivo()));
		return entity;
	}
	
	public Element getMetadataEntity() throws Exception {
		Element entity = new Element("entity");
		
		
		entity.setAttribute("nuinstancia", this.entity.getNuInstancia().toString());
		entity.setAttribute("nomeinstancia", this.entity.getNomeInstancia());
		// The description goes into a DESCRINSTANCIA child element through addCDATAContentElement,
		// unlike the other header values, which are attributes.
		XMLUtils.addCDATAContentElement(entity, DESCRINSTANCIA, this.entity.getDescrInstancia());
		entity.setAttribute("nometab", this.entity.getNomeTab());
		entity.setAttribute("raiz", this.entity.getRaiz());
		entity.setAttribute("filtro", StringUtils.getNullAsEmpty(this.entity.getFiltro()));
		entity.setAttribute("ativo", this.entity.isAtivo()?"true":"false");
		
		Element fields = new Element("fields");
		// getFields runs the TDDCAM query on its first call, so this loop may hit the database;
		// the fields arrive in ORDEM order from that query.
		for(EntityField field : this.entity.getFields()) {
			// Each field becomes an element named after its NOMECAMPO, so the column name must be
			// a legal XML element name or JDOM rejects it.
			Element fieldEl = new Element(field.getNomeCampo());
			XMLUtils.addCDATAContentElement(fieldEl, "DESCRCAMPO", field.getDescrCampo());
			fieldEl.setAttribute("NUCAMPO", field.getNuCampo().toString());
			setStrIntegerNullable(fieldEl, "ORDEM", field.getOrdem());			
			setStrIntegerNullable(fieldEl, "TAMANHO", field.getTamanho());
			fieldEl.setAttribute("TIPCAMPO", field.getTipCampo().getValue());
			// Field flags are written as S/N, the same codes buildField reads from the database,
			// while the entity header uses true/false.
			fieldEl.setAttribute("APRESENTACAO", field.isApresentacao() ? "S" : "N");
			fieldEl.setAttribute("CALCULADO", field.isCalculado() ? "S" : "N");
			fieldEl.setAttribute("PERMITEPADRAO", field.isPermitePadrao() ? "S" : "N");
			fieldEl.setAttribute("PERMITEPESQUISA", field.isPermitePesquisa() ? "S" : "N");
			fieldEl.setAttribute("VISIVELGRIDPESQUISA", field.isVisivelGridPesquisa() ? "S" : "N");
			
			
			// An options element and a properties element are always added, empty when the field
			// has none, so readers can rely on both children existing.
			Element optionsEl = new Element("options");
			for(EntityFieldOption option : field.getOptions()) {
				Element optionEl = new Element("option");
				optionEl.setAttribute("valor", option.getValor());
				optionEl.addContent(new CDATA(option.getOpcao()));
				optionsEl.addContent(optionEl);
			}
			fieldEl.addContent(optionsEl);
			
			
			Element propertiesEl = new Element("properties");
			for(EntityFieldProperty property : field.getProperties()) {
				Element propertyEl = new Element("property");
				propertyEl.setAttribute("nome",property.getNome());
				propertyEl.addContent(new CDATA(property.getValor()));
				propertiesEl.addContent(propertyEl);
			}
			fieldEl.addContent(propertiesEl);
			
			fields.addContent(fieldEl);
		}
		
		entity.addContent(fields);
		
		
		return entity;
	}
	
	/**
	 * Turns rows of RelationFields.sql into field elements. opcoesSQL is loaded when the visitor
	 * is built, which is why the constructor declares Exception.
	 */
	private static class RelationFieldsVisitor implements IResultSetVisitor {
		private String opcoesSQL = SqlUtil.loadSql(EntityMetadaHelper.class, "Opcoes.sql");
		public Element fields;
		
		public RelationFieldsVisitor() throws Exception {}
		
		/**
		 * Returns the default only for null. For example, a null TAMANHO becomes the literal text
		 * "null", a null flag becomes "N" and a null ORDEM becomes "0".
		 */
		private static String nvl(Object value, String padrao) {
			if(value == null) return padrao;
			return value.toString();
		}
		
		/**
		 * Collects each row of Opcoes.sql as an opcao element; the list is created inside visit,
		 * so opcoes stays null until a query has run the visitor.
		 */
		private static class OpcoesVisitor implements IResultSetVisitor {
			public Collection<Element> opcoes;
			
			@Override
			public void visit(ResultSet rset) throws Exception {
				opcoes = new ArrayList<Element>();
				Element opcao = null;
				while(rset.next()) {
					opcao = new Element("opcao");
					opcao.setAttribute("valor", rset.getString("VALOR"));
					opcao.setAttribute("opcao", rset.getString("OPCAO"));
					opcao.setAttribute("padrao", nvl(rset.getString("PADRAO"), "null"));
					opcao.setAttribute("ordem", nvl(rset.getBigDecimal("ORDEM"), "0"));
					opcoes.add(opcao);
				}
				
			}
		}
		
		/**
		 * Runs Opcoes.sql with the field number as its only argument and returns whatever
		 * OpcoesVisitor collected.
		 */
		private Collection<Element> getOpcoes(BigDecimal nuCampo) throws Exception {
			OpcoesVisitor opcVisit = new OpcoesVisitor();
			Query query = new Query(this.opcoesSQL, new Object[]{nuCampo} , opcVisit);
			query.execute();
			return opcVisit.opcoes; 
		}
		
		/**
		 * Builds a fresh fields root on each visit, so a reused visitor keeps only the latest
		 * result.
		 */
		public void visit(ResultSet rset) throws Exception {
			this.fields = new Element("fields");
			Element field = null;
			BigDecimal nuCampo = null;
			boolean opcionado = false;
			while(rset.next()) {
				field = new Element("field");
				nuCampo = rset.getBigDecimal("NUCAMPO");
				field.setAttribute("nome", rset.getString("NOMECAMPO"));
				field.setAttribute("descricao",rset.getString("DESCRCAMPO"));
				field.setAttribute("tipo", rset.getString("TIPCAMPO"));
				field.setAttribute("tamanho", nvl(rset.getString("TAMANHO"), "null"));
				field.setAttribute("precisao", nvl(rset.getString("PRECISAO"), "null"));
				field.setAttribute("scala", nvl(rset.getString("SCALA"), "null"));
				field.setAttribute("permitePesquisa", nvl(rset.getString("PERMITEPESQUISA"), "N"));
				field.setAttribute("calculado", nvl(rset.getString("CALCULADO"), "N"));
				field.setAttribute("permitePadrao", nvl(rset.getString("PERMITEPADRAO"), "N"));
				field.setAttribute("apresentacao", nvl(rset.getString("APRESENTACAO"), "N"));
				field.setAttribute("ordem", nvl(rset.getBigDecimal("ORDEM"), "0"));
				field.setAttribute("visivelGridPesquisa", nvl(rset.getString("VISIVELGRIDPESQUISA"), "N"));
				field.setAttribute("ehLigacao", nvl(rset.getString("EHLIGACAO"), "N"));
				field.setAttribute("requerido", nvl(rset.getString("REQUERIDO"), "N"));
				field.setAttribute("nomeInstDest", nvl(rset.getString("NOMEINSTDEST"), "null"));
				field.setAttribute("nomeCampoDest", nvl(rset.getString("NOMECAMPODEST"), "null"));
				field.setAttribute("boleano", rset.getString("BOLEANO"));
				
				// Only an exact "S" counts as optioned; null, lowercase or any other code gives N
				// and skips the extra query.
				opcionado = "S".equals(rset.getString("OPCIONADO"));
				
				field.setAttribute("opcionado", opcionado ? "S" : "N");
				
				// Adds each opcao element as a direct child of the field, at the cost of one
				// Opcoes.sql round trip per optioned field.
				if(opcionado) field.addContent(this.getOpcoes(nuCampo));
				
				this.fields.addContent(field);
				opcionado = false;
			}
		}
		
	}
	
	/**
	 * fieldsNames goes in as one SQL argument next to the instance name, so how that list is
	 * matched depends on RelationFields.sql; the method returns the element the visitor built.
	 */
	public Element getFormFormatFields(String fieldsNames) throws Exception {
		String sql = SqlUtil.loadSql(EntityMetadaHelper.class, "RelationFields.sql");
		RelationFieldsVisitor relVis = new RelationFieldsVisitor();
		Query query = new Query(sql, new Object[]{this.pNomeInstancia, fieldsNames}, relVis);
		query.execute();
		
		return relVis.fields;
	}
	
	public EntityMetadata getEntityMetadata() throws Exception {
		return this.entity;
	}
	
}
