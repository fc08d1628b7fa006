/*
 * Decides how a Workbench servlet request should be answered: as the page-data stream, as an HTML
 * navigation, or as a POST query run shown as HTML; it also sets the cache headers for such
 * dynamic pages. Each decision first checks for an explicit Accept request parameter, which
 * overrides header negotiation except on the export preview, and then matches the Accept header by
 * exact media type. The constants are the attribute, header and metadata names used with this
 * protocol.
 */
package org.eclipse.rdf4j.workbench.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Locale;

/**
 * Selects between the normal HTML page response and the Workbench page-data protocol.
 */
public final class WorkbenchPageProtocol {

	public static final String ACCEPT = "application/vnd.rdf4j.workbench+ndjson";
	public static final String CONTENT_TYPE = ACCEPT + "; charset=UTF-8";
	public static final String FETCH_PAGE_MODEL_ATTRIBUTE = "data-workbench-fetch-page-model";
	public static final String NATIVE_HTML_POST_PAGE_MODEL_ATTRIBUTE = "org.eclipse.rdf4j.workbench.nativeHtmlPostPageModel";
	public static final String REPOSITORY_ID_ATTRIBUTE = "org.eclipse.rdf4j.workbench.repositoryId";
	public static final String SERVER_IDENTITY_ATTRIBUTE = "org.eclipse.rdf4j.workbench.serverIdentity";
	public static final String CLIENT_SCOPE_ATTRIBUTE = "org.eclipse.rdf4j.workbench.clientScope";
	public static final String SERVER_USER_ATTRIBUTE = "org.eclipse.rdf4j.workbench.serverUser";
	public static final String SERVER_USER_METADATA = "server-user";
	public static final String SERVER_IDENTITY_HEADER = "X-Workbench-Server-Identity";
	public static final String SERVER_IDENTITY_METADATA = "server-identity";
	public static final String PAGE_RESULT_WRITER_ATTRIBUTE = "org.eclipse.rdf4j.workbench.pageResultWriter";
	public static final String PAGE_VIEW_ID_ATTRIBUTE = "org.eclipse.rdf4j.workbench.pageViewId";
	public static final String SERVER_FIXED_ATTRIBUTE = "org.eclipse.rdf4j.workbench.serverFixed";
	public static final String WRITE_RESULT_HEADER = "X-Workbench-Write";
	public static final String WRITE_DONE = "done";
	public static final String WRITE_RESULT_METADATA = "workbench-write";
	public static final String WRITE_LOCATION_METADATA = "workbench-write-location";

	private WorkbenchPageProtocol() {
	}

	public static boolean requestsPageData(HttpServletRequest request) {
		// A request-scoped query stream version, when set, decides instead of the Accept header.
		if (request.getAttribute("org.eclipse.rdf4j.workbench.queryStreamVersion") instanceof Integer) {
			// Page data is served only for a positive version reported by WorkbenchQueryProtocol.
			return !hasExplicitResultFormat(request) && WorkbenchQueryProtocol.version(request) > 0;
		}
		// For example, an Accept header of application/vnd.rdf4j.workbench+ndjson with no Accept
		// parameter gives true.
		return !hasExplicitResultFormat(request) && accepts(request.getHeader("Accept"), ACCEPT);
	}

	public static boolean requestsHtmlNavigation(HttpServletRequest request) {
		return !hasExplicitResultFormat(request)
				&& accepts(request.getHeader("Accept"), "text/html")
				&& !"HEAD".equalsIgnoreCase(request.getMethod());
	}

	public static boolean requestsQueryExecutionPostShell(HttpServletRequest request) {
		return "POST".equalsIgnoreCase(request.getMethod())
				&& requestsHtmlNavigation(request)
				&& "exec".equals(request.getParameter("action"));
	}

	/**
	 * Opts a resource into no-store while preserving safe representation negotiation by intermediaries.
	 *
	 * @param response Response being configured.
	 */
	public static void configureDynamicPageResponse(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache, no-store");
		// Avoid adding a duplicate Vary instruction.
		if (!variesByAccept(response.getHeaders("Vary"))) {
			response.addHeader("Vary", "Accept");
		}
	}

	/**
	 * Vary values may be comma-separated in one header or spread over several headers; a "*"
	 * already covers Accept, and null entries are skipped.
	 */
	private static boolean variesByAccept(Collection<String> varyHeaders) {
		if (varyHeaders == null) {
			return false;
		}
		for (String header : varyHeaders) {
			if (header == null) {
				continue;
			}
			for (String value : header.split(",")) {
				String name = value.trim();
				if ("*".equals(name) || "Accept".equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean hasExplicitResultFormat(HttpServletRequest request) {
		if (isExportPreviewRequest(request)) {
			// The export preview uses the Accept parameter for its own output, not to select a page representation.
			return false;
		}
		String[] values = request.getParameterValues("Accept");
		if (values == null || values.length == 0) {
			return false;
		}
		// The last value wins; a blank one leaves the choice to the Accept header.
		String value = values[values.length - 1];
		return value != null && !value.isBlank();
	}

	/**
	 * True only for action=preview on a path ending in /export or /export/; the servlet path and
	 * path info are joined so either mapping style matches.
	 */
	private static boolean isExportPreviewRequest(HttpServletRequest request) {
		if (!"preview".equals(request.getParameter("action"))) {
			return false;
		}
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		String path = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
		return path.endsWith("/export") || path.endsWith("/export/");
	}

	private static boolean accepts(String header, String mediaType) {
		if (header == null || header.isBlank()) {
			return false;
		}
		for (String range : header.split(",")) {
			String[] parts = range.trim().split(";");
			if (!parts[0].trim().toLowerCase(Locale.ROOT).equals(mediaType)) {
				continue;
			}
			for (int i = 1; i < parts.length; i++) {
				String parameter = parts[i].trim();
				if (parameter.regionMatches(true, 0, "q=", 0, 2)) {
					try {
						if (Double.parseDouble(parameter.substring(2)) <= 0.0) {
							return false;
						}
					}
					catch (NumberFormatException e) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
}
