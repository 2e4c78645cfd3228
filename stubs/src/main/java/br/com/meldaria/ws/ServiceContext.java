// Stand-in for the ERP host's service context (not the real product): the request body of a service call (XML, or
// JSON through gson), the response body, the logged-in user, and the HTTP request/session and servlet context
// the call came through (web root: system property "timimob.webroot", default src/main/webapp).
package br.com.meldaria.ws;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class ServiceContext {
	private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<ServiceContext>();
	/**
	 * All contexts share this one map as their session, so attributes outlive a request and every
	 * request sees the same session, unlike a servlet container, which keeps one session per
	 * client.
	 */
	private static final Map<String, Object> SESSION_ATTRIBUTES = new HashMap<String, Object>();

	private final HttpServletRequest httpRequest;
	private Element requestBody = new Element("requestBody");
	private final Element bodyElement = new Element("responseBody");
	private JsonObject jsonResponse;
	private Object autentication;
	private String serviceName;
	private String resourceId;
	private final Map<String, Element> clientEvents = new LinkedHashMap<String, Element>();

	public ServiceContext(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest != null ? httpRequest : newHttpRequest();
	}

	public static ServiceContext getCurrent() {
		return CURRENT.get();
	}

	public void makeCurrent() {
		CURRENT.set(this);
	}

	public void unregistry() {
		if (CURRENT.get() == this)
			CURRENT.remove();
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/** The resource (screen) the call came from: the one the call names, or else the service name. */
	public String getResourceId() {
		return resourceId != null ? resourceId : serviceName;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(Element requestBody) {
		this.requestBody = requestBody;
	}

	/** A JSON request body is sent as the text of the request body element. */
	public JsonObject getJsonRequestBody() {
		return JsonParser.parseString(requestBody.getTextTrim()).getAsJsonObject();
	}

	public Element getBodyElement() {
		return bodyElement;
	}

	public JsonObject getJsonResponse() {
		return jsonResponse;
	}

	public void setJsonResponse(JsonObject jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	public Object getAutentication() {
		return autentication;
	}

	public void setAutentication(AuthenticationInfo autentication) {
		this.autentication = autentication;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public ServletContext getServletContext() {
		return httpRequest.getServletContext();
	}

	public void putHttpSessionAttribute(String name, Object value) {
		httpRequest.getSession().setAttribute(name, value);
	}

	public void addClientEvent(String name, Element content) {
		clientEvents.put(name, content);
	}

	public boolean hasClientEvent(String name) {
		return clientEvents.containsKey(name);
	}

	public Map<String, Element> getClientEvents() {
		return clientEvents;
	}

	/** The attributes of the user's HTTP session (one session: the launcher serves one user). */
	public static Map<String, Object> getSessionAttributes() {
		return SESSION_ATTRIBUTES;
	}

	/** The folder for the files a request writes before it hands them on. */
	public File getTempFolder() {
		File folder = new File(System.getProperty("java.io.tmpdir"), "timimob");
		folder.mkdirs();
		return folder;
	}

	public static File getWebRoot() {
		return new File(System.getProperty("timimob.webroot", "src/main/webapp"));
	}

	private static HttpServletRequest newHttpRequest() {
		final ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(ServiceContext.class.getClassLoader(),
				new Class[] { ServletContext.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getResourceAsStream": {
						File f = new File(getWebRoot(), (String) args[0]);
						return f.isFile() ? new FileInputStream(f) : null;
					}
					case "getRealPath":
						return new File(getWebRoot(), (String) args[0]).getAbsolutePath();
					default:
						throw new UnsupportedOperationException("ServletContext." + m.getName());
					}
				});
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(ServiceContext.class.getClassLoader(),
				new Class[] { HttpSession.class }, (proxy, m, args) -> {
					synchronized (SESSION_ATTRIBUTES) {
						switch (m.getName()) {
						case "getAttribute":
							return SESSION_ATTRIBUTES.get(args[0]);
						case "setAttribute":
							// A null value is stored as such here, whereas the servlet API treats
							// setAttribute with null like removeAttribute.
							return SESSION_ATTRIBUTES.put((String) args[0], args[1]);
						case "removeAttribute":
							return SESSION_ATTRIBUTES.remove(args[0]);
						case "getAttributeNames":
							return java.util.Collections.enumeration(new ArrayList<String>(SESSION_ATTRIBUTES.keySet()));
						case "getServletContext":
							return servletContext;
						case "getId":
							// A fixed id for the one shared session, where a container gives each
							// session its own.
							return "timimob";
						default:
							throw new UnsupportedOperationException("HttpSession." + m.getName());
						}
					}
				});
		return (HttpServletRequest) Proxy.newProxyInstance(ServiceContext.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getSession":
						return session;
					case "getServletContext":
						return servletContext;
					// Any other request method, such as getParameter or getHeader, throws here,
					// unlike a container's request.
					default:
						throw new UnsupportedOperationException("HttpServletRequest." + m.getName());
					}
				});
	}
}
