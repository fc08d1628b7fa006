package org.eclipse.rdf4j.sail.lmdb.valueoverlay;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Reads a value store record that is not in the committed LMDB data, such as one of the open write transaction.
 */
@Experimental
@FunctionalInterface
public interface ValueStoreRecordVisitor<R> {

	R visit(Record record) throws IOException;

	/** An encoded value store record: its kind, reference id (namespace or datatype), language and lexical text. */
	@Experimental
	interface Record {

		ValueStoreRecordView.Kind kind();

		long referenceId();

		int direction();

		int lexicalByteLength();

		int languageByteLength();

		void copyLexical(int offset, byte[] target, int targetOffset, int length);

		void copyLanguage(byte[] target, int targetOffset);
	}
}
