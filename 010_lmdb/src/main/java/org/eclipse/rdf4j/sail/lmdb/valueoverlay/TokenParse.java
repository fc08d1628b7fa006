package org.eclipse.rdf4j.sail.lmdb.valueoverlay;

import java.util.Arrays;

/** Shortest reversible token parse of a byte string.
 * <p>
 * Each token is one non-empty literal byte string, at most 64 tokens.
 * Token commands are encoded as the token id, and literal runs as 63 + length followed by the run's bytes.
 * Literal runs cover at most 128 bytes.
 */
final class TokenParse {

	/* Largest input length accepted by encode. */
	static final int MAX_BYTES = 65536;

	private final byte[][] tokens;
	/**
	 * first[b] to first[b + 1] bounds the slice of order holding tokens whose first byte is b.
	 */
	private final int[] first = new int[257];
	private final int[] order;
	private int[] costs = new int[0];
	private int[] choice = new int[0];
	/**
	 * 129 slots hold a full 128-entry window while head == tail still means empty.
	 */
	private final int[] deque = new int[129];

	TokenParse(byte[][] dictionary) {
		if (dictionary.length > 64) {
			throw new IllegalArgumentException("too many tokens");
		}
		tokens = dictionary.clone();
		for (byte[] token : tokens) {
			if (token.length == 0) {
				throw new IllegalArgumentException("empty token");
			}
			first[(token[0] & 0xff) + 1]++;
		}
		for (int i = 1; i < first.length; i++) {
			first[i] += first[i - 1];
		}
		order = new int[tokens.length];
		int[] next = first.clone();
		for (int i = 0; i < tokens.length; i++) {
			// Placement keeps dictionary order within each first-byte bucket.
			order[next[tokens[i][0] & 0xff]++] = i;
		}
	}

	byte[] encode(byte[] data) {
		int n = data.length;
		if (n > MAX_BYTES) {
			return null;
		}
		// Scratch arrays are reused across calls, so one instance must not encode from two threads
		// at once.
		if (costs.length < n + 1) {
			int size = Math.min(MAX_BYTES + 1, Math.max(n + 1, Math.max(64, costs.length * 2)));
			costs = new int[size];
			choice = new int[size];
		}
		costs[n] = 0;
		int head = 0;
		int tail = 0;
		for (int i = n - 1; i >= 0; i--) {
			// A raw literal run can jump at most 128 bytes.
			while (head != tail && deque[head] > i + 128) {
				head = (head + 1) % deque.length;
			}
			int next = i + 1;
			// A run from i to j costs 1 + j - i + costs[j], so the deque keeps the window minimum
			// of costs[j] + j at its head.
			int score = costs[next] + next;
			while (head != tail) {
				int last = (tail + deque.length - 1) % deque.length;
				int j = deque[last];
				if (costs[j] + j < score) {
					break;
				}
				tail = last;
			}
			deque[tail] = next;
			tail = (tail + 1) % deque.length;
			int end = deque[head];
			// Example: end = i + 3 costs 4 + costs[end], one header byte 66 and three data bytes.
			int best = 1 + end - i + costs[end];
			int command = end - i;
			int b = data[i] & 0xff;
			for (int at = first[b]; at < first[b + 1]; at++) {
				int id = order[at];
				byte[] token = tokens[id];
				if (token.length <= n - i && Arrays.equals(data, i, i + token.length, token, 0, token.length)) {
					int candidate = 1 + costs[i + token.length];
					// A token replaces the run only when strictly cheaper.
					if (candidate < best) {
						best = candidate;
						command = -id - 1;
					}
				}
			}
			costs[i] = best;
			choice[i] = command;
		}
		byte[] encoded = new byte[costs[0]];
		int read = 0;
		int write = 0;
		while (read < n) {
			int command = choice[read];
			if (command < 0) {
				int id = -command - 1;
				encoded[write++] = (byte) id;
				read += tokens[id].length;
			} else {
				encoded[write++] = (byte) (63 + command);
				System.arraycopy(data, read, encoded, write, command);
				read += command;
				write += command;
			}
		}
		if (write != encoded.length) {
			throw new AssertionError("token parse size mismatch");
		}
		return encoded;
	}
}
