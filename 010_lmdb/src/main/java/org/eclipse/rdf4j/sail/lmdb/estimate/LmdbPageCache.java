/*
 * Caches parsed pages and leaf entry counts by page number, in two concurrent maps that each have
 * a size limit. Nothing is removed from either map, and once a map reaches its limit, new entries
 * are not stored. System properties can set the default limits.
 */
package org.eclipse.rdf4j.sail.lmdb.estimate;

import java.util.concurrent.ConcurrentHashMap;

final class LmdbPageCache {
	private static final int DEFAULT_MAX_FULL_PAGES = positiveIntProperty(
			"org.eclipse.rdf4j.sail.lmdb.estimator.pageCachePages", 16384);
	private static final int DEFAULT_MAX_HEADER_COUNTS = positiveIntProperty(
			"org.eclipse.rdf4j.sail.lmdb.estimator.leafHeaderCacheEntries", 65536);

	private final int maxFullPages;
	private final int maxHeaderCounts;
	private final ConcurrentHashMap<Long, LmdbPage> fullPages;
	private final ConcurrentHashMap<Long, Integer> leafEntryCounts;

	LmdbPageCache() {
		this(DEFAULT_MAX_FULL_PAGES, DEFAULT_MAX_HEADER_COUNTS);
	}

	/**
	 * Negative limits are clamped to zero, which turns that cache off. The starting map capacity
	 * is capped at 1024 and 2048 entries so that large limits do not allocate memory up front.
	 */
	LmdbPageCache(int maxFullPages, int maxHeaderCounts) {
		this.maxFullPages = Math.max(0, maxFullPages);
		this.maxHeaderCounts = Math.max(0, maxHeaderCounts);
		this.fullPages = new ConcurrentHashMap<>(Math.min(this.maxFullPages, 1024));
		this.leafEntryCounts = new ConcurrentHashMap<>(Math.min(this.maxHeaderCounts, 2048));
	}

	LmdbPage getPage(long pageNumber) {
		return fullPages.get(pageNumber);
	}

	/**
	 * Returns the page the caller should use. That is an existing cached instance if there is one,
	 * the given page uncached when the map is full, or the winner of putIfAbsent when two threads
	 * race.
	 */
	LmdbPage putPage(long pageNumber, LmdbPage page) {
		LmdbPage existing = fullPages.get(pageNumber);
		if (existing != null) {
			return existing;
		}
		if (fullPages.size() >= maxFullPages) {
			return page;
		}
		LmdbPage raced = fullPages.putIfAbsent(pageNumber, page);
		return raced == null ? page : raced;
	}

	int getLeafEntryCount(long pageNumber) {
		Integer value = leafEntryCounts.get(pageNumber);
		// A result of -1 means no count is cached for that page.
		return value == null ? -1 : value.intValue();
	}

	void putLeafEntryCount(long pageNumber, int count) {
		if (leafEntryCounts.size() < maxHeaderCounts) {
			leafEntryCounts.putIfAbsent(pageNumber, count);
		}
	}

	int fullPageCount() {
		return fullPages.size();
	}

	int leafHeaderCount() {
		return leafEntryCounts.size();
	}

	private static int positiveIntProperty(String name, int defaultValue) {
		String configured = System.getProperty(name);
		if (configured == null || configured.isBlank()) {
			return defaultValue;
		}
		try {
			int value = Integer.parseInt(configured);
			// Zero is accepted here and turns the matching cache off. A negative or non-numeric
			// value falls back to the default.
			return value >= 0 ? value : defaultValue;
		} catch (NumberFormatException ignored) {
			return defaultValue;
		}
	}
}
