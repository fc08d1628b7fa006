/*
 * Routes keyed byte records to per-key output streams while capping both how many streams are open
 * and how much memory is spent buffering. With a zero or small memory budget, output() hands out
 * the key's real stream, opening it through the factory and first closing least recently used
 * streams once the open limit is reached. Otherwise output() returns one shared stream whose bytes
 * collect in a record buffer. That record is committed by the next output() call, finishRecord()
 * or close(), going into a per-key bucket buffer or, when too large, straight to the key's stream.
 * Bucket buffers are evicted least recently used first and flushed before removal, so each key's
 * bytes reach its stream in write order.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

final class BoundedBucketOutputLimiter implements Closeable {
	/**
	 * Reached once memoryBudgetBytes is 128 MiB or more, since one sixteenth of the budget is used
	 * for buffering.
	 */
	private static final long MAX_BUFFERED_BYTES = 8L * 1024L * 1024L;
	private static final int MAX_BUCKET_BUFFER_BYTES = 8 * 1024;
	private static final int MAX_RECORD_BUFFER_BYTES = 64 * 1024;
	/**
	 * Budgets under 128 KiB fall below this and leave the limiter in direct stream mode.
	 */
	private static final long MIN_BUFFER_BUDGET_BYTES = 8L * 1024L;

	@FunctionalInterface
	interface OutputFactory {
		DataOutputStream open() throws IOException;
	}

	private final int maxOpenOutputs;
	private final long maxBufferedBytes;
	private final int bucketBufferBytes;
	private final int maxBufferedBuckets;
	private final byte[] recordBuffer;
	/**
	 * Access-ordered, so iteration starts at the least recently used open stream, which is the one
	 * evictUntilRoom closes first.
	 */
	private final LinkedHashMap<Long, DataOutputStream> outputs = new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * Also access-ordered; each entry owns a bucketBufferBytes array that is counted in
	 * bufferedBytes.
	 */
	private final LinkedHashMap<Long, BucketBuffer> bufferedOutputs = new LinkedHashMap<>(16, 0.75f, true);
	private final DataOutputStream recordOutput;
	private final OutputStream recordBufferStream = new RecordBufferStream();
	/**
	 * Record buffer plus all allocated bucket arrays; stays within maxBufferedBytes.
	 */
	private long bufferedBytes;
	private boolean recordActive;
	private long recordKey;
	private OutputFactory recordFactory;
	private int recordLength;
	/**
	 * Set once the current record outgrew recordBuffer; the rest of that record goes straight to
	 * the key's stream.
	 */
	private DataOutputStream oversizedRecordOutput;

	BoundedBucketOutputLimiter(int maxOpenOutputs) {
		this(maxOpenOutputs, 0L);
	}

	BoundedBucketOutputLimiter(int maxOpenOutputs, long memoryBudgetBytes) {
		if (maxOpenOutputs <= 0) {
			throw new IllegalArgumentException("maxOpenOutputs must be positive");
		}
		if (memoryBudgetBytes < 0L) {
			throw new IllegalArgumentException("memoryBudgetBytes must not be negative");
		}
		this.maxOpenOutputs = maxOpenOutputs;
		long configuredBufferBytes = configuredBufferBytes(memoryBudgetBytes);
		if (configuredBufferBytes < MIN_BUFFER_BUDGET_BYTES) {
			maxBufferedBytes = 0L;
			bucketBufferBytes = 0;
			maxBufferedBuckets = 0;
			recordBuffer = new byte[0];
		} else {
			// Example: a 1 MiB budget gives 64 KiB, split into a 16 KiB record buffer and 48 KiB
			// for six 8 KiB buckets. A 128 KiB budget gives 2 KiB plus one 6 KiB bucket.
			int recordBufferBytes = (int) Math.min(MAX_RECORD_BUFFER_BYTES, configuredBufferBytes / 4L);
			long bucketBudget = configuredBufferBytes - recordBufferBytes;
			bucketBufferBytes = (int) Math.min(MAX_BUCKET_BUFFER_BYTES, bucketBudget);
			// bucketBudget is at least bucketBufferBytes here, so there is at least one bucket
			// slot.
			maxBufferedBuckets = (int) (bucketBudget / bucketBufferBytes);
			maxBufferedBytes = recordBufferBytes + (long) maxBufferedBuckets * bucketBufferBytes;
			recordBuffer = new byte[recordBufferBytes];
			// The record buffer is allocated up front, so it counts from the start.
			bufferedBytes = recordBufferBytes;
		}
		recordOutput = new DataOutputStream(recordBufferStream);
	}

	/**
	 * Repeats the constructor's arithmetic without allocating buffers and must stay in step with
	 * it.
	 */
	static long maxBufferedBytes(long memoryBudgetBytes) {
		if (memoryBudgetBytes < 0L) {
			throw new IllegalArgumentException("memoryBudgetBytes must not be negative");
		}
		long configuredBufferBytes = configuredBufferBytes(memoryBudgetBytes);
		if (configuredBufferBytes < MIN_BUFFER_BUDGET_BYTES) {
			return 0L;
		}
		int recordBufferBytes = (int) Math.min(MAX_RECORD_BUFFER_BYTES, configuredBufferBytes / 4L);
		long bucketBudget = configuredBufferBytes - recordBufferBytes;
		int bucketBufferBytes = (int) Math.min(MAX_BUCKET_BUFFER_BYTES, bucketBudget);
		int maxBufferedBuckets = (int) (bucketBudget / bucketBufferBytes);
		return recordBufferBytes + (long) maxBufferedBuckets * bucketBufferBytes;
	}

	private static long configuredBufferBytes(long memoryBudgetBytes) {
		return Math.min(MAX_BUFFERED_BYTES, memoryBudgetBytes / 16L);
	}

	long bufferedBytes() {
		return bufferedBytes;
	}

	long maxBufferedBytes() {
		return maxBufferedBytes;
	}

	/**
	 * In buffered mode every key gets the same shared stream. The previous record is committed
	 * first, and the key and factory are kept so the real stream can be opened later.
	 */
	DataOutputStream output(long key, OutputFactory factory) throws IOException {
		Objects.requireNonNull(factory, "factory");
		if (maxBufferedBytes > 0L) {
			finishRecord();
			recordActive = true;
			recordKey = key;
			recordFactory = factory;
			recordLength = 0;
			return recordOutput;
		}
		// Direct mode: a hit in the access-ordered map marks the stream most recently used.
		DataOutputStream output = outputs.get(key);
		if (output != null) {
			return output;
		}
		evictUntilRoom();
		output = factory.open();
		outputs.put(key, output);
		return output;
	}

	/**
	 * Records larger than a bucket but within recordBuffer go straight to the stream, after the
	 * key's bucket is flushed so its earlier bytes stay ahead of them.
	 */
	void finishRecord() throws IOException {
		if (!recordActive) {
			return;
		}
		// A spilled record already reached the stream, so only the record state is reset.
		if (oversizedRecordOutput != null) {
			oversizedRecordOutput = null;
			recordActive = false;
			recordFactory = null;
			recordLength = 0;
			return;
		}
		if (recordLength > 0) {
			if (recordLength > bucketBufferBytes) {
				flushBufferedOutput(recordKey);
				openOutput(recordKey, recordFactory).write(recordBuffer, 0, recordLength);
			} else {
				appendBufferedRecord();
			}
		}
		recordActive = false;
		recordFactory = null;
		recordLength = 0;
	}

	/**
	 * A closed stream is reopened through its factory on the next write for that key.
	 */
	private void evictUntilRoom() throws IOException {
		while (outputs.size() >= maxOpenOutputs) {
			Iterator<Map.Entry<Long, DataOutputStream>> iterator = outputs.entrySet().iterator();
			Map.Entry<Long, DataOutputStream> eldest = iterator.next();
			iterator.remove();
			eldest.getValue().close();
		}
	}

	private void writeRecordBytes(byte[] bytes, int offset, int length) throws IOException {
		if (!recordActive) {
			throw new IOException("No bucket record is active");
		}
		if (length == 0) {
			return;
		}
		// Writes are copied while they fit. A write that would overflow spills first, for example
		// 70 KiB into a 64 KiB buffer.
		if (oversizedRecordOutput != null) {
			oversizedRecordOutput.write(bytes, offset, length);
		} else if (length <= recordBuffer.length - recordLength) {
			System.arraycopy(bytes, offset, recordBuffer, recordLength, length);
			recordLength += length;
		} else {
			spillOversizedRecord();
			oversizedRecordOutput.write(bytes, offset, length);
		}
	}

	private void writeRecordByte(int value) throws IOException {
		if (!recordActive) {
			throw new IOException("No bucket record is active");
		}
		if (oversizedRecordOutput != null) {
			oversizedRecordOutput.write(value);
		} else if (recordLength == recordBuffer.length) {
			spillOversizedRecord();
			oversizedRecordOutput.write(value);
		} else {
			recordBuffer[recordLength++] = (byte) value;
		}
	}

	private void spillOversizedRecord() throws IOException {
		// Flushing the key's bucket before the partial record keeps per-key byte order, and
		// recordLength is cleared because those bytes are now in the stream.
		flushBufferedOutput(recordKey);
		DataOutputStream output = openOutput(recordKey, recordFactory);
		if (recordLength > 0) {
			output.write(recordBuffer, 0, recordLength);
		}
		recordLength = 0;
		oversizedRecordOutput = output;
	}

	private void appendBufferedRecord() throws IOException {
		BucketBuffer bucket = bufferedOutputs.get(recordKey);
		if (bucket == null) {
			while (bufferedOutputs.size() >= maxBufferedBuckets) {
				evictEldestBufferedOutput();
			}
			bucket = new BucketBuffer(recordKey, recordFactory, new byte[bucketBufferBytes]);
			bufferedOutputs.put(recordKey, bucket);
			bufferedBytes += bucketBufferBytes;
		}
		// Only records of at most bucketBufferBytes arrive here, so once the bucket is flushed
		// empty the record fits.
		if (recordLength > bucket.bytes.length - bucket.length) {
			flush(bucket);
		}
		System.arraycopy(recordBuffer, 0, bucket.bytes, bucket.length, recordLength);
		bucket.length += recordLength;
	}

	private void evictEldestBufferedOutput() throws IOException {
		Iterator<Map.Entry<Long, BucketBuffer>> iterator = bufferedOutputs.entrySet().iterator();
		Map.Entry<Long, BucketBuffer> eldest = iterator.next();
		// Flushing before removal leaves the bucket in the map if the write fails.
		flush(eldest.getValue());
		iterator.remove();
		bufferedBytes -= eldest.getValue().bytes.length;
	}

	private void flushBufferedOutput(long key) throws IOException {
		BucketBuffer bucket = bufferedOutputs.get(key);
		if (bucket != null) {
			flush(bucket);
		}
	}

	private void flush(BucketBuffer bucket) throws IOException {
		if (bucket.length == 0) {
			return;
		}
		// Opening the stream can close another open stream, so flushing a bucket may trigger
		// stream eviction.
		openOutput(bucket.key, bucket.factory).write(bucket.bytes, 0, bucket.length);
		bucket.length = 0;
	}

	private DataOutputStream openOutput(long key, OutputFactory factory) throws IOException {
		DataOutputStream output = outputs.get(key);
		if (output != null) {
			return output;
		}
		evictUntilRoom();
		output = factory.open();
		outputs.put(key, output);
		return output;
	}

	/**
	 * Keeps flushing after failures; failed buckets stay in the map, and the first failure is
	 * thrown with later ones suppressed.
	 */
	private void closeBufferedOutputs(IOException initialFailure) throws IOException {
		IOException failure = initialFailure;
		Iterator<Map.Entry<Long, BucketBuffer>> iterator = bufferedOutputs.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, BucketBuffer> entry = iterator.next();
			try {
				flush(entry.getValue());
				bufferedBytes -= entry.getValue().bytes.length;
				iterator.remove();
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	@Override
	public void close() throws IOException {
		IOException failure = null;
		try {
			finishRecord();
		} catch (IOException e) {
			failure = e;
		}
		try {
			closeBufferedOutputs(failure);
		} catch (IOException e) {
			failure = e;
		}
		for (DataOutputStream output : outputs.values()) {
			try {
				output.close();
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		outputs.clear();
		if (failure != null) {
			throw failure;
		}
	}

	private final class RecordBufferStream extends OutputStream {
		@Override
		public void write(int value) throws IOException {
			writeRecordByte(value);
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			// The range is checked before writeRecordBytes copies anything.
			Objects.checkFromIndexSize(offset, length, bytes.length);
			writeRecordBytes(bytes, offset, length);
		}

		@Override
		public void flush() throws IOException {
			// Buffered record and bucket bytes are not pushed out here; only a spilled record's
			// stream is flushed.
			if (oversizedRecordOutput != null) {
				oversizedRecordOutput.flush();
			}
		}
	}

	/**
	 * Keeps the factory so a bucket whose stream was closed can reopen it when flushed.
	 */
	private static final class BucketBuffer {
		private final long key;
		private final OutputFactory factory;
		private final byte[] bytes;
		private int length;

		private BucketBuffer(long key, OutputFactory factory, byte[] bytes) {
			this.key = key;
			this.factory = factory;
			this.bytes = bytes;
		}
	}
}
