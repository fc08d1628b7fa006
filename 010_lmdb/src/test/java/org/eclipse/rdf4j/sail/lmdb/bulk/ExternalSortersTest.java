/*
 * Tests the two external sorters used by bulk loading. Rows of longs and records with a byte key
 * and a value are buffered under a byte budget, spilled to sorted runs in the workspace, merged
 * with a cap on open files, and written to one final file. Each result is read back and compared
 * with an unsigned in-memory sort, and the workspace must then hold only the final file. Sorted
 * files are also checked against their recorded size and content digest, and any mismatch must
 * raise an IOException.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalSortersTest {

	@TempDir
	Path workspace;

	@Test
	void tupleSorterSpillsAndMergesInUnsignedOrderKeepingDuplicates() throws IOException {
		// A fixed seed keeps the input, and any failure, reproducible.
		Random random = new Random(7);
		List<long[]> expected = new ArrayList<>();
		ExternalLongTupleSorter.SortedTupleFile sorted;
		// 48 bytes a row and a 1000-byte budget spill every 20 rows; three open files merge two runs at a time.
		try (ExternalLongTupleSorter sorter = new ExternalLongTupleSorter(workspace, "t", 3, 1000, 3, BulkCodec.FAST)) {
			for (int i = 0; i < 500; i++) {
				// First column ranges from -2 to 1, so negative values must sort after positive
				// ones under unsigned order; every seventh row ends in -1, the greatest unsigned
				// long.
				long[] tuple = { random.nextInt(4) - 2L, random.nextInt(3), i % 7 == 0 ? -1L : random.nextLong() };
				sorter.add3(tuple[0], tuple[1], tuple[2]);
				expected.add(tuple);
				// Every 50th row (i = 0, 50, ..., 450) is added twice, giving 510 rows in all;
				// both copies must survive.
				if (i % 50 == 0) {
					sorter.add3(tuple[0], tuple[1], tuple[2]);
					expected.add(tuple);
				}
			}
			sorted = sorter.finish(workspace.resolve("sorted.bin"));
		}
		// Lexicographic comparison with each long treated as unsigned, the order the sorter is
		// expected to produce.
		expected.sort((left, right) -> Arrays.compareUnsigned(left, right));
		List<long[]> actual = new ArrayList<>();
		// Each tuple is cloned before being kept, so the list does not depend on whether the
		// callback's array is reused.
		sorted.forEach(tuple -> actual.add(tuple.clone()));
		assertThat(actual).containsExactlyElementsOf(expected);
		assertThat(sorted.rows()).isEqualTo(expected.size());
		// The spill runs must have been deleted, leaving only the final file.
		try (Stream<Path> files = Files.list(workspace)) {
			assertThat(files).containsExactly(workspace.resolve("sorted.bin"));
		}

		// restore rebuilds the handle from recorded metadata; the call further down passes a byte
		// count one too large and must fail.
		ExternalLongTupleSorter.SortedTupleFile restored = ExternalLongTupleSorter.SortedTupleFile.restore(
				sorted.path(), 3, sorted.rows(), sorted.bytes(), BulkCodec.FAST, sorted.contentDigest());
		long[] count = { 0 };
		restored.forEach(tuple -> count[0]++);
		assertThat(count[0]).isEqualTo(expected.size());
		assertThatThrownBy(() -> ExternalLongTupleSorter.SortedTupleFile.restore(sorted.path(), 3, sorted.rows(),
				sorted.bytes() + 1, BulkCodec.FAST, sorted.contentDigest())).isInstanceOf(IOException.class);
	}

	@Test
	void tupleSorterMergesAddedSortedRunsWithItsBuffer() throws IOException {
		ExternalLongTupleSorter.SortedTupleFile run;
		try (ExternalLongTupleSorter sorter = new ExternalLongTupleSorter(workspace, "r", 1, 1 << 20, 8,
				BulkCodec.NONE)) {
			sorter.add1(5);
			sorter.add1(1);
			run = sorter.finish(workspace.resolve("run.bin"));
		}
		List<Long> merged = new ArrayList<>();
		try (ExternalLongTupleSorter sorter = new ExternalLongTupleSorter(workspace, "m", 1, 1 << 20, 8,
				BulkCodec.NONE)) {
			// A run that is already sorted (1, 5) is merged with the buffered 3.
			sorter.addSortedRun(run);
			sorter.add1(3);
			// finishInto streams the merged rows to the callback instead of writing a file.
			sorter.finishInto(tuple -> merged.add(tuple[0]));
		}
		assertThat(merged).containsExactly(1L, 3L, 5L);
	}

	@Test
	void tupleReaderRejectsARunWhoseContentDoesNotMatchItsDigest() throws IOException {
		ExternalLongTupleSorter.SortedTupleFile sorted;
		try (ExternalLongTupleSorter sorter = new ExternalLongTupleSorter(workspace, "d", 1, 1 << 20, 8,
				BulkCodec.NONE)) {
			sorter.add1(1);
			sorted = sorter.finish(workspace.resolve("d.bin"));
		}
		// Overwrites the finished file with different bytes, so its content no longer matches the
		// recorded digest.
		Files.write(sorted.path(), new byte[] { 0, 0, 0, 0, 0, 0, 0, 2 });
		assertThatThrownBy(() -> sorted.forEach(tuple -> {
		})).isInstanceOf(IOException.class).hasMessageContaining("integrity");
	}

	@Test
	void byteKeySorterOrdersByUnsignedKeyThenValueAcrossSpills() throws IOException {
		ExternalByteKeySorter.SortedRecordFile sorted;
		// Each record costs 64 bytes of overhead plus its bytes, so a 300-byte budget spills every few records.
		try (ExternalByteKeySorter sorter = new ExternalByteKeySorter(workspace, "k", 300, 3, BulkCodec.FAST, null,
				() -> {
				})) {
			// 0x80 is -128 as a signed byte but 128 unsigned, so it sorts after 0x7f; [0x7f]
			// precedes [0x7f, 0] as its prefix, and equal keys are ordered by value (3 before 9).
			sorter.add(new byte[] { (byte) 0x80 }, new byte[] { 1 });
			sorter.add(new byte[] { 0x7f, 0 }, new byte[] { 2 });
			sorter.add(new byte[] { 0x7f }, new byte[] { 9 });
			sorter.add(new byte[] { 0x7f }, new byte[] { 3 });
			sorter.add(new byte[] { (byte) 0x80 }, new byte[] { 1 });
			// An empty key with an empty value must come first, and the duplicate 0x80 record is
			// kept.
			sorter.add(new byte[0], new byte[0]);
			sorted = sorter.finish(workspace.resolve("keys.bin"));
		}
		List<String> records = new ArrayList<>();
		sorted.forEach((key, value) -> records.add(Arrays.toString(key) + "=" + Arrays.toString(value)));
		assertThat(records).containsExactly("[]=[]", "[127]=[3]", "[127]=[9]", "[127, 0]=[2]", "[-128]=[1]",
				"[-128]=[1]");
		assertThat(sorted.records()).isEqualTo(6);
		try (Stream<Path> files = Files.list(workspace)) {
			assertThat(files).containsExactly(workspace.resolve("keys.bin"));
		}
	}
}
