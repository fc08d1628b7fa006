package org.eclipse.rdf4j.workbench.base;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Optional;

import org.eclipse.rdf4j.workbench.commands.AddServlet;
import org.eclipse.rdf4j.workbench.commands.ClearServlet;
import org.eclipse.rdf4j.workbench.commands.ConfigServlet;
import org.eclipse.rdf4j.workbench.commands.ContextsServlet;
import org.eclipse.rdf4j.workbench.commands.CreateServlet;
import org.eclipse.rdf4j.workbench.commands.DeleteServlet;
import org.eclipse.rdf4j.workbench.commands.ExploreServlet;
import org.eclipse.rdf4j.workbench.commands.ExportServlet;
import org.eclipse.rdf4j.workbench.commands.GraphServlet;
import org.eclipse.rdf4j.workbench.commands.InfoServlet;
import org.eclipse.rdf4j.workbench.commands.InformationServlet;
import org.eclipse.rdf4j.workbench.commands.NamespacesServlet;
import org.eclipse.rdf4j.workbench.commands.QueryServlet;
import org.eclipse.rdf4j.workbench.commands.RemoveServlet;
import org.eclipse.rdf4j.workbench.commands.RepositoriesServlet;
import org.eclipse.rdf4j.workbench.commands.SavedQueriesServlet;
import org.eclipse.rdf4j.workbench.commands.SummaryServlet;
import org.eclipse.rdf4j.workbench.commands.TypesServlet;
import org.eclipse.rdf4j.workbench.commands.UpdateServlet;
import org.eclipse.rdf4j.workbench.proxy.WorkbenchGateway;
import org.eclipse.rdf4j.workbench.proxy.WorkbenchServlet;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchNamespaceMetadataServlet;
import org.eclipse.rdf4j.workbench.util.WorkbenchQueryProtocol;

/**
 * Maps servlet classes to shell view identifiers. Classes that are not listed (and do not extend a listed class) have
 * no view.
 */
public final class WorkbenchViewRegistry {

	/**
	 * Keys are exact classes; subclasses are resolved by findView walking the superclass chain.
	 * Two servlets share the "server" id. Map.ofEntries rejects duplicate keys when the class is
	 * initialized.
	 */
	private static final Map<Class<?>, View> VIEWS = Map.ofEntries(
			Map.entry(SummaryServlet.class, new View("summary", true)),
			Map.entry(InfoServlet.class, new View("info", false)),
			Map.entry(InformationServlet.class, new View("information", true)),
			Map.entry(RepositoriesServlet.class, new View("repositories", true)),
			Map.entry(CreateServlet.class, new View("create", true)),
			Map.entry(DeleteServlet.class, new View("delete", true)),
			Map.entry(ConfigServlet.class, new View("config", true)),
			Map.entry(NamespacesServlet.class, new View("namespaces", true)),
			Map.entry(WorkbenchNamespaceMetadataServlet.class, new View("namespace-metadata", false)),
			Map.entry(ContextsServlet.class, new View("contexts", true)),
			Map.entry(TypesServlet.class, new View("types", true)),
			Map.entry(ExploreServlet.class, new View("explore", true)),
			Map.entry(GraphServlet.class, new View("graph", true)),
			Map.entry(QueryServlet.class, new View("query", true)),
			Map.entry(SavedQueriesServlet.class, new View("saved-queries", true)),
			Map.entry(ExportServlet.class, new View("export", true)),
			Map.entry(AddServlet.class, new View("add", true)),
			Map.entry(RemoveServlet.class, new View("remove", true)),
			Map.entry(ClearServlet.class, new View("clear", true)),
			Map.entry(UpdateServlet.class, new View("update", true)),
			Map.entry(WorkbenchServlet.class, new View("server", true)),
			Map.entry(WorkbenchGateway.class, new View("server", true)));

	private WorkbenchViewRegistry() {
	}

	/**
	 * Resolves a registered servlet class or one of its subclasses to its view identifier, or reports that it has
	 * none.
	 */
	public static Optional<String> viewId(final Class<?> servletType) {
		// The nearest registered ancestor wins. An unregistered type or null gives empty.
		return findView(servletType).map(View::id);
	}

	/**
	 * Resolves a route to a registered view identifier. Leading and trailing slashes are ignored.
	 */
	public static Optional<String> viewIdForRoute(final String route) {
		if (route == null || route.isBlank()) {
			return Optional.empty();
		}
		// For example, " /query/ " gives "query". Inner slashes are kept, so "repo/query" matches
		// nothing.
		String normalizedRoute = route.trim();
		while (normalizedRoute.startsWith("/")) {
			normalizedRoute = normalizedRoute.substring(1);
		}
		while (normalizedRoute.endsWith("/")) {
			normalizedRoute = normalizedRoute.substring(0, normalizedRoute.length() - 1);
		}
		// Linear scan over the ids. Duplicate ids such as "server" resolve the same way, whichever
		// entry matches.
		for (final View view : VIEWS.values()) {
			if (view.id()
				.equals(normalizedRoute)) {
				return Optional.of(view.id());
			}
		}
		return Optional.empty();
	}

	/**
	 * Resolves a registered servlet class to its view identifier only when that view is navigable.
	 */
	public static Optional<String> navigableViewId(final Class<?> servletType) {
		return findView(servletType)
			.filter(View::navigable)
			.map(View::id);
	}

	/**
	 * Resolves the view identifier for a page request. For the query servlet, requests with a non-edit action or a
	 * non-blank query yield no view, unless the request is a query page prefill.
	 */
	public static Optional<String> pageRequestViewId(final Class<?> servletType,
			final jakarta.servlet.http.HttpServletRequest request) {
		final Optional<View> view = findView(servletType);
		// Unregistered types return here, before any query-servlet checks.
		if (view.isEmpty()) {
			return view.map(View::id);
		}
		final String action = request.getParameter("action");
		// The prefill check must come first. A prefill request with action=exec would otherwise
		// fall into the non-edit branch and lose its view.
		if (QueryServlet.class.isAssignableFrom(servletType) && requestsQueryPagePrefill(request)) {
			return view.map(View::id);
		} else if (QueryServlet.class.isAssignableFrom(servletType) && action != null && !"edit".equals(action)) {
			return Optional.empty();
		} else if (QueryServlet.class.isAssignableFrom(servletType) && "edit".equals(action)) {
			return view.map(View::id);
		} else if (QueryServlet.class.isAssignableFrom(servletType)) {
			// Only the last "query" value decides. A missing or blank query keeps the view, so the
			// editor opens empty.
			final String[] queryValues = request.getParameterValues("query");
			if (queryValues != null && queryValues.length > 0 && queryValues[queryValues.length - 1] != null
					&& !queryValues[queryValues.length - 1].isBlank()) {
				return Optional.empty();
			}
		}
		return view.map(View::id);
	}

	/**
	 * Determines whether a request asks for the query page prefilled with a query: a GET negotiating query protocol
	 * version 1, with no action or {@code action=exec}, no explain parameter and a non-blank query.
	 */
	public static boolean requestsQueryPagePrefill(final jakarta.servlet.http.HttpServletRequest request) {
		// The method is compared case-insensitively, and only negotiated version 1 qualifies.
		if (!"GET".equalsIgnoreCase(request.getMethod())
				|| WorkbenchQueryProtocol.negotiateVersion(request) != 1) {
			return false;
		}
		final String action = lastValue(request, "action");
		// An empty action counts as absent.
		if (action != null && !action.isEmpty() && !"exec".equals(action)) {
			return false;
		}
		final String explain = lastValue(request, "explain");
		if (explain != null && !explain.isEmpty()) {
			return false;
		}
		final String query = lastValue(request, "query");
		return query != null && !query.isBlank();
	}

	/**
	 * Repeated parameters resolve to the last value. Returns null when the parameter is absent or
	 * has no values.
	 */
	private static String lastValue(final jakarta.servlet.http.HttpServletRequest request, final String name) {
		final String[] values = request.getParameterValues(name);
		return values == null || values.length == 0 ? null : values[values.length - 1];
	}

	/**
	 * Query {@code get} and {@code explain} requests are not wrapped in the page shell.
	 */
	public static boolean bypassesPageShell(final Class<?> servletType,
			final jakarta.servlet.http.HttpServletRequest request) {
		if (!QueryServlet.class.isAssignableFrom(servletType)) {
			return false;
		}
		final String action = request.getParameter("action");
		// Exact, case-sensitive match. Every other action, or none, is shell-wrapped.
		return "get".equals(action) || "explain".equals(action);
	}

	private static Optional<View> findView(final Class<?> servletType) {
		// Only superclasses are consulted, not interfaces. The loop stops at Object, whose
		// superclass is null.
		for (Class<?> candidate = servletType; candidate != null; candidate = candidate.getSuperclass()) {
			final View view = VIEWS.get(candidate);
			if (view != null) {
				return Optional.of(view);
			}
		}
		return Optional.empty();
	}

	/**
	 * Non-navigable views still resolve through viewId but are hidden by navigableViewId.
	 */
	private record View(String id, boolean navigable) {
	}

}
