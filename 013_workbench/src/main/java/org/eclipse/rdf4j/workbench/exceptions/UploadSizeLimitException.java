/*
 * Exception for an upload that exceeds a size limit; its one constructor takes both a message and
 * the root cause.
 */
package org.eclipse.rdf4j.workbench.exceptions;

public class UploadSizeLimitException extends BadRequestException {

	private static final long serialVersionUID = 1L;

	public UploadSizeLimitException(String message, Throwable rootCause) {
		super(message, rootCause);
	}

}
