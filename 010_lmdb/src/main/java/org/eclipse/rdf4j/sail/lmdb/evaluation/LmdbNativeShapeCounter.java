package org.eclipse.rdf4j.sail.lmdb.evaluation;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Bounded per-shape counters keyed by canonical shape key.
 *
 * <p>
 * The number of tracked shapes is limited per cache instance; evicting an entry resets its count. The bound can be
 * set with {@code -Drdf4j.lmdb.janinoCodegen.maxTrackedShapes=<N>}.
 */
final class LmdbNativeShapeCounter {
	static final String MAX_TRACKED_SHAPES_PROPERTY = "rdf4j.lmdb.janinoCodegen.maxTrackedShapes";
	static final int DEFAULT_MAX_TRACKED_SHAPES = 16_384;

	private final LoadingCache<String, AtomicLong> counts;

	LmdbNativeShapeCounter() {
		this(configuredMaximumSize());
	}

	LmdbNativeShapeCounter(int maximumSize) {
		if (maximumSize <= 0) {
			throw new IllegalArgumentException("Maximum tracked shapes must be positive");
		}
		// A single segment keeps eviction tied to the configured total instead of splitting the
		// bound across segments.
		counts = CacheBuilder.newBuilder()
				.concurrencyLevel(1)
				.maximumSize(maximumSize)
				.build(new CacheLoader<String, AtomicLong>() {
					@Override
					public AtomicLong load(String key) {
						return new AtomicLong();
					}
				});
	}

	long increment(String shapeKey) {
		// The first increment of a key returns 1, and an evicted key starts again at 1.
		return counts.getUnchecked(shapeKey).incrementAndGet();
	}

	void clear() {
		counts.invalidateAll();
		// Running pending maintenance makes size() report zero straight after a clear.
		counts.cleanUp();
	}

	long size() {
		return counts.size();
	}

	static int configuredMaximumSize() {
		String configured = System.getProperty(MAX_TRACKED_SHAPES_PROPERTY);
		if (configured != null) {
			try {
				int maximum = Integer.parseInt(configured.trim());
				// Non-positive or unparsable values fall back to the default, unlike the
				// constructor, which rejects them.
				return maximum > 0 ? maximum : DEFAULT_MAX_TRACKED_SHAPES;
			} catch (NumberFormatException ignored) {
				return DEFAULT_MAX_TRACKED_SHAPES;
			}
		}
		return DEFAULT_MAX_TRACKED_SHAPES;
	}
}
