/**
 * Marks the whole package with the Experimental annotation from the common annotations.
 */
@Experimental
package org.eclipse.rdf4j.opentelemetry.http;

import org.eclipse.rdf4j.common.annotation.Experimental;
