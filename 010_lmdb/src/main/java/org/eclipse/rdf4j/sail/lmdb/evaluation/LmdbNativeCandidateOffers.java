package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

/**
 * Contract for offering one candidate per proposer as a chain of offers ending in a terminal fallback.
 */
abstract class LmdbNativeCandidateOffers<T> {

	/** Offers one candidate from the given proposer. */
	abstract LmdbNativeCandidateOffers<T> offer(LmdbNativeStrategyArbiter.Proposer<T> proposer) throws IOException;

	/**
	 * The terminal candidate of the chain.
	 */
	abstract LmdbNativeCandidateOffers<T> terminalFallback(LmdbNativeStrategyArbiter.Proposer<T> proposer);
}
