package org.eclipse.rdf4j.query.resultio;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A serialization format of tuple query results.
 */
public class TupleQueryResultFormat extends QueryResultFormat {

	/**
	 * SPARQL 1.1 Query Results JSON Format.
	 */
	public static final TupleQueryResultFormat JSON = new TupleQueryResultFormat("SPARQL/JSON",
			"application/sparql-results+json", StandardCharsets.UTF_8, "srj");

	public TupleQueryResultFormat(String name, String mimeType, Charset charset, String fileExtension) {
		super(name, mimeType, charset, fileExtension);
	}
}
