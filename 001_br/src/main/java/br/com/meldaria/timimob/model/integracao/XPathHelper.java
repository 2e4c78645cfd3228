/*
 * Runs XPath queries against one DOM document set through setDocument, which must be called before
 * selectNode or selectNodes. Each expression string is compiled once and cached, so repeated paths
 * reuse the compiled form.
 */
package br.com.meldaria.timimob.model.integracao;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathHelper {
	private Document doc;
	private XPath xpath;
	
	/**
	 * The cache is keyed by the exact path text, so paths that differ only in spacing are compiled
	 * and stored separately.
	 */
	private Map<String, XPathExpression> expressions;
	
	public XPathHelper() {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		xpath = xPathFactory.newXPath();
		expressions = new HashMap<String, XPathExpression>();
	}
	
	public void setDocument(Document document) {
		doc = document;
	}
	
	/**
	 * Compiles on the first use of a path, stores the result, and evaluates it against the current
	 * document with the requested result type.
	 */
	private Object evaluate(String path, QName  qName) throws Exception {
		XPathExpression expr = expressions.get(path);
		if(expr == null) {
			expr = xpath.compile(path);
			expressions.put(path, expr);
		} 
			return expr.evaluate(doc, qName);
	}
	
	public Node selectNode(String path) throws Exception {
		return (Node) evaluate(path, XPathConstants.NODE);
	}
	
	public NodeList selectNodes(String path) throws Exception {
		return (NodeList) evaluate(path, XPathConstants.NODESET);
	}
}
