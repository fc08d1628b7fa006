/*
 * Assigns positive int IDs to adjacency sources (plain arenas, arenas held through a delta owner,
 * and paged CSF indexes) and counts references to them. Registering an object already known by
 * identity only adds a reference; otherwise its dependencies and the underlying resource are
 * retained and the next ID is stored in a chunked table. When release drops the count to zero, the
 * entry is removed, its dependencies are released, and its resource is closed. A separate
 * "current" count propagates through dependencies and sums the physical bytes of the current
 * delta-owned entries.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;

/**
 * Maps compact adjacency source IDs to retained adjacency arenas and paged CSF indexes.
 */
final class LmdbAdjacencySourceRegistry {

  /**
   * IDs split into a chunk index (high bits) and a slot within a 256-entry chunk (low 8 bits); for
   * example, ID 300 is chunk 1, slot 44.
   */
  private static final int CHUNK_SHIFT = 8;
  private static final int CHUNK_SIZE = 1 << CHUNK_SHIFT;
  private static final int CHUNK_MASK = CHUNK_SIZE - 1;

  /**
   * Starts with room for four chunks; ensureChunk doubles this array and allocates chunks lazily.
   */
  private Entry[][] chunks = new Entry[1 << 2][];
  /**
   * Keyed by object identity rather than equals, so distinct but equal objects get separate IDs.
   */
  private final IdentityHashMap<Object, Integer> activeIds = new IdentityHashMap<>();
  /**
   * ID 0 is never assigned, and entry() rejects it; nextId only grows, so released IDs are never
   * handed out again.
   */
  private int nextId = 1;
  /**
   * Inclusive upper bound checked by hasCapacityFor before each new ID is assigned.
   */
  private int sourceIdLimit = Integer.MAX_VALUE - 1;
  /**
   * Sum of physicalBytes over entries with a delta owner whose current count is above zero.
   */
  private long currentDeltaPhysicalBytes;

  synchronized int registerArena(
      LmdbAdjacencyArena arena, LmdbAdjacencyDeltaArenaOwner deltaOwner, int[] dependencies) {
    return register(arena, deltaOwner, null, dependencies);
  }

  synchronized int registerCsf(ImmutablePagedQuadCsfIndex csf, int[] dependencies) {
    return register(csf, null, csf, dependencies);
  }

  synchronized int sourceIdForArena(LmdbAdjacencyArena arena) {
    return sourceIdFor(arena);
  }

  synchronized int sourceIdForCsf(ImmutablePagedQuadCsfIndex csf) {
    return sourceIdFor(csf);
  }

  /**
   * Works only on a live entry, because entry() rejects released IDs.
   */
  synchronized void retain(int sourceId) {
    Entry entry = entry(sourceId);
    if (entry.references == Long.MAX_VALUE) {
      throw new IllegalStateException("adjacency source reference count overflow: " + sourceId);
    }
    entry.references += 1L;
  }

  synchronized void activateCurrent(int sourceId) {
    Entry entry = entry(sourceId);
    if (entry.currentReferences == Long.MAX_VALUE) {
      throw new IllegalStateException(
          "adjacency source current-reference count overflow: " + sourceId);
    }
    // Post-increment means only the 0 to 1 transition activates the owner and dependencies; later
    // calls just count.
    if (entry.currentReferences++ != 0L) {
      return;
    }
    int activatedDependencies = 0;
    boolean ownerActivated = false;
    boolean bytesAdded = false;
    try {
      if (entry.owner != null) {
        entry.owner.activateCurrent();
        ownerActivated = true;
        currentDeltaPhysicalBytes = Math.addExact(currentDeltaPhysicalBytes, entry.physicalBytes);
        bytesAdded = true;
      }
      while (activatedDependencies < entry.dependencies.length) {
        activateCurrent(entry.dependencies[activatedDependencies]);
        activatedDependencies++;
      }
    } catch (RuntimeException | Error failure) {
      while (activatedDependencies > 0) {
        deactivateCurrent(entry.dependencies[--activatedDependencies]);
      }
      if (ownerActivated) {
        entry.owner.deactivateCurrent();
      }
      if (bytesAdded) {
        currentDeltaPhysicalBytes =
            Math.subtractExact(currentDeltaPhysicalBytes, entry.physicalBytes);
      }
      entry.currentReferences = 0L;
      throw failure;
    }
  }

  synchronized void deactivateCurrent(int sourceId) {
    Entry entry = entry(sourceId);
    if (entry.currentReferences <= 0L) {
      throw new IllegalStateException("adjacency source is not current: " + sourceId);
    }
    // Only the 1 to 0 transition undoes activation, deactivating dependencies in the reverse order
    // that activateCurrent used.
    if (--entry.currentReferences != 0L) {
      return;
    }
    for (int i = entry.dependencies.length - 1; i >= 0; i--) {
      deactivateCurrent(entry.dependencies[i]);
    }
    if (entry.owner != null) {
      entry.owner.deactivateCurrent();
      currentDeltaPhysicalBytes =
          Math.subtractExact(currentDeltaPhysicalBytes, entry.physicalBytes);
    }
  }

  synchronized long currentDeltaPhysicalBytes() {
    return currentDeltaPhysicalBytes;
  }

  /**
   * The entry is unlinked under the lock, but dependencies are released and the resource is closed
   * after the lock is left. Each failure is collected, and the first is thrown with the rest
   * suppressed.
   */
  void release(int sourceId) {
    final Entry released;
    synchronized (this) {
      Entry entry = entry(sourceId);
      if (--entry.references > 0L) {
        return;
      }
      activeIds.remove(entry.identity);
      // Clearing the slot makes entry() reject this ID afterwards.
      chunks[sourceId >>> CHUNK_SHIFT][sourceId & CHUNK_MASK] = null;
      released = entry;
    }
    RuntimeException failure = null;
    for (int dependency : released.dependencies) {
      try {
        release(dependency);
      } catch (RuntimeException e) {
        if (failure == null) {
          failure = e;
        } else {
          failure.addSuppressed(e);
        }
      }
    }
    try {
      // The branch closes the same resource that register retained: the delta owner, else the CSF,
      // else the arena.
      if (released.owner != null) {
        released.owner.close();
      } else if (released.csf != null) {
        released.csf.close();
      } else {
        released.arena.close();
      }
    } catch (RuntimeException e) {
      if (failure == null) {
        failure = e;
      } else {
        failure.addSuppressed(e);
      }
    }
    if (failure != null) {
      throw failure;
    }
  }

  synchronized LmdbAdjacencyArena arena(int sourceId) {
    Entry entry = entry(sourceId);
    if (entry.arena == null) {
      throw new IllegalArgumentException("adjacency source is not an arena: " + sourceId);
    }
    return entry.arena;
  }

  synchronized ImmutablePagedQuadCsfIndex csf(int sourceId) {
    Entry entry = entry(sourceId);
    if (entry.csf == null) {
      throw new IllegalArgumentException("adjacency source is not a paged CSF: " + sourceId);
    }
    return entry.csf;
  }

  synchronized boolean isCsf(int sourceId) {
    return entry(sourceId).csf != null;
  }

  synchronized int activeSourceCount() {
    return activeIds.size();
  }

  synchronized int highestAssignedSourceId() {
    return nextId - 1;
  }

  synchronized boolean hasCapacityFor(int additionalSources) {
    if (additionalSources < 0) {
      throw new IllegalArgumentException("additionalSources must not be negative");
    }
    // Long arithmetic avoids int overflow; with nextId 5 and 3 more sources, the highest new ID 7
    // is compared to the limit.
    return (long) nextId + additionalSources - 1L <= sourceIdLimit;
  }

  synchronized long physicalBytes(int sourceId) {
    return entry(sourceId).physicalBytes;
  }

  synchronized long logicalBytes(int sourceId) {
    return entry(sourceId).logicalBytes;
  }

  synchronized void limitSourceIdsForTest(int inclusiveLimit) {
    // The limit may move either way, but not below the highest ID already assigned.
    if (inclusiveLimit < nextId - 1) {
      throw new IllegalArgumentException("source ID limit precedes an assigned ID");
    }
    sourceIdLimit = inclusiveLimit;
  }

  private int register(
      Object identity,
      LmdbAdjacencyDeltaArenaOwner deltaOwner,
      ImmutablePagedQuadCsfIndex csf,
      int[] dependencies) {
    Integer existing = activeIds.get(identity);
    // An already-registered identity only gains a reference; the dependencies argument is ignored
    // in that case.
    if (existing != null) {
      retain(existing);
      return existing;
    }
    // Duplicates are removed so each dependency is retained once and released once.
    int[] retainedDependencies = distinct(dependencies);
    int retained = 0;
    boolean physicalRetained = false;
    try {
      for (int dependency : retainedDependencies) {
        retain(dependency);
        retained++;
      }
      // The arena is the identity itself, or the delta owner's arena; it is null for a CSF source.
      LmdbAdjacencyArena arena =
          identity instanceof LmdbAdjacencyArena candidate
              ? candidate
              : deltaOwner == null ? null : deltaOwner.arena();
      if (deltaOwner != null) {
        deltaOwner.retain();
      } else if (csf != null) {
        csf.retain();
      } else {
        arena.retainOwner();
      }
      physicalRetained = true;
      // The check comes after retaining the resource, so running out of IDs goes through the
      // rollback that closes it.
      if (!hasCapacityFor(1)) {
        throw new IllegalStateException("adjacency source ID space exhausted");
      }
      int sourceId = nextId++;
      ensureChunk(sourceId >>> CHUNK_SHIFT);
      // Physical bytes are the delta owner's bytes, else the arena capacity, or the CSF native
      // bytes; logical bytes are the arena capacity or the CSF used page bytes.
      long physicalBytes =
          csf == null
              ? (deltaOwner == null ? arena.capacityBytes() : deltaOwner.bytes())
              : csf.nativeBytes();
      long logicalBytes = csf == null ? arena.capacityBytes() : csf.usedPageBytes();
      Entry entry =
          new Entry(
              identity,
              arena,
              deltaOwner,
              csf,
              retainedDependencies,
              physicalBytes,
              logicalBytes);
      chunks[sourceId >>> CHUNK_SHIFT][sourceId & CHUNK_MASK] = entry;
      activeIds.put(identity, sourceId);
      return sourceId;
    } catch (RuntimeException | Error failure) {
      // Rollback closes the resource retained above, then releases the retained dependencies in
      // reverse order.
      if (physicalRetained) {
        if (deltaOwner != null) {
          deltaOwner.close();
        } else if (csf != null) {
          csf.close();
        } else {
          ((LmdbAdjacencyArena) identity).close();
        }
      }
      for (int i = retained - 1; i >= 0; i--) {
        release(retainedDependencies[i]);
      }
      throw failure;
    }
  }

  private int sourceIdFor(Object identity) {
    Integer sourceId = activeIds.get(identity);
    if (sourceId == null) {
      throw new IllegalArgumentException("adjacency source is not registered");
    }
    return sourceId;
  }

  private Entry entry(int sourceId) {
    // Returns only live entries; a chunk beyond the array or not yet allocated means the ID is
    // unknown.
    if (sourceId <= 0) {
      throw new IllegalArgumentException("invalid adjacency source ID: " + sourceId);
    }
    int chunkIndex = sourceId >>> CHUNK_SHIFT;
    Entry entry =
        chunkIndex < chunks.length && chunks[chunkIndex] != null
            ? chunks[chunkIndex][sourceId & CHUNK_MASK]
            : null;
    if (entry == null || entry.references <= 0L) {
      throw new IllegalArgumentException("released or unknown adjacency source ID: " + sourceId);
    }
    return entry;
  }

  private void ensureChunk(int chunkIndex) {
    // Doubles until the index fits; for example, length 4 with index 9 grows to 8, then 16.
    if (chunkIndex >= chunks.length) {
      int length = chunks.length;
      while (length <= chunkIndex) {
        length = Math.multiplyExact(length, 2);
      }
      chunks = Arrays.copyOf(chunks, length);
    }
    if (chunks[chunkIndex] == null) {
      chunks[chunkIndex] = new Entry[CHUNK_SIZE];
    }
  }

  private static int[] distinct(int[] values) {
    // Null or empty input gives an empty array; otherwise the first occurrence keeps its order, so
    // [3, 5, 3] becomes [3, 5].
    if (values == null || values.length == 0) {
      return new int[0];
    }
    int[] result = new int[values.length];
    int count = 0;
    BitSet seen = new BitSet();
    for (int value : values) {
      // Non-positive IDs are rejected here, before any dependency is retained.
      if (value <= 0) {
        throw new IllegalArgumentException("invalid adjacency dependency source ID: " + value);
      }
      if (!seen.get(value)) {
        seen.set(value);
        result[count++] = value;
      }
    }
    return Arrays.copyOf(result, count);
  }

  /**
   * Holds one registered source with its sizes, fixed at registration, and its two counters.
   */
  private static final class Entry {

    final Object identity;
    final LmdbAdjacencyArena arena;
    final LmdbAdjacencyDeltaArenaOwner owner;
    final ImmutablePagedQuadCsfIndex csf;
    final int[] dependencies;
    final long physicalBytes;
    final long logicalBytes;
    /**
     * Starts at one for the registering caller; it drops to zero only through release.
     */
    long references = 1L;
    /**
     * Zero means not current; activateCurrent and deactivateCurrent act only at the 0/1 boundary.
     */
    long currentReferences;

    Entry(
        Object identity,
        LmdbAdjacencyArena arena,
        LmdbAdjacencyDeltaArenaOwner owner,
        ImmutablePagedQuadCsfIndex csf,
        int[] dependencies,
        long physicalBytes,
        long logicalBytes) {
      this.identity = identity;
      this.arena = arena;
      this.owner = owner;
      this.csf = csf;
      this.dependencies = dependencies;
      this.physicalBytes = physicalBytes;
      this.logicalBytes = logicalBytes;
    }
  }
}
