/*
 * Negotiates the Content-Encoding of a query response from the request's Accept-Encoding header,
 * then either wraps the response stream in a fast compressor, returns the raw stream, or sends
 * 406. Candidates are ranked by client quality and then by a fixed preference order. Each one is
 * built over a fresh staging buffer, so bytes a codec writes while it is being constructed are
 * held back until its header is set. Those bytes are then released to the real target, and the
 * buffer becomes a pass-through. The returned wrapper forwards writes to the codec until finish or
 * discard marks it finished.
 */
package org.eclipse.rdf4j.workbench.util;

import com.aayushatharva.brotli4j.encoder.BrotliOutputStream;
import com.aayushatharva.brotli4j.encoder.Encoder;
import com.github.luben.zstd.ZstdOutputStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.rdf4j.rio.helpers.RioCompression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QueryStreamCompression extends OutputStream {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryStreamCompression.class);
	/**
	 * Used as the internal buffer size of the gzip, deflate and Brotli encoders.
	 */
	private static final int BUFFER_SIZE = 32 * 1024;
	/**
	 * The list index serves as the tie-breaking rank when clients give several codings the same
	 * quality, so zstd wins any tie.
	 */
	private static final List<RioCompression> PREFERENCE = List.of(
			RioCompression.ZSTD, RioCompression.GZIP, RioCompression.DEFLATE, RioCompression.BROTLI);

	private final OutputStream codec;
	private final StagedOutputStream staged;
	private final OutputStream target;
	/**
	 * Set once by finish or discard; after that, writes throw, and flush only flushes the target.
	 */
	private boolean finished;

	private QueryStreamCompression(OutputStream codec, StagedOutputStream staged, OutputStream target) {
		this.codec = codec;
		this.staged = staged;
		this.target = target;
	}

	/**
	 * Returns null after a 406 has been sent, so callers must check for it. When identity wins,
	 * the target itself is returned unwrapped.
	 */
	public static OutputStream open(
			HttpServletRequest request, HttpServletResponse response, OutputStream target)
			throws IOException {
		// Added before negotiation, so every outcome, including the 406, carries the Vary header.
		addVary(response);
		Map<String, Double> qualities = WorkbenchQueryProtocol.qualities(request, "Accept-Encoding");
		List<Choice> choices = new ArrayList<>();
		for (int rank = 0; rank < PREFERENCE.size(); rank++) {
			RioCompression encoding = PREFERENCE.get(rank);
			// An explicit entry for the coding beats the "*" wildcard, and a coding that is absent
			// from both gets 0. With "gzip;q=0.5, *;q=0.8", gzip gets 0.5 and zstd gets 0.8, so
			// zstd sorts first when it is available.
			double quality = qualities.getOrDefault(
					encoding.contentEncoding(), qualities.getOrDefault("*", 0.0d));
			if (quality > 0.0d && encoding.isAvailable()) {
				choices.add(new Choice(encoding, quality, rank));
			}
		}
		// Only an explicitly accepted identity joins the sort, ranked after every codec.
		Double identity = qualities.get("identity");
		if (identity != null && identity > 0.0d) {
			choices.add(new Choice(null, identity, PREFERENCE.size()));
		}
		// Sorts by descending quality, then ascending rank. For "gzip, br" both have 1.0, so gzip
		// (rank 1) precedes Brotli (rank 3).
		choices.sort(Comparator
				.comparingDouble(Choice::quality)
				.reversed()
				.thenComparingInt(Choice::rank));
		// An unmentioned identity is appended after the sort as a last resort unless "*;q=0"
		// excludes it. An explicit "identity;q=0" adds nothing, so if every codec fails the
		// request ends in 406.
		if (identity == null && qualities.getOrDefault("*", 1.0d) > 0.0d) {
			choices.add(new Choice(null, 1.0d, PREFERENCE.size()));
		}
		for (Choice choice : choices) {
			if (choice.encoding() == null) {
				return target;
			}
			// Each attempt gets its own stage, so a failed candidate's partial output never
			// reaches the target.
			var staged = new StagedOutputStream();
			OutputStream encoder;
			try {
				// Choose before the committed response stream is opened. Codec initialization can throw on
				// the first write, at which point the servlet response and HTTP status line are already live.
				encoder = encoder(choice.encoding(), staged);
			} catch (IOException | LinkageError failure) {
				LOGGER.warn(
						"Unable to initialize query-stream {} before response commitment; trying an accepted fallback",
						choice.encoding().contentEncoding(), failure);
				continue;
			}
			// The header is set only once the encoder has been built, so a failed candidate never
			// leaves a wrong Content-Encoding.
			response.setHeader("Content-Encoding", choice.encoding().contentEncoding());
			try {
				// Writes the buffered prefix and switches the stage to direct writes. If this
				// fails, the encoder is closed and any close failure is attached as suppressed
				// before the original is rethrown.
				staged.release(target);
			} catch (IOException failure) {
				try {
					encoder.close();
				} catch (IOException closeFailure) {
					failure.addSuppressed(closeFailure);
				}
				throw failure;
			}
			return new QueryStreamCompression(encoder, staged, target);
		}
		response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
		return null;
	}

	/**
	 * Every codec is tuned for speed: gzip and deflate at level one, Brotli at quality 0, zstd at
	 * level 1.
	 */
	private static OutputStream encoder(RioCompression encoding, OutputStream target) throws IOException {
		return switch (encoding) {
			case GZIP -> new GzipLevelOne(target);
			case DEFLATE -> new DeflateLevelOne(target);
			case BROTLI -> new BrotliOutputStream(
					target, new Encoder.Parameters().setQuality(0), BUFFER_SIZE);
			case ZSTD -> zstd(target);
		};
	}

	/**
	 * If configuring the window fails after construction, the encoder is closed before the failure
	 * propagates.
	 */
	private static OutputStream zstd(OutputStream target) throws IOException {
		var encoder = new ZstdOutputStream(target, 1);
		try {
			// Workbench streams are unbounded, so use a fixed 8 MiB decoder window.
			// Do not close frames on every flush.
			return encoder.setWindowLog(23).setCloseFrameOnFlush(false);
		} catch (IOException | RuntimeException | LinkageError failure) {
			try {
				encoder.close();
			} catch (IOException closeFailure) {
				failure.addSuppressed(closeFailure);
			}
			throw failure;
		}
	}

	/**
	 * Checks each comma-separated field of every existing Vary header and skips adding another
	 * when "*" or Accept-Encoding (in any case) is already present. A null header collection or
	 * null entry is tolerated.
	 */
	private static void addVary(HttpServletResponse response) {
		var headers = response.getHeaders("Vary");
		if (headers != null) {
			for (String header : headers) {
				if (header == null) {
					continue;
				}
				for (String field : header.split(",")) {
					if ("*".equals(field.trim())
							|| "Accept-Encoding".equalsIgnoreCase(field.trim())) {
						return;
					}
				}
			}
		}
		response.addHeader("Vary", "Accept-Encoding");
	}

	@Override
	public void write(int value) throws IOException {
		ensureOpen();
		codec.write(value);
	}

	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		ensureOpen();
		codec.write(bytes, offset, length);
	}

	/**
	 * Once finished, the codec is no longer flushed, but the target still is.
	 */
	@Override
	public void flush() throws IOException {
		if (!finished) {
			codec.flush();
		}
		target.flush();
	}

	/**
	 * Closing the codec emits its trailer through the stage, whose close only flushes, so the
	 * response stream stays open. Repeated calls do nothing.
	 */
	public void finish() throws IOException {
		if (!finished) {
			finished = true;
			codec.close();
		}
	}

	/**
	 * The stage is marked discarded before the codec closes, so any trailer bytes produced while
	 * closing are dropped rather than sent. Close failures are only logged.
	 */
	public void discard() {
		if (finished) {
			return;
		}
		finished = true;
		staged.discard();
		try {
			codec.close();
		} catch (IOException | RuntimeException failure) {
			LOGGER.debug("Unable to release a discarded query compression stream", failure);
		}
	}

	/**
	 * Same as finish: the target is never closed here.
	 */
	@Override
	public void close() throws IOException {
		finish();
	}

	private void ensureOpen() throws IOException {
		if (finished) {
			throw new IOException("Query compression stream is already finished");
		}
	}

	/**
	 * A null encoding means identity. The rank is the preference index, or the preference size for
	 * identity.
	 */
	private record Choice(RioCompression encoding, double quality, int rank) {
	}

	/**
	 * Created with sync flush enabled, so flush pushes out pending compressed data instead of
	 * holding it.
	 */
	private static final class GzipLevelOne extends GZIPOutputStream {

		private GzipLevelOne(OutputStream target) throws IOException {
			super(target, BUFFER_SIZE, true);
			def.setLevel(Deflater.BEST_SPEED);
		}
	}

	/**
	 * Uses a zlib-wrapped stream (nowrap false), as HTTP deflate expects. Because the Deflater is
	 * supplied from outside, the superclass does not end it, so close ends it in a finally block
	 * even when the close fails.
	 */
	private static final class DeflateLevelOne extends DeflaterOutputStream {

		private DeflateLevelOne(OutputStream target) {
			super(target, new Deflater(Deflater.BEST_SPEED, false), BUFFER_SIZE, true);
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				def.end();
			}
		}
	}

	/**
	 * Buffers writes in memory until release gives it a target, then forwards them directly. After
	 * discard, every write is silently dropped.
	 */
	private static final class StagedOutputStream extends OutputStream {

		private final ByteArrayOutputStream prefix = new ByteArrayOutputStream();
		private OutputStream target;
		private boolean discarded;

		/**
		 * The target is set before the prefix is copied, so later writes go straight through even
		 * if this copy fails.
		 */
		private void release(OutputStream destination) throws IOException {
			target = destination;
			prefix.writeTo(destination);
			prefix.reset();
		}

		private void discard() {
			discarded = true;
			prefix.reset();
		}

		@Override
		public void write(int value) throws IOException {
			if (discarded) {
				return;
			}
			if (target == null) {
				prefix.write(value);
			} else {
				target.write(value);
			}
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			if (discarded) {
				return;
			}
			if (target == null) {
				prefix.write(bytes, offset, length);
			} else {
				target.write(bytes, offset, length);
			}
		}

		@Override
		public void flush() throws IOException {
			if (target != null && !discarded) {
				target.flush();
			}
		}

		/**
		 * Only flushes and never closes the target, which is why closing a codec leaves the
		 * response stream open.
		 */
		@Override
		public void close() throws IOException {
			flush();
		}
	}
}
