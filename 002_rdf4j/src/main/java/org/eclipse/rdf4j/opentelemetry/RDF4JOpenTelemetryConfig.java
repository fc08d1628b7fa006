package org.eclipse.rdf4j.opentelemetry;

/**
 * What the tracing wrappers put on their spans beyond the repository id.
 *
 * @param recordQueryText whether a query's text goes on its span as {@code db.query.text}
 */
public record RDF4JOpenTelemetryConfig(boolean recordQueryText) {
}
