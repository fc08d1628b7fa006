package org.eclipse.rdf4j.common.exception;

import org.eclipse.rdf4j.model.Model;

/**
 * A failure that carries a validation report, such as the report of shapes that the data does not meet.
 */
public interface ValidationException {

	/**
	 * The validation report as statements.
	 */
	Model validationReportAsModel();
}
