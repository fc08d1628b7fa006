/*
 * Keeps a numbered set of adjacency run sources: ordinary arenas in slots 0–253, with slot 0
 * always the base arena, and a primary paged CSF index addressed by the reserved slot 254. Run
 * handles pack that slot into bits 40–47 and a nonzero 40-bit local reference into the low bits;
 * the pack, unpack and check methods encode and validate that layout. Each catalog takes its own
 * retain on every source it lists and its own references to ids in a shared source registry.
 * Failed builds undo those in reverse, and close releases them once. New catalogs are derived from
 * existing ones by copying, appending, or composing from run slices.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;

final class LmdbAdjacencyArenaCatalog implements AutoCloseable {

	/**
	 * Reserved slot number for the primary CSF source. Ordinary slots stop below it, so a handle's
	 * slot byte is never ambiguous.
	 */
	static final int CSF_SLOT = 0xFE;
	/**
	 * Ordinary slots are 0..253. A 255th entry would reach index 254 and collide with CSF_SLOT.
	 */
	static final int MAX_SLOTS = 254;

	/**
	 * Parallel to deltaOwners and csfDependencies, all of the same length. A slot that holds a CSF
	 * dependency has a null arena here.
	 */
	private final LmdbAdjacencyArena[] arenas;
	/**
	 * Non-null where the slot's arena is held through a delta owner. Retain and close then go
	 * through the owner rather than the arena.
	 */
	private final LmdbAdjacencyDeltaArenaOwner[] deltaOwners;
	/**
	 * Non-null only at slots that name a non-primary paged CSF source. Handles reach these with
	 * their own slot number, not with CSF_SLOT.
	 */
	private final ImmutablePagedQuadCsfIndex[] csfDependencies;
	private final ImmutablePagedQuadCsfIndex csfBase;
	private final LmdbAdjacencySourceRegistry sourceRegistry;
	/**
	 * Registry ids whose references this catalog took and must drop on close, in reverse order.
	 */
	private final int[] ownedSourceIds;
	/**
	 * Registry id per arena slot, resolved once at construction. 0 marks a slot with no arena.
	 */
	private final int[] arenaSourceIds;
	private final int[] csfDependencySourceIds;
	/**
	 * 0 when there is no primary CSF, matching the empty-slot convention of the id arrays.
	 */
	private final int csfBaseSourceId;
	private final AtomicBoolean closed = new AtomicBoolean();

	private LmdbAdjacencyArenaCatalog(LmdbAdjacencyArena[] arenas, ImmutablePagedQuadCsfIndex csfBase,
			LmdbAdjacencySourceRegistry sourceRegistry, int[] ownedSourceIds) {
		// No slot has a delta owner or CSF dependency, so both parallel arrays start all-null at
		// the arenas' length.
		this(arenas, new LmdbAdjacencyDeltaArenaOwner[arenas.length],
				new ImmutablePagedQuadCsfIndex[arenas.length], csfBase, sourceRegistry,
				ownedSourceIds);
	}

	private LmdbAdjacencyArenaCatalog(LmdbAdjacencyArena[] arenas,
			LmdbAdjacencyDeltaArenaOwner[] deltaOwners,
			ImmutablePagedQuadCsfIndex[] csfDependencies,
			ImmutablePagedQuadCsfIndex csfBase,
			LmdbAdjacencySourceRegistry sourceRegistry,
			int[] ownedSourceIds) {
		this.arenas = arenas;
		this.deltaOwners = deltaOwners;
		this.csfDependencies = csfDependencies;
		this.csfBase = csfBase;
		this.sourceRegistry = sourceRegistry;
		this.ownedSourceIds = ownedSourceIds;
		// Looking ids up here lets sourceIdFor answer from arrays without searching the registry.
		this.arenaSourceIds = new int[arenas.length];
		for (int slot = 0; slot < arenas.length; slot++) {
			if (arenas[slot] != null) {
				arenaSourceIds[slot] = sourceRegistry.sourceIdForArena(arenas[slot]);
			}
		}
		this.csfDependencySourceIds = new int[csfDependencies.length];
		for (int slot = 0; slot < csfDependencies.length; slot++) {
			if (csfDependencies[slot] != null) {
				csfDependencySourceIds[slot] = sourceRegistry.sourceIdForCsf(csfDependencies[slot]);
			}
		}
		this.csfBaseSourceId = csfBase == null ? 0 : sourceRegistry.sourceIdForCsf(csfBase);
	}

	/**
	 * Same as the two-argument form with no primary CSF source.
	 */
	static LmdbAdjacencyArenaCatalog of(LmdbAdjacencyArena baseArena) {
		return of(baseArena, null);
	}

	static LmdbAdjacencyArenaCatalog of(LmdbAdjacencyArena baseArena,
			ImmutablePagedQuadCsfIndex csfBase) {
		// Starts a new registry holding only the base arena and the optional CSF. The caller's own
		// reference to baseArena is left untouched; the catalog adds one.
		Objects.requireNonNull(baseArena, "baseArena");
		LmdbAdjacencySourceRegistry registry = new LmdbAdjacencySourceRegistry();
		// The sources are owner-retained by the catalog from this point forward. They
		// remain quiescent until activated.
		baseArena.retainOwner();
		// These flags and ids record how far setup got. The catch block then undoes only what
		// happened; an id stays 0 if its registration threw.
		boolean csfRetained = false;
		int baseSourceId = 0;
		int csfSourceId = 0;
		try {
			baseSourceId = registry.registerArena(baseArena, null, null);
			if (csfBase != null) {
				csfBase.retain();
				csfRetained = true;
				csfSourceId = registry.registerCsf(csfBase, null);
			}
			return new LmdbAdjacencyArenaCatalog(new LmdbAdjacencyArena[] { baseArena }, csfBase,
					registry,
					csfSourceId == 0 ? new int[] { baseSourceId }
							: new int[] { baseSourceId, csfSourceId });
		} catch (RuntimeException | Error failure) {
			if (csfSourceId != 0) {
				registry.release(csfSourceId);
			}
			if (baseSourceId != 0) {
				registry.release(baseSourceId);
			}
			// close balances the retainOwner taken above, and csfBase.close balances
			// csfBase.retain.
			baseArena.close();
			if (csfRetained) {
				csfBase.close();
			}
			throw failure;
		}
	}

	int size() {
		return arenas.length;
	}

	boolean hasCsfBase() {
		return csfBase != null;
	}

	ImmutablePagedQuadCsfIndex csfBase() {
		checkOpen();
		if (csfBase == null) {
			throw new IllegalStateException("catalog has no paged CSF base");
		}
		return csfBase;
	}

	/**
	 * Only the primary CSF slot counts. A handle into a dependency CSF slot (0–253) returns false
	 * here; sourceIdFor and slotFor instead take the leaf kind from the caller.
	 */
	boolean isCsfHandle(long runHandle) {
		checkHandle(runHandle);
		return (int) (runHandle >>> 40) == CSF_SLOT;
	}

	LmdbAdjacencyArena arena(int unsignedSlot) {
		checkOpen();
		if (unsignedSlot < 0 || unsignedSlot >= arenas.length || arenas[unsignedSlot] == null) {
			throw new IllegalArgumentException("ordinary arena slot out of range: " + unsignedSlot);
		}
		return arenas[unsignedSlot];
	}

	long packHandle(int unsignedSlot, long localU40Ref) {
		checkOpen();
		if (unsignedSlot < 0 || unsignedSlot >= arenas.length || arenas[unsignedSlot] == null) {
			throw new IllegalArgumentException("arena slot out of range: " + unsignedSlot);
		}
		// The reference must fit 40 bits and be nonzero, so a packed handle is never 0. Example:
		// slot 3 and reference 5 pack to 3 × 2^40 + 5 = 3298534883333.
		if (localU40Ref <= 0 || localU40Ref > 0xffffffffffL) {
			throw new IllegalArgumentException("invalid local run reference: " + localU40Ref);
		}
		return ((long) unsignedSlot << 40) | localU40Ref;
	}

	long packCsfHandle(long localU40Ref) {
		return packCsfHandle(CSF_SLOT, localU40Ref);
	}

	/**
	 * Packs a run reference relative to one of the catalog's published paged CSF sources. Slot 254 names
	 * the primary source. Slots 0-253 name dependency sources.
	 */
	long packCsfHandle(int sourceSlot, long localU40Ref) {
		checkOpen();
		// Called only for its check: it throws for slot 254 without a primary or for an empty
		// dependency slot.
		csfSource(sourceSlot);
		if (localU40Ref <= 0 || localU40Ref > 0xffffffffffL) {
			throw new IllegalArgumentException("invalid CSF local reference: " + localU40Ref);
		}
		return ((long) sourceSlot << 40) | localU40Ref;
	}

	ImmutablePagedQuadCsfIndex csfSource(int sourceSlot) {
		checkOpen();
		if (sourceSlot == CSF_SLOT) {
			if (csfBase == null) {
				throw new IllegalArgumentException("catalog has no primary CSF source");
			}
			return csfBase;
		}
		if (sourceSlot < 0 || sourceSlot >= csfDependencies.length
				|| csfDependencies[sourceSlot] == null) {
			throw new IllegalArgumentException(
					"CSF dependency slot out of range: " + sourceSlot);
		}
		return csfDependencies[sourceSlot];
	}

	boolean isCsfSourceSlot(int sourceSlot) {
		checkOpen();
		// Does not throw for bad slots, unlike csfSource; it just reports whether the slot
		// resolves.
		return sourceSlot == CSF_SLOT ? csfBase != null
				: sourceSlot >= 0 && sourceSlot < csfDependencies.length
						&& csfDependencies[sourceSlot] != null;
	}

	int unpackSlot(long runHandle) {
		checkHandle(runHandle);
		return (int) (runHandle >>> 40);
	}

	long unpackLocalRef(long runHandle) {
		checkHandle(runHandle);
		// Masks away the slot byte, leaving the 40-bit local reference.
		return runHandle & 0xffffffffffL;
	}

	/**
	 * Returns a catalog containing only the base arena and the current primary CSF source.
	 */
	LmdbAdjacencyArenaCatalog baseOnlyCopy() {
		// Reuses the current primary, so the copy retains csfBase once more through
		// baseOnlyWithCsf.
		return baseOnlyWithCsf(csfBase);
	}

	/**
	 * Returns a reference-counted catalog containing only the base arena and the requested primary CSF source.
	 * The replacement may be the current primary source.
	 */
	LmdbAdjacencyArenaCatalog baseOnlyWithCsf(ImmutablePagedQuadCsfIndex replacementCsf) {
		checkOpen();
		// Slot 0 is always the base arena: every constructor path puts it there first.
		LmdbAdjacencyArena base = arenas[0];
		base.retainOwner();
		boolean csfRetained = false;
		int baseSourceId = 0;
		int csfSourceId = 0;
		try {
			// The base arena is always registered in this shared registry, so this lookup is
			// expected to succeed. The copy then holds its own reference to it.
			baseSourceId = sourceRegistry.sourceIdForArena(base);
			sourceRegistry.retain(baseSourceId);
			if (replacementCsf != null) {
				replacementCsf.retain();
				csfRetained = true;
				try {
					csfSourceId = sourceRegistry.sourceIdForCsf(replacementCsf);
					sourceRegistry.retain(csfSourceId);
				} catch (IllegalArgumentException missing) {
					csfSourceId = sourceRegistry.registerCsf(replacementCsf, null);
				}
			}
			return new LmdbAdjacencyArenaCatalog(new LmdbAdjacencyArena[] { base }, replacementCsf,
					sourceRegistry,
					csfSourceId == 0 ? new int[] { baseSourceId }
							: new int[] { baseSourceId, csfSourceId });
		} catch (RuntimeException | Error failure) {
			if (csfSourceId != 0) {
				sourceRegistry.release(csfSourceId);
			}
			if (baseSourceId != 0) {
				sourceRegistry.release(baseSourceId);
			}
			base.close();
			if (csfRetained) {
				replacementCsf.close();
			}
			throw failure;
		}
	}

	/**
	 * Creates a catalog with a fresh source registry holding the base arena and the replacement CSF source.
	 */
	LmdbAdjacencyArenaCatalog freshBaseWithCsf(ImmutablePagedQuadCsfIndex replacementCsf) {
		checkOpen();
		// Unlike baseOnlyWithCsf, this goes through of, so the result has a new registry that
		// shares no ids with this one.
		return of(arenas[0], replacementCsf);
	}

	boolean hasSourceCapacityFor(int additionalSources) {
		checkOpen();
		return sourceRegistry.hasCapacityFor(additionalSources);
	}

	LmdbAdjacencyArenaCatalog appendRetained(LmdbAdjacencyArena arena) {
		checkOpen();
		Objects.requireNonNull(arena, "arena");
		// Appending would create index 254, the CSF slot, so the catalog refuses to grow further.
		if (arenas.length >= MAX_SLOTS) {
			throw new IllegalStateException(
					"ordinary arena catalog is full at 254 slots; consolidate or rebuild before publication");
		}
		// Copies leave this catalog's arrays unchanged. The new slot gets null owner and CSF
		// entries, so it is retained through retainOwner.
		LmdbAdjacencyArena[] copy = Arrays.copyOf(arenas, arenas.length + 1);
		copy[arenas.length] = arena;
		LmdbAdjacencyDeltaArenaOwner[] ownerCopy =
				Arrays.copyOf(deltaOwners, copy.length);
		ImmutablePagedQuadCsfIndex[] csfCopy =
				Arrays.copyOf(csfDependencies, copy.length);
		int retained = 0;
		boolean csfRetained = false;
		int[] sourceIds = new int[copy.length + (csfBase == null ? 0 : 1)];
		int sourceCount = 0;
		try {
			// Every slot, old and new, is retained again because the new catalog closes each slot
			// itself. The owner/CSF/arena order matches close and the rollback below.
			for (int i = 0; i < copy.length; i++) {
				if (ownerCopy[i] != null) {
					ownerCopy[i].retain();
				} else if (csfCopy[i] != null) {
					csfCopy[i].retain();
				} else {
					copy[i].retainOwner();
				}
				retained++;
				// CSF dependency slots have a null arena, so the CSF check must come first.
				int sourceId = csfCopy[i] != null
						? acquireCsfSource(sourceRegistry, csfCopy[i])
						: acquireArenaSource(sourceRegistry, copy[i], ownerCopy[i]);
				sourceIds[sourceCount++] = sourceId;
			}
			if (csfBase != null) {
				csfBase.retain();
				csfRetained = true;
				int sourceId = acquireCsfSource(sourceRegistry, csfBase);
				sourceIds[sourceCount++] = sourceId;
			}
			return new LmdbAdjacencyArenaCatalog(copy, ownerCopy, csfCopy, csfBase, sourceRegistry,
					Arrays.copyOf(sourceIds, sourceCount));
		} catch (RuntimeException | Error failure) {
			// Rollback drops registry ids before closing sources, in reverse of acquisition, and
			// closes only the first retained slots.
			for (int i = sourceCount - 1; i >= 0; i--) {
				sourceRegistry.release(sourceIds[i]);
			}
			for (int i = 0; i < retained; i++) {
				if (ownerCopy[i] != null) {
					ownerCopy[i].close();
				} else if (csfCopy[i] != null) {
					csfCopy[i].close();
				} else {
					copy[i].close();
				}
			}
			if (csfRetained) {
				csfBase.close();
			}
			throw failure;
		}
	}

	/**
	 * Builds a catalog from the base arena, the owner's arena and the sources referenced by the given slices.
	 * The new catalog shares the base catalog's source registry.
	 */
	static LmdbAdjacencyArenaCatalog composed(LmdbAdjacencyArenaCatalog baseCatalog,
			LmdbAdjacencyDeltaArenaOwner ownOwner,
			List<LmdbAdjacencyRunCodec.SourceSlice> slices) {
		baseCatalog.checkOpen();
		// Buffers are sized to CSF_SLOT so indices 0–253 can be filled and 254 is never used. The
		// count is shared, so each arena or CSF dependency gets its own slot.
		LmdbAdjacencyArena[] collected = new LmdbAdjacencyArena[CSF_SLOT];
		LmdbAdjacencyDeltaArenaOwner[] collectedOwners =
				new LmdbAdjacencyDeltaArenaOwner[CSF_SLOT];
		ImmutablePagedQuadCsfIndex[] collectedCsf = new ImmutablePagedQuadCsfIndex[CSF_SLOT];
		int count = 0;
		// Slot 0 is the base arena and slot 1 the owner's arena, so slice sources start at slot 2.
		collected[count++] = baseCatalog.arenas[0];
		collected[count] = ownOwner.arena();
		collectedOwners[count++] = ownOwner;
		ImmutablePagedQuadCsfIndex primaryCsf = baseCatalog.csfBase;
		for (LmdbAdjacencyRunCodec.SourceSlice slice : slices) {
			if (slice.persistentSource()) {
				// Persistent slices are resolved through the shared source registry; only
				// their registry is checked here.
				if (slice.registry != baseCatalog.sourceRegistry) {
					throw new IllegalArgumentException(
							"persistent adjacency source belongs to another registry");
				}
				continue;
			}
			// The slot is read in the slice's own catalog. It maps to a source object, which is
			// then looked up by identity in the collected entries.
			int oldSlot = slice.catalog.unpackSlot(slice.handle);
			if (slice.kind == 1) {
				// Paged CSF sources other than the primary are retained as dependencies
				// of the new catalog.
				ImmutablePagedQuadCsfIndex source = slice.catalog.csfSource(oldSlot);
				// Runs on the primary CSF are reached through CSF_SLOT, so the primary is not
				// given a dependency slot.
				if (source == primaryCsf) {
					continue;
				}
				boolean found = false;
				// Identity scan over filled slots. Entries of the other kind are null here and
				// never match.
				for (int i = 0; i < count; i++) {
					found |= collectedCsf[i] == source;
				}
				if (!found) {
					if (count >= CSF_SLOT) {
						throw new IllegalStateException("composite dependency catalog is full");
					}
					collectedCsf[count++] = source;
				}
				continue;
			}
			LmdbAdjacencyArena source = slice.catalog.arena(oldSlot);
			boolean found = false;
			for (int i = 0; i < count; i++) {
				found |= collected[i] == source;
			}
			if (!found) {
				if (count >= CSF_SLOT) {
					throw new IllegalStateException("composite dependency catalog is full");
				}
				collected[count] = source;
				// The owner comes from the same slot as the arena, so a delta-owned arena keeps
				// being retained and closed through its owner.
				collectedOwners[count] = slice.catalog.deltaOwners[oldSlot];
				count++;
			}
		}
		LmdbAdjacencyArena[] arenas = Arrays.copyOf(collected, count);
		LmdbAdjacencyDeltaArenaOwner[] owners =
				Arrays.copyOf(collectedOwners, count);
		ImmutablePagedQuadCsfIndex[] csfDependencies =
				Arrays.copyOf(collectedCsf, count);
		int retained = 0;
		boolean csfRetained = false;
		int ownSourceId = 0;
		int[] acquiredDependencyIds = null;
		try {
			for (int i = 0; i < arenas.length; i++) {
				if (owners[i] != null) {
					owners[i].retain();
				} else if (csfDependencies[i] != null) {
					csfDependencies[i].retain();
				} else {
					arenas[i].retainOwner();
				}
				retained++;
			}
			if (primaryCsf != null) {
				primaryCsf.retain();
				csfRetained = true;
			}
			// The ids of all slice sources are passed as dependencies when the owner's arena is
			// registered.
			acquiredDependencyIds = acquireSourceIdsForSlices(baseCatalog.sourceRegistry, slices);
			ownSourceId =
					baseCatalog.sourceRegistry.registerArena(ownOwner.arena(), ownOwner, acquiredDependencyIds);
			// The temporary references from acquireSourceIdsForSlices are dropped once
			// registration is done. Nulling the array keeps the catch block from releasing them
			// twice.
			releaseSourceIds(baseCatalog.sourceRegistry, acquiredDependencyIds);
			acquiredDependencyIds = null;
			return new LmdbAdjacencyArenaCatalog(arenas, owners, csfDependencies, primaryCsf,
					baseCatalog.sourceRegistry, new int[] { ownSourceId });
		} catch (RuntimeException | Error failure) {
			if (acquiredDependencyIds != null) {
				releaseSourceIds(baseCatalog.sourceRegistry, acquiredDependencyIds);
			}
			if (ownSourceId != 0) {
				baseCatalog.sourceRegistry.release(ownSourceId);
			}
			for (int i = 0; i < retained; i++) {
				if (owners[i] != null) {
					owners[i].close();
				} else if (csfDependencies[i] != null) {
					csfDependencies[i].close();
				} else {
					arenas[i].close();
				}
			}
			if (csfRetained) {
				primaryCsf.close();
			}
			throw failure;
		}
	}

	LmdbAdjacencySourceRegistry sourceRegistry() {
		checkOpen();
		return sourceRegistry;
	}

	/**
	 * Returns the source-registry id of the source selected by a local leaf. The reserved CSF slot resolves to
	 * the catalog's primary paged CSF source.
	 */
	int sourceIdFor(long sourceHandle, int leafKind) {
		checkOpen();
		// The slot is read without the kind. Kind 1 picks the CSF tables; any other kind picks the
		// arena tables.
		int sourceSlot = unpackSlot(sourceHandle);
		if (leafKind == 1) {
			if (sourceSlot == CSF_SLOT) {
				if (csfBaseSourceId == 0) {
					throw new IllegalArgumentException("catalog has no primary CSF source");
				}
				return csfBaseSourceId;
			}
			// A dependency CSF slot has 0 in csfDependencySourceIds when it holds an arena, so a
			// kind mismatch is rejected as out of range.
			if (sourceSlot < 0 || sourceSlot >= csfDependencySourceIds.length
					|| csfDependencySourceIds[sourceSlot] == 0) {
				throw new IllegalArgumentException(
						"CSF dependency slot out of range: " + sourceSlot);
			}
			return csfDependencySourceIds[sourceSlot];
		}
		if (sourceSlot < 0 || sourceSlot >= arenaSourceIds.length
				|| arenaSourceIds[sourceSlot] == 0) {
			throw new IllegalArgumentException("ordinary arena slot out of range: " + sourceSlot);
		}
		return arenaSourceIds[sourceSlot];
	}

	/**
	 * Resolves a local leaf from any catalog using this catalog's slot numbering.
	 */
	int slotFor(LmdbAdjacencyArenaCatalog sourceCatalog, long sourceHandle, int leafKind) {
		checkOpen();
		// Translation goes by object identity: the slot numbers of the two catalogs can differ for
		// the same source.
		int sourceSlot = sourceCatalog.unpackSlot(sourceHandle);
		if (leafKind == 1) {
			ImmutablePagedQuadCsfIndex source = sourceCatalog.csfSource(sourceSlot);
			if (source == csfBase) {
				return CSF_SLOT;
			}
			for (int i = 0; i < csfDependencies.length; i++) {
				if (csfDependencies[i] == source) {
					return i;
				}
			}
			throw new IllegalArgumentException(
					"composite CSF source is unavailable");
		}
		LmdbAdjacencyArena source = sourceCatalog.arena(sourceSlot);
		for (int i = 0; i < arenas.length; i++) {
			if (arenas[i] == source) {
				return i;
			}
		}
		throw new IllegalArgumentException("composite run source is unavailable");
	}

	@Override
	public void close() {
		// compareAndSet makes a second close a no-op, so no retain or registry id is released
		// twice.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		// Each slot is closed through the same path that retained it: owner first, then CSF
		// dependency, then bare arena.
		for (int i = 0; i < arenas.length; i++) {
			if (deltaOwners[i] != null) {
				deltaOwners[i].close();
			} else if (csfDependencies[i] != null) {
				csfDependencies[i].close();
			} else {
				arenas[i].close();
			}
		}
		if (csfBase != null) {
			csfBase.close();
		}
		for (int i = ownedSourceIds.length - 1; i >= 0; i--) {
			sourceRegistry.release(ownedSourceIds[i]);
		}
	}

	private static int[] acquireSourceIdsForSlices(
			LmdbAdjacencySourceRegistry registry,
			List<LmdbAdjacencyRunCodec.SourceSlice> slices) {
		// One entry per slice at most. The result is trimmed to the distinct ids.
		int[] ids = new int[slices.size()];
		int count = 0;
		BitSet seenIds = new BitSet();
		for (LmdbAdjacencyRunCodec.SourceSlice slice : slices) {
			int id;
			if (slice.persistentSource()) {
				if (slice.registry != registry) {
					throw new IllegalArgumentException(
							"persistent adjacency source belongs to another registry");
				}
				id = slice.sourceId;
				registry.retain(id);
			} else {
				int slot = slice.catalog.unpackSlot(slice.handle);
				id = slice.kind == 1
						? acquireCsfSource(registry, slice.catalog.csfSource(slot))
						: acquireArenaSource(registry, slice.catalog.arena(slot),
								slice.catalog.deltaOwners[slot]);
			}
			// A repeated id has its extra reference released at once, so each returned id holds
			// one reference. Example: two slices over the same arena both acquire id 7; the second
			// retain is released and the result is [7].
			if (!seenIds.get(id)) {
				seenIds.set(id);
				ids[count++] = id;
			} else {
				registry.release(id);
			}
		}
		return Arrays.copyOf(ids, count);
	}

	private static int acquireArenaSource(
			LmdbAdjacencySourceRegistry registry, LmdbAdjacencyArena arena,
			LmdbAdjacencyDeltaArenaOwner owner) {
		// Lookup throws IllegalArgumentException for an arena the registry does not know; the
		// arena is then registered with the given owner.
		try {
			int sourceId = registry.sourceIdForArena(arena);
			registry.retain(sourceId);
			return sourceId;
		} catch (IllegalArgumentException missing) {
			return registry.registerArena(arena, owner, null);
		}
	}

	private static int acquireCsfSource(
			LmdbAdjacencySourceRegistry registry, ImmutablePagedQuadCsfIndex csf) {
		try {
			int sourceId = registry.sourceIdForCsf(csf);
			registry.retain(sourceId);
			return sourceId;
		} catch (IllegalArgumentException missing) {
			return registry.registerCsf(csf, null);
		}
	}

	private static void releaseSourceIds(
			LmdbAdjacencySourceRegistry registry, int[] sourceIds) {
		// Released last-to-first, mirroring acquisition order.
		for (int i = sourceIds.length - 1; i >= 0; i--) {
			registry.release(sourceIds[i]);
		}
	}

	LmdbAdjacencyDeltaArenaOwner[] uniqueDeltaOwners() {
		checkOpen();
		// Linear identity dedupe. With at most 254 slots, the quadratic scan stays small.
		LmdbAdjacencyDeltaArenaOwner[] unique =
				new LmdbAdjacencyDeltaArenaOwner[deltaOwners.length];
		int count = 0;
		for (LmdbAdjacencyDeltaArenaOwner owner : deltaOwners) {
			if (owner == null) {
				continue;
			}
			boolean seen = false;
			for (int i = 0; i < count; i++) {
				seen |= unique[i] == owner;
			}
			if (!seen) {
				unique[count++] = owner;
			}
		}
		return Arrays.copyOf(unique, count);
	}

	/**
	 * Compares by identity across every slot, including the empty null entries.
	 */
	boolean directlyOwns(LmdbAdjacencyDeltaArenaOwner owner) {
		for (LmdbAdjacencyDeltaArenaOwner candidate : deltaOwners) {
			if (candidate == owner) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Activates the source ids owned by this catalog. If activation fails, deactivates only the ids this call
	 * had already activated.
	 */
	void activateCurrentSources() {
		checkOpen();
		int activated = 0;
		try {
			// activated counts completed ids, so on failure only indices below it are undone,
			// newest first. Example: with three ids and a failure on the third, indices 1 then 0
			// are deactivated.
			for (; activated < ownedSourceIds.length; activated++) {
				sourceRegistry.activateCurrent(ownedSourceIds[activated]);
			}
		} catch (RuntimeException | Error failure) {
			while (activated > 0) {
				sourceRegistry.deactivateCurrent(ownedSourceIds[--activated]);
			}
			throw failure;
		}
	}

	void deactivateCurrentSources() {
		checkOpen();
		// Deactivates last-to-first, the reverse of activateCurrentSources.
		for (int i = ownedSourceIds.length - 1; i >= 0; i--) {
			sourceRegistry.deactivateCurrent(ownedSourceIds[i]);
		}
	}

	private void checkOpen() {
		if (closed.get()) {
			throw new IllegalStateException("arena catalog is closed");
		}
	}

	private void checkHandle(long runHandle) {
		checkOpen();
		// A handle of 0 or below, or with any bit at 48 or above, cannot come from the pack
		// methods. Those accept only slots 0–254 and references of up to 40 bits.
		if (runHandle <= 0 || (runHandle >>> 48) != 0) {
			throw new IllegalArgumentException("invalid run handle: " + runHandle);
		}
		int slot = (int) (runHandle >>> 40);
		long local = runHandle & 0xffffffffffL;
		// An ordinary slot is accepted if it holds either an arena or a CSF dependency. Slot 255,
		// and any slot past the arrays, fails the length check.
		if (local == 0
				|| (slot == CSF_SLOT ? csfBase == null
						: slot < 0 || slot >= arenas.length
								|| (arenas[slot] == null && csfDependencies[slot] == null))) {
			throw new IllegalArgumentException("run handle selects an unavailable slot: " + runHandle);
		}
	}
}
