package org.eclipse.rdf4j.model.base;

/**
 * An IRI made of a namespace and a local name, with its string and hash computed once; used for vocabulary constants.
 */
public class InternedIRI extends AbstractIRI {

	private static final long serialVersionUID = 1L;

	private final String namespace;
	private final String localName;
	private final String stringValue;
	private final int hashCode;

	public InternedIRI(String namespace, String localName) {
		this.namespace = namespace;
		this.localName = localName;
		this.stringValue = (namespace + localName).intern();
		this.hashCode = stringValue.hashCode();
	}

	@Override
	public String stringValue() {
		return stringValue;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public String getLocalName() {
		return localName;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof InternedIRI interned) {
			return hashCode == interned.hashCode && stringValue.equals(interned.stringValue);
		}
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}
}
