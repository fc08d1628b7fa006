package org.eclipse.rdf4j.model.base;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.rdf4j.model.TripleTerm;

/**
 * Base of triple term implementations: equality and hash by subject, predicate and object. Nested triple terms are
 * walked without recursion; a nested term is taken apart only where its hooks say that its equality, hash or string
 * value is the structural one, else its own method is asked.
 */
public abstract class AbstractTripleTerm implements TripleTerm {

	private static final long serialVersionUID = 1L;

	private static final Object COMBINE = new Object();

	/**
	 * Whether this term is equal to exactly the triple terms with equal parts, so that a term holding it may compare
	 * its parts in its place.
	 */
	protected boolean hasStructuralEquals() {
		return true;
	}

	/**
	 * Whether the hash of this term is the one of {@link #hashCode()} computed from its parts.
	 */
	protected boolean hasStructuralHashCode() {
		return true;
	}

	/**
	 * Whether the string value of this term is the one of {@link #stringValue()} written from its parts.
	 */
	protected boolean hasStructuralStringValue() {
		return true;
	}

	private static boolean structural(Object value, int hook) {
		return value instanceof TripleTerm && (!(value instanceof AbstractTripleTerm term) || (hook == 0
				? term.hasStructuralEquals()
				: hook == 1 ? term.hasStructuralHashCode() : term.hasStructuralStringValue()));
	}

	@Override
	public String stringValue() {
		StringBuilder text = new StringBuilder();
		Deque<Object> pending = new ArrayDeque<>();
		pending.push(this);
		while (!pending.isEmpty()) {
			Object next = pending.pop();
			if (next instanceof TripleTerm triple && (next == this || structural(next, 2))) {
				pending.push(" )>>");
				pending.push(triple.getObject());
				pending.push(" ");
				pending.push(triple.getPredicate());
				pending.push(" ");
				pending.push(triple.getSubject());
				pending.push("<<( ");
			} else {
				text.append(next);
			}
		}
		return text.toString();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof TripleTerm)) {
			return false;
		}
		if (!structural(other, 0)) {
			return other.equals(this);
		}
		Deque<Object> pending = new ArrayDeque<>();
		pending.push(other);
		pending.push(this);
		while (!pending.isEmpty()) {
			Object left = pending.pop();
			Object right = pending.pop();
			if (left == right) {
				continue;
			}
			if ((left == this || structural(left, 0)) && structural(right, 0)) {
				TripleTerm first = (TripleTerm) left;
				TripleTerm second = (TripleTerm) right;
				pending.push(second.getPredicate());
				pending.push(first.getPredicate());
				pending.push(second.getSubject());
				pending.push(first.getSubject());
				pending.push(second.getObject());
				pending.push(first.getObject());
			} else if (!(structural(right, 0) ? left.equals(right) : right.equals(left))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The hash of {@code Objects.hash(subject, predicate, object)}, with each nested structural term's hash computed
	 * the same way.
	 */
	@Override
	public int hashCode() {
		Deque<Object> pending = new ArrayDeque<>();
		Deque<Integer> hashes = new ArrayDeque<>();
		pending.push(this);
		while (!pending.isEmpty()) {
			Object next = pending.pop();
			if (next == COMBINE) {
				int object = hashes.pop();
				int predicate = hashes.pop();
				int subject = hashes.pop();
				hashes.push(((31 + subject) * 31 + predicate) * 31 + object);
			} else if (next == this || structural(next, 1)) {
				TripleTerm triple = (TripleTerm) next;
				pending.push(COMBINE);
				pending.push(triple.getObject());
				pending.push(triple.getPredicate());
				pending.push(triple.getSubject());
			} else {
				hashes.push(next.hashCode());
			}
		}
		return hashes.pop();
	}

	@Override
	public String toString() {
		return stringValue();
	}
}
