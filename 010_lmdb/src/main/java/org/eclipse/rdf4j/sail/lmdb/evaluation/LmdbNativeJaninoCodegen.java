/*
 * Compiles generated kernel source with Janino, caches one compiled constructor per shape key, and
 * hands each caller a fresh kernel instance or a textual reason for declining. kernelAttempt
 * checks the enable flag and row threshold, then finds or creates a cache entry under the CACHE
 * monitor. Only the creating caller compiles, either inline or on a single background thread, and
 * every caller then instantiates whatever constructor the entry holds. The compile step publishes
 * its result through volatile Entry fields and opens a per-entry latch when it finishes. A
 * read-write lock lets lookups run concurrently while the test reset, which drains the compile
 * queue before clearing the cache and counters, runs alone.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.codehaus.janino.SimpleCompiler;
import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPeerCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Experimental
final class LmdbNativeJaninoCodegen {
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.janinoCodegen.enabled";
	static final String THRESHOLD_ROWS_PROPERTY = "rdf4j.lmdb.janinoCodegen.thresholdRows";
	static final String MAX_ENTRIES_PROPERTY = "rdf4j.lmdb.janinoCodegen.maxEntries";
	static final String DUMP_DIR_PROPERTY = "rdf4j.lmdb.janinoCodegen.dumpDir";
	static final String SYNCHRONOUS_PROPERTY = "rdf4j.lmdb.janinoCodegen.synchronous";
	static final String FAIL_ON_ERROR_PROPERTY = "rdf4j.lmdb.janinoCodegen.failOnError";

	static final long DEFAULT_THRESHOLD_ROWS = 128;
	static final int DEFAULT_MAX_ENTRIES = 512;

	/**
	 * Process-wide counters shared by all threads; PENDING_COMPILES rises when an entry is created
	 * and falls in compile's finally block, whether or not compilation succeeded.
	 */
	static final AtomicLong COMPILATIONS = new AtomicLong();
	static final AtomicLong PENDING_COMPILES = new AtomicLong();
	static final AtomicLong COMPILE_FAILURES = new AtomicLong();
	static final AtomicLong COMPILE_NANOS = new AtomicLong();
	static final AtomicLong KERNEL_INSTANTIATIONS = new AtomicLong();
	static final AtomicLong CACHE_HITS = new AtomicLong();
	static final AtomicLong CACHE_MISSES = new AtomicLong();
	static final AtomicLong EVICTIONS = new AtomicLong();
	static final AtomicLong FALLBACKS = new AtomicLong();

	private static final Logger logger = LoggerFactory.getLogger(LmdbNativeJaninoCodegen.class);
	private static final ReentrantReadWriteLock COMPILER_LIFECYCLE_LOCK = new ReentrantReadWriteLock();
	private static final Lock COMPILER_LIFECYCLE_READ = COMPILER_LIFECYCLE_LOCK.readLock();
	private static final Lock COMPILER_LIFECYCLE_WRITE = COMPILER_LIFECYCLE_LOCK.writeLock();
	private static final KernelCache CACHE = new KernelCache();

	/**
	 * Created lazily by compiler() with double-checked locking, which is why the field is
	 * volatile.
	 */
	private static volatile ExecutorService COMPILER;

	private LmdbNativeJaninoCodegen() {
	}

	/**
	 * True only when no created entry is still waiting for its compile to finish.
	 */
	static boolean kernelsReady() {
		return PENDING_COMPILES.get() == 0;
	}

	static boolean enabled() {
		return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
	}

	static boolean synchronous() {
		return Boolean.parseBoolean(System.getProperty(SYNCHRONOUS_PROPERTY, "false"));
	}

	static boolean failOnError() {
		return Boolean.parseBoolean(System.getProperty(FAIL_ON_ERROR_PROPERTY, "false"));
	}

	/**
	 * Convenience form of kernelAttempt with no route; returns null whenever the attempt is
	 * declined.
	 */
	static JaninoKernel kernel(String shapeKey, String className, Supplier<String> sourceSupplier, long observedRows) {
		return kernelAttempt(shapeKey, className, sourceSupplier, observedRows, null).kernel();
	}

	/**
	 * Exactly one component is non-null on every path: a kernel with no reason, or no kernel with
	 * a decline reason; a null route shows up as "route=null" in the reason.
	 */
	record KernelAttempt(JaninoKernel kernel, String declineReason) {
	}

	static KernelAttempt kernelAttempt(String shapeKey, String className, Supplier<String> sourceSupplier,
			long observedRows, String route) {
		// Read on every call; with the default of 128, observedRows of 127 is declined as
		// BELOW_THRESHOLD while 128 goes on to the cache.
		long threshold = Long.getLong(THRESHOLD_ROWS_PROPERTY, DEFAULT_THRESHOLD_ROWS);
		if (!enabled()) {
			return new KernelAttempt(null, "FEATURE_DISABLED[" + ENABLED_PROPERTY + "=false,route=" + route + "]");
		}
		if (observedRows < threshold) {
			return new KernelAttempt(null,
					"BELOW_THRESHOLD[route=" + route
							+ ",observedRows=" + observedRows
							+ ",thresholdRows=" + threshold + "]");
		}

		// The read lock keeps a reset from clearing the cache while lookup, compilation or instantiation is running.
		COMPILER_LIFECYCLE_READ.lock();
		try {
			Entry entry;
			boolean created = false;

			// LinkedHashMap in access order reorders on get, so even plain lookups must hold the
			// CACHE monitor.
			synchronized (CACHE) {
				entry = CACHE.entries.get(shapeKey);
				if (entry == null) {
					CACHE_MISSES.incrementAndGet();
					// Eviction runs before the insert, so the map never exceeds the configured
					// limit.
					evictForEntryLimit(CACHE);

					entry = new Entry(shapeKey);
					CACHE.entries.put(shapeKey, entry);
					created = true;
				} else if (entry.constructor != null) {
					CACHE_HITS.incrementAndGet();
				}
			}

			// Only the creator compiles, so a failed compile stays cached and later callers get
			// COMPILE_FAILED until the entry is evicted or reset.
			if (created) {
				PENDING_COMPILES.incrementAndGet();
				if (synchronous()) {
					compile(entry, shapeKey, className, sourceSupplier);
				} else {
					schedule(entry, shapeKey, className, sourceSupplier);
				}
			}

			// Waits even when another thread created the entry, because that creator may be
			// compiling inline; in asynchronous mode the first callers usually get
			// COMPILE_PENDING.
			if (synchronous()) {
				awaitReady(entry.ready);
			}

			return instantiateAttempt(entry, route);
		} finally {
			COMPILER_LIFECYCLE_READ.unlock();
		}
	}

	/**
	 * Produces the same reason codes as kernelAttempt without creating an entry, compiling or
	 * instantiating, checking disabled, threshold, missing entry, pending, compile failure and
	 * instantiation failure in that order.
	 */
	static String declineReason(String shapeKey, long observedRows, String route) {
		long threshold = Long.getLong(THRESHOLD_ROWS_PROPERTY, DEFAULT_THRESHOLD_ROWS);
		if (!enabled()) {
			return "FEATURE_DISABLED[" + ENABLED_PROPERTY + "=false,route=" + route + "]";
		}
		if (observedRows < threshold) {
			return "BELOW_THRESHOLD[route=" + route
					+ ",observedRows=" + observedRows
					+ ",thresholdRows=" + threshold + "]";
		}

		Entry entry;
		synchronized (CACHE) {
			entry = CACHE.entries.get(shapeKey);
		}
		if (entry == null) {
			return "CACHE_ENTRY_UNAVAILABLE[route=" + route + ",shape=" + shapeKey + "]";
		}
		// A non-zero latch count means compile has not reached its finally block yet.
		if (entry.ready.getCount() != 0) {
			return "COMPILE_PENDING[route=" + route + ",shape=" + shapeKey + "]";
		}
		String compileFailure = entry.compileFailure;
		if (compileFailure != null) {
			return "COMPILE_FAILED[route=" + route
					+ ",shape=" + shapeKey
					+ ",cause=" + singleLine(compileFailure) + "]";
		}
		String instantiationFailure = entry.instantiationFailure;
		if (instantiationFailure != null) {
			return "INSTANTIATION_FAILED[route=" + route
					+ ",shape=" + shapeKey
					+ ",cause=" + singleLine(instantiationFailure) + "]";
		}
		// Reached when compilation succeeded and the latest instantiation did not fail.
		return "KERNEL_UNAVAILABLE[route=" + route
				+ ",shape=" + shapeKey
				+ ",constructor=" + (entry.constructor != null) + "]";
	}

	/**
	 * Keeps reasons to one line; a 300-character message becomes its first 256 characters followed
	 * by "...".
	 */
	private static String singleLine(String text) {
		String line = text.replace('\n', ' ').replace('\r', ' ');
		return line.length() <= 256 ? line : line.substring(0, 256) + "...";
	}

	/**
	 * Returns null when no entry exists; after the timed wait it instantiates regardless of
	 * whether the latch opened, so a timeout yields null. Holding the read lock while waiting
	 * delays a reset for up to the timeout.
	 */
	static JaninoKernel awaitKernel(String shapeKey, long timeout, TimeUnit unit) throws InterruptedException {
		COMPILER_LIFECYCLE_READ.lock();
		try {
			Entry entry;
			synchronized (CACHE) {
				entry = CACHE.entries.get(shapeKey);
			}
			if (entry == null) {
				return null;
			}
			entry.ready.await(timeout, unit);
			return instantiate(entry);
		} finally {
			COMPILER_LIFECYCLE_READ.unlock();
		}
	}

	/**
	 * The single-threaded executor runs tasks in submission order, so the barrier fires only after
	 * every compile queued before it; returns false on timeout.
	 */
	static boolean awaitCompilationsForTests(long timeout, TimeUnit unit) throws InterruptedException {
		CountDownLatch barrier = new CountDownLatch(1);
		COMPILER_LIFECYCLE_READ.lock();
		try {
			compiler().execute(barrier::countDown);
		} finally {
			COMPILER_LIFECYCLE_READ.unlock();
		}
		return barrier.await(timeout, unit);
	}

	private static JaninoKernel instantiate(Entry entry) {
		return instantiateAttempt(entry, null).kernel();
	}

	/**
	 * Each successful call builds a new instance from the shared cached constructor.
	 */
	private static KernelAttempt instantiateAttempt(Entry entry, String route) {
		Constructor<?> constructor = entry.constructor;
		if (constructor == null) {
			FALLBACKS.incrementAndGet();
			// Throws only once compilation has finished with a recorded problem; a compile still
			// pending never throws here.
			if (failOnError() && entry.ready.getCount() == 0 && entry.compileProblem != null) {
				throw new ValidationException("compile", entry.shapeKey, entry.compileProblem);
			}
			// No constructor and no compile failure means the compile has not finished.
			String compileFailure = entry.compileFailure;
			return new KernelAttempt(null, compileFailure == null
					? "COMPILE_PENDING[route=" + route + ",shape=" + entry.shapeKey + "]"
					: "COMPILE_FAILED[route=" + route
							+ ",shape=" + entry.shapeKey
							+ ",cause=" + singleLine(compileFailure) + "]");
		}
		try {
			JaninoKernel kernel = (JaninoKernel) constructor.newInstance();
			// Clears an earlier instantiation failure so declineReason reports the latest outcome.
			entry.instantiationFailure = null;
			KERNEL_INSTANTIATIONS.incrementAndGet();
			return new KernelAttempt(kernel, null);
		} catch (ReflectiveOperationException | LinkageError | ClassCastException problem) {
			entry.instantiationFailure = problem.toString();
			FALLBACKS.incrementAndGet();
			logger.debug("kernel instantiation failed", problem);
			if (failOnError()) {
				throw new ValidationException("construction", entry.shapeKey, problem);
			}
			return new KernelAttempt(null, "INSTANTIATION_FAILED[route=" + route
					+ ",shape=" + entry.shapeKey
					+ ",cause=" + singleLine(problem.toString()) + "]");
		}
	}

	private static void schedule(Entry entry, String shapeKey, String className, Supplier<String> sourceSupplier) {
		compiler().execute(() -> compile(entry, shapeKey, className, sourceSupplier));
	}

	/**
	 * Runs either on the caller's thread or on the compiler thread, and is called once for each
	 * created entry.
	 */
	private static void compile(Entry entry, String shapeKey, String className, Supplier<String> sourceSupplier) {
		long start = System.nanoTime();
		String source = null;
		try {
			source = sourceSupplier.get();
			SimpleCompiler janino = new SimpleCompiler();
			janino.setSourceVersion(8);
			janino.setTargetVersion(8);
			// Generated classes load through a child of this loader, so they can reference
			// JaninoKernel and the codegen types.
			janino.setParentClassLoader(JaninoKernel.class.getClassLoader());
			janino.cook(source);

			// className must be the fully qualified name of a class declared in the generated
			// source, with a no-argument constructor.
			Class<?> kernelClass = janino.getClassLoader().loadClass(className);
			Constructor<?> constructor = kernelClass.getDeclaredConstructor();
			// Validate instantiation now with a throwaway instance, so a bad generated constructor is
			// reported as a compile failure instead of during query execution.
			JaninoKernel probe = (JaninoKernel) constructor.newInstance();
			probe.close();
			dump(className, source, null);

			// The constructor is published last, after the failure fields are cleared, so a reader
			// that sees it through the volatile field also sees the cleared failures.
			entry.compileFailure = null;
			entry.compileProblem = null;
			entry.constructor = constructor;
			COMPILATIONS.incrementAndGet();
		} catch (Throwable problem) {
			entry.compileFailure = problem.toString();
			entry.compileProblem = problem;
			COMPILE_FAILURES.incrementAndGet();
			dump(className, source, problem);
			logger.debug("Janino kernel compile failed for shape {}: {}", shapeKey, problem.toString());
		} finally {
			COMPILE_NANOS.addAndGet(System.nanoTime() - start);
			PENDING_COMPILES.decrementAndGet();
			entry.ready.countDown();
		}
	}

	/**
	 * Waits without giving up on interrupt, then restores the interrupt flag so callers can still
	 * observe it.
	 */
	private static void awaitReady(CountDownLatch ready) {
		boolean interrupted = false;
		while (true) {
			try {
				ready.await();
				break;
			} catch (InterruptedException ignored) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Records the bind with the fused runtime before binding and with native execution only after
	 * the bind succeeds; failures not converted by throwIfStrict are rethrown unchanged.
	 */
	static void bind(JaninoKernel kernel, KernelContext context, String route) {
		LmdbFusedKernelRuntime.recordKernelBind(route, kernel);
		try {
			kernel.bind(context);
			LmdbNativeKernelExecution.recordKernelBind(route, kernel);
		} catch (RuntimeException | Error problem) {
			throwIfStrict("bind", route, problem);
			throw problem;
		}
	}

	static int fill(JaninoKernel kernel, long[] rowBuffer, int maxRows, String route) {
		try {
			return kernel.fill(rowBuffer, maxRows);
		} catch (RuntimeException | Error problem) {
			throwIfStrict("execution", route, problem);
			throw problem;
		}
	}

	/**
	 * ValidationException passes through as is; other failures are wrapped only in fail-on-error
	 * mode and otherwise left for the caller to rethrow.
	 */
	private static void throwIfStrict(String stage, String route, Throwable problem) {
		if (problem instanceof ValidationException validationException) {
			throw validationException;
		}
		// Cancellations, plan failures and fallback declines keep their own exception type even in fail-on-error mode.
		if (isControlOrPlanFailure(problem)) {
			return;
		}
		if (failOnError()) {
			throw new ValidationException(stage, route, problem);
		}
	}

	/**
	 * Walks the cause chain; the identity set stops on cyclic chains, and a self-referencing cause
	 * ends the walk.
	 */
	private static boolean isControlOrPlanFailure(Throwable problem) {
		Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		while (problem != null && visited.add(problem)) {
			if (problem instanceof LmdbNativeKernelBindings.PlanFailure
					|| problem instanceof EncounterOrderFallback
					|| problem instanceof KernelCancelledException
					|| problem instanceof KernelQueryCancelledException
					|| problem instanceof KernelPeerCancelledException
					|| problem instanceof KernelRuntime.AllocationDeniedException
					|| problem instanceof LmdbNativeKernelPartitions.ParallelKernelDecline
					|| problem instanceof LmdbNativeProbeDeadlineExceeded) {
				return true;
			}
			Throwable cause = problem.getCause();
			problem = cause == problem ? null : cause;
		}
		return false;
	}

	static void rethrowValidationFailure(Throwable problem) {
		if (problem instanceof ValidationException validationException) {
			throw validationException;
		}
	}

	/**
	 * Writes only when the dump property is set and the supplier produced source; "a.b.Kernel1"
	 * becomes "Kernel1.java", or "Kernel1.failed.java" with the error as the first line,
	 * overwriting any earlier file of that name.
	 */
	private static void dump(String className, String source, Throwable problem) {
		String dumpDir = System.getProperty(DUMP_DIR_PROPERTY);
		if (dumpDir == null || source == null) {
			return;
		}
		try {
			Path dir = Path.of(dumpDir);
			Files.createDirectories(dir);
			String fileName = className.substring(className.lastIndexOf('.') + 1)
					+ (problem == null ? ".java" : ".failed.java");
			StringBuilder content = new StringBuilder();
			if (problem != null) {
				content.append("// COMPILE FAILED: ").append(problem).append('\n');
			}
			content.append(source);
			Files.write(dir.resolve(fileName), content.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception dumpProblem) {
			logger.debug("failed to dump generated source", dumpProblem);
		}
	}

	/**
	 * A single daemon thread compiles one shape at a time in submission order and does not keep
	 * the JVM alive.
	 */
	private static ExecutorService compiler() {
		ExecutorService current = COMPILER;
		if (current == null) {
			synchronized (LmdbNativeJaninoCodegen.class) {
				current = COMPILER;
				if (current == null) {
					COMPILER = current = Executors.newSingleThreadExecutor(runnable -> {
						Thread thread = new Thread(runnable, "lmdb-janino-codegen");
						thread.setDaemon(true);
						return thread;
					});
				}
			}
		}
		return current;
	}

	private static void evictForEntryLimit(KernelCache cache) {
		// The limit is at least 1; with 512 entries and a limit of 512 one entry is removed,
		// leaving room for the insert.
		int maxEntries = Math.max(1, Integer.getInteger(MAX_ENTRIES_PROPERTY, DEFAULT_MAX_ENTRIES));
		while (cache.entries.size() >= maxEntries) {
			Iterator<Map.Entry<String, Entry>> iterator = cache.entries.entrySet().iterator();
			if (!iterator.hasNext()) {
				return;
			}
			// The first entry in access order is the least recently used; an evicted entry still
			// compiling finishes, and callers already holding it still see its result.
			iterator.next();
			iterator.remove();
			EVICTIONS.incrementAndGet();
		}
	}

	/**
	 * The write lock waits for every in-flight lookup, compile wait and instantiation, and
	 * draining first lets queued compiles finish before the cache is cleared.
	 */
	static void resetForTests() {
		COMPILER_LIFECYCLE_WRITE.lock();
		try {
			drainCompilerForReset();
			synchronized (CACHE) {
				CACHE.entries.clear();
			}
			COMPILATIONS.set(0);
			PENDING_COMPILES.set(0);
			COMPILE_FAILURES.set(0);
			COMPILE_NANOS.set(0);
			KERNEL_INSTANTIATIONS.set(0);
			CACHE_HITS.set(0);
			CACHE_MISSES.set(0);
			EVICTIONS.set(0);
			FALLBACKS.set(0);
		} finally {
			COMPILER_LIFECYCLE_WRITE.unlock();
		}
	}

	private static void drainCompilerForReset() {
		CountDownLatch barrier = new CountDownLatch(1);
		compiler().execute(barrier::countDown);
		awaitReady(barrier);
	}

	private static final class KernelCache {
		/**
		 * The third constructor argument selects access order, which makes the head the least
		 * recently used entry for eviction.
		 */
		private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
	}

	/**
	 * Shared between the compiling thread and every caller of its shape; the latch counts down
	 * exactly once, when compile ends.
	 */
	private static final class Entry {
		final String shapeKey;
		final CountDownLatch ready = new CountDownLatch(1);
		volatile Constructor<?> constructor;
		volatile String compileFailure;
		volatile String instantiationFailure;
		volatile Throwable compileProblem;

		private Entry(String shapeKey) {
			this.shapeKey = shapeKey;
		}
	}

	/**
	 * Thrown in fail-on-error mode when a generated kernel fails to compile, construct, bind or execute.
	 */
	static final class ValidationException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		/**
		 * The label after "for" is a route from bind and fill, or a shape key from instantiation
		 * failures.
		 */
		private ValidationException(String stage, String route, Throwable cause) {
			super("Janino " + stage + " failed for " + route, cause);
		}
	}
}
