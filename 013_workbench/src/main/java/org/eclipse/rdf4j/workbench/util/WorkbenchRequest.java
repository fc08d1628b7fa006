package org.eclipse.rdf4j.workbench.util;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.workbench.exceptions.BadRequestException;

/**
 * A workbench page request: a parameter that the request lacks is taken from the cookie of the same name when the
 * page remembers it (the page's cookie names), and parameters can be read as RDF values.
 */
public class WorkbenchRequest extends HttpServletRequestWrapper {

	private final Set<String> cookieNames;

	public WorkbenchRequest(HttpServletRequest request, String... cookieNames) {
		super(request);
		this.cookieNames = Set.of(cookieNames);
	}

	@Override
	public String getParameter(String name) {
		String value = super.getParameter(name);
		if (value != null || !cookieNames.contains(name) || getCookies() == null) {
			return value;
		}
		for (Cookie cookie : getCookies()) {
			if (name.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/**
	 * Reads a parameter in N-Triples form: {@code <iri>}, {@code _:id}, or a literal {@code "label"} with an optional
	 * {@code @lang} or {@code ^^<datatype>}. Null when the parameter is absent or blank.
	 */
	public Value getValue(String name) throws BadRequestException {
		return value(name, getParameter(name));
	}

	/** Reads every value of a repeated parameter as {@link #getValue(String)} does, leaving out blank ones. */
	public List<Value> getValues(String name) throws BadRequestException {
		List<Value> values = new ArrayList<>();
		for (String text : getParameterValues(name) == null ? new String[0] : getParameterValues(name)) {
			Value value = value(name, text);
			if (value != null) {
				values.add(value);
			}
		}
		return values;
	}

	private static Value value(String name, String text) throws BadRequestException {
		if (text == null || text.isBlank()) {
			return null;
		}
		text = text.trim();
		ValueFactory vf = SimpleValueFactory.getInstance();
		if (text.startsWith("<") && text.endsWith(">") && text.length() > 2) {
			return iri(vf, name, text.substring(1, text.length() - 1));
		}
		if (text.startsWith("_:") && text.length() > 2) {
			return vf.createBNode(text.substring(2));
		}
		int close = text.lastIndexOf('"');
		if (text.startsWith("\"") && close > 0) {
			String label = unescape(text.substring(1, close));
			String suffix = text.substring(close + 1);
			if (suffix.isEmpty()) {
				return vf.createLiteral(label);
			}
			if (suffix.startsWith("@") && suffix.length() > 1) {
				return vf.createLiteral(label, suffix.substring(1));
			}
			if (suffix.startsWith("^^<") && suffix.endsWith(">")) {
				return vf.createLiteral(label, iri(vf, name, suffix.substring(3, suffix.length() - 1)));
			}
		}
		throw new BadRequestException("Not an N-Triples value in parameter " + name + ": " + text);
	}

	private static IRI iri(ValueFactory vf, String name, String text) throws BadRequestException {
		try {
			return vf.createIRI(text);
		} catch (IllegalArgumentException e) {
			throw new BadRequestException("Not an IRI in parameter " + name + ": " + text);
		}
	}

	private static String unescape(String label) {
		StringBuilder out = new StringBuilder(label.length());
		for (int i = 0; i < label.length(); i++) {
			char c = label.charAt(i);
			if (c == '\\' && i + 1 < label.length()) {
				char next = label.charAt(++i);
				int digits = next == 'u' ? 4 : next == 'U' ? 8 : 0;
				if (digits > 0 && i + digits < label.length()) {
					try {
						out.appendCodePoint(Integer.parseInt(label.substring(i + 1, i + 1 + digits), 16));
						i += digits;
						continue;
					} catch (IllegalArgumentException e) {
						// not a valid code point: handled as a plain escape below
					}
				}
				out.append(switch (next) {
				case 'n' -> '\n';
				case 'b' -> '\b';
				case 'f' -> '\f';
				case 'r' -> '\r';
				case 't' -> '\t';
				default -> next;
				});
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
