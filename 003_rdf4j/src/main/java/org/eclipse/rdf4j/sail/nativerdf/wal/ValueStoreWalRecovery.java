/*
 * Rebuilds a map from value id to WAL record out of a ValueStoreWalReader, keeping the first
 * record seen for each id. replayWithReport keeps the whole map in memory under a byte budget.
 * replayToDisk instead streams records into a temporary directory holding a records file and a
 * sparse offsets file. DiskReplay writes entries through a buffered stream, then reads them back
 * by id through OffsetIndex, which caches pages of the offsets file, and PagedInputStream, which
 * seeks within the records file. Records can only be read after replayToDisk has flushed the
 * writer, and closing a DiskReplay deletes its files.
 */
package org.eclipse.rdf4j.sail.nativerdf.wal;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ValueStoreWalRecovery {

	public Map<Integer, ValueStoreWalRecord> replay(ValueStoreWalReader reader) throws IOException {
		return replayWithReport(reader).dictionary();
	}

	/**
	 * Iteration can fail with UncheckedIOException, which is unwrapped so callers see a plain
	 * IOException. The report takes ownership of the map instead of copying it, and its complete
	 * flag is read from the reader only after the records run out.
	 */
	public ReplayReport replayWithReport(ValueStoreWalReader reader) throws IOException {
		Map<Integer, ValueStoreWalRecord> dictionary = new LinkedHashMap<>();
		long bytes = 0L;
		Iterator<ValueStoreWalRecord> records = reader.iterator();
		try {
			while (records.hasNext()) {
				ValueStoreWalRecord record = records.next();
				// WAL records are append-only. The first valid ID record is authoritative, preventing a later record
				// from changing a value or spending replay memory.
				Integer id = record.id();
				if (!dictionary.containsKey(id)) {
					long recordBytes = ValueStoreWalMemory.estimatedRecordBytes(record);
					// Check subtraction so a malicious record cannot overflow the retained byte counter.
					if (recordBytes > ValueStoreWalMemory.MAX_MATERIALIZED_BYTES - bytes) {
						throw new IOException(
								"WAL dictionary exceeds the bounded materialization budget;"
										+ " use streaming iteration or replayToDisk instead");
					}
					bytes += recordBytes;
					dictionary.put(id, record);
				}
			}
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
		return new ReplayReport(dictionary, reader.isComplete(), true);
	}

	/**
	 * On any failure the half-built replay is closed, which removes its temporary files. An
	 * UncheckedIOException is unwrapped and its cause rethrown, with the close failures moved onto
	 * that cause.
	 */
	public DiskReplay replayToDisk(ValueStoreWalReader reader, Path temporaryDirectory) throws IOException {
		DiskReplay replay = new DiskReplay(temporaryDirectory);
		try {
			Iterator<ValueStoreWalRecord> records = reader.iterator();
			while (records.hasNext()) {
				replay.append(records.next());
			}
			// read() goes through a separate channel that only sees bytes already written to the
			// file, so the buffered writer must be flushed before the replay is handed out.
			replay.output.flush();
			replay.complete = reader.isComplete();
			return replay;
		} catch (IOException | RuntimeException | Error failure) {
			try {
				replay.close();
			} catch (IOException closeFailure) {
				failure.addSuppressed(closeFailure);
			}
			if (failure instanceof UncheckedIOException) {
				IOException cause = ((UncheckedIOException) failure).getCause();
				for (Throwable suppressed : failure.getSuppressed()) {
					cause.addSuppressed(suppressed);
				}
				throw cause;
			}
			throw failure;
		}
	}

	public static final class ReplayReport {
		private final Map<Integer, ValueStoreWalRecord> dictionary;
		private final boolean complete;

		/**
		 * The public constructor copies the caller's map, so later changes to that map do not
		 * reach the report.
		 */
		public ReplayReport(Map<Integer, ValueStoreWalRecord> dictionary, boolean complete) {
			this(dictionary, complete, false);
		}

		private ReplayReport(Map<Integer, ValueStoreWalRecord> dictionary, boolean complete, boolean ownedMap) {
			this.dictionary = Collections.unmodifiableMap(
					ownedMap ? dictionary : new LinkedHashMap<>(dictionary));
			this.complete = complete;
		}

		public Map<Integer, ValueStoreWalRecord> dictionary() {
			return dictionary;
		}

		public boolean complete() {
			return complete;
		}
	}

	public static final class DiskReplay implements AutoCloseable {
		private static final int BUFFER_BYTES = 8192;
		private static final ValueStoreWalValueKind[] VALUE_KINDS = ValueStoreWalValueKind.values();
		private final Path directory;
		private final Path recordsPath;
		private final Path indexPath;
		// Reuse one bounded buffer for both encoding and decoding strings.
		private final byte[] stringBuffer = new byte[BUFFER_BYTES];
		private OffsetIndex index;
		private DataOutputStream output;
		private PagedInputStream recordInput;
		private DataInputStream input;
		/**
		 * Starts at 1 because the constructor writes one padding byte at offset 0. No real record
		 * can therefore sit at offset 0, which lets the offsets file use 0 to mean "no record".
		 * The value always equals the number of bytes written so far.
		 */
		private long recordBytes = 1L;
		private int count;
		private int maxId;
		private boolean complete;
		private boolean closed;

		private DiskReplay(Path temporaryDirectory) throws IOException {
			this.directory = Files.createTempDirectory(temporaryDirectory, "wal-recovery-");
			this.recordsPath = directory.resolve("records");
			this.indexPath = directory.resolve("offsets");
			try {
				this.index = new OffsetIndex(indexPath);
				this.output = new DataOutputStream(
						new BufferedOutputStream(
								Files.newOutputStream(recordsPath, StandardOpenOption.CREATE_NEW,
										StandardOpenOption.WRITE),
								BUFFER_BYTES));
				output.writeByte(0);
				this.recordInput = new PagedInputStream(
						FileChannel.open(recordsPath, StandardOpenOption.READ));
				this.input = new DataInputStream(recordInput);
			} catch (IOException | RuntimeException | Error failure) {
				try {
					close();
				} catch (IOException closeFailure) {
					failure.addSuppressed(closeFailure);
				}
				throw failure;
			}
		}

		private void append(ValueStoreWalRecord record) throws IOException {
			int id = record.id();
			// Zero and negative IDs are not valid records.
			if (id <= 0) {
				throw new IOException("Invalid WAL value id " + id);
			}
			// Write-ahead records are append-only, so the first value for a given ID is the authoritative one.
			if (index.get(id) != 0L) {
				return;
			}

			// Entry layout: lsn (8 bytes), id, kind and hash (4 each), then three strings, each
			// written as a 4-byte length plus 2 bytes per char.
			long offset = recordBytes;
			output.writeLong(record.lsn());
			output.writeInt(id);
			output.writeInt(record.valueKind().ordinal());
			output.writeInt(record.hash());
			writeString(record.lexical());
			writeString(record.datatype());
			writeString(record.language());
			// 20 header bytes plus three 4-byte lengths makes 32. For example, lexical "abc" with
			// empty datatype and language takes 32 + 6 = 38 bytes, so if it is the first entry at
			// offset 1, the next entry starts at 39.
			recordBytes += 32L
					+ 2L * ((long) record.lexical().length() + record.datatype().length()
							+ record.language().length());
			index.put(id, offset);
			count++;
			maxId = Math.max(maxId, id);
		}

		private void writeString(String value) throws IOException {
			output.writeInt(value.length());
			// Stream large strings through the reusable byte buffer instead of allocating a byte array for the
			// whole string.
			for (int offset = 0; offset < value.length();) {
				// Each pass encodes up to 4096 chars as big-endian UTF-16 pairs. A 10000-char
				// string therefore takes passes of 4096, 4096 and 1808 chars.
				int chars = Math.min(stringBuffer.length / 2, value.length() - offset);
				for (int i = 0; i < chars; i++) {
					char ch = value.charAt(offset + i);
					stringBuffer[i * 2] = (byte) (ch >>> 8);
					stringBuffer[i * 2 + 1] = (byte) ch;
				}
				output.write(stringBuffer, 0, chars * 2);
				offset += chars;
			}
		}

		public int count() {
			return count;
		}

		public int maxId() {
			return maxId;
		}

		// True when some IDs up to maxId have no record.
		public boolean hasGaps() {
			// Ids are positive and each is counted only once, so the count equals maxId only when
			// every id from 1 to maxId is present.
			return count != maxId;
		}

		public boolean complete() {
			return complete;
		}

		public ValueStoreWalRecord read(int id) throws IOException {
			if (closed) {
				throw new IOException("WAL recovery dictionary is closed");
			}
			if (id <= 0 || id > maxId) {
				return null;
			}
			long offset = index.get(id);
			// Zero means the sparse file has no record for this ID.
			if (offset == 0L) {
				return null;
			}

			// The seek only moves the stream position. PagedInputStream reloads its buffer if the
			// new offset falls outside the bytes it currently holds.
			recordInput.seek(offset);
			long lsn = input.readLong();
			int storedId = input.readInt();
			int kind = input.readInt();
			int hash = input.readInt();
			// A mismatched id or an out-of-range kind ordinal means the offset does not point at a
			// valid entry.
			if (storedId != id || kind < 0 || kind >= VALUE_KINDS.length) {
				throw new IOException("Invalid temporary WAL recovery record for id " + id);
			}
			return new ValueStoreWalRecord(lsn, id, VALUE_KINDS[kind], readString(), readString(),
					readString(), hash);
		}

		private String readString() throws IOException {
			int length = input.readInt();
			// A corrupt record must not turn one four-byte length into a very large decoding loop or allocation.
			if (length < 0 || length > 536870912
					|| 2L * length > recordBytes - recordInput.position) {
				throw new IOException("Invalid temporary WAL recovery string length " + length);
			}
			if (length == 0) {
				return "";
			}

			// Decode at most one reusable input buffer of UTF-16 characters at a time.
			return ValueStoreWalMemory.readString(new Reader() {
				private int remaining = length;

				@Override
				public int read(char[] chars, int offset, int count) throws IOException {
					if (count == 0) {
						return 0;
					}
					if (remaining == 0) {
						return -1;
					}
					// Never decodes more than what remains of the string, what the caller asked
					// for, or 4096 chars per call. The Reader therefore reports end of input
					// exactly at the string's length.
					int chunk = Math.min(Math.min(count, remaining), stringBuffer.length / 2);
					input.readFully(stringBuffer, 0, chunk * 2);
					for (int i = 0; i < chunk; i++) {
						chars[offset + i] = (char) (((stringBuffer[i * 2] & 0xff) << 8)
								| (stringBuffer[i * 2 + 1] & 0xff));
					}
					remaining -= chunk;
					return chunk;
				}

				@Override
				public void close() {
				}
			});
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			IOException failure = null;
			// Streams are closed before the files are deleted, and the directory is deleted last
			// because it must already be empty. The first failure is thrown at the end, and later
			// ones are added to it as suppressed.
			for (Closeable resource : new Closeable[] { output, recordInput, index }) {
				if (resource != null) {
					try {
						resource.close();
					} catch (IOException e) {
						failure = collect(failure, e);
					}
				}
			}
			for (Path path : new Path[] { recordsPath, indexPath, directory }) {
				try {
					Files.deleteIfExists(path);
				} catch (IOException e) {
					failure = collect(failure, e);
				}
			}
			if (failure != null) {
				throw failure;
			}
		}

		private static IOException collect(IOException failure, IOException next) {
			if (failure == null) {
				return next;
			}
			failure.addSuppressed(next);
			return failure;
		}
	}

	/**
	 * Stores each id's record offset as an 8-byte slot at position (id - 1) * 8 in a sparse file.
	 * Slots that were never written read as 0, which means absent.
	 */
	private static final class OffsetIndex implements Closeable {
		private static final int PAGE_BYTES = 4096;
		private static final int CACHED_PAGES = 16;
		private final FileChannel channel;
		private final ByteBuffer[] pages = new ByteBuffer[CACHED_PAGES];
		private final long[] pageNumbers = new long[CACHED_PAGES];
		private final boolean[] dirty = new boolean[CACHED_PAGES];

		private OffsetIndex(Path path) throws IOException {
			Arrays.fill(pageNumbers, -1L);
			channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ,
					StandardOpenOption.WRITE, StandardOpenOption.SPARSE);
		}

		private long get(int id) throws IOException {
			// For example, id 513 gives offset 4096, which is the first slot of page 1, held in
			// cache slot 1.
			long offset = ((long) id - 1L) * Long.BYTES;
			ByteBuffer page = page(offset);
			return page.getLong((int) (offset % PAGE_BYTES));
		}

		private void put(int id, long value) throws IOException {
			long offset = ((long) id - 1L) * Long.BYTES;
			ByteBuffer page = page(offset);
			page.putLong((int) (offset % PAGE_BYTES), value);
			// Uses the same slot that page() just filled, so this marks the page that was written
			// to.
			dirty[(int) ((offset / PAGE_BYTES) % CACHED_PAGES)] = true;
		}

		private ByteBuffer page(long offset) throws IOException {
			long number = offset / PAGE_BYTES;
			// This is a direct-mapped cache. Page 16 shares slot 0 with page 0, so loading one
			// evicts the other.
			int slot = (int) (number % CACHED_PAGES);
			ByteBuffer page = pages[slot];
			if (pageNumbers[slot] == number) {
				return page;
			}
			if (page == null) {
				page = pages[slot] = ByteBuffer.allocate(PAGE_BYTES);
			} else if (dirty[slot]) {
				page.clear();
				long position = pageNumbers[slot] * PAGE_BYTES;
				while (page.hasRemaining()) {
					position += channel.write(page, position);
				}
			}
			// The buffer is zeroed before reading, so any part beyond the end of the file, or
			// never written, reads as 0 offsets.
			Arrays.fill(page.array(), (byte) 0);
			page.clear();
			long position = number * PAGE_BYTES;
			while (page.hasRemaining()) {
				int read = channel.read(page, position);
				if (read < 0) {
					break;
				}
				position += read;
			}
			page.clear();
			pageNumbers[slot] = number;
			dirty[slot] = false;
			return page;
		}

		@Override
		public void close() throws IOException {
			channel.close();
		}
	}

	private static final class PagedInputStream extends InputStream {
		private final FileChannel channel;
		private final ByteBuffer buffer = ByteBuffer.allocate(8192);
		private long position;
		private long bufferedOffset = -1L;

		private PagedInputStream(FileChannel channel) {
			this.channel = channel;
			buffer.limit(0);
		}

		private void seek(long offset) {
			position = offset;
		}

		/**
		 * If position lies inside the loaded window, the buffer is used as it is. Otherwise up to
		 * 8192 bytes are loaded starting at position, and false means position is at or past the
		 * end of the file.
		 */
		private boolean availableInBuffer() throws IOException {
			if (position >= bufferedOffset && position < bufferedOffset + buffer.limit()) {
				return true;
			}
			buffer.clear();
			bufferedOffset = position;
			int read = channel.read(buffer, position);
			buffer.flip();
			return read > 0;
		}

		@Override
		public int read() throws IOException {
			if (!availableInBuffer()) {
				return -1;
			}
			return buffer.get((int) (position++ - bufferedOffset)) & 0xff;
		}

		@Override
		public int read(byte[] bytes, int offset, int length) throws IOException {
			if (length == 0) {
				return 0;
			}
			if (!availableInBuffer()) {
				return -1;
			}
			int start = (int) (position - bufferedOffset);
			// A read never goes past the loaded window, so it can return fewer bytes than asked.
			// DataInputStream.readFully loops until it has them all.
			int count = Math.min(length, buffer.limit() - start);
			System.arraycopy(buffer.array(), start, bytes, offset, count);
			position += count;
			return count;
		}

		@Override
		public void close() throws IOException {
			channel.close();
		}
	}
}
