// Stand-in for the ERP host's com.meldaria.util.SessionFile: only the members TimImob calls.
package com.meldaria.util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;

/** A file held in the user's HTTP session under a key, for the client to download. */
public class SessionFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String contentType;
	private byte[] data;
	private boolean canSendViaEmail;

	private SessionFile(String name, String contentType, byte[] data) {
		this.name = name;
		this.contentType = contentType;
		this.data = data == null ? new byte[0] : data;
	}

	public static SessionFile createSessionFile(String name, String contentType, byte[] data) {
		return new SessionFile(name, contentType, data);
	}

	/** Writes the bytes to a new temporary file with this extension (deleted when the JVM exits). */
	public static File buildTempFile(byte[] data, String extension) throws IOException {
		String suffix = extension == null ? null : (extension.startsWith(".") ? extension : "." + extension);
		File file = File.createTempFile("sessionfile", suffix);
		file.deleteOnExit();
		Files.write(file.toPath(), data == null ? new byte[0] : data);
		return file;
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getData() {
		return data;
	}

	/** The content as text, in the charset named by the content type (or the platform's). */
	public String getString() {
		return new String(data, charset());
	}

	/** Drops the content this file holds. */
	public void delete() {
		data = new byte[0];
	}

	public void setCanSendViaEmail(boolean canSendViaEmail) {
		this.canSendViaEmail = canSendViaEmail;
	}

	private Charset charset() {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				String p = part.trim();
				if (p.toLowerCase().startsWith("charset=")) {
					try {
						return Charset.forName(p.substring("charset=".length()).trim());
					} catch (RuntimeException e) {
						break;
					}
				}
			}
		}
		return Charset.defaultCharset();
	}
}
