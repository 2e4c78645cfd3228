// Stand-in for the third-party boleto library (not the real product): only the members TimImob calls.
package org.jboleto.control;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jboleto.Banco;
import org.jboleto.Boleto;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Collects slips (addBoleto) and writes them to one file (closeBoleto): a PDF (OpenPDF), one slip a page,
 * each with its bank line, digitable line, fields, and the barcode drawn as interleaved 2 of 5 bars over its 44 digits.
 */
public class Generator {

	private static final Font CAMPO = new Font(Font.HELVETICA, 9);

	private final ByteArrayOutputStream pdf = new ByteArrayOutputStream();
	private final Document documento = new Document();
	private final PdfWriter writer = PdfWriter.getInstance(documento, pdf);

	public void addBoleto(Boleto boleto, Banco banco) {
		String codigoBarras = boleto.getCodigoBarras() != null ? boleto.getCodigoBarras() : banco.getCodigoBarras();
		String linha = boleto.getLinhaDigitavel() != null ? boleto.getLinhaDigitavel() : banco.getLinhaDigitavel();
		String nossoNumero = boleto.getNossoNumeroFormatted() != null ? boleto.getNossoNumeroFormatted() : banco.getNossoNumeroFormatted();
		String info = boleto.getInformacaoBanco() != null ? boleto.getInformacaoBanco() : banco.getInformacaoBanco();
		if (documento.isOpen()) documento.newPage(); else documento.open();
		documento.add(new Paragraph(nvl(info) + " | " + codigoBarras.substring(0, 3) + " | " + linha, new Font(Font.HELVETICA, 13, Font.BOLD)));
		PdfPTable tabela = new PdfPTable(new float[] { 1, 2 });
		tabela.setSpacingBefore(6);
		linha(tabela, "Local de pagamento", "Pagável em qualquer banco até o vencimento");
		linha(tabela, "Vencimento", boleto.getDataVencimento() == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(boleto.getDataVencimento()));
		linha(tabela, "Cedente", boleto.getCedente());
		linha(tabela, "Agência / Código do cedente", nvl(boleto.getAgencia()) + " / " + nvl(boleto.getNumConvenio() != null ? boleto.getNumConvenio() : boleto.getContaCorrente()));
		linha(tabela, "Carteira", boleto.getCarteira());
		linha(tabela, "Nosso número", nossoNumero);
		linha(tabela, "Número do documento", boleto.getNumeroDocumento());
		linha(tabela, "Valor do documento", valor(boleto.getValorBoleto()));
		linha(tabela, "Instruções", boleto.getInstrucoes());
		linha(tabela, "Sacado", boleto.getSacado());
		tabela.setSpacingAfter(10);
		documento.add(tabela);
		documento.add(barras(codigoBarras).createImageWithBarcode(writer.getDirectContent(), null, null));
	}

	public void closeBoleto(String caminho) throws IOException {
		documento.close();
		File f = new File(caminho);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		Files.write(f.toPath(), pdf.toByteArray());
	}

	private static void linha(PdfPTable tabela, String rotulo, String valor) {
		tabela.addCell(new Phrase(rotulo, CAMPO));
		tabela.addCell(new Phrase(nvl(valor), CAMPO));
	}

	/** Interleaved 2 of 5 of the 44 digits, printed under the bars: narrow bar 0.72pt (0.25mm), wide 3 times it, 37pt (13mm) high. */
	private static BarcodeInter25 barras(String digitos) {
		BarcodeInter25 barras = new BarcodeInter25();
		barras.setCode(digitos);
		barras.setX(0.72f);
		barras.setN(3);
		barras.setBarHeight(37);
		return barras;
	}

	private static String valor(BigDecimal v) {
		return v == null ? "" : "R$ " + new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR"))).format(v);
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
