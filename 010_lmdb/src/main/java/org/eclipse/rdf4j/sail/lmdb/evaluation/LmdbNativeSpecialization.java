/*
 * Filters a batch of LMDB rows through a boolean predicate, first with the predicate's own batch
 * interpreter and, once enough rows have been seen, with a generated hidden-class kernel that
 * copies only the slots named by a read mask into the row state. applyFilter asks filterKernel for
 * a kernel, and filterKernel schedules one compile per (slot count, read mask) key on a single
 * daemon thread. Until that compile publishes its kernel, callers get null and keep interpreting.
 * The cache is an LRU map capped by entry count and by total generated bytes, guarded by its
 * monitor, while a read/write lock lets resetForTests drain and clear it without racing lookups.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.lang.classfile.ClassFile;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.Label;
import java.lang.classfile.TypeKind;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.invoke.MethodHandles;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Specialization manager for native LMDB filter predicates.
 *
 * <p>
 * The manager is always bounded and opportunistic: it starts with the interpreter, compiles in the background after the
 * observed physical row count crosses a threshold, caches the hidden-class kernel, and falls back to the same
 * predicate's interpreted implementation whenever compilation is disabled, rejected, or unfinished.
 */
@Experimental
final class LmdbNativeSpecialization {

	/**
	 * Read on every call with a default of true, so the property can be flipped at runtime.
	 */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.nativeSpecialization.enabled";

	/**
	 * Minimum observed row count, read per call, before a kernel is requested or compiled.
	 */
	static final String THRESHOLD_ROWS_PROPERTY = "rdf4j.lmdb.nativeSpecialization.thresholdRows";

	static final String MAX_ENTRIES_PROPERTY = "rdf4j.lmdb.nativeSpecialization.maxEntries";

	static final String MAX_BYTES_PROPERTY = "rdf4j.lmdb.nativeSpecialization.maxGeneratedBytes";

	static final long DEFAULT_THRESHOLD_ROWS = 32768L;

	static final int DEFAULT_MAX_ENTRIES = 128;

	static final long DEFAULT_MAX_BYTES = 512L * 1024L;

	/**
	 * Adds the candidate count (selectedCount before filtering) of each batch that was interpreted
	 * rather than run through a kernel.
	 */
	static final AtomicLong INTERPRETER_ROWS = new AtomicLong();

	static final AtomicLong SPECIALIZED_ROWS = new AtomicLong();

	/**
	 * Counted only when a published kernel is returned; a lookup that finds a placeholder still
	 * compiling counts as neither hit nor miss.
	 */
	static final AtomicLong CACHE_HITS = new AtomicLong();

	static final AtomicLong CACHE_MISSES = new AtomicLong();

	static final AtomicLong COMPILATIONS = new AtomicLong();

	static final AtomicLong COMPILE_FAILURES = new AtomicLong();

	static final AtomicLong EVICTIONS = new AtomicLong();

	/**
	 * Cumulative size of published class files; eviction does not subtract from it, only
	 * resetForTests zeroes it.
	 */
	static final AtomicLong GENERATED_BYTES = new AtomicLong();

	static final AtomicLong BYTE_REJECTIONS = new AtomicLong();

	static final AtomicLong KERNEL_EXECUTIONS = new AtomicLong();

	private static final ClassDesc CD_KERNEL = ClassDesc.of(NativeBatchFilterKernel.class.getName());

	private static final ClassDesc CD_BATCH = ClassDesc.of(NativeBatch.class.getName());

	private static final ClassDesc CD_ROW = ClassDesc.of(RowState.class.getName());

	private static final ClassDesc CD_FILTER = ClassDesc.of(NativeBooleanFilter.class.getName());

	private static final ClassDesc CD_LONG_ARRAY = ClassDesc.ofDescriptor("[J");

	private static final ClassDesc CD_INT_ARRAY = ClassDesc.ofDescriptor("[I");

	private static final MethodTypeDesc MTD_APPLY = MethodTypeDesc.of(ConstantDescs.CD_int, CD_BATCH, CD_ROW,
			CD_FILTER);

	private static final MethodTypeDesc MTD_ACCEPT = MethodTypeDesc.of(ClassDesc.ofDescriptor("Z"), CD_ROW);

	/**
	 * filterKernel holds the read side so many lookups run concurrently, and resetForTests takes
	 * the write side to exclude them while it drains and clears.
	 */
	private static final ReentrantReadWriteLock COMPILER_LIFECYCLE_LOCK = new ReentrantReadWriteLock();

	private static final Lock COMPILER_LIFECYCLE_READ = COMPILER_LIFECYCLE_LOCK.readLock();

	private static final Lock COMPILER_LIFECYCLE_WRITE = COMPILER_LIFECYCLE_LOCK.writeLock();

	private static final StoreCache CACHE = new StoreCache();

	private static final AtomicInteger CLASS_IDS = new AtomicInteger();

	/**
	 * Volatile so the double-checked creation in compiler() publishes a fully built executor.
	 */
	private static volatile ExecutorService compiler;

	/**
	 * Test hook invoked on the background compiler before class generation; production callers leave it {@code null}.
	 */
	static volatile Runnable beforeCompileForTest;

	private LmdbNativeSpecialization() {
	}

	static boolean enabled() {
		return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
	}

	static int applyFilter(NativeBatch batch, RowState row, NativeBooleanFilter filter, long observedRows) {
		return applyFilter(batch, row, filter, observedRows, filter.batchReadMask());
	}

	static int applyFilter(NativeBatch batch, RowState row, NativeBooleanFilter filter, long observedRows,
			long readMask) {
		// Captured before filtering, because both paths overwrite selectedCount with the accepted
		// count.
		int candidates = batch.selectedCount;
		long normalizedMask = normalizeReadMask(batch.slotCount, readMask);
		// A mask with bits outside the slot range normalizes to -1 and skips the kernel lookup
		// entirely.
		NativeBatchFilterKernel kernel = normalizedMask < 0 ? null
				: filterKernel(batch.slotCount, normalizedMask, observedRows);
		if (kernel != null) {
			int accepted = kernel.apply(batch, row, filter);
			SPECIALIZED_ROWS.addAndGet(candidates);
			KERNEL_EXECUTIONS.incrementAndGet();
			return accepted;
		}
		INTERPRETER_ROWS.addAndGet(candidates);
		return interpretFilter(batch, row, filter);
	}

	static int interpretFilter(NativeBatch batch, RowState row, NativeBooleanFilter filter) {
		// selectBatch compacts the selection array in place and returns how many indices survived;
		// storing it keeps the batch consistent with the kernel path.
		int accepted = filter.selectBatch(batch, batch.selection, batch.selectedCount, row);
		batch.selectedCount = accepted;
		return accepted;
	}

	static NativeBatchFilterKernel filterKernel(int slotCount, long observedRows) {
		return filterKernel(slotCount, allSlotsMask(slotCount), observedRows);
	}

	static NativeBatchFilterKernel filterKernel(int slotCount, long readMask, long observedRows) {
		// A slot count above 60 is refused here and in normalizeReadMask, so the generated code
		// and allSlotsMask never shift by 64 or more.
		if (!enabled() || slotCount < 0 || slotCount > 60
				|| observedRows < Long.getLong(THRESHOLD_ROWS_PROPERTY, DEFAULT_THRESHOLD_ROWS)) {
			return null;
		}
		long normalizedMask = normalizeReadMask(slotCount, readMask);
		if (normalizedMask < 0) {
			return null;
		}
		COMPILER_LIFECYCLE_READ.lock();
		try {
			StoreCache cache = CACHE;
			KernelKey key = new KernelKey(slotCount, normalizedMask);
			Entry entry;
			// The placeholder is inserted under the same monitor as the lookup, so concurrent
			// callers for one key schedule only a single compile. The get also moves the key to
			// the most-recent end of the access-ordered map.
			synchronized (cache) {
				entry = cache.entries.get(key);
				if (entry == null) {
					CACHE_MISSES.incrementAndGet();
					evictForEntryLimit(cache);
					entry = new Entry();
					cache.entries.put(key, entry);
					schedule(cache, key, entry);
				} else if (entry.kernel != null) {
					CACHE_HITS.incrementAndGet();
					return entry.kernel;
				}
			}
			// Reached on a fresh miss or while compiling; kernel is still null then, so the caller
			// interprets.
			return entry.kernel;
		} finally {
			COMPILER_LIFECYCLE_READ.unlock();
		}
	}

	static NativeBatchFilterKernel awaitFilterKernel(int slotCount, long timeout, TimeUnit unit)
			throws InterruptedException {
		return awaitFilterKernel(slotCount, allSlotsMask(slotCount), timeout, unit);
	}

	static NativeBatchFilterKernel awaitFilterKernel(int slotCount, long readMask, long timeout, TimeUnit unit)
			throws InterruptedException {
		Entry entry;
		synchronized (CACHE) {
			// An invalid mask becomes key mask -1, which is never inserted, so this returns null.
			// The lookup takes no lifecycle lock.
			entry = CACHE.entries.get(new KernelKey(slotCount, normalizeReadMask(slotCount, readMask)));
		}
		if (entry == null) {
			return null;
		}
		// The result is ignored; after a timeout, failure or rejection the kernel is still null
		// and null is returned.
		entry.ready.await(timeout, unit);
		return entry.kernel;
	}

	private static void schedule(StoreCache cache, KernelKey key, Entry entry) {
		compiler().execute(() -> {
			try {
				Runnable compileHook = beforeCompileForTest;
				if (compileHook != null) {
					compileHook.run();
				}
				// Compiling happens outside the cache monitor so lookups are not blocked by class
				// generation.
				CompiledKernel compiled = compile(key);
				synchronized (cache) {
					// The entry may have been evicted or the cache reset while compiling; the
					// kernel is then discarded.
					if (cache.entries.get(key) != entry) {
						return;
					}
					long maxBytes = Math.max(0,
							Long.getLong(MAX_BYTES_PROPERTY, DEFAULT_MAX_BYTES));
					// A class larger than the whole budget can never fit. Removing the entry means
					// a later miss on the same key schedules a fresh compile.
					if (compiled.bytes.length > maxBytes) {
						cache.entries.remove(key);
						BYTE_REJECTIONS.incrementAndGet();
						return;
					}
					// Evicts least recently used entries other than this key. Example: budget
					// 524288, cached 520000, incoming 6000 evicts until cachedBytes is at most
					// 518288.
					evictForBytes(cache, compiled.bytes.length, key, maxBytes);
					// Eviction stops when this key is the only entry left, so the budget may still
					// be exceeded.
					if (cache.cachedBytes + compiled.bytes.length > maxBytes) {
						cache.entries.remove(key);
						BYTE_REJECTIONS.incrementAndGet();
						return;
					}
					entry.kernel = compiled.kernel;
					entry.bytes = compiled.bytes.length;
					cache.cachedBytes += compiled.bytes.length;
					GENERATED_BYTES.addAndGet(compiled.bytes.length);
					COMPILATIONS.incrementAndGet();
				}
			} catch (Throwable problem) {
				// Catches any Throwable from the hook, compile, or class definition; the
				// two-argument remove drops the mapping only if it still points at this entry.
				entry.failure = problem;
				COMPILE_FAILURES.incrementAndGet();
				synchronized (cache) {
					cache.entries.remove(key, entry);
				}
			} finally {
				// Runs on every path, including the early returns, so awaitFilterKernel never
				// waits past the attempt.
				entry.ready.countDown();
			}
		});
	}

	private static ExecutorService compiler() {
		ExecutorService current = compiler;
		if (current == null) {
			synchronized (LmdbNativeSpecialization.class) {
				current = compiler;
				if (current == null) {
					// One worker runs compiles strictly in submission order, which resetForTests
					// relies on; the daemon flag keeps it from holding the JVM open.
					compiler = current = Executors.newSingleThreadExecutor(runnable -> {
						Thread thread = new Thread(runnable, "lmdb-native-specializer");
						thread.setDaemon(true);
						return thread;
					});
				}
			}
		}
		return current;
	}

	private static void evictForEntryLimit(StoreCache cache) {
		// Clamped to at least 1, and eviction runs until size drops below the limit so the new
		// placeholder fits. With 128 entries and a limit of 128, one is evicted before inserting.
		int maxEntries = Math.max(1,
				Integer.getInteger(MAX_ENTRIES_PROPERTY, DEFAULT_MAX_ENTRIES));
		while (cache.entries.size() >= maxEntries) {
			evictEldest(cache, null);
		}
	}

	private static void evictForBytes(StoreCache cache, int incoming, KernelKey retained, long maxBytes) {
		while (cache.cachedBytes + incoming > maxBytes && cache.entries.size() > 1
				&& evictEldest(cache, retained)) {
		}
	}

	/**
	 * Iteration order is least recently accessed first, so the first key not equal to retained is
	 * the LRU victim. Placeholders carry 0 bytes, so evicting them leaves cachedBytes unchanged
	 * and their pending compile is later discarded.
	 */
	private static boolean evictEldest(StoreCache cache, KernelKey retained) {
		Iterator<Map.Entry<KernelKey, Entry>> iterator = cache.entries.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<KernelKey, Entry> candidate = iterator.next();
			if (!candidate.getKey().equals(retained)) {
				cache.cachedBytes -= candidate.getValue().bytes;
				iterator.remove();
				EVICTIONS.incrementAndGet();
				return true;
			}
		}
		// Only happens when the retained key is the sole entry.
		return false;
	}

	private static CompiledKernel compile(KernelKey key) throws ReflectiveOperationException {
		// The counter makes each class name unique even when a key is recompiled after eviction.
		String simpleName = "NativeFilterKernel$" + key.slotCount + "$" + CLASS_IDS.incrementAndGet();
		ClassDesc generatedClass = ClassDesc.of(LmdbNativeSpecialization.class.getPackageName(), simpleName);
		byte[] bytes = ClassFile.of().build(generatedClass,
				builder -> builder.withFlags(ClassFile.ACC_FINAL | ClassFile.ACC_SUPER)
						.withInterfaceSymbols(CD_KERNEL)
						.withMethodBody(ConstantDescs.INIT_NAME, ConstantDescs.MTD_void, ClassFile.ACC_PUBLIC,
								code -> code.aload(0)
										.invokespecial(ConstantDescs.CD_Object, ConstantDescs.INIT_NAME,
												ConstantDescs.MTD_void)
										.return_())
						.withMethodBody("apply", MTD_APPLY, ClassFile.ACC_PUBLIC,
								code -> filterBody(code, key.slotCount, key.readMask)));
		// Defined and initialized as a hidden nestmate in this package, which lets the generated
		// code read package-level fields of the batch and row types directly.
		Class<?> hidden = MethodHandles.lookup()
				.defineHiddenClass(bytes, true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
		NativeBatchFilterKernel kernel = (NativeBatchFilterKernel) hidden.getDeclaredConstructor().newInstance();
		return new CompiledKernel(kernel, bytes);
	}

	/**
	 * Emits apply(batch, row, filter) with locals 1, 2 and 3 as those arguments. Each selected
	 * physical row is copied into row.slots, the predicate is run, and accepted indices are
	 * compacted to the front of selection; writing at accepted never overtakes index.
	 */
	private static void filterBody(CodeBuilder code, int slotCount, long readMask) {
		int accepted = code.allocateLocal(TypeKind.INT);
		int index = code.allocateLocal(TypeKind.INT);
		int physical = code.allocateLocal(TypeKind.INT);
		Label loop = code.newLabel();
		Label rejected = code.newLabel();
		Label done = code.newLabel();
		code.iconst_0().istore(accepted).iconst_0().istore(index).labelBinding(loop);
		code.iload(index).aload(1).getfield(CD_BATCH, "selectedCount", ConstantDescs.CD_int).if_icmpge(done);
		code.aload(1).getfield(CD_BATCH, "selection", CD_INT_ARRAY).iload(index).iaload().istore(physical);
		// Unrolled at generation time, so only slots whose bit is set in readMask produce
		// bytecode.
		for (int slot = 0; slot < slotCount; slot++) {
			if ((readMask & (1L << slot)) != 0) {
				code.aload(2).getfield(CD_ROW, "slots", CD_LONG_ARRAY).loadConstant(slot);
				code.aload(1).getfield(CD_BATCH, "slots", CD_LONG_ARRAY);
				if (slot == 0) {
					code.iload(physical);
				} else {
					// Slots are stored column by column, so slot s for a physical row lives at s *
					// capacity + physical; with capacity 1024, slot 2, row 5 this is 2053.
					code.aload(1).getfield(CD_BATCH, "capacity", ConstantDescs.CD_int)
							.loadConstant(slot)
							.imul()
							.iload(physical)
							.iadd();
				}
				code.laload().lastore();
			}
		}
		code.aload(2).invokevirtual(CD_ROW, "recomputeBoundMask", ConstantDescs.MTD_void);
		code.aload(3).aload(2).invokeinterface(CD_FILTER, "accept", MTD_ACCEPT).ifeq(rejected);
		code.aload(1).getfield(CD_BATCH, "selection", CD_INT_ARRAY).iload(accepted).iload(physical).iastore()
				.iinc(accepted, 1);
		code.labelBinding(rejected).iinc(index, 1).goto_(loop).labelBinding(done);
		code.aload(1).iload(accepted).putfield(CD_BATCH, "selectedCount", ConstantDescs.CD_int).iload(accepted)
				.ireturn();
	}

	static void resetForTests() {
		COMPILER_LIFECYCLE_WRITE.lock();
		try {
			// Submitting a barrier to the single worker and waiting for it guarantees every
			// earlier scheduled compile has finished before the cache is cleared.
			ExecutorService current = compiler();
			CountDownLatch barrier = new CountDownLatch(1);
			current.execute(barrier::countDown);
			boolean interrupted = false;
			while (true) {
				try {
					barrier.await();
					break;
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			// The wait is uninterruptible so the drain always completes; a swallowed interrupt is
			// restored afterwards.
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
			synchronized (CACHE) {
				CACHE.entries.clear();
				CACHE.cachedBytes = 0;
			}
			resetMetrics();
			INTERPRETER_ROWS.set(0);
			SPECIALIZED_ROWS.set(0);
			COMPILATIONS.set(0);
			COMPILE_FAILURES.set(0);
			EVICTIONS.set(0);
			GENERATED_BYTES.set(0);
			BYTE_REJECTIONS.set(0);
		} finally {
			COMPILER_LIFECYCLE_WRITE.unlock();
		}
	}

	static SpecializationMetrics metricsSnapshot() {
		// The three counters are read one after another, so the snapshot is not atomic against
		// concurrent updates.
		return new SpecializationMetrics(CACHE_HITS.get(), CACHE_MISSES.get(),
				KERNEL_EXECUTIONS.get());
	}

	static void resetMetrics() {
		CACHE_HITS.set(0);
		CACHE_MISSES.set(0);
		KERNEL_EXECUTIONS.set(0);
	}

	static int cachedKernelCountForTests() {
		synchronized (CACHE) {
			return CACHE.entries.size();
		}
	}

	/**
	 * Returns a read mask with one bit set for each of the first {@code slotCount} slots.
	 */
	static long allSlotsMask(int slotCount) {
		// Example: slotCount 3 gives 0b111. Zero or negative gives 0.
		return slotCount <= 0 ? 0L : (1L << slotCount) - 1L;
	}

	private static long normalizeReadMask(int slotCount, long readMask) {
		// Example: slotCount 3 with mask 0b1010 has bit 3 outside 0b111 and returns -1. A mask of
		// 0 is valid and yields a kernel that copies no slots.
		if (slotCount < 0 || slotCount > 60 || readMask < 0L
				|| (readMask & ~allSlotsMask(slotCount)) != 0L) {
			return -1L;
		}
		return readMask;
	}

	record SpecializationMetrics(long cacheHits, long cacheMisses,
			long kernelExecutions) {
	}

	private static final class StoreCache {
		/**
		 * The third constructor argument selects access order, which turns eldest-first iteration
		 * into LRU eviction.
		 */
		private final LinkedHashMap<KernelKey, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);

		/**
		 * Sum of bytes over published entries, changed only under the cache monitor.
		 */
		private long cachedBytes;
	}

	private record KernelKey(int slotCount, long readMask) {
	}

	private static final class Entry {
		/**
		 * Counted down exactly once, when the compile attempt ends.
		 */
		final CountDownLatch ready = new CountDownLatch(1);

		/**
		 * Volatile because filterKernel and awaitFilterKernel read it outside the cache monitor.
		 */
		volatile NativeBatchFilterKernel kernel;

		volatile Throwable failure;

		/**
		 * Zero until publication, so evicting an unfinished entry subtracts nothing.
		 */
		int bytes;
	}

	/**
	 * Keeps the class-file bytes with the instance so their length can be charged against the byte
	 * budget.
	 */
	private record CompiledKernel(NativeBatchFilterKernel kernel, byte[] bytes) {
	}
}
