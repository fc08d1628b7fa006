/*
 * Asks the store format to pack a literal into a 64-bit id, returning 0 for non-literals and when
 * tryInline reports -1, so callers test for 0.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;

final class InlineValueCodec {

	private InlineValueCodec() {
	}

	static long tryEncode(Value value, LmdbStoreConfig config) {
		return tryEncode(value, LmdbStoreFormat.forNewStore(config));
	}

	static long tryEncode(Value value, LmdbStoreFormat format) {
		if (value instanceof Literal literal) {
			long id = format.tryInline(literal);
			return id == -1L ? 0L : id;
		}
		return 0L;
	}
}
