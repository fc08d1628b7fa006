/*
 * Tracks where execution-local blank nodes came from, so that aliases created for one remote
 * response can be recognised, reused, sent back and restored without mixing identities from
 * different responses. A response scope turns incoming blank nodes, including those nested in
 * triple terms, into aliases from a shared allocation scope, each tagged with an owner and a
 * provenance. It later reconciles echoed canonical labels with the bindings that were sent.
 * Outgoing bindings are rewritten to the remote's own labels only when the provenance matches the
 * receiving scope; otherwise the call throws. Spill scopes swap origin-bearing blank nodes for
 * serializable records and rebuild them, but only before close().
 */
package org.eclipse.rdf4j.query.impl;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleBNode;
import org.eclipse.rdf4j.model.impl.SimpleTripleTerm;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * A decoded blank node that carries provenance from a specific remote response.
 * <p>
 * Its string identity is the local alias allocated while its response is admitted. Exact remote labels remain in
 * provenance. Spill scopes replace it temporarily with a local reference and restore the same alias.
 */
@InternalUseOnly
public final class RemoteBNode extends SimpleBNode {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are transient, so a Java-deserialized copy keeps only its alias and has null
	 * provenance and owner; requireProvenance and isAdmittedTo treat that null as lost provenance.
	 */
	private final transient Provenance provenance;
	/**
	 * Compared by identity with the allocation scope's remoteIdentityOwner(); it marks which
	 * execution admitted this alias.
	 */
	private final transient Object localOwner;

	/**
	 * Private, so every instance is built in this class: by a response scope, a spill restore or a
	 * provenance-preserving copy. Owner and provenance must be non-null at construction.
	 */
	private RemoteBNode(String alias, Object localOwner, Provenance provenance) {
		super(alias);
		this.provenance = Objects.requireNonNull(provenance);
		this.localOwner = Objects.requireNonNull(localOwner);
	}

	/**
	 * Provenance derived from transport/result structure.
	 */
	public record Provenance(Object identityScope, String remoteID, boolean canonicalResultID, boolean foreignSource) {

		/**
		 * Shorthand for a provenance that is not foreign. Throughout the class, identityScope is
		 * compared by reference and remoteID holds the label exactly as received.
		 */
		public Provenance(Object identityScope, String remoteID, boolean canonicalResultID) {
			this(identityScope, remoteID, canonicalResultID, false);
		}
	}

	public Provenance getProvenance() {
		return provenance;
	}

	/**
	 * Returns whether this local alias was created through the given allocation scope.
	 */
	public boolean isAdmittedTo(BlankNodeAllocationScope allocation) {
		// Owner identity decides admission; an instance whose transient provenance was lost is
		// never admitted.
		return provenance != null && localOwner == allocation.remoteIdentityOwner();
	}

	/**
	 * Returns whether two values carry the same remote identity under a single trusted response scope.
	 */
	public static boolean sameTrustedIdentity(RemoteBNode first, RemoteBNode second) {
		Provenance firstOrigin = first.getProvenance();
		Provenance secondOrigin = second.getProvenance();
		// Null provenance only follows deserialization, and such values never match.
		if (firstOrigin == null || secondOrigin == null) {
			return false;
		}
		// There are two routes to a match. The first is the same alias from the same owner with
		// equal provenance. The second works across owners: two canonical labels from the same
		// non-null identity scope object with equal remote IDs. For example, aliases from two
		// executions that both received canonical label b7 from scope S match by the second route.
		return (first.localOwner == second.localOwner
				&& first.getID().equals(second.getID())
				&& sameProvenance(firstOrigin, secondOrigin))
				|| (firstOrigin.canonicalResultID()
						&& secondOrigin.canonicalResultID()
						&& firstOrigin.identityScope() != null
						&& firstOrigin.identityScope() == secondOrigin.identityScope()
						&& firstOrigin.remoteID().equals(secondOrigin.remoteID()));
	}

	/**
	 * Returns whether this value carries execution-owned blank-node origin.
	 */
	public static boolean carriesOrigin(BNode value) {
		return value instanceof RemoteBNode
				|| value instanceof GeneratedBNode
				|| value instanceof RepositoryBNode;
	}

	/**
	 * Returns whether two blank nodes of execution-owned classes denote the same origin.
	 */
	public static boolean sameOrigin(BNode first, BNode second) {
		// A remote node only matches another remote node with the same owner and identical or
		// equal provenance; alias strings are not compared here.
		if (first instanceof RemoteBNode || second instanceof RemoteBNode) {
			return first instanceof RemoteBNode one && second instanceof RemoteBNode two
					&& one.localOwner == two.localOwner
					&& (one.provenance == two.provenance
							|| (one.provenance != null && two.provenance != null
									&& sameProvenance(one.provenance, two.provenance)));
		}
		// Generated nodes match on owner identity alone.
		if (first instanceof GeneratedBNode || second instanceof GeneratedBNode) {
			return first instanceof GeneratedBNode one && second instanceof GeneratedBNode two
					&& one.allocationOwner() == two.allocationOwner();
		}
		// Repository nodes match on reference form and raw ID.
		if (first instanceof RepositoryBNode || second instanceof RepositoryBNode) {
			return first instanceof RepositoryBNode one && second instanceof RepositoryBNode two
					&& one.isReference() == two.isReference()
					&& one.getRawID().equals(two.getRawID());
		}
		// Neither value is of an origin-bearing class, so there is nothing to contradict and the
		// result is a match.
		return true;
	}

	/**
	 * Executor-local spill scope. Restored values are valid only in the same execution scope. Origin owners are
	 * replaced by local integer handles before spilling.
	 */
	@InternalUseOnly
	public static final class CompactSpillScope {
		public enum Kind {
			GENERATED,
			REPOSITORY,
			REMOTE
		}

		/**
		 * owner and source are handles from handle(), where 0 stands for null; rawID carries the
		 * remote ID or the repository raw ID, and canonical doubles as the repository reference
		 * flag.
		 */
		public record Origin(Kind kind, int owner, int source, String rawID, boolean canonical, boolean foreign) {
		}

		/**
		 * Created lazily by handle(). handles maps each owner object, by identity, to its 1-based
		 * position in origins so that object() can invert it. clear() sets both to null.
		 */
		private Map<Object, Integer> handles;
		private List<Object> origins;

		/**
		 * Remote nodes record owner and identity-scope handles plus the provenance flags;
		 * generated nodes record only the owner; repository nodes need no handle because raw ID
		 * and reference flag rebuild them.
		 */
		public synchronized Origin capture(BNode node) {
			if (node instanceof RemoteBNode remote) {
				Provenance origin = requireProvenance(remote);
				return new Origin(Kind.REMOTE, handle(remote.localOwner), handle(origin.identityScope()),
						origin.remoteID(), origin.canonicalResultID(), origin.foreignSource());
			}
			if (node instanceof GeneratedBNode generated) {
				return new Origin(Kind.GENERATED, handle(generated.allocationOwner()), 0, null, false, false);
			}
			if (node instanceof RepositoryBNode repository) {
				return new Origin(Kind.REPOSITORY, 0, 0, repository.getRawID(), repository.isReference(), false);
			}
			// Any other blank node, including a plain one, has no origin to capture.
			throw new IllegalArgumentException("Expected an origin-bearing blank node");
		}

		/**
		 * Handles resolve only against this scope's current table. An Origin from before clear()
		 * or from another scope either throws in object() or points at an unrelated owner.
		 */
		public synchronized BNode restore(String alias, Origin origin) {
			return switch (origin.kind) {
			case GENERATED -> new GeneratedBNode(alias, object(origin.owner));
			case REPOSITORY -> RepositoryBNode.fromNegotiatedResult(alias, origin.rawID(), origin.canonical());
			case REMOTE -> {
				Object owner = object(origin.owner);
				Object source = object(origin.source);
				// Inconsistent records are rejected: a remote node needs an owner, canonical or
				// foreign provenance needs its identity scope, and a provenance cannot be both
				// canonical and foreign.
				if (owner == null || ((origin.canonical() || origin.foreign()) && source == null)
						|| (origin.canonical() && origin.foreign())) {
					throw new QueryEvaluationException("Invalid blank-node spill origin");
				}
				yield new RemoteBNode(alias, owner,
						new Provenance(source, origin.rawID(), origin.canonical(), origin.foreign()));
			}
			};
		}

		/**
		 * Null maps to 0. The first new object gets 1 because the stored value is the list size
		 * after adding it, and the second gets 2. The first object seen again returns 1, since
		 * keys compare by identity.
		 */
		private int handle(Object origin) {
			if (origin == null) {
				return 0;
			}
			if (handles == null) {
				handles = new IdentityHashMap<>();
				origins = new ArrayList<>();
			}
			return handles.computeIfAbsent(origin, value -> {
				origins.add(value);
				return origins.size();
			});
		}

		/**
		 * After clearing, new captures start again at 1, so handles taken before clear() can
		 * resolve to unrelated owners.
		 */
		public synchronized void clear() {
			handles = null;
			origins = null;
		}

		/**
		 * Reverses handle(). A handle of 0 gives null, and 1 to size index origins at handle minus
		 * 1. Any other value throws, as does any nonzero handle before the first capture.
		 */
		private Object object(int handle) {
			if (handle == 0) {
				return null;
			}
			if (origins == null || handle < 1 || handle > origins.size()) {
				throw new QueryEvaluationException("Unknown blank-node spill origin");
			}
			return origins.get(handle - 1);
		}

	}

	/**
	 * Swaps origin-bearing blank nodes for small serializable records during a spill and turns
	 * them back on resolve. Remote and repository records share one counter, so every reference
	 * number is unique across both kinds.
	 */
	public static final class SpillScope implements AutoCloseable {
		/**
		 * Maps each reference number to the alias, owner and provenance needed to rebuild the
		 * remote node.
		 */
		private final Map<BigInteger, SpillEntry> entries = new HashMap<>();
		/**
		 * Keyed by alias, so each remote alias is spilled once.
		 */
		private final Map<String, SpilledNode> references = new HashMap<>();
		private final Map<BigInteger, RepositoryBNode> repositoryEntries = new HashMap<>();
		/**
		 * Repository nodes are deduplicated on ID, raw ID and reference flag together.
		 */
		private final Map<RepositoryKey, SpilledRepositoryNode> repositoryReferences = new HashMap<>();
		private final CompactSpillScope generatedOrigins = new CompactSpillScope();
		private BigInteger next = BigInteger.ZERO;

		/**
		 * Non-blank values and plain blank nodes pass through unchanged, as do generated nodes
		 * without an owner.
		 */
		public Object replace(Object value) {
			if (value instanceof GeneratedBNode generated && generated.allocationOwner() != null) {
				// Only the compact owner handle is kept; resolve rebuilds a generated node from
				// alias and owner.
				return new SpilledGeneratedNode(generated.getID(),
						generatedOrigins.capture(generated).owner());
			}
			if (value instanceof RepositoryBNode repository) {
				RepositoryKey key = new RepositoryKey(repository.getID(), repository.getRawID(),
						repository.isReference());
				SpilledRepositoryNode previous = repositoryReferences.get(key);
				if (previous != null) {
					return previous;
				}
				// The first spilled node gets reference 0 and the next gets 1, whichever kind each
				// is.
				BigInteger reference = next;
				next = next.add(BigInteger.ONE);
				repositoryEntries.put(reference, repository);
				SpilledRepositoryNode node = new SpilledRepositoryNode(reference, repository.getID());
				repositoryReferences.put(key, node);
				return node;
			}
			if (!(value instanceof RemoteBNode remote)) {
				return value;
			}
			Provenance provenance = remote.getProvenance();
			if (provenance == null) {
				throw new QueryEvaluationException("Unsupported blank-node identity: spill lost remote provenance");
			}
			// A second node with an already spilled alias reuses that reference only if owner and
			// provenance agree. One reference maps to one entry, so two identities under one alias
			// would resolve to the same node; that case throws instead.
			SpilledNode previous = references.get(remote.getID());
			if (previous != null) {
				SpillEntry entry = entries.get(previous.reference());
				if (entry.localOwner() == remote.localOwner
						&& sameProvenance(entry.provenance(), provenance)) {
					return previous;
				}
				throw new QueryEvaluationException("Unsupported blank-node identity: conflicting execution spill authority");
			}
			BigInteger reference = next;
			next = next.add(BigInteger.ONE);
			entries.put(reference, new SpillEntry(remote.getID(), remote.localOwner, provenance));
			SpilledNode node = new SpilledNode(reference, remote.getID());
			references.put(remote.getID(), node);
			return node;
		}

		/**
		 * Inverse of replace. Generated nodes are rebuilt through the compact scope, and
		 * repository nodes return the stored instance. Remote nodes come back as a new RemoteBNode
		 * carrying the stored owner and provenance, so identity rests on those rather than on the
		 * object.
		 */
		public Object resolve(Object value) {
			if (value instanceof SpilledGeneratedNode node) {
				return generatedOrigins.restore(node.alias(), new CompactSpillScope.Origin(
						CompactSpillScope.Kind.GENERATED, node.owner(), 0, null, false, false));
			}
			if (value instanceof SpilledRepositoryNode node) {
				RepositoryBNode entry = repositoryEntries.get(node.reference());
				// The alias check rejects a reference number that points at a different node or at
				// nothing, for example one from another scope or from before close().
				if (entry == null || !entry.getID().equals(node.alias())) {
					throw new QueryEvaluationException("Unsupported blank-node identity: unknown repository spill reference");
				}
				return entry;
			}
			if (!(value instanceof SpilledNode node)) {
				return value;
			}
			SpillEntry entry = entries.get(node.reference());
			if (entry == null || !entry.alias().equals(node.alias())) {
				throw new QueryEvaluationException("Unsupported blank-node identity: unknown execution spill reference");
			}
			return new RemoteBNode(entry.alias(), entry.localOwner(), entry.provenance());
		}

		@Override
		public void close() {
			entries.clear();
			references.clear();
			repositoryEntries.clear();
			repositoryReferences.clear();
			generatedOrigins.clear();
		}
	}

	private record RepositoryKey(String id, String rawID, boolean reference) {
	}

	private record SpillEntry(String alias, Object localOwner, Provenance provenance) {
	}

	/**
	 * The identity scope is compared by reference and the remote ID by equals, and both flags must
	 * match.
	 */
	private static boolean sameProvenance(Provenance first, Provenance second) {
		return first.identityScope() == second.identityScope()
				&& first.remoteID().equals(second.remoteID())
				&& first.canonicalResultID() == second.canonicalResultID()
				&& first.foreignSource() == second.foreignSource();
	}

	/**
	 * Only the reference and alias travel through the spill; owner and provenance stay in the
	 * scope's maps.
	 */
	private record SpilledNode(BigInteger reference, String alias) implements Serializable {
	}

	/**
	 * owner is a CompactSpillScope handle and has meaning only within the spill scope that
	 * produced it.
	 */
	private record SpilledGeneratedNode(String alias, int owner) implements Serializable {
	}

	private record SpilledRepositoryNode(BigInteger reference, String alias) implements Serializable {
	}

	/**
	 * Response-local rewriting and reconciliation scope for incoming values and snapshots.
	 */
	public static ResponseScope newResponseScope(BlankNodeAllocationScope allocation, ValueFactory localFactory,
			Object identityScope, boolean canonicalResultIDs) {
		// Provenance created through this scope is never foreign; canonical labels are used only
		// if canonicalResultIDs is set and identityScope is non-null.
		return new ResponseScope(allocation, localFactory, identityScope, canonicalResultIDs, false);
	}

	/**
	 * Admits values originating from a separately trusted authority into the current execution/response identity.
	 */
	public static ResponseScope foreignValues(BlankNodeAllocationScope allocation, ValueFactory localFactory,
			Object scopeToken) {
		// Foreign scopes never use canonical IDs; the scope token keys the foreign aliases.
		return new ResponseScope(allocation, localFactory, scopeToken, false, true);
	}

	/**
	 * Holds the state for one incoming response. It chooses aliases for decoded labels and caches
	 * them, so a label repeated within the response maps to one node. It also compares echoed
	 * values with the bindings that were sent.
	 */
	public static final class ResponseScope {
		private final BlankNodeAllocationScope allocation;
		private final ValueFactory localFactory;
		private final Object identityScope;
		private final boolean canonicalIDs;
		private final boolean foreign;
		/**
		 * Created lazily; maps a local blank-node ID to the alias node admitted for it.
		 */
		private Map<String, BNode> nodes;
		/**
		 * Keyed first by the other node's owner identity, then by its alias, so equal alias
		 * strings from different owners stay apart.
		 */
		private Map<Object, Map<String, ImportedNode>> imported;

		private ResponseScope(BlankNodeAllocationScope allocation, ValueFactory localFactory, Object identityScope,
				boolean canonicalResultIDs, boolean foreign) {
			this.allocation = Objects.requireNonNull(allocation);
			this.localFactory = Objects.requireNonNull(localFactory);
			this.identityScope = identityScope;
			// Canonical aliasing needs an identity scope to key the allocation by.
			canonicalIDs = canonicalResultIDs && identityScope != null;
			this.foreign = foreign;
		}

		/**
		 * Reserves the identifiers of the originally decoded bindings in the allocation scope.
		 */
		public void seedOriginalBindings(BindingSet bindings) {
			allocation.reserve(bindings);
		}

		/**
		 * A label is canonical only if both the scope and the caller allow it. This path keeps no
		 * cache here, unlike mapNode, so each call builds a new node object.
		 */
		public BNode admitDecodedLabel(String label, boolean canonical) {
			return newAlias(label, canonicalIDs && canonical);
		}

		/**
		 * Canonical labels go to getOrCreateRemoteAlias keyed by the identity scope, and foreign
		 * labels to getOrCreateForeignAlias. Anything else gets a fresh blank-node ID from the
		 * allocation scope. The provenance records the label as received.
		 */
		private RemoteBNode newAlias(String label, boolean canonical) {
			String alias;
			if (canonical) {
				alias = allocation.getOrCreateRemoteAlias(identityScope, label, localFactory);
			} else if (foreign) {
				alias = allocation.getOrCreateForeignAlias(identityScope, label, localFactory);
			} else {
				alias = allocation.createBNode(localFactory).getID();
			}
			return new RemoteBNode(alias, allocation.remoteIdentityOwner(),
					new Provenance(identityScope, label, canonical, foreign));
		}

		public Value map(Value value) {
			return mapTree(value, null);
		}

		/**
		 * Rewrites a result while keeping the exact blank nodes and triple terms found in the given inputs.
		 */
		public Value mapPreservingInputs(Value value, Iterable<? extends Value> inputs) {
			// Only blank nodes and triple terms can be rewritten, so other values return at once
			// without walking the inputs.
			if (!(value instanceof BNode) && !(value instanceof TripleTerm)) {
				return value;
			}
			// Collected by identity, so an equal but distinct blank node in the result is still
			// rewritten; only the exact objects from the inputs are kept.
			Set<Value> originals = Collections.newSetFromMap(new IdentityHashMap<>());
			ArrayDeque<Value> pending = new ArrayDeque<>();
			for (Value input : inputs) {
				if (input instanceof BNode || input instanceof TripleTerm) {
					pending.push(input);
				}
				// Depth-first walk of each input. The add check expands each triple term once, and
				// blank nodes reached inside triples are recorded too.
				while (!pending.isEmpty()) {
					Value current = pending.pop();
					if (current instanceof BNode) {
						originals.add(current);
					} else if (current instanceof TripleTerm triple && originals.add(current)) {
						pending.push(triple.getSubject());
						pending.push(triple.getObject());
					}
				}
			}
			return mapTree(value, originals::contains);
		}

		/**
		 * Rewrites a result tree using a precomputed admitted-input matcher.
		 */
		public Value mapPreservingInputs(Value value, Predicate<? super Value> admittedInput) {
			// Lets a caller reuse one matcher across many rows instead of rebuilding the identity
			// set each time.
			return mapTree(value, admittedInput);
		}

		/**
		 * Non-triple values and preserved triples go straight to mapComponent. Otherwise the tree
		 * is walked with an explicit frame stack rather than recursion, subject first, then
		 * object.
		 */
		private Value mapTree(Value value, Predicate<? super Value> originals) {
			if (!(value instanceof TripleTerm root) || preserved(value, originals)) {
				return mapComponent(value, originals);
			}
			ArrayDeque<TripleMapping> frames = new ArrayDeque<>();
			// A null value marks a triple whose frame is still open; a non-null value is its
			// finished result, reused when the same triple object appears again.
			Map<TripleTerm, TripleTerm> mappedTerms = new IdentityHashMap<>();
			frames.push(new TripleMapping(root));
			mappedTerms.put(root, null);
			while (!frames.isEmpty()) {
				TripleMapping frame = frames.peek();
				// Both children are done, so the rebuilt or unchanged triple is recorded and
				// control returns to the parent frame.
				if (frame.nextChild == 2) {
					mappedTerms.put(frame.triple, frame.result());
					frames.pop();
					continue;
				}
				Value child = frame.nextChild == 0 ? frame.subject : frame.object;
				if (child instanceof TripleTerm triple && !preserved(child, originals)) {
					TripleTerm mapped = mappedTerms.get(triple);
					// Already mapped elsewhere in the tree, so the earlier result is reused.
					if (mapped != null) {
						frame.accept(mapped);
					} else if (!mappedTerms.containsKey(triple)) {
						mappedTerms.put(triple, null);
						frames.push(new TripleMapping(triple));
					} else {
						// A present key with a null value means the triple is its own ancestor,
						// which cannot be rebuilt.
						throw new QueryEvaluationException("Cyclic RDF value cannot be admitted");
					}
				} else {
					frame.accept(mapComponent(child, originals));
				}
			}
			// The root is the last frame popped, so its entry is non-null here.
			return mappedTerms.get(root);
		}

		private static boolean preserved(Value value, Predicate<? super Value> originals) {
			return originals != null && originals.test(value);
		}

		/**
		 * Non-blank values and preserved inputs pass through. Foreign scopes keep nodes already
		 * generated for this allocation and run map updates under this scope's monitor. Scopes
		 * that are not foreign call mapNode without locking.
		 */
		private Value mapComponent(Value value, Predicate<? super Value> originals) {
			if (!(value instanceof BNode node) || preserved(value, originals)) {
				return value;
			}
			if (!foreign) {
				return mapNode(node);
			}
			if (node instanceof GeneratedBNode generated && generated.isAdmittedTo(allocation)) {
				return generated;
			}
			synchronized (this) {
				return mapNode(node);
			}
		}

		/**
		 * Remote nodes carry their own provenance and go through importAlias. Other blank nodes
		 * are cached per local ID for the life of this scope, so the same ID always yields the
		 * same alias node.
		 */
		private BNode mapNode(BNode node) {
			if (node instanceof RemoteBNode remote) {
				return importAlias(remote);
			}
			// Foreign aliases for such nodes are keyed by the identity scope, so without one there
			// is no key.
			if (foreign && identityScope == null) {
				throw new QueryEvaluationException("Unsupported blank-node identity: foreign result has no scope");
			}
			if (nodes == null) {
				nodes = new HashMap<>();
			}
			// Repository nodes in reference form give their raw ID as the remote label and may be
			// canonical; other repository nodes and plain nodes use their local ID. Example: a
			// reference-form node with raw ID r5 in a canonical scope gets the canonical alias for
			// label r5.
			return nodes.computeIfAbsent(node.getID(), id -> node instanceof RepositoryBNode repository
					? newAlias(repository.isReference() ? repository.getRawID() : id,
							canonicalIDs && repository.isReference())
					: newAlias(id, canonicalIDs));
		}

		/**
		 * Re-admits a remote node owned elsewhere, while nodes already owned by this allocation
		 * are returned unchanged. Each imported alias is converted once per scope. Seeing it again
		 * with different provenance means one alias stood for two remote identities, and that
		 * throws.
		 */
		private RemoteBNode importAlias(RemoteBNode remote) {
			Provenance provenance = requireProvenance(remote);
			if (remote.isAdmittedTo(allocation)) {
				return remote;
			}
			if (imported == null) {
				imported = new IdentityHashMap<>();
			}
			Map<String, ImportedNode> origin = imported.computeIfAbsent(remote.localOwner, ignored -> new HashMap<>());
			ImportedNode previous = origin.get(remote.getID());
			if (previous != null) {
				if (!sameProvenance(previous.provenance(), provenance)) {
					throw new QueryEvaluationException("Unsupported blank-node identity: conflicting response alias authority");
				}
				return previous.alias();
			}
			String alias;
			// Canonical labels are shared by identity scope and remote ID, and foreign-source
			// labels by identity scope. A foreign response scope keys other remote nodes by their
			// old owner and alias. Everything else gets a fresh alias.
			if (provenance.canonicalResultID()) {
				alias = allocation.getOrCreateRemoteAlias(provenance.identityScope(), provenance.remoteID(),
						localFactory);
			} else if (provenance.foreignSource()) {
				alias = allocation.getOrCreateForeignAlias(provenance.identityScope(), provenance.remoteID(),
						localFactory);
			} else if (foreign) {
				alias = allocation.getOrCreateForeignAlias(remote.localOwner, remote.getID(), localFactory);
			} else {
				alias = allocation.createBNode(localFactory).getID();
			}
			// The new node keeps the source provenance but is owned by this allocation, so later
			// isAdmittedTo checks pass.
			RemoteBNode mapped = new RemoteBNode(alias, allocation.remoteIdentityOwner(), provenance);
			origin.put(remote.getID(), new ImportedNode(mapped, provenance));
			return mapped;
		}

		/**
		 * Restores received references that were only the canonical response spelling of originally decoded aliases.
		 */
		public BindingSet reconcile(BindingSet row, BindingSet originalBindings) {
			// Only canonical scopes can receive their own labels back. Example: x was sent as an
			// alias whose canonical remote ID in this scope is b3, and the response returns a
			// plain blank node b3; corresponds matches them and the original alias is restored.
			if (!canonicalIDs || originalBindings == null) {
				return row;
			}
			return BindingSetSnapshots.mapValues(row, originalBindings.getBindingNames(), (name, value) -> {
				Value original = originalBindings.getValue(name);
				return original != null && original != value && corresponds(original, value) ? original : value;
			});
		}

		/**
		 * True when any original binding holds a remote node, either directly or inside a triple
		 * term.
		 */
		public boolean mayContainCanonicalEcho(BindingSet originals) {
			if (!canonicalIDs || originals == null) {
				return false;
			}
			for (Binding binding : originals) {
				if (containsRemoteIdentity(binding.getValue())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Each value is compared against the original binding of the same name, if there is one.
		 */
		public BindingSet map(BindingSet row, BindingSet originalBindings) {
			return BindingSetSnapshots.mapValues(row,
					(name, value) -> map(value, originalBindings == null ? null : originalBindings.getValue(name)));
		}

		/**
		 * An unchanged or corresponding value is replaced by the original once its remote
		 * provenance is confirmed present; anything else is rewritten as new response data.
		 */
		public Value map(Value value, Value original) {
			if (original == null || (value != original && !corresponds(original, value))) {
				return map(value);
			}
			validateProvenance(original);
			return original;
		}

		/**
		 * Only canonical remote aliases issued under this scope's identity scope can correspond to
		 * a different raw value. A raw remote node must carry the same provenance, a raw plain
		 * node must have the remote ID as its ID, and a reference-form repository node must have
		 * it as its raw ID. Triple terms correspond when predicates are equal and both components
		 * correspond.
		 */
		private boolean corresponds(Value original, Value raw) {
			// Identity still requires provenance, so a remote node that lost it throws instead of
			// matching.
			if (original == raw) {
				validateProvenance(original);
				return true;
			}
			if (original instanceof RemoteBNode remote && raw instanceof BNode node && canonicalIDs) {
				Provenance provenance = requireProvenance(remote);
				if (raw instanceof RemoteBNode rawRemote) {
					Provenance rawProvenance = requireProvenance(rawRemote);
					return provenance.canonicalResultID() && provenance.identityScope() == identityScope
							&& sameProvenance(provenance, rawProvenance);
				}
				return provenance.canonicalResultID() && provenance.identityScope() == identityScope
						&& (node instanceof RepositoryBNode repository
								? repository.isReference() && provenance.remoteID().equals(repository.getRawID())
								: provenance.remoteID().equals(node.getID()));
			}
			if (original instanceof TripleTerm first && raw instanceof TripleTerm second) {
				return first.getPredicate().equals(second.getPredicate())
						&& componentCorresponds(first.getSubject(), second.getSubject())
						&& componentCorresponds(first.getObject(), second.getObject());
			}
			return false;
		}

		/**
		 * Blank nodes and triple terms use the provenance-aware check; all other components must
		 * be equal.
		 */
		private boolean componentCorresponds(Value first, Value second) {
			return (first instanceof BNode || first instanceof TripleTerm)
					? corresponds(first, second)
					: first.equals(second);
		}
	}

	/**
	 * Frame for mapTree that holds one triple's components and their mapped values. nextChild
	 * counts 0 for subject next, 1 for object next and 2 for done.
	 */
	private static final class TripleMapping {
		private final TripleTerm triple;
		private final Resource subject;
		private final Value object;
		private Resource mappedSubject;
		private Value mappedObject;
		private int nextChild;

		private TripleMapping(TripleTerm triple) {
			this.triple = triple;
			subject = triple.getSubject();
			object = triple.getObject();
		}

		/**
		 * The cast holds because mapped subjects are the subject itself, a mapped blank node or a
		 * rebuilt triple term in resource position.
		 */
		private void accept(Value mapped) {
			if (nextChild++ == 0) {
				mappedSubject = (Resource) mapped;
			} else {
				mappedObject = mapped;
			}
		}

		/**
		 * A new triple is built only if a component object changed; the identity comparison keeps
		 * untouched triples as the same instance.
		 */
		private TripleTerm result() {
			if (subject != mappedSubject || object != mappedObject) {
				return copyTriple(triple, mappedSubject, triple.getPredicate(), mappedObject);
			}
			return triple;
		}
	}

	private record ImportedNode(RemoteBNode alias, Provenance provenance) {
	}

	/**
	 * Every path that needs the remote label goes through here, so a node whose transient
	 * provenance was lost fails with one message.
	 */
	private static Provenance requireProvenance(RemoteBNode remote) {
		Provenance provenance = remote.getProvenance();
		if (provenance == null) {
			throw new QueryEvaluationException("Unsupported blank-node identity: remote provenance is no longer available");
		}
		return provenance;
	}

	/**
	 * Checks remote nodes nested in triple terms recursively; other values are accepted.
	 */
	private static void validateProvenance(Value value) {
		if (value instanceof RemoteBNode remote) {
			requireProvenance(remote);
		} else if (value instanceof TripleTerm triple) {
			validateProvenance(triple.getSubject());
			validateProvenance(triple.getObject());
		}
	}

	/**
	 * Returns canonical bindings, unwrapping transport-only snapshots.
	 */
	public static BindingSet originalBindings(BindingSet bindings) {
		// Unwraps one level; a binding set that is not a transport view is its own original.
		return bindings instanceof TransportBindings transport ? transport.original : bindings;
	}

	/**
	 * Returns canonical bindings plus a transport-only receiver-specific view.
	 */
	public static BindingSet toRemoteBindings(BindingSet bindings, Set<String> relevantNames, Object receivingScope,
			boolean referenceSupport, boolean canonicalIDs) {
		// Same as the full form with no additional bindings.
		return toRemoteBindings(bindings, EmptyBindingSet.getInstance(), relevantNames, receivingScope,
				referenceSupport, canonicalIDs);
	}

	public static BindingSet toRemoteBindings(BindingSet bindings, BindingSet additionalBindings,
			Set<String> relevantNames, Object receivingScope, boolean referenceSupport, boolean canonicalIDs) {
		// The original is unwrapped and copied first, so the canonical view never holds converted
		// values, and calling this on its own result does not nest views.
		BindingSet original = BindingSetSnapshots.copyOf(originalBindings(bindings));
		MapBindingSet outgoing = new MapBindingSet(original.size() + additionalBindings.size());
		for (Binding binding : original) {
			outgoing.addBinding(binding);
		}
		// Additional bindings are merged after the originals.
		for (Binding binding : additionalBindings) {
			outgoing.setBinding(binding.getName(), binding.getValue());
		}
		MapBindingSet transported = new MapBindingSet(outgoing.size());
		for (Binding binding : outgoing) {
			// Only relevant names are converted, so blank nodes under other names are sent as they
			// are rather than failing in toRemoteValue.
			Value value = relevantNames.contains(binding.getName())
					? toRemoteValue(binding.getValue(), receivingScope, referenceSupport, canonicalIDs)
					: binding.getValue();
			transported.addBinding(binding.getName(), value);
		}
		// Lookups and iteration show the transported values, while originalBindings returns the
		// canonical copy.
		return new TransportBindings(original, transported);
	}

	/**
	 * Read-only view over a MapBindingSet. The name set is wrapped unmodifiable, and the iterator
	 * wrapper defines no remove, so Iterator's default remove throws
	 * UnsupportedOperationException.
	 */
	private static class Snapshot extends AbstractBindingSet {
		private static final long serialVersionUID = 1L;

		private final MapBindingSet values;

		Snapshot(MapBindingSet values) {
			this.values = values;
		}

		@Override
		public Set<String> getBindingNames() {
			return Collections.unmodifiableSet(values.getBindingNames());
		}

		@Override
		public Binding getBinding(String name) {
			return values.getBinding(name);
		}

		@Override
		public Value getValue(String name) {
			return values.getValue(name);
		}

		@Override
		public boolean hasBinding(String name) {
			return values.hasBinding(name);
		}

		@Override
		public int size() {
			return values.size();
		}

		@Override
		public Iterator<Binding> iterator() {
			final Iterator<Binding> iterator = values.iterator();
			return new Iterator<>() {
				@Override
				public boolean hasNext() {
					return iterator.hasNext();
				}

				@Override
				public Binding next() {
					return iterator.next();
				}
			};
		}
	}

	/**
	 * Also keeps the canonical bindings behind the transported values, reachable only through
	 * originalBindings.
	 */
	private static final class TransportBindings extends Snapshot {
		private static final long serialVersionUID = 1L;

		private final BindingSet original;

		TransportBindings(BindingSet original, MapBindingSet values) {
			super(values);
			this.original = original;
		}
	}

	/**
	 * Converts trusted reference-form provenance to the external wire form expected by the receiving remote service.
	 */
	public static Value toRemoteValue(Value value, Object receivingScope, boolean referenceSupport,
			boolean canonicalIDs) {
		// A remote node is sent as a plain blank node with its remote label only under three
		// conditions. The receiver must support references and canonical IDs, and the provenance
		// must be canonical for exactly that receiving scope object. Every other blank node
		// throws.
		if (value instanceof RemoteBNode remote) {
			if (receivingScope != null && referenceSupport && canonicalIDs) {
				Provenance provenance = remote.getProvenance();
				if (provenance != null && provenance.canonicalResultID() && provenance.identityScope() == receivingScope) {
					return SimpleValueFactory.getInstance().createBNode(provenance.remoteID());
				}
			}
			throw new QueryEvaluationException(
					"Unsupported blank-node identity: no trusted receiving scope and canonical ID mapping");
		}
		if (value instanceof BNode) {
			throw new QueryEvaluationException("Unsupported blank-node identity: no trusted receiving scope and canonical ID mapping");
		}
		// Triple terms are converted component by component and copied only when a component
		// changed; copyTriple keeps the Resource form.
		if (value instanceof TripleTerm triple) {
			Value subject = toRemoteValue(triple.getSubject(), receivingScope, referenceSupport, canonicalIDs);
			Value object = toRemoteValue(triple.getObject(), receivingScope, referenceSupport, canonicalIDs);
			if (subject != triple.getSubject() || object != triple.getObject()) {
				return copyTriple(triple, (Resource) subject, triple.getPredicate(), object);
			}
		}
		return value;
	}

	/**
	 * Preserves execution-local identity when an incoming value is copied into the active value factory.
	 */
	public static Value preserveProvenance(Value original, Value captured) {
		// Generated and repository nodes come back as the original object if the copy kept their
		// ID. The identity shortcut below excludes remote nodes, so a remote node whose provenance
		// was lost still throws.
		if (original instanceof GeneratedBNode || original instanceof RepositoryBNode) {
			return preserveResultBNode((BNode) original, captured);
		}
		if (original == captured && !(original instanceof RemoteBNode)) {
			return captured;
		}
		if (original instanceof RemoteBNode remote) {
			return preserveRemoteBNode(remote, captured);
		}
		if (original instanceof TripleTerm originalTriple && captured instanceof TripleTerm capturedTriple) {
			return preserveTripleProvenance(originalTriple, capturedTriple);
		}
		// Reached when a triple term holding a remote node was copied into a value that is not a
		// triple, which leaves the nested provenance nowhere to go.
		if (!(captured instanceof TripleTerm) && containsRemoteIdentity(original)) {
			throw new QueryEvaluationException("Unsupported blank-node identity: value copy lost nested provenance");
		}
		return captured;
	}

	/**
	 * Returns the original rather than the copy, so its origin class survives; a changed ID or a
	 * copy that is not a blank node throws.
	 */
	private static Value preserveResultBNode(BNode original, Value captured) {
		if (captured instanceof BNode copy && original.getID().equals(copy.getID())) {
			return original;
		}
		throw new QueryEvaluationException("Unsupported blank-node identity: value copy changed result identity");
	}

	/**
	 * Example: original alias a1 with captured plain BNode a1 yields a new RemoteBNode a1 with the
	 * original owner and provenance; a captured a2 throws.
	 */
	private static Value preserveRemoteBNode(RemoteBNode remote, Value captured) {
		if (!(captured instanceof BNode) || !remote.getID().equals(((BNode) captured).getID())) {
			throw new QueryEvaluationException("Unsupported blank-node identity: value copy changed its alias");
		}
		Provenance provenance = remote.getProvenance();
		if (provenance == null) {
			throw new QueryEvaluationException("Unsupported blank-node identity: remote provenance is no longer available");
		}
		// A copy that is already a remote node with the same owner and the very same provenance
		// object needs no rewrap.
		if (captured == remote || (captured instanceof RemoteBNode copy
				&& copy.localOwner == remote.localOwner
				&& copy.getProvenance() == provenance)) {
			return captured;
		}
		return new RemoteBNode(((BNode) captured).getID(), remote.localOwner, provenance);
	}

	/**
	 * Walks original and copy together with an explicit stack. Each pair is keyed by the identity
	 * of both objects. completed memoizes results so that shared subterms are handled once, and
	 * active holds the pairs on the current path to detect cycles.
	 */
	private static Value preserveTripleProvenance(TripleTerm original, TripleTerm captured) {
		if (original == captured) {
			return captured;
		}
		Map<IdentityPair, Value> completed = new HashMap<>();
		Set<IdentityPair> active = new HashSet<>();
		ArrayDeque<PreservationFrame> pending = new ArrayDeque<>();
		PreservationFrame root = new PreservationFrame(original, captured);
		pending.push(root);
		active.add(root.key);
		while (!pending.isEmpty()) {
			PreservationFrame frame = pending.peek();
			Value known = completed.get(frame.key);
			if (known != null) {
				pending.pop();
				active.remove(frame.key);
			} else if (frame.original == frame.captured && !(frame.original instanceof RemoteBNode)) {
				completed.put(frame.key, frame.captured);
				pending.pop();
				active.remove(frame.key);
			} else if (frame.original instanceof RemoteBNode remote) {
				completed.put(frame.key, preserveRemoteBNode(remote, frame.captured));
				pending.pop();
				active.remove(frame.key);
			} else if (frame.original instanceof GeneratedBNode || frame.original instanceof RepositoryBNode) {
				completed.put(frame.key, preserveResultBNode((BNode) frame.original, frame.captured));
				pending.pop();
				active.remove(frame.key);
			} else if (frame.original instanceof TripleTerm originalTriple
					&& frame.captured instanceof TripleTerm capturedTriple) {
				// Children are read once, on the frame's first visit.
				if (!frame.childrenLoaded) {
					frame.originalSubject = originalTriple.getSubject();
					frame.capturedSubject = capturedTriple.getSubject();
					frame.originalObject = originalTriple.getObject();
					frame.capturedObject = capturedTriple.getObject();
					frame.subjectKey = new IdentityPair(frame.originalSubject, frame.capturedSubject);
					frame.objectKey = new IdentityPair(frame.originalObject, frame.capturedObject);
					frame.childrenLoaded = true;
				}
				if (frame.nextChild < 2) {
					IdentityPair childKey = frame.nextChild == 0 ? frame.subjectKey : frame.objectKey;
					Value originalChild = frame.nextChild == 0 ? frame.originalSubject : frame.originalObject;
					Value capturedChild = frame.nextChild == 0 ? frame.capturedSubject : frame.capturedObject;
					Value childResult = completed.get(childKey);
					// Reuses a child pair already finished elsewhere.
					if (childResult != null) {
						frame.setChildResult(frame.nextChild, childResult);
						frame.nextChild++;
					} else if (originalChild == capturedChild && !(originalChild instanceof RemoteBNode)) {
						completed.put(childKey, capturedChild);
						frame.setChildResult(frame.nextChild, capturedChild);
						frame.nextChild++;
					} else if (active.contains(childKey)) {
						throw new QueryEvaluationException("Cyclic RDF value cannot preserve blank-node provenance");
					} else {
						active.add(childKey);
						pending.push(new PreservationFrame(originalChild, capturedChild));
					}
				} else {
					// Rebuilds with the captured predicate when a preserved component differs by
					// identity from the captured one. It also rebuilds when the original was a
					// Resource-form triple and the copy lost that form.
					Value preserved = (frame.preservedSubject != frame.capturedSubject
							|| frame.preservedObject != frame.capturedObject
							|| (originalTriple instanceof Resource && !(capturedTriple instanceof Resource)))
									? copyTriple(originalTriple, (Resource) frame.preservedSubject,
											capturedTriple.getPredicate(), frame.preservedObject)
									: frame.captured;
					completed.put(frame.key, preserved);
					pending.pop();
					active.remove(frame.key);
				}
			} else if (!(frame.captured instanceof TripleTerm)
					&& containsRemoteIdentity(frame.original)) {
				// A triple holding remote nodes that was copied into a value that is not a triple
				// cannot keep them.
				throw new QueryEvaluationException("Unsupported blank-node identity: value copy lost nested provenance");
			} else {
				// Everything else keeps the captured value.
				completed.put(frame.key, frame.captured);
				pending.pop();
				active.remove(frame.key);
			}
		}
		return completed.get(root.key);
	}

	/**
	 * State for one original/captured pair. nextChild runs 0, 1, 2 as in TripleMapping, and
	 * preservedSubject and preservedObject hold the finished child results.
	 */
	private static final class PreservationFrame {
		private final Value original;
		private final Value captured;
		private final IdentityPair key;
		private Value originalSubject;
		private Value capturedSubject;
		private Value originalObject;
		private Value capturedObject;
		private Value preservedSubject;
		private Value preservedObject;
		private IdentityPair subjectKey;
		private IdentityPair objectKey;
		private int nextChild;
		private boolean childrenLoaded;

		private PreservationFrame(Value original, Value captured) {
			this.original = original;
			this.captured = captured;
			key = new IdentityPair(original, captured);
		}

		private void setChildResult(int child, Value result) {
			if (child == 0) {
				preservedSubject = result;
			} else {
				preservedObject = result;
			}
		}
	}

	/**
	 * Hash and equality use the object identity of both members, so equal-valued but distinct
	 * copies are separate keys.
	 */
	private static final class IdentityPair {
		private final Value original;
		private final Value captured;

		private IdentityPair(Value original, Value captured) {
			this.original = original;
			this.captured = captured;
		}

		@Override
		public int hashCode() {
			// Example: identity hashes 10 and 3 give 31 * 10 + 3 = 313; int overflow only wraps,
			// which equality does not depend on.
			return 31 * System.identityHashCode(original) + System.identityHashCode(captured);
		}

		@Override
		public boolean equals(Object other) {
			return this == other || other instanceof IdentityPair pair
					&& original == pair.original && captured == pair.captured;
		}
	}

	/**
	 * Copies a triple term with new components, keeping the original's {@link Resource} form.
	 */
	public static TripleTerm copyTriple(TripleTerm original, Resource subject, IRI predicate, Value object) {
		// The Resource-form class keeps instanceof Resource true for the copy, which
		// preserveTripleProvenance checks.
		if (original instanceof Resource) {
			return new ResourceTriple(subject, predicate, object);
		}
		return SimpleValueFactory.getInstance().createTripleTerm(subject, predicate, object);
	}

	/**
	 * A triple term that is also a Resource, used when the source triple was one.
	 */
	private static final class ResourceTriple extends SimpleTripleTerm implements Resource {
		private static final long serialVersionUID = 1L;

		private ResourceTriple(Resource subject, IRI predicate, Value object) {
			super(subject, predicate, object);
		}
	}

	/**
	 * Searches nested triple terms depth-first. The identity visited set expands each triple
	 * object once, so shared subterms are not rescanned and a cycle ends the walk.
	 */
	public static boolean containsRemoteIdentity(Value value) {
		if (value == null) {
			return false;
		}
		if (value instanceof RemoteBNode) {
			return true;
		}
		if (!(value instanceof TripleTerm)) {
			return false;
		}
		Set<Value> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		ArrayDeque<Value> pending = new ArrayDeque<>();
		pending.push(value);
		while (!pending.isEmpty()) {
			Value current = pending.pop();
			if (current instanceof RemoteBNode) {
				return true;
			}
			if (current instanceof TripleTerm triple && visited.add(current)) {
				pending.push(triple.getSubject());
				pending.push(triple.getObject());
			}
		}
		return false;
	}
}
