package org.eclipse.rdf4j.query.algebra.evaluation.function.support;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;

/**
 * Per-process cache of compiled SPARQL regular expressions.
 * <p>
 * Compiling a {@link Pattern} is expensive, so compiled patterns are reused. The cache is keyed on the (pattern,
 * flags) pair, bounded ({@value #MAX_ENTRIES} entries, cleared when full) and thread-safe.
 */
@InternalUseOnly
public final class RegexCache {

	/** Upper bound on cached compiled patterns; the cache is cleared when this is reached. */
	private static final int MAX_ENTRIES = 1024;

	private record Key(String regex, String flags) {
	}

	private static final ConcurrentHashMap<Key, Pattern> CACHE = new ConcurrentHashMap<>();

	private RegexCache() {
	}

	/**
	 * Returns the compiled pattern for the given regular expression and SPARQL flags, compiling and caching it on a
	 * miss.
	 *
	 * @throws ValueExprEvaluationException if the regular expression is invalid or contains an unsupported flag.
	 */
	public static Pattern compile(final String regex, final String flags) {
		// Null and "" flags share one key, and both compile with no flags.
		final Key key = new Key(regex, flags == null ? "" : flags);
		// The lookup and the insert are not one atomic step. Two threads that miss on the same key
		// both compile, and the later put replaces an equivalent pattern.
		Pattern pattern = CACHE.get(key);
		if (pattern != null) {
			return pattern;
		}
		// Compiling happens before any clearing, so an invalid regex or flag throws without
		// touching the cache and is never cached.
		pattern = doCompile(regex, flags);
		// Clearing everything instead of evicting one entry keeps the bound without ordering
		// bookkeeping; later misses simply recompile.
		if (CACHE.size() >= MAX_ENTRIES) {
			CACHE.clear();
		}
		CACHE.put(key, pattern);
		return pattern;
	}

	/**
	 * Translates SPARQL regular expression flags into the corresponding {@link Pattern} (compile) flags. More than one
	 * occurrence of the same flag is not an error; the effect is as if there is one occurrence of that flag.
	 */
	public static int flags(final String flags) {
		int f = 0;
		if (flags != null) {
			for (int i = 0; i < flags.length(); i++) {
				switch (flags.charAt(i)) {
				case 's':
					f |= Pattern.DOTALL;
					break;
				case 'm':
					f |= Pattern.MULTILINE;
					break;
				case 'i':
					// UNICODE_CASE extends case-insensitive matching to non-ASCII letters.
					f |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
					break;
				case 'x':
					f |= Pattern.COMMENTS;
					break;
				case 'd':
					f |= Pattern.UNIX_LINES;
					break;
				case 'q':
					f |= Pattern.LITERAL;
					break;
				case 'u':
					f |= Pattern.UNICODE_CASE;
					break;
				default:
					// One unknown character fails the whole flags string; for example, "ix" passes
					// but "iz" fails.
					throw new ValueExprEvaluationException(
							"Unsupported regular expression flag: " + flags.charAt(i));
				}
			}
		}
		return f;
	}

	private static Pattern doCompile(final String regex, final String flags) {
		final int f = flags(flags);
		try {
			return Pattern.compile(regex, f);
		} catch (PatternSyntaxException e) {
			throw new ValueExprEvaluationException("Invalid regular expression: " + e.getMessage(), e);
		}
	}
}
