/*
 * Serves the policy's fallback namespaces as JSON to GET and HEAD, with an ETag so clients can
 * revalidate cheaply. service answers 405 to any other method, loads the policy through
 * WorkbenchPolicyLoader, and sends the invalid-policy 503 page if that load fails. Otherwise it
 * takes the cached Body, which is rebuilt only when the loader returns a different policy object,
 * compared by identity. A matching If-None-Match yields 304 with no body, and HEAD gets the
 * headers and Content-Length but no bytes.
 */
package org.eclipse.rdf4j.workbench.proxy.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class WorkbenchFallbackNamespacesServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** The served JSON for one policy, with its ETag. */
	private static final record Body(WorkbenchPolicy policy, byte[] json, String tag) {
	}

	/** Rebuilt whenever the policy object differs from the cached one. */
	private transient volatile Body cache;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		var method = req.getMethod();

		if (!"GET".equals(method) && !"HEAD".equals(method)) {
			resp.setHeader("Allow", "GET, HEAD");
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}

		WorkbenchPolicy policy;
		try {
			// Passing null lets the loader reuse the AppConfiguration already stored on the
			// context, or create one.
			policy = WorkbenchPolicyLoader.getPolicy(getServletContext(), null);
		} catch (InvalidWorkbenchPolicyException e) {
			WorkbenchPolicyResponse.sendInvalidPolicy(resp, e);
			return;
		}
		var body = body(policy);

		// no-cache (always revalidate) with a content-derived validator allows the 304 fast path.
		resp.setHeader("Cache-Control", "no-cache");
		resp.setHeader("ETag", body.tag());
		// The ETag is set before this check, so a 304 response still carries the current tag.
		if (matches(req.getHeader("If-None-Match"), body.tag())) {
			resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}

		resp.setContentType("application/json");
		resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
		// The length is set for HEAD too, so HEAD reports the same size that GET would send.
		resp.setContentLength(body.json().length);
		if ("GET".equals(method)) {
			resp.getOutputStream().write(body.json());
		}
	}

	/** Weak comparison: a "W/" prefix is ignored, and "*" matches any tag. */
	private static boolean matches(String ifNoneMatch, String tag) {
		if (ifNoneMatch == null) {
			return false;
		}
		// Example: the header value W/"abc", "def" yields two candidates; the first becomes "abc"
		// (quotes kept) once W/ is dropped, and it equals a tag of "abc".
		for (var candidate : ifNoneMatch.split(",")) {
			var trimmed = candidate.trim();
			if (trimmed.equals("*") || (trimmed.startsWith("W/") ? trimmed.substring(2) : trimmed).equals(tag)) {
				return true;
			}
		}
		return false;
	}

	private Body body(WorkbenchPolicy policy) throws IOException {
		var cached = cache;
		// Concurrent requests may each build a Body; the volatile write publishes whole records,
		// and the last write wins.
		if (cached == null || cached.policy() != policy) {
			var json = new ObjectMapper().writeValueAsBytes(policy.getFallbackNamespaces());
			// The tag is the hex SHA-256 of the JSON bytes wrapped in double quotes, because ETag
			// values are quoted strings.
			cached = new Body(policy, json, "\"" + sha256(json) + "\"");
			cache = cached;
		}
		return cached;
	}

	private static String sha256(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Every Java runtime has SHA-256", e);
		}
	}
}
