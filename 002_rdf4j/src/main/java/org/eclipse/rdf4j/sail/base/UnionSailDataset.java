/*
 * Merges two datasets into one read view: statements and context IDs come from both, and
 * namespaces come only from the explicit one. Statements stream from the explicit dataset first
 * and then from the inferred one, which is queried only once the explicit results run out. Context
 * IDs are gathered from both datasets at once into an ordered set. Closing the view closes both
 * datasets.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.SailException;

/**
 * The explicit and the inferred statements of a store read as one dataset; the namespaces are the explicit ones.
 */
final class UnionSailDataset implements SailDataset {

	final SailDataset explicit;

	final SailDataset inferred;

	UnionSailDataset(SailDataset explicit, SailDataset inferred) {
		this.explicit = explicit;
		this.inferred = inferred;
	}

	@Override
	public void close() throws SailException {
		// The inferred dataset is closed even when closing the explicit one throws.
		try {
			explicit.close();
		} finally {
			inferred.close();
		}
	}

	@Override
	public CloseableIteration<? extends Namespace> getNamespaces() throws SailException {
		return explicit.getNamespaces();
	}

	@Override
	public String getNamespace(String prefix) throws SailException {
		return explicit.getNamespace(prefix);
	}

	@Override
	public CloseableIteration<? extends Resource> getContextIDs() throws SailException {
		// An insertion-ordered set drops duplicates and puts explicit contexts first, so explicit
		// {A, B} and inferred {B, C} give A, B, C; each source iteration is closed before this
		// method returns.
		Set<Resource> contexts = new LinkedHashSet<>();
		for (SailDataset dataset : new SailDataset[] { explicit, inferred }) {
			try (CloseableIteration<? extends Resource> ids = dataset.getContextIDs()) {
				while (ids.hasNext()) {
					contexts.add(ids.next());
				}
			}
		}
		return new CloseableIteratorIteration<>(contexts.iterator());
	}

	@Override
	public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
			Resource... contexts) throws SailException {
		// The explicit query runs at once. A statement held by both datasets is returned once from
		// each, since nothing removes repeats across the two.
		CloseableIteration<? extends Statement> first = explicit.getStatements(subj, pred, obj, contexts);
		return new LookAheadIteration<Statement>() {
			private CloseableIteration<? extends Statement> current = first;
			private CloseableIteration<? extends Statement> second;

			@Override
			protected Statement getNextElement() {
				// Returning null ends the LookAheadIteration. Once the inferred results are open
				// and exhausted, nothing is left; if they are empty from the start, the loop
				// checks again and ends.
				while (!current.hasNext()) {
					if (second != null) {
						return null;
					}
					second = inferred.getStatements(subj, pred, obj, contexts);
					current = second;
				}
				return current.next();
			}

			@Override
			protected void handleClose() {
				try {
					// second is null when the explicit results were never exhausted, because then
					// the inferred dataset was never queried.
					first.close();
				} finally {
					if (second != null) {
						second.close();
					}
				}
			}
		};
	}
}
