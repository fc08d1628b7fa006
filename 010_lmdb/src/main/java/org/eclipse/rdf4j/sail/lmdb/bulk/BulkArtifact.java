package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Named experimental bulk-load artifacts.
 */
@Experimental
public enum BulkArtifact {
	/** Staged private statement-order records before dependency bucketing. */
	STAGED_STATEMENTS("staged-statements", Group.STAGED, BulkCodec.FAST),
	/** Staged private namespace records before phase-1 dependency resolution. */
	STAGED_NAMESPACES("staged-namespaces", Group.STAGED, BulkCodec.FAST),
	/** Staged private value records before grouped component construction. */
	STAGED_VALUES("staged-values", Group.STAGED, BulkCodec.FAST),
	/** Dense active predicate-fact counts. */
	PREDICATE_COUNTS("predicate-counts", Group.PLAN, BulkCodec.NONE),
	/** Immutable sorted-predicate identifier plan published before use. */
	PREDICATE_ID_PLAN("predicate-id-plan", Group.PLAN, BulkCodec.NONE),
	/** Phase-1 prepared quads grouped by subject term id. */
	DEPENDENCY_BUCKETS("dependency-buckets", Group.BUCKETS, BulkCodec.FAST),
	/** Phase-1 value-position records grouped by exact value across the load tree. */
	VALUE_COMPONENT_BUCKETS("value-component-buckets", Group.BUCKETS, BulkCodec.FAST),
	/** Global dependency edges consumed by bulk-resolve. */
	COMPONENT_BUCKETS("component-buckets", Group.BUCKETS, BulkCodec.FAST),
	/** Prepared statements grouped by subject term id for phase-1 graph/subgraph and namespace resolution. */
	SUBJECT_STATEMENT_BUCKETS("subject-statement-buckets", Group.BUCKETS, BulkCodec.FAST),
	/** Resolved statements up to the phase-1/phase-2 boundary. */
	ID_QUADS("id-quads", Group.SPOOLS, BulkCodec.FAST),
	/** Resolved values up to the phase-1/phase-2 boundary. */
	RESOLVED_VALUES("resolved-values", Group.SPOOLS, BulkCodec.FAST),
	/** Cross-tree value-dictionary rewrite input. */
	DICTIONARY("dictionary", Group.SORTERS, BulkCodec.FAST),
	/** Resolved global dependency/component input. */
	RESOLVED_COMPONENTS("resolved-components", Group.SORTERS, BulkCodec.FAST),
	/** Resolved value-component-to-statement global association input after value-dictionary finalization. */
	RESOLVED_VALUE_COMPONENTS("resolved-value-components", Group.SORTERS, BulkCodec.FAST),
	/** Authoritative value records and reference-count deltas grouped by value. */
	VALUE_RECORDS("value-records", Group.SORTERS, BulkCodec.FAST),
	/** Unresolved value direction entries grouped by value. */
	VALUE_REFERENCE_COUNTS("value-reference-counts", Group.SORTERS, BulkCodec.FAST),
	/** Grouped nonprimary value-id hash records before primary resolution. */
	VALUE_HASHES("value-hashes", Group.SORTERS, BulkCodec.FAST),
	/** Resolved visible RDF-12 triple terms before unreferenced cleanup. */
	TRIPLE_TERMS("triple-terms", Group.SORTERS, BulkCodec.FAST),
	/** Primary statement indexes read by direct one-participant modification replay. */
	STATEMENT_INDEXES("statement-indexes", Group.INDEXES, BulkCodec.FAST),
	/** Triple-term-to-statement index read by direct triple-term-modification replay. */
	TRIPLE_TERM_INDEXES("triple-term-indexes", Group.INDEXES, BulkCodec.FAST);

	@Experimental
	public enum Group {
		BUCKETS("buckets"),
		SPOOLS("spools"),
		SORTERS("sorters"),
		INDEXES("indexes"),
		STAGED("staged"),
		PLAN("plan");

		/**
		 * A holder class defers building the map until the first artifacts() call. It reads every
		 * artifact's group, so neither enum's static setup depends on the other's.
		 */
		private static final class Members {
			private static final Map<Group, Set<BulkArtifact>> BY_GROUP = build();

			private static Map<Group, Set<BulkArtifact>> build() {
				Map<Group, Set<BulkArtifact>> byGroup = new EnumMap<>(Group.class);
				for (Group group : Group.values()) {
					// Every group gets a set, so artifacts() never returns null, even for a group
					// with no members.
					byGroup.put(group, new LinkedHashSet<>());
				}
				for (BulkArtifact artifact : BulkArtifact.values()) {
					// LinkedHashSet keeps members in declaration order.
					byGroup.get(artifact.group()).add(artifact);
				}
				byGroup.replaceAll((ignored, artifacts) -> Collections.unmodifiableSet(artifacts));
				return Collections.unmodifiableMap(byGroup);
			}
		}

		private final String key;

		Group(String key) {
			this.key = key;
		}

		public String key() {
			return key;
		}

		public Set<BulkArtifact> artifacts() {
			return Members.BY_GROUP.get(this);
		}

		/**
		 * Matching ignores surrounding spaces and case, with Locale.ROOT so the default locale's
		 * case rules cannot change a key. Unknown keys give null rather than an exception. A null
		 * key throws.
		 */
		public static Group parse(String key) {
			String normalized = Objects.requireNonNull(key, "key").trim()
					.toLowerCase(Locale.ROOT);
			for (Group group : values()) {
				if (group.key.equals(normalized)) {
					return group;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	/**
	 * This is declared after the constants, so the lookup table is built once all artifacts exist.
	 * A duplicate key fails class initialization instead of letting one artifact shadow another.
	 */
	private static final Map<String, BulkArtifact> BY_KEY = byKey();

	private final String key;
	private final Group group;
	private final BulkCodec fastestDefault;

	BulkArtifact(String key, Group group, BulkCodec fastestDefault) {
		this.key = key;
		this.group = group;
		this.fastestDefault = fastestDefault;
	}

	public String key() {
		return key;
	}

	public Group group() {
		return group;
	}

	public BulkCodec fastestDefault() {
		return fastestDefault;
	}

	/**
	 * Same normalisation as Group.parse. Returns null for an unknown key. Because toString()
	 * returns the key, parse(a.toString()) gives back a.
	 */
	public static BulkArtifact parse(String key) {
		return BY_KEY.get(Objects.requireNonNull(key, "key").trim().toLowerCase(Locale.ROOT));
	}

	@Override
	public String toString() {
		return key;
	}

	private static Map<String, BulkArtifact> byKey() {
		Map<String, BulkArtifact> byKey = new HashMap<>();
		for (BulkArtifact artifact : values()) {
			if (byKey.put(artifact.key, artifact) != null) {
				throw new IllegalStateException("Duplicate bulk artifact key: " + artifact.key);
			}
		}
		return Map.copyOf(byKey);
	}
}
