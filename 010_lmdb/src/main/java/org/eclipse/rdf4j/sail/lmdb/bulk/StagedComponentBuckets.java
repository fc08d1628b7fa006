/*
 * Names the per-partition bucket files and writes one record for each staged value component: its
 * ordinal, component position and key bytes.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Bucket records that keep each staged value component together with its ordinal and component position.
 */
final class StagedComponentBuckets {

	static final String DIRECTORY_NAME = "staged-components";
	static final int COMPONENTS = 4;
	static final int CONTEXT_COMPONENT = 3;
	/**
	 * The header is 8 + 1 + 4 = 13 bytes. writeByte keeps only the component's low eight bits.
	 */
	static final int RECORD_HEADER_BYTES = Long.BYTES + Byte.BYTES + Integer.BYTES;

	private StagedComponentBuckets() {
	}

	static Path path(Path componentDirectory, int partition) {
		return componentDirectory.resolve(String.format(Locale.ROOT,
				"components-%05d.lz4", partition));
	}

	static void write(DataOutputStream output, long ordinal, int component, byte[] key)
			throws IOException {
		output.writeLong(ordinal);
		output.writeByte(component);
		output.writeInt(key.length);
		output.write(key);
	}
}
