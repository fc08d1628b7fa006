/*
 * Runs optional workbench counts and paged reads under time limits, and caps how many run at once
 * for each repository handle. submit takes a semaphore place without waiting, or returns null when
 * none is free. It wraps the count in Deadline checks and hands it to a daemon pool. await waits
 * only until the caller's deadline, and a full gate, a timeout or a query time limit all become an
 * empty Optional. Identical counts can be joined through the static SHARED_COUNTS map, where the
 * last waiter to leave removes the entry and cancels the task. Context discovery and statement
 * counting build on this, and shutdown interrupts the workers.
 */
package org.eclipse.rdf4j.workbench.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.http.client.query.AbstractHTTPQuery;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.impl.BNodeOrigins;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.repository.sail.SailQuery;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;
import org.eclipse.rdf4j.workbench.exceptions.OperationTimedOutException;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;

/** Shared concurrency and time handling for bounded resource browsing pages. */
final class BrowseList {

	static final String FILTER = "filter";
	static final String COUNTS = "counts";
	static final String COUNTS_TIMED_OUT = "counts-timed-out";
	static final String CONTEXT_DISCOVERY_COMPLETE = "context-discovery-complete";
	static final String CONTEXT_DISCOVERY_TIMED_OUT = "context-discovery-timed-out";
	static final String STATEMENT_COUNTS_TIMED_OUT = "statement-counts-timed-out";
	static final long COUNT_BUDGET_MILLIS = 2000L;
	/**
	 * toSeconds truncates, so 2000 ms gives 2; a budget below 1000 ms would give 0.
	 */
	static final int COUNT_BUDGET_SECONDS = (int) TimeUnit.MILLISECONDS.toSeconds(COUNT_BUDGET_MILLIS);
	static final long BROWSE_BUDGET_MILLIS = TimeUnit.MINUTES.toMillis(5L);
	/**
	 * 5 minutes is 300000 ms, which gives 300 seconds for setMaxExecutionTime.
	 */
	static final int BROWSE_BUDGET_SECONDS = (int) TimeUnit.MILLISECONDS.toSeconds(BROWSE_BUDGET_MILLIS);
	/**
	 * Sorts by the same shown name that filtering uses, so blank nodes order by their raw ID.
	 */
	static final Comparator<Value> BY_NAME = Comparator.comparing(BrowseList::shownName);

	/**
	 * Key for the whole-repository total in statement counts; the default graph uses the empty
	 * string, which is also what key(null) returns.
	 */
	static final String REPOSITORY = "*";
	static final String DEFAULT_GRAPH = "";

	static final int MAX_IN_FLIGHT_COUNTS = 8;
	static final int MAX_IN_FLIGHT_PAGE_OPERATIONS = 32;
	/**
	 * Weak keys let a repository's semaphore go once the repository is unreachable. The
	 * synchronized wrapper makes computeIfAbsent atomic, so each repository gets exactly one
	 * semaphore.
	 */
	private static final Map<Repository, Semaphore> IN_FLIGHT_COUNTS_PER_REPOSITORY = Collections
			.synchronizedMap(new WeakHashMap<>());
	private static final Map<Repository, Semaphore> IN_FLIGHT_PAGE_OPERATIONS_PER_REPOSITORY = Collections
			.synchronizedMap(new WeakHashMap<>());

	/** Shared counts that are still running, keyed by sharing scope and by what is counted. */
	private static final Map<SharedKey, SharedCount<?>> SHARED_COUNTS = new ConcurrentHashMap<>();

	/** The limit that gates this instance's count requests. */
	private final Supplier<Semaphore> inFlightCounts;
	/** Identifies callers that share the same repository handle and may therefore join the same count. */
	private final Supplier<Object> sharingScope;

	/** Daemon worker threads; the semaphore from {@link #inFlightCounts} limits how many counts are admitted. */
	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "rdf4j-workbench-counts");
		// Daemon threads keep a count still running from holding the JVM open. The cached pool has
		// no size bound, so only the semaphore limits concurrency.
		thread.setDaemon(true);
		return thread;
	});

	/** Shares counting admission across every browse list page operating on this repository handle. */
	BrowseList(Supplier<Repository> repository) {
		this(repository, IN_FLIGHT_COUNTS_PER_REPOSITORY, MAX_IN_FLIGHT_COUNTS);
	}

	private BrowseList(Supplier<Repository> repository, Map<Repository, Semaphore> limits, int maxInFlight) {
		// The repository is resolved on every call, not once, so a different repository handle
		// gets its own gate from the shared map.
		inFlightCounts = () -> limits.computeIfAbsent(repository.get(), counted -> new Semaphore(maxInFlight));
		// The repository itself is the scope, so separate BrowseList instances on the same
		// repository can join each other's shared counts.
		sharingScope = repository::get;
	}

	/** Shares admission across every page operation on this repository handle, separately from counts. */
	static BrowseList forPageOperations(Supplier<Repository> repository) {
		return new BrowseList(repository, IN_FLIGHT_PAGE_OPERATIONS_PER_REPOSITORY, MAX_IN_FLIGHT_PAGE_OPERATIONS);
	}

	/** Uses an independent gate. */
	BrowseList(int maxInFlight) {
		Semaphore limit = new Semaphore(maxInFlight);
		inFlightCounts = () -> limit;
		// Scoping sharing to this instance means its shared counts are never joined by other
		// instances.
		sharingScope = () -> this;
	}

	/**
	 * Prepares a paged read under the shared five-minute ceiling. It is not placed behind the count semaphore.
	 */
	static TupleQuery browseQuery(RepositoryConnection connection, String query) {
		TupleQuery tupleQuery = connection.prepareTupleQuery(QueryLanguage.SPARQL, query);
		tupleQuery.setMaxExecutionTime(BROWSE_BUDGET_SECONDS);
		// The result-cache request is set for local Sail queries and HTTP queries; any other query
		// type is returned with only the time limit set.
		if (tupleQuery instanceof SailQuery sailQuery) {
			sailQuery.setLmdbResultCacheRequested(true);
		} else if (tupleQuery instanceof AbstractHTTPQuery httpQuery) {
			httpQuery.setLmdbResultCacheRequested(true);
		}
		return tupleQuery;
	}

	/** Reports a listing stopped by its time limit as an {@link OperationTimedOutException}. */
	static <T> T reportingTimeLimit(String what, Callable<T> listing) throws Exception {
		try {
			return listing.call();
		} catch (Exception e) {
			// Only failures whose cause chain holds a QueryInterruptedException are converted;
			// anything else is rethrown unchanged.
			if (stoppedByTimeLimit(e)) {
				throw new OperationTimedOutException(timedOutMessage(what), e);
			}
			throw e;
		}
	}

	/** The message for a listing that exceeded the browse time limit. */
	static String timedOutMessage(String what) {
		return what + " took longer than five minutes.";
	}

	/** True when the user asked for statement and participation counts. */
	static boolean countsRequested(WorkbenchRequest req) {
		// Only the exact lowercase string counts; a missing parameter or "TRUE" yields false.
		return "true".equals(req.getParameter(COUNTS));
	}

	/** The trimmed user-entered name filter, or the empty string when none was supplied. */
	static String filter(WorkbenchRequest req) {
		String value = req.getParameter(FILTER);
		return value == null ? "" : value.trim();
	}

	/**
	 * Whether {@code value}'s shown name contains the filter, ignoring case; an empty filter matches everything.
	 */
	static Predicate<Value> matching(String filter) {
		if (filter.isEmpty()) {
			return value -> true;
		}
		// The needle is lowercased once with Locale.ROOT, so matching does not depend on the
		// server's default locale. For example, the filter "Foo" matches a name containing
		// "foobar".
		String needle = filter.toLowerCase(Locale.ROOT);
		return value -> shownName(value).toLowerCase(Locale.ROOT).contains(needle);
	}

	// The name the page shows: a blank node's raw ID, otherwise the value's string form.
	private static String shownName(Value value) {
		return value instanceof BNode blank ? BNodeOrigins.rawID(blank) : value.stringValue();
	}

	/** Echoes an applied filter to the result metadata so templates can show and keep it. */
	static void echoFilter(TupleResultBuilder builder, String filter) {
		// An empty filter is not written, so templates see the key only when a filter is active.
		if (!filter.isEmpty()) {
			builder.metadata(FILTER, filter);
		}
	}

	/** Records that participation counts exceeded their budget. */
	static void countsTimedOut(TupleResultBuilder builder) {
		builder.metadata(COUNTS_TIMED_OUT, true);
	}

	/** Runs one optional diagnostic count under the default two-second budget. */
	<T> Optional<T> withinBudget(Callable<T> count) throws Exception {
		return withinBudget(count, COUNT_BUDGET_MILLIS);
	}

	/** Runs one optional diagnostic count under an explicit budget. */
	<T> Optional<T> withinBudget(Callable<T> count, long budgetMillis) throws Exception {
		return withinBudget(count, new Deadline(budgetMillis));
	}

	/** Runs counts concurrently while preserving input order, even if some complete after others time out. */
	<T> List<Optional<T>> allWithinBudget(List<Callable<T>> counts, long budgetMillis) throws Exception {
		List<Deadline> deadlines = new ArrayList<>(counts.size());
		List<Future<T>> futures = new ArrayList<>(counts.size());
		// Every count is submitted before any is awaited, so they run in parallel and each
		// deadline starts at submission. A null future from a full gate is passed to await, which
		// turns it into an empty result.
		for (Callable<T> count : counts) {
			Deadline deadline = new Deadline(budgetMillis);
			deadlines.add(deadline);
			futures.add(submit(count, deadline));
		}
		List<Optional<T>> results = new ArrayList<>(counts.size());
		try {
			// Results are read in input order. Each deadline began at submission, so waiting on an
			// earlier count does not lengthen a later count's budget.
			for (int index = 0; index < futures.size(); index++) {
				results.add(await(futures.get(index), deadlines.get(index)));
			}
		} finally {
			// Runs when await throws. results.size() is the index of the first count not yet
			// awaited, and that count and all later ones are cancelled so none keeps running or
			// holding a place.
			for (int index = results.size(); index < futures.size(); index++) {
				deadlines.get(index).cancel();
				if (futures.get(index) != null) {
					futures.get(index).cancel(true);
				}
			}
		}
		return results;
	}

	private <T> Optional<T> withinBudget(Callable<T> count, Deadline deadline) throws Exception {
		return await(submit(count, deadline), deadline);
	}

	/**
	 * Runs an identical count through one detached shared operation. Every caller waits only for its own deadline;
	 * the operation is cancelled and removed when its last waiter finishes or times out.
	 */
	@SuppressWarnings("unchecked")
	<T> Optional<T> sharedWithinBudget(Object what, Callable<T> count, long budgetMillis) throws Exception {
		// The caller's own deadline decides how long this call waits. The task gets a separate
		// deadline, created inside compute, which it shares with every joiner.
		Deadline own = new Deadline(budgetMillis);
		SharedKey key = new SharedKey(sharingScope.get(), what);
		// compute is atomic for the key. If there is no entry, or the entry cannot be joined
		// (finished, abandoned, or rejected by the gate), a new task is submitted in its place.
		SharedCount<T> shared = (SharedCount<T>) SHARED_COUNTS.compute(key, (ignored, running) -> {
			if (running != null && running.join()) {
				return running;
			}
			Deadline deadline = new Deadline(budgetMillis);
			return new SharedCount<>(submit(count, deadline), deadline);
		});
		try {
			// A null future means the gate was full when this entry was created, so there is no
			// result to wait for.
			if (shared.future == null) {
				return Optional.empty();
			}
			long remainingNanos = own.remainingNanos();
			// If the caller's time is used up but the task has already finished, the value is
			// still read, because get with a zero timeout returns a completed value.
			if (remainingNanos <= 0 && !shared.future.isDone()) {
				return Optional.empty();
			}
			return Optional.ofNullable(shared.future.get(remainingNanos, TimeUnit.NANOSECONDS));
		} catch (TimeoutException | CancellationException e) {
			return Optional.empty();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw e;
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// Read as (an interrupt after the shared deadline ended) or (a query time limit
			// anywhere in the cause chain); both count as no result.
			if (cause instanceof InterruptedException && shared.deadline.isCancelledOrExpired()
					|| stoppedByTimeLimit(cause)) {
				return Optional.empty();
			}
			if (cause instanceof Exception exception) {
				throw exception;
			}
			throw e;
		} finally {
			// Always leaves, even on failure, so the waiter count matches the one taken at
			// creation or in join.
			shared.leave(key);
		}
	}

	/**
	 * Sharing relies on equals, so a value passed as the counted object must have value equality
	 * to be joined.
	 */
	private record SharedKey(Object scope, Object what) {
	}

	private static final class SharedCount<T> {

		private final Future<T> future;
		private final Deadline deadline;
		/**
		 * Starts at one for the caller whose compute created the entry.
		 */
		private int waiters = 1;

		private SharedCount(Future<T> future, Deadline deadline) {
			this.future = future;
			this.deadline = deadline;
		}

		private synchronized boolean join() {
			// A count of zero means the last waiter has left and cancelled the task. Refusing to
			// join here keeps a caller from attaching to a task being torn down.
			if (waiters == 0 || future == null || future.isDone()) {
				return false;
			}
			waiters++;
			return true;
		}

		private void leave(SharedKey key) {
			boolean last;
			synchronized (this) {
				last = --waiters == 0;
			}
			if (last) {
				// The two-argument remove deletes the entry only if the map still points to this
				// instance, so a newer replacement under the same key is kept.
				SHARED_COUNTS.remove(key, this);
				if (future != null && !future.isDone()) {
					// The deadline is cancelled as well as the future, so the task's next
					// checkActive fails even if it does not notice the interrupt.
					deadline.cancel();
					future.cancel(true);
				}
			}
		}
	}

	private <T> Future<T> submit(Callable<T> count, Deadline deadline) {
		Semaphore limit = inFlightCounts.get();
		// Never blocks. When all places are taken the count is skipped, and callers report that as
		// no result.
		if (!limit.tryAcquire()) {
			return null;
		}
		CountTask<T> task = new CountTask<>(() -> {
			// Checking before and after the call means a value that arrives past the deadline
			// becomes an InterruptedException, which await treats as no result.
			deadline.checkActive();
			T value = count.call();
			deadline.checkActive();
			return value;
		}, limit);
		try {
			executor.execute(task);
			return task;
		} catch (RuntimeException e) {
			// If execute throws, run is never called and done never fires, so the place has to be
			// released here.
			task.releasePlace();
			throw e;
		}
	}

	/** Releases its semaphore place once: after running, or when completed without ever starting. */
	private static final class CountTask<T> extends FutureTask<T> {

		private final Semaphore limit;
		private final AtomicBoolean started = new AtomicBoolean();
		/**
		 * Starts true because submit acquired the place before building the task; the
		 * compare-and-set lets only one path release it.
		 */
		private final AtomicBoolean placeHeld = new AtomicBoolean(true);

		private CountTask(Callable<T> count, Semaphore limit) {
			super(count);
			this.limit = limit;
		}

		@Override
		public void run() {
			// cancel(true) calls done right away while the worker may still be inside the count.
			// With started set, done leaves the release to this finally, so the place stays held
			// until the work actually stops.
			started.set(true);
			try {
				super.run();
			} finally {
				releasePlace();
			}
		}

		@Override
		protected void done() {
			if (!started.get()) {
				// Covers a task cancelled before any worker ran it. If a worker later calls run
				// anyway, placeHeld stops a second release.
				releasePlace();
			}
		}

		private void releasePlace() {
			if (placeHeld.compareAndSet(true, false)) {
				limit.release();
			}
		}
	}

	private <T> Optional<T> await(Future<T> future, Deadline deadline) throws Exception {
		if (future == null) {
			// A null future comes from a full gate; the deadline is closed and the count reported
			// as absent.
			deadline.cancel();
			return Optional.empty();
		}
		try {
			if (!future.isDone()) {
				// Example: with a 2000 ms budget and 500 ms passed since submission, this waits at
				// most about 1500 ms. Once the task is done, the untimed get below returns at
				// once.
				long remainingNanos = deadline.remainingNanos();
				if (remainingNanos <= 0) {
					deadline.cancel();
					future.cancel(true);
					return Optional.empty();
				}
				future.get(remainingNanos, TimeUnit.NANOSECONDS);
			}
			// A count that returns null also shows up as empty.
			return Optional.ofNullable(future.get());
		} catch (TimeoutException e) {
			deadline.cancel();
			future.cancel(true);
			return Optional.empty();
		} catch (InterruptedException e) {
			deadline.cancel();
			future.cancel(true);
			Thread.currentThread().interrupt();
			throw e;
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// An InterruptedException from checkActive after the deadline has ended means the task
			// timed out. If the deadline is still live, the exception falls through and is
			// rethrown.
			if (cause instanceof InterruptedException && deadline.isCancelledOrExpired()) {
				return Optional.empty();
			}
			if (stoppedByTimeLimit(cause)) {
				deadline.cancel();
				return Optional.empty();
			}
			// Checked and runtime causes are thrown unwrapped; an Error cause stays inside the
			// ExecutionException.
			if (cause instanceof Exception exception) {
				throw exception;
			}
			throw e;
		}
	}

	/** True when the failure or one of its causes is a {@link QueryInterruptedException}. */
	static boolean stoppedByTimeLimit(Throwable failure) {
		for (Throwable current = failure; current != null; current = current.getCause()) {
			if (current instanceof QueryInterruptedException) {
				return true;
			}
			// Stops if getCause returns the throwable itself, which would otherwise loop forever.
			if (current.getCause() == current) {
				return false;
			}
		}
		return false;
	}

	/**
	 * timedOut is true with complete false and a null origins factory when discovery produced no
	 * result.
	 */
	record ContextDiscovery(List<Resource> contexts, boolean complete, boolean timedOut, ValueFactory origins) {
	}

	record StatementCounts(Map<String, Long> values, boolean timedOut) {
	}

	/** Discovers named graph IDs without retrieving cardinality for every graph. */
	ContextDiscovery discoverContexts(Repository repository, long budgetMillis) throws Exception {
		// One deadline is shared between submit's wrapper and the checks inside the loop, so
		// cancelling it from await stops the iteration itself.
		Deadline deadline = new Deadline(budgetMillis);
		Optional<ContextDiscovery> found = withinBudget(() -> {
			List<Resource> contexts = new ArrayList<>();
			ValueFactory origins;
			try (RepositoryConnection connection = repository.getConnection()) {
				TupleResultBuilder.enableRepositoryOrigins(connection);
				origins = connection.getValueFactory();
				deadline.checkActive();
				try (RepositoryResult<Resource> contextIDs = connection.getContextIDs()) {
					while (true) {
						// Checked before hasNext and after next, so a slow store is left promptly
						// once the budget ends.
						deadline.checkActive();
						if (!contextIDs.hasNext()) {
							break;
						}
						Resource context = contextIDs.next();
						deadline.checkActive();
						contexts.add(context);
					}
				}
			}
			deadline.checkActive();
			contexts.sort(BY_NAME);
			deadline.checkActive();
			return new ContextDiscovery(List.copyOf(contexts), true, false, origins);
		}, deadline);
		// A full gate also lands here, so it is reported as timed out just like a real timeout.
		return found.orElseGet(() -> new ContextDiscovery(List.of(), false, true, null));
	}

	/** Counts statements in the repository, the default graph and each given context within one budget. */
	StatementCounts statementCounts(Repository repository, List<Resource> contexts, long budgetMillis)
			throws Exception {
		// Concurrent map because the worker writes while the caller may copy it after giving up;
		// counts published before the deadline are kept as partial results.
		Map<String, Long> counts = new ConcurrentHashMap<>();
		Deadline deadline = new Deadline(budgetMillis);
		Optional<Boolean> finished = withinBudget(() -> {
			try (RepositoryConnection connection = repository.getConnection()) {
				TupleResultBuilder.enableRepositoryOrigins(connection);
				deadline.checkActive();
				// Counts the whole repository first, then the default graph through a null
				// context, then each named context in list order.
				long repositorySize = connection.size();
				keep(counts, REPOSITORY, repositorySize, deadline);
				deadline.checkActive();
				long defaultGraphSize = connection.size((Resource) null);
				keep(counts, DEFAULT_GRAPH, defaultGraphSize, deadline);
				for (Resource context : contexts) {
					deadline.checkActive();
					long contextSize = connection.size(context);
					keep(counts, key(context), contextSize, deadline);
				}
			}
			return Boolean.TRUE;
		}, deadline);
		// The snapshot is taken after await has cancelled the deadline, and publish holds the
		// Deadline lock. So no entry can be added while it is copied, and timedOut is set whenever
		// no completion was seen.
		return new StatementCounts(new HashMap<>(counts), finished.isEmpty());
	}

	private static void keep(Map<String, Long> counts, String key, long count, Deadline deadline)
			throws InterruptedException {
		deadline.publish(() -> counts.put(key, count));
	}

	/**
	 * The caller's thread decides here: once it is interrupted, further counts are dropped.
	 */
	static <K> void keep(Map<K, Long> counts, K key, long count) {
		if (!Thread.currentThread().isInterrupted()) {
			counts.put(key, count);
		}
	}

	/**
	 * A deadline observed by explicit checks. Publication is performed through {@link #publish(Runnable)} so nothing
	 * is published once the deadline has expired or been cancelled.
	 */
	private static final class Deadline {

		private final long deadlineNanos;
		private final AtomicBoolean cancelled = new AtomicBoolean();

		private Deadline(long budgetMillis) {
			// Negative budgets are clamped to 0, so the deadline has already passed when it is
			// created.
			deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, budgetMillis));
		}

		private long remainingNanos() {
			// Subtracting the nanoTime values, rather than comparing them directly, stays correct
			// if the counter wraps around.
			return Math.max(0, deadlineNanos - System.nanoTime());
		}

		private synchronized boolean isCancelledOrExpired() {
			return cancelled.get() || remainingNanos() <= 0;
		}

		private synchronized void cancel() {
			cancelled.set(true);
		}

		private synchronized void checkActive() throws InterruptedException {
			if (cancelled.get() || Thread.currentThread().isInterrupted() || remainingNanos() <= 0) {
				// Recording cancellation here lets isCancelledOrExpired report true later, so
				// await treats an interrupted count as timed out.
				cancelled.set(true);
				throw new InterruptedException("Workbench count deadline expired or was cancelled");
			}
		}

		private synchronized void publish(Runnable publication) throws InterruptedException {
			checkActive();
			publication.run();
		}
	}

	/** Stable response keys: an IRI's N-Triples form, or {@code _:} plus a blank node identifier. */
	static String key(Resource context) {
		if (context instanceof BNode blank) {
			// Uses getID, while shown names and filtering use BNodeOrigins.rawID.
			return "_:" + blank.getID();
		}
		return context == null ? DEFAULT_GRAPH : NTriplesUtil.toNTriplesString(context);
	}

	void shutdown() {
		// shutdownNow interrupts running counts; afterwards submit's execute call throws and
		// releases the place it took.
		executor.shutdownNow();
	}
}
