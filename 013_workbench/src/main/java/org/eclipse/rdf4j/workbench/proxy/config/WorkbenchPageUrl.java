package org.eclipse.rdf4j.workbench.proxy.config;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

public final class WorkbenchPageUrl {

	private WorkbenchPageUrl() {
	}

	/**
	 * Resolves a Workbench-owned path against the Workbench servlet mount. A destination that already starts with
	 * the context path is kept as supplied; this avoids double-applying the context path while still allowing a
	 * non-root Workbench mount such as {@code /*} or {@code /workbench/*}.
	 *
	 * @param request     the request whose mount describes the served Workbench URI.
	 * @param destination a destination supplied from configuration or application code.
	 * @return a root-relative URI where context-root paths are preserved and Workbench paths are mount-relative.
	 */
	public static String resolveWorkbenchPath(HttpServletRequest request, String destination) {
		Objects.requireNonNull(request, "request");
		Objects.requireNonNull(destination, "destination");
		var contextPath = emptyIfNull(request.getContextPath());
		var workbenchMount = getWorkbenchMountPath(request);
		// For example, context '/app' with mount '/app/workbench' gives '/workbench'.
		var mountWithoutContextPath = workbenchMount.startsWith(contextPath)
				? workbenchMount.substring(contextPath.length())
				: workbenchMount;

		// With context '/app', the destination '/app/x' is returned unchanged, but '/application'
		// is not. Only an exact match or a '/' boundary counts.
		if (!contextPath.isEmpty()
				&& (destination.equals(contextPath) || destination.startsWith(contextPath + "/"))) {
			return destination;
		}

		// With mount '/app/workbench', the destination '/workbench/x' gives '/app/workbench/x'.
		if (!mountWithoutContextPath.isEmpty()
				&& (destination.equals(mountWithoutContextPath)
						|| destination.startsWith(mountWithoutContextPath + "/"))) {
			return contextPath + destination;
		}

		// Any other destination is mount-relative: both 'repositories' and '/repositories' give
		// '/app/workbench/repositories'.
		var workbenchPath = destination.startsWith("/") ? destination : "/" + destination;
		return workbenchMount + workbenchPath;
	}

	public static String resolveMenuHref(HttpServletRequest request, String itemId, String href) {
		// Only these two '/NONE/...' placeholders are rewritten. Every other href passes through
		// unchanged.
		if (("server".equals(itemId) && "/NONE/server".equals(href))
				|| ("repositories".equals(itemId) && "/NONE/repositories".equals(href))) {
			return resolveWorkbenchPath(request, href);
		}
		return href;
	}

	private static String getWorkbenchMountPath(HttpServletRequest request) {
		var contextPath = emptyIfNull(request.getContextPath());
		var pathInfo = emptyIfNull(request.getPathInfo());
		var requestUri = emptyIfNull(request.getRequestURI());
		var pattern = request.getHttpServletMapping() == null
				? ""
				: emptyIfNull(request.getHttpServletMapping().getPattern());

		String mountPath;
		if (pattern.endsWith("/*")) {
			var pathPrefix = pattern.substring(0, pattern.length() - 2);
			mountPath = contextPath + pathPrefix;
		} else if (!pathInfo.isEmpty() && requestUri.endsWith(pathInfo)) {
			mountPath = requestUri.substring(0, requestUri.length() - pathInfo.length());
		} else {
			var servletPath = emptyIfNull(request.getServletPath());
			mountPath = contextPath + servletPath;
			// An empty servlet path falls back to the whole request URI.
			if (servletPath.isEmpty()) {
				mountPath = requestUri;
			}
		}

		var mountWithoutContextPath = mountPath.startsWith(contextPath)
				? mountPath.substring(contextPath.length())
				: mountPath;
		// The mount is normalized to either '' or a path starting with '/' and without a trailing
		// '/'. For example, 'workbench/' becomes '/workbench'.
		while (mountWithoutContextPath.endsWith("/") && !mountWithoutContextPath.isEmpty()) {
			mountWithoutContextPath = mountWithoutContextPath.substring(0, mountWithoutContextPath.length() - 1);
		}
		if (!mountWithoutContextPath.isEmpty() && !mountWithoutContextPath.startsWith("/")) {
			mountWithoutContextPath = "/" + mountWithoutContextPath;
		}
		return contextPath + mountWithoutContextPath;
	}

	private static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}
}
