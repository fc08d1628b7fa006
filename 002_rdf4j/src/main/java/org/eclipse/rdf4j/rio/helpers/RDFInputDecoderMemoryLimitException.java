/*
 * Exception that carries the decoder working memory needed and the limit, both in KiB, in its
 * message and through getters; being a subclass, it is caught wherever decompression limit
 * breaches are handled.
 */
package org.eclipse.rdf4j.rio.helpers;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Signals an RDF input decoder whose required working memory exceeds a limit.
 */
@InternalUseOnly
public class RDFInputDecoderMemoryLimitException extends RDFInputDecompressionLimitException {

	private static final long serialVersionUID = 1L;

	private final long requiredMemoryKiB;
	private final int memoryLimitKiB;

	/**
	 * The constructor is package-private, so only code in this package raises this exception.
	 */
	RDFInputDecoderMemoryLimitException(long requiredMemoryKiB, int memoryLimitKiB, Throwable cause) {
		super("RDF input decoder memory limit exceeded: required " + requiredMemoryKiB
				+ " KiB, limit " + memoryLimitKiB + " KiB", cause);
		this.requiredMemoryKiB = requiredMemoryKiB;
		this.memoryLimitKiB = memoryLimitKiB;
	}

	public long getRequiredMemoryKiB() {
		return requiredMemoryKiB;
	}

	public int getMemoryLimitKiB() {
		return memoryLimitKiB;
	}
}
