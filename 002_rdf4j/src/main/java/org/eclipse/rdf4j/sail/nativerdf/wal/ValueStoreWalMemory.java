/*
 * Reads JSON string values and raw character streams from WAL frames into Java strings without
 * letting one value exhaust the heap. newJsonFactory and createParser build a parser that drops a
 * UTF-8 BOM and reports malformed bytes. readString streams a string token through
 * StreamingStringParser into a StringCollector. The collector keeps short values in memory and
 * spills long ones to a temporary file. It rebuilds the file's contents only after requireHeap
 * approves the transient allocation, under the same monitor that allocateBytes holds.
 */
package org.eclipse.rdf4j.sail.nativerdf.wal;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.io.IOContext;
import com.fasterxml.jackson.core.json.ReaderBasedJsonParser;
import com.fasterxml.jackson.core.sym.CharsToNameCanonicalizer;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Parses and materializes WAL frames while enforcing their size against the currently available heap.
 */
@InternalUseOnly
public final class ValueStoreWalMemory {

	/**
	 * The lesser of 512 MiB and an eighth of the maximum heap; a 2 GiB heap gives 256 MiB.
	 */
	static final long MAX_MATERIALIZED_BYTES = Math.min(512L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 8);
	static final int MAX_STRING_LENGTH = 512 * 1024 * 1024;

	private static final int BUFFER_BYTES = 8 * 1024;
	private static final int IN_MEMORY_CHARACTERS = 16 * 1024;
	/**
	 * A sixteenth of the maximum heap, clamped between 1 MiB and 8 MiB: a 64 MiB heap gives 4 MiB,
	 * and a 512 MiB heap is capped at 8 MiB.
	 */
	private static final long HEAP_HEADROOM = Math.max(1024L * 1024L,
			Math.min(8L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 16));
	/**
	 * Read once at class initialization and used to estimate how many bytes a Latin-1 string
	 * occupies.
	 */
	private static final boolean COMPACT_STRINGS = compactStringsEnabled();
	/**
	 * Shared by allocateBytes and spilled-string reconstruction, so a heap check and its
	 * allocation run as one step and two threads cannot both pass against the same free memory.
	 */
	private static final Object ALLOCATION_MONITOR = new Object();
	/**
	 * Each thread reuses one 4096-character buffer across calls to readString(Reader...).
	 */
	private static final ThreadLocal<char[]> READ_BUFFER = ThreadLocal.withInitial(() -> new char[4096]);

	/**
	 * Wraps temporary-storage I/O failures; the LimitExceededException subclass marks size or heap
	 * refusals so callers can tell them apart.
	 */
	static class MaterializationException extends IOException {
		private static final long serialVersionUID = 1L;

		MaterializationException(String message) {
			super(message);
		}

		MaterializationException(IOException cause) {
			super("Unable to materialize WAL value using temporary storage", cause);
		}
	}

	static final class LimitExceededException extends MaterializationException {
		private static final long serialVersionUID = 1L;

		LimitExceededException(String message) {
			super(message);
		}
	}

	private ValueStoreWalMemory() {
	}

	/**
	 * Name canonicalization and interning are off, names are capped at 1024 characters, and string
	 * values at MAX_STRING_LENGTH.
	 */
	static JsonFactory newJsonFactory() {
		return new StreamingStringFactory(new JsonFactoryBuilder()
				.disable(JsonFactory.Feature.CANONICALIZE_FIELD_NAMES)
				.disable(JsonFactory.Feature.INTERN_FIELD_NAMES)
				.streamReadConstraints(StreamReadConstraints.builder()
						.maxStringLength(MAX_STRING_LENGTH)
						.maxNameLength(1024)
						.build()));
	}

	static JsonParser createParser(JsonFactory factory, InputStream input) throws IOException {
		PushbackInputStream bytes = new PushbackInputStream(input, 3);
		byte[] prefix = bytes.readNBytes(3);
		// Only an exact EF BB BF prefix is consumed; a shorter or different prefix, even a one- or
		// two-byte input, is pushed back unchanged.
		if (prefix.length != 3 || prefix[0] != (byte) 0xEF || prefix[1] != (byte) 0xBB || prefix[2] != (byte) 0xBF) {
			bytes.unread(prefix);
		}
		// The decoder reports malformed or unmappable input as an error instead of substituting
		// replacement characters.
		Reader reader = new InputStreamReader(bytes, StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT));
		return factory.createParser(reader);
	}

	static String readString(JsonParser parser) throws IOException {
		return readString(parser, MAX_STRING_LENGTH);
	}

	static String readString(JsonParser parser, int maximumCharacters) throws IOException {
		// Non-string tokens fall back to Jackson's text conversion with an empty-string default,
		// bypassing the length limit.
		if (parser.currentToken() != JsonToken.VALUE_STRING) {
			return parser.getValueAsString("");
		}
		try (StringCollector collector = new StringCollector(maximumCharacters)) {
			((StreamingStringParser) parser).readString(collector);
			return collector.value();
		}
	}

	static void skipFully(InputStream input, long remaining) throws IOException {
		while (remaining > 0) {
			long skipped = input.skip(remaining);
			// skip may return 0 before the end of the stream, so a single read tells real progress
			// apart from end of input.
			if (skipped == 0) {
				if (input.read() == -1) {
					throw new EOFException("Truncated WAL frame");
				}
				skipped = 1;
			}
			remaining -= skipped;
		}
	}

	private static final class StreamingStringFactory extends JsonFactory {
		private static final long serialVersionUID = 1L;

		StreamingStringFactory(JsonFactoryBuilder builder) {
			super(builder);
		}

		@Override
		protected JsonParser _createParser(Reader reader, IOContext context) throws IOException {
			return new StreamingStringParser(context, _parserFeatures, reader,
					_rootCharSymbols.makeChild(_factoryFeatures));
		}
	}

	/**
	 * Streams Jackson's decoded JSON string to a writer without first assembling the complete value in memory.
	 */
	private static final class StreamingStringParser extends ReaderBasedJsonParser {

		StreamingStringParser(IOContext context, int features, Reader reader, CharsToNameCanonicalizer symbols) {
			super(context, features, reader, null, symbols);
		}

		void readString(Writer output) throws IOException {
			// If Jackson has already parsed the token, its text is complete and is written out
			// directly.
			if (!_tokenIncomplete) {
				getText(output);
				return;
			}
			// Marking the token consumed stops Jackson from parsing the same string again on the
			// next token.
			_tokenIncomplete = false;
			while (true) {
				if (_inputPtr >= _inputEnd) {
					_loadMoreGuaranteed();
				}
				int start = _inputPtr;
				while (_inputPtr < _inputEnd) {
					char character = _inputBuffer[_inputPtr];
					// Runs of ordinary characters are copied straight from Jackson's input buffer;
					// a quote, a backslash or a control character ends the run.
					if (character == '"' || character == '\\' || character < ' ') {
						break;
					}
					_inputPtr++;
				}
				output.write(_inputBuffer, start, _inputPtr - start);
				// The run reached the end of the buffer, so the loop refills it before looking at
				// the next character.
				if (_inputPtr == _inputEnd) {
					continue;
				}
				char character = _inputBuffer[_inputPtr++];
				if (character == '"') {
					return;
				}
				if (character == '\\') {
					// Escape sequences are decoded by Jackson; a raw control character raises
					// Jackson's unquoted-character error.
					character = _decodeEscaped();
				} else {
					_throwUnquotedSpace(character, "string value");
				}
				output.write(character);
			}
		}
	}

	/**
	 * Materializes character data while enforcing the configured limit and the currently available heap.
	 */
	public static String readString(Reader... readers) throws IOException {
		// The readers are read in order into one collector, so their contents are concatenated
		// under a single MAX_STRING_LENGTH limit.
		try (StringCollector collector = new StringCollector(MAX_STRING_LENGTH)) {
			char[] buffer = READ_BUFFER.get();
			for (Reader reader : readers) {
				int read;
				while ((read = reader.read(buffer)) >= 0) {
					collector.write(buffer, 0, read);
				}
			}
			return collector.value();
		}
	}

	/**
	 * Keeps up to 16384 characters in a StringBuilder and beyond that spills to a temporary file,
	 * two bytes per character with the high byte first. latin1 records whether every character is
	 * at most 0xFF. value must be called before close, because close deletes the file.
	 */
	private static final class StringCollector extends Writer {

		private final int maximumCharacters;
		private StringBuilder small;
		private Path path;
		private OutputStream output;
		private byte[] bytes;
		private int length;
		private boolean latin1 = true;

		StringCollector(int maximumCharacters) {
			this.maximumCharacters = maximumCharacters;
		}

		@Override
		public void write(char[] chars, int offset, int count) throws IOException {
			try {
				writeCharacters(chars, offset, count);
			} catch (MaterializationException e) {
				throw e;
			} catch (IOException e) {
				throw new MaterializationException(e);
			}
		}

		private void writeCharacters(char[] chars, int offset, int count) throws IOException {
			if (count == 0) {
				return;
			}
			// Subtracting instead of adding avoids int overflow; with a maximum of 10, a length of
			// 8 and a count of 3, 3 > 2 throws.
			if (count > maximumCharacters - length) {
				throw new LimitExceededException(
						"WAL string exceeds its " + maximumCharacters + " character limit");
			}
			int end = offset + count;
			// The scan stops at the first character above 0xFF, and the flag never becomes true
			// again.
			for (int i = offset; latin1 && i < end; i++) {
				latin1 = chars[i] <= 0xFF;
			}
			// Once the file is open, every later write goes to it, even a short one, so character
			// order is kept.
			if (output == null && length + count <= IN_MEMORY_CHARACTERS) {
				if (small == null) {
					small = new StringBuilder(Math.max(32, count));
				}
				small.append(chars, offset, count);
			} else {
				if (output == null) {
					path = Files.createTempFile("rdf4j-wal-string-", ".tmp");
					output = new BufferedOutputStream(Files.newOutputStream(path), BUFFER_BYTES);
					bytes = new byte[BUFFER_BYTES];
					// Characters already held in memory are written to the file first, so they
					// stay ahead of the new ones.
					if (small != null) {
						for (int i = 0; i < small.length(); i++) {
							output.write(small.charAt(i) >>> 8);
							output.write(small.charAt(i));
						}
						small = null;
					}
				}
				int end1 = offset + count;
				while (offset < end1) {
					// 4096 characters fill exactly the 8192-byte buffer at two bytes each.
					int chunk = Math.min(4096, end1 - offset);
					for (int i = 0; i < chunk; i++) {
						char ch = chars[offset + i];
						bytes[i * 2] = (byte) (ch >>> 8);
						bytes[i * 2 + 1] = (byte) ch;
					}
					output.write(bytes, 0, chunk * 2);
					offset += chunk;
				}
			}
			length += count;
		}

		String value() throws IOException {
			try {
				return materialize();
			} catch (MaterializationException e) {
				throw e;
			} catch (IOException e) {
				throw new MaterializationException(e);
			}
		}

		private String materialize() throws IOException {
			if (output == null) {
				// Nothing was spilled: the result is the builder's text, or an empty string if
				// nothing was written.
				return small == null ? "" : small.toString();
			}
			// Closing flushes the buffered bytes so the file is complete before it is read back.
			output.close();
			synchronized (ALLOCATION_MONITOR) {
				return readSpilledString();
			}
		}

		private String readSpilledString() throws IOException {
			// Reserves 2, 3 or 5 bytes per character plus one buffer; one million Latin-1
			// characters with compact strings need 2,008,192 bytes.
			requireHeap((long) length * (latin1 ? (COMPACT_STRINGS ? 2 : 3) : 5) + BUFFER_BYTES);
			try (DataInputStream input = new DataInputStream(
					new BufferedInputStream(Files.newInputStream(path), BUFFER_BYTES))) {
				if (latin1) {
					byte[] compact = new byte[length];
					int offset = 0;
					while (offset < length) {
						// Each pass reads up to 4096 characters; readFully throws EOFException if
						// the file is shorter than length implies.
						int chunk = Math.min(bytes.length / 2, length - offset);
						input.readFully(bytes, 0, chunk * 2);
						for (int i = 0; i < chunk; i++) {
							// For Latin-1 content the high byte is always zero, so only the low
							// byte is kept.
							compact[offset + i] = bytes[i * 2 + 1];
						}
						offset += chunk;
					}
					return new String(compact, StandardCharsets.ISO_8859_1);
				}
				char[] wide = new char[length];
				int offset = 0;
				while (offset < length) {
					int chunk = Math.min(bytes.length / 2, length - offset);
					input.readFully(bytes, 0, chunk * 2);
					for (int i = 0; i < chunk; i++) {
						// Masking with 0xFF stops sign extension before the two bytes are joined
						// into one character.
						wide[offset + i] = (char) (((bytes[i * 2] & 0xFF) << 8) | (bytes[i * 2 + 1] & 0xFF));
					}
					offset += chunk;
				}
				return new String(wide);
			}
		}

		@Override
		public void flush() throws IOException {
			if (output != null) {
				output.flush();
			}
		}

		@Override
		public void close() throws IOException {
			// The temporary file is deleted even when closing the stream fails, and failures of
			// either step are wrapped.
			try {
				try {
					if (output != null) {
						output.close();
					}
				} finally {
					if (path != null) {
						Files.deleteIfExists(path);
					}
				}
			} catch (IOException e) {
				throw new MaterializationException(e);
			}
		}
	}

	private static boolean compactStringsEnabled() {
		try {
			HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
			return bean != null && Boolean.parseBoolean(bean.getVMOption("CompactStrings").getValue());
		} catch (IllegalArgumentException | SecurityException | LinkageError unsupported) {
			return false;
		}
	}

	private static long availableHeap() {
		Runtime runtime = Runtime.getRuntime();
		// Heap the JVM has not yet committed counts as available, so the result can exceed
		// freeMemory.
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}

	private static void requireHeap(long bytes) throws LimitExceededException {
		// A request that even an empty heap could not hold is refused at once, without collecting.
		if (bytes + HEAP_HEADROOM > Runtime.getRuntime().maxMemory()) {
			throw new LimitExceededException("WAL value requires " + bytes
					+ " bytes of transient memory, exceeding the available reconstruction budget");
		}
		// If the current free heap is short, one collection is requested and the check repeated; a
		// request of 100 MiB with 8 MiB headroom needs 108 MiB available.
		if (bytes + HEAP_HEADROOM > availableHeap()) {
			System.gc();
			if (bytes + HEAP_HEADROOM > availableHeap()) {
				throw new LimitExceededException("WAL value requires " + bytes
						+ " bytes of transient memory, exceeding the available reconstruction budget");
			}
		}
	}

	/**
	 * Allocates a WAL payload buffer only after verifying that the current heap can hold it.
	 */
	public static byte[] allocateBytes(int length) throws IOException {
		// Holding the monitor keeps the heap check and the allocation atomic with respect to other
		// sized allocations.
		synchronized (ALLOCATION_MONITOR) {
			requireHeap(length);
			return new byte[length];
		}
	}

	static long estimatedRecordBytes(ValueStoreWalRecord record) {
		// Assumes 2 bytes per character; a 10-character lexical form, a 40-character datatype and
		// an empty language give 356.
		return 256L + 2L * ((long) record.lexical().length()
				+ record.datatype().length() + record.language().length());
	}

	static long retainedRecordBytes(ValueStoreWalRecord record) {
		// Counts each string at its actual in-memory size instead of the flat 2-byte estimate.
		return 256L + retainedStringBytes(record.lexical())
				+ retainedStringBytes(record.datatype())
				+ retainedStringBytes(record.language());
	}

	private static long retainedStringBytes(String value) {
		// With compact strings, an all-Latin-1 value costs one byte per character, so "héllo"
		// counts as 5; otherwise each character costs 2.
		if (COMPACT_STRINGS) {
			boolean latin1 = true;
			for (int i = 0; latin1 && i < value.length(); i++) {
				latin1 = value.charAt(i) <= 0xFF;
			}
			if (latin1) {
				return value.length();
			}
		}
		return 2L * value.length();
	}
}
