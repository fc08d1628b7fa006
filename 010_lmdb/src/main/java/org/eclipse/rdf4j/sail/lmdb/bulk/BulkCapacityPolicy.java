package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Target LMDB map capacity. The default derives additional room from the loaded quad count; an explicit value requests
 * a minimum map size in bytes.
 */
@Experimental
public final class BulkCapacityPolicy {

	/**
	 * The three policy kinds are told apart only by these two fields: a positive minimumBytes, a
	 * non-null factor, or neither for this default.
	 */
	private static final BulkCapacityPolicy DEFAULT = new BulkCapacityPolicy(0, null);

	private static final BigDecimal MAXIMUM_ITEM_COUNT = BigDecimal.valueOf(Long.MAX_VALUE);

	private final long minimumBytes;

	private final BigDecimal factor;

	private BulkCapacityPolicy(long minimumBytes, BigDecimal factor) {
		this.minimumBytes = minimumBytes;
		this.factor = factor;
	}

	/**
	 * The default capacity policy: derives additional room from the loaded quad count.
	 *
	 * @return a policy applying a headroom of one tenth with a 100 000 quad cap
	 */
	public static BulkCapacityPolicy defaultHeadroom() {
		return DEFAULT;
	}

	/**
	 * A policy requesting an explicit map size.
	 *
	 * @param bytes the requested map size in bytes, must be positive
	 * @return a policy with an explicit minimum capacity
	 */
	public static BulkCapacityPolicy minimumBytes(long bytes) {
		if (bytes <= 0) {
			throw new IllegalArgumentException("Minimum capacity bytes must be positive");
		}
		return new BulkCapacityPolicy(bytes, null);
	}

	/**
	 * A policy sizing the map from the total quad count the load is expected to reach, expressed as a factor of the
	 * loaded quad count. A factor of 4 keeps room for three times the quads already present; a factor of 1 leaves none.
	 *
	 * @param factor the target total quad count relative to the loaded quad count, must be finite and at least 1
	 * @return a policy with a factor based capacity
	 */
	public static BulkCapacityPolicy factor(double factor) {
		if (!Double.isFinite(factor)) {
			throw new IllegalArgumentException("Capacity factor must be finite and at least 1");
		}
		// BigDecimal.valueOf goes through Double.toString, so 1.1 becomes exactly 1.1 rather than
		// its longer binary expansion.
		return factor(BigDecimal.valueOf(factor));
	}

	private static BulkCapacityPolicy factor(BigDecimal factor) {
		if (factor.compareTo(BigDecimal.ONE) < 0) {
			throw new IllegalArgumentException("Capacity factor must be finite and at least 1");
		}
		// Stripping trailing zeros makes 2 and 2.0 equal under BigDecimal.equals and render alike.
		// A factor of 100 then prints as 1E+2, which parse still accepts.
		return new BulkCapacityPolicy(0, factor.stripTrailingZeros());
	}

	/**
	 * The explicitly requested minimum capacity in bytes, or zero if the policy is not a minimum.
	 *
	 * @return the requested minimum map size in bytes
	 */
	public long minimumBytes() {
		return minimumBytes;
	}

	/**
	 * The extra item capacity the policy requests on top of the loaded item count.
	 *
	 * @param loaded the number of quads actually stored
	 * @return the additional item capacity
	 */
	public long additionalItems(long loaded) {
		if (loaded < 0) {
			throw new IllegalArgumentException("Loaded item count must not be negative");
		}
		if (minimumBytes > 0) {
			return 0;
		}
		if (factor == null) {
			// This is the ceiling of a tenth without computing loaded + 9, which could overflow.
			// For example, 25 loaded gives 2 + 1 = 3, and 2 000 000 loaded is capped at 100 000.
			return Math.min(100000L, (loaded / 10) + (loaded % 10 == 0 ? 0 : 1));
		}
		// An empty store needs no extra room, whatever the factor.
		if (loaded == 0) {
			return 0;
		}
		try {
			final BigDecimal total = BigDecimal.valueOf(loaded).multiply(factor);
			// Every ArithmeticException, from this check, longValueExact or subtractExact,
			// surfaces below as IllegalArgumentException.
			if (total.compareTo(MAXIMUM_ITEM_COUNT) > 0) {
				throw new ArithmeticException("Total item count exceeds Long.MAX_VALUE");
			}
			// Fractional totals round up before the loaded count is subtracted. For example, 3
			// loaded at factor 1.5 gives 4.5, then 5, so 2 extra.
			return Math.subtractExact(total.setScale(0, RoundingMode.CEILING).longValueExact(), loaded);
		} catch (final ArithmeticException e) {
			throw new IllegalArgumentException("Requested capacity item count is not representable", e);
		}
	}

	/**
	 * Resolves a transferable token produced by {@link #toString()}.
	 *
	 * @param token default, min:BYTES or factor:N
	 * @return the requested capacity policy
	 */
	public static BulkCapacityPolicy parse(final String token) {
		Objects.requireNonNull(token, "token");
		// Lower-casing lets MIN:4GiB or Factor:2 through.
		final String value = token.trim().toLowerCase(Locale.ROOT);
		if (value.equals("default")) {
			return defaultHeadroom();
		}
		try {
			if (value.startsWith("factor:")) {
				// This path skips the double overload. NaN and infinity cannot be written, and
				// non-numeric text throws NumberFormatException.
				return factor(new BigDecimal(value.substring("factor:".length()).trim()));
			}
			if (value.startsWith("min:")) {
				String bytes = value.substring("min:".length()).trim();
				long unit = 1;
				String[] suffixes = { "kib", "mib", "gib", "tib" };
				for (int i = 0; i < suffixes.length; i++) {
					if (bytes.endsWith(suffixes[i])) {
						// For example, kib gives 1 << 10 = 1024 and tib gives 1 << 40. Each suffix
						// is three characters long.
						unit = 1L << (10 * (i + 1));
						bytes = bytes.substring(0, bytes.length() - 3).trim();
						break;
					}
				}
				// Overflow throws ArithmeticException and is wrapped below. Zero or negative
				// values fail in minimumBytes with its own message.
				return minimumBytes(Math.multiplyExact(Long.parseLong(bytes), unit));
			}
		} catch (final NumberFormatException | ArithmeticException e) {
			throw new IllegalArgumentException("Invalid capacity policy: " + token, e);
		}
		throw new IllegalArgumentException("Capacity policy must be default, min:BYTES, or factor:N: " + token);
	}

	@Override
	public String toString() {
		if (minimumBytes > 0) {
			// The suffix is not kept; plain bytes still parse back to an equal policy.
			return "min:" + minimumBytes;
		}
		return factor != null ? "factor:" + factor.toString() : "default";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BulkCapacityPolicy that
				&& minimumBytes == that.minimumBytes && Objects.equals(factor, that.factor);
	}

	@Override
	public int hashCode() {
		return Objects.hash(minimumBytes, factor);
	}
}
