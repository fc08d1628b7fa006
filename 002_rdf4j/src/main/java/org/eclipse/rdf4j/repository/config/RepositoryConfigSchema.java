package org.eclipse.rdf4j.repository.config;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * The older vocabulary of repository configurations, which is still read; new configurations are written in
 * {@link org.eclipse.rdf4j.model.vocabulary.CONFIG}.
 */
public final class RepositoryConfigSchema {

	public static final String NAMESPACE = "http://www.openrdf.org/config/repository#";

	public static final IRI REPOSITORY = iri("Repository");

	public static final IRI REPOSITORYID = iri("repositoryID");

	public static final IRI REPOSITORYIMPL = iri("repositoryImpl");

	public static final IRI REPOSITORYTYPE = iri("repositoryType");

	public static final IRI DELEGATE = iri("delegate");

	private RepositoryConfigSchema() {
	}

	private static IRI iri(String localName) {
		return SimpleValueFactory.getInstance().createIRI(NAMESPACE, localName);
	}
}
