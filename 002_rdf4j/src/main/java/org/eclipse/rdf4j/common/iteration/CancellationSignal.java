package org.eclipse.rdf4j.common.iteration;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * A cooperative query signal plus the ambient cancellation context of the current thread.
 *
 * <p>
 * Owning signals set the flag. Everything else can read it and inherit it from the enclosing signal.
 *
 * <p>
 * The ambient context lives in a thread local, so every entry point that re-binds a context must restore it in a
 * {@code finally} block.
 *
 */
public final class CancellationSignal implements BooleanSupplier {

	/**
	 * Never cancelled. Calling cancel on it does nothing, and it stands for "no parent" or "no
	 * ambient context".
	 */
	public static final CancellationSignal NONE = new CancellationSignal();

	/**
	 * The slot stores null, not NONE.
	 */
	private static final ThreadLocal<Slot> CURRENT = ThreadLocal.withInitial(Slot::new);
	/**
	 * Writes use release and reads use opaque access. A cancel becomes visible to pollers on other
	 * threads without further ordering.
	 */
	private static final VarHandle CANCELLED;

	static {
		try {
			CANCELLED = MethodHandles.lookup().findVarHandle(CancellationSignal.class, "cancelled", boolean.class);
		} catch (ReflectiveOperationException failure) {
			throw new ExceptionInInitializerError(failure);
		}
	}

	private final CancellationSignal parent;
	private final CancellationSignal[] dependencies;

	private boolean cancelled;

	public CancellationSignal() {
		parent = null;
		dependencies = null;
	}

	/**
	 * Creates an owned signal that also observes {@code parent}. The parent remains observational only.
	 */
	public CancellationSignal(CancellationSignal parent) {
		// A NONE parent is stored as null, so the parent walk stops there.
		this.parent = parent == NONE ? null : Objects.requireNonNull(parent, "parent");
		dependencies = null;
	}

	private CancellationSignal(CancellationSignal[] dependencies) {
		parent = null;
		this.dependencies = dependencies;
	}

	public void cancel() {
		if (dependencies != null) {
			throw new UnsupportedOperationException(
					"A combined cancellation view is read-only; cancel an owning signal");
		}
		if (this != NONE) {
			CANCELLED.setRelease(this, true);
		}
	}

	public boolean isCancelled() {
		// Checks this signal's flag, then any combined dependencies, then walks up the parent
		// chain.
		for (CancellationSignal signal = this; signal != null && signal != NONE; signal = signal.parent) {
			if ((boolean) CANCELLED.getOpaque(signal)) {
				return true;
			}
			if (signal.dependencies != null) {
				for (CancellationSignal dependency : signal.dependencies) {
					if ((boolean) CANCELLED.getOpaque(dependency)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns a cancellation source that is cancelled when either input is cancelled. The returned signal is read-only.
	 */
	public static CancellationSignal combine(CancellationSignal first, CancellationSignal second) {
		Objects.requireNonNull(first, "first");
		Objects.requireNonNull(second, "second");
		if (first == NONE && second == NONE) {
			return NONE;
		}

		List<CancellationSignal> dependencies = new ArrayList<>();
		IdentityHashMap<CancellationSignal, Boolean> seen = new IdentityHashMap<>();
		appendDependencies(first, dependencies, seen);
		appendDependencies(second, dependencies, seen);
		return new CancellationSignal(dependencies.toArray(CancellationSignal[]::new));
	}

	private static void appendDependencies(CancellationSignal signal, List<CancellationSignal> target,
			IdentityHashMap<CancellationSignal, Boolean> seen) {
		for (; signal != null && signal != NONE; signal = signal.parent) {
			if (signal.dependencies != null) {
				for (CancellationSignal dependency : signal.dependencies) {
					if (seen.put(dependency, Boolean.TRUE) == null) {
						target.add(dependency);
					}
				}
			} else if (seen.put(signal, Boolean.TRUE) == null) {
				target.add(signal);
			} else {
				// The signal was already added along with its ancestors, so the rest of the chain
				// is already present.
				return;
			}
		}
	}

	@Override
	public boolean getAsBoolean() {
		return isCancelled();
	}

	public static CancellationSignal current() {
		CancellationSignal signal = CURRENT.get().signal;
		return signal == null ? NONE : signal;
	}

	/**
	 * Installs {@code signal} as the ambient context and returns the previous one. Restore the result in a
	 * {@code finally} block.
	 */
	public static CancellationSignal swapCurrent(CancellationSignal signal) {
		Slot slot = CURRENT.get();
		CancellationSignal previous = slot.signal;
		// NONE is stored as null, matching what current() returns for an empty slot.
		slot.signal = signal == NONE ? null : signal;
		return previous == null ? NONE : previous;
	}

	/**
	 * Pass the value returned by swapCurrent.
	 */
	public static void restoreCurrent(CancellationSignal signal) {
		CURRENT.get().signal = signal == NONE ? null : signal;
	}

	private static final class Slot {

		private CancellationSignal signal;
	}
}
