/*
 * Accumulates GROUP_CONCAT input as (id, copies) pairs and resolves ids to strings only at
 * materialization. Up to PAIRS pairs sit in an in-memory page. When a full page meets another add,
 * the page is appended to a temporary file, and materialize reads the pairs back in insertion
 * order, repeating each text by its copy count with separators between values. A running character
 * count lets add reject an oversized result early and lets materialize reserve ledger memory up
 * front. After close, or once materialized, add is refused.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Index-backed {@code GROUP_CONCAT} state. Id/weight pairs are kept in one page in memory and spilled to a temporary
 * file when the page is full.
 */
final class NativeBoundedConcat implements AutoCloseable {

	/**
	 * Page capacity in pairs. A full page is written out before the next pair is stored.
	 */
	static final int PAIRS = 32;

	private final AggContext context;
	private final AggregateSpec spec;
	private final NativeCancellationToken cancellation;
	private final KernelRuntime.AggregateMemory memory;
	private long[] ids;
	private long[] weights;
	private int size;
	/**
	 * Counts every pair added, in memory or spilled. materialize reads this many pairs from the
	 * file once anything has spilled.
	 */
	private long segments;
	/**
	 * Exact length of the concatenated string so far, separators included.
	 */
	private long characters;
	/**
	 * Decides whether the first copy of a new pair needs a leading separator.
	 */
	private boolean hasValue;
	private boolean closed;
	private boolean materialized;
	private Path path;
	/**
	 * Set during rendering once anything has been emitted, so separators go only between values.
	 */
	private boolean renderedValue;

	NativeBoundedConcat(AggContext context, AggregateSpec spec, NativeCancellationToken cancellation,
			LmdbQueryMemoryManager.QueryLedger ledger) {
		this.context = context;
		this.spec = spec;
		this.cancellation = cancellation;
		this.memory = KernelRuntime.AggregateMemory.forLedger(ledger);
		try {
			// Memory is reserved before the pages are allocated. On failure the memory handle is
			// closed and the failure rethrown.
			memory.reserve(4608L);
			ids = new long[PAIRS];
			weights = new long[PAIRS];
		} catch (Throwable failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(memory, failure));
		}
	}

	void add(long id, long copies) {
		if (closed || materialized || copies <= 0L) {
			throw new IllegalStateException("Invalid closed concatenation or multiplicity");
		}
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		Value value = context.value(id, spec.positionMask);
		// Ids without a value are skipped and leave every count unchanged.
		if (value == null) {
			return;
		}
		String text = value.stringValue();
		String separator = String.valueOf(spec.separator);
		try {
			// A pair of n copies adds n separators, except the very first pair, which adds n-1.
			// For example, text "ab", separator ",", 3 copies as the first pair: 3*2 + 2*1 = 8
			// characters, giving "ab,ab,ab".
			long separators = hasValue ? copies : copies - 1L;
			long additional = Math.addExact(Math.multiplyExact(copies, text.length()),
					Math.multiplyExact(separators, separator.length()));
			long nextLength = Math.addExact(characters, additional);
			if (nextLength > Integer.MAX_VALUE - 8L) {
				throw new QueryEvaluationException("GROUP_CONCAT exceeds the JVM string length");
			}
			// The page is flushed only when another pair must be stored, so output that fits one
			// page never touches disk.
			if (size == PAIRS) {
				flushPage();
			}
			ids[size] = id;
			weights[size++] = copies;
			segments = Math.addExact(segments, 1L);
			characters = nextLength;
			hasValue = true;
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		} catch (ArithmeticException failure) {
			throw new QueryEvaluationException("GROUP_CONCAT exceeds the JVM string length", failure);
		}
	}

	/**
	 * Appends each pair as two longs to the spill file, creating the file on first use, then
	 * empties the page.
	 */
	private void flushPage() throws IOException {
		if (size == 0) {
			return;
		}
		if (path == null) {
			path = Files.createTempFile("rdf4j-lmdb-concat-", ".spill");
		}
		try (var output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path,
				StandardOpenOption.WRITE, StandardOpenOption.APPEND), 1024))) {
			for (int index = 0; index < size; index++) {
				cancellation.poll(index);
				LmdbNativeProbeDeadline.poll(index);
				output.writeLong(ids[index]);
				output.writeLong(weights[index]);
			}
		}
		size = 0;
	}

	String materialize() {
		if (closed) {
			throw new IllegalStateException("Concatenation is closed");
		}
		cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		materialized = true;
		renderedValue = false;
		// Reserves 4 bytes per counted character plus 128. The finally block releases the
		// reservation whether or not rendering succeeds.
		long materializationBytes = Math.addExact(128L, Math.multiplyExact(4L, characters));
		memory.reserve(materializationBytes);
		try {
			// Once a file exists, the remaining page is flushed too, so all segments are read from
			// the file in order.
			if (path != null) {
				flushPage();
			}
			// The cast cannot overflow because add keeps characters at most Integer.MAX_VALUE - 8.
			var result = new StringBuilder((int) characters);
			if (path == null) {
				for (int index = 0; index < size; index++) {
					append(result, ids[index], weights[index]);
				}
			} else {
				try (var input = new DataInputStream(new BufferedInputStream(Files.newInputStream(path), 1024))) {
					for (long index = 0L; index < segments; index++) {
						cancellation.poll((int) index);
						LmdbNativeProbeDeadline.poll((int) index);
						append(result, input.readLong(), input.readLong());
					}
				}
			}
			cancellation.check();
			LmdbNativeProbeDeadline.poll(0);
			return result.toString();
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		} finally {
			memory.release(materializationBytes);
		}
	}

	private void append(StringBuilder result, long id, long copies) {
		String text = context.value(id, spec.positionMask).stringValue();
		String separator = String.valueOf(spec.separator);
		// With both text and separator empty, every copy contributes nothing, so only the flag is
		// set and the loop is skipped.
		if (text.isEmpty() && separator.isEmpty()) {
			renderedValue = true;
			return;
		}
		for (long copy = 0L; copy < copies; copy++) {
			cancellation.poll((int) copy);
			LmdbNativeProbeDeadline.poll((int) copy);
			if (renderedValue) {
				result.append(separator);
			}
			result.append(text);
			renderedValue = true;
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		Throwable failure = KernelRuntime.closeResource(() -> {
			if (path != null) {
				Files.deleteIfExists(path);
				path = null;
			}
		}, null);
		weights = null;
		ids = null;
		failure = KernelRuntime.closeResource(memory, failure);
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}
}
