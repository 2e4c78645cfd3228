package br.com.meldaria.timimob.model.integracao;

import br.com.meldaria.timimob.model.fotos.FotosImovelHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Fotos do imóvel enviadas aos portais: os arquivos de imagem da pasta de fotos do imóvel no repositório e o
 * link público de cada um.
 */
public class ImovelHelper {

	/**
	 * Fotos do imóvel (arquivos .png, .jpg e .jpeg da pasta de fotos, sem as miniaturas), ordenadas pelo nome.
	 */
	public static File[] getFotos(BigDecimal imvcodigo) throws Exception {
		File pathImovelFotos = FotosImovelHelper.pathImovelFotos(imvcodigo);

		File[] fotos = pathImovelFotos.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				name = name.toLowerCase().trim();
				return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg");
			}
		});

		if (fotos == null)
			return new File[0];

		Arrays.sort(fotos);
		return fotos;
	}

	/**
	 * Link externo de download da foto do imóvel.
	 */
	public static String buildLinkFoto(BigDecimal imvcodigo, String fileName) throws Exception {
		return FotosImovelHelper.buildLink(imvcodigo, fileName);
	}
}
