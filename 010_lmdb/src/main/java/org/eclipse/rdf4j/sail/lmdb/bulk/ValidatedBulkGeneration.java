package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.nio.file.Path;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Internal proof that one generation directory passed bulk validation.
 */
@InternalUseOnly
public final class ValidatedBulkGeneration {

	private final Path directory;
	private final long statements;
	/**
	 * -1 marks an unbound transaction marker.
	 */
	private long valueTransaction = -1L;
	private long tripleTransaction = -1L;

	ValidatedBulkGeneration(Path directory, long statements) {
		// Stored normalized so requireDirectory compares normalized forms on both sides.
		this.directory = directory.toAbsolutePath().normalize();
		this.statements = statements;
	}

	/** Rejects any candidate directory other than the one this generation belongs to. */
	public void requireDirectory(Path candidate) {
		if (!directory.equals(candidate.toAbsolutePath().normalize())) {
			throw new IllegalArgumentException("Bulk completion authority belongs to a different generation");
		}
	}

	public long statements() {
		return statements;
	}

	/**
	 * Binds the value and triple write transaction markers produced by the native imports.
	 *
	 * <p>
	 * The markers can be bound only once.
	 */
	public void bindNativeTransactions(long values, long triples) {
		// "Bound" means either marker is non-negative, so this check depends on the -1 initial
		// values.
		if (valueTransaction >= 0 || tripleTransaction >= 0) {
			throw new IllegalStateException("Bulk completion authority was already consumed");
		}
		valueTransaction = values;
		tripleTransaction = triples;
	}

	public long valueTransaction() {
		return valueTransaction;
	}

	public long tripleTransaction() {
		return tripleTransaction;
	}
}
