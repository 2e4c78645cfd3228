/*
 * Implements the commons-fileupload FileItem interface over a map keyed by method name. Each
 * getter returns the entry stored under its own name. Each setter, and write, stores its argument
 * under its own name. No file or stream is touched.
 */
package br.com.meldaria.timimob.model.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

public class FileItemFake implements FileItem {

	    /**
	     * The caller's map is kept and changed in place by the setters.
	     */
	    private Map<String, Object> data;

	    public FileItemFake(Map<String, Object> data) {
	        this.data = data;
	    }

	    /**
	     * Does nothing; there is no storage to remove.
	     */
	    public void delete() {
	    }

	    public byte[] get() {
	        return (byte[]) data.get("get");
	    }

	    public String getContentType() {
	        return (String) data.get("getContentType");
	    }

	    public String getFieldName() {
	        return (String) data.get("getFieldName");
	    }

	    public InputStream getInputStream() throws IOException {
	        return (InputStream) data.get("getInputStream");
	    }

	    public String getName() {
	        return (String) data.get("getName");
	    }

	    public OutputStream getOutputStream() throws IOException {
	        return (OutputStream) data.get("getOutputStream");
	    }

	    public long getSize() {
	        // Unboxing throws NullPointerException if the key is absent. The same holds for
	        // isFormField and isInMemory.
	        return (Long) data.get("getSize");
	    }

	    public String getString() {
	        return (String) data.get("getString");
	    }

	    /**
	     * The encoding is ignored, so this returns the same entry as getString().
	     */
	    public String getString(String encoding) throws UnsupportedEncodingException {
	        return (String) data.get("getString");
	    }

	    public boolean isFormField() {
	        return (Boolean) data.get("isFormField");
	    }

	    public boolean isInMemory() {
	        return (Boolean) data.get("isInMemory");
	    }

	    public void setFieldName(String fieldName) {
	        // Stores under "setFieldName", not "getFieldName", so getFieldName does not return the
	        // new value.
	        data.put("setFieldName", fieldName);
	    }

	    public void setFormField(boolean formField) {
	        data.put("setFormField", formField);
	    }

	    public void write(File file) throws Exception {
	        // Only records the target file in the map; nothing is written.
	        data.put("write", file);
	    }
	}
