/*
 * Configuration IRIs all under one namespace, grouped into nested holders for repository, store
 * and HTTP settings. Each group keeps its names apart with a dotted local-name prefix. Rep.type is
 * NAMESPACE + "rep.type", while Sail.type is NAMESPACE + "sail.type".
 */
package org.eclipse.rdf4j.model.vocabulary;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;

/**
 * Constants of the repository and store configuration vocabulary.
 */
public final class CONFIG {

	/**
	 * A holder of constants only, never instantiated.
	 */
	private CONFIG() {
	}

	/** tag:rdf4j.org,2023:config/ */
	public static final String NAMESPACE = "tag:rdf4j.org,2023:config/";

	/** config */
	public static final String PREFIX = "config";

	/**
	 * PREFIX and NAMESPACE are compile-time constants, so this initializer sees them whatever the
	 * field order.
	 */
	public static final Namespace NS = Vocabularies.createNamespace(PREFIX, NAMESPACE);

	/** config:delegate */
	public static final IRI delegate = Vocabularies.createIRI(NAMESPACE, "delegate");

	/**
	 * Repository settings.
	 */
	public static final class Rep {

		/**
		 * The nested holders can't be instantiated either; their constants are reached as
		 * CONFIG.Rep.id and so on.
		 */
		private Rep() {
		}

		/** config:Repository */
		public static final IRI Repository = Vocabularies.createIRI(NAMESPACE, "Repository");

		/** config:rep.id */
		public static final IRI id = Vocabularies.createIRI(NAMESPACE, "rep.id");

		/** config:rep.impl */
		public static final IRI impl = Vocabularies.createIRI(NAMESPACE, "rep.impl");

		/** config:rep.type */
		public static final IRI type = Vocabularies.createIRI(NAMESPACE, "rep.type");
	}

	/**
	 * Store settings.
	 */
	public static final class Sail {

		/**
		 * Store settings use the "sail." local-name prefix, which keeps sail.impl distinct from
		 * rep.impl.
		 */
		private Sail() {
		}

		/** config:sail.impl */
		public static final IRI impl = Vocabularies.createIRI(NAMESPACE, "sail.impl");

		/** config:sail.type */
		public static final IRI type = Vocabularies.createIRI(NAMESPACE, "sail.type");
	}

	/**
	 * Settings of a repository reached over HTTP.
	 */
	public static final class Http {

		/**
		 * HTTP settings share the "http." local-name prefix within the same namespace as the other
		 * groups.
		 */
		private Http() {
		}

		/** config:http.url */
		public static final IRI url = Vocabularies.createIRI(NAMESPACE, "http.url");

		/** config:http.username */
		public static final IRI username = Vocabularies.createIRI(NAMESPACE, "http.username");

		/** config:http.password */
		public static final IRI password = Vocabularies.createIRI(NAMESPACE, "http.password");
	}
}
