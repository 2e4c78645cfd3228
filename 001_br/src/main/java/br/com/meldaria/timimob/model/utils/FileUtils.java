/*
 * Reads whole files or input streams into byte or char arrays, and copies one stream to another.
 * The read methods fill a buffer that grows until end-of-stream, then trim it to the length read.
 * The read methods close their input, and close() prints any close error instead of throwing it.
 */
package br.com.meldaria.timimob.model.utils;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FileUtils {

	public static String readString(File file) throws Exception {
		// Decodes with the platform default charset.
		return new String(readBytes(file));

	}

	public static byte[] readBytes(File file) throws Exception {

		if (!file.exists()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01541",
					new Exception("O Arquivo não existe, path:\"" + file.getAbsolutePath() + "\""));
		}

		FileInputStream in = new FileInputStream(file);
		try {

			// Each read asks for at most 1024 bytes, and the buffer starts at 10240.
			int buf = 1024;
			int off = 0;
			int len = -1;
			byte[] data = new byte[buf * 10];

			while (true) {

				// Grows by 10% once fewer than 1024 bytes remain free. For example, at off=9216
				// the length 10240 becomes 11264, leaving 2048 free. A buffer of at least 10240
				// always gains at least 1024, so the next read fits.
				if (off + buf >= data.length) {
					data = Arrays.copyOf(data, (int) (data.length * 1.1));
				}

				try {
					len = in.read(data, off, buf);
				} catch (Exception e) {
					// Closes the stream before rethrowing; the finally block then closes it again.
					close(in);
					throw e;
				}

				if (len == -1) {
					// Trims to the bytes actually read, so an empty file gives an empty array.
					data = Arrays.copyOfRange(data, 0, off);
					return data;
				}

				off += len;
			}

		} finally {

			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}

		}
	}
	
	public static char[] readChars(File file) throws Exception {

		if (!file.exists()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E01542",
					new Exception("O Arquivo não existe, path:\"" + file.getAbsolutePath() + "\""));
		}

		FileReader fr =  null;
		try {

			fr = new FileReader(file);
			
			// Sized in chars from the byte length plus one spare slot. After the content is read,
			// the final read still has room and returns -1 without forcing a resize.
			char[] fd = new char[(int)file.length() + 1];
			int off = 0;
			int len;
			
			
			while ((len = fr.read(fd, off, fd.length - off)) != -1) {
				off += len;
				// If more chars arrive than expected, the buffer doubles before the next read.
				if (off == fd.length) {
					fd = Arrays.copyOf(fd, fd.length * 2);
				}
			}

			return Arrays.copyOf(fd, off);


		} finally {

			try {
				if (fr != null) {
					fr.close();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}

		}
	}

	/**
	 * Closes the caller's stream when done, whether it succeeds or fails.
	 */
	public static byte[] readBytes(InputStream in) throws Exception {

		try {

			int buf = 1024;
			int off = 0;
			int len = -1;
			byte[] data = new byte[buf * 10];

			while (true) {

				if (off + buf >= data.length) {
					data = Arrays.copyOf(data, (int) (data.length * 1.1));
				}

				try {
					len = in.read(data, off, buf);
				} catch (Exception e) {
					close(in);
					throw e;
				}

				if (len == -1) {
					data = Arrays.copyOfRange(data, 0, off);
					return data;
				}

				off += len;
			}

		} finally {

			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}

		}
	}

	public static void transfer(InputStream in, OutputStream out) throws IOException {

		int len = -1;
		// Copies in 4096-byte chunks, flushing after each one. out is never closed, and in is
		// closed only if a read fails.
		byte[] buf = new byte[4096];
		while (true) {

			try {
				len = in.read(buf, 0, buf.length);
			} catch (IOException e) {
				close(in);
				throw e;
			}
			if (len == -1) {
				break;
			}

			out.write(buf, 0, len);
			out.flush();
		}
	}

	/**
	 * Does nothing for null; a close failure is printed, not thrown.
	 */
	public static void close(Closeable obj) {
		try {
			if (obj != null) {
				obj.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
