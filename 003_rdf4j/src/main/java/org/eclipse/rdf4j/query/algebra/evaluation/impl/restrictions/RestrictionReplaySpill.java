/*
 * Keeps restriction replay rows in memory and turns them into byte arrays only when Java
 * serialization reaches a Row, whose writeReplace calls back into its owning spill's encode;
 * restore deserializes those bytes. Encoding swaps each triple term for a flattened index array
 * and each origin-carrying blank node for a token from one lazily created provenance scope, and
 * decoding reverses both. The scope lives until close, and restore resolves tokens only while it
 * exists.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleTripleTerm;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

/**
 * Storage for materialised restriction rows. A row stays in memory and is encoded only when it is serialized.
 *
 * <p>
 * The first encoded blank node that carries its origin creates a provenance scope. Every other row serialized into
 * the same spill borrows that scope.
 */
final class RestrictionReplaySpill implements AutoCloseable {

	/**
	 * Created by the first origin-carrying blank node that encode meets and shared by every later
	 * row; restore resolves through it and close releases it.
	 */
	private RemoteBNode.SpillScope provenance;

	Row store(BindingSet row) {
		return new Row(row, this, null);
	}

	/**
	 * A row that was never serialized returns the instance given to store; only a Row read back
	 * from bytes has null bindings and is decoded.
	 */
	BindingSet restore(Row stored) {
		if (stored.row != null) {
			return stored.row;
		}
		try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(stored.encoded)) {
			{
				enableResolveObject(true);
			}

			@Override
			protected Object resolveObject(Object object) {
				if (object instanceof FlatTriple triple) {
					return triple.restore();
				}
				// Tokens written by the scope are mapped back; with no scope every object passes
				// through unchanged.
				return provenance == null ? object : provenance.resolve(object);
			}
		}) {
			return (BindingSet) input.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new QueryEvaluationException("Unable to restore a restriction replay row", e);
		}
	}

	private byte[] encode(BindingSet row) {
		var buffer = new ByteArrayOutputStream();
		try (ObjectOutputStream output = new ObjectOutputStream(buffer) {
			{
				enableReplaceObject(true);
			}

			@Override
			protected Object replaceObject(Object value) {
				if (value instanceof TripleTerm term) {
					return FlatTriple.from(term);
				}
				// Other blank nodes and all remaining values are serialized as they are.
				if (value instanceof BNode bnode && RemoteBNode.carriesOrigin(bnode)) {
					if (provenance == null) {
						provenance = new RemoteBNode.SpillScope();
					}
					return provenance.replace(value);
				}
				return value;
			}
		}) {
			output.writeObject(row);
		} catch (IOException e) {
			throw new QueryEvaluationException("Unable to store a restriction replay row", e);
		}
		return buffer.toByteArray();
	}

	@Override
	public void close() {
		if (provenance != null) {
			provenance.close();
			provenance = null;
		}
	}

	static final class Row implements Serializable {

		private static final long serialVersionUID = 1L;

		private final transient BindingSet row;

		private final transient RestrictionReplaySpill owner;

		private final byte[] encoded;

		private Row(BindingSet row, RestrictionReplaySpill owner, byte[] encoded) {
			this.row = row;
			this.owner = owner;
			this.encoded = encoded;
		}

		/**
		 * Serializing a Row that still holds its bindings writes a new Row carrying only the
		 * encoded bytes; a decoded Row already has null bindings and is written as itself.
		 */
		private Object writeReplace() {
			return row == null ? this : new Row(null, null, owner.encode(row));
		}
	}

	/**
	 * Post-order array: each plain term and each nested triple appears before any triple that
	 * refers to it, so the root triple is last.
	 */
	private record FlatTriple(Object[] terms) implements Serializable {

		/**
		 * Marks a triple still on the stack, so meeting it again as one of its own components
		 * means a cycle.
		 */
		private static final Integer ACTIVE = -1;

		private static FlatTriple from(TripleTerm root) {
			var terms = new ArrayList<>();
			// Identity map, so one value object used in several positions is stored once and
			// shares its index.
			var ids = new IdentityHashMap<Value, Integer>();
			var stack = new ArrayDeque<TripleFrame>();
			ids.put(root, ACTIVE);
			stack.push(new TripleFrame(root));
			while (!stack.isEmpty()) {
				var frame = stack.peek();
				var subject = ids.get(frame.subject());
				var predicate = ids.get(frame.predicate());
				var object = ids.get(frame.object());
				if (ACTIVE.equals(subject) || ACTIVE.equals(predicate) || ACTIVE.equals(object)) {
					throw new QueryEvaluationException("Cyclic triple term cannot be stored in a restriction replay");
				}
				// Picks the first component without an index; when all three have one, the frame's
				// triple is complete.
				Value next = subject == null ? frame.subject() : predicate == null ? frame.predicate()
						: object == null ? frame.object() : null;
				if (next == null) {
					// Example: T(s, p, o) with plain terms yields [s, p, o, slots(0, 1, 2)],
					// putting the root at index 3.
					ids.put(frame.term(), terms.size());
					terms.add(new TripleSlots(subject, predicate, object, frame.term() instanceof Resource));
					stack.pop();
				} else if (next instanceof TripleTerm nested) {
					// The nested triple is finished first; the parent frame is examined again
					// after the nested one is popped.
					ids.put(nested, ACTIVE);
					stack.push(new TripleFrame(nested));
				} else {
					ids.put(next, terms.size());
					terms.add(next);
				}
			}
			return new FlatTriple(terms.toArray());
		}

		private TripleTerm restore() {
			var factory = SimpleValueFactory.getInstance();
			// Left-to-right order rebuilds children before parents because every slot index points
			// to an earlier entry; the array is overwritten in place.
			for (int i = 0; i < terms.length; i++) {
				if (terms[i] instanceof TripleSlots slots) {
					var subject = (Resource) terms[slots.subject()];
					var predicate = (IRI) terms[slots.predicate()];
					var object = (Value) terms[slots.object()];
					// Triples that were Resource instances come back as ResourceTripleTerm so they
					// still act as resources.
					terms[i] = slots.resource() ? new ResourceTripleTerm(subject, predicate, object)
							: factory.createTripleTerm(subject, predicate, object);
				}
			}
			return (TripleTerm) terms[terms.length - 1];
		}
	}

	private record TripleFrame(TripleTerm term, Resource subject, IRI predicate, Value object) {

		private TripleFrame(TripleTerm term) {
			this(term, term.getSubject(), term.getPredicate(), term.getObject());
		}
	}

	/**
	 * Indexes into the FlatTriple array, plus whether the original term was a Resource.
	 */
	private record TripleSlots(int subject, int predicate, int object, boolean resource) implements Serializable {
	}

	/**
	 * Triple term that is also a Resource, using structural equality, hash code and string value.
	 */
	private static final class ResourceTripleTerm extends SimpleTripleTerm implements Resource {

		private static final long serialVersionUID = 1L;

		private ResourceTripleTerm(Resource subject, IRI predicate, Value object) {
			super(subject, predicate, object);
		}

		@Override
		protected boolean hasStructuralEquals() {
			return true;
		}

		@Override
		protected boolean hasStructuralHashCode() {
			return true;
		}

		@Override
		protected boolean hasStructuralStringValue() {
			return true;
		}
	}
}
