/*
 * Reads an LMDB data file directly, giving estimators raw meta pages and B-tree pages for a pinned
 * read snapshot. Construction opens a read-only channel and can check that the file belongs to a
 * supplied LMDB environment. It then detects byte order and page size from the start of the file.
 * readMetaForTxn chooses one of the two meta pages for a transaction id. withNativeMap can then
 * attach the environment's mapped base address, found by locating the main database's first key
 * both in the file and through an LMDB cursor. Page reads use that mapping when it covers the
 * range and fall back to channel reads otherwise.
 */
package org.eclipse.rdf4j.sail.lmdb.estimate;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.lmdb.LMDB;
import org.lwjgl.util.lmdb.MDBEnvInfo;
import org.lwjgl.util.lmdb.MDBVal;

/**
 * Instances own the read channel and must be closed; env and mainDbi are borrowed handles that
 * nothing here closes, with NO_NATIVE_MAP and NO_MAIN_DBI marking their absence.
 */
final class LmdbDataFile implements Closeable {
	/**
	 * Bytes read from offset 0 before the page size is known; enough to cover the magic at 16 and
	 * the page size field at 40.
	 */
	private static final int META_PROBE_BYTES = 4096;
	/**
	 * Meta fields begin after the 16-byte page header, and every meta offset below is relative to
	 * this.
	 */
	private static final int META_BASE_OFFSET = 16;
	/**
	 * Page sizes must lie in this inclusive range and also be a power of two.
	 */
	private static final int MIN_PAGE_SIZE = 512;
	private static final int MAX_PAGE_SIZE = 65_536;
	private static final long NO_NATIVE_MAP = 0;
	private static final int NO_MAIN_DBI = -1;
	private final File dataFile;
	private final FileChannel channel;
	private final long env;
	private final int mainDbi;
	private final ByteOrder byteOrder;
	private final int pageSize;

	/**
	 * No environment: every read goes through the channel.
	 */
	LmdbDataFile(File dataFile) throws IOException {
		this(dataFile, NO_NATIVE_MAP, NO_MAIN_DBI, true);
	}

	/**
	 * Environment supplied but no main database handle, so the file is checked against the
	 * environment but withNativeMap never attaches a mapping.
	 */
	LmdbDataFile(File dataFile, long env) throws IOException {
		this(dataFile, env, NO_MAIN_DBI, true);
	}

	/**
	 * Full path: validateConstructorArguments requires a non-negative handle and a non-zero
	 * environment.
	 */
	LmdbDataFile(File dataFile, long env, int mainDbi) throws IOException {
		this(dataFile, env, mainDbi, false);
	}

	/**
	 * compatibilityPath skips the handle checks, leaving only the null check on dataFile.
	 */
	private LmdbDataFile(File dataFile, long env, int mainDbi, boolean compatibilityPath) throws IOException {
		validateConstructorArguments(dataFile, env, mainDbi, compatibilityPath);
		this.dataFile = dataFile;
		this.env = env;
		this.mainDbi = mainDbi;
		// The channel must be open before the probes below can read; any failure after this closes
		// it, with a close failure suppressed onto the original, so a failed constructor keeps no
		// descriptor.
		this.channel = FileChannel.open(dataFile.toPath(), StandardOpenOption.READ);
		try {
			validateEnvironmentFile();
			// Byte order comes first because probePageSize reads the page size in that order.
			byteOrder = detectByteOrder();
			pageSize = probePageSize(byteOrder);
		} catch (IOException | RuntimeException | Error failure) {
			try {
				channel.close();
			} catch (IOException closeFailure) {
				failure.addSuppressed(closeFailure);
			}
			throw failure;
		}
	}

	/**
	 * Creates a handle with a given byte order and page size, without an LMDB environment or main database handle.
	 */
	LmdbDataFile(File dataFile, ByteOrder byteOrder, int pageSize) throws IOException {
		// Order and page size are taken as given, not read from the file; the page size gets the
		// same power-of-two test, so 4096 passes (4096 & 4095 == 0) and 3000 fails.
		if (byteOrder == null) {
			throw new NullPointerException("byteOrder");
		}
		if (pageSize < MIN_PAGE_SIZE || pageSize > MAX_PAGE_SIZE || (pageSize & (pageSize - 1)) != 0) {
			throw new IOException("Invalid synthetic LMDB page size " + pageSize);
		}
		this.dataFile = dataFile;
		this.env = NO_NATIVE_MAP;
		this.mainDbi = NO_MAIN_DBI;
		this.channel = FileChannel.open(dataFile.toPath(), StandardOpenOption.READ);
		this.byteOrder = byteOrder;
		this.pageSize = pageSize;
	}

	/**
	 * An exact id match wins; otherwise the newest valid meta at or below the pin is chosen. With
	 * metas at txn 7 and 8, pin 7 gives meta 7, pin 10 gives meta 8, and pin 5 throws.
	 */
	LmdbMeta readMetaForTxn(long pinnedTxnId) throws IOException {
		LmdbMeta meta0 = readMetaPage(0);
		LmdbMeta meta1 = readMetaPage(1);
		LmdbMeta selected = null;
		for (LmdbMeta candidate : new LmdbMeta[] { meta0, meta1 }) {
			if (candidate == null) {
				continue;
			}
			if (candidate.txnId() == pinnedTxnId) {
				selected = candidate;
				break;
			}
			if (candidate.txnId() <= pinnedTxnId && (selected == null || candidate.txnId() > selected.txnId())) {
				selected = candidate;
			}
		}
		if (selected == null) {
			throw new IOException("No valid LMDB meta page for pinned txn " + pinnedTxnId + " in " + dataFile);
		}
		return selected;
	}

	/**
	 * The offset is bounds-checked first; if an attached mapping covers the whole page, the mapped
	 * memory is wrapped read-only without copying, otherwise the page is read into a fresh buffer.
	 */
	LmdbPage readPage(long pageNumber, LmdbMeta meta) throws IOException {
		long offset = checkedPageOffset(pageNumber, meta);
		final ByteBuffer page;
		if (canUseNativeMap(meta, offset, meta.pageSize())) {
			long address = Math.addExact(meta.nativeMapAddress(), offset);
			page = MemoryUtil.memByteBuffer(address, meta.pageSize()).asReadOnlyBuffer().order(meta.byteOrder());
		} else {
			page = readAt(offset, meta.pageSize(), meta.byteOrder());
		}
		return LmdbPage.parse(pageNumber, page, meta.pageSize());
	}

	/**
	 * Only the 16-byte header is read, which checks the stored page number and flags and derives
	 * the entry count from mp_lower.
	 */
	int readLeafEntryCount(long pageNumber, LmdbMeta meta) throws IOException {
		long offset = checkedPageOffset(pageNumber, meta);
		// page header: pgno at 0, flags at 10, mp_lower at 12; leaf flag 0x02, LEAF2 flag 0x20
		if (canUseNativeMap(meta, offset, 16)) {
			long address = Math.addExact(meta.nativeMapAddress(), offset);
			long storedPageNumber = nativeLong(address, meta.byteOrder());
			if (storedPageNumber != pageNumber) {
				throw new IOException("Page number mismatch: expected " + pageNumber + ", found " + storedPageNumber);
			}
			int flags = Short.toUnsignedInt(nativeShort(address + 10L, meta.byteOrder()));
			// Branch pages and LEAF2 pages are rejected, so the count always refers to ordinary
			// leaf nodes.
			if ((flags & 2) == 0 || (flags & 0x20) != 0) {
				throw new IOException(
						"Expected ordinary leaf page " + pageNumber + ", flags=0x" + Integer.toHexString(flags));
			}
			int lower = Short.toUnsignedInt(nativeShort(address + 12L, meta.byteOrder()));
			return checkedNodeCount(pageNumber, lower, meta.pageSize());
		}
		// Fallback reads the header into a stack buffer that is released when the try block ends.
		try (MemoryStack stack = MemoryStack.stackPush()) {
			ByteBuffer header = stack.malloc(16);
			readFully(header, offset);
			header.flip().order(meta.byteOrder());
			long storedPageNumber = header.getLong(0);
			if (storedPageNumber != pageNumber) {
				throw new IOException("Page number mismatch: expected " + pageNumber + ", found " + storedPageNumber);
			}
			int flags = LmdbFormat.unsignedShort(header, 10);
			if ((flags & 2) == 0 || (flags & 0x20) != 0) {
				throw new IOException(
						"Expected ordinary leaf page " + pageNumber + ", flags=0x" + Integer.toHexString(flags));
			}
			return checkedNodeCount(pageNumber, LmdbFormat.unsignedShort(header, 12), meta.pageSize());
		}
	}

	int pageSize() {
		return pageSize;
	}

	ByteOrder byteOrder() {
		return byteOrder;
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}

	/**
	 * Asks LMDB for the transaction's id, then delegates.
	 */
	LmdbMeta readMetaForReadTransaction(long readTxn) throws IOException {
		long txnId = LMDB.mdb_txn_id(readTxn);
		return readMetaForReadTransaction(readTxn, txnId);
	}

	LmdbMeta readMetaForReadTransaction(long readTxn, long txnId) throws IOException {
		LmdbMeta meta = readMetaForTxn(txnId);
		// The anchor is computed from file contents and then matched against the live mapping.
		return withNativeMap(meta, mappingAnchor(meta), readTxn, txnId);
	}

	/**
	 * Returns null when there is no main handle or the main database is empty; otherwise returns
	 * the absolute file offset and a copy of the main database's first key.
	 */
	MappingAnchor mappingAnchor(LmdbMeta meta) throws IOException {
		if (mainDbi == NO_MAIN_DBI || meta.mainDb().isEmpty()) {
			return null;
		}
		// A copy with no map forces readPage onto the channel, so the anchor reflects file bytes
		// rather than any mapping.
		LmdbMeta fileMappedMeta = withMap(meta, NO_NATIVE_MAP, 0);
		long pageNumber = meta.mainDb().rootPgno();
		int depth = meta.mainDb().depth();
		// follow the leftmost path down to the first key of the main database
		while (depth > 0) {
			LmdbPage page = readPage(pageNumber, fileMappedMeta);
			if (page.isBranch() && depth > 1) {
				pageNumber = page.branchPgnoAt(page.nodeOffset(0));
				depth--;
			} else if (page.isLeaf() && depth == 1 && page.numKeys != 0) {
				int keyOffset;
				int keySize;
				// LEAF2 pages pack fixed-size keys right after the header, with the key size held
				// in pad.
				if (page.isLeaf2()) {
					keyOffset = 16;
					keySize = page.pad;
				} else {
					int nodeOffset = page.nodeOffset(0);
					keyOffset = page.keyOffsetAt(nodeOffset);
					keySize = page.keySizeAt(nodeOffset);
				}
				// Keeps the key inside the page, using the probed page size.
				if (keySize <= 0 || keySize > pageSize - keyOffset) {
					throw new IOException("Invalid first key in LMDB main database");
				}
				byte[] key = new byte[keySize];
				page.buffer.get(keyOffset, key);
				// For example, page 5 with 4096-byte pages and a key at offset 100 gives file
				// offset 20580.
				return new MappingAnchor(checkedPageOffset(pageNumber, meta) + keyOffset, key);
			} else {
				throw new IOException("Invalid first-key path in LMDB main database");
			}
		}
		// Reached only when the main database depth starts at zero or below.
		throw new IOException("Invalid depth in LMDB main database");
	}

	LmdbMeta withNativeMap(LmdbMeta meta, MappingAnchor anchor, long readTxn) throws IOException {
		if (env == NO_NATIVE_MAP) {
			return withMap(meta, NO_NATIVE_MAP, 0);
		}
		// A zero handle is rejected before LMDB is asked for its id.
		if (readTxn == 0L) {
			throw new IOException("Read transaction does not belong to the estimator's LMDB environment");
		}
		return withNativeMap(meta, anchor, readTxn, LMDB.mdb_txn_id(readTxn));
	}

	LmdbMeta withNativeMap(LmdbMeta meta, MappingAnchor anchor, long readTxn, long txnId) throws IOException {
		if (env == NO_NATIVE_MAP) {
			return withMap(meta, NO_NATIVE_MAP, 0);
		}
		// Rejects a transaction from another environment, and a meta chosen by fallback whose id
		// differs from the transaction's.
		validateBorrowedTransaction(meta, readTxn, txnId);
		if (mainDbi == NO_MAIN_DBI || anchor == null) {
			return withMap(meta, NO_NATIVE_MAP, 0);
		}
		try (MemoryStack stack = MemoryStack.stackPush()) {
			long size = validateMappingBounds(meta, anchor, stack);
			PointerBuffer cursorPointer = stack.mallocPointer(1);
			check(LMDB.mdb_cursor_open(readTxn, mainDbi, cursorPointer));
			long cursor = cursorPointer.get(0);
			try {
				MDBVal key = MDBVal.malloc(stack);
				MDBVal value = MDBVal.malloc(stack);
				// MDB_FIRST puts the cursor on the main database's first key, whose bytes must
				// equal the anchor key byte for byte.
				check(LMDB.mdb_cursor_get(cursor, key, value, LMDB.MDB_FIRST));
				if (key.mv_size() != anchor.key.length) {
					throw new IOException("LMDB cursor key does not match snapshot key size");
				}
				ByteBuffer mappedKey = key.mv_data();
				for (int index = 0; index < anchor.key.length; index++) {
					if (mappedKey.get(index) != anchor.key[index]) {
						throw new IOException("LMDB cursor key does not match snapshot key");
					}
				}
				// With fileOffset 20580 and 4096-byte pages this gives page 5 and key offset 100.
				long pageNumber = anchor.fileOffset / pageSize;
				int keyOffset = (int) (anchor.fileOffset % pageSize);
				// Pages 0 and 1 hold the meta pages, and keys start after the 16-byte header.
				if (pageNumber < 2L || keyOffset < 16) {
					throw new IOException("Invalid LMDB mapping anchor offset");
				}
				// Stepping back keyOffset bytes from the key reaches the mapped page header, whose
				// page number and leaf flag must match the file.
				ByteBuffer header = MemoryUtil
						.memByteBuffer(MemoryUtil.memAddress(mappedKey) - keyOffset, 16)
						.order(meta.byteOrder());
				if (header.getLong(0) != pageNumber
						|| (LmdbFormat.unsignedShort(header, 10) & 2) == 0) {
					throw new IOException("LMDB cursor page does not match snapshot page");
				}
				// the map base is the key's mapped address minus its file offset
				final long address;
				try {
					// If the key is mapped at 1,000,020,580 and its file offset is 20,580, the map
					// base is 1,000,000,000; the addExact result is discarded and serves only to
					// check that base plus size fits in a long.
					address = Math.subtractExact(MemoryUtil.memAddress(mappedKey), anchor.fileOffset);
					Math.addExact(address, size);
				} catch (ArithmeticException overflow) {
					throw new IOException("LMDB mapping address overflow", overflow);
				}
				// Zero is reserved as the no-map marker, so a base of zero cannot be attached.
				if (address == NO_NATIVE_MAP) {
					throw new IOException("Invalid LMDB mapping address");
				}
				return withMap(meta, address, size);
			} finally {
				// The cursor is closed on every path, including failed checks and mismatched keys.
				LMDB.mdb_cursor_close(cursor);
			}
		}
	}

	/**
	 * Without an environment there is nothing to check.
	 */
	void validateNativeMap(LmdbMeta meta, long readTxn, long txnId) throws IOException {
		if (env == NO_NATIVE_MAP) {
			return;
		}
		validateBorrowedTransaction(meta, readTxn, txnId);
	}

	private void validateBorrowedTransaction(LmdbMeta meta, long readTxn, long txnId) throws IOException {
		if (readTxn == 0L || LMDB.mdb_txn_env(readTxn) != env) {
			throw new IOException("Read transaction does not belong to the estimator's LMDB environment");
		}
		if (meta.txnId() != txnId) {
			throw new IOException("No exact committed metadata for the pinned LMDB transaction");
		}
	}

	/**
	 * Snapshot size is (lastPage + 1) * pageSize; for example lastPage 99 with 4096-byte pages
	 * gives 409,600, which must fit both the environment's current map size and the meta's, with
	 * the anchor key lying wholly inside it.
	 */
	private long validateMappingBounds(LmdbMeta meta, MappingAnchor anchor, MemoryStack stack) throws IOException {
		MDBEnvInfo info = MDBEnvInfo.malloc(stack);
		check(LMDB.mdb_env_info(env, info));
		long size;
		try {
			size = Math.multiplyExact(Math.addExact(meta.lastPage(), 1), (long) pageSize);
		} catch (ArithmeticException overflow) {
			throw new IOException("LMDB snapshot size overflow", overflow);
		}
		if (size <= 0 || size > info.me_mapsize() || size > meta.mapSize() || anchor.fileOffset < 0
				|| anchor.fileOffset > size - anchor.key.length) {
			throw new IOException("LMDB snapshot exceeds mapping bounds");
		}
		return size;
	}

	/**
	 * Copies every meta field and replaces only the map address and size; address 0 means reads go
	 * through the channel.
	 */
	private static LmdbMeta withMap(LmdbMeta meta, long address, long size) {
		return new LmdbMeta(meta.metaPage(), meta.txnId(), meta.pageSize(), meta.mapSize(), meta.lastPage(), meta.freeDb(),
				meta.mainDb(), meta.byteOrder(), address, size);
	}

	/**
	 * Absolute file offset of the main database's first key, plus that key's bytes.
	 */
	record MappingAnchor(long fileOffset, byte[] key) {}

	private static void validateConstructorArguments(File dataFile, long env, int mainDbi, boolean compatibilityPath) {
		if (dataFile == null) {
			throw new NullPointerException("dataFile");
		}
		if (compatibilityPath) {
			return;
		}
		if (mainDbi < 0) {
			throw new IllegalArgumentException("Invalid LMDB main database handle " + mainDbi);
		}
		if (env == NO_NATIVE_MAP) {
			throw new IllegalArgumentException("An LMDB environment is required when a main database handle is supplied");
		}
	}

	/**
	 * Files.isSameFile resolves links and differing spellings; with MDB_NOSUBDIR the environment
	 * path is the data file itself, otherwise it is a directory holding data.mdb.
	 */
	private void validateEnvironmentFile() throws IOException {
		if (env == NO_NATIVE_MAP) {
			return;
		}
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer path = stack.mallocPointer(1);
			IntBuffer flags = stack.mallocInt(1);
			check(LMDB.mdb_env_get_path(env, path));
			check(LMDB.mdb_env_get_flags(env, flags));
			Path location = Path.of(MemoryUtil.memUTF8(path.get(0)));
			Path expected = (flags.get(0) & LMDB.MDB_NOSUBDIR) != 0 ? location : location.resolve("data.mdb");
			if (!Files.isSameFile(dataFile.toPath(), expected)) {
				throw new IOException("Data file does not belong to the estimator's LMDB environment");
			}
		}
	}

	/**
	 * Turns any non-zero LMDB return code into an IOException carrying LMDB's message.
	 */
	private static void check(int result) throws IOException {
		if (result != 0) {
			throw new IOException(LMDB.mdb_strerror(result));
		}
	}

	/**
	 * Meta page n lies at n * pageSize; invalid pages return null rather than throwing, so
	 * readMetaForTxn can still use the other one.
	 */
	private LmdbMeta readMetaPage(int metaPage) throws IOException {
		ByteBuffer page = readAt((long) metaPage * pageSize, pageSize, byteOrder);
		int flags = LmdbFormat.unsignedShort(page, 10);
		// meta page flag
		if ((flags & 8) == 0) {
			return null;
		}
		int magic = page.getInt(META_BASE_OFFSET);
		if (magic != 0xBEEFC0DE) {
			return null;
		}
		int version = page.getInt(META_BASE_OFFSET + 4);
		if (version != 1 && version != 999) {
			return null;
		}
		// Map size at +16, two 48-byte database records at +24 and +72, last page at +120 and
		// transaction id at +128.
		long mapSize = page.getLong(META_BASE_OFFSET + 16);
		LmdbDb freeDb = LmdbDb.parse(page, META_BASE_OFFSET + 24);
		LmdbDb mainDb = LmdbDb.parse(page, META_BASE_OFFSET + 72);
		long lastPage = page.getLong(META_BASE_OFFSET + 120);
		long txnId = page.getLong(META_BASE_OFFSET + 128);
		return new LmdbMeta(metaPage, txnId, pageSize, mapSize, lastPage, freeDb, mainDb, byteOrder);
	}

	/**
	 * Only the first meta page is probed, and the page size is read at absolute offset 40.
	 */
	private int probePageSize(ByteOrder order) throws IOException {
		ByteBuffer probe = readAt(0, META_PROBE_BYTES, order);
		int detected = probe.getInt(META_BASE_OFFSET + 24);
		if (detected < MIN_PAGE_SIZE || detected > MAX_PAGE_SIZE || (detected & (detected - 1)) != 0) {
			throw new IOException("Invalid LMDB page size " + detected + " in " + dataFile);
		}
		return detected;
	}

	/**
	 * The magic is read big-endian; if it matches only after reversing its bytes, the file is
	 * little-endian.
	 */
	private ByteOrder detectByteOrder() throws IOException {
		ByteBuffer magicBytes = readAt(0, META_PROBE_BYTES, ByteOrder.BIG_ENDIAN);
		int bigEndianMagic = magicBytes.getInt(META_BASE_OFFSET);
		if (bigEndianMagic == 0xBEEFC0DE) {
			return ByteOrder.BIG_ENDIAN;
		}
		if (Integer.reverseBytes(bigEndianMagic) == 0xBEEFC0DE) {
			return ByteOrder.LITTLE_ENDIAN;
		}
		throw new IOException("Unable to detect LMDB byte order for " + dataFile);
	}

	/**
	 * With lastPage 99, 4096-byte pages and a 1,048,576-byte map, page 99 maps to offset 405,504
	 * and page 100 is rejected; the map check keeps the whole page inside mapSize.
	 */
	private long checkedPageOffset(long pageNumber, LmdbMeta meta) throws IOException {
		if (pageNumber < 0 || pageNumber > meta.lastPage()) {
			throw new IOException(
					"Page " + pageNumber + " is outside snapshot page range 0.." + meta.lastPage());
		}
		long offset;
		try {
			offset = Math.multiplyExact(pageNumber, (long) meta.pageSize());
		} catch (ArithmeticException overflow) {
			throw new IOException("Page offset overflow for page " + pageNumber, overflow);
		}
		if (offset > meta.mapSize() - meta.pageSize()) {
			throw new IOException("Page " + pageNumber + " is outside map bounds (mapsize=" + meta.mapSize() + ")");
		}
		return offset;
	}

	/**
	 * Written as offset <= size - length so the sum cannot overflow; a meta with no map always
	 * fails this check.
	 */
	private boolean canUseNativeMap(LmdbMeta meta, long offset, int length) {
		return meta.hasNativeMap() && offset >= 0 && length >= 0
				&& offset <= meta.nativeMappedSize() - length;
	}

	/**
	 * mp_lower below 16 would point into the header; each entry takes a 2-byte pointer after the
	 * header, so 4096-byte pages allow at most 2040 entries.
	 */
	private int checkedNodeCount(long pageNumber, int lower, int pageSize) throws IOException {
		if (lower < 16 || lower > pageSize) {
			throw new IOException("Corrupt mp_lower=" + lower + " on page " + pageNumber);
		}
		int count = LmdbFormat.numKeys(lower);
		if (count < 0 || count > (pageSize - 16) / Short.BYTES) {
			throw new IOException("Corrupt node count " + count + " on page " + pageNumber);
		}
		return count;
	}

	/**
	 * memGetShort reads in platform order, so bytes are swapped when the file's order differs.
	 */
	private short nativeShort(long address, ByteOrder order) {
		short value = MemoryUtil.memGetShort(address);
		return order == ByteOrder.nativeOrder() ? value : Short.reverseBytes(value);
	}

	private long nativeLong(long address, ByteOrder order) {
		long value = MemoryUtil.memGetLong(address);
		return order == ByteOrder.nativeOrder() ? value : Long.reverseBytes(value);
	}

	/**
	 * Each call allocates a new direct buffer and flips it, so position is 0 and limit is length.
	 */
	private ByteBuffer readAt(long offset, int length, ByteOrder order) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocateDirect(length).order(order);
		readFully(buffer, offset);
		buffer.flip();
		return buffer;
	}

	/**
	 * Positional reads leave the channel position alone; offset plus buffer position tracks
	 * progress, EOF throws, and more than 16 consecutive empty reads throw, with any progress
	 * resetting the count.
	 */
	private void readFully(ByteBuffer destination, long offset) throws IOException {
		int zeroReads = 0;
		while (destination.hasRemaining()) {
			int read = channel.read(destination, offset + destination.position());
			if (read < 0) {
				throw new IOException(
						"Unexpected EOF while reading " + dataFile + " at " + (offset + destination.position()));
			}
			if (read == 0 && ++zeroReads > 16) {
				throw new IOException(
						"No progress while reading " + dataFile + " at " + (offset + destination.position()));
			}
			if (read > 0) {
				zeroReads = 0;
			}
		}
	}
}
