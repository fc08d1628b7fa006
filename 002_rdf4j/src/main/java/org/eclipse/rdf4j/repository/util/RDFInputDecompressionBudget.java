/*
 * Tracks compressed bytes, expanded bytes and ZIP entries across stacked decoding streams, and
 * throws once a configured limit is passed. Each limit comes from the parser config, or from a JVM
 * system property with the setting's key when the config has no explicit value for it. Callers
 * wrap raw input with compressed and decoded output with expanded. Both wrappers charge the same
 * counters, so the expansion ratio compares totals across every layer. Counters only grow, and
 * bytes reread after a reset are not charged again.
 */
package org.eclipse.rdf4j.repository.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RioSetting;
import org.eclipse.rdf4j.rio.helpers.LongRioSetting;

/**
 * A shared, strictly increasing budget for nested compressed RDF input.
 */
final class RDFInputDecompressionBudget {
	static final String ERROR_PREFIX = "RDF input decompression limit exceeded: ";

	private final long maxExpandedBytes;
	private final long maxExpansionRatio;
	private final long expansionRatioGraceBytes;
	private final long maxNestingDepth;
	private final long maxZipEntries;

	private long compressedBytes;
	private long expandedBytes;
	private long zipEntries;

	RDFInputDecompressionBudget(ParserConfig config) {
		this.maxExpandedBytes = positive(config, RDFLoaderSettings.MAX_EXPANDED_BYTES);
		this.maxExpansionRatio = positive(config, RDFLoaderSettings.MAX_EXPANSION_RATIO);
		this.expansionRatioGraceBytes = nonNegative(config, RDFLoaderSettings.EXPANSION_RATIO_GRACE_BYTES);
		this.maxNestingDepth = nonNegative(config, RDFLoaderSettings.MAX_NESTING_DEPTH);
		this.maxZipEntries = nonNegative(config, RDFLoaderSettings.MAX_ZIP_ENTRIES);
	}

	/**
	 * The caller supplies the depth; with a limit of 8, a depth of 9 fails, and a limit of zero
	 * allows only depth zero.
	 */
	void enterCompressionLayer(long nestingDepth) throws LimitExceededException {
		if (nestingDepth > maxNestingDepth) {
			throw limit("nesting depth " + nestingDepth + " exceeds " + maxNestingDepth);
		}
	}

	/**
	 * The count rises before the check, so with a limit of zero the very first entry fails.
	 */
	void enterZipEntry() throws LimitExceededException {
		zipEntries = add(zipEntries, 1, "ZIP entry count");
		if (zipEntries > maxZipEntries) {
			throw limit("ZIP entry count " + zipEntries + " exceeds " + maxZipEntries);
		}
	}

	InputStream compressed(InputStream in) {
		return new AccountingInputStream(in, true);
	}

	InputStream expanded(InputStream in) {
		return new AccountingInputStream(in, false);
	}

	private void chargeCompressed(long bytes) throws LimitExceededException {
		compressedBytes = add(compressedBytes, bytes, "compressed byte count");
	}

	private void chargeExpanded(long bytes) throws LimitExceededException {
		expandedBytes = add(expandedBytes, bytes, "expanded byte count");
		if (expandedBytes > maxExpandedBytes) {
			throw limit("expanded bytes " + expandedBytes + " exceed " + maxExpandedBytes);
		}
		// Only bytes past the grace allowance are weighed against the ratio: with 1 MiB grace,
		// ratio 200 and 100 compressed bytes, 1,048,676 expanded bytes leave 100 beyond grace,
		// which is under 20,000, so nothing is thrown.
		long beyondGrace = expandedBytes - Math.min(expandedBytes, expansionRatioGraceBytes);
		if (beyondGrace > 0 && exceedsProduct(beyondGrace, compressedBytes, maxExpansionRatio)) {
			throw limit("expansion ratio exceeds " + maxExpansionRatio + ":1 after "
					+ expansionRatioGraceBytes + " grace bytes");
		}
	}

	/**
	 * Zero compressed bytes count as exceeded, so any expansion past the grace with no compressed
	 * input read fails; the multiplier is validated as positive, so the division never divides by
	 * zero.
	 */
	private static boolean exceedsProduct(long left, long right, long multiplier) {
		if (right == 0) {
			return true;
		}
		// an overflowing product cannot be exceeded by any long value
		return right <= Long.MAX_VALUE / multiplier && left > right * multiplier;
	}

	private static long add(long current, long increment, String kind)
			throws LimitExceededException {
		// Negative increments are rejected as well, which keeps every counter non-decreasing.
		if (increment < 0 || current > Long.MAX_VALUE - increment) {
			throw limit(kind + " overflow");
		}
		return current + increment;
	}

	private static long positive(ParserConfig config, LongRioSetting setting) {
		long value = configuredValue(config, setting);
		if (value <= 0) {
			throw invalid(setting, "must be greater than zero");
		}
		return value;
	}

	private static long nonNegative(ParserConfig config, LongRioSetting setting) {
		long value = configuredValue(config, setting);
		if (value < 0) {
			throw invalid(setting, "must not be negative");
		}
		return value;
	}

	/**
	 * An explicit config entry wins; otherwise a set system property overrides the setting
	 * default, and an unparsable one raises IllegalArgumentException.
	 */
	private static long configuredValue(ParserConfig config, LongRioSetting setting) {
		Map<RioSetting<Object>, Object> explicitSettings = config.getSettings();
		if (!explicitSettings.containsKey(setting)) {
			String propertyValue = System.getProperty(setting.getKey());
			if (propertyValue != null) {
				try {
					return Long.parseLong(propertyValue);
				}
				catch (NumberFormatException e) {
					throw invalid(setting, "is not a valid integer", e);
				}
			}
		}
		return config.get(setting).longValue();
	}

	private static IllegalArgumentException invalid(LongRioSetting setting, String reason) {
		return invalid(setting, reason, null);
	}

	private static IllegalArgumentException invalid(LongRioSetting setting, String reason, Throwable cause) {
		return new IllegalArgumentException(
				"Invalid RDF loader setting " + setting.getKey() + ": " + reason, cause);
	}

	private static LimitExceededException limit(String detail) {
		return new LimitExceededException(ERROR_PREFIX + detail);
	}

	/**
	 * Extending IOException lets limit breaches propagate straight out of stream reads; every
	 * message starts with ERROR_PREFIX.
	 */
	static final class LimitExceededException extends IOException {
		private static final long serialVersionUID = 1L;

		private LimitExceededException(String message) {
			super(message);
		}
	}

	private final class AccountingInputStream extends FilterInputStream {
		private final boolean compressed;
		private long position;
		private long highWaterMark;
		private long positionAtMark;

		private AccountingInputStream(InputStream in, boolean compressed) {
			super(in);
			this.compressed = compressed;
		}

		@Override
		public int read() throws IOException {
			int value = super.read();
			if (value >= 0) {
				advance(1);
			}
			return value;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int read = super.read(buffer, offset, length);
			if (read > 0) {
				advance(read);
			}
			return read;
		}

		@Override
		public long skip(long requested) throws IOException {
			long skipped = super.skip(requested);
			if (skipped > 0) {
				advance(skipped);
			}
			return skipped;
		}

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

		/**
		 * Only bytes beyond the furthest position reached so far are charged: with a high-water
		 * mark of 10, a reset to 4 followed by reading 8 bytes reaches 12 and charges just 2.
		 */
		private void advance(long count) throws LimitExceededException {
			long advanced = add(position, count, "stream position");
			long charge = advanced > highWaterMark ? advanced - highWaterMark : 0;
			position = advanced;
			if (charge == 0) {
				return;
			}
			if (compressed) {
				chargeCompressed(charge);
			}
			else {
				chargeExpanded(charge);
			}
			highWaterMark = advanced;
		}
	}
}
