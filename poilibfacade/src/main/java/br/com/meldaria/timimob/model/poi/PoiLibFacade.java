package br.com.meldaria.timimob.model.poi;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Fachada do POI carregada pelo PoiPreencheDoc num class loader isolado (PoiLibFacade.libjar): abre documentos Word
 * (.doc e .docx) e troca as variáveis do texto pelos valores. O documento devolvido grava-se com write(OutputStream).
 */
public class PoiLibFacade {

	public static Object createDOCX(byte[] arquivo) throws Exception {
		return new XWPFDocument(new ByteArrayInputStream(arquivo));
	}

	public static Object createDOC(byte[] arquivo) throws Exception {
		return new HWPFDocument(new ByteArrayInputStream(arquivo));
	}

	/**
	 * Troca a variável pelo valor no corpo, nas tabelas, nos cabeçalhos e nos rodapés do documento. A variável pode estar
	 * partida em vários trechos (runs) de um parágrafo: o valor fica no trecho onde ela começa, com a formatação dele.
	 */
	public static void replaceTextDOCX(Object documento, String variavel, String valor) {
		XWPFDocument doc = (XWPFDocument) documento;
		replaceBody(doc, variavel, valor);
		for (XWPFHeaderFooter header : doc.getHeaderList())
			replaceBody(header, variavel, valor);
		for (XWPFHeaderFooter footer : doc.getFooterList())
			replaceBody(footer, variavel, valor);
	}

	public static void replaceTextDOC(Object documento, String variavel, String valor) {
		((HWPFDocument) documento).getRange().replaceText(variavel, valor == null ? "" : valor);
	}

	private static void replaceBody(IBody body, String variavel, String valor) {
		for (XWPFParagraph paragraph : body.getParagraphs())
			replaceParagraph(paragraph, variavel, valor == null ? "" : valor);
		for (XWPFTable table : body.getTables())
			for (XWPFTableRow row : table.getRows())
				for (XWPFTableCell cell : row.getTableCells())
					replaceBody(cell, variavel, valor);
	}

	private static void replaceParagraph(XWPFParagraph paragraph, String variavel, String valor) {
		List<XWPFRun> runs = paragraph.getRuns();
		int from = 0;
		while (true) {
			StringBuilder texto = new StringBuilder();
			int[] inicios = new int[runs.size()];
			for (int i = 0; i < runs.size(); i++) {
				inicios[i] = texto.length();
				String t = runs.get(i).getText(0);
				texto.append(t == null ? "" : t);
			}
			int pos = texto.indexOf(variavel, from);
			if (pos < 0)
				return;
			int fim = pos + variavel.length();
			boolean primeiro = true;
			for (int i = 0; i < runs.size(); i++) {
				String t = runs.get(i).getText(0);
				if (t == null || t.isEmpty())
					continue;
				int ini = inicios[i];
				int end = ini + t.length();
				if (end <= pos || ini >= fim)
					continue;
				int a = Math.max(pos, ini) - ini;
				int b = Math.min(fim, end) - ini;
				runs.get(i).setText(t.substring(0, a) + (primeiro ? valor : "") + t.substring(b), 0);
				primeiro = false;
			}
			from = pos + valor.length();
		}
	}
}
