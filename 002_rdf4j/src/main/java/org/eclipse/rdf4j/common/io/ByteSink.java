package org.eclipse.rdf4j.common.io;

import java.io.OutputStream;

import org.eclipse.rdf4j.common.lang.FileFormat;

/**
 * A writer of a file format that writes bytes to an output stream.
 */
public interface ByteSink {

	FileFormat getFileFormat();

	OutputStream getOutputStream();

	/**
	 * Whether the sink writes the given format.
	 */
	default boolean acceptsFileFormat(FileFormat format) {
		return getFileFormat().equals(format);
	}
}
