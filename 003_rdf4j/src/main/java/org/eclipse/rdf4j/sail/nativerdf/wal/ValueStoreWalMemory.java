/*
 * Bounds and serializes the heap used when WAL values are rebuilt. `createParser` wraps input in a
 * strict UTF-8 reader that skips a byte-order mark. `readString` streams string contents into a
 * `StringCollector`, which holds up to 16K characters in memory and spills longer content to a
 * temporary file as two bytes per character. Spilled strings are rebuilt only after `requireHeap`
 * passes, under the same `ALLOCATION_MONITOR` lock that `allocateBytes` holds. The record-size
 * helpers estimate the memory a record's strings take.
 */
package org.eclipse.rdf4j.sail.nativerdf.wal;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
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

import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.core.ObjectReadContext;
import tools.jackson.core.StreamReadConstraints;
import tools.jackson.core.TokenStreamFactory;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.core.json.JsonFactoryBuilder;

/**
 * Reconstructs WAL strings without first materializing bounded Jackson data in a transient String, enforces per-value
 * memory limits, and serializes those allocations to prevent one large value from causing an unhandled
 * {@link OutOfMemoryError} in a healthy JVM.
 */
@InternalUseOnly
public final class ValueStoreWalMemory {

	/**
	 * The cap is the smaller of 512 MiB and an eighth of the maximum heap, so a 2 GiB heap gives
	 * 256 MiB.
	 */
	static final long MAX_MATERIALIZED_BYTES = Math.min(512L * 1024 * 1024,
			Runtime.getRuntime().maxMemory() / 8);
	static final int MAX_STRING_LENGTH = 512 * 1024 * 1024;

	private static final int BUFFER_BYTES = 8 * 1024;
	private static final int IN_MEMORY_CHARACTERS = 16 * 1024;
	/**
	 * This is a sixteenth of the maximum heap, clamped between 1 MiB and 8 MiB; a 64 MiB heap
	 * gives 4 MiB of reserve added to every heap check.
	 */
	private static final long HEAP_HEADROOM = Math.max(1024L * 1024,
			Math.min(8L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 16));
	private static final boolean COMPACT_STRINGS = compactStringsEnabled();

	/**
	 * The same lock guards `allocateBytes` and the rebuilding of spilled strings, so a heap check
	 * and the allocation that follows it cannot interleave with another thread's.
	 */
	private static final Object ALLOCATION_MONITOR = new Object();
	/**
	 * Each thread gets its own 4096-character buffer, reused by `readString(Reader...)`.
	 */
	private static final ThreadLocal<char[]> READ_BUFFER = ThreadLocal.withInitial(() -> new char[4096]);

	/**
	 * Marks failures raised by the collector, so `readString` can find them inside Jackson's
	 * wrappers; the `IOException` constructor wraps temporary-file errors.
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

	/**
	 * Raised when a character limit or the heap budget is exceeded.
	 */
	static final class LimitExceededException extends MaterializationException {
		private static final long serialVersionUID = 1L;

		LimitExceededException(String message) {
			super(message);
		}
	}

	private ValueStoreWalMemory() {
	}

	/**
	 * Property names are neither canonicalized nor interned, names are capped at 1024 characters,
	 * and strings are capped at `MAX_STRING_LENGTH`.
	 */
	static JsonFactory newJsonFactory() {
		return JsonFactory.builder()
			.disable(TokenStreamFactory.Feature.CANONICALIZE_PROPERTY_NAMES)
			.disable(TokenStreamFactory.Feature.INTERN_PROPERTY_NAMES)
			.streamReadConstraints(StreamReadConstraints.builder()
				.maxStringLength(MAX_STRING_LENGTH)
				.maxNameLength(1024)
				.build())
			.build();
	}

	/**
	 * Rejects invalid bytes instead of replacing them and skips a leading UTF-8 byte-order-mark. Callers that also own
	 * the underlying stream retain its close obligation.
	 */
	static JsonParser createParser(JsonFactory factory, InputStream input) throws IOException {
		// The pushback capacity of 3 lets the probed bytes be returned when they are not the EF BB
		// BF mark, including streams shorter than three bytes.
		PushbackInputStream bytes = new PushbackInputStream(input, 3);
		byte[] prefix = bytes.readNBytes(3);
		if (prefix.length != 3 || prefix[0] != (byte) 0xef || prefix[1] != (byte) 0xbb || prefix[2] != (byte) 0xbf) {
			bytes.unread(prefix);
		}
		// With REPORT, malformed or unmappable input raises an exception instead of being
		// replaced.
		Reader reader = new InputStreamReader(bytes,
				StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT));
		return factory.createParser(ObjectReadContext.empty(), reader);
	}

	/**
	 * Reads the current token as a string. VALUE_STRING contents are collected with spilling to temporary storage;
	 * other tokens use Jackson's coercion.
	 */
	static String readString(JsonParser parser) throws IOException {
		return readString(parser, MAX_STRING_LENGTH);
	}

	static String readString(JsonParser parser, int maximumCharacters) throws IOException {
		if (parser.currentToken() != JsonToken.VALUE_STRING) {
			return parser.getValueAsString("");
		}

		// Try-with-resources deletes any temporary file both after the value is built and on
		// failure.
		try (StringCollector collector = new StringCollector(maximumCharacters)) {
			try {
				parser.readString(collector);
			} catch (RuntimeException failure) {
				// When Jackson wraps the writer's exception in a runtime exception, the cause
				// chain is searched so a `MaterializationException`, including a limit failure,
				// reaches callers as an `IOException`. Other runtime failures are rethrown
				// unchanged.
				for (Throwable cause = failure.getCause(); cause != null; cause = cause.getCause()) {
					if (cause instanceof MaterializationException materializationException) {
						throw materializationException;
					}
				}
				throw failure;
			}
			return collector.value();
		}
	}

	/**
	 * Concatenates the complete contents of the given readers under the same limits as WAL string values.
	 */
	public static String readString(Reader... readers) throws IOException {
		// Readers are drained in order into one collector but are not closed here.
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
	 * With a lexical form of 10 characters, a datatype of 40 and an empty language, the estimate
	 * is 256 + 2 * 50 = 356.
	 */
	static long estimatedRecordBytes(ValueStoreWalRecord record) {
		// Counts two bytes per character whether or not compact strings are enabled.
		return 256 + 2L * ((long) record.lexical().length()
				+ record.datatype().length()
				+ record.language().length());
	}

	/**
	 * Estimates the retained field storage, counting one byte per Latin-1 character when compact strings are enabled.
	 */
	static long retainedRecordBytes(ValueStoreWalRecord record) {
		return 256
				+ retainedStringBytes(record.lexical())
				+ retainedStringBytes(record.datatype())
				+ retainedStringBytes(record.language());
	}

	/**
	 * "abc" counts 3 bytes with compact strings and 6 without; any character above 0xFF switches
	 * to two bytes per character.
	 */
	private static long retainedStringBytes(String value) {
		if (COMPACT_STRINGS) {
			boolean latin1 = true;
			for (int i = 0; latin1 && i < value.length(); i++) {
				latin1 = value.charAt(i) <= 0xff;
			}
			if (latin1) {
				return value.length();
			}
		}
		return 2L * value.length();
	}

	/**
	 * Reads the CompactStrings VM option through the HotSpot diagnostic MXBean, treating it as disabled when it cannot
	 * be read.
	 */
	private static boolean compactStringsEnabled() {
		try {
			HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
			return bean != null && Boolean.parseBoolean(bean.getVMOption("CompactStrings").getValue());
		} catch (IllegalArgumentException | SecurityException | LinkageError unsupported) {
			return false;
		}
	}

	/**
	 * Computed as maximum heap minus currently used heap.
	 */
	private static long availableHeap() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}

	/**
	 * A request that could never fit even in an empty heap fails without triggering garbage
	 * collection. Otherwise, a shortfall triggers one `System.gc()` and a recheck. For example,
	 * with 100 MiB requested, 8 MiB of headroom, a 1 GiB maximum and 950 MiB used, 74 MiB is
	 * available, so collection runs first.
	 */
	private static void requireHeap(long bytes) throws LimitExceededException {
		if (bytes + HEAP_HEADROOM > Runtime.getRuntime().maxMemory()) {
			throw new LimitExceededException("WAL value requires " + bytes
					+ " bytes of transient memory, exceeding the available reconstruction budget");
		}
		if (bytes + HEAP_HEADROOM > availableHeap()) {
			System.gc();
			if (bytes + HEAP_HEADROOM > availableHeap()) {
				throw new LimitExceededException("WAL value requires " + bytes
						+ " bytes of transient memory, exceeding the available reconstruction budget");
			}
		}
	}

	/**
	 * Serializes every bounded WAL-owned byte allocation, so two large values cannot both pass the heap precheck and
	 * jointly cause an unhandled {@link OutOfMemoryError} in the same JVM.
	 */
	public static byte[] allocateBytes(int length) throws IOException {
		synchronized (ALLOCATION_MONITOR) {
			requireHeap(length);
			return new byte[length];
		}
	}

	/**
	 * Collects characters up to `maximumCharacters`, counting them in `length` and tracking
	 * whether every character so far fits in Latin-1.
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
			// Written as a subtraction so that `length + count` cannot overflow an int.
			if (count > maximumCharacters - length) {
				throw new LimitExceededException("WAL string exceeds its " + maximumCharacters + " character limit");
			}

			int end = offset + count;
			// Once any character exceeds 0xFF, `latin1` stays false and scanning stops.
			for (int i = offset; latin1 && i < end; i++) {
				latin1 = chars[i] <= 0xff;
			}
			// Text stays in memory while the total is at most 16,384 characters and nothing has
			// spilled yet; after the first spill, every later write goes to the file.
			if (output == null && length + count <= IN_MEMORY_CHARACTERS) {
				if (small == null) {
					small = new StringBuilder(Math.max(32, count));
				}
				small.append(chars, offset, count);
			} else {
				if (output == null) {
					// Characters already buffered are written first so the file keeps input order.
					// Each character is written as two bytes, high byte first.
					path = Files.createTempFile("rdf4j-wal-string-", ".tmp");
					output = new BufferedOutputStream(Files.newOutputStream(path), BUFFER_BYTES);
					bytes = new byte[BUFFER_BYTES];
					if (small != null) {
						for (int i = 0; i < small.length(); i++) {
							output.write(small.charAt(i) >>> 8);
							output.write(small.charAt(i));
						}
						small = null;
					}
				}
				int end64 = offset + count;
				while (offset < end64) {
					// Each chunk is at most 4096 characters, which fills the 8192-byte buffer.
					int chunk = Math.min(BUFFER_BYTES / 2, end64 - offset);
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
				// An empty string results when nothing was ever written.
				return small == null ? "" : small.toString();
			}
			// Closing flushes the buffered output before the file is read back.
			output.close();
			synchronized (ALLOCATION_MONITOR) {
				return readSpilledString();
			}
		}

		private String readSpilledString() throws IOException {
			// The bytes needed per character are 2 for Latin-1 with compact strings, 3 without
			// them and 5 otherwise, plus one buffer. One million Latin-1 characters with compact
			// strings need 2,008,192 bytes.
			requireHeap((long) length * (latin1 ? (COMPACT_STRINGS ? 2 : 3) : 5) + BUFFER_BYTES);
			try (DataInputStream input = new DataInputStream(
					new BufferedInputStream(Files.newInputStream(path), BUFFER_BYTES))) {
				if (latin1) {
					byte[] compact = new byte[length];
					for (int i = 0; i < length;) {
						int chunk = Math.min(bytes.length / 2, length - i);
						input.readFully(bytes, 0, chunk * 2);
						for (int j = 0; j < chunk; j++) {
							// Only the low byte is kept, because every character here is at most
							// 0xFF.
							compact[i + j] = bytes[j * 2 + 1];
						}
						i += chunk;
					}
					return new String(compact, StandardCharsets.ISO_8859_1);
				}
				char[] wide = new char[length];
				for (int i = 0; i < length;) {
					int chunk = Math.min(bytes.length / 2, length - i);
					input.readFully(bytes, 0, chunk * 2);
					for (int j = 0; j < chunk; j++) {
						// Rebuilds each character from its high and low byte.
						wide[i + j] = (char) (((bytes[j * 2] & 0xff) << 8) | (bytes[j * 2 + 1] & 0xff));
					}
					i += chunk;
				}
				return new String(wide);
			}
		}

		@Override
		public void flush() throws IOException {
			// Only a spilled collector has anything to flush.
			if (output != null) {
				output.flush();
			}
		}

		@Override
		public void close() throws IOException {
			// The temporary file is deleted even when closing the stream fails, and any
			// `IOException` is rethrown as a `MaterializationException`.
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
}
