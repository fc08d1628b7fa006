/*
 * Holds the LMDB store settings with their defaults and moves them between the object and an RDF
 * model. export writes the settings as statements on the sail's implementation node, and parse
 * reads them back from such a model. Setters return the config itself, so calls can be chained.
 * parse changes only the settings whose properties appear in the model; every other field keeps
 * its current value. The async cleanup timeouts, byte and candidate limits and batch size have
 * only getters and take part in neither export nor parse, so they keep the defaults set here.
 */
package org.eclipse.rdf4j.sail.lmdb.config;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.sail.config.AbstractSailImplConfig;
import org.eclipse.rdf4j.sail.config.SailConfigException;

/**
 * The settings of an LMDB store: statement and triple-term indexes, literal inlining and numeric ids, map sizes,
 * the value hash cache, direct adjacency and asynchronous value cleanup.
 */
public class LmdbStoreConfig extends AbstractSailImplConfig {

	/** The store's sail type in a repository configuration. */
	public static final String SAIL_TYPE = "rdf4j:LmdbStore";

	/** The namespace of the store's settings in a repository configuration. */
	public static final String NAMESPACE = "http://rdf4j.org/config/sail/lmdb#";

	/**
	 * Builds the property IRIs below and the literals that export writes.
	 */
	private static final ValueFactory VF = SimpleValueFactory.getInstance();
	/**
	 * Each property IRI is NAMESPACE followed by its local name, and parse looks a setting up by
	 * the same IRI that export writes it under.
	 */
	private static final IRI TRIPLE_INDEXES = VF.createIRI(NAMESPACE, "tripleIndexes");
	private static final IRI TRIPLE_TERM_INDEXES = VF.createIRI(NAMESPACE, "tripleTermIndexes");
	private static final IRI FORCE_SYNC = VF.createIRI(NAMESPACE, "forceSync");
	private static final IRI VALUE_DB_SIZE = VF.createIRI(NAMESPACE, "valueDBSize");
	private static final IRI TRIPLE_DB_SIZE = VF.createIRI(NAMESPACE, "tripleDBSize");
	private static final IRI INLINE_LITERALS = VF.createIRI(NAMESPACE, "inlineLiterals");
	private static final IRI ORDERED_NUMERIC_IDS = VF.createIRI(NAMESPACE, "orderedNumericIds");
	private static final IRI VALUE_HASH_CACHE = VF.createIRI(NAMESPACE, "valueHashCacheEnabled");
	private static final IRI DIRECT_ADJACENCY_ENABLED = VF.createIRI(NAMESPACE, "directAdjacencyEnabled");
	private static final IRI DIRECT_ADJACENCY_MODE = VF.createIRI(NAMESPACE, "directAdjacencyMode");
	private static final IRI DIRECT_ADJACENCY_COVERAGE = VF.createIRI(NAMESPACE, "directAdjacencyCoverage");
	private static final IRI DIRECT_ADJACENCY_PREDICATE = VF.createIRI(NAMESPACE, "directAdjacencyPredicate");
	private static final IRI DIRECT_ADJACENCY_BUILD_ON_START = VF.createIRI(NAMESPACE,
			"directAdjacencyBuildOnStart");
	private static final IRI DIRECT_ADJACENCY_MAX_BYTES = VF.createIRI(NAMESPACE, "directAdjacencyMaxBytes");
	private static final IRI DIRECT_ADJACENCY_BACKLOG_MAX_BYTES = VF.createIRI(NAMESPACE,
			"directAdjacencyBacklogMaxBytes");
	private static final IRI ASYNC_VALUE_CLEANUP_MAX_PENDING_PRODUCERS = VF.createIRI(NAMESPACE,
			"asyncValueCleanupMaxPendingProducers");

	/**
	 * A comma-separated list of index names; by default three orders are kept.
	 */
	private String tripleIndexes = "spoc,posc,ospc";
	/**
	 * Null means no triple-term indexes are configured; export then writes nothing for it, so a
	 * round trip keeps it null.
	 */
	private String tripleTermIndexes;
	private boolean forceSync;
	/**
	 * 10_485_760 bytes is 10 × 1024 × 1024, or 10 MiB, for both map sizes.
	 */
	private long valueDBSize = 10_485_760L;
	private long tripleDBSize = 10_485_760L;
	private boolean inlineLiterals = true;
	private boolean orderedNumericIds = true;
	private boolean valueHashCacheEnabled;
	private boolean directAdjacencyEnabled;
	/**
	 * The mode is a separate field from directAdjacencyEnabled and is written and read
	 * independently of it.
	 */
	private DirectAdjacencyMode directAdjacencyMode = DirectAdjacencyMode.DISABLED;
	private DirectAdjacencyCoverage directAdjacencyCoverage = DirectAdjacencyCoverage.FULL;
	/**
	 * Starts as an empty immutable set; the setter and parse replace it only with immutable
	 * copies.
	 */
	private Set<IRI> directAdjacencyPredicates = Set.of();
	private boolean directAdjacencyBuildOnStart;
	private long directAdjacencyMaxBytes;
	private long directAdjacencyBacklogMaxBytes;
	/**
	 * These async cleanup defaults cannot be changed through this class, because no setter or
	 * parsed property reaches them.
	 */
	private long asyncValueCleanupAdmissionTimeoutMillis = 30_000L;
	private long asyncValueCleanupPressureTimeoutMillis = 1_000L;
	private long asyncValueCleanupShutdownTimeoutMillis = 30_000L;
	/**
	 * 64L << 20 is 67,108,864 bytes, or 64 MiB; likewise 1 << 20 below is 1,048,576 candidates.
	 */
	private long asyncValueCleanupMaxBytes = 64L << 20;
	private int asyncValueCleanupMaxCandidates = 1 << 20;
	/**
	 * Boxed so that null can mean not configured; the getter turns null into Integer.MAX_VALUE,
	 * and export skips it.
	 */
	private Integer asyncValueCleanupMaxPendingProducers;
	private long asyncValueCleanupBatchSize = 4096L;

	public LmdbStoreConfig() {
		super(SAIL_TYPE);
	}

	/**
	 * Replaces only the index list; every other setting keeps its default.
	 */
	public LmdbStoreConfig(String tripleIndexes) {
		this();
		this.tripleIndexes = tripleIndexes;
	}

	@Override
	public Resource export(Model model) {
		// The superclass creates the implementation node and records the sail type; each setting
		// is then added to that node as one statement.
		Resource implNode = super.export(model);
		model.add(implNode, TRIPLE_INDEXES, VF.createLiteral(tripleIndexes));
		// Written only when set, so that parsing the exported model leaves the field null again.
		if (tripleTermIndexes != null) {
			model.add(implNode, TRIPLE_TERM_INDEXES, VF.createLiteral(tripleTermIndexes));
		}
		model.add(implNode, FORCE_SYNC, VF.createLiteral(forceSync));
		model.add(implNode, VALUE_DB_SIZE, VF.createLiteral(valueDBSize));
		model.add(implNode, TRIPLE_DB_SIZE, VF.createLiteral(tripleDBSize));
		model.add(implNode, INLINE_LITERALS, VF.createLiteral(inlineLiterals));
		model.add(implNode, ORDERED_NUMERIC_IDS, VF.createLiteral(orderedNumericIds));
		model.add(implNode, VALUE_HASH_CACHE, VF.createLiteral(valueHashCacheEnabled));
		model.add(implNode, DIRECT_ADJACENCY_ENABLED, VF.createLiteral(directAdjacencyEnabled));
		// Enums are written by their name(), which is the form parse passes to valueOf.
		model.add(implNode, DIRECT_ADJACENCY_MODE, VF.createLiteral(directAdjacencyMode.name()));
		model.add(implNode, DIRECT_ADJACENCY_COVERAGE, VF.createLiteral(directAdjacencyCoverage.name()));
		// Each predicate becomes its own statement with an IRI object rather than a literal; an
		// empty set writes nothing.
		for (IRI predicate : directAdjacencyPredicates) {
			model.add(implNode, DIRECT_ADJACENCY_PREDICATE, predicate);
		}
		model.add(implNode, DIRECT_ADJACENCY_BUILD_ON_START, VF.createLiteral(directAdjacencyBuildOnStart));
		model.add(implNode, DIRECT_ADJACENCY_MAX_BYTES, VF.createLiteral(directAdjacencyMaxBytes));
		model.add(implNode, DIRECT_ADJACENCY_BACKLOG_MAX_BYTES, VF.createLiteral(directAdjacencyBacklogMaxBytes));
		// Written only when configured, so that after a round trip
		// isAsyncValueCleanupMaxPendingProducersConfigured still reports false for an unset value.
		if (asyncValueCleanupMaxPendingProducers != null) {
			model.add(implNode, ASYNC_VALUE_CLEANUP_MAX_PENDING_PRODUCERS,
					VF.createLiteral(asyncValueCleanupMaxPendingProducers));
		}
		return implNode;
	}

	@Override
	public void parse(Model model, Resource implNode) throws SailConfigException {
		// Absent properties leave their fields alone. For example, a model that holds only
		// forceSync true keeps tripleIndexes at its default or at whatever an earlier setter
		// stored.
		super.parse(model, implNode);
		// An unknown enum name passed to valueOf, or a label that booleanValue, longValue or
		// intValue cannot read, throws IllegalArgumentException (NumberFormatException is a
		// subclass), and the catch turns it into SailConfigException.
		try {
			literal(model, implNode, TRIPLE_INDEXES).ifPresent(l -> tripleIndexes = l.getLabel());
			literal(model, implNode, TRIPLE_TERM_INDEXES).ifPresent(l -> tripleTermIndexes = l.getLabel());
			literal(model, implNode, FORCE_SYNC).ifPresent(l -> forceSync = l.booleanValue());
			literal(model, implNode, VALUE_DB_SIZE).ifPresent(l -> valueDBSize = l.longValue());
			literal(model, implNode, TRIPLE_DB_SIZE).ifPresent(l -> tripleDBSize = l.longValue());
			literal(model, implNode, INLINE_LITERALS).ifPresent(l -> inlineLiterals = l.booleanValue());
			literal(model, implNode, ORDERED_NUMERIC_IDS).ifPresent(l -> orderedNumericIds = l.booleanValue());
			literal(model, implNode, VALUE_HASH_CACHE).ifPresent(l -> valueHashCacheEnabled = l.booleanValue());
			literal(model, implNode, DIRECT_ADJACENCY_ENABLED)
					.ifPresent(l -> directAdjacencyEnabled = l.booleanValue());
			literal(model, implNode, DIRECT_ADJACENCY_MODE)
					.ifPresent(l -> directAdjacencyMode = DirectAdjacencyMode.valueOf(l.getLabel()));
			literal(model, implNode, DIRECT_ADJACENCY_COVERAGE)
					.ifPresent(l -> directAdjacencyCoverage = DirectAdjacencyCoverage.valueOf(l.getLabel()));
			// All objects of the predicate property are gathered, and one non-IRI object aborts
			// the whole parse.
			Set<IRI> predicates = new HashSet<>();
			for (Value predicate : model.filter(implNode, DIRECT_ADJACENCY_PREDICATE, null).objects()) {
				if (!(predicate instanceof IRI iri)) {
					throw new SailConfigException("Direct adjacency predicate is not an IRI: " + predicate);
				}
				predicates.add(iri);
			}
			// An empty result leaves the existing predicate set unchanged instead of clearing it,
			// so predicates set earlier survive a model that lists none.
			if (!predicates.isEmpty()) {
				directAdjacencyPredicates = Set.copyOf(predicates);
			}
			literal(model, implNode, DIRECT_ADJACENCY_BUILD_ON_START)
					.ifPresent(l -> directAdjacencyBuildOnStart = l.booleanValue());
			literal(model, implNode, DIRECT_ADJACENCY_MAX_BYTES)
					.ifPresent(l -> directAdjacencyMaxBytes = l.longValue());
			literal(model, implNode, DIRECT_ADJACENCY_BACKLOG_MAX_BYTES)
					.ifPresent(l -> directAdjacencyBacklogMaxBytes = l.longValue());
			literal(model, implNode, ASYNC_VALUE_CLEANUP_MAX_PENDING_PRODUCERS)
					.ifPresent(l -> asyncValueCleanupMaxPendingProducers = l.intValue());
		} catch (IllegalArgumentException e) {
			// Keeps the original exception as the cause, so the failing label can still be found.
			throw new SailConfigException(e.getMessage(), e);
		}
	}

	/**
	 * Returns empty when the property is absent. A present value that is not a literal throws
	 * SailConfigException directly, and since that exception is not an IllegalArgumentException,
	 * parse does not wrap it again.
	 */
	private static Optional<Literal> literal(Model model, Resource implNode, IRI property) {
		// If the model holds several objects for the property, Models.object picks just one of
		// them.
		Optional<Value> value = Models.object(model.filter(implNode, property, null));
		if (value.isPresent() && !(value.get() instanceof Literal)) {
			throw new SailConfigException(property + " must be a literal: " + value.get());
		}
		return value.map(Literal.class::cast);
	}

	public String getTripleIndexes() {
		return tripleIndexes;
	}

	public LmdbStoreConfig setTripleIndexes(String tripleIndexes) {
		this.tripleIndexes = tripleIndexes;
		return this;
	}

	public String getTripleTermIndexes() {
		return tripleTermIndexes;
	}

	public LmdbStoreConfig setTripleTermIndexes(String tripleTermIndexes) {
		this.tripleTermIndexes = tripleTermIndexes;
		return this;
	}

	public boolean getForceSync() {
		return forceSync;
	}

	public LmdbStoreConfig setForceSync(boolean forceSync) {
		this.forceSync = forceSync;
		return this;
	}

	public long getValueDBSize() {
		return valueDBSize;
	}

	public LmdbStoreConfig setValueDBSize(long valueDBSize) {
		this.valueDBSize = valueDBSize;
		return this;
	}

	public long getTripleDBSize() {
		return tripleDBSize;
	}

	public LmdbStoreConfig setTripleDBSize(long tripleDBSize) {
		this.tripleDBSize = tripleDBSize;
		return this;
	}

	public boolean getInlineLiterals() {
		return inlineLiterals;
	}

	public LmdbStoreConfig setInlineLiterals(boolean inlineLiterals) {
		this.inlineLiterals = inlineLiterals;
		return this;
	}

	public boolean getOrderedNumericIds() {
		return orderedNumericIds;
	}

	public LmdbStoreConfig setOrderedNumericIds(boolean orderedNumericIds) {
		this.orderedNumericIds = orderedNumericIds;
		return this;
	}

	public boolean getValueHashCacheEnabled() {
		return valueHashCacheEnabled;
	}

	public LmdbStoreConfig setValueHashCacheEnabled(boolean valueHashCacheEnabled) {
		this.valueHashCacheEnabled = valueHashCacheEnabled;
		return this;
	}

	public boolean getDirectAdjacencyEnabled() {
		return directAdjacencyEnabled;
	}

	public LmdbStoreConfig setDirectAdjacencyEnabled(boolean directAdjacencyEnabled) {
		this.directAdjacencyEnabled = directAdjacencyEnabled;
		return this;
	}

	public DirectAdjacencyMode getDirectAdjacencyMode() {
		return directAdjacencyMode;
	}

	public LmdbStoreConfig setDirectAdjacencyMode(DirectAdjacencyMode directAdjacencyMode) {
		this.directAdjacencyMode = directAdjacencyMode;
		return this;
	}

	public DirectAdjacencyCoverage getDirectAdjacencyCoverage() {
		return directAdjacencyCoverage;
	}

	public LmdbStoreConfig setDirectAdjacencyCoverage(DirectAdjacencyCoverage directAdjacencyCoverage) {
		this.directAdjacencyCoverage = directAdjacencyCoverage;
		return this;
	}

	public Set<IRI> getDirectAdjacencyPredicates() {
		// Returns the stored immutable set, so callers cannot change the config through it.
		return directAdjacencyPredicates;
	}

	public LmdbStoreConfig setDirectAdjacencyPredicates(Set<IRI> directAdjacencyPredicates) {
		// Set.copyOf throws NullPointerException on a null set or a null element. Because it
		// copies, later changes to the caller's set do not reach the config.
		this.directAdjacencyPredicates = Set.copyOf(directAdjacencyPredicates);
		return this;
	}

	public boolean getDirectAdjacencyBuildOnStart() {
		return directAdjacencyBuildOnStart;
	}

	public LmdbStoreConfig setDirectAdjacencyBuildOnStart(boolean directAdjacencyBuildOnStart) {
		this.directAdjacencyBuildOnStart = directAdjacencyBuildOnStart;
		return this;
	}

	public long getDirectAdjacencyMaxBytes() {
		return directAdjacencyMaxBytes;
	}

	public LmdbStoreConfig setDirectAdjacencyMaxBytes(long directAdjacencyMaxBytes) {
		this.directAdjacencyMaxBytes = directAdjacencyMaxBytes;
		return this;
	}

	/** 0 means derived from the commit limit. */
	public long getDirectAdjacencyBacklogMaxBytes() {
		return directAdjacencyBacklogMaxBytes;
	}

	public LmdbStoreConfig setDirectAdjacencyBacklogMaxBytes(long directAdjacencyBacklogMaxBytes) {
		this.directAdjacencyBacklogMaxBytes = directAdjacencyBacklogMaxBytes;
		return this;
	}

	public long getAsyncValueCleanupAdmissionTimeoutMillis() {
		return asyncValueCleanupAdmissionTimeoutMillis;
	}

	public long getAsyncValueCleanupPressureTimeoutMillis() {
		return asyncValueCleanupPressureTimeoutMillis;
	}

	public long getAsyncValueCleanupShutdownTimeoutMillis() {
		return asyncValueCleanupShutdownTimeoutMillis;
	}

	public long getAsyncValueCleanupMaxBytes() {
		return asyncValueCleanupMaxBytes;
	}

	public int getAsyncValueCleanupMaxCandidates() {
		return asyncValueCleanupMaxCandidates;
	}

	public boolean isAsyncValueCleanupMaxPendingProducersConfigured() {
		// Lets callers tell an explicit value apart from the Integer.MAX_VALUE that the getter
		// below returns when nothing is set.
		return asyncValueCleanupMaxPendingProducers != null;
	}

	public int getAsyncValueCleanupMaxPendingProducers() {
		// Null maps to Integer.MAX_VALUE; a parsed value of 4, for example, is returned as 4.
		return asyncValueCleanupMaxPendingProducers == null ? Integer.MAX_VALUE : asyncValueCleanupMaxPendingProducers;
	}

	public long getAsyncValueCleanupBatchSize() {
		return asyncValueCleanupBatchSize;
	}
}
