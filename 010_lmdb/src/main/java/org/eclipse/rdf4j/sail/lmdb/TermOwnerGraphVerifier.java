/*
 * Checks that the live term owners stored in the LMDB SPOC table form a graph that is acyclic and
 * fully resolvable. verify walks every SPOC key with one cursor and decodes it into a Frame. A
 * second cursor on the CSPO table must map that owner back to identical components. It then runs
 * an iterative depth-first search from each unvisited owner, following those subject, predicate
 * and object components that are themselves term ids. decode and readCanonicalUnsigned reject keys
 * with noncanonical varints, trailing bytes or components in the wrong RDF roles, and report every
 * failure as an IOException.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Map;

import org.eclipse.rdf4j.collection.factory.mapdb.MapDb3CollectionFactory;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.lmdb.LMDB;
import org.lwjgl.util.lmdb.MDBVal;

/**
 * Iterative cycle verifier over the canonical term ownership graph.
 *
 * <p>
 * No recursive stack is used: the depth-first walk keeps its path and node colors in collections from a
 * {@link MapDb3CollectionFactory}. A cycle or a dangling dependency is reported as an {@link IOException}.
 */
final class TermOwnerGraphVerifier {
	/**
	 * Color of a term whose frame is still on the current depth-first path; meeting it again as a
	 * child means a cycle.
	 */
	private static final byte ACTIVE = 1;
	/**
	 * Color of a term whose three components were all visited; reaching it again from another
	 * owner is not followed.
	 */
	private static final byte DONE = 2;

	/**
	 * next is the index of the component to visit next (0 subject, 1 predicate, 2 object); next ==
	 * 3 means all three were visited.
	 */
	private record Frame(long id, long subject, long predicate, long object, int next) implements Serializable {
		private static final long serialVersionUID = 1L;

		long component() {
			return next == 0 ? subject : next == 1 ? predicate : object;
		}

		/**
		 * Records are immutable, so the advanced frame must be written back into the stack map by
		 * the caller.
		 */
		Frame advance() {
			return new Frame(id, subject, predicate, object, next + 1);
		}
	}

	private TermOwnerGraphVerifier() {
	}

	static void verify(long nativeTxn, int liveSpocDbi, int resolvingCspoDbi) throws IOException {
		try (MapDb3CollectionFactory colors = new MapDb3CollectionFactory(1024L);
				MemoryStack stack = MemoryStack.stackPush()) {
			// An absent entry means unvisited; colors persist across roots, so a subgraph shared
			// by several roots is walked once.
			Map<Long, Byte> color = colors.createMap();
			// Explicit stack keyed by depth, with the root at 0; depth is always the index of the
			// top frame.
			Map<Long, Frame> stack_ = colors.createMap();
			PointerBuffer pp = stack.mallocPointer(2);
			LmdbUtil.E(LMDB.mdb_cursor_open(nativeTxn, liveSpocDbi, pp));
			long roots = pp.get(0);
			// Zero means the CSPO cursor was never opened, so the finally block skips closing it.
			long resolving = 0;
			try {
				LmdbUtil.E(LMDB.mdb_cursor_open(nativeTxn, resolvingCspoDbi, pp));
				resolving = pp.get(0);
				MDBVal key = MDBVal.calloc(stack);
				MDBVal value = MDBVal.calloc(stack);
				int rc = LMDB.mdb_cursor_get(roots, key, value, LMDB.MDB_FIRST);
				while (rc == 0) {
					Frame root = decode(key.mv_data(), false);
					Frame canonical = resolve(nativeTxn, liveSpocDbi, resolving, root.id());
					// Both frames have next == 0, so equality compares the id and all three
					// components.
					if (!root.equals(canonical))
						throw new IOException("Live SPOC term owner does not match its CSPO mapping: " + root.id());
					if (color.get(root.id()) == null) {
						long depth = 0;
						stack_.put(depth, root);
						color.put(root.id(), ACTIVE);
						while (depth >= 0) {
							Frame frame = stack_.get(depth);
							// All components visited: mark DONE and pop; popping the root makes
							// depth -1 and ends this walk.
							if (frame.next() == 3) {
								color.put(frame.id(), DONE);
								stack_.remove(depth--);
								continue;
							}
							long child = frame.component();
							// The advanced frame is stored before a child is pushed, so returning
							// to this depth continues with the following component.
							stack_.put(depth, frame.advance());
							if (isTerm(child)) {
								Byte childColor = color.get(child);
								if (childColor == null) {
									Frame childFrame = resolve(nativeTxn, liveSpocDbi, resolving, child);
									stack_.put(++depth, childFrame);
									color.put(child, ACTIVE);
								} else if (childColor == ACTIVE) {
									// The child is still on the current path, for example A's
									// object is B and B's subject is A.
									throw new IOException(
											"Cyclic live term owner dependency: " + frame.id() + " -> " + child);
								}
							}
						}
					}
					rc = LMDB.mdb_cursor_get(roots, key, value, LMDB.MDB_NEXT);
				}
				// MDB_NOTFOUND only means the cursor passed the last SPOC key; any other code is
				// raised through LmdbUtil.E.
				if (rc != LMDB.MDB_NOTFOUND)
					LmdbUtil.E(rc);
			} finally {
				if (resolving != 0)
					LMDB.mdb_cursor_close(resolving);
				LMDB.mdb_cursor_close(roots);
			}
		}
	}

	/**
	 * MDB_SET_RANGE positions at the first CSPO key not below the varint of id; because CSPO keys
	 * start with the owner id, that key must decode to the same id or the id has no entry. The
	 * SPOC key rebuilt from its components must then exist in the live table.
	 */
	private static Frame resolve(long nativeTxn, int liveSpocDbi, long resolving, long id) throws IOException {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			MDBVal key = MDBVal.calloc(stack);
			MDBVal value = MDBVal.calloc(stack);
			ByteBuffer prefix = stack.malloc(9);
			Varint.writeUnsigned(prefix, id);
			prefix.flip();
			key.mv_data(prefix);
			int rc = LMDB.mdb_cursor_get(resolving, key, value, LMDB.MDB_SET_RANGE);
			if (rc == LMDB.MDB_NOTFOUND)
				throw new IOException("Missing live term owner dependency: " + id);
			LmdbUtil.E(rc);
			Frame canonical = decode(key.mv_data(), true);
			if (canonical.id() != id)
				throw new IOException("Missing live term owner dependency: " + id);
			key.mv_data(stack.bytes(
					TripleIndex.encodeKey("spoc", canonical.subject(), canonical.predicate(), canonical.object(), id)));
			// A CSPO entry whose SPOC key is missing from the live table counts as retired and
			// fails verification.
			rc = LMDB.mdb_get(nativeTxn, liveSpocDbi, key, value);
			if (rc == LMDB.MDB_NOTFOUND)
				throw new IOException("Term dependency has only a retired CSPO payload: " + id);
			LmdbUtil.E(rc);
			return canonical;
		}
	}

	static long cspoOwnerId(ByteBuffer encoded) throws IOException {
		return decode(encoded, true).id();
	}

	/**
	 * SPOC keys hold the id last and CSPO keys first, each as exactly four canonical varints; any
	 * RuntimeException while reading or checking becomes an IOException naming the table.
	 */
	private static Frame decode(ByteBuffer encoded, boolean cspo) throws IOException {
		try {
			// Reading from a duplicate leaves the caller's buffer position unchanged.
			ByteBuffer input = encoded.duplicate();
			long first = readCanonicalUnsigned(input);
			long second = readCanonicalUnsigned(input);
			long third = readCanonicalUnsigned(input);
			long fourth = readCanonicalUnsigned(input);
			final long id;
			final long subject;
			final long predicate;
			final long object;
			if (cspo) {
				id = first;
				subject = second;
				predicate = third;
				object = fourth;
			} else {
				subject = first;
				predicate = second;
				object = third;
				id = fourth;
			}
			if (input.hasRemaining() || !isTerm(id))
				throw new IllegalArgumentException("invalid canonical term owner key");
			Frame frame = new Frame(id, subject, predicate, object, 0);
			// subject must be an IRI (1) or blank node (3), predicate an IRI, object a reference or inlined value
			if (!ValueIds.isReference(frame.subject())
					|| (ValueIds.getIdType(frame.subject()) != 1
							&& ValueIds.getIdType(frame.subject()) != 3)
					|| !ValueIds.isReference(frame.predicate())
					|| ValueIds.getIdType(frame.predicate()) != 1
					|| !(ValueIds.isReference(frame.object())
							|| ValueIds.isInlined(frame.object())))
				throw new IllegalArgumentException("invalid RDF roles in canonical term owner");
			return frame;
		} catch (RuntimeException e) {
			throw new IOException("Malformed canonical " + (cspo ? "CSPO" : "SPOC") + " term owner key", e);
		}
	}

	/**
	 * A value is accepted only if it used exactly as many bytes as its shortest encoding, so
	 * padded encodings of the same id are rejected.
	 */
	private static long readCanonicalUnsigned(ByteBuffer input) {
		int start = input.position();
		long value = Varint.readUnsigned(input);
		if (input.position() - start != Varint.calcLengthUnsigned(value))
			throw new IllegalArgumentException("noncanonical variable-length ID");
		return value;
	}

	/**
	 * Only references of id type 4 count as terms; these are the owners and the nodes the walk
	 * follows.
	 */
	private static boolean isTerm(long id) {
		return ValueIds.isReference(id) && ValueIds.getIdType(id) == 4;
	}
}
