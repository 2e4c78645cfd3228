/*
 * Carries a thumbnail request: the property code, the PedidoPorEvento record numbers to process,
 * and whether existing thumbnails should be regenerated. ThumbnailsManager walks pedidos twice, so
 * the collection must be set and unchanged between the passes.
 */
package br.com.meldaria.timimob.model.fotos;

import java.math.BigDecimal;
import java.util.Collection;

public class PedidoPorEvento {

	private BigDecimal imvCodigo;
	private boolean recriarThumbnails;
	private Collection<BigDecimal> pedidos;

	public BigDecimal getImvCodigo() {
		return imvCodigo;
	}

	public void setImvCodigo(BigDecimal imvCodigo) {
		this.imvCodigo = imvCodigo;
	}

	public boolean isRecriarThumbnails() {
		return recriarThumbnails;
	}

	public void setRecriarThumbnails(boolean recriarThumbnails) {
		this.recriarThumbnails = recriarThumbnails;
	}

	public Collection<BigDecimal> getPedidos() {
		return pedidos;
	}

	public void setPedidos(Collection<BigDecimal> pedidos) {
		this.pedidos = pedidos;
	}

}
