/*
 * Runs a text search over one entity and packages the matching records, their field metadata and
 * display hints for a lookup screen. getSuggestion resolves the entity instance, loads its search
 * field metadata through the shared CartaoVisitaHelper, and hands off to executeFinder.
 * executeFinder extends the parsed query with an active-record filter and a reference criterion,
 * sets pagination and ordering, runs the dynamic finder and converts the rows. getSuggestion then
 * adds the entity description, image field and resource id to the returned ResultSearch. The JDBC
 * wrapper given to the constructor is used by the helper, the prepared resource-id query and the
 * fallback lookup.
 */
package br.com.meldaria.timloteamento.model.mgecopy;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PesquisaHelper {
	private JdbcWrapper jdbc;
	private NativeSql queResourceID;
	private EntityFacade dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();
	private CartaoVisitaHelper cartaoVisitaHelper;

	public PesquisaHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
		cartaoVisitaHelper = new CartaoVisitaHelper(jdbc);
		
		// The resource-id query is prepared once with statement reuse, and each getSuggestion call
		// re-runs it with a new ENTITY parameter.
		queResourceID = new NativeSql(jdbc);
		queResourceID.setReuseStatements(true);
		queResourceID.loadSql(this.getClass(), "PesquisaHelper_queResourceID.sql");
	}
	
	/**
	 * When an authentication id is given, its model session goes into the JAPE session context
	 * before any metadata is read. An entity name with no instance fails with TIM_E01386.
	 */
	public ResultSearch getSuggestion(CartaoVisitaHelper.Criteria criteria) throws Exception {
		if(criteria.getAuthenticationID() != null) {
			JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(criteria.getAuthenticationID().intValue()));
		}
		
		//Buscando o nome da instancia pai no TDDINS, para carregar os fieldsMetadata
		InstanciaVO instVO = ControleUtils.getInstanciaPorNome(criteria.getEntityName());
		if(instVO == null) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "TIM_E01386", new PersistenceException("Instancia n\u00e3o econtrada: " + criteria.getEntityName()));
		}

		// A subinstance is searched through its parent. entityName (the parent, or the instance
		// itself when it has none) drives field metadata and the finder, while origEntityName
		// keeps the requested instance for query parsing and the reference lookup.
		String entityName = null;
		String origEntityName = instVO.getNome();
		InstanciaVO parentVO = instVO.getInstanciaPai();
		if(parentVO == null) {
			entityName = origEntityName;
		} else {
			entityName = parentVO.getNome();
		}
		
		List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList = null;
		// Compacted requests ask for metadata with the arguments true and 5, others with false and
		// 0. The same list is later trimmed and returned in the result.
		if(criteria.isCompacted()) {
			fieldMetadataList = cartaoVisitaHelper.getFieldsMetadata(entityName, true, 5);
		} else {
			fieldMetadataList = cartaoVisitaHelper.getFieldsMetadata(entityName, false, 0);
		}
		
		ResultSearch result = executeFinder(criteria, fieldMetadataList, entityName, origEntityName);
		
		result.entityDescription = instVO.getDescricao();
		result.imageField = cartaoVisitaHelper.getImageFieldName();
		
		// Only the first row is read; with no row, resourceID stays null.
		queResourceID.setNamedParameter("ENTITY", criteria.getEntityName());
		ResultSet rsQueResourceID = queResourceID.executeQuery();
		if(rsQueResourceID.next()) {
			result.resourceID = rsQueResourceID.getString("RESOURCEID");
		}
		return result;
	}
	

	/**
	 * Builds the WHERE text from the parsed query plus extra filters, derives the ORDER BY, runs
	 * the finder and maps the rows.
	 */
	private ResultSearch executeFinder(CartaoVisitaHelper.Criteria criteria, List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList, String entityName, String origEntityName) throws Exception {
		CartaoVisitaHelper.ParsedQuery parsedQuery = cartaoVisitaHelper.parseQueryAndParameters(origEntityName, criteria, fieldMetadataList);
		
		//Filtro de registros ativos quando a pesquisa não parte da própria entidade local;
		//critério da referência quando há uma entidade local diferente da pesquisada.
		if((criteria.getLocalEntityName() == null) || (!criteria.getLocalEntityName().equals(criteria.getEntityName()))) {
			String filtro = buildFiltroAtivo(criteria.getEntityName());
			if(filtro != null) {
				// Each extra filter is parenthesised and joined with AND only when text already
				// exists, e.g. "NOME LIKE ?" becomes "NOME LIKE ? AND (ATIVO = 'S')".
				if(parsedQuery.query.length() > 0) parsedQuery.query.append(" AND ");
				parsedQuery.query.append("(").append(filtro).append(")");
			}
		}
		if((criteria.getLocalEntityName() != null) && (!criteria.getLocalEntityName().equals(criteria.getEntityName()))) {
			EntityDAO localEntityDAO = dwfEntityFacade.getDAOInstance(criteria.getLocalEntityName());
			// The local entity's reference to the requested instance may carry its own criteria; a
			// blank criterion adds nothing.
			EntityReference entityReference = localEntityDAO.getEntity().getEntityReference(origEntityName);
			if(entityReference != null) {
				String filtro = StringUtils.getEmptyAsNull(entityReference.getCriteria());
				if(filtro != null) {
					if(parsedQuery.query.length() > 0) parsedQuery.query.append(" AND ");
					parsedQuery.query.append("(").append(filtro).append(")");
				}
			}
		}
		
		FinderWrapper finder = new FinderWrapper(entityName, parsedQuery.query.toString(), parsedQuery.params.toArray());
		finder.setIgnoreEntityCriteria(criteria.isIgnoreEntityCriteria());
		// Pagination is set only for a positive limit. Without it, hasMore below is always false.
		if(criteria.getLimit() > 0) {
			FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
			pagination.setPage(criteria.getCurrentPage());
			pagination.setPageSize(criteria.getLimit());
			finder.setPagination(pagination);
		}
		
		StringBuffer orderBy = new StringBuffer();
		
		// A numeric query ranks the row whose PK equals it first. For example, " 042 " parses to
		// 42 and gives "( CASE WHEN PK = 42 THEN 0 ELSE 1 END )", quoted as '42' for type 1. Types
		// 5 and 0 add nothing, and non-numeric text throws NumberFormatException, which is
		// swallowed so no ranking is added.
		if(criteria.hasQuery()) {
			try {
				BigDecimal pkValue = new BigDecimal(criteria.getQuery().trim());
				FieldMetadata fmd = DataDictionaryUtils.getFieldMetadata(entityName, parsedQuery.pkFieldName);
				boolean isDateOrTimeStamp = (fmd.getEntityType() == 5) || (fmd.getEntityType() == 0);
				if(!isDateOrTimeStamp) {
					boolean isString = (fmd.getEntityType() == 1);
					orderBy.append("( CASE WHEN ");
					orderBy.append(parsedQuery.pkFieldName).append(" = ");
					if(isString) orderBy.append("'");
					orderBy.append(pkValue);
					if(isString) orderBy.append("'");
					orderBy.append(" THEN 0 ELSE 1 END )");
				}
			} catch (NumberFormatException e) {}
		}
		
		//Definindo a ordenação (campo de descrição)
		CartaoVisitaHelper.SearchFieldMetadata descriptionField = null;
		// An explicit description name is looked up in the metadata list; if it is not present,
		// descriptionField stays null and ordering falls back to the PK.
		if(criteria.getDescriptionFieldName() != null) {
			for (CartaoVisitaHelper.SearchFieldMetadata field : fieldMetadataList) {
				if(field.getFieldName().equals(criteria.getDescriptionFieldName())) {
					descriptionField = field;
					break;
				}
			}
		} else {
			descriptionField = cartaoVisitaHelper.getDescriptionField(fieldMetadataList, false);
		}
		
		if(descriptionField != null) {
			if(descriptionField instanceof CartaoVisitaHelper.ForeignSearchFieldMetadata) {
				//Campo externo não entra na ordenação; no dialeto 1 ordena pela PK se não houver outra ordem
				if((1 == jdbc.getDialect()) && (orderBy.length() == 0)) {
					orderBy.append(parsedQuery.pkFieldName);
				}
			} else {
				orderBy.append((orderBy.length() > 0) ? "," : "");
				//Campo calculado: ordena pela expressão SQL do campo
				if(descriptionField.isCalculado) {
					InstanciaVO instVO = ControleUtils.getInstanciaPorNome(criteria.getEntityName());
					String fieldExpression =  cartaoVisitaHelper.getFieldExpression(instVO.getNomeTabela(), descriptionField.fieldName);
					// A calculated field is ordered by its stored expression only when that
					// expression has the #type.sql# prefix, which is stripped.
					if((fieldExpression != null) && (fieldExpression.startsWith("#type.sql#"))) {
						orderBy.append((String) fieldExpression.replace("#type.sql#", ""));
					}
				} else {
					orderBy.append(descriptionField.fieldName);
				}
			}
		} else {
			//não foi encontrado o campo de descrição, usa campo primário.
			orderBy.append((orderBy.length() > 0) ? "," : "");
			orderBy.append(parsedQuery.pkFieldName);
		}
		finder.setOrderBy(orderBy.toString());
		
		// beforeFind sees the finder with filters, pagination and order already set.
		if(criteria.getPesquisaListener() != null) {
			criteria.getPesquisaListener().beforeFind(finder);
		}

		Collection<DynamicVO> resultVoList = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		// For an empty result with a PK value given, TDDINS is checked for the entity. The error
		// is raised only when the instance exists and showFinderError is set; otherwise the empty
		// result is returned.
		if(resultVoList.isEmpty() && (criteria.getPkValue() != null)) {
			//Caso a pesquisa não retorne nenhum resultado, tenta localizar a entidade no TDDINS
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DESCRINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?");
			sql.addParameter(criteria.getEntityName());
			ResultSet rs = sql.executeQuery();
			if(rs.next() && criteria.isShowFinderError()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01387", new Exception(String.format("%s n\u00e3o pode ser usado aqui ou n\u00e3o existe.", rs.getString(1))));
			}
		}
		
		if(criteria.getPesquisaListener() != null) {
			criteria.getPesquisaListener().afterResult(resultVoList);
		}
		
		// Link fields are removed before row data is built, so both the rows and the returned
		// fieldsMetadata reflect the trimmed list.
		cartaoVisitaHelper.removeLinkFields(fieldMetadataList, parsedQuery.pkFieldName);

		List<Map<String, Object>> resultList = cartaoVisitaHelper.buildDataFromFieldsMetadata(dwfEntityFacade, entityName, origEntityName, fieldMetadataList, resultVoList);

		ResultSearch result = new ResultSearch();
		result.descriptionField = descriptionField != null ? descriptionField.fieldName : null;
		result.fieldsMetadata = fieldMetadataList;
		result.data = resultList;
		result.pkField = parsedQuery.pkFieldName;
		result.otherEntityPks = parsedQuery.otherEntityPks;
		result.allPks = parsedQuery.allPKs;
		result.hasMore = (finder.getPagination() != null) ? finder.getPagination().hasMore() : false;
		return result;
	}
	
	
	/**
	 * Looks for an ATIVO field, then ATIVA, and builds an equality test whose literal depends on
	 * the field type: type 2 gives "= 1", type 1 gives "= 'S'". Any other type, or no such field,
	 * returns null and no filter is added.
	 */
	private String buildFiltroAtivo(String nomeEntidade) throws Exception {
		FieldMetadata fmd = DataDictionaryUtils.getFieldMetadata(nomeEntidade, "ATIVO");
		if(fmd == null) {
			fmd = DataDictionaryUtils.getFieldMetadata(nomeEntidade, "ATIVA");
		}
		if(fmd != null) {
			if(fmd.getEntityType() == 2) {
				return fmd.getName() + " = 1";
			}else if(fmd.getEntityType() == 1) {
				return fmd.getName() + " = 'S'";
			}
		}
		return null;
	}
	
	/**
	 * Lets callers adjust the finder just before it runs and inspect the raw value objects before
	 * they are turned into row maps.
	 */
	public static interface PesquisaListener {
		public void beforeFind(FinderWrapper finder) throws Exception;
		public void afterResult(Collection<DynamicVO> resultVoList) throws Exception;
	}
	
	
	/**
	 * Result of a search: executeFinder fills the fields and getSuggestion adds entityDescription,
	 * imageField and resourceID. allPks and otherEntityPks have no getters and are read directly.
	 */
	public static class ResultSearch {
		public Collection<String> allPks;
		public Collection<String> otherEntityPks;
		public String entityDescription;
		public String imageField;
		public String pkField;
		public String descriptionField;
		public List<CartaoVisitaHelper.SearchFieldMetadata> fieldsMetadata;
		public List<Map<String, Object>> data;
		public boolean hasMore;
		public String resourceID;
		
		public String getEntityDescription() {
			return entityDescription;
		}

		public String getResourceID() {
			return resourceID;
		}

		public List<CartaoVisitaHelper.SearchFieldMetadata> getFieldsMetadata() {
			return fieldsMetadata;
		}
		public List<Map<String, Object>> getData() {
			return data;
		}
		public String getPkField() {
			return pkField;
		}
		public String getDescriptionField() {
			return descriptionField;
		}
		public boolean hasMore() {
			return hasMore;
		}
	}
	
}
