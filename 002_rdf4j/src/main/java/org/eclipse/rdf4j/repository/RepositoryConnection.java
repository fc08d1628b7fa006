package org.eclipse.rdf4j.repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.Update;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;

/**
 * A connection to a repository: queries, reads and, inside a transaction or one statement at a time, changes.
 */
public interface RepositoryConnection extends AutoCloseable {

	Repository getRepository();

	ValueFactory getValueFactory();

	void setParserConfig(ParserConfig config);

	ParserConfig getParserConfig();

	boolean isOpen() throws RepositoryException;

	@Override
	void close() throws RepositoryException;

	default TupleQuery prepareTupleQuery(String query) throws RepositoryException, MalformedQueryException {
		return prepareTupleQuery(QueryLanguage.SPARQL, query);
	}

	default TupleQuery prepareTupleQuery(QueryLanguage ql, String query)
			throws RepositoryException, MalformedQueryException {
		return prepareTupleQuery(ql, query, null);
	}

	TupleQuery prepareTupleQuery(QueryLanguage ql, String query, String baseURI)
			throws RepositoryException, MalformedQueryException;

	default GraphQuery prepareGraphQuery(QueryLanguage ql, String query)
			throws RepositoryException, MalformedQueryException {
		return prepareGraphQuery(ql, query, null);
	}

	GraphQuery prepareGraphQuery(QueryLanguage ql, String query, String baseURI)
			throws RepositoryException, MalformedQueryException;

	default BooleanQuery prepareBooleanQuery(String query) throws RepositoryException, MalformedQueryException {
		return prepareBooleanQuery(QueryLanguage.SPARQL, query, null);
	}

	BooleanQuery prepareBooleanQuery(QueryLanguage ql, String query, String baseURI)
			throws RepositoryException, MalformedQueryException;

	default Update prepareUpdate(String update) throws RepositoryException, MalformedQueryException {
		return prepareUpdate(QueryLanguage.SPARQL, update, null);
	}

	Update prepareUpdate(QueryLanguage ql, String update, String baseURI)
			throws RepositoryException, MalformedQueryException;

	RepositoryResult<Resource> getContextIDs() throws RepositoryException;

	boolean hasStatement(Resource subj, IRI pred, Value obj, boolean includeInferred, Resource... contexts)
			throws RepositoryException;

	long size(Resource... contexts) throws RepositoryException;

	/**
	 * Starts a transaction; without one, every change is committed on its own.
	 */
	void begin() throws RepositoryException;

	boolean isActive() throws RepositoryException;

	void commit() throws RepositoryException;

	void rollback() throws RepositoryException;

	void add(Resource subject, IRI predicate, Value object, Resource... contexts) throws RepositoryException;

	/**
	 * Adds the RDF data of a stream, which may be compressed (gzip and other codecs) or an archive (ZIP, TAR).
	 *
	 * @param format the format of the data, or null to take it from the stream's content or name
	 */
	void add(InputStream in, String baseURI, RDFFormat format, Resource... contexts)
			throws IOException, RDFParseException, RepositoryException;

	/**
	 * Adds the RDF data of a file; a null base URI means the file's URI, a null format the one its name implies.
	 */
	void add(File file, String baseURI, RDFFormat format, Resource... contexts)
			throws IOException, RDFParseException, RepositoryException;

	void add(URL url, String baseURI, RDFFormat format, Resource... contexts)
			throws IOException, RDFParseException, RepositoryException;

	RepositoryResult<Namespace> getNamespaces() throws RepositoryException;

	String getNamespace(String prefix) throws RepositoryException;

	void setNamespace(String prefix, String name) throws RepositoryException;
}
