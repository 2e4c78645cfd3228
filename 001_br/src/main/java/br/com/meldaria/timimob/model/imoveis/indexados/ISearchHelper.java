/*
 * Contract for indexing records given as string maps, searching them with a text query, and
 * suggesting completions for a keyword.
 */
package br.com.meldaria.timimob.model.imoveis.indexados;

import java.util.List;
import java.util.Map;

public interface ISearchHelper {
	public void indexar(List<Map<String, String>> documents) throws Exception;

	public List<Map<String, String>> pesquisar(String searchQuery) throws Exception;

	public List<String> sugerir(String keyword) throws Exception;
}
