// Stand-in for the ERP host's report loader (not the real product): JasperReports (net.sf.jasperreports) reports
// given as .jrxml text or compiled .jasper bytes; the first is the main report, the others its subreports, handed
// to it as parameters named after each subreport.
package br.com.meldaria.modelcore.util;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

public class Report {

	private final JasperReport main;
	private final List<JasperReport> subreports;

	private Report(JasperReport main, List<JasperReport> subreports) {
		this.main = main;
		this.subreports = subreports;
	}

	/** Loads (compiling .jrxml) the main report, first in the collection, and its subreports. */
	public static Report load(Collection<byte[]> files) throws Exception {
		if (files == null || files.isEmpty())
			throw new IllegalArgumentException("Nenhum arquivo de relatório informado.");
		List<JasperReport> reports = new ArrayList<JasperReport>();
		for (byte[] data : files) {
			if (data == null || data.length == 0)
				throw new IllegalArgumentException("Arquivo de relatório vazio.");
			reports.add(isXml(data) ? JasperCompileManager.compileReport(new ByteArrayInputStream(data))
					: (JasperReport) JRLoader.loadObject(new ByteArrayInputStream(data)));
		}
		return new Report(reports.get(0), new ArrayList<JasperReport>(reports.subList(1, reports.size())));
	}

	private static boolean isXml(byte[] data) {
		for (byte b : data) {
			if (b == '<')
				return true;
			if (b != ' ' && b != '\t' && b != '\r' && b != '\n' && (b & 0xFF) != 0xEF && (b & 0xFF) != 0xBB && (b & 0xFF) != 0xBF)
				return false;
		}
		return false;
	}

	/** Fills the report from the connection with these parameters (the subreports added under their names). */
	public JasperPrint buildJasperPrint(Map<String, Object> params, Connection conn) throws Exception {
		Map<String, Object> all = new HashMap<String, Object>();
		for (JasperReport sub : subreports)
			all.put(sub.getName(), sub);
		if (params != null)
			all.putAll(params);
		return JasperFillManager.fillReport(main, all, conn);
	}
}
