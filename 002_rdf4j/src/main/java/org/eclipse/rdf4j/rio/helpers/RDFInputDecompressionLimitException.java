package org.eclipse.rdf4j.rio.helpers;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Signals that a configured RDF input decompression policy limit was exceeded.
 */
@InternalUseOnly
public class RDFInputDecompressionLimitException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private constructors mean only classes in this package create instances.
	 */
	RDFInputDecompressionLimitException(String message) {
		super(message);
	}

	RDFInputDecompressionLimitException(String message, Throwable cause) {
		super(message, cause);
	}
}
