/*
 * Opens bulk-pipeline files as LZ4-compressed or, for the NONE codec, plain data streams:
 * truncating or appending writers, a single-stream reader, and a cursor over several frames
 * written back to back in one file. When a scheduler is given, memory and a file descriptor are
 * reserved or claimed before the file is opened. The raw stream is then wrapped in a tracked
 * stream, so closing the returned stream releases the handle and the reservation. If opening fails
 * partway, everything already acquired is closed and the original failure is rethrown with cleanup
 * errors suppressed. The static size methods compute the byte counts those reservations use.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

/** Shared one-shot and concatenated LZ4 frame IO for the bulk pipeline. */
final class BulkLz4 {

	/** Default uncompressed bytes per LZ4 block. */
	static final int BLOCK_BYTES = 256 * 1024;
	/**
	 * Size of the BufferedOutputStream used when no digest is given, of the buffer in front of a
	 * digest, and of the cursor's drain buffer; both memory estimates count it.
	 */
	static final int STREAM_BUFFER_BYTES = 8 * 1024;

	/**
	 * Counted only in the input memory estimate; the sum is 1092 bytes.
	 */
	private static final int LZ4_HEADER_AND_BOUND_BYTES = 1024 + 64 + 4;
	/**
	 * Counted once per stream in both the input and the output estimate.
	 */
	private static final int OBJECT_AND_STREAM_STATE_BYTES = 1024;
	/**
	 * Scheduler-visible allowance for compressor/decompressor scratch.
	 */
	private static final int COMPRESSOR_SCRATCH_BYTES = BLOCK_BYTES;

	/**
	 * Resolved once and shared by every compressor and decompressor made here.
	 */
	private static final LZ4Factory LZ4 = LZ4Factory.fastestInstance();

	private BulkLz4() {
	}

	/**
	 * Called by readConcatenated once per frame; a reader that stops early is still safe, because
	 * advancing to the next frame drains whatever it left unread.
	 */
	@FunctionalInterface
	interface StreamReader {
		/** Reads exactly the active frame and leaves subsequent frames undisturbed. */
		void read(DataInputStream input) throws IOException;
	}

	/**
	 * Without a scheduler nothing is reserved or tracked.
	 */
	static DataOutputStream appendOutput(Path path, BulkCodec codec) throws IOException {
		return appendOutput(path, codec, null);
	}

	static DataOutputStream appendOutput(Path path, BulkCodec codec, BulkTaskScheduler scheduler) throws IOException {
		return appendOutput(path, codec, scheduler, BLOCK_BYTES);
	}

	/**
	 * APPEND keeps existing bytes, so each call adds a new, separately closed frame after the
	 * earlier ones, which ConcatenatedFrames can later read one by one; blockBytes also sizes the
	 * memory reservation.
	 */
	static DataOutputStream appendOutput(
			Path path,
			BulkCodec codec,
			BulkTaskScheduler scheduler,
			int blockBytes
	) throws IOException {
		Objects.requireNonNull(path, "path");
		// For example, 0 or 300000 is rejected, while 1 and 262144 are accepted.
		if (blockBytes <= 0 || blockBytes > BLOCK_BYTES) {
			throw new IllegalArgumentException("LZ4 block size must be in (0, " + BLOCK_BYTES + "]");
		}
		Path parent = path.getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		// The reservation is made before anything is opened, so if it throws there is nothing to
		// release.
		BulkTaskScheduler.ResourceScope resources = scheduler == null ? null
				: scheduler.reserveStreamResources(mergeOutputMemoryBytes(codec, blockBytes), 1);
		BulkTaskScheduler.OpenFileHandle handle = null;
		OutputStream raw = null;
		try {
			if (scheduler != null) {
				handle = scheduler.trackOpenFileHandle();
				if (resources != null) {
					resources.trackHandle(handle);
				}
			}
			raw = new BufferedOutputStream(Files.newOutputStream(
					path,
					StandardOpenOption.CREATE,
					StandardOpenOption.WRITE,
					StandardOpenOption.APPEND
			));
			// The tracked wrapper sits above the buffer, so closing the returned stream flushes
			// the buffer into the file before the handle and reservation are released.
			if (handle != null) {
				raw = new TrackedOutputStream(raw, handle, resources);
			}
			return new DataOutputStream(compress(raw, codec, blockBytes));
		} catch (IOException | RuntimeException | Error failure) {
			if (raw != null) {
				try {
					raw.close();
				} catch (IOException cleanup) {
					failure.addSuppressed(cleanup);
				}
			}
			if (handle != null) {
				handle.close();
			}
			closeResources(resources, failure);
			throw failure;
		}
	}

	/**
	 * Unscheduled, truncating writer with no digest.
	 */
	static DataOutputStream output(Path path, BulkCodec codec) throws IOException {
		return output(path, codec, (BulkTaskScheduler) null);
	}

	static DataOutputStream output(
			Path path,
			BulkCodec codec,
			BulkTaskScheduler scheduler
	) throws IOException {
		// The no-op callback selects the afterOpen overload without a digest.
		return output(path, codec, scheduler, () -> {
		});
	}

	/**
	 * Writes the encoded stream and feeds its uncompressed bytes to the digest.
	 */
	static DataOutputStream output(
			Path path,
			BulkCodec codec,
			BulkTaskScheduler scheduler,
			MessageDigest digest
	) throws IOException {
		// Delegates with a no-op afterOpen; the digest must be non-null here, unlike the overloads
		// that pass null to mean no digest.
		return output(path, codec, scheduler, () -> {
		}, Objects.requireNonNull(digest, "digest"));
	}

	static DataOutputStream output(
			Path path,
			BulkCodec codec,
			BulkTaskScheduler scheduler,
			BulkTaskScheduler.ResourceLease lease
	) throws IOException {
		return output(path, codec, scheduler, lease, null);
	}

	/**
	 * Memory comes from the caller's lease instead of a fresh reservation, and the file handle is
	 * counted against that same lease, so scheduler and lease are mandatory.
	 */
	static DataOutputStream output(
			Path path,
			BulkCodec codec,
			BulkTaskScheduler scheduler,
			BulkTaskScheduler.ResourceLease lease,
			MessageDigest digest
	) throws IOException {
		Objects.requireNonNull(path, "path");
		Objects.requireNonNull(codec, "codec");
		Objects.requireNonNull(scheduler, "scheduler");
		Objects.requireNonNull(lease, "lease");
		Path parent = path.getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		// Uses the estimate for the default block size, since this path always compresses with
		// BLOCK_BYTES.
		BulkTaskScheduler.ResourceScope resources = scheduler.claimResourceLeaseMemory(
				lease,
				mergeOutputMemoryBytes(codec)
		);
		BulkTaskScheduler.OpenFileHandle handle = null;
		OutputStream raw = null;
		try {
			handle = scheduler.trackOpenFileHandle(lease);
			resources.trackHandle(handle);
			raw = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					StandardOpenOption.TRUNCATE_EXISTING);
			// With a digest the file stream stays unbuffered under the LZ4 encoder, and
			// encodedOutput puts its buffer above the digest instead.
			if (digest == null) {
				raw = new BufferedOutputStream(raw, STREAM_BUFFER_BYTES);
			}
			raw = new TrackedOutputStream(raw, handle, resources);
			return encodedOutput(raw, codec, digest);
		} catch (IOException | RuntimeException | Error failure) {
			if (raw != null) {
				try {
					raw.close();
				} catch (IOException cleanup) {
					failure.addSuppressed(cleanup);
				}
			}
			if (handle != null) {
				handle.close();
			}
			closeResources(resources, failure);
			throw failure;
		}
	}

	/**
	 * Opens one privately owned output stream, then runs {@code afterOpen} before returning it.
	 */
	static DataOutputStream output(
			Path path,
			BulkCodec codec,
			BulkTaskScheduler scheduler,
			Runnable afterOpen
	) throws IOException {
		return output(path, codec, scheduler, afterOpen, null);
	}

	/**
	 * afterOpen runs only once the whole stream chain is built; the caller never receives the
	 * stream unless afterOpen returns normally.
	 */
	static DataOutputStream output(
			Path path,
			BulkCodec codec,
			BulkTaskScheduler scheduler,
			Runnable afterOpen,
			MessageDigest digest
	) throws IOException {
		Objects.requireNonNull(path, "path");
		Objects.requireNonNull(codec, "codec");
		Objects.requireNonNull(afterOpen, "afterOpen");
		Path parent = path.getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		BulkTaskScheduler.ResourceScope resources = scheduler == null ? null
				: scheduler.reserveStreamResources(mergeOutputMemoryBytes(codec), 1);
		BulkTaskScheduler.OpenFileHandle handle = null;
		OutputStream raw = null;
		try {
			if (scheduler != null) {
				handle = scheduler.trackOpenFileHandle();
				if (resources != null) {
					resources.trackHandle(handle);
				}
			}
			raw = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					StandardOpenOption.TRUNCATE_EXISTING);
			if (digest == null) {
				raw = new BufferedOutputStream(raw, STREAM_BUFFER_BYTES);
			}
			if (handle != null) {
				raw = new TrackedOutputStream(raw, handle, resources);
			}
			DataOutputStream output = encodedOutput(raw, codec, digest);
			// Inside the try, so an exception from afterOpen closes the file and releases the
			// reservation before it propagates.
			afterOpen.run();
			return output;
		} catch (IOException | RuntimeException | Error failure) {
			if (raw != null) {
				try {
					raw.close();
				} catch (IOException cleanup) {
					failure.addSuppressed(cleanup);
				}
			}
			if (handle != null) {
				handle.close();
			}
			closeResources(resources, failure);
			throw failure;
		}
	}

	/**
	 * Places digest instrumentation outside the LZ4 encoding, so the digest covers the uncompressed bytes.
	 */
	private static DataOutputStream encodedOutput(
			OutputStream raw,
			BulkCodec codec,
			MessageDigest digest
	) {
		// Write path with a digest: DataOutputStream, then buffer, then DigestOutputStream, then
		// encoder, then raw; the digest therefore sees bytes before compression, and the buffer
		// batches the small DataOutputStream writes before they reach the digest.
		OutputStream encoded = compress(raw, codec);
		if (digest != null) {
			encoded = new BufferedOutputStream(new DigestOutputStream(encoded, digest), STREAM_BUFFER_BYTES);
		}
		return new DataOutputStream(encoded);
	}

	/**
	 * Unscheduled single-stream reader.
	 */
	static DataInputStream input(Path path, BulkCodec codec) throws IOException {
		return input(path, codec, null);
	}

	static DataInputStream input(Path path, BulkCodec codec, BulkTaskScheduler scheduler) throws IOException {
		Objects.requireNonNull(path, "path");
		Objects.requireNonNull(codec, "codec");
		// An empty file yields an empty stream without opening it or reserving anything; a missing
		// file makes Files.size throw instead.
		if (Files.size(path) == 0L) {
			return new DataInputStream(InputStream.nullInputStream());
		}
		BulkTaskScheduler.ResourceScope resources = scheduler == null ? null
				: scheduler.reserveStreamResources(mergeInputMemoryBytes(codec), 1);
		BulkTaskScheduler.OpenFileHandle handle = null;
		InputStream raw = null;
		try {
			if (scheduler != null) {
				handle = scheduler.trackOpenFileHandle();
				if (resources != null) {
					resources.trackHandle(handle);
				}
			}
			raw = new BufferedInputStream(Files.newInputStream(path));
			if (handle != null) {
				raw = new TrackedInputStream(raw, handle, resources);
			}
			// Reads the file as one encoded stream; files of several appended frames go through
			// ConcatenatedFrames instead.
			return new DataInputStream(decompress(raw, codec));
		} catch (IOException | RuntimeException | Error failure) {
			if (raw != null) {
				try {
					raw.close();
				} catch (IOException cleanup) {
					failure.addSuppressed(cleanup);
				}
			}
			if (handle != null) {
				handle.close();
			}
			closeResources(resources, failure);
			throw failure;
		}
	}

	/**
	 * Returns whether the file existed; a missing file gives false and the reader is never called,
	 * and the cursor is closed in every case.
	 */
	static boolean readConcatenated(
			Path path,
			BulkCodec codec,
			StreamReader reader
	) throws IOException {
		Objects.requireNonNull(reader, "reader");
		try (ConcatenatedFrames frames = openConcatenated(path, codec)) {
			boolean existed = frames.fileExists();
			while (frames.nextFrame()) {
				reader.read(frames.frame());
			}
			return existed;
		}
	}

	static ConcatenatedFrames openConcatenated(
			Path path,
			BulkCodec codec
	) throws IOException {
		// No scheduler, so nothing is reserved or tracked.
		return openConcatenated(path, codec, (BulkTaskScheduler) null);
	}

	static ConcatenatedFrames openConcatenated(
			Path path,
			BulkCodec codec,
			BulkTaskScheduler scheduler
	) throws IOException {
		Objects.requireNonNull(path, "path");
		Objects.requireNonNull(codec, "codec");
		// A lease is taken only when a scheduler is given, the file exists, and the thread holds
		// no memory reservation; in the other cases the constructor reserves through
		// reserveStreamResources, or skips that for a missing file. A thread bound to a
		// file-descriptor context but holding no memory reservation is refused, since memory and
		// descriptor must come from one lease.
		if (scheduler != null && !Files.notExists(path) && !scheduler.hasCurrentMemoryReservation()) {
			if (scheduler.hasCurrentFileDescriptorContext()) {
				throw new IOException(
						"concatenated input requires one atomic memory and file-descriptor lease");
			}
			BulkTaskScheduler.ResourceLease lease = scheduler.reserveExclusiveCursorBaseBlocking(
					concatenatedInputMemoryBytes(codec),
					1
			);
			try {
				// The cursor owns this lease; if construction fails the lease is closed here,
				// since no cursor exists to close it.
				return new ConcatenatedFrames(path, codec, scheduler, lease);
			} catch (IOException | RuntimeException | Error failure) {
				closeLease(lease, failure);
				throw failure;
			}
		}
		return new ConcatenatedFrames(path, codec, scheduler, null);
	}

	/**
	 * Opens a stream using only the scheduler-owned cursor lease. A missing stream consumes no descriptor and therefore
	 * successfully yields an empty cursor.
	 */
	static ConcatenatedFrames openConcatenated(
			Path path,
			BulkCodec codec,
			BulkTaskScheduler scheduler,
			BulkTaskScheduler.ResourceLease lease
	) throws IOException {
		Objects.requireNonNull(path, "path");
		Objects.requireNonNull(codec, "codec");
		Objects.requireNonNull(scheduler, "scheduler");
		Objects.requireNonNull(lease, "lease");
		scheduler.validateCoordinatorLease(lease);
		// Passing false means the cursor never closes this caller-owned lease and never releases
		// its descriptors.
		return new ConcatenatedFrames(path, codec, scheduler, lease, false);
	}

	/**
	 * Nonblocking variant for the coordinator. A missing stream opens successfully and does not reserve a file lease.
	 */
	static ConcatenatedFrames tryOpenConcatenated(
			Path path,
			BulkCodec codec,
			BulkTaskScheduler scheduler
	) throws IOException {
		Objects.requireNonNull(path, "path");
		Objects.requireNonNull(codec, "codec");
		Objects.requireNonNull(scheduler, "scheduler");
		// A missing file needs no descriptor, so it opens an empty cursor without trying for a
		// lease.
		if (Files.notExists(path)) {
			return new ConcatenatedFrames(path, codec, scheduler, null);
		}
		if (scheduler.hasCurrentFileDescriptorContext()) {
			throw new IOException("nonblocking cursor opening requires an unbound coordinator thread");
		}
		BulkTaskScheduler.ResourceLease lease = scheduler.tryReserveExclusiveCursorBase(
				concatenatedInputMemoryBytes(codec),
				1
		);
		// Null tells the caller that no lease is free right now, so the caller can try again later
		// instead of blocking.
		if (lease == null) {
			return null;
		}
		try {
			return new ConcatenatedFrames(path, codec, scheduler, lease);
		} catch (IOException | RuntimeException | Error failure) {
			closeLease(lease, failure);
			throw failure;
		}
	}

	static ConcatenatedFrames tryOpenConcatenated(
			Path path,
			BulkCodec codec,
			BulkTaskScheduler scheduler,
			BulkTaskScheduler.ResourceLease lease
	) throws IOException {
		// With a lease already held nothing is acquired, so this is the same as the blocking
		// overload.
		return openConcatenated(path, codec, scheduler, lease);
	}

	private static void closeLease(BulkTaskScheduler.ResourceLease lease, Throwable failure) {
		try {
			lease.close();
		} catch (RuntimeException cleanup) {
			// A throwable cannot suppress itself (addSuppressed rejects that), hence the identity
			// check.
			if (failure != cleanup) {
				failure.addSuppressed(cleanup);
			}
		}
	}

	/**
	 * Returns the conservative retained-memory reservation used for one opened concatenated input, including compressor scratch.
	 */
	static long concatenatedInputMemoryBytes(BulkCodec codec) {
		// Same figure as mergeInputMemoryBytes, so a cursor's lease and a single-stream reader's
		// reservation match.
		return mergeInputMemoryBytes(Objects.requireNonNull(codec, "codec"));
	}

	/**
	 * Cursor over one file holding frames back to back: call nextFrame, read through frame(),
	 * repeat; closeInput may free the descriptor early, and close releases everything. All frames
	 * share one buffered input, each read through its own decoder.
	 */
	static final class ConcatenatedFrames implements AutoCloseable {

		private final BulkCodec codec;
		private final boolean fileExists;
		/**
		 * May be adopted from the reservation scope in the constructor when none was passed in.
		 */
		private BulkTaskScheduler.ResourceLease lease;
		/**
		 * Decides whether closeInput releases the lease's descriptors and close closes the lease.
		 */
		private boolean ownsLease;
		/**
		 * Zero-length when the file is missing or after closeInput, which turns draining off.
		 */
		private byte[] drainBuffer;
		private BulkTaskScheduler.ResourceScope inputResources;
		private InputStream input;
		private DataInputStream currentFrame;
		private boolean closed;
		/**
		 * Separate from closed so the descriptor can be released while the cursor stays usable
		 * until close.
		 */
		private boolean inputClosed;
		/**
		 * Once set, nextFrame keeps returning false.
		 */
		private boolean exhausted;

		private ConcatenatedFrames(
				Path path,
				BulkCodec codec,
				BulkTaskScheduler scheduler,
				BulkTaskScheduler.ResourceLease ownedLease
		) throws IOException {
			// The cursor owns a lease exactly when the caller passed one it created.
			this(path, codec, scheduler, ownedLease, ownedLease != null);
		}

		private ConcatenatedFrames(
				Path path,
				BulkCodec codec,
				BulkTaskScheduler scheduler,
				BulkTaskScheduler.ResourceLease providedLease,
				boolean ownsLease
		) throws IOException {
			Objects.requireNonNull(path, "path");
			this.codec = Objects.requireNonNull(codec, "codec");
			lease = providedLease;
			this.ownsLease = ownsLease;
			// Missing file: no reservation, no handle and a null input, so nextFrame returns false
			// at once.
			if (Files.notExists(path)) {
				fileExists = false;
				drainBuffer = new byte[0];
				return;
			}
			drainBuffer = new byte[STREAM_BUFFER_BYTES];
			// Three cases: no scheduler means no accounting, no lease means a fresh stream
			// reservation, and a lease means its memory is claimed.
			BulkTaskScheduler.ResourceScope resources = scheduler == null ? null
					: lease == null
							? scheduler.reserveStreamResources(concatenatedInputMemoryBytes(codec), 1)
							: scheduler.claimResourceLeaseMemory(
									lease,
									concatenatedInputMemoryBytes(codec)
							);
			// A fresh reservation may come with its own lease; adopting it makes the handle count
			// against it and lets closeInput and close release it.
			if (lease == null && resources != null && resources.ownedLease() != null) {
				lease = resources.ownedLease();
				ownsLease = true;
			}
			BulkTaskScheduler.OpenFileHandle handle = null;
			try {
				if (scheduler != null) {
					handle = lease == null ? scheduler.trackOpenFileHandle()
							: scheduler.trackOpenFileHandle(lease);
					if (resources != null) {
						resources.trackHandle(handle);
					}
				}
				// BufferedInputStream supports the mark and reset that hasMore relies on.
				InputStream opened = new BufferedInputStream(Files.newInputStream(path));
				if (handle != null) {
					opened = new TrackedInputStream(opened, handle, resources);
				}
				input = opened;
			} catch (NoSuchFileException missing) {
				if (handle != null) {
					handle.close();
				}
				closeResources(resources, missing);
				throw missing;
			} catch (IOException | RuntimeException | Error failure) {
				if (handle != null) {
					handle.close();
				}
				closeResources(resources, failure);
				throw failure;
			}
			// Set only after a successful open, so closeInput releases the scope exactly when the
			// input exists.
			inputResources = resources;
			fileExists = true;
		}

		/**
		 * Drains the previous frame so the shared input sits at the next frame's start, then peeks
		 * one byte to see whether another frame exists.
		 */
		boolean nextFrame() throws IOException {
			ensureOpen();
			if (currentFrame != null) {
				closeCurrentFrame(true);
				// A NONE-codec file is one uncompressed stream, so after the first frame there is
				// nothing more.
				if (codec.kind() == BulkCodec.Kind.NONE) {
					exhausted = true;
					return false;
				}
			}
			// After closeInput the input is null, so this returns false rather than throwing.
			if (exhausted || input == null || !hasMore(input)) {
				exhausted = true;
				return false;
			}
			// The non-closing view keeps the shared input open when this frame's stream is closed.
			InputStream frame = new NonClosingInputStream(input);
			if (codec.kind() != BulkCodec.Kind.NONE) {
				// A fresh decoder per frame, so each frame is decoded from its own start.
				frame = new LZ4BlockInputStream(frame, LZ4.fastDecompressor());
			}
			currentFrame = new DataInputStream(frame);
			return true;
		}

		/**
		 * Returns the same stream until nextFrame is called again; throws before the first frame
		 * and after exhaustion.
		 */
		DataInputStream frame() {
			ensureOpen();
			if (currentFrame == null) {
				throw new IllegalStateException("no active concatenated frame");
			}
			return currentFrame;
		}

		boolean fileExists() {
			return fileExists;
		}

		BulkTaskScheduler.ResourceLease resourceLease() {
			return lease;
		}

		/** Releases the input descriptor while retaining an owned cursor lease. */
		void closeInput() throws IOException {
			// Marked closed first, so a second call does nothing even after a failure.
			if (inputClosed) {
				return;
			}
			inputClosed = true;
			IOException failure = null;
			try {
				// No draining here: the input is being closed anyway.
				closeCurrentFrame(false);
			} catch (IOException closeFailure) {
				failure = closeFailure;
			}
			InputStream opened = input;
			input = null;
			if (opened != null) {
				try {
					// For a tracked input this also closes the handle and the scope.
					opened.close();
				} catch (IOException | RuntimeException closeFailure) {
					if (failure == null) {
						// The first failure is thrown and later ones are suppressed into it;
						// unchecked failures are wrapped so the method throws only IOException.
						failure = closeFailure instanceof IOException ioFailure ? ioFailure
								: new IOException("could not close concatenated input", closeFailure);
					} else {
						failure.addSuppressed(closeFailure);
					}
				}
			}
			if (inputResources != null) {
				try {
					inputResources.close();
				} catch (RuntimeException closeFailure) {
					if (failure == null) {
						failure = new IOException("could not release concatenated input resources", closeFailure);
					} else {
						failure.addSuppressed(closeFailure);
					}
				}
				inputResources = null;
			}
			if (ownsLease && lease != null) {
				try {
					// Only descriptors go back here; the lease's memory stays held until close.
					lease.releaseFileDescriptors();
				} catch (RuntimeException closeFailure) {
					if (failure == null) {
						failure = new IOException(
								"could not release concatenated cursor descriptors",
								closeFailure);
					} else {
						failure.addSuppressed(closeFailure);
					}
				}
			}
			// Also makes any later drain loop exit at once.
			drainBuffer = new byte[0];
			if (failure != null) {
				throw failure;
			}
		}

		@Override
		public void close() throws IOException {
			// Repeated calls do nothing; a lease the caller passed in is never closed here.
			if (closed) {
				return;
			}
			closed = true;
			IOException failure = null;
			try {
				closeInput();
			} catch (IOException closeFailure) {
				failure = closeFailure;
			}
			if (ownsLease && lease != null) {
				try {
					lease.close();
				} catch (RuntimeException closeFailure) {
					if (failure == null) {
						failure = new IOException("could not release concatenated input resources", closeFailure);
					} else {
						failure.addSuppressed(closeFailure);
					}
				}
			}
			if (failure != null) {
				throw failure;
			}
		}

		/**
		 * With fullyRead, reads until read returns -1 so the next frame's stream begins where this
		 * one stopped reading.
		 */
		private void closeCurrentFrame(boolean fullyRead) throws IOException {
			DataInputStream frame = currentFrame;
			currentFrame = null;
			if (frame == null) {
				return;
			}
			IOException failure = null;
			if (fullyRead) {
				try {
					// A zero-length buffer makes read return 0 rather than -1, so without the
					// length test this loop would never end.
					while (drainBuffer.length > 0 && frame.read(drainBuffer) >= 0) {
					}
				} catch (IOException closeFailure) {
					failure = closeFailure;
				}
			}
			try {
				frame.close();
			} catch (IOException closeFailure) {
				if (failure == null) {
					failure = closeFailure;
				} else {
					failure.addSuppressed(closeFailure);
				}
			}
			if (failure != null) {
				throw failure;
			}
		}

		private void ensureOpen() {
			if (closed) {
				throw new IllegalStateException("concatenated frame reader is closed");
			}
		}
	}

	/** Keeps all concatenated frames backed by one lease-owned descriptor. */
	private static final class NonClosingInputStream extends FilterInputStream {

		private NonClosingInputStream(InputStream input) {
			super(input);
		}

		@Override
		public void close() {
		}
	}

	private static OutputStream compress(OutputStream raw, BulkCodec codec) {
		// Default block size, used by the output overloads that take no block size.
		return compress(raw, codec, BLOCK_BYTES);
	}

	/** Writes one bounded uncompressed partition as an independently closed LZ4 frame in memory. */
	static byte[] frame(byte[] bytes, int length, BulkCodec codec) throws IOException {
		// The block is the smallest power of two at least the length, clamped to [64,
		// BLOCK_BYTES]: length 1000 gives 999, then 512, then 1024; length 1025 gives 2048; 0 or
		// 10 give 64; 1000000 gives 262144. The frame is closed before toByteArray, so the result
		// is complete.
		Objects.requireNonNull(bytes, "bytes");
		Objects.requireNonNull(codec, "codec");
		if (codec.kind() == BulkCodec.Kind.NONE) {
			// NONE returns a copy of the first length bytes, unencoded.
			return Arrays.copyOf(bytes, length);
		}
		int largestBoundedPartition = Math.max(1, length - 1);
		int blockBytes =
				Math.max(64,
						Math.min(BLOCK_BYTES, Integer.highestOneBit(largestBoundedPartition) << 1));
		ByteArrayOutputStream encoded = new ByteArrayOutputStream(length / 2 + 64);
		try (OutputStream output = compress(encoded, codec, blockBytes)) {
			output.write(bytes, 0, length);
		}
		return encoded.toByteArray();
	}

	private static OutputStream compress(OutputStream raw, BulkCodec codec, int blockBytes) {
		// NONE returns raw itself, so closing the result closes raw directly.
		if (codec.kind() == BulkCodec.Kind.NONE) {
			return raw;
		}
		return new LZ4BlockOutputStream(
				raw,
				blockBytes,
				compressor(codec)
		);
	}

	private static InputStream decompress(InputStream raw, BulkCodec codec) {
		// Mirrors compress: NONE reads raw bytes as they are.
		if (codec.kind() == BulkCodec.Kind.NONE) {
			return raw;
		}
		return new LZ4BlockInputStream(raw, LZ4.fastDecompressor());
	}

	private static LZ4Compressor compressor(BulkCodec codec) {
		return switch (codec.kind()) {
			// Unreachable through compress, which returns early for NONE.
			case NONE -> throw new IllegalStateException("Uncompressed output does not use a compressor");
			case FAST -> LZ4.fastCompressor();
			// HIGH passes the codec's level through to the library.
			case HIGH -> LZ4.highCompressor(codec.level());
		};
	}

	/**
	 * Example: streams = 2*8192 + 1024 = 17408, which is the whole figure for NONE; LZ4 adds
	 * 262144 + 1092 + 262144, giving 542788. addExact throws on long overflow rather than
	 * wrapping.
	 */
	static long mergeInputMemoryBytes(BulkCodec codec) {
		long streams = 2L * STREAM_BUFFER_BYTES + OBJECT_AND_STREAM_STATE_BYTES;
		if (codec.kind() == BulkCodec.Kind.NONE) {
			return streams;
		}
		return Math.addExact(streams,
				(long) BLOCK_BYTES + LZ4_HEADER_AND_BOUND_BYTES + COMPRESSOR_SCRATCH_BYTES);
	}

	static long mergeOutputMemoryBytes(BulkCodec codec) {
		// Sized for the default block, so it fits every output path that compresses with
		// BLOCK_BYTES.
		return mergeOutputMemoryBytes(codec, BLOCK_BYTES);
	}

	static long mergeOutputMemoryBytes(BulkCodec codec, int blockBytes) {
		// Example for the default block: streams = 9216, and LZ4 adds 524288 + 1028 + 64 + 262144,
		// giving 796740; for blockBytes 65536 the total is 9216 + 131072 + 257 + 64 + 262144 =
		// 402753. The scratch term stays at BLOCK_BYTES whatever the block size.
		long streams = (long) STREAM_BUFFER_BYTES + OBJECT_AND_STREAM_STATE_BYTES;
		if (codec.kind() == BulkCodec.Kind.NONE) {
			return streams;
		}
		return Math.addExact(streams, 2L * blockBytes + (blockBytes / 255) + 64L
				+ COMPRESSOR_SCRATCH_BYTES);
	}

	/**
	 * Peeks one byte with mark and reset; the tracked wrapper passes these through to its
	 * BufferedInputStream. At end of stream no reset is needed.
	 */
	private static boolean hasMore(InputStream input) throws IOException {
		input.mark(1);
		int value = input.read();
		if (value < 0) {
			return false;
		}
		input.reset();
		return true;
	}

	/**
	 * A null scope means nothing was reserved; a cleanup failure is suppressed into the original
	 * one, except when it is that same exception.
	 */
	private static void closeResources(BulkTaskScheduler.ResourceScope resources, Throwable failure) {
		if (resources == null) {
			return;
		}
		try {
			resources.close();
		} catch (RuntimeException cleanup) {
			if (failure != cleanup) {
				failure.addSuppressed(cleanup);
			}
		}
	}

	/**
	 * On close, shuts the stream, then the handle, then the scope, trying each step even if an
	 * earlier one failed. An IOException from the stream wins, with runtime failures suppressed
	 * into it. If the stream throws anything unchecked, the handle and scope are still closed and
	 * that throwable is rethrown as it was.
	 */
	private static final class TrackedInputStream extends FilterInputStream {

		private final BulkTaskScheduler.OpenFileHandle handle;
		private final BulkTaskScheduler.ResourceScope resources;

		private TrackedInputStream(
				InputStream input,
				BulkTaskScheduler.OpenFileHandle handle,
				BulkTaskScheduler.ResourceScope resources
		) {
			super(input);
			this.handle = handle;
			this.resources = resources;
		}

		@Override
		public void close() throws IOException {
			IOException ioFailure = null;
			RuntimeException runtimeFailure = null;
			try {
				super.close();
			} catch (IOException failure) {
				ioFailure = failure;
			} catch (Throwable failure) {
				try {
					handle.close();
				} catch (RuntimeException cleanup) {
					runtimeFailure = cleanup;
				}
				try {
					if (resources != null) {
						resources.close();
					}
				} catch (RuntimeException cleanup) {
					if (runtimeFailure == null) {
						runtimeFailure = cleanup;
					} else if (runtimeFailure != cleanup) {
						runtimeFailure.addSuppressed(cleanup);
					}
				}
				throw failure;
			}
			try {
				handle.close();
			} catch (RuntimeException cleanup) {
				if (runtimeFailure == null) {
					runtimeFailure = cleanup;
				} else if (runtimeFailure != cleanup) {
					runtimeFailure.addSuppressed(cleanup);
				}
			}
			try {
				if (resources != null) {
					resources.close();
				}
			} catch (RuntimeException cleanup) {
				if (runtimeFailure == null) {
					runtimeFailure = cleanup;
				} else if (runtimeFailure != cleanup) {
					runtimeFailure.addSuppressed(cleanup);
				}
			}
			if (ioFailure != null) {
				if (runtimeFailure != null) {
					ioFailure.addSuppressed(runtimeFailure);
				}
				throw ioFailure;
			}
			if (runtimeFailure != null) {
				throw runtimeFailure;
			}
		}
	}

	/**
	 * Same close order and failure rules as TrackedInputStream, applied to a file writer.
	 */
	static final class TrackedOutputStream extends FilterOutputStream {

		private final BulkTaskScheduler.OpenFileHandle handle;
		private final BulkTaskScheduler.ResourceScope resources;

		TrackedOutputStream(
				OutputStream output,
				BulkTaskScheduler.OpenFileHandle handle,
				BulkTaskScheduler.ResourceScope resources
		) {
			super(output);
			this.handle = handle;
			this.resources = resources;
		}

		/**
		 * FilterOutputStream would otherwise write the array one byte at a time; forwarding it
		 * whole keeps bulk writes intact after the same bounds check.
		 */
		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			Objects.checkFromIndexSize(offset, length, bytes.length);
			out.write(bytes, offset, length);
		}

		@Override
		public void close() throws IOException {
			IOException ioFailure = null;
			RuntimeException runtimeFailure = null;
			try {
				// FilterOutputStream.close flushes before closing, so buffered bytes reach the
				// file before the handle and scope are released.
				super.close();
			} catch (IOException failure) {
				ioFailure = failure;
			} catch (Throwable failure) {
				try {
					handle.close();
				} catch (RuntimeException cleanup) {
					runtimeFailure = cleanup;
				}
				try {
					if (resources != null) {
						resources.close();
					}
				} catch (RuntimeException cleanup) {
					if (runtimeFailure == null) {
						runtimeFailure = cleanup;
					} else if (runtimeFailure != cleanup) {
						runtimeFailure.addSuppressed(cleanup);
					}
				}
				throw failure;
			}
			try {
				handle.close();
			} catch (RuntimeException cleanup) {
				if (runtimeFailure == null) {
					runtimeFailure = cleanup;
				} else if (runtimeFailure != cleanup) {
					runtimeFailure.addSuppressed(cleanup);
				}
			}
			try {
				if (resources != null) {
					resources.close();
				}
			} catch (RuntimeException cleanup) {
				if (runtimeFailure == null) {
					runtimeFailure = cleanup;
				} else if (runtimeFailure != cleanup) {
					runtimeFailure.addSuppressed(cleanup);
				}
			}
			if (ioFailure != null) {
				if (runtimeFailure != null) {
					ioFailure.addSuppressed(runtimeFailure);
				}
				throw ioFailure;
			}
			if (runtimeFailure != null) {
				throw runtimeFailure;
			}
		}
	}
}
