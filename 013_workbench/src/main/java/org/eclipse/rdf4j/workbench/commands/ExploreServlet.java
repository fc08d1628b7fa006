/*
 * Serves the Explore view in two ways. A request without a section parameter gets one document
 * holding namespaces, repository origins and graph-mode metadata. A section request is parsed into
 * a SectionRequest, registered by request id with the coordinator, and run on a virtual thread
 * while the request thread waits out the time budget. SectionOperation holds the single outcome
 * future and guards every write with an active-handle check, so success, cancellation, expiry and
 * failure each end the response exactly once. A POST with action=cancel-query cancels a running
 * section by id, and the cancel is passed on to a remote HTTP repository once its query has
 * started.
 */
package org.eclipse.rdf4j.workbench.commands;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.rdf4j.common.iteration.Iterations;
import org.eclipse.rdf4j.http.client.CancellableOperationCoordinator;
import org.eclipse.rdf4j.http.client.QueryRequestContext;
import org.eclipse.rdf4j.http.client.QueryResponseHeartbeat;
import org.eclipse.rdf4j.http.client.RDF4JProtocolSession;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryResultHandlerException;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.DelegatingRepository;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.http.HTTPRepository;
import org.eclipse.rdf4j.workbench.base.TupleServlet;
import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;
import org.eclipse.rdf4j.workbench.exceptions.OperationTimedOutException;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchPageProtocol;
import org.eclipse.rdf4j.workbench.util.WorkbenchPageResultWriter;
import org.eclipse.rdf4j.workbench.util.WorkbenchRequest;
import org.eclipse.rdf4j.workbench.util.WorkbenchValueEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns independently requestable Explore sections alongside the full-document path.
 *
 * <p>
 * Each section request runs its query on a separate worker thread, bounded by a time budget and by per-repository
 * admission limits for count and row requests, and can be cancelled by request id.
 * </p>
 */
public class ExploreServlet extends TupleServlet {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExploreServlet.class);

	protected static final String LIMIT = "limit_explore";

	/**
	 * Parameter carrying the caller's request id; it is also echoed as metadata in every section
	 * response.
	 */
	private static final String REQUEST_ID = "query-request-id";

	/**
	 * Result columns for role sections, also handed to TupleServlet as the default variables.
	 */
	private static final String[] ROLE_VARIABLES = { "subject", "predicate", "object", "context" };

	/**
	 * Single result column for row sections that are not role sections.
	 */
	private static final String[] VALUE_VARIABLES = { "value" };

	/**
	 * Static, so the limit of 8 concurrent count sections per repository applies to every Explore
	 * servlet using that repository; weak keys let entries go once the repository is no longer
	 * referenced.
	 */
	private static final Map<Repository, Semaphore> COUNT_ADMISSION = Collections
			.synchronizedMap(new WeakHashMap<>());

	/**
	 * Same scheme for row sections, with 32 permits per repository.
	 */
	private static final Map<Repository, Semaphore> PAGE_ADMISSION = Collections
			.synchronizedMap(new WeakHashMap<>());

	/**
	 * Tracks running sections by repository scope and request id so that doPost can cancel them.
	 */
	private final CancellableOperationCoordinator coordinator = new CancellableOperationCoordinator();

	private final ReentrantLock graphModeLock = new ReentrantLock();

	/**
	 * One budget covers admission waiting, the query timeout and the request thread's wait for the
	 * outcome.
	 */
	private final long budgetMillis;

	/**
	 * Cached graph mode, null until physical computes and stores it; volatile so the unlocked
	 * first read sees a stored value.
	 */
	private volatile Boolean physicalGraphMode;

	/**
	 * Creates an Explore servlet with the default browse budget.
	 */
	public ExploreServlet() {
		this(BrowseList.BROWSE_BUDGET_MILLIS);
	}

	/**
	 * Lets the caller choose the budget.
	 */
	ExploreServlet(long budgetMillis) {
		super(ROLE_VARIABLES);
		this.budgetMillis = budgetMillis;
	}

	@Override
	public String[] getCookieNames() {
		return new String[] { LIMIT, "total_result_count", "show-datatypes" };
	}

	/**
	 * Classifies an Explore section or Cancel request.
	 *
	 * @param request the caller request.
	 * @return the section or cancellation operation, or {@code null} when the request is neither or carries no request
	 *         id.
	 */
	public static QueryServlet.RequestOperation requestOperation(final WorkbenchRequest request) {
		// A non-POST request counts only with a section parameter, and a POST only with
		// action=cancel-query. For example, a POST with action=cancel-query and id " abc " yields
		// id "abc" with cancel set, while a GET without section yields null.
		final boolean post = "POST".equalsIgnoreCase(request.getMethod());
		final boolean cancel = post && "cancel-query".equals(request.getParameter("action"));
		if ((!post && !hasRequestParameter(request, "section")) || post && !cancel) {
			return null;
		}
		final String id = requestId(request);
		return id == null ? null : new QueryServlet.RequestOperation("explore-query", id, cancel);
	}

	@Override
	protected void service(final WorkbenchRequest req, final HttpServletResponse resp) throws Exception {
		// Presence alone selects the section path, even with an empty value.
		if (hasRequestParameter(req, "section")) {
			section(req, resp);
			return;
		}
		// Counts exist only per section, so the full-document path rejects them.
		if ("true".equals(req.getParameter("counts"))) {
			writeFailure(req, resp, null, 400, "A count requires an Explore section");
			return;
		}
		// The full document carries only header data and metadata, never rows.
		final TupleResultBuilder builder = getTupleResultBuilder(req, resp, resp.getOutputStream());
		try (RepositoryConnection connection = repository.getConnection()) {
			connection.setParserConfig(NON_VERIFYING_PARSER_CONFIG);
			builder.repositoryOrigins(connection);
			builder.namespaces(Iterations.asList(connection.getNamespaces()));
			builder.start();
			builder.link(List.of("info"));
			final Value resource = req.getValue("resource");
			if (resource != null) {
				builder.metadata("explore-resource", WorkbenchValueEncoder.encode(resource));
			}
			// Called without a handle, so the mode is always computed and cached rather than
			// abandoned on cancellation.
			builder.metadata("explore-graph-mode", physical(null) ? "physical" : "dataset");
			builder.end();
		} catch (final BadRequestException failure) {
			writeFailure(req, resp, null, 400, failure.getMessage());
		}
	}

	private void section(final WorkbenchRequest req, final HttpServletResponse resp) throws Exception {
		// Taken first so that parsing, registration, admission and the query all draw on the same
		// budget.
		final long started = System.nanoTime();
		final SectionRequest selection;
		try {
			selection = SectionRequest.parse(req);
			// A present but blank id is rejected, while an absent id is replaced by a random UUID
			// below.
			if (req.getParameterValues(REQUEST_ID) != null && requestId(req) == null) {
				throw new BadRequestException("Missing parameter: " + REQUEST_ID);
			}
		} catch (final BadRequestException failure) {
			writeFailure(req, resp, null, 400, failure.getMessage());
			return;
		}
		final String requestedId = requestId(req);
		final String id = requestedId == null ? UUID.randomUUID().toString() : requestedId;
		final AtomicBoolean remoteStarted = new AtomicBoolean();
		final SectionOperation operation = new SectionOperation();
		// Null when no HTTPRepository is found in the delegation chain.
		final Runnable forwardCancellation = remoteCancellation(id, remoteStarted);
		final CancellableOperationCoordinator.Handle handle;
		try {
			// Cancelling marks the operation CANCELLED and interrupts the worker, then forwards
			// the cancel remotely. Registration errors from the coordinator are reported as 400.
			handle = coordinator.register(repositoryScope(), id, () -> {
				operation.cancelled();
				if (forwardCancellation != null) {
					forwardCancellation.run();
				}
			});
		} catch (final IllegalArgumentException | IllegalStateException failure) {
			writeFailure(req, resp, null, 400, failure.getMessage());
			return;
		}
		QueryResponseHeartbeat heartbeat = null;
		try {
			// The callback handed to the heartbeat cancels this handle asynchronously.
			heartbeat = new QueryResponseHeartbeat(resp.getOutputStream(), () -> coordinator.cancelAsync(handle));
			final TupleResultBuilder builder = sectionBuilder(req, resp, heartbeat.getOutputStream());
			// sectionBuilder stored this writer; SectionOperation locks on it so that section
			// output and final writes never interleave.
			operation.writer = (WorkbenchPageResultWriter) req.getAttribute(
					"org.eclipse.rdf4j.workbench.pageResultWriter");
			// Heartbeat ticks emit explore-running progress metadata; the checked exception is
			// wrapped because the callback cannot declare it.
			builder.startResponseHeartbeat(heartbeat, () -> {
				try {
					builder.progressMetadata(Map.of("explore-running", Boolean.TRUE));
				} catch (final QueryResultHandlerException failure) {
					throw new IllegalStateException(failure);
				}
			});
			final QueryResponseHeartbeat activeHeartbeat = heartbeat;
			final Semaphore admission = admission(selection.count);
			// Any throwable from the worker goes to failed, which records it only while the handle
			// is still active.
			operation.start(() -> {
				try {
					executeSection(req, selection, id, builder, activeHeartbeat, handle, remoteStarted,
							operation, admission, started);
				} catch (final Throwable failure) {
					operation.failed(handle, failure);
				}
			});
			SectionOutcome outcome;
			try {
				// Waits at most the remaining budget, clamped to zero. On timeout, expire records
				// TIMED_OUT unless an outcome already exists, and the second get returns whichever
				// outcome won.
				outcome = operation.result.get(Math.max(0L, remainingNanos(started)), TimeUnit.NANOSECONDS);
			} catch (final TimeoutException timeout) {
				operation.expire(handle);
				outcome = operation.result.get();
			}
			// CANCELLED writes nothing more, and SUCCESS has already been ended by the worker.
			if (outcome == SectionOutcome.TIMED_OUT) {
				heartbeat.stop();
				writeFailure(req, resp, heartbeat, 504, BrowseList.timedOutMessage("Exploring"));
			}
		} catch (final ExecutionException failure) {
			final Throwable cause = failure.getCause();
			// Errors propagate unchanged, with no failure record written.
			if (cause instanceof Error error) {
				throw error;
			}
			if (heartbeat != null) {
				heartbeat.stop();
			}
			// The budget running out during admission or before the query gives 504, invalid input
			// gives 400, and anything else gives 502 with the cause's message or a fallback.
			if (cause instanceof OperationTimedOutException) {
				writeFailure(req, resp, heartbeat, 504, BrowseList.timedOutMessage("Exploring"));
			} else if (cause instanceof BadRequestException) {
				writeFailure(req, resp, heartbeat, 400, cause.getMessage());
			} else {
				LOGGER.warn("Explore query failed", cause);
				final String message = cause == null ? null : cause.getMessage();
				writeFailure(req, resp, heartbeat, 502,
						message == null || message.isBlank() ? "Explore query failed" : message);
			}
		} catch (final InterruptedException failure) {
			// The waiting thread was interrupted, so the section is cancelled and the interrupt
			// flag restored before rethrowing.
			operation.cancelAsync(handle);
			Thread.currentThread().interrupt();
			throw failure;
		} finally {
			if (heartbeat != null) {
				heartbeat.stop();
			}
			// The handle is released from the coordinator on every path.
			coordinator.complete(handle);
		}
	}

	private void executeSection(final WorkbenchRequest req, final SectionRequest selection, final String id,
			final TupleResultBuilder builder, final QueryResponseHeartbeat heartbeat,
			final CancellableOperationCoordinator.Handle handle, final AtomicBoolean remoteStarted,
			final SectionOperation operation, final Semaphore admission, final long started) throws Exception {
		final long remaining = remainingNanos(started);
		// A permit is awaited for no longer than the budget that remains; failing to get one
		// counts as a timeout.
		if (remaining <= 0L || !admission.tryAcquire(remaining, TimeUnit.NANOSECONDS)) {
			throw new OperationTimedOutException(BrowseList.timedOutMessage("Exploring"));
		}
		try {
			// These repeated checks let a section cancelled or expired between steps stop before
			// doing more work.
			if (!operation.active(handle)) {
				return;
			}
			final Value resource = req.getValue("resource");
			if (!operation.active(handle)) {
				return;
			}
			if (resource == null) {
				throw new BadRequestException("Missing parameter: resource");
			}
			// Returns false without caching when the handle is already inactive.
			final boolean physical = physical(handle);
			// A false result means cancel or expiry already owns the response, so nothing more is
			// written.
			if (!operation.publish(handle, () -> {
				builder.start(selection.variables());
				builder.metadata("explore-resource", WorkbenchValueEncoder.encode(resource));
				builder.metadata("explore-graph-mode", physical ? "physical" : "dataset");
				builder.metadata("explore-section", selection.section.name);
				builder.metadata("explore-kind", selection.count ? "count" : "rows");
				builder.metadata(REQUEST_ID, id);
				// Only row requests carry the row limit.
				if (!selection.count) {
					builder.metadata("explore-limit", selection.limit);
				}
			})) {
				return;
			}

			try (RepositoryConnection connection = repository.getConnection()) {
				if (!operation.active(handle)) {
					return;
				}
				connection.setParserConfig(NON_VERIFYING_PARSER_CONFIG);
				// Enabled before the value factory is read and handed to repositoryOrigins.
				TupleResultBuilder.enableRepositoryOrigins(connection);
				final ValueFactory valueFactory = connection.getValueFactory();
				if (!operation.publish(handle, () -> builder.repositoryOrigins(valueFactory))) {
					return;
				}
				// Runs the query under the handle and activates a QueryRequestContext for its
				// request id, closing it afterwards.
				coordinator.execute(handle, connection,
						current -> QueryRequestContext.activate(current.getRequestId())::close, () -> {
							try {
								runQuery(req, selection, resource, connection, builder, handle, remoteStarted,
										started, operation, physical);
								return null;
							} catch (final Throwable failure) {
								// Lets checked exceptions from runQuery pass through the callback
								// unchanged, to reach operation.failed through the worker's catch.
								throw sneakyThrow(failure);
							}
						});
			}
			// The heartbeat is stopped before succeeded writes the end of the result.
			heartbeat.stop();
			operation.succeeded(handle, () -> {
				builder.end();
				heartbeat.complete();
			});
		} finally {
			// The permit is returned on every path once admission succeeded, including early
			// returns on cancellation.
			admission.release();
		}
	}

	@FunctionalInterface
	private interface SectionPublication {
		void run() throws Exception;
	}

	/**
	 * SUCCESS is set after the worker ends the response, CANCELLED after a cancel or an inactive
	 * handle, and TIMED_OUT by expire.
	 */
	private enum SectionOutcome {
		SUCCESS, CANCELLED, TIMED_OUT
	}

	/**
	 * Only the first completion of result counts. State changes lock this, and writes lock writer
	 * and then this, always in that order, so no output follows a cancel or expiry.
	 */
	private final class SectionOperation {
		private final CompletableFuture<SectionOutcome> result = new CompletableFuture<>();
		private WorkbenchPageResultWriter writer;
		/**
		 * Set by start and used only to interrupt the worker.
		 */
		private Thread worker;

		private synchronized void start(final Runnable action) {
			// An operation already cancelled before the worker launches never starts it.
			if (!result.isDone()) {
				worker = Thread.ofVirtual().name("rdf4j-explore-section").start(action);
			}
		}

		private synchronized boolean active(final CancellableOperationCoordinator.Handle handle) {
			return !result.isDone() && handle.isActive();
		}

		private boolean publish(final CancellableOperationCoordinator.Handle handle,
				final SectionPublication publication) throws Exception {
			// Checking the handle and writing in one critical section means cancelled and expire,
			// which take this lock, cannot complete between the check and the write.
			synchronized (writer) {
				synchronized (this) {
					if (!active(handle)) {
						return false;
					}
					publication.run();
					return true;
				}
			}
		}

		private void succeeded(final CancellableOperationCoordinator.Handle handle,
				final SectionPublication publication) throws Exception {
			synchronized (writer) {
				synchronized (this) {
					// If the handle went inactive, the end of the result is not written and the
					// outcome is CANCELLED.
					if (active(handle)) {
						publication.run();
						result.complete(SectionOutcome.SUCCESS);
					} else {
						result.complete(SectionOutcome.CANCELLED);
					}
				}
			}
		}

		private synchronized void failed(final CancellableOperationCoordinator.Handle handle,
				final Throwable failure) {
			// An exception after the handle went inactive, for example one caused by the cancel
			// interrupt, is treated as cancellation. If result is already complete, neither call
			// changes it.
			if (handle.isActive()) {
				result.completeExceptionally(failure);
			} else {
				result.complete(SectionOutcome.CANCELLED);
			}
		}

		private synchronized void cancelled() {
			// Only the call that completes the future interrupts, so repeated cancels interrupt
			// the worker once.
			if (result.complete(SectionOutcome.CANCELLED)) {
				interruptWorker();
			}
		}

		private synchronized void cancelAsync(final CancellableOperationCoordinator.Handle handle) {
			// Used when the waiting request thread is interrupted.
			if (!result.isDone()) {
				coordinator.cancelAsync(handle);
				cancelled();
			}
		}

		private synchronized void expire(final CancellableOperationCoordinator.Handle handle) {
			if (!result.isDone()) {
				coordinator.cancelAsync(handle);
				result.complete(SectionOutcome.TIMED_OUT);
				interruptWorker();
			}
		}

		private void interruptWorker() {
			// Never interrupts the calling thread, so a cancel that runs on the worker itself does
			// not set its own interrupt flag.
			if (worker != null && worker != Thread.currentThread()) {
				worker.interrupt();
			}
		}
	}

	private void runQuery(final WorkbenchRequest req, final SectionRequest selection, final Value resource,
			final RepositoryConnection connection, final TupleResultBuilder builder,
			final CancellableOperationCoordinator.Handle handle, final AtomicBoolean remoteStarted,
			final long started, final SectionOperation operation, final boolean physical) throws Exception {
		if (!operation.active(handle)) {
			return;
		}
		final long remaining = remainingNanos(started);
		// The admission wait may have used up the budget.
		if (remaining <= 0L) {
			throw new OperationTimedOutException(BrowseList.timedOutMessage("Exploring"));
		}
		// Rounds the remaining time up to whole seconds, at least 1 and capped at
		// Integer.MAX_VALUE. For example, 1.2 s gives toSeconds(1_199_999_999) + 1 = 2, exactly 2
		// s gives 1 + 1 = 2, and 1 ns gives 0 + 1 = 1.
		final int seconds = (int) Math.max(1L, Math.min(Integer.MAX_VALUE,
				TimeUnit.NANOSECONDS.toSeconds(remaining - 1L) + 1L));
		// The query depends on section, kind, scope, limit, graph mode, resource and the language
		// parameters.
		final ExploreQuery spec = ExploreQuery.create(selection.section, selection.count, selection.scope,
				selection.limit, physical, resource, req.getParameterValues("language"),
				connection.getValueFactory());
		final TupleQuery query = spec.prepare(connection, seconds);
		if (!operation.active(handle)) {
			return;
		}
		// Set only after prepare, so a cancel before this point is never sent to the remote
		// server.
		remoteStarted.set(true);
		if (!operation.active(handle)) {
			return;
		}
		try (TupleQueryResult result = query.evaluate()) {
			// A count expects a first row binding total to a non-negative integer literal; any
			// other result is a RepositoryException, reported as 502.
			if (selection.count) {
				if (!result.hasNext()) {
					throw new RepositoryException("Explore count did not return a value");
				}
				final Value total = result.next().getValue("total");
				if (total instanceof Literal literal) {
					final BigInteger count = literal.integerValue();
					if (count.signum() < 0) {
						throw new RepositoryException("Explore count was negative");
					}
					// Published as a decimal string, so values beyond the long range survive.
					operation.publish(handle, () -> builder.metadata("explore-count", count.toString()));
					return;
				}
				throw new RepositoryException("Explore count did not return an integer");
			}
			final String[] variables = selection.variables();
			// Rows stop at the limit, when the handle goes inactive, or when the results run out.
			for (int emitted = 0; emitted < selection.limit && handle.isActive() && result.hasNext(); emitted++) {
				final BindingSet row = result.next();
				// Ordered like the variables, with null for an unbound variable.
				final Value[] values = new Value[variables.length];
				for (int i = 0; i < variables.length; i++) {
					values[i] = row.getValue(variables[i]);
				}
				// The cast makes the array itself the varargs argument.
				if (!operation.publish(handle, () -> builder.result((Object[]) values))) {
					return;
				}
			}
		}
	}

	private Semaphore admission(final boolean count) {
		// Counts allow 8 concurrent requests per repository and rows allow 32. Fair semaphores
		// grant permits in arrival order.
		final Map<Repository, Semaphore> limits = count ? COUNT_ADMISSION : PAGE_ADMISSION;
		final int maximum = count ? 8 : 32;
		// This is the same monitor the synchronized map uses, so check and insert happen as one
		// step.
		synchronized (limits) {
			return limits.computeIfAbsent(repository, ignored -> new Semaphore(maximum, true));
		}
	}

	private long remainingNanos(final long started) {
		// Becomes negative once the budget is spent.
		return TimeUnit.MILLISECONDS.toNanos(budgetMillis) - (System.nanoTime() - started);
	}

	private boolean physical(final CancellableOperationCoordinator.Handle handle)
			throws InterruptedException {
		// Double-checked: the unlocked volatile read spares the lock once a mode is cached.
		Boolean mode = physicalGraphMode;
		if (mode == null) {
			graphModeLock.lockInterruptibly();
			try {
				mode = physicalGraphMode;
				if (mode == null) {
					// An inactive handle gets false without computing the mode.
					if (handle != null && !handle.isActive()) {
						return false;
					}
					mode = ExploreGraphMode.physical(repository, manager,
							info == null ? null : info.getId());
					// A mode computed while being cancelled or interrupted is used for this call
					// but not cached, so a later request computes it again.
					if ((handle == null || handle.isActive()) && !Thread.currentThread().isInterrupted()) {
						physicalGraphMode = mode;
					}
				}
			} finally {
				graphModeLock.unlock();
			}
		}
		return mode;
	}

	private TupleResultBuilder sectionBuilder(final WorkbenchRequest req, final HttpServletResponse resp,
			final OutputStream output) throws IOException, QueryResultHandlerException {
		// Writes the response header data before any NDJSON output.
		WorkbenchPageProtocol.configureDynamicPageResponse(resp);
		resp.setContentType("application/vnd.rdf4j.workbench+ndjson; charset=UTF-8");
		final WorkbenchPageResultWriter writer = new WorkbenchPageResultWriter(output);
		// section and writeFailure read the writer back from this attribute.
		req.setAttribute("org.eclipse.rdf4j.workbench.pageResultWriter", writer);
		writer.view("explore");
		writer.metadata("server-identity",
				req.getAttribute("org.eclipse.rdf4j.workbench.serverIdentity"));
		writer.metadata("server-user", req.getAttribute("org.eclipse.rdf4j.workbench.serverUser"));
		return new TupleResultBuilder(writer, SimpleValueFactory.getInstance());
	}

	private void writeFailure(final WorkbenchRequest req, final HttpServletResponse resp,
			final QueryResponseHeartbeat heartbeat, final int status, final String message)
			throws IOException, QueryResultHandlerException {
		// A committed response keeps its status, and the failure is then reported only inside the
		// stream.
		if (!resp.isCommitted()) {
			resp.setStatus(status);
		}
		Object existing = req.getAttribute("org.eclipse.rdf4j.workbench.pageResultWriter");
		if (!(existing instanceof WorkbenchPageResultWriter)) {
			// A full-document request that does not ask for page data gets a plain servlet error
			// page.
			if (!hasRequestParameter(req, "section") && !WorkbenchPageProtocol.requestsPageData(req)) {
				resp.sendError(status, message);
				return;
			}
			// Builds and starts a page writer, on the heartbeat stream when there is one, so the
			// error record follows a valid header.
			final TupleResultBuilder builder = sectionBuilder(req, resp,
					heartbeat == null ? resp.getOutputStream() : heartbeat.getOutputStream());
			builder.start();
			existing = req.getAttribute("org.eclipse.rdf4j.workbench.pageResultWriter");
		}
		((WorkbenchPageResultWriter) existing).error(status, message == null ? "Explore request failed" : message);
		if (heartbeat != null) {
			// Marks the heartbeat stream complete after the error record.
			heartbeat.complete();
		}
	}

	@Override
	protected void doPost(final WorkbenchRequest req, final HttpServletResponse resp) throws IOException {
		// Only cancellation is accepted by POST.
		if (!"cancel-query".equals(req.getParameter("action"))) {
			resp.sendError(400, "Expected action=cancel-query");
			return;
		}
		final String id = requestId(req);
		if (id == null) {
			resp.sendError(400, "Missing parameter: " + REQUEST_ID);
			return;
		}
		try {
			coordinator.cancel(repositoryScope(), id);
			resp.setStatus(204);
		} catch (final CancellableOperationCoordinator.CancellationException failure) {
			// An id unknown to the remote server is reported as 204, like a successful cancel;
			// other cancellation failures give 502.
			if (failure.getCause() instanceof RDF4JProtocolSession.QueryCancellationNotFoundException) {
				resp.setStatus(204);
			} else {
				resp.sendError(502, failure.getMessage());
			}
		}
	}

	private static String requestId(final WorkbenchRequest request) {
		final String id = request.getParameter(REQUEST_ID);
		// Trimmed, with blank treated as absent.
		return id == null || id.isBlank() ? null : id.trim();
	}

	private static boolean hasRequestParameter(final WorkbenchRequest request, final String name) {
		// Presence counts even when the parameter's value is empty.
		return request.getParameterValues(name) != null;
	}

	private String repositoryScope() {
		// Empty when there is no repository id, so all such servlets share one coordinator scope.
		return info == null || info.getId() == null ? "" : info.getId();
	}

	private Runnable remoteCancellation(final String id, final AtomicBoolean remoteStarted) {
		final Set<Repository> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		// Walks the delegation chain until it ends; the identity set stops the walk on a cycle.
		// The first HTTPRepository found is used.
		for (Repository current = repository; current != null && visited.add(current);
				current = current instanceof DelegatingRepository wrapper ? wrapper.getDelegate() : null) {
			if (current instanceof HTTPRepository http) {
				return () -> {
					// Nothing is sent before runQuery has reached evaluation.
					if (remoteStarted.get()) {
						try {
							http.cancelQuery(id);
						} catch (final RepositoryException failure) {
							// Remote failures are wrapped so the coordinator and doPost can tell
							// them apart.
							throw new CancellableOperationCoordinator.CancellationException(
									"Remote Explore cancellation failed for request " + id, failure);
						}
					}
				};
			}
		}
		return null;
	}

	@Override
	public void destroy() {
		try {
			// super.destroy runs even when shutdown throws.
			coordinator.shutdown();
		} finally {
			super.destroy();
		}
	}

	/**
	 * Rethrows any throwable unchecked, so checked exceptions can pass through callbacks that do not declare them.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	private record SectionRequest(ExploreQuery.Section section, boolean count, String scope, int limit) {
		/**
		 * For example, section=graph with kind=count and scope=named is accepted, while any rows
		 * request that carries a scope is rejected. A role count for any section other than GRAPH
		 * needs scope default or named.
		 */
		static SectionRequest parse(final WorkbenchRequest req) throws BadRequestException {
			final ExploreQuery.Section section = ExploreQuery.Section.find(req.getParameter("section"));
			if (section == null) {
				throw new BadRequestException("Unknown Explore section");
			}
			final String kind = req.getParameter("kind");
			if (!"rows".equals(kind) && !"count".equals(kind)) {
				throw new BadRequestException("Explore kind must be rows or count");
			}
			final boolean count = "count".equals(kind);
			// Sections marked scalar have no count request.
			if (count && section.scalar()) {
				throw new BadRequestException("Labels and comments have no count request");
			}
			final String scope = hasRequestParameter(req, "scope") ? req.getParameter("scope") : null;
			if (count && section.role() && section != ExploreQuery.Section.GRAPH) {
				if (!"default".equals(scope) && !"named".equals(scope)) {
					throw new BadRequestException("A role count requires default or named scope");
				}
			} else if (scope != null && (!count || section != ExploreQuery.Section.GRAPH
					|| !"named".equals(scope))) {
				throw new BadRequestException("Scope is not valid for this Explore request");
			}
			final String load = hasRequestParameter(req, "load") ? req.getParameter("load") : "initial";
			if (!"initial".equals(load) && !"more".equals(load)) {
				throw new BadRequestException("Explore load must be initial or more");
			}
			// A count may not carry a load parameter, even initial.
			if (count && hasRequestParameter(req, "load")) {
				throw new BadRequestException("A count request cannot select a load tier");
			}
			// Scalar sections take 1 row, "more" up to 1,000,000, and "initial" up to 10,000.
			final int limit = section.scalar() ? 1
					: "more".equals(load) ? ExploreQuery.MORE_LIMIT : ExploreQuery.INITIAL_LIMIT;
			return new SectionRequest(section, count, scope, limit);
		}

		String[] variables() {
			// A count has no row columns, only the explore-count metadata.
			return count ? new String[0] : section.role() ? ROLE_VARIABLES : VALUE_VARIABLES;
		}
	}
}
