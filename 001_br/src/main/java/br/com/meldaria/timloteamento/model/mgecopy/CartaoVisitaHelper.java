/*
 * Builds search-field metadata for an entity from the data dictionary and turns a search Criteria
 * into a WHERE clause with positional parameters. getFieldsMetadata sorts and filters the entity's
 * fields and adds foreign presentation fields for link fields. parseQueryAndParameters then builds
 * conditions over that list, and buildDataFromFieldsMetadata turns result value objects into maps
 * keyed by the same field names. getFieldsMetadata must run first: it sets imageFieldName, which
 * the other methods read, and it advances aliasID, which is never reset, so table aliases stay
 * distinct across calls on one helper. The foreign-field query is prepared once in the constructor
 * and reused for every link field.
 */
package br.com.meldaria.timloteamento.model.mgecopy;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

public class CartaoVisitaHelper {
	
	/**
	 * Matches an opening parenthesis, optional whitespace and SELECT in any case and across line
	 * breaks; removeSubSelects uses it to find subqueries in entity criteria expressions.
	 */
	private static Pattern regexSubSelect = Pattern.compile("\\(\\s*SELECT", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);	
	
	/**
	 * Marks a calculated-field expression stored in TDDCAM as raw SQL; parseQueryAndParameters
	 * strips the prefix and wraps the remainder in ignorecase(...) LIKE.
	 */
	public static final String SQL_EXPRESSION_PREFIX = "#type.sql#";
	
	// DWF
	private JdbcWrapper jdbc;
	/**
	 * Used only to localise the descriptions of foreign presentation fields.
	 */
	private I18nManager i18n;
	private EntityFacade dwfEntityFacade;
	
	// Auxiliar
	private int aliasID;
	/**
	 * Prepared once with statement reuse and executed once per link field with ENTITY and NUCAMPO;
	 * its rows supply NOMEINSTANCIA, NOMETAB, NUINSTANCIA, DESCRINSTANCIA, PARAMETER_APRES and
	 * NOMECAMPO.
	 */
	private NativeSql queCampoApresentacaoExtrangeiro;
	/**
	 * Name of the first field with user type "B" and presentation type "I" seen by the last
	 * getFieldsMetadata call, or null; buildDataFromFieldsMetadata uses it to set __hasImage.
	 */
	private String imageFieldName;
	
	public CartaoVisitaHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
		dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();
		i18n = I18nManager.getInstance();
		
		queCampoApresentacaoExtrangeiro = new NativeSql(jdbc);
		queCampoApresentacaoExtrangeiro.setReuseStatements(true);
		// The SQL resource is resolved relative to the runtime class, so it must sit beside this
		// class on the classpath.
		queCampoApresentacaoExtrangeiro.loadSql(this.getClass(), "CartaoVisitaHelper_queCampoApresentacaoExtrangeiro.sql");
	}
	
	/**
	 * Same as the four-argument overload with no interceptor.
	 */
	public List<SearchFieldMetadata> getFieldsMetadata(String rootEntityName, boolean onlySearchable, int fieldsLimit) throws Exception {
		
		return getFieldsMetadata(rootEntityName, onlySearchable, fieldsLimit, null);
		
	}
	
	/**
	 * Two passes: local fields are sorted by order, filtered and converted, and link fields are
	 * collected on the way; the second pass appends one ForeignSearchFieldMetadata per qualifying
	 * foreign presentation row, after all local fields. Presentation, primary-key, ATIVO and ATIVA
	 * fields skip every filter and do not count toward fieldsLimit. Example with fieldsLimit 2 and
	 * fields A (searchable), B (PK), C (searchable), D (searchable): A makes count 1, B is added
	 * without counting, C makes count 2, and D is skipped.
	 */
	public List<SearchFieldMetadata> getFieldsMetadata(String rootEntityName, boolean onlySearchable, int fieldsLimit, FieldInterceptor interceptor) throws Exception {

		EntityDAO rootEntityDAO = dwfEntityFacade.getDAOInstance(rootEntityName);
		List<FieldMetadata> fields = DataDictionaryUtils.getFieldsMetadata(rootEntityName);
		
		// Ascending by getOrder; a null element sorts before a non-null one, and two nulls or
		// equal orders compare as 0.
		Collections.sort(fields, new Comparator<FieldMetadata>() {
			public int compare(FieldMetadata f1, FieldMetadata f2) {
				if (f1 != null || f2 != null) {
					if (f1 == null && f2 != null)
						return -1;
					else if (f1 != null && f2 == null)
						return 1;
					else if (f1.getOrder() < f2.getOrder())
						return -1;
					else if (f1.getOrder() > f2.getOrder())
						return 1;
				}
				return 0;
			}		
		});			
		
		// Becomes true once any field carries the description flag; if no local presentation field
		// exists, the first foreign field added in the second pass receives the flag instead.
		boolean hasDescriptionField = false;
		List<SearchFieldMetadata> fieldMetadataList = new ArrayList<SearchFieldMetadata>();
		List<SearchFieldMetadata> linkFieldMetadataList = new ArrayList<SearchFieldMetadata>();
		int count = 0;
		// Reset so an image field from an earlier call cannot leak into this one.
		this.imageFieldName = null;

		// Descriptors keyed by field name; they are consulted only when a field has no search
		// metadata, to detect references to other entities.
		Map fieldDescriptors = rootEntityDAO.getSQLProvider().getAllFieldsByName();
		for (FieldMetadata field : fields) {

			// Required fields bypass the image, visibility, limit, searchability and interceptor
			// checks below.
			boolean requiredField = (field.isPresentation() || field.isPrimaryKey() || "ATIVO".equals(field.getName()) || "ATIVA".equals(field.getName()));
			if (!requiredField) {
				
				// Image fields are left out of the result and never counted; only the first one
				// found is remembered.
				if ("B".equals(field.getUserType()) && "I".equals(field.getPresentationType())) {
					if (this.imageFieldName == null) {
						this.imageFieldName = field.getName();					
					}	
					continue;
				} 
				
				// A fieldsLimit of zero or less means no limit; count only grows for non-required
				// fields that are actually added.
				if ((fieldsLimit <= 0 || count < fieldsLimit) && field.isVisible()) {
					// Limita apenas o número de campos de tela (atributos)
					if (
							(field.canSearch() || field.isVisibleSearchGrid()) && 
							(!onlySearchable || field.canSearch())
					) {
						// Executa um interceptor para o campo (opcional)
						if (interceptor != null && !interceptor.interceptField(field)) {
							// An interceptor returning false drops this field; it is consulted
							// only for non-required fields that passed the other checks.
							continue;
						}						
					} else {
						continue;
					}
				}
				else {
					continue;
				}
			} 
			
			SearchFieldMetadata fieldMetada = new SearchFieldMetadata();
			fieldMetada.id = field.getId();
			fieldMetada.description = field.getDescription();
			fieldMetada.fieldName = field.getName();
			fieldMetada.type = field.getUserType();
			fieldMetada.isPrimaryKey = field.isPrimaryKey();
			fieldMetada.isCalculado = field.isCalculado();
			fieldMetada.uiType = field.getProperty("UIType");
			// Null unless the field has a mascaraHierarquia property naming a non-empty parameter.
			fieldMetada.mask = getMascaraHierarquia(field);
			fieldMetada.presentationType = field.getPresentationType();
			
			if (field.isPresentation()) {
				fieldMetada.isDescriptionField = true;
				hasDescriptionField = true;
			}
			
			boolean isLinkField = false;
			// A field is a link field if it has search metadata, or if its descriptor has
			// references and DataDictionaryUtils finds a search relationship for it.
			if (field.getSearchMetadata() != null) {
				isLinkField = true;
			} else if (fieldDescriptors != null) {
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor)fieldDescriptors.get(field.getName());
				if (epd.getReferences().size() > 0) {
					EntityReference relationship = DataDictionaryUtils.getSearchRelationship(rootEntityName, epd, dwfEntityFacade);
					if (relationship != null) {
						isLinkField = true;
					}
				}
			}
			if (isLinkField) {
				fieldMetada.isLinkField = true;
				// Link fields stay in fieldMetadataList too; this second list only drives the
				// foreign-field pass.
				linkFieldMetadataList.add(fieldMetada);
			}
			
			// Options are copied so parseQueryAndParameters can match a search word against option
			// descriptions through TDDOPC.
			if (field.getOptions() != null) {
				for (FieldOption o : field.getOptions()) {
					fieldMetada.addOption(o.getValue(), o.getDescription());
				}
			}
			
			fieldMetadataList.add(fieldMetada);
			
			if (!requiredField) {
				count++;				
			}
		}
		
		// For each link field, every returned row whose reference on the root entity has relation
		// type 0 becomes a foreign field; rows of other types are ignored.
		for (SearchFieldMetadata fieldMetada : linkFieldMetadataList) {
			
			queCampoApresentacaoExtrangeiro.setNamedParameter("ENTITY", rootEntityName);
			queCampoApresentacaoExtrangeiro.setNamedParameter("NUCAMPO", fieldMetada.id);
			ResultSet rsQueCampoApresentacaoExtrangeiro = queCampoApresentacaoExtrangeiro.executeQuery();
			
			while (rsQueCampoApresentacaoExtrangeiro.next()) {
	
				String foreignEntityName = rsQueCampoApresentacaoExtrangeiro.getString("NOMEINSTANCIA");
				EntityReference foreignEntityReference = rootEntityDAO.getEntity().getEntityReference(foreignEntityName);
				
				// Apenas relacionamentos do tipo 0
				if (foreignEntityReference.getRelationType() == 0) {

					ForeignSearchFieldMetadata externalFieldMetada = new ForeignSearchFieldMetadata();
					externalFieldMetada.entityName = rsQueCampoApresentacaoExtrangeiro.getString("NOMEINSTANCIA");
					externalFieldMetada.tableName = rsQueCampoApresentacaoExtrangeiro.getString("NOMETAB");
					
					BigDecimal instanceID = rsQueCampoApresentacaoExtrangeiro.getBigDecimal("NUINSTANCIA");
					// The description comes from the i18n manager for that instance, given its id,
					// name and stored description.
					externalFieldMetada.description = i18n.getDescricaoInstancia(jdbc, instanceID, rsQueCampoApresentacaoExtrangeiro.getString("NOMEINSTANCIA"), rsQueCampoApresentacaoExtrangeiro.getString("DESCRINSTANCIA"));
					
					// Example: with aliasID 3 and table TAB the alias is "I3_TAB"; the counter is
					// advanced afterwards so the next foreign field gets "I4_...".
					externalFieldMetada.tableAlias = "I" + aliasID + "_" + externalFieldMetada.tableName;
					aliasID++;
					
					// A non-empty PARAMETER_APRES overrides NOMECAMPO as the presentation field;
					// an empty string counts as absent.
					String nomeCampoApresParam = StringUtils.getEmptyAsNull(rsQueCampoApresentacaoExtrangeiro.getString("PARAMETER_APRES"));
					String nomeCampoApres = nomeCampoApresParam != null ? nomeCampoApresParam : rsQueCampoApresentacaoExtrangeiro.getString("NOMECAMPO");
					
					// Qualified as entity name plus field, for example "Ent.NOME";
					// buildDataFromFieldsMetadata reads this path from the value object, and
					// parseQueryAndParameters swaps the entity name for the table alias.
					externalFieldMetada.fieldName = externalFieldMetada.entityName + "." + nomeCampoApres;
					// Forced to "S" so the presentation field is searched with text LIKE matching.
					externalFieldMetada.type = "S";
	
					boolean isExternalFieldCalculated = DataDictionaryUtils.getFieldMetadata(externalFieldMetada.entityName, nomeCampoApres).isCalculado();
					externalFieldMetada.isCalculado = isExternalFieldCalculated;
					
					// Each reference member adds one target field and one local field at the same
					// index; buildLeftJoinSimulator relies on the two lists staying parallel.
					Iterator ite = foreignEntityReference.getMembers().iterator();
					
					while (ite.hasNext()) {
						
						DynamicReferenceLink ref = (DynamicReferenceLink)ite.next();
						
						externalFieldMetada.localFields.add(ref.getTargetField());
						externalFieldMetada.orignFields.add(ref.getLocalField());
		
					}
					
					if (!hasDescriptionField) {
						externalFieldMetada.isDescriptionField = true;
						hasDescriptionField = true;
					}
		
					fieldMetadataList.add(externalFieldMetada);
					
				}
					
			}
			
			// Only the result set is closed; the prepared statement is reused on the next link
			// field.
			rsQueCampoApresentacaoExtrangeiro.close();
			
		}
		
		return fieldMetadataList;
	}
	
	/** Monta uma hierarquia string à partir de uma máscara formatada (string)*/
	public static String getMascaraHierarquia(FieldMetadata fieldMD) throws Exception{
		// The property holds a parameter name; that parameter's value is the mask format.
		String attMascaraHierarquia = fieldMD.getProperty("mascaraHierarquia");
		if (attMascaraHierarquia != null){
			String maskFormat = (String) MGECoreParameter.getParameter(attMascaraHierarquia);
			// A missing or empty parameter value yields no mask.
			if (StringUtils.getEmptyAsNull(maskFormat) == null){
				return null;
			}
			// The int array from buildMascara is joined with dots, so [2, 3, 4] becomes "2.3.4".
			int[] mask = BuilderHierarqUtil.buildMascara(maskFormat);
			StringBuffer buf = new StringBuffer();
			String ponto = "";
			for (int i=0; i < mask.length; i++)
			{
				buf.append(ponto).append(mask[i]);
				ponto = ".";
			}
			return buf.toString();
		}else{
			return null;
		}
	}	
	
	/**
	 * Null until getFieldsMetadata has run, and null again if that call found no image field.
	 */
	public String getImageFieldName() {
		
		return this.imageFieldName;
		
	}
	
	/**
	 * Produces one map per value object, keyed by each metadata fieldName, including dotted
	 * foreign paths. __hasImage is added only when an image field is known. __isFavorite is added
	 * only when a user is authenticated, and each row then costs one lookup in
	 * EntidadesRecentesFavoritas under origEntityName.
	 */
	public List<Map<String, Object>> buildDataFromFieldsMetadata(
			EntityFacade dwfFacade,
			String entityName,
			String origEntityName,
			List<SearchFieldMetadata> fieldMetadataList,
			Collection<DynamicVO> resultVoList) throws Exception {
		
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		
		for (DynamicVO vo : resultVoList) {
			
			Map<String, Object> resultItem = new HashMap<String, Object>();
			
			for (SearchFieldMetadata field : fieldMetadataList) {
				resultItem.put(field.fieldName, vo.getProperty(field.fieldName));	
			}
			
			if (this.imageFieldName != null) {
				resultItem.put("__hasImage", vo.getProperty(this.imageFieldName) != null);
			}
			
			// getCurrentOrNull is checked first so getCurrent is only called when an
			// authentication exists.
			if (AuthenticationInfo.getCurrentOrNull() != null) {
				boolean isFavorite = isFavorito(dwfFacade, origEntityName, (EntityPrimaryKey)vo.getPrimaryKey(), AuthenticationInfo.getCurrent().getUserID());
				resultItem.put("__isFavorite", isFavorite);
			}
			
			resultList.add(resultItem);
		}
			
		return resultList;
		
	}	
	
	/**
	 * True only when a recent/favourite record exists for this user, entity and key and its
	 * FAVORITO value is "S".
	 */
	public static boolean isFavorito(EntityFacade dwfFacade, String entityName, EntityPrimaryKey primaryKey, BigDecimal codUsu) throws Exception {

		PersistentLocalEntity entity = getEntidadeRecenteFavorita(dwfFacade, entityName, primaryKey, codUsu);	
		
		return (entity != null && "S".equals(((DynamicVO)entity.getValueObject()).asString("FAVORITO")));
		
	}	
	
	private static PersistentLocalEntity getEntidadeRecenteFavorita(EntityFacade dwfFacade, String entityName, EntityPrimaryKey primaryKey, BigDecimal codUsu) throws Exception {
		
		try {
			// The record key is the triple user id, entity name and the string built by buildKey;
			// a FinderException is read as "no record".
			return dwfFacade.findEntityByPrimaryKey("EntidadesRecentesFavoritas", new Object[] {codUsu, entityName, CartaoVisitaHelper.buildKey(primaryKey)});
		} catch (FinderException ex) {
			return null;
		}
		
	}	
	
	/**
	 * Joins the key values with ":" in key order; Timestamps use dd/MM/yyyy H:mm:ss and everything
	 * else uses toString, so a key (10, "A") gives "10:A". The formatter is created only when the
	 * first Timestamp appears.
	 */
	public static String buildKey(EntityPrimaryKey pk) {
		
		StringBuilder buf = new StringBuilder();
		
		SimpleDateFormat sdf = null;
		
		for (Object value : pk.getValues()) {
			
			String strValue = null;
			
			if (value instanceof Timestamp) {
				if (sdf == null)
					sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
				strValue = sdf.format(value);	
			} else {
				strValue = value.toString();	
			}
					
			if (buf.length() > 0)
				buf.append(":");
			
			buf.append(strValue);
		}
		
		return buf.toString();
		
	}

	public void removeLinkFields(List<SearchFieldMetadata> fieldMetadataList, String pkFieldName) {
	}
	
	/**
	 * Returns the first field that is a description field and not calculated, or null if there is
	 * none.
	 */
	public SearchFieldMetadata getDescriptionField(List<SearchFieldMetadata> fields) {
		
		for (SearchFieldMetadata field : fields) {
			
			if (!field.isCalculado && field.isDescriptionField) {
				return field;			
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * With restrictCalculatedField false, calculated description fields are also eligible and the
	 * first description field in list order wins.
	 */
	public SearchFieldMetadata getDescriptionField(List<SearchFieldMetadata> fields, boolean restrictCalculatedField) {
		
		if (restrictCalculatedField) {
			return getDescriptionField(fields);
		}		
		
		for (SearchFieldMetadata field : fields) {
			
			if (field.isDescriptionField) {
				return field;			
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * Returns the names of every key member except primaryKey, in key order; an exact,
	 * case-sensitive match is required to exclude it.
	 */
	public Collection<String> buildOtherEntityPks(String primaryKey, EntityKey entityKey) {
		
		Collection<String> otherEntityPks = new ArrayList<String>();

		Iterator<EntityKeyMember> keyMemberIterator = entityKey.getMembers().iterator();
		while (keyMemberIterator.hasNext()) {
			String pkName = keyMemberIterator.next().getFieldName();
			if (!pkName.equals(primaryKey))
				otherEntityPks.add(pkName);
		}
		
		return otherEntityPks;
		
	}

	/**
	 * Builds the WHERE text against the alias "this" together with its parameter list, whose order
	 * matches the "?" placeholders. The key and entity criteria come from the parent entity
	 * (getNomeEntidadePai). Free-text words and a PK value are alternatives, with the query taking
	 * precedence; external criteria are ANDed after either.
	 */
	public ParsedQuery parseQueryAndParameters(String entityName, Criteria criteria, List<SearchFieldMetadata> fieldMetadataList) throws Exception {

		EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(DataDictionaryUtils.getNomeEntidadePai(entityName));
		EntityMetaData entityMetadata = entityDAO.getEntity();

		String pkFieldName = null;
		EntityKey entityKey = entityMetadata.getEntityKey();

		ExternalCriteria externalCriteria = criteria.getExternalCriteria();

		Collection<String> otherEntityPks = new ArrayList<String>();
		
		// For a composite key, key members that the entity criteria expression names as this.X or
		// entityName.X are marked "__entityExp". The marker keeps them from being chosen as the
		// main key and suppresses an equality condition for them later.
		if (entityMetadata.getEntityCriteria() != null) {
			
			String entityExpression = StringUtils.getEmptyAsNull(entityMetadata.getEntityCriteria().getExpression());
			
			if (entityExpression != null) {
				
				if (entityKey.getMembers().size() > 1) {							

					if (externalCriteria == null) {
						// This ExternalCriteria is local to the call and is not stored back into
						// the Criteria.
						externalCriteria = new ExternalCriteria();
					}
					
					// Subqueries are blanked first so key names that appear only inside a
					// subselect do not count as referenced.
					entityExpression = removeSubSelects(entityExpression);
					
					Iterator ite = entityKey.getMembers().iterator();
					
					while (ite.hasNext()) {
						
						EntityKeyMember keyMember = (EntityKeyMember)ite.next();
						boolean entityExpressionContainsPk = false;
						
						if (entityExpression.indexOf("this." + keyMember.getFieldName()) > -1) {
							entityExpressionContainsPk = true;
						} else if (entityExpression.indexOf(entityName + "." + keyMember.getFieldName()) > -1) {
							entityExpressionContainsPk = true;							
						}
						
						// Entries supplied by the caller are kept; only missing ones are marked.
						if (entityExpressionContainsPk && !externalCriteria.getOtherPks().containsKey(keyMember.getFieldName())) {
							externalCriteria.addOtherPk(keyMember.getFieldName(), "__entityExp");
						}
						
					}
					
				}
			}
			
		}
		
		// The main key field is the explicit one from the criteria, otherwise the sole key member,
		// otherwise chosen from the composite key below.
		if (criteria.getPkFieldName() != null) {
			
			pkFieldName = criteria.getPkFieldName();
			
		} else if (entityKey.getMembers().size() == 1) {
			
			// Chave primária simples
			pkFieldName = ((EntityKeyMember)entityKey.getMembers().iterator().next()).getFieldName();
			
		} else {

			// Chave primária composta

			int otherPksCount = entityKey.getMembers().size() - 1;
			
			// With keys (A, B, C) and other PKs {A}: A goes to otherEntityPks, B becomes the main
			// key as the first unlisted member, and C is neither.
			if (externalCriteria != null && externalCriteria.getOtherPks().size() > 0) {

				boolean isFirst = true;
				Iterator ite = entityKey.getMembers().iterator();
				
				while (ite.hasNext()) {
					EntityKeyMember keyMember = (EntityKeyMember)ite.next();
					
					if (externalCriteria.getOtherPks().containsKey(keyMember.getFieldName())) {
						otherEntityPks.add(keyMember.getFieldName());	
					} else {
						if (isFirst) {
							pkFieldName = keyMember.getFieldName();
							isFirst = false;
						}
					}
					
				}
				
			} else {				

				// Without other PKs, the first key member is the main key and every later member
				// goes to otherEntityPks.
				boolean isFirst = true;
				Iterator ite = entityKey.getMembers().iterator();
				
				while (ite.hasNext()) {
					
					EntityKeyMember keyMember = (EntityKeyMember)ite.next();
					
					if (isFirst) {
						pkFieldName = keyMember.getFieldName();
						isFirst = false;						
					} else {
						otherEntityPks.add(keyMember.getFieldName());	
					}
					
				}
				
			}
			
		}
		
		// Every "?" appended to where is matched by exactly one params.add in the same order,
		// which is what keeps the placeholders and values aligned.
		StringBuilder where = new StringBuilder();
		Collection<Object> params = new ArrayList<Object>();
		
		if (criteria.hasQuery()) {
			
			// Each word becomes a parenthesised OR over all fields, and the words are ANDed
			// together; for example "ana, 12" yields two groups, and only the second one can match
			// "I" fields.
			for (QueryWord queryWord : criteria.getQueryWords()) {
				
				where.append(where.length() > 0 ? " AND " : "");
				StringBuffer subWhere = new StringBuffer();
	
				for (SearchFieldMetadata field : fieldMetadataList) {
	
					String fieldName = null;
					String leftJoinSimulator = null;
					
					if (field instanceof ForeignSearchFieldMetadata) {
						// For example "Ent.NOME" becomes "I0_TAB.NOME"; the condition is then
						// placed inside an EXISTS subquery joined back to "this".
						fieldName = field.fieldName.replace(field.entityName, ((ForeignSearchFieldMetadata)field).tableAlias);
						leftJoinSimulator = buildLeftJoinSimulator((ForeignSearchFieldMetadata)field);
					} else {
						fieldName = "this." + field.fieldName;
					}
	
					StringBuffer condition = null;
					
					// A calculated field contributes only when its TDDCAM expression, looked up by
					// the criteria entity's table, starts with the SQL prefix; otherwise it adds
					// nothing.
					if (field.isCalculado) {
						InstanciaVO instVO = ControleUtils.getInstanciaPorNome(criteria.getEntityName());
						String fieldExpression = getFieldExpression(instVO.getNomeTabela(), field.fieldName);
						if (fieldExpression != null && fieldExpression.startsWith(SQL_EXPRESSION_PREFIX)) {
							condition = new StringBuffer();
							condition.append("ignorecase("
									+ fieldExpression.replace(SQL_EXPRESSION_PREFIX, "") + ") "
									+ "LIKE ignorecase(?) ");
							params.add("%" + queryWord.getQuery() + "%");
						}
						
					} else if ("I".equals(field.type)) {
						
						// "I" fields match only words that parsed entirely as numbers, and only by
						// equality.
						if (queryWord.isNumericQuery()) {
							condition = new StringBuffer();
							condition.append(fieldName).append(" = ? ");							
							params.add(queryWord.getNumericQuery());
						}
						
					} else if ("S".equals(field.type)) {
	
						condition = new StringBuffer();
						
						// Fields with options match when the stored value equals an option value
						// whose description is LIKE the word; this adds two parameters, the field
						// id and then the pattern.
						if (field.options != null && field.options.size() > 0) {
							condition.append("upperText(").append(fieldName).append(") IN");
							condition.append("\t(SELECT upperText(VALOR) FROM TDDOPC WHERE NUCAMPO = ?");					
							condition.append("\tAND ignorecase(OPCAO) LIKE ignorecase(?))");					
							params.add(field.id);
						} else {
							condition.append("ignorecase(").append(fieldName).append(") LIKE ignorecase(?) ");
						}
						params.add("%" + queryWord.getQuery() + "%");
						
					} else if ("D".equals(field.type)) {
						
						// "D" fields are compared with LIKE against the raw word wrapped in %.
						condition = new StringBuffer();
						condition.append(fieldName).append(" LIKE ?");
						params.add("%" + queryWord.getQuery() + "%");
						
					}
					
					// For foreign fields the condition replaces ${CONDITION} inside the EXISTS
					// text, so its parameters stay in place.
					if (condition != null) {
						subWhere.append(subWhere.length() > 0 ? " OR " : "");
						if (leftJoinSimulator != null) {
							leftJoinSimulator = leftJoinSimulator.replace("${CONDITION}", condition);
							subWhere.append(leftJoinSimulator);
						} else {
							subWhere.append(condition);
						}
					}

				}
				
				if (subWhere.length() > 0) {
					subWhere.insert(0, "(");
					subWhere.append(")");					
				}
				
				where.append(subWhere);
				
			}
			
		} else if (criteria.getPkValue() != null) {
			where.append(where.length() > 0 ? " AND " : "");
			where.append("this.").append(pkFieldName).append(" = ?");
			
			// The string is converted using the type of the same-named metadata field; an unknown
			// field or an unhandled type gives null, which is rejected with error TIM_E00233.
			Object pkValue = convertToFieldValue(pkFieldName, criteria.getPkValue(), fieldMetadataList);
			if (pkValue == null) {
				IllegalArgumentException ex = new IllegalArgumentException("Informe o valor do campo chave (PK)!");
				ex = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "TIM_E00233", ex);
				throw ex;
			}
			
			params.add(pkValue);
			
		}
		
		if (where.length() > 0) {
			where.insert(0, "(");
			where.append(")");			
		}
		
		// Other-PK equalities, skipping those marked "__entityExp", come first; then the caller's
		// query fragment and its parameters, all ANDed into one group after the main condition.
		if (externalCriteria != null) {

			StringBuffer subWhere = new StringBuffer();
			
			if (externalCriteria.getOtherPks().size() > 0) {
				
				for (Map.Entry<String, String> entry : externalCriteria.getOtherPks().entrySet()) {
					
					String strValue = entry.getValue();
					
					if ("__entityExp".equals(strValue)) {
						continue;
					}
						
					subWhere.append(subWhere.length() > 0 ? " AND " : "");
					subWhere.append("this.").append(entry.getKey()).append(" = ?");	
					
					// An "I" value that is not numeric throws TIM_E01403 inside
					// convertToFieldValue; a null result raises TIM_E01402 here.
					Object pkValue = convertToFieldValue(entry.getKey(), strValue, fieldMetadataList);
					
					if (pkValue == null) {						
						IllegalArgumentException ex = new IllegalArgumentException("Informe o valor dos campos que compõem a chave (PK) da entidade!");
						ex = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "TIM_E01402", ex);
						throw ex;						
					}
					
					params.add(pkValue);					
					
				}
				
			}

			if (!StringUtils.isEmpty(externalCriteria.getQuery())) {
				subWhere.append(subWhere.length() > 0 ? " AND (" : " (");
				subWhere.append(criteria.getExternalCriteria().getQuery());
				subWhere.append(" ) ");
				params.addAll(criteria.getExternalCriteria().getParams());
			}

			if (subWhere.length() > 0) {
				
				where.append(where.length() > 0 ? " AND (" : " (");
				where.append(subWhere);
				where.append(" ) ");
				
			}
		}
		

		// Every key member in key order, regardless of which one was chosen as the main key.
		Collection<String> allPKs = new ArrayList<String>();
		
		Iterator ite = entityKey.getMembers().iterator();
		
		while (ite.hasNext()) {
			
			EntityKeyMember keyMember = (EntityKeyMember)ite.next();
			allPKs.add(keyMember.getFieldName());
			
		}
		

		ParsedQuery parsedQuery = new ParsedQuery(pkFieldName, otherEntityPks, allPKs, where, params);
		
		return parsedQuery;
		
	}
	
	/**
	 * Replaces each "( SELECT" block, from its opening parenthesis to its closing one, with "
	 * ${SUB} ", then rescans from the start. The replacement contains no "(SELECT", so each pass
	 * removes one match. If no closing position is found, only the matched "( SELECT" text is
	 * replaced.
	 */
	private String removeSubSelects(String sql) {

		Matcher m = regexSubSelect.matcher(sql);

		while (m.find() == true) {
			
			int blockOpen = m.start();
			int blockClose = StringUtils.getDelimiterClosingPosition(sql, '(', ')', blockOpen);
			
			if (blockClose == -1) {
				blockOpen = m.start();
				blockClose = m.end();
			}

			if (blockClose + 1 <= sql.length()) {
				blockClose = blockClose + 1; // Evita de deixar um parênteses sobrando
			}
					
			StringBuffer result = new StringBuffer();
			result.append(sql.substring(0, blockOpen));
			result.append(" ${SUB} ");			
			result.append(sql.substring(blockClose));
			sql = result.toString();
			
			m = regexSubSelect.matcher(sql);
		}		
		
		return sql;
		
	}	

	/**
	 * Builds "( EXISTS(SELECT 1 FROM TAB I0_TAB WHERE I0_TAB.T1 = this.L1 AND ${CONDITION} ))",
	 * pairing the target and local fields at the same index; the caller fills in ${CONDITION}.
	 */
	private String buildLeftJoinSimulator(ForeignSearchFieldMetadata field) {
		
		StringBuffer eqJoin = new StringBuffer();
		eqJoin.append("SELECT 1 FROM ").append(field.tableName).append(" ").append(field.tableAlias).append(" WHERE ");		
		
		for (int i=0; i<field.localFields.size(); i++) {
			String localField = field.localFields.get(i);
			String orignField = field.orignFields.get(i);			
			eqJoin.append(i > 0 ? " AND ":"");
			eqJoin.append(field.tableAlias).append(".").append(localField).append(" = this.").append(orignField);
		}
		
		StringBuffer leftJoinSimulator = new StringBuffer();
		leftJoinSimulator.append("( EXISTS(").append(eqJoin).append(" AND ${CONDITION} ))");
		
		return leftJoinSimulator.toString();
					
	}	

	/**
	 * Returns EXPRESSAO from the first TDDCAM row whose table and field names match with LIKE, or
	 * null when there is no row or any exception occurs; a new NativeSql is built on every call.
	 */
	public String getFieldExpression(String nomeTab, String nomeCampo) {
		ResultSet rs = null;
		try {	
			NativeSql queExpressao = new NativeSql(jdbc);
			queExpressao.appendSql("SELECT EXPRESSAO FROM TDDCAM WHERE NOMETAB LIKE :NOMETAB AND NOMECAMPO LIKE :NOMECAMPO");
			queExpressao.setNamedParameter("NOMETAB", nomeTab);
			queExpressao.setNamedParameter("NOMECAMPO", nomeCampo);
			rs = queExpressao.executeQuery();
			if (rs.next()) {
				return rs.getString("EXPRESSAO");
			}			
		} catch (Exception e) {	 
		} finally {
			try {
				rs.close();
			} catch (Exception e){
			}			
		}
		return null;
	}
	
	/**
	 * Uses the first metadata field with exactly this name: "I" values are parsed as BigDecimal or
	 * throw TIM_E01403, "S" values are returned unchanged, and "D" values go through
	 * TimeUtils.buildTimestamp. Any other type, or no matching field, returns null.
	 */
	private Object convertToFieldValue(String fieldName, String fieldValue, List<SearchFieldMetadata> fieldMetadataList) {
		
		for (SearchFieldMetadata field : fieldMetadataList) {
			
			if (field.fieldName.equals(fieldName)) {
				
				if ("I".equals(field.type)) {
					try {
						return new BigDecimal(fieldValue);
					} catch (NumberFormatException e) {
						IllegalArgumentException ex = new IllegalArgumentException("Informe apenas números!");
						ex = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "TIM_E01403", ex);
						throw ex;
					}
				} else if ("S".equals(field.type)) {					
					return fieldValue;
				} else if ("D".equals(field.type)) {
					return TimeUtils.buildTimestamp(fieldValue);					
				}
				
			}
			
		}		
		
		return null;
		
	}	
	
	/**
	 * Mutable holder filled by getFieldsMetadata; fieldName is both the value-object property path
	 * and the map key used in results.
	 */
	public static class SearchFieldMetadata {
		
		/**
		 * Data dictionary field id, passed as NUCAMPO to the foreign-field query and to the TDDOPC
		 * option lookup.
		 */
		public BigDecimal id;
		public String fieldName;
		public String description;
		public String type;
		public String uiType;
		/**
		 * Set only on foreign fields in the code shown; parseQueryAndParameters replaces it with
		 * the table alias inside fieldName.
		 */
		public String entityName;
		public boolean isLinkField;
		public boolean isDescriptionField;
		public boolean isPrimaryKey;
		public boolean isCalculado;
		public String mask;
		public String presentationType;
		
		/**
		 * Null until the first addOption call; a repeated key overwrites the earlier description.
		 */
		public Map<String, String> options;
		
		public void addOption(String key, String value) {
			if (options == null) {
				options = new HashMap<String, String>();
			}
			options.put(key, value);
		}
		
		public String getFieldName() {
			return fieldName;
		}
		
		public String getDescription() {
			return description;
		}
		
		public String getType() {
			return type;
		}
			
	}
	
	/**
	 * Foreign presentation field; localFields holds the foreign table's columns and orignFields
	 * the root entity's columns, paired by index for the EXISTS join.
	 */
	public static class ForeignSearchFieldMetadata extends SearchFieldMetadata {
		
		public String tableName;
		public String tableAlias;
		public List<String> localFields = new ArrayList<String>();
		public List<String> orignFields = new ArrayList<String>();
	
	}	
	
	/**
	 * Caller-supplied extra SQL fragment with its parameters, plus other key values given as raw
	 * strings that parseQueryAndParameters converts by field type; the value "__entityExp" marks a
	 * key with no equality condition.
	 */
	public static class ExternalCriteria {
		
		private StringBuffer query;
		private Collection<Object> params;
		
		// Chaves realacionadas da entidade (dependentes) 
		private Map<String, String> otherPks;
		
		public ExternalCriteria() {
			
			query = new StringBuffer();
			params = new ArrayList<Object>();
			otherPks = new HashMap<String, String>();
			
		}
		
		public ExternalCriteria setQuery(String query) {
			// Replaces any text collected so far, whereas appendSql adds to it.
			this.query = new StringBuffer(query);
			return this;
		}
		
		public ExternalCriteria appendSql(String sql) {
			query.append(sql);
			return this;
		}
		
		public ExternalCriteria addParam(Object param) {
			params.add(param);
			return this;
		}		
		
		public ExternalCriteria addOtherPk(String pkName, String pkValue) {
			otherPks.put(pkName, pkValue);
			return this;
		}
		
		public String getQuery() {
			return query.toString();
		}
				
		public Collection<Object> getParams() {
			return params;
		}
		
		public Map<String, String> getOtherPks() {
			return otherPks;
		}
		
	}

	/**
	 * One comma-separated search word; numericQuery and isNumericQuery are set only when the whole
	 * word parses as a BigDecimal.
	 */
	public static class QueryWord {
		String query;
		boolean isNumericQuery;
		BigDecimal numericQuery;
		
		public String getQuery() {
			return query;
		}
		
		public boolean isNumericQuery() {
			return isNumericQuery;
		}		
		
		public BigDecimal getNumericQuery() {
			return numericQuery;
		}
		
	}	
	
	public static class Criteria {
		private String entityName;
		private String localEntityName;		
		private String pkFieldName;
		private String descriptionFieldName;
		private String pkValue;
		private String query;
		private List<QueryWord> queryWords;
		private int limit;
		private int currentPage;
		private boolean compacted;
		private boolean ignoreEntityCriteria;
		private ExternalCriteria externalCriteria;
		private BigDecimal authenticationID;
		private PesquisaHelper.PesquisaListener pesquisaListener;
		private boolean showFinderError;
		
		public Criteria(String entityName) {
			// The shorter constructors default limit to 5.
			this(entityName, null, 5);
		}
		
		public Criteria(String entityName, String query) {
			this(entityName, query, 5);
		}
		
		public Criteria(String entityName, String query, int limit) {
			this.entityName = entityName;
			this.query = query;
			this.limit = limit;
			this.queryWords = new ArrayList<QueryWord>();
			this.showFinderError = true;

			// Parsing at construction fills queryWords, which parseQueryAndParameters reads.
			parserQuery();
		}
		
		/**
		 * Trims the query, splits it on commas, trims each part and turns whitespace runs into %,
		 * so "ana  maria, 12" gives "ana%maria" (text) and "12" (numeric 12).
		 */
		private void parserQuery() {
			if (!hasQuery()) {
				return;
			}
			this.query = query.trim();
			String[] splitedWords = query.split(",");
			for (int i = 0; i < splitedWords.length; i++) {
				String word = splitedWords[i];
				word = word.trim();
				word = word.replaceAll("\\s+", "%");
				QueryWord queryWord = new QueryWord();
				queryWord.query = word;
				try {
					queryWord.numericQuery = new BigDecimal(word);
					queryWord.isNumericQuery = true;
				} catch (NumberFormatException e) {
				}
				queryWords.add(queryWord);
			}
		}
		
		public boolean isShowFinderError() {
			return showFinderError;
		}
		
		public void setShowFinderError(boolean showFinderError) {
			this.showFinderError = showFinderError;
		}
		
		public void setCurrentPage(int currentPage) {
			this.currentPage = currentPage;
		}
		
		public int getCurrentPage() {
			return currentPage;
		}
		
		public void setPkValue(String value) {
			this.pkValue = value;
		}
		
		public String getPkValue() {
			return pkValue;
		}
		
		public void setPkFieldName(String pkFieldName) {
			this.pkFieldName = pkFieldName;
		}
		
		public String getPkFieldName() {
			return pkFieldName;
		}
		
		public void setDescriptionFieldName(String descriptionFieldName) {
			this.descriptionFieldName = descriptionFieldName;
		}
		
		public String getDescriptionFieldName() {
			return descriptionFieldName;
		}		
		
		public void setCompacted(boolean c) {
			this.compacted = c;
		}		
		
		public boolean isCompacted() {
			return compacted;
		}		
		
		public List<QueryWord> getQueryWords() {
			return queryWords;
		}		
		
		/**
		 * An empty or null query means parseQueryAndParameters falls back to the PK value.
		 */
		public boolean hasQuery() {
			return !StringUtils.isEmpty(query);
		}
		
		public void setAuthenticationID(BigDecimal authID) {
			this.authenticationID = authID;
		}
		
		public BigDecimal getAuthenticationID() {
			return authenticationID;
		}
		
		public void setExternalCriteria(ExternalCriteria externalCriteria) {
			this.externalCriteria = externalCriteria;
		}
		
		public ExternalCriteria getExternalCriteria() {
			return externalCriteria;
		}

		public String getEntityName() {
			return entityName;
		}

		public void setEntityName(String entityName) {
			this.entityName = entityName;
		}

		public String getQuery() {
			return query;
		}

		/**
		 * Setting the query parses it again so the words follow the new text.
		 */
		public void setQuery(String query) {
			this.query = query;
			parserQuery();
		}

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}
		
		public boolean isIgnoreEntityCriteria() {
			return ignoreEntityCriteria;
		}
		
		public void setIgnoreEntityCriteria(boolean ignoreEntityCriteria) {
			this.ignoreEntityCriteria = ignoreEntityCriteria;
		}
		
		public void setLocalEntityName(String localEntityName) {
			this.localEntityName = localEntityName;
		}

		public String getLocalEntityName() {
			return localEntityName;
		}
		
		public PesquisaHelper.PesquisaListener getPesquisaListener() {
			return pesquisaListener;
		}

		public void setPesquisaListener(PesquisaHelper.PesquisaListener pesquisaListener) {
			this.pesquisaListener = pesquisaListener;
		}		
	}
	/**
	 * Result of parseQueryAndParameters: query is WHERE text against the alias "this" with "?"
	 * placeholders, and params holds their values in the same order.
	 */
	public static class ParsedQuery {

		public String pkFieldName;
		public Collection<String> otherEntityPks;
		public Collection<String> allPKs;
		public StringBuilder query;
		public Collection<Object> params;
		
		public ParsedQuery(String pkFieldName, Collection<String> otherEntityPks, Collection<String> allPks, StringBuilder query, Collection<Object> params) {
			this.pkFieldName = pkFieldName;
			this.otherEntityPks = otherEntityPks;
			this.allPKs = allPks;
			this.query = query;
			this.params = params;
		}
		
	}	
	
	/**
	 * Returning false excludes a non-required field from getFieldsMetadata; it is called only
	 * after the field passed visibility, limit and search checks.
	 */
	public static interface FieldInterceptor {
		public boolean interceptField(FieldMetadata field);
	}

}
