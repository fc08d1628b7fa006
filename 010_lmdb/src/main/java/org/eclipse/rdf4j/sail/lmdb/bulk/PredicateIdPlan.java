/*
 * Picks up to 64 of the most frequent predicates and gives each a fixed ID by rank, so equal
 * counts always yield the same assignment. build streams predicate counts from the staged input,
 * keeps a bounded best-first list, writes it to the workspace and returns the plan. restore
 * rereads that file, checks its count, fields and order, and rebuilds the same mapping for idFor.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Deterministic preassignment of the most frequent predicate IDs in the reserved inline predicate-ID
 * range. Ranking depends only on aggregate counts and the unsigned key order.
 */
final class PredicateIdPlan {

	/** Number of predicate IDs that the plan assigns, starting right after ID zero. */
	static final int RESERVED_IDS = 64;

	private static final int MAX_KEY_BYTES = 1024 * 1024 * 1024;
	private static final String FILE_NAME = "predicate-id-plan.bin";

	private final List<Candidate> ranked;
	/**
	 * Maps key content to its assigned ID. ByteKey is needed because arrays used directly as map
	 * keys compare by identity.
	 */
	private final Map<ByteKey, Long> ids;

	private PredicateIdPlan(List<Candidate> ranked) {
		this.ranked = List.copyOf(ranked);
		this.ids = new HashMap<>(ranked.size() * 2);
		// Rank position decides the ID: the first key gets ValueIds.createId(1, 1), the second
		// createId(1, 2), and so on.
		for (int index = 0; index < ranked.size(); index++) {
			ids.put(new ByteKey(ranked.get(index).key()), ValueIds.createId(1,
					index + 1L));
		}
	}

	static PredicateIdPlan build(CanonicalStagedInput staged,
			Path workspace,
			BulkCodec codec,
			BooleanSupplier cancellationSignal) throws IOException {
		List<Candidate> best = new ArrayList<>(RESERVED_IDS);
		// Each reported count is checked for cancellation before it is offered.
		staged.forEachPredicateCount((predicate, occurrences) -> {
			checkCancelled(cancellationSignal);
			offer(best, new Candidate(predicate, occurrences));
		});
		best.sort(PredicateIdPlan::compareBestFirst);

		PredicateIdPlan plan = new PredicateIdPlan(best);
		plan.write(workspace.resolve(FILE_NAME), codec);
		return plan;
	}

	static PredicateIdPlan restore(Path workspace,
			int expectedPredicates,
			BulkCodec codec) throws IOException {
		Path path = workspace.resolve(FILE_NAME);
		List<Candidate> ranked = new ArrayList<>();
		try (DataInputStream input = BulkLz4.input(path, codec)) {
			int count = input.readInt();
			// The stored count must equal the count the caller expects, so a plan written for
			// other input is rejected.
			if (count < 0 || count > RESERVED_IDS || count != expectedPredicates) {
				throw new IOException("Invalid predicate ID plan count in " + path);
			}
			for (int index = 0; index < count; index++) {
				int keyLength = input.readInt();
				if (keyLength < 0 || keyLength > MAX_KEY_BYTES) {
					throw new IOException("Invalid predicate ID plan key length in " + path);
				}
				byte[] key = new byte[keyLength];
				input.readFully(key);
				long occurrences = input.readLong();
				if (occurrences <= 0) {
					throw new IOException("Invalid predicate occurrence count in " + path);
				}
				ranked.add(new Candidate(key, occurrences));
			}
			// Reading past the last entry must reach end of stream; any leftover byte fails the
			// restore.
			if (input.read() != -1) {
				throw new IOException("Trailing bytes in predicate ID plan " + path);
			}
		} catch (EOFException e) {
			throw new IOException("Truncated predicate ID plan " + path, e);
		}
		// Re-checking the order makes the restored IDs equal those build would assign for the same
		// entries.
		if (!isRanked(ranked)) {
			throw new IOException("Predicate ID plan is not deterministically ranked: " + path);
		}
		return new PredicateIdPlan(ranked);
	}

	int size() {
		return ranked.size();
	}

	long idFor(byte[] canonicalKey) {
		// Keys outside the plan get 0.
		return ids.getOrDefault(new ByteKey(canonicalKey), 0L).longValue();
	}

	private void write(Path path, BulkCodec codec) throws IOException {
		try (DataOutputStream output = BulkLz4.output(path, codec)) {
			output.writeInt(ranked.size());
			for (Candidate candidate : ranked) {
				output.writeInt(candidate.key().length);
				output.write(candidate.key());
				output.writeLong(candidate.occurrences());
			}
		}
	}

	/**
	 * Appends, sorts and drops the worst, so the list stays best-first and at most RESERVED_IDS
	 * long. It never holds more than 65 entries, which keeps the repeated sorting bounded.
	 */
	private static void offer(List<Candidate> best, Candidate candidate) {
		best.add(candidate);
		best.sort(PredicateIdPlan::compareBestFirst);
		if (best.size() > RESERVED_IDS) {
			best.removeLast();
		}
	}

	/**
	 * Higher count ranks first. Equal counts fall back to unsigned byte order, so key {0x01} ranks
	 * before {0xFF}; signed order would put 0xFF, read as -1, first.
	 */
	private static int compareBestFirst(Candidate left, Candidate right) {
		int frequency = Long.compare(right.occurrences(), left.occurrences());
		return frequency != 0 ? frequency : Arrays.compareUnsigned(left.key(), right.key());
	}

	private static boolean isRanked(List<Candidate> candidates) {
		for (int index = 1; index < candidates.size(); index++) {
			if (compareBestFirst(candidates.get(index - 1), candidates.get(index)) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Either an interrupted thread or a raised signal aborts the build with CancellationException.
	 */
	private static void checkCancelled(BooleanSupplier cancellationSignal) {
		if (Thread.currentThread().isInterrupted() || cancellationSignal.getAsBoolean()) {
			throw new CancellationException("LMDB bulk load was cancelled");
		}
	}

	@FunctionalInterface
	interface PredicateConsumer {
		void accept(byte[] key) throws IOException;
	}

	private record Candidate(byte[] key, long occurrences) {
	}

	private record ByteKey(byte[] bytes) {

		@Override
		public int hashCode() {
			return Arrays.hashCode(bytes);
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof ByteKey other && Arrays.equals(bytes, other.bytes);
		}
	}
}
