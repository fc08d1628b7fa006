/*
 * Serializes RDF values to and from spill streams as a one-byte tag followed by a payload.
 * Dictionary terms from the term source's id space whose revision matches the one probed on first
 * use are written as their internal id, and canonical xsd:integer literals as a long. Other values
 * are written by type with their strings, and triple terms recursively as their three components.
 * Reading reverses this and applies the representative mapping to every decoded value, triple
 * components included. Strings pass through one shared scratch buffer, and each value and string
 * chunk polls for cancellation.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.lmdb.ValueStoreRevision;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

final class NativeSpillValueCodec {
	/**
	 * Scratch buffer size; strings move 512 chars per chunk at two bytes each.
	 */
	static final int BUFFER_BYTES = 1024;
	/**
	 * These tags share the byte used for Value.Type ordinals, so they must differ from every
	 * ordinal.
	 */
	static final int TAG_STORE_TERM = 125;
	static final int TAG_INTEGER_LITERAL = 126;
	/**
	 * Marks that no revision has been accepted; while it holds, no term uses the id encoding.
	 */
	private static final long NO_REVISION = Long.MIN_VALUE;
	private final byte[] buffer = new byte[BUFFER_BYTES];
	private final NativeCancellationToken cancellation;
	private final UnaryOperator<Value> representative;
	private final Runnable cooperativePoll;
	private final NativeLmdbQuerySource termSource;
	/**
	 * Set by the one-time probe in storeTerm; after the probe, only terms of this revision are
	 * written by id.
	 */
	private long acceptedRevisionId = NO_REVISION;
	private boolean revisionProbed;

	NativeSpillValueCodec(NativeCancellationToken cancellation, UnaryOperator<Value> representative) {
		this(cancellation, representative, null);
	}

	NativeSpillValueCodec(NativeCancellationToken cancellation, UnaryOperator<Value> representative,
			Runnable cooperativePoll) {
		this(cancellation, representative, cooperativePoll, null);
	}

	NativeSpillValueCodec(NativeCancellationToken cancellation, UnaryOperator<Value> representative,
			Runnable cooperativePoll, NativeLmdbQuerySource termSource) {
		this.cancellation = cancellation;
		this.representative = representative;
		this.cooperativePoll = cooperativePoll;
		this.termSource = termSource;
	}

	void write(DataOutput output, Value value) throws IOException {
		write(output, value, 0);
	}

	private void write(DataOutput output, Value value, int depth) throws IOException {
		checkDepth(depth);
		// The id encoding applies only when a term source exists to resolve the id again on read.
		if (termSource != null && value instanceof LmdbValue term && storeTerm(term)) {
			output.writeByte(TAG_STORE_TERM);
			output.writeLong(term.getInternalID());
			return;
		}
		// Integers whose label round-trips through Long.toString are stored as a long. Others,
		// such as "007" or "+5", fall through to the full literal form.
		if (value instanceof Literal literal && literal.getCoreDatatype() == CoreDatatype.XSD.INTEGER) {
			long integer = canonicalLong(literal.getLabel());
			if (integer != Long.MIN_VALUE) {
				output.writeByte(TAG_INTEGER_LITERAL);
				output.writeLong(integer);
				return;
			}
		}
		// Fallback form: the Value.Type ordinal, then the lexical form. Literals add an optional
		// language, the datatype IRI and a direction byte, with -1 for none.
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
			output.writeByte(direction == null ? -1 : direction.ordinal());
		}
		else if (value instanceof TripleTerm triple) {
			write(output, triple.getSubject(), depth + 1);
			write(output, triple.getPredicate(), depth + 1);
			write(output, triple.getObject(), depth + 1);
		}
		else {
			writeString(output, value.stringValue());
		}
	}

	Value read(DataInput input) throws IOException {
		return read(input, 0);
	}

	private Value read(DataInput input, int depth) throws IOException {
		Value value = readValue(input, depth);
		// The mapping also applies to nested triple components, since they are decoded through
		// this method.
		return representative == null ? value : representative.apply(value);
	}

	private Value readValue(DataInput input, int depth) throws IOException {
		checkDepth(depth);
		SimpleValueFactory factory = SimpleValueFactory.getInstance();
		int type = input.readUnsignedByte();
		if (type == TAG_STORE_TERM) {
			if (termSource == null) {
				throw new IOException("Spilled dictionary term without a term source");
			}
			// The id is resolved lazily; a null result means it no longer maps to a value.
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
			// Without a language tag the direction byte is not used; with one, -1 means no
			// direction.
			return language == null ? factory.createLiteral(label, factory.createIRI(datatype))
					: direction == -1 ? factory.createLiteral(label, language)
							: factory.createLiteral(label, language, Literal.BaseDirection.values()[direction]);
		}
		if (type == Value.Type.TripleTerm.ordinal()) {
			Value subject = read(input, depth + 1);
			Value predicate = read(input, depth + 1);
			Value object = read(input, depth + 1);
			// The components must form a valid triple: a resource subject and an IRI predicate.
			if (subject instanceof Resource resource && predicate instanceof IRI iri) {
				return factory.createTripleTerm(resource, iri, object);
			}
			throw new IOException("Invalid spilled triple term");
		}
		throw new IOException("Invalid spilled RDF term type: " + type);
	}

	/**
	 * Accepts a term only if it has an id, its value store is the term source's backing id space,
	 * and its revision matches the one learned by probing the first candidate's id. If that probe
	 * fails, this codec never writes any term by id.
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
		return acceptedRevisionId != NO_REVISION && revision.getRevisionId() == acceptedRevisionId;
	}

	/**
	 * Unwraps nested SyntheticValueSource delegates to reach the source whose id space is
	 * compared.
	 */
	private static Object backingIdSpace(NativeLmdbQuerySource source) {
		return source instanceof SyntheticValueSource synthetic ? backingIdSpace(synthetic.delegate)
				: source.idSpace();
	}

	/**
	 * Returns the label's value only when the label is exactly what Long.toString produces,
	 * otherwise Long.MIN_VALUE as a no-match marker. "42" gives 42 and "-7" gives -7, while "",
	 * "+1", "042", "-", "-0" and 20-character labels are rejected; 19-digit labels that overflow
	 * are caught.
	 */
	private static long canonicalLong(String label) {
		int length = label.length();
		if (length == 0 || length > 19) {
			return Long.MIN_VALUE;
		}
		char first = label.charAt(0);
		if (first == '+' || first == '0' && length > 1 || first == '-'
				&& (length == 1 || label.charAt(1) == '0')) {
			return Long.MIN_VALUE;
		}
		for (int i = first == '-' ? 1 : 0; i < length; i++) {
			char ch = label.charAt(i);
			if (ch < '0' || ch > '9') {
				return Long.MIN_VALUE;
			}
		}
		try {
			long parsed = Long.parseLong(label);
			return parsed == Long.MIN_VALUE ? Long.MIN_VALUE : parsed;
		}
		catch (NumberFormatException overflow) {
			return Long.MIN_VALUE;
		}
	}

	/**
	 * Writes the char count, then each char as two big-endian bytes, 512 chars per chunk through
	 * the shared buffer; an empty string writes only the count. Because the buffer is shared, one
	 * codec instance must not be used by two threads at once.
	 */
	void writeString(DataOutput output, String text) throws IOException {
		output.writeInt(text.length());
		for (int from = 0; from < text.length();) {
			checkCancelled();
			int chars = Math.min(buffer.length / 2, text.length() - from);
			for (int index = 0; index < chars; index++) {
				char ch = text.charAt(from + index);
				buffer[index * 2] = (byte) (ch >>> 8);
				buffer[index * 2 + 1] = (byte) ch;
			}
			output.write(buffer, 0, chars * 2);
			from += chars;
		}
	}

	/**
	 * Reverses writeString. A negative count is rejected, and a truncated stream ends in an
	 * EOFException from readFully.
	 */
	String readString(DataInput input) throws IOException {
		int length = input.readInt();
		if (length < 0) {
			throw new IOException("Invalid spilled lexical length");
		}
		char[] chars = new char[length];
		for (int from = 0; from < length;) {
			checkCancelled();
			int count = Math.min(buffer.length / 2, length - from);
			input.readFully(buffer, 0, count * 2);
			for (int index = 0; index < count; index++) {
				chars[from + index] = (char) (((buffer[index * 2] & 0xff) << 8)
						| (buffer[index * 2 + 1] & 0xff));
			}
			from += count;
		}
		return new String(chars);
	}

	/**
	 * Polls cancellation and caps triple-term nesting at 256 levels, which bounds the recursion on
	 * both write and read.
	 */
	private void checkDepth(int depth) throws IOException {
		checkCancelled();
		if (depth > 256) {
			throw new IOException("Spilled triple-term nesting exceeds 256 levels");
		}
	}

	/**
	 * Each call polls all three cancellation sources: the cooperative poll, the token and the
	 * probe deadline.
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
