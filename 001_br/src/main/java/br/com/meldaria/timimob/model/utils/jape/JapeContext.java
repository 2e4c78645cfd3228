package br.com.meldaria.timimob.model.utils.jape;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

/**
 * Prepara o contexto Jape de uma tarefa executada fora de uma requisição Web (job agendado, thread em segundo plano):
 * registra o usuário logado nas propriedades de contexto, como o servidor faz ao atender uma requisição.
 */
public class JapeContext {

	public static void setup(AuthenticationInfo authInfo) {
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
	}
}
