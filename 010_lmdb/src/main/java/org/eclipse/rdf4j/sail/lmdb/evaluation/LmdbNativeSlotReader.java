/*
 * Exposes one solution row as per-slot ids and turns an id into a decoded value. decodedValue
 * reads the id and asks termAuthority for its kind. resolveValue then sends ids of a non-STORE
 * kind to the authority and decodes the rest with the codec and the slot's position mask. Each
 * method other than id has a default that reports no extra data, so an implementation only has to
 * supply ids.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Read-only access to a native logical solution.
 */
@Experimental
interface LmdbNativeSlotReader {

    /**
     * This is the only method an implementation must provide.
     */
    long id(int slot);

    /**
     * Return a native path's result cell for the slot, or null when none is available.
     */
    @SuppressWarnings({ "java:S1452", "SameReturnValue" })
    default NativeResultCell summaryCell(int slot) {
        return null;
    }

    @SuppressWarnings("SameReturnValue")
    default int positionMask(int slot) {
        return 0;
    }

    /**
     * Decode a projected value directly.
     */
    @SuppressWarnings({ "java:S3776", "SameReturnValue" })
    default LmdbNativeValueCodec.DecodedValue decodedValue(int slot, LmdbNativeValueCodec codec, boolean assured) {
        long id = id(slot);
        NativeTermAuthority authority = termAuthority();
        // Without an authority, every id is treated as a store id and decoded by the codec.
        NativeIdKind kind = authority == null ? NativeIdKind.STORE : authority.kind(id);
        return resolveValue(id, codec, assured, authority, kind, positionMask(slot));
    }

    @SuppressWarnings({ "java:S107", "SameReturnValue" })
    static LmdbNativeValueCodec.DecodedValue resolveValue(long id, LmdbNativeValueCodec codec, boolean assured,
            NativeTermAuthority authority, NativeIdKind kind) {
        // This overload decodes with a position mask of 0.
        return resolveValue(id, codec, assured, authority, kind, 0);
    }

    @SuppressWarnings({ "java:S107", "SameReturnValue" })
    static LmdbNativeValueCodec.DecodedValue resolveValue(long id, LmdbNativeValueCodec codec, boolean assured,
            NativeTermAuthority authority, NativeIdKind kind, int positionMask) {
        if (authority != null && kind != NativeIdKind.STORE) {
            Value value = authority.valueOf(id);
            // An id the authority cannot resolve becomes the ERROR decoded value rather than null.
            return value == null ? LmdbNativeValueCodec.DecodedValue.ERROR : LmdbNativeValueCodec.fromValue(value);
        }
        // The assured flag only chooses which codec method decodes the id. Both receive the same
        // position mask.
        return assured ? codec.decodeAssured(id, positionMask) : codec.decode(id, positionMask);
    }

    /**
     * Optional authority for identities that are not store identities; store identities are decoded by the codec.
     */
    @SuppressWarnings({ "GrazieInspection", "SameReturnValue" })
    default NativeTermAuthority termAuthority() {
        return null;
    }

    @SuppressWarnings("SameReturnValue")
    default long logicalSolutionIdentity() {
        return 0L;
    }

    @SuppressWarnings("SameReturnValue")
    default SyntheticValueSource evaluationScope() {
        return null;
    }

    @SuppressWarnings("SameReturnValue")
    default NativeExpressionDomain.Scope expressionDomains() {
        return null;
    }

    @SuppressWarnings("SameReturnValue")
    default NativeCancellationToken expressionCancellation() {
        return null;
    }

    @SuppressWarnings("SameReturnValue")
    default NativeExpressionDomainPolicy.Decision expressionDomainDecision(Object carrier, NativeScalarPlan plan) {
        // The default reports no cached expression domain for any carrier or plan.
        return NativeExpressionDomainPolicy.Decision.UNCACHED;
    }

    @SuppressWarnings("SameReturnValue")
    default TupleExpr expressionTelemetryTarget() {
        return null;
    }
}
