package org.eclipse.rdf4j.common.net;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A parsed IRI (RFC 3987 syntax as far as {@link URI} reads it), with resolution of relative references.
 */
public class ParsedIRI {

	private final URI iri;

	public ParsedIRI(String iri) throws URISyntaxException {
		this(new URI(iri));
	}

	private ParsedIRI(URI iri) {
		this.iri = iri;
	}

	/**
	 * Parses an IRI; an invalid one is an {@link IllegalArgumentException}.
	 */
	public static ParsedIRI create(String iri) {
		try {
			return new ParsedIRI(iri);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Whether the IRI has a scheme.
	 */
	public boolean isAbsolute() {
		return iri.isAbsolute();
	}

	/**
	 * Resolves a relative reference against this IRI.
	 */
	public ParsedIRI resolve(ParsedIRI relative) {
		URI ref = relative.iri;
		String refPath = ref.getRawPath();
		if (!iri.isOpaque() && ref.getScheme() == null && ref.getRawAuthority() == null
				&& (refPath == null || refPath.isEmpty())) {
			// same-document reference or query only: keep the whole base path
			String base = iri.toString();
			int cut = base.indexOf(ref.getRawQuery() != null ? '?' : '#');
			if (cut < 0 && ref.getRawQuery() != null) {
				cut = base.indexOf('#');
			}
			if (cut >= 0) {
				base = base.substring(0, cut);
			}
			return new ParsedIRI(URI.create(base + ref.toString()));
		}
		return new ParsedIRI(iri.resolve(relative.iri));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ParsedIRI parsed && iri.equals(parsed.iri);
	}

	@Override
	public int hashCode() {
		return iri.hashCode();
	}

	@Override
	public String toString() {
		return iri.toString();
	}
}
