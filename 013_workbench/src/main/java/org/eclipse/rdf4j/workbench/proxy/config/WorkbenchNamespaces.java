/*
 * Turns a configured property value into an ordered, read-only map from prefix to namespace IRI,
 * and offers the bundled namespace set as the same kind of map. parse walks the text left to right
 * with a single index. For each entry it skips separators, splits at the entry's first colon, then
 * checks the prefix, the IRI and uniqueness before storing the pair. Any failure aborts the whole
 * parse with an IllegalArgumentException that names the property. bundledFallback copies
 * WorkbenchDefaultNamespaces.fallback() through a holder class, so the copy is made once, when
 * first requested.
 */
package org.eclipse.rdf4j.workbench.proxy.config;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.common.net.ParsedIRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.workbench.util.WorkbenchDefaultNamespaces;

/**
 * Parsing of the workbench's standard namespace prefixes.
 */
final class WorkbenchNamespaces {

	/**
	 * Prefix chars: empty, or start with a letter, then letters, digits, '_', '-' and '.', not ending in
	 * '.'.
	 */
	private static final Pattern PREFIX = Pattern
			.compile("(?:\\p{L}(?:[\\p{L}\\p{N}_.\\-\\u00B7\\u0300-\\u036F\\u203F\\u2040]*"
					+ "[\\p{L}\\p{N}_\\-\\u00B7\\u0300-\\u036F\\u203F\\u2040])?)?");

	private WorkbenchNamespaces() {
	}

	/**
	 * Parses the given value as prefix-to-namespace pairs.
	 *
	 * @param value the raw property value, never {@code null}
	 * @param key   the property being parsed, for error messages
	 * @return the pairs in declaration order, never {@code null}
	 * @throws IllegalArgumentException if the value has a malformed entry
	 */
	static Map<String, String> parse(String value, String key) {
		// LinkedHashMap keeps the entries in the order they were written.
		Map<String, String> namespaces = new LinkedHashMap<>();
		int index = 0;
		while (true) {
			// Runs of commas and whitespace between entries, or at either end, are skipped, so an
			// empty or blank value yields an empty map.
			while (index < value.length() && isSeparator(value.charAt(index))) {
				index++;
			}
			if (index >= value.length()) {
				break;
			}
			// end is the first separator after the entry start; it bounds the colon check and the
			// unbracketed namespace.
			int end = index;
			while (end < value.length() && !isSeparator(value.charAt(end))) {
				end++;
			}
			int colon = value.indexOf(':', index);
			if (colon < 0 || colon >= end) {
				throw new IllegalArgumentException(key + " entry '" + value.substring(index, end)
						+ "' must be written prefix:namespace");
			}
			String prefix = value.substring(index, colon);
			String namespace;
			if (colon + 1 < value.length() && value.charAt(colon + 1) == '<') {
				int close = value.indexOf('>', colon + 2);
				if (close < 0) {
					throw new IllegalArgumentException(key + " entry for prefix '" + prefix
							+ "' lacks the '>' that ends its namespace");
				}
				namespace = value.substring(colon + 2, close);
				index = close + 1;
			} else {
				namespace = value.substring(colon + 1, end);
				index = end;
			}
			if (!PREFIX.matcher(prefix).matches()) {
				throw new IllegalArgumentException(key + " has an invalid prefix '" + prefix
						+ "': start with a letter and use letters, digits, '_', '-' and '.'");
			}
			if (!isAbsoluteIri(namespace)) {
				throw new IllegalArgumentException(key + " entry for prefix '" + prefix
						+ "' must name an absolute IRI: '" + namespace + "'");
			}
			// putIfAbsent returns the earlier namespace when the prefix repeats. The same
			// namespace under two different prefixes is allowed.
			if (namespaces.putIfAbsent(prefix, namespace) != null) {
				throw new IllegalArgumentException(
						key + " names the prefix '" + prefix + "' more than once");
			}
		}
		return Collections.unmodifiableMap(namespaces);
	}

	/**
	 * The namespaces the workbench itself bundles.
	 *
	 * @return prefix-to-namespace pairs in declaration order, never {@code null}
	 */
	static Map<String, String> bundledFallback() {
		// Reading BundledFallback.NAMESPACES here triggers that class's initialization, which the
		// JVM runs once and thread-safely.
		return BundledFallback.NAMESPACES;
	}

	/**
	 * Holds the bundled fallback, built once, on first use.
	 */
	private static final class BundledFallback {

		/** The bundled namespaces; lazily initialized, in declaration order. */
		static final Map<String, String> NAMESPACES = build();

		private static Map<String, String> build() {
			Map<String, String> namespaces = new LinkedHashMap<>();
			for (Namespace namespace : WorkbenchDefaultNamespaces.fallback()) {
				namespaces.put(namespace.getPrefix(), namespace.getName());
			}
			return Collections.unmodifiableMap(namespaces);
		}
	}

	/**
	 * Tells whether the character separates entries.
	 *
	 * @param character the {@code character}
	 * @return whether the character separates entries
	 */
	private static boolean isSeparator(char character) {
		// Character.isWhitespace also covers tabs and line breaks, so entries may be placed one
		// per line.
		return character == ',' || Character.isWhitespace(character);
	}

	/**
	 * Tells whether the text is an absolute IRI.
	 *
	 * @param namespace the {@code namespace}
	 * @return whether the text is an absolute IRI
	 */
	private static boolean isAbsoluteIri(String namespace) {
		// Cheap character checks run first: spaces and control characters (code units up to 0x20)
		// and the listed delimiters make the text invalid without parsing it.
		if (namespace.isEmpty() || namespace.chars().anyMatch(c -> c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0)) {
			return false;
		}
		try {
			// An IRI counts as absolute when it has a scheme; text that ParsedIRI cannot parse
			// counts as not absolute.
			return new ParsedIRI(namespace).isAbsolute();
		} catch (URISyntaxException e) {
			return false;
		}
	}

}
