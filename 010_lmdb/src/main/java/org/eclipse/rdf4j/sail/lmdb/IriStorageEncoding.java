package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.model.IRI;

/**
 * How an IRI is split into the namespace record and the local name of its value record. The canonical format splits
 * the IRI text after its last '#', else its last '/', else its last ':', whatever split the IRI object carries, so
 * that equal IRIs always get equal records; the legacy format keeps the IRI's own split.
 */
public final class IriStorageEncoding {

	/** A namespace and local name whose concatenation is the IRI. */
	public record Split(String namespace, String localName) {
	}

	private IriStorageEncoding() {
	}

	public static String namespace(IRI iri, LmdbStoreFormat format) {
		return split(iri, format).namespace();
	}

	public static String localName(IRI iri, LmdbStoreFormat format) {
		return split(iri, format).localName();
	}

	private static Split split(IRI iri, LmdbStoreFormat format) {
		if (format == null || !format.usesCanonicalIriEncoding()) {
			return new Split(iri.getNamespace(), iri.getLocalName());
		}
		String text = iri.stringValue();
		int index = text.lastIndexOf('#');
		if (index < 0) {
			index = text.lastIndexOf('/');
		}
		if (index < 0) {
			index = text.lastIndexOf(':');
		}
		return new Split(text.substring(0, index + 1), text.substring(index + 1));
	}
}
