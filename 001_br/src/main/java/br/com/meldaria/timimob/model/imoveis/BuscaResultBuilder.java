/*
 * Turns one query row into an "entidade" XML element and appends it to the given parent. Each
 * non-null column becomes a CDATA child, with strings trimmed. InfosChavesForViewBuilder then adds
 * its content. Thumbnail files from the "thumb" subfolder of the row's CAMINHOPASTA folder are
 * listed, and the first by name becomes THUMBPRINC. A default image is used when none are counted,
 * and QTDFOTOS records the count.
 */
package br.com.meldaria.timimob.model.imoveis;

import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.timimob.model.fotos.FotosImovelHelper;
import br.com.meldaria.timimob.model.utils.MGEParameters;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.comparator.NameFileComparator;
import org.jdom.Element;

public class BuscaResultBuilder {

	private BigDecimal facContext;
	private InfosChavesForViewBuilder infosChavesBuilder;
	/**
	 * Read once from a required parameter. It is cleared after the first printed trace, so later
	 * failing rows of the same builder only record the message.
	 */
	private boolean exibirStackTrace;
	
	public BuscaResultBuilder(BigDecimal facContext, InfosChavesForViewBuilder infosChavesBuilder) throws Exception {
		this.facContext = facContext;
		this.infosChavesBuilder = infosChavesBuilder;
		this.exibirStackTrace = MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timstackapim"); 
	}
	
	public Element build(Map<String, Object> row, Element parent) throws Exception {
		Element entidade = new Element("entidade");
		for(String key : row.keySet()) {
			Object value = row.get(key);
			if(value == null) continue;
			if(value instanceof String) value = value.toString().trim();
			XMLUtils.addCDATAContentElement(entidade, key, value);
		}
		
		/* ***********
		 * CHAVES
		 */
		infosChavesBuilder.build(entidade, row);
		
		/* ***********
		 * THUMBNAIL
		 */
		int qtdFotos = 0;
		// An empty folder path is treated as null, so the row skips the directory lookup and gets
		// the default thumbnail.
		String pastaFotos = StringUtils.getEmptyAsNull((String) row.get("CAMINHOPASTA"));
		if(pastaFotos != null) {
			try {
				File dirThumbnail = SWRepositoryUtils.getFile(pastaFotos +  "/" + "thumb");
				if(dirThumbnail.exists()) {
					File[] list = dirThumbnail.listFiles();
					// Sorting is case-insensitive, so "a.jpg" comes before "B.jpg", and list[0] in
					// this order becomes the main thumbnail.
					Arrays.sort(list, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
					
					qtdFotos = list.length;
					
					/*
					 * O primeiro thumbnail (por nome) como principal.
					 */
					if(qtdFotos > 0) {
						entidade.addContent(buildThumbElementLink(FotosImovelHelper.buildThumbnailLink(
								(BigDecimal) row.get("IMVCODIGO"), list[0].getName())
						));
					
						/*
						 * Lista todos.
						 */
						Element thumbnails = new Element("thumbnails");
						Element thumbnail = null;
						for(File thumb : list) {
							thumbnail = new Element("thumbnail");
							thumbnail.setAttribute("url", FotosImovelHelper.buildThumbnailLink( 
									(BigDecimal) row.get("IMVCODIGO"), thumb.getName()));
							thumbnails.addContent(thumbnail);
						}
						entidade.addContent(thumbnails);
					}
				}
			} catch(Exception e) {
				if(exibirStackTrace) {
					e.printStackTrace();
					exibirStackTrace = false;
				}
				// The message goes on the entity as an attribute. If the failure happened before
				// qtdFotos was set, the default thumbnail below is still added.
				entidade.setAttribute("MENSAGEM_THUMB", e.getMessage());
			}
		}
		
		/*
		 * Thumbnail vazio padrao.
		 */
		if(qtdFotos <= 0) {
			entidade.addContent(buildThumbElementLink("/timimob/ApresentacaoImoveis/imagens/sem-thumbnail.jpg"));
		}
		XMLUtils.addCDATAContentElement(entidade, "QTDFOTOS", Integer.toString(qtdFotos));
		
		return parent.addContent(entidade);
	}

	/**
	 * Main thumbnail and default image share this shape: the URL as text, with fixed 150 by 150
	 * size attributes.
	 */
	private Element buildThumbElementLink(String url) {
		
		Element thumbPrincElem = new Element("THUMBPRINC");
		
		thumbPrincElem.setAttribute("width", "150");
		thumbPrincElem.setAttribute("height", "150");
		
		thumbPrincElem.addContent(url);
			
		return thumbPrincElem;
	}
}
