package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Builds the {@link PartitionValueDictionary}: every distinct value of a partition, from the staged statements and
 * from the value dependencies, gets its id. Inlinable literals keep their inline id, predicates of the
 * {@link PredicateIdPlan} their planned id, and every other value the next ordinal of one counter that starts after
 * the plan's reserved range, typed as the store types it (namespace, IRI, literal, blank node, triple term).
 * Partitions are built in order, so the ids depend only on the input.
 */
final class PartitionValueDictionaryBuilder {

	private PartitionValueDictionaryBuilder() {
	}

	static PartitionValueDictionary build(CanonicalStagedInput staged, ValueDependencyBuckets dependencies,
			Path workspace, int partitionCount, long memoryBudgetBytes, int maxOpenFiles, LmdbStoreFormat format,
			BulkCompression compression, BooleanSupplier cancellationSignal, PredicateIdPlan predicateIdPlan,
			BulkTaskScheduler scheduler, PartitionConcurrencyController controller) throws IOException {
		Path directory = workspace.resolve("dictionary");
		ResolvedIdQuadSpool.deleteContents(directory);
		Files.createDirectories(directory);
		long nextOrdinal = PredicateIdPlan.RESERVED_IDS + 1L;
		long persisted = 0L;
		long inline = 0L;
		for (int partition = 0; partition < partitionCount; partition++) {
			Map<Key, Entry> entries = new HashMap<>();
			List<Entry> order = new ArrayList<>();
			CanonicalStagedInput.ValueVisitor collect = (ignored, routeHash, roles, key) -> {
				checkCancelled(cancellationSignal);
				Entry entry = entries.get(new Key(key));
				if (entry == null) {
					entry = new Entry(key);
					entries.put(new Key(key), entry);
					order.add(entry);
				}
				entry.roles |= roles;
			};
			staged.forEachPartitionValue(partition, collect);
			if (dependencies != null) {
				dependencies.forEachPartitionValue(partition, collect);
			}
			for (Entry entry : order) {
				if (CanonicalTermCodec.isNamespace(entry.key)) {
					entry.id = ValueIds.createId(ValueIds.T_NAMESPACE, nextOrdinal++);
					persisted++;
					continue;
				}
				Value value = CanonicalTermCodec.decode(entry.key);
				long id = InlineValueCodec.tryEncode(value, format);
				if (id != 0L) {
					entry.id = id;
					inline++;
					continue;
				}
				id = value instanceof IRI ? predicateIdPlan.idFor(entry.key) : 0L;
				if (id == 0L) {
					long ordinal = nextOrdinal++;
					id = switch (value) {
					case IRI iri -> ValueIds.createId(ValueIds.T_URI, ordinal);
					case BNode bNode -> ValueIds.createId(ValueIds.T_BNODE, ordinal);
					case Literal literal -> format.referenceId(ValueIds.T_LITERAL, ordinal, literal.getCoreDatatype());
					default -> ValueIds.createId(ValueIds.T_TRIPLE, ordinal);
					};
				}
				entry.id = id;
				persisted++;
			}
			writePartition(directory, partition, order);
		}
		return new PartitionValueDictionary(directory, partitionCount, persisted, inline);
	}

	/**
	 * The data file holds the entries in order as route hash, id, roles, key length and key; the index file is an
	 * open-addressing table of (route hash, data offset + 1) slots at least twice the entry count, probed linearly
	 * from {@link PartitionValueDictionary#slotIndex}.
	 */
	private static void writePartition(Path directory, int partition, List<Entry> entries) throws IOException {
		long capacity = Long.highestOneBit(Math.max(1L, entries.size() * 2L - 1L)) << 1;
		long[] slots = new long[(int) capacity * 2];
		long offset = 0L;
		try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(
				Files.newOutputStream(PartitionValueDictionary.dataPath(directory, partition)),
				PartitionValueDictionary.ENTRY_READER_BUFFER_BYTES))) {
			for (Entry entry : entries) {
				long routeHash = CanonicalTermCodec.routeHash64(entry.key);
				long slot = PartitionValueDictionary.slotIndex(routeHash, capacity);
				while (slots[(int) slot * 2 + 1] != 0L) {
					slot = (slot + 1L) & (capacity - 1L);
				}
				slots[(int) slot * 2] = routeHash;
				slots[(int) slot * 2 + 1] = offset + 1L;
				data.writeLong(routeHash);
				data.writeLong(entry.id);
				data.writeInt(entry.roles);
				data.writeInt(entry.key.length);
				data.write(entry.key);
				offset += 24L + entry.key.length;
			}
		}
		ByteBuffer index = ByteBuffer.allocate(Math.toIntExact(PartitionValueDictionary.INDEX_HEADER_BYTES
				+ capacity * PartitionValueDictionary.INDEX_SLOT_BYTES));
		index.putInt(PartitionValueDictionary.INDEX_MAGIC).putInt(PartitionValueDictionary.INDEX_VERSION)
				.putLong(capacity);
		for (long slot : slots) {
			index.putLong(slot);
		}
		index.flip();
		try (FileChannel channel = FileChannel.open(PartitionValueDictionary.indexPath(directory, partition),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			while (index.hasRemaining()) {
				channel.write(index);
			}
		}
	}

	private static void checkCancelled(BooleanSupplier cancellationSignal) {
		if (Thread.currentThread().isInterrupted() || cancellationSignal.getAsBoolean()) {
			throw new CancellationException("LMDB bulk load was cancelled");
		}
	}

	private static final class Entry {
		private final byte[] key;
		private int roles;
		private long id;

		private Entry(byte[] key) {
			this.key = key;
		}
	}

	/** Compares the key contents, as arrays use identity equality. */
	private record Key(byte[] bytes) {
		@Override
		public int hashCode() {
			return Arrays.hashCode(bytes);
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof Key other && Arrays.equals(bytes, other.bytes);
		}
	}
}
