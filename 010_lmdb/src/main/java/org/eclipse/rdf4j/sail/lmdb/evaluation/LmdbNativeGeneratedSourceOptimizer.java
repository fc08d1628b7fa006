/*
 * Rewrites generated Java kernel source text line by line with regular expressions and returns the
 * new text, or the input unchanged when it is null, has no "class " or already carries the marker
 * line. A first pass gives each long[] domain variable a sequential id under a normalized name,
 * and links it to the neighbour objects whose neighborAt lookups assign a value of the same
 * normalized name. A second pass copies the lines, inserting runtime domain registration after
 * each domain and a SIP membership check with continue after each such lookup. Afterwards,
 * filter-and-continue lines are hoisted upward within their block, and counter fields plus
 * bind/close telemetry are injected; without telemetry only the marker and the hoisting apply.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mechanical optimizer for generated native join kernel source.
 *
 * <p>
 * It registers materialized domains with the runtime, applies local SIP rejection checks at the producing neighbour
 * lookup and hoists straight-line filters to the earliest line where their inputs are defined.
 * </p>
 */
final class LmdbNativeGeneratedSourceOptimizer {
	/**
	 * Prepended as the first output line, so a second call on already optimized source returns it
	 * unchanged.
	 */
	private static final String MARKER = "/* rdf4j-fused-sip-factorized */";
	private static final Pattern CLASS_DECL = Pattern.compile(".*\\bclass\\s+([A-Za-z_$][\\w$]*).*\\{\\s*$");
	private static final Pattern ARRAY_DOMAIN = Pattern.compile(
			"^(\\s*)long\\[\\]\\s+([A-Za-z_$][\\w$]*)\\s*=\\s*(.+(?:materializeNativeDomain|borrowNativeDomain|nativeDomain).+);\\s*$");
	private static final Pattern CHILD_VALUE = Pattern.compile(
			"^(\\s*)long\\s+([A-Za-z_$][\\w$]*)\\s*=\\s*([A-Za-z_$][\\w$]*)\\.(?:neighborAt|neighborAtInt)\\(([^;]+)\\);\\s*$");
	private static final Pattern FILTER_CONTINUE = Pattern.compile(
			"^(\\s*)if\\s*\\((.+(?:test|accept|compare|filter).+)\\)\\s*\\{?\\s*(continue(?:\\s+[A-Za-z_$][\\w$]*)?;)\\s*}\\s*$");
	private static final Pattern IDENTIFIER = Pattern.compile("\\b[A-Za-z_$][\\w$]*\\b");
	private static final Pattern BIND_OPEN = Pattern.compile(
			"^\\s*public\\s+void\\s+bind\\s*\\(KernelContext\\s+context\\)\\s*\\{\\s*$");
	private static final Pattern CLOSE_OPEN = Pattern.compile("^\\s*public\\s+void\\s+close\\s*\\(\\)\\s*\\{\\s*$");

	private LmdbNativeGeneratedSourceOptimizer() {
	}

	static String optimize(String source) {
		return optimize(source, true);
	}

	static String optimize(String source, boolean telemetry) {
		if (source == null || source.indexOf(MARKER) >= 0 || source.indexOf("class ") < 0) {
			return source;
		}
		// CRLF is chosen for the whole output if it appears anywhere; otherwise LF. The split
		// limit of -1 keeps trailing empty strings, so a final newline survives the join.
		String lineSeparator = source.indexOf("\r\n") >= 0 ? "\r\n" : "\n";
		String[] input = source.split("\\R", -1);
		LinkedHashMap<String, DomainInfo> domains = new LinkedHashMap<>();
		Map<String, Set<String>> consumers = new HashMap<>();
		for (String line : input) {
			Matcher domain = ARRAY_DOMAIN.matcher(line);
			if (domain.matches()) {
				String key = normalize(domain.group(2));
				// The lambda reads the size before insertion, so ids run 0, 1, 2 in
				// first-appearance order; a later domain whose name normalizes to an existing key
				// reuses the first entry.
				domains.computeIfAbsent(key, ignored -> new DomainInfo(domains.size(), domain.group(2), domain
						.group(3)));
			}
		}
		for (String line : input) {
			Matcher child = CHILD_VALUE.matcher(line);
			if (child.matches()) {
				String key = normalize(child.group(2));
				if (domains.containsKey(key)) {
					// Consumers are recorded as the lookup receiver plus ".neighborRun", e.g.
					// "left.neighborRun"; the set drops duplicates, and its iteration order is
					// unspecified.
					consumers.computeIfAbsent(key, ignored -> new HashSet<>())
							.add(child.group(3) + ".neighborRun");
				}
			}
		}
		List<String> lines = new ArrayList<>(input.length + 32);
		lines.add(MARKER);
		for (String line : input) {
			Matcher domain = ARRAY_DOMAIN.matcher(line);
			if (domain.matches()) {
				lines.add(line);
				if (telemetry) {
					String key = normalize(domain.group(2));
					DomainInfo info = domains.get(key);
					String indent = domain.group(1);
					lines.add(indent
							+ "org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.installExactDomain("
							+ info.id + ", \"" + escape(domain.group(2)) + "\", \"generated:"
							+ escape(domain.group(3)) + "\", " + domain.group(2) + ", 0, " + domain.group(2)
							+ ".length);");
					// One registration line per distinct consumer follows installExactDomain, at
					// the domain line's indentation.
					for (String consumer : consumers.getOrDefault(key, Set.of())) {
						lines.add(indent
								+ "org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.registerDomainConsumer("
								+ info.id + ", \"" + escape(consumer) + "\");");
					}
				}
				continue;
			}
			Matcher child = CHILD_VALUE.matcher(line);
			if (child.matches()) {
				String key = normalize(child.group(2));
				DomainInfo info = domains.get(key);
				lines.add(line);
				// Lookups whose variable does not normalize to a known domain are copied without a
				// check.
				if (telemetry && info != null) {
					lines.add(child.group(1)
							+ "if (!org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.sipMayContain("
							+ info.id + ", " + child.group(2) + ")) { continue; }");
				}
				continue;
			}
			lines.add(line);
		}
		List<FilterMove> filterMoves = relocateStraightLineFilters(lines, telemetry);
		injectClassStateAndLifecycle(lines, filterMoves, telemetry);
		return String.join(lineSeparator, lines);
	}

	/**
	 * Adds two counter fields per moved filter after the first class declaration line, then
	 * instruments only the first bind(KernelContext) and the first close() found; without any
	 * moves, only the nested-factorization mark is added to bind.
	 */
	private static void injectClassStateAndLifecycle(List<String> lines, List<FilterMove> moves, boolean telemetry) {
		if (!telemetry) {
			return;
		}
		int classLine = -1;
		for (int i = 0; i < lines.size(); i++) {
			if (CLASS_DECL.matcher(lines.get(i)).matches()) {
				classLine = i;
				break;
			}
		}
		if (classLine >= 0 && !moves.isEmpty()) {
			int insert = classLine + 1;
			for (FilterMove move : moves) {
				lines.add(insert++,
						"    private long rdf4jRfTest" + move.id + ";");
				lines.add(insert++,
						"    private long rdf4jRfReject" + move.id + ";");
			}
		}
		for (int i = 0; i < lines.size(); i++) {
			if (BIND_OPEN.matcher(lines.get(i)).matches()) {
				int insert = i + 1;
				// Skips the mark when it already appears within the six lines after the bind
				// header, which keeps repeated injection from duplicating it.
				if (!containsNearby(lines, insert, "markNestedKernelFactorization")) {
					lines.add(insert++,
							"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.markNestedKernelFactorization();");
				}
				for (FilterMove move : moves) {
					lines.add(insert++,
							"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.recordGeneratedFilterPlacement("
									+ move.key + ", \"" + escape(move.label) + "\", " + move.originalStage + ", "
									+ move.selectedStage + ");");
				}
				break;
			}
		}
		if (moves.isEmpty()) {
			return;
		}
		for (int i = 0; i < lines.size(); i++) {
			if (CLOSE_OPEN.matcher(lines.get(i)).matches()) {
				int insert = i + 1;
				for (FilterMove move : moves) {
					// Passes tests, tests minus rejects (the filter's passes) and rejects, with a
					// literal zero between them.
					lines.add(insert++,
							"        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbFusedKernelRuntime.observeGeneratedFilter("
									+ move.key + ", \"" + escape(move.label) + "\", " + move.originalStage + ", "
									+ move.selectedStage + ", rdf4jRfTest" + move.id + ", rdf4jRfTest"
									+ move.id + " - rdf4jRfReject" + move.id + ", 0L, rdf4jRfReject"
									+ move.id + ");");
				}
				return;
			}
		}
	}

	private static boolean containsNearby(List<String> lines, int from, String text) {
		// The window is clamped to the list end, so a header on the last line just finds nothing.
		for (int i = from; i < Math.min(lines.size(), from + 6); i++) {
			if (lines.get(i).contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static List<FilterMove> relocateStraightLineFilters(List<String> lines, boolean telemetry) {
		ArrayList<FilterMove> moves = new ArrayList<>();
		for (int at = 0; at < lines.size(); at++) {
			Matcher filter = FILTER_CONTINUE.matcher(lines.get(at));
			if (!filter.matches()) {
				continue;
			}
			String expression = filter.group(2);
			// Filters mentioning optional, minus, leftJoin, random or now( stay in place.
			if (expression.contains("optional") || expression.contains("minus") || expression.contains("leftJoin")
					|| expression.contains("random") || expression.contains("now(")) {
				continue;
			}
			Set<String> required = identifiers(expression);
			int earliest = at;
			int depth = depthBefore(lines, at);
			for (int candidate = at - 1; candidate >= 0; candidate--) {
				String line = lines.get(candidate);
				if (depthBefore(lines, candidate) != depth || isSemanticBarrier(line) || closesBeforeOpening(line)) {
					break;
				}
				if (definesAny(line, required)) {
					earliest = candidate + 1;
					break;
				}
				earliest = candidate;
			}
			int id = moves.size();
			String label = abbreviate(expression, 160);
			// The key mixes the truncated text with the original line index, so identical filters
			// at different lines get different keys.
			int key = stableHash(label + "@" + at);
			FilterMove move = new FilterMove(id, key, label, at, earliest);
			String indent = filter.group(1);
			// With telemetry the replacement is one list element holding two statements joined by
			// a newline, so later indices shift only by the single inserted element.
			String instrumented = telemetry
					? indent + "rdf4jRfTest" + id + "++;\n"
							+ indent + "if (" + expression + ") { rdf4jRfReject" + id + "++; "
							+ filter.group(3) + " }"
					: indent + "if (" + expression + ") { " + filter.group(3) + " }";
			lines.remove(at);
			lines.add(earliest, instrumented);
			moves.add(move);
			// earliest is never above at; after the move, index at holds a line already scanned,
			// so the filter is not matched again.
			at = Math.max(at, earliest);
		}
		return moves;
	}

	/**
	 * Detects lines such as "} else {" whose first closing brace has no opener before it on the
	 * same line.
	 */
	private static boolean closesBeforeOpening(String line) {
		int balance = 0;
		for (int c = 0; c < line.length(); c++) {
			char ch = line.charAt(c);
			if (ch == '{') {
				balance++;
			} else if (ch == '}' && --balance < 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSemanticBarrier(String line) {
		return line.contains("OPTIONAL") || line.contains("MINUS") || line.contains("LeftJoin")
				|| line.contains("try {") || line.contains("catch (") || line.contains("finally")
				|| line.contains("emit") || line.contains("addResult") || line.contains("return ");
	}

	/**
	 * Collects the names the filter reads; keywords and capitalized names, taken as types, are
	 * ignored.
	 */
	private static Set<String> identifiers(String expression) {
		Set<String> result = new HashSet<>();
		Matcher matcher = IDENTIFIER.matcher(expression);
		while (matcher.find()) {
			String value = matcher.group();
			if (!isKeyword(value)) {
				result.add(value);
			}
		}
		return result;
	}

	private static boolean isKeyword(String value) {
		return switch (value) {
		case "if", "true", "false", "null", "long", "int", "boolean", "double", "continue", "this" -> true;
		default -> Character.isUpperCase(value.charAt(0));
		};
	}

	private static boolean definesAny(String line, Set<String> required) {
		for (String value : required) {
			String name = Pattern.quote(value);
			// Three forms count as defining: a declaration after a type token, a plain or compound
			// assignment that is not ==, and a prefix or postfix increment or decrement.
			if (line.matches(".*\\b[A-Za-z_$][\\w$.]*(?:<[^;]*>)?(?:\\s*\\[\\s*\\])*\\s+" + name + "\\b.*")
					|| line.matches(".*\\b" + name + "\\s*(?:[-+*/%&|^]|<<|>>>?)?=(?!=).*")
					|| line.matches(".*(?:\\+\\+|--)\\s*" + name + "\\b.*|.*\\b" + name + "\\s*(?:\\+\\+|--).*")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts every brace on the lines before end, including any inside strings or comments, so
	 * equal results mark the same block level.
	 */
	private static int depthBefore(List<String> lines, int end) {
		int depth = 0;
		for (int i = 0; i < end; i++) {
			String line = lines.get(i);
			for (int c = 0; c < line.length(); c++) {
				char ch = line.charAt(c);
				if (ch == '{') {
					depth++;
				} else if (ch == '}') {
					depth--;
				}
			}
		}
		return depth;
	}

	/**
	 * Strips leading underscores and v characters, then one case-insensitive suffix from the list,
	 * then a trailing s. Example: "vSubjectIds" becomes "SubjectIds", then "Subject".
	 */
	private static String normalize(String name) {
		int start = 0;
		while (start < name.length() && (name.charAt(start) == '_' || name.charAt(start) == 'v')) {
			start++;
		}
		int end = name.length();
		for (String suffix : new String[] { "Domain", "Values", "Keys", "Ids", "Array" }) {
			if (end - start > suffix.length()
					&& name.regionMatches(true, end - suffix.length(), suffix, 0, suffix.length())) {
				end -= suffix.length();
				break;
			}
		}
		if (end - start > 1 && name.charAt(end - 1) == 's') {
			end--;
		}
		return name.substring(start, end);
	}

	/**
	 * Uses the FNV-1a 32-bit offset basis and prime over UTF-16 chars, so keys do not change
	 * between runs.
	 */
	private static int stableHash(String value) {
		int hash = 0x811C9DC5;
		for (int i = 0; i < value.length(); i++) {
			hash ^= value.charAt(i);
			hash *= 0x01000193;
		}
		return hash;
	}

	private static String abbreviate(String value, int limit) {
		// A 200-character label becomes its first 157 characters plus "...", exactly the limit.
		return value.length() <= limit ? value : value.substring(0, limit - 3) + "...";
	}

	/**
	 * Backslashes are escaped first, so the backslashes added for quotes and line breaks are not
	 * doubled.
	 */
	private static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	private record DomainInfo(int id, String variable, String producer) {
	}

	private record FilterMove(int id, int key, String label, int originalStage, int selectedStage) {
	}
}
