/*
 * Holds static stream helpers; the private constructor keeps the class from being instantiated.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers shared by the stores and screens.
 */
public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * Reads the whole stream as text in the named charset and closes it.
	 */
	public static String readStringByName(InputStream input, String charsetName) throws IOException {
		// Try-with-resources closes the caller's stream even when reading or decoding throws.
		try (InputStream in = input) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int read;
			while ((read = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			// Decoding runs once on the whole buffer, so a multi-byte character split across two
			// 8192-byte chunks still decodes. An unknown charset name throws
			// UnsupportedEncodingException, which is an IOException.
			return buffer.toString(charsetName);
		}
	}
}
