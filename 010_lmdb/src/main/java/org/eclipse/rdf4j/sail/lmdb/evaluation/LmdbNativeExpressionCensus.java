/*
 * Sorts query-algebra expression nodes and function implementations into one of three kinds, using
 * two fixed lookup tables. Expression nodes are looked up by their exact Java class in one table.
 * Function calls are looked up in the other by the fully qualified class name of their
 * implementation. Both tables are built once during class initialization and never change
 * afterwards, so lookups share no mutable state. Any key that is not listed yields null rather
 * than a kind, so every caller must handle a missing classification itself.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.AggregateFunctionCall;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Avg;
import org.eclipse.rdf4j.query.algebra.BNodeGenerator;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Coalesce;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.CompareAll;
import org.eclipse.rdf4j.query.algebra.CompareAny;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.GroupConcat;
import org.eclipse.rdf4j.query.algebra.HasLang;
import org.eclipse.rdf4j.query.algebra.HasLangDir;
import org.eclipse.rdf4j.query.algebra.IRIFunction;
import org.eclipse.rdf4j.query.algebra.If;
import org.eclipse.rdf4j.query.algebra.In;
import org.eclipse.rdf4j.query.algebra.IsBNode;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsNumeric;
import org.eclipse.rdf4j.query.algebra.IsResource;
import org.eclipse.rdf4j.query.algebra.IsTriple;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Label;
import org.eclipse.rdf4j.query.algebra.Lang;
import org.eclipse.rdf4j.query.algebra.LangDir;
import org.eclipse.rdf4j.query.algebra.LangMatches;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.LocalName;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Max;
import org.eclipse.rdf4j.query.algebra.Min;
import org.eclipse.rdf4j.query.algebra.Namespace;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.Sample;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.StrLangDir;
import org.eclipse.rdf4j.query.algebra.Sum;
import org.eclipse.rdf4j.query.algebra.TripleComponent;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.ValueExprTripleRef;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.WindowFunctionCall;

/**
 * Holder for static members only. The class is final and its constructor is private, so it is
 * never instantiated or subclassed, and all access goes through the two package-private lookup
 * methods.
 */
@Experimental
final class LmdbNativeExpressionCensus {
	/**
	 * The three classifications a lookup can return. Both lookup methods also return null for keys
	 * that are not listed, so in practice callers face a fourth outcome that these constants do
	 * not cover.
	 */
	enum Kind {
		/**
		 * Assigned to every listed expression class except WindowFunctionCall, and to each
		 * function group from the basic string functions through the triple functions.
		 */
		NATIVE,
		/**
		 * Used for WindowFunctionCall and for every entry in the math, xpath math, extended
		 * string, extended datetime, bitwise, encoding, misc, text, array, json and window
		 * function groups.
		 */
		GENERIC,
		/**
		 * A separate constant from GENERIC, so a caller that tests a result with == GENERIC or a
		 * switch case for GENERIC will not match it and must handle it explicitly.
		 */
		PERMANENT_GENERIC
	}

	/**
	 * Keys are exact classes, and lookup relies on Class equality, so a subclass of a listed node
	 * type is not found through its superclass; it gets null unless it has its own entry.
	 * Map.ofEntries throws IllegalArgumentException on a duplicate key. Here that would happen
	 * during static initialization and make the whole class unusable, so check that a key is not
	 * already present before adding an entry. Entry order carries no meaning, because the
	 * iteration order of the resulting map is unspecified.
	 */
	private static final Map<Class<? extends ValueExpr>, Kind> VALUE_EXPRS = Map.ofEntries(
			Map.entry(And.class, Kind.NATIVE),
			Map.entry(Or.class, Kind.NATIVE),
			Map.entry(Not.class, Kind.NATIVE),
			Map.entry(Bound.class, Kind.NATIVE),
			Map.entry(If.class, Kind.NATIVE),
			Map.entry(Coalesce.class, Kind.NATIVE),
			Map.entry(Compare.class, Kind.NATIVE),
			Map.entry(SameTerm.class, Kind.NATIVE),
			Map.entry(Str.class, Kind.NATIVE),
			Map.entry(Lang.class, Kind.NATIVE),
			Map.entry(Datatype.class, Kind.NATIVE),
			Map.entry(MathExpr.class, Kind.NATIVE),
			Map.entry(Regex.class, Kind.NATIVE),
			Map.entry(IsURI.class, Kind.NATIVE),
			Map.entry(IsResource.class, Kind.NATIVE),
			Map.entry(IsLiteral.class, Kind.NATIVE),
			Map.entry(IsBNode.class, Kind.NATIVE),
			Map.entry(IsTriple.class, Kind.NATIVE),
			Map.entry(IsNumeric.class, Kind.NATIVE),
			Map.entry(FunctionCall.class, Kind.NATIVE),
			Map.entry(Var.class, Kind.NATIVE),
			Map.entry(ValueConstant.class, Kind.NATIVE),
			Map.entry(Exists.class, Kind.NATIVE),
			Map.entry(ListMemberOperator.class, Kind.NATIVE),
			Map.entry(Count.class, Kind.NATIVE),
			Map.entry(Sum.class, Kind.NATIVE),
			Map.entry(Min.class, Kind.NATIVE),
			Map.entry(Max.class, Kind.NATIVE),
			Map.entry(Avg.class, Kind.NATIVE),
			Map.entry(Sample.class, Kind.NATIVE),
			Map.entry(GroupConcat.class, Kind.NATIVE),
			Map.entry(LangMatches.class, Kind.NATIVE),
			Map.entry(IRIFunction.class, Kind.NATIVE),
			Map.entry(BNodeGenerator.class, Kind.NATIVE),
			Map.entry(AggregateFunctionCall.class, Kind.NATIVE),
			Map.entry(LangDir.class, Kind.NATIVE),
			Map.entry(HasLang.class, Kind.NATIVE),
			Map.entry(HasLangDir.class, Kind.NATIVE),
			Map.entry(StrLangDir.class, Kind.NATIVE),
			Map.entry(TripleComponent.class, Kind.NATIVE),
			Map.entry(ValueExprTripleRef.class, Kind.NATIVE),
			Map.entry(WindowFunctionCall.class, Kind.GENERIC),
			Map.entry(CompareAll.class, Kind.NATIVE),
			Map.entry(CompareAny.class, Kind.NATIVE),
			Map.entry(In.class, Kind.NATIVE),
			Map.entry(Label.class, Kind.NATIVE),
			Map.entry(LocalName.class, Kind.NATIVE),
			Map.entry(Namespace.class, Kind.NATIVE)
	);

	/**
	 * The trailing dot is required. Each FUNCTIONS key is this prefix joined to a sub-package and
	 * a simple name, so "string.StrLen" becomes
	 * org.eclipse.rdf4j.query.algebra.evaluation.function.string.StrLen. Without the dot, no key
	 * would equal a real class name and every function lookup would return null.
	 */
	private static final String FUNCTION_PACKAGE =
			"org.eclipse.rdf4j.query.algebra.evaluation.function.";

	/**
	 * Keys are plain strings rather than Class objects, so building this table never loads the
	 * listed implementations. The trade-off is that a renamed or moved implementation silently
	 * stops matching instead of failing to compile. Because the full name is the key, the same
	 * simple name in different sub-packages gives separate entries: numeric.Round maps to NATIVE
	 * while math.Round maps to GENERIC. Duplicate keys throw at initialization, just as they do in
	 * VALUE_EXPRS, so check for an existing entry before adding one.
	 */
	private static final Map<String, Kind> FUNCTIONS = Map.ofEntries(
			// STRING
			Map.entry(FUNCTION_PACKAGE + "string.StrLen", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "string.LowerCase", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "string.UpperCase", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "string.StrStarts", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "string.StrEnds", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "string.Contains", Kind.NATIVE),
			// NUMERIC
			Map.entry(FUNCTION_PACKAGE + "numeric.Abs", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "numeric.Ceil", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "numeric.Floor", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "numeric.Round", Kind.NATIVE),
			// LMDB
			Map.entry(FUNCTION_PACKAGE + "lmdb.LmdbIndexOrderFunction", Kind.NATIVE),
			// STRING (additional)
			Map.entry(FUNCTION_PACKAGE + "string.Substring", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "string.Concat", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "string.Replace", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "string.StrBefore", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "string.StrAfter", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "string.EncodeForUri", Kind.NATIVE),
			// DATETIME
			Map.entry(FUNCTION_PACKAGE + "datetime.Year", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "datetime.Month", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "datetime.Day", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "datetime.Hours", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "datetime.Minutes", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "datetime.Seconds", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "datetime.Timezone", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "datetime.Tz", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "datetime.Now", Kind.NATIVE),
			// HASH
			Map.entry(FUNCTION_PACKAGE + "hash.MD5", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "hash.SHA1", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "hash.SHA256", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "hash.SHA384", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "hash.SHA512", Kind.NATIVE),
			// RDF TERM
			Map.entry(FUNCTION_PACKAGE + "rdfterm.StrDt", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "rdfterm.StrLang", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "rdfterm.UUID", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "rdfterm.STRUUID", Kind.NATIVE),
			// NUMERIC (additional)
			Map.entry(FUNCTION_PACKAGE + "numeric.Rand", Kind.NATIVE),
			// XSD
			Map.entry(FUNCTION_PACKAGE + "xsd.BooleanCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.ByteCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.DateCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.DateTimeCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.DecimalCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.DoubleCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.FloatCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.IntCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.IntegerCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.LongCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.NegativeIntegerCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.NonNegativeIntegerCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.NonPositiveIntegerCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.PositiveIntegerCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.ShortCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.StringCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.UnsignedByteCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.UnsignedIntCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.UnsignedLongCast", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "xsd.UnsignedShortCast", Kind.NATIVE),
			// TRIPLE
			Map.entry(FUNCTION_PACKAGE + "triple.IsTripleFunction", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "triple.StatementFunction", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "triple.TripleSubjectFunction", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "triple.TriplePredicateFunction", Kind.NATIVE),
			Map.entry(FUNCTION_PACKAGE + "triple.TripleObjectFunction", Kind.NATIVE),
			// MATH (std)
			Map.entry(FUNCTION_PACKAGE + "math.Sqrt", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Cbrt", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Exp", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Ln", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Log10", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Log2", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Sin", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Cos", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Tan", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Asin", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Acos", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Atan", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Atan2", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Hypot", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Pow", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Pi", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Sign", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Trunc", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Round", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Mod", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Greatest", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.Least", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.DecimalFormat", Kind.GENERIC),
			// MATH (xpath)
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathSqrt", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathExp", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathLn", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathLog10", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathSin", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathCos", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathTan", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathAsin", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathAcos", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathAtan", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathAtan2", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathPow", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathPi", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "math.xpath.XPathExp10", Kind.GENERIC),
			// STRING (extended)
			Map.entry(FUNCTION_PACKAGE + "string.ext.Trim", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.LTrim", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.RTrim", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.LPad", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.RPad", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.Repeat", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.Reverse", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.Left", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.Right", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.Position", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.LastIndexOf", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.SplitPart", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.Split", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.ConcatWs", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.Translate", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.InitCap", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.Ascii", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.Chr", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.Normalize", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.NormalizeUnicode", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.RegexpExtract", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "string.ext.RegexpExtractAll", Kind.GENERIC),
			// DATETIME (extended)
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.DateTrunc", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.DateBin", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.DateDiff", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.DateAdd", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.DayOfWeek", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.DayOfYear", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.Week", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.Quarter", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.Epoch", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.EpochMillis", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.FromUnixtime", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.FromEpochMillis", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.DateFormat", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.ParseDate", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.MakeDate", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.Age", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "datetime.ext.AtTimeZone", Kind.GENERIC),
			// BITWISE
			Map.entry(FUNCTION_PACKAGE + "bitwise.BitAnd", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "bitwise.BitOr", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "bitwise.BitXor", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "bitwise.BitNot", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "bitwise.BitCount", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "bitwise.BitShiftLeft", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "bitwise.BitShiftRight", Kind.GENERIC),
			// ENCODING
			Map.entry(FUNCTION_PACKAGE + "encoding.Base64Encode", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "encoding.Base64Decode", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "encoding.ToHex", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "encoding.FromHex", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "encoding.Crc32", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "encoding.XxHash64", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "encoding.Hmac", Kind.GENERIC),
			// MISC
			Map.entry(FUNCTION_PACKAGE + "misc.NullIf", Kind.GENERIC),
			// TEXT
			Map.entry(FUNCTION_PACKAGE + "text.Levenshtein", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "text.DamerauLevenshtein", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "text.JaroSimilarity", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "text.JaroWinkler", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "text.Soundex", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "text.Metaphone", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "text.TrigramSimilarity", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "text.ILike", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "text.Tokenize", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "text.Ngrams", Kind.GENERIC),
			// ARRAY
			Map.entry(FUNCTION_PACKAGE + "array.ArrayContains", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "array.ArrayLength", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "array.GenerateSeries", Kind.GENERIC),
			// JSON
			Map.entry(FUNCTION_PACKAGE + "json.JsonValue", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "json.JsonQuery", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "json.JsonExists", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "json.JsonKeys", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "json.JsonArrayLength", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "json.JsonObject", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "json.JsonArray", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "json.JsonSet", Kind.GENERIC),
			// WINDOW
			Map.entry(FUNCTION_PACKAGE + "window.WinRowNumber", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinRank", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinDenseRank", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinNtile", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinLag", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinLead", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinFirstValue", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinLastValue", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinNthValue", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinPercentRank", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinCumeDist", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinSum", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinAvg", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinCount", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinMin", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinMax", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinPartitionBy", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinOrderBy", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinAsc", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinDesc", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinRows", Kind.GENERIC),
			Map.entry(FUNCTION_PACKAGE + "window.WinRange", Kind.GENERIC)
	);

	/**
	 * Blocks instantiation, because the class exposes only static lookups over its two constant
	 * tables.
	 */
	private LmdbNativeExpressionCensus() {}

	/**
	 * Returns the kind registered for exactly this class, or null when the class has no entry. For
	 * example, Compare.class gives NATIVE and WindowFunctionCall.class gives GENERIC. A ValueExpr
	 * subclass without its own entry gives null even when its superclass is listed, so callers
	 * should pass the node's runtime class, not a declared supertype.
	 */
	static Kind classify(Class<? extends ValueExpr> expressionClass) {
		// Pass a non-null class. The immutable map holds no null keys, and its lookup throws
		// NullPointerException for a null argument instead of returning null.
		return VALUE_EXPRS.get(expressionClass);
	}

	/**
	 * Expects the implementation's fully qualified class name, in the form Class.getName()
	 * returns. A simple name such as "StrLen", or any other identifier of the function, matches no
	 * key and yields null.
	 */
	static Kind classifyFunction(String implementationClassName) {
		// Example: the prefix plus "math.Sqrt" gives GENERIC, the prefix plus "datetime.Year"
		// gives NATIVE, and a class from a sub-package with no entries gives null. A null name
		// throws NullPointerException, the same as in classify.
		return FUNCTIONS.get(implementationClassName);
	}
}
