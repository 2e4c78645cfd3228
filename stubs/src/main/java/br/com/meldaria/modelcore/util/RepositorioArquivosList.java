// Stand-in for the ERP host's file repository listing (not the real product): the files of one repository folder,
// or (a search) the files anywhere in the repository whose names contain a text, as <arquivo> elements with totals.
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class RepositorioArquivosList {

	private final List<Element> arquivos = new ArrayList<Element>();
	private int qtdArquivos;
	private long tamTotal;
	private int numSubPastas;

	/**
	 * @param param  the folder's repository path; in a search, the text that the names contain
	 * @param isFind whether this is a search through the whole repository
	 */
	public RepositorioArquivosList(String param, boolean isFind) throws Exception {
		if (isFind) {
			String texto = param == null ? "" : param.trim().toLowerCase();
			buscar(SWRepositoryUtils.getBaseFolder(), texto);
		} else {
			File pasta = SWRepositoryUtils.getFile(param);
			if (!pasta.isDirectory())
				throw new Exception("Pasta não encontrada no repositório: " + param);
			for (File f : listar(pasta))
				if (f.isDirectory())
					numSubPastas++;
				else
					adicionar(f);
		}
	}

	private void buscar(File pasta, String texto) {
		for (File f : listar(pasta)) {
			boolean casa = f.getName().toLowerCase().contains(texto);
			if (f.isDirectory()) {
				if (casa)
					numSubPastas++;
				buscar(f, texto);
			} else if (casa) {
				adicionar(f);
			}
		}
	}

	private static List<File> listar(File pasta) {
		File[] files = pasta.listFiles();
		if (files == null)
			return new ArrayList<File>();
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private void adicionar(File f) {
		Element arquivo = new Element("arquivo");
		arquivo.setAttribute("nome", f.getName());
		arquivo.setAttribute("path", caminho(f));
		arquivo.setAttribute("tamanho", Long.toString(f.length()));
		arquivo.setAttribute("dtAlteracao", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(f.lastModified())));
		arquivos.add(arquivo);
		qtdArquivos++;
		tamTotal += f.length();
	}

	/** The file's repository path: "/" and the path below the repository's root, with "/" separators. */
	private static String caminho(File f) {
		String base = SWRepositoryUtils.getBaseFolder().getAbsolutePath();
		String abs = f.getAbsolutePath();
		String rel = abs.startsWith(base) ? abs.substring(base.length()) : abs;
		rel = rel.replace(File.separatorChar, '/');
		return rel.startsWith("/") ? rel : "/" + rel;
	}

	public List<Element> getElmentFileList() {
		return arquivos;
	}

	public int getQtdArquivos() {
		return qtdArquivos;
	}

	public long getTamTotal() {
		return tamTotal;
	}

	public int getNumSubPastas() {
		return numSubPastas;
	}
}
