package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.util.Locale;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A compression tier for the artifact files of a bulk load: the fast tier, an explicit compression level, or no
 * compression at all, so that the artifact files are plain binary data.
 *
 * @param kind the interpretation of {@code level}
 * @param level the compression level, between {@link #MINIMUM_LEVEL} and {@link #MAXIMUM_LEVEL}; exactly 0 for
 * {@link Kind#FAST} and {@link Kind#NONE}
 */
@Experimental
public record BulkCodec(BulkCodec.Kind kind, int level) {

	/** The smallest explicit compression level. */
	public static final int MINIMUM_LEVEL = 1;

	/** The largest explicit compression level. */
	public static final int MAXIMUM_LEVEL = 17;

	/** The transferable token of the fast tier. */
	private static final String FAST_TOKEN = "fast";

	/** The transferable token of the uncompressed tier. */
	private static final String NONE_TOKEN = "none";

	/** The fast tier. */
	public static final BulkCodec FAST = new BulkCodec(Kind.FAST, 0);

	/** No compression; artifact files are plain binary data. */
	public static final BulkCodec NONE = new BulkCodec(Kind.NONE, 0);

	/** A compression tier: the fast tier, no compression, or an explicit level. */
	@Experimental
	public enum Kind {
		/** The fast tier. */
		FAST,
		/** No compression; artifact files are plain binary data. */
		NONE,
		/** A level between {@link BulkCodec#MINIMUM_LEVEL} and {@link BulkCodec#MAXIMUM_LEVEL}. */
		HIGH
	}

	/**
	 * Giving FAST and NONE a level of exactly 0 leaves one representation per tier, so record
	 * equality matches the constants.
	 */
	public BulkCodec {
		Objects.requireNonNull(kind, "kind");
		if (kind == Kind.HIGH) {
			requireValidLevel(level);
		} else if (level != 0) {
			throw new IllegalArgumentException(kind + " does not carry a compression level");
		}
	}

	/**
	 * A compression tier at the given level.
	 *
	 * @param level the compression level, between {@link #MINIMUM_LEVEL} and {@link #MAXIMUM_LEVEL}
	 * @return the compression tier
	 */
	public static BulkCodec level(int level) {
		return new BulkCodec(Kind.HIGH, level);
	}

	/**
	 * Resolves a transferable token produced by {@link #token()}.
	 *
	 * @param token fast, none, or a level between 1 and 17
	 * @return the codec
	 */
	public static BulkCodec parse(String token) {
		final String normalized = Objects.requireNonNull(token, "token").trim().toLowerCase(Locale.ROOT);
		if (FAST_TOKEN.equals(normalized)) {
			return FAST;
		}
		if (NONE_TOKEN.equals(normalized)) {
			return NONE;
		}
		final int parsed;
		try {
			// Numbers that parse but fall outside 1 to 17 are rejected by level through
			// requireValidLevel.
			parsed = Integer.parseInt(normalized);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException(
					"A compression tier must be fast, none, or a level between 1 and 17, but was: " + token);
		}
		return level(parsed);
	}

	/**
	 * The transferable token of this codec.
	 *
	 * @return the transferable token: {@code fast}, {@code none}, or the decimal level
	 */
	public String token() {
		// Each token parses back to an equal codec.
		return switch (kind) {
		case FAST -> FAST_TOKEN;
		case NONE -> NONE_TOKEN;
		case HIGH -> Integer.toString(level);
		};
	}

	private static void requireValidLevel(int level) {
		if (level < MINIMUM_LEVEL || level > MAXIMUM_LEVEL) {
			throw new IllegalArgumentException(
					"Compression level must be between 1 and 17, but was: " + level);
		}
	}

	@Override
	public String toString() {
		return token();
	}
}
