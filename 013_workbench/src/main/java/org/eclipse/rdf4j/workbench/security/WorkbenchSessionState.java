package org.eclipse.rdf4j.workbench.security;

import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.rdf4j.workbench.proxy.WorkbenchServlet;

/**
 * Session-scoped Workbench servlets whose lifecycle is bound to the user's servlet session.
 */
public final class WorkbenchSessionState implements HttpSessionBindingListener, AutoCloseable {

	/**
	 * Guarded by this object's monitor.
	 */
	private final Map<String, Entry> servlets = new HashMap<>();
	private final Consumer<WorkbenchSessionState> closeListener;
	private boolean closed;

	/** Creates an empty session state whose close callback does nothing. */
	public WorkbenchSessionState() {
		this(ignored -> {
		});
	}

	/** Creates an empty session state with an explicit close callback. */
	public WorkbenchSessionState(Consumer<WorkbenchSessionState> closeListener) {
		this.closeListener = Objects.requireNonNull(closeListener, "closeListener");
	}

	/** Returns an active servlet lease, replacing and retiring an entry with a different credential marker. */
	public synchronized Lease acquire(String server, String credentialMarker, Supplier<WorkbenchServlet> factory) {
		Objects.requireNonNull(server, "server");
		Objects.requireNonNull(factory, "factory");
		if (closed) {
			throw new IllegalStateException("Workbench session state is closed");
		}
		Entry existing = servlets.get(server);
		// Reuse happens only for the same server with an equal marker, where two nulls count as
		// equal. Otherwise a new servlet replaces the old entry.
		if (existing != null && Objects.equals(existing.credentialMarker(), credentialMarker)) {
			return existing.acquire();
		}
		// The factory runs while this state's lock is held.
		WorkbenchServlet created = Objects.requireNonNull(factory.get(), "Workbench servlet factory result");
		Entry replacement = new Entry(credentialMarker, created);
		Entry replaced = servlets.put(server, replacement);
		if (replaced != null) {
			// The replaced servlet is destroyed only after its outstanding leases close.
			replaced.retire();
		}
		return replacement.acquire();
	}

	/** Removes one session-scoped servlet, deferring destruction until no request uses it. */
	public synchronized void remove(String server) {
		Entry removed = servlets.remove(server);
		if (removed != null) {
			removed.retire();
		}
	}

	/** Retires every servlet, e.g. when the containing HTTP session unbinds this state. */
	@Override
	public void close() {
		boolean notify;
		synchronized (this) {
			notify = !closed;
			if (notify) {
				closed = true;
				// Entries with live leases survive until their last release.
				servlets.values().forEach(Entry::retire);
				servlets.clear();
			}
		}
		// The callback runs once, outside the lock.
		if (notify) {
			closeListener.accept(this);
		}
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		close();
	}

	/** A servlet use; releasing it more than once has no further effect. */
	public final class Lease implements AutoCloseable {

		private final Entry entry;
		private boolean released;

		private Lease(Entry entry) {
			this.entry = entry;
		}

		public WorkbenchServlet servlet() {
			return entry.servlet();
		}

		@Override
		public void close() {
			// The lock is the outer state, because the entry counters are shared with acquire and
			// retire.
			synchronized (WorkbenchSessionState.this) {
				if (!released) {
					released = true;
					entry.release();
				}
			}
		}
	}

	private final class Entry {

		private final String credentialMarker;
		private final WorkbenchServlet servlet;
		private int activeRequests;
		private boolean retired;
		private boolean destroyed;

		private Entry(String credentialMarker, WorkbenchServlet servlet) {
			this.credentialMarker = credentialMarker;
			this.servlet = servlet;
		}

		private String credentialMarker() {
			return credentialMarker;
		}

		private WorkbenchServlet servlet() {
			return servlet;
		}

		private Lease acquire() {
			activeRequests++;
			return new Lease(this);
		}

		private void release() {
			activeRequests--;
			destroyIfUnused();
		}

		private void retire() {
			retired = true;
			destroyIfUnused();
		}

		private void destroyIfUnused() {
			// The destroyed flag makes destroy run at most once.
			if (retired && activeRequests == 0 && !destroyed) {
				destroyed = true;
				servlet.destroy();
			}
		}
	}
}
