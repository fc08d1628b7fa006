package org.eclipse.rdf4j.common.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Input and output helpers.
 */
public final class IOUtil {

	private IOUtil() {
	}

	/**
	 * Reads the reader to its end; the caller closes it.
	 */
	public static String readString(Reader reader) throws IOException {
		StringWriter result = new StringWriter();
		reader.transferTo(result);
		return result.toString();
	}
}
