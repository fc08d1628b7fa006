package org.eclipse.rdf4j.query.resultio;

import java.util.Collection;

import org.eclipse.rdf4j.query.QueryResultHandler;
import org.eclipse.rdf4j.query.QueryResultHandlerException;
import org.eclipse.rdf4j.rio.RioSetting;
import org.eclipse.rdf4j.rio.WriterConfig;

/**
 * Writes a query result in one format. A document is opened, optionally given namespaces, a stylesheet and a header,
 * and then receives the result's events.
 */
public interface QueryResultWriter extends QueryResultHandler {

	QueryResultFormat getQueryResultFormat();

	void handleNamespace(String prefix, String uri) throws QueryResultHandlerException;

	void startDocument() throws QueryResultHandlerException;

	void handleStylesheet(String stylesheetUrl) throws QueryResultHandlerException;

	void startHeader() throws QueryResultHandlerException;

	void endHeader() throws QueryResultHandlerException;

	void setWriterConfig(WriterConfig config);

	WriterConfig getWriterConfig();

	Collection<RioSetting<?>> getSupportedSettings();
}
