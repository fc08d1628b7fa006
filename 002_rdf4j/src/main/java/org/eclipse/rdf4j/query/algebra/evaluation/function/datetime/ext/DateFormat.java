package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import java.time.DateTimeException;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.DTF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * The <b>dateFormat</b> function formats a date or time using a Java {@link DateTimeFormatter} pattern and an optional
 * locale and outputs the result as an {@code xsd:string}.
 *
 * <blockquote>
 *
 * <pre>
 * dtf:dateFormat(Date|Time|DateTime, xsd:string pattern, [xsd:string locale]) = string
 * </pre>
 *
 * </blockquote>
 *
 * Arguments:
 * <ol>
 * <li>The date, time or dateTime to format</li>
 * <li>The pattern to use for formatting</li>
 * <li>(optionally) a language tag such as <code>ja-JP-u-ca-japanese</code>. The root locale is used when this argument
 * is omitted.</li>
 * </ol>
 */
public class DateFormat extends DateTimeFunction {
	private static final int MAX_CACHED = 512;

	private static final ConcurrentHashMap<String, DateTimeFormatter> FORMATTERS = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, DateTimeFormatter> PARSERS = new ConcurrentHashMap<>();

	@Override
	public String getURI() {
		return DTF.dateFormat.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2, 3);
		DateTimeSupport.Temporal t = DateTimeSupport.parse(this, args[0]);
		DateTimeFormatter formatter = formatter(this, FunctionArgs.lexical(this, args[1]),
				args.length == 3 ? FunctionArgs.lexical(this, args[2]) : "");
		try {
			return valueFactory.createLiteral(formatter.format(accessor(t)), CoreDatatype.XSD.STRING);
		} catch (DateTimeException e) {
			throw new ValueExprEvaluationException(
					"Cannot format " + args[0] + " with pattern " + args[1] + ": " + e.getMessage(), e);
		}
	}

	static TemporalAccessor accessor(DateTimeSupport.Temporal t) {
		return switch (t.kind()) {
		case DATE -> t.hasOffset() ? t.toOffsetDateTime() : t.local().toLocalDate();
		case TIME -> t.hasOffset() ? t.local().toLocalTime().atOffset(t.offset()) : t.local().toLocalTime();
		default -> t.hasOffset() ? t.toOffsetDateTime() : t.local();
		};
	}

	/**
	 * Returns a (cached) formatter for a pattern and a language tag (an empty language tag means the root locale).
	 */
	static DateTimeFormatter formatter(Function function, String pattern, String locale) {
		return cached(FORMATTERS, function, pattern, locale, false);
	}

	/**
	 * Returns a (cached) strict-resolver parser for a pattern and a language tag (an empty language tag means the root
	 * locale).
	 */
	static DateTimeFormatter parser(Function function, String pattern, String locale) {
		return cached(PARSERS, function, pattern, locale, true);
	}

	private static DateTimeFormatter cached(ConcurrentHashMap<String, DateTimeFormatter> cache,
			Function function, String pattern, String locale, boolean strict) {
		String key = locale.isEmpty() ? pattern : locale + "\u0000" + pattern;
		DateTimeFormatter formatter = cache.get(key);
		if (formatter == null) {
			try {
				formatter = DateTimeFormatter.ofPattern(strict ? prolepticYears(pattern) : pattern,
						locale.isEmpty() ? Locale.ROOT : Locale.forLanguageTag(locale));
				if (strict) {
					// STRICT rejects invalid dates such as February 30
					formatter = formatter.withResolverStyle(ResolverStyle.STRICT);
				}
			} catch (IllegalArgumentException e) {
				throw new ValueExprEvaluationException(
						"Invalid date/time pattern for " + function.getURI() + ": " + pattern, e);
			}
			if (cache.size() >= MAX_CACHED) {
				cache.clear();
			}
			cache.put(key, formatter);
		}
		return formatter;
	}

	/**
	 * Converts unquoted year-of-era {@code y} to proleptic-year {@code u} unless the pattern uses era {@code G}, since
	 * strict resolution of a year-of-era needs an era.
	 */
	static String prolepticYears(String pattern) {
		boolean quoted = false;
		boolean hasYearOfEra = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted) {
				if (c == 'G') {
					return pattern;
				}
				if (c == 'y') {
					hasYearOfEra = true;
				}
			}
		}
		if (!hasYearOfEra) {
			return pattern;
		}
		StringBuilder sb = new StringBuilder(pattern.length());
		quoted = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == 'y') {
				c = 'u';
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
