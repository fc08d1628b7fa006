/*
 * Turns template text into one field specification per placeholder name, in first-seen order. Each
 * line with {% ... %} tokens becomes a pending LineContext holding its placeholders and property.
 * The "# @workbench.field" lines right after it add FieldDirectives. The next other line, or the
 * end of the text, flushes the pending context into the result map. Each directive's attributes
 * become UiHints, which are merged onto one placeholder chosen by name= or by position. Bad
 * metadata raises IllegalArgumentException naming the line.
 */
package org.eclipse.rdf4j.workbench.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.workbench.commands.CreateTemplateConfig.FieldControl;

final class WorkbenchTemplateDsl {

	private static final Pattern FIELD_METADATA_PATTERN = Pattern
			.compile("^\\s*#\\s*@workbench\\.field\\s+(.*)$");
	/**
	 * An optional subject ([], <iri> or a prefixed name) is skipped, then the next prefixed name
	 * is captured, so "ex:s ex:label {%x%}" and "ex:label {%x%}" both yield ex:label.
	 */
	private static final Pattern PROPERTY_PATTERN = Pattern.compile(
			"^\\s*(?:(?:\\[\\]|<[^>]+>|[A-Za-z][\\w-]*:[A-Za-z0-9._-]+)\\s+)?([A-Za-z][\\w-]*:[A-Za-z0-9._-]+)\\b");
	/**
	 * Reluctant, so two tokens on one line match separately rather than as one span.
	 */
	private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{%.*?%\\}");
	/**
	 * Quoted values may hold spaces and commas; unquoted values stop at whitespace or a comma.
	 */
	private static final Pattern ATTRIBUTE_PATTERN = Pattern
			.compile("(\\w+)=(?:\"([^\"]*)\"|([^\\s,]+))");
	/**
	 * Group 2 is the text inside a trailing [...] suffix, or null when the name has none.
	 */
	private static final Pattern BRACKET_SUFFIX_PATTERN = Pattern.compile("^(.*?)(?:\\[([^\\]]+)\\])?$");
	private static final Set<String> LEGACY_INLINE_KEYS = Set.of("len", "rows", "cols", "placeholder", "control",
			"default", "id");
	/**
	 * "name" selects the target placeholder and is removed before the remaining keys become
	 * UiHints.
	 */
	private static final Set<String> FIELD_METADATA_KEYS = Set.of("name", "len", "rows", "cols", "placeholder",
			"control", "unset", "readonly", "group");

	private WorkbenchTemplateDsl() {
	}

	/**
	 * Text that fits no key=value form is skipped, and a repeated key keeps its last value; for
	 * example len=40 placeholder="a b" gives {len=40, placeholder=a b}.
	 */
	static Map<String, String> parseAttributes(String text) {
		if (text == null || text.isBlank()) {
			return Map.of();
		}

		Map<String, String> attributes = new LinkedHashMap<>();
		Matcher matcher = ATTRIBUTE_PATTERN.matcher(text);
		while (matcher.find()) {
			String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
			attributes.put(matcher.group(1), value);
		}
		return attributes;
	}

	/**
	 * Result keys are raw placeholder names; a placeholder line with no directives still gets
	 * default hints.
	 */
	static Map<String, FieldSpec> parseFieldSpecs(String templateText) {
		Map<String, FieldSpec> fieldSpecs = new LinkedHashMap<>();
		LineContext pending = null;
		int lineNumber = 0;

		// \R splits on any line terminator, so CRLF and LF templates give the same line numbers.
		for (String line : templateText.split("\\R")) {
			lineNumber++;

			// Directives are checked before the comment skip below, since they also start with
			// "#".
			Matcher fieldMetadataMatcher = FIELD_METADATA_PATTERN.matcher(line);
			if (fieldMetadataMatcher.matches()) {
				if (pending == null) {
					throw new IllegalArgumentException(
							"# @workbench.field must follow a placeholder line (line " + lineNumber + ")");
				}
				pending.addDirective(FieldDirective.parse(fieldMetadataMatcher.group(1), lineNumber));
				continue;
			}

			// Any other line, blank ones included, ends the directive block, so a blank line
			// before a directive leaves it without a pending context and it fails.
			if (pending != null) {
				pending.applyTo(fieldSpecs);
				pending = null;
			}

			if (line.isBlank() || line.stripLeading().startsWith("#")) {
				continue;
			}

			List<String> placeholders = parsePlaceholderNames(line, lineNumber);
			if (!placeholders.isEmpty()) {
				pending = new LineContext(lineNumber, parseProperty(line), placeholders);
			}
		}

		// Flushes a placeholder line that ends the text, along with any trailing directives.
		if (pending != null) {
			pending.applyTo(fieldSpecs);
		}
		return fieldSpecs;
	}

	private static String parseProperty(String line) {
		Matcher matcher = PROPERTY_PATTERN.matcher(line);
		// Returns "" when the line has no prefixed name.
		return matcher.find() ? matcher.group(1) : "";
	}

	private static List<String> parsePlaceholderNames(String line, int lineNumber) {
		List<String> placeholders = new ArrayList<>();
		Matcher matcher = TOKEN_PATTERN.matcher(line);
		while (matcher.find()) {
			String rawName = rawTokenName(matcher.group());
			rejectLegacyInlineHints(rawName, lineNumber);
			placeholders.add(rawName);
		}
		return placeholders;
	}

	/**
	 * Drops the "{%" and "%}" delimiters and everything after the first '|', so "{% title|x %}"
	 * gives "title".
	 */
	private static String rawTokenName(String tokenText) {
		String content = tokenText.substring(2, tokenText.length() - 2);
		int separator = content.indexOf('|');
		return (separator >= 0 ? content.substring(0, separator) : content).trim();
	}

	/**
	 * Fails only when a bracket suffix holds a legacy key: "title[len=40]" is rejected, while
	 * "title[lang=en]" is kept as the raw name.
	 */
	private static void rejectLegacyInlineHints(String rawName, int lineNumber) {
		Matcher matcher = BRACKET_SUFFIX_PATTERN.matcher(rawName);
		if (!matcher.matches()) {
			return;
		}
		String attributeText = matcher.group(2);
		if (attributeText == null) {
			return;
		}
		Map<String, String> attributes = parseAttributes(attributeText);
		if (!attributes.isEmpty()
				&& attributes.keySet().stream().anyMatch(LEGACY_INLINE_KEYS::contains)) {
			throw new IllegalArgumentException("Legacy inline workbench hints are no longer supported for \""
					+ rawName + "\" on line " + lineNumber
					+ "; move them to a following # @workbench.field comment");
		}
	}

	/**
	 * Immutable; a null property is stored as "" so callers need no null check.
	 */
	static final class FieldSpec {

		private final String displayName;
		private final UiHints uiHints;
		private final String property;

		FieldSpec(String displayName, UiHints uiHints, String property) {
			this.displayName = displayName;
			this.uiHints = uiHints;
			this.property = property == null ? "" : property;
		}

		String displayName() {
			return displayName;
		}

		UiHints uiHints() {
			return uiHints;
		}

		String property() {
			return property;
		}

		static FieldSpec defaultFor(String displayName) {
			return new FieldSpec(displayName, UiHints.empty(), "");
		}

		/**
		 * Keeps the display name and property and replaces only the hints.
		 */
		FieldSpec merge(UiHints overridingHints) {
			return new FieldSpec(displayName, uiHints.merge(overridingHints), property);
		}
	}

	/**
	 * Boxed fields stay null when not given, so merge can tell an absent attribute from a set one;
	 * unsettable is primitive and can only be turned on.
	 */
	static final class UiHints {

		private final Integer len;
		private final Integer rows;
		private final Integer cols;
		private final String placeholder;
		private final FieldControl control;
		private final boolean unsettable;
		private final Boolean readonly;
		private final String group;

		private UiHints(Integer len, Integer rows, Integer cols, String placeholder, FieldControl control,
				boolean unsettable, Boolean readonly, String group) {
			this.len = len;
			this.rows = rows;
			this.cols = cols;
			this.placeholder = placeholder;
			this.control = control;
			this.unsettable = unsettable;
			this.readonly = readonly;
			this.group = group;
		}

		/**
		 * Integer.valueOf throws NumberFormatException for non-numeric len, rows or cols.
		 */
		static UiHints parse(Map<String, String> attributes, int lineNumber) {
			if (attributes.isEmpty()) {
				return empty();
			}
			boolean unsettable = parseUnsettable(attributes.get("unset"), lineNumber);
			Boolean readonly = parseReadonly(attributes.get("readonly"), lineNumber);
			if (unsettable && Boolean.TRUE.equals(readonly)) {
				throw new IllegalArgumentException(
						"# @workbench.field readonly=true cannot be combined with unset=true (line "
								+ lineNumber + ")");
			}
			return new UiHints(parseInteger(attributes.get("len")), parseInteger(attributes.get("rows")),
					parseInteger(attributes.get("cols")), attributes.get("placeholder"),
					attributes.containsKey("control") ? FieldControl.parse(attributes.get("control")) : null,
					unsettable, readonly, parseGroup(attributes.get("group"), lineNumber));
		}

		static UiHints empty() {
			return new UiHints(null, null, null, null, null, false, null, null);
		}

		FieldControl control() {
			return control;
		}

		String placeholder() {
			return placeholder;
		}

		boolean unsettable() {
			return unsettable;
		}

		/**
		 * An absent readonly counts as false.
		 */
		boolean readonly() {
			return Boolean.TRUE.equals(readonly);
		}

		String group() {
			return group == null ? "" : group;
		}

		/**
		 * Without an explicit len, the size falls back to the default for the given control.
		 */
		int defaultSize(FieldControl fallbackControl) {
			return len != null ? len.intValue() : CreateTemplateConfig.defaultSize(fallbackControl);
		}

		int defaultRows(FieldControl fallbackControl) {
			return rows != null ? rows.intValue() : CreateTemplateConfig.defaultRows(fallbackControl);
		}

		int defaultCols(FieldControl fallbackControl) {
			return cols != null ? cols.intValue() : CreateTemplateConfig.defaultCols(fallbackControl);
		}

		/**
		 * Set values in overridingHints win field by field; for example len=20 merged with rows=3
		 * gives len=20, rows=3.
		 */
		private UiHints merge(UiHints overridingHints) {
			return new UiHints(
					overridingHints.len != null ? overridingHints.len : len,
					overridingHints.rows != null ? overridingHints.rows : rows,
					overridingHints.cols != null ? overridingHints.cols : cols,
					overridingHints.placeholder != null ? overridingHints.placeholder : placeholder,
					overridingHints.control != null ? overridingHints.control : control,
					this.unsettable || overridingHints.unsettable,
					overridingHints.readonly != null ? overridingHints.readonly : readonly,
					overridingHints.group != null ? overridingHints.group : group);
		}
	}

	/**
	 * Collects one placeholder line and the directives that follow it until the line is flushed.
	 */
	private static final class LineContext {

		private final int lineNumber;
		private final String property;
		private final List<String> placeholders;
		private final List<FieldDirective> directives = new ArrayList<>();

		private LineContext(int lineNumber, String property, List<String> placeholders) {
			this.lineNumber = lineNumber;
			this.property = property;
			this.placeholders = List.copyOf(placeholders);
		}

		private void addDirective(FieldDirective directive) {
			directives.add(directive);
		}

		/**
		 * putIfAbsent collapses a placeholder repeated on the line, so remaining holds each
		 * distinct name once.
		 */
		private void applyTo(Map<String, FieldSpec> fieldSpecs) {
			Map<String, FieldSpec> lineSpecs = new LinkedHashMap<>();
			for (String placeholder : placeholders) {
				lineSpecs.putIfAbsent(placeholder, new FieldSpec(placeholder, UiHints.empty(), property));
			}

			List<String> remaining = new ArrayList<>(lineSpecs.keySet());
			for (FieldDirective directive : directives) {
				// The count includes repeats, so "{%a%} {%a%}" rejects unset=true even though it
				// has one distinct name.
				if (directive.uiHints.unsettable() && placeholders.size() != 1) {
					throw new IllegalArgumentException(
							"# @workbench.field unset=true is only supported on lines with a single placeholder (line "
									+ lineNumber + ")");
				}
				String target = directive.selectTarget(placeholders, remaining, lineNumber);
				// The target always comes from placeholders, so it is always present in lineSpecs.
				lineSpecs.computeIfPresent(target, (ignored, spec) -> spec.merge(directive.uiHints));
			}

			// The first line that defines a placeholder wins; hints on later lines for the same
			// name are dropped.
			lineSpecs.forEach(fieldSpecs::putIfAbsent);
		}
	}

	private static final class FieldDirective {

		private final String targetName;
		private final UiHints uiHints;

		private FieldDirective(String targetName, UiHints uiHints) {
			this.targetName = targetName;
			this.uiHints = uiHints;
		}

		/**
		 * Any key outside FIELD_METADATA_KEYS is rejected before anything else is parsed.
		 */
		private static FieldDirective parse(String attributeText, int lineNumber) {
			Map<String, String> attributes = parseAttributes(attributeText);
			for (String key : attributes.keySet()) {
				if (!FIELD_METADATA_KEYS.contains(key)) {
					throw new IllegalArgumentException(
							"Unsupported # @workbench.field attribute \"" + key + "\" on line " + lineNumber);
				}
			}

			Map<String, String> uiAttributes = new LinkedHashMap<>(attributes);
			String targetName = uiAttributes.remove("name");
			return new FieldDirective(targetName, UiHints.parse(uiAttributes, lineNumber));
		}

		/**
		 * A named directive claims its placeholder; an unnamed one takes the first unclaimed in
		 * line order. With placeholders a,b, directives [name=b] then [unnamed] target b then a,
		 * but [unnamed] then [name=a] fails as already claimed.
		 */
		private String selectTarget(List<String> placeholders, List<String> remaining, int lineNumber) {
			if (targetName != null) {
				if (!placeholders.contains(targetName)) {
					throw new IllegalArgumentException(
							"# @workbench.field name=\"" + targetName + "\" does not match any placeholder on line "
									+ lineNumber);
				}
				if (!remaining.remove(targetName)) {
					throw new IllegalArgumentException(
							"# @workbench.field name=\"" + targetName + "\" was already claimed on line " + lineNumber);
				}
				return targetName;
			}

			if (remaining.isEmpty()) {
				throw new IllegalArgumentException(
						"Too many unnamed # @workbench.field comments for placeholders on line " + lineNumber);
			}
			return remaining.remove(0);
		}
	}

	private static Integer parseInteger(String value) {
		// An empty string counts as unset rather than failing to parse.
		return value != null && !value.isEmpty() ? Integer.valueOf(value) : null;
	}

	private static Boolean parseReadonly(String value, int lineNumber) {
		if (value == null) {
			return null;
		}
		if ("true".equalsIgnoreCase(value)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(value)) {
			return Boolean.FALSE;
		}
		throw new IllegalArgumentException(
				"Unsupported # @workbench.field readonly value \"" + value + "\" on line " + lineNumber);
	}

	/**
	 * Surrounding whitespace is trimmed; a present but blank group fails.
	 */
	private static String parseGroup(String value, int lineNumber) {
		if (value == null) {
			return null;
		}
		if (value.isBlank()) {
			throw new IllegalArgumentException(
					"# @workbench.field group must not be blank (line " + lineNumber + ")");
		}
		return value.trim();
	}

	private static boolean parseUnsettable(String value, int lineNumber) {
		// Unlike readonly, an empty unset value is accepted and counts as false.
		if (value == null || value.isEmpty() || "false".equalsIgnoreCase(value)) {
			return false;
		}
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		throw new IllegalArgumentException(
				"Unsupported # @workbench.field unset value \"" + value + "\" on line " + lineNumber);
	}
}
