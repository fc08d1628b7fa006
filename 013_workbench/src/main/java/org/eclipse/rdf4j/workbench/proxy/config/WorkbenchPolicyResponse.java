/*
 * Writes the Workbench's policy error answers: a bare 404 for a hidden page, or a 503 plain-text
 * page carrying a message. sendInvalidPolicy adds no-store and builds its message from the
 * failure's problem text.
 */
package org.eclipse.rdf4j.workbench.proxy.config;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class WorkbenchPolicyResponse {

	private WorkbenchPolicyResponse() {
	}

	public static void sendHiddenPage(HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	public static void sendDisabledLanding(HttpServletResponse response) throws IOException {
		sendDisabledLanding(response,
				"The RDF4J Workbench is disabled because all Workbench pages are hidden by policy.");
	}

	/** Answers an uncached 503 that names the policy problem and how to fix it. */
	public static void sendInvalidPolicy(HttpServletResponse response, InvalidWorkbenchPolicyException failure)
			throws IOException {
		// Set before sendDisabledLanding writes the body, because headers set after the response
		// is committed are ignored.
		response.setHeader("Cache-Control", "no-store");
		sendDisabledLanding(response, "The RDF4J Workbench is unavailable because its policy file "
				+ "workbench.properties is invalid: " + failure.getProblem() + System.lineSeparator()
				+ "Fix the file and restart the Workbench; the server log names the file.");
	}

	public static void sendDisabledLanding(HttpServletResponse response, String message) throws IOException {
		// Status and encoding are set before getWriter so that the writer encodes in UTF-8.
		response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		response.setContentType("text/plain; charset=UTF-8");
		response.getWriter().println(message);
	}
}
