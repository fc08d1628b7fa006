/*
 * Recognizes a subquery that counts distinct neighbours of a key over one constant predicate, and
 * answers each key probe by counting adjacency runs, handing rows its source cannot serve to a
 * generic provider. recognize checks the algebra and returns a Shape; the provider, built from the
 * predicate id and direction, decides per row in servesFromAdjacency whether open returns the
 * generic session or an AdjacencySession. A session is driven as seek, then nextMatch, then
 * bindMatch for each key, and close flushes counter statistics and closes the generic session and
 * the counter.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Counts distinct neighbours over the adjacency index for a keyed COUNT DISTINCT subquery, falling back to the generic
 * provider when the adjacency index cannot serve the row.
 */
@Experimental
final class LmdbKeyedAdjacencyCountProvider implements NativeKeyedSubqueryProvider {

	static final String TAG = "adjacencyDistinctCount";
	static final String ADJACENCY_ENABLED_PROPERTY = "rdf4j.lmdb.keyedSubqueryJoin.adjacency.enabled";

	/** Upper bound on the number of keys whose counts are cached per session. */
	private static final int MAX_CACHED_KEYS = 65536;

	/** The accepted algebra proof. */
	record Shape(StatementPattern pattern, IRI predicate, boolean keyIsSubject, String countName) {
	}

	private final long predicate;
	private final boolean keyIsSubject;
	private final NativeKeyedSubqueryProvider generic;

	LmdbKeyedAdjacencyCountProvider(long predicate, boolean keyIsSubject, NativeKeyedSubqueryProvider generic) {
		this.predicate = predicate;
		this.keyIsSubject = keyIsSubject;
		this.generic = generic;
	}

	static boolean enabled() {
		// The property is read on every call, so a change takes effect at the next row: unset
		// gives true, "false" gives false, and any text other than "true" (ignoring case) also
		// gives false.
		String value = System.getProperty(ADJACENCY_ENABLED_PROPERTY);
		return value == null || Boolean.parseBoolean(value);
	}

	/**
	 * Match only {@code COUNT(DISTINCT ?neighbor)} over one default-graph predicate grouped by and bound to either its
	 * subject or object. Extensions above the group may only bind the count output, either to the aggregate itself or
	 * to a reference to it.
	 */
	static Shape recognize(TupleExpr subquery, String key) {
		if (!(subquery instanceof Projection projection)) {
			return null;
		}
		List<ProjectionElem> projected = projection.getProjectionElemList().getElements();
		if (projected.size() != 2) {
			return null;
		}
		String countName = null;
		// The projected name that differs from the key becomes the count output; if both names
		// equal the key it stays null and the shape is rejected.
		for (ProjectionElem element : projected) {
			if (!element.getName().equals(key)) {
				countName = element.getName();
			}
		}
		if (countName == null) {
			return null;
		}

		Map<String, ValueExpr> extended = new HashMap<>();
		TupleExpr current = projection.getArg();
		// Walks every Extension stacked between the projection and the group, collecting their
		// bindings by name for the checks below.
		while (current instanceof Extension extension) {
			for (ExtensionElem element : extension.getElements()) {
				extended.put(element.getName(), element.getExpr());
			}
			current = extension.getArg();
		}
		// The group must group by the key alone and compute exactly one aggregate.
		if (!(current instanceof Group group) || group.getGroupBindingNames().size() != 1
				|| !group.getGroupBindingNames().contains(key) || group.getGroupElements().size() != 1) {
			return null;
		}
		GroupElem aggregate = group.getGroupElements().get(0);
		// The aggregate must be a DISTINCT count over an unbound variable other than the key.
		if (!(aggregate.getOperator() instanceof Count count) || !count.isDistinct()
				|| !(count.getArg() instanceof Var neighbor) || neighbor.hasValue()
				|| neighbor.getName().equals(key)) {
			return null;
		}

		// Every extension binding must target the count output and be either a reference to the
		// aggregate's name or an expression equal to the count itself.
		for (Map.Entry<String, ValueExpr> entry : extended.entrySet()) {
			if (!entry.getKey().equals(countName)) {
				return null;
			}
			ValueExpr expr = entry.getValue();
			boolean reference = expr instanceof Var var && !var.hasValue()
					&& var.getName().equals(aggregate.getName());
			if (!reference && !expr.equals(count)) {
				return null;
			}
		}
		// When the aggregate is named differently from the projected count, the count output must
		// be bound by a variable reference, so the projected name actually carries the aggregate.
		if (!aggregate.getName().equals(countName) && !(extended.get(countName) instanceof Var)) {
			return null;
		}
		// The group must read a single statement pattern with no context variable over the default
		// contexts.
		if (!(group.getArg() instanceof StatementPattern pattern)
				|| pattern.getContextVar() != null
				|| pattern.getScope() != StatementPattern.Scope.DEFAULT_CONTEXTS) {
			return null;
		}
		Var s = pattern.getSubjectVar();
		Var p = pattern.getPredicateVar();
		Var o = pattern.getObjectVar();
		// The predicate must be a constant IRI and subject and object distinct unbound variables,
		// so a pattern like ?x p ?x is rejected.
		if (p == null || !p.hasValue() || !(p.getValue() instanceof IRI predicate)
				|| s.hasValue() || o.hasValue() || s.getName().equals(o.getName())) {
			return null;
		}
		// Key in subject position means counting distinct objects per subject, as in GROUP BY ?s
		// with COUNT(DISTINCT ?o); the next case is the mirror with the key as object.
		if (s.getName().equals(key) && o.getName().equals(neighbor.getName())) {
			return new Shape(pattern, predicate, true, countName);
		}
		if (o.getName().equals(key) && s.getName().equals(neighbor.getName())) {
			return new Shape(pattern, predicate, false, countName);
		}
		return null;
	}

	@Override
	public String tag() {
		return TAG;
	}

	@Override
	public String executionTag(RowState row) {
		// Reports which path a given row would take, without opening anything.
		return servesFromAdjacency(row) ? TAG : generic.tag();
	}

	@Override
	public NativeKeyedSubqueryProvider forWorker(NativeSubqueryPlan workerSub) {
		// Predicate and direction are shared, while the generic fallback is rederived for the
		// worker's own plan.
		return new LmdbKeyedAdjacencyCountProvider(predicate, keyIsSubject,
				generic.forWorker(workerSub));
	}

	private int rootField() {
		// Key's field index in a prefix run request: 0 when it is the subject, 2 when it is the
		// object; neighborField returns the other end.
		return keyIsSubject ? 0 : 2;
	}

	private int neighborField() {
		return keyIsSubject ? 2 : 0;
	}

	private boolean servesFromAdjacency(RowState row) {
		// Adjacency needs the property on, a synthetic source with a probe authority, and
		// canonical backing; any missing piece sends the row to the generic path.
		if (!enabled() || !(row.source instanceof SyntheticValueSource synthetic)
				|| synthetic.authority() == null
				|| !LmdbAdjacencyRootCounter.hasCanonicalBacking(row.source)) {
			return false;
		}
		// Both a root-only plan and a root-plus-neighbour plan for the predicate must exist and
		// use adjacency, since the counter asks for both granularities.
		LmdbPrefixRunPlan roots = row.source.prefixRunPlan(new int[] { rootField() }, -1L, predicate, -1L, -1L);
		LmdbPrefixRunPlan runs = row.source.prefixRunPlan(
				new int[] { rootField(), neighborField() }, -1L, predicate, -1L, -1L);
		return roots != null && roots.usesAdjacency() && runs != null && runs.usesAdjacency();
	}

	@Override
	public Session open(RowState row, NativeKeyedSubqueryJoinPlan plan) throws IOException {
		// The session binds only the count, so plans with any other number of payload slots go to
		// the generic provider.
		if (!servesFromAdjacency(row) || plan.payloadSlots.length != 1) {
			return generic.open(row, plan);
		}
		SyntheticValueSource synthetic = (SyntheticValueSource) row.source;
		LmdbAdjacencyRootCounter counter = new LmdbAdjacencyRootCounter(
				grain -> {
					int[] fields = grain ? new int[] { rootField(), neighborField() }
							: new int[] { rootField() };
					LmdbPrefixRunPlan runPlan = row.source.prefixRunPlan(fields, -1L, predicate, -1L, -1L);
					return runPlan == null ? null
							: row.source.prefixRuns(
							runPlan, -1L, predicate, -1L, -1L, true, null);
				},
				rootField(), neighborField(), row.cancellation::check);
		return new AdjacencySession(row, synthetic, counter, plan.payloadSlots[0], plan);
	}

	private final class AdjacencySession implements Session {
		private final RowState row;
		private final SyntheticValueSource synthetic;
		private final LmdbAdjacencyRootCounter counter;
		private final int countSlot;
		private final NativeKeyedSubqueryJoinPlan plan;
		/**
		 * Per-session cache from key id to distinct-neighbour count, capped at MAX_CACHED_KEYS
		 * entries.
		 */
		private final Map<Long, Long> counts = new HashMap<>();
		/**
		 * Maps each count value to its interned literal id, so every key with, say, 3 neighbours
		 * binds the same id.
		 */
		private final Map<Long, Long> countIds = new HashMap<>();
		private Session genericSession;
		/**
		 * Set only while the current key is delegated to the generic session; null means the
		 * adjacency answer is in use.
		 */
		private Session active;
		private long currentCountId;
		private boolean pending;
		private long flushedMetadata;
		private long flushedDecode;

		private AdjacencySession(RowState row, SyntheticValueSource synthetic, LmdbAdjacencyRootCounter counter,
				int countSlot, NativeKeyedSubqueryJoinPlan plan) {
			this.row = row;
			this.synthetic = synthetic;
			this.counter = counter;
			this.countSlot = countSlot;
			this.plan = plan;
		}

		@Override
		public Lookup seek(long keyId) {
			// Clearing both flags first keeps a previous key's match or delegation from leaking
			// into this one.
			pending = false;
			active = null;
			// Keys the authority reports absent from the store return ABSENT without counting, and
			// value-guarded probes go through the generic session.
			switch (synthetic.authority().probeDisposition(keyId)) {
				case DEFINITELY_STORE_ABSENT:
					return Lookup.ABSENT;
				case VALUE_GUARDED_PROBE:
					return seekGeneric(keyId);
				default:
					break;
			}

			Long cached = counts.get(keyId);
			long count;
			if (cached != null) {
				count = cached;
			} else {
				try {
					NativeKeyedSubqueryJoinPlan.ADJACENCY_KEY_PROBES.incrementAndGet();
					count = counter.distinctNeighbors(keyId);
				} catch (IOException e) {
					throw new QueryEvaluationException(e);
				}
				// Once the cache holds 65536 keys, further keys are recounted on every seek rather
				// than stored.
				if (counts.size() < MAX_CACHED_KEYS) {
					counts.put(keyId, count);
				}
			}
			// A key with no neighbours has no group row, so it is reported absent rather than
			// matched with zero.
			if (count <= 0) {
				return Lookup.ABSENT;
			}
			Long id = countIds.get(count);
			if (id == null) {
				// The count becomes an integer literal and is interned once per distinct value
				// against the count slot's position mask.
				Value literal = SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(count));
				id = synthetic.internComputedValue(literal, row.positionMask(countSlot));
				countIds.put(count, id);
			}
			currentCountId = id;
			pending = true;
			return Lookup.MATCH;
		}

		private Lookup seekGeneric(long keyId) {
			try {
				// The generic session is opened lazily on the first guarded probe and reused for
				// later ones.
				if (genericSession == null) {
					genericSession = generic.open(row, plan);
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
			active = genericSession;
			return genericSession.seek(keyId);
		}

		@Override
		public boolean nextMatch() {
			if (active != null) {
				return active.nextMatch();
			}
			// Yields exactly one match after a MATCH seek, then false until the next seek.
			boolean result = pending;
			pending = false;
			return result;
		}

		@Override
		public boolean bindMatch(RowState target) {
			return active != null ? active.bindMatch(target)
					: target.bindOrCheckTerm(countSlot, currentCountId);
		}

		@Override
		public void close() {
			// Only the change since the last flush is added, so closing twice does not count
			// statistics twice.
			try {
				NativeKeyedSubqueryJoinPlan.ADJACENCY_METADATA_COUNTS
						.addAndGet(counter.metadataCounts() - flushedMetadata);
				NativeKeyedSubqueryJoinPlan.ADJACENCY_DECODE_COUNTS
						.addAndGet(counter.decodeCounts() - flushedDecode);
				flushedMetadata = counter.metadataCounts();
				flushedDecode = counter.decodeCounts();
			} finally {
				// Runs even if flushing fails; the generic session is closed before the counter
				// and any failure from either is rethrown once at the end.
				Throwable failure = KernelRuntime.closeResource(genericSession, null);
				failure = KernelRuntime.closeResource(counter, failure);
				if (failure != null) {
					NativeContextClosingIteration.throwFailure(failure);
				}
			}
		}
	}
}
