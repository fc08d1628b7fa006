package org.eclipse.rdf4j.sail.base;

import java.util.List;

/**
 * A source whose pending changes can be frozen into retained batches ({@link SailSource#freezeForFlush()}) that a
 * store replays until they are published, for instance after it grew. The batches of one flush share a
 * {@link Context}, which names the sources that a replay reaches and the owner that may consume it.
 */
public interface FrozenFlush {

	/**
	 * Throws an {@link UnsupportedOperationException} where this source cannot freeze its flush.
	 */
	void checkFreezeSupport();

	/**
	 * Throws an {@link UnsupportedOperationException} where the source, a {@link FrozenFlush}, cannot freeze its
	 * flush.
	 */
	static void checkFreezeSupport(SailSource source) {
		((FrozenFlush) source).checkFreezeSupport();
	}

	/**
	 * A retained frozen batch.
	 */
	interface Batch extends SailSource.FlushBatch {

		Context context();

		/**
		 * The source into which a replay of this batch hands its changes.
		 */
		SailSource replayTarget();

		boolean hasStatementWork();
	}

	/**
	 * The shared state of the batches of one frozen flush.
	 */
	interface Context {

		/**
		 * The staged batches that a replay ends in.
		 */
		List<Batch> replayTerminals();

		void stage(Batch batch);

		/**
		 * Throws where the staged batches do not cover every source with pending changes.
		 */
		void validateReplayCoverage();

		Object replayOwner();

		boolean acceptsReplayOwner(Object owner);

		void releaseAttemptCleanup();
	}
}
