package org.eclipse.rdf4j.repository.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A configuration text with variables written {@code {%Name%}} or {@code {%Name|option1|option2%}}: the options
 * are the values offered, the first one the default. A variable inside a triple-quoted literal is multiline.
 */
public class ConfigTemplate {

	private static final Pattern TOKEN = Pattern.compile("\\{%(.*?)%\\}");

	private static final Pattern LONG_LITERAL = Pattern.compile("\"\"\"(.*?)\"\"\"|'''(.*?)'''", Pattern.DOTALL);

	private final String template;

	private final Map<String, List<String>> variableMap = new LinkedHashMap<>();

	private final Map<String, List<String>> multilineMap = new LinkedHashMap<>();

	public ConfigTemplate(String template) {
		this.template = template;
		Matcher token = TOKEN.matcher(template);
		while (token.find()) {
			List<String> parts = new ArrayList<>();
			for (String part : token.group(1).split("\\|", -1)) {
				parts.add(part.trim());
			}
			variableMap.putIfAbsent(parts.get(0), List.copyOf(parts.subList(1, parts.size())));
		}
		Matcher literal = LONG_LITERAL.matcher(template);
		while (literal.find()) {
			Matcher inner = TOKEN.matcher(literal.group(literal.group(1) != null ? 1 : 2));
			while (inner.find()) {
				String name = inner.group(1).split("\\|", -1)[0].trim();
				multilineMap.putIfAbsent(name, variableMap.get(name));
			}
		}
	}

	public String getTemplate() {
		return template;
	}

	/**
	 * The variables in the order they first appear, each with its options.
	 */
	public Map<String, List<String>> getVariableMap() {
		return Collections.unmodifiableMap(variableMap);
	}

	/**
	 * The variables that stand inside a triple-quoted literal, each with its options.
	 */
	public Map<String, List<String>> getMultilineMap() {
		return Collections.unmodifiableMap(multilineMap);
	}

	/**
	 * The text with each variable replaced by its given value, or else by its default.
	 */
	public String render(Map<String, String> valueMap) {
		Matcher token = TOKEN.matcher(template);
		StringBuilder result = new StringBuilder();
		while (token.find()) {
			List<String> parts = Arrays.asList(token.group(1).split("\\|", -1));
			String name = parts.get(0).trim();
			String value = valueMap.get(name);
			if (value == null) {
				value = parts.size() > 1 ? parts.get(1).trim() : "";
			}
			token.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		token.appendTail(result);
		return result.toString();
	}
}
