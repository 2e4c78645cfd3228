// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.evlezo.control;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.evlezo.Banco;
import org.evlezo.Boleto;

/**
 * Collects slips (addBoleto) and writes them to one file (closeBoleto): an HTML page, one slip after another with a page break,
 * each with its bank line, digitable line, fields, and the barcode drawn as interleaved 2 of 5 bars under its 44 digits.
 */
public class Generator {

	private static final String[] I25 = { "nnwwn", "wnnnw", "nwnnw", "wwnnn", "nnwnw", "wnwnn", "nwwnn", "nnnww", "wnnwn", "nwnwn" };

	private final List<String> boletos = new ArrayList<>();

	public void addBoleto(Boleto boleto, Banco banco) {
		String codigoBarras = boleto.getCodigoBarras() != null ? boleto.getCodigoBarras() : banco.getCodigoBarras();
		String linha = boleto.getLinhaDigitavel() != null ? boleto.getLinhaDigitavel() : banco.getLinhaDigitavel();
		String nossoNumero = boleto.getNossoNumeroFormatted() != null ? boleto.getNossoNumeroFormatted() : banco.getNossoNumeroFormatted();
		String info = boleto.getInformacaoBanco() != null ? boleto.getInformacaoBanco() : banco.getInformacaoBanco();
		String banc = codigoBarras.substring(0, 3);
		StringBuilder sb = new StringBuilder("<div class=\"boleto\">\n");
		sb.append("<div class=\"cab\"><b>").append(esc(info == null ? "" : info)).append("</b> | <b>").append(banc)
				.append("</b> | <span class=\"linha\">").append(esc(linha)).append("</span></div>\n<table>\n");
		linha(sb, "Local de pagamento", "Pagável em qualquer banco até o vencimento");
		linha(sb, "Vencimento", boleto.getDataVencimento() == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(boleto.getDataVencimento()));
		linha(sb, "Cedente", boleto.getCedente());
		linha(sb, "Agência / Código do cedente", nvl(boleto.getAgencia()) + " / " + nvl(boleto.getNumConvenio() != null ? boleto.getNumConvenio() : boleto.getContaCorrente()));
		linha(sb, "Carteira", boleto.getCarteira());
		linha(sb, "Nosso número", nossoNumero);
		linha(sb, "Número do documento", boleto.getNumeroDocumento());
		linha(sb, "Valor do documento", valor(boleto.getValorBoleto()));
		linha(sb, "Instruções", boleto.getInstrucoes());
		linha(sb, "Sacado", boleto.getSacado());
		sb.append("</table>\n<div class=\"barras\">").append(barras(codigoBarras)).append("</div>\n<div class=\"digitos\">").append(codigoBarras).append("</div>\n</div>\n");
		boletos.add(sb.toString());
	}

	public void closeBoleto(String caminho) throws IOException {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Boletos</title><style>\n")
				.append(".boleto{font-family:sans-serif;font-size:12px;border:1px solid #000;padding:8px;margin:8px 0;page-break-after:always}\n")
				.append(".cab{font-size:14px;border-bottom:2px solid #000;padding-bottom:4px}.linha{font-family:monospace;font-size:15px}\n")
				.append("td{border-bottom:1px solid #999;padding:2px 6px}td.r{color:#555;width:180px}\n")
				.append(".barras{margin-top:10px;height:50px;white-space:nowrap}.barras span{display:inline-block;height:50px}\n")
				.append(".digitos{font-family:monospace}\n</style></head><body>\n");
		for (String b : boletos) sb.append(b);
		sb.append("</body></html>\n");
		File f = new File(caminho);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		boletos.clear();
	}

	private static void linha(StringBuilder sb, String rotulo, String valor) {
		sb.append("<tr><td class=\"r\">").append(esc(rotulo)).append("</td><td>").append(esc(nvl(valor))).append("</td></tr>\n");
	}

	/** Interleaved 2 of 5: start nnnn, digit pairs (first digit bars, second spaces), stop wnn; narrow 1px, wide 3px. */
	private static String barras(String digitos) {
		StringBuilder sb = new StringBuilder();
		String seq = "nnnn";
		StringBuilder pares = new StringBuilder();
		for (int i = 0; i + 1 < digitos.length(); i += 2) {
			String b = I25[digitos.charAt(i) - '0'], s = I25[digitos.charAt(i + 1) - '0'];
			for (int k = 0; k < 5; k++) pares.append(b.charAt(k)).append(s.charAt(k));
		}
		seq += pares + "wnn";
		for (int i = 0; i < seq.length(); i++)
			sb.append("<span style=\"width:").append(seq.charAt(i) == 'w' ? 3 : 1).append("px;background:").append(i % 2 == 0 ? "#000" : "#fff").append("\"></span>");
		return sb.toString();
	}

	private static String valor(BigDecimal v) {
		return v == null ? "" : "R$ " + new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR"))).format(v);
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	private static String esc(String s) {
		return nvl(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
