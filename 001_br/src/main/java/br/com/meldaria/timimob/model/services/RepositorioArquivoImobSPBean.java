/*
 * Serves a property-photo file repository: listing, uploading, downloading, renaming, moving and
 * deleting photo files and folders, plus per-folder access rights kept as RepositorioArquivo rows.
 * Each service method reads its parameters from the XML request body of a ServiceContext, works on
 * files resolved through RepositoryUtils or SWRepositoryUtils, and appends XML elements to the
 * response body. Most methods open a JapeSession and close it in finally; several that write rows
 * route failures through SPBeanUtils.throwExceptionRollingBack with the container's
 * SessionContext. Access rights are a three-bit level (read, change, owner) stored per path for
 * either a user or a group. montaArvore turns those rows into a folder tree in which a folder
 * without its own row inherits its parent's level, and folder rename, copy and delete also change
 * access rows selected by PATH.
 */
package br.com.meldaria.timimob.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.RepositorioArquivosList;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.timimob.model.fotos.Acessos;
import br.com.meldaria.timimob.model.fotos.AutorizacaoEnvioFotosHelper;
import br.com.meldaria.timimob.model.fotos.FotosImovelHelper;
import br.com.meldaria.timimob.model.fotos.Thumbnail;
import br.com.meldaria.timimob.model.fotos.ThumbnailMetadata;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.FileUtils;
import br.com.meldaria.timimob.model.utils.RepositoryUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.imageio.ImageIO;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class RepositorioArquivoImobSPBean implements SessionBean
{

	/**
	 * Given by the container in setSessionContext and used only to roll back the transaction when
	 * a row-changing method fails.
	 */
	private SessionContext context;

	/**
	 * Bit positions inside an access level: read is bit 0, change is bit 1, owner is bit 2, so the
	 * full level 7 (binary 111) grants all three.
	 */
	private static final int LEITURA = 0;
	private static final int ALTERACAO = 1;
	private static final int DONO = 2;

	/**
	 * Returns one metadata entry per file in the folder's "thumb" subfolder, with the file name as
	 * the photo id; a missing subfolder gives an empty list.
	 */
	private List<ThumbnailMetadata> getThumbnailsMetadata(BigDecimal nupev, String pastaFotos) throws Exception
	{

		List<ThumbnailMetadata> thumbnails = new ArrayList<>();

		File dirThumbnail = RepositoryUtils.getFile(pastaFotos + "/" + "thumb");
		if (dirThumbnail.exists())
		{
			File[] thumbnailsFiles = dirThumbnail.listFiles();
			// Sorting with the same comparator as getThumbnails keeps photo order the same in the
			// metadata listing and in a later download.
			Arrays.sort(thumbnailsFiles, AutorizacaoEnvioFotosHelper.comparatorFotos);

			for (File file : thumbnailsFiles)
			{
				if (!file.isDirectory())
				{
					ThumbnailMetadata t = new ThumbnailMetadata();
					t.id = file.getName();
					thumbnails.add(t);
				}
			}
		}

		return thumbnails;

	}

	/**
	 * Loads the requested thumbnails from the "thumb" subfolder, in folder order rather than
	 * request order; requested ids with no file there are silently left out.
	 */
	private List<Thumbnail> getThumbnails(Set<String> fotoIds, String pastaFotos) throws Exception
	{

		List<Thumbnail> thumbnails = new ArrayList<>();

		File dirThumbnail = RepositoryUtils.getFile(pastaFotos + "/" + "thumb");
		if (dirThumbnail.exists())
		{
			File[] thumbnailsFiles = dirThumbnail.listFiles();
			Arrays.sort(thumbnailsFiles, AutorizacaoEnvioFotosHelper.comparatorFotos);

			for (File file : thumbnailsFiles)
			{
				if (!file.isDirectory())
				{
					String id = file.getName();

					// Only files whose names were requested are read, so a large folder costs one
					// disk read per requested photo, not per file.
					if (fotoIds.contains(id))
					{
						byte[] imageData = FileUtils.readBytes(file);
						// The image is decoded only to learn its width and height; the raw bytes
						// sent back are the file's bytes unchanged.
						BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));

						Thumbnail t = new Thumbnail();
						t.id = id;
						t.width = image.getWidth(null);
						t.height = image.getHeight(null);
						t.data = imageData;

						thumbnails.add(t);
					}
				}
			}
		}

		return thumbnails;

	}

	/**
	 * Answers with a "fotos" element holding one "foto" per thumbnail file of the given folder,
	 * each with its id and vote count.
	 */
	public void getMetadadosFotos(ServiceContext ctx) throws MGEModelException
	{

		try
		{

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nupev");
			String pastaFotos = XMLUtils.getRequiredAttributeAsString(params, "pastaFtp");

			List<ThumbnailMetadata> thumbnails = getThumbnailsMetadata(nupev, pastaFotos);

			Element fotosElem = new Element("fotos");
			for (ThumbnailMetadata t : thumbnails)
			{
				Element fotoElem = new Element("foto");
				fotoElem.setAttribute("id", t.id);
				fotoElem.setAttribute("qtdVotos", String.valueOf(t.qtdVotos));

				fotosElem.addContent(fotoElem);
			}

			ctx.getBodyElement().addContent(fotosElem);

		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}

	}

	/**
	 * Looks up the PedidoPorEvento row for the given NUPEV and returns its folder path with fixed
	 * description values.
	 */
	public void getEventoInfo(ServiceContext ctx) throws MGEModelException
	{

		JapeSession.SessionHandle hnd = null;
		try
		{

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nupev");

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();

			final Collection<DynamicVO> pedidoEventoList = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("PedidoPorEvento", "this.NUPEV = ?", new Object[] { nupev }));
			// An unknown code is not an exception: the client gets an "error" element and the
			// early return still closes the session in finally.
			if (pedidoEventoList.isEmpty())
			{
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "error", "Código de acesso inválido!");
				return;
			}

			// Only the first matching row is used if several share the NUPEV.
			DynamicVO pedidoEventoVO = pedidoEventoList.iterator().next();

			Element eventoElem = new Element("eventoInfo");
			XMLUtils.addCDATAContentElement(eventoElem, "pastaFtp", pedidoEventoVO.asString("CAMINHOPASTA"));
			// These two values are constants here, not read from the row.
			XMLUtils.addCDATAContentElement(eventoElem, "descrEvento", "Fotos");
			XMLUtils.addCDATAContentElement(eventoElem, "existemAlbunsAbertos", "S");
			ctx.getBodyElement().addContent(eventoElem);

		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}

	}

	/**
	 * Returns the thumbnails named by the "foto" children of the request, each with its size and
	 * its bytes in Base64.
	 */
	public void downloadFotos(ServiceContext ctx) throws MGEModelException
	{

		try
		{

			Element fotosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "fotos");
			String pastaFotos = XMLUtils.getRequiredAttributeAsString(fotosElem, "pastaFtp");

			Set<String> fotoIds = new HashSet<>();
			List<Element> fotosList = fotosElem.getChildren();
			for (Element fotoElem : fotosList)
				fotoIds.add(XMLUtils.getAttributeAsString(fotoElem, "id"));
			List<Thumbnail> thumbnails = getThumbnails(fotoIds, pastaFotos);

			Element fotosRespElem = new Element("fotos");
			for (Thumbnail t : thumbnails)
			{
				Element fotoRestElem = new Element("foto");
				fotoRestElem.setAttribute("id", t.id);
				fotoRestElem.setAttribute("width", String.valueOf(t.width));
				fotoRestElem.setAttribute("height", String.valueOf(t.height));
				// Whitespace, including any line breaks the encoder adds, is removed so the CDATA
				// holds one unbroken Base64 string.
				XMLUtils.addCDATAContentElement(fotoRestElem, "data", Base64Impl.encode(t.data).replaceAll("\\s", ""));

				fotosRespElem.addContent(fotoRestElem);
			}

			ctx.getBodyElement().addContent(fotosRespElem);

		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}

	}

	/**
	 * Saves the uploaded files held in the HTTP session under chaveSessao into the property's
	 * photo folder, logs each one, then regenerates thumbnails and stamps the property's change
	 * date.
	 */
	public void salvaArquivo(ServiceContext ctx) throws Exception
	{
		// The session key is read before the try so the finally block can clear that attribute
		// whether the save succeeds or fails.
		Element config = ctx.getRequestBody().getChild("config");
		String chaveSessao = XMLUtils.getAttributeAsString(config, "chaveSessao");
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			BigDecimal imvCodigo = XMLUtils.getAttributeAsBigDecimal(config, "imovel");
			DynamicVO ftpVO = FotosImovelHelper.getPedidoEventoImovel(imvCodigo, true);
			String path = ftpVO.asString("CAMINHOPASTA");

			File pastaFotos = RepositoryUtils.getFile(path);
			// Creating the folder tree here lets the first upload for a property work before its
			// folder exists.
			pastaFotos.mkdirs();

			@SuppressWarnings("unchecked")
			ArrayList<FileItem> files = (ArrayList<FileItem>) ctx.getHttpRequest().getSession().getAttribute(chaveSessao);

			// An empty or absent upload list is reported as error TIM_E00895 and goes through the
			// rollback path.
			if (files == null || files.isEmpty())
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E00895", new Exception("Nenhum arquivo encontrado."));
			}
			else
			{
				for (FileItem fi : files)
				{
					byte[] data = fi.get();
					String fileName = fi.getName();

					// The file name is normalised before use: for a name the two helper calls
					// leave as " Sala Ampla.JPG", trim, space replacement and lowercasing give
					// "sala_ampla.jpg".
					fileName = StringUtils.removerCaracteresEspeciais(fileName);
					fileName = StringUtils.replaceAccentuatedChars(fileName);
					fileName = fileName.trim();
					fileName = fileName.replaceAll(" ", "_");
					fileName = fileName.toLowerCase();

					// The relative File resolves against the process working directory, so the
					// bytes land there before being copied into the photo folder.
					File arquivo = new File(fileName);
					org.apache.commons.io.FileUtils.writeByteArrayToFile(arquivo, data);

					// Bytes are turned into megabytes by dividing twice by 1024: a 1,300,000-byte
					// photo gives about 1.24 and is rejected, while 1,200,000 bytes gives about
					// 1.14 and passes.
					double fileSizeInMB = (arquivo.length() / 1024d) / 1024d;
					if (fileSizeInMB > 1.2)
					{
						throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01151",
								new Exception("Tamanho da foto não pode ser superior a 1 MB."));
					}

					org.apache.commons.io.FileUtils.copyFileToDirectory(arquivo, pastaFotos);

					// The log path is built by string concatenation, so it expects path to end
					// with a separator; backslashes are then turned into slashes so logged paths
					// use one form.
					String completeFileName = path + fileName;
					completeFileName = completeFileName.replaceAll("\\\\", "/");

					// The working-directory copy is removed once the file is in the photo folder;
					// the log row is written after that with type "I".
					arquivo.delete();
					persiteLog(imvCodigo, completeFileName, "I");

				}
			}

			// Thumbnails and the change date are handled once, after every file in the batch has
			// been copied.
			FotosImovelHelper.gerarThumbnails(imvCodigo);
			atualizaCadastroImovel(imvCodigo);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			throwExceptionRollingBack(e);
		}
		finally
		{

			// Clearing the attribute drops the uploaded items from the session so a retry must
			// upload again.
			ctx.getHttpRequest().getSession().setAttribute(chaveSessao, null);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the repository tree for one property: a root element for its folder, and nested nodes
	 * for each subdirectory carrying the logged user's read, change and owner flags.
	 */
	public void montaArvore(ServiceContext ctx) throws Exception
	{

		JapeSession.SessionHandle hnd = null;
		try
		{

			hnd = JapeSession.open();
			// User and group codes feed montaMapAcessos, which gathers the rows that decide each
			// folder's level.
			BigDecimal codUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			BigDecimal codGrupoUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getGroupID();

			Element config = ctx.getRequestBody().getChild("config");
			BigDecimal imvCodigo = XMLUtils.getRequiredAttributeAsBigDecimal(config, "imovel");

			String path = FotosImovelHelper.getPastaPedidoEvento(imvCodigo, true);

			Element rootElem = new Element("root");
			rootElem.setAttribute("nome", "Repositório");
			rootElem.setAttribute("isBranch", "true");
			rootElem.setAttribute("LEITURA", "S");
			rootElem.setAttribute("ALTERACAO", "S");
			rootElem.setAttribute("DONO", "N");
			rootElem.setAttribute("path", path);

			Acessos acessos = montaMapAcessos(codUsuarioLogado, codGrupoUsuarioLogado);
			// as pastas de cima começam do acesso à pasta do imóvel; o SUP não tem acessos gravados e pode tudo
			int acessoImovel = codUsuarioLogado.intValue() == 0 ? 7 : acessos.getAcesso(path.replaceAll("(\\\\|/)+", "/"));

			// The property folder is created if missing so listFiles below returns an array for a
			// new property.
			File root = RepositoryUtils.getFile(path);
			root.mkdirs();

			// Only directories become nodes; plain files in the folder are left out of the tree.
			File[] childFiles = root.listFiles();
			for (File file : childFiles)
			{
				if (file.isDirectory())
				{
					rootElem.addContent(buildTree(path, file, acessoImovel, acessos));
				}
			}

			ctx.getBodyElement().addContent(rootElem);

		}
		finally
		{
			JapeSession.close(hnd);
		}

	}

	/**
	 * Deletes each file listed under "arquivos", logs it with type "D" and updates the property's
	 * change date.
	 */
	public void deletaArquivo(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			Element arquivos = ctx.getRequestBody().getChild("arquivos");
			BigDecimal imvCodigo = XMLUtils.getAttributeAsBigDecimal(arquivos, "imovel");
			for (Object arq : arquivos.getChildren())
			{
				String path = XMLUtils.getAttributeAsString((Element) arq, "path");

				File arquivo = RepositoryUtils.getFile(path);
				// The delete result is not checked, so the log row and date update happen even
				// when the file was not removed.
				arquivo.delete();

				// Backslashes become slashes so the log path matches the form salvaArquivo writes.
				path = path.replaceAll("\\\\", "/");
				persiteLog(imvCodigo, path, "D");
				// The change date is stamped once per file, inside the loop.
				atualizaCadastroImovel(imvCodigo);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throwExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}

	}

	/**
	 * Método utilizado para atualizar a data de alteração do imóvel.
	 * 
	 * @param imvCodigo - Código do imóvel a ser atualizado
	 * @throws Exception
	 */
	private void atualizaCadastroImovel(BigDecimal imvCodigo) throws Exception
	{
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		WrapperVO imovelVO = dwf.findByPK("TimImovel", imvCodigo);
		imovelVO.setProperty("IMVDATAALTERACAO", TimeUtils.getNow());
		imovelVO.persist();
	}

	/**
	 * Delegates the listing to RepositorioArquivosList and adds its file elements plus totals to a
	 * "pasta" element.
	 */
	public void listarArquivos(ServiceContext ctx) throws MGEModelException
	{
		try
		{

			Element criterio = ctx.getRequestBody().getChild("criterio");
			// A missing param becomes an empty string, and a missing or non-"true" isFind becomes
			// false through Boolean.valueOf.
			String param = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(criterio, "param"));
			boolean isFind = Boolean.valueOf(XMLUtils.getAttributeAsString(criterio, "isFind"));

			RepositorioArquivosList repArqList = new RepositorioArquivosList(param, isFind);

			Element pasta = new Element("pasta");
			pasta.addContent(repArqList.getElmentFileList());
			pasta.setAttribute("qtdArquivos", Integer.toString(repArqList.getQtdArquivos()));
			// The total size is sent in whole kilobytes by integer division: 1500 bytes gives 1,
			// and 1000 bytes gives 0.
			pasta.setAttribute("tamTotal", Long.toString(repArqList.getTamTotal() / 1024));
			pasta.setAttribute("numSubPastas", Integer.toString(repArqList.getNumSubPastas()));

			ctx.getBodyElement().addContent(pasta);

		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}

	}

	/**
	 * Puts a whole repository file into the HTTP session under a new "ARQUIVO"-prefixed key and
	 * returns that key so the client can fetch it.
	 */
	public void abreArquivo(ServiceContext ctx) throws MGEModelException
	{

		try
		{

			Element config = ctx.getRequestBody().getChild("config");
			String path = XMLUtils.getAttributeAsString(config, "path");
			// A missing content type defaults to "N"; its data-dictionary option for
			// TSIATA.TIPOCONTEUDO supplies the description stored with the file.
			String tipoConteudo = (XMLUtils.getAttributeAsString(config, "tipoconteudo") == null) ? "N"
					: XMLUtils.getAttributeAsString(config, "tipoconteudo");

			if (path.toUpperCase().startsWith("REPO://"))
				path = path.substring(7, path.length());
			File arquivo = SWRepositoryUtils.getFile(path);

			String chave = "ARQUIVO" + UIDGenerator.getNextID();
			FieldOption fo = DataDictionaryUtils.getFieldOptionPorValor("TSIATA", "TIPOCONTEUDO", tipoConteudo);

			// The whole file is read into memory before it is stored in the session.
			SessionFile sessionFile = SessionFile.createSessionFile(arquivo.getName(), fo.getDescription(),
					org.apache.commons.io.FileUtils.readFileToByteArray(arquivo));
			ctx.putHttpSessionAttribute(chave, sessionFile);

			Element chaveAnexo = new Element("chave");
			chaveAnexo.setAttribute("valor", chave);
			ctx.getBodyElement().addContent(chaveAnexo);

		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}

	}

	/**
	 * Creates one folder under the given parent and, for any user other than code 0, grants the
	 * creator full access and copies the parent's other owners to it.
	 */
	public void criaPasta(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		// The user code is read before the session opens; code 0 skips all access-row writing
		// further down.
		final BigDecimal codUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		try
		{
			hnd = JapeSession.open();

			SPBeanUtils.setupContext(ctx);

			Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
			String parentPath = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(config, "path"));
			String nome = XMLUtils.getAttributeAsString(config, "nome");

			// An empty parent path is passed as an empty string, so the new folder sits directly
			// under the repository root.
			File root = new File(SWRepositoryUtils.getFile(parentPath), nome);

			if (root.exists())
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01152", new Exception(String
						.format("Já existe uma pasta com o nome \"%s\".\n\nSe ela não está visível talvez o usuário logado não possui acesso a ela.", nome)));
			}

			// mkdir creates only the last level, so the parent must already exist; a false result
			// is reported as access denied.
			if (!root.mkdir())
			{
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01153",
						new MGEModelException("Não foi possível criar o diretório. Acesso negado."));
			}

			Element novaPasta = new Element("novapasta");
			// The returned path is the parent path plus the name and a slash, so parentPath is
			// expected to be empty or end with "/": "fotos/" and "sala" give "fotos/sala/".
			novaPasta.setAttribute("path", parentPath + nome + "/");
			ctx.getBodyElement().addContent(novaPasta);

			if (codUsuarioLogado.intValue() != 0)
			{
				final DynamicVO acessoVO = (DynamicVO) EntityFacadeFactoryW.newEntityFacade().getDefaultValueObjectInstance("RepositorioArquivo");
				acessoVO.setProperty("PATH", parentPath + nome + "/");
				acessoVO.setProperty("CODUSU", codUsuarioLogado);
				acessoVO.setProperty("CODGRU", BigDecimal.ZERO);
				// Level 7 sets the read, change and owner bits for the creator on the new folder.
				acessoVO.setProperty("ACESSO", new BigDecimal(7));
				EntityFacadeFactoryW.newEntityFacade().createEntity("RepositorioArquivo", (EntityVO) acessoVO);
				// Called after the creator's row exists; herdarDonos skips the creator, so that
				// user gets exactly one row here.
				herdarDonos(parentPath, parentPath + nome + "/", codUsuarioLogado);
			}

		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			JapeSession.close(hnd);
		}

	}

	/**
	 * Renames a folder in place and rewrites the PATH of the access rows found for the old path so
	 * they follow the new name.
	 */
	public void editaPasta(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			SPBeanUtils.setupContext(ctx);

			Element criterio = ctx.getRequestBody().getChild("criterio");
			String path = XMLUtils.getAttributeAsString(criterio, "path");
			String nome = XMLUtils.getAttributeAsString(criterio, "nome");
			boolean edicaoBemSucedida = false;

			File velhaPasta = SWRepositoryUtils.getFile(path);
			// The new folder sits beside the old one; an existing name is refused before any
			// rename is tried.
			File novaPasta = new File(velhaPasta.getParent() + "/" + nome + "/");
			if (novaPasta.exists())
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01154",
						new Exception("Já existe uma pasta com esse nome."
								+ "\n\nSe ela não está visível talvez o usuário logado não possui acesso a ela."));
			}
			// renameTo reports failure only by returning false, which becomes error TIM_E01155.
			edicaoBemSucedida = velhaPasta.renameTo(novaPasta);

			if (!edicaoBemSucedida)
			{
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01155",
						new MGEModelException("Não foi possível renomear o diretório. Acesso negado."));
			}

			// The finder uses a LIKE on PATH with the old folder path as its parameter to pick the
			// access rows to move.
			final FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo", "PATH LIKE '?%'", new Object[] { path });
			final Collection<PersistentLocalEntity> acessosEntity = EntityFacadeFactoryW.newEntityFacade()
					.findByDynamicFinder(finderAcesso);
			for (PersistentLocalEntity acessoEntity : acessosEntity)
			{
				final DynamicVO acessoVO = (DynamicVO) acessoEntity.getValueObject();
				final String velhaPath = acessoVO.asString("PATH");
				// The rewrite expects path to end with "/": for path "/a/b/", name "c" and a row
				// at "/a/b/x/", the tail is "x/", inicio is "/a/b", its parent is "/a", and the
				// new PATH is "/a/c/x/".
				final String finalDaPath = velhaPath.substring(path.length());
				final String inicio = path.substring(0, path.lastIndexOf("/"));
				final String novaPath = inicio.substring(0, inicio.lastIndexOf("/")) + "/" + nome + "/" + finalDaPath;
				acessoVO.setProperty("PATH", novaPath);
				// Setting the value object back on the entity is what writes the changed PATH.
				acessoEntity.setValueObject((EntityVO) acessoVO);
			}

		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			JapeSession.close(hnd);
		}

	}

	/**
	 * Removes a folder with its whole content, then the access rows found by a LIKE on its path; a
	 * path that does not exist does nothing.
	 */
	public void deletaPasta(ServiceContext ctx) throws MGEModelException
	{

		JapeSession.SessionHandle hnd = null;

		try
		{

			hnd = JapeSession.open();

			Element config = ctx.getRequestBody().getChild("config");
			String path = XMLUtils.getAttributeAsString(config, "path");
			File root = SWRepositoryUtils.getFile(path);

			if (root.exists())
			{
				try
				{
					// forceDelete removes the folder recursively; any failure is reported as
					// TIM_E01156, access denied, instead of the original cause.
					org.apache.commons.io.FileUtils.forceDelete(root);
				}
				catch (Exception e)
				{
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01156",
							new MGEModelException("Não é possível remover o diretório. Acesso negado."));
				}
				// Access rows are removed only after the folder is gone, so a failed delete leaves
				// the rights untouched.
				final FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo", "PATH LIKE '?%'", new Object[] { path });
				finderAcesso.setMaxResults(-1);
				EntityFacadeFactoryW.newEntityFacade().removeByCriteria(finderAcesso);
			}

		}

		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			JapeSession.close(hnd);
		}

	}

	/**
	 * Replaces a repository file with the upload stored in the parent HTTP session under
	 * chaveSessao, then stamps the property's change date.
	 */
	public void atualizarArquivo(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{

			hnd = JapeSession.open();

			Element config = ctx.getRequestBody().getChild("config");
			String path = XMLUtils.getAttributeAsString(config, "path");
			String chaveSessao = XMLUtils.getAttributeAsString(config, "chaveSessao");
			BigDecimal imvCodigo = XMLUtils.getAttributeAsBigDecimal(config, "imovel");

			// The upload is read from the parent session obtained through MGESession, not from the
			// request's own session as in salvaArquivo.
			Object newFile = MGESession.getSessaoPai(ctx.getHttpRequest().getSession()).getAttribute(chaveSessao);

			if (newFile == null)
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01157", new Exception("Arquivo não encontrado"));
			}
			else
			{
				if (newFile instanceof FileItem)
				{
					byte[] data = ((FileItem) newFile).get();
					// FilenameUtils.getName keeps only the last name segment of the client's file
					// name, dropping any directory part it carries.
					File novoArquivo = new File(org.apache.commons.io.FilenameUtils.getName(((FileItem) newFile).getName()));
					org.apache.commons.io.FileUtils.writeByteArrayToFile(novoArquivo, data);

					File oldFile = SWRepositoryUtils.getFile(path);
					File pasta = new File(oldFile.getParent());
					// The upload is copied into the folder of the file it replaces; with the same
					// name the copy overwrites it.
					org.apache.commons.io.FileUtils.copyFileToDirectory(novoArquivo, pasta);

					// With a different name the old file would stay beside the new one, so it is
					// deleted to complete the replacement.
					if (!novoArquivo.getName().equals(oldFile.getName()))
					{
						oldFile.delete();
					}
				}
				else
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01158",
							new Exception("Erro interno: Arquivo na sessão não é um FileItem."));
				}
			}

			atualizaCadastroImovel(imvCodigo);

		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies a folder into a destination folder, copies its access rows under the new path, and
	 * with acao "mover" deletes the source afterwards.
	 */
	public void enviarPasta(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			Element config = ctx.getRequestBody().getChild("pasta");
			String pathPasta = XMLUtils.getAttributeAsString(config, "path");
			String pathDestino = XMLUtils.getAttributeAsString(config, "destino");
			String pathPai = XMLUtils.getAttributeAsString(config, "pai");
			String acao = XMLUtils.getAttributeAsString(config, "acao");

			File pasta = SWRepositoryUtils.getFile(pathPasta);
			File destino = SWRepositoryUtils.getFile(pathDestino);
			File pastaNova = new File(destino, pasta.getName());
			String pathNovaPasta;

			Element pai = new Element("pai");
			pai.setAttribute("path", pathPai);

			// A folder of the same name already in the destination is refused before anything is
			// copied.
			if (pastaNova.exists())
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01159", new Exception(
						"Já existe uma pasta com esse nome.\n\nSe ela não está visível talvez o usuário logado não possui acesso a ela."));
			}

			org.apache.commons.io.FileUtils.copyDirectoryToDirectory(pasta, destino);
			// The new folder's path is the destination path plus the folder name and a slash, so
			// pathDestino is expected to end with "/".
			pathNovaPasta = pathDestino + pasta.getName() + "/";

			FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo", "PATH LIKE '?%'", new Object[] { pathPasta });
			Collection<DynamicVO> acessosVO = EntityFacadeFactoryW.newEntityFacade().findByDynamicFinderAsVO(finderAcesso);
			for (DynamicVO acessoVO : acessosVO)
			{
				String original = acessoVO.asString("PATH");
				// Each row's PATH keeps its tail after the source path: with source "/a/b/",
				// destination "/d/" and a row at "/a/b/x/", the tail "x/" gives "/d/b/x/".
				original = original.substring(pathPasta.length(), original.length());
				original = pathNovaPasta + original;

				// Clearing CODPATH and the primary key makes createEntity insert a new row,
				// leaving the source rows in place.
				acessoVO.setProperty("CODPATH", null);
				acessoVO.setPrimaryKey(null);
				acessoVO.setProperty("PATH", original);
				EntityFacadeFactoryW.newEntityFacade().createEntity("RepositorioArquivo", (EntityVO) acessoVO);
			}

			// Moving is copy then delete: the private deletaPasta removes the source folder and
			// its access rows only after the copies exist.
			if (acao.equals("mover"))
			{
				deletaPasta(pathPasta);

			}

			ctx.getBodyElement().addContent(pai);

		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			JapeSession.close(hnd);
		}

	}

	/**
	 * Copies each listed file into the destination folder and, with acao "mover", deletes the
	 * source after copying.
	 */
	public void enviarArquivo(ServiceContext ctx) throws MGEModelException
	{
		try
		{

			Element arquivos = ctx.getRequestBody().getChild("arquivos");
			String acao = XMLUtils.getAttributeAsString(arquivos, "acao");
			String pathDestino = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(arquivos, "destino"));
			File destino = SWRepositoryUtils.getFile(pathDestino);

			for (Object arq : arquivos.getChildren())
			{
				String path = XMLUtils.getAttributeAsString((Element) arq, "path");
				File arquivo = SWRepositoryUtils.getFile(path);
				File existe = new File(destino.getAbsolutePath(), arquivo.getName());

				// A file already in the destination folder is skipped, so it is never copied onto
				// itself or deleted by a move.
				if (!arquivo.getAbsolutePath().equals(existe.getAbsolutePath()))
				{
					org.apache.commons.io.FileUtils.copyFileToDirectory(arquivo, destino);
					if (acao.equals("mover"))
					{
						arquivo.delete();
					}
				}

			}
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}

	}

	/**
	 * Renames the file or folder at path to the given name in the same parent folder, then stamps
	 * the property's change date.
	 */
	public void renomearArquivo(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{

			hnd = JapeSession.open();

			Element config = ctx.getRequestBody().getChild("config");
			String path = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(config, "path"));
			String nome = XMLUtils.getAttributeAsString(config, "nome");
			BigDecimal imvCodigo = XMLUtils.getAttributeAsBigDecimal(config, "imovel");

			File renomear = SWRepositoryUtils.getFile(path);
			// The trailing slash in the target is dropped when File normalises the path, so the
			// same call renames files as well as folders.
			boolean renomeacaoBemSucessida = renomear.renameTo(new File(renomear.getParent() + "/" + nome + "/"));

			if (!renomeacaoBemSucessida)
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01160",
						new Exception("Não é possível renomear o diretório. Acesso negado."));
			}

			atualizaCadastroImovel(imvCodigo);

		}

		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{

			JapeSession.close(hnd);

		}

	}

	/**
	 * Returns the access rows stored exactly at one path, then the active users and all groups the
	 * client can pick from when editing them.
	 */
	public void buscaAcessosPath(ServiceContext ctx) throws MGEModelException
	{

		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();

			Element config = ctx.getRequestBody().getChild("config");
			String path = XMLUtils.getAttributeAsString(config, "path");

			FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo", "PATH=?", new Object[] { path });
			Collection<DynamicVO> acessosVO = EntityFacadeFactoryW.newEntityFacade().findByDynamicFinderAsVO(finderAcesso);

			Element acessos = new Element("acessos");
			for (DynamicVO acessoVO : acessosVO)
			{
				int codUsu = acessoVO.asInt("CODUSU");
				int codGru = acessoVO.asInt("CODGRU");
				String descricao;
				// A row with CODUSU 0 belongs to a group, so its name comes from GrupoUsuario; any
				// other row names a user.
				if (codUsu == 0)
				{
					descricao = ((DynamicVO) (EntityFacadeFactoryW.newEntityFacade().findEntityByPrimaryKeyAsVO("GrupoUsuario", codGru)))
							.asString("NOMEGRUPO");
				}
				else
				{
					descricao = ((DynamicVO) (EntityFacadeFactoryW.newEntityFacade().findEntityByPrimaryKeyAsVO("Usuario", codUsu))).asString("NOMEUSU");
				}
				// The stored level is read as hexadecimal digits; for stored levels 0 to 7 this
				// gives the same number, so 5 yields read and owner set and change clear.
				BigInteger vlrAcesso = new BigInteger(String.valueOf(acessoVO.asInt("ACESSO")), 16);
				Element acesso = new Element("acesso");
				acesso.setAttribute("tipo", (codUsu == 0) ? "G" : "U");
				acesso.setAttribute("codigo", (codUsu == 0) ? Integer.toString(codGru) : Integer.toString(codUsu));
				acesso.setAttribute("descricao", descricao);
				acesso.setAttribute("leitura", vlrAcesso.testBit(LEITURA) ? "S" : "N");
				acesso.setAttribute("alteracao", vlrAcesso.testBit(ALTERACAO) ? "S" : "N");
				acesso.setAttribute("dono", vlrAcesso.testBit(DONO) ? "S" : "N");
				acessos.addContent(acesso);
			}
			ctx.getBodyElement().addContent(acessos);

			// Users with code 0 are left out, and so are users whose access limit date has already
			// passed.
			finderAcesso = new FinderWrapper("Usuario", "CODUSU <> 0 AND (DTLIMACESSO IS NULL OR DTLIMACESSO >= ?)",
					new Object[] { new Timestamp(System.currentTimeMillis()) });
			finderAcesso.setMaxResults(-1);
			Collection<DynamicVO> usuariosVO = EntityFacadeFactoryW.newEntityFacade().findByDynamicFinderAsVO(finderAcesso);

			Element usuarios = new Element("usuarios");
			for (DynamicVO usuarioVO : usuariosVO)
			{
				Element usuario = new Element("usuario");
				usuario.setAttribute("codigo", usuarioVO.asBigDecimalOrZero("CODUSU").toString());
				usuario.setAttribute("nome", usuarioVO.asString("NOMEUSU"));
				usuarios.addContent(usuario);
			}

			ctx.getBodyElement().addContent(usuarios);

			// An empty criterion lists every group.
			finderAcesso = new FinderWrapper("GrupoUsuario", "");
			Collection<DynamicVO> gruposVO = EntityFacadeFactoryW.newEntityFacade().findByDynamicFinderAsVO(finderAcesso);

			Element grupos = new Element("grupos");
			for (DynamicVO grupoVO : gruposVO)
			{
				Element grupo = new Element("grupo");
				grupo.setAttribute("codigo", grupoVO.asBigDecimalOrZero("CODGRUPO").toString());
				grupo.setAttribute("nome", grupoVO.asString("NOMEGRUPO"));

				grupos.addContent(grupo);
			}

			ctx.getBodyElement().addContent(grupos);

		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);

		}
		finally
		{
			JapeSession.close(hnd);
		}

	}

	/**
	 * Replaces all access rows of one path with those sent by the client.
	 */
	public void salvaAcessos(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			SPBeanUtils.setupContext(ctx);
			Element acessos = ctx.getRequestBody().getChild("acessos");

			String path = XMLUtils.getAttributeAsString(acessos, "path");

			// Every existing row for the path is removed first, so an entry left out of the
			// request loses its access.
			FinderWrapper finderDeleta = new FinderWrapper("RepositorioArquivo", "PATH=?", new Object[] { path });
			finderDeleta.setMaxResults(-1);
			EntityFacadeFactoryW.newEntityFacade().removeByCriteria(finderDeleta);

			for (Object acesso : acessos.getChildren())
			{
				String tipo = XMLUtils.getAttributeAsString((Element) acesso, "tipo");
				BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal((Element) acesso, "codigo");
				String leitura = XMLUtils.getAttributeAsString((Element) acesso, "leitura");
				String alteracao = XMLUtils.getAttributeAsString((Element) acesso, "alteracao");
				String dono = XMLUtils.getAttributeAsString((Element) acesso, "dono");

				// An entry with read "N" produces no row at all, so change or owner without read
				// cannot be stored.
				if (!leitura.equals("N"))
				{
					// The level always starts with the read bit; for change "S" and owner "N" this
					// yields bits 0 and 1, the value 3.
					BigInteger novoVlrAcesso = new BigInteger(String.valueOf(0), 16);
					novoVlrAcesso = novoVlrAcesso.setBit(LEITURA);
					novoVlrAcesso = (alteracao.equals("S")) ? novoVlrAcesso.setBit(ALTERACAO) : novoVlrAcesso.clearBit(ALTERACAO);
					novoVlrAcesso = (dono.equals("S")) ? novoVlrAcesso.setBit(DONO) : novoVlrAcesso.clearBit(DONO);
					final DynamicVO acessoVO = (DynamicVO) EntityFacadeFactoryW.newEntityFacade().getDefaultValueObjectInstance("RepositorioArquivo");
					// Only one of CODUSU and CODGRU carries the code; the other is 0, matching how
					// montaArvore and buscaAcessosPath tell user rows from group rows.
					acessoVO.setProperty("CODUSU", (tipo.equals("U") ? codigo : BigDecimal.ZERO));
					acessoVO.setProperty("CODGRU", (tipo.equals("G") ? codigo : BigDecimal.ZERO));
					acessoVO.setProperty("PATH", path);
					acessoVO.setProperty("ACESSO", new BigDecimal(novoVlrAcesso));
					EntityFacadeFactoryW.newEntityFacade().createEntity("RepositorioArquivo", (EntityVO) acessoVO);
				}

			}

		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			JapeSession.close(hnd);
		}

	}

	/**
	 * Deletes a folder and the access rows found by a LIKE on its path without reporting failures
	 * as access denied; enviarPasta uses it for moves.
	 */
	private void deletaPasta(String caminho) throws MGEModelException
	{
		try
		{

			String path = caminho;
			File root = SWRepositoryUtils.getFile(path);

			if (root.exists())
			{
				org.apache.commons.io.FileUtils.forceDelete(root);

				FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo", "PATH LIKE '?%'", new Object[] { path });
				finderAcesso.setMaxResults(-1);
				EntityFacadeFactoryW.newEntityFacade().removeByCriteria(finderAcesso);
			}

		}

		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Copies to the new folder every user row at the parent path with full level 7, except the
	 * creator's, so the parent's other owners also own the child; group rows are not copied.
	 */
	private void herdarDonos(String pathPai, String pathFilha, BigDecimal codDono) throws Exception
	{

		FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo", "this.PATH = ? AND ACESSO = 7 AND CODUSU <> 0 AND CODUSU <> ?",
				new Object[] { pathPai, codDono });
		finderAcesso.setMaxResults(-1);

		Collection<DynamicVO> acessosVO = EntityFacadeFactoryW.newEntityFacade().findByDynamicFinderAsVO(finderAcesso);
		for (DynamicVO acessoVO : acessosVO)
		{

			acessoVO.setProperty("PATH", pathFilha);
			acessoVO.setProperty("CODPATH", null);
			acessoVO.setPrimaryKey(null);
			EntityFacadeFactoryW.newEntityFacade().createEntity("RepositorioArquivo", (EntityVO) acessoVO);

		}

	}

	private void persiteLog(BigDecimal imvCodigo, String completeFileName, String tipo) throws Exception
	{

		// Nothing is logged without a property code or for paths under a "/thumb/" folder, so
		// generated thumbnails never appear in the log.
		if (imvCodigo != null && completeFileName.indexOf("/thumb/") == -1)
		{

			EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
			DynamicVO logFotosVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TimLogFotosImoveis");

			logFotosVO.setProperty("LFIIMOVEL", imvCodigo);
			logFotosVO.setProperty("LFIDATA", TimeUtils.getNow());
			logFotosVO.setProperty("LFITIPO", tipo);
			logFotosVO.setProperty("LFIPATH", completeFileName);

			dwf.createEntity("TimLogFotosImoveis", (EntityVO) logFotosVO);

		}

	}

	/**
	 * Collects the logged user's access levels per path: the user's own rows plus the group's rows
	 * for paths where the user has no own row.
	 */
	private Acessos montaMapAcessos(BigDecimal codUsu, BigDecimal codGru) throws Exception
	{
		Acessos acessosInfo = new Acessos();

		// The NOT EXISTS clause drops a group row whenever a row with the same PATH, the user's
		// code and CODGRU 0 exists, so a user row always wins over a group row.
		FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo",
				"(this.CODUSU=0" + " AND this.CODGRU=?" + " AND NOT EXISTS(" + "SELECT 1" + " FROM TSIFSN F" + " WHERE F.PATH = this.PATH"
						+ " AND F.CODUSU = ?" + " AND F.CODGRU = 0" + ")) OR (this.CODGRU=0 AND this.CODUSU=?)",
				new Object[] { codGru, codUsu, codUsu });
		// Rows arrive ordered by path, and within a path by user code.
		finderAcesso.setOrderBy("this.PATH,this.CODUSU");
		Collection<DynamicVO> acessosVO = EntityFacadeFactoryW.newEntityFacade().findByDynamicFinderAsVO(finderAcesso);
		for (DynamicVO acessoVO : acessosVO)
		{
			String path = acessoVO.asString("PATH");
			acessosInfo.addPath(path, acessoVO.asInt("ACESSO"));

		}
		return acessosInfo;
	}

	/**
	 * Builds one tree node for a directory and recurses into its subdirectories, passing down the
	 * level this node ends up with.
	 */
	private Element buildTree(String parentPath, File file, int acesso, Acessos acessos) throws Exception
	{

		Element node = new Element("node");
		// The user code is taken from the current ServiceContext; no code in this method reads it
		// after this line.
		final int codUsuLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID().intValue();

		node.setAttribute("nome", file.getName());
		node.setAttribute("isBranch", "true");
		// collapses runs of separators into one
		String path = (File.separator + parentPath + File.separator + file.getName() + File.separator).replaceAll("(\\\\|/)+", "" + File.separator);
		// For parent "fotos/12/" and child "sala" on a "/" system, "/fotos/12///sala/" collapses
		// to "/fotos/12/sala/", the form looked up in the access map.
		node.setAttribute("path", path);
		// a pasta sem acesso próprio herda o da pasta pai
		if (acessos.temAcesso(path))
		{
			// Without its own entry the folder keeps the level passed in from its parent, and that
			// same level flows on to its children.
			acesso = acessos.getAcesso(path);
		}
		// A negative level is shown as no rights at all.
		if (acesso < 0)
		{
			node.setAttribute("DONO", "N");
			node.setAttribute("LEITURA", "N");
			node.setAttribute("ALTERACAO", "N");
		}
		else
		{
			// The level is read as hexadecimal digits; for 0 to 7 that equals its value, so 3
			// gives read and change set and owner clear.
			BigInteger novoVlrAcesso = new BigInteger(String.valueOf(acesso), 16);
			node.setAttribute("DONO", novoVlrAcesso.testBit(DONO) ? "S" : "N");
			node.setAttribute("LEITURA", novoVlrAcesso.testBit(LEITURA) ? "S" : "N");
			node.setAttribute("ALTERACAO", novoVlrAcesso.testBit(ALTERACAO) ? "S" : "N");
		}
		// Plain files are not added; only subdirectories become child nodes.
		File[] childFiles = file.listFiles();
		for (File child : childFiles)
		{
			if (child.isDirectory())
			{

				node.addContent(buildTree(path, child, acesso, acessos));

			}
		}

		return node;

	}

	/**
	 * Stores the container's context for later transaction rollback; the other lifecycle methods
	 * need no work.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	/**
	 * Passes the exception and the stored context to SPBeanUtils, which rolls back the current
	 * transaction.
	 */
	private void throwExceptionRollingBack(Exception e) throws Exception
	{
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

}
