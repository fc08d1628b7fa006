/*
 * Immutable name, query text and expected result count for one benchmark query, checked on
 * construction: name and query must be non-null and non-blank, and the count must be non-negative.
 */
package org.eclipse.rdf4j.benchmark.common;

import java.util.Objects;

/**
 * Immutable benchmark query descriptor.
 */
public final class BenchmarkQuery {
	private final String name;
	private final String query;
	private final long expectedCount;

	public BenchmarkQuery(String name, String query, long expectedCount) {
		this.name = requireNonBlank(name, "name");
		this.query = requireNonBlank(query, "query");
		if (expectedCount < 0L) {
			throw new IllegalArgumentException("expectedCount must be >= 0");
		}
		this.expectedCount = expectedCount;
	}

	public String getName() {
		return name;
	}

	public String getQuery() {
		return query;
	}

	public long getExpectedCount() {
		return expectedCount;
	}

	private static String requireNonBlank(String value, String label) {
		// A null value throws NullPointerException with the label as its message, while
		// whitespace-only text counts as blank and throws IllegalArgumentException.
		Objects.requireNonNull(value, label);
		if (value.isBlank()) {
			throw new IllegalArgumentException(label + " must not be blank");
		}
		return value;
	}
}
