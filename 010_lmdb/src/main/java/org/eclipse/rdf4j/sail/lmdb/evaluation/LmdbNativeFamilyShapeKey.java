/*
 * Groups physical variant keys by strategy family, execution mode and bound-mask class only. Being
 * a record, equality and hashing use exactly those three values, and toString joins them with
 * colons.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;

record LmdbNativeFamilyShapeKey(String strategyFamily,
		LmdbNativePhysicalVariantKey.ExecutionMode executionMode,
		int boundMaskClass) {

	LmdbNativeFamilyShapeKey {
		Objects.requireNonNull(strategyFamily, "strategyFamily");
		Objects.requireNonNull(executionMode, "executionMode");
	}

	static LmdbNativeFamilyShapeKey of(LmdbNativePhysicalVariantKey key) {
		return new LmdbNativeFamilyShapeKey(
				key.strategyFamily(), key.executionMode(), key.boundMaskClass());
	}

	@Override
	public String toString() {
		return strategyFamily + ":" + executionMode + ":" + boundMaskClass;
	}
}
