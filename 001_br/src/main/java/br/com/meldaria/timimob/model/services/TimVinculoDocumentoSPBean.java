/*
 * Two service calls for attaching scanned documents. getPathScanner writes the scanner folder of
 * the logged-in user into the response body as a PATH element. vincular loads one
 * TimVinculoDocumento record by its vdocodigo and works out which field and entity the record
 * links to. It then saves every file in the folder stored on the record as an attachment of that
 * linked record, deletes those files, and marks the record processed. Any exception in vincular is
 * passed to throwExceptionRollingBack, which uses the SessionContext stored by setSessionContext.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.AnexoSistemaHelper;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.timimob.model.utils.FileItemFake;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class TimVinculoDocumentoSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	protected SessionContext context;
	
	public void getPathScanner(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			BigDecimal codusu = AuthenticationInfo.getCurrent().getUserID();
			
			StringBuilder sql = new StringBuilder();
			// NVL falls back to the path stored on user 0 when the current user's own
			// TIMPATHSCANNER is null, so user 0 acts as the default for everyone.
			sql.append(" SELECT NVL(TIMPATHSCANNER,( ");
			sql.append(" \t\tSELECT TIMPATHSCANNER ");
			sql.append(" \t\tFROM TSIUSU ");
			sql.append(" \t\tWHERE CODUSU = 0 ");
			sql.append(" \t)) PATH ");
			sql.append(" FROM TSIUSU  ");
			sql.append(" WHERE CODUSU = ? ");
			
			ResultSetVisitor rset = new ResultSetVisitor();
			Query query = new Query(sql.toString(), codusu, rset);
			query.execute();
			
			// An empty string is turned into null here, so a blank path and a missing one both
			// raise TIM_E00636.
			String pathScanner = StringUtils.getEmptyAsNull((String)rset.getFirstValue("PATH")); 
			
			if (pathScanner == null) {
				EntityMetadata meta = new EntityMetadata("Usuario");
				StringBuilder msg   = new StringBuilder("A pasta do SCANNER não foi configurada no cadastro do usuário campo: \"");
				msg.append(meta.getFieldLabel("TIMPATHSCANNER"));
				msg.append("\"");
				
				throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E00636",new MGEModelException(msg.toString()));
			}
			
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(),"PATH", pathScanner);
		}
		finally {
			JapeSession.close(hnd);
		}
	}

	public void vincular(ServiceContext ctx) throws Exception {
		Element xmlParam  = ctx.getRequestBody();
		Element paramsXML = XMLUtils.getRequiredChild(xmlParam,"params");
		
		// The link record key is required; a request without params/@vdocodigo fails before any
		// session is opened.
		BigDecimal vdocodigo = XMLUtils.getRequiredAttributeAsBigDecimal(paramsXML, "vdocodigo");
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacadeW dwf = EntityFacadeW.newDWF();
			
			// Maps the two-letter product code in VDOPRODUTO to the field of TimVinculoDocumento
			// that holds the key of the linked record; for example "IM" selects VDOIMOVEL.
			Map<String, String> tradutor = new HashMap<String, String>();
			tradutor.put("AL",	"VDOCONTRATOCLAAVALOC");
			tradutor.put("AV",	"VDOCONTRATOCLAAVAVEN");
			tradutor.put("CB",	"VDOCONTRATOCLACORBAN");
			tradutor.put("IL",	"VDOCONTRATOCLAIMVLAN");
			tradutor.put("IO",	"VDOCONTRATOCLAIMVLOC");
			tradutor.put("IR",	"VDOCONTRATOCLAIMVREV");
			tradutor.put("VI",	"VDOCONTRATOCLAVENLAN");
			tradutor.put("RI",	"VDOCONTRATOCLAVENREV");
			tradutor.put("VL",	"VDOCONTRATOLTV");
			tradutor.put("IN",	"VDOFICHAATEND");
			tradutor.put("LC",	"VDOCONTRATOLOC");
			tradutor.put("LO",	"VDOLOTEAMENTO");
			tradutor.put("LT",	"VDOLOTE");
			tradutor.put("IM",	"VDOIMOVEL");
			tradutor.put("EP",	"VDOEMPREENDIMENTO");
			tradutor.put("CO",	"VDOCORRETOR");
			tradutor.put("PE",	"VDOPARCEIRO");
			
			String timvdo = "TimVinculoDocumento";
			EntityMetadata meta = new EntityMetadata(timvdo);
			WrapperVO vinDocVO  = dwf.findEntityByPrimaryKey(timvdo, vdocodigo);
			
			// VDOPROCESSADO is only set to "S" at the end of a successful run, so this check stops
			// the same record from being linked a second time.
			if ("S".equals(vinDocVO.asString("VDOPROCESSADO"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01286",new MGEModelException("Os documentos já foram vinculados"));
			}
			
			File pathScanner = new File(vinDocVO.asString("VDOPATHSCANNER"));
			
			if (!pathScanner.exists()) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01287",new MGEModelException("O path \""+pathScanner+"\" não existe ou não está acessível"));
			}
			
			if (pathScanner.listFiles().length == 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01288",new MGEModelException("Não foram localizados documentos para vincular na pasta do SCANNER"));
			}
			
			// The chosen field drives three lookups: the resource ID read from its metadata, the
			// key value read from the record, and the entity name found by the dictionary query
			// below.
			String fieldVinculo   = tradutor.get(vinDocVO.asString("VDOPRODUTO"));
			String resourceID     = meta.getFieldPropertyValue(fieldVinculo, "resourceIDCadastro");
			BigDecimal vinculo    = vinDocVO.asBigDecimal(fieldVinculo);
			// The base file name is the folder name, plus the description when one is given, both
			// upper-cased and trimmed. For example, folder "Contratos" with description "assinado"
			// gives "CONTRATOS - ASSINADO".
			String pasta		  = dwf.findEntityByPrimaryKey("TimPastaDocumento", vinDocVO.getProperty("VDOPASTA")).asString("PVDPASTA").toUpperCase().trim();
			String descricao	  = StringUtils.getNullAsEmpty(vinDocVO.asString("VDODESCRICAO")).toUpperCase().trim();
			
			if (!descricao.isEmpty()) {
				pasta += " - "+descricao;
			}
			
			if (vinculo == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E00640",new MGEModelException("O campo \""+meta.getFieldLabel(fieldVinculo)+"\" deve ser informado"));
			}
			
			StringBuilder sqlGetEntityVinc = new StringBuilder();
			// Finds the destination instance of the dictionary link whose origin is
			// TimVinculoDocumento and whose origin field is fieldVinculo. MAX folds several
			// matching rows into one name and yields NULL when none match, which the check below
			// reports as TIM_E01289.
			sqlGetEntityVinc.append(" SELECT MAX(D.NOMEINSTANCIA) ENTITY ");
			sqlGetEntityVinc.append(" FROM TDDINS I ");
			sqlGetEntityVinc.append(" INNER JOIN TDDLIG L ON I.NUINSTANCIA = L.NUINSTORIG ");
			sqlGetEntityVinc.append(" INNER JOIN TDDLGC CL ON CL.NUINSTORIG = L.NUINSTORIG ");
			sqlGetEntityVinc.append(" AND CL.NUINSTDEST = L.NUINSTDEST ");
			sqlGetEntityVinc.append(" INNER JOIN TDDCAM C ON C.NUCAMPO = CL.NUCAMPOORIG ");
			sqlGetEntityVinc.append(" INNER JOIN TDDINS D ON D.NUINSTANCIA = L.NUINSTDEST ");
			sqlGetEntityVinc.append(" WHERE I.NOMEINSTANCIA = 'TimVinculoDocumento' ");
			sqlGetEntityVinc.append(" AND C.NOMECAMPO = ? ");
			
			ResultSetVisitor rset = new ResultSetVisitor();
			Query query = new Query(sqlGetEntityVinc.toString(), fieldVinculo, rset);
			query.execute();
			
			String entityVinculo = StringUtils.getEmptyAsNull((String)rset.getFirstValue("ENTITY"));
			
			if  (entityVinculo == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01289",new MGEModelException("Não foi localizado o nome da entidade do vinculo"));
			}

			// Modelo dos parâmetros do anexo; os atributos são preenchidos para cada arquivo
			StringBuilder xmlSalvar = new StringBuilder();
			xmlSalvar.append(" <params  ");
			xmlSalvar.append(" \tkeySession=\"ANEXO_SISTEMA_${ENTITYNAME1}_${PKENTITY1}\"  ");
			xmlSalvar.append(" \tpkEntity=\"${PKENTITY2}\"  ");
			xmlSalvar.append(" \tnameEntity=\"${ENTITYNAME2}\"  ");
			xmlSalvar.append(" \tdescription=\"${DESCRIPTION}\"  ");
			xmlSalvar.append(" \tkeyAttach=\"\"  ");
			xmlSalvar.append(" \ttypeAcess=\"ALL\"  ");
			xmlSalvar.append(" \ttypeApres=\"LOC\"  ");
			xmlSalvar.append(" \tnuAttach=\"\"  ");
			xmlSalvar.append(" \tnameAttach=\"${FILENAME}\"  ");
			xmlSalvar.append(" \tlink=\"\"  ");
			xmlSalvar.append(" \tresourceID=\"${RESOURCEIDCADASTRO}\"  ");
			xmlSalvar.append(" \tfileSelect=\"1\"  ");
			xmlSalvar.append(" \toldFile=\"\"/> ");
			
			// The template is parsed once and the same element is reused for every file; each
			// ${...} attribute is overwritten by setAttribute in the loop before the attachment is
			// saved.
			SAXBuilder sax = new SAXBuilder();
			Element anexoElement = sax.build(new ByteArrayInputStream(xmlSalvar.toString().getBytes())).getRootElement();
			
			// Names of the files already saved; they are only deleted after the loop, so an error
			// on any file leaves every scanned file still in the folder.
			Set<String> docsProcessados = new HashSet<String>();
			Map<String, Object> fileItemData = new HashMap<String, Object>();
			// The map backing the FileItemFake gets its getName and get entries again for each
			// file before the item is put in the session.
			fileItemData.put("isInMemory", false);
			fileItemData.put("isFormField", false);
			FileItem fileItem = new FileItemFake(fileItemData);
			
			int contador = 0;
			
			for (File docFile : pathScanner.listFiles()) {
				// Both read and write access are checked before anything is saved for this file,
				// because the file must be deleted once the whole batch is done.
				if (!docFile.canRead()) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01290",new MGEModelException("Não foi possível ler o arquivo \""+docFile.getName()+"\" da pasta do SCANNER"));
				}
				
				if (!docFile.canWrite()) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01291",new MGEModelException("Não está permitida a exclusão do arquivo \""+docFile.getName()+"\" da pasta do SCANNER"));
				}
				
				// The name is built from the base name, vdocodigo padded to three digits and the
				// loop counter padded to three digits. With base "CONTRATOS", vdocodigo 7 and the
				// third file, the counter is 2 and the result is "CONTRATOS - 007002".
				String nomeArquivo = new StringBuilder(pasta)
										.append(" - ")
										.append(StringUtils.padl(vdocodigo,3,'0'))
										.append(StringUtils.padl(contador,3,'0')).toString();
				
				// Only the text after the last dot is kept as the extension, so "scan.v2.pdf" adds
				// ".pdf"; a name without a dot gets no extension.
				if (docFile.getName().contains(".")) {
					nomeArquivo += docFile.getName().substring(docFile.getName().lastIndexOf("."));
				}
				
				// The file item is stored in the HTTP session under a fresh unique key, and that
				// key is passed as keySession in the parameters. The attribute is removed again
				// once salvarAnexo returns.
				String chaveArqSessao = "ARQUIVOANEXO" + UIDGenerator.getNextID();
				
				fileItemData.put("getName", nomeArquivo);
				fileItemData.put("get", FileUtils.readFileToByteArray(docFile));
				ctx.getHttpRequest().getSession().setAttribute(chaveArqSessao, fileItem);
				
				anexoElement.setAttribute("keySession", chaveArqSessao);
				anexoElement.setAttribute("pkEntity", vinculo.toString());
				anexoElement.setAttribute("nameEntity", entityVinculo);
				anexoElement.setAttribute("description", docFile.getName());
				anexoElement.setAttribute("nameAttach", nomeArquivo);
				anexoElement.setAttribute("resourceID", resourceID);
	
				AnexoSistemaHelper anexoHelper = new AnexoSistemaHelper(anexoElement, ctx);
				anexoHelper.salvarAnexo();
				
				// The attribute is only removed after a successful save; if salvarAnexo throws,
				// this line is skipped.
				ctx.getHttpRequest().getSession().removeAttribute(chaveArqSessao);
				docsProcessados.add(docFile.getName());
				contador++;
			}
			
			File docFile = null;
			// Each file is rebuilt from the folder path and the stored name. The boolean returned
			// by delete is not checked, so a file that cannot be deleted leaves no error.
			for (String doc : docsProcessados) {
				docFile = new File(pathScanner.getAbsolutePath(), doc);
				docFile.delete();
			}
			
			// Setting the flag after all saves and deletes is what lets the check at the start
			// reject a repeat call.
			vinDocVO.setProperty("VDOPROCESSADO", "S");
			vinDocVO.persist();
		}
		catch (Exception e) {
			// Every exception from the steps above is printed and then handed to
			// throwExceptionRollingBack, which rethrows it as an MGEModelException.
			e.printStackTrace();
			throwExceptionRollingBack(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Relies on context having been set by setSessionContext before any service call.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,RemoteException {
		context = ctx;
	}

	/**
	 * The lifecycle callbacks are empty; the only state the bean keeps is the SessionContext.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}
}
