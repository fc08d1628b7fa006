/*
 * Guards state-changing Workbench requests against cross-site submission. GET, HEAD, OPTIONS and
 * TRACE requests create a random per-session token and mirror it into a cookie that page scripts
 * can read. Every other method must pass the Origin, Referer and Sec-Fetch-Site checks, find an
 * existing session token, and echo that token in a header or a single form parameter. The session
 * attribute is the shared state, and unsafe requests never create it, so a safe request must come
 * first. Non-HTTP requests pass through unchecked.
 */
package org.eclipse.rdf4j.workbench.security;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validates cross-origin and token integrity for unsafe Workbench requests.
 */
public final class WorkbenchCsrfFilter implements Filter {

	static final String TOKEN_COOKIE = "rdf4j-workbench-csrf";
	static final String TOKEN_HEADER = "X-RDF4J-CSRF-Token";
	static final String TOKEN_PARAMETER = "_csrf";
	private static final String SESSION_ATTRIBUTE = WorkbenchCsrfFilter.class.getName() + ".token";
	private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS", "TRACE");
	/**
	 * Matches exactly the 64 lowercase hex characters that HexFormat.of() produces from the 32
	 * random bytes in sessionToken.
	 */
	private static final Pattern TOKEN_PATTERN = Pattern.compile("[0-9a-f]{64}");
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		if (!(servletRequest instanceof HttpServletRequest request)
				|| !(servletResponse instanceof HttpServletResponse response)) {
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		if (SAFE_METHODS.contains(request.getMethod().toUpperCase(Locale.ROOT))) {
			String token = sessionToken(request, true);
			// The cookie is reissued only when it is missing or differs from the session token,
			// for example after a new session starts.
			if (!token.equals(cookieValue(request, TOKEN_COOKIE))) {
				response.addCookie(tokenCookie(request, token));
			}
			chain.doFilter(request, response);
			return;
		}
		if (!hasValidRequestOrigin(request)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request integrity validation failed");
			return;
		}

		// create is false, so an unsafe request without a session is rejected rather than handed a
		// fresh token it could not have sent.
		String expected = sessionToken(request, false);
		if (expected == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request integrity validation failed");
			return;
		}
		// The encoding has to be set before suppliedToken reads any parameter, because parameters
		// are decoded on first access.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding(StandardCharsets.UTF_8.name());
		}
		String supplied = suppliedToken(request);
		if (supplied == null || !constantTimeEquals(expected, supplied)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request integrity validation failed");
			return;
		}
		chain.doFilter(request, response);
	}

	/**
	 * Returns null only when create is false and there is either no session or no non-empty token.
	 */
	private static String sessionToken(HttpServletRequest request, boolean create) {
		HttpSession session = request.getSession(create);
		if (session == null) {
			return null;
		}
		Object current = session.getAttribute(SESSION_ATTRIBUTE);
		if (current instanceof String token && !token.isEmpty()) {
			return token;
		}
		if (!create) {
			return null;
		}
		// Re-reads under the session's monitor so that concurrent first requests sharing this
		// session object settle on one token.
		synchronized (session) {
			current = session.getAttribute(SESSION_ATTRIBUTE);
			if (current instanceof String token && !token.isEmpty()) {
				return token;
			}
			byte[] random = new byte[32];
			SECURE_RANDOM.nextBytes(random);
			String token = HexFormat.of().formatHex(random);
			session.setAttribute(SESSION_ATTRIBUTE, token);
			return token;
		}
	}

	private static Cookie tokenCookie(HttpServletRequest request, String token) {
		Cookie cookie = new Cookie(TOKEN_COOKIE, token);
		String contextPath = request.getContextPath();
		// A root context reports an empty path, which falls back to "/".
		cookie.setPath(contextPath != null && !contextPath.isEmpty() ? contextPath : "/");
		cookie.setSecure(request.isSecure());
		// Not HttpOnly, so page scripts can copy the value into the header or parameter.
		// SameSite=Strict keeps the browser from sending it on cross-site requests.
		cookie.setHttpOnly(false);
		cookie.setAttribute("SameSite", "Strict");
		return cookie;
	}

	private static String suppliedToken(HttpServletRequest request) {
		// The header takes precedence. A duplicated or malformed header yields null without
		// falling back to the parameter.
		Header tokenHeader = singleHeader(request, TOKEN_HEADER);
		if (!tokenHeader.valid()) {
			return null;
		}
		String header = tokenHeader.value();
		if (header != null) {
			return TOKEN_PATTERN.matcher(header).matches() ? header : null;
		}
		String[] parameters = request.getParameterValues(TOKEN_PARAMETER);
		// Zero or several values are rejected. An absent parameter ends as null below.
		if (parameters != null && parameters.length != 1) {
			return null;
		}
		String parameter = parameters == null ? null : parameters[0];
		return parameter != null && TOKEN_PATTERN.matcher(parameter).matches() ? parameter : null;
	}

	private static boolean hasValidRequestOrigin(HttpServletRequest request) {
		Header origin = singleHeader(request, "Origin");
		Header referer = singleHeader(request, "Referer");
		Header fetchSite = singleHeader(request, "Sec-Fetch-Site");
		// Repeated or blank headers fail outright, while absent headers are tolerated.
		if (!origin.valid() || !referer.valid() || !fetchSite.valid()) {
			return false;
		}
		if (fetchSite.value() != null) {
			String site = fetchSite.value().toLowerCase(Locale.ROOT);
			// Unknown values are rejected, and the next check also drops same-site and cross-site,
			// so only same-origin and none pass.
			if (!Set.of("same-origin", "same-site", "cross-site", "none").contains(site)) {
				return false;
			}
			if ("same-site".equals(site) || "cross-site".equals(site)) {
				return false;
			}
		}
		OriginMatch parsedOrigin = origin.value() == null ? null : originMatch(request, origin.value(), true);
		OriginMatch parsedReferer = referer.value() == null ? null : originMatch(request, referer.value(), false);
		if (parsedOrigin != null && (!parsedOrigin.valid()
				|| parsedReferer != null && !parsedOrigin.hasSameOriginAs(parsedReferer))) {
			return false;
		}
		if (parsedReferer != null && !parsedReferer.valid()) {
			return false;
		}
		OriginMatch suppliedOrigin = parsedOrigin != null ? parsedOrigin : parsedReferer;
		// With neither Origin nor Referer present, the request passes here and relies on the token
		// alone.
		return suppliedOrigin == null || suppliedOrigin.sameOrigin();
	}

	private static OriginMatch originMatch(HttpServletRequest request, String value, boolean originHeader) {
		// && binds first, so a comma is rejected only in Origin, where it signals a list. The
		// literal "null" is rejected for both headers.
		if (originHeader && value.indexOf(',') >= 0 || "null".equals(value)) {
			return OriginMatch.invalid();
		}
		try {
			URI uri = new URI(value);
			if (!isHttpScheme(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
					|| uri.getRawFragment() != null) {
				return OriginMatch.invalid();
			}
			if (originHeader && (uri.getRawPath() != null && !uri.getRawPath().isEmpty()
					&& !"/".equals(uri.getRawPath()) || uri.getRawQuery() != null)) {
				return OriginMatch.invalid();
			}
			int port = effectivePort(uri.getScheme(), uri.getPort());
			// Compares against the scheme, server name and port that the container reports for
			// this request.
			boolean sameOrigin = uri.getScheme().equalsIgnoreCase(request.getScheme())
					&& uri.getHost().equalsIgnoreCase(request.getServerName())
					&& port == effectivePort(request.getScheme(), request.getServerPort());
			return new OriginMatch(uri.getScheme(), uri.getHost(), port, sameOrigin, true);
		} catch (URISyntaxException e) {
			return OriginMatch.invalid();
		}
	}

	private static boolean isHttpScheme(String scheme) {
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	private static int effectivePort(String scheme, int port) {
		if (port >= 0) {
			return port;
		}
		return "https".equalsIgnoreCase(scheme) ? 443 : 80;
	}

	private static boolean constantTimeEquals(String first, String second) {
		return MessageDigest.isEqual(first.getBytes(StandardCharsets.UTF_8), second.getBytes(StandardCharsets.UTF_8));
	}

	private static String cookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The first cookie with a matching name wins.
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	private static Header singleHeader(HttpServletRequest request, String name) {
		Enumeration<String> values = request.getHeaders(name);
		if (values == null || !values.hasMoreElements()) {
			return Header.absent();
		}
		String value = values.nextElement();
		// A blank or repeated header counts as invalid, not absent. A single value is trimmed.
		if (value == null || value.isBlank() || values.hasMoreElements()) {
			return Header.invalid();
		}
		return new Header(value.trim(), true);
	}

	/**
	 * Encodes three states: absent (null, true), invalid (null, false) and present (value, true).
	 */
	private record Header(String value, boolean valid) {
		private static Header absent() {
			return new Header(null, true);
		}

		private static Header invalid() {
			return new Header(null, false);
		}
	}

	private record OriginMatch(String scheme, String host, int port, boolean sameOrigin, boolean valid) {
		private static OriginMatch invalid() {
			return new OriginMatch(null, null, -1, false, false);
		}

		/**
		 * The valid flags are checked first, so the null fields of invalid() are never
		 * dereferenced.
		 */
		private boolean hasSameOriginAs(OriginMatch other) {
			return valid && other.valid && scheme.equalsIgnoreCase(other.scheme)
					&& host.equalsIgnoreCase(other.host) && port == other.port;
		}
	}
}
