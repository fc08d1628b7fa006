/*
 * Collects proposers for one decision point as LmdbNativeStrategy objects whose admit calls the
 * proposer lazily. Admit then applies the optional decorator, converts the proposal into a
 * candidate stamped with the shared fallback estimate and input spread, and marks terminal
 * fallbacks as last resort. Strategies read fallbackEstimate and inputSpread when admit runs, not
 * when they are offered, so setting them later still affects strategies already offered. A failure
 * after a proposal exists closes that proposal before the failure is rethrown.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * The concrete builder behind {@link LmdbNativeCandidateOffers}: each offered proposer becomes a
 * named strategy for one decision point, and a {@link #terminalFallback terminal fallback} yields
 * a last-resort candidate.
 */
final class LmdbNativeOffers<T> extends LmdbNativeCandidateOffers<T> {
    private final LmdbNativeDecisionPoint point;
    private final List<LmdbNativeStrategy<Void, T>> strategies = new ArrayList<>();
    private final UnaryOperator<LmdbNativeStrategyProposal<T>> attach;
    private LmdbNativeWork fallbackEstimate;
    private LmdbNativeRowSpread inputSpread = LmdbNativeRowSpread.EXACT;
    /**
     * One counter serves offers and terminal fallbacks, so generated ids never repeat. Example:
     * offer#1, then terminalFallback#2, then offer#3.
     */
    private int anonymous;

    LmdbNativeOffers(LmdbNativeDecisionPoint point) {
        this(point, null);
    }

    /**
     * With a decorator applied to each proposal before its {@link LmdbNativeCandidate} is built.
     */
    LmdbNativeOffers(LmdbNativeDecisionPoint point,
                     UnaryOperator<LmdbNativeStrategyProposal<T>> attach) {
        this.point = point;
        this.attach = attach;
    }

    /**
     * The fallback work handed to every candidate; an unknown estimate is dropped.
     */
    LmdbNativeOffers<T> fallbackEstimate(LmdbNativeWork estimate) {
        // An unknown estimate is stored as null, so candidates receive no fallback estimate at
        // all.
        this.fallbackEstimate = estimate != null && estimate.known() ? estimate : null;
        return this;
    }

    /**
     * The row spread stamped onto every candidate. Defaults to {@link LmdbNativeRowSpread#EXACT}.
     */
    LmdbNativeOffers<T> inputSpread(LmdbNativeRowSpread spread) {
        this.inputSpread = spread;
        return this;
    }

    @Override
    LmdbNativeCandidateOffers<T> offer(Proposer<T> proposer) {
        return offer(null, proposer);
    }

    LmdbNativeOffers<T> offer(String id, Proposer<T> proposer) {
        // The increment runs only when no id is given, so named offers do not consume a number.
        strategies.add(strategy(id == null ? "offer#" + (++anonymous) : id, proposer, false));
        return this;
    }

    @Override
    LmdbNativeCandidateOffers<T> terminalFallback(Proposer<T> proposer) {
        strategies.add(strategy("terminalFallback#" + (++anonymous), proposer, true));
        return this;
    }

    List<LmdbNativeStrategy<Void, T>> strategies() {
        // Returns an unmodifiable snapshot, so offers added afterwards do not appear in it.
        return List.copyOf(strategies);
    }

    private LmdbNativeStrategy<Void, T> strategy(
            String id, Proposer<T> proposer, boolean lastResort) {
        return new LmdbNativeStrategy<Void, T>() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public LmdbNativeDecisionPoint point() {
                return point;
            }

            @Override
            public LmdbNativeAdmission<T> admit(Void input) throws IOException {
                var proposal = proposer.propose();
                if (proposal == null) {
                    // Generated ids get a generic reason, while named strategies point to their
                    // own decline record. A caller id that starts with one of the generated
                    // prefixes also gets the generic text.
                    return LmdbNativeAdmission.declined(
                            id.startsWith("offer#") || id.startsWith("terminalFallback#")
                                    ? "Not applicable for this plan shape"
                                    : "Declined for this plan shape (see the strategy's own decline record)");
                }
                // The undecorated proposal is kept so that, if attach returns null, the resulting
                // failure still closes the proposal.
                LmdbNativeStrategyProposal<T> original = proposal;
                try {
                    if (attach != null) {
                        proposal = attach.apply(proposal);
                    }
                    var candidate = LmdbNativeStrategyProposal.candidate(proposal, fallbackEstimate)
                            .withInputSpread(inputSpread);
                    // A terminal fallback is admitted as the last-resort candidate.
                    return LmdbNativeAdmission.of(lastResort ? candidate.asLastResort() : candidate);
                } catch (RuntimeException | Error failure) {
                    // Closes the proposal and passes any close failure, together with the primary
                    // failure, to rethrowCloseFailureIfNotPrimary. If that returns normally, the
                    // primary failure is rethrown unchanged.
                    KernelRuntime.rethrowCloseFailureIfNotPrimary(
                            KernelRuntime.closeResource(proposal == null ? original : proposal, failure), failure);
                    throw failure;
                }
            }

            @Override
            public String toString() {
                // Example: an id of offer#1 gives "offer#1@" followed by the point's own string.
                return id + "@" + point;
            }
        };
    }
}
