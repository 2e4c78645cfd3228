package br.com.meldaria.timimob.model.integracao;

import java.util.List;
import java.util.Map;

/**
 * Coleta informaçõs adicionais a serem inseridas na linha de informação.
 */
public class Coletor {
	
	/**
	 * 
	 * @param rows lista de linhas a serem preenchidas.
	 * @param campoImovel nome do campo que identifica o imóvel.
	 * @throws Exception
	 */
	public void coletar(List<Map<String, Object>> rows, String campoImovel) throws Exception {}

}
