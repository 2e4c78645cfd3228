package brunox64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.xwpf.converter.pdf.PdfConverter;
import org.apache.poi.xwpf.converter.pdf.PdfOptions;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Conversor de documentos Word (.docx) para PDF, carregado pelo ConverterWordToPDF num class loader isolado
 * (ConvertWordToPDF.libjar): lê o documento com o POI e o desenha em PDF com o iText (XDocReport).
 */
public class Converter {

	public byte[] converter(byte[] wordData) throws Exception {
		XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(wordData));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfConverter.getInstance().convert(document, out, PdfOptions.create());
		return out.toByteArray();
	}
}
