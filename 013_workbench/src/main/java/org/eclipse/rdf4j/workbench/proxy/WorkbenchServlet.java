/*
 * Splits the path info into a repository id and a route, then answers in one of four ways: a
 * redirect to a landing page, an error or hidden page, an HTML shell, or a hand-off to a page
 * servlet. Page servlets are built by page() from the route table and cached per repository and
 * route. Each cache entry keeps the Repository object it was built for, so a repository that comes
 * back as a new object gets a fresh page. page() and destroy() are synchronized because the cache
 * is a plain HashMap.
 */
package org.eclipse.rdf4j.workbench.proxy;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.app.AppConfiguration;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.manager.RepositoryInfo;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.eclipse.rdf4j.workbench.base.TransformationServlet;
import org.eclipse.rdf4j.workbench.base.WorkbenchHtmlShell;
import org.eclipse.rdf4j.workbench.base.WorkbenchViewRegistry;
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
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchNamespaceMetadataServlet;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPageUrl;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicy;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicyLoader;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicyResponse;
import org.eclipse.rdf4j.workbench.util.WorkbenchPageProtocol;

/**
 * The workbench of one server for one session: dispatches {@code /<repositoryId|NONE>/<route>} to the route's page,
 * bound to that repository. Pages are made once per repository and route, and destroyed with this servlet. A route that
 * the {@link WorkbenchPolicy} hides answers as hidden, a repository without a route goes to the policy's landing page.
 * A browser's GET (that asks for HTML, not for page data or a result format) gets the HTML shell of the page's view;
 * the app in the shell then asks for the page data.
 */
public class WorkbenchServlet extends HttpServlet {

	/**
	 * Path segment for "no repository"; an empty path info is treated the same way.
	 */
	static final String NO_REPOSITORY = "NONE";

	/**
	 * Maps each route to a factory that builds a new page on each call. A key may contain a slash,
	 * as in "_internal/namespaces", because the route is everything after the first path segment.
	 * A route missing from this map answers 404.
	 */
	private static final Map<String, Supplier<TransformationServlet>> ROUTES = Map.ofEntries(
			Map.entry("repositories", RepositoriesServlet::new),
			Map.entry("info", InfoServlet::new),
			Map.entry("information", InformationServlet::new),
			Map.entry("summary", SummaryServlet::new),
			Map.entry("config", ConfigServlet::new),
			Map.entry("add", AddServlet::new),
			Map.entry("create", CreateServlet::new),
			Map.entry("delete", DeleteServlet::new),
			Map.entry("namespaces", NamespacesServlet::new),
			Map.entry("contexts", ContextsServlet::new),
			Map.entry("types", TypesServlet::new),
			Map.entry("explore", ExploreServlet::new),
			Map.entry("graph", GraphServlet::new),
			Map.entry("query", QueryServlet::new),
			Map.entry("saved-queries", SavedQueriesServlet::new),
			Map.entry("update", UpdateServlet::new),
			Map.entry("export", ExportServlet::new),
			Map.entry("remove", RemoveServlet::new),
			Map.entry("clear", ClearServlet::new),
			Map.entry("_internal/namespaces", WorkbenchNamespaceMetadataServlet::new));

	/** Routes that work without a repository. */
	private static final Set<String> SERVER_ROUTES = Set.of("repositories", "create", "info", "information");

	private final RepositoryManager manager;
	private final AppConfiguration appConfig;
	private final ServletConfig servletConfig;
	/**
	 * Cache keyed by repositoryId + "/" + route; only touched inside synchronized methods.
	 */
	private final Map<String, Page> pages = new HashMap<>();

	/**
	 * The servlet config is used both to find the policy's context and to init every page this
	 * servlet builds.
	 */
	public WorkbenchServlet(RepositoryManager manager, AppConfiguration appConfig, ServletConfig servletConfig) {
		this.manager = manager;
		this.appConfig = appConfig;
		this.servletConfig = servletConfig;
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Example: "/people/explore/" gives slash=7, repositoryId "people" and route "explore/",
		// which the loop trims to "explore". "/people" gives slash=-1 and an empty route. An empty
		// path gives NONE and an empty route.
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		int slash = path.indexOf('/', 1);
		String repositoryId = path.isEmpty() ? NO_REPOSITORY : path.substring(1, slash < 0 ? path.length() : slash);
		String route = slash < 0 ? "" : path.substring(slash + 1);
		// Only trailing slashes are stripped, so "query//" matches "query", but inner slashes
		// stay.
		while (route.endsWith("/")) {
			route = route.substring(0, route.length() - 1);
		}
		// The policy is looked up again on every request, not kept in a field.
		WorkbenchPolicy policy = WorkbenchPolicyLoader.getPolicy(servletConfig.getServletContext(), appConfig);
		if (route.isEmpty()) {
			// The landing context depends on whether a repository was named. A null landing means
			// the policy shows nothing there.
			String landing = policy.selectLandingPath(NO_REPOSITORY.equals(repositoryId)
					? WorkbenchPolicy.LandingContext.WORKBENCH
					: WorkbenchPolicy.LandingContext.REPOSITORY, null);
			if (landing == null) {
				WorkbenchPolicyResponse.sendHiddenPage(resp);
			} else {
				// Landing paths are prefixed with the repository id when there is one; a landing
				// of "/summary" for "people" becomes "/people/summary".
				resp.sendRedirect(WorkbenchPageUrl.resolveWorkbenchPath(req,
						NO_REPOSITORY.equals(repositoryId) ? landing : "/" + repositoryId + landing));
			}
			return;
		}
		// && binds tighter than ||, so this is: unknown route, or a repository-only route under
		// NONE, such as "/NONE/query". Both answer 404 before any page is built.
		if (!ROUTES.containsKey(route) || NO_REPOSITORY.equals(repositoryId) && !SERVER_ROUTES.contains(route)) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No page at " + path);
			return;
		}
		TransformationServlet page;
		try {
			// Runtime failures while reading the repository or building the page answer 503 with
			// their message; a ServletException from init still propagates.
			page = page(repositoryId, route);
		} catch (RuntimeException e) {
			resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
			return;
		}
		// Null means the manager holds no configuration for this id.
		if (page == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such repository: " + repositoryId);
			return;
		}
		// Checked only after the page exists, because the policy also needs the page's class. The
		// path checked is servlet path plus path info, e.g. "/workbench/people/query".
		if (!policy.isRouteAllowed(req.getServletPath() + path, page.getClass())) {
			WorkbenchPolicyResponse.sendHiddenPage(resp);
			return;
		}
		req.setAttribute(WorkbenchPageProtocol.REPOSITORY_ID_ATTRIBUTE, repositoryId);
		// HTML navigation goes to the shell only when the request does not ask for page data. The
		// query-execution shell is tried first and is not limited to GET. The general shell needs
		// both the navigable view and the request-specific view, and only a GET gets it. Anything
		// else falls through to the page.
		if (WorkbenchPageProtocol.requestsHtmlNavigation(req) && !WorkbenchPageProtocol.requestsPageData(req)) {
			Optional<String> view = WorkbenchViewRegistry.navigableViewId(page.getClass());
			if (view.isPresent() && WorkbenchPageProtocol.requestsQueryExecutionPostShell(req)) {
				WorkbenchHtmlShell.writeQueryExecutionShell(req, resp, servletConfig, view.get());
				return;
			}
			view = view.flatMap(id -> WorkbenchViewRegistry.pageRequestViewId(page.getClass(), req));
			if (view.isPresent() && "GET".equals(req.getMethod())) {
				WorkbenchHtmlShell.write(req, resp, servletConfig, view.get());
				return;
			}
		}
		// The namespace-metadata page gets a fixed view id instead of its route
		// "_internal/namespaces".
		req.setAttribute(WorkbenchPageProtocol.PAGE_VIEW_ID_ATTRIBUTE,
				page instanceof WorkbenchNamespaceMetadataServlet ? "namespace-metadata" : route);
		// Runs outside the synchronized block, so one cached page can serve several requests at
		// once.
		page.service(req, resp);
	}

	/**
	 * Pairs a page with the Repository it was bound to; page() compares them by identity.
	 */
	private record Page(TransformationServlet servlet, Repository repository) {
	}

	/**
	 * Returns null for an unknown repository id. The configuration and repository are fetched on
	 * every call, cached or not, because the identity check needs the current Repository object.
	 */
	private synchronized TransformationServlet page(String repositoryId, String route) throws ServletException {
		RepositoryInfo info = null;
		Repository repository = null;
		if (!NO_REPOSITORY.equals(repositoryId)) {
			RepositoryConfig config = manager.getRepositoryConfig(repositoryId);
			if (config == null) {
				return null;
			}
			// Readable and writable are always set true here, whatever the repository is.
			info = new RepositoryInfo();
			info.setId(config.getID());
			info.setDescription(config.getTitle());
			info.setReadable(true);
			info.setWritable(true);
			repository = manager.getRepository(repositoryId);
		}
		// E.g. "people/explore" or "NONE/create". For NONE the repository is null on both sides,
		// so a server page, once built, is reused until destroy().
		String key = repositoryId + "/" + route;
		Page page = pages.get(key);
		// A repository that was deleted and created again is a new object: its pages are made anew.
		if (page != null && page.repository() == repository) {
			return page.servlet();
		}
		// The stale page is destroyed before its replacement is built.
		if (page != null) {
			page.servlet().destroy();
		}
		// The page is bound to the repository and app configuration before init. It enters the
		// cache only after init returns.
		TransformationServlet servlet = ROUTES.get(route).get();
		servlet.setRepository(manager, info, repository);
		servlet.setAppConfig(appConfig);
		servlet.init(servletConfig);
		pages.put(key, new Page(servlet, repository));
		return servlet;
	}

	@Override
	public synchronized void destroy() {
		pages.values().forEach(page -> page.servlet().destroy());
		pages.clear();
	}
}
