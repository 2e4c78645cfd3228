// The launcher: the part of the ERP host that starts the module's jobs, and no more (a stand-in, not the real host).
//   service <Service>.<method> <request.xml> [<Service>.<method> <request.xml> ...] [-]
//                                              runs a service bean's method, prints the service response (several:
//                                              one after the other in the same server; "-": then the lines
//                                              "<Service>.<method> <request.xml>" read from standard input);
//                                              resourceID="..." on the serviceRequest: the screen the call comes from
//                                              (<upload key="..." file="..."/> in the request: a file sent before it;
//                                              multiple="true": added to the list of files sent under the key)
//   init [data.sql]                            creates the host's and the module's tables, loads a data file
//   query "<select>"                           prints the rows of a query (the host's grid)
//   crud save|remove <Entity> <record.xml>     a screen's save or delete: CRUD listener around the entity write
//                                              (the record's attributes: properties of the transaction)
//   job <Name>                                 the scheduler: <Name>Bean.onSchedule() or a ScheduledAction's onTime
//   form <Entity> [<filter>]                   a screen: its fields, relations and toolbar as its dynaform helper leaves them;
//                                              a filter expression: the records it selects, after the CRUD listener's interceptMetadata
// The database is the JDBC URL of the system property timimob.db.url (see DataSourceDescriptor); the logged-in
// user is the system property timimob.user (default 0, SUP).
package host;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.metadata.DataDictionary;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DictionaryTables;
import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Main {
	static final String[] SERVICE_PACKAGES = { "br.com.meldaria.timimob.model.services", "br.com.meldaria.timloteamento.model.services" };

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: service <Service>.<method> <request.xml> | init [data.sql] | query \"<select>\""
					+ " | crud save|remove <Entity> <record.xml> | job <Name> | form <Entity>");
			System.exit(2);
		}
		int status;
		switch (args[0]) {
		case "service":
			// several calls in one run are made one after the other in the same server, each once the work the one
			// before left in the background is done (what a server keeps in memory between calls stays)
			status = services(args, new java.io.BufferedReader(new java.io.InputStreamReader(System.in)), System.out);
			break;
		case "init":
			status = init(args.length > 1 ? new File(args[1]) : null, System.out);
			break;
		case "query":
			status = query(args[1], System.out);
			break;
		case "crud":
			status = crud(args[1], args[2], new SAXBuilder().build(new File(args[3])).getRootElement(), System.out);
			break;
		case "job":
			status = job(args[1], System.out);
			break;
		case "form":
			status = form(args[1], args.length > 2 ? args[2] : null, System.out);
			break;
		default:
			System.err.println("unknown verb: " + args[0]);
			status = 2;
		}
		awaitBackgroundWork();
		System.exit(status);
	}

	/** The threads there were before the launcher ran anything (the JVM's, or Maven's under exec:java). */
	static final java.util.Set<Thread> STARTING_THREADS = Thread.getAllStackTraces().keySet();

	/** The server stays up while the work a call started in the background (a thread of its own) goes on. */
	static void awaitBackgroundWork() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t != Thread.currentThread() && !t.isDaemon() && !STARTING_THREADS.contains(t))
				t.join();
	}

	// ------------------------------------------------------------------ service

	/**
	 * The service verb: each "<Service>.<method> <request.xml>" pair of the arguments, then, when the last argument is
	 * "-", each such line read from in (written once the answer before it is seen), all in this server.
	 */
	public static int services(String[] args, java.io.BufferedReader in, PrintStream out) throws Exception {
		int status = 0;
		for (int i = 1; i + 1 < args.length; i += 2) {
			if (i > 1)
				awaitBackgroundWork();
			status = Math.max(status, service(args[i], new File(args[i + 1]), out));
		}
		if ("-".equals(args[args.length - 1]))
			for (String line; (line = in.readLine()) != null;) {
				String[] call = line.trim().split("\\s+");
				awaitBackgroundWork();
				if (call.length == 2)
					status = Math.max(status, service(call[0], new File(call[1]), out));
			}
		return status;
	}

	public static int service(String serviceAndMethod, File requestFile, PrintStream out) throws Exception {
		Element request = new SAXBuilder().build(requestFile).getRootElement();
		uploads(request);
		Element body = request.getChild("requestBody");
		// the screen the call comes from: <serviceRequest serviceName="..." resourceID="...">
		return service(serviceAndMethod, body == null ? new Element("requestBody") : (Element) body.detach(), request.getAttributeValue("resourceID"), out);
	}

	/** What the client uploaded before the call: each <upload key="..." file="..."/> of the request, a file item in the session under its key. */
	static void uploads(Element request) throws Exception {
		for (Object o : request.getChildren("upload")) {
			Element upload = (Element) o;
			File file = new File(upload.getAttributeValue("file"));
			org.apache.commons.fileupload.FileItem item = new org.apache.commons.fileupload.disk.DiskFileItemFactory()
					.createItem("arquivo", "application/octet-stream", false, file.getName());
			try (java.io.OutputStream os = item.getOutputStream()) {
				java.nio.file.Files.copy(file.toPath(), os);
			}
			// a multiple upload (multiple="true"): the list of the files sent under the key
			if ("true".equals(upload.getAttributeValue("multiple")))
				((java.util.List<Object>) ServiceContext.getSessionAttributes().computeIfAbsent(upload.getAttributeValue("key"),
						k -> new java.util.ArrayList<Object>())).add(item);
			else
				ServiceContext.getSessionAttributes().put(upload.getAttributeValue("key"), item);
		}
	}

	/** Runs a service method as the host does and prints its response; returns 0 when it succeeded. */
	public static int service(String serviceAndMethod, Element requestBody, PrintStream out) throws Exception {
		return service(serviceAndMethod, requestBody, null, out);
	}

	/** Runs a service method called from a screen (resourceId; none: the service name) and prints its response. */
	public static int service(String serviceAndMethod, Element requestBody, String resourceId, PrintStream out) throws Exception {
		Element response = call(serviceAndMethod, requestBody, resourceId);
		print(response, out);
		downloads(out);
		return "1".equals(response.getAttributeValue("status")) ? 0 : 1;
	}

	/** What the client downloads: each file the service left in the session, written under timimob.downloads (default target/downloads). */
	static void downloads(PrintStream out) throws Exception {
		for (Map.Entry<String, Object> e : ServiceContext.getSessionAttributes().entrySet()) {
			if (!(e.getValue() instanceof com.meldaria.util.SessionFile))
				continue;
			com.meldaria.util.SessionFile sf = (com.meldaria.util.SessionFile) e.getValue();
			File f = new File(System.getProperty("timimob.downloads", "target/downloads"), (e.getKey() + "-" + sf.getName()).replaceAll("[/\\\\:]", "-"));
			f.getParentFile().mkdirs();
			java.nio.file.Files.write(f.toPath(), sf.getData());
			out.println("session file " + e.getKey() + ": " + f.getAbsolutePath() + " (" + sf.getData().length + " bytes)");
		}
	}

	/** Runs a service method as the host does: the service response, status 1 with its body or 0 with the error. */
	public static Element call(String serviceAndMethod, Element requestBody) throws Exception {
		return call(serviceAndMethod, requestBody, null);
	}

	/** The same, called from the screen resourceId (none: the service name stands for it). */
	public static Element call(String serviceAndMethod, Element requestBody, String resourceId) throws Exception {
		int dot = serviceAndMethod.lastIndexOf('.');
		String serviceName = serviceAndMethod.substring(0, dot);
		String methodName = serviceAndMethod.substring(dot + 1);
		Object bean = newBean(serviceName + "Bean");
		Method method = bean.getClass().getMethod(methodName, ServiceContext.class);

		ServiceContext ctx = new ServiceContext(null);
		ctx.setServiceName(serviceAndMethod);
		ctx.setResourceId(resourceId);
		ctx.setRequestBody(requestBody);
		Element response = new Element("serviceResponse");
		response.setAttribute("serviceName", serviceAndMethod);
		try {
			runAsUser(ctx, () -> method.invoke(bean, ctx));
			response.setAttribute("status", "1");
			Element responseBody = new Element("responseBody");
			for (Object a : ctx.getBodyElement().getAttributes())
				responseBody.setAttribute(((org.jdom.Attribute) a).getName(), ((org.jdom.Attribute) a).getValue());
			responseBody.addContent(ctx.getBodyElement().removeContent());
			if (ctx.getJsonResponse() != null)
				responseBody.setText(ctx.getJsonResponse().toString());
			response.addContent(responseBody);
		} catch (Throwable e) {
			response.setAttribute("status", "0");
			response.addContent(new Element("statusMessage").setText(errorMessage(e)));
		}
		return clientEvents(ctx, response);
	}

	/** What the host hands the screen with the response: the client events the call added. */
	static Element clientEvents(ServiceContext ctx, Element response) {
		for (Map.Entry<String, Element> e : ctx.getClientEvents().entrySet())
			response.addContent(new Element("clientEvent").setAttribute("name", e.getKey()).addContent((Element) e.getValue().clone()));
		return response;
	}

	public interface Call {
		void run() throws Exception;
	}

	/** Runs a call as the logged-in user, in one Jape session: committed when it ends well, rolled back on error. */
	public static void runAsUser(ServiceContext ctx, Call call) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			BigDecimal user = new BigDecimal(System.getProperty("timimob.user", "0"));
			AuthenticationInfo auth = new AuthenticationInfo(userName(user), user, BigDecimal.ZERO, Integer.MAX_VALUE);
			ctx.setAutentication(auth);
			ctx.makeCurrent();
			auth.makeCurrent();
			JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
			call.run();
		} catch (Throwable e) {
			JapeSession.markRollbackOnly();
			throw e;
		} finally {
			JapeSession.close(hnd);
			ctx.unregistry();
			AuthenticationInfo.unregistry();
			JapeSessionContext.clear();
		}
	}

	/** The user's name in the users table (TSIUSU). */
	static String userName(BigDecimal user) throws Exception {
		try (java.sql.PreparedStatement pstm = JapeSession.getCurrentSession().getConnection().prepareStatement("SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = ?")) {
			pstm.setBigDecimal(1, user);
			try (ResultSet rs = pstm.executeQuery()) {
				return rs.next() ? rs.getString(1) : user.toString();
			}
		}
	}

	static Object newBean(String beanName) throws Exception {
		for (String pkg : SERVICE_PACKAGES) {
			Class<?> c;
			try {
				c = Class.forName(pkg + "." + beanName);
			} catch (ClassNotFoundException e) {
				continue;
			}
			Object bean = c.getDeclaredConstructor().newInstance();
			if (bean instanceof SessionBean)
				((SessionBean) bean).setSessionContext(newSessionContext());
			return bean;
		}
		throw new ClassNotFoundException("Serviço não encontrado: " + beanName);
	}

	static SessionContext newSessionContext() {
		boolean[] rollbackOnly = new boolean[1];
		return (SessionContext) Proxy.newProxyInstance(Main.class.getClassLoader(), new Class[] { SessionContext.class }, (proxy, m, a) -> {
			switch (m.getName()) {
			case "setRollbackOnly":
				rollbackOnly[0] = true;
				JapeSession.markRollbackOnly();
				return null;
			case "getRollbackOnly":
				return rollbackOnly[0];
			default:
				throw new UnsupportedOperationException("SessionContext." + m.getName());
			}
		});
	}

	/** The message the user sees: the business rule's, or else the first one given along the causes, or else the innermost cause. */
	public static String errorMessage(Throwable e) {
		String first = null;
		for (Throwable t = e; t != null; e = t, t = t.getCause()) {
			if (t instanceof InvocationTargetException)
				continue;
			if (t instanceof MGEModelException && t.getCause() == null)
				return t.getMessage();
			if (first == null && t.getMessage() != null && !t.getMessage().isEmpty())
				first = t.getMessage();
		}
		return first != null ? first : e.toString();
	}

	static void print(Element e, PrintStream out) throws Exception {
		new XMLOutputter(Format.getPrettyFormat()).output(new Document(e), out);
		out.flush();
	}

	// ------------------------------------------------------------------ crud

	/**
	 * A screen's save or delete of one record (<record><FIELD>value</FIELD>...</record>, dates dd/MM/yyyy): the
	 * screen's CRUD listener before and after the entity write, whose listeners fire; one transaction.
	 */
	public static int crud(String action, String entityName, Element record, PrintStream out) throws Exception {
		Element response = new Element("crudResponse");
		response.setAttribute("entity", entityName);
		ServiceContext ctx = new ServiceContext(null);
		try {
			runAsUser(ctx, () -> {
				// what the screen puts into the transaction it saves in (<record name="value">), as listeners read it
				for (Object a : record.getAttributes())
					JapeSession.putProperty(((org.jdom.Attribute) a).getName(), ((org.jdom.Attribute) a).getValue());
				EntityDAO dao = EntityDAO.getInstance(entityName);
				CRUDServiceListenerAdapter crud = crudListener(dao.getEntity());
				DynamicVO vo = dao.getDefaultValueObjectInstance();
				Map<String, Integer> types = dao.getEntity().getFieldTypes();
				for (Object o : record.getChildren()) {
					Element field = (Element) o;
					String name = field.getName().toUpperCase();
					if (!types.containsKey(name))
						throw new IllegalArgumentException("Campo " + name + " não existe em " + entityName);
					vo.setProperty(name, fieldValue(types.get(name), field.getTextTrim()));
				}
				EntityPrimaryKey pk = dao.getPrimaryKeyFromValueObject(vo);
				DynamicVOPojo stored = Arrays.asList(pk.getValues()).contains(null) ? null : dao.findByPK(pk);
				if ("remove".equals(action)) {
					if (stored == null)
						throw new IllegalArgumentException("Registro não encontrado: " + entityName + " " + pk);
					crud.beforeDelete(stored);
					dao.delete(pk);
					crud.afterDelete(stored);
				} else if (stored == null) {
					crud.beforeInsert(vo);
					dao.insert(vo);
					crud.afterInsert(vo);
					response.addContent(recordElement(dao.findByPK(dao.getPrimaryKeyFromValueObject(vo))));
				} else {
					for (Map.Entry<String, Object> e : ((DynamicVOPojo) vo).getProperties().entrySet())
						stored.setProperty(e.getKey(), e.getValue());
					crud.beforeUpdate(stored);
					dao.update(pk, stored);
					crud.afterUpdate(stored);
					response.addContent(recordElement(dao.findByPK(dao.getPrimaryKeyFromValueObject(stored))));
				}
			});
			response.setAttribute("status", "1");
		} catch (Throwable e) {
			response.setAttribute("status", "0");
			response.addContent(new Element("statusMessage").setText(errorMessage(e)));
		}
		print(clientEvents(ctx, response), out);
		return "1".equals(response.getAttributeValue("status")) ? 0 : 1;
	}

	/** The CRUD listener of the entity's screen (none: the adapter, which does nothing). */
	static CRUDServiceListenerAdapter crudListener(EntityMetaData md) throws Exception {
		return md.getCrudListener() == null ? new CRUDServiceListenerAdapter()
				: (CRUDServiceListenerAdapter) Class.forName(md.getCrudListener()).getDeclaredConstructor().newInstance();
	}

	static Object fieldValue(int sqlType, String text) throws Exception {
		if (text.isEmpty())
			return null;
		switch (sqlType) {
		case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT:
			return new BigDecimal(text);
		case Types.DATE: case Types.TIMESTAMP:
			return new Timestamp(new SimpleDateFormat(text.length() > 10 ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy").parse(text).getTime());
		default:
			return text;
		}
	}

	static Element recordElement(DynamicVOPojo vo) {
		Element record = new Element("record");
		for (Map.Entry<String, Object> e : vo.getProperties().entrySet()) {
			Object v = e.getValue();
			record.addContent(new Element(e.getKey()).setText(v == null ? "" : v instanceof char[] ? new String((char[]) v)
					: v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v)));
		}
		return record;
	}

	// ------------------------------------------------------------------ form

	/** What a screen of the entity shows: its fields (ignored ones left out), one-to-many relations and toolbar. */
	public static int form(String entityName, PrintStream out) throws Exception {
		return form(entityName, null, out);
	}

	/**
	 * The same, and with a filter expression (the screen's criteria/expression): the records it selects, once the
	 * screen's CRUD listener has seen the filter (interceptMetadata), printed as query prints them.
	 */
	public static int form(String entityName, String filter, PrintStream out) throws Exception {
		Element form = new Element("form");
		form.setAttribute("entity", entityName);
		String[] select = new String[1];
		try {
			runAsUser(new ServiceContext(null), () -> {
				EntityMetaData md = DataDictionary.getEntity(entityName);
				if (filter != null) {
					Element metadata = new Element("dataSet").addContent(new Element("criteria").addContent(new Element("expression").setText(filter)));
					crudListener(md).interceptMetadata(new DataSet(), metadata);
					select[0] = EntityDAO.getInstance(entityName).selectSql(metadata.getChild("criteria").getChildText("expression"), null, new java.util.ArrayList<Object>());
				}
				DynaformHelperAdapter helper = md.getDynaformHelper() == null ? new DynaformHelperAdapter()
						: (DynaformHelperAdapter) Class.forName(md.getDynaformHelper()).getDeclaredConstructor().newInstance();
				Collection<String> ignored = helper.getIgnoredFields();
				Collection<String> only = helper.getOnlyVisibleFields();
				Element fields = new Element("fields");
				for (FieldMetadata f : DataDictionaryUtils.getFieldsMetadata(entityName)) {
					// a helper names a field alone or with its table (TGFFIN.CODPARC)
					String qualified = md.getTableName() + "." + f.getName();
					if (ignored != null && (ignored.contains(f.getName()) || ignored.contains(qualified)))
						continue;
					boolean visible = (only == null || only.contains(f.getName()) || only.contains(qualified)) && helper.isVisibleField(f);
					fields.addContent(new Element("field").setAttribute("name", f.getName())
							.setAttribute("label", String.valueOf(f.getDescription())).setAttribute("visible", visible ? "S" : "N"));
				}
				form.addContent(fields);
				Collection<String> hidden = helper.getInvisibleOneToManyRelations();
				Element relations = new Element("relations");
				for (EntityReference ref : md.getReferences())
					if (ref.getRelationType() == EntityReference.TO_MANY)
						relations.addContent(new Element("relation").setAttribute("name", ref.getName())
								.setAttribute("visible", hidden != null && hidden.contains(ref.getName()) ? "N" : "S"));
				form.addContent(relations);
				DynaformToolBarManager toolBar = helper.getToolBarManager();
				Element buttons = new Element("toolbar");
				if (toolBar != null)
					for (Map.Entry<String, Boolean> b : toolBar.getButtons().entrySet())
						buttons.addContent(new Element("button").setAttribute("name", b.getKey()).setAttribute("use", b.getValue() ? "S" : "N"));
				form.addContent(buttons);
			});
			form.setAttribute("status", "1");
		} catch (Throwable e) {
			form.setAttribute("status", "0");
			form.addContent(new Element("statusMessage").setText(errorMessage(e)));
		}
		print(form, out);
		if (select[0] != null)
			return query(select[0], out);
		return "1".equals(form.getAttributeValue("status")) ? 0 : 1;
	}

	// ------------------------------------------------------------------ job

	/** The scheduler: onSchedule() of the job bean <Name>Bean, or onTime(ctx) of a ScheduledAction class. */
	public static int job(String name, PrintStream out) throws Exception {
		try {
			runAsUser(new ServiceContext(null), () -> {
				Object job = name.contains(".") ? Class.forName(name).getDeclaredConstructor().newInstance() : newBean(name + "Bean");
				if (job instanceof ScheduledAction)
					((ScheduledAction) job).onTime(new ScheduledActionContext(out));
				else
					job.getClass().getMethod("onSchedule").invoke(job);
			});
		} catch (Throwable e) {
			out.println("erro: " + errorMessage(e));
			return 1;
		}
		out.println("ok");
		return 0;
	}

	// ------------------------------------------------------------------ init and query

	public static final String[] SCHEMAS = { "host/schema.sql", "dwfdata/schema.sql", "dwfdata/dictionary.sql" };

	/**
	 * Creates the tables of the host and of the module and loads the user's data file, if given; then fills the data
	 * dictionary tables for every entity (DictionaryTables).
	 */
	public static int init(File dataFile, PrintStream out) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try (Statement stm = JapeSession.getCurrentSession().getConnection().createStatement()) {
			for (String schema : SCHEMAS)
				if (Main.class.getClassLoader().getResource(schema) != null)
					stm.execute("RUNSCRIPT FROM 'classpath:/" + schema + "'");
			if (dataFile != null)
				stm.execute("RUNSCRIPT FROM '" + dataFile.getAbsolutePath().replace("'", "''") + "'");
			installParameters();
			DictionaryTables.install(stm.getConnection());
		} catch (Exception e) {
			JapeSession.markRollbackOnly();
			out.println("erro: " + errorMessage(e));
			return 1;
		} finally {
			JapeSession.close(hnd);
		}
		out.println("ok");
		return 0;
	}

	/** The module's parameter files (as its parameters screen reads them): type, with the TSIPAR type and column of its value. */
	static final String[] PARAMETERS = { "br/com/meldaria/timimob/parameters/parameter.xml", "br/com/meldaria/timloteamento/parameters/parameter.xml" };
	static final Map<String, String[]> PARAMETER_TYPES = Map.of("boolean", new String[] { "L", "LOGICO" }, "integer", new String[] { "I", "INTEIRO" },
			"number", new String[] { "F", "NUMDEC" }, "date", new String[] { "D", "DATA" }, "string", new String[] { "T", "TEXTO" }, "list", new String[] { "C", "INTEIRO" });

	/** As the host installs the module: each parameter declared with a default and not given a value gets its row with the default. */
	static void installParameters() throws Exception {
		for (String file : PARAMETERS)
			for (Object o : new SAXBuilder().build(Main.class.getClassLoader().getResource(file)).getRootElement().getChildren()) {
				Element p = (Element) o;
				String[] type = PARAMETER_TYPES.get(p.getAttributeValue("type"));
				if (p.getAttributeValue("default") != null && MGECoreParameter.getParameter(p.getAttributeValue("key")) == null)
					MGECoreParameter.saveParameter(p.getAttributeValue("key"), type[1], p.getAttributeValue("default"), type[0], p.getAttributeValue("description"));
			}
	}

	public static int query(String sql, PrintStream out) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try (Statement stm = JapeSession.getCurrentSession().getConnection().createStatement(); ResultSet rs = stm.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			StringBuilder line = new StringBuilder();
			for (int i = 1; i <= md.getColumnCount(); i++)
				line.append(i > 1 ? " | " : "").append(md.getColumnLabel(i));
			out.println(line);
			int rows = 0;
			while (rs.next()) {
				line.setLength(0);
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object v = EntityDAO.readValue(rs, i);
					line.append(i > 1 ? " | " : "").append(v instanceof char[] ? new String((char[]) v)
							: v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v));
				}
				out.println(line);
				rows++;
			}
			out.println("(" + rows + " linha(s))");
			return 0;
		} catch (Exception e) {
			out.println("erro: " + errorMessage(e));
			return 1;
		} finally {
			JapeSession.close(hnd);
		}
	}
}
