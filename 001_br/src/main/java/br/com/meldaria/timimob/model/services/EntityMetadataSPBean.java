/*
 * Answers metadata service requests from a ServiceContext: each public method reads its request
 * body, builds a JDOM element and appends it to the response body. getMetadata, getMetadataEntity
 * and getFormFormatFields hand the work to EntityMetadaHelper. getFieldsProperties queries TDDCAM
 * joined with TDDPCO using a criterion sent by the client, and getFieldsMetadata builds per-field
 * XML from EntityMetadata. Service methods that catch a failure print it and pass it to
 * throwExceptionRollingBack, which needs the context that the EJB container stores through
 * setSessionContext.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.metadata.EntityField;
import br.com.meldaria.timimob.model.utils.metadata.EntityFieldOption;
import br.com.meldaria.timimob.model.utils.metadata.EntityFieldProperty;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadaHelper;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Bean para realizar ações com metadados de entidades
 *
 */
public class EntityMetadataSPBean implements SessionBean {

  private static final long serialVersionUID = 1L;

  /**
   * Stays null until the container calls setSessionContext; throwExceptionRollingBack hands it to
   * SPBeanUtils.
   */
  protected SessionContext context;

  protected void setupContext(final ServiceContext ctx) throws Exception {
    SPBeanUtils.setupContext(ctx);
  }

  /**
   * The catch blocks of the service methods below send their failures here with this bean's
   * session context.
   */
  protected void throwExceptionRollingBack(final Throwable e) throws MGEModelException {
    SPBeanUtils.throwExceptionRollingBack(e, this.context);
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
   */
  public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
    this.context = ctx;
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.ejb.SessionBean#ejbActivate()
   */
  public void ejbActivate() throws EJBException, RemoteException {
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.ejb.SessionBean#ejbPassivate()
   */
  public void ejbPassivate() throws EJBException, RemoteException {
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.ejb.SessionBean#ejbRemove()
   */
  public void ejbRemove() throws EJBException, RemoteException {
  }

  /**
   * Retorna os metadados de uma entidade
   *
   * @param ctx
   * @throws Exception
   */
  public void getMetadata(final ServiceContext ctx) throws Exception {
    try {
      // The whole params element goes to the helper, and the element it builds is appended to the
      // response unchanged.
      final EntityMetadaHelper entityHelper = new EntityMetadaHelper(ctx.getRequestBody().getChild("params"));
      ctx.getBodyElement().addContent(entityHelper.getMetadata());
    } catch (final Exception exc) {
      exc.printStackTrace();
      // Exceptions from both the helper's constructor and its metadata call end here instead of
      // propagating directly.
      throwExceptionRollingBack(exc);
    }
  }

  /**
   * Retorna os metadados de uma entidade como elemento de entidade
   *
   * @param ctx
   * @throws Exception
   */
  public void getMetadataEntity(final ServiceContext ctx) throws Exception {
    try {
      final EntityMetadaHelper entityHelper = new EntityMetadaHelper(ctx.getRequestBody().getChild("params"));
      final Element entity = entityHelper.getMetadataEntity();
      ctx.getBodyElement().addContent(entity);
    } catch (final Exception exc) {
      exc.printStackTrace();
      throwExceptionRollingBack(exc);
    }
  }

  /**
   * Retorna alguns metadados dos campos de uma tabela ou mais
   *
   * @param ctx
   * @throws Exception
   */
  public void getFieldsProperties(final ServiceContext ctx) throws Exception {
    try {
      // If the request has no fieldsCriteria child, getChild returns null and getText throws; the
      // outer catch then routes that exception to throwExceptionRollingBack.
      final Element fieldsCriteriaElem = ctx.getRequestBody().getChild("fieldsCriteria");
      final String fieldsCriteria = fieldsCriteriaElem.getText();
      final EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
      JapeSession.SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      NativeSql nsql = null;

      ResultSet rset = null;
      // Built outside the inner try so it is appended at the end only after every JDBC resource
      // has been released.
      final Element fieldsPropertiesElem = new Element("fieldsProperties");
      try {
        hnd = JapeSession.open();
        jdbc = dwfFacade.getJdbcWrapper();

        nsql = new NativeSql(jdbc);
        // o critério é uma cláusula WHERE enviada pelo cliente
        nsql.appendSql(" SELECT NOMETAB, NOMECAMPO,NOME, VALOR");
        nsql.appendSql(" FROM TDDCAM LEFT JOIN  TDDPCO ON (TDDCAM.NUCAMPO = TDDPCO.NUCAMPO)");
        nsql.appendSql(" WHERE ");
        // os textos do critério vão como parâmetros; fora deles, só as colunas da consulta e operadores
        final Matcher texto = Pattern.compile("'((?:[^']|'')*)'").matcher(fieldsCriteria);
        final StringBuffer criterio = new StringBuffer();
        while (texto.find()) {
          nsql.addParameter(texto.group(1).replace("''", "'"));
          texto.appendReplacement(criterio, "?");
        }
        texto.appendTail(criterio);
        // The text left after substitution may hold only whitespace, digits, ( ) , = < > ?, the
        // listed keywords and the query's own columns (optionally prefixed with TDDCAM. or
        // TDDPCO.), in any letter case; an unquoted word such as X fails here and raises
        // TIM_E01723.
        if (!criterio.toString().matches("(?i)(\\s|\\d|[(),=<>?]|\\b(AND|OR|NOT|IN|LIKE|IS|NULL|((TDDCAM|TDDPCO)\\.)?(NOMETAB|NOMECAMPO|NUCAMPO|NOME|VALOR))\\b)*")) {
          throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01723",
              new MGEModelException("Critério de campos inválido: " + fieldsCriteria));
        }
        nsql.appendSql(criterio.toString());
        // The grouping loop below relies on this order, because it opens a new element only when
        // the table or field differs from the previous row.
        nsql.appendSql(" ORDER BY NOMETAB, NOMECAMPO ");
        rset = nsql.executeQuery();
        Element fieldPropertiesElem = null;
        Element tableElem = null;
        String nomeCampo = null;
        // Starting from empty strings makes the first row open both a table element and a field
        // element.
        String nomeCampoAnt = "";
        String nomeTab = null;
        String nomeTabAnt = "";
        String propName = null;
        Element propertyElem = null;
        while (rset.next()) {
          nomeTab = rset.getString("NOMETAB");
          nomeCampo = rset.getString("NOMECAMPO");
          // novo elemento a cada mudança de tabela
          if (!nomeTabAnt.equals(nomeTab)) {
            tableElem = new Element(nomeTab);
            fieldsPropertiesElem.addContent(tableElem);
          }
          // novo elemento a cada mudança de campo
          if ((!nomeCampoAnt.equals(nomeCampo)) || (!nomeTabAnt.equals(nomeTab))) {
            fieldPropertiesElem = new Element(nomeCampo);
            tableElem.addContent(fieldPropertiesElem);
          }
          propName = rset.getString("NOME");
          // The LEFT JOIN returns a row with null NOME for a field that has no TDDPCO entries;
          // such a field gets an empty element with no property children.
          if (propName != null) {
            propertyElem = new Element(propName);
            fieldPropertiesElem.addContent(propertyElem);
            propertyElem.setText(rset.getString("VALOR"));
          }
          nomeCampoAnt = nomeCampo;
          nomeTabAnt = nomeTab;
        }
      } catch (final Exception exc) {
        exc.printStackTrace();
        // Rethrown after printing, so the finally block releases resources before the outer catch
        // hands the error to throwExceptionRollingBack.
        throw exc;
      } finally {
        // Releases resources in the reverse order of acquisition, whether the query succeeded or
        // failed.
        JdbcUtils.closeResultSet(rset);
        NativeSql.releaseResources(nsql);
        JdbcWrapper.closeSession(jdbc);
        JapeSession.close(hnd);
      }
      ctx.getBodyElement().addContent(fieldsPropertiesElem);
    } catch (final Exception exc) {
      exc.printStackTrace();
      throwExceptionRollingBack(exc);
    }
  }

  /**
   * Retorna os metadados dos campos informados de cada entidade
   *
   * @param ctx
   * @throws Exception
   */
  public void getFieldsMetadata(final ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      // One session stays open across all requested entities and is closed in finally after any
      // rollback handling.
      hnd = JapeSession.open();

      final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      final List<Element> entityChildren = params.getChildren("entity");
      // A params element with no entity children is rejected with TIM_E01088 before any metadata
      // is loaded.
      if ((entityChildren == null) || (entityChildren.size() == 0)) {
        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01088",
            new MGEModelException("O child entity é obrigatório."));
      }
      final List<Element> entityRespChildren = new ArrayList<Element>(1);

      final Element paramsResp = new Element("params");

      // Each request entity yields one response entity that carries the same nomeInstancia, and
      // its field elements follow the order of the request's field elements.
      for (final Element entityEl : entityChildren) {
        final String nomeInstancia = XMLUtils.getRequiredAttributeAsString(entityEl, "nomeInstancia");
        final Element entityRespEl = new Element("entity");
        entityRespEl.setAttribute("nomeInstancia", nomeInstancia);

        final EntityMetadata entityMeta = new EntityMetadata(nomeInstancia);
        for (final Element fieldEl : ((List<Element>) entityEl.getChildren("field"))) {
          // Each field is looked up in the entity's metadata by the nomeCampo attribute of the
          // request's field element.
          final EntityField field = entityMeta.getField(XMLUtils.getAttributeAsString(fieldEl, "nomeCampo"));

          final Element fieldRespEl = new Element("field");
          fieldRespEl.setAttribute("nuCampo", field.getNuCampo().toString());
          fieldRespEl.setAttribute("nomeCampo", field.getNomeCampo());
          fieldRespEl.setAttribute("descrCampo", field.getDescrCampo());
          // Null ordem, tamanho and tipCampo become empty-string attributes instead of being
          // omitted.
          fieldRespEl.setAttribute("ordem", field.getOrdem() == null ? "" : field.getOrdem().toString());
          fieldRespEl.setAttribute("tamanho", field.getTamanho() == null ? "" : field.getTamanho().toString());
          fieldRespEl.setAttribute("tipCampo", field.getTipCampo() == null ? "" : field.getTipCampo().getValue());
          // Flags are written as S or N through decodeBoolean.
          fieldRespEl.setAttribute("permitePesquisa", decodeBoolean(field.isPermitePesquisa()));
          fieldRespEl.setAttribute("permitePadrao", decodeBoolean(field.isPermitePadrao()));
          fieldRespEl.setAttribute("calculado", decodeBoolean(field.isCalculado()));
          fieldRespEl.setAttribute("apresentacao", decodeBoolean(field.isApresentacao()));
          fieldRespEl.setAttribute("visivelGridPesquisa", decodeBoolean(field.isVisivelGridPesquisa()));

          // Options and properties become child elements of the field, in the order the field
          // returns them.
          for (final EntityFieldOption option : field.getOptions()) {
            final Element optionEl = new Element("option");
            optionEl.setAttribute("valor", option.getValor());
            optionEl.setAttribute("opcao", option.getOpcao());
            fieldRespEl.addContent(optionEl);
          }

          for (final EntityFieldProperty property : field.getProperties()) {
            final Element propertyEl = new Element("property");
            propertyEl.setAttribute("nome", property.getNome());
            propertyEl.setAttribute("valor", property.getValor());
            fieldRespEl.addContent(propertyEl);
          }

          entityRespEl.addContent(fieldRespEl);
        }

        entityRespChildren.add(entityRespEl);
      }

      if (entityRespChildren.size() > 0) {
        paramsResp.addContent(entityRespChildren);
      }

      ctx.getBodyElement().addContent(paramsResp);

    } catch (final Exception exc) {
      exc.printStackTrace();
      throwExceptionRollingBack(exc);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Retorna os metadados para montar os formulários
   *
   * @param ctx
   * @throws Exception
   */
  public void getFormFormatFields(final ServiceContext ctx) throws Exception {
    // These reads happen before the try, so a missing params element or entityName attribute
    // propagates directly and bypasses throwExceptionRollingBack.
    final Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
    final String entityName = XMLUtils.getRequiredAttributeAsString(params, "entityName");
    // fieldsNames is optional and goes through StringUtils.getEmptyAsNull before reaching the
    // helper, which selects the form fields from it.
    final String fieldsNames = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(params, "fieldsNames"));

    JapeSession.SessionHandle hnd = null;

    try {
      hnd = JapeSession.open();

      final EntityMetadaHelper entityHelper = new EntityMetadaHelper(entityName);
      ctx.getBodyElement().addContent(entityHelper.getFormFormatFields(fieldsNames));
    } catch (final Exception exc) {
      exc.printStackTrace();
      throwExceptionRollingBack(exc);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Maps true to S and false to N for the flag attributes built in getFieldsMetadata.
   */
  private String decodeBoolean(final boolean value) {
    return (value ? "S" : "N");
  }
}
