/*
 * Holds the registry of SPARQL functions that the LMDB store may evaluate natively, keyed by
 * function URI and filled once by the static initializer. Each entry records arity bounds, an
 * effect class, result flags, an optional evaluator over decoded values and an optional fast path
 * that reads date fields from inlined value ids. Callers look entries up through entry(), which
 * applies the per-family system property switches and, for a FunctionCall, also requires the
 * resolved implementation class to match. Evaluators either fold case directly or adapt RDF4J's
 * own Function implementations, turning failures into DecodedValue.ERROR. Date fast paths return
 * null to send the caller back to decoding and the evaluator.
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
import org.eclipse.rdf4j.query.algebra.FunctionCall;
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
import org.eclipse.rdf4j.query.algebra.evaluation.function.hash.MD5;
import org.eclipse.rdf4j.query.algebra.evaluation.function.hash.SHA1;
import org.eclipse.rdf4j.query.algebra.evaluation.function.hash.SHA256;
import org.eclipse.rdf4j.query.algebra.evaluation.function.hash.SHA384;
import org.eclipse.rdf4j.query.algebra.evaluation.function.hash.SHA512;
import org.eclipse.rdf4j.query.algebra.evaluation.function.numeric.Abs;
import org.eclipse.rdf4j.query.algebra.evaluation.function.numeric.Ceil;
import org.eclipse.rdf4j.query.algebra.evaluation.function.numeric.Floor;
import org.eclipse.rdf4j.query.algebra.evaluation.function.numeric.Rand;
import org.eclipse.rdf4j.query.algebra.evaluation.function.numeric.Round;
import org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm.STRUUID;
import org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm.StrDt;
import org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm.StrLang;
import org.eclipse.rdf4j.query.algebra.evaluation.function.rdfterm.UUID;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.Concat;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.Contains;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.EncodeForUri;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.LowerCase;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.Replace;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.StrAfter;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.StrBefore;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.StrEnds;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.StrLen;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.StrStarts;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.Substring;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.UpperCase;
import org.eclipse.rdf4j.query.algebra.evaluation.function.triple.IsTripleFunction;
import org.eclipse.rdf4j.query.algebra.evaluation.function.triple.StatementFunction;
import org.eclipse.rdf4j.query.algebra.evaluation.function.triple.TripleObjectFunction;
import org.eclipse.rdf4j.query.algebra.evaluation.function.triple.TriplePredicateFunction;
import org.eclipse.rdf4j.query.algebra.evaluation.function.triple.TripleSubjectFunction;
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
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.EffectClass;
import org.eclipse.rdf4j.sail.lmdb.inlined.Dates;

/**
 * Not instantiable; all state sits in two static maps that only the static initializer writes and
 * that are read afterwards through entry().
 */
@Experimental
final class LmdbNativeFunctionLibrary {
	/**
	 * Evaluator over decoded values. Must return the exact standard result, including typed literals.
	 */
	interface FunctionEvaluator {
		/**
		 * Arguments arrive in call order; the evaluators built here report failure by returning
		 * DecodedValue.ERROR rather than by throwing ValueExprEvaluationException.
		 */
		LmdbNativeValueCodec.DecodedValue apply(LmdbNativeValueCodec.DecodedValue[] arguments);
	}

	/**
	 * Inline-value fast path. It must return null when the input id shape is not one it handles exactly, causing the
	 * caller to decode and use {@link FunctionEvaluator}.
	 */
	interface InlineFastPath {
		/**
		 * The date-part paths built here read only the single argument id, and ERROR counts as a
		 * definite answer, so TIMEZONE on a date without a zone does not fall back.
		 */
		LmdbNativeValueCodec.DecodedValue apply(long argumentId);
	}

	/**
	 * Immutable description of one registered function, created only by register and shared by
	 * every lookup of its URI.
	 */
	static final class Entry {
		final String uri;
		final Class<? extends Function> implementationClass;
		/**
		 * Inclusive bounds on the argument count; Concat uses Integer.MAX_VALUE as its upper bound
		 * to mean no limit.
		 */
		final int minArity;
		final int maxArity;
		final EffectClass effect;
		final boolean guaranteedInlineResult;
		final boolean comparableResult;
		/**
		 * Set only for NOW(), through the full register overload.
		 */
		final boolean needsEvaluationScope;
		/**
		 * May be null: StrLen, Abs, Ceil, Floor, Round, StrStarts, StrEnds, Contains and NOW() are
		 * registered without an evaluator.
		 */
		final FunctionEvaluator evaluator;
		/**
		 * Non-null only for the eight date-part functions, each built by datePart for its own
		 * field.
		 */
		final InlineFastPath inlineFastPath;

		private Entry(String uri, Class<? extends Function> implementationClass, int minArity, int maxArity,
				EffectClass effect, boolean guaranteedInlineResult, boolean comparableResult,
				boolean needsEvaluationScope, FunctionEvaluator evaluator, InlineFastPath inlineFastPath) {
			this.uri = uri;
			this.implementationClass = implementationClass;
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
	 * Function URI to entry; a second registration under the same URI would replace the first.
	 */
	private static final Map<String, Entry> ENTRIES = new HashMap<>();
	/** URI of SPARQL NOW(). */
	static final String NOW_URI = new Now().getURI();
	/**
	 * Only the value "false", in any case, disables anything, and it only affects entries that
	 * were registered with a family property.
	 */
	static final String MASTER_PROPERTY = "rdf4j.lmdb.nativeFunctions.enabled";
	private static final String STRINGS_PROPERTY = "rdf4j.lmdb.nativeFunctions.strings.enabled";
	private static final String DATE_PARTS_PROPERTY = "rdf4j.lmdb.nativeFunctions.dateParts.enabled";
	private static final String CASTS_PROPERTY = "rdf4j.lmdb.nativeFunctions.casts.enabled";
	private static final String HASHES_PROPERTY = "rdf4j.lmdb.nativeFunctions.hashes.enabled";
	private static final String RDF_TERM_PROPERTY = "rdf4j.lmdb.nativeFunctions.rdfTerm.enabled";
	/**
	 * Read by inlineFastPathEnabled on its own; neither the master switch nor the date-parts
	 * family property affects it.
	 */
	static final String DATE_INLINE_FAST_PATH_PROPERTY = "rdf4j.lmdb.datePart.inlineFastPath.enabled";
	private static final String TRIPLE_TERMS_PROPERTY = "rdf4j.lmdb.nativeTripleTerms.enabled";

	/**
	 * Function URI to the system property that switches its family; URIs absent here cannot be
	 * switched off by any property.
	 */
	private static final Map<String, String> FAMILY = new HashMap<>();

	/**
	 * Builds the evaluator for LCASE (lower true) and UCASE (lower false); it reads only the first
	 * argument.
	 */
	private static FunctionEvaluator caseFold(boolean lower) {
		return args -> {
			LmdbNativeValueCodec.DecodedValue decoded = args[0];
			// Error inputs stay errors, and anything that is not a string literal gives ERROR.
			if (decoded.error() || !decoded.stringLiteral()) {
				return LmdbNativeValueCodec.DecodedValue.ERROR;
			}
			// Locale.ROOT keeps the mapping independent of the JVM default locale, where rules
			// such as Turkish dotted and dotless i would change the result.
			String transformed = lower ? decoded.label().toLowerCase(Locale.ROOT)
					: decoded.label().toUpperCase(Locale.ROOT);
			// An unchanged label returns the same decoded instance, so no new literal is built;
			// for example "abc" lowered stays as is.
			if (transformed.equals(decoded.label())) {
				return decoded;
			}
			// Language tag, datatype and base direction are carried over, so "Abc"@en lowered
			// becomes "abc"@en.
			return LmdbNativeValueCodec.DecodedValue.literal(transformed, decoded.language().orElse(null),
					decoded.datatypeIri(), decoded.coreDatatype(), decoded.baseDirection());
		};
	}

	/** Adapter that evaluates decoded arguments through the given RDF4J function. */
	static FunctionEvaluator delegating(Function function) {
		// Converts every argument before calling the function, so one unconvertible argument fails
		// the whole call without running it.
		return args -> {
			Value[] values = new Value[args.length];
			for (int i = 0; i < args.length; i++) {
				Value value = LmdbNativeValueCodec.toValue(args[i]);
				if (value == null) {
					return LmdbNativeValueCodec.DecodedValue.ERROR;
				}
				values[i] = value;
			}
			try {
				// A null result is treated the same as an evaluation exception; any other runtime
				// exception is not caught here and reaches the caller.
				Value result = function.evaluate(SimpleValueFactory.getInstance(), values);
				return result == null ? LmdbNativeValueCodec.DecodedValue.ERROR
						: LmdbNativeValueCodec.fromValue(result);
			} catch (ValueExprEvaluationException e) {
				return LmdbNativeValueCodec.DecodedValue.ERROR;
			}
		};
	}

	/**
	 * Which field a datePart fast path extracts; the switch in datePart handles each constant.
	 */
	private enum DateField {
		YEAR, MONTH, DAY, HOURS, MINUTES, SECONDS, TIMEZONE, TZ
	}

	/**
	 * All seven timezone bits set marks a value stored without a timezone.
	 */
	private static final int NO_TIMEZONE_BITS = 127;

	/**
	 * Reads the requested field straight from the packed bits of an inlined date or dateTime id
	 * without decoding it; any other id shape yields null so the caller decodes.
	 */
	private static InlineFastPath datePart(DateField field) {
		return id -> {
			if (!ValueIds.isInlined(id)) {
				return null;
			}
			int type = ValueIds.getIdType(id);
			boolean dateTime;
			// inline id types 19 and 20 carry a time part, 21 is a plain date
			if (type == 19 || type == 20) {
				dateTime = true;
			} else if (type == 21) {
				dateTime = false;
			} else {
				return null;
			}
			// Packed layout as read below: year in bits 0-12, month 13-16, day 17-21, hour 22-26,
			// minute 27-32, second 33-38 and timezone 49-55.
			long p = ValueIds.getValue(id);
			switch (field) {
			case YEAR:
				// Thirteen bits, so the year read here lies in 0 to 8191.
				return integerResult(p & 0x1FFF);
			case MONTH:
				return integerResult((p >>> 13) & 0xF);
			case DAY:
				return integerResult((p >>> 17) & 0x1F);
			case HOURS:
				// A plain date has no time part, so hours, minutes and seconds return null and
				// leave the answer to the evaluator.
				return dateTime ? integerResult((p >>> 22) & 0x1F) : null;
			case MINUTES:
				return dateTime ? integerResult((p >>> 27) & 0x3F) : null;
			case SECONDS:
				if (!dateTime) {
					return null;
				}
				long second = (p >>> 33) & 0x3F;
				// A negative millisecond count takes the whole-second branch and gives a plain
				// integer lexical form.
				int millis = Dates.fractionalSecondMillis(p);
				// Example: second 5 with millis 250 gives 5 + 0.25, printed by Double.toString as
				// "5.25" and typed xsd:decimal.
				String lexical = millis < 0 ? Long.toString(second) : Double.toString(second + millis / 1000.0);
				return LmdbNativeValueCodec.DecodedValue.literal(lexical, null,
						CoreDatatype.XSD.DECIMAL.getIri().stringValue(), CoreDatatype.XSD.DECIMAL);
			case TIMEZONE:
				// The zone field counts quarter hours with 64 meaning UTC, so bits 72 give (72 -
				// 64) * 15 = 120 minutes.
				int zoneBits = (int) ((p >>> 49) & 0x7F);
				if (zoneBits == NO_TIMEZONE_BITS) {
					// Unlike the other fields, a missing zone gives ERROR here, which the caller
					// takes as final.
					return LmdbNativeValueCodec.DecodedValue.ERROR;
				}
				// Example: bits 70 give 90 minutes, split into 1 hour and 30 minutes, producing
				// "PT1H30M"; bits 62 give -30 and produce "-PT30M".
				int minutes = (zoneBits - 64) * 15;
				int absolute = Math.abs(minutes);
				int hours = absolute / 60;
				int remainder = absolute - hours * 60;
				StringBuilder duration = new StringBuilder();
				if (minutes < 0) {
					duration.append('-');
				}
				duration.append("PT");
				if (hours > 0) {
					duration.append(hours).append('H');
				}
				if (remainder > 0) {
					duration.append(remainder).append('M');
				}
				// Zero offset has neither hours nor minutes appended, so "0S" completes it as
				// "PT0S".
				if (minutes == 0) {
					duration.append("0S");
				}
				return LmdbNativeValueCodec.DecodedValue.literal(duration.toString(), null,
						CoreDatatype.XSD.DAYTIMEDURATION.getIri().stringValue(), CoreDatatype.XSD.DAYTIMEDURATION);
			case TZ:
				int tzBits = (int) ((p >>> 49) & 0x7F);
				String text;
				if (tzBits == NO_TIMEZONE_BITS) {
					// TZ on a value without a zone is the empty xsd:string, not an error.
					text = "";
				} else {
					int tzMinutes = (tzBits - 64) * 15;
					if (tzMinutes == 0) {
						text = "Z";
					} else {
						int absoluteMinutes = Math.abs(tzMinutes);
						// Example: bits 44 give (44 - 64) * 15 = -300 minutes, formatted as
						// "-05:00"; bits 64 take the "Z" branch above.
						text = (tzMinutes < 0 ? "-" : "+") + pad2(absoluteMinutes / 60) + ":"
								+ pad2(absoluteMinutes % 60);
					}
				}
				return LmdbNativeValueCodec.DecodedValue.literal(text, null,
						CoreDatatype.XSD.STRING.getIri().stringValue(), CoreDatatype.XSD.STRING);
			// Every DateField constant has a case above; the default only gives the lambda a
			// return on every path.
			default:
				return null;
			}
		};
	}

	/**
	 * Zero-pads to two digits for the TZ offset, so 5 becomes "05" and 12 stays "12".
	 */
	private static String pad2(int value) {
		return value < 10 ? "0" + value : Integer.toString(value);
	}

	/**
	 * Wraps a field value as xsd:integer carrying both its lexical form and the BigDecimal, for
	 * example 2024 as "2024".
	 */
	private static LmdbNativeValueCodec.DecodedValue integerResult(long value) {
		return LmdbNativeValueCodec.DecodedValue.decimal(Long.toString(value), BigDecimal.valueOf(value),
				CoreDatatype.XSD.INTEGER);
	}

	/**
	 * No family property and no evaluation scope, so functions registered this way stay enabled
	 * whatever the switches say.
	 */
	private static void register(Function function, int minArity, int maxArity, EffectClass effect,
			boolean guaranteedInlineResult, boolean comparableResult, FunctionEvaluator evaluator,
			InlineFastPath inlineFastPath) {
		register(function, minArity, maxArity, effect, guaranteedInlineResult, comparableResult, false, evaluator,
				inlineFastPath, null);
	}

	/**
	 * Uses the RDF4J function itself as the evaluator through delegating, and ties the entry to
	 * the given family switch.
	 */
	private static void registerDelegating(Function function, int minArity, int maxArity, EffectClass effect,
			boolean guaranteedInlineResult, boolean comparableResult, String familyProperty,
			InlineFastPath inlineFastPath) {
		register(function, minArity, maxArity, effect, guaranteedInlineResult, comparableResult, false,
				delegating(function), inlineFastPath, familyProperty);
	}

	/**
	 * Keys the entry by the function's own URI and records its exact class so entry(FunctionCall)
	 * can later reject a different implementation under that URI.
	 */
	private static void register(Function function, int minArity, int maxArity, EffectClass effect,
			boolean guaranteedInlineResult, boolean comparableResult, boolean needsEvaluationScope,
			FunctionEvaluator evaluator, InlineFastPath inlineFastPath, String familyProperty) {
		String uri = function.getURI();
		ENTRIES.put(uri, new Entry(uri, function.getClass(), minArity, maxArity, effect, guaranteedInlineResult,
				comparableResult, needsEvaluationScope, evaluator, inlineFastPath));
		// FAMILY is only written when a property is given, so an unswitched URI has no mapping at
		// all.
		if (familyProperty != null) {
			FAMILY.put(uri, familyProperty);
		}
	}

	static {
		// Core string and numeric functions: no evaluator, no inline fast path and no family
		// switch.
		register(new StrLen(), 1, 1, EffectClass.PURE, true, true, null, null);
		register(new Abs(), 1, 1, EffectClass.PURE, false, true, null, null);
		register(new Ceil(), 1, 1, EffectClass.PURE, false, true, null, null);
		register(new Floor(), 1, 1, EffectClass.PURE, false, true, null, null);
		register(new Round(), 1, 1, EffectClass.PURE, false, true, null, null);
		register(new StrStarts(), 2, 2, EffectClass.PURE, true, false, null, null);
		register(new StrEnds(), 2, 2, EffectClass.PURE, true, false, null, null);
		register(new Contains(), 2, 2, EffectClass.PURE, true, false, null, null);
		// Case folding gets the direct evaluator rather than delegation, while still having no
		// family switch.
		register(new LowerCase(), 1, 1, EffectClass.PURE, false, true, caseFold(true), null);
		register(new UpperCase(), 1, 1, EffectClass.PURE, false, true, caseFold(false), null);
		// String functions evaluated through RDF4J and switched by the strings property; Substring
		// takes 2 or 3 arguments and Replace 3 or 4.
		registerDelegating(new Substring(), 2, 3, EffectClass.PURE, false, true, STRINGS_PROPERTY, null);
		registerDelegating(new Concat(), 1, Integer.MAX_VALUE, EffectClass.PURE, false, true, STRINGS_PROPERTY, null);
		registerDelegating(new Replace(), 3, 4, EffectClass.PURE, false, true, STRINGS_PROPERTY, null);
		registerDelegating(new StrBefore(), 2, 2, EffectClass.PURE, false, true, STRINGS_PROPERTY, null);
		registerDelegating(new StrAfter(), 2, 2, EffectClass.PURE, false, true, STRINGS_PROPERTY, null);
		registerDelegating(new EncodeForUri(), 1, 1, EffectClass.PURE, false, true, STRINGS_PROPERTY, null);

		// Date parts pair the delegating evaluator with an inline fast path, so the evaluator runs
		// whenever the fast path returns null.
		registerDelegating(new Year(), 1, 1, EffectClass.PURE, true, true, DATE_PARTS_PROPERTY,
				datePart(DateField.YEAR));
		registerDelegating(new Month(), 1, 1, EffectClass.PURE, true, true, DATE_PARTS_PROPERTY,
				datePart(DateField.MONTH));
		registerDelegating(new Day(), 1, 1, EffectClass.PURE, true, true, DATE_PARTS_PROPERTY, datePart(DateField.DAY));
		registerDelegating(new Hours(), 1, 1, EffectClass.PURE, true, true, DATE_PARTS_PROPERTY,
				datePart(DateField.HOURS));
		registerDelegating(new Minutes(), 1, 1, EffectClass.PURE, true, true, DATE_PARTS_PROPERTY,
				datePart(DateField.MINUTES));
		// SECONDS, TIMEZONE and TZ register with guaranteedInlineResult set differently from YEAR
		// through MINUTES; the flag is stored here only.
		registerDelegating(new Seconds(), 1, 1, EffectClass.PURE, false, true, DATE_PARTS_PROPERTY,
				datePart(DateField.SECONDS));
		registerDelegating(new Timezone(), 1, 1, EffectClass.PURE, false, false, DATE_PARTS_PROPERTY,
				datePart(DateField.TIMEZONE));
		registerDelegating(new Tz(), 1, 1, EffectClass.PURE, true, true, DATE_PARTS_PROPERTY, datePart(DateField.TZ));
		// NOW() is query-scoped and needs the evaluation scope.
		register(new Now(), 0, 0, EffectClass.QUERY_STABLE, false, false, true, null, null, DATE_PARTS_PROPERTY);

		// Hash functions, all pure and switched by the hashes property.
		registerDelegating(new MD5(), 1, 1, EffectClass.PURE, false, true, HASHES_PROPERTY, null);
		registerDelegating(new SHA1(), 1, 1, EffectClass.PURE, false, true, HASHES_PROPERTY, null);
		registerDelegating(new SHA256(), 1, 1, EffectClass.PURE, false, true, HASHES_PROPERTY, null);
		registerDelegating(new SHA384(), 1, 1, EffectClass.PURE, false, true, HASHES_PROPERTY, null);
		registerDelegating(new SHA512(), 1, 1, EffectClass.PURE, false, true, HASHES_PROPERTY, null);
		registerDelegating(new StrDt(), 2, 2, EffectClass.PURE, false, false, RDF_TERM_PROPERTY, null);
		registerDelegating(new StrLang(), 2, 2, EffectClass.PURE, false, false, RDF_TERM_PROPERTY, null);
		// UUID, STRUUID and RAND take no arguments and are registered as VOLATILE under the
		// rdfTerm switch.
		registerDelegating(new UUID(), 0, 0, EffectClass.VOLATILE, false, false, RDF_TERM_PROPERTY, null);
		registerDelegating(new STRUUID(), 0, 0, EffectClass.VOLATILE, false, false, RDF_TERM_PROPERTY, null);
		registerDelegating(new Rand(), 0, 0, EffectClass.VOLATILE, false, false, RDF_TERM_PROPERTY, null);
		// XSD constructor casts, one argument each, all under the casts switch.
		registerDelegating(new BooleanCast(), 1, 1, EffectClass.PURE, false, false, CASTS_PROPERTY, null);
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
		registerDelegating(new DateCast(), 1, 1, EffectClass.PURE, false, false, CASTS_PROPERTY, null);
		registerDelegating(new DateTimeCast(), 1, 1, EffectClass.PURE, false, false, CASTS_PROPERTY, null);
		// Triple-term functions under their own switch; only isTRIPLE is registered with
		// guaranteedInlineResult set.
		registerDelegating(new StatementFunction(), 3, 3, EffectClass.PURE, false, false,
				TRIPLE_TERMS_PROPERTY, null);
		registerDelegating(new IsTripleFunction(), 1, 1, EffectClass.PURE, true, false,
				TRIPLE_TERMS_PROPERTY, null);
		registerDelegating(new TripleSubjectFunction(), 1, 1, EffectClass.PURE, false,
				false, TRIPLE_TERMS_PROPERTY, null);
		registerDelegating(new TriplePredicateFunction(), 1, 1, EffectClass.PURE, false,
				false, TRIPLE_TERMS_PROPERTY, null);
		registerDelegating(new TripleObjectFunction(), 1, 1, EffectClass.PURE, false,
				false, TRIPLE_TERMS_PROPERTY, null);
	}

	/**
	 * Private so the class is used only through its static members.
	 */
	private LmdbNativeFunctionLibrary() {
	}

	/**
	 * Returns null for an unknown URI or for an entry whose family is switched off; the properties
	 * are read on every call, so changing them takes effect on later lookups.
	 */
	static Entry entry(String uri) {
		Entry result = ENTRIES.get(uri);
		if (result == null) {
			return null;
		}
		String family = FAMILY.get(uri);
		// Only the exact string "false", ignoring case, disables; an unset or any other value
		// leaves the entry on.
		if (family != null && ("false".equalsIgnoreCase(System.getProperty(MASTER_PROPERTY)) || "false".equalsIgnoreCase(System.getProperty(family)))) {
			return null;
		}
		return result;
	}

	/**
	 * Adds an implementation check to the URI lookup so a call bound to another Function class
	 * under the same URI is not evaluated natively.
	 */
	static Entry entry(FunctionCall call) {
		Entry result = entry(call.getURI());
		if (result == null) {
			return null;
		}
		Function resolved = QueryEvaluationUtility.resolveFunction(call).orElse(null);
		// Exact class equality, so a subclass of the registered implementation also gives null, as
		// does a call whose function cannot be resolved.
		return resolved != null && resolved.getClass() == result.implementationClass ? result : null;
	}

	/**
	 * Enabled unless the property is "false" in any case; this switch is independent of
	 * MASTER_PROPERTY.
	 */
	static boolean inlineFastPathEnabled() {
		return !"false".equalsIgnoreCase(System.getProperty(DATE_INLINE_FAST_PATH_PROPERTY));
	}

	/**
	 * True only for a literal with no language tag whose core datatype is xsd:string.
	 */
	static boolean simpleLiteral(LmdbNativeValueCodec.DecodedValue value) {
		return value.literal() && value.language().isEmpty() && value.coreDatatype() == CoreDatatype.XSD.STRING;
	}
}
