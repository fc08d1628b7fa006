package org.eclipse.rdf4j.workbench.util;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Selects the page representation used for an ordinary Workbench query. */
public final class WorkbenchQueryProtocol {

	public static final String ACCEPT = "application/vnd.rdf4j.workbench-query-v2+ndjson";
	public static final String VERSION_ATTRIBUTE =
			"org.eclipse.rdf4j.workbench.queryStreamVersion";

	/**
	 * Accepts q-values from 0 to 1 with at most three decimals, such as 0.5 or 1.000. Anything
	 * else, like 1.5 or .5, counts as 0.
	 */
	private static final Pattern QUALITY = Pattern.compile("(?:0(?:\\.[0-9]{0,3})?|1(?:\\.0{0,3})?)");

	private WorkbenchQueryProtocol() {
	}

	/** Stores the negotiated page version on the request. */
	public static void configure(HttpServletRequest request) {
		request.setAttribute(VERSION_ATTRIBUTE, negotiateVersion(request));
	}

	/** Returns the configured version 1 or 2, otherwise 0. */
	public static int version(HttpServletRequest request) {
		Object value = request.getAttribute(VERSION_ATTRIBUTE);
		return value instanceof Integer version && (version == 1 || version == 2) ? version : 0;
	}

	/**
	 * Returns 0 when a non-blank Accept request parameter selects a format; otherwise 2 when the compact type is
	 * accepted at least as strongly as the legacy type, 1 when only the legacy type is accepted, and 0 otherwise.
	 */
	public static int negotiateVersion(HttpServletRequest request) {
		String[] workbenchAccept = request.getParameterValues("Accept");
		if (workbenchAccept != null && workbenchAccept.length > 0) {
			// The last Accept parameter value decides, and a blank one falls back to the Accept
			// header.
			String selector = workbenchAccept[workbenchAccept.length - 1];
			if (selector != null && !selector.isBlank()) {
				return 0;
			}
		}
		// Repeated Accept header lines are combined into one preference map.
		Map<String, Double> preferences = qualities(request, "Accept");
		double compact = preferences.getOrDefault(
				"application/vnd.rdf4j.workbench-query-v2+ndjson", 0.0);
		double legacy = preferences.getOrDefault("application/vnd.rdf4j.workbench+ndjson", 0.0);
		return compact > 0.0 && compact >= legacy ? 2 : legacy > 0.0 ? 1 : 0;
	}

	/** Returns the v2 content type for version 2 and the v1 content type otherwise. */
	public static String contentType(HttpServletRequest request) {
		// Version 0 also gets the v1 content type.
		return version(request) == 2 ? "application/vnd.rdf4j.workbench-query-v2+ndjson; charset=UTF-8"
				: "application/vnd.rdf4j.workbench+ndjson; charset=UTF-8";
	}

	static Map<String, Double> qualities(HttpServletRequest request, String name) {
		Map<String, Double> result = new LinkedHashMap<>();
		Enumeration<String> values = request.getHeaders(name);
		// Falls back to getHeader when the container gives no header enumeration.
		if (values != null && values.hasMoreElements()) {
			while (values.hasMoreElements()) {
				addQualities(result, values.nextElement());
			}
		} else {
			addQualities(result, request.getHeader(name));
		}
		return result;
	}

	private static void addQualities(Map<String, Double> result, String value) {
		if (value == null) {
			return;
		}
		for (String part : value.split(",")) {
			String[] segments = part.trim().split(";");
			String range = segments[0].trim().toLowerCase(Locale.ROOT);
			if (range.isEmpty()) {
				continue;
			}
			double quality = 1.0;
			for (int index = 1; index < segments.length; index++) {
				String parameter = segments[index].trim();
				int separator = parameter.indexOf('=');
				if (separator >= 0 && "q".equalsIgnoreCase(parameter.substring(0, separator).trim())) {
					String text = parameter.substring(separator + 1).trim();
					quality = QUALITY.matcher(text).matches() ? Double.parseDouble(text) : 0.0;
				}
			}
			// Ranges are lower-cased. A range listed twice keeps its last quality, and of several
			// q parameters the last one wins.
			result.put(range, quality);
		}
	}
}
