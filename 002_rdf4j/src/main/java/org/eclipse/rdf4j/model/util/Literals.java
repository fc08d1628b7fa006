package org.eclipse.rdf4j.model.util;

import java.util.Locale;

import org.eclipse.rdf4j.model.Literal;

/**
 * Tests on literals and language tags.
 */
public final class Literals {

	private Literals() {
	}

	/**
	 * Whether the literal is a language-tagged string (with or without a base direction).
	 */
	public static boolean isLanguageLiteral(Literal literal) {
		return literal.getLanguage().isPresent();
	}

	/**
	 * The basic filtering of language tags by a language range (RFC 4647): "*" matches any non-empty tag, otherwise
	 * the tag matches when it equals the range or starts with the range followed by '-', without regard to case.
	 */
	public static boolean langMatches(String languageTag, String languageRange) {
		if ("*".equals(languageRange)) {
			return !languageTag.isEmpty();
		}
		String tag = languageTag.toLowerCase(Locale.ROOT);
		String range = languageRange.toLowerCase(Locale.ROOT);
		return tag.equals(range) || !range.isEmpty() && tag.startsWith(range + "-");
	}
}
