package br.com.meldaria.timimob.model.integracao;

import java.util.List;
import java.util.Map;

/**
 * Ponto de tratamento entre a lista de dados e a saída em arquivo.
 *
 */
public class Controller {

	/**
	 * Tratamento dos dados entre a lista de dados e a saída em arquivo.
	 * @param rows lista de linhas de dados.
	 * @throws Exception
	 */
	public void initialize(List<Map<String, Object>> rows) throws Exception {}

}
