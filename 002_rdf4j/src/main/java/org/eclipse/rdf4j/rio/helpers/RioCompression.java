/*
 * Detects and applies stream compression for RDF input and output, covering the built-in gzip and
 * zlib deflate codecs, plus zstd and Brotli through optional libraries loaded by reflection. For
 * input, decompressIfDetected peeks at up to twelve leading bytes of a markable stream and matches
 * them against known signatures. If nothing matches, it falls back to the file-name extension, and
 * formats only Commons Compress can decode go through that library with a decoder memory limit.
 * Availability is checked on each lookup, combining library presence with the disabled-encodings
 * system property, so a disabled or absent format is never chosen by detection. Reflective handles
 * are cached in volatile static fields on first use.
 */
package org.eclipse.rdf4j.rio.helpers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Compression formats for RDF files with known magic-number signatures.
 */
public enum RioCompression {
	/**
	 * Available only when the zstd library loads and can compress. The compressing stream wraps
	 * the caller's stream in NonClosingOutputStream, so closing the compressor leaves the caller's
	 * stream open.
	 */
	ZSTD("zstd", Set.of("zst", "zstd")) {
		@Override
		public InputStream decompress(InputStream inputStream) throws IOException {
			return ZstdSupport.decompress(inputStream);
		}

		@Override
		public OutputStream compress(OutputStream outputStream) throws IOException {
			return ZstdSupport.compress(new NonClosingOutputStream(outputStream));
		}

		@Override
		public byte[] compress(byte[] uncompressed) throws IOException {
			return ZstdSupport.compress(uncompressed);
		}

		@Override
		public boolean isAvailable() {
			if (isDisabled()) {
				return false;
			}
			return ZstdSupport.isAvailable();
		}
	},
	/**
	 * Uses the JDK codec, so only the disabled-encodings property can make it unavailable. The
	 * true flag turns on sync flushing, so flush() pushes out the compressed data written so far.
	 */
	GZIP("gzip", Set.of("gz", "gzip")) {
		@Override
		public InputStream decompress(InputStream inputStream) throws IOException {
			return new GZIPInputStream(inputStream);
		}

		@Override
		public OutputStream compress(OutputStream outputStream) throws IOException {
			return new GZIPOutputStream(outputStream, true);
		}
	},
	/**
	 * Reads and writes zlib-wrapped deflate data through the JDK inflater and deflater, with sync
	 * flushing on output as for GZIP.
	 */
	DEFLATE("deflate", Set.of("deflate")) {
		@Override
		public InputStream decompress(InputStream inputStream) {
			return new InflaterInputStream(inputStream);
		}

		@Override
		public OutputStream compress(OutputStream outputStream) {
			return new DeflaterOutputStream(outputStream, true);
		}
	},
	/**
	 * Every compress and decompress call first runs the Brotli loader's availability check. Output
	 * is wrapped so that closing the encoder does not close the caller's stream.
	 */
	BROTLI("br", Set.of("br", "brotli")) {
		@Override
		public InputStream decompress(InputStream inputStream) throws IOException {
			return BrotliSupport.decompress(inputStream);
		}

		@Override
		public OutputStream compress(OutputStream outputStream) throws IOException {
			return BrotliSupport.compress(new NonClosingOutputStream(outputStream));
		}

		@Override
		public boolean isAvailable() {
			if (isDisabled()) {
				return false;
			}
			return BrotliSupport.isAvailable();
		}
	};

	/**
	 * System property containing a comma-separated list of compression encodings, such as {@code zstd}, to disable.
	 */
	public static final String DISABLED_ENCODINGS_PROPERTY = "org.eclipse.rdf4j.rio.compression.disabledEncodings";

	/**
	 * System property containing the maximum decoder memory in KiB for Commons Compress decoders.
	 */
	public static final String MAX_DECODER_MEMORY_KIB_PROPERTY = "org.eclipse.rdf4j.rio.compression.maxDecoderMemoryKiB";

	/**
	 * Default 64 MiB limit.
	 */
	public static final int DEFAULT_MAX_DECODER_MEMORY_KIB = 64 * 1024;

	/**
	 * Covers the longest signature checked, the ten-byte pattern in
	 * AdditionalCompression.detectSignature, and also sets the mark limit and the
	 * BufferedInputStream size used in markable.
	 */
	private static final int SIGNATURE_LENGTH = 12;

	/**
	 * Lowercase token matched against Content-Encoding values and against entries in the
	 * disabled-encodings property.
	 */
	private final String contentEncoding;
	/**
	 * Lowercase extensions compared with the last extension of a file name, without the dot.
	 */
	private final Set<String> fileExtensions;

	RioCompression(String contentEncoding, Set<String> fileExtensions) {
		this.contentEncoding = contentEncoding;
		this.fileExtensions = fileExtensions;
	}

	/**
	 * Returns the lowercase HTTP {@code Content-Encoding} token.
	 */
	public String contentEncoding() {
		return contentEncoding;
	}

	/**
	 * Converts a compressed input stream into its uncompressed form.
	 */
	public abstract InputStream decompress(InputStream inputStream) throws IOException;

	/**
	 * Converts an output stream into a streaming compressor. The returned stream must be closed to finish the
	 * compressed stream.
	 */
	public abstract OutputStream compress(OutputStream outputStream) throws IOException;

	/**
	 * Compresses a byte array.
	 */
	public byte[] compress(byte[] uncompressed) throws IOException {
		// Closing ByteArrayOutputStream has no effect, so the buffer stays readable after the
		// compressor is closed.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Closing the compressor writes any trailer. Reading the buffer before the try block ends
		// would return a truncated stream.
		try (OutputStream outputStream = compress(buffer)) {
			outputStream.write(uncompressed);
		}
		return buffer.toByteArray();
	}

	/**
	 * Completes the compressed stream while keeping the caller's underlying stream open.
	 */
	public void finish(OutputStream outputStream) throws IOException {
		// GZIPOutputStream extends DeflaterOutputStream, so both built-in formats take this
		// branch. finish() writes the remaining data and trailer without closing the underlying
		// stream. Zstd and Brotli streams are closed instead; their NonClosingOutputStream wrapper
		// only flushes, so the caller's stream stays open either way.
		if (outputStream instanceof DeflaterOutputStream) {
			((DeflaterOutputStream) outputStream).finish();
			outputStream.flush();
		} else {
			outputStream.close();
		}
	}

	/**
	 * Returns whether the optional library for this format is available and not disabled by system property.
	 */
	public boolean isAvailable() {
		// The default for the JDK-backed formats. ZSTD and BROTLI override it to also require
		// their library.
		return !isDisabled();
	}

	/**
	 * Detects the compression from the stream signature and source filename, if available, and returns a decompressed
	 * stream. The original stream is returned when no supported compression is detected.
	 */
	public static InputStream decompressIfDetected(InputStream inputStream) throws IOException {
		// A null name skips both file-name fallbacks, so only a signature can trigger
		// decompression.
		return decompressIfDetected(inputStream, null);
	}

	/**
	 * Detects the compression from the stream signature and source filename, if available, and returns a decompressed
	 * stream. The original stream is returned when no supported compression is detected.
	 */
	public static InputStream decompressIfDetected(InputStream inputStream, String fileName) throws IOException {
		// Reads the memory limit from the system property on every call, so a bad value throws
		// IllegalArgumentException here even for uncompressed input.
		return decompressIfDetected(inputStream, fileName, configuredDecoderMemoryLimitKiB());
	}

	static InputStream decompressIfDetected(InputStream inputStream, String fileName, int decoderMemoryLimitKiB)
			throws IOException {
		return decompressIfDetected(inputStream, fileName, decoderMemoryLimitKiB, false);
	}

	static InputStream decompressIfDetected(InputStream inputStream, String fileName, int decoderMemoryLimitKiB,
			boolean literalFileName)
			throws IOException {
		// Validated before any bytes are peeked, so a bad limit fails before the stream is
		// touched.
		Objects.requireNonNull(inputStream, "inputStream must not be null");
		if (decoderMemoryLimitKiB <= 0) {
			throw new IllegalArgumentException(
					MAX_DECODER_MEMORY_KIB_PROPERTY + " must be greater than zero");
		}

		// The source may be a BufferedInputStream wrapping the caller's stream. All later reads
		// and the final return use it, because peeked bytes sit in its buffer.
		InputStream source = markable(inputStream);
		// Content signatures take precedence over the file name. For example, gzip bytes inside a
		// file named data.nt are still decompressed as gzip.
		Optional<RioCompression> compression = forStreamSignature(source);
		if (compression.isPresent()) {
			return compression.get().decompress(source);
		}

		// These formats are recognised only when Commons Compress is present; otherwise detection
		// falls through to the file name.
		Optional<AdditionalCompression> additionalCompression = AdditionalCompression.detectSignature(source);
		if (additionalCompression.isPresent() && CommonsCompressSupport.isAvailable()) {
			return CommonsCompressSupport.decompress(additionalCompression.get(), source, decoderMemoryLimitKiB);
		}

		// Example: for archive.tgz, forFileName finds no match because tgz is in no fileExtensions
		// set. extension then returns tgz and GZIP is chosen. For data.tzst, ZSTD is chosen only
		// if it is available.
		compression = forFileName(fileName, literalFileName);
		String extension = extension(fileName, literalFileName);
		// The compression.isEmpty() checks ensure a direct extension match always wins over these
		// archive shorthands.
		if (compression.isEmpty() && "tgz".equals(extension) && GZIP.isAvailable()) {
			compression = Optional.of(GZIP);
		} else if (compression.isEmpty() && "tzst".equals(extension) && ZSTD.isAvailable()) {
			compression = Optional.of(ZSTD);
		}
		if (compression.isPresent()) {
			return compression.get().decompress(source);
		}

		additionalCompression = AdditionalCompression.forExtension(extension);
		if (additionalCompression.isPresent() && CommonsCompressSupport.isAvailable()) {
			return CommonsCompressSupport.decompress(additionalCompression.get(), source, decoderMemoryLimitKiB);
		}
		// With no signature and no usable extension, this returns an uncompressed stream. Peeked
		// bytes have been reset, so the stream still starts at its first byte.
		return source;
	}

	/**
	 * Returns whether the start of the stream contains a supported compression signature.
	 */
	static boolean hasStreamSignature(InputStream inputStream) throws IOException {
		// Each detector calls mark and reset, so the stream is left at its starting position
		// whatever the outcome.
		InputStream source = markable(inputStream);
		if (forStreamSignature(source).isPresent()) {
			return true;
		}
		return CommonsCompressSupport.isAvailable()
				&& AdditionalCompression.detectSignature(source).isPresent();
	}

	/**
	 * Returns the first decompressor advertised by an HTTP {@code Content-Encoding} header.
	 */
	public static Optional<RioCompression> forContentEncoding(String contentEncoding) {
		if (contentEncoding == null) {
			return Optional.empty();
		}
		// Tokens are tried in header order, and the first available one wins. For example, br,
		// gzip returns BROTLI, or GZIP when BROTLI is disabled or its library is missing. Unknown
		// tokens such as identity are skipped.
		for (String value : contentEncoding.split(",")) {
			String normalized = value.trim().toLowerCase(Locale.ROOT);
			for (RioCompression compression : RioCompression.values()) {
				// Matching is exact after trimming and lowercasing, so aliases other than the
				// stored token are not recognised.
				if (compression.contentEncoding.equals(normalized) && compression.isAvailable()) {
					return Optional.of(compression);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the decompressor implied by file-name extensions such as {@code data.nt.zst} or {@code data.nq.gz}.
	 */
	public static Optional<RioCompression> forFileName(String fileName) {
		return forFileName(fileName, false);
	}

	private static Optional<RioCompression> forFileName(String fileName, boolean literalFileName) {
		if (fileName == null || fileName.isBlank()) {
			return Optional.empty();
		}

		String normalizedFileName = fileName.toLowerCase(Locale.ROOT);
		// In URL mode everything from the first # or ? is dropped. For example, file.gz?download=1
		// becomes file.gz, while in literal mode the ? stays part of the name.
		if (!literalFileName) {
			int fragment = normalizedFileName.indexOf('#');
			if (fragment >= 0) {
				normalizedFileName = normalizedFileName.substring(0, fragment);
			}
			int query = normalizedFileName.indexOf('?');
			if (query >= 0) {
				normalizedFileName = normalizedFileName.substring(0, query);
			}
		}

		// Either slash counts as a separator, so Unix paths, Windows paths and URL paths all
		// reduce to the last name segment.
		int separator = Math.max(normalizedFileName.lastIndexOf('/'), normalizedFileName.lastIndexOf('\\'));
		if (separator >= 0) {
			normalizedFileName = normalizedFileName.substring(separator + 1);
		}

		// Only the last extension is used, so data.nt.gz gives gz. A trailing dot or a name with
		// no dot yields no match.
		int dot = normalizedFileName.lastIndexOf('.');
		if (dot < 0 || dot == normalizedFileName.length() - 1) {
			return Optional.empty();
		}

		String extension = normalizedFileName.substring(dot + 1);
		// Declaration order decides the result; the extension sets do not overlap.
		for (RioCompression compression : RioCompression.values()) {
			if (compression.fileExtensions.contains(extension) && compression.isAvailable()) {
				return Optional.of(compression);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the compression formats which are enabled and whose optional library, if any, is on the class path.
	 */
	public static List<RioCompression> availableEncodings() {
		// The list follows declaration order: ZSTD, GZIP, DEFLATE, BROTLI, leaving out any that
		// are disabled or lack their library.
		return List.of(RioCompression.values()).stream()
				.filter(RioCompression::isAvailable)
				.collect(Collectors.toUnmodifiableList());
	}

	private static Optional<RioCompression> forStreamSignature(InputStream inputStream) throws IOException {
		// readNBytes may return fewer than twelve bytes for short input. An empty stream gives an
		// empty array, which matches no signature.
		inputStream.mark(SIGNATURE_LENGTH);
		byte[] signature = inputStream.readNBytes(SIGNATURE_LENGTH);
		inputStream.reset();

		// Gzip and zstd are checked before zlib because the zlib test is a checksum rule rather
		// than a fixed pattern, so it is the loosest of the three.
		if (isGzip(signature) && GZIP.isAvailable()) {
			return Optional.of(GZIP);
		}
		if (isZstd(signature) && ZSTD.isAvailable()) {
			return Optional.of(ZSTD);
		}
		if (isZlibDeflate(signature) && DEFLATE.isAvailable()) {
			return Optional.of(DEFLATE);
		}
		return Optional.empty();
	}

	private static InputStream markable(InputStream inputStream) {
		// A twelve-byte buffer is enough for mark and reset over one signature peek; streams that
		// already support marks are used unchanged.
		return inputStream.markSupported() ? inputStream : new BufferedInputStream(inputStream, SIGNATURE_LENGTH);
	}

	/**
	 * Removes a known compression extension, converting {@code tar.gz} to {@code tar} and {@code nt.zst} to {@code nt}.
	 */
	static String removeCompressionExtension(String sourceName) {
		return removeCompressionExtension(sourceName, false);
	}

	static String removeCompressionExtension(String sourceName, boolean literalFileName) {
		if (sourceName == null) {
			return null;
		}
		// In URL mode, the query or fragment is kept and reattached after the shortened name.
		int suffixEnd = literalFileName ? sourceName.length() : suffixEnd(sourceName);
		String extension = extension(sourceName, literalFileName);
		if (extension == null) {
			return sourceName;
		}
		// Example: archive.tgz gives substring(0, 11 - 3 - 1), which is archive, plus .tar,
		// resulting in archive.tar.
		if ("tgz".equals(extension)) {
			return sourceName.substring(0, suffixEnd - extension.length() - 1) + ".tar"
					+ sourceName.substring(suffixEnd);
		}
		// Tar shorthands for the Commons Compress formats, plus tzst for zstd, are also rewritten
		// to a .tar extension.
		if (Set.of("tbz", "tbz2", "txz", "tlz", "tlz4", "tsz", "tzst", "taz").contains(extension)) {
			return sourceName.substring(0, suffixEnd - extension.length() - 1) + ".tar"
					+ sourceName.substring(suffixEnd);
		}
		// Extensions of disabled or unavailable built-in formats fail forFileName, but names
		// matched by AdditionalCompression are stripped even when Commons Compress is absent.
		if (forFileName(sourceName, literalFileName).isEmpty()
				&& AdditionalCompression.forExtension(extension).isEmpty()) {
			return sourceName;
		}
		// Example: data.nt.gz?x=1 has suffixEnd 10 and extension gz, so substring(0, 7) + ?x=1
		// gives data.nt?x=1.
		return sourceName.substring(0, suffixEnd - extension.length() - 1) + sourceName.substring(suffixEnd);
	}

	private static int configuredDecoderMemoryLimitKiB() {
		// An unset property gives the default limit of 65536 KiB.
		String configured = System.getProperty(MAX_DECODER_MEMORY_KIB_PROPERTY);
		if (configured == null) {
			return DEFAULT_MAX_DECODER_MEMORY_KIB;
		}
		try {
			// Surrounding whitespace is allowed, so " 128 " gives 128. Zero or a negative value
			// throws; non-numeric text throws with the parse error as cause.
			int value = Integer.parseInt(configured.trim());
			if (value <= 0) {
				throw new IllegalArgumentException(MAX_DECODER_MEMORY_KIB_PROPERTY + " must be greater than zero");
			}
			return value;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(MAX_DECODER_MEMORY_KIB_PROPERTY + " is not a valid integer", e);
		}
	}

	/**
	 * Formats decoded only through Commons Compress. commonsName is the format name passed to its
	 * stream factory, and extensions include tar shorthands such as tbz and txz.
	 */
	private enum AdditionalCompression {
		BZIP2("bzip2", Set.of("bz2", "bzip2", "tbz", "tbz2")),
		XZ("xz", Set.of("xz", "txz")),
		LZMA("lzma", Set.of("lzma", "tlz")),
		LZ4("lz4-framed", Set.of("lz4", "tlz4")),
		SNAPPY("snappy-framed", Set.of("sz", "snappy", "tsz")),
		Z("z", Set.of("z", "taz"));

		private final String commonsName;
		private final Set<String> extensions;

		AdditionalCompression(String commonsName, Set<String> extensions) {
			this.commonsName = commonsName;
			this.extensions = extensions;
		}

		/**
		 * Uses mark and reset like forStreamSignature, so the caller must pass a markable stream;
		 * decompressIfDetected and hasStreamSignature pass one.
		 */
		private static Optional<AdditionalCompression> detectSignature(InputStream inputStream) throws IOException {
			inputStream.mark(SIGNATURE_LENGTH);
			byte[] signature = inputStream.readNBytes(SIGNATURE_LENGTH);
			inputStream.reset();
			// Patterns are compared from the first byte onward, and the first matching entry in
			// this order wins.
			if (startsWith(signature, 'B', 'Z', 'h')) {
				return Optional.of(BZIP2);
			}
			if (startsWith(signature, 0xFD, '7', 'z', 'X', 'Z', 0)) {
				return Optional.of(XZ);
			}
			if (startsWith(signature, 0x04, 0x22, 0x4D, 0x18)) {
				return Optional.of(LZ4);
			}
			if (startsWith(signature, 0xFF, 0x06, 0x00, 0x00, 0x73, 0x4E, 0x61, 0x50, 0x70, 0x59)) {
				return Optional.of(SNAPPY);
			}
			if (startsWith(signature, 0x1F, 0x9D)) {
				return Optional.of(Z);
			}
			return Optional.empty();
		}

		/**
		 * Expects an already lowercased extension, such as the value produced by extension().
		 */
		private static Optional<AdditionalCompression> forExtension(String extension) {
			if (extension == null) {
				return Optional.empty();
			}
			for (AdditionalCompression compression : AdditionalCompression.values()) {
				if (compression.extensions.contains(extension)) {
					return Optional.of(compression);
				}
			}
			return Optional.empty();
		}
	}

	/**
	 * Both bytes are masked with 0xFF because Java bytes are signed; without the mask, values
	 * above 0x7F would never compare equal.
	 */
	private static boolean isGzip(byte[] signature) {
		return signature.length >= 2
				&& (signature[0] & 0xFF) == 0x1F
				&& (signature[1] & 0xFF) == 0x8B;
	}

	private static boolean isZstd(byte[] signature) {
		return signature.length >= 4
				&& (signature[0] & 0xFF) == 0x28
				&& (signature[1] & 0xFF) == 0xB5
				&& (signature[2] & 0xFF) == 0x2F
				&& (signature[3] & 0xFF) == 0xFD;
	}

	private static boolean isZlibDeflate(byte[] signature) {
		if (signature.length < 2) {
			return false;
		}
		// cmf and flg are the first two header bytes as unsigned values.
		int cmf = signature[0] & 0xFF;
		int flg = signature[1] & 0xFF;
		// Requires method 8 in the low nibble, at most 7 in the high nibble, and the 16-bit header
		// divisible by 31. Example: 0x78 0x9C gives 0x789C = 30876 = 31 × 996, so it matches.
		return (cmf & 0x0F) == 8
				&& (cmf >> 4) <= 7
				&& ((cmf << 8) + flg) % 31 == 0;
	}

	/**
	 * Input shorter than the pattern never matches, so truncated or empty streams fall through to
	 * file-name detection.
	 */
	private static boolean startsWith(byte[] actual, int... expected) {
		if (actual.length < expected.length) {
			return false;
		}
		for (int i = 0; i < expected.length; i++) {
			if ((actual[i] & 0xFF) != expected[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reaches Commons Compress only by reflection, so this class loads and runs without that
	 * library.
	 */
	private static final class CommonsCompressSupport {

		private static final String FACTORY = "org.apache.commons.compress.compressors.CompressorStreamFactory";
		private static final String MEMORY_LIMIT_EXCEPTION = "org.apache.commons.compress.MemoryLimitException";
		private static volatile Constructor<?> factoryConstructor;
		private static volatile Method createInputStreamMethod;

		private static InputStream decompress(AdditionalCompression compression, InputStream inputStream,
				int decoderMemoryLimitKiB) throws IOException {
			try {
				// A fresh factory is built per call with true and the KiB limit, so each stream
				// carries the limit in force when the call was made.
				Object factory = factoryConstructor().newInstance(true, decoderMemoryLimitKiB);
				InputStream decompressed = (InputStream) createInputStreamMethod().invoke(factory,
						compression.commonsName, inputStream, true);
				// The memory limit can also be exceeded later, during reads, so the stream is
				// wrapped to translate those failures too.
				return new MemoryLimitTranslatingInputStream(decompressed, decoderMemoryLimitKiB);
			} catch (ReflectiveOperationException e) {
				throw translate(compression.commonsName, e, decoderMemoryLimitKiB);
			}
		}

		/**
		 * Unsynchronised lazy caching: concurrent first calls may each look up the constructor,
		 * but they store the same value, so only one lookup's result is kept.
		 */
		private static Constructor<?> factoryConstructor() throws ReflectiveOperationException {
			Constructor<?> constructor = factoryConstructor;
			if (constructor == null) {
				constructor = Class.forName(FACTORY).getConstructor(boolean.class, int.class);
				factoryConstructor = constructor;
			}
			return constructor;
		}

		private static Method createInputStreamMethod() throws ReflectiveOperationException {
			Method method = createInputStreamMethod;
			if (method == null) {
				method = Class.forName(FACTORY).getMethod("createCompressorInputStream", String.class,
						InputStream.class, boolean.class);
				createInputStreamMethod = method;
			}
			return method;
		}

		private static boolean isAvailable() {
			try {
				// Passing false for initialize checks that the class exists without running its
				// static initialisers. LinkageError covers a present but broken library.
				Class.forName(FACTORY, false, RioCompression.class.getClassLoader());
				return true;
			} catch (ClassNotFoundException | LinkageError e) {
				return false;
			}
		}

		/**
		 * Turns a reflective or read failure into an IOException. Memory-limit breaches become
		 * RDFInputDecoderMemoryLimitException with the needed and allowed KiB.
		 */
		private static IOException translate(String name, Throwable failure, int configuredLimitKiB) {
			Throwable cause = failure;
			// Reflection wraps the library's exception in InvocationTargetException, possibly more
			// than once; unwrapping exposes the real cause.
			while (cause instanceof InvocationTargetException && cause.getCause() != null) {
				cause = cause.getCause();
			}
			// Matched by class name because the exception type cannot be referenced without the
			// optional library on the class path.
			Throwable memoryLimit = findCause(cause, MEMORY_LIMIT_EXCEPTION);
			if (memoryLimit != null) {
				try {
					long required = ((Number) memoryLimit.getClass().getMethod("getMemoryNeededInKb")
							.invoke(memoryLimit)).longValue();
					int limit = ((Number) memoryLimit.getClass().getMethod("getMemoryLimitInKb").invoke(memoryLimit))
							.intValue();
					return new RDFInputDecoderMemoryLimitException(required, limit, memoryLimit);
				} catch (ReflectiveOperationException ignored) {
					// -1 marks the required amount as unknown when the accessors cannot be read,
					// and the configured limit is reported instead.
					return new RDFInputDecoderMemoryLimitException(-1, configuredLimitKiB, memoryLimit);
				}
			}
			// Other IOExceptions pass through unchanged, so ordinary corrupt-input errors keep
			// their type and message.
			if (cause instanceof IOException) {
				return (IOException) cause;
			}
			return new IOException("Could not decompress " + name + " RDF input", cause);
		}

		/**
		 * Walks the whole cause chain and returns the first exception whose exact class name
		 * matches; subclasses are not matched.
		 */
		private static Throwable findCause(Throwable cause, String className) {
			while (cause != null) {
				if (className.equals(cause.getClass().getName())) {
					return cause;
				}
				cause = cause.getCause();
			}
			return null;
		}

		/**
		 * FilterInputStream.read(byte[]) delegates to the three-argument read, so the two read
		 * overrides cover every read path.
		 */
		private static final class MemoryLimitTranslatingInputStream extends FilterInputStream {

			private final int decoderMemoryLimitKiB;

			private MemoryLimitTranslatingInputStream(InputStream inputStream, int decoderMemoryLimitKiB) {
				super(inputStream);
				this.decoderMemoryLimitKiB = decoderMemoryLimitKiB;
			}

			@Override
			public int read() throws IOException {
				try {
					return super.read();
				} catch (IOException e) {
					throw translate("compressed", e, decoderMemoryLimitKiB);
				}
			}

			@Override
			public int read(byte[] bytes, int offset, int length) throws IOException {
				try {
					return super.read(bytes, offset, length);
				} catch (IOException e) {
					throw translate("compressed", e, decoderMemoryLimitKiB);
				}
			}

			@Override
			public long skip(long count) throws IOException {
				try {
					return super.skip(count);
				} catch (IOException e) {
					throw translate("compressed", e, decoderMemoryLimitKiB);
				}
			}
		}
	}

	/**
	 * Reflective bridge to the zstd library, with handles cached the same way as in
	 * CommonsCompressSupport.
	 */
	private static final class ZstdSupport {

		private static final String ZSTD = "com.github.luben.zstd.Zstd";
		private static final String ZSTD_INPUT_STREAM = "com.github.luben.zstd.ZstdInputStream";
		private static final String ZSTD_OUTPUT_STREAM = "com.github.luben.zstd.ZstdOutputStream";
		private static volatile Constructor<?> zstdInputStreamConstructor;
		private static volatile Constructor<?> zstdOutputStreamConstructor;
		private static volatile Method zstdCompressMethod;

		private static InputStream decompress(InputStream inputStream) throws IOException {
			try {
				return (InputStream) zstdInputStreamConstructor().newInstance(inputStream);
			} catch (ReflectiveOperationException e) {
				throw compressionUnavailable(ZSTD_INPUT_STREAM, e);
			}
		}

		private static OutputStream compress(OutputStream outputStream) throws IOException {
			try {
				return (OutputStream) zstdOutputStreamConstructor().newInstance(outputStream);
			} catch (ReflectiveOperationException e) {
				throw compressionUnavailable(ZSTD_OUTPUT_STREAM, e);
			}
		}

		private static byte[] compress(byte[] uncompressed) throws IOException {
			try {
				// The cast to Object passes the array as one argument rather than spreading it as
				// varargs.
				return (byte[]) zstdCompressMethod().invoke(null, (Object) uncompressed);
			} catch (ReflectiveOperationException e) {
				throw compressionUnavailable(ZSTD, e);
			}
		}

		private static Constructor<?> zstdInputStreamConstructor() throws IOException {
			Constructor<?> constructor = zstdInputStreamConstructor;
			if (constructor == null) {
				try {
					constructor = compressionClass(ZSTD_INPUT_STREAM).getConstructor(InputStream.class);
					zstdInputStreamConstructor = constructor;
				} catch (ReflectiveOperationException e) {
					throw compressionUnavailable(ZSTD_INPUT_STREAM, e);
				}
			}
			return constructor;
		}

		private static Constructor<?> zstdOutputStreamConstructor() throws IOException {
			Constructor<?> constructor = zstdOutputStreamConstructor;
			if (constructor == null) {
				try {
					constructor = compressionClass(ZSTD_OUTPUT_STREAM).getConstructor(OutputStream.class);
					zstdOutputStreamConstructor = constructor;
				} catch (ReflectiveOperationException e) {
					throw compressionUnavailable(ZSTD_OUTPUT_STREAM, e);
				}
			}
			return constructor;
		}

		private static Method zstdCompressMethod() throws IOException {
			Method method = zstdCompressMethod;
			if (method == null) {
				try {
					method = compressionClass(ZSTD).getMethod("compress", byte[].class);
					zstdCompressMethod = method;
				} catch (ReflectiveOperationException e) {
					throw compressionUnavailable(ZSTD, e);
				}
			}
			return method;
		}

		/**
		 * Probes with a real compression of an empty array, which fails if the classes or the
		 * native code cannot load. Any such failure counts as unavailable rather than propagating.
		 */
		private static boolean isAvailable() {
			try {
				compress(new byte[0]);
				return true;
			} catch (IOException | RuntimeException | LinkageError e) {
				return false;
			}
		}
	}

	/**
	 * Reflective bridge to the Brotli library. ensureAvailable runs before each stream is created,
	 * so a native-load failure surfaces as an IOException.
	 */
	private static final class BrotliSupport {

		private static final String BROTLI_LOADER = "com.aayushatharva.brotli4j.Brotli4jLoader";
		private static final String BROTLI_INPUT_STREAM = "com.aayushatharva.brotli4j.decoder.BrotliInputStream";
		private static final String BROTLI_OUTPUT_STREAM = "com.aayushatharva.brotli4j.encoder.BrotliOutputStream";
		private static final String BROTLI_PARAMETERS = "com.aayushatharva.brotli4j.encoder.Encoder$Parameters";
		private static volatile Constructor<?> brotliInputStreamConstructor;
		private static volatile Constructor<?> brotliOutputStreamConstructor;
		private static volatile Constructor<?> parametersConstructor;
		private static volatile Method setQualityMethod;
		private static volatile Method ensureAvailabilityMethod;
		private static volatile Class<?> parametersClass;

		private static InputStream decompress(InputStream inputStream) throws IOException {
			ensureAvailable();
			try {
				return (InputStream) brotliInputStreamConstructor().newInstance(inputStream);
			} catch (ReflectiveOperationException e) {
				throw compressionUnavailable(BROTLI_INPUT_STREAM, e);
			}
		}

		private static OutputStream compress(OutputStream outputStream) throws IOException {
			ensureAvailable();
			try {
				Object parameters = parametersConstructor().newInstance();
				// Quality 4 is fixed for every stream; there is no parameter to change it.
				setQualityMethod().invoke(parameters, 4);
				return (OutputStream) brotliOutputStreamConstructor().newInstance(outputStream,
						parameters);
			} catch (ReflectiveOperationException e) {
				throw compressionUnavailable(BROTLI_OUTPUT_STREAM, e);
			}
		}

		private static boolean isAvailable() {
			try {
				ensureAvailable();
				return true;
			} catch (IOException | RuntimeException | LinkageError e) {
				return false;
			}
		}

		private static void ensureAvailable() throws IOException {
			try {
				ensureAvailabilityMethod().invoke(null);
			} catch (ReflectiveOperationException e) {
				throw compressionUnavailable(BROTLI_LOADER, e);
			}
		}

		private static Constructor<?> brotliInputStreamConstructor() throws IOException {
			Constructor<?> constructor = brotliInputStreamConstructor;
			if (constructor == null) {
				try {
					constructor = compressionClass(BROTLI_INPUT_STREAM).getConstructor(InputStream.class);
					brotliInputStreamConstructor = constructor;
				} catch (ReflectiveOperationException e) {
					throw compressionUnavailable(BROTLI_INPUT_STREAM, e);
				}
			}
			return constructor;
		}

		private static Constructor<?> brotliOutputStreamConstructor() throws IOException {
			Constructor<?> constructor = brotliOutputStreamConstructor;
			if (constructor == null) {
				try {
					// The encoder constructor is looked up by its parameter types, so the
					// parameters class must be resolved first.
					constructor = compressionClass(BROTLI_OUTPUT_STREAM)
							.getConstructor(OutputStream.class, parametersClass());
					brotliOutputStreamConstructor = constructor;
				} catch (ReflectiveOperationException e) {
					throw compressionUnavailable(BROTLI_OUTPUT_STREAM, e);
				}
			}
			return constructor;
		}

		private static Constructor<?> parametersConstructor() throws IOException {
			Constructor<?> constructor = parametersConstructor;
			if (constructor == null) {
				try {
					constructor = parametersClass().getConstructor();
					parametersConstructor = constructor;
				} catch (ReflectiveOperationException e) {
					throw compressionUnavailable(BROTLI_PARAMETERS, e);
				}
			}
			return constructor;
		}

		private static Method setQualityMethod() throws IOException {
			Method method = setQualityMethod;
			if (method == null) {
				try {
					method = parametersClass().getMethod("setQuality", int.class);
					setQualityMethod = method;
				} catch (ReflectiveOperationException e) {
					throw compressionUnavailable(BROTLI_PARAMETERS, e);
				}
			}
			return method;
		}

		private static Method ensureAvailabilityMethod() throws IOException {
			Method method = ensureAvailabilityMethod;
			if (method == null) {
				try {
					method = compressionClass(BROTLI_LOADER).getMethod("ensureAvailability");
					ensureAvailabilityMethod = method;
				} catch (ReflectiveOperationException e) {
					throw compressionUnavailable(BROTLI_LOADER, e);
				}
			}
			return method;
		}

		/**
		 * A missing class fails inside compressionClass with an IOException, so no reflective
		 * catch is needed here.
		 */
		private static Class<?> parametersClass() throws IOException {
			Class<?> value = parametersClass;
			if (value == null) {
				value = compressionClass(BROTLI_PARAMETERS);
				parametersClass = value;
			}
			return value;
		}
	}

	/**
	 * Converts a missing or broken class into an IOException, which the isAvailable probes catch
	 * and report as unavailable.
	 */
	private static Class<?> compressionClass(String className) throws IOException {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException | LinkageError e) {
			throw new IOException("Compression library is not available: " + className, e);
		}
	}

	private static IOException compressionUnavailable(String name, ReflectiveOperationException e) {
		// Unwraps one level so that an exception thrown inside the library becomes the direct
		// cause instead of the reflective wrapper.
		Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
		return new IOException("Compression library is not available: " + name, cause);
	}

	/**
	 * Protects the caller's stream when a compressor from an optional library is closed to finish
	 * its data.
	 */
	private static final class NonClosingOutputStream extends FilterOutputStream {

		private NonClosingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void close() throws IOException {
			// Only flushes, so the compressor's close writes its trailer through this wrapper
			// while the wrapped stream stays open.
			flush();
		}
	}

	/**
	 * Reads the property on every call, so changes take effect immediately. Entries are trimmed
	 * and lowercased; for example, " ZSTD , br" disables zstd and Brotli.
	 */
	boolean isDisabled() {
		String disabledEncodings = System.getProperty(DISABLED_ENCODINGS_PROPERTY);
		if (disabledEncodings == null || disabledEncodings.isBlank()) {
			return false;
		}
		for (String disabledEncoding : disabledEncodings.split(",")) {
			if (contentEncoding.equals(disabledEncoding.trim().toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the index of the earliest ? or #, or the length when neither occurs. Example:
	 * a.gz#x?y gives min(6, 4) = 4.
	 */
	private static int suffixEnd(String fileName) {
		int query = fileName.indexOf('?');
		int fragment = fileName.indexOf('#');
		if (query < 0) {
			return fragment < 0 ? fileName.length() : fragment;
		}
		return fragment < 0 ? query : Math.min(query, fragment);
	}

	private static String extension(String fileName) {
		return extension(fileName, false);
	}

	/**
	 * Returns the lowercased last extension of the name part before any query or fragment, or null
	 * when there is none.
	 */
	private static String extension(String fileName, boolean literalFileName) {
		if (fileName == null || fileName.isBlank()) {
			return null;
		}
		int end = literalFileName ? fileName.length() : suffixEnd(fileName);
		// Searching only before end ignores slashes and dots inside a query or fragment.
		int separator = Math.max(fileName.lastIndexOf('/', end - 1), fileName.lastIndexOf('\\', end - 1));
		int dot = fileName.lastIndexOf('.', end - 1);
		// A dot at or before the last separator belongs to a directory, so dir.v1/file gives null.
		// A trailing dot also gives null, and so does a name with no dot, because then both
		// indexes are at most -1.
		if (dot <= separator || dot == end - 1) {
			return null;
		}
		return fileName.substring(dot + 1, end).toLowerCase(Locale.ROOT);
	}
}
