/*
 * A pure forwarder: each call goes to exactly one of the two delegates fixed at construction, and
 * no state of its own is kept between calls. The only thing that changes for rows with generated
 * keys is which delegate answers identity, hash and canonical-key questions.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;

/**
 * Key semantics of kernel hooks whose row takes generated keys: term identity, hashes and canonical keys come from
 * the generated-key authority; the kernel's filters, bindings, comparisons and numeric work stay with the hooks.
 */
final class NativeGeneratedKeyHooks implements KernelHooks {

	private final LmdbNativeKernelHooks hooks;
	private final NativeGeneratedKeyAuthority keys;

	NativeGeneratedKeyHooks(LmdbNativeKernelHooks hooks, NativeGeneratedKeyAuthority keys) {
		this.hooks = hooks;
		this.keys = keys;
	}

	/**
	 * Identical ids match at once. Otherwise the authority asks the query's authority, so a
	 * generated key equals another id only when that authority finds the same term.
	 */
	@Override
	public boolean sameRdfTerm(long left, long right) {
		return keys.sameRdfTerm(left, right);
	}

	@Override
	public boolean isBoundValue(long id) {
		return hooks.isBoundValue(id);
	}

	@Override
	public long rdfTermHash(long id) {
		return keys.rdfTermHash(id);
	}

	@Override
	public long termHashKey(long id) {
		return keys.termHashKey(id);
	}

	@Override
	public boolean supportsCanonicalTermKeys() {
		return keys.supportsCanonicalTermKeys();
	}

	/**
	 * The authority forwards this to the query's authority, which also resolves the runtime ids
	 * that generated keys are interned under.
	 */
	@Override
	public long canonicalTermKey(long id) {
		return keys.canonicalTermKey(id);
	}

	@Override
	public boolean testFilter(int filterId, long varA, long varB, long constC) {
		return hooks.testFilter(filterId, varA, varB, constC);
	}

	@Override
	public long computeBind(int bindId, long sourceSlot, long constC) {
		return hooks.computeBind(bindId, sourceSlot, constC);
	}

	/**
	 * Ordering stays with the wrapped hooks, as do numeric tests and accumulation.
	 */
	@Override
	public int compareValues(long left, long right) {
		return hooks.compareValues(left, right);
	}

	@Override
	public boolean isNumeric(long id) {
		return hooks.isNumeric(id);
	}

	@Override
	public double doubleValue(long id) {
		return hooks.doubleValue(id);
	}

	@Override
	public void accumulateNumeric(int aggregateId, int groupId, long valueId) {
		hooks.accumulateNumeric(aggregateId, groupId, valueId);
	}
}
