package org.eclipse.rdf4j.common.io;

import java.io.Writer;

import org.eclipse.rdf4j.common.lang.FileFormat;

/**
 * A writer of a file format that writes characters to a writer.
 */
public interface CharSink {

	FileFormat getFileFormat();

	Writer getWriter();

	/**
	 * Whether the sink writes the given format.
	 */
	default boolean acceptsFileFormat(FileFormat format) {
		return getFileFormat().equals(format);
	}
}
