/*
 * Turns a SHACL validation report, found in the cause chain of a failure, into a short plain-text
 * summary with one line per validation result. summarize gathers the results and describes each
 * one through describe. It sorts the lines so results on the same focus node and path sit
 * together, caps the list and notes when the server cut the report short. Each line uses the
 * result's own messages when present; otherwise it builds a sentence from the EXPECTATIONS table,
 * keyed by the constraint component's local name, with the parameter read from the source shape.
 * Names holds one prefix table per report and is used for every rendering step: IRIs become
 * CURIEs, literals become quoted text and property paths take SPARQL-like syntax.
 */
package org.eclipse.rdf4j.workbench.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.common.exception.ValidationException;
import org.eclipse.rdf4j.common.iteration.Iterations;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.RepositoryResult;

/**
 * Extracts compact, human-readable feedback from standard-compliant SHACL validation reports.
 */
public final class ShaclValidationSummary {

	/**
	 * Cap on listed lines; results past it are counted in one closing "- and N more" line.
	 */
	public static final int MAX_LISTED_RESULTS = 20;

	private static final int MAX_LITERAL_LENGTH = 80;
	/**
	 * Recursion depth past which a path node is shown as "(path)", so a cyclic or very deep path
	 * structure in the report cannot recurse without end.
	 */
	private static final int MAX_PATH_DEPTH = 8;
	/**
	 * Members shown for a list parameter; list() reads up to twice this plus one, so it can tell
	 * that members were cut off.
	 */
	private static final int MAX_LIST_LENGTH = 10;
	/**
	 * Accepted local part of a CURIE: empty, or starting with a letter, digit or underscore,
	 * allowing dots and hyphens inside and not ending with a dot. The empty match lets an IRI
	 * equal to a namespace print as "rdf:".
	 */
	private static final Pattern LOCAL_NAME = Pattern.compile("(?:[\\p{L}\\p{N}_](?:[\\p{L}\\p{N}_.-]*[\\p{L}\\p{N}_-])?)?");

	/**
	 * Datatypes whose labels print bare, so a count of 1 shows as 1 rather than as a quoted typed
	 * literal.
	 */
	private static final Set<IRI> BARE_LITERAL_DATATYPES = Set.of(XSD.INTEGER, XSD.DECIMAL, XSD.DOUBLE, XSD.BOOLEAN);

	private static final List<Namespace> WELL_KNOWN_NAMESPACES = List.of(RDF.NS, RDFS.NS, XSD.NS, OWL.NS, SHACL.NS);

	/**
	 * Keyed by the constraint component's local name only, so the namespace of the component IRI
	 * is not checked.
	 */
	private static final Map<String, Expectation> EXPECTATIONS = expectations();

	private ShaclValidationSummary() {
	}

	/**
	 * Walks the cause chain and returns the first ValidationException, checking the failure itself
	 * first; a throwable that is its own cause ends the walk instead of looping on it.
	 */
	public static Optional<ValidationException> find(Throwable failure) {
		Throwable current = failure;
		while (current != null) {
			if (current instanceof ValidationException validationException) {
				return Optional.of(validationException);
			}
			if (current.getCause() == current) {
				break;
			}
			current = current.getCause();
		}
		return Optional.empty();
	}

	public static Optional<String> of(Throwable failure, Collection<? extends Namespace> namespaces) {
		// Empty when no ValidationException is in the chain; otherwise there is always a summary,
		// even for a report with no results.
		return find(failure).map(exception -> summarize(exception.validationReportAsModel(), namespaces));
	}

	/**
	 * A null connection, a null result or a RepositoryException each give an empty list, leaving
	 * CURIEs to the report's own prefixes and the well-known ones.
	 */
	public static List<Namespace> namespaces(RepositoryConnection connection) {
		if (connection == null) {
			return List.of();
		}
		try (RepositoryResult<Namespace> namespaces = connection.getNamespaces()) {
			return namespaces == null ? List.of() : Iterations.asList(namespaces);
		}
		catch (RepositoryException e) {
			// Best-effort CURIE names: a failing connection must not hide the violations.
			return List.of();
		}
	}

	public static String summarize(Model report, Collection<? extends Namespace> namespaces) {
		Names names = new Names(report, namespaces);
		// Results linked by sh:result come first, in report order; typed results that are not
		// linked are appended, and contains() keeps one entry per resource.
		List<Resource> results = new ArrayList<>(Models.objectResources(report.filter(null, SHACL.RESULT, null)));
		for (Resource result : report.filter(null, RDF.TYPE, SHACL.VALIDATION_RESULT).subjects()) {
			if (!results.contains(result)) {
				results.add(result);
			}
		}
		if (results.isEmpty()) {
			return "SHACL validation failed.";
		}

		// A result with no severity counts as a violation, so the heading says "violations" unless
		// some result has another severity; for example, two violations and one sh:Warning give "3
		// results".
		boolean violationsOnly = results.stream()
				.allMatch(result -> object(report, result, SHACL.RESULT_SEVERITY).map(SHACL.VIOLATION::equals)
						.orElse(true));
		// The sort key starts with the focus node and path, so results about the same node and
		// property are adjacent; the full text breaks ties, so the order stays the same between
		// runs.
		List<String> lines = results.stream()
				.map(result -> describe(report, result, names))
				.sorted(Comparator.comparing(Line::sortKey))
				.map(Line::text)
				.toList();

		StringBuilder summary = new StringBuilder("SHACL validation failed with ").append(results.size()).append(' ')
				.append(violationsOnly
						? results.size() == 1 ? "violation" : "violations"
						: results.size() == 1 ? "result" : "results")
				.append(':');
		// With 23 lines, the first 20 are listed and then "- and 3 more" is added.
		lines.stream().limit(MAX_LISTED_RESULTS).forEach(line -> summary.append('\n').append(line));
		if (lines.size() > MAX_LISTED_RESULTS) {
			summary.append("\n- and ").append(lines.size() - MAX_LISTED_RESULTS).append(" more");
		}

		// An rdf4j:truncated literal that reads as true marks a report the server cut short;
		// non-literal or false values are ignored.
		boolean truncated = report.filter(null, RDF4J.TRUNCATED, null).objects()
				.stream()
				.anyMatch(value -> value.isLiteral() && ((Literal) value).booleanValue());
		if (truncated) {
			summary.append("\nThe server stopped validating early, so there may be more violations.");
		}
		return summary.toString();
	}

	/**
	 * sortKey holds the subject part followed by the text; text is the part that is printed.
	 */
	private record Line(String sortKey, String text) {
	}

	/**
	 * Builds lines such as "- [Warning] ex:alice, ex:age: value \"x\": expected at least 1 value".
	 * Only one object of each predicate is read, as Models.object returns.
	 */
	private static Line describe(Model report, Resource result, Names names) {
		Optional<Value> focus = object(report, result, SHACL.FOCUS_NODE);
		Optional<Value> path = object(report, result, SHACL.RESULT_PATH);
		Optional<Value> value = object(report, result, SHACL.VALUE);
		Optional<Value> severity = object(report, result, SHACL.RESULT_SEVERITY);

		String subject = focus.map(names::value).orElse("(no focus node)")
				+ path.map(resultPath -> ", " + names.path(resultPath, 0)).orElse("");
		StringBuilder text = new StringBuilder("- ");
		// The bracketed severity tag appears only for IRI severities other than sh:Violation, and
		// uses the IRI's local name.
		severity.filter(level -> !SHACL.VIOLATION.equals(level) && level.isIRI())
				.ifPresent(level -> text.append('[').append(((IRI) level).getLocalName()).append("] "));
		text.append(subject).append(": ");
		value.ifPresent(found -> text.append("value ").append(names.value(found)).append(": "));
		// The report's own message wins; a sentence is built only when the result has no literal
		// message.
		text.append(message(report, result).orElseGet(() -> expectation(report, result, names)));
		return new Line(subject + "\n" + text, text.toString());
	}

	/**
	 * Keeps literal sh:resultMessage values that are in English or have no language; if none
	 * qualify, all literals are used. Duplicate labels are dropped and the rest joined with "; ".
	 */
	private static Optional<String> message(Model report, Resource result) {
		List<Literal> messages = report.filter(result, SHACL.RESULT_MESSAGE, null).objects()
				.stream()
				.filter(Value::isLiteral)
				.map(Literal.class::cast)
				.toList();
		List<Literal> preferred = messages.stream()
				.filter(message -> message.getLanguage()
						.map(language -> language.toLowerCase(Locale.ROOT).startsWith("en"))
						.orElse(true))
				.toList();
		List<Literal> chosen = preferred.isEmpty() ? messages : preferred;
		if (chosen.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(String.join("; ", chosen.stream().map(Literal::getLabel).distinct().toList()));
	}

	/**
	 * For a parameterized component, the parameter is read from the source shape by its SHACL
	 * predicate; for example, sh:minCount 2 gives "expected at least 2 values". An unknown
	 * component, a non-resource shape or a missing parameter falls back to "violates " plus the
	 * component name.
	 */
	private static String expectation(Model report, Resource result, Names names) {
		Optional<Value> component = object(report, result, SHACL.SOURCE_CONSTRAINT_COMPONENT);
		Optional<Value> shape = object(report, result, SHACL.SOURCE_SHAPE);
		Expectation expectation = component.filter(Value::isIRI)
				.map(iri -> EXPECTATIONS.get(((IRI) iri).getLocalName()))
				.orElse(null);
		if (expectation != null) {
			if (expectation.parameter() == null) {
				return expectation.sentence().apply(null);
			}
			Optional<Value> parameter = shape.filter(Value::isResource)
					.flatMap(source -> object(report, (Resource) source, expectation.parameter()));
			if (parameter.isPresent()) {
				return expectation.sentence().apply(names.parameter(parameter.get()));
			}
		}
		return component.map(iri -> "violates " + names.value(iri)).orElse("violates a constraint");
	}

	private static Optional<Value> object(Model report, Resource subject, IRI predicate) {
		return Models.object(report.filter(subject, predicate, null));
	}

	/**
	 * parameter is the SHACL predicate read from the source shape, or null when the sentence is
	 * fixed; sentence receives the rendered parameter.
	 */
	private record Expectation(IRI parameter, Function<String, String> sentence) {
	}

	private static Map<String, Expectation> expectations() {
		Map<String, Expectation> expectations = new LinkedHashMap<>();
		count(expectations, "MinCount", "minCount", "expected at least %s %s", "value", "values");
		count(expectations, "MaxCount", "maxCount", "expected at most %s %s", "value", "values");
		count(expectations, "MinLength", "minLength", "expected at least %s %s", "character", "characters");
		count(expectations, "MaxLength", "maxLength", "expected at most %s %s", "character", "characters");
		count(expectations, "QualifiedMinCount", "qualifiedMinCount", "expected at least %s %s that conform to the qualified shape", "value", "values");
		count(expectations, "QualifiedMaxCount", "qualifiedMaxCount", "expected at most %s %s that conform to the qualified shape", "value", "values");

		parameter(expectations, "Datatype", "datatype", "expected datatype %s");
		parameter(expectations, "Class", "class", "expected an instance of %s");
		parameter(expectations, "NodeKind", "nodeKind", "expected node kind %s");
		parameter(expectations, "Pattern", "pattern", "expected to match the pattern %s");
		parameter(expectations, "MinInclusive", "minInclusive", "expected at least %s");
		parameter(expectations, "MaxInclusive", "maxInclusive", "expected at most %s");
		parameter(expectations, "MinExclusive", "minExclusive", "expected more than %s");
		parameter(expectations, "MaxExclusive", "maxExclusive", "expected less than %s");
		parameter(expectations, "In", "in", "expected one of %s");
		parameter(expectations, "HasValue", "hasValue", "expected the value %s");
		parameter(expectations, "LanguageIn", "languageIn", "expected one of the languages %s");
		parameter(expectations, "Equals", "equals", "expected the same values as %s");
		parameter(expectations, "Disjoint", "disjoint", "expected no values in common with %s");
		parameter(expectations, "LessThan", "lessThan", "expected values less than those of %s");
		parameter(expectations, "LessThanOrEquals", "lessThanOrEquals", "expected values less than or equal to those of %s");

		fixed(expectations, "Node", "expected to conform to the node shape");
		fixed(expectations, "Property", "expected to conform to the property shape");
		fixed(expectations, "Not", "expected not to conform to the shape");
		fixed(expectations, "And", "expected to conform to all of the shapes");
		fixed(expectations, "Or", "expected to conform to at least one of the shapes");
		fixed(expectations, "Xone", "expected to conform to exactly one of the shapes");
		fixed(expectations, "UniqueLang", "expected at most one value per language");
		fixed(expectations, "Closed", "the property is not allowed by the closed shape");
		fixed(expectations, "SPARQL", "violates the SPARQL constraint");
		// The copy is immutable and does not keep insertion order, which does not matter because
		// the map is used only for lookup.
		return Map.copyOf(expectations);
	}

	/**
	 * The singular is chosen only when the rendered parameter is exactly "1", which holds for an
	 * xsd:integer 1 printed bare; other datatypes print quoted and take the plural.
	 */
	private static void count(Map<String, Expectation> expectations, String component, String parameter, String format,
			String one, String many) {
		expectations.put(component + "ConstraintComponent",
				new Expectation(shacl(parameter),
						value -> String.format(Locale.ROOT, format, value, "1".equals(value) ? one : many)));
	}

	private static void parameter(Map<String, Expectation> expectations, String component, String parameter,
			String format) {
		expectations.put(component + "ConstraintComponent",
				new Expectation(shacl(parameter), value -> String.format(Locale.ROOT, format, value)));
	}

	private static void fixed(Map<String, Expectation> expectations, String component, String sentence) {
		expectations.put(component + "ConstraintComponent", new Expectation(null, value -> sentence));
	}

	private static IRI shacl(String localName) {
		return Values.iri(SHACL.NAMESPACE, localName);
	}

	/**
	 * Rendering helper bound to one report; the report is needed to follow RDF lists and path
	 * nodes.
	 */
	private static final class Names {

		private final Model report;
		private final Map<String, String> prefixes = new LinkedHashMap<>();

		/**
		 * Call order sets priority: the caller's namespaces first, then the report's, then the
		 * well-known vocabularies.
		 */
		private Names(Model report, Collection<? extends Namespace> namespaces) {
			this.report = report;
			namespaces.forEach(this::addPrefix);
			report.getNamespaces().forEach(this::addPrefix);
			WELL_KNOWN_NAMESPACES.forEach(this::addPrefix);
		}

		private void addPrefix(Namespace namespace) {
			// The first prefix found for a namespace wins; two prefixes bound to one namespace must yield stable CURIEs.
			if (namespace.getName() != null
					&& !namespace.getName().isEmpty()
					&& !prefixes.containsValue(namespace.getName())) {
				// putIfAbsent also keeps the first namespace when a later source reuses the same
				// prefix.
				prefixes.putIfAbsent(namespace.getPrefix(), namespace.getName());
			}
		}

		private String value(Value value) {
			if (value.isIRI()) {
				return name((IRI) value);
			}
			if (value.isBNode()) {
				return "_:" + ((BNode) value).getID();
			}
			if (value.isLiteral()) {
				return literal((Literal) value);
			}
			return value.stringValue();
		}

		/**
		 * RDF lists, such as an sh:in value, print as "(a, b, c)", with ", …" after the tenth
		 * member when more exist.
		 */
		private String parameter(Value value) {
			if (value.isResource() && isList((Resource) value)) {
				List<Value> members = list((Resource) value);
				String written = String.join(", ",
						members.stream().limit(MAX_LIST_LENGTH).map(this::value).toList());
				return "(" + written + (members.size() > MAX_LIST_LENGTH ? ", …" : "") + ")";
			}
			return value(value);
		}

		private String name(IRI iri) {
			String best = null;
			String bestPrefix = null;
			for (Map.Entry<String, String> namespace : prefixes.entrySet()) {
				String name = namespace.getValue();
				if (iri.stringValue().startsWith(name)
						&& (best == null || name.length() > best.length())
						&& LOCAL_NAME.matcher(iri.stringValue().substring(name.length())).matches()) {
					best = name;
					bestPrefix = namespace.getKey();
				}
			}
			return best == null
					? "<" + iri.stringValue() + ">"
					: bestPrefix + ":" + iri.stringValue().substring(best.length());
		}

		private String literal(Literal literal) {
			IRI datatype = literal.getDatatype();
			if (BARE_LITERAL_DATATYPES.contains(datatype)) {
				return literal.getLabel();
			}
			String quoted = quote(literal.getLabel());
			if (literal.getLanguage().isPresent()) {
				return quoted + "@" + literal.getLanguage().get();
			}
			return XSD.STRING.equals(datatype) ? quoted : quoted + "^^" + name(datatype);
		}

		/**
		 * The label is cut to 80 characters plus an ellipsis before escaping, so escapes can make
		 * the shown text longer. Backslashes are escaped first, so the backslashes added for
		 * quotes and control characters are not doubled.
		 */
		private static String quote(String label) {
			String shown = label.length() > MAX_LITERAL_LENGTH
					? label.substring(0, MAX_LITERAL_LENGTH) + "…"
					: label;
			return "\"" + shown.replace("\\", "\\\\")
					.replace("\"", "\\\"")
					.replace("\n", "\\n")
					.replace("\r", "\\r")
					.replace("\t", "\\t") + "\"";
		}

		/**
		 * Checks the forms in order (inverse, alternative, repetition, sequence), and the first
		 * one present wins; for example, a list of ex:a and a zeroOrMore node on ex:b gives
		 * ex:a/ex:b*. Literals, unrecognized nodes and depth past MAX_PATH_DEPTH give "(path)".
		 */
		private String path(Value path, int depth) {
			if (path.isIRI()) {
				return name((IRI) path);
			}
			if (!path.isResource() || depth > MAX_PATH_DEPTH) {
				return "(path)";
			}
			Resource node = (Resource) path;

			Optional<Value> inverse = object(report, node, SHACL.INVERSE_PATH);
			if (inverse.isPresent()) {
				return "^" + group(path(inverse.get(), depth + 1));
			}
			Optional<Value> alternatives = object(report, node, SHACL.ALTERNATIVE_PATH);
			if (alternatives.isPresent() && alternatives.get().isResource()) {
				return "(" + String.join("|",
						list((Resource) alternatives.get()).stream()
								.map(member -> path(member, depth + 1))
								.toList()) + ")";
			}
			for (Map.Entry<IRI, String> repetition : Map.of(SHACL.ZERO_OR_MORE_PATH, "*",
					SHACL.ONE_OR_MORE_PATH, "+", SHACL.ZERO_OR_ONE_PATH, "?").entrySet()) {
				Optional<Value> repeated = object(report, node, repetition.getKey());
				if (repeated.isPresent()) {
					return group(path(repeated.get(), depth + 1)) + repetition.getValue();
				}
			}
			if (isList(node)) {
				return String.join("/", list(node).stream()
						.map(member -> path(member, depth + 1))
						.toList());
			}
			return "(path)";
		}

		/**
		 * Parenthesizes a sequence or a bare alternative so a following ^ or repetition mark binds
		 * to the whole path, as in (ex:a/ex:b)*. Alternatives from path() already start with "("
		 * and are left as they are.
		 */
		private static String group(String path) {
			return path.contains("/") || (path.contains("|") && !path.startsWith("("))
					? "(" + path + ")"
					: path;
		}

		/**
		 * A node counts as a list only when it has rdf:first, so an empty list (rdf:nil) is
		 * printed as a plain IRI.
		 */
		private boolean isList(Resource node) {
			return report.contains(node, RDF.FIRST, null);
		}

		/**
		 * Follows rdf:rest until rdf:nil, a missing or non-resource rest, or a node without
		 * rdf:first. It stops after 21 members, which also ends cyclic lists and still lets
		 * parameter() see that more than ten exist.
		 */
		private List<Value> list(Resource head) {
			List<Value> members = new ArrayList<>();
			Resource node = head;
			while (node != null && !RDF.NIL.equals(node) && members.size() <= MAX_LIST_LENGTH * 2) {
				Optional<Value> first = object(report, node, RDF.FIRST);
				if (first.isEmpty()) {
					break;
				}
				members.add(first.get());
				node = object(report, node, RDF.REST)
						.filter(Value::isResource)
						.map(Resource.class::cast)
						.orElse(null);
			}
			return members;
		}
	}
}
