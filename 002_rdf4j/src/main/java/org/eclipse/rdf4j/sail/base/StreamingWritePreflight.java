/*
 * Admits streaming writes over a graph of buffered sail sources and keeps that admission valid
 * until publication. enter walks the graph from the root through branches, unions and delegates,
 * captures each buffered changeset's statement input and generation, groups the terminal sources
 * by write-preflight group and owner, and opens one estimated preflight scope per group. The
 * resulting Frame is installed in a per-thread chain; the static hooks consult the innermost frame
 * to resolve owners, recheck generations around mutations and move captured generations to
 * replacement changesets. Only one fresh admission may run per instance at a time, and close
 * defers release while one runs.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.sail.SailConflictException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns and dynamically enforces one opaque admission for an arbitrary buffered source graph.
 *
 * <p>Immediately before its result can affect publication, the gate revalidates the graph. Every logical operation
 * visible through a covered buffered source must either occur inside the gate or advance the captured generation
 * before publication authorization.</p>
 */
@InternalUseOnly
public final class StreamingWritePreflight implements SailClosable {

	private static final Logger logger = LoggerFactory.getLogger(StreamingWritePreflight.class);

	/**
	 * Innermost admitted frame of the current thread; each Frame links to the frame that was
	 * current when it was built, forming a per-thread chain that Frame.close unwinds.
	 */
	private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

	private final SailSource root;

	/**
	 * Registrations of the last committed admission; a later admission reuses their owners and,
	 * when inputs are unchanged, their estimates. Guarded by this instance's monitor.
	 */
	private final Map<GroupKey, Registration> registrations = new LinkedHashMap<>();
	/**
	 * True from the start of a fresh admission in enter until the matching finished call; a second
	 * fresh admission fails while it is set.
	 */
	private boolean running;
	/**
	 * Set by close while an admission runs; finished then releases every registration, and an
	 * admission that sees it before committing is cancelled.
	 */
	private boolean retirementRequested;

	/**
	 * Owners of keys that a committed admission no longer uses; they stay open until the
	 * registrations are detached.
	 */
	private final List<SailSource.WriteOwner> displacedOwners = new ArrayList<>();

	StreamingWritePreflight(SailSource root) {
		this.root = root;
	}

// <editor-fold defaultstate="collapsed" desc="Host hooks">

	public static Object currentOwner(SailSource source, Object requestedOwner) {
		// An explicit owner wins; otherwise frames are searched from the innermost outwards, so a
		// nested frame's owner for a source hides an outer one, and null means no frame records
		// the source.
		if (requestedOwner != null) {
			return requestedOwner;
		}
		for (Frame frame = CURRENT.get(); frame != null; frame = frame.previous) {
			if (frame.owners.containsKey(source)) {
				return frame.owners.get(source);
			}
		}
		return null;
	}

	/**
	 * Only the innermost frame is consulted, unlike currentOwner; a source covered solely by an
	 * outer frame counts as uncovered.
	 */
	static boolean covers(SailSource source) {
		Frame frame = CURRENT.get();
		return frame != null && frame.graph.sources.contains(source);
	}

	/**
	 * Nonblocking when the graph was admitted nonblocking or a nonblocking reentrant scope from
	 * enter is still open.
	 */
	static boolean isNonblocking(SailSource source) {
		Frame frame = CURRENT.get();
		return frame != null && frame.graph.sources.contains(source)
				&& (frame.graph.nonblocking || frame.nonblockingEntries > 0);
	}

	/**
	 * Sources outside any frame, or outside the innermost frame's graph, may be compressed.
	 */
	static boolean canCompress(SailSource source) {
		Frame frame = CURRENT.get();
		// Inside a frame, only publication frontiers of the covered graph may be compressed.
		return frame == null || !frame.graph.sources.contains(source)
				|| frame.graph.frontiers.contains(source);
	}

	/**
	 * Threads without a frame and sources outside the innermost graph pass without any check.
	 */
	static void validate(SailSource source) {
		Frame frame = CURRENT.get();
		if (frame != null && frame.graph.sources.contains(source)) {
			try {
				frame.validateSource(source);
			} catch (RuntimeException failure) {
				// In nonblocking mode a generation conflict becomes Unavailable, which fail does
				// not count as a frame failure, so the caller can skip; other classified failures
				// mark the frame failed and are rethrown.
				RuntimeException classified = skipIfNonblocking(frame.nonblocking(), failure);
				frame.fail(classified);
				throw classified;
			} catch (Error failure) {
				// Errors are never reclassified and always fail the frame.
				frame.fail(failure);
				throw failure;
			}
		}
	}

	/**
	 * Preserves an already-accepted publication failure without confusing it with an admission convergence failure.
	 */
	static void failed(SailSource source, Throwable failure) {
		failed(source, failure, false);
	}

	/**
	 * Preserves a publication failure. Once the consumer has started or accepted records, an admission convergence
	 * failure is no longer treated as a safe skip.
	 */
	static void failed(SailSource source, Throwable failure, boolean applicationStarted) {
		// Failures for sources outside the innermost frame's graph are ignored.
		Frame frame = CURRENT.get();
		if (frame != null && frame.graph.sources.contains(source)) {
			frame.fail(failure, applicationStarted);
		}
	}

	/**
	 * Routed through the root, so the failure only reaches a frame whose graph contains the root.
	 */
	void failedForRoot(Throwable failure) {
		failed(root, failure);
	}

// </editor-fold>

	SailClosable enter() {
		return enter(false, null);
	}

	/**
	 * @param nonblocking whether a conflicting or changed admission is skipped as unavailable instead of failing
	 */
	SailClosable enter(boolean nonblocking) {
		return enter(nonblocking, null);
	}

	/**
	 * Inheriting the ambient frame selects the supplied sink as a preparing sink of the root branch before the graph
	 * is revalidated.
	 *
	 * @param preparing the selected concrete sink, or null for an ambient or finalization scope
	 */
	SailClosable enter(Changeset preparing) {
		return enter(false, preparing);
	}

	/**
	 * Joins the thread's frame when it already covers the root, or builds and commits a fresh
	 * admission; null means the root does not support streaming preflight.
	 */
	private SailClosable enter(boolean nonblocking, Changeset preparing) {
		if (!root.supportsStreamingWritePreflight()) {
			return null;
		}
		Frame current = CURRENT.get();
		// Reentry is taken when a sink is being selected or the root is a frontier of the current
		// frame; that frame is revalidated instead of admitting again, and the returned scope only
		// undoes the nonblocking count, so it is null for a blocking reentry.
		if (current != null && current.graph.sources.contains(root)
				&& (preparing != null || current.graph.frontiers.contains(root))) {
			Frame frame = CURRENT.get();
			SailClosable scope = frame.nonblockingScope(nonblocking);
			try {
				if (preparing != null) {
					// The sink is generation-checked and recorded before validate, so
					// validateSource includes it among the root's preparing sinks.
					frame.selectPreparingSink((SailSourceBranch) root, preparing);
				}
				validate(root);
				return scope;
			} catch (RuntimeException | Error failure) {
				// The nonblocking count is restored before the failure propagates.
				closeAfter(scope, failure);
				throw failure;
			}
		}

		Map<GroupKey, Registration> previous;
		// The flag makes fresh admissions on one instance exclusive across threads; the
		// registrations are copied under the same lock so the later replacement compares against a
		// consistent snapshot.
		synchronized (this) {
			if (running) {
				if (nonblocking) {
					throw new Unavailable();
				}
				throw new SailConflictException("Concurrent write preflight on the same buffered source");
			}
			running = true;
			previous = new LinkedHashMap<>(registrations);
		}
		// Order matters: frozen contexts come from frontiers before collect hands them to branch
		// snapshots, inputs are validated once every snapshot is taken, and groups are built from
		// the completed routes.
		Graph graph = new Graph(nonblocking, root, preparing);
		Map<GroupKey, Registration> candidates = new LinkedHashMap<>();
		List<SailSource.WriteOwner> acquiredOwners = new ArrayList<>();
		boolean committed = false;
		try {
			graph.captureFrozenContexts();
			graph.collect(root, List.of(), null);
			graph.validateInputs();
			graph.finishGroups();
			// The frame links to the current frame but is not installed until commit, so hooks
			// called during admission still see the outer frame.
			Frame frame = new Frame(this, graph, CURRENT.get());
			for (Group group : graph.groups.values()) {
				Registration old = previous.get(group.key);
				// An owner held by the previous registration of the same key is reused; only newly
				// retained owners are tracked for release if admission fails.
				SailSource.WriteOwner owner = old == null
						? group.source.retainWriteOwner(group.key.owner)
						: old.owner;
				if (old == null) {
					acquiredOwners.add(owner);
				}
				// The previous estimate is reused when the generations and statement contributors are unchanged.
				List<StatementInput.Generation> generations = group.input.generations();
				// For example, if the previous registration saw generations [g1, g2] with
				// contributors {S} and the group now yields the same, the old estimate is kept;
				// any difference in either recomputes it.
				SailSource.NumericWriteEstimate estimate = old != null
						&& old.generations.equals(generations)
						&& old.statementContributors.size() == group.statementContributors.size()
						&& old.statementContributors.containsAll(group.statementContributors)
						? old.estimate
						: group.source.estimateWritePreflight(group.input, group.statementContributors);
				// Inputs are revalidated after each estimate and before its scope begins, so a
				// validation failure stops admission before that scope opens.
				graph.validateInputs();
				SailSource.WritePreflightScope scope = group.source.beginWritePreflight(estimate, owner.owner());
				candidates.put(group.key, new Registration(generations, group.statementContributors, estimate, owner,
						scope));
				// Each terminal of the group resolves to this owner through currentOwner once the
				// frame is installed.
				for (SailSource terminal : group.terminals) {
					frame.owners.put(terminal, owner.owner());
				}
			}
			// These scopes are checked for activity by every later validateSource call.
			frame.admissions = List.copyOf(candidates.values());
			graph.validateInputs();
			// Every collected source is revalidated with the new scopes already open, before
			// anything is committed.
			frame.validateAll();
			synchronized (this) {
				// A close that arrived during admission cancels it; the catch block then releases
				// the new scopes and owners.
				if (retirementRequested) {
					throw nonblocking ? new Unavailable()
							: new SailConflictException("Write preflight was cancelled during admission");
				}
				registrations.clear();
				registrations.putAll(candidates);
				// Owners of keys missing from this admission move to displacedOwners; their scopes
				// are closed below with the other superseded scopes.
				for (Map.Entry<GroupKey, Registration> entry : previous.entrySet()) {
					if (!candidates.containsKey(entry.getKey())) {
						displacedOwners.add(entry.getValue().owner);
					}
				}
				committed = true;
			}
			// All previous scopes are superseded, including those whose owner was reused, because
			// each group opened a new scope.
			List<SailClosable> superseded = new ArrayList<>(previous.size());
			for (Registration old : previous.values()) {
				superseded.add(old.scope);
			}
			deferRetired(superseded);
			// The caller must close the returned frame on this thread; closing restores the
			// previous frame and clears running.
			CURRENT.set(frame);
			return frame;
		} catch (RuntimeException | Error failure) {
			// An Unavailable, or a nonblocking generation conflict turned into one, is not a
			// primary failure: a cleanup error is then thrown instead, otherwise the Unavailable.
			// Any other failure is recorded on the graph and rethrown with cleanup errors
			// suppressed onto it.
			RuntimeException skipped = failure instanceof Error ? null : skipIfNonblocking(nonblocking, failure);
			Throwable primary = skipped instanceof Unavailable ? null : failure;
			if (primary != null) {
				graph.recordFailure(primary);
			}
			// Closing the graph closes the combined and captured inputs.
			Throwable cleanupFailure = closeResource(primary, graph);
			if (!committed) {
				List<SailClosable> abandoned = new ArrayList<>(candidates.size() + acquiredOwners.size());
				for (Registration candidate : candidates.values()) {
					abandoned.add(candidate.scope);
				}
				// Owners acquired by this failed admission are released together with its scopes.
				abandoned.addAll(acquiredOwners);
				cleanupFailure = closeResource(cleanupFailure,
						() -> deferRetired(abandoned, primary));
			}
			// Running is cleared last, and a close requested in the meantime is honoured there.
			cleanupFailure = closeResource(cleanupFailure, () -> finished(primary));
			if (primary == null) {
				rethrow(cleanupFailure);
				throw skipped;
			}
			throw failure;
		}
	}

	/**
	 * Classifies a failure: Unavailable passes through, a nonblocking generation conflict becomes
	 * a fresh Unavailable, other runtime failures are returned unchanged and errors are thrown.
	 */
	private static RuntimeException skipIfNonblocking(boolean nonblocking, Throwable failure) {
		if (failure instanceof Unavailable unavailable) {
			return unavailable;
		}
		if (nonblocking && failure instanceof InputGenerationConflictException) {
			logger.debug("Skipping a nonblocking write preflight whose buffered input changed during admission: {}",
					failure.getMessage());
			return new Unavailable();
		}
		if (failure instanceof RuntimeException runtime) {
			return runtime;
		}
		throw (Error) failure;
	}

	/**
	 * Ends a fresh admission; if close was requested meanwhile, all registrations are detached
	 * here and closed, with close failures suppressed onto primary when it is given.
	 */
	private void finished(Throwable primary) {
		List<SailClosable> retired = List.of();
		synchronized (this) {
			running = false;
			if (retirementRequested) {
				retired = detachRegistrations();
			}
		}
		deferRetired(retired, primary);
	}

	/**
	 * Both callers hold this instance's monitor. Returns each registration's scope and owner, then
	 * displaced owners, and resets the retirement request.
	 */
	private List<SailClosable> detachRegistrations() {
		List<SailClosable> retired = new ArrayList<>();
		for (Registration registration : registrations.values()) {
			retired.add(registration.scope);
			retired.add(registration.owner);
		}
		retired.addAll(displacedOwners);
		registrations.clear();
		displacedOwners.clear();
		retirementRequested = false;
		return retired;
	}

	/**
	 * Without a primary failure, the first close failure is rethrown from the deferred action.
	 */
	private static void deferRetired(List<SailClosable> retired) {
		deferRetired(retired, null);
	}

	/**
	 * Closing runs as a deferred SailModelCleanup action; resources close in list order, and
	 * failures are rethrown only when no primary was supplied, otherwise they stay suppressed on
	 * primary.
	 */
	private static void deferRetired(List<SailClosable> retired, Throwable primary) {
		if (retired.isEmpty()) {
			return;
		}
		try (SailModelCleanup.Scope cleanup = SailModelCleanup.enter()) {
			SailModelCleanup.defer(() -> {
				try (SailModelCleanup.Scope callbacks = SailModelCleanup.enter()) {
					Throwable failure = primary;
					for (SailClosable resource : retired) {
						failure = closeResource(failure, resource);
					}
					if (primary == null) {
						rethrow(failure);
					}
				}
			});
		}
	}

	/**
	 * During a running admission only retirement is requested, leaving release to that admission's
	 * finished call.
	 */
	@Override
	public void close() {
		List<SailClosable> retired;
		synchronized (this) {
			if (running) {
				retirementRequested = true;
				return;
			}
			retired = detachRegistrations();
		}
		deferRetired(retired);
	}

	/**
	 * Marks a nonblocking admission or check that was skipped as unavailable; it fails a frame
	 * only once application has started.
	 */
	static final class Unavailable extends RuntimeException {

		private static final long serialVersionUID = 1L;

	}

	/**
	 * Signals that a covered buffered input changed its generation during admission or publication.
	 */
	static final class InputGenerationConflictException extends SailConflictException {

		private static final long serialVersionUID = 1L;

		InputGenerationConflictException(String message) {
			super(message);
		}

	}

// <editor-fold defaultstate="collapsed" desc="Logical mutation and generation transfer">

	/**
	 * Logical mutation wrappers execute an irreducible operation under an explicit operation-local destination permit.
	 * Any covered arrival not represented by that permit changes the captured generation and blocks publication.
	 */
	static void mutate(Changeset source, SailSink sink, Runnable operation) {
		// The permit path is taken when either the source or the destination has an expected
		// generation; otherwise the operation runs unchecked.
		Frame frame = CURRENT.get();
		if (frame == null || !(sink instanceof Changeset destination)
				|| !frame.expected.containsKey(source) && !frame.expected.containsKey(destination)) {
			operation.run();
			return;
		}
		// Permits nest: a nested mutate installs its own and the finally block restores the outer
		// one.
		Mutation previous = frame.permit;
		try {
			// Generations are checked before and after the operation; a change the operation makes
			// passes the second check when it was reported through the claimed permit's advance or
			// adopt, which update the expected values compared here.
			frame.check(source);
			frame.check(destination);
			frame.permit = new Mutation(frame, destination);
			operation.run();
			frame.check(source);
			frame.check(destination);
		} catch (RuntimeException | Error failure) {
			frame.fail(failure);
			throw failure;
		} finally {
			frame.permit = previous;
		}
	}

	/**
	 * Hands the active mutation permit for the given destination to the caller once; returns null when there is none.
	 */
	static Mutation claim(Changeset destination) {
		// Only the innermost frame's permit for this exact changeset instance is handed out;
		// clearing it makes a second claim in the same operation return null.
		Frame frame = CURRENT.get();
		if (frame == null || frame.permit == null || frame.permit.destination != destination) {
			return null;
		}
		Mutation permit = frame.permit;
		frame.permit = null;
		return permit;
	}

	static final class Mutation {
		private final Frame frame;
		private final Changeset destination;

		private Mutation(Frame frame, Changeset destination) {
			this.frame = frame;
			this.destination = destination;
		}

		/**
		 * Rejected when the frame already failed or the destination does not expect exactly the
		 * single given generation.
		 */
		void validate(StatementInput.Generation actual) {
			if (frame.failed || !List.of(actual).equals(frame.expected.get(destination))) {
				throw new SailConflictException("Uncovered logical mutation preceded the captured transfer");
			}
		}

		/**
		 * Every tracked changeset expecting [before] moves to [after]; for example, two staged
		 * changesets both expecting [g1] are both advanced to [g2].
		 */
		void advance(StatementInput.Generation before, StatementInput.Generation after) {
			validate(before);
			List<StatementInput.Generation> old = List.of(before);
			List<StatementInput.Generation> next = List.of(after);
			frame.expected.replaceAll((alias, generation) -> generation.equals(old) ? next : generation);
		}

		/**
		 * Adopts the new generation for the destination only, without advancing other aliases of the old one.
		 */
		void adopt(StatementInput.Generation before, StatementInput.Generation after) {
			// Used when only the destination moves on; validate still requires it to expect
			// exactly [before].
			validate(before);
			frame.expected.put(destination, List.of(after));
		}
	}

	/**
	 * Validates the whole buffered graph around a generic layered mutation. Results cannot be authorized if the frame
	 * changed at any point after the operation started.
	 */
	static void apply(SailSourceBranch branch, Changeset source, SailSink sink, Runnable operation) {
		// Unlike mutate, no permit is installed, and coverage is decided by the branch instead of
		// the changesets.
		Frame frame = CURRENT.get();
		if (frame == null || !frame.graph.sources.contains(branch)) {
			operation.run();
			return;
		}
		// Sinks that are not changesets are not generation-checked.
		Changeset destination = sink instanceof Changeset changeset ? changeset : null;
		try {
			frame.check(source);
			if (destination != null) {
				frame.check(destination);
			}
			operation.run();
			frame.check(source);
			if (destination != null) {
				frame.check(destination);
			}
		} catch (RuntimeException | Error failure) {
			frame.fail(failure);
			throw failure;
		}
	}

	/**
	 * Transfers the captured generation of the original changeset to the published replacement and expects the next
	 * generation on the original.
	 */
	static void transferred(SailSourceBranch branch, Changeset original, Changeset published,
			StatementInput.Generation captured, StatementInput.Generation next, boolean hasWrites) {
		Frame frame = CURRENT.get();
		if (frame == null || !frame.graph.sources.contains(branch)) {
			return;
		}
		// An uncaptured original may only be transferred without writes; a captured one must still
		// expect exactly the captured generation, or work arrived that admission never saw.
		List<StatementInput.Generation> expected = frame.expected.get(original);
		if (expected == null ? hasWrites : !List.of(captured).equals(expected)) {
			SailConflictException failure = new SailConflictException(
					"Uncovered logical work arrived before generation transfer");
			frame.fail(failure);
			throw failure;
		}
		// The published changeset inherits the captured expectation while the original must now
		// show next, so later writes to the original are detected.
		frame.expected.put(published, List.of(captured));
		frame.expected.put(original, List.of(next));
		// A captured member is replaced by its published copy, and an unseen original with writes
		// adds it; an unseen original without writes leaves the members unchanged.
		Set<Changeset> members = frame.members.computeIfAbsent(branch, ignored -> identitySet());
		boolean required = members.remove(original);
		if (required || hasWrites) {
			members.add(published);
		}
	}

	/**
	 * Transfers an already-captured generation to a new sink used to merge worker results after the source was detached.
	 */
	static void staged(SailSourceBranch branch, Changeset original, Changeset published) {
		Frame frame = CURRENT.get();
		if (frame != null && frame.graph.sources.contains(branch)) {
			// The check also adopts an unseen original that has no changes, so the published sink
			// inherits its current generation.
			frame.check(original);
			frame.expected.put(published, frame.expected.get(original));
			frame.members.computeIfAbsent(branch, ignored -> identitySet()).add(published);
		}
	}

	/**
	 * Marks a captured changeset as retired so that later generation checks skip it.
	 */
	static void removed(Changeset change) {
		Frame frame = CURRENT.get();
		// Only captured changesets are retired; checkGeneration then skips them and validateSource
		// no longer requires them to be seen.
		if (frame != null && frame.expected.containsKey(change)) {
			frame.retired.add(change);
		}
	}

// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Frame and construction">

	private record Registration(List<StatementInput.Generation> generations, Set<SailSource> statementContributors,
			SailSource.NumericWriteEstimate estimate, SailSource.WriteOwner owner,
			SailSource.WritePreflightScope scope) {
	}

	/**
	 * Identity pair of a write-preflight group object and an owner; a null owner is a valid key
	 * and contributes zero to the hash.
	 */
	private static final class GroupKey {
		private final Object capacity;
		private final Object owner;

		private GroupKey(Object capacity, Object owner) {
			this.capacity = capacity;
			this.owner = owner;
		}

		@Override
		public int hashCode() {
			return 31 * System.identityHashCode(capacity) + System.identityHashCode(owner);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof GroupKey key && capacity == key.capacity && owner == key.owner;
		}
	}

	/**
	 * A terminal source reached by collect, the inputs routed down to it, and the owner it
	 * resolved from the upstream branch's owner.
	 */
	private record Route(SailSource source, List<StatementInput> inputs, Object owner) {
	}

	/**
	 * Routes sharing one key; the first route's source is used for estimation and opening the
	 * scope, and every route source is a terminal mapped to the group's owner.
	 */
	private static final class Group {
		private final GroupKey key;
		private final SailSource source;
		private final Set<SailSource> terminals = identitySet();
		private Set<SailSource> statementContributors = identitySet();
		private final List<StatementInput> inputs = new ArrayList<>();
		private CombinedInput input;

		private Group(GroupKey key, SailSource source) {
			this.key = key;
			this.source = source;
		}
	}

	/**
	 * Single-use description of the graph below the root: covered sources, publication frontiers,
	 * each captured changeset's input, and the routes and groups derived from them. Its failure
	 * reference is handed to branch snapshots and keeps the first recorded failure.
	 */
	private static final class Graph implements SailClosable {
		private final Set<SailSource> sources = identitySet();
		private final Set<SailSource> frontiers = identitySet();
		private final Set<FrozenFlush.Context> frozenContexts = identitySet();
		private final Set<SailSourceBranch> collected = identitySet();
		private final Map<Changeset, StatementInput> inputs = new IdentityHashMap<>();
		private final Map<SailSourceBranch, Set<Changeset>> members = new IdentityHashMap<>();
		private final Map<SailSourceBranch, Set<Changeset>> preparing = new IdentityHashMap<>();
		private final List<Route> routes = new ArrayList<>();
		private final Map<GroupKey, Group> groups = new LinkedHashMap<>();
		private final boolean nonblocking;
		private final AtomicReference<Throwable> failure = new AtomicReference<>();

		/**
		 * Frontiers are computed before collection; a preparing sink is preselected for the root,
		 * which is then cast to a branch.
		 */
		private Graph(boolean nonblocking, SailSource root, Changeset preparing) {
			this.nonblocking = nonblocking;
			publicationRoots(root);
			if (preparing != null) {
				Set<Changeset> selected = identitySet();
				selected.add(preparing);
				this.preparing.put((SailSourceBranch) root, selected);
			}
		}

		private void captureFrozenContexts() {
			for (SailSource frontier : frontiers) {
				if (frontier instanceof SailSourceBranch branch) {
					FrozenFlush.Context context = branch.streamingFrozenContext(nonblocking);
					if (context != null) {
						frozenContexts.add(context);
					}
				}
			}
		}

		/**
		 * Marks the source and what is reachable through unions and delegates as frontiers without
		 * descending through branches; already-marked sources stop the walk.
		 */
		private void publicationRoots(SailSource source) {
			if (!frontiers.add(source)) {
				return;
			}
			if (source instanceof UnionSailSource union) {
				publicationRoots(union.streamingPrimary());
				publicationRoots(union.streamingAdditional());
			} else if (source instanceof DelegatingSailSource delegating) {
				publicationRoots(delegating.streamingDelegate());
			}
		}

		/**
		 * Walks down to terminal sources, carrying the inputs published there. For example, root
		 * branch A over branch B over store S calls collect(B, [a]) and then routes [b, a] to S
		 * with the owner from B's snapshot.
		 */
		private void collect(SailSource source, List<StatementInput> inherited, Object requestedOwner) {
			sources.add(source);
			switch (source) {
				case SailSourceBranch branch -> {
					// A branch reached twice adds its own changes only on the first visit but
					// still forwards inherited inputs to its backing.
					boolean first = collected.add(branch);
					SailSourceBranch.StreamingSnapshot snapshot = branch.streamingSnapshot(nonblocking, requestedOwner,
							first, frontiers.contains(branch), frozenContexts,
							preparing.getOrDefault(branch, Set.of()), failure);
					// A snapshot may promote its branch to frontier even if publicationRoots did
					// not reach it.
					if (snapshot.publicationFrontier()) {
						frontiers.add(branch);
					}
					List<StatementInput> routed = new ArrayList<>();
					if (first) {
						Set<Changeset> own = identitySet();
						members.put(branch, own);
						for (SailSourceBranch.StreamingChange entry : snapshot.changes()) {
							Changeset change = entry.change();
							StatementInput input = entry.input();
							inputs.put(change, input);
							// Changesets without changes are captured for generation checks but
							// are neither members nor routed.
							if (input.hasChanges()) {
								own.add(change);
								// A forwarded snapshot does not route its own inputs towards the backing source.
								if (!snapshot.forwarded()) {
									routed.add(input);
								}
							}
						}
					}
					// Inherited inputs follow the branch's own, so inputs of branches nearer the
					// store come first.
					routed.addAll(inherited);
					collect(branch.streamingBacking(), routed, snapshot.owner());
				}
				case UnionSailSource union -> {
					collect(union.streamingPrimary(), inherited, requestedOwner);
					// Only the primary side of a union receives inherited inputs; the additional
					// side starts with none.
					collect(union.streamingAdditional(), List.of(), requestedOwner);
				}
				case DelegatingSailSource delegating ->
						collect(delegating.streamingDelegate(), inherited, requestedOwner);
				// Any other source is terminal and gets a route even when no inputs reach it.
				default -> routes.add(new Route(source, inherited, source.writeIntentOwner(requestedOwner)));
			}
		}

		/**
		 * A route without an owner joins the only known owner of its group object: routes (C, O)
		 * and (C, null) both land in (C, O), but adding (C, P) leaves the null route in its own
		 * (C, null) group.
		 */
		private void finishGroups() {
			Map<Object, Set<Object>> knownOwners = new IdentityHashMap<>();
			for (Route route : routes) {
				if (route.owner != null) {
					knownOwners.computeIfAbsent(route.source.writePreflightGroup(), ignored -> identitySet())
							.add(route.owner);
				}
			}
			for (Route route : routes) {
				Object capacity = route.source.writePreflightGroup();
				Object owner = route.owner;
				Set<Object> known = knownOwners.get(capacity);
				if (owner == null && known != null && known.size() == 1) {
					owner = known.iterator().next();
				}
				GroupKey key = new GroupKey(capacity, owner);
				Group group = groups.computeIfAbsent(key, ignored -> new Group(key, route.source));
				group.terminals.add(route.source);
				group.inputs.addAll(route.inputs);
				for (StatementInput input : route.inputs) {
					// One input with statements is enough to count the route source as a
					// contributor.
					if (input.hasStatements()) {
						group.statementContributors.add(route.source);
						break;
					}
				}
			}
			for (Group group : groups.values()) {
				Set<SailSource> contributors = identitySet();
				contributors.addAll(group.statementContributors);
				// Contributors are frozen as an unmodifiable identity set because registrations
				// later compare against them.
				group.statementContributors = Collections.unmodifiableSet(contributors);
				group.input = new CombinedInput(group.inputs);
			}
		}

		/**
		 * Each captured input validates itself; in enter a failure aborts the admission.
		 */
		private void validateInputs() {
			for (StatementInput input : inputs.values()) {
				input.validate();
			}
		}

		private void recordFailure(Throwable primary) {
			failure.compareAndSet(null, primary);
		}

		/**
		 * Closes combined inputs before captured ones, keeps the first failure with later ones
		 * suppressed, records it, and empties the map so a repeated close does not close captured
		 * inputs again.
		 */
		@Override
		public void close() {
			Throwable failure = null;
			for (Group group : groups.values()) {
				failure = closeResource(failure, group.input);
				if (failure != null) {
					recordFailure(failure);
				}
			}
			for (StatementInput input : inputs.values()) {
				failure = closeResource(failure, input);
				if (failure != null) {
					recordFailure(failure);
				}
			}
			inputs.clear();
			rethrow(failure);
		}
	}

	/**
	 * Per-admission state used after commit: terminal owners, each tracked changeset's expected
	 * generation, member and preparing sets, retired changesets, the active permit and the failure
	 * flag. Its fields are used without locking and reached through the admitting thread's
	 * thread-local.
	 */
	private static final class Frame implements SailClosable {
		private final StreamingWritePreflight owner;
		private final Graph graph;
		private final Frame previous;
		private final Map<SailSource, Object> owners = new IdentityHashMap<>();
		private final Map<Changeset, List<StatementInput.Generation>> expected = new IdentityHashMap<>();
		private final Map<SailSourceBranch, Set<Changeset>> members = new IdentityHashMap<>();
		private final Map<SailSourceBranch, Set<Changeset>> preparing = new IdentityHashMap<>();
		private final Set<Changeset> retired = identitySet();
		private List<Registration> admissions = List.of();
		private Mutation permit;
		private boolean failed;
		private int nonblockingEntries;

		private Frame(StreamingWritePreflight owner, Graph graph, Frame previous) {
			this.owner = owner;
			this.graph = graph;
			this.previous = previous;
			// Copies are taken so transfers and retirements recorded on the frame leave the
			// graph's captured state untouched.
			graph.inputs.forEach((change, input) -> expected.put(change, input.generations()));
			graph.members.forEach((source, changes) -> {
				Set<Changeset> own = identitySet();
				own.addAll(changes);
				members.put(source, own);
			});
			graph.preparing.forEach((source, changes) -> {
				Set<Changeset> selected = identitySet();
				selected.addAll(changes);
				preparing.put(source, selected);
			});
		}

		/**
		 * The returned closable must run once to restore the nested nonblocking count.
		 */
		private SailClosable nonblockingScope(boolean nonblocking) {
			if (!nonblocking) {
				return null;
			}
			nonblockingEntries++;
			return () -> nonblockingEntries--;
		}

		private boolean nonblocking() {
			return graph.nonblocking || nonblockingEntries > 0;
		}

		/**
		 * Retirement surfaces as Unavailable in nonblocking mode so the caller skips, otherwise as
		 * a conflict.
		 */
		private RuntimeException retired(String message) {
			return nonblocking() ? new Unavailable() : new SailConflictException(message);
		}

		private void selectPreparingSink(SailSourceBranch branch, Changeset sink) {
			check(sink);
			preparing.computeIfAbsent(branch, ignored -> identitySet()).add(sink);
		}

		private void check(Changeset change) {
			try {
				checkGeneration(change);
			} catch (RuntimeException | Error failure) {
				fail(failure);
				throw failure;
			}
		}

		private void fail(Throwable failure) {
			fail(failure, false);
		}

		private void fail(Throwable failure, boolean applicationStarted) {
			// An unavailable skip only fails the frame once application has started; any other failure always does.
			if (applicationStarted || !(failure instanceof Unavailable)) {
				// Once failed, every later generation check and permit validation is rejected, so
				// the frame can no longer authorize publication.
				failed = true;
				graph.recordFailure(failure);
			}
		}

		/**
		 * A tracked changeset expecting [g1] that now reports g2 fails; an untracked one fails if
		 * its input has changes, otherwise its current generation becomes expected so later
		 * changes are caught.
		 */
		private void checkGeneration(Changeset change) {
			if (failed) {
				throw new SailConflictException("A failed covered transfer cannot authorize publication");
			}
			if (retired.contains(change)) {
				return;
			}
			List<StatementInput.Generation> actual = List.of(change.statementGeneration());
			List<StatementInput.Generation> generation = expected.get(change);
			if (generation != null) {
				if (!actual.equals(generation)) {
					throw new InputGenerationConflictException(
							"Uncovered logical changes arrived during write publication");
				}
				return;
			}
			// The input is closed after the look; a null input counts as having no changes.
			try (StatementInput input = change.statementInput()) {
				if (input != null && input.hasChanges()) {
					throw new InputGenerationConflictException(
							"Uncovered logical changes arrived during write publication");
				}
			}
			// A previously unseen changeset without changes is adopted at its current generation.
			expected.put(change, actual);
		}

		/**
		 * Checks that retirement was not requested and every admission scope is active, then, for
		 * frontier branches and branches with preparing sinks, the branch's current changesets;
		 * other sources pass after the first two checks.
		 */
		private void validateSource(SailSource source) {
			synchronized (owner) {
				if (owner.retirementRequested) {
					throw retired("The write-preflight owner was retired before publication");
				}
			}
			for (Registration registration : admissions) {
				if (!registration.scope.isActive()) {
					throw retired("The write-preflight admission was retired before publication");
				}
			}
			if (source instanceof SailSourceBranch branch) {
				if (!graph.frontiers.contains(branch) && preparing.getOrDefault(branch, Set.of()).isEmpty()) {
					return;
				}
				// Each current changeset is generation-checked, which also adopts unseen empty
				// ones.
				branch.validateStreamingChanges(graph.nonblocking || nonblockingEntries > 0,
						graph.frontiers.contains(branch), preparing.getOrDefault(branch, Set.of()), current -> {
							Set<Changeset> seen = identitySet();
							for (Changeset change : current) {
								checkGeneration(change);
								seen.add(change);
							}
							// For frontiers every captured member must still be present or
							// retired; branches checked only through preparing sinks do not
							// require their members.
							for (Changeset change : graph.frontiers.contains(branch)
									? members.getOrDefault(branch, Set.of()) : Set.<Changeset>of()) {
								if (!seen.contains(change) && !retired.contains(change)) {
									throw new SailConflictException(
											"Captured logical work disappeared during write publication");
								}
							}
						});
			}
		}

		/**
		 * Covers non-branch sources too, so retirement and scope activity are checked even without
		 * branches.
		 */
		private void validateAll() {
			for (SailSource source : graph.sources) {
				validateSource(source);
			}
		}

		/**
		 * The previous frame is restored first, so the thread stops seeing this frame even if
		 * closing fails; frames must be closed in reverse order of entry on the entering thread.
		 */
		@Override
		public void close() {
			CURRENT.set(previous);
			Throwable failure = null;
			try {
				graph.close();
			} catch (RuntimeException | Error closeFailure) {
				failure = closeFailure;
			}
			Throwable original = failure;
			// finished runs even when graph close failed, so running is cleared, and retirement
			// failures are suppressed onto the graph failure.
			failure = closeResource(failure, () -> owner.finished(original));
			rethrow(failure);
		}
	}

	/**
	 * Presents a group's inputs as one: generations are concatenated in input order, metadata is
	 * merged, and statements are read by draining each input's cursor in turn.
	 */
	private static final class CombinedInput implements StatementInput {
		private final List<StatementInput> inputs;
		private final List<StatementInput.Generation> generations;
		private final SailSource.WritePreflight metadata;
		private final boolean statements;
		private final AtomicBoolean closed = new AtomicBoolean();

		private CombinedInput(List<StatementInput> inputs) {
			this.inputs = List.copyOf(inputs);
			List<StatementInput.Generation> generations = new ArrayList<>();
			List<SailSource.NamespaceUpdate> namespaces = new ArrayList<>();
			Set<String> removed = new HashSet<>();
			Set<Resource> contexts = new HashSet<>();
			boolean statements = false;
			boolean statementCleared = false;
			boolean namespaceCleared = false;
			for (StatementInput input : inputs) {
				generations.addAll(input.generations());
				SailSource.WritePreflight metadata = input.metadata();
				namespaces.addAll(metadata.addedNamespaces());
				removed.addAll(metadata.removedNamespacePrefixes());
				contexts.addAll(metadata.clearedContexts());
				statementCleared |= metadata.statementCleared();
				namespaceCleared |= metadata.namespaceCleared();
				statements |= input.hasStatements();
			}
			this.generations = List.copyOf(generations);
			// Added namespaces are concatenated, removed prefixes and cleared contexts are merged
			// without duplicates, and each cleared flag is set if any input set it.
			this.metadata = new SailSource.WritePreflight(List.of(), namespaces, removed, contexts,
					statementCleared, namespaceCleared);
			this.statements = statements;
		}

		@Override
		public CloseableIteration<Statement> openCursor() {
			if (closed.get()) {
				throw new IllegalStateException("A closed statement input cannot open another cursor");
			}
			// All child cursors open up front; if one fails or the input was closed meanwhile,
			// those already opened are closed with their failures suppressed onto the original.
			List<CloseableIteration<Statement>> cursors = new ArrayList<>(inputs.size());
			try {
				for (StatementInput input : inputs) {
					cursors.add(input.openCursor());
				}
				if (closed.get()) {
					// The input may have been closed while its cursors were being opened.
					throw new IllegalStateException("A closed statement input cannot open another cursor");
				}
			} catch (RuntimeException | Error failure) {
				for (CloseableIteration<Statement> cursor : cursors) {
					closeAfter(cursor::close, failure);
				}
				throw failure;
			}
			return new CloseableIteration<>() {
				private int next;
				private boolean cursorClosed;

				@Override
				public boolean hasNext() {
					// Skips exhausted cursors, closing each as it is left, and closes the
					// iteration once all are drained; a failure closes the remaining cursors
					// before rethrowing.
					try {
						while (!cursorClosed && next < cursors.size()) {
							if (cursors.get(next).hasNext()) {
								return true;
							}
							cursors.get(next++).close();
						}
						close();
						return false;
					} catch (RuntimeException | Error failure) {
						closeAfter(this::close, failure);
						throw failure;
					}
				}

				@Override
				public Statement next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					try {
						// hasNext has positioned next on a cursor that has an element.
						return cursors.get(next).next();
					} catch (RuntimeException | Error failure) {
						closeAfter(this::close, failure);
						throw failure;
					}
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}

				@Override
				public void close() {
					// Closes only cursors not yet passed, since hasNext already closed exhausted
					// ones; the first failure is rethrown with the rest suppressed.
					if (!cursorClosed) {
						cursorClosed = true;
						Throwable failure = null;
						while (next < cursors.size()) {
							CloseableIteration<Statement> cursor = cursors.get(next++);
							failure = closeResource(failure, cursor::close);
						}
						rethrow(failure);
					}
				}
			};
		}

		@Override
		public List<StatementInput.Generation> generations() {
			return generations;
		}

		@Override
		public SailSource.WritePreflight metadata() {
			return metadata;
		}

		@Override
		public boolean hasStatements() {
			return statements;
		}

		@Override
		public boolean isCurrent() {
			// An empty input counts as current.
			for (StatementInput input : inputs) {
				if (!input.isCurrent()) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void close() {
			// Only blocks new cursors; Graph.close closes the child inputs separately, and cursors
			// already opened are not closed here.
			closed.set(true);
		}
	}

// </editor-fold>

	private static <T> Set<T> identitySet() {
		// Sources, changesets and owners are compared by reference identity, not equals.
		return Collections.newSetFromMap(new IdentityHashMap<>());
	}

	/**
	 * The first close failure becomes primary and later ones are suppressed onto it; a failure
	 * identical to primary is not added to itself.
	 */
	private static Throwable closeResource(Throwable primary, SailClosable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (RuntimeException | Error failure) {
				if (primary == null) {
					return failure;
				}
				if (primary != failure) {
					primary.addSuppressed(failure);
				}
			}
		}
		return primary;
	}

	/**
	 * The resource's own failure is attached to the given failure and never replaces it.
	 */
	private static void closeAfter(SailClosable resource, Throwable failure) {
		closeResource(failure, resource);
	}

	/**
	 * Throws an unchecked throwable and does nothing for null.
	 */
	private static void rethrow(Throwable failure) {
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure instanceof RuntimeException runtime) {
			throw runtime;
		}
	}
}
