/*
 * Checks bulk artifact files against a SHA-256 digest while they are read. input() checks the
 * expected digest's form, wraps the raw stream in a digesting reader that compares the digest at
 * end of stream, and adds an 8 KiB buffer for non-empty files. Both wrappers refuse mark and
 * reset, so reading only moves forward. A mismatch surfaces as an IOException from the read that
 * reaches end of stream, so content counts as checked only after it has been read to the end.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

final class BulkArtifactIntegrity {
	private BulkArtifactIntegrity() {
	}

	static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is required by the Java runtime", e);
		}
	}

	static String finish(MessageDigest digest) {
		return HexFormat.of().formatHex(digest.digest());
	}

	static String requireDigest(String digest, Path path) throws IOException {
		// A SHA-256 hex digest is 64 digits; null, the wrong length or any non-hex character is
		// rejected.
		if (digest == null || digest.length() != 64
				|| digest.chars().anyMatch(character -> Character.digit(character, 16) < 0)) {
			throw new IOException("Bulk artifact integrity metadata missing or invalid for " + path
					+ "; restart the load from its input files with a new workspace");
		}
		return digest;
	}

	/**
	 * If wrapping fails, the caller's stream is closed here, with close failures suppressed onto
	 * the original, because no wrapper is returned to close.
	 */
	static DataInputStream input(InputStream input, Path path, String expectedDigest) throws IOException {
		try {
			requireDigest(expectedDigest, path);
			InputStream verified = new VerifyingInput(input, path, expectedDigest);
			// The size comes from path, not from the stream, and a missing file raises an
			// IOException that closes input.
			if (Files.size(path) != 0L) {
				verified = new ForwardOnlyBuffer(verified);
			}
			return new DataInputStream(verified);
		} catch (IOException | RuntimeException | Error failure) {
			try {
				input.close();
			} catch (IOException closeFailure) {
				failure.addSuppressed(closeFailure);
			}
			throw failure;
		}
	}

	/**
	 * Mark and reset are disabled on the buffer too, so callers cannot rewind over bytes already
	 * passed to the digest.
	 */
	private static final class ForwardOnlyBuffer extends BufferedInputStream {
		private ForwardOnlyBuffer(InputStream input) {
			super(input, 8192);
		}

		@Override
		public boolean markSupported() {
			return false;
		}

		@Override
		public synchronized void mark(int readLimit) {
		}

		@Override
		public synchronized void reset() throws IOException {
			throw new IOException("Bulk artifact integrity streams cannot be reset");
		}
	}

	private static final class VerifyingInput extends DigestInputStream {
		private final Path path;
		private final String expectedDigest;
		private boolean verified;
		private IOException verificationFailure;

		private VerifyingInput(InputStream input, Path path, String expectedDigest) {
			super(input, newDigest());
			this.path = path;
			this.expectedDigest = expectedDigest;
		}

		@Override
		public int read() throws IOException {
			int value = super.read();
			if (value < 0) {
				verify();
			}
			return value;
		}

		@Override
		public int read(byte[] bytes, int offset, int length) throws IOException {
			int count = super.read(bytes, offset, length);
			if (count < 0) {
				verify();
			}
			return count;
		}

		@Override
		public long skip(long count) throws IOException {
			long skipped = 0L;
			// Skipping reads byte by byte so skipped bytes still enter the digest, and skipping
			// past the end triggers verification as a read would.
			while (skipped < count && read() >= 0) {
				skipped++;
			}
			return skipped;
		}

		@Override
		public boolean markSupported() {
			return false;
		}

		@Override
		public synchronized void mark(int readLimit) {
		}

		@Override
		public synchronized void reset() throws IOException {
			throw new IOException("Bulk artifact integrity streams cannot be reset");
		}

		/**
		 * The result is kept: after a match, later end-of-stream reads return normally; after a
		 * mismatch, each one rethrows the same exception.
		 */
		private void verify() throws IOException {
			if (verificationFailure != null) {
				throw verificationFailure;
			}
			if (!verified) {
				// Case is ignored because requireDigest accepts upper-case hex while
				// HexFormat.of() produces lower case.
				if (!expectedDigest.equalsIgnoreCase(finish(digest))) {
					verificationFailure = new IOException("Bulk artifact integrity mismatch for " + path);
					throw verificationFailure;
				}
				verified = true;
			}
		}
	}
}
