// Stand-in for the ERP host's "empty file" exception (not the real product): a file generation found nothing to write.
package br.com.meldaria.modelcore.util;

public class ArquivoVazioException extends Exception {
	private static final long serialVersionUID = 1L;

	public ArquivoVazioException(String message) {
		super(message);
	}
}
