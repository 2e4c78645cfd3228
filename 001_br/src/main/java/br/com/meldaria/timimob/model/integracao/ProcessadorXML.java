/*
 * Expands an XML layout template by evaluating JavaScript through a Mozilla Rhino context.
 * Elements carrying ng-repeat are cloned once per item of a list, elements whose ng-if is false
 * are dropped, and each ${...} in attributes, text and CDATA is replaced by its evaluated value.
 * processar stores the context and scope in fields that every helper reads, so it is the entry
 * point that must run first. The repeat step writes the item variable and $index into that shared
 * scope before each clone is expanded.
 */
package br.com.meldaria.timimob.model.integracao;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessadorXML {
	/**
	 * Output encoding used only when nodeToString serializes a node for an error message.
	 */
	private static final String encoding = "ISO-8859-1";
	private static final String keyNgIf = "ng-if";
	private static final String keyNgRepeat = "ng-repeat";
	private static final String keyExprStart = "${";
	private static final String keyExprEnd = "}";
	private static final String keyIndex = "$index";
	private static final String keyIn = " in ";
	
	private TransformerFactory transformerFactory;
	private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	private DocumentBuilder builder = factory.newDocumentBuilder();
	private Transformer transformer;

	private Context scriptContext;
	private Scriptable scope;
	
	/**
	 * The transformer prints with two-space indentation and is used only by nodeToString.
	 */
	public ProcessadorXML() throws Exception {
		transformerFactory = TransformerFactory.newInstance();
		transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	}
	
	/**
	 * The layout root is deep-cloned before expansion, so docLayout itself is left unchanged;
	 * nodes are adopted into the new document before being appended.
	 */
	public Document processar(Document docLayout, Context scriptContext, Scriptable scope) throws Exception {
		this.scriptContext = scriptContext;
		this.scope = scope;
		
		Document doc = builder.newDocument();
		Element rootLayout = docLayout.getDocumentElement();
		
		Collection<Node> nodes = processNode(rootLayout.cloneNode(true));
		for(Node node: nodes) {
			doc.adoptNode(node);
			doc.appendChild(node);
		}
		
		return doc;
	}

	/**
	 * Returns no node when ng-if is false, one node in the plain case, and one node per list item
	 * for ng-repeat. ng-repeat is tested before ng-if, so an element with both is repeated first
	 * and each clone then evaluates its own ng-if.
	 */
	private Collection<Node> processNode(Node node) throws Exception {
		Collection<Node> nodes = new ArrayList<Node>();
		boolean processExpr = false;
		
		if(node.hasAttributes()) {
			NamedNodeMap attributes = node.getAttributes();
			if(attributes.getNamedItem(keyNgRepeat) != null) {
				nodes.addAll(processNgRepeat(node));
			} 
			else if(attributes.getNamedItem(keyNgIf) != null) {
				if(processNgIf(node)) {
					// Removing ng-if before recursing sends the recursive call into the expression
					// branch; otherwise the condition would be found again and the call would
					// never end.
					attributes.removeNamedItem(keyNgIf);
					nodes.addAll(processNode(node));
				}
			} 
			else { 
				processExpr = true;
			}
		} 
		else {
			processExpr = true;
		}
		
		if(processExpr) {
			nodes.add(node);
			
			NamedNodeMap attributes = node.getAttributes();
			Node attribute = null;
			for(int i=0; i<attributes.getLength(); i++) {
				attribute = attributes.item(i);
				String result = processExpr(attribute.getNodeValue());
				if(result != null) {
					result = result.trim();
					attribute.setNodeValue(result);
				}
			}
			
			NodeList children = node.getChildNodes();
			Node child = null;
			for(int i=0; i<children.getLength(); i++) {
				child = children.item(i);
				if(Node.TEXT_NODE == child.getNodeType()) {
					String result = processExpr(child.getNodeValue());
					if(result != null) {
						result = result.trim();
						// Any Unicode dash punctuation, such as an en or em dash, becomes an ASCII
						// hyphen; this happens only in text and CDATA, not in attributes.
						result = result.replaceAll("\\p{Pd}", "-");
						child.setNodeValue(result);
					}
				} 
				else if(Node.CDATA_SECTION_NODE == child.getNodeType()) {
					String result = processExpr(((CDATASection) child).getData());
					if(result != null) {
						result = result.trim();
						result = result.replaceAll("\\p{Pd}", "-");
						((CDATASection) child).setData(result);
					}
				}
			}
			
			// The NodeList is live, so the replacements below shift later children. Example: a
			// child at i=2 that expands to 3 nodes fills positions 2 to 4, i becomes 4 and the
			// loop resumes at 5. If it expands to 0 nodes, i becomes 1 and resumes at 2, which is
			// now the next sibling.
			for(int i=0; i<children.getLength(); i++) {
				child = children.item(i);
				if(Node.ELEMENT_NODE == child.getNodeType()) {
					Collection<Node> processed = processNode(child.cloneNode(true));
					for(Node no: processed) {
						node.insertBefore(no, child);
					}
					node.removeChild(child);
					i += processed.size() - 1;
				}
			}
		}
		
		return nodes;
	}

	/**
	 * Replaces each ${...} region from left to right and returns null only for null input. Example
	 * "a${x}b${y}" with x=1: pos=1, giving "a1b${y}", and from=2, so the search resumes after the
	 * inserted "1". Inserted text is never rescanned, and a null result becomes an empty string.
	 */
	private String processExpr(String value) throws Exception {
		if(value != null) {
			int from = 0;
			while(true) {
				String expr = findRegion(value.substring(from), keyExprStart, keyExprEnd);
				if(expr == null) return value;
				int pos = value.indexOf(expr, from);
				
				String jsExpr = expr;
				// The JavaScript source is everything between "${" and the first "}", so an
				// expression cannot itself contain a closing brace.
				jsExpr = jsExpr.substring(jsExpr.indexOf(keyExprStart)+keyExprStart.length());
				jsExpr = jsExpr.substring(0, jsExpr.indexOf(keyExprEnd));
				
				Object obj = null;
				try {
					obj = unwrap(scriptContext.evaluateString(scope, jsExpr, "expr", 1, null));
				} catch(Throwable e) {
					throw  (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E01640",new MGEModelException("Erro ao processar expressão:"+expr,e));
				}
				
				String text = (obj != null) ? obj.toString() : "";
				value = value.substring(0, pos) + text + value.substring(pos + expr.length());
				from = pos + text.length();
			} 
		} 
		return value;
	}

	private boolean processNgIf(Node node) throws Exception {
		Node ngIf = node.getAttributes().getNamedItem(keyNgIf);
		String nodeValue = ngIf.getNodeValue();
		
		boolean result = false;
		try {
			// The result must unwrap to a Boolean. A null or non-Boolean value fails the cast
			// inside the try and is reported together with the serialized node.
			result = (Boolean) unwrap(scriptContext.evaluateString(scope, nodeValue, "ngIf", 1, null));
		} catch(Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E00429",new MGEModelException("Erro ao processar ng-if:"+nodeToString(node), e));
		}
		return result;
	}

	/**
	 * The attribute has the form "name in expression". Example: "  casa  in   imoveis" collapses
	 * to "casa in imoveis", giving nameItem "casa" and pathList "imoveis".
	 */
	private Collection<Node> processNgRepeat(Node node) throws Exception {
		Collection<Node> nodes = new ArrayList<Node>();
		
		Node ngRepeat = node.getAttributes().getNamedItem(keyNgRepeat);
		// The attribute is removed before cloning so the clones are not repeated again; it is put
		// back on failure so the error message shows it.
		node.getAttributes().removeNamedItem(keyNgRepeat);
		String nodeValue = ngRepeat.getNodeValue().trim().replaceAll("\\s+", " ");
		String pathList = nodeValue.substring(nodeValue.indexOf(keyIn)+keyIn.length());
		String nameItem = nodeValue.substring(0, nodeValue.indexOf(keyIn));
		List list = null;
		
		try {
			// The unwrapped result must be a Java Collection; it is copied into a list so items
			// can be read by position.
			list = new ArrayList( (Collection) unwrap(scriptContext.evaluateString(scope, pathList, "ngRepeatGetList", 1, null)));
		} catch(Throwable e) {
			node.getAttributes().setNamedItem(ngRepeat);
			throw (MGEModelException) SKError.registry(TSLevel.ERROR,"TIM_E00430",new MGEModelException("Erro ao processar ng-repeat:"+nodeToString(node), e));
		}
		
		// The previous $index is saved and restored after the loop, so an outer repeat keeps its
		// own index after a nested one. The item variable is not restored and keeps the last item.
		Object index = ScriptableObject.getProperty(scope, keyIndex);
		for(int i=0; i<list.size(); i++) {
			Object item = list.get(i);
			ScriptableObject.putProperty(scope, nameItem, item);
			ScriptableObject.putProperty(scope, keyIndex, i);
			nodes.addAll(processNode(node.cloneNode(true)));
		}
		
		ScriptableObject.putProperty(scope, keyIndex, index);
		
		return nodes;
	}

	
	/**
	 * Returns the text from the first chunkStart through the first chunkEnd after it, inclusive,
	 * or null if either is missing. Example: "x ${a} y" gives "${a}".
	 */
	private String findRegion(String str, String chunkStart, String chunkEnd) {
		int start = -1;
		int end =-1;
		
		start = str.indexOf(chunkStart);
		if(start == -1) return null;
		end = str.indexOf(chunkEnd, start);
		if(end == -1) return null;
	
		return str.substring(start, end+chunkEnd.length());
	}
	
	/**
	 * Rhino wraps Java objects as NativeJavaObject; those are unwrapped to the underlying Java
	 * object, and every other value passes through unchanged.
	 */
	private Object unwrap(Object obj) throws Exception {
		if((obj != null) && (obj instanceof NativeJavaObject)) {
			obj = ((NativeJavaObject)obj).unwrap();
		} 
		return obj;
	}
	
	private String nodeToString(Node node) throws Exception 
	{
		Writer out = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(out));
		out.flush();
		return out.toString();
	}
}
