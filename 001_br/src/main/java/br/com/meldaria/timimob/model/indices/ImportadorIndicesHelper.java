/*
 * Reads a delimited text file of date and value pairs for one index-type currency and turns it
 * into an XML tree of indice elements, marking which dates already have a stored quotation.
 * importar is the entry point: it checks the currency, picks the delimiter pattern, then reads a
 * date token and the rest of the line for each row, and finally runs one OR query over all parsed
 * dates. The delimiter pattern, the row counter and the result tree are instance state shared by
 * the parsers. Each instance holds one input stream, and getIndices has rows only after importar
 * returns.
 */
package br.com.meldaria.timimob.model.indices;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.jdom.Element;

public class ImportadorIndicesHelper {

	private final static String CODMOEDA = "CODMOEDA";
	private final static String DTMOV = "DTMOV";
	private final static String COTACAO = "COTACAO";
	private final static String INDICE2 = "INDICE2";
	private final static String INDICEDESC = "INDICEDESC";
	/**
	 * Attribute set on each indice: "true" when a stored CotacaoMoeda row has the same day and
	 * currency.
	 */
	private final static String EXISTS = "exists";
	private final static String DELIMITADOR = "tipodelimitador";
	/**
	 * Attribute set on the root indices element telling whether the duplicate query returned any
	 * row.
	 */
	private final static String EXISTE_DUPLICADOS = "duplicados";

	private InputStream arquivo;
	private String delimitador;
	private EntityFacade dwf;
	private Element indices;
	private String moeda;
	/**
	 * Delimiter regex chosen by configurarDelimitador; both parsers also use it to strip stray
	 * delimiters from tokens, so it must be set before parsing.
	 */
	private Pattern pDelimiter;

	/**
	 * Sample line quoted in the wrong-format error message.
	 */
	private String formatoLinha = null;

	private Scanner sc;
	/**
	 * Both formats are used for parsing, but only dd/MM/yyyy is used for output, so DTMOV text is
	 * always day-first.
	 */
	private DateFormat dateFormatYYYYMMDD = new SimpleDateFormat("yyyy/MM/dd");
	private DateFormat dateFormatDDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * 1-based number of the row being parsed, quoted in error messages and checked against the row
	 * limit.
	 */
	private int linha;

	public ImportadorIndicesHelper(InputStream arquivo, Element params) {
		indices = new Element("indices");
		this.arquivo = arquivo;
		delimitador = params.getChildTextTrim(DELIMITADOR);
		dwf = EntityFacadeFactoryW.newEntityFacade();
		moeda = params.getChildTextTrim(CODMOEDA);
	}

	/**
	 * Each pattern also treats a line break as a delimiter, so next() never reads past the end of
	 * a row; only these four option values change the scanner's delimiter.
	 */
	private void configurarDelimitador() {
		if ("rbTabulacao".equals(delimitador)) {
			pDelimiter = Pattern.compile("(\t+|\r?\n)");
			sc.useDelimiter(pDelimiter);
			formatoLinha = "2016/12/31\t99999,9999";
		} else if ("rbPontoVirgula".equals(delimitador)) {
			pDelimiter = Pattern.compile("(;|\r?\n)");
			sc.useDelimiter(pDelimiter);
			formatoLinha = "2016/12/31;99999,9999";
		} else if ("rbVirgula".equals(delimitador)) {
			pDelimiter = Pattern.compile("(\\,|\r?\n)");
			sc.useDelimiter(pDelimiter);
			formatoLinha = "2016/12/31,99999,9999";
		} else if ("rbPipe".equals(delimitador)) {
			pDelimiter = Pattern.compile("(\\||\r?\n)");
			sc.useDelimiter(pDelimiter);
			formatoLinha = "2016/12/31|99999,9999";
		}
	}

	/**
	 * Rejects the import unless the CODMOEDA parameter names an existing Moeda whose TIPMOEDA is
	 * "I"; a non-numeric code fails in the BigDecimal constructor before any query runs.
	 */
	private void verificarTipoMoeda() throws Exception {
		FinderWrapper finder = new FinderWrapper("Moeda", " this.CODMOEDA = ? ", new Object[] { new BigDecimal(moeda) });
		Collection<DynamicVO> moedas = (Collection<DynamicVO>) dwf.findByDynamicFinderAsVO(finder);

		if (moedas.size() == 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01030", new MGEModelException("Moéda não pode ser encontrada."));
		}

		for (DynamicVO vo : moedas) {
			if (!"I".equals(vo.asString("TIPMOEDA"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01031", new MGEModelException("Só é possivel importar indices para uma moéda do tipo Indice."));
			}
		}
	}

	/**
	 * For each row, next() takes the date up to the first delimiter and nextLine() takes
	 * everything after it, including that delimiter: with ";" the line "2016/12/31;0,5" yields the
	 * date "2016/12/31" and the value text ";0,5". A missing date token means the chosen delimiter
	 * does not split the file; a missing rest of line means a row without a value.
	 */
	public void importar() throws Exception {
		sc = new Scanner(arquivo);

		try {
			verificarTipoMoeda();

			// Must run before the loop, because both parsers read pDelimiter.
			configurarDelimitador();

			Element indice = null;
			Element campo = null;
			this.linha = 1;

			while (sc.hasNextLine()) {
				indice = new Element("indice");
				for (int i = 1; i <= 2; i++) {

					if (i == 1 && sc.hasNext()) {
						this.parseDateAndAddTo(indice, sc.next());
					} else if (i == 1 && !sc.hasNext()) {
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01033", new MGEModelException("Delimitador selecionado não compativel com o conteúdo do arquivo selecionado."));
					}

					if (i == 2 && sc.hasNextLine()) {
						this.parseValueAndAddTo(indice, sc.nextLine());
					} else if (i == 2 && !sc.hasNextLine()) {
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01032", new MGEModelException("Formato de aquivo incorreto, formato correto: Um índice por linha neste formato:\"" + formatoLinha + "\"."));
					}
				}

				// Every row carries the currency code as text so verificarDuplicados can match it
				// against stored rows.
				campo = new Element(CODMOEDA);
				campo.setText(moeda);
				indice.addContent(campo);
				indices.addContent(indice);

				// The check runs after the row is appended, so rows 1 to 100 pass and the 101st
				// aborts the import with an exception.
				if (this.linha > 100) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01034", new MGEModelException("Máximo de índices importados por arquivo e de 100, para evitar travamentos do sistema divida o arquivo em partes menores."));
				}

				this.linha++;
			}
			// Runs only after every row has parsed without error.
			adicionarCamposRestantes();
		} finally {
			// Closing the scanner also closes the supplied input stream, on success or failure.
			sc.close();
		}
	}

	/**
	 * Builds one query with an OR clause per parsed row, each comparing the stored DTMOV by day
	 * only and the currency; with two rows it has four parameters, a date and currency pair per
	 * row in row order. An empty file skips the query, so the duplicados attribute is then not
	 * set.
	 */
	private void adicionarCamposRestantes() throws Exception {
		StringBuilder where = new StringBuilder();
		Collection<Object> parametros = new ArrayList<Object>();
		String data = null;
		List<Element> listIndices = indices.getChildren();
		if (listIndices.size() > 0) {
			data = listIndices.get(0).getChildTextTrim(DTMOV);
			where.append(" (onlyDate(this.DTMOV) = onlyDate(?)  AND this.CODMOEDA = ?) ");
			parametros.add(TimeUtils.buildTimestamp(data));
			parametros.add(new BigDecimal(moeda));
			for (int i = 1; i < listIndices.size(); i++) {
				data = listIndices.get(i).getChildTextTrim(DTMOV);
				where.append(" OR (onlyDate(this.DTMOV) = onlyDate(?) AND this.CODMOEDA = ?) ");
				parametros.add(TimeUtils.buildTimestamp(data));
				parametros.add(new BigDecimal(moeda));
			}

			Collection<DynamicVO> listIndicesDuplicadosVO = dwf.findByDynamicFinderAsVO(new FinderWrapper("CotacaoMoeda", where.toString(), parametros.toArray()));

			verificarDuplicados(listIndices, listIndicesDuplicadosVO);
		}
	}

	/**
	 * Stored and parsed rows match on DTMOV as dd/MM/yyyy text and on CODMOEDA as BigDecimal text,
	 * so the currency parameter matches only when written in the same form, e.g. "5" but not "05".
	 * A matched row gets exists="true" plus the stored INDICE2 and INDICEDESC values when they are
	 * non-null.
	 */
	private void verificarDuplicados(List<Element> listIndices, Collection<DynamicVO> listIndicesDuplicadosVO) {
		String dtmov = null;
		String codmoeda = null;
		Element campo = null;
		if (listIndicesDuplicadosVO.size() > 0) {
			indices.setAttribute(EXISTE_DUPLICADOS, "true");
		} else {
			indices.setAttribute(EXISTE_DUPLICADOS, "false");
		}

		for (DynamicVO vo : listIndicesDuplicadosVO) {
			dtmov = TimeUtils.formataDDMMYYYY(vo.asTimestamp(DTMOV));
			codmoeda = vo.asBigDecimal(CODMOEDA).toString();
			for (Element indice : listIndices) {
				if (dtmov.equals(indice.getChildTextTrim(DTMOV)) && codmoeda.equals(indice.getChildTextTrim(CODMOEDA))) {
					indice.setAttribute(EXISTS, "true");
					if (vo.asBigDecimal(INDICE2) != null) {
						campo = new Element(INDICE2);
						campo.setText(vo.asBigDecimal(INDICE2).toString());
						indice.addContent(campo);
					}
					if (vo.asBigDecimal(INDICEDESC) != null) {
						campo = new Element(INDICEDESC);
						campo.setText(vo.asBigDecimal(INDICEDESC).toString());
						indice.addContent(campo);
					}
				}
			}
		}
		// Rows left unmarked by the loop above had no stored counterpart.
		for (Element indice : listIndices) {
			if (indice.getAttributeValue(EXISTS) == null) {
				indice.setAttribute(EXISTS, "false");
			}
		}
	}

	/**
	 * Turns "-", "." and "\" into "/" and removes delimiter remnants, then accepts only year-first
	 * or day-first shapes with two-digit day and month. Example: "2016-12-31" becomes
	 * "2016/12/31", parses year-first and is stored as "31/12/2016"; "1/2/2016" matches neither
	 * shape and raises the date error.
	 */
	private void parseDateAndAddTo(Element indice, String data) throws Exception {
		String originalData = data;
		data = data.trim();
		data = data.replaceAll("-", "/");//$NON-NLS-1$ //$NON-NLS-2$
		data = data.replaceAll("\\.", "/");//$NON-NLS-1$ //$NON-NLS-2$
		data = data.replaceAll("\\\\", "/");//$NON-NLS-1$ //$NON-NLS-2$
		data = data.replaceAll("\\s+", " ");//$NON-NLS-1$ //$NON-NLS-2$
		data = data.replaceAll(pDelimiter.pattern(), "");//$NON-NLS-1$
		Date tempDate = null;

		try {
			if (data.matches("\\d{4}/\\d{2}/\\d{2}")) {
				tempDate = dateFormatYYYYMMDD.parse(data);
			} else if (data.matches("\\d{2}/\\d{2}/\\d{4}")) {
				tempDate = dateFormatDDMMYYYY.parse(data);
			}
		} catch (ParseException e) {
			System.out.println(e.getMessage());
		}

		if (tempDate == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00367", new MGEModelException("Data em formato incorreto, formato correto: \"2016/12/31\", recebido:\"" + originalData + "\", na linha:\"" + this.linha + "\"."));
		}

		Element campo = new Element(DTMOV);
		campo.setText(this.dateFormatDDMMYYYY.format(tempDate));
		indice.addContent(campo);
	}

	/**
	 * Dots are thousands separators and the comma is the decimal mark: ";1.234,56789" loses its
	 * leading ";" and becomes "1234.56789" before BigDecimalUtil.getRounded with 4. A dot-decimal
	 * value such as "0.5" therefore becomes 5.
	 */
	private void parseValueAndAddTo(Element indice, String valor) throws Exception {
		String originalValue = valor;
		// The value text from nextLine starts with the delimiter that next() left unread, hence
		// the anchored removal.
		valor = valor.trim().replaceFirst("^" + pDelimiter.pattern(), "");//$NON-NLS-1$ //$NON-NLS-2$
		valor = valor.replaceAll("\\.", "");//$NON-NLS-1$ //$NON-NLS-2$
		valor = valor.replaceAll("\\,", ".");//$NON-NLS-1$ //$NON-NLS-2$
		valor = valor.replaceAll("\\s+", " ");//$NON-NLS-1$ //$NON-NLS-2$
		valor = valor.replaceAll(pDelimiter.pattern(), "");//$NON-NLS-1$

		BigDecimal tempValor = null;

		try {
			tempValor = new BigDecimal(valor);
		} catch (NumberFormatException e) {
			System.out.println(e.getMessage());
		}

		if (tempValor == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00368", new MGEModelException("Valor em formato incorreto, formato correto: \"0,1234\", recebido:\"" + originalValue + "\", na linha:\"" + this.linha + "\"."));
		}

		tempValor = BigDecimalUtil.getRounded(tempValor, 4);
		valor = tempValor.toString();

		Element campo = new Element(COTACAO);
		campo.setText(valor);
		indice.addContent(campo);
	}

	/**
	 * After importar, each indice holds DTMOV, COTACAO and CODMOEDA and, for a non-empty file, the
	 * exists attribute.
	 */
	public Element getIndices() {
		return indices;
	}

}
