package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * The compression of a bulk load: a {@link BulkCodec} for every {@link BulkArtifact}. A uniform selection compresses
 * all artifacts identically; a scoped selection lets each artifact carry its own codec.
 */
@Experimental
public final class BulkCompression {

	/** The smallest explicit compression level, accepted by {@link #level(int)}. */
	public static final int MINIMUM_LEVEL = BulkCodec.MINIMUM_LEVEL;

	/** The largest explicit compression level, accepted by {@link #level(int)}. */
	public static final int MAXIMUM_LEVEL = BulkCodec.MAXIMUM_LEVEL;

	/** The compression level of the staged input. */
	static final int STAGED_INPUT_LEVEL = 9;

	/** The transferable token of the fastest selection. */
	private static final String FASTEST_TOKEN = "fastest";

	/** The transferable token of the uncompressed tier. */
	private static final String NONE_TOKEN = "none";

	/** The selection key addressing all artifacts. */
	private static final String ALL_KEY = "all";

	/** The selection key addressing the external sort run files as one family. */
	private static final String RUN_FILES_KEY = "runs";

	/** The groups covered by the run file family, in declaration order. */
	private static final List<BulkArtifact.Group> RUN_FILE_GROUPS = List.of(
			BulkArtifact.Group.BUCKETS,
			BulkArtifact.Group.SPOOLS,
			BulkArtifact.Group.SORTERS,
			BulkArtifact.Group.INDEXES);

	/** Every artifact at its fastest default codec. */
	public static final BulkCompression FASTEST = fastest();

	/** All artifacts uncompressed. */
	public static final BulkCompression NONE = uniform(BulkCodec.NONE);

	/**
	 * The map always holds an entry for every artifact, because it is built from values() or
	 * copied from such a map. It is never mutated after construction, so codecFor does not return
	 * null.
	 */
	private final Map<BulkArtifact, BulkCodec> codecs;

	private BulkCompression(final Map<BulkArtifact, BulkCodec> codecs) {
		this.codecs = codecs;
	}

	/**
	 * A uniform codec for every artifact at the given compression level.
	 *
	 * @param level the compression level, between {@link #MINIMUM_LEVEL} and {@link #MAXIMUM_LEVEL}
	 * @return the compression selection
	 * @throws IllegalArgumentException if the level is out of range
	 */
	public static BulkCompression level(int level) {
		return uniform(BulkCodec.level(level));
	}

	/**
	 * The codec of the given artifact.
	 *
	 * @param artifact the artifact
	 * @return its codec
	 */
	public BulkCodec codecFor(BulkArtifact artifact) {
		return codecs.get(Objects.requireNonNull(artifact, "artifact"));
	}

	/**
	 * A copy of this selection carrying the given codec for one artifact.
	 *
	 * @param artifact the artifact to override
	 * @param codec the codec it receives
	 * @return the adjusted selection
	 */
	public BulkCompression with(final BulkArtifact artifact, final BulkCodec codec) {
		Objects.requireNonNull(artifact, "artifact");
		Objects.requireNonNull(codec, "codec");
		// Work on a copy so the receiver stays unchanged.
		final EnumMap<BulkArtifact, BulkCodec> updated = new EnumMap<>(codecs);
		updated.put(artifact, codec);
		return new BulkCompression(updated);
	}

	/**
	 * A copy of this selection carrying the given codec for one artifact, group, the run file family or all artifacts,
	 * addressed by name.
	 *
	 * @param key an artifact name, a {@link BulkArtifact.Group} key, {@code runs} or {@code all}
	 * @param codec the codec it receives
	 * @return the adjusted selection
	 * @throws IllegalArgumentException if the key names nothing
	 */
	public BulkCompression with(final String key, final BulkCodec codec) {
		Objects.requireNonNull(codec, "codec");
		final EnumMap<BulkArtifact, BulkCodec> updated = new EnumMap<>(codecs);
		// The key is normalised exactly as in parse, so both entry points accept the same
		// spellings.
		if (!apply(updated, Objects.requireNonNull(key, "key").trim().toLowerCase(Locale.ROOT), codec)) {
			throw new IllegalArgumentException("Not a compression artifact, group or alias: " + key);
		}
		return new BulkCompression(updated);
	}

	/**
	 * A copy of this selection carrying the given codec for the run file family of the external sort (buckets, spools,
	 * sorters and indexes).
	 *
	 * @param codec the run file codec
	 * @return the adjusted selection
	 */
	public BulkCompression withRunFiles(BulkCodec codec) {
		return with(RUN_FILES_KEY, codec);
	}

	/**
	 * A copy of this selection carrying the given codec for the staged input group.
	 *
	 * @param codec the input staging codec
	 * @return the adjusted selection
	 * @see BulkArtifact.Group#STAGED
	 */
	public BulkCompression withStagedInputs(BulkCodec codec) {
		return with(BulkArtifact.Group.STAGED.key(), codec);
	}

	/**
	 * Resolves a transferable token produced by {@link #token()}.
	 *
	 * @param token a uniform selection (fastest, none or a level between 1 and 17) or a comma separated selection of
	 * {@code key=codec} pairs over the FASTEST base, each key an artifact name, a
	 * {@link BulkArtifact.Group} key, {@code runs} or {@code all}
	 * @return the compression selection
	 * @throws IllegalArgumentException if the token names no valid selection
	 */
	public static BulkCompression parse(final String token) {
		final String normalized = Objects.requireNonNull(token, "token").trim().toLowerCase(Locale.ROOT);
		if (FASTEST_TOKEN.equals(normalized)) {
			return FASTEST;
		}
		if (NONE_TOKEN.equals(normalized)) {
			return NONE;
		}
		// Only an '=' selects the pair form. A bare fast is therefore rejected; the uniform
		// spellings are fastest, none or a level.
		if (normalized.indexOf('=') >= 0) {
			return parseSelection(normalized, token);
		}
		final int parsed;
		try {
			parsed = Integer.parseInt(normalized);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException(rejection(token));
		}
		// An out-of-range level is rethrown with the full grammar message, keeping the cause.
		try {
			return level(parsed);
		} catch (final IllegalArgumentException outOfRange) {
			throw new IllegalArgumentException(rejection(token), outOfRange);
		}
	}

	/**
	 * The compression token: {@code fastest}, {@code none} or a decimal level for a uniform selection, otherwise a comma
	 * separated selection of {@code key=codec} pairs. The token carries only the codecs deviating from the fastest
	 * defaults.
	 *
	 * @return the transferable token
	 */
	public String token() {
		// This is tested first because FASTEST need not be uniform. A uniform FAST selection falls
		// through to the pair form below.
		if (equals(FASTEST)) {
			return FASTEST_TOKEN;
		}
		final BulkCodec uniform = uniformCodec();
		if (uniform != null) {
			if (uniform.kind() == BulkCodec.Kind.NONE) {
				return NONE_TOKEN;
			}
			if (uniform.kind() == BulkCodec.Kind.HIGH) {
				return Integer.toString(uniform.level());
			}
		}
		final List<String> parts = new ArrayList<>();
		// When all run-file artifacts share a codec, they collapse to one runs pair, compared
		// against FAST.
		final BulkCodec runFiles = sharedCodec(runFileArtifacts());
		if (runFiles != null) {
			addWhenChanged(parts, RUN_FILES_KEY, runFiles, BulkCodec.FAST);
		} else {
			for (final BulkArtifact.Group group : RUN_FILE_GROUPS) {
				describe(parts, group);
			}
		}
		describe(parts, BulkArtifact.Group.STAGED);
		describe(parts, BulkArtifact.Group.PLAN);
		// Pairs appear in a fixed order: run files, then staged, then plan.
		return String.join(",", parts);
	}

	@Override
	public boolean equals(final Object other) {
		return this == other
				|| other instanceof BulkCompression that && codecs.equals(that.codecs);
	}

	@Override
	public int hashCode() {
		return codecs.hashCode();
	}

	@Override
	public String toString() {
		return token();
	}

	/** Renders one group as a shared codec or as its deviating artifacts. */
	private void describe(final List<String> parts, final BulkArtifact.Group group) {
		final BulkCodec shared = sharedCodec(group.artifacts());
		if (shared != null) {
			// A shared group codec is compared with the fastest default of the group's first
			// artifact.
			addWhenChanged(parts, group.key(), shared, group.artifacts().iterator().next().fastestDefault());
			return;
		}
		for (final BulkArtifact artifact : group.artifacts()) {
			addWhenChanged(parts, artifact.key(), codecs.get(artifact), artifact.fastestDefault());
		}
	}

	/** Adds a {@code key=codec} pair when the codec differs from the base. */
	private static void addWhenChanged(final List<String> parts, final String key, final BulkCodec codec,
			final BulkCodec base) {
		if (!codec.equals(base)) {
			parts.add(key + "=" + codec.token());
		}
	}

	/** The codec all given artifacts share, or {@code null} for a mix. */
	private BulkCodec sharedCodec(final Iterable<BulkArtifact> artifacts) {
		// An empty iterable also yields null.
		BulkCodec shared = null;
		for (final BulkArtifact artifact : artifacts) {
			final BulkCodec codec = codecs.get(artifact);
			if (shared == null) {
				shared = codec;
			} else if (!shared.equals(codec)) {
				return null;
			}
		}
		return shared;
	}

	/** The codec all artifacts share, or {@code null} for a mix. */
	private BulkCodec uniformCodec() {
		return sharedCodec(List.of(BulkArtifact.values()));
	}

	/** All run file artifacts of the external sort. */
	private static List<BulkArtifact> runFileArtifacts() {
		final List<BulkArtifact> artifacts = new ArrayList<>();
		for (final BulkArtifact.Group group : RUN_FILE_GROUPS) {
			artifacts.addAll(group.artifacts());
		}
		return artifacts;
	}

	/** Parses the {@code key=codec} form, rejecting every syntax problem with the same guidance. */
	private static BulkCompression parseSelection(final String normalized, final String original) {
		// Unlisted artifacts keep their fastest defaults, which is what token() omits.
		final EnumMap<BulkArtifact, BulkCodec> codecs = new EnumMap<>(FASTEST.codecs);
		// The limit of -1 keeps trailing empty parts, so a1=5, yields an empty part without '='
		// and is rejected.
		for (final String part : normalized.split(",", -1)) {
			final int separator = part.indexOf('=');
			if (separator < 0) {
				throw new IllegalArgumentException(rejection(original));
			}
			final BulkCodec codec;
			try {
				codec = BulkCodec.parse(part.substring(separator + 1));
			} catch (final IllegalArgumentException e) {
				throw new IllegalArgumentException(rejection(original), e);
			}
			// Pairs apply left to right, so later pairs override earlier ones. For example,
			// all=none,plan=5 leaves plan at level 5.
			if (!apply(codecs, part.substring(0, separator).trim(), codec)) {
				throw new IllegalArgumentException(rejection(original));
			}
		}
		return new BulkCompression(codecs);
	}

	/** Applies one codec to an artifact, a group, the run file family or all artifacts. */
	private static boolean apply(final Map<BulkArtifact, BulkCodec> codecs, final String key,
			final BulkCodec codec) {
		if (ALL_KEY.equals(key)) {
			// replaceAll keeps every key and changes only the values.
			codecs.replaceAll((artifact, previous) -> codec);
			return true;
		}
		if (RUN_FILES_KEY.equals(key)) {
			for (final BulkArtifact artifact : runFileArtifacts()) {
				codecs.put(artifact, codec);
			}
			return true;
		}
		// Keys resolve as all, then runs, then group, then artifact, so a group key shadows an
		// artifact of the same name.
		final BulkArtifact.Group group = BulkArtifact.Group.parse(key);
		if (group != null) {
			for (final BulkArtifact artifact : group.artifacts()) {
				codecs.put(artifact, codec);
			}
			return true;
		}
		final BulkArtifact artifact = BulkArtifact.parse(key);
		if (artifact != null) {
			codecs.put(artifact, codec);
			return true;
		}
		return false;
	}

	private static BulkCompression fastest() {
		final EnumMap<BulkArtifact, BulkCodec> codecs = new EnumMap<>(BulkArtifact.class);
		for (final BulkArtifact artifact : BulkArtifact.values()) {
			codecs.put(artifact, artifact.fastestDefault());
		}
		return new BulkCompression(codecs);
	}

	private static BulkCompression uniform(BulkCodec codec) {
		final EnumMap<BulkArtifact, BulkCodec> codecs = new EnumMap<>(BulkArtifact.class);
		for (final BulkArtifact artifact : BulkArtifact.values()) {
			codecs.put(artifact, codec);
		}
		return new BulkCompression(codecs);
	}

	/** The one rejection message, naming the accepted selection grammar. */
	private static String rejection(final String token) {
		// The message lists every group key, so new groups appear without editing this text.
		final StringBuilder groups = new StringBuilder(ALL_KEY).append(", ").append(RUN_FILES_KEY);
		for (final BulkArtifact.Group group : BulkArtifact.Group.values()) {
			groups.append(", ").append(group.key());
		}
		return "Compression must be fastest, none, a level between " + MINIMUM_LEVEL + " and " + MAXIMUM_LEVEL
				+ ", or a comma-separated key=codec list where each key is " + groups
				+ " or an artifact name and each codec is fast, none or a level, but was: " + token;
	}
}
