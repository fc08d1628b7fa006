package org.eclipse.rdf4j.rio;

import org.eclipse.rdf4j.common.exception.RDF4JException;

/**
 * No parser or writer is registered for an RDF format, or no format could be determined.
 */
public class UnsupportedRDFormatException extends RDF4JException {

	private static final long serialVersionUID = 1L;

	public UnsupportedRDFormatException(String message) {
		super(message);
	}
}
