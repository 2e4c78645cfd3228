/*
 * Checks moving rental contract 1 to administration contract 52. The first call must be refused
 * while the rental has no negotiation in stage RE. Once such a negotiation is saved and parameter
 * TIMREAJUVAR is set to 'S', the call must succeed. Afterwards the rental must point at 52,
 * contract 50 must be in stage B with a vacated date, contract 52 in stage A with a release date,
 * and the rental must have no titles left.
 */
package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.timimob.model.aluguel.Locacoes;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** A rental contract moved to another administration contract of its property. */
public class ContratoLocacaoSPBeanTest extends Locacoes {

	/**
	 * Runs before each test: the contracts are loaded first, then gerar(1) runs on top of them.
	 */
	@Before
	public void locacoes() throws Exception {
		contratos();
		gerar(1);
	}

	@Test
	public void trocarContratoAdmNeedsRenegotiatedNegotiationsAndSwapsTheContracts() throws Exception {
		String troca = "<params contratoLocacao='1' contratoAdm='52'/>";
		// No negotiation exists for the rental yet, so the refusal must name the "Renegociado"
		// requirement.
		refused(call("ContratoLocacaoSP.trocarContratoAdm", troca), "Renegociado");

		saved("TimNegociacao", "<LCRCONTRATO>1</LCRCONTRATO><LCRCONTADOR>1</LCRCONTADOR><LCRESTAGIO>RE</LCRESTAGIO>");
		// Both the negotiation saved above and this flag are in place before the call that must
		// succeed.
		sql("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'TIMREAJUVAR'");
		ok(call("ContratoLocacaoSP.trocarContratoAdm", troca));

		assertValor("52", rows("SELECT LOCCONTRATOADM FROM TIMLOC WHERE LOCCODIGO = 1").get(0).get("LOCCONTRATOADM"));
		Map<String, Object> antigo = rows("SELECT * FROM TIMADM WHERE ADMNUCONTRATO = 50").get(0);
		assertEquals("B", antigo.get("ADMESTAGIO"));
		assertNotNull(antigo.get("ADMDATADESOCUPADO"));
		Map<String, Object> novo = rows("SELECT * FROM TIMADM WHERE ADMNUCONTRATO = 52").get(0);
		assertEquals("A", novo.get("ADMESTAGIO"));
		assertNotNull(novo.get("ADMDATALIBERACAO"));
		assertEquals(0, titulos("TIMCONTRATOLOC = 1").size()); // the open rents go
	}
}
