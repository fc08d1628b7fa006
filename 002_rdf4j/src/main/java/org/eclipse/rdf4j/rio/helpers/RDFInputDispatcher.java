/*
 * Routes one RDF input stream, which may be wrapped in ZIP or TAR archives and compression codecs,
 * to a consumer once for each RDF document found inside. The recursive dispatch peeks at marked
 * bytes to recognise ZIP, TAR or a codec and descends one layer per container or codec. At a plain
 * stream it picks a format from the name or the fallback and hands the stream to the consumer. One
 * Budget, created per public call, is shared by every layer and member; it charges bytes read
 * through accounting wrappers, counts entries and depth, and throws a decompression-limit
 * exception once a configured bound is passed. Uncloseable wrappers keep inner readers from
 * closing the caller's stream or an enclosing archive, and TAR is handled by reflection only when
 * its classes load.
 */
package org.eclipse.rdf4j.rio.helpers;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.RioSetting;
import org.eclipse.rdf4j.rio.UnsupportedRDFormatException;

@InternalUseOnly
public final class RDFInputDispatcher {

	/**
	 * Buffer size used when a stream lacks mark support; BufferedInputStream still honours a
	 * larger mark limit, such as the 512-byte TAR peek.
	 */
	private static final int INPUT_BUFFER_SIZE = 1024;
	private static final int TAR_SIGNATURE_LENGTH = 512;
	private static final String LIMIT_PREFIX = "RDF input decompression limit exceeded: ";

	/**
	 * The limits below are read per dispatch by Budget. With the defaults, aggregate expanded
	 * bytes may not pass 4 GiB, the expansion ratio may not pass 200:1 once the first 1 MiB is
	 * excused, layers may not nest past 8, and ZIP entries and all archive entries are each capped
	 * at 50,000.
	 */
	private static final LongRioSetting MAX_EXPANDED_BYTES = new LongRioSetting(
			"org.eclipse.rdf4j.rio.loader.max_expanded_bytes", "Maximum aggregate nested expanded RDF input bytes",
			4_294_967_296L);
	private static final LongRioSetting MAX_EXPANSION_RATIO = new LongRioSetting(
			"org.eclipse.rdf4j.rio.loader.max_expansion_ratio", "Maximum nested RDF input expansion ratio", 200L);
	private static final LongRioSetting EXPANSION_RATIO_GRACE_BYTES = new LongRioSetting(
			"org.eclipse.rdf4j.rio.loader.expansion_ratio_grace_bytes", "RDF input expansion ratio grace bytes",
			1_048_576L);
	private static final LongRioSetting MAX_NESTING_DEPTH = new LongRioSetting(
			"org.eclipse.rdf4j.rio.loader.max_nesting_depth", "Maximum RDF input compression nesting depth", 8L);
	private static final LongRioSetting MAX_ZIP_ENTRIES = new LongRioSetting(
			"org.eclipse.rdf4j.rio.loader.max_zip_entries", "Maximum aggregate RDF input ZIP entries", 50_000L);
	private static final LongRioSetting MAX_ARCHIVE_ENTRIES = new LongRioSetting(
			"org.eclipse.rdf4j.rio.loader.max_archive_entries", "Maximum aggregate RDF input archive entries", 50_000L);

	private final ParserConfig parserConfig;
	/**
	 * Read once at construction from a system property; it is passed to every codec detection this
	 * instance performs.
	 */
	private final int decoderMemoryLimitKiB;

	/**
	 * Fails fast on a null config and on a malformed decoder memory property, so a bad setting
	 * surfaces before any input is read.
	 */
	public RDFInputDispatcher(ParserConfig parserConfig) {
		this.parserConfig = Objects.requireNonNull(parserConfig, "parserConfig must not be null");
		decoderMemoryLimitKiB = configuredDecoderMemoryLimitKiB();
	}

	/**
	 * The caller keeps ownership of input: it is wrapped so that nothing downstream, including the
	 * consumer, can close it. sourceName and fallbackFormat may be null, in which case the format
	 * must come from the other one.
	 */
	public void dispatch(
			InputStream input,
			String sourceName,
			RDFFormat fallbackFormat,
			EntryConsumer consumer
	) throws IOException {
		Objects.requireNonNull(input, "input must not be null");
		Objects.requireNonNull(consumer, "consumer must not be null");

		// A fresh Budget per call makes every limit aggregate over all layers and members of this
		// one input, but not across separate calls.
		Budget budget = new Budget(parserConfig);
		dispatch(new UncloseableInputStream(input), sourceName, fallbackFormat, consumer,
				budget, 0L, false, false);
	}

	/**
	 * Returns how many times the consumer was called beneath this stream. depth counts container
	 * and codec layers entered so far; expandedAccountingActive is true once the stream is already
	 * below the outermost compressed-byte accounting; archiveMember is true for names that came
	 * from an archive entry.
	 */
	private int dispatch(
			InputStream input,
			String sourceName,
			RDFFormat fallbackFormat,
			EntryConsumer consumer,
			Budget budget,
			long depth,
			boolean expandedAccountingActive,
			boolean archiveMember
	) throws IOException {
		// Every detection step below marks, peeks and resets, so the stream must support mark; the
		// order ZIP, TAR signature, TAR name, codec decides which wins when several would match.
		InputStream source = markable(input);

		if (isZip(source)) {
			long archiveDepth = enterLayer(budget, depth);
			return dispatchZip(source, sourceName, fallbackFormat, consumer, budget, archiveDepth,
					expandedAccountingActive);
		}
		if (CommonsTarSupport.isAvailable() && isTarSignature(source)) {
			long archiveDepth = enterLayer(budget, depth);
			return dispatchTar(source, sourceName, fallbackFormat, consumer, budget, archiveDepth,
					expandedAccountingActive);
		}

		// Checked before the name test so that, for example, a stream named data.tar whose bytes
		// carry a codec signature is decoded first rather than read as TAR.
		boolean codecSignature = RioCompression.hasStreamSignature(source);
		// Without a codec signature, a .tar name selects TAR even when the ustar magic is missing.
		if (!codecSignature && CommonsTarSupport.isAvailable()
				&& hasTarExtension(sourceName, archiveMember)) {
			long archiveDepth = enterLayer(budget, depth);
			return dispatchTar(source, sourceName, fallbackFormat, consumer, budget, archiveDepth,
					expandedAccountingActive);
		}
		// Only the outermost stream is charged as compressed bytes; nested layers reuse it
		// unwrapped, so the ratio compares expanded output against what was really read from the
		// caller.
		InputStream compressedInput = expandedAccountingActive ? source : budget.compressed(source);
		// Keep the decoder from closing the source stream when it is closed.
		InputStream decoderSource = new UncloseableInputStream(compressedInput);
		InputStream decompressedInput = RioCompression.decompressIfDetected(
				decoderSource, sourceName, decoderMemoryLimitKiB, archiveMember);

		// Getting a different stream back means a decoder was applied; otherwise decoderSource is
		// plain data and falls through to format detection.
		if (decompressedInput != decoderSource) {
			try (InputStream decoder = decompressedInput) {
				long compressionDepth = enterLayer(budget, depth);
				// Expanded bytes are charged only from the second layer on. For data.ttl.gz.gz,
				// the outer codec reaches depth 1 and is not charged, while the inner codec
				// reaches depth 2 and its output is charged as expanded.
				InputStream nestedInput = compressionDepth > 1L ? budget.expanded(decompressedInput)
						: decompressedInput;
				// The recursion must peek signatures again, and must not close the decoder, which
				// the enclosing try-with-resources closes after draining.
				InputStream recursiveInput = nonClosingMarkable(nestedInput);
				int terminalCount = dispatch(recursiveInput,
						RioCompression.removeCompressionExtension(sourceName, archiveMember),
						fallbackFormat, consumer, budget, compressionDepth, true, archiveMember);
				// Reads whatever the nested dispatch or consumer left unread, so that, where this
				// layer is wrapped for expanded accounting, those bytes are charged before the
				// decoder closes.
				drain(recursiveInput);
				return terminalCount;
			}
		}

		// Member names are used as stored, while a top-level name such as data.ttl?x=1#y is
		// reduced to data.ttl before the extension lookup.
		String formatSourceName = archiveMember ? sourceName : sourceNameWithoutQueryOrFragment(sourceName);
		Optional<RDFFormat> detectedFormat = formatSourceName == null
				? Optional.empty()
				: Rio.getParserFormatForFileName(formatSourceName);
		// Precedence differs by origin: inside an archive the member's own extension beats the
		// fallback, so mixed members each get their own format, while at top level an explicit
		// fallback beats the name.
		RDFFormat format = archiveMember
				? detectedFormat.orElse(fallbackFormat) // Keep archive auto-detection member-local
				: (fallbackFormat != null ? fallbackFormat : detectedFormat.orElse(null));
		// A member with no recognisable format is skipped and counts zero, whereas a top-level
		// input with no format fails at once.
		if (format == null) {
			if (archiveMember) {
				return 0;
			}
			throw new UnsupportedRDFormatException(
					"Could not determine RDF format for input" + (sourceName == null ? "" : ": " + sourceName));
		}

		// At top level this stream carries compressed-byte accounting, so bytes the consumer reads
		// are charged; closing it cannot reach the caller's stream.
		consumer.accept(compressedInput, sourceName, format);
		return 1;
	}

	/**
	 * Each member is dispatched recursively at the archive's depth, so a member may itself be an
	 * archive or compressed file, and its RDF parse errors are rethrown with the member name
	 * appended.
	 */
	private int dispatchZip(
			InputStream input,
			String sourceName,
			RDFFormat fallbackFormat,
			EntryConsumer consumer,
			Budget budget,
			long depth,
			boolean expandedAccountingActive
	) throws IOException {
		InputStream compressedInput = expandedAccountingActive ? input : budget.compressed(input);
		int terminalCount = 0;
		// Closing the ZipInputStream at the end closes compressedInput, whose chain ends in an
		// uncloseable wrapper, so the enclosing stream stays open.
		try (ZipInputStream zipInput = new ZipInputStream(compressedInput)) {
			ZipEntry entry = zipInput.getNextEntry();
			while (entry != null) {
				// Counted before the directory check, so directories also use up the entry limits.
				budget.enterArchiveEntry("ZIP");
				InputStream entryInput = entryInput(zipInput, budget, depth);
				try {
					if (!entry.isDirectory()) {
						terminalCount += dispatch(entryInput, entry.getName(), fallbackFormat,
								consumer, budget, depth, true, true);
					}
					// Unread entry bytes are pulled through the entry wrapper before closeEntry,
					// so expanded accounting at depth above 1 sees the whole entry even when the
					// consumer stopped early.
					drain(entryInput);
					zipInput.closeEntry();
				} catch (RDFParseException e) {
					throw memberParseException(e, entry.getName());
				}
				entry = zipInput.getNextEntry();
			}
		}
		// An archive in which no member reached the consumer, including one holding only
		// directories or unknown formats, is rejected.
		return requireArchiveMember(terminalCount, sourceName);
	}

	/**
	 * Follows the same loop as dispatchZip, but drives the TAR reader through reflection; the loop
	 * ends when the reflected getNextEntry returns null.
	 */
	private int dispatchTar(
			InputStream input,
			String sourceName,
			RDFFormat fallbackFormat,
			EntryConsumer consumer,
			Budget budget,
			long depth,
			boolean expandedAccountingActive
	) throws IOException {
		InputStream compressedInput = expandedAccountingActive ? input : budget.compressed(input);
		int terminalCount = 0;
		try (InputStream tarInput = CommonsTarSupport.open(compressedInput)) {
			Object entry = CommonsTarSupport.nextEntry(tarInput);
			while (entry != null) {
				budget.enterArchiveEntry("TAR");
				InputStream entryInput = entryInput(tarInput, budget, depth);
				String entryName = CommonsTarSupport.name(entry);
				try {
					// Only regular files are dispatched; other entry types are still counted and
					// drained.
					if (CommonsTarSupport.isRegularFile(entry)) {
						terminalCount += dispatch(entryInput, entryName, fallbackFormat, consumer, budget, depth, true,
								true);
					}
					drain(entryInput);
				} catch (RDFParseException e) {
					throw memberParseException(e, entryName);
				}
				entry = CommonsTarSupport.nextEntry(tarInput);
			}
		}
		return requireArchiveMember(terminalCount, sourceName);
	}

	/**
	 * Members of a top-level archive at depth 1 are not charged as expanded bytes, since their
	 * input is already charged as compressed; from depth 2 each member's bytes are.
	 */
	private static InputStream entryInput(InputStream container, Budget budget, long depth) {
		InputStream entry = new UncloseableInputStream(container);
		return depth > 1L ? budget.expanded(entry) : entry;
	}

	/**
	 * terminalCount is the number of consumer calls made for the archive's members, including
	 * those from nested archives or codecs.
	 */
	private static int requireArchiveMember(int terminalCount, String sourceName) {
		if (terminalCount == 0) {
			throw new RDFParseException(
					"No RDF data found in archive" + (sourceName == null ? "" : ": " + sourceName));
		}
		return terminalCount;
	}

	/**
	 * The depth is checked before the layer is opened, so the limit trips on entering the layer
	 * that would pass it, not afterwards.
	 */
	private static long enterLayer(Budget budget, long depth) throws RDFInputDecompressionLimitException {
		long nextDepth = depth + 1L;
		budget.enterLayer(nextDepth);
		return nextDepth;
	}

	/**
	 * Keeps the cause's line and column and chains it; for nested archives the names stack up, as
	 * in "msg in a.ttl in inner.zip".
	 */
	private static RDFParseException memberParseException(RDFParseException cause, String entryName) {
		RDFParseException result = new RDFParseException(cause.getMessage() + " in " + entryName,
				cause.getLineNumber(), cause.getColumnNumber());
		result.initCause(cause);
		return result;
	}

	private static InputStream markable(InputStream input) {
		return input.markSupported() ? input : new BufferedInputStream(input, INPUT_BUFFER_SIZE);
	}

	/**
	 * A FilterInputStream reports its delegate's mark support, so buffering is added only when the
	 * decoder output cannot be marked; the outer wrapper again blocks close.
	 */
	private static InputStream nonClosingMarkable(InputStream input) {
		InputStream nonClosing = new UncloseableInputStream(input);
		return nonClosing.markSupported() ? nonClosing
				: new UncloseableInputStream(new BufferedInputStream(nonClosing, INPUT_BUFFER_SIZE));
	}

	/**
	 * Compares the first four bytes against three fixed four-byte signatures; a stream shorter
	 * than four bytes never matches.
	 */
	private static boolean isZip(InputStream input) throws IOException {
		input.mark(4);
		byte[] signature = input.readNBytes(4);
		input.reset();
		return startsWith(signature, 0x50, 0x4B, 0x03, 0x04)
				|| startsWith(signature, 0x50, 0x4B, 0x05, 0x06)
				|| startsWith(signature, 0x50, 0x4B, 0x07, 0x08);
	}

	/**
	 * Peeks one full TAR header block and resets, so detection consumes nothing.
	 */
	private static boolean isTarSignature(InputStream input) throws IOException {
		input.mark(TAR_SIGNATURE_LENGTH);
		byte[] signature = input.readNBytes(TAR_SIGNATURE_LENGTH);
		input.reset();
		// The length check rejects streams ending before byte 0x105; the five bytes tested at
		// 0x101 spell ustar.
		return signature.length >= 0x106
				&& signature[0x101] == 'u' && signature[0x102] == 's'
				&& signature[0x103] == 't' && signature[0x104] == 'a'
				&& signature[0x105] == 'r';
	}

	/**
	 * Case-insensitive, so DATA.TAR matches; top-level names are matched after removing any query
	 * or fragment.
	 */
	private static boolean hasTarExtension(String sourceName, boolean archiveMember) {
		if (sourceName == null) {
			return false;
		}
		String name = archiveMember ? sourceName : sourceNameWithoutQueryOrFragment(sourceName);
		return name.toLowerCase(Locale.ROOT).endsWith(".tar");
	}

	private static String sourceNameWithoutQueryOrFragment(String sourceName) {
		if (sourceName == null) {
			return null;
		}
		int query = sourceName.indexOf('?');
		int fragment = sourceName.indexOf('#');
		// Cuts at whichever of '?' or '#' comes first. For a.nt#f?x, '#' is at 4 and '?' at 6,
		// giving a.nt.
		int end = query < 0 ? fragment : (fragment < 0 ? query : Math.min(query, fragment));
		return end < 0 ? sourceName : sourceName.substring(0, end);
	}

	private static boolean startsWith(byte[] actual, int... expected) {
		if (actual.length < expected.length) {
			return false;
		}
		for (int i = 0; i < expected.length; i++) {
			// Masking to 0-255 lets signed bytes be compared with the unsigned int values given.
			if ((actual[i] & 0xFF) != expected[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads to end of stream, passing each byte through any accounting wrappers on the way.
	 */
	private static void drain(InputStream input) throws IOException {
		input.transferTo(OutputStream.nullOutputStream());
	}

	/**
	 * Defaults to 64 * 1024 KiB. A value is trimmed before parsing, and a non-integer, zero or
	 * negative value throws IllegalArgumentException.
	 */
	private static int configuredDecoderMemoryLimitKiB() {
		String configured = System.getProperty("org.eclipse.rdf4j.rio.compression.maxDecoderMemoryKiB");
		if (configured == null) {
			return 64 * 1024;
		}
		try {
			int value = Integer.parseInt(configured.trim());
			if (value <= 0) {
				throw new IllegalArgumentException(
						"org.eclipse.rdf4j.rio.compression.maxDecoderMemoryKiB must be greater than zero");
			}
			return value;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(
					"org.eclipse.rdf4j.rio.compression.maxDecoderMemoryKiB is not a valid integer", e);
		}
	}

	@FunctionalInterface
	@InternalUseOnly
	public interface EntryConsumer {

		/**
		 * Called once for each RDF document found. The name is the member name or the input name
		 * with compression extensions removed; closing the stream leaves the caller's input and
		 * any enclosing archive open.
		 */
		void accept(InputStream input, String sourceName, RDFFormat format) throws IOException;
	}

	/**
	 * Mutable counters for one dispatch call; the limits are fixed when it is built and the
	 * counters only grow.
	 */
	private static final class Budget {

		private final long maxExpandedBytes;
		private final long maxExpansionRatio;
		private final long expansionRatioGraceBytes;
		private final long maxNestingDepth;
		private final long maxZipEntries;
		private final long maxArchiveEntries;
		/**
		 * Total bytes read from the outermost stream; the denominator of the expansion ratio.
		 */
		private long compressedBytes;
		private long expandedBytes;
		private long zipEntries;
		private long archiveEntries;

		private Budget(ParserConfig config) {
			maxExpandedBytes = positive(config, MAX_EXPANDED_BYTES);
			maxExpansionRatio = positive(config, MAX_EXPANSION_RATIO);
			expansionRatioGraceBytes = nonNegative(config, EXPANSION_RATIO_GRACE_BYTES);
			// Depth, grace and entry caps may be zero: a depth of 0 rejects any archive or codec
			// layer, and a grace of 0 applies the ratio from the first expanded byte.
			maxNestingDepth = nonNegative(config, MAX_NESTING_DEPTH);
			maxZipEntries = nonNegative(config, MAX_ZIP_ENTRIES);
			maxArchiveEntries = nonNegative(config, MAX_ARCHIVE_ENTRIES);
		}

		private void enterLayer(long depth) throws RDFInputDecompressionLimitException {
			if (depth > maxNestingDepth) {
				throw limit("nesting depth " + depth + " exceeds " + maxNestingDepth);
			}
		}

		/**
		 * Increments before comparing, so with a cap of 50,000 the 50,001st entry throws; ZIP
		 * entries count against both caps.
		 */
		private void enterArchiveEntry(String kind) throws RDFInputDecompressionLimitException {
			archiveEntries = add(archiveEntries, 1L, "archive entry count");
			if (archiveEntries > maxArchiveEntries) {
				throw limit("archive entry count " + archiveEntries + " exceeds " + maxArchiveEntries);
			}
			if ("ZIP".equals(kind)) {
				zipEntries = add(zipEntries, 1L, "ZIP entry count");
				if (zipEntries > maxZipEntries) {
					throw limit("ZIP entry count " + zipEntries + " exceeds " + maxZipEntries);
				}
			}
		}

		private InputStream compressed(InputStream input) {
			return new AccountingInputStream(input, true);
		}

		private InputStream expanded(InputStream input) {
			return new AccountingInputStream(input, false);
		}

		private void chargeCompressed(long count) throws RDFInputDecompressionLimitException {
			compressedBytes = add(compressedBytes, count, "compressed byte count");
		}

		/**
		 * The ratio excuses the first expansionRatioGraceBytes. With grace 1,048,576, ratio 200
		 * and 10,000 compressed bytes, 3,048,576 expanded bytes gives 2,000,000 ratio bytes,
		 * exactly 10,000 * 200, which passes; one more byte throws.
		 */
		private void chargeExpanded(long count) throws RDFInputDecompressionLimitException {
			expandedBytes = add(expandedBytes, count, "expanded byte count");
			if (expandedBytes > maxExpandedBytes) {
				throw limit("expanded bytes " + expandedBytes + " exceed " + maxExpandedBytes);
			}
			long ratioBytes = expandedBytes - Math.min(expandedBytes, expansionRatioGraceBytes);
			if (ratioBytes > 0 && exceedsProduct(ratioBytes, compressedBytes, maxExpansionRatio)) {
				throw limit("expansion ratio exceeds " + maxExpansionRatio + ":1 after "
						+ expansionRatioGraceBytes + " grace bytes");
			}
		}

		/**
		 * With no compressed bytes read yet, any positive value counts as exceeding. When left *
		 * right would overflow, the product counts as not exceeded.
		 */
		private static boolean exceedsProduct(long value, long left, long right) {
			return left == 0L || left <= Long.MAX_VALUE / right && value > left * right;
		}

		/**
		 * A negative increment or an overflowing sum is reported as a limit breach instead of
		 * wrapping around.
		 */
		private static long add(long value, long increment, String label)
				throws RDFInputDecompressionLimitException {
			if (increment < 0L || value > Long.MAX_VALUE - increment) {
				throw limit(label + " overflow");
			}
			return value + increment;
		}

		private static long positive(ParserConfig config, LongRioSetting setting) {
			long value = configuredValue(config, setting);
			if (value <= 0L) {
				throw invalid(setting, "must be greater than zero");
			}
			return value;
		}

		private static long nonNegative(ParserConfig config, LongRioSetting setting) {
			long value = configuredValue(config, setting);
			if (value < 0L) {
				throw invalid(setting, "must not be negative");
			}
			return value;
		}

		/**
		 * An explicit ParserConfig setting wins; otherwise a system property named by the
		 * setting's key is parsed untrimmed, and without one config.get supplies the value.
		 */
		private static long configuredValue(ParserConfig config, LongRioSetting setting) {
			Map<RioSetting<Object>, Object> explicitlyConfigured = config.getSettings();
			if (!explicitlyConfigured.containsKey(setting)) {
				String property = System.getProperty(setting.getKey());
				if (property != null) {
					try {
						return Long.parseLong(property);
					} catch (NumberFormatException e) {
						throw invalid(setting, "is not a valid integer", e);
					}
				}
			}
			return config.get(setting);
		}

		private static IllegalArgumentException invalid(LongRioSetting setting, String reason) {
			return invalid(setting, reason, null);
		}

		private static IllegalArgumentException invalid(LongRioSetting setting, String reason, Throwable cause) {
			return new IllegalArgumentException(
					"Invalid RDF loader setting " + setting.getKey() + ": " + reason, cause);
		}

		private static RDFInputDecompressionLimitException limit(String detail) {
			return new RDFInputDecompressionLimitException(LIMIT_PREFIX + detail);
		}

		/**
		 * An inner class, so every read charges the enclosing Budget; compressed picks which
		 * counter and checks apply.
		 */
		private final class AccountingInputStream extends FilterInputStream {

			private final boolean compressed;
			/**
			 * Logical offset from the first byte, moved back by reset; highWaterMark is the
			 * furthest offset ever charged.
			 */
			private long position;
			private long highWaterMark;
			private long positionAtMark;

			private AccountingInputStream(InputStream input, boolean compressed) {
				super(input);
				this.compressed = compressed;
			}

			@Override
			public int read() throws IOException {
				int value = super.read();
				if (value >= 0) {
					advance(1L);
				}
				return value;
			}

			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				int count = super.read(buffer, offset, length);
				if (count > 0) {
					advance(count);
				}
				return count;
			}

			@Override
			public long skip(long count) throws IOException {
				long skipped = super.skip(count);
				if (skipped > 0L) {
					advance(skipped);
				}
				return skipped;
			}

			/**
			 * Records the logical position with the delegate's mark so reset can rewind it; the
			 * high-water mark is not rewound.
			 */
			@Override
			public synchronized void mark(int readLimit) {
				super.mark(readLimit);
				positionAtMark = position;
			}

			@Override
			public synchronized void reset() throws IOException {
				super.reset();
				position = positionAtMark;
			}

			// Bytes re-read after a reset are charged only once, past the high-water mark.
			private void advance(long count) throws RDFInputDecompressionLimitException {
				// After mark at 0, reading 4 bytes charges 4 and sets the high-water mark to 4;
				// after reset, re-reading those 4 bytes charges 0, and only bytes beyond offset 4
				// are charged.
				long nextPosition = Budget.add(position, count, "stream position");
				long newlyObserved = nextPosition > highWaterMark ? nextPosition - highWaterMark : 0L;
				position = nextPosition;
				if (newlyObserved == 0) {
					return;
				}
				if (compressed) {
					chargeCompressed(newlyObserved);
				} else {
					chargeExpanded(newlyObserved);
				}
				highWaterMark = nextPosition;
			}
		}
	}

	/**
	 * Prevents TAR from closing the ZIP/TAR container when an entry closes, and prevents codec/RDF terminal
	 * detectors from closing the active entry. The original stream is closed by the caller that opened it.
	 */
	private static final class UncloseableInputStream extends FilterInputStream {

		private UncloseableInputStream(InputStream input) {
			super(input);
		}

		@Override
		public void close() {
		}
	}

	/**
	 * Reaches TAR reading through reflection, so this class needs no compile-time dependency on
	 * those libraries.
	 */
	private static final class CommonsTarSupport {

		private static final String TAR_INPUT =
				"org.apache.commons.compress.archivers.tar.TarArchiveInputStream";
		// Checked together with TAR_INPUT to decide whether TAR support is available.
		private static final String COMMONS_IO_SENTINEL = "org.apache.commons.io.input.BoundedInputStream";

		private static volatile Constructor<?> constructor;
		private static volatile Method nextEntry;
		private static volatile Method entryName;
		private static volatile Method entryLinkFlag;

		/**
		 * Both classes must load, without being initialised; any load failure disables every TAR
		 * path in dispatch.
		 */
		private static boolean isAvailable() {
			try {
				ClassLoader loader = RDFInputDispatcher.class.getClassLoader();
				Class.forName(TAR_INPUT, false, loader);
				Class.forName(COMMONS_IO_SENTINEL, false, loader);
				return true;
			} catch (ClassNotFoundException | LinkageError e) {
				return false;
			}
		}

		private static InputStream open(InputStream input) throws IOException {
			try {
				return (InputStream) constructor().newInstance(input);
			} catch (ReflectiveOperationException | LinkageError e) {
				throw failure("open TAR input", e);
			}
		}

		private static Object nextEntry(InputStream tarInput) throws IOException {
			try {
				return nextEntry().invoke(tarInput);
			} catch (ReflectiveOperationException e) {
				throw failure("read TAR entry", e);
			}
		}

		private static String name(Object entry) throws IOException {
			try {
				return (String) entryName(entry.getClass()).invoke(entry);
			} catch (ReflectiveOperationException e) {
				throw failure("read TAR entry name", e);
			}
		}

		private static boolean isRegularFile(Object entry) throws IOException {
			try {
				// The TAR format marks a regular file with either a NUL or an ASCII '0' type flag.
				byte linkFlag = ((Number) entryLinkFlag(entry.getClass()).invoke(entry)).byteValue();
				return linkFlag == 0 || linkFlag == '0';
			} catch (ReflectiveOperationException e) {
				throw failure("inspect TAR entry", e);
			}
		}

		/**
		 * This and the lookups below resolve on first use and store the result in a volatile
		 * field; concurrent first calls may each do the lookup, and the last write wins.
		 */
		private static Constructor<?> constructor() throws ReflectiveOperationException {
			Constructor<?> value = constructor;
			if (value == null) {
				value = Class.forName(TAR_INPUT).getConstructor(InputStream.class);
				constructor = value;
			}
			return value;
		}

		private static Method nextEntry() throws ReflectiveOperationException {
			Method value = nextEntry;
			if (value == null) {
				value = Class.forName(TAR_INPUT).getMethod("getNextEntry");
				nextEntry = value;
			}
			return value;
		}

		private static Method entryName(Class<?> entryClass) throws ReflectiveOperationException {
			Method value = entryName;
			if (value == null) {
				value = entryClass.getMethod("getName");
				entryName = value;
			}
			return value;
		}

		private static Method entryLinkFlag(Class<?> entryClass) throws ReflectiveOperationException {
			Method value = entryLinkFlag;
			if (value == null) {
				value = entryClass.getMethod("getLinkFlag");
				entryLinkFlag = value;
			}
			return value;
		}

		/**
		 * Unwraps a reflected call's target exception, so an IOException from the TAR reader
		 * propagates unchanged while anything else is wrapped with the operation name.
		 */
		private static IOException failure(String operation, Throwable failure) {
			Throwable cause = failure instanceof InvocationTargetException && failure.getCause() != null
					? failure.getCause()
					: failure;
			if (cause instanceof IOException) {
				return (IOException) cause;
			}
			return new IOException("Could not " + operation, cause);
		}
	}
}
