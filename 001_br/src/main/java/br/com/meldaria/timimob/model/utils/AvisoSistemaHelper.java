/*
 * Builds a system notice record ("AvisoSistema") through the DWF entity facade and stores it,
 * either once with no recipient or once per recipient. Destinatario pairs an id with a lowercase
 * type string taken from Tipo. enviarAviso reads that string to decide whether the id goes into
 * the group column or the user column.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class AvisoSistemaHelper {

	public static enum Tipo {
		GRUPO, USUARIO
	};

	public static class Destinatario {
		private BigDecimal id;
		private String tipo;

		public Destinatario(BigDecimal id, Tipo tipo) {
			this.id = id;
			// Any value other than GRUPO, null included, is stored as "usuario".
			this.tipo = Tipo.GRUPO.equals(tipo) ? "grupo" : "usuario";
		}
	}

	public static void enviarAviso(BigDecimal importancia, Collection<Destinatario> destinatarios, String titulo, String descricao, String dica)
			throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO avisoSistema = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
		avisoSistema.setProperty("IDENTIFICADOR", "PERSONALIZADO");
		avisoSistema.setProperty("IMPORTANCIA", importancia);
		avisoSistema.setProperty("TITULO", titulo);
		avisoSistema.setProperty("DESCRICAO", descricao);
		avisoSistema.setProperty("SOLUCAO", dica);
		avisoSistema.setProperty("TIPO", "P");
		
		// With no recipients, a single notice is created that has neither CODGRUPO nor CODUSU set.
		if (destinatarios.isEmpty()) {
			dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistema);
		} else {

			// One VO is reused for every recipient, and only NUAVISO is reset between creates, so
			// a column set in an earlier pass stays set in later records.
			for (Destinatario destinatario : destinatarios) {
				if ("grupo".equals(destinatario.tipo)) {
					avisoSistema.setProperty("CODGRUPO", destinatario.id);
				} else {
					avisoSistema.setProperty("CODUSU", destinatario.id);
				}
				dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistema);
				// Clears the key so the next createEntity call does not carry over the NUAVISO
				// value left by the previous one.
				avisoSistema.setProperty("NUAVISO", null);
			}
		}
	}
}
