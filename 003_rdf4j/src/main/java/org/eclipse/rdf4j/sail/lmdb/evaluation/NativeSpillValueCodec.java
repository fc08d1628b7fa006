/*
 * Serialises RDF values to a compact tagged binary form for spilling and reads them back. The
 * first byte selects the layout. A store term is written as a dictionary ID, a canonical
 * xsd:integer as a long, and a blank node carrying an origin as a scoped alias. Every other value
 * is written as its Value.Type ordinal followed by its fields, with triple terms recursing on
 * their parts. Strings are written as a char count plus big-endian UTF-16 in chunks that reuse one
 * scratch buffer, and cancellation is polled per value and per chunk. A writer and the reader
 * obtained from it share the blank-node scope, so aliases written by one are restored by the
 * other.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.impl.RemoteBNode;
import org.eclipse.rdf4j.sail.lmdb.ValueStoreRevision;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

final class NativeSpillValueCodec {

	/**
	 * The scratch buffer holds 512 chars per chunk at two bytes each.
	 */
	static final int BUFFER_BYTES = 1024;
	/**
	 * This sentinel means no revision has been accepted yet, so storeTerm encodes nothing by ID.
	 */
	private static final long NO_REVISION = Long.MIN_VALUE;
	/**
	 * The three tags must differ from every Value.Type ordinal, because readValue tests them first
	 * and the first byte alone decides the layout that follows.
	 */
	private static final int TAG_SCOPED_BNODE = 124;
	private static final RemoteBNode.CompactSpillScope.Kind[] ORIGIN_KINDS =
			RemoteBNode.CompactSpillScope.Kind.values();
	static final int TAG_STORE_TERM = 125;
	static final int TAG_INTEGER_LITERAL = 126;

	/**
	 * Both reading and writing reuse this buffer, so calls on one instance must not overlap.
	 */
	private final byte[] buffer = new byte[BUFFER_BYTES];
	private final NativeCancellationToken cancellation;
	private final UnaryOperator<Value> representative;
	private final Runnable cooperativePoll;
	private final NativeLmdbQuerySource termSource;
	private final RemoteBNode.CompactSpillScope blankNodeOrigins;
	private long acceptedRevisionId = NO_REVISION;
	private boolean revisionProbed;

	NativeSpillValueCodec(NativeCancellationToken cancellation, UnaryOperator<Value> representative) {
		this(cancellation, representative, null);
	}

	NativeSpillValueCodec(
			NativeCancellationToken cancellation,
			UnaryOperator<Value> representative,
			Runnable cooperativePoll) {
		this(cancellation, representative, cooperativePoll, null);
	}

	NativeSpillValueCodec(
			NativeCancellationToken cancellation,
			UnaryOperator<Value> representative,
			Runnable cooperativePoll,
			NativeLmdbQuerySource termSource) {
		this(cancellation, representative, cooperativePoll, termSource,
				new RemoteBNode.CompactSpillScope());
	}

	NativeSpillValueCodec(
			NativeCancellationToken cancellation,
			UnaryOperator<Value> representative,
			Runnable cooperativePoll,
			NativeLmdbQuerySource termSource,
			RemoteBNode.CompactSpillScope blankNodeOrigins) {
		this.blankNodeOrigins = blankNodeOrigins;
		this.cancellation = cancellation;
		this.representative = representative;
		this.cooperativePoll = cooperativePoll;
		this.termSource = termSource;
	}

	/**
	 * Gives the reader its own cancellation token and a fresh revision-probe state. It shares the
	 * representative mapping, poll hook, term source and blank-node scope, which must match the
	 * writer's for scoped aliases to resolve.
	 */
	NativeSpillValueCodec reader(NativeCancellationToken readerCancellation) {
		return new NativeSpillValueCodec(readerCancellation, representative, cooperativePoll,
				termSource, blankNodeOrigins);
	}

	/**
	 * The scope object is shared with every codec made by reader(), so clearing it here clears it
	 * for them too.
	 */
	void clearBlankNodeOrigins() {
		blankNodeOrigins.clear();
	}

	void write(DataOutput output, Value value) throws IOException {
		write(output, value, 0);
	}

	private void write(DataOutput output, Value value, int depth) throws IOException {
		checkDepth(depth);
		// A dictionary term is written as just its internal ID, and only when storeTerm confirms
		// that the source can resolve that ID again.
		if (termSource != null && value instanceof LmdbValue term && storeTerm(term)) {
			output.writeByte(TAG_STORE_TERM);
			output.writeLong(term.getInternalID());
			return;
		}
		if (value instanceof Literal literal
				&& literal.getCoreDatatype() == CoreDatatype.XSD.INTEGER) {
			// This compact form is used only when the label round-trips through Long.toString. For
			// example, "42" is stored as a long, while "042" or "+42" fall through to the full
			// literal form so that their exact label survives.
			long integer = canonicalLong(literal.getLabel());
			if (integer != Long.MIN_VALUE) {
				output.writeByte(TAG_INTEGER_LITERAL);
				output.writeLong(integer);
				return;
			}
		}
		if (value instanceof BNode node && RemoteBNode.carriesOrigin(node)) {
			writeScopedBlankNode(output, node);
			return;
		}
		// This is the generic layout. It starts with the type ordinal, and readValue must consume
		// the fields in exactly this order.
		output.writeByte(value.getType().ordinal());
		if (value instanceof Literal literal) {
			writeString(output, literal.getLabel());
			String language = literal.getLanguage().orElse(null);
			output.writeBoolean(language != null);
			if (language != null) {
				writeString(output, language);
			}
			writeString(output, literal.getDatatype().stringValue());
			Literal.BaseDirection direction = literal.getBaseDirection();
			// A value of -1 means no base direction. readByte on the read side is signed, so -1
			// comes back intact.
			output.writeByte(direction == null ? -1 : direction.ordinal());
		} else if (value instanceof TripleTerm triple) {
			write(output, triple.getSubject(), depth + 1);
			write(output, triple.getPredicate(), depth + 1);
			write(output, triple.getObject(), depth + 1);
		} else {
			writeString(output, value.stringValue());
		}
	}

	Value read(DataInput input) throws IOException {
		return read(input, 0);
	}

	private Value read(DataInput input, int depth) throws IOException {
		Value value = readValue(input, depth);
		// The mapping is applied to nested triple-term parts too, because readValue recurses
		// through read.
		return representative == null ? value : representative.apply(value);
	}

	private Value readValue(DataInput input, int depth) throws IOException {
		checkDepth(depth);
		SimpleValueFactory factory = SimpleValueFactory.getInstance();
		int type = input.readUnsignedByte();
		if (type == TAG_SCOPED_BNODE) {
			return readScopedBlankNode(input);
		}
		if (type == TAG_STORE_TERM) {
			if (termSource == null) {
				throw new IOException("Spilled dictionary term without a term source");
			}
			Value term = termSource.lazyValue(input.readLong());
			if (term == null) {
				throw new IOException("Spilled dictionary term no longer resolves");
			}
			return term;
		}
		if (type == TAG_INTEGER_LITERAL) {
			return factory.createLiteral(Long.toString(input.readLong()), CoreDatatype.XSD.INTEGER);
		}
		if (type == Value.Type.IRI.ordinal()) {
			return factory.createIRI(readString(input));
		}
		if (type == Value.Type.BNode.ordinal()) {
			return factory.createBNode(readString(input));
		}
		if (type == Value.Type.Literal.ordinal()) {
			String label = readString(input);
			String language = input.readBoolean() ? readString(input) : null;
			String datatype = readString(input);
			int direction = input.readByte();
			if (direction < -1 || direction >= Literal.BaseDirection.values().length) {
				throw new IOException("Invalid spilled literal direction");
			}
			// Without a language the datatype IRI alone rebuilds the literal. With one, the stored
			// datatype is skipped, and the direction picks between a plain language literal and a
			// directional one.
			return language == null
					? factory.createLiteral(label, factory.createIRI(datatype))
					: direction == -1
							? factory.createLiteral(label, language)
							: factory.createLiteral(label, language,
									Literal.BaseDirection.values()[direction]);
		}
		if (type == Value.Type.TripleTerm.ordinal()) {
			Value subject = read(input, depth + 1);
			Value predicate = read(input, depth + 1);
			Value object = read(input, depth + 1);
			// Only a Resource subject and an IRI predicate can form a triple term; other decoded
			// parts are rejected as corrupt input.
			if (subject instanceof Resource resource && predicate instanceof IRI iri) {
				return factory.createTripleTerm(resource, iri, object);
			}
			throw new IOException("Invalid spilled triple term");
		}
		throw new IOException("Invalid spilled RDF term type: " + type);
	}

	private void writeScopedBlankNode(DataOutput output, BNode node) throws IOException {
		// Capturing registers the node's origin in the shared scope. The node ID is written as the
		// alias that restore looks up later.
		RemoteBNode.CompactSpillScope.Origin origin = blankNodeOrigins.capture(node);
		output.writeByte(TAG_SCOPED_BNODE);
		output.writeByte(origin.kind().ordinal());
		writeString(output, node.getID());
		switch (origin.kind()) {
			case GENERATED -> output.writeInt(origin.owner());
			case REPOSITORY -> {
				writeString(output, origin.rawID());
				output.writeBoolean(origin.canonical());
			}
			case REMOTE -> {
				output.writeInt(origin.owner());
				output.writeInt(origin.source());
				writeString(output, origin.rawID());
				output.writeBoolean(origin.canonical());
				output.writeBoolean(origin.foreign());
			}
		}
	}

	private BNode readScopedBlankNode(DataInput input) throws IOException {
		int encodedKind = input.readUnsignedByte();
		if (encodedKind >= ORIGIN_KINDS.length) {
			throw new IOException("Invalid spilled blank-node kind");
		}
		RemoteBNode.CompactSpillScope.Kind kind = ORIGIN_KINDS[encodedKind];
		String alias = readString(input);
		RemoteBNode.CompactSpillScope.Origin origin = switch (kind) {
			// Java evaluates constructor arguments left to right, so the reads happen in the same
			// order as the writes in writeScopedBlankNode.
			case GENERATED -> new RemoteBNode.CompactSpillScope.Origin(kind, input.readInt(), 0, null, false, false);
			case REPOSITORY -> new RemoteBNode.CompactSpillScope.Origin(kind, 0, 0, readString(input),
					input.readBoolean(), false);
			case REMOTE -> new RemoteBNode.CompactSpillScope.Origin(kind, input.readInt(), input.readInt(),
					readString(input), input.readBoolean(), input.readBoolean());
		};
		return blankNodeOrigins.restore(alias, origin);
	}

	/**
	 * The store must be the very object behind the source's ID space, with synthetic sources
	 * unwrapped to their delegate. On the first candidate term the codec resolves that term's ID
	 * once through the source and accepts the revision it comes back with. Later terms are written
	 * by ID only if they carry that same revision. If the probe fails, no term is ever written by
	 * ID for this instance.
	 */
	private boolean storeTerm(LmdbValue term) {
		long id = term.getInternalID();
		ValueStoreRevision revision = term.getValueStoreRevision();
		if (id == -1L || revision == null || revision.getValueStore() == null
				|| revision.getValueStore() != backingIdSpace(termSource)) {
			return false;
		}
		if (!revisionProbed) {
			revisionProbed = true;
			Value probe = termSource.lazyValue(id);
			if (probe instanceof LmdbValue resolved && resolved.getValueStoreRevision() != null
					&& resolved.getValueStoreRevision().getValueStore() == revision.getValueStore()) {
				acceptedRevisionId = resolved.getValueStoreRevision().getRevisionId();
			}
		}
		return acceptedRevisionId != NO_REVISION
				&& revision.getRevisionId() == acceptedRevisionId;
	}

	private static Object backingIdSpace(NativeLmdbQuerySource source) {
		return source instanceof SyntheticValueSource synthetic
				? backingIdSpace(synthetic.delegate) : source.idSpace();
	}

	/**
	 * Long.MIN_VALUE serves as the "not encodable" result. The checks reject an empty label, more
	 * than 19 chars, a leading '+', leading zeros, a lone or zero-led '-' (so "-0" is refused) and
	 * any non-digit. "9223372036854775808" passes the length check but overflows in parseLong and
	 * is refused in the catch.
	 */
	private static long canonicalLong(String label) {
		int length = label.length();
		if (length == 0 || length > 19) {
			return Long.MIN_VALUE;
		}
		char first = label.charAt(0);
		if (first == '+' || first == '0' && length > 1
				|| first == '-' && length == 1 || first == '-' && label.charAt(1) == '0') {
			return Long.MIN_VALUE;
		}
		for (int i = first == '-' ? 1 : 0; i < length; i++) {
			char character = label.charAt(i);
			if (character < '0' || character > '9') {
				return Long.MIN_VALUE;
			}
		}
		try {
			long value = Long.parseLong(label);
			return value == Long.MIN_VALUE ? Long.MIN_VALUE : value;
		} catch (NumberFormatException ignore) {
			return Long.MIN_VALUE;
		}
	}

	/**
	 * The length prefix counts chars, not bytes. Surrogate halves are written as separate chars,
	 * so any Java string round-trips. A 1300-char string goes out in chunks of 512, 512 and 276
	 * chars.
	 */
	void writeString(DataOutput output, String text) throws IOException {
		output.writeInt(text.length());
		for (int from = 0; from < text.length(); ) {
			checkCancelled();
			int chars = Math.min(buffer.length / Character.BYTES, text.length() - from);
			for (int index = 0; index < chars; index++) {
				char ch = text.charAt(from + index);
				buffer[index * 2] = (byte) (ch >>> 8);
				buffer[index * 2 + 1] = (byte) ch;
			}
			output.write(buffer, 0, chars * Character.BYTES);
			from += chars;
		}
	}

	/**
	 * A negative length is treated as corrupt. A short stream makes readFully fail with
	 * EOFException under the DataInput contract.
	 */
	String readString(DataInput input) throws IOException {
		int length = input.readInt();
		if (length < 0) {
			throw new IOException("Invalid spilled lexical length");
		}
		char[] chars = new char[length];
		for (int from = 0; from < length; ) {
			checkCancelled();
			int count = Math.min(buffer.length / Character.BYTES, length - from);
			input.readFully(buffer, 0, count * Character.BYTES);
			for (int index = 0; index < count; index++) {
				chars[from + index] =
						(char) ((buffer[index * 2] & 0xff) << 8 | buffer[index * 2 + 1] & 0xff);
			}
			from += count;
		}
		return new String(chars);
	}

	private void checkDepth(int depth) throws IOException {
		checkCancelled();
		// Each triple-term level adds one to depth, so nesting deeper than 256 stops with an
		// IOException instead of recursing further.
		if (depth > 256) {
			throw new IOException("Spilled triple-term nesting exceeds 256 levels");
		}
	}

	/**
	 * Runs the optional poll hook, the optional cancellation token and the probe-deadline poll, in
	 * that order. It is invoked for every value and every string chunk.
	 */
	private void checkCancelled() {
		if (cooperativePoll != null) {
			cooperativePoll.run();
		}
		if (cancellation != null) {
			cancellation.check();
		}
		LmdbNativeProbeDeadline.poll(0);
	}
}
