/*
 * Opens a classpath resource through this class's loader and wraps it in gzip decompression when
 * the path ends in .gz; the caller owns the returned stream and must close it.
 */
package org.eclipse.rdf4j.benchmark.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

/**
 * Helper methods shared by the benchmark harness.
 */
public final class BenchmarkResources {
	private BenchmarkResources() {
	}

	public static InputStream openDecompressedStream(final String resourcePath) {
		Objects.requireNonNull(resourcePath, "resourcePath");
		final InputStream raw = BenchmarkResources.class.getClassLoader().getResourceAsStream(resourcePath);
		if (raw == null) {
			throw new IllegalArgumentException("Resource not found: " + resourcePath);
		}
		if (resourcePath.endsWith(".gz")) {
			try {
				return new GZIPInputStream(raw);
			} catch (IOException e) {
				// GZIPInputStream reads the header in its constructor, so a body that is not gzip
				// fails here; raw is closed so it does not stay open, and a close failure is
				// attached as suppressed.
				try {
					raw.close();
				} catch (IOException suppressed) {
					e.addSuppressed(suppressed);
				}
				throw new UncheckedIOException("Failed to open gzip resource: " + resourcePath, e);
			}
		}
		return raw;
	}
}
