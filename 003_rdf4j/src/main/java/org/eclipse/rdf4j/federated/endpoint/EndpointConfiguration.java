package org.eclipse.rdf4j.federated.endpoint;

/**
 * Typed federation configuration for one endpoint.
 *
 * <p>
 * Endpoints that omit a value keep conservative behavior.
 */
public interface EndpointConfiguration {

	/**
	 * Returns whether this endpoint can store and query delegated blank-node reference constants.
	 *
	 * @return whether this endpoint scope supports blank-node reference syntax
	 */
	default boolean supportsBlankNodeReferences() {
		// Off by default, so query constants with delegated blank-node reference syntax are
		// rejected for this endpoint.
		return false;
	}

	/**
	 * Returns the blank-node identity scope assigned to this endpoint, or {@code null} if none is configured.
	 *
	 * @return the identity scope, or {@code null}
	 */
	default Object getBNodeIdentityScope() {
		// With a null scope, no remote blank node is treated as coming from another supported
		// namespace.
		return null;
	}

	/**
	 * Returns whether this endpoint maps each blank-node label to one identity, so that its labels round-trip
	 * losslessly.
	 *
	 * @return whether this endpoint advertises a lossless round trip of its blank-node labels
	 */
	default boolean supportsCanonicalBNodeIDs() {
		// Off by default, so labels from this endpoint are not taken as canonical identities.
		return false;
	}
}
