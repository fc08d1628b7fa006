/*
 * Holds one cell of a native result row: either an RDF term or a lexical summary that keeps only a
 * code-point length, each in a bound, unbound or error state. Unbound and error cells carry no
 * payload, so each kind returns shared instances for them. The value and codePointLength accessors
 * require a bound cell of the matching kind and throw otherwise.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;

import org.eclipse.rdf4j.model.Value;

final class NativeResultCell {
    enum Kind {
        RDF_TERM,
        LEXICAL_SUMMARY
    }

    enum State {
        BOUND,
        UNBOUND,
        ERROR
    }

    private static final NativeResultCell UNBOUND = new NativeResultCell(Kind.RDF_TERM, State.UNBOUND, null, 0L);
    private static final NativeResultCell ERROR = new NativeResultCell(Kind.RDF_TERM, State.ERROR, null, 0L);
    private static final NativeResultCell SUMMARY_UNBOUND = new NativeResultCell(
            Kind.LEXICAL_SUMMARY, State.UNBOUND, null, 0L);
    private static final NativeResultCell SUMMARY_ERROR = new NativeResultCell(
            Kind.LEXICAL_SUMMARY, State.ERROR, null, 0L);

    private final Kind kind;
    private final State state;
    private final Value value;
    private final long codePointLength;

    private NativeResultCell(Kind kind, State state, Value value, long codePointLength) {
        this.kind = kind;
        this.state = state;
        this.value = value;
        this.codePointLength = codePointLength;
    }

    static NativeResultCell term(Value value) {
        // Term cells reject null; their code-point length stays 0 and is never read, because
        // codePointLength rejects RDF_TERM cells.
        return new NativeResultCell(Kind.RDF_TERM, State.BOUND, Objects.requireNonNull(value, "RDF term"), 0L);
    }

    /**
     * Zero is accepted, for example for an empty lexical form; only negative lengths are rejected.
     */
    static NativeResultCell lexicalLength(long codePointLength) {
        if (codePointLength < 0L) {
            throw new IllegalArgumentException("Negative lexical code-point length");
        }
        return new NativeResultCell(Kind.LEXICAL_SUMMARY, State.BOUND, null, codePointLength);
    }

    /**
     * Without a kind, the RDF term variant is returned.
     */
    static NativeResultCell unbound() {
        return UNBOUND;
    }

    static NativeResultCell unbound(Kind kind) {
        return Objects.requireNonNull(kind) == Kind.RDF_TERM ? UNBOUND : SUMMARY_UNBOUND;
    }

    static NativeResultCell error() {
        return ERROR;
    }

    static NativeResultCell error(Kind kind) {
        return Objects.requireNonNull(kind) == Kind.RDF_TERM ? ERROR : SUMMARY_ERROR;
    }

    Kind kind() {
        return kind;
    }

    State state() {
        return state;
    }

    Value value() {
        // Also throws for unbound or error cells of the right kind, so callers must check state
        // first.
        require(Kind.RDF_TERM);
        return value;
    }

    long codePointLength() {
        require(Kind.LEXICAL_SUMMARY);
        return codePointLength;
    }

    private void require(Kind expected) {
        if (kind != expected || state != State.BOUND) {
            // For example, calling value on an unbound term cell reports "Expected bound RDF_TERM,
            // found UNBOUND RDF_TERM".
            throw new IllegalStateException("Expected bound " + expected + ", found " + state + " " + kind);
        }
    }
}
