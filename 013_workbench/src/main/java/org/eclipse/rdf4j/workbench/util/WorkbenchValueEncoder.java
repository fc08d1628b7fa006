/*
 * Converts RDF values to Workbench request strings and turns blank-node references back into plain
 * blank nodes. encode rejects blank nodes that lack reusable identity, writes reference nodes from
 * their raw ID, and recurses into triple terms. Other values go to the N-Triples formatter.
 * canonicalValue recurses into triple terms the same way.
 */
package org.eclipse.rdf4j.workbench.util;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.impl.BNodeOrigins;
import org.eclipse.rdf4j.query.impl.BlankNodeReferences;
import org.eclipse.rdf4j.query.impl.GeneratedBNode;
import org.eclipse.rdf4j.query.impl.RemoteBNode;
import org.eclipse.rdf4j.query.impl.RepositoryBNode;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;

/** Encodes RDF values into the Workbench request grammar. */
public final class WorkbenchValueEncoder {

	private WorkbenchValueEncoder() {
	}

	/** Encode a value without inventing repository identity for generated or remote blank nodes. */
	public static String encode(Value value) {
		if (value instanceof BNode) {
			BNode blank = (BNode) value;
			// Generated and remote nodes always fail, and repository nodes pass only as
			// references, so callers must handle IllegalArgumentException.
			if (blank instanceof GeneratedBNode
					|| blank instanceof RemoteBNode
					|| (blank instanceof RepositoryBNode && !((RepositoryBNode) blank).isReference())) {
				throw new IllegalArgumentException("Blank node has no reusable repository identity");
			}
			return BlankNodeReferences.toReference(BNodeOrigins.rawID(blank));
		}
		if (value instanceof TripleTerm) {
			TripleTerm triple = (TripleTerm) value;
			// A rejected blank node anywhere inside aborts encoding of the whole triple term.
			return "<<( " + encode(triple.getSubject()) + " " + encode(triple.getPredicate()) + " "
					+ encode(triple.getObject()) + " )>>";
		}
		return NTriplesUtil.toNTriplesString(value, true);
	}

	/** Convert a Workbench repository blank-node reference into an ordinary blank node, recursively for triple terms. */
	public static Value canonicalValue(Value value) {
		SimpleValueFactory factory = SimpleValueFactory.getInstance();
		// Non-reference repository blank nodes reach the final return unchanged.
		if (value instanceof RepositoryBNode && ((RepositoryBNode) value).isReference()) {
			return factory.createBNode(((RepositoryBNode) value).getRawID());
		}
		if (value instanceof TripleTerm) {
			TripleTerm triple = (TripleTerm) value;
			// The Resource cast holds because blank nodes stay blank nodes and triple terms stay
			// triple terms.
			return factory.createTripleTerm((Resource) canonicalValue(triple.getSubject()), triple.getPredicate(),
					canonicalValue(triple.getObject()));
		}
		return value;
	}
}
