// Stand-in for the ERP host's e-mail template processor (not the real product): fills a template's ${NAME} and
// ${Reference.FIELD} marks from an environment, takes the subject from its <title>, and embeds the local images of
// its <img src="..."> tags (files under the web root, or absolute paths) as attachments referenced by cid.
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.ws.ServiceContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EMailProcessor {
	private static final Pattern MARK = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_.]*)\\}");
	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern IMG_SRC = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)\\2", Pattern.CASE_INSENSITIVE);

	private final Map<String, Object> environment;

	public EMailProcessor(Map<String, Object> environment) {
		this.environment = environment;
	}

	/** A file attached to the message: name, content and MIME type. */
	public static class Attachment {
		private final String fileName;
		private final byte[] data;
		private final String mimeType;

		Attachment(String fileName, byte[] data, String mimeType) {
			this.fileName = fileName;
			this.data = data;
			this.mimeType = mimeType;
		}

		public String getFileName() {
			return fileName;
		}

		public byte[] getData() {
			return data;
		}

		public String getMimeType() {
			return mimeType;
		}
	}

	/** The processed message: subject, body, and the embedded images by content id. */
	public static class Message {
		private final String subject;
		private final String body;
		private final Map<String, Attachment> images;

		Message(String subject, String body, Map<String, Attachment> images) {
			this.subject = subject;
			this.body = body;
			this.images = images;
		}

		public String getSubject() {
			return subject;
		}

		public String getBody() {
			return body;
		}

		public Map<String, Attachment> getImages() {
			return images;
		}
	}

	/** The template read as UTF-8 text. */
	public Message process(InputStream template) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		template.transferTo(out);
		return process(new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	public Message process(String template) throws Exception {
		StringBuffer filled = new StringBuffer();
		Matcher m = MARK.matcher(template);
		while (m.find())
			m.appendReplacement(filled, Matcher.quoteReplacement(text(resolve(m.group(1)))));
		m.appendTail(filled);

		Map<String, Attachment> images = new LinkedHashMap<String, Attachment>();
		StringBuffer body = new StringBuffer();
		Matcher img = IMG_SRC.matcher(filled);
		while (img.find()) {
			String src = img.group(3);
			File file = localFile(src);
			if (file == null) {
				img.appendReplacement(body, Matcher.quoteReplacement(img.group()));
				continue;
			}
			String cid = "img" + (images.size() + 1);
			String mimeType = URLConnection.guessContentTypeFromName(file.getName());
			images.put(cid, new Attachment(file.getName(), Files.readAllBytes(file.toPath()), mimeType == null ? "application/octet-stream" : mimeType));
			img.appendReplacement(body, Matcher.quoteReplacement(img.group(1) + img.group(2) + "cid:" + cid + img.group(2)));
		}
		img.appendTail(body);

		Matcher title = TITLE.matcher(body);
		String subject = title.find() ? title.group(1).trim() : "";
		return new Message(subject, body.toString(), images);
	}

	/** NAME from the environment, or Reference.FIELD from a row of the environment. */
	private Object resolve(String name) {
		if (environment.containsKey(name))
			return environment.get(name);
		int dot = name.indexOf('.');
		if (dot > 0 && environment.get(name.substring(0, dot)) instanceof DynamicVO)
			return ((DynamicVO) environment.get(name.substring(0, dot))).getProperty(name.substring(dot + 1));
		return null;
	}

	private static String text(Object value) {
		if (value == null)
			return "";
		if (value instanceof Date)
			return new SimpleDateFormat("dd/MM/yyyy").format((Date) value);
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		if (value instanceof char[])
			return new String((char[]) value);
		return value.toString();
	}

	private static File localFile(String src) {
		if (src.isEmpty() || src.matches("(?i)^(https?|cid|data|mailto):.*"))
			return null;
		File file = new File(src);
		if (!file.isAbsolute())
			file = new File(ServiceContext.getWebRoot(), src);
		return file.isFile() ? file : null;
	}
}
