package br.com.meldaria.timimob.model.fotos;

import java.util.HashMap;
import java.util.Map;

/**
 * Records access levels per path and marks every ancestor folder as known, so a parent folder
 * counts as reachable when only a child was granted.
 */
public class Acessos {

	private Map<String,Integer> acessosPorPath;

	public Acessos() {
		acessosPorPath = new HashMap<String, Integer>();
	}

	/**
	 * Armazena os niveis de acesso de usuário de acordo com o conjunto de caminhos no qual ele se aplica.
	 * @param path - caminho
	 * @param acesso - nivel de acesso atribuido a esse caminho
	 */
	public void addPath(String path, int acesso) {
		int pathCounter = 0;

		// The path should start with "/". An empty path or one without "/" throws
		// StringIndexOutOfBoundsException, and the root "/" itself is never stored. Example:
		// "/a/b/" stores "/a/b/" then "/a/".
		while (!path.equals("/")) {
			int esteAcesso = -1;

			//somente o proprio caminho recebe o acesso informado; os caminhos pais recebem -1
			if (pathCounter == 0) {
				esteAcesso = acesso;
			}

			Integer curAcesso = acessosPorPath.get(path);

			// A higher level already stored is kept. The -1 given to parents never overwrites an
			// existing entry.
			if ((curAcesso == null) || (curAcesso < esteAcesso)) {
				acessosPorPath.put(path, esteAcesso);
			}

			pathCounter++;

			path = path.substring(0, path.length() - 1);
			path = path.substring(0, path.lastIndexOf("/") + 1);
		}
	}

	/**
	 * Verifica se existe acesso registrado para um determinado caminho
	 * @param path - caminho a ser verificado
	 * @return - true se o caminho possui acesso registrado
	 */
	public boolean temAcesso(String path) {
		// Also true for parents that only hold -1.
		return acessosPorPath.containsKey(path);
	}

	public int getAcesso(String path) {
		return acessosPorPath.containsKey(path) ? acessosPorPath.get(path) : 0;
	}
	
}
