/*
 * Allocates blank nodes for a query so that their identifiers avoid every identifier the query can
 * already see or the backend already stores. It also keeps per-solution label tables, so the same
 * label in the same solution yields the same node. Callers feed identifiers in through the reserve
 * and snapshot methods; createBNode moves the recorded values into the unavailable set, then tries
 * base-36 candidates under a per-scope namespace until one passes every available identity check.
 * A scope is found through a thread-local activation stack or a weakly keyed owner table, and
 * per-solution state lives in a SolutionTable chosen by the thread's active SolutionExecution.
 * Snapshots, solution occurrences and foreign aliases are keyed weakly by object identity and
 * purged through reference queues on later calls.
 */
package org.eclipse.rdf4j.query.impl;

import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.BNodeIdResolver;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * Per-query reserved-identity table and fresh node allocator.
 */
@InternalUseOnly
public final class BlankNodeAllocationScope {

    /**
     * Innermost scope activated on this thread; read by currentOrNew, and set and restored by
     * activate and Activation.close.
     */
    private static final ThreadLocal<BlankNodeAllocationScope> ACTIVE = new ThreadLocal<>();
    /**
     * When set, makes solutionTable use one table per scope shared across that execution instead
     * of the scope's standalone table.
     */
    private static final ThreadLocal<SolutionExecution> ACTIVE_SOLUTIONS = new ThreadLocal<>();
    /**
     * forOwner keys owners weakly; a collected owner's key is queued here and removed on the next
     * forOwner call, which guards SCOPES with the class lock.
     */
    private static final ReferenceQueue<Object> OWNERS = new ReferenceQueue<>();
    private static final Map<OwnerReference, BlankNodeAllocationScope> SCOPES = new HashMap<>();

    /**
     * Identifiers a generated node must not take; it only grows, receiving reserved ids, ids of
     * recorded values and every id this scope hands out.
     */
    private final Set<String> unavailable = new HashSet<>();
    /**
     * Values whose ids are read only when the next node is created; identity sets, so equal but
     * distinct value objects are each kept.
     */
    private Set<BNode> pendingBNodeReservations;
    private Set<TripleTerm> pendingTripleTermReservations;
    /**
     * Per identity scope, maps a remote identifier to a generated alias; held strongly for the
     * life of this scope.
     */
    private Map<Object, Map<String, String>> remoteAliases;
    /**
     * Like remoteAliases but keyed weakly by origin; created together with foreignAliasQueue on
     * first use, which carries the expired keys.
     */
    private Map<OwnerReference, Map<String, String>> foreignAliases;
    private ReferenceQueue<Object> foreignAliasQueue;
    /**
     * Token passed to every GeneratedBNode this scope creates; a sibling from newEvaluationScope
     * gets its own token.
     */
    private final Object remoteIdentityOwner = new Object();
    /**
     * Table used when no SolutionExecution is active on the thread; created lazily.
     */
    private volatile SolutionTable standaloneSolutions;
    private final ReferenceQueue<Object> algebraQueue = new ReferenceQueue<>();
    /**
     * Keyed weakly by query-model root; entries for collected roots are removed by
     * collectFinishedAlgebra.
     */
    private final Map<OwnerReference, ReferenceSnapshot> algebraReferences = new HashMap<>();
    /**
     * Set when any label is assigned or restored and never cleared, so hasSolutionLabels can
     * return false without a table lookup.
     */
    private volatile boolean hasAnySolutionLabels;

    /**
     * Identity for null binding sets; being a strongly held static, its weak keys never expire, so
     * null-bindings rows share one occurrence per table.
     */
    private static final Object NULL_BINDINGS = new Object();

    /**
     * Prefix of generated ids; stays null until the first checked allocation picks a random one,
     * unless the two-argument constructor set it.
     */
    private String namespace;
    /**
     * External freshness check; when set it takes precedence over bound resolvers and makes
     * bindLocalValueFactory do nothing.
     */
    private final Predicate<String> alreadyKnown;
    private BNodeIdResolver localIdentityResolver;
    private BNodeIdResolver pinnedIdentityResolver;
    /**
     * Advances on every candidate tried, rejected ones included, so a candidate string is never
     * tried twice within one scope.
     */
    private BigInteger next = BigInteger.ZERO;
    /**
     * Set by reserve(String); with no way to check stored ids, createBNode then refuses to
     * allocate.
     */
    private boolean fixedReferences;

    /** Creates a scope for a query without external fixed references. */
    public BlankNodeAllocationScope() {
        this(null);
    }

    private BlankNodeAllocationScope(Predicate<String> alreadyKnown) {
        this.alreadyKnown = alreadyKnown;
    }

    /** Creates a scope with a fixed namespace and a check for already known identifiers. */
    public BlankNodeAllocationScope(String namespace, Predicate<String> alreadyKnown) {
        this(alreadyKnown);
        // A null namespace is rejected; this is the only constructor that presets it.
        this.namespace = Objects.requireNonNull(namespace);
    }

    /**
     * Seeds a sibling scope with the same fixed bindings and reserved labels,
     * but with no constructed-term references or owner allocations.
     */
    public synchronized BlankNodeAllocationScope newEvaluationScope() {
        // The sibling keeps alreadyKnown but not namespace or counter, so it picks its own random
        // namespace; its snapshots, aliases and solution tables start empty.
        BlankNodeAllocationScope evaluation = new BlankNodeAllocationScope(alreadyKnown);
        evaluation.unavailable.addAll(unavailable);
        // Separate copies keep one scope's draining from clearing the other's recorded values.
        evaluation.pendingBNodeReservations = copyPendingReservations(pendingBNodeReservations);
        evaluation.pendingTripleTermReservations = copyPendingReservations(pendingTripleTermReservations);
        evaluation.fixedReferences = fixedReferences;
        evaluation.localIdentityResolver = localIdentityResolver;
        evaluation.pinnedIdentityResolver = pinnedIdentityResolver;
        return evaluation;
    }

    private static <T> Set<T> copyPendingReservations(Set<T> pending) {
        // Null stands for empty; the drain methods skip a null set.
        if (pending == null || pending.isEmpty()) {
            return null;
        }
        // Identity-based like the originals, so distinct but equal values stay separate entries.
        Set<T> copy = Collections.newSetFromMap(new IdentityHashMap<>());
        copy.addAll(pending);
        return copy;
    }

    /**
     * Binds the backend used for strong fixed-source freshness. A random UUID namespace prevents common stored ids
     * from colliding with generated ids; custom remote backends must use {@link #bindPinnedBNodeIdResolver}.
     */
    public synchronized void bindLocalValueFactory(ValueFactory factory) {
        // A scope built with alreadyKnown ignores backends, and a factory that cannot resolve ids
        // leaves the resolver unset.
        if (alreadyKnown != null || !(factory instanceof BNodeIdResolver)) {
            return;
        }
        BNodeIdResolver resolver = (BNodeIdResolver) factory;
        // Binding the same resolver again is allowed; a second, different resolver is rejected.
        if (localIdentityResolver != null && localIdentityResolver != resolver) {
            throw new QueryEvaluationException(
					"Unsupported blank-node identity: conflicting executing backends");
        }
        localIdentityResolver = resolver;
    }

    /** Pins a resolver that is always consulted for stored identifiers. */
    @InternalUseOnly
    public synchronized void bindPinnedBNodeIdResolver(BNodeIdResolver resolver) {
        pinnedIdentityResolver = Objects.requireNonNull(resolver);
    }

    /**
     * Returns the allocation namespace installed by an enclosing external operation, if any.
     *
     * @return the active RDF4J-owned allocation scope, or a fresh scope for evaluations outside the fixed interfaces.
     */
    public static BlankNodeAllocationScope currentOrNew() {
        BlankNodeAllocationScope active = ACTIVE.get();
        return active == null ? new BlankNodeAllocationScope() : active;
    }

    /**
     * Activates this allocator for the current thread and returns a restorer that closes with true nesting semantics.
     */
    public Activation activate() {
        // Saves the previous thread value for Activation.close; activations on one thread must
        // close in reverse order for the previous scopes to come back correctly.
        BlankNodeAllocationScope previous = ACTIVE.get();
        ACTIVE.set(this);
        return new Activation(previous);
    }

    /** Tracks the allocation namespace nearest the current query-construction call. */
    public final class Activation implements AutoCloseable {

        private final BlankNodeAllocationScope previous;
        private boolean closed;

        private Activation(BlankNodeAllocationScope previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // A second close does nothing, so it cannot overwrite a scope activated after the
            // first close.
            if (!closed) {
                closed = true;
                if (previous == null) {
                    ACTIVE.set(null);
                } else {
                    ACTIVE.set(previous);
                }
            }
        }
    }

    /**
     * Returns the allocation namespace bound to an immutable query-result owner.
     */
    public static synchronized BlankNodeAllocationScope forOwner(Object owner) {
        Objects.requireNonNull(owner);
        OwnerReference expired;
        // Purges entries of collected owners; a queued key is equal only to itself, because
        // OwnerReference.equals needs a live referent.
        while ((expired = (OwnerReference) OWNERS.poll()) != null) {
            SCOPES.remove(expired);
        }
        // A new owner adopts the thread's active scope if there is one, otherwise a fresh scope;
        // later calls for the same owner object return that scope whatever is active.
        return SCOPES.computeIfAbsent(new OwnerReference(owner), ignored -> currentOrNew());
    }

    /** Reserves an exact fixed blank-node identifier. */
    public synchronized void reserve(String id) {
        // Also marks the scope as holding fixed references, which makes allocation fail when no
        // identity check is available.
        unavailable.add(Objects.requireNonNull(id));
        fixedReferences = true;
    }

    /** Reserves a fixed identifier known only by the backend that issued it. */
    public synchronized void reserveKnownID(String id) {
        // Unlike reserve(String), fixedReferences stays unchanged, so allocation without an
        // identity check is still possible.
        unavailable.add(Objects.requireNonNull(id));
    }

    /**
     * A connected value's retained-owner identity and blank-node state at algebra-build time.
     *
     * @param identity retained owner whose current value and state must match the snapshot
     * @param state blank-node identifier, or null for a value that is not a blank node
     */
    public record IdentityStamp(Object identity, String state) {

        public IdentityStamp {
            // Null identities are rejected, so a collected weak stamp, which reads as null, can
            // never match a current stamp.
            Objects.requireNonNull(identity);
        }
    }

    /**
     * Remembers fixed identifiers reachable from a query-model root, treating them as the known identifiers too.
     */
    public synchronized void rememberReferenceSnapshot(Object root, Set<String> ids, List<IdentityStamp> structure) {
        rememberReferenceSnapshot(root, ids, ids, structure);
    }

    /**
     * Remembers visible identifiers plus strongly known backend identifiers whose directions must outlive attached state.
     */
    public synchronized void rememberReferenceSnapshot(Object root, Set<String> ids, Set<String> knownIds,
            List<IdentityStamp> structure) {
        // Purges first so entries for collected roots are not kept.
        collectFinishedAlgebra();
        List<WeakIdentityStamp> stamps = new ArrayList<>(structure.size());
        // Union of knownIds, ids and ids of blank-node members; e.g. ids {a}, knownIds {k} and a
        // BNode stamp with state b give {a, k, b}.
        Set<String> known = new HashSet<>(knownIds);
        known.addAll(ids);
        for (IdentityStamp stamp : structure) {
            // Members are held weakly so the snapshot does not keep the query model alive; a
            // collected member later fails the match.
            stamps.add(new WeakIdentityStamp(new WeakReference<>(stamp.identity()), stamp.state()));
            if (stamp.identity() instanceof BNode && stamp.state() != null) {
                known.add(stamp.state());
            }
        }
        // A repeat call for the same live root replaces its snapshot; the copyOf calls make
        // immutable copies and throw on null elements.
        algebraReferences.put(new OwnerReference(root, algebraQueue),
                new ReferenceSnapshot(Set.copyOf(ids), Set.copyOf(known), List.copyOf(stamps)));
    }

    public synchronized boolean hasReferenceSnapshot(Object root) {
        // Probe key with no queue; only presence is checked, not whether the structure still
        // matches.
        return !algebraReferences.isEmpty() && algebraReferences.containsKey(new OwnerReference(root, null));
    }

    /** Returns a remembered snapshot whose retained members remain exactly the supplied structure. */
    public synchronized Set<String> getReferenceSnapshot(Object root, List<IdentityStamp> structure) {
        // Null when nothing was remembered or when the structure changed.
        ReferenceSnapshot snapshot = matchingReferenceSnapshot(root, structure);
        return snapshot == null ? null : snapshot.ids();
    }

    /** Returns backend-known references whose directional freshness is validated by the same snapshot. */
    public synchronized Set<String> getKnownIdentitySnapshot(Object root, List<IdentityStamp> structure) {
        ReferenceSnapshot snapshot = matchingReferenceSnapshot(root, structure);
        return snapshot == null ? null : snapshot.knownIds();
    }

    private ReferenceSnapshot matchingReferenceSnapshot(Object root, List<IdentityStamp> structure) {
        collectFinishedAlgebra();
        OwnerReference key = new OwnerReference(root, null);
        ReferenceSnapshot snapshot = algebraReferences.get(key);
        if (snapshot == null) {
			return null;
		}
        // Matches only if the sizes agree and, position by position, the weakly held member is the
        // same object as the current one with an equal state, so a reordered list counts as
        // changed.
        boolean unchanged = snapshot.structure().size() == structure.size();
        for (int i = 0; unchanged && i < structure.size(); i++) {
            WeakIdentityStamp previous = snapshot.structure().get(i);
            IdentityStamp current = structure.get(i);
            unchanged = previous.identity().get() == current.identity()
					&& Objects.equals(previous.state(), current.state());
        }
        if (unchanged) {
			return snapshot;
		}
        // A mismatch discards the snapshot, so later lookups also get null until it is remembered
        // again.
        algebraReferences.remove(key);
        return null;
    }

    /**
     * The queued reference is the stored key itself, found through its cached hash and reference
     * identity.
     */
    private void collectFinishedAlgebra() {
        OwnerReference expired;
        while ((expired = (OwnerReference) algebraQueue.poll()) != null) {
            algebraReferences.remove(expired);
        }
    }

    private record WeakIdentityStamp(WeakReference<Object> identity, String state) {
    }

    /**
     * ids are the visible identifiers; knownIds adds backend-known ids and the ids of blank-node
     * members.
     */
    private record ReferenceSnapshot(Set<String> ids, Set<String> knownIds, List<WeakIdentityStamp> structure) {
    }

    /** Reserves labels used by a caller-supplied BNode-containing value. */
    public synchronized void reserve(Value value) {
        // Only blank nodes and triple terms are recorded; other values are ignored.
        if (value == null) {
			return;
		}
        if (value instanceof BNode) {
            if (pendingBNodeReservations == null) {
                pendingBNodeReservations = Collections.newSetFromMap(new IdentityHashMap<>());
            }
            // The id is not read yet; it enters unavailable when the next node is created.
            pendingBNodeReservations.add((BNode) value);
        } else if (value instanceof TripleTerm) {
            if (pendingTripleTermReservations == null) {
                pendingTripleTermReservations = Collections.newSetFromMap(new IdentityHashMap<>());
            }
            pendingTripleTermReservations.add((TripleTerm) value);
        }
    }

    private void reservePendingTripleTerms() {
        if (pendingTripleTermReservations == null || pendingTripleTermReservations.isEmpty()) {
			return;
		}

        // Working on a copy lets removeAll drop exactly the roots handled in this pass.
        Set<TripleTerm> roots = Collections.newSetFromMap(new IdentityHashMap<>());
        roots.addAll(pendingTripleTermReservations);
        // Iterative depth-first walk, so deep nesting does not grow the call stack; the
        // identity-based visited set expands a shared sub-term only once.
        ArrayDeque<Value> pending = new ArrayDeque<>(roots);
        Set<Value> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        while (!pending.isEmpty()) {
            Value current = pending.removeLast();
            if (!visited.add(current)) {
                continue;
            }
            if (current instanceof BNode) {
                unavailable.add(((BNode) current).getID());
            } else if (current instanceof TripleTerm) {
                TripleTerm triple = (TripleTerm) current;
                // Only subject and object are followed; e.g. << _:a p << _:b q o >> >> makes a and
                // b unavailable.
                pending.add(triple.getSubject());
                pending.add(triple.getObject());
            }
        }
        pendingTripleTermReservations.removeAll(roots);
    }

    private void reservePendingBNodes() {
        if (pendingBNodeReservations == null) {
			return;
		}
        // Each recorded node's id becomes unavailable, then the set is emptied but kept for reuse.
        for (BNode bnode : pendingBNodeReservations) {
            unavailable.add(bnode.getID());
        }
        pendingBNodeReservations.clear();
    }

    public synchronized void reserve(BindingSet bindings) {
        if (bindings == null) {
			return;
		}
        // Each bound value goes through reserve(Value), so its ids are read at the next
        // allocation.
        for (Binding binding : bindings) {
            reserve(binding.getValue());
        }
    }

    /** Reserves values that can appear in a dataset clause. */
    public synchronized void reserve(Dataset dataset) {
        if (dataset == null) {
			return;
		}
        // Default, named and remove graphs plus the insert graph are reserved; null sets and a
        // null insert graph are skipped.
        reserveGraphs(dataset.getDefaultGraphResources());
        reserveGraphs(dataset.getNamedGraphResources());
        reserveGraphs(dataset.getDefaultRemoveGraphResources());
        reserve(dataset.getDefaultInsertGraphResource());
    }

    private void reserveGraphs(Set<? extends Value> graphs) {
        if (graphs != null) {
            graphs.forEach(this::reserve);
        }
    }

    /** Creates a fresh BNode under the active query scope. */
    public synchronized BNode createBNode(ValueFactory factory) {
        return createBNode(factory, null);
    }

    private BNode createBNode(ValueFactory factory, String label) {
        // Recorded values must be moved into unavailable before any candidate is checked against
        // it.
        reservePendingBNodes();
        reservePendingTripleTerms();
        // Freshness check precedence: alreadyKnown, then the bound local resolver, then the
        // factory itself if it can resolve ids.
        Predicate<String> known = alreadyKnown;
        if (known == null && localIdentityResolver != null) {
            known = localIdentityResolver::hasBNodeId;
        }
        if (known == null && factory instanceof BNodeIdResolver) {
            known = ((BNodeIdResolver) factory)::hasBNodeId;
        }
        boolean canCheckIdentity = known != null || pinnedIdentityResolver != null;
        // Fixed references that cannot be checked against stored ids lead to refusal rather than
        // allocation.
        if (!canCheckIdentity && fixedReferences) {
			throw new QueryEvaluationException(
					"Unsupported blank-node identity: backend cannot check stored IDs");
		}
        // Unchecked, unlabelled case: the factory picks the id, which is still rejected if this
        // scope has already seen it.
        if (!canCheckIdentity && label == null) {
            BNode fresh = factory.createBNode();
            if (unavailable.add(fresh.getID())) {
                return new GeneratedBNode(fresh.getID(), remoteIdentityOwner);
            }
            throw new QueryEvaluationException(
                    "Unsupported blank-node freshness: backend cannot check stored IDs after an allocation collision");
        }
        // Picked once per scope, e.g. rdf4j-<uuid>-, so every id from this scope shares one random
        // prefix.
        if (namespace == null) {
			namespace = "rdf4j-" + UUID.randomUUID() + "-";
		}
        // A labelled node puts its label first: label x with counter 5 gives x_ plus the namespace
        // plus 5.
        String prefix = label == null ? namespace : label + "_" + namespace;
        String candidate;
        while (true) {
            // Base 36 runs 0 to 9, a to z, then 10 at value 36.
            candidate = prefix + next.toString(36);
            next = next.add(BigInteger.ONE);
            if (unavailable.contains(candidate)) {
                // Without an identity check a collision is reported instead of skipped.
                if (!canCheckIdentity) {
                    throw new QueryEvaluationException(
                            "Unsupported blank-node freshness: backend cannot check stored IDs after an allocation collision");
                }
                continue;
            }
            // A candidate already stored in the backend or in the pinned resolver is skipped; the
            // loop stops at the first candidate passing every check.
            if (known != null && known.test(candidate)) {
                continue;
            }
            if (pinnedIdentityResolver != null && pinnedIdentityResolver.hasBNodeId(candidate)) {
                continue;
            }
            break;
        }
        BNode fresh;
        try {
            fresh = factory.createBNode(candidate);
        } catch (IllegalArgumentException failure) {
            // A factory rejecting the candidate's syntax becomes a query failure with the cause
            // attached.
            throw new QueryEvaluationException("Unsupported blank-node identifier domain", failure);
        }
        // The node must carry exactly the checked candidate; any other id was never checked.
        if (!candidate.equals(fresh.getID())) {
            throw new QueryEvaluationException("Unsupported blank-node identity: factory changed a candidate ID");
        }
        // Recorded so this scope never hands out the same id twice.
        unavailable.add(candidate);
        return new GeneratedBNode(fresh.getID(), remoteIdentityOwner);
    }

    /** Shared first-occurrence memory for independently evaluated joins over one row batch. */
    public static final class SolutionExecution {

        /**
         * Identity map, so each scope object gets its own table whatever its equals does.
         */
        private Map<BlankNodeAllocationScope, SolutionTable> tables;

        /**
         * Synchronized on the execution because several scopes and threads may share it.
         */
        private synchronized SolutionTable table(BlankNodeAllocationScope allocation) {
            if (tables == null) {
                tables = new IdentityHashMap<>();
            }
            return tables.computeIfAbsent(allocation, ignored -> new SolutionTable());
        }

        /**
         * Reads without creating a table; a scope with no table has no labels.
         */
        private synchronized boolean hasLabels(BlankNodeAllocationScope allocation) {
            SolutionTable table = tables == null ? null : tables.get(allocation);
            return table != null && table.hasLabels;
        }

        /**
         * Thread-local push; the returned closer restores the previous execution.
         */
        public SolutionExecutionActivation activate() {
            SolutionExecution previous = ACTIVE_SOLUTIONS.get();
            ACTIVE_SOLUTIONS.set(this);
            return () -> {
                if (previous == null) {
                    ACTIVE_SOLUTIONS.set(null);
                } else {
                    ACTIVE_SOLUTIONS.set(previous);
                }
            };
        }
    }

    @FunctionalInterface
    public interface SolutionExecutionActivation extends AutoCloseable {

        @Override
        void close();
    }

    private static final class SolutionTable {

        private final ReferenceQueue<Object> expired = new ReferenceQueue<>();
        /**
         * One occurrence per binding-set object, keyed weakly with expired as the queue.
         */
        private final Map<OwnerReference, SolutionOccurrence> occurrences = new HashMap<>();
        /**
         * Per-thread active occurrence, set by activateSolution and restored by
         * SolutionActivation.close.
         */
        private final ThreadLocal<SolutionOccurrence> current = new ThreadLocal<>();
        private volatile boolean hasLabels;

        private void collectFinished() {
            OwnerReference reference;
            while ((reference = (OwnerReference) expired.poll()) != null) {
                occurrences.remove(reference);
            }
        }
    }

    /**
     * The shared table for this scope when an execution is active on the thread, else the
     * standalone table.
     */
    private SolutionTable solutionTable() {
        SolutionExecution execution = ACTIVE_SOLUTIONS.get();
        if (execution != null) {
            return execution.table(this);
        }
        if (standaloneSolutions == null) {
            standaloneSolutions = new SolutionTable();
        }
        return standaloneSolutions;
    }

    /** Activates the appended solution state supplied by its owning join. */
    public synchronized SolutionActivation beginSolutionOccurrence(BindingSet target) {
        SolutionTable table = solutionTable();
        table.collectFinished();
        // Always a fresh occurrence that replaces any earlier one for target; a null target is
        // activated but not registered, so its labels are reachable only while it is current.
        SolutionOccurrence occurrence = new SolutionOccurrence();
        if (target != null) {
            table.occurrences.put(new OwnerReference(target, table.expired), occurrence);
        }
        return activateSolution(table, occurrence);
    }

    /** Activates the immutable source solution state shared by one producer evaluation. */
    public synchronized SolutionActivation visitSolutionOccurrence(BindingSet mapping, Object boundary) {
        SolutionTable table = solutionTable();
        table.collectFinished();
        // All null mappings share the NULL_BINDINGS entry.
        Object identity = mapping == null ? NULL_BINDINGS : mapping;
        OwnerReference key = new OwnerReference(identity, table.expired);
        SolutionOccurrence occurrence = table.occurrences.get(key);
        Objects.requireNonNull(boundary);
        // Reuses the entry when visit accepts this boundary. E.g. J1 creates the entry, J2 then
        // shares it, and J1 returning gets a fresh occurrence with J1 as first boundary.
        if (occurrence == null || !occurrence.visit(boundary)) {
            occurrence = new SolutionOccurrence();
            occurrence.firstBoundary = boundary;
            table.occurrences.put(key, occurrence);
        }
        return activateSolution(table, occurrence);
    }

    private SolutionActivation activateSolution(SolutionTable table, SolutionOccurrence occurrence) {
        // The activation remembers the prior value so close can restore it.
        SolutionOccurrence previous = table.current.get();
        table.current.set(occurrence);
        return new SolutionActivation(table, previous, occurrence);
    }

    public synchronized SolutionActivation activateMaterializedSolution(BindingSet mapping) {
        SolutionTable table = solutionTable();
        table.collectFinished();
        // Reuses the mapping's occurrence without any boundary check, creating it if absent; a
        // null mapping is rejected.
        OwnerReference key = new OwnerReference(Objects.requireNonNull(mapping), table.expired);
        return activateSolution(
                table, table.occurrences.computeIfAbsent(key, ignored -> new SolutionOccurrence()));
    }

    public final class SolutionActivation implements AutoCloseable {

        private final SolutionTable table;
        private final SolutionOccurrence previous;
        private final SolutionOccurrence occurrence;
        private boolean closed;

        private SolutionActivation(SolutionTable table, SolutionOccurrence previous, SolutionOccurrence occurrence) {
            this.table = table;
            this.previous = previous;
            this.occurrence = occurrence;
        }

        /**
         * Activates the same occurrence again; closing the new activation restores whatever is
         * current at this moment.
         */
        public SolutionActivation resume() {
            return activateSolution(table, occurrence);
        }

        @Override
        public void close() {
            // Runs once; a null previous removes the thread-local entry instead of storing null.
            if (!closed) {
                closed = true;
                if (previous == null) {
                    table.current.remove();
                } else {
                    table.current.set(previous);
                }
            }
        }
    }

    /** Maps an external label to a stable per-solution-occurrence label. */
    public synchronized BNode getOrCreateBNode(String label, BindingSet bindings, ValueFactory factory) {
        // Every bound value is reserved first, so no generated id can equal an id in the row.
        reserve(bindings);
        return getOrCreateBNodeForAdmittedRow(label, bindings, factory);
    }

    /**
     * Assigns storage for a row whose complete effective-bindings value was already reserved.
     */
    @InternalUseOnly
    public synchronized BNode getOrCreateBNodeForAdmittedRow(String label, BindingSet bindings, ValueFactory factory) {
        SolutionTable table = solutionTable();
        table.collectFinished();
        // An activated occurrence takes precedence; otherwise the row's own binding-set object
        // selects one, which is created if absent.
        SolutionOccurrence occurrence = table.current.get();
        if (occurrence == null) {
            Object identity = bindings == null ? NULL_BINDINGS : bindings;
            occurrence = table.occurrences.computeIfAbsent(
                    new OwnerReference(identity, table.expired), ignored -> new SolutionOccurrence());
        }
        // Each label is created once per occurrence and then reused; the new node's id begins with
        // the label.
        BNode value = occurrence.mutableLabels().computeIfAbsent(
                Objects.requireNonNull(label), ignored -> createBNode(factory, label));
        table.hasLabels = true;
        hasAnySolutionLabels = true;
        return value;
    }

    private static final class SolutionOccurrence {

        private Object firstBoundary;
        private IdentityHashMap<Object, Boolean> otherBoundaries;
        private Map<String, BNode> labels;

        /**
         * True when labels may be shared with this boundary: on the first boundary seen and on
         * each other boundary's first visit; any repeat returns false, which callers treat as
         * needing a new occurrence.
         */
        boolean visit(Object boundary) {
            if (firstBoundary == null) {
                firstBoundary = boundary;
                return true;
            }
            if (boundary == firstBoundary) {
                return false;
            }
            if (otherBoundaries == null) {
                otherBoundaries = new IdentityHashMap<>(2);
            }
            return otherBoundaries.put(boundary, Boolean.TRUE) == null;
        }

        Map<String, BNode> mutableLabels() {
            if (labels == null) {
                labels = new HashMap<>();
            }
            return labels;
        }
    }

    /** Mutable per-solution labels saved alongside the append-only fixed reservations. */
    public record SolutionSnapshot(Map<String, BNode> labels) implements Serializable {

        public SolutionSnapshot {
            // Immutable copy; a null map, key or value throws.
            labels = Map.copyOf(labels);
        }
    }

    /** Captures the labels of the active solution. */
    public synchronized SolutionSnapshot snapshotCurrentSolution() {
        // Empty when nothing is active or no label was assigned.
        SolutionOccurrence occurrence = solutionTable().current.get();
        return new SolutionSnapshot(occurrence == null || occurrence.labels == null ? Map.of() : occurrence.labels);
    }

    public boolean hasSolutionLabels() {
        // Unsynchronized fast path on the volatile flag; afterwards only the relevant table is
        // consulted and none is created.
        if (!hasAnySolutionLabels) {
            return false;
        }
        SolutionExecution execution = ACTIVE_SOLUTIONS.get();
        return execution == null
                ? standaloneSolutions != null && standaloneSolutions.hasLabels
                : execution.hasLabels(this);
    }

    /** Returns an existing reachable solution's current state for another join occurrence. */
    public synchronized SolutionSnapshot snapshotSolution(BindingSet mapping, Object boundary) {
        SolutionTable table = solutionTable();
        table.collectFinished();
        Object identity = mapping == null ? NULL_BINDINGS : mapping;
        // Probe key without a queue, used only for lookup.
        OwnerReference key = new OwnerReference(identity, null);
        SolutionOccurrence occurrence = table.occurrences.get(key);
        // Null means nothing to share, either no occurrence or no labels yet.
        if (occurrence == null || occurrence.labels == null) {
            return null;
        }
        // A repeated boundary ends the sharing: the occurrence is dropped and an empty snapshot
        // returned.
        if (!occurrence.visit(boundary)) {
            table.occurrences.remove(key);
            return new SolutionSnapshot(Map.of());
        }
        return new SolutionSnapshot(occurrence.labels);
    }

    /**
     * Stores a snapshot's labels as the solution state of the given mapping.
     */
    public synchronized void restoreSolution(BindingSet mapping, SolutionSnapshot snapshot) {
        SolutionTable table = solutionTable();
        table.collectFinished();
        // Replaces any existing occurrence for the mapping; an empty snapshot leaves labels null,
        // so a later snapshotSolution for it returns null.
        SolutionOccurrence occurrence = new SolutionOccurrence();
        if (!snapshot.labels().isEmpty()) {
            occurrence.labels = new HashMap<>(snapshot.labels());
            table.hasLabels = true;
            hasAnySolutionLabels = true;
        }
        table.occurrences.put(new OwnerReference(mapping == null ? NULL_BINDINGS : mapping, table.expired),
                occurrence);
    }

    synchronized String getOrCreateRemoteAlias(Object identityScope, String remoteID, ValueFactory factory) {
        if (remoteAliases == null) {
            remoteAliases = new IdentityHashMap<>();
        }
        // One alias per identity scope and remote id, allocated through the unlabelled path; the
        // re-entrant lock lets createBNode run inside this call.
        return remoteAliases.computeIfAbsent(identityScope, ignored -> new HashMap<>())
                .computeIfAbsent(remoteID, ignored -> createBNode(factory).getID());
    }

    /** Generated-id aliases for labels of a weakly held origin. */
    synchronized String getOrCreateForeignAlias(Object origin, String label, ValueFactory factory) {
        if (foreignAliases == null) {
            foreignAliases = new HashMap<>();
            foreignAliasQueue = new ReferenceQueue<>();
        }
        OwnerReference expired;
        // Purges origins already collected before looking up the current one.
        while ((expired = (OwnerReference) foreignAliasQueue.poll()) != null) {
            foreignAliases.remove(expired);
        }
        // Each live origin object and label map to one generated id.
        return foreignAliases
                .computeIfAbsent(new OwnerReference(Objects.requireNonNull(origin), foreignAliasQueue),
                        ignored -> new HashMap<>())
                .computeIfAbsent(label, ignored -> createBNode(factory).getID());
    }

    Object remoteIdentityOwner() {
        return remoteIdentityOwner;
    }

    /**
     * Weak key compared by referent identity, not by equals.
     */
    private static final class OwnerReference extends WeakReference<Object> {

        /**
         * Cached so the hash stays the same after the referent is cleared, which keeps removal of
         * queued keys working.
         */
        private final int hash;

        OwnerReference(Object owner) {
            // Uses the global OWNERS queue that forOwner purges.
            this(owner, OWNERS);
        }

        OwnerReference(Object owner, ReferenceQueue<Object> queue) {
            super(owner, queue);
            hash = System.identityHashCode(owner);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // Live references are equal when they hold the same object; a cleared one equals only
            // itself, which is how a queued key finds its own entry.
            return this == other
                    || other instanceof OwnerReference
                    && get() != null
                    && get() == ((OwnerReference) other).get();
        }
    }
}
