package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * The term authority of an invocation whose plan takes generated keys: accepted computed values are interned
 * straight into the execution context's runtime-value table, without a store look-up, and every key comparison
 * goes through their canonical runtime keys. Every other question goes to the query's authority, which resolves
 * those runtime ids as well.
 */
final class NativeGeneratedKeyAuthority implements NativeTermAuthority, AutoCloseable {

	private final LmdbNativeTermAuthority base;
	private final NativeExecutionContext context;
	private volatile boolean closed;

	NativeGeneratedKeyAuthority(LmdbNativeTermAuthority base, NativeExecutionContext context) {
		this.base = base;
		this.context = context;
	}

	/** Interns a computed value as a generated key. */
	long intern(Value value) {
		if (closed) {
			throw new IllegalStateException("generated-key authority is closed");
		}
		return context.internGeneratedKey(value);
	}

	/** Interns the plain string literal of the label as a generated key. */
	long internString(String label) {
		return intern(SimpleValueFactory.getInstance().createLiteral(label));
	}

	@Override
	public Object token() {
		return base.token();
	}

	@Override
	public NativeIdKind kind(long id) {
		return base.kind(id);
	}

	@Override
	public long idOfOrIntern(Value value) {
		return base.idOfOrIntern(value);
	}

	@Override
	public Value valueOf(long id) {
		return base.valueOf(id);
	}

	@Override
	public NativeTermRef termRef(long id) {
		return base.termRef(id);
	}

	@Override
	public boolean sameRdfTerm(long id, long otherId) {
		return id == otherId || base.sameRdfTerm(id, otherId);
	}

	@Override
	public long rdfTermHash(long id) {
		return base.rdfTermHash(id);
	}

	@Override
	public boolean supportsCanonicalTermKeys() {
		return base.supportsCanonicalTermKeys();
	}

	@Override
	public long canonicalTermKey(long id) {
		return base.canonicalTermKey(id);
	}

	@Override
	public TermProbeDisposition probeDisposition(long sourceId) {
		return base.probeDisposition(sourceId);
	}

	@Override
	public long importId(NativeTermAuthority source, long sourceId) {
		return base.importId(source, sourceId);
	}

	@Override
	public void close() {
		closed = true;
	}
}
