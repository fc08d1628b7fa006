/*
 * Records JFR spans for stages of native LMDB query execution, each tagged with the evaluation
 * identity and owner thread of a NativeCancellationToken. Three thread-locals let later and nested
 * stages on the same thread inherit that identity. Lexical spans and InputScope install the
 * current evaluation, token and input owner when created, and put back the saved values on close,
 * so they must close in reverse order of creation on the creating thread. Input stages ("scan" and
 * "expressions") go through an InputOwner, which starts each span lazily at most once and ends
 * them together. When the event type is not enabled, every entry point returns a no-op object (or
 * null from captureIdentity) and touches no thread-local.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.EventType;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * Stage timing emitted under the evaluation identity of a native cancellation token. These spans are inclusive by
 * nesting and must never be summed as exclusive CPU phases.
 */
@Name("org.eclipse.rdf4j.lmdb.NativeExecutionPhase")
@Label("LMDB native execution phase")
@Description("Inclusive stage lifetime; nested spans overlap and must not be summed as exclusive CPU time")
@Category({"RDF4J", "LMDB"})
@StackTrace(false)
@Enabled(false)
final class NativeExecutionPhaseEvent extends Event {
	// Looked up once so each entry point can skip all work while no recording enables this event,
	// which @Enabled(false) leaves off by default.
	private static final EventType TYPE = EventType
			.getEventType(NativeExecutionPhaseEvent.class);
	// Per-thread context set by lexical spans and input scopes: the evaluation id that nested
	// spans inherit, the token they inherit, and the input owner that inputStage and activateInput
	// feed. Each is restored from a saved value, not cleared, when its installer closes.
	private static final ThreadLocal<Long> CURRENT_EVALUATION = new ThreadLocal<>();
	private static final ThreadLocal<NativeCancellationToken> CURRENT_CANCELLATION = new ThreadLocal<>();
	private static final ThreadLocal<InputOwner> CURRENT_INPUT = new ThreadLocal<>();

	@Label("Evaluation identity")
	public long evaluationId;

	@Label("Evaluation entry thread identity")
	public long ownerThreadId;

	@Label("Phase")
	public String phase;

	@Label("Outcome")
	public String outcome;

	// A lexical span makes this token and its evaluation id the thread's current context until it
	// closes. Detached variants leave the thread-locals untouched, and nested variants prefer the
	// thread's current token over the argument when one is set.
	static Span start(String phase, NativeCancellationToken cancellation) {
		return start(phase, cancellation, false, true);
	}

	static Span startDetached(String phase, NativeCancellationToken cancellation) {
		return start(phase, cancellation, false, false);
	}

	static Span startNested(String phase, NativeCancellationToken cancellation) {
		return start(phase, cancellation, true, true);
	}

	static Span startNestedDetached(String phase, NativeCancellationToken cancellation) {
		return start(phase, cancellation, true, false);
	}

	// With no current token on this thread, a newly created token supplies the identity, so the
	// span is not tied to any enclosing evaluation.
	static Span startNestedDetached(String phase) {
		if (!TYPE.isEnabled()) {
			return Span.DISABLED;
		}
		NativeCancellationToken owner = CURRENT_CANCELLATION.get();
		return startNestedDetached(phase, owner == null ? new NativeCancellationToken() : owner);
	}

	// When disabled this returns the shared instance whose null phase turns start into a no-op.
	static Coalesced coalesced(String phase, NativeCancellationToken cancellation) {
		return TYPE.isEnabled() ? new Coalesced(phase, cancellation) : Coalesced.DISABLED;
	}

	static Span startNested(String phase, NativeLmdbQuerySource source) {
		return TYPE.isEnabled() ? startNested(phase, NativeCancellationToken.forSource(source))
				: Span.DISABLED;
	}

	// Prefers the thread's current token over the source's, so work done later can be reported
	// under the evaluation that was active at capture. Returns null when disabled, and
	// startDetached(phase, identity) treats null as disabled.
	static Identity captureIdentity(NativeLmdbQuerySource source) {
		if (!TYPE.isEnabled()) {
			return null;
		}
		NativeCancellationToken current = CURRENT_CANCELLATION.get();
		return new Identity(current == null ? NativeCancellationToken.forSource(source) : current);
	}

	static Span startDetached(String phase, Identity identity) {
		if (!TYPE.isEnabled() || identity == null) {
			return Span.DISABLED;
		}
		return startDetached(phase, identity.cancellation);
	}

	record Identity(NativeCancellationToken cancellation) {
		long evaluationId() {
			return cancellation.evaluationId();
		}
	}

	/**
	 * Owner of the two input regions ("scan" and "expressions"). Each region's span is started detached the first
	 * time it is activated.
	 */
	static InputOwner inputOwner(NativeCancellationToken cancellation) {
		return TYPE.isEnabled() ? new InputOwner(cancellation) : InputOwner.DISABLED;
	}

	// Reuses the thread's active owner when it has the same evaluation id, so nested scopes share
	// one pair of input spans and only the scope that created the owner (owns true) completes and
	// closes them. Otherwise a new owner is created and this scope owns it.
	static InputScope inputScope(NativeCancellationToken cancellation) {
		if (!TYPE.isEnabled()) {
			return InputScope.DISABLED;
		}
		InputOwner active = CURRENT_INPUT.get();
		if (active != null && active.cancellation.evaluationId() == cancellation.evaluationId()) {
			return new InputScope(active, active, false);
		}
		return new InputScope(new InputOwner(cancellation), active, true);
	}

	// Inside a matching input scope the owner records the stage once and the caller gets the no-op
	// span, so closing that span does not end the shared one. Outside any scope the stage becomes
	// a standalone detached span.
	static Span inputStage(String phase, NativeCancellationToken cancellation) {
		if (!TYPE.isEnabled()) {
			return Span.DISABLED;
		}
		InputOwner owner = CURRENT_INPUT.get();
		if (owner != null && owner.cancellation.evaluationId() == cancellation.evaluationId()) {
			owner.activate(phase);
			return Span.DISABLED;
		}
		return startDetached(phase, cancellation);
	}

	// Has no effect outside an input scope of the same evaluation id.
	static void activateInput(String phase, NativeCancellationToken cancellation) {
		if (TYPE.isEnabled()) {
			InputOwner owner = CURRENT_INPUT.get();
			if (owner != null && owner.cancellation.evaluationId() == cancellation.evaluationId()) {
				owner.activate(phase);
			}
		}
	}

	// Marks "scan" when the kernel reads stored data, meaning a requirement count is positive or a
	// key domain has no literal. Marks "expressions" when the bindings carry hooks or residual
	// filters, or the pipeline has a filter, bind or exists node. For example, a kernel with one
	// scan and a FilterCompareId node activates both.
	static void kernelInput(LmdbNativeKernelIr.Kernel kernel, LmdbNativeKernelBindings bindings,
			NativeCancellationToken cancellation) {
		if (!TYPE.isEnabled()) {
			return;
		}
		LmdbNativeKernelIr.Requirements r = kernel.requirements;
		boolean readsSource = r.adjacencies > 0 || r.scans > 0 || r.nodePredicateViews > 0
				|| r.dynamicViews > 0 || r.wildcardViews > 0 || r.nodeDomainIntersections > 0
				|| r.typeMatrices > 0;
		for (LmdbNativeKernelBindings.DomainRequest request : bindings.keyDomains) {
			readsSource |= request.literal == null;
		}
		if (readsSource) {
			activateInput("scan", cancellation);
		}
		// Once expressions is active the pipeline walk could add nothing, so it is skipped.
		if (bindings.bindHooks.length != 0 || bindings.filterHooks.length != 0
				|| !bindings.residualFilters.isEmpty()) {
			activateInput("expressions", cancellation);
			return;
		}
		// The visitor may activate several times; activate starts the span only on the first call.
		LmdbNativeKernelIr.visitNodes(kernel.pipeline, node -> {
			if (node instanceof LmdbNativeKernelIr.FilterCompareId
					|| node instanceof LmdbNativeKernelIr.FilterEntryCompatible
					|| node instanceof LmdbNativeKernelIr.FilterInConstants
					|| node instanceof LmdbNativeKernelIr.FilterRangeUnsigned
					|| node instanceof LmdbNativeKernelIr.FilterDateCompare
					|| node instanceof LmdbNativeKernelIr.FilterFragmentCompare
					|| node instanceof LmdbNativeKernelIr.FilterValue
					|| node instanceof LmdbNativeKernelIr.FilterResidual
					|| node instanceof LmdbNativeKernelIr.BindAlias
					|| node instanceof LmdbNativeKernelIr.BindHook
					|| node instanceof LmdbNativeKernelIr.Exists) {
				activateInput("expressions", cancellation);
			}
		});
	}

	// Holds the lazily started scan and expressions spans for one evaluation. The DISABLED
	// instance has a null token, which makes enter, complete and close no-ops.
	static final class InputOwner implements AutoCloseable {
		private static final InputOwner DISABLED = new InputOwner(null);
		private final NativeCancellationToken cancellation;
		private Span scan;
		private Span expressions;
		private boolean completed;
		private boolean closed;

		private InputOwner(NativeCancellationToken cancellation) {
			this.cancellation = cancellation;
		}

		/**
		 * Installs this owner as the current input without taking ownership, so closing the
		 * returned scope restores the thread context but leaves the spans running.
		 */
		InputScope enter() {
			return cancellation == null ? InputScope.DISABLED
					: new InputScope(this, CURRENT_INPUT.get(), false);
		}

		/**
		 * Rejects any phase name other than the two known ones. Activation after close fails,
		 * since no one would end a span started then.
		 */
		private void activate(String phase) {
			if (closed) {
				throw new IllegalStateException("Native input phase owner is closed");
			}
			if ("scan".equals(phase)) {
				if (scan == null) {
					scan = startDetached(phase, cancellation);
				}
			} else if ("expressions".equals(phase)) {
				if (expressions == null) {
					expressions = startDetached(phase, cancellation);
				}
			} else {
				throw new IllegalArgumentException("Unknown native input phase: " + phase);
			}
		}

		/**
		 * Must be called before close for the spans to report COMPLETED; otherwise each reports
		 * CANCELLED or FAILED, depending on the token.
		 */
		void complete() {
			if (cancellation != null) {
				completed = true;
			}
		}

		@Override
		public void close() {
			if (cancellation == null || closed) {
				return;
			}
			// Set before ending the spans so a second close returns at once.
			closed = true;
			if (scan != null) {
				if (completed) {
					scan.complete();
				}
				scan.close();
			}
			if (expressions != null) {
				if (completed) {
					expressions.complete();
				}
				expressions.close();
			}
		}
	}

	// Installs an input owner with its evaluation id and token as the thread's current context,
	// saving the previous three values for close to put back.
	static final class InputScope implements AutoCloseable {
		private static final InputScope DISABLED = new InputScope(null, null, false);
		private final InputOwner owner;
		private final InputOwner previous;
		private final Long previousEvaluation;
		private final NativeCancellationToken previousCancellation;
		private final boolean owns;
		private boolean closed;

		private InputScope(InputOwner owner, InputOwner previous, boolean owns) {
			this.owner = owner;
			this.previous = previous;
			this.owns = owns;
			// The previous values are read before the set calls below; the disabled instance reads
			// and changes nothing.
			this.previousEvaluation = owner == null ? null : CURRENT_EVALUATION.get();
			this.previousCancellation = owner == null ? null : CURRENT_CANCELLATION.get();
			if (owner != null) {
				CURRENT_INPUT.set(owner);
				CURRENT_EVALUATION.set(owner.cancellation.evaluationId());
				CURRENT_CANCELLATION.set(owner.cancellation);
			}
		}

		void complete() {
			if (owns) {
				owner.complete();
			}
		}

		@Override
		public void close() {
			if (owner == null || closed) {
				return;
			}
			closed = true;
			// The finally block restores the thread context even when ending the owned spans
			// throws.
			try {
				if (owns) {
					owner.close();
				}
			} finally {
				if (previous == null) {
					CURRENT_INPUT.remove();
				} else {
					CURRENT_INPUT.set(previous);
				}
				if (previousEvaluation == null) {
					CURRENT_EVALUATION.remove();
				} else {
					CURRENT_EVALUATION.set(previousEvaluation);
				}
				restoreCancellation(previousCancellation);
			}
		}
	}

	// For nested spans, an existing thread token replaces the argument and an existing thread
	// evaluation id wins over the token's id. For example, with id 7 current and a token for id 9,
	// a nested span is recorded under 7 and a non-nested one under 9. The prior values are kept in
	// the Span so a lexical span can restore them.
	private static Span start(String phase, NativeCancellationToken cancellation, boolean nested,
			boolean lexical) {
		if (!TYPE.isEnabled()) {
			return Span.DISABLED;
		}
		NativeExecutionPhaseEvent event = new NativeExecutionPhaseEvent();
		Long previous = CURRENT_EVALUATION.get();
		NativeCancellationToken previousCancellation = CURRENT_CANCELLATION.get();
		if (nested && previousCancellation != null) {
			cancellation = previousCancellation;
		}
		event.evaluationId = nested && previous != null ? previous : cancellation.evaluationId();
		event.ownerThreadId = cancellation.ownerThreadId();
		event.phase = phase;
		event.begin();
		// Only lexical spans change the thread context; detached ones keep the prior values but
		// never use them.
		if (lexical) {
			CURRENT_EVALUATION.set(event.evaluationId);
			CURRENT_CANCELLATION.set(cancellation);
		}
		return new Span(event, cancellation, previous, previousCancellation, lexical);
	}

	private static void restoreCancellation(NativeCancellationToken previous) {
		if (previous == null) {
			CURRENT_CANCELLATION.remove();
		} else {
			CURRENT_CANCELLATION.set(previous);
		}
	}

	/** A detached span that is started at most once, on the first call to {@link #start()}. */
	static final class Coalesced implements AutoCloseable {
		/**
		 * A null phase marks the disabled instance.
		 */
		private static final Coalesced DISABLED = new Coalesced(null, null);
		private final String phase;
		private final NativeCancellationToken cancellation;
		private Span span;

		private Coalesced(String phase, NativeCancellationToken cancellation) {
			this.phase = phase;
			this.cancellation = cancellation;
		}

		void start() {
			if (phase != null && span == null) {
				span = startDetached(phase, cancellation);
			}
		}

		void complete() {
			if (span != null) {
				span.complete();
			}
		}

		@Override
		public void close() {
			if (span != null) {
				span.close();
			}
		}
	}

	// Commits an instant event with no begin or end and the caller's outcome, outside the Span
	// outcome rules.
	static void mark(String phase, NativeCancellationToken cancellation, String outcome) {
		if (!TYPE.isEnabled()) {
			return;
		}
		NativeExecutionPhaseEvent event = new NativeExecutionPhaseEvent();
		event.evaluationId = cancellation.evaluationId();
		event.ownerThreadId = cancellation.ownerThreadId();
		event.phase = phase;
		event.outcome = outcome;
		event.commit();
	}

	// The outcome is chosen at close. It is COMPLETED if complete was called and no resource
	// failure was reported. Otherwise it is CANCELLED when the token has published a cancellation,
	// and FAILED if not.
	static final class Span implements AutoCloseable {
		private static final Span DISABLED = new Span(null, null, null, null, false);
		private final NativeExecutionPhaseEvent event;
		private final NativeCancellationToken cancellation;
		private final Long previous;
		private final NativeCancellationToken previousCancellation;
		private final boolean lexical;
		private boolean completed;
		private boolean closed;
		private boolean resourceFailed;

		private Span(NativeExecutionPhaseEvent event, NativeCancellationToken cancellation,
				Long previous, NativeCancellationToken previousCancellation, boolean lexical) {
			this.event = event;
			this.cancellation = cancellation;
			this.previous = previous;
			this.previousCancellation = previousCancellation;
			this.lexical = lexical;
		}

		/**
		 * Ignored after close or after resourceFailed, so a later success cannot override a
		 * resource failure.
		 */
		void complete() {
			if (event != null && !closed && !resourceFailed) {
				completed = true;
			}
		}

		/**
		 * Clears any earlier completion, forcing a CANCELLED or FAILED outcome.
		 */
		void resourceFailed() {
			if (event != null) {
				resourceFailed = true;
				completed = false;
			}
		}

		@Override
		public void close() {
			if (event == null || closed) {
				return;
			}
			closed = true;
			event.end();
			event.outcome = completed ? "COMPLETED"
					: cancellation.cancellationPublished() ? "CANCELLED"
							: "FAILED";
			event.commit();
			// Puts back the context saved at start, so an enclosing lexical span keeps its
			// identity after this one closes.
			if (lexical) {
				if (previous == null) {
					CURRENT_EVALUATION.remove();
				} else {
					CURRENT_EVALUATION.set(previous);
				}
				restoreCancellation(previousCancellation);
			}
		}
	}
}
