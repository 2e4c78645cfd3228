// Stand-in for the ERP host's system attachments helper (not the real product): attaches a file (or a link) to a
// record of any entity: a row of the host's attachments table TSIANX (entity AnexoSistema) and the file in the
// repository, under Sistema/Anexos/<entity>/<CHAVEARQUIVO>. The file comes from the HTTP session (keySession).
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Timestamp;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class AnexoSistemaHelper {

	public static final String PASTA_ANEXOS = "Sistema/Anexos";

	private final Element params;
	private final ServiceContext ctx;

	/**
	 * @param params the attachment: keySession (session key of the uploaded file), pkEntity, nameEntity, description,
	 *               keyAttach, typeAcess, typeApres, nuAttach (empty: a new attachment), nameAttach, link, resourceID,
	 *               fileSelect ("1": a file was uploaded)
	 */
	public AnexoSistemaHelper(Element params, ServiceContext ctx) {
		this.params = params;
		this.ctx = ctx;
	}

	private String attr(String name) {
		String v = params.getAttributeValue(name);
		return v == null || v.trim().isEmpty() ? null : v.trim();
	}

	/** Writes the attachment's row and its file; returns its number (NUATTACH). */
	public BigDecimal salvarAnexo() throws Exception {
		String nameEntity = attr("nameEntity");
		String pkEntity = attr("pkEntity");
		if (nameEntity == null || pkEntity == null)
			throw new IllegalArgumentException("Informe a entidade e o registro do anexo.");
		String nameAttach = attr("nameAttach");
		String link = attr("link");
		boolean comArquivo = "1".equals(attr("fileSelect"));
		byte[] dados = null;
		if (comArquivo) {
			Object arquivo = arquivoDaSessao(attr("keySession"));
			if (arquivo == null)
				throw new IllegalStateException("Arquivo do anexo não encontrado na sessão.");
			if (arquivo instanceof FileItem) {
				dados = ((FileItem) arquivo).get();
				if (nameAttach == null)
					nameAttach = new File(((FileItem) arquivo).getName()).getName();
			} else if (arquivo instanceof SessionFile) {
				dados = ((SessionFile) arquivo).getData();
				if (nameAttach == null)
					nameAttach = ((SessionFile) arquivo).getName();
			} else {
				throw new IllegalStateException("Arquivo do anexo na sessão de tipo não suportado: " + arquivo.getClass().getName());
			}
		} else if (link == null) {
			throw new IllegalArgumentException("Informe o arquivo ou o link do anexo.");
		}

		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			String nuAttach = attr("nuAttach");
			PersistentLocalEntity existente = nuAttach == null ? null : dwf.findEntityByPrimaryKey("AnexoSistema", new BigDecimal(nuAttach));
			DynamicVO anexoVO = existente == null ? dwf.getDefaultValueObjectInstance("AnexoSistema")
					: (DynamicVO) existente.getValueObject();
			String chaveAntiga = existente == null ? null : anexoVO.asString("CHAVEARQUIVO");

			anexoVO.setProperty("NOMEINSTANCIA", nameEntity);
			anexoVO.setProperty("PKREGISTRO", pkEntity + "_" + nameEntity);
			anexoVO.setProperty("DESCRICAO", attr("description"));
			anexoVO.setProperty("TIPOACESSO", attr("typeAcess"));
			anexoVO.setProperty("TIPOAPRES", attr("typeApres"));
			anexoVO.setProperty("RESOURCEID", attr("resourceID"));
			anexoVO.setProperty("LINK", link);
			anexoVO.setProperty("CODUSU", usuario());
			anexoVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));

			if (comArquivo) {
				String chave = attr("keyAttach");
				if (chave == null || chave.equals(chaveAntiga))
					chave = UIDGenerator.getNextID() + "_" + nameAttach.replaceAll("[\\\\/:*?\"<>|]", "_");
				File destino = SWRepositoryUtils.getFile(PASTA_ANEXOS + "/" + nameEntity + "/" + chave);
				destino.getParentFile().mkdirs();
				Files.write(destino.toPath(), dados);
				if (chaveAntiga != null)
					SWRepositoryUtils.getFile(PASTA_ANEXOS + "/" + nameEntity + "/" + chaveAntiga).delete();
				anexoVO.setProperty("CHAVEARQUIVO", chave);
				anexoVO.setProperty("NOMEARQUIVO", nameAttach);
			}

			if (existente == null)
				anexoVO = (DynamicVO) dwf.createEntity("AnexoSistema", (EntityVO) anexoVO).getValueObject();
			else
				existente.setValueObject((EntityVO) anexoVO);
			return anexoVO.asBigDecimal("NUATTACH");
		} finally {
			JapeSession.close(hnd);
		}
	}

	private Object arquivoDaSessao(String chave) {
		if (chave == null || ctx == null || ctx.getHttpRequest() == null)
			return null;
		HttpSession session = ctx.getHttpRequest().getSession();
		return session == null ? null : session.getAttribute(chave);
	}

	private BigDecimal usuario() {
		Object auth = ctx == null ? null : ctx.getAutentication();
		if (!(auth instanceof AuthenticationInfo))
			auth = AuthenticationInfo.getCurrentOrNull();
		return auth == null ? BigDecimal.ZERO : ((AuthenticationInfo) auth).getUserID();
	}
}
