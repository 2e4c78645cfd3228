/*
 * Prepares photo-album delivery: it checks the FTP configuration and each order's photo folder,
 * queues one e-mail per order whose partner has an address, and builds cropped JPEG thumbnails for
 * local photo folders. enviarEmail first collects the folder and partner name of every event order
 * and runs validarFtp, stopping with an empty result if any problem message was gathered. Problem
 * messages in mensagens and partners without e-mail in emailResult accumulate on the instance
 * across calls. Thumbnail progress lives in the HTTP session of the current ServiceContext;
 * gerarThumbnails resets it and getThumbGeneratorProgress reads it.
 */
package br.com.meldaria.timimob.model.fotos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoEmailFotosHelper;
import br.com.meldaria.modelcore.comercial.processors.EMailProcessor;
import br.com.meldaria.modelcore.templates.TemplateResource;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.comparator.NameFileComparator;

public class AutorizacaoEnvioFotosHelper {
	public static final String EMAIL_TEMPLATE = "email.html.template";
	/**
	 * Landscape target box is 150x100 and portrait box is 100x160; the resize step scales the
	 * shorter side to fit the box, and any overflow on the other side is cropped from the centre.
	 */
	public static final int DEFAULT_LANDSCAPE_WIDTH = 150;
	public static final int DEFAULT_LANDSCAPE_HEIGHT = 100;
	public static final int DEFAULT_PORTRAIT_WIDTH = 100;
	public static final int DEFAULT_PORTRAIT_HEIGHT = 160;
	public static final String DEFAULT_THUMBNAIL_FOLDER = "thumb";
	public static final String DEFAULT_THUMBNAIL_FORMAT = "jpg";
	public static final Comparator<File> comparatorFotos = NameFileComparator.NAME_INSENSITIVE_COMPARATOR;
	private EntityFacade dwfEntityFacade;
	private EmailResult emailResult = null;
	/**
	 * When true, gerarThumbnails rebuilds thumbnails even for folders whose thumb subfolder
	 * already has files.
	 */
	private boolean recriarThumbnail = false;
	private Collection<String> mensagens = null;
	/**
	 * Read once at construction from mge.config.ftp.album; every FtpHelper opened in this class
	 * uses it.
	 */
	private String configFtp = null;
	
	public AutorizacaoEnvioFotosHelper() throws Exception {
		this.dwfEntityFacade = EntityFacadeFactoryW.newEntityFacade();
		this.emailResult = new EmailResult();
		this.mensagens = new ArrayList<String>();
		this.configFtp = (String) MGECoreParameter.getParameter("mge.config.ftp.album");
	}
	
	@SuppressWarnings("unchecked")
	public EmailResult enviarEmail(Collection<EmailParam> pedidosPorEvento) throws Exception {
		Collection<ParceiroInfo> parceiroInfoList = new ArrayList<ParceiroInfo>();
		for (Iterator<EmailParam> peIte = pedidosPorEvento.iterator(); peIte.hasNext();) {
			EmailParam emailParam = peIte.next();
			// The event order is looked up by nupev only to get its photo folder and partner name
			// for validation.
			DynamicVO pedidoPorEventoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("PedidoPorEvento", new Object[] {emailParam.nupev});
			
			ParceiroInfo info = new ParceiroInfo();
			info.pasta = pedidoPorEventoVO.asString("CAMINHOPASTA");
			info.nomeParceiro = pedidoPorEventoVO.asString("CabecalhoNota.Parceiro.NOMEPARC");
			
			parceiroInfoList.add(info);
		}
		
		if (!validarFtp(parceiroInfoList)) {
			// On failure the result is returned unchanged; the reasons are available through
			// getMensagens.
			return this.emailResult;
		}
		
		
		for (Iterator<EmailParam> peIte = pedidosPorEvento.iterator(); peIte.hasNext();) {
			EmailParam emailParam = peIte.next();
			
			DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {emailParam.nunota});
			
			DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
			String emailParceiro = cabVO.asString("Parceiro.EMAIL");
			
			if (StringUtils.getEmptyAsNull(emailParceiro) == null) {
				// Keyed by CODPARC, so several orders from the same partner without e-mail yield a
				// single entry.
				this.emailResult.parceirosSemEmail.put(cabVO.asBigDecimal("CODPARC"), parceiroVO);
			} else {
				Collection<BigDecimal> anexosEmail = new ArrayList<BigDecimal>();
				
				AmbienteImpressaoEmailFotosHelper ambienteImpressao = AmbienteImpressaoEmailFotosHelper.build(cabVO);
				final EMailProcessor eMailProcessor = new EMailProcessor(ambienteImpressao.getEnvironment());
				
				String modeloEMail = (String) MGECoreParameter.getParameter("mge.modelo.email.album");
				EMailProcessor.Message msgProcessada = null;
				
				// An empty or missing mge.modelo.email.album falls back to the bundled template
				// resource; if that resource is missing, the whole call aborts with TIM_E01136.
				if (StringUtils.getEmptyAsNull(modeloEMail) == null) {
					InputStream in = TemplateResource.class.getResourceAsStream(EMAIL_TEMPLATE);

					if (in == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01136", new Exception("Arquivo não encontrado: " + TemplateResource.class.getName() + EMAIL_TEMPLATE));
					}
					
					msgProcessada = eMailProcessor.process(in);
				} else {
					msgProcessada = eMailProcessor.process(modeloEMail);
				}
	
				String assunto = msgProcessada.getSubject();
				String mensagem = msgProcessada.getBody();
	
				if (msgProcessada.getImages() != null) {
					// Each inline image of the processed message is stored as its own
					// AnexoMensagem row, keeping its content ID so the body can reference it; the
					// generated NUANEXO keys are kept so they can be linked once the queue row
					// exists.
					for (Iterator<Map.Entry<String, EMailProcessor.Attachment>> anexoIte = msgProcessada.getImages().entrySet().iterator(); anexoIte.hasNext();) {
						Map.Entry<String, EMailProcessor.Attachment> img = anexoIte.next();
	
						DynamicVO anexoMsgVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("AnexoMensagem");
						EMailProcessor.Attachment attachment = img.getValue();
	
						anexoMsgVO.setProperty("NOMEARQUIVO", attachment.getFileName());
						anexoMsgVO.setProperty("ANEXO", attachment.getData());
						anexoMsgVO.setProperty("TIPO", attachment.getMimeType());
						anexoMsgVO.setProperty("CID", img.getKey());
	
						PersistentLocalEntity anexoEntity = dwfEntityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);
	
						anexoMsgVO = (DynamicVO) anexoEntity.getValueObject();
						BigDecimal nuAnexo = anexoMsgVO.asBigDecimal("NUANEXO");
						anexosEmail.add(nuAnexo);
					}
				}
	
				// The queue row is created before the links because AnexoPorMensagem needs the
				// CODFILA generated here; the row is queued as pending with up to three send
				// attempts and NUCHAVE pointing at the event order.
				DynamicVO filaVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				filaVO.setProperty("EMAIL", emailParceiro);
				filaVO.setProperty("CODCON", BigDecimal.ZERO);
				filaVO.setProperty("CODMSG", null);
				filaVO.setProperty("STATUS", "Pendente");
				filaVO.setProperty("TIPOENVIO", "E");
				filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
				filaVO.setProperty("ASSUNTO", assunto);
				filaVO.setProperty("TIPODOC", "E");
				filaVO.setProperty("NUCHAVE", emailParam.nupev);
				filaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
				// The HTML MIME type is set only when the parameter returned a non-null value; the
				// bundled-template path leaves it unset.
				if (modeloEMail != null) {
					filaVO.setProperty("MIMETYPE", "text/html");
				}
				
				PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
	
				filaVO = (DynamicVO) filaEntity.getValueObject();
				BigDecimal codFila = filaVO.asBigDecimal("CODFILA");
	
				for (Iterator<BigDecimal> iteAnexosEmail = anexosEmail.iterator(); iteAnexosEmail.hasNext();) {
					BigDecimal anexoEmail = iteAnexosEmail.next();
					
                    DynamicVO anexoPorMsgVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
                    anexoPorMsgVO.setProperty("CODFILA", codFila);
                    anexoPorMsgVO.setProperty("NUANEXO", anexoEmail);
                    this.dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
				}
			}
		}
		
		return this.emailResult;
	}
	
	public static String buildLink(BigDecimal nupev, String tipoLink, boolean external) throws Exception {
		String enderecoExterno = null;
		StringBuffer link = new StringBuffer();
		
		if (external) {
			// verificar se a chave está vazia ou nula
			enderecoExterno = MGEParameters.requiredAsString("mge.core", "endereco.acesso.externo.wge");

			if (StringUtils.getEmptyAsNull(enderecoExterno) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01137", new Exception("Não foi possível gerar o link para o acesso externo: o parâmetro 'Endereço para acesso externo ao WGE' não foi cadastrado no sistema."));
			}

			// verificar remover o /mge depois do dominio informado
			int posMge = enderecoExterno.indexOf("/mge");
			if (posMge > -1) {
				link.append(StringUtils.replaceString(enderecoExterno, enderecoExterno.substring(posMge, enderecoExterno.length()), ""));
			} else {
				link.append(enderecoExterno);
			}
		}
		
		link.append("/mge/selecaofotos.jsp?i=");
		
		String paramLink = null;
		// Only voto, edit and view are accepted; any other type raises TIM_E01138. For nupev 7 and
		// voto, the encoded text is type=voto;nupev=7.
		if ("voto".equals(tipoLink)) {
			paramLink = "type=voto;nupev=" + nupev;
		} else if ("edit".equals(tipoLink)) {
			paramLink = "nupev=" + nupev + "type=edit";
		} else if ("view".equals(tipoLink)) {
			paramLink = "nupev=" + nupev  + "type=view";
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01138", new Exception("Erro Interno! Tipo de link não previsto!"));
		}
		
		link.append(Base64Impl.encode(paramLink.getBytes()));
		
		return link.toString().trim();
	}

	/**
	 * Returns false as soon as the FTP configuration check fails; otherwise it checks every folder
	 * so all problems are reported together, and returns true only when mensagens is empty
	 * afterwards.
	 */
	public boolean validarFtp(Collection<ParceiroInfo> thumbsInfoList) throws Exception {
		if (!testarConexaoFtp()) 						// Verifica a configuração do FTP
			return false;

															// Valida se as pasta das fotos existe e se contem arquivos
		for (Iterator<ParceiroInfo> pasIte = thumbsInfoList.iterator(); pasIte.hasNext();) {
			ParceiroInfo info = pasIte.next();
			verificarDiretorioFtp(info.pasta, info.nomeParceiro);
		}
		
		if (!mensagens.isEmpty()) 						// Somente após verificar todas as pastas é possível afirmar se houve mensagem
			return false;
		
		return true;
	}
		
	public Collection<String> getMensagens() {
		return mensagens;
	}

	/**
	 * Tries to open and close an FTP connection with configFtp, turning failures into messages
	 * rather than exceptions. An empty config adds its own message, and the connection attempt
	 * still runs, so its error may be added as well.
	 */
	private boolean testarConexaoFtp() throws Exception {
		boolean testeConexao = true;
		
		if (StringUtils.getEmptyAsNull(configFtp) == null) {
			testeConexao = false;
			mensagens.add("Configure as informações do ftp em: Configurações » Avançado » Fotos de Eventos » Configuração de Envio de Fotos.");
		}
		
		FtpHelper ftpHelper = null;
		try {
			ftpHelper = new FtpHelper(configFtp, true);
		} catch (Exception e) {
			testeConexao = false;
			e.printStackTrace();
			mensagens.add(e.getMessage());
		} finally {
			FtpHelper.close(ftpHelper);
		}
		
		return testeConexao;
	}

	/**
	 * Adds at most one message per partner. The message reports a missing folder setting or an
	 * empty folder; any exception while selecting or listing is reported as a folder that does not
	 * exist. The connection is closed in every case.
	 */
	private void verificarDiretorioFtp(String pastaFotos, String nomeParc) {
        if (StringUtils.getEmptyAsNull(pastaFotos) == null) {		// Sem a pasta cadastrada nao da para verificar se ela existe; retorna mensagem
        	mensagens.add("Favor configurar a pasta data fotos no FTP do parceiro \"" +nomeParc+ "\".");
        } else {
			FtpHelper ftp = null;				// Caso tenha o caminho em parceiro, valida se realmente existe
			
			try {
				ftp = new FtpHelper(configFtp, true);
				ftp.selectFolder(pastaFotos);
				
				if (ftp.listFiles().size() <= 0) {
					mensagens.add("Pasta \"" +pastaFotos+ "\", do parceiro \"" +nomeParc+ "\", não tem arquivo.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				mensagens.add("Pasta \"" +pastaFotos+ "\", do parceiro \"" +nomeParc+ "\", não existe.");
			} finally {
				FtpHelper.close(ftp);
			}
        }
	}

    /**
     * Counts every entry in each local folder, subfolders included, as the progress total and
     * resets the session progress. It then generates thumbnails only where recriarThumbnail is set
     * or the thumb subfolder is absent or empty. It returns the total minus one, or zero when
     * nothing was found, e.g. folders with 5 and 3 entries return 7.
     */
    public int gerarThumbnails(Collection<ParceiroInfo> thumbsInfoList) throws Exception {
		int totalArquivos = 0;
		
		File dirPastaImovel = null;
		for (Iterator<ParceiroInfo> pasIte = thumbsInfoList.iterator(); pasIte.hasNext();) {
			ParceiroInfo info = pasIte.next();
			dirPastaImovel = SWRepositoryUtils.getFile(info.pasta);
			totalArquivos += dirPastaImovel.listFiles().length;
		}
		
        ThumbGeneratorProgress thumbGeneratorProgress = AutorizacaoEnvioFotosHelper.getThumbGeneratorProgress(true);
        thumbGeneratorProgress.totalFotos = totalArquivos;

        for (Iterator<ParceiroInfo> pasIte = thumbsInfoList.iterator(); pasIte.hasNext();) {
			ParceiroInfo info = pasIte.next();
			if ((this.recriarThumbnail) || (!existeTumbnails(info.pasta))) {
				gerarThumbnails(info.pasta);
			}
        }

		totalArquivos = totalArquivos == 0 ? 0 : totalArquivos - 1;
        return totalArquivos;
	}
	
	/**
	 * Advances the session counter and recomputes the percentage with integer division, e.g. 3 of
	 * 12 gives 25. Without a session context nothing is recorded, and a zero total leaves progress
	 * unchanged.
	 */
	private static void addOneMoreThumbGenerated() {
        ThumbGeneratorProgress thumbProgress = getThumbGeneratorProgress();
        if (thumbProgress != null) {
            thumbProgress.qtdFotosGeradas++;
            if (thumbProgress.totalFotos > 0) {
                thumbProgress.progress = (thumbProgress.qtdFotosGeradas * 100) / thumbProgress.totalFotos;
            }
        }
	}
	
	public static ThumbGeneratorProgress getThumbGeneratorProgress() {
		return getThumbGeneratorProgress(false);
    }

    /**
     * Progress is kept in the HTTP session under a fixed key, so requests in the same session
     * share it; createNew replaces any existing object. Returns null when there is no current
     * ServiceContext.
     */
    public static ThumbGeneratorProgress getThumbGeneratorProgress(boolean createNew) {
        ServiceContext ctx = ServiceContext.getCurrent();
        if (ctx!=null) {
            HttpSession session = ctx.getHttpRequest().getSession();
            ThumbGeneratorProgress thumbProgress = (ThumbGeneratorProgress) session.getAttribute("br.com.meldaria.mge.ThumbGeneratorProgress");
            if ((thumbProgress == null) || (createNew)) {
                thumbProgress = new ThumbGeneratorProgress();
                session.setAttribute("br.com.meldaria.mge.ThumbGeneratorProgress", thumbProgress);
            }
            return thumbProgress;
        }
        return null;
    }
	
    public static void cleanThumbGeneratorProgress() {
        ServiceContext ctx = ServiceContext.getCurrent();
        if (ctx != null) {
            HttpSession session = ctx.getHttpRequest().getSession();
            session.removeAttribute("br.com.meldaria.mge.ThumbGeneratorProgress");
        }
	}
	
	/**
	 * Thumbnails count as present when the thumb subfolder exists and holds at least one entry.
	 */
	private boolean existeTumbnails(String pastaFotos) throws Exception {
		File dir = SWRepositoryUtils.getFile(pastaFotos + "/" + DEFAULT_THUMBNAIL_FOLDER);
		return dir.exists() && dir.listFiles().length > 0;
	}
	
    /**
     * Directories and names starting with marcadagua are skipped; files that ImageIO cannot decode
     * return null and are also skipped, without counting toward progress.
     */
    private void gerarThumbnails(String pastaFotos) throws Exception {
		File dirPastaFotos = SWRepositoryUtils.getFile(pastaFotos);
		
		for (File fileImg : dirPastaFotos.listFiles()) {
			
			if (fileImg.isDirectory() || fileImg.getName().startsWith("marcadagua"))
				continue;
			
			BufferedImage image = ImageIO.read(fileImg);
			if (image != null) {
				int imageWidth = image.getWidth();
				int imageHeight = image.getHeight();

				int resizeRatio = 0;
				int defaultWidth = 0;
				int defaultHeight = 0;
				if (imageWidth > imageHeight) {
					// Paisagem
					defaultWidth = DEFAULT_LANDSCAPE_WIDTH;
					defaultHeight = DEFAULT_LANDSCAPE_HEIGHT;
					// The ratio is the integer percentage by which the shorter side must shrink to
					// meet the box, e.g. 4000x2000 gives 100*1900/2000 = 95, so newWidth is 200
					// and newHeight is 100.
					resizeRatio = (100 * (imageHeight - defaultHeight)) / imageHeight;
				} else {
					// Retrato
					defaultWidth = DEFAULT_PORTRAIT_WIDTH;
					defaultHeight = DEFAULT_PORTRAIT_HEIGHT;
					// For example, 2000x3000 gives a ratio of 95 and scales to 100x150, which fits
					// the 100x160 box and needs no crop.
					resizeRatio = (100 * (imageWidth - defaultWidth)) / imageWidth;
				}

				int newHeight = imageHeight - ((imageHeight * resizeRatio) / 100);
				int newWidth = imageWidth - ((imageWidth * resizeRatio) / 100);

				BufferedImage thumbnail = Thumbnails.of(new BufferedImage[]{image}).size(newWidth, newHeight).asBufferedImage();
				
				// When the scaled image overflows the box, the crop origin centres the box, e.g. a
				// 200x100 thumbnail gives imageX 25 and a 150x100 region; an image already within
				// the box is kept as is.
				int imageX = 0;
				int imageY = 0;
				if (thumbnail.getWidth() > defaultWidth) {
				   imageX = (thumbnail.getWidth() / 2) - (defaultWidth / 2);
				}
				if (thumbnail.getHeight() > defaultHeight) {
				   imageY = (thumbnail.getHeight() / 2) - (defaultHeight / 2);
				}
				
				if ((imageX != 0) || (imageY != 0)) {
					thumbnail = Thumbnails.of(thumbnail).size(defaultWidth, defaultHeight).sourceRegion(imageX, imageY, defaultWidth, defaultHeight).asBufferedImage();
				}
				
				// Each thumbnail is written as JPEG at quality 0.7 under the original file name
				// inside the thumb subfolder, replacing any earlier file; the stream is closed
				// even if writing fails.
				new File(dirPastaFotos.getPath() + "/" + DEFAULT_THUMBNAIL_FOLDER).mkdirs();
				FileOutputStream outThumbnail = new FileOutputStream(new File(dirPastaFotos.getPath() + "/" + DEFAULT_THUMBNAIL_FOLDER, fileImg.getName()));
				try 
				{
					Thumbnails.of(thumbnail).size(thumbnail.getWidth(), thumbnail.getHeight()).outputQuality(0.7F).outputFormat(DEFAULT_THUMBNAIL_FORMAT).toOutputStream(outThumbnail);
					outThumbnail.flush();
				} finally {
					outThumbnail.close();
				}
				
				addOneMoreThumbGenerated();
			}
		}
	}
	
    public void setRecriarThumbnail(boolean recriarThumbnail) {
    	this.recriarThumbnail = recriarThumbnail;
	}
}
