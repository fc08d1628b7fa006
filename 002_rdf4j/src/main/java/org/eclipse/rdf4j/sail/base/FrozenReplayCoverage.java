package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * The replay coverage of one retained frozen flush context: its replay targets, whether any of them carries statement
 * work, and the owner checks for the replay.
 */
@InternalUseOnly
public final class FrozenReplayCoverage {

	/**
	 * The context whose terminals were read at construction time. Validation, the owner checks and
	 * attempt cleanup are all delegated to it.
	 */
	private final FrozenFlush.Context context;
	private final List<SailSource> targets;
	private final boolean statementWork;

	private FrozenReplayCoverage(final FrozenFlush.Context context) {
		this.context = context;
		final List<SailSource> replayTargets = new ArrayList<>();
		boolean statements = false;
		// Every replay terminal must name a target. One without a target aborts construction, so a
		// coverage never holds a partial target list. Statement work is true if any terminal
		// carries it.
		for (final FrozenFlush.Batch terminal : context.replayTerminals()) {
			final SailSource target = terminal.replayTarget();
			if (target == null) {
				throw new IllegalStateException("A retained terminal has no replay target");
			}
			replayTargets.add(target);
			statements |= terminal.hasStatementWork();
		}
		this.targets = List.copyOf(replayTargets);
		this.statementWork = statements;
	}

	/**
	 * Returns whether {@code source} is a {@link FrozenFlush} that supports freezing.
	 */
	public static boolean supports(final SailSource source) {
		if (!(source instanceof FrozenFlush)) {
			return false;
		}
		// Lack of freeze support is reported as an UnsupportedOperationException and mapped to
		// false. Any other exception propagates.
		try {
			FrozenFlush.checkFreezeSupport(source);
			return true;
		} catch (final UnsupportedOperationException e) {
			return false;
		}
	}

	/**
	 * Stages {@code batch} in its context when it is a retained frozen batch.
	 *
	 * @return the coverage descriptor, or {@code null} when {@code batch} is not a retained frozen batch
	 */
	public static FrozenReplayCoverage stage(final SailSource.FlushBatch batch) {
		if (batch instanceof FrozenFlush.Batch retainedBatch) {
			final FrozenFlush.Context context = retainedBatch.context();
			// Staging happens before the coverage is built, so the constructor reads the terminals
			// as they are after this batch was staged.
			context.stage(retainedBatch);
			return new FrozenReplayCoverage(context);
		}
		return null;
	}

	/** Validates the replay coverage of the context. */
	public void validate() {
		context.validateReplayCoverage();
	}

	/** Returns the ownership token of this replay. */
	public Object publicationOwner() {
		return context.replayOwner();
	}

	public List<SailSource> targets() {
		return targets;
	}

	public boolean hasStatementWork() {
		return statementWork;
	}

	/** Returns whether {@code owner} may consume this coverage. */
	public boolean acceptsOwner(final Object owner) {
		return context.acceptsReplayOwner(owner);
	}

	/** Releases the cleanup registered for the replay attempt. */
	public void releaseAttemptCleanup() {
		context.releaseAttemptCleanup();
	}
}
