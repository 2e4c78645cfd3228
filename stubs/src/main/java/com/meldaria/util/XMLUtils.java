// Stand-in for the ERP host's com.meldaria.util.XMLUtils: only the members TimImob calls.
package com.meldaria.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reading and writing the request/response XML of the services (jdom 1.x). Dates are written and read as
 * dd/MM/yyyy, or dd/MM/yyyy HH:mm:ss when they carry a time. The getRequired* members throw an
 * IllegalArgumentException naming what is missing; the others give null (false for booleans) when it is.
 */
public class XMLUtils {

	// ---------------------------------------------------------------- children

	public static Element getChild(Element parent, String name) {
		return parent == null ? null : parent.getChild(name);
	}

	public static Element getRequiredChild(Element parent, String name) {
		Element child = getChild(parent, name);
		if (child == null) {
			throw new IllegalArgumentException("Elemento <" + name + "> obrigatório não informado"
					+ (parent == null ? "." : " em <" + parent.getName() + ">."));
		}
		return child;
	}

	// ---------------------------------------------------------------- attributes

	public static String getAttributeAsString(Element elem, String name) {
		return elem == null ? null : elem.getAttributeValue(name);
	}

	public static String getRequiredAttributeAsString(Element elem, String name) {
		String value = getAttributeAsString(elem, name);
		if (value == null || value.length() == 0) {
			throw missingAttribute(elem, name);
		}
		return value;
	}

	public static BigDecimal getAttributeAsBigDecimal(Element elem, String name) {
		return toBigDecimal(getAttributeAsString(elem, name), "atributo '" + name + "'");
	}

	public static BigDecimal getRequiredAttributeAsBigDecimal(Element elem, String name) {
		BigDecimal value = getAttributeAsBigDecimal(elem, name);
		if (value == null) {
			throw missingAttribute(elem, name);
		}
		return value;
	}

	public static Timestamp getAttributeAsTimestamp(Element elem, String name) {
		return toTimestamp(getAttributeAsString(elem, name), "atributo '" + name + "'");
	}

	public static Timestamp getRequiredAttributeAsTimestamp(Element elem, String name) {
		Timestamp value = getAttributeAsTimestamp(elem, name);
		if (value == null) {
			throw missingAttribute(elem, name);
		}
		return value;
	}

	/** True for "true" or "S" (any case); false otherwise, absent included. */
	public static boolean getAttributeAsBoolean(Element elem, String name) {
		return toBoolean(getAttributeAsString(elem, name));
	}

	/** Sets the attribute to the value's text; a null value removes the attribute. */
	public static void setAttibuteValue(Element elem, String name, Object value) {
		if (value == null) {
			elem.removeAttribute(name);
		} else {
			elem.setAttribute(name, toText(value));
		}
	}

	/** Sets the attribute on the element to the value's text; a null value is left out. */
	public static void addAttributeElement(Element elem, String name, Object value) {
		if (value != null) {
			elem.setAttribute(name, toText(value));
		}
	}

	// ---------------------------------------------------------------- text content

	public static String getContentAsString(Element elem) {
		if (elem == null) {
			return null;
		}
		String text = elem.getText();
		return text.length() == 0 ? null : text;
	}

	public static String getRequiredContentAsString(Element elem) {
		String value = getContentAsString(elem);
		if (value == null || value.trim().length() == 0) {
			throw missingContent(elem);
		}
		return value;
	}

	public static BigDecimal getContentAsBigDecimal(Element elem) {
		return toBigDecimal(getContentAsString(elem), contentLabel(elem));
	}

	public static BigDecimal getRequiredContentAsBigDecimal(Element elem) {
		BigDecimal value = getContentAsBigDecimal(elem);
		if (value == null) {
			throw missingContent(elem);
		}
		return value;
	}

	public static Timestamp getContentAsTimeStamp(Element elem) {
		return toTimestamp(getContentAsString(elem), contentLabel(elem));
	}

	public static Timestamp getRequiredContentAsTimestamp(Element elem) {
		Timestamp value = getContentAsTimeStamp(elem);
		if (value == null) {
			throw missingContent(elem);
		}
		return value;
	}

	public static String getContentChildAsString(Element parent, String name) {
		return getContentAsString(getChild(parent, name));
	}

	public static String getRequiredContentChildAsString(Element parent, String name) {
		return getRequiredContentAsString(getRequiredChild(parent, name));
	}

	public static BigDecimal getContentChildAsBigDecimal(Element parent, String name) {
		return getContentAsBigDecimal(getChild(parent, name));
	}

	public static BigDecimal getRequiredContentChildAsBigDecimal(Element parent, String name) {
		return getRequiredContentAsBigDecimal(getRequiredChild(parent, name));
	}

	public static Timestamp getRequiredContentChildAsTimeStamp(Element parent, String name) {
		return getRequiredContentAsTimestamp(getRequiredChild(parent, name));
	}

	/** True for "true" or "S" (any case); false otherwise, absent child included. */
	public static boolean getContentChildAsBoolean(Element parent, String name) {
		return toBoolean(getContentChildAsString(parent, name));
	}

	/** The contents of every child with this name, as numbers (empty ones left out). */
	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element parent, String name) {
		Collection<BigDecimal> values = new ArrayList<BigDecimal>();
		if (parent == null) {
			return values;
		}
		for (Object child : parent.getChildren(name)) {
			BigDecimal value = getContentAsBigDecimal((Element) child);
			if (value != null) {
				values.add(value);
			}
		}
		return values;
	}

	/** Adds a child element <name>value</name>; a null value gives an empty element. */
	public static void addContentElement(Element parent, String name, Object value) {
		Element child = new Element(name);
		if (value != null) {
			child.setText(toText(value));
		}
		parent.addContent(child);
	}

	/** Adds a child element whose content is a CDATA section with the value's text; a null value gives an empty element. */
	public static void addCDATAContentElement(Element parent, String name, Object value) {
		parent.addContent(buildCDATAElement(name, value == null ? null : toText(value)));
	}

	public static Element buildCDATAElement(String name, String content) {
		Element elem = new Element(name);
		if (content != null) {
			elem.addContent(new CDATA(content));
		}
		return elem;
	}

	// ---------------------------------------------------------------- documents

	public static Document buildDocumentFromStream(InputStream in) throws JDOMException, IOException {
		try {
			return new SAXBuilder().build(in);
		} finally {
			in.close();
		}
	}

	/** The element as XML text, compact. */
	public static String elementToString(Element elem) {
		return new XMLOutputter(Format.getCompactFormat()).outputString(elem);
	}

	/** The element as XML text, compact, with the given encoding declared. */
	public static String getXMLString(Element elem, String encoding) {
		Format format = Format.getCompactFormat();
		format.setEncoding(encoding);
		return new XMLOutputter(format).outputString(elem);
	}

	// ---------------------------------------------------------------- helpers

	private static IllegalArgumentException missingAttribute(Element elem, String name) {
		return new IllegalArgumentException("Atributo '" + name + "' obrigatório não informado"
				+ (elem == null ? "." : " no elemento <" + elem.getName() + ">."));
	}

	private static IllegalArgumentException missingContent(Element elem) {
		return new IllegalArgumentException(elem == null ? "Elemento obrigatório não informado."
				: "Conteúdo do elemento <" + elem.getName() + "> obrigatório não informado.");
	}

	private static String contentLabel(Element elem) {
		return elem == null ? "elemento" : "elemento <" + elem.getName() + ">";
	}

	private static BigDecimal toBigDecimal(String text, String label) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Valor numérico inválido no " + label + ": '" + text + "'.", e);
		}
	}

	private static Timestamp toTimestamp(String text, String label) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		try {
			return TimeUtils.buildTimestamp(text);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Data inválida no " + label + ": '" + text
					+ "' (formato esperado: dd/MM/yyyy ou dd/MM/yyyy HH:mm:ss).", e);
		}
	}

	private static boolean toBoolean(String text) {
		if (text == null) {
			return false;
		}
		String s = text.trim();
		return "true".equalsIgnoreCase(s) || "S".equalsIgnoreCase(s);
	}

	/** Text of a value: numbers plain, dates dd/MM/yyyy (with HH:mm:ss when they have a time), CLOBs read. */
	private static String toText(Object value) {
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) value);
			boolean noTime = cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0
					&& cal.get(Calendar.SECOND) == 0 && cal.get(Calendar.MILLISECOND) == 0;
			return new SimpleDateFormat(noTime ? "dd/MM/yyyy" : "dd/MM/yyyy HH:mm:ss").format((Date) value);
		}
		if (value instanceof Clob) {
			return readClob((Clob) value);
		}
		if (value instanceof char[]) {
			return new String((char[]) value);
		}
		return value.toString();
	}

	private static String readClob(Clob clob) {
		try (Reader reader = clob.getCharacterStream()) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} catch (SQLException | IOException e) {
			throw new IllegalStateException("Não foi possível ler o conteúdo CLOB.", e);
		}
	}
}
