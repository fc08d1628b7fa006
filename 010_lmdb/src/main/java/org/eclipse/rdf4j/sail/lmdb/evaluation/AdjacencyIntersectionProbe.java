/*
 * Answers, row by row, whether a fully bound triple with a fixed positive predicate ID exists, by
 * reading the native adjacency views for that predicate instead of the ordinary lookup path. test
 * resolves subject, object and context from constants or allowed row slots, then routes to
 * doublyBound (find the key's run, then lower-bound the member) or presence (the key's run is
 * non-empty), with presence optionally served by a forward-only KeyStream once its StreamAdmission
 * has seen enough ascending probes. The native probe and each direction's view are opened lazily
 * on first use, kept for the object's life and released by close. An IOException switches the
 * instance off, so every later test returns -1. The static counters and trace map are shared by
 * all instances.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.LmdbDecodedNativeAdjacency;

/**
 * Fully bound forward/reverse membership ({@code EXISTS}, {@code NOT EXISTS}, {@code MINUS}).
 */
@Experimental
final class AdjacencyIntersectionProbe implements Closeable {

	/**
	 * Each switch here is read so that only the literal "false", in any case, turns a feature off;
	 * an unset or other value leaves it on.
	 */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.adjacencySemijoin.enabled";
	static final String STREAM_KEYS_PROPERTY = "rdf4j.lmdb.adjacencySemijoin.streamKeys";
	static final String STREAM_MIN_PROBES_PROPERTY = "rdf4j.lmdb.adjacencySemijoin.streamMinProbes";
	static final String STREAM_MIN_REJECTS_PROPERTY = "rdf4j.lmdb.adjacencySemijoin.streamMinRejects";
	static final String STREAM_MIN_REJECTION_PERCENT_PROPERTY = "rdf4j.lmdb.adjacencySemijoin.streamMinRejectionPercent";
	static final String STREAM_DENSE_MIN_PROBES_PROPERTY = "rdf4j.lmdb.adjacencySemijoin.streamDenseMinProbes";
	static final String STREAM_MIN_KEY_COUNT_PROPERTY = "rdf4j.lmdb.adjacencySemijoin.streamMinKeyCount";

	/**
	 * Read once when the class loads, so later changes to the stream properties do not reach
	 * StreamAdmission objects built by the default constructor.
	 */
	private static final StreamConfig STREAM_CONFIG = StreamConfig.fromSystemProperties();
	static final AtomicLong ANSWERED = new AtomicLong();
	static final AtomicLong CACHED_RUN_PROBES = new AtomicLong();

	static final AtomicLong ACTIVE_PROBES = new AtomicLong();
	/**
	 * Keyed by identity and filled only while probe tracking is on, holding a stack trace from the
	 * moment the native probe was opened; close removes the entry.
	 */
	static final Map<AdjacencyIntersectionProbe, Throwable> ACTIVE_TRACES = Collections.synchronizedMap(new IdentityHashMap<>());

	static boolean trackProbes() {
		return Boolean.getBoolean("rdf4j.lmdb.adjacencySemijoin.trackProbes");
	}
	/**
	 * Marks cachedRun as not yet looked up; it cannot collide with NOT_FOUND or with the positive
	 * run handles that find returns on success.
	 */
	private static final long UNRESOLVED_RUN = Long.MIN_VALUE;
	private static final long NOT_FOUND = -1;

	private final Term s;
	private final Term p;
	private final Term o;
	private final Term c;

	private NativeLmdbQuerySource.NativeProbe probe;
	private NativeLmdbQuerySource.NativeAdjacency outgoing;
	private boolean outgoingResolved;
	private NativeLmdbQuerySource.NativeAdjacency incoming;
	private boolean incomingResolved;
	private boolean disabled;
	private final boolean streamKeysEnabled;
	private final KeyStream outgoingStream = new KeyStream();
	private final KeyStream incomingStream = new KeyStream();
	private final StreamAdmission outgoingStreamAdmission = new StreamAdmission();
	private final StreamAdmission incomingStreamAdmission = new StreamAdmission();
	private long streamedAnswers;

	/**
	 * Cached-run state for doublyBound: lastOffset and lastMember let the next lower-bound search
	 * resume from the previous index instead of offset 0.
	 */
	private long cachedRun = UNRESOLVED_RUN;
	private long cachedRunSize;
	private boolean cachedRunFailed;
	private long lastOffset;
	private long lastMember;
	private boolean lastValid;
	/**
	 * Definite answers and rejections, reported once through publishSipTelemetry.
	 */
	private long sipTests;
	private long sipRejects;
	private boolean sipPublished;

	private AdjacencyIntersectionProbe(Term s, Term p, Term o, Term c) {
		this.s = s;
		this.p = p;
		this.o = o;
		this.c = c;
		this.streamKeysEnabled = !"false".equalsIgnoreCase(System.getProperty(STREAM_KEYS_PROPERTY));
	}

	static boolean enabled() {
		return !"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY));
	}

	static void resetMetrics() {
		ANSWERED.set(0);
		CACHED_RUN_PROBES.set(0);
	}

	static AdjacencyIntersectionProbe tryCreate(PatternPlan pattern) {
		if (pattern == null || pattern.range != null) {
			return null;
		}
		return tryCreate(pattern.s, pattern.p, pattern.o, pattern.c,
				pattern.contexts, pattern.namedContextScope);
	}

	/**
	 * Creates a probe, or returns {@code null} when the triple is not simple enough. The context must be neither
	 * fixed nor constant, no named-context scope may apply, and the predicate must be a positive constant ID.
	 */
	static AdjacencyIntersectionProbe tryCreate(Term s, Term p, Term o, Term c,
			ContextConstraint contexts, boolean namedContextScope) {
		// Returning null here leaves the pattern to the ordinary path.
		if (!enabled() || namedContextScope || contexts.isFixed() || c.isConstant()) {
			return null;
		}
		if (!p.isConstant() || p.constant <= 0) {
			return null;
		}
		return new AdjacencyIntersectionProbe(s, p, o, c);
	}

	/**
	 * Returns {@code 1} when the fully bound triple is present, {@code 0} when absent, or {@code -1} when this strategy
	 * must defer to the ordinary path.
	 */
	int test(RowState row, long allowedMask) {
		if (disabled) {
			return -1;
		}
		// Any context value available from a constant or an allowed slot makes the test defer,
		// since the views are opened by predicate and direction only and cannot filter on context.
		if (lookup(this.c, row, allowedMask) != NOT_FOUND) {
			return -1;
		}
		long subj = lookup(this.s, row, allowedMask);
		long obj = lookup(this.o, row, allowedMask);
		if (subj == NOT_FOUND && obj == NOT_FOUND) {
			return -1;
		}
		try {
			if (subj != NOT_FOUND && obj != NOT_FOUND) {
				return doublyBound(row, subj, obj);
			}
			if (subj != NOT_FOUND) {
				return presence(row, true, subj);
			}
			return presence(row, false, obj);
		} catch (IOException e) {
			disabled = true;
			return -1;
		}
	}

	private int doublyBound(RowState row, long subj, long obj) throws IOException {
		// With a constant end the key is the same for every row, so its run and size are looked up
		// once and cached, and only the member changes between calls. A negative lower bound or a
		// non-positive, non-NOT_FOUND run sets cachedRunFailed, and later calls take the general
		// path below.
		if ((this.s.isConstant() || this.o.isConstant()) && !cachedRunFailed) {
			boolean keyBySubject = this.s.isConstant();
			long key = keyBySubject ? subj : obj;
			long member = keyBySubject ? obj : subj;
			NativeLmdbQuerySource.NativeAdjacency view = view(row, keyBySubject);
			if (view != null) {
				if (cachedRun == UNRESOLVED_RUN) {
					cachedRun = view.find(key);
					cachedRunSize = cachedRun > 0 ? view.size(cachedRun) : 0;
				}
				if (cachedRun == NOT_FOUND) {
					return answer(0);
				}
				if (cachedRun > 0) {
					// Example: member 10 was found at offset 4; a next member of 15 (not lower,
					// unsigned) starts the search at 4, while a member of 7 restarts from 0.
					long from = lastValid && Long.compareUnsigned(lastMember, member) <= 0
							? lastOffset
							: 0L;
					long index = view.lowerBound(cachedRun, from, member, 0L);
					if (index >= 0) {
						lastValid = true;
						lastMember = member;
						lastOffset = index;
						CACHED_RUN_PROBES.incrementAndGet();
						// An index equal to the run size means the member sorts after every
						// neighbour, so the triple is absent.
						if (index >= cachedRunSize) {
							return answer(0);
						}
						return answer(view.neighborAt(cachedRun, index) == member ? 1 : 0);
					}
				}
				cachedRunFailed = true;
			}
		}
		// General path: try the outgoing view keyed by subject; if it cannot decide, try the
		// incoming view keyed by object with the roles swapped.
		NativeLmdbQuerySource.NativeAdjacency out = view(row, true);
		if (out != null) {
			int verdict = runMembership(out, subj, obj);
			if (verdict >= 0) {
				return verdict;
			}
		}
		NativeLmdbQuerySource.NativeAdjacency in = view(row, false);
		if (in != null) {
			return runMembership(in, obj, subj);
		}
		return -1;
	}

	/**
	 * Returns 0 when the key has no run or the member is not at its lower-bound position, 1 when
	 * the neighbour there equals the member, and -1 when the view reports a non-positive run
	 * handle or a negative index.
	 */
	private int runMembership(NativeLmdbQuerySource.NativeAdjacency view, long key, long member)
			throws IOException {
		long run = view.find(key);
		if (run == NOT_FOUND) {
			return answer(0);
		}
		if (run <= 0) {
			return -1;
		}
		long index = view.lowerBound(run, 0L, member, 0L);
		if (index < 0) {
			return -1;
		}
		if (index >= view.size(run)) {
			return answer(0);
		}
		return answer(view.neighborAt(run, index) == member ? 1 : 0);
	}

	private int presence(RowState row, boolean bySubject, long key) throws IOException {
		NativeLmdbQuerySource.NativeAdjacency view = view(row, bySubject);
		if (view == null) {
			return -1;
		}
		KeyStream stream = bySubject ? outgoingStream : incomingStream;
		StreamAdmission admission = bySubject ? outgoingStreamAdmission : incomingStreamAdmission;
		// Streaming is used only when enabled and the admission is armed for this exact view; if
		// the stream cannot answer, admission is turned off for good and this and later keys fall
		// back to find.
		if (streamKeysEnabled && admission.shouldStream(view, key)) {
			int streamed = stream.test(view, key);
			if (streamed >= 0) {
				streamedAnswers++;
				return answer(streamed);
			}
			admission.disable();
		}

		long run = view.find(key);
		final int verdict;
		if (run == NOT_FOUND) {
			verdict = 0;
		} else if (run <= 0) {
			return -1;
		} else {
			// Presence needs a run of positive size; a found run of size 0 counts as absent.
			verdict = view.size(run) > 0 ? 1 : 0;
		}
		// Only non-streamed answers are fed to admission, which stops counting once armed.
		admission.observe(view, key, verdict);
		return answer(verdict);
	}

	/**
	 * Only definite verdicts are counted; -1 passes through untouched, and a 0 also counts as a
	 * rejection.
	 */
	private int answer(int verdict) {
		if (verdict >= 0) {
			ANSWERED.incrementAndGet();
			sipTests++;
			if (verdict == 0) {
				sipRejects++;
			}
		}
		return verdict;
	}

	/**
	 * The native probe is opened from the first row's source and reused. Each direction is
	 * resolved at most once; a null view is cached as well, so a missing view is never requested
	 * again.
	 */
	private NativeLmdbQuerySource.NativeAdjacency view(RowState row, boolean bySubject) throws IOException {
		if (this.probe == null) {
			this.probe = row.source.newProbe();
			ACTIVE_PROBES.incrementAndGet();
			if (trackProbes()) {
				ACTIVE_TRACES.put(this, new Throwable("semijoin probe created"));
			}
		}
		if (bySubject) {
			if (!outgoingResolved) {
				outgoingResolved = true;
				outgoing = this.probe.adjacency(this.p.constant, true);
			}
			return outgoing;
		}
		if (!incomingResolved) {
			incomingResolved = true;
			incoming = this.probe.adjacency(this.p.constant, false);
		}
		return incoming;
	}

	private static long lookup(Term term, RowState row, long allowedMask) {
		if (term.isConstant()) {
			return term.constant;
		}
		// A slot value is used only when its bit in allowedMask is set; for example slot 3 with
		// mask 0b1000 yields row.slots[3], while a negative slot gives NOT_FOUND.
		if (term.slot >= 0 && ((allowedMask >>> term.slot) & 1L) != 0L) {
			return row.slots[term.slot];
		}
		return NOT_FOUND;
	}

	@Override
	public void close() {
		// Telemetry is published before anything is released. Streams close before the views whose
		// cursors they hold, and fields are cleared before each close so a second close finds
		// nothing to release.
		publishSipTelemetry();
		Throwable failure = null;
		outgoingStream.close();
		incomingStream.close();
		NativeLmdbQuerySource.NativeAdjacency ownedOutgoing = outgoing;
		NativeLmdbQuerySource.NativeAdjacency ownedIncoming = incoming;
		outgoing = null;
		incoming = null;
		if (ownedOutgoing != null) {
			try {
				ownedOutgoing.close();
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
		}
		// The incoming view is skipped when it is the same object as the outgoing one, so a shared
		// view is closed once.
		if (ownedIncoming != null && ownedIncoming != ownedOutgoing) {
			try {
				ownedIncoming.close();
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
		}
		NativeLmdbQuerySource.NativeProbe ownedProbe = probe;
		probe = null;
		if (ownedProbe != null) {
			// The active count and trace entry are dropped before the probe closes, so they stay
			// balanced even if that close throws.
			ACTIVE_PROBES.decrementAndGet();
			ACTIVE_TRACES.remove(this);
			try {
				ownedProbe.close();
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
		}
		// The first failure is rethrown and later ones are attached to it as suppressed; only
		// RuntimeException and Error are caught, so the cast is sound.
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}

	private void publishSipTelemetry() {
		// Published at most once per instance, and only after at least one definite answer.
		if (sipPublished || sipTests <= 0) {
			return;
		}
		sipPublished = true;
		// The strategy is labelled as a merge semijoin when any answer came from the key stream.
		LmdbFusedKernelRuntime.recordImplicitSip("adjacency-semijoin[p=" + this.p.constant + "]",
				"adjacency-key/run-domain(predicate=" + this.p.constant + ")",
				"EXISTS/NOT_EXISTS/MINUS membership probe",
				streamedAnswers > 0
						? "ADJACENCY_MERGE_SEMIJOIN"
						: "ADJACENCY_SEMIJOIN",
				true,
				Long.MAX_VALUE,
				sipTests,
				sipRejects);
	}

	private record StreamConfig(int minimumProbes, int minimumRejects, int minimumPercent,
			int denseMinimumProbes, int minimumKeyCount) {

		/**
		 * Clamps the settings: at least one probe and one reject, a percent within 0 to 100, and a
		 * dense threshold no lower than minimumProbes; for example a percent of 150 becomes 100.
		 */
		private StreamConfig {
			minimumProbes = Math.max(1, minimumProbes);
			minimumRejects = Math.max(1, minimumRejects);
			minimumPercent = Math.max(0, Math.min(100, minimumPercent));
			denseMinimumProbes = Math.max(minimumProbes, denseMinimumProbes);
			minimumKeyCount = Math.max(0, minimumKeyCount);
		}

		static StreamConfig fromSystemProperties() {
			int minimumProbes = Integer.getInteger(STREAM_MIN_PROBES_PROPERTY, 64);
			return new StreamConfig(
					minimumProbes,
					Integer.getInteger(STREAM_MIN_REJECTS_PROPERTY, 8),
					Integer.getInteger(STREAM_MIN_REJECTION_PERCENT_PROPERTY, 12),
					Integer.getInteger(STREAM_DENSE_MIN_PROBES_PROPERTY, 512),
					Integer.getInteger(STREAM_MIN_KEY_COUNT_PROPERTY, 2_048));
		}
	}

	/**
	 * Conservative observe-then-stream decision. Streaming is armed only for one view that supports key enumeration
	 * and has a sufficiently large key domain, once ascending probes have been either selective enough or numerous
	 * enough. Any key regression disables streaming for good.
	 */
	static final class StreamAdmission {
		private final StreamConfig config;
		private NativeLmdbQuerySource.NativeAdjacency view;
		private long lastKey;
		private boolean lastKeyValid;
		private int probes;
		private int rejects;
		private boolean armed;
		private boolean disabled;

		StreamAdmission() {
			this(STREAM_CONFIG);
		}

		StreamAdmission(final int minimumProbes, final int minimumRejects, final int minimumPercent,
				final int denseMinimumProbes, final int minimumKeyCount) {
			this(new StreamConfig(minimumProbes, minimumRejects, minimumPercent, denseMinimumProbes,
					minimumKeyCount));
		}

		private StreamAdmission(final StreamConfig config) {
			this.config = config;
		}

		/**
		 * Returns true only once armed and for the same view; a key lower than the previous one,
		 * compared unsigned, disables streaming permanently.
		 */
		boolean shouldStream(final NativeLmdbQuerySource.NativeAdjacency candidate, final long key) {
			if (disabled || !armed || candidate != view) {
				return false;
			}
			if (lastKeyValid && Long.compareUnsigned(key, lastKey) < 0) {
				disabled = true;
				return false;
			}
			lastKey = key;
			lastKeyValid = true;
			return true;
		}

		void observe(final NativeLmdbQuerySource.NativeAdjacency candidate, final long key, final int verdict) {
			// The first observed view is fixed; it is rejected outright if it cannot enumerate
			// keys, has an unknown count, is the decoded implementation, or holds fewer keys than
			// the minimum. Any later different view also disables admission.
			if (disabled || armed || verdict < 0) {
				return;
			}
			if (view == null) {
				view = candidate;
				final long keyCount = candidate.keyCount();
				if (!candidate.supportsKeyEnumeration() || keyCount < 0 || candidate instanceof LmdbDecodedNativeAdjacency
						|| keyCount < config.minimumKeyCount()) {
					disabled = true;
					return;
				}
			} else if (view != candidate) {
				disabled = true;
				return;
			}
			if (lastKeyValid && Long.compareUnsigned(key, lastKey) < 0) {
				disabled = true;
				return;
			}
			lastKey = key;
			lastKeyValid = true;
			probes++;
			if (verdict == 0) {
				rejects++;
			}
			// With the defaults, 64 probes and 8 rejects arm streaming (800 ≥ 64 × 12 = 768); with
			// 7 rejects (700 < 768) it waits until 512 probes arm it as dense.
			final boolean selective = probes >= config.minimumProbes() && rejects >= config.minimumRejects()
					&& rejects * 100L >= (long) probes * config.minimumPercent();
			final boolean denseSequential = probes >= config.denseMinimumProbes();
			if (selective || denseSequential) {
				armed = true;
			}
		}

		/**
		 * Clearing armed makes shouldStream refuse immediately even before the disabled check.
		 */
		void disable() {
			disabled = true;
			armed = false;
		}
	}

	/**
	 * Sequential membership reader over a monotonically non-decreasing input. A single backward step reopens the
	 * cursor; a second one disables the stream.
	 */
	private static final class KeyStream implements AutoCloseable {
		private NativeLmdbQuerySource.NativeAdjacency view;
		private NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;

		private long currentKey;
		private long currentSize;
		private long lastTarget;
		private boolean current;
		private boolean targetSeen;
		private boolean exhausted;
		private boolean disabled;
		private int backwards;

		int test(final NativeLmdbQuerySource.NativeAdjacency candidateView, final long target) {
			if (disabled || !candidateView.supportsKeyEnumeration()) {
				return -1;
			}
			// A different view drops the cursor and target history so positions from the old view
			// are never reused.
			if (view != null && view != candidateView) {
				reset();
			}
			view = candidateView;
			// The first backward target reopens the cursor at the new target; a second backward
			// step disables the stream for good, since backwards is never reset.
			if (targetSeen && Long.compareUnsigned(target, lastTarget) < 0) {
				if (++backwards > 1) {
					disabled = true;
					reset();
					return -1;
				}
				resetCursor();
			}
			targetSeen = true;
			lastTarget = target;
			try {
				// The cursor opens at the target's lower-bound key ordinal, limited by the key
				// count. Once the cursor has run out, it is not reopened unless a backward step
				// resets it, and forward targets answer 0.
				if (cursor == null && !exhausted) {
					long count = candidateView.keyCount();
					if (count < 0) {
						disabled = true;
						return -1;
					}
					long ordinal = candidateView.lowerBoundKeyOrdinal(target);
					cursor = candidateView.openKeyRunCursor(ordinal, count);
					if (cursor == null) {
						disabled = true;
						return -1;
					}
					advance();
				}
				// Skips keys below the target, compared unsigned; the cursor then rests on the
				// first key at or above it, ready for the next larger target.
				while (current && Long.compareUnsigned(currentKey, target) < 0) {
					advance();
				}
				if (!current) {
					return 0;
				}
				return currentKey == target && currentSize > 0 ? 1 : 0;
			} catch (RuntimeException problem) {
				disabled = true;
				reset();
				return -1;
			}
		}

		private void advance() {
			// Running off the end sets exhausted, which keeps test from reopening a cursor for
			// later forward targets.
			current = cursor != null && cursor.advance();
			if (current) {
				currentKey = cursor.key();
				currentSize = cursor.runSize();
			} else {
				exhausted = true;
			}
		}

		private void resetCursor() {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
			current = false;
			exhausted = false;
		}

		/**
		 * Clears view and target history but leaves backwards and disabled intact, so the two-step
		 * limit holds across resets.
		 */
		private void reset() {
			resetCursor();
			view = null;
			targetSeen = false;
		}

		@Override
		public void close() {
			reset();
		}
	}
}
