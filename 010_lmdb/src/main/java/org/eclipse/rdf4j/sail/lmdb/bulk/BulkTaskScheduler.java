package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** One coordinator-owned work and resource budget shared by all bulk-load stages. */
final class BulkTaskScheduler implements AutoCloseable {
	/**
	 * Numbers schedulers so that each scheduler's worker threads get a distinct name suffix.
	 */
	private static final AtomicInteger SCHEDULER_IDS = new AtomicInteger();
	/**
	 * Set to the owning scheduler only on threads built by that scheduler's thread factory.
	 * Comparing it with this is how methods tell a worker thread from a coordinator, and it
	 * decides inline execution in schedule.
	 */
	private static final ThreadLocal<BulkTaskScheduler> CURRENT_SCHEDULER = new ThreadLocal<>();
	/**
	 * Innermost resource context of the current thread. Each context links to a parent, and the
	 * availability helpers sum reservations and usage along that chain, so an inner scope can use
	 * whatever its enclosing leases still have free.
	 */
	private static final ThreadLocal<FileDescriptorContext> CURRENT_FILE_DESCRIPTORS = new ThreadLocal<>();
	/**
	 * Nesting depth of TrackedTask.run on this thread. Inline nested tasks raise it above one,
	 * which keeps activeTasks counting a worker's outer task only once.
	 */
	private static final ThreadLocal<Integer> TASK_DEPTH = ThreadLocal.withInitial(() -> 0);

	/**
	 * Guards accepting, firstFailure, tasks, resourceLeases, exclusiveFloorLease and the two
	 * reserved totals. Blocking paths wait on this monitor, and releasing a lease, memory claim,
	 * file handle, binding or queue slot calls notifyAll on it so waiters re-check their
	 * conditions.
	 */
	private final Object stateLock = new Object();
	private final int workerLimit;
	/**
	 * Equal to the worker count. It sizes the executor's queue and is the bound that queuedTasks
	 * admission checks, which makes maximumOutstandingTaskCount twice the worker count.
	 */
	private final int queuedTaskLimit;
	private final long memoryLimitBytes;
	private final int fileDescriptorLimit;
	private final ThreadPoolExecutor executor;
	/**
	 * Tasks registered by schedule and not yet removed by taskFinished. An empty set tells the
	 * blocking reservation paths that no running work will free budget, so further waiting cannot
	 * succeed.
	 */
	private final Set<TrackedTask<?>> tasks = new HashSet<>();
	/**
	 * Leases granted and not yet released; release removes them. The floor and adaptive checks
	 * inspect its contents to see whether only coordinator-held or retained leases remain.
	 */
	private final Set<ResourceLease> resourceLeases = new HashSet<>();
	/**
	 * Cleared by taskFailed and close. Once false, no reservation method grants a new lease and
	 * schedule rejects tasks, except for the one-descriptor lease built by trackCleanupFileHandle.
	 */
	private boolean accepting = true;
	/**
	 * First failure reported by a task or a completion action; taskFailed ignores later ones.
	 * Blocking paths attach it as the cause of their stopping exception.
	 */
	private Throwable firstFailure;
	/**
	 * Lease currently holding a reservation allowed to exceed the memory budget. While it is set,
	 * tryReserve grants nothing, so above-budget work gets no new ordinary reservations beside it.
	 */
	private ResourceLease exclusiveFloorLease;
	/**
	 * Sums of the accounted amounts of the leases in resourceLeases; release subtracts them back
	 * and throws on underflow.
	 */
	private long reservedMemoryBytes;
	private int reservedFileDescriptors;
	private final AtomicInteger activeTasks = new AtomicInteger();
	private final AtomicInteger peakActiveTasks = new AtomicInteger();
	private final AtomicInteger queuedTasks = new AtomicInteger();
	private final AtomicInteger peakQueuedTasks = new AtomicInteger();
	private final AtomicLong peakReservedMemoryBytes = new AtomicLong();
	/**
	 * Largest above-budget floor recorded so far, used to log a warning only when a new higher
	 * minimum appears.
	 */
	private final AtomicLong effectiveMemoryMinimumBytes = new AtomicLong();
	private final AtomicInteger peakReservedFileDescriptors = new AtomicInteger();
	/**
	 * Handles currently open across all contexts. Each open path refuses to go past
	 * reservedFileDescriptors, so this count stays within the reserved descriptors.
	 */
	private final AtomicInteger openFileHandles = new AtomicInteger();
	private final AtomicInteger peakOpenFileHandles = new AtomicInteger();

	/** Counts a successfully opened runtime file. */
	OpenFileHandle trackOpenFileHandle() throws IOException {
		FileDescriptorContext context = CURRENT_FILE_DESCRIPTORS.get();
		ResourceLease ownedLease = null;
		boolean worker = CURRENT_SCHEDULER.get() == this;
		if (context != null && context.owner != this) {
			throw new IOException(
					"bulk file handle attempted to borrow another scheduler's "
							+ "descriptor lease");
		}
		if (context == null && worker) {
			throw new IOException(
					"bulk worker attempted an unreserved file open");
		}
		if (context != null && availableFileDescriptors(context) < 1) {
			throw new IOException(
					"bulk task file handle has no descriptor reservation in its "
							+ "resource lease");
		}
		if (context == null) {
			// Taken before entering stateLock because reserveBlocking may wait on that monitor;
			// the context built next is standalone, with no parent.
			ownedLease = reserveBlocking(0L, 1);
			context = new FileDescriptorContext(this, 0L, 1, null);
		}
		synchronized (stateLock) {
			// Even when the chain reports a free descriptor, the global open count must stay below
			// the global reserved count; a lease taken just above is closed again before failing.
			if (openFileHandles.get() >= reservedFileDescriptors) {
				if (ownedLease != null) {
					ownedLease.close();
				}
				throw new IOException(
						"bulk file handle has no matching descriptor reservation");
			}
			int open = openFileHandles.incrementAndGet();
			peakOpenFileHandles.accumulateAndGet(open, Math::max);
		}
		// Counted on the context after the lock is released; availableFileDescriptors reads this
		// counter along the chain.
		context.openHandles.incrementAndGet();
		return new OpenFileHandle(this, context, ownedLease);
	}

	/**
	 * Accounts one additional descriptor for process-local stream-failure
	 * cleanup, even when ordinary admission stopped accepting new work.
	 */
	OpenFileHandle trackCleanupFileHandle() throws IOException {
		try {
			return trackOpenFileHandle();
		} catch (IOException ordinaryAdmissionFailure) {
			synchronized (stateLock) {
				if (accepting && firstFailure == null) {
					throw ordinaryAdmissionFailure;
				}
			}
		}
		synchronized (stateLock) {
			// The wait ends only when no task is registered and openFileHandles is zero; a worker
			// thread is itself inside a registered task, so it throws instead of waiting.
			while (!tasks.isEmpty() || openFileHandles.get() != 0) {
				if (CURRENT_SCHEDULER.get() == this) {
					throw new IOException(
							"bulk worker cannot wait for scheduler cleanup "
									+ "resources", firstFailure);
				}
				try {
					stateLock.wait();
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					InterruptedIOException failure = new InterruptedIOException(
							"interrupted while waiting for scheduler cleanup "
									+ "resources");
					failure.initCause(interrupted);
					throw failure;
				}
			}
			// Requires one descriptor of headroom: with a limit of 8 and 8 already reserved by
			// coordinator leases, no cleanup handle is granted.
			if (fileDescriptorLimit < 1
					|| reservedFileDescriptors >= fileDescriptorLimit) {
				throw new IOException(
						"no file descriptor is available for scheduler failure "
								+ "cleanup", firstFailure);
			}
			// Registered in resourceLeases so that closing the handle returns it through release
			// like any other lease.
			ResourceLease cleanupLease = new ResourceLease(this, 0L, 1);
			resourceLeases.add(cleanupLease);
			reservedFileDescriptors++;
			peakReservedFileDescriptors.accumulateAndGet(reservedFileDescriptors, Math::max);
			FileDescriptorContext context = new FileDescriptorContext(this, 0L, 1, null);
			context.openHandles.incrementAndGet();
			int open = openFileHandles.incrementAndGet();
			peakOpenFileHandles.accumulateAndGet(open, Math::max);
			return new OpenFileHandle(this, context, cleanupLease);
		}
	}

	/** Tracks a handle against a lease already owned by the coordinator. */
	OpenFileHandle trackOpenFileHandle(ResourceLease lease) throws IOException {
		Objects.requireNonNull(lease, "lease");
		synchronized (stateLock) {
			FileDescriptorContext context = coordinatorLeaseContextLocked(lease);
			// A lease whose descriptors were returned through releaseFileDescriptors has zero
			// accounted descriptors and is refused here.
			if (lease.accountedFileDescriptors < 1) {
				throw new IOException(
						"bulk file handle lease has no descriptor reservation");
			}
			if (availableFileDescriptors(context) < 1 || openFileHandles.get() >= reservedFileDescriptors) {
				throw new IOException(
						"bulk file handle has no matching descriptor reservation");
			}
			context.openHandles.incrementAndGet();
			int open = openFileHandles.incrementAndGet();
			peakOpenFileHandles.accumulateAndGet(open, Math::max);
			return new OpenFileHandle(this, context, null);
		}
	}

	/** Claims memory against a coordinator-owned lease. */
	ResourceScope claimResourceLeaseMemory(ResourceLease lease, long memoryBytes) throws IOException {
		Objects.requireNonNull(lease, "lease");
		if (memoryBytes < 0) {
			throw new IllegalArgumentException(
					"resource claims cannot be negative");
		}
		FileDescriptorContext context;
		List<MemoryClaim> claims;
		synchronized (stateLock) {
			context = coordinatorLeaseContextLocked(lease);
			claims = claimMemoryLocked(context, memoryBytes);
			if (claims == null) {
				throw new IOException("bulk stream exceeds its coordinator "
						+ "resource lease");
			}
		}
		return new ResourceScope(this, null, null, context, false, claims);
	}

	/**
	 * Runs the same ownership and OPEN-state checks as the handle and claim paths, creating the
	 * lease's cached context as a side effect when it is missing.
	 */
	void validateCoordinatorLease(ResourceLease lease) throws IOException {
		Objects.requireNonNull(lease, "lease");
		synchronized (stateLock) {
			coordinatorLeaseContextLocked(lease);
		}
	}

	/**
	 * Rejects leases that are submitted, bound or closed, or no longer registered. The context is
	 * built lazily from the accounted amounts and the lease's parent context and then reused, so
	 * claims and handles against the lease accumulate on one object.
	 */
	private FileDescriptorContext coordinatorLeaseContextLocked(
			ResourceLease lease) throws IOException {
		if (lease.owner != this) {
			throw new IOException("bulk resource lease belongs to another scheduler");
		}
		if (lease.state.get() != 0 || !resourceLeases.contains(lease)) {
			throw new IOException("bulk resource lease is not coordinator-owned");
		}
		FileDescriptorContext context = lease.bindingContext;
		if (context == null) {
			context = new FileDescriptorContext(this, lease.accountedMemoryBytes, lease.accountedFileDescriptors,
					lease.parentContext);
			lease.bindingContext = context;
		}
		return context;
	}

	int peakOpenFileHandles() {
		return peakOpenFileHandles.get();
	}

	int openFileHandles() {
		return openFileHandles.get();
	}

	/**
	 * Makes additional descriptors available to operations that must coexist
	 * with an already-open source descriptor.
	 */
	FileDescriptorScope reserveFileDescriptors(int count) throws IOException {
		if (count < 0) {
			throw new IllegalArgumentException(
					"file descriptor reservations cannot be negative");
		}
		if (count == 0) {
			return new FileDescriptorScope(this, null, null, null);
		}
		FileDescriptorContext parent = CURRENT_FILE_DESCRIPTORS.get();
		if (parent != null && parent.owner != this) {
			throw new IOException(
					"bulk task attempted to borrow another scheduler's descriptor "
							+ "lease");
		}
		// Built with no owned lease, so restoreContext is false and closing it leaves the thread's
		// context alone.
		if (parent != null && count <= availableFileDescriptors(parent)) {
			return new FileDescriptorScope(this, parent, parent, null);
		}
		// Workers cannot add to their task lease. availableFileDescriptors(null) is zero, so a
		// worker with no context and a positive count also fails here.
		if (CURRENT_SCHEDULER.get() == this
				&& count > availableFileDescriptors(parent)) {
			throw new IOException(
					"bulk task file descriptor lease is smaller than the merge "
							+ "operation");
		}
		int additionalDescriptors = Math.max(0,
				count - (parent == null ? 0 : availableFileDescriptors(parent)));
		// Blocks on a coordinator until the shortfall fits; the child context chains to the parent
		// so both levels count toward the request.
		ResourceLease lease = reserveBlocking(0, additionalDescriptors);
		FileDescriptorContext context = new FileDescriptorContext(this, 0, additionalDescriptors, parent);
		CURRENT_FILE_DESCRIPTORS.set(context);
		// The scope owns the lease, restores parent on close and closes the lease after the
		// restore.
		return new FileDescriptorScope(this, parent, context, lease);
	}

	/** Installs a descriptor reservation that was already coordinator-owned. */
	FileDescriptorScope bindFileDescriptorLease(ResourceLease lease) {
		Objects.requireNonNull(lease, "lease");
		if (lease.owner != this) {
			throw new IllegalArgumentException("resource lease belongs to another scheduler");
		}
		if (lease.fileDescriptors <= 0) {
			throw new IllegalArgumentException("resource lease must reserve at least one file descriptor");
		}
		return bindResourceLease(lease);
	}

	/** Installs both memory and descriptor accounting from a coordinator lease. */
	FileDescriptorScope bindResourceLease(ResourceLease lease) {
		Objects.requireNonNull(lease, "lease");
		if (lease.owner != this) {
			throw new IllegalArgumentException("resource lease belongs to another scheduler");
		}
		lease.acquireDescriptorBinding();
		FileDescriptorContext previous = CURRENT_FILE_DESCRIPTORS.get();
		if (previous != null && previous.owner != this) {
			// Undoes the state change before failing so the lease stays usable by the coordinator.
			lease.releaseDescriptorBinding();
			throw new IllegalStateException(
					"cannot bind a descriptor lease inside another scheduler's scope");
		}
		FileDescriptorContext installed = new FileDescriptorContext(this, lease.accountedMemoryBytes,
				lease.accountedFileDescriptors, lease.parentContext != null ? lease.parentContext : previous);
		lease.bindingContext = installed;
		CURRENT_FILE_DESCRIPTORS.set(installed);
		// The scope restores previous and returns the lease to OPEN on close but owns no lease, so
		// the reservation outlives the binding.
		return new FileDescriptorScope(this, previous, installed, null, true, lease);
	}

	/**
	 * Reserves returned streaming storage. On a worker its lease is charged to
	 * the enclosing task; coordinators keep it through the stream's returned
	 * lifetime.
	 */
	ResourceScope reserveStreamResources(long memoryBytes, int fileDescriptors) throws IOException {
		if (memoryBytes < 0 || fileDescriptors < 0) {
			throw new IllegalArgumentException("stream resource reservations cannot be negative");
		}
		FileDescriptorContext parent = CURRENT_FILE_DESCRIPTORS.get();
		if (parent != null && parent.owner != this) {
			throw new IOException("bulk stream attempted to borrow another scheduler's resource lease");
		}
		FileDescriptorScope binding = null;
		ResourceLease ownedLease = null;
		if (parent == null) {
			ownedLease = reserveForWork(new Work<>(memoryBytes, fileDescriptors, () -> null, true));
			try {
				binding = bindResourceLease(ownedLease);
			} catch (RuntimeException | Error failure) {
				// Binding can fail after the budget was granted; closing the lease here returns
				// it, with any close failure attached as suppressed.
				closeLeaseAfterFailure(ownedLease, failure);
				throw failure;
			}
		} else {
			long availableMemory = availableMemoryBytes(parent);
			int availableDescriptors = availableFileDescriptors(parent);
			long additionalMemory = Math.max(0, memoryBytes - availableMemory);
			int additionalDescriptors = Math.max(0, fileDescriptors - availableDescriptors);
			// When the enclosing chain already covers both amounts, no lease is taken and binding
			// stays null, so the claim below draws on the existing chain.
			if (additionalMemory > 0 || additionalDescriptors > 0) {
				if (CURRENT_SCHEDULER.get() == this) {
					throw new IOException(
							"bulk worker stream exceeds its enclosing task resource "
									+ "lease");
				}
				ownedLease = reserveForWork(new Work<>(additionalMemory, additionalDescriptors, () -> null, true));
				try {
					binding = bindResourceLease(ownedLease);
				} catch (RuntimeException | Error failure) {
					closeLeaseAfterFailure(ownedLease, failure);
					throw failure;
				}
			}
		}
		// Read again after binding: it is the new child context when a lease was bound, otherwise
		// the enclosing one.
		FileDescriptorContext context = CURRENT_FILE_DESCRIPTORS.get();
		if (context == null || context.owner != this) {
			// The binding is closed before the lease because close on a BOUND lease throws.
			closeStreamReservation(binding, ownedLease, null, null);
			throw new IOException("bulk stream resource lease was not bound");
		}
		List<MemoryClaim> claims;
		synchronized (stateLock) {
			// Claims the full stream amount, not only the shortfall, so the enclosing chain's free
			// memory drops by what the stream uses.
			claims = claimMemoryLocked(context, memoryBytes);
			if (claims == null) {
				closeStreamReservation(binding, ownedLease, null, null);
				throw new IOException("bulk stream exceeds its enclosing memory lease");
			}
		}
		// requiresBoundContext is true: the scope must be closed while its context is still the
		// thread's innermost one.
		return new ResourceScope(this, binding, ownedLease, context, true, claims);
	}

	/** Reserves a coordinator-owned envelope lease and binds it to the current thread. */
	ResourceScope reserveStreamEnvelope(long memoryBytes, int fileDescriptors) throws IOException {
		if (memoryBytes < 0 || fileDescriptors < 0 || fileDescriptors > fileDescriptorLimit) {
			throw new IllegalArgumentException(
					"stream envelope exceeds configured resource limits");
		}
		if (CURRENT_SCHEDULER.get() == this) {
			throw new IOException("bulk workers cannot create coordinator stream envelopes");
		}
		ResourceLease lease = reserveForWork(new Work<>(memoryBytes, fileDescriptors, () -> null, true));
		FileDescriptorScope binding;
		try {
			binding = bindResourceLease(lease);
		} catch (RuntimeException | Error failure) {
			closeLeaseAfterFailure(lease, failure);
			throw failure;
		}
		FileDescriptorContext context = CURRENT_FILE_DESCRIPTORS.get();
		return new ResourceScope(this, binding, lease, context, true, List.of());
	}

	/**
	 * Obtains one complete, envelope-wide reservation for a materialized scan.
	 * The reader, conversion and spill reservations share one accounted lease.
	 */
	ResourceScope reserveScanEnvelope(long readerMemoryBytes, int readerFileDescriptors, long conversionMemoryBytes,
			long synchronousSpillMemoryBytes, int spillFileDescriptors) throws IOException {
		if (readerMemoryBytes < 0 || readerFileDescriptors < 0 || conversionMemoryBytes < 0
				|| synchronousSpillMemoryBytes < 0 || spillFileDescriptors < 0) {
			throw new IllegalArgumentException("scan envelope reservations cannot be negative");
		}
		long totalMemoryBytes = Math.addExact(Math.addExact(readerMemoryBytes, conversionMemoryBytes),
				synchronousSpillMemoryBytes);
		int totalFileDescriptors = Math.addExact(readerFileDescriptors, spillFileDescriptors);
		return reserveStreamEnvelope(totalMemoryBytes, totalFileDescriptors);
	}

	/** Charges a short-lived allocation to the enclosing task lease. */
	ResourceScope claimCurrentResources(long memoryBytes, int fileDescriptors) throws IOException {
		if (memoryBytes < 0 || fileDescriptors < 0) {
			throw new IllegalArgumentException("resource claims cannot be negative");
		}
		FileDescriptorContext context = CURRENT_FILE_DESCRIPTORS.get();
		if (context == null || context.owner != this) {
			throw new IOException("bulk resource claim requires an enclosing scheduler lease");
		}
		List<MemoryClaim> claims;
		synchronized (stateLock) {
			if (memoryBytes > availableMemoryBytes(context)
					|| fileDescriptors > availableFileDescriptors(context)) {
				throw new IOException(
						"bulk allocation exceeds its enclosing task resource lease");
			}
			claims = claimMemoryLocked(context, memoryBytes);
		}
		return new ResourceScope(this, null, null, context, false, claims);
	}

	/**
	 * Undo order is memory claims, then binding, then lease, since a BOUND lease cannot be closed.
	 * Close failures are added as suppressed to primaryFailure when one is given; with null they
	 * are not rethrown.
	 */
	private void closeStreamReservation(FileDescriptorScope binding, ResourceLease lease, List<MemoryClaim> claims,
			Throwable primaryFailure) {
		if (claims != null) {
			releaseMemoryClaims(claims);
		}
		try {
			if (binding != null) {
				binding.close();
			}
		} catch (RuntimeException closeFailure) {
			if (primaryFailure != null && closeFailure != primaryFailure) {
				primaryFailure.addSuppressed(closeFailure);
			}
		}
		try {
			if (lease != null) {
				lease.close();
			}
		} catch (RuntimeException closeFailure) {
			if (primaryFailure != null && closeFailure != primaryFailure) {
				primaryFailure.addSuppressed(closeFailure);
			}
		}
	}

	/**
	 * Sums reserved and claimed bytes over the whole chain and clamps at zero. Example: a child
	 * reserving 40 with nothing claimed under a parent reserving 100 with 90 claimed gives 140
	 * minus 90, or 50. Overflow in either sum throws ArithmeticException.
	 */
	private long availableMemoryBytes(FileDescriptorContext context) {
		long reserved = 0;
		long claimed = 0;
		for (FileDescriptorContext current = context; current != null; current = current.parent) {
			reserved = Math.addExact(reserved, current.memoryBytes);
			claimed = Math.addExact(claimed, current.claimedMemoryBytes.get());
		}
		return Math.max(0, reserved - claimed);
	}

	/**
	 * Returns null without changing anything when the chain total is too small. Otherwise it takes
	 * each context's own headroom, innermost first, and records one MemoryClaim per context it
	 * charged so release gives back the exact amounts. Zero bytes yields an empty list.
	 */
	private List<MemoryClaim> claimMemoryLocked(FileDescriptorContext context, long bytes) {
		if (bytes > availableMemoryBytes(context)) {
			return null;
		}
		List<MemoryClaim> claims = new ArrayList<>();
		long remaining = bytes;
		for (FileDescriptorContext current = context; current != null && remaining > 0; current = current.parent) {
			long available = current.memoryBytes - current.claimedMemoryBytes.get();
			long claimed = Math.min(available, remaining);
			if (claimed <= 0) {
				continue;
			}
			current.claimedMemoryBytes.addAndGet(claimed);
			claims.add(new MemoryClaim(current, claimed));
			remaining -= claimed;
		}
		// The aggregate check sums across the chain, while this loop is limited by each context's
		// own headroom; if the two disagree the claim ends with an exception.
		if (remaining != 0) {
			throw new IllegalStateException("bulk stream memory claim exceeded its resource lease");
		}
		return claims;
	}

	/**
	 * Subtracts each recorded amount from its context under the lock and wakes waiters; a negative
	 * count throws.
	 */
	private void releaseMemoryClaims(List<MemoryClaim> claims) {
		synchronized (stateLock) {
			for (MemoryClaim claim : claims) {
				long remaining = claim.context.claimedMemoryBytes.addAndGet(-claim.bytes);
				if (remaining < 0) {
					throw new IllegalStateException("bulk stream memory claim underflowed");
				}
			}
			stateLock.notifyAll();
		}
	}

	/** Reattaches current-thread descriptor accounting to a retained result. */
	private FileDescriptorScope bindRetainedResourceLease(ResourceLease lease) throws IOException {
		Objects.requireNonNull(lease, "lease");
		if (lease.owner != this) {
			throw new IOException("adaptive result lease belongs to another scheduler");
		}
		synchronized (stateLock) {
			if (lease.state.get() != 1 || !resourceLeases.contains(lease)) {
				throw new IOException("adaptive result lease is no longer retained");
			}
		}
		FileDescriptorContext previous = CURRENT_FILE_DESCRIPTORS.get();
		if (previous != null && previous.owner != this) {
			throw new IOException(
					"adaptive result attempted to borrow another scheduler's resources");
		}
		FileDescriptorContext installed = new FileDescriptorContext(this, lease.accountedMemoryBytes,
				lease.accountedFileDescriptors, lease.parentContext);
		CURRENT_FILE_DESCRIPTORS.set(installed);
		return new FileDescriptorScope(this, previous, installed, null, true);
	}

	/** Indicates whether the current thread's context chain holds any memory. */
	boolean hasCurrentMemoryReservation() throws IOException {
		FileDescriptorContext context = CURRENT_FILE_DESCRIPTORS.get();
		for (FileDescriptorContext current = context; current != null; current = current.parent) {
			if (current.owner != this) {
				throw new IOException("bulk input attempted to borrow another scheduler's resource lease");
			}
			if (current.memoryBytes > 0) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether a descriptor context is installed on the current thread. */
	boolean hasCurrentFileDescriptorContext() throws IOException {
		FileDescriptorContext context = CURRENT_FILE_DESCRIPTORS.get();
		if (context != null && context.owner != this) {
			throw new IOException("bulk input attempted to borrow another scheduler's descriptor lease");
		}
		return context != null;
	}

	/**
	 * All three limits must be positive. The pool has a fixed size and a queue bounded to the
	 * worker count; each worker thread marks itself through CURRENT_SCHEDULER, clears all three
	 * thread-locals when it ends, and is a daemon so it does not keep the JVM alive.
	 */
	BulkTaskScheduler(int workers, long memoryBudgetBytes, int maxOpenFiles) {
		if (workers <= 0 || memoryBudgetBytes <= 0 || maxOpenFiles <= 0) {
			throw new IllegalArgumentException("scheduler limits must be positive");
		}
		this.workerLimit = workers;
		this.queuedTaskLimit = workers;
		this.memoryLimitBytes = memoryBudgetBytes;
		this.fileDescriptorLimit = maxOpenFiles;
		int schedulerId = SCHEDULER_IDS.incrementAndGet();
		ThreadFactory threadFactory = runnable -> {
			Thread thread = new Thread(() -> {
				CURRENT_SCHEDULER.set(this);
				try {
					runnable.run();
				} finally {
					CURRENT_SCHEDULER.remove();
					CURRENT_FILE_DESCRIPTORS.remove();
					TASK_DEPTH.remove();
				}
			}, "rdf4j-bulk-load-" + schedulerId);
			thread.setDaemon(true);
			return thread;
		};
		this.executor = new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<>(queuedTaskLimit), threadFactory);
	}

	/**
	 * Grants a lease only when the scheduler is healthy, no exclusive floor is held and both
	 * amounts fit the remaining headroom; otherwise returns null with nothing changed. The
	 * headroom test subtracts from the limit instead of adding to the total, which avoids
	 * overflow. Example: limit 100 with 70 reserved refuses a request for 40, since 40 exceeds 30.
	 */
	ResourceLease tryReserve(long memoryBytes, int fileDescriptors) {
		if (memoryBytes < 0 || fileDescriptors < 0) {
			throw new IllegalArgumentException("resource reservations cannot be negative");
		}
		synchronized (stateLock) {
			if (!accepting || firstFailure != null || memoryBytes > memoryLimitBytes
					|| fileDescriptors > fileDescriptorLimit || exclusiveFloorLease != null
					|| memoryBytes > memoryLimitBytes - reservedMemoryBytes
					|| fileDescriptors > fileDescriptorLimit - reservedFileDescriptors) {
				return null;
			}
			reservedMemoryBytes += memoryBytes;
			reservedFileDescriptors += fileDescriptors;
			peakReservedMemoryBytes.accumulateAndGet(reservedMemoryBytes, Math::max);
			peakReservedFileDescriptors.accumulateAndGet(reservedFileDescriptors, Math::max);
			ResourceLease lease = new ResourceLease(this, memoryBytes, fileDescriptors);
			resourceLeases.add(lease);
			return lease;
		}
	}

	/** Obtains the cursor memory floor, which may intentionally exceed the budget. */
	ResourceLease tryReserveExclusiveCursorBase(long memoryBytes, int fileDescriptors) throws IOException {
		if (memoryBytes < 0 || fileDescriptors < 0) {
			throw new IllegalArgumentException("resource reservations cannot be negative");
		}
		if (fileDescriptors > fileDescriptorLimit) {
			throw new IOException("cursor base exceeds the configured file-descriptor limit");
		}
		if (memoryBytes <= memoryLimitBytes) {
			return tryReserve(memoryBytes, fileDescriptors);
		}
		synchronized (stateLock) {
			if (!accepting || firstFailure != null || !tasks.isEmpty() || !resourceLeases.isEmpty()
					|| reservedMemoryBytes != 0 || reservedFileDescriptors != 0
					|| exclusiveFloorLease != null) {
				return null;
			}
			reservedMemoryBytes = memoryBytes;
			reservedFileDescriptors = fileDescriptors;
			peakReservedMemoryBytes.accumulateAndGet(reservedMemoryBytes, Math::max);
			peakReservedFileDescriptors.accumulateAndGet(reservedFileDescriptors, Math::max);
			recordEffectiveMemoryMinimum(memoryBytes, "input cursor");
			ResourceLease lease = new ResourceLease(this, memoryBytes, fileDescriptors, memoryBytes, fileDescriptors,
					null, true);
			resourceLeases.add(lease);
			exclusiveFloorLease = lease;
			return lease;
		}
	}

	/** Blocks until a minimum-memory cursor floor can be reserved. */
	ResourceLease reserveExclusiveCursorBaseBlocking(long memoryBytes, int fileDescriptors) throws IOException {
		if (memoryBytes < 0 || fileDescriptors < 0 || fileDescriptors > fileDescriptorLimit) {
			throw new IOException(
					"cursor base exceeds configured memory or file-descriptor limits");
		}
		if (memoryBytes <= memoryLimitBytes) {
			return reserveBlocking(memoryBytes, fileDescriptors);
		}
		synchronized (stateLock) {
			while (true) {
				if (!accepting || firstFailure != null) {
					throw new IOException("bulk task scheduler is stopping", firstFailure);
				}
				if (tasks.isEmpty() && resourceLeases.isEmpty() && reservedMemoryBytes == 0
						&& reservedFileDescriptors == 0 && exclusiveFloorLease == null) {
					reservedMemoryBytes = memoryBytes;
					reservedFileDescriptors = fileDescriptors;
					peakReservedMemoryBytes.accumulateAndGet(reservedMemoryBytes, Math::max);
					peakReservedFileDescriptors.accumulateAndGet(reservedFileDescriptors, Math::max);
					recordEffectiveMemoryMinimum(memoryBytes, "input cursor");
					ResourceLease lease = new ResourceLease(this, memoryBytes, fileDescriptors, memoryBytes,
							fileDescriptors, null, true);
					resourceLeases.add(lease);
					exclusiveFloorLease = lease;
					return lease;
				}
				if (CURRENT_SCHEDULER.get() == this) {
					throw new IOException(
							"bulk worker cannot wait for resources held by scheduler "
									+ "tasks");
				}
				if (tasks.isEmpty() && exclusiveFloorLease == null) {
					throw new IOException(
							"cursor floor is blocked by resource leases held outside the "
									+ "scheduler");
				}
				try {
					stateLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					InterruptedIOException interrupted = new InterruptedIOException(
							"interrupted while reserving the cursor memory floor");
					interrupted.initCause(e);
					throw interrupted;
				}
			}
		}
	}

	/**
	 * Ordinary blocking reservation; a memory request above the budget throws because the serial
	 * floor is not allowed.
	 */
	ResourceLease reserveBlocking(long memoryBytes, int fileDescriptors) throws IOException {
		return reserveForWork(new Work<>(memoryBytes, fileDescriptors, () -> null));
	}

	/**
	 * With allowSerialMemoryFloor set, a request above the budget, or one that fits alone but not
	 * beside coordinator-held leases, can become an exclusive floor lease.
	 */
	ResourceLease reserveBlocking(long memoryBytes, int fileDescriptors, boolean allowSerialMemoryFloor)
			throws IOException {
		return reserveForWork(
				new Work<>(memoryBytes, fileDescriptors, () -> null, allowSerialMemoryFloor));
	}

	/**
	 * Extends an already reserved base lease to the given totals; the new lease accounts only the
	 * difference and chains to the base lease's cached context.
	 */
	ResourceLease reserveAdditionalBlocking(ResourceLease baseLease, long totalMemoryBytes, int totalFileDescriptors,
			boolean allowSerialMemoryFloor) throws IOException {
		return reserveAdaptiveBaseBlocking(baseLease, totalMemoryBytes, totalFileDescriptors, allowSerialMemoryFloor);
	}

	int workerLimit() {
		return workerLimit;
	}

	/**
	 * Workers plus queue slots; runOrdered batches and runAdaptive's completion queue are sized to
	 * it.
	 */
	int maximumOutstandingTaskCount() {
		return workerLimit + queuedTaskLimit;
	}

	/** Returns whether nested stages should execute inline on this worker. */
	boolean isWorkerThread() {
		return CURRENT_SCHEDULER.get() == this;
	}

	<T> Future<T> submit(ResourceLease lease, Callable<T> operation) {
		return schedule(lease, operation);
	}

	<T> Future<T> submit(ResourceLease lease, Callable<T> operation, Runnable whenFinished) {
		return schedule(lease, operation, true, whenFinished);
	}

	/** Returns {@code null} when the task queue has no capacity for more work. */
	<T> Future<T> trySubmit(ResourceLease lease, Callable<T> operation) {
		// When null is returned the lease has not changed state, so it stays open and with the
		// caller.
		return schedule(lease, operation, false);
	}

	<T> Future<T> submitOrRunInline(ResourceLease lease, Callable<T> operation) {
		return schedule(lease, operation);
	}

	<T> Future<T> submitOrRunInline(ResourceLease lease, Callable<T> operation, Runnable whenFinished) {
		return schedule(lease, operation, true, whenFinished);
	}

	/** Waits for confirmed cleanup of a task and any completion action. */
	void awaitTaskCleanup(Future<?> future) throws InterruptedException {
		if (!(future instanceof TrackedTask<?> task) || task.lease.owner != this) {
			throw new IllegalArgumentException("task belongs to another scheduler");
		}
		task.awaitCleanup();
	}

	<T> List<T> runOrdered(List<Work<T>> work) throws IOException {
		if (CURRENT_SCHEDULER.get() == this) {
			throw new IllegalStateException(
					"ordered bulk work must be coordinated outside the scheduler pool");
		}
		List<Work<T>> orderedWork = List.copyOf(work);
		Object[] results = new Object[orderedWork.size()];
		int next = 0;
		int batchLimit = workerLimit + queuedTaskLimit;
		while (next < orderedWork.size()) {
			List<TrackedTask<T>> batch = new ArrayList<>(Math.min(batchLimit, orderedWork.size() - next));
			int first = next;
			try {
				while (next < orderedWork.size() && batch.size() < batchLimit) {
					Work<T> item = orderedWork.get(next);
					// Reservation may block until earlier tasks of the same batch finish and
					// release their leases.
					ResourceLease lease = reserveForWork(item);
					batch.add(schedule(lease, item.operation()));
					next++;
				}
				for (int i = 0; i < batch.size(); i++) {
					results[first + i] = batch.get(i).get();
				}
				// Waiting for cleanup here means the batch's leases are released before the next
				// batch starts reserving.
				for (TrackedTask<T> task : batch) {
					task.awaitCleanup();
				}
			} catch (InterruptedException e) {
				// On interruption the batch is canceled and the coordinator waits for every
				// registered task, not just this batch, before restoring the interrupt flag and
				// failing.
				cancelBatch(batch);
				awaitTasksUninterruptibly();
				Thread.currentThread().interrupt();
				InterruptedIOException interrupted = new InterruptedIOException(
						"interrupted while joining bulk tasks");
				interrupted.initCause(e);
				throw interrupted;
			} catch (ExecutionException | CancellationException | RejectedExecutionException e) {
				cancelBatch(batch);
				Throwable failure = firstFailure();
				awaitTasksUninterruptibly();
				if (failure == null && e instanceof ExecutionException executionException) {
					failure = executionException.getCause();
				}
				if (failure == null) {
					failure = e;
				}
				if (failure instanceof IOException ioException) {
					throw ioException;
				}
				throw new IOException("bulk task failed", failure);
			} catch (IOException e) {
				cancelBatch(batch);
				awaitTasksUninterruptibly();
				throw e;
			}
		}
		List<T> orderedResults = new ArrayList<>(results.length);
		for (Object result : results) {
			@SuppressWarnings("unchecked")
			T value = (T) result;
			orderedResults.add(value);
		}
		return orderedResults;
	}

	private <T> TrackedTask<T> schedule(ResourceLease lease, Callable<T> operation) {
		return schedule(lease, operation, true, () -> {
		});
	}

	/**
	 * waitForQueue false makes schedule return null instead of waiting for a queue slot.
	 */
	private <T> TrackedTask<T> schedule(ResourceLease lease, Callable<T> operation, boolean waitForQueue) {
		return schedule(lease, operation, waitForQueue, () -> {
		});
	}

	private <T> TrackedTask<T> schedule(ResourceLease lease, Callable<T> operation, boolean waitForQueue,
			Runnable whenFinished) {
		return schedule(lease, operation, waitForQueue, whenFinished, new AtomicBoolean());
	}

	/**
	 * Validates the lease, then, for a coordinator, waits while the queue is full and the
	 * scheduler healthy. Under the lock the lease is checked again, moved to SUBMITTED and the
	 * task registered; a coordinator's task also takes a queue slot. A worker runs the task at
	 * once on its own thread, otherwise it goes to the executor.
	 */
	private <T> TrackedTask<T> schedule(ResourceLease lease, Callable<T> operation, boolean waitForQueue,
			Runnable whenFinished, AtomicBoolean retainLeaseUntilConsumed) {
		if (lease == null || operation == null) {
			throw new NullPointerException("lease and operation are required");
		}
		Objects.requireNonNull(whenFinished, "whenFinished");
		if (lease.owner != this) {
			throw new IllegalArgumentException("resource lease belongs to another scheduler");
		}
		// Early check so a submitted or closed lease fails before any waiting.
		lease.ensureOpen();

		boolean inline = CURRENT_SCHEDULER.get() == this;
		TrackedTask<T> task;
		synchronized (stateLock) {
			while (!inline && accepting && firstFailure == null && queuedTasks.get() >= queuedTaskLimit) {
				// trySubmit path: returns before the lease changes state, so the caller still owns
				// an OPEN lease.
				if (!waitForQueue) {
					return null;
				}
				try {
					stateLock.wait();
				} catch (InterruptedException e) {
					// Closes the lease so its budget is returned when the submit is abandoned.
					lease.close();
					Thread.currentThread().interrupt();
					throw new RejectedExecutionException("interrupted while waiting for bulk task queue capacity", e);
				}
			}
			if (!accepting || firstFailure != null) {
				// A stopping scheduler closes the lease, returning its budget, and reports the
				// first failure as the cause.
				lease.close();
				throw rejected("scheduler is stopping", firstFailure);
			}
			lease.ensureOpen();
			// From here the task owns the lease: close on a SUBMITTED lease does nothing, and only
			// releaseFromTask returns it.
			lease.transferToTask();
			task = new TrackedTask<>(lease, operation, whenFinished, retainLeaseUntilConsumed);
			tasks.add(task);
			if (!inline) {
				task.markQueued();
			}
		}

		if (inline) {
			// Inline run on the worker's own thread; the nested task's context chains to the
			// enclosing task's context, and exceptions are captured in the future rather than
			// thrown here.
			task.run();
		} else {
			try {
				executor.execute(task);
			} catch (RejectedExecutionException e) {
				// The task never started, so cancel runs finish, which unregisters it, gives back
				// its queue slot and releases its lease before the rejection is rethrown.
				task.cancel(false);
				throw e;
			}
		}
		return task;
	}

	/**
	 * Blocking reservation loop. Requests above the memory budget need allowSerialMemoryFloor and
	 * are granted only as an exclusive floor; others go through tryReserve. Descriptor requests
	 * above the limit fail at once. A worker fails instead of waiting, and when no task or floor
	 * remains the only holders are callers outside the pool, so waiting stops with an exception.
	 */
	private ResourceLease reserveForWork(Work<?> work) throws IOException {
		boolean memoryFloor = work.memoryBytes() > memoryLimitBytes;
		if ((memoryFloor && !work.allowSerialMemoryFloor()) || work.fileDescriptors() > fileDescriptorLimit) {
			throw new IOException(
					"bulk task reservation exceeds configured memory or "
							+ "file-descriptor limit");
		}
		synchronized (stateLock) {
			while (true) {
				if (!accepting || firstFailure != null) {
					throw new IOException("bulk task scheduler is stopping", firstFailure);
				}
				ResourceLease lease = memoryFloor
						? reserveExclusiveMemoryFloor(work.memoryBytes(), work.fileDescriptors())
						: tryReserve(work.memoryBytes(), work.fileDescriptors());
				if (lease != null) {
					return lease;
				}
				if (CURRENT_SCHEDULER.get() == this) {
					throw new IOException(
							"bulk worker cannot wait for resources held by scheduler "
									+ "tasks");
				}
				// A serial-floor request that fits the budget alone but not beside
				// coordinator-held leases becomes an exclusive floor on top of them. Example:
				// limit 100, 70 held by open unbound coordinator leases, request 50; 120 exceeds
				// 100, so the floor is taken with 120 reserved and a warning logged.
				if (tasks.isEmpty() && exclusiveFloorLease == null) {
					if (work.allowSerialMemoryFloor() && work.memoryBytes() <= memoryLimitBytes
							&& Math.addExact(reservedMemoryBytes, work.memoryBytes()) > memoryLimitBytes) {
						lease = reserveExclusiveMemoryFloor(work.memoryBytes(), work.fileDescriptors());
						if (lease != null) {
							return lease;
						}
					}
					throw new IOException(
							memoryFloor
									? "minimum-memory merge floor is blocked by resource "
											+ "leases held outside the scheduler"
									: "bulk task resources are held outside the scheduler");
				}
				try {
					stateLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					InterruptedIOException interrupted = new InterruptedIOException(
							"interrupted while reserving bulk task resources");
					interrupted.initCause(e);
					throw interrupted;
				}
			}
		}
	}

	/**
	 * Non-blocking extension of a base lease; argument checks run before the lock is taken.
	 */
	private ResourceLease tryReserveAdaptiveBase(ResourceLease baseLease, long totalMemoryBytes,
			int totalFileDescriptors) throws IOException {
		validateAdaptiveBaseEnvelope(baseLease, totalMemoryBytes, totalFileDescriptors);
		synchronized (stateLock) {
			return tryReserveAdaptiveBaseLocked(baseLease, totalMemoryBytes, totalFileDescriptors);
		}
	}

	/**
	 * The base lease must be OPEN or BOUND and registered. If another lease holds the exclusive
	 * floor nothing is granted; if the base itself is the floor, the memory headroom check is
	 * skipped, though descriptors are still checked. Example: base accounted at 30 bytes and a
	 * total of 50 add 20 to the reserved total, and the new lease accounts 20 while declaring 50.
	 */
	private ResourceLease tryReserveAdaptiveBaseLocked(ResourceLease baseLease, long totalMemoryBytes,
			int totalFileDescriptors) throws IOException {
		if (baseLease.state.get() != 0 && baseLease.state.get() != 3
				|| !resourceLeases.contains(baseLease)) {
			throw new IOException(
					"adaptive cursor base lease is no longer coordinator-owned");
		}
		boolean declaredExclusiveBase = exclusiveFloorLease == baseLease && baseLease.exclusiveFloor;
		if (!accepting || firstFailure != null || exclusiveFloorLease != null && !declaredExclusiveBase) {
			return null;
		}
		long additionalMemory = totalMemoryBytes - baseLease.accountedMemoryBytes;
		int additionalFileDescriptors = totalFileDescriptors
				- baseLease.accountedFileDescriptors;
		if (additionalMemory < 0 || additionalFileDescriptors < 0) {
			throw new IOException(
					"adaptive resource envelope is smaller than its accounted cursor "
							+ "lease");
		}
		if (additionalFileDescriptors > fileDescriptorLimit - reservedFileDescriptors
				|| !declaredExclusiveBase
						&& additionalMemory > memoryLimitBytes - reservedMemoryBytes) {
			return null;
		}
		reservedMemoryBytes += additionalMemory;
		reservedFileDescriptors += additionalFileDescriptors;
		peakReservedMemoryBytes.accumulateAndGet(reservedMemoryBytes, Math::max);
		peakReservedFileDescriptors.accumulateAndGet(reservedFileDescriptors,
				Math::max);
		ResourceLease lease = new ResourceLease(this, totalMemoryBytes,
				totalFileDescriptors, additionalMemory, additionalFileDescriptors,
				baseLease.bindingContext, false);
		resourceLeases.add(lease);
		return lease;
	}

	/** Checked before widening an already-open cursor's memory reservation. */
	private void validateAdaptiveBaseEnvelope(ResourceLease baseLease, long totalMemoryBytes, int totalFileDescriptors)
			throws IOException {
		if (baseLease.owner != this) {
			throw new IOException("adaptive cursor base lease belongs to another scheduler");
		}
		if (totalMemoryBytes < baseLease.memoryBytes || totalFileDescriptors < baseLease.fileDescriptors) {
			throw new IOException(
					"adaptive resource envelope is smaller than its declared cursor "
							+ "base lease");
		}
		if (totalFileDescriptors > fileDescriptorLimit) {
			throw new IOException(
					"adaptive resource envelope exceeds the configured "
							+ "file-descriptor limit");
		}
	}

	/**
	 * Totals above the memory budget go to the cursor-promotion path, which waits until only the
	 * base lease remains; others loop on the non-blocking extension with the same worker and
	 * outside-holder rules as reserveForWork.
	 */
	private ResourceLease reserveAdaptiveBaseBlocking(ResourceLease baseLease, long totalMemoryBytes,
			int totalFileDescriptors, boolean allowSerialMemoryFloor) throws IOException {
		validateAdaptiveBaseEnvelope(baseLease, totalMemoryBytes, totalFileDescriptors);
		if (totalMemoryBytes > memoryLimitBytes) {
			if (!allowSerialMemoryFloor) {
				throw new IOException(
						"bulk task reservation exceeds configured memory or "
								+ "file-descriptor limit");
			}
			return reserveExclusiveMemoryFloor(baseLease, totalMemoryBytes, totalFileDescriptors);
		}
		synchronized (stateLock) {
			while (true) {
				if (!accepting || firstFailure != null) {
					throw new IOException("bulk task scheduler is stopping", firstFailure);
				}
				ResourceLease lease = tryReserveAdaptiveBaseLocked(baseLease, totalMemoryBytes, totalFileDescriptors);
				if (lease != null) {
					return lease;
				}
				if (CURRENT_SCHEDULER.get() == this) {
					throw new IOException(
							"bulk worker cannot wait for resources held by scheduler "
									+ "tasks");
				}
				if (tasks.isEmpty() && exclusiveFloorLease == null) {
					throw new IOException(
							"adaptive cursor base lease is blocked by resource leases "
									+ "held outside the scheduler");
				}
				try {
					stateLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					InterruptedIOException interrupted = new InterruptedIOException(
							"interrupted while reserving adaptive bulk task resources");
					interrupted.initCause(e);
					throw interrupted;
				}
			}
		}
	}

	/**
	 * Caller holds stateLock. Needs no tasks and no current floor, and every registered lease must
	 * be OPEN, unbound and without a parent context, with their accounted sums equal to the
	 * reserved totals. The request is then added on top of those retained amounts, so the recorded
	 * minimum is retained plus requested memory, which may exceed the budget.
	 */
	private ResourceLease reserveExclusiveMemoryFloor(long memoryBytes, int fileDescriptors) {
		if (!tasks.isEmpty() || exclusiveFloorLease != null) {
			return null;
		}
		long retainedMemory = 0;
		int retainedFileDescriptors = 0;
		for (ResourceLease retained : resourceLeases) {
			if (retained.state.get() != 0 || retained.bindingContext != null
					|| retained.parentContext != null) {
				return null;
			}
			retainedMemory = Math.addExact(retainedMemory, retained.accountedMemoryBytes);
			retainedFileDescriptors = Math.addExact(
					retainedFileDescriptors, retained.accountedFileDescriptors);
		}
		if (retainedMemory != reservedMemoryBytes
				|| retainedFileDescriptors != reservedFileDescriptors
				|| fileDescriptors > fileDescriptorLimit - reservedFileDescriptors) {
			return null;
		}
		long effectiveMemory = Math.addExact(reservedMemoryBytes, memoryBytes);
		reservedMemoryBytes = effectiveMemory;
		reservedFileDescriptors += fileDescriptors;
		peakReservedMemoryBytes.accumulateAndGet(reservedMemoryBytes, Math::max);
		peakReservedFileDescriptors.accumulateAndGet(reservedFileDescriptors, Math::max);
		recordEffectiveMemoryMinimum(effectiveMemory, "merge including retained producer storage");
		ResourceLease lease = new ResourceLease(this, memoryBytes, fileDescriptors, memoryBytes, fileDescriptors, null,
				true);
		resourceLeases.add(lease);
		exclusiveFloorLease = lease;
		return lease;
	}

	/** Promotes an already-held cursor lease or waits until only it remains. */
	private ResourceLease reserveExclusiveMemoryFloor(ResourceLease cursorLease, long totalMemoryBytes,
			int totalFileDescriptors) throws IOException {
		if (cursorLease == null || cursorLease.owner != this) {
			throw new IOException("exclusive memory floor requires a declared cursor lease from this scheduler");
		}
		if (totalMemoryBytes <= memoryLimitBytes || totalFileDescriptors > fileDescriptorLimit) {
			throw new IOException(
					"declared cursor lease floor must exceed the memory budget and "
							+ "fit the file limit");
		}
		synchronized (stateLock) {
			while (true) {
				if (!accepting || firstFailure != null) {
					throw new IOException("bulk task scheduler is stopping", firstFailure);
				}
				if (cursorLease.state.get() != 0 && cursorLease.state.get() != 3) {
					throw new IOException("declared cursor lease is not coordinator-owned");
				}
				if (!resourceLeases.contains(cursorLease)) {
					throw new IOException("declared cursor lease is not reserved by this scheduler");
				}
				boolean cursorOwnsFloor = cursorLease.exclusiveFloor && exclusiveFloorLease == cursorLease;
				// A cursor that already owns the floor keeps it and the new lease is not marked
				// exclusive; otherwise the new lease becomes the floor.
				if (tasks.isEmpty() && (exclusiveFloorLease == null || cursorOwnsFloor)) {
					if (resourceLeases.size() != 1 || !resourceLeases.contains(cursorLease)
							|| reservedMemoryBytes != cursorLease.accountedMemoryBytes
							|| reservedFileDescriptors != cursorLease.accountedFileDescriptors) {
						boolean retainedTaskLease = resourceLeases.stream()
								.anyMatch(other -> other != cursorLease && other.state.get() == ResourceLease.SUBMITTED);
						if (!retainedTaskLease) {
							throw new IOException(
									"exclusive memory floor requires only the declared cursor "
											+ "lease");
						}
						try {
							stateLock.wait();
							continue;
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							InterruptedIOException interrupted = new InterruptedIOException(
									"interrupted while waiting for retained adaptive work to "
											+ "release its lease");
							interrupted.initCause(e);
							throw interrupted;
						}
					}
					if (totalMemoryBytes < cursorLease.memoryBytes
							|| totalFileDescriptors < cursorLease.fileDescriptors) {
						throw new IOException(
								"exclusive memory floor is smaller than the declared cursor "
										+ "lease");
					}
					// Example: a cursor accounted at 40 bytes and a total of 150 against a budget
					// of 100 add 110, so reserved memory becomes 150.
					long additionalMemory = totalMemoryBytes - cursorLease.accountedMemoryBytes;
					int additionalFileDescriptors = totalFileDescriptors
							- cursorLease.accountedFileDescriptors;
					if (additionalMemory < 0 || additionalFileDescriptors < 0) {
						throw new IOException("exclusive memory floor does not cover the declared cursor lease");
					}
					reservedMemoryBytes = Math.addExact(reservedMemoryBytes, additionalMemory);
					reservedFileDescriptors = Math.addExact(reservedFileDescriptors, additionalFileDescriptors);
					peakReservedMemoryBytes.accumulateAndGet(reservedMemoryBytes, Math::max);
					peakReservedFileDescriptors.accumulateAndGet(reservedFileDescriptors, Math::max);
					recordEffectiveMemoryMinimum(totalMemoryBytes, "merge");
					ResourceLease lease = new ResourceLease(this, totalMemoryBytes, totalFileDescriptors,
							additionalMemory, additionalFileDescriptors, cursorLease.bindingContext, !cursorOwnsFloor);
					resourceLeases.add(lease);
					if (!cursorOwnsFloor) {
						exclusiveFloorLease = lease;
					}
					return lease;
				}
				try {
					stateLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					InterruptedIOException interrupted = new InterruptedIOException(
							"interrupted while waiting to promote the cursor lease");
					interrupted.initCause(e);
					throw interrupted;
				}
			}
		}
	}

	/**
	 * Keeps the running maximum and logs only when a new value raises it, so repeated floors of
	 * the same size warn once.
	 */
	private void recordEffectiveMemoryMinimum(long memoryBytes, String resourceKind) {
		long previousMinimum = effectiveMemoryMinimumBytes.getAndUpdate(previous -> Math.max(previous, memoryBytes));
		if (memoryBytes > previousMinimum) {
			System.getLogger(BulkTaskScheduler.class.getName()).log(System.Logger.Level.WARNING,
					"An LMDB bulk-load " + resourceKind + " requires an exclusive minimum working-memory "
							+ "reservation of " + memoryBytes + " bytes, above the configured budget of "
							+ memoryLimitBytes + " bytes");
		}
	}

	private Throwable firstFailure() {
		synchronized (stateLock) {
			return firstFailure;
		}
	}

	/**
	 * Cancels with interruption; tasks that have not started run their finish at once through
	 * TrackedTask.cancel.
	 */
	private void cancelBatch(List<? extends Future<?>> batch) {
		for (Future<?> future : batch) {
			future.cancel(true);
		}
	}

	/**
	 * Waits until every registered task has finished cleanup, remembering interrupts and restoring
	 * the flag afterwards so the wait is not cut short.
	 */
	private void awaitTasksUninterruptibly() {
		boolean interrupted = false;
		synchronized (stateLock) {
			while (!tasks.isEmpty()) {
				try {
					stateLock.wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	int peakActiveTasks() {
		return peakActiveTasks.get();
	}

	int peakQueuedTasks() {
		return peakQueuedTasks.get();
	}

	long reservedMemoryBytes() {
		synchronized (stateLock) {
			return reservedMemoryBytes;
		}
	}

	int reservedFileDescriptors() {
		synchronized (stateLock) {
			return reservedFileDescriptors;
		}
	}

	/**
	 * Adaptively reserves, prepares and runs work polled from the source.
	 * Completions are consumed only on the coordinator thread.
	 */
	<T> void runAdaptive(AdaptiveWorkSource<T> source, AdaptiveCompletionConsumer<T> completionConsumer)
			throws IOException {
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(completionConsumer, "completionConsumer");
		if (CURRENT_SCHEDULER.get() == this) {
			throw new IllegalStateException(
					"adaptive bulk work must be coordinated outside the scheduler pool");
		}
		int completionCapacity = maximumOutstandingTaskCount();
		// Sized to the outstanding limit so every task's completion fits; finish reports a full
		// queue as an error.
		LinkedBlockingQueue<AdaptiveFinished<T>> completions = new LinkedBlockingQueue<>(completionCapacity);
		Map<Long, AdaptiveTaskHandle<T>> outstanding = new HashMap<>(completionCapacity);
		try {
			boolean sourceFinished = false;
			AdaptiveWorkRequest<T> pendingRequest = null;
			// Continues while the source may yield more, a polled request is still pending, or
			// tasks are outstanding.
			while (!sourceFinished || pendingRequest != null || !outstanding.isEmpty()) {
				while (!sourceFinished && outstanding.size() < completionCapacity) {
					// A recorded scheduler failure stops polling; a CancellationException is
					// rethrown unwrapped, other failures are wrapped.
					Throwable schedulerFailure = firstFailure();
					if (schedulerFailure != null) {
						if (schedulerFailure instanceof CancellationException cancellation) {
							throw cancellation;
						}
						throw new IOException("bulk task scheduler failed", schedulerFailure);
					}
					boolean drainCompletion = false;
					if (pendingRequest == null) {
						AdaptiveWorkPoll<T> poll = Objects.requireNonNull(source.poll(), "adaptive source poll result");
						switch (poll.kind()) {
							case REQUEST:
								pendingRequest = poll.request();
								break;
							case WAIT:
								// WAIT with tasks in flight leaves the inner loop to consume a
								// completion instead of blocking in awaitReady.
								if (!outstanding.isEmpty()) {
									drainCompletion = true;
									break;
								}
								// WAIT with nothing in flight blocks in the source's own readiness
								// wait, then polls again.
								awaitAdaptiveSource(source);
								continue;
							case EXHAUSTED:
								sourceFinished = true;
								continue;
							default:
								break;
						}
					}
					// a waiting source with outstanding work yields to completion handling
					if (drainCompletion) {
						break;
					}
					AdaptiveWorkRequest<T> request = pendingRequest;
					// A request that may need an exclusive floor stays pending until nothing is
					// outstanding, since the floor paths require that no task be registered.
					if (request.allowSerialMemoryFloor() && !outstanding.isEmpty()) {
						break;
					}
					ResourceLease lease = tryReserveAdaptiveRequest(request);
					// No room now but tasks in flight: the request stays pending and budget is
					// freed by consuming a completion first.
					if (lease == null && !outstanding.isEmpty()) {
						break;
					}
					if (lease == null) {
						// Nothing is in flight, so this blocking wait does not depend on this
						// loop's own tasks.
						lease = reserveAdaptiveRequestBlocking(request);
					}
					pendingRequest = null;
					// Preparation runs on the coordinator with the lease bound; on failure it has
					// already closed the lease.
					AdaptivePreparedWork<T> prepared = prepareAdaptiveWork(request, lease);
					// Work IDs key the outstanding map, so a repeated ID would hide a task; the
					// prepared work and lease are cleaned up before failing.
					if (outstanding.containsKey(prepared.workId())) {
						IOException duplicate = new IOException(
								"adaptive work source returned a duplicate outstanding work "
										+ "ID: " + prepared.workId());
						cleanupPrepared(prepared, duplicate);
						closeLeaseAfterFailure(lease, duplicate);
						throw duplicate;
					}
					AdaptiveExecution<T> execution = new AdaptiveExecution<>(request, prepared, completions);
					// Shared between the execution and its TrackedTask: finish sets it on success
					// so taskFinished keeps the lease, which then stays reserved until the
					// completion is consumed or discarded.
					AtomicBoolean retainLeaseForCompletion = new AtomicBoolean();
					execution.setRetainLeaseFlag(retainLeaseForCompletion);
					ResourceLease taskLease = lease;
					TrackedTask<Void> task;
					try {
						task = schedule(taskLease, () -> {
							execution.run(taskLease);
							return null;
						}, true, execution::finish, retainLeaseForCompletion);
					} catch (RuntimeException | Error failure) {
						// finish is guarded, so this is a no-op when cancel already ran it, and
						// close only frees a lease still OPEN. A scheduler-wide failure is
						// reported in preference to the rejection.
						finishPreparedAfterFailure(execution, failure);
						closeLeaseAfterFailure(lease, failure);
						Throwable underlyingFailure = firstFailure();
						if (underlyingFailure instanceof CancellationException cancellation) {
							throw cancellation;
						}
						if (underlyingFailure != null) {
							if (underlyingFailure != failure) {
								underlyingFailure.addSuppressed(failure);
							}
							throw new IOException("bulk task scheduler failed", underlyingFailure);
						}
						throw failure;
					}
					outstanding.put(prepared.workId(), new AdaptiveTaskHandle<>(task, execution, taskLease));
				}
				if (!outstanding.isEmpty()) {
					AdaptiveFinished<T> finished;
					try {
						// Blocks for the next completion from any outstanding task, not
						// necessarily the oldest.
						finished = completions.take();
					} catch (InterruptedException e) {
						InterruptedIOException interrupted = new InterruptedIOException(
								"interrupted while waiting for adaptive bulk work");
						interrupted.initCause(e);
						throw interrupted;
					}
					AdaptiveTaskHandle<T> handle = outstanding.get(finished.workId());
					if (handle == null) {
						throw new IOException(
								"adaptive worker completed unknown work ID: "
										+ finished.workId());
					}
					// A scheduler-wide failure outranks this completion's own failure.
					Throwable failure = firstFailure();
					if (failure == null) {
						failure = finished.failure();
					}
					if (failure != null) {
						if (failure instanceof CancellationException cancellation) {
							throw cancellation;
						}
						throw new IOException("adaptive bulk task failed", failure);
					}
					// A completion with neither a failure nor a result fails the run.
					if (finished.result() == null) {
						throw new IOException("adaptive worker completed without a result");
					}
					Throwable consumerFailure = null;
					// The completion carries the task's lease, still retained, so the consumer can
					// bind it with bindResultResources while it runs.
					AdaptiveCompletion<T> completion = new AdaptiveCompletion<>(this, handle.resultLease(),
							finished.workId(), finished.stageEpoch(), finished.actualActivePartitions(),
							finished.result().committedWorkBytes(), finished.result().value());
					try {
						completionConsumer.accept(completion);
					} catch (Throwable failureDuringConsume) {
						consumerFailure = failureDuringConsume;
					}
					// Runs even when the consumer failed, so the result cleanup and lease release
					// are not skipped; the consumer's failure stays primary.
					try {
						handle.consume(finished.result(), completion.resultOwnershipTransferred());
					} catch (Throwable cleanupFailure) {
						if (consumerFailure == null) {
							consumerFailure = cleanupFailure;
						} else if (consumerFailure != cleanupFailure) {
							consumerFailure.addSuppressed(cleanupFailure);
						}
					}
					if (consumerFailure != null) {
						if (consumerFailure instanceof IOException ioException) {
							throw ioException;
						}
						if (consumerFailure instanceof RuntimeException runtimeException) {
							throw runtimeException;
						}
						if (consumerFailure instanceof Error error) {
							throw error;
						}
						throw new IOException("adaptive completion consumer failed", consumerFailure);
					}
					try {
						// Waits for TrackedTask.finish to complete so the task has left the tasks
						// set before its entry is removed and more work is reserved.
						handle.task().awaitCleanup();
					} catch (InterruptedException interrupted) {
						InterruptedIOException interruptedFailure = new InterruptedIOException(
								"interrupted while releasing adaptive bulk work");
						interruptedFailure.initCause(interrupted);
						throw interruptedFailure;
					}
					outstanding.remove(finished.workId());
				}
			}
		} catch (Throwable failure) {
			// Cleanup for every failure, including exceptions thrown by the consumer; the
			// interrupt flag is restored when the failure was an interrupt or one was seen during
			// the drain.
			boolean interrupted = cancelAndAwaitAdaptive(outstanding, completions, failure);
			if (failure instanceof InterruptedIOException || failure instanceof InterruptedException || interrupted) {
				Thread.currentThread().interrupt();
			}
			if (failure instanceof IOException ioException) {
				throw ioException;
			}
			if (failure instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			if (failure instanceof Error error) {
				throw error;
			}
			throw new IOException("adaptive bulk-work coordination failed", failure);
		}
	}

	/**
	 * Over-budget requests that allow a serial floor return null so the caller takes the blocking
	 * path once nothing is outstanding; over-budget requests without that permission fail. With a
	 * base lease the request extends it, otherwise a fresh lease is tried.
	 */
	private ResourceLease tryReserveAdaptiveRequest(AdaptiveWorkRequest<?> request) throws IOException {
		if (request.exclusiveFloorBaseLease() != null) {
			if (request.memoryBytes() > memoryLimitBytes) {
				if (!request.allowSerialMemoryFloor()) {
					throw new IOException(
							"bulk task reservation exceeds configured memory or "
									+ "file-descriptor limit");
				}
				return null;
			}
			return tryReserveAdaptiveBase(request.exclusiveFloorBaseLease(), request.memoryBytes(),
					request.fileDescriptors());
		}
		if (request.memoryBytes() > memoryLimitBytes) {
			if (!request.allowSerialMemoryFloor()) {
				throw new IOException(
						"bulk task reservation exceeds configured memory or "
								+ "file-descriptor limit");
			}
			return null;
		}
		return tryReserve(request.memoryBytes(), request.fileDescriptors());
	}

	private ResourceLease reserveAdaptiveRequestBlocking(AdaptiveWorkRequest<?> request) throws IOException {
		if (request.exclusiveFloorBaseLease() != null) {
			return reserveAdaptiveBaseBlocking(request.exclusiveFloorBaseLease(), request.memoryBytes(),
					request.fileDescriptors(), request.allowSerialMemoryFloor());
		}
		return reserveForWork(
				new Work<>(request.memoryBytes(), request.fileDescriptors(), () -> null, request.allowSerialMemoryFloor()));
	}

	/**
	 * Converts an interrupt into InterruptedIOException with the flag restored. The default
	 * awaitReady throws, so a source that answers WAIT with nothing in flight has to implement it.
	 */
	private static void awaitAdaptiveSource(AdaptiveWorkSource<?> source) throws IOException {
		try {
			source.awaitReady();
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			InterruptedIOException failure = new InterruptedIOException("interrupted while waiting for adaptive source");
			failure.initCause(interrupted);
			throw failure;
		}
	}

	/**
	 * Cancels every outstanding task, waits for each one's cleanup latch without giving up on
	 * interrupts, then discards results that were produced but never consumed, which also releases
	 * their retained leases. The interrupt flag is cleared first and returned combined with any
	 * interrupt seen while waiting, so the caller can restore it.
	 */
	private <T> boolean cancelAndAwaitAdaptive(Map<Long, AdaptiveTaskHandle<T>> outstanding,
			LinkedBlockingQueue<AdaptiveFinished<T>> completions, Throwable primaryFailure) {
		for (AdaptiveTaskHandle<?> handle : outstanding.values()) {
			handle.task().cancel(true);
		}
		boolean interrupted = Thread.interrupted();
		for (AdaptiveTaskHandle<?> handle : outstanding.values()) {
			interrupted |= handle.task().awaitCleanupUninterruptibly();
		}
		for (AdaptiveTaskHandle<?> handle : outstanding.values()) {
			try {
				handle.discardUnconsumedCompletion();
			} catch (Throwable cleanupFailure) {
				if (cleanupFailure != primaryFailure) {
					primaryFailure.addSuppressed(cleanupFailure);
				}
			}
		}
		// Completions left in the queue belong to tasks already handled above.
		completions.clear();
		return interrupted;
	}

	/**
	 * Runs the prepared cleanup and attaches its failure to the given one instead of replacing it.
	 */
	private static void cleanupPrepared(AdaptivePreparedWork<?> prepared, Throwable failure) {
		try {
			prepared.cleanup().run();
		} catch (Throwable cleanupFailure) {
			failure.addSuppressed(cleanupFailure);
		}
	}

	private static void finishPreparedAfterFailure(AdaptiveExecution<?> execution, Throwable failure) {
		try {
			execution.finish();
		} catch (Throwable cleanupFailure) {
			failure.addSuppressed(cleanupFailure);
		}
	}

	/**
	 * Returns a lease's budget after a failure; a close failure is suppressed onto the primary
	 * one.
	 */
	private static void closeLeaseAfterFailure(ResourceLease lease, Throwable failure) {
		try {
			lease.close();
		} catch (Throwable cleanupFailure) {
			failure.addSuppressed(cleanupFailure);
		}
	}

	/** Executes caller-supplied preparation while the granted lease is bound. */
	private <T> AdaptivePreparedWork<T> prepareAdaptiveWork(AdaptiveWorkRequest<T> request, ResourceLease lease)
			throws IOException {
		// The lease is bound for preparation and unbound again before returning, because schedule
		// requires it back in OPEN state.
		FileDescriptorScope scope;
		try {
			scope = bindResourceLease(lease);
		} catch (RuntimeException | Error bindingFailure) {
			closeLeaseAfterFailure(lease, bindingFailure);
			throw bindingFailure;
		}
		AdaptivePreparedWork<T> prepared = null;
		Throwable failure = null;
		try {
			prepared = request.preparation().prepare(lease);
			// A null result counts as failure; readiness has to be signalled through poll instead.
			if (prepared == null) {
				failure = new IOException(
						"adaptive preparation returned null; transient readiness must "
								+ "use WAIT or EXHAUSTED from poll()");
				cleanupFailedPreparation(request.preparation(), lease, failure);
			}
		} catch (Exception | Error preparationFailure) {
			failure = preparationFailure;
			cleanupFailedPreparation(request.preparation(), lease, failure);
		}
		try {
			// Closing fails if preparation left a handle open or a nested scope unclosed. That
			// failure triggers cleanup of the prepared work, and a second close is tried because
			// FileDescriptorScope marks itself closed only after its checks pass.
			scope.close();
		} catch (RuntimeException | Error scopeFailure) {
			if (failure == null) {
				failure = scopeFailure;
				if (prepared != null) {
					cleanupPrepared(prepared, failure);
				}
				cleanupFailedPreparation(request.preparation(), lease, failure);
			} else if (failure != scopeFailure) {
				failure.addSuppressed(scopeFailure);
			}
			try {
				scope.close();
			} catch (RuntimeException | Error retryFailure) {
				if (failure != retryFailure) {
					failure.addSuppressed(retryFailure);
				}
			}
		}
		if (failure != null) {
			// Any failure closes the lease, returning its budget; exceptions other than
			// IOException, InterruptedException, RuntimeException and Error are wrapped.
			closeLeaseAfterFailure(lease, failure);
			if (failure instanceof IOException ioException) {
				throw ioException;
			}
			if (failure instanceof InterruptedException interrupted) {
				Thread.currentThread().interrupt();
				InterruptedIOException interruptedFailure = new InterruptedIOException(
						"interrupted while preparing adaptive bulk work");
				interruptedFailure.initCause(interrupted);
				throw interruptedFailure;
			}
			if (failure instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			if (failure instanceof Error error) {
				throw error;
			}
			throw new IOException("adaptive work preparation failed", failure);
		}
		return prepared;
	}

	private static void cleanupFailedPreparation(AdaptivePreparation<?> preparation, ResourceLease lease,
			Throwable failure) {
		try {
			preparation.cleanupAfterFailure(lease, failure);
		} catch (Throwable cleanupFailure) {
			failure.addSuppressed(cleanupFailure);
		}
	}

	long peakReservedMemoryBytes() {
		return peakReservedMemoryBytes.get();
	}

	long effectiveMemoryMinimumBytes() {
		return effectiveMemoryMinimumBytes.get();
	}

	int peakReservedFileDescriptors() {
		return peakReservedFileDescriptors.get();
	}

	private RejectedExecutionException rejected(String message, Throwable cause) {
		return cause == null
				? new RejectedExecutionException(message)
				: new RejectedExecutionException(message, cause);
	}

	/**
	 * Returns a lease's accounted amounts, unregisters it, drops its cached context, clears the
	 * floor if it held it and wakes waiters. It is reached through ResourceLease.close or
	 * releaseFromTask, whose state checks let it run once per lease.
	 */
	private void release(ResourceLease lease) {
		synchronized (stateLock) {
			reservedMemoryBytes -= lease.accountedMemoryBytes;
			reservedFileDescriptors -= lease.accountedFileDescriptors;
			resourceLeases.remove(lease);
			lease.bindingContext = null;
			if (exclusiveFloorLease == lease) {
				exclusiveFloorLease = null;
			}
			if (reservedMemoryBytes < 0 || reservedFileDescriptors < 0) {
				throw new IllegalStateException(
						"bulk task resource reservations underflowed");
			}
			stateLock.notifyAll();
		}
	}

	/**
	 * Reserved minus open over the whole chain, not clamped, so it can be negative; a null chain
	 * gives zero.
	 */
	private int availableFileDescriptors(FileDescriptorContext context) {
		int reserved = 0;
		int open = 0;
		for (FileDescriptorContext current = context; current != null; current = current.parent) {
			reserved = Math.addExact(reserved, current.reservedDescriptors);
			open = Math.addExact(open, current.openHandles.get());
		}
		return reserved - open;
	}

	/**
	 * Called under stateLock from schedule; the check after incrementing detects admission past
	 * queuedTaskLimit.
	 */
	private void queued() {
		int queued = queuedTasks.incrementAndGet();
		peakQueuedTasks.accumulateAndGet(queued, Math::max);
		if (queued > queuedTaskLimit) {
			throw new IllegalStateException(
					"bulk task queue admission exceeded its bound");
		}
	}

	/**
	 * Frees a queue slot and wakes coordinators waiting in schedule.
	 */
	private void dequeued() {
		synchronized (stateLock) {
			int queued = queuedTasks.decrementAndGet();
			if (queued < 0) {
				throw new IllegalStateException(
						"bulk task queue admission underflowed");
			}
			stateLock.notifyAll();
		}
	}

	/**
	 * Last step of each task's finish: removes it from the executor queue if it never ran, gives
	 * back its queue slot, releases the lease unless it is retained for an adaptive completion,
	 * and unregisters it under the lock.
	 */
	private void taskFinished(TrackedTask<?> task) {
		executor.remove(task);
		task.dequeue();
		task.releaseLeaseWhenNotTransferred();
		synchronized (stateLock) {
			tasks.remove(task);
			stateLock.notifyAll();
		}
	}

	/**
	 * Only the first failure is recorded. It stops admission, wakes all waiters so they see the
	 * stop, and cancels every other registered task after the lock is released.
	 */
	private void taskFailed(TrackedTask<?> failedTask, Throwable failure) {
		List<TrackedTask<?>> cancel;
		synchronized (stateLock) {
			if (firstFailure != null) {
				return;
			}
			firstFailure = failure;
			accepting = false;
			cancel = new ArrayList<>(tasks);
			stateLock.notifyAll();
		}
		for (TrackedTask<?> task : cancel) {
			if (task != failedTask) {
				task.cancel(true);
			}
		}
	}

	/**
	 * Example: a worker running task A that runs task B inline reaches depth 2 but raises
	 * activeTasks once; taskExited lowers it when the depth returns to 0.
	 */
	private void taskStarted() {
		if (TASK_DEPTH.get() == 0) {
			int active = activeTasks.incrementAndGet();
			peakActiveTasks.accumulateAndGet(active, Math::max);
		}
		TASK_DEPTH.set(TASK_DEPTH.get() + 1);
	}

	private void taskExited() {
		int depth = TASK_DEPTH.get() - 1;
		TASK_DEPTH.set(depth);
		if (depth == 0) {
			activeTasks.decrementAndGet();
		}
	}

	@Override
	public void close() {
		if (CURRENT_SCHEDULER.get() == this) {
			throw new IllegalStateException(
					"bulk task scheduler must be closed by its coordinator");
		}
		List<TrackedTask<?>> cancel;
		synchronized (stateLock) {
			accepting = false;
			cancel = new ArrayList<>(tasks);
			stateLock.notifyAll();
		}
		for (TrackedTask<?> task : cancel) {
			task.cancel(true);
		}
		executor.shutdownNow();
		boolean interrupted = false;
		while (!executor.isTerminated()) {
			try {
				executor.awaitTermination(1, TimeUnit.DAYS);
			} catch (InterruptedException e) {
				interrupted = true;
				executor.shutdownNow();
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/** Memory and descriptor reservation held against the scheduler budget. */
	static final class ResourceLease implements AutoCloseable {
		/**
		 * Lifecycle: OPEN while a coordinator holds it, SUBMITTED once a task owns it, BOUND while
		 * a scope has it installed, CLOSED after its budget went back. Only from OPEN can it be
		 * submitted, bound, or released through close.
		 */
		private static final int OPEN = 0;
		private static final int SUBMITTED = 1;
		private static final int CLOSED = 2;
		private static final int BOUND = 3;
		private final BulkTaskScheduler owner;
		/**
		 * Declared envelope of the lease. For an extension of another lease this is the total,
		 * while the accounted amounts are only what this lease added to the scheduler totals and
		 * what release subtracts.
		 */
		private final long memoryBytes;
		/**
		 * Volatile because releaseFileDescriptors can set it and accountedFileDescriptors to zero
		 * while the lease is OPEN.
		 */
		private volatile int fileDescriptors;
		private final long accountedMemoryBytes;
		private volatile int accountedFileDescriptors;
		/**
		 * Context an extension lease chains to, so its bound or task context also sees the base
		 * lease's reservation.
		 */
		private final FileDescriptorContext parentContext;
		private final boolean exclusiveFloor;
		private final AtomicInteger state = new AtomicInteger();
		/**
		 * Context cached by bindResourceLease or the coordinator-lease methods; release clears it.
		 */
		private volatile FileDescriptorContext bindingContext;

		private ResourceLease(BulkTaskScheduler owner, long memoryBytes, int fileDescriptors) {
			this(owner, memoryBytes, fileDescriptors, memoryBytes, fileDescriptors, null, false);
		}

		private ResourceLease(BulkTaskScheduler owner, long memoryBytes, int fileDescriptors,
				long accountedMemoryBytes, int accountedFileDescriptors, FileDescriptorContext parentContext,
				boolean exclusiveFloor) {
			this.owner = owner;
			this.memoryBytes = memoryBytes;
			this.fileDescriptors = fileDescriptors;
			this.accountedMemoryBytes = accountedMemoryBytes;
			this.accountedFileDescriptors = accountedFileDescriptors;
			this.parentContext = parentContext;
			this.exclusiveFloor = exclusiveFloor;
		}

		long memoryBytes() {
			return memoryBytes;
		}

		int fileDescriptors() {
			return fileDescriptors;
		}

		private void ensureOpen() {
			if (state.get() != OPEN) {
				throw new IllegalStateException("resource lease is already submitted or closed");
			}
		}

		private void transferToTask() {
			synchronized (owner.stateLock) {
				if (!state.compareAndSet(OPEN, SUBMITTED)) {
					throw new IllegalStateException("resource lease is already submitted or closed");
				}
			}
		}

		private void acquireDescriptorBinding() {
			synchronized (owner.stateLock) {
				if (!state.compareAndSet(OPEN, BOUND)) {
					throw new IllegalStateException("resource lease is already submitted, closed, or bound");
				}
			}
		}

		private void releaseDescriptorBinding() {
			synchronized (owner.stateLock) {
				if (!state.compareAndSet(BOUND, OPEN)) {
					throw new IllegalStateException("resource lease descriptor binding is not active");
				}
				owner.stateLock.notifyAll();
			}
		}

		/**
		 * Gives a coordinator-held lease's descriptors back to the budget while keeping its
		 * memory. Refused while bound or submitted and while its cached context has open handles;
		 * a second call does nothing because the accounted count is then zero. The cached
		 * context's reservation shrinks too, so no more handles can be opened against it.
		 */
		void releaseFileDescriptors() {
			synchronized (owner.stateLock) {
				if (state.get() != OPEN) {
					throw new IllegalStateException(
							"cursor descriptor reservation cannot be released while its "
									+ "lease is bound");
				}
				int descriptors = accountedFileDescriptors;
				if (descriptors == 0) {
					return;
				}
				if (bindingContext != null && bindingContext.openHandles.get() != 0) {
					throw new IllegalStateException(
							"cursor descriptor reservation cannot be released with open "
									+ "handles");
				}
				accountedFileDescriptors = 0;
				fileDescriptors = 0;
				owner.reservedFileDescriptors -= descriptors;
				if (bindingContext != null) {
					bindingContext.reservedDescriptors -= descriptors;
				}
				if (owner.reservedFileDescriptors < 0
						|| bindingContext != null && bindingContext.reservedDescriptors < 0) {
					throw new IllegalStateException(
							"bulk scheduler file descriptor reservation underflowed");
				}
				owner.stateLock.notifyAll();
			}
		}

		private void releaseFromTask() {
			synchronized (owner.stateLock) {
				// getAndSet lets the release happen once even when both a task path and a discard
				// path reach here.
				if (state.getAndSet(CLOSED) != CLOSED) {
					owner.release(this);
				}
			}
		}

		@Override
		public void close() {
			synchronized (owner.stateLock) {
				// A SUBMITTED lease is left alone because the task returns it through
				// releaseFromTask; closing twice has no further effect.
				if (state.get() == BOUND) {
					throw new IllegalStateException("resource lease is still bound to a file descriptor scope");
				}
				if (state.compareAndSet(OPEN, CLOSED)) {
					owner.release(this);
				}
			}
		}
	}

	/** One open descriptor owned by the current task-local reservation. */
	static final class OpenFileHandle implements AutoCloseable {
		private final BulkTaskScheduler owner;
		private final FileDescriptorContext context;
		private final ResourceLease ownedLease;
		private final AtomicBoolean closed = new AtomicBoolean();

		private OpenFileHandle(
				BulkTaskScheduler owner, FileDescriptorContext context, ResourceLease ownedLease) {
			this.owner = owner;
			this.context = context;
			this.ownedLease = ownedLease;
		}

		private boolean isClosed() {
			return closed.get();
		}

		@Override
		public void close() {
			// Only the first close decrements the context and scheduler counts, wakes waiters and
			// closes a lease the handle reserved for itself.
			if (!closed.compareAndSet(false, true)) {
				return;
			}
			int local = context.openHandles.decrementAndGet();
			if (local < 0) {
				throw new IllegalStateException(
						"bulk task file handle count underflowed");
			}
			synchronized (owner.stateLock) {
				int open = owner.openFileHandles.decrementAndGet();
				if (open < 0) {
					throw new IllegalStateException(
							"bulk scheduler file handle count underflowed");
				}
				owner.stateLock.notifyAll();
			}
			if (ownedLease != null) {
				ownedLease.close();
			}
		}
	}

	/** Current-thread descriptor context installed for a lease. */
	static final class FileDescriptorScope implements AutoCloseable {
		private final BulkTaskScheduler owner;
		private final FileDescriptorContext previous;
		private final FileDescriptorContext installed;
		private final ResourceLease ownedLease;
		private final boolean restoreContext;
		private final ResourceLease boundLease;
		private final AtomicBoolean closed = new AtomicBoolean();

		private FileDescriptorScope(BulkTaskScheduler owner, FileDescriptorContext previous,
				FileDescriptorContext installed, ResourceLease ownedLease) {
			// Scopes built without an owned lease do not touch the thread context on close; this
			// covers the no-op and parent-reuse scopes of reserveFileDescriptors.
			this(owner, previous, installed, ownedLease, ownedLease != null);
		}

		private FileDescriptorScope(BulkTaskScheduler owner, FileDescriptorContext previous,
				FileDescriptorContext installed, ResourceLease ownedLease, boolean restoreContext) {
			this(owner, previous, installed, ownedLease, restoreContext, null);
		}

		private FileDescriptorScope(BulkTaskScheduler owner, FileDescriptorContext previous,
				FileDescriptorContext installed, ResourceLease ownedLease, boolean restoreContext,
				ResourceLease boundLease) {
			this.owner = owner;
			this.previous = previous;
			this.installed = installed;
			this.ownedLease = ownedLease;
			this.restoreContext = restoreContext;
			this.boundLease = boundLease;
		}

		@Override
		public void close() {
			// The ordering and open-handle checks come before the closed flag is set, so a close
			// that throws can be retried after the inner scope or handle is closed. The thread
			// context is restored before the owned lease is closed and the bound lease returned to
			// OPEN.
			if (closed.get()) {
				return;
			}
			if (restoreContext) {
				if (CURRENT_FILE_DESCRIPTORS.get() != installed) {
					throw new IllegalStateException(
							"bulk task file descriptor scopes closed out of order");
				}
				if (installed.openHandles.get() != 0) {
					throw new IllegalStateException(
							"bulk file descriptor scope closed with open handles");
				}
			}
			if (!closed.compareAndSet(false, true)) {
				return;
			}
			if (restoreContext) {
				if (previous == null) {
					CURRENT_FILE_DESCRIPTORS.remove();
				} else {
					CURRENT_FILE_DESCRIPTORS.set(previous);
				}
			}
			if (ownedLease != null) {
				ownedLease.close();
			}
			if (boundLease != null) {
				boundLease.releaseDescriptorBinding();
			}
		}
	}

	/** Unified task-local memory and descriptor reservation for returned inputs. */
	static final class ResourceScope implements AutoCloseable {
		private final BulkTaskScheduler owner;
		private final FileDescriptorScope binding;
		private final ResourceLease ownedLease;
		private final FileDescriptorContext context;
		private final boolean requiresBoundContext;
		private final List<MemoryClaim> memoryClaims;
		private final AtomicBoolean closed = new AtomicBoolean();
		/**
		 * At most one handle can be attached, and close refuses to proceed while it is still open.
		 */
		private OpenFileHandle fileHandle;

		private ResourceScope(BulkTaskScheduler owner, FileDescriptorScope binding, ResourceLease ownedLease,
				FileDescriptorContext context, boolean requiresBoundContext, List<MemoryClaim> memoryClaims) {
			this.owner = owner;
			this.binding = binding;
			this.ownedLease = ownedLease;
			this.context = context;
			this.requiresBoundContext = requiresBoundContext;
			this.memoryClaims = memoryClaims;
		}

		ResourceLease ownedLease() {
			return ownedLease;
		}

		boolean isExclusiveMemoryFloor() {
			return ownedLease != null && ownedLease.exclusiveFloor;
		}

		void trackHandle(OpenFileHandle handle) {
			Objects.requireNonNull(handle, "handle");
			if (fileHandle != null) {
				throw new IllegalStateException(
						"bulk stream resource scope already tracks a file handle");
			}
			fileHandle = handle;
		}

		@Override
		public void close() {
			// Same retry-safe pattern as FileDescriptorScope. Memory claims are given back first,
			// then the binding is closed, returning a bound lease to OPEN, then the owned lease is
			// closed.
			if (closed.get()) {
				return;
			}
			if (requiresBoundContext && CURRENT_FILE_DESCRIPTORS.get() != context) {
				throw new IllegalStateException("bulk stream resource scopes closed out of order");
			}
			if (fileHandle != null && !fileHandle.isClosed()) {
				throw new IllegalStateException(
						"bulk stream resources closed with an open file handle");
			}
			if (!closed.compareAndSet(false, true)) {
				return;
			}
			owner.releaseMemoryClaims(memoryClaims);
			if (binding != null) {
				binding.close();
			}
			if (ownedLease != null) {
				ownedLease.close();
			}
		}
	}

	/**
	 * One level of a thread's resource chain. memoryBytes and reservedDescriptors are this level's
	 * share, openHandles and claimedMemoryBytes what is in use at this level; availability sums
	 * these up to the root.
	 */
	private static final class FileDescriptorContext {

		private final BulkTaskScheduler owner;
		private final long memoryBytes;
		private volatile int reservedDescriptors;
		private final FileDescriptorContext parent;
		private final AtomicInteger openHandles = new AtomicInteger();
		private final AtomicLong claimedMemoryBytes = new AtomicLong();

		private FileDescriptorContext(
				BulkTaskScheduler owner, long memoryBytes, int reservedDescriptors, FileDescriptorContext parent) {
			this.owner = owner;
			this.memoryBytes = memoryBytes;
			this.reservedDescriptors = reservedDescriptors;
			this.parent = parent;
		}
	}

	/**
	 * Amount taken from one context by a single claim, kept so the release subtracts from that
	 * same context.
	 */
	private record MemoryClaim(FileDescriptorContext context, long bytes) {
	}

	/**
	 * Reservation request for one task or internal lease; the compact constructor rejects negative
	 * amounts and a missing operation, and the three-argument form disallows the serial floor.
	 */
	record Work<T>(long memoryBytes, int fileDescriptors, Callable<T> operation,
			boolean allowSerialMemoryFloor) {
		Work(long memoryBytes, int fileDescriptors, Callable<T> operation) {
			this(memoryBytes, fileDescriptors, operation, false);
		}

		Work {
			if (memoryBytes < 0 || fileDescriptors < 0 || operation == null) {
				throw new IllegalArgumentException(
						"bulk task work requires nonnegative reservations and an "
								+ "operation");
			}
		}
	}

	/** Coordinator-polled source of adaptive work requests. */
	interface AdaptiveWorkSource<T> {

		AdaptiveWorkPoll<T> poll() throws IOException;

		/**
		 * Called only after poll returned WAIT with no task in flight; the default throws, which
		 * ends the adaptive run.
		 */
		default void awaitReady() throws IOException, InterruptedException {
			throw new IOException(
					"adaptive source returned WAIT without a readiness wait implementation");
		}
	}

	/**
	 * Explicit polling result for an adaptive producer: a request, a wait, or
	 * exhaustion. Only {@link Kind#REQUEST} results carry a request.
	 */
	record AdaptiveWorkPoll<T>(
			Kind kind, AdaptiveWorkRequest<T> request) {
		enum Kind {
			REQUEST,
			WAIT,
			EXHAUSTED
		}

		AdaptiveWorkPoll {
			Objects.requireNonNull(kind, "kind");
			// A request is present exactly when the kind is REQUEST.
			if ((kind == Kind.REQUEST) != (request != null)) {
				throw new IllegalArgumentException(
						"only REQUEST polls carry an adaptive work request");
			}
		}

		static <T> AdaptiveWorkPoll<T> request(AdaptiveWorkRequest<T> request) {
			return new AdaptiveWorkPoll<>(Kind.REQUEST, Objects.requireNonNull(request, "request"));
		}

		static <T> AdaptiveWorkPoll<T> waitForWork() {
			return new AdaptiveWorkPoll<>(Kind.WAIT, null);
		}

		static <T> AdaptiveWorkPoll<T> exhausted() {
			return new AdaptiveWorkPoll<>(Kind.EXHAUSTED, null);
		}
	}

	/**
	 * Reservation-bound setup for one polled request. Preparation runs only
	 * after the request is polled and its lease has been reserved.
	 */
	@FunctionalInterface
	interface AdaptivePreparation<T> {
		/**
		 * Runs on the coordinator with the lease bound as the current context; returning null is
		 * treated as a failure.
		 */
		AdaptivePreparedWork<T> prepare(ResourceLease lease) throws Exception;

		/**
		 * Called after a failed or null preparation and after a failed scope close, before the
		 * lease is closed.
		 */
		default void cleanupAfterFailure(ResourceLease lease, Throwable failure) throws Exception {
		}
	}

	/**
	 * stageEpoch and actualActivePartitions do not affect scheduling and are copied unchanged into
	 * the completion. exclusiveFloorBaseLease, when set, makes the request an extension of that
	 * lease rather than a fresh reservation.
	 */
	record AdaptiveWorkRequest<T>(
			long memoryBytes, int fileDescriptors, boolean allowSerialMemoryFloor, long stageEpoch,
			int actualActivePartitions,
			AdaptivePreparation<T> preparation, ResourceLease exclusiveFloorBaseLease) {
		AdaptiveWorkRequest(long memoryBytes, int fileDescriptors, boolean allowSerialMemoryFloor, long stageEpoch,
				int actualActivePartitions, AdaptivePreparation<T> preparation) {
			this(memoryBytes, fileDescriptors, allowSerialMemoryFloor, stageEpoch, actualActivePartitions,
					preparation, null);
		}

		AdaptiveWorkRequest {
			if (memoryBytes < 0 || fileDescriptors < 0 || actualActivePartitions < 0 || preparation == null) {
				throw new IllegalArgumentException(
						"adaptive work requests require a valid resource estimate and "
								+ "preparation");
			}
		}
	}

	@FunctionalInterface
	interface AdaptiveOperation<T> {

		/**
		 * Runs on a worker, or inline, with the task's context installed, and has to return a
		 * non-null result.
		 */
		AdaptiveTaskResult<T> run(ResourceLease lease) throws Exception;
	}

	/**
	 * Prepared request descriptor.
	 */
	record AdaptivePreparedWork<T>(
			long workId, AdaptiveOperation<T> operation, Runnable cleanup) {
		/**
		 * For scheduled work, cleanup runs once from AdaptiveExecution.finish whether the task
		 * ran, failed or was canceled.
		 */
		AdaptivePreparedWork {
			if (operation == null || cleanup == null) {
				throw new IllegalArgumentException(
						"adaptive prepared work requires an operation and cleanup "
								+ "action");
			}
		}
	}

	/** Successful adaptive task result and its exact retained work size. */
	record AdaptiveTaskResult<T>(
			T value, long committedWorkBytes, Runnable cleanup) {
		/**
		 * The two-argument form uses a cleanup that does nothing.
		 */
		AdaptiveTaskResult(T value, long committedWorkBytes) {
			this(value, committedWorkBytes, () -> {
			});
		}

		AdaptiveTaskResult {
			if (committedWorkBytes < 0 || cleanup == null) {
				throw new IllegalArgumentException("committed work cannot be negative");
			}
		}
	}

	/**
	 * Coordinator-held completion that can transfer result release to an
	 * already-opened resource.
	 */
	static final class AdaptiveCompletion<T> {
		private final BulkTaskScheduler scheduler;
		private final ResourceLease resultLease;
		private final long workId;
		private final long stageEpoch;
		private final int actualActivePartitions;
		private final long committedWorkBytes;
		private final T value;
		/**
		 * Set when the consumer takes over releasing the result, which makes handle.consume skip
		 * the result's cleanup.
		 */
		private final AtomicBoolean resultOwnershipTransferred = new AtomicBoolean();

		private AdaptiveCompletion(BulkTaskScheduler scheduler, ResourceLease resultLease, long workId, long stageEpoch,
				int actualActivePartitions, long committedWorkBytes, T value) {
			this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
			this.resultLease = Objects.requireNonNull(resultLease, "resultLease");
			this.workId = workId;
			this.stageEpoch = stageEpoch;
			this.actualActivePartitions = actualActivePartitions;
			this.committedWorkBytes = committedWorkBytes;
			this.value = value;
		}

		long workId() {
			return workId;
		}

		long stageEpoch() {
			return stageEpoch;
		}

		int actualActivePartitions() {
			return actualActivePartitions;
		}

		long committedWorkBytes() {
			return committedWorkBytes;
		}

		T value() {
			return value;
		}

		/**
		 * Can be called once per completion; a second call throws.
		 */
		void transferResultOwnership() {
			if (!resultOwnershipTransferred.compareAndSet(false, true)) {
				throw new IllegalStateException("adaptive result ownership was already transferred");
			}
		}

		/**
		 * Valid only while the task lease is still retained, which lasts until the consumer
		 * returns and the handle releases it.
		 */
		FileDescriptorScope bindResultResources() throws IOException {
			return scheduler.bindRetainedResourceLease(resultLease);
		}

		private boolean resultOwnershipTransferred() {
			return resultOwnershipTransferred.get();
		}
	}

	/**
	 * Coordinator-only completion consumer.
	 */
	@FunctionalInterface
	interface AdaptiveCompletionConsumer<T> {
		void accept(AdaptiveCompletion<T> completion) throws IOException;
	}

	/**
	 * Message from a finished task to the coordinator; finish leaves the result null whenever
	 * failure is set.
	 */
	private record AdaptiveFinished<T>(
			long workId, long stageEpoch, int actualActivePartitions, AdaptiveTaskResult<T> result,
			Throwable failure) {
	}

	private final class AdaptiveTaskHandle<T> {
		private final TrackedTask<Void> task;
		private final AdaptiveExecution<T> execution;
		private final ResourceLease resultLease;

		private AdaptiveTaskHandle(TrackedTask<Void> task, AdaptiveExecution<T> execution, ResourceLease resultLease) {
			this.task = task;
			this.execution = execution;
			this.resultLease = resultLease;
		}

		private TrackedTask<Void> task() {
			return task;
		}

		private ResourceLease resultLease() {
			return resultLease;
		}

		/**
		 * The lease is released in finally, so it goes back even when the result's cleanup throws.
		 */
		private void consume(AdaptiveTaskResult<T> result, boolean ownershipTransferred) {
			try {
				execution.disposeResult(result, ownershipTransferred);
			} finally {
				task.releaseTransferredLease();
			}
		}

		private void discardUnconsumedCompletion() {
			try {
				execution.discardUnconsumedResult();
			} finally {
				task.releaseTransferredLease();
			}
		}
	}

	private static final class AdaptiveExecution<T> {
		private final AdaptiveWorkRequest<T> request;
		private final AdaptivePreparedWork<T> prepared;
		private final LinkedBlockingQueue<AdaptiveFinished<T>> completions;
		private final AtomicBoolean started = new AtomicBoolean();
		private final AtomicBoolean finished = new AtomicBoolean();
		private final AtomicBoolean resultDisposed = new AtomicBoolean();
		/**
		 * Set before scheduling; it is the same flag TrackedTask reads when deciding whether to
		 * release the lease.
		 */
		private volatile AtomicBoolean retainLeaseUntilConsumed;
		private volatile AdaptiveTaskResult<T> result;
		private volatile Throwable failure;

		private AdaptiveExecution(AdaptiveWorkRequest<T> request, AdaptivePreparedWork<T> prepared,
				LinkedBlockingQueue<AdaptiveFinished<T>> completions) {
			this.request = request;
			this.prepared = prepared;
			this.completions = completions;
		}

		private void setRetainLeaseFlag(AtomicBoolean retainLeaseUntilConsumed) {
			this.retainLeaseUntilConsumed = retainLeaseUntilConsumed;
		}

		/**
		 * Records the result or the failure for finish to report; a null result becomes a failure
		 * through requireNonNull.
		 */
		private void run(ResourceLease lease) throws Exception {
			started.set(true);
			try {
				result = Objects.requireNonNull(prepared.operation().run(lease), "adaptive task result");
			} catch (Exception | Error taskFailure) {
				failure = taskFailure;
				throw taskFailure;
			}
		}

		/**
		 * Runs once, as the task's completion action before TrackedTask.taskFinished. A task that
		 * never started reports a CancellationException, the prepared cleanup runs on every path,
		 * and on failure a produced result is disposed. On success the retain flag is set before
		 * the completion is offered, so the lease survives taskFinished and waits for the
		 * coordinator.
		 */
		private void finish() {
			if (!finished.compareAndSet(false, true)) {
				return;
			}
			Throwable completionFailure = failure;
			if (completionFailure == null && !started.get()) {
				completionFailure = new CancellationException("adaptive task was canceled before it started");
			}
			Throwable cleanupFailure = null;
			try {
				prepared.cleanup().run();
			} catch (RuntimeException | Error failureDuringCleanup) {
				cleanupFailure = failureDuringCleanup;
				if (completionFailure == null) {
					completionFailure = failureDuringCleanup;
				} else if (completionFailure != failureDuringCleanup) {
					completionFailure.addSuppressed(failureDuringCleanup);
				}
			}
			if (completionFailure != null && result != null) {
				try {
					disposeResult(result, false);
				} catch (Throwable resultCleanupFailure) {
					if (completionFailure != resultCleanupFailure) {
						completionFailure.addSuppressed(resultCleanupFailure);
					}
				}
			}
			failure = completionFailure;
			AdaptiveFinished<T> completion = new AdaptiveFinished<>(prepared.workId(), request.stageEpoch(),
					request.actualActivePartitions(), result, completionFailure);
			if (completionFailure == null) {
				retainLeaseUntilConsumed.set(true);
			}
			// A full queue means more completions than the capacity sized from outstanding tasks;
			// the lease is let go, the result disposed and the error thrown, which
			// TrackedTask.finish records as the scheduler failure.
			if (!completions.offer(completion)) {
				retainLeaseUntilConsumed.set(false);
				IllegalStateException overflow = new IllegalStateException(
						"adaptive completion queue exceeded its bound");
				if (completionFailure != null) {
					overflow.addSuppressed(completionFailure);
				}
				if (result != null) {
					try {
						disposeResult(result, false);
					} catch (Throwable resultCleanupFailure) {
						overflow.addSuppressed(resultCleanupFailure);
					}
				}
				throw overflow;
			}
			// The cleanup failure was already put in the completion, and it is also rethrown so
			// the task records it as a scheduler failure.
			if (cleanupFailure instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			if (cleanupFailure instanceof Error error) {
				throw error;
			}
		}

		/**
		 * resultDisposed makes this run once; it clears the field and skips the result's cleanup
		 * when the consumer took ownership.
		 */
		private void disposeResult(AdaptiveTaskResult<T> completedResult, boolean ownershipTransferred) {
			if (resultDisposed.compareAndSet(false, true)) {
				result = null;
				if (!ownershipTransferred) {
					completedResult.cleanup().run();
				}
			}
		}

		private void discardUnconsumedResult() {
			AdaptiveTaskResult<T> completedResult = result;
			if (completedResult != null) {
				disposeResult(completedResult, false);
			}
		}
	}

	private final class TrackedTask<T> extends FutureTask<T> {
		private final ResourceLease lease;
		private final Runnable whenFinished;
		private final AtomicBoolean retainLeaseUntilConsumed;
		private final AtomicBoolean leaseReleased = new AtomicBoolean();
		private final AtomicBoolean started = new AtomicBoolean();
		private final AtomicBoolean finished = new AtomicBoolean();
		private final AtomicBoolean queued = new AtomicBoolean();
		/**
		 * Counted down at the end of finish; awaitCleanup and runAdaptive wait on it to know the
		 * lease decision and unregistration are done.
		 */
		private final CountDownLatch cleanupComplete = new CountDownLatch(1);

		private TrackedTask(ResourceLease lease, Callable<T> operation, Runnable whenFinished,
				AtomicBoolean retainLeaseUntilConsumed) {
			super(operation);
			this.lease = lease;
			this.whenFinished = whenFinished;
			this.retainLeaseUntilConsumed = retainLeaseUntilConsumed;
		}

		private void markQueued() {
			if (queued.compareAndSet(false, true)) {
				BulkTaskScheduler.this.queued();
			}
		}

		private void dequeue() {
			if (queued.compareAndSet(true, false)) {
				BulkTaskScheduler.this.dequeued();
			}
		}

		@Override
		public void run() {
			// Runs once; a task canceled before running had started set by cancel and returns
			// here.
			if (!started.compareAndSet(false, true)) {
				return;
			}
			dequeue();
			BulkTaskScheduler.this.taskStarted();
			FileDescriptorContext previousFileDescriptors = CURRENT_FILE_DESCRIPTORS.get();
			// Installs the lease's accounted amounts as the thread context. Without a parent
			// context on the lease it chains to the previous context, which for an inline nested
			// task is the enclosing task's context.
			CURRENT_FILE_DESCRIPTORS.set(new FileDescriptorContext(
					BulkTaskScheduler.this,
					lease.accountedMemoryBytes,
					lease.accountedFileDescriptors,
					lease.parentContext != null ? lease.parentContext : previousFileDescriptors));
			try {
				super.run();
			} finally {
				// Restored before finish, so the completion action runs outside the task's
				// context.
				if (previousFileDescriptors == null) {
					CURRENT_FILE_DESCRIPTORS.remove();
				} else {
					CURRENT_FILE_DESCRIPTORS.set(previousFileDescriptors);
				}
				BulkTaskScheduler.this.taskExited();
				finish();
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// A task canceled before it started will not run, so its finish runs here to release
			// the lease and unregister it.
			boolean cancelled = super.cancel(mayInterruptIfRunning);
			if (cancelled && started.compareAndSet(false, true)) {
				finish();
			}
			return cancelled;
		}

		@Override
		protected void setException(Throwable failure) {
			super.setException(failure);
			if (!isCancelled()) {
				BulkTaskScheduler.this.taskFailed(this, failure);
			}
		}

		/**
		 * Runs once. The completion action runs first and its failure becomes the scheduler
		 * failure; taskFinished and the latch follow in finally blocks so they run even when the
		 * action throws.
		 */
		private void finish() {
			if (!finished.compareAndSet(false, true)) {
				return;
			}
			try {
				whenFinished.run();
			} catch (Throwable failure) {
				BulkTaskScheduler.this.taskFailed(this, failure);
			} finally {
				try {
					BulkTaskScheduler.this.taskFinished(this);
				} finally {
					cleanupComplete.countDown();
				}
			}
		}

		private void awaitCleanup() throws InterruptedException {
			cleanupComplete.await();
		}

		private boolean awaitCleanupUninterruptibly() {
			boolean interrupted = false;
			while (true) {
				try {
					cleanupComplete.await();
					return interrupted;
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}

		/**
		 * Together with releaseTransferredLease this splits the release between taskFinished and
		 * the coordinator according to the retain flag, and releaseLeaseExactlyOnce keeps the two
		 * from both releasing.
		 */
		private void releaseLeaseWhenNotTransferred() {
			if (!retainLeaseUntilConsumed.get()) {
				releaseLeaseExactlyOnce();
			}
		}

		private void releaseTransferredLease() {
			if (retainLeaseUntilConsumed.get()) {
				releaseLeaseExactlyOnce();
			}
		}

		private void releaseLeaseExactlyOnce() {
			if (leaseReleased.compareAndSet(false, true)) {
				lease.releaseFromTask();
			}
		}
	}
}
