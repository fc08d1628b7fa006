/*
 * Names a result format with one MIME type and one file extension, each passed to FileFormat as a
 * one-element list.
 */
package org.eclipse.rdf4j.query.resultio;

import java.nio.charset.Charset;
import java.util.List;

import org.eclipse.rdf4j.common.lang.FileFormat;

/**
 * A serialization format of query results.
 */
public class QueryResultFormat extends FileFormat {

	public QueryResultFormat(String name, String mimeType, Charset charset, String fileExtension) {
		super(name, List.of(mimeType), charset, List.of(fileExtension));
	}
}
