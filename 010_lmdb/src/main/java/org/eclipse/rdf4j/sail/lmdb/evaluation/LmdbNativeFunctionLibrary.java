/*
 * Holds a fixed, URI-keyed registry of query functions the LMDB evaluator can run natively, filled
 * once by the static initializer. Each entry records its arity bounds, effect class, result flags,
 * an evaluator over decoded values and, for date parts, an inline-id fast path. Most evaluators
 * convert the decoded operands back to model values and call a boxed function. The date-part fast
 * paths instead read fields straight from the bits of an inline date id and return null when they
 * cannot answer. Lookups through entry() re-read system properties on every call, so toggling a
 * switch at runtime affects the next lookup.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.FN;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.Day;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.Hours;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.Minutes;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.Month;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.Now;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.Seconds;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.Timezone;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.Tz;
import org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.Year;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.BooleanCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.ByteCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.DateCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.DateTimeCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.DecimalCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.DoubleCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.FloatCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.IntCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.IntegerCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.LongCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.NegativeIntegerCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.NonNegativeIntegerCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.NonPositiveIntegerCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.PositiveIntegerCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.ShortCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.StringCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.UnsignedByteCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.UnsignedIntCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.UnsignedLongCast;
import org.eclipse.rdf4j.query.algebra.evaluation.function.xsd.UnsignedShortCast;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.EffectClass;
import org.eclipse.rdf4j.sail.lmdb.inlined.Dates;

/**
 * The closed registry of natively supported functions. A property family is attached to a function at register time;
 * {@link #entry(String)} hides a function when the master switch or its family switch is set to {@code "false"}.
 */
@Experimental
final class LmdbNativeFunctionLibrary {

	/** Evaluates over decoded operands, returning the decoded result or the SPARQL error value. */
	interface FunctionEvaluator {
		/**
		 * caseFold reads only args[0], while delegating converts every element, so the array
		 * length is whatever the caller passes.
		 */
		LmdbNativeValueCodec.DecodedValue apply(LmdbNativeValueCodec.DecodedValue[] args);
	}

	/**
	 * A fast path over inlined value ids; returns {@code null} to fall through to the evaluator when it cannot answer.
	 */
	interface InlineFastPath {
		/**
		 * The id may be non-inlined or of a non-date type; datePart checks both itself and returns
		 * null in those cases.
		 */
		LmdbNativeValueCodec.DecodedValue apply(long inlineId);
	}

	/**
	 * Immutable per-function metadata, built only through the private register overload.
	 */
	static final class Entry {
		final String uri;
		final int minArity;
		/**
		 * Inclusive upper bound; Concat uses Integer.MAX_VALUE to mean any number of arguments.
		 */
		final int maxArity;
		/**
		 * PURE for most entries, QUERY_STABLE only for NOW, VOLATILE for UUID, STRUUID and Rand.
		 */
		final EffectClass effect;
		final boolean guaranteedInlineResult;
		final boolean comparableResult;
		/** Set for {@code NOW}. */
		final boolean needsEvaluationScope;
		/**
		 * Null for the eight fn-namespace numeric and string-test entries and for NOW, which are
		 * registered without an evaluator.
		 */
		final FunctionEvaluator evaluator;
		/**
		 * Non-null only for the eight date-part entries, from Year through Tz; every other entry
		 * passes null.
		 */
		final InlineFastPath inlineFastPath;

		private Entry(String uri,
				int minArity,
				int maxArity,
				EffectClass effect,
				boolean guaranteedInlineResult,
				boolean comparableResult,
				boolean needsEvaluationScope,
				FunctionEvaluator evaluator,
				InlineFastPath inlineFastPath) {
			this.uri = uri;
			this.minArity = minArity;
			this.maxArity = maxArity;
			this.effect = effect;
			this.guaranteedInlineResult = guaranteedInlineResult;
			this.comparableResult = comparableResult;
			this.needsEvaluationScope = needsEvaluationScope;
			this.evaluator = evaluator;
			this.inlineFastPath = inlineFastPath;
		}
	}

	/**
	 * Filled during class initialization, though the package-visible register also adds to it.
	 * Because put replaces, a second registration of the same URI wins over the first.
	 */
	private static final Map<String, Entry> ENTRIES = new HashMap<>();

	/**
	 * Taken from a fresh Now instance so the key matches that function's own URI; used below to
	 * register NOW by hand rather than through registerDelegating.
	 */
	static final String NOW_URI = new Now().getURI();

	/**
	 * Only consulted for entries that have a family; an unset property leaves everything enabled,
	 * since equalsIgnoreCase(null) is false.
	 */
	static final String MASTER_PROPERTY = "rdf4j.lmdb.nativeFunctions.enabled";
	private static final String STRINGS_PROPERTY = "rdf4j.lmdb.nativeFunctions.strings.enabled";
	private static final String DATE_PARTS_PROPERTY = "rdf4j.lmdb.nativeFunctions.dateParts.enabled";
	private static final String CASTS_PROPERTY = "rdf4j.lmdb.nativeFunctions.casts.enabled";
	private static final String HASHES_PROPERTY = "rdf4j.lmdb.nativeFunctions.hashes.enabled";
	private static final String RDF_TERM_PROPERTY = "rdf4j.lmdb.nativeFunctions.rdfTerm.enabled";
	/** Disables the date-part inline fast paths when set to {@code "false"}. */
	static final String DATE_INLINE_FAST_PATH_PROPERTY = "rdf4j.lmdb.datePart.inlineFastPath.enabled";

	/**
	 * Its name sits outside the nativeFunctions prefix, but entry() still applies the master
	 * switch to the triple-term functions gated by it.
	 */
	private static final String TRIPLE_TERMS_PROPERTY = "rdf4j.lmdb.nativeTripleTerms.enabled";

	/**
	 * Maps a URI to the system property that can disable it. Only registerDelegating entries and
	 * NOW appear here, and a URI with no mapping can never be switched off.
	 */
	private static final Map<String, String> FAMILY = new HashMap<>();

	/** Timezone field value of an inline date that carries no timezone. */
	private static final int NO_TIMEZONE_BITS = 127;

	static {
		// These ten go through the eight-argument register, so they get no family and stay enabled
		// even when the master switch is false.
		register(FN.STRING_LENGTH.stringValue(), 1, 1, EffectClass.PURE, true, true, null, null);
		register(FN.NUMERIC_ABS.stringValue(), 1, 1, EffectClass.PURE, false, true, null, null);
		register(FN.NUMERIC_CEIL.stringValue(), 1, 1, EffectClass.PURE, false, true, null, null);
		register(FN.NUMERIC_FLOOR.stringValue(), 1, 1, EffectClass.PURE, false, true, null, null);
		register(FN.NUMERIC_ROUND.stringValue(), 1, 1, EffectClass.PURE, false, true, null, null);

		register(FN.STARTS_WITH.stringValue(), 2, 2, EffectClass.PURE, true, false, null, null);
		register(FN.ENDS_WITH.stringValue(), 2, 2, EffectClass.PURE, true, false, null, null);
		register(FN.CONTAINS.stringValue(), 2, 2, EffectClass.PURE, true, false, null, null);
		// The only entries with a custom evaluator; neither has a fast path.
		register(FN.LOWER_CASE.stringValue(), 1, 1, EffectClass.PURE, false, true, caseFold(true), null);
		register(FN.UPPER_CASE.stringValue(), 1, 1, EffectClass.PURE, false, true, caseFold(false), null);

		// String functions with family STRINGS_PROPERTY; Concat accepts one or more arguments,
		// Substring two or three, Replace three or four.
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.string.Substring(), 2, 3,
				EffectClass.PURE, false, true, STRINGS_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.string.Concat(), 1,
				Integer.MAX_VALUE, EffectClass.PURE, false, true, STRINGS_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.string.Replace(), 3, 4,
				EffectClass.PURE, false, true, STRINGS_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.string.StrBefore(), 2, 2,
				EffectClass.PURE, false, true, STRINGS_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.string.StrAfter(), 2, 2,
				EffectClass.PURE, false, true, STRINGS_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.string.EncodeForUri(), 1, 1,
				EffectClass.PURE, false, true, STRINGS_PROPERTY, null);

		// Year to Minutes and Tz promise an inline result; Seconds yields a decimal and Timezone a
		// duration, so those two do not, and Timezone is also not marked comparable.
		registerDelegating(new Year(), 1, 1, EffectClass.PURE, true, true, DATE_PARTS_PROPERTY,
				datePart(DateField.YEAR));
		registerDelegating(new Month(), 1, 1, EffectClass.PURE, true, true, DATE_PARTS_PROPERTY,
				datePart(DateField.MONTH));
		registerDelegating(new Day(), 1, 1, EffectClass.PURE, true, true, DATE_PARTS_PROPERTY,
				datePart(DateField.DAY));
		registerDelegating(new Hours(), 1, 1, EffectClass.PURE, true, true, DATE_PARTS_PROPERTY,
				datePart(DateField.HOURS));
		registerDelegating(new Minutes(), 1, 1, EffectClass.PURE, true, true, DATE_PARTS_PROPERTY,
				datePart(DateField.MINUTES));
		registerDelegating(new Seconds(), 1, 1, EffectClass.PURE, false, true, DATE_PARTS_PROPERTY,
				datePart(DateField.SECONDS));
		registerDelegating(new Timezone(), 1, 1, EffectClass.PURE, false, false, DATE_PARTS_PROPERTY,
				datePart(DateField.TIMEZONE));

		registerDelegating(new Tz(), 1, 1, EffectClass.PURE, true, true, DATE_PARTS_PROPERTY,
				datePart(DateField.TZ));
		// The ten-argument overload is needed here to set needsEvaluationScope. Putting NOW in the
		// date-parts family means disabling date parts also hides NOW.
		register(NOW_URI, 0, 0, EffectClass.QUERY_STABLE, false, false, true, null, null, DATE_PARTS_PROPERTY);

		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.hash.MD5(), 1, 1,
				EffectClass.PURE, false, true, HASHES_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.hash.SHA1(), 1, 1,
				EffectClass.PURE, false, true, HASHES_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.hash.SHA256(), 1, 1,
				EffectClass.PURE, false, true, HASHES_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.hash.SHA384(), 1, 1,
				EffectClass.PURE, false, true, HASHES_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.hash.SHA512(), 1, 1,
				EffectClass.PURE, false, true, HASHES_PROPERTY, null);
		// Rand sits in the rdfTerm family with UUID and STRUUID, so one switch disables all three
		// volatile functions.
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm.StrDt(), 2, 2,
				EffectClass.PURE, false, false, RDF_TERM_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm.StrLang(), 2, 2,
				EffectClass.PURE, false, false, RDF_TERM_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm.UUID(), 0, 0,
				EffectClass.VOLATILE, false, false, RDF_TERM_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm.STRUUID(), 0, 0,
				EffectClass.VOLATILE, false, false, RDF_TERM_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.numeric.Rand(), 0, 0,
				EffectClass.VOLATILE, false, false, RDF_TERM_PROPERTY, null);

		// casts delegate to the boxed functions, which own the lexical and range rules
		registerDelegating(new BooleanCast(), 1, 1, EffectClass.PURE, false, false, CASTS_PROPERTY, null);
		// Every numeric and string cast is marked comparable, but none guarantees an inline
		// result.
		registerDelegating(new ByteCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new ShortCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new IntCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new UnsignedByteCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new UnsignedShortCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new UnsignedIntCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new IntegerCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new LongCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new UnsignedLongCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new PositiveIntegerCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new NegativeIntegerCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new NonNegativeIntegerCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new NonPositiveIntegerCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new DecimalCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new DoubleCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new FloatCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);
		registerDelegating(new StringCast(), 1, 1, EffectClass.PURE, false, true, CASTS_PROPERTY, null);

		// Date/DateTime casts: neither a guaranteed inline result nor a comparable result.
		registerDelegating(new DateCast(), 1, 1, EffectClass.PURE, false, false, CASTS_PROPERTY, null);
		registerDelegating(new DateTimeCast(), 1, 1, EffectClass.PURE, false, false, CASTS_PROPERTY, null);

		// StatementFunction takes exactly subject, predicate and object; of the triple functions,
		// only IsTripleFunction guarantees an inline result.
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.triple.StatementFunction(),
				3, 3, EffectClass.PURE, false, false, TRIPLE_TERMS_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.triple.IsTripleFunction(),
				1, 1, EffectClass.PURE, true, false, TRIPLE_TERMS_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.triple.TripleSubjectFunction(),
				1, 1, EffectClass.PURE, false, false, TRIPLE_TERMS_PROPERTY, null);
		registerDelegating(
				new org.eclipse.rdf4j.query.algebra.evaluation.function.triple.TriplePredicateFunction(), 1, 1,
				EffectClass.PURE, false, false, TRIPLE_TERMS_PROPERTY, null);
		registerDelegating(new org.eclipse.rdf4j.query.algebra.evaluation.function.triple.TripleObjectFunction(),
				1, 1, EffectClass.PURE, false, false, TRIPLE_TERMS_PROPERTY, null);
	}

	/**
	 * Builds the LOWER_CASE or UPPER_CASE evaluator, chosen by the flag captured in the lambda.
	 */
	private static FunctionEvaluator caseFold(boolean lower) {
		return args -> {
			LmdbNativeValueCodec.DecodedValue operand = args[0];
			// An error operand propagates as ERROR, as does any operand that stringLiteral()
			// rejects.
			if (operand.error() || !operand.stringLiteral()) {
				return LmdbNativeValueCodec.DecodedValue.ERROR;
			}
			// Locale.ROOT keeps the result independent of the JVM default locale; the length can
			// still change, e.g. upper-casing "ß" gives "SS".
			String folded = lower ? operand.label().toLowerCase(Locale.ROOT) : operand.label().toUpperCase(Locale.ROOT);
			// When folding changes nothing, e.g. "abc" lowered, the same operand instance is
			// returned and no new literal is built.
			if (folded.equals(operand.label())) {
				return operand;
			}
			// The folded literal keeps the operand's language tag, datatype and base direction, so
			// "ABC"@en lowers to "abc"@en.
			return LmdbNativeValueCodec.DecodedValue.literal(folded,
					operand.language().orElse(null), operand.datatypeIri(), operand.coreDatatype(),
					operand.baseDirection());
		};
	}

	/**
	 * Re-materializes the operands and runs the boxed function; unconvertible operands, a {@code null} result and
	 * evaluation errors yield the error value.
	 */
	static FunctionEvaluator delegating(Function function) {
		return args -> {
			// Every operand is converted before any evaluation, so one unconvertible argument
			// short-circuits to ERROR without calling the function.
			Value[] values = new Value[args.length];
			for (int i = 0; i < args.length; i++) {
				Value value = LmdbNativeValueCodec.toValue(args[i]);
				if (value == null) {
					return LmdbNativeValueCodec.DecodedValue.ERROR;
				}
				values[i] = value;
			}
			try {
				// Only ValueExprEvaluationException is mapped to ERROR; any other exception thrown
				// by the function propagates to the caller.
				Value result = function.evaluate(SimpleValueFactory.getInstance(), values);
				return result == null ? LmdbNativeValueCodec.DecodedValue.ERROR
						: LmdbNativeValueCodec.fromValue(result);
			} catch (ValueExprEvaluationException e) {
				return LmdbNativeValueCodec.DecodedValue.ERROR;
			}
		};
	}

	/**
	 * Selects which field a datePart fast path extracts; each constant has its own case in the
	 * switch below.
	 */
	private enum DateField {
		YEAR, MONTH, DAY, HOURS, MINUTES, SECONDS, TIMEZONE, TZ
	}

	/**
	 * Reads a field straight from an inline date id. Id types 19 and 20 carry a time, 21 only a date. Payload layout:
	 * year bits 0-12, month 13-16, day 17-21, hour 22-26, minute 27-32, second 33-38, timezone in quarter hours biased
	 * by 64 at bits 49-55.
	 */
	private static InlineFastPath datePart(DateField field) {
		// Null here means the evaluator should handle the id instead, not that the result is
		// empty.
		return id -> {
			if (!ValueIds.isInlined(id)) {
				return null;
			}
			int type = ValueIds.getIdType(id);
			// Types 19 and 20 carry a time and type 21 only a date; any other type falls through.
			boolean hasTime = type == 19 || type == 20;
			if (!hasTime && type != 21) {
				return null;
			}
			long payload = ValueIds.getValue(id);
			switch (field) {
			case YEAR:
				// Thirteen bits, so years 0 to 8191 are representable; e.g. payload 2024 | 5L <<
				// 13 gives year 2024 and month 5.
				return integerResult(payload & 0x1fffL);
			case MONTH:
				return integerResult((payload >>> 13) & 0xfL);
			case DAY:
				return integerResult((payload >>> 17) & 0x1fL);
			case HOURS:
				// A date-only id has no time fields, so hours, minutes and seconds fall through to
				// the evaluator rather than yielding zero.
				return hasTime ? integerResult((payload >>> 22) & 0x1fL) : null;
			case MINUTES:
				return hasTime ? integerResult((payload >>> 27) & 0x3fL) : null;
			case SECONDS: {
				if (!hasTime) {
					return null;
				}
				long second = (payload >>> 33) & 0x3fL;
				// A negative millis value means no fractional part, so the lexical form is the
				// bare second, e.g. "5". Otherwise second 5 with 250 ms gives
				// Double.toString(5.25) = "5.25", and 0 ms gives "5.0".
				int millis = Dates.fractionalSecondMillis(payload);
				String lexical = millis < 0 ? Long.toString(second)
						: Double.toString(second + millis / 1000.0d);
				return LmdbNativeValueCodec.DecodedValue.literal(lexical, null,
						CoreDatatype.XSD.DECIMAL.getIri().stringValue(), CoreDatatype.XSD.DECIMAL);
			}
			case TIMEZONE: {
				int offsetField = (int) ((payload >>> 49) & 0x7fL);
				// With no timezone this returns ERROR rather than falling through, whereas TZ
				// below returns an empty string for the same bits.
				if (offsetField == NO_TIMEZONE_BITS) {
					return LmdbNativeValueCodec.DecodedValue.ERROR;
				}
				// Removes the 64 bias and scales quarter hours to minutes. Field 44 gives -300
				// minutes, so -PT5H; field 86 gives 330, so PT5H30M; field 66 gives PT30M.
				int offsetMinutes = (offsetField - 64) * 15;
				int absoluteOffset = Math.abs(offsetMinutes);
				int hours = absoluteOffset / 60;
				int minutes = absoluteOffset - hours * 60;
				StringBuilder duration = new StringBuilder();
				if (offsetMinutes < 0) {
					duration.append('-');
				}
				duration.append("PT");
				if (hours > 0) {
					duration.append(hours).append('H');
				}
				if (minutes > 0) {
					duration.append(minutes).append('M');
				}
				// A zero offset has neither hours nor minutes, so "0S" is added to produce "PT0S"
				// instead of the bare "PT".
				if (offsetMinutes == 0) {
					duration.append("0S");
				}
				return LmdbNativeValueCodec.DecodedValue.literal(duration.toString(), null,
						CoreDatatype.XSD.DAYTIMEDURATION.getIri().stringValue(),
						CoreDatatype.XSD.DAYTIMEDURATION);
			}
			case TZ: {
				int offsetField = (int) ((payload >>> 49) & 0x7fL);
				String tz;
				// The empty string is the result for a date without a timezone.
				if (offsetField == NO_TIMEZONE_BITS) {
					tz = "";
				} else {
					int offsetMinutes = (offsetField - 64) * 15;
					if (offsetMinutes == 0) {
						// Field 64 is a zero offset and is written "Z"; field 44 becomes "-05:00"
						// and field 86 "+05:30".
						tz = "Z";
					} else {
						int absoluteOffset = Math.abs(offsetMinutes);
						tz = (offsetMinutes < 0 ? "-" : "+") + pad2(absoluteOffset / 60) + ":"
								+ pad2(absoluteOffset % 60);
					}
				}
				return LmdbNativeValueCodec.DecodedValue.literal(tz, null,
						CoreDatatype.XSD.STRING.getIri().stringValue(), CoreDatatype.XSD.STRING);
			}
			// Every DateField constant has its own case, so this branch only lets the lambda
			// return on all paths.
			default:
				return null;
			}
		};
	}

	/**
	 * Zero-pads single digits; offsets from the seven-bit field stay below 17 hours, so two digits
	 * always suffice.
	 */
	private static String pad2(int value) {
		return value < 10 ? "0" + value : Integer.toString(value);
	}

	/**
	 * Builds an xsd:integer whose lexical form and BigDecimal hold the same value, e.g. "12" and
	 * 12.
	 */
	private static LmdbNativeValueCodec.DecodedValue integerResult(long value) {
		return LmdbNativeValueCodec.DecodedValue.decimal(Long.toString(value), BigDecimal.valueOf(value),
				CoreDatatype.XSD.INTEGER);
	}

	/**
	 * Package-visible entry point that registers without a family and with needsEvaluationScope
	 * false, so the entry is always enabled.
	 */
	static void register(String uri,
			int minArity,
			int maxArity,
			EffectClass effect,
			boolean guaranteedInlineResult,
			boolean comparableResult,
			FunctionEvaluator evaluator,
			InlineFastPath inlineFastPath) {
		register(uri, minArity, maxArity, effect, guaranteedInlineResult, comparableResult, false, evaluator,
				inlineFastPath, null);
	}

	private static void registerDelegating(Function function,
			int minArity,
			int maxArity,
			EffectClass effect,
			boolean guaranteedInlineResult,
			boolean comparableResult,
			String family,
			InlineFastPath inlineFastPath) {
		// The boxed function's own URI becomes the key, so the registry matches it exactly.
		register(function.getURI(), minArity, maxArity, effect, guaranteedInlineResult, comparableResult, false,
				delegating(function), inlineFastPath, family);
	}

	private static void register(String uri,
			int minArity,
			int maxArity,
			EffectClass effect,
			boolean guaranteedInlineResult,
			boolean comparableResult,
			boolean needsEvaluationScope,
			FunctionEvaluator evaluator,
			InlineFastPath inlineFastPath,
			String family) {
		ENTRIES.put(uri, new Entry(uri, minArity, maxArity, effect, guaranteedInlineResult, comparableResult,
				needsEvaluationScope, evaluator, inlineFastPath));
		// A null family leaves FAMILY untouched, which keeps the URI permanently enabled in
		// entry().
		if (family != null) {
			FAMILY.put(uri, family);
		}
	}

	/**
	 * Static-only holder; never instantiated.
	 */
	private LmdbNativeFunctionLibrary() {
	}

	/**
	 * The enabled entry for this URI, or {@code null}. Functions without a family are always enabled; the others are
	 * disabled when the master switch or their family switch is {@code "false"} (case-insensitive).
	 */
	static Entry entry(String uri) {
		// An unregistered URI yields null, the same as a disabled one, so callers cannot tell the
		// two apart.
		Entry entry = ENTRIES.get(uri);
		if (entry == null) {
			return null;
		}
		// Entries without a family skip both property reads.
		String family = FAMILY.get(uri);
		if (family == null) {
			return entry;
		}
		// Both properties are re-read on every call, with nothing cached. With the master switch
		// set to "false", Substring returns null while fn:string-length is still returned.
		return "false".equalsIgnoreCase(System.getProperty(MASTER_PROPERTY))
				|| "false".equalsIgnoreCase(System.getProperty(family)) ? null : entry;
	}

	/**
	 * Whether the date-part inline fast paths are enabled; only an explicit {@code "false"} disables them.
	 */
	static boolean inlineFastPathEnabled() {
		// Read only here and never by entry(), so the master and family switches do not affect it;
		// a date-part entry can stay enabled while its fast path is off.
		return !"false".equalsIgnoreCase(System.getProperty(DATE_INLINE_FAST_PATH_PROPERTY));
	}

	/**
	 * {@code true} when {@code result} is a literal without language tag whose datatype is {@code xsd:string}.
	 */
	static boolean simpleLiteral(LmdbNativeValueCodec.DecodedValue result) {
		// Requires literal() first; language() is an Optional, so isEmpty() means no tag, and any
		// datatype other than xsd:string fails.
		return result.literal() && result.language().isEmpty()
				&& result.coreDatatype() == CoreDatatype.XSD.STRING;
	}
}
