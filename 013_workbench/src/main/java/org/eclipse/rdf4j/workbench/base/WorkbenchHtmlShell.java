/*
 * Builds the Workbench's one HTML page: a head with theme, icon and stylesheet links under a
 * computed base path, and an empty app container whose data attributes carry everything the
 * browser script needs. The three public entry points all funnel into the private write and differ
 * only in which pre-encoded payload they pass: none, the request's parameters, or a supplied page
 * model. The theme default and the menu come from the policy loaded through the servlet context,
 * and the base path comes from an init parameter joined to the context path. Request attributes
 * add the repository and server details when present.
 */
package org.eclipse.rdf4j.workbench.base;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPageUrl;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicy;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicyLoader;
import org.eclipse.rdf4j.workbench.util.WorkbenchPageProtocol;

import tools.jackson.databind.ObjectMapper;

/**
 * Writes the single HTML document shell for the Workbench application.
 */
public final class WorkbenchHtmlShell {

	/**
	 * Init parameter naming a mount path under the context, read by getBasePath.
	 */
	private static final String WORKBENCH_BASE_PATH = "workbenchBasePath";
	/**
	 * Shared mapper that serializes both the menu groups and the request parameter map to JSON
	 * bytes.
	 */
	private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
	private static final String APPLICATION_TITLE = "RDF4J Workbench";
	/**
	 * View ids mapped to page names for documentTitle; an id without an entry here, such as info,
	 * gets only the application title.
	 */
	private static final Map<String, String> SHORT_TITLES = Map.ofEntries(Map.entry("summary", "Summary"),
			Map.entry("information", "Information"), Map.entry("repositories", "Repositories"),
			Map.entry("create", "Create repository"), Map.entry("delete", "Delete repository"),
			Map.entry("namespaces", "Namespaces"), Map.entry("config", "Configuration"),
			Map.entry("contexts", "Named Graphs"), Map.entry("types", "Types"), Map.entry("explore", "Explore"),
			Map.entry("graph", "Graph"), Map.entry("query", "Query"), Map.entry("saved-queries", "Saved queries"),
			Map.entry("export", "Export"), Map.entry("add", "Add RDF"), Map.entry("remove", "Remove"),
			Map.entry("clear", "Clear"), Map.entry("update", "SPARQL Update"),
			Map.entry("server", "Connection"));

	/**
	 * Static utility class.
	 */
	private WorkbenchHtmlShell() {
	}

	/**
	 * Writes the shell document for the given view.
	 */
	public static void write(final HttpServletRequest request, final HttpServletResponse response,
			final ServletConfig config, final String viewId) throws IOException {
		// Both payloads are null, so the container carries only the common attributes.
		write(request, response, config, viewId, null, null);
	}

	/**
	 * Writes the shell document and hands the request's query parameters to the browser as an encoded initial post.
	 * This method does not execute the SPARQL operation.
	 */
	public static void writeQueryExecutionShell(final HttpServletRequest request, final HttpServletResponse response,
			final ServletConfig config, final String viewId) throws IOException {
		// Parameters are captured as JSON so the browser can replay them; see encodeParameters for
		// the format.
		write(request, response, config, viewId, encodeParameters(request.getParameterMap()), null);
	}

	/**
	 * Writes a complete shell that carries an already retrieved page model for {@code viewId}.
	 */
	public static void writeInitialPageModel(final HttpServletRequest request, final HttpServletResponse response,
			final ServletConfig config, final String viewId, final byte[] initialPageModel) throws IOException {
		// URL-safe Base64 without padding keeps the value free of quotes, ampersands and angle
		// brackets, so write can emit it unescaped.
		final String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(initialPageModel);
		write(request, response, config, viewId, null, encoded);
	}

	/**
	 * Either payload may be null, which leaves its attribute out. Both must already be URL-safe
	 * Base64, because they are written without escaping.
	 */
	private static void write(final HttpServletRequest request, final HttpServletResponse response,
			final ServletConfig config, final String viewId, final String initialPost, final String initialModel)
			throws IOException {

		WorkbenchPageProtocol.configureDynamicPageResponse(response);

		final String basePath = getBasePath(request, config);
		final String themeDefault = getDeploymentThemeDefault(config);
		// "system" becomes "light dark" so the browser may render either scheme; any other policy
		// value passes through as is.
		final String colorScheme = "system".equals(themeDefault) ? "light dark" : themeDefault;
		final String repositoryId = (String) request.getAttribute("org.eclipse.rdf4j.workbench.repositoryId");
		// The encoding has to be set before getWriter is called at the writer line, because the
		// writer takes the encoding in effect at that moment.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");

		final PrintWriter writer = response.getWriter();
		writer.write("<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\">");
		writer.write("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
		writer.write("<title>");
		writer.write(escape(documentTitle(viewId, repositoryId)));
		writer.write("</title>");
		writer.write("<meta name=\"color-scheme\" content=\"");
		writer.write(colorScheme);
		writer.write("\"><meta name=\"rdf4j-workbench-theme-default\" content=\"");
		writer.write(escape(themeDefault));
		writer.write("\"><script src=\"");
		writer.write(escape(basePath));
		writer.write("/scripts/workbench-theme.js\"></script>");
		writer.write("<link rel=\"icon\" href=\"");
		writer.write(escape(basePath));
		writer.write("/favicon.ico\">");
		writer.write("<link rel=\"stylesheet\" href=\"");
		writer.write(escape(basePath));
		writer.write("/styles/workbench-refresh.css\">");
		writer.write("<link rel=\"stylesheet\" href=\"");
		writer.write(escape(basePath));
		writer.write("/styles/query.css\">");
		writer.write("<link rel=\"stylesheet\" href=\"");
		writer.write(escape(basePath));
		writer.write("/styles/yasqe.min.css\">");
		writer.write("<link rel=\"stylesheet\" href=\"");
		writer.write(escape(basePath));
		writer.write("/scripts/vendor/codemirror-5.65.21/codemirror.css\">");
		writer.write("</head>");
		writer.write("<body class=\"workbench-body\">");
		writer.write("<div id=\"workbench-app\" data-workbench-view=\"");
		writer.write(escape(viewId));
		writer.write("\" data-workbench-context-path=\"");
		writer.write(escape(request.getContextPath()));
		writer.write("\" data-workbench-base-path=\"");
		writer.write(escape(basePath));
		writer.write("\" data-workbench-fetch-page-model=\"true\"");
		if (initialPost != null) {
			writer.write(" data-workbench-initial-post=\"");
			// No escaping is needed here, since the URL-safe Base64 alphabet holds only letters,
			// digits, '-' and '_'.
			writer.write(initialPost);
			writer.write('\"');
		}
		if (initialModel != null) {
			writer.write(" data-workbench-initial-model=\"");
			writer.write(initialModel);
			writer.write('\"');
		}
		if (repositoryId != null) {
			writer.write(" data-workbench-repository-id=\"");
			writer.write(escape(repositoryId));
			writer.write('\"');
		}
		// The pattern match writes the attribute only when the value is a String; a null or any
		// other type skips it.
		if (request.getAttribute("org.eclipse.rdf4j.workbench.serverIdentity") instanceof final String serverIdentity) {
			writer.write(" data-workbench-server-identity=\"");
			writer.write(escape(serverIdentity));
			writer.write('\"');
		}
		if (request.getAttribute("org.eclipse.rdf4j.workbench.serverUser") instanceof final String serverUser) {
			writer.write(" data-workbench-server-user=\"");
			writer.write(escape(serverUser));
			writer.write('\"');
		}
		// Boolean.TRUE.equals is false for null or a non-Boolean value, so only an actual true
		// adds the flag.
		if (Boolean.TRUE.equals(request.getAttribute("org.eclipse.rdf4j.workbench.serverFixed"))) {
			writer.write(" data-workbench-server-fixed=\"true\"");
		}
		// Null when there is no config or servlet context, which leaves the menu attribute off.
		final String menu = encodeMenu(request, config);
		if (menu != null) {
			writer.write(" data-workbench-menu=\"");
			writer.write(menu);
			writer.write('\"');
		}
		writer.write("></div>");
		writer.write(
				"<noscript>JavaScript is required to use the RDF4J Workbench.</noscript>");
		writer.write("<script src=\"");
		writer.write(escape(basePath));
		writer.write("/scripts/workbenchApp.js\" defer></script>");
		writer.write("</body></html>");
	}

	/**
	 * Example: view "query" with repository "demo" gives "Query · demo — RDF4J Workbench". A null,
	 * blank or "NONE" repository drops the middle part, and a null or unlisted view gives just
	 * "RDF4J Workbench".
	 */
	static String documentTitle(final String viewId, final String repositoryId) {
		final String page = viewId == null ? null : SHORT_TITLES.get(viewId);
		if (page == null) {
			return APPLICATION_TITLE;
		}
		final boolean hasRepository = repositoryId != null && !repositoryId.isBlank() && !"NONE".equals(repositoryId);
		return page + (hasRepository ? " · " + repositoryId : "") + " — " + APPLICATION_TITLE;
	}

	/**
	 * Without a config or context this falls back to "system". A ServletException from the policy
	 * loader is wrapped, so callers only have to handle IOException.
	 */
	private static String getDeploymentThemeDefault(final ServletConfig config) throws IOException {
		if (config == null || config.getServletContext() == null) {
			return "system";
		}
		try {
			return WorkbenchPolicyLoader.getPolicy(config.getServletContext(), null).getDeploymentThemeDefault();
		} catch (final ServletException e) {
			throw new IOException("Unable to resolve the Workbench deployment theme", e);
		}
	}

	/**
	 * The policy's visible menu as URL-safe Base64 of its JSON: the groups in order, each with its items, whose hrefs
	 * are resolved by {@link WorkbenchPageUrl#resolveMenuHref}. Null with no config or context, as for the theme.
	 */
	private static String encodeMenu(final HttpServletRequest request, final ServletConfig config) throws IOException {
		if (config == null || config.getServletContext() == null) {
			return null;
		}
		final List<Map<String, Object>> groups = new ArrayList<>();
		try {
			for (final WorkbenchPolicy.MenuGroup group : WorkbenchPolicyLoader
				.getPolicy(config.getServletContext(), null)
				.getVisibleMenuGroups()) {
				final List<Map<String, String>> items = new ArrayList<>();
				for (final WorkbenchPolicy.MenuItem item : group.getItems()) {
					// Map.of throws NullPointerException on a null value, so every item needs a
					// non-null id, label, icon and resolved href. The same holds for groups below.
					items.add(Map.of("id", item.getId(), "label", item.getLabel(), "icon", item.getIcon(), "href",
							WorkbenchPageUrl.resolveMenuHref(request, item.getId(), item.getHref())));
				}
				groups.add(Map.of("id", group.getId(), "label", group.getLabel(), "icon", group.getIcon(), "items",
						items));
			}
		} catch (final ServletException e) {
			throw new IOException("Unable to resolve the Workbench menu", e);
		}
		// The result is a JSON array of group objects in policy order, encoded the same way as the
		// other payloads.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(JSON_MAPPER.writeValueAsBytes(groups));
	}

	/**
	 * Example: context "/ctx/" with init value " wb/ " gives "/ctx" plus "/wb/", and the final
	 * trim makes "/ctx/wb". With no init value, a root context of "" yields "", so assets resolve
	 * to "/scripts/...".
	 */
	private static String getBasePath(final HttpServletRequest request, final ServletConfig config) {
		final String configuredPath = config == null ? null : config.getInitParameter(WORKBENCH_BASE_PATH);
		// A null context path is treated as the root context.
		String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
		if (contextPath.endsWith("/")) {
			contextPath = contextPath.substring(0, contextPath.length() - 1);
		}
		final String basePath;
		if (configuredPath == null || configuredPath.isBlank()) {
			basePath = contextPath;
		} else {
			final String mountPath = configuredPath.trim();
			basePath = contextPath + (mountPath.startsWith("/") ? mountPath : "/" + mountPath);
		}
		// Only one trailing slash is removed, which keeps appended paths like "/favicon.ico" from
		// doubling the separator.
		if (basePath.endsWith("/")) {
			return basePath.substring(0, basePath.length() - 1);
		}
		return basePath;
	}

	/**
	 * The LinkedHashMap keeps the request map's iteration order, and a null values array becomes
	 * an empty list. Example: ?query=a&query=b gives {"query":["a","b"]} before encoding.
	 */
	private static String encodeParameters(final Map<String, String[]> parameterMap) throws IOException {
		final Map<String, List<String>> parameters = new LinkedHashMap<>();
		parameterMap.forEach((name, values) -> {
			final List<String> copy = new ArrayList<>(values == null ? 0 : values.length);
			if (values != null) {
				for (final String value : values) {
					copy.add(value);
				}
			}
			parameters.put(name, copy);
		});
		final byte[] json = JSON_MAPPER.writeValueAsBytes(parameters);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json);
	}

	/**
	 * Null becomes an empty string. '&' is replaced first so the entities added by the later
	 * replacements are not escaped twice. Single quotes are left alone, since every attribute here
	 * is wrapped in double quotes.
	 */
	private static String escape(final String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;")
			.replace("\"", "&quot;")
			.replace("<", "&lt;")
			.replace(">", "&gt;");
	}

}
