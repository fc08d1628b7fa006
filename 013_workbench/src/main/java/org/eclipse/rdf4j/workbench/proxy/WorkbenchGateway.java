package org.eclipse.rdf4j.workbench.proxy;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.eclipse.rdf4j.common.app.AppConfiguration;
import org.eclipse.rdf4j.http.protocol.UnauthorizedException;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.repository.manager.RemoteRepositoryManager;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.eclipse.rdf4j.workbench.base.WorkbenchHtmlShell;
import org.eclipse.rdf4j.workbench.base.WorkbenchViewRegistry;
import org.eclipse.rdf4j.workbench.proxy.config.InvalidWorkbenchPolicyException;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchFallbackNamespacesServlet;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPageUrl;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicy;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicyLoader;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicyResponse;
import org.eclipse.rdf4j.workbench.security.WorkbenchSessionState;
import org.eclipse.rdf4j.workbench.util.SavedQueryIdentity;
import org.eclipse.rdf4j.workbench.util.ServerCredentials;
import org.eclipse.rdf4j.workbench.util.TupleResultBuilder;
import org.eclipse.rdf4j.workbench.util.WorkbenchPageProtocol;
import org.eclipse.rdf4j.workbench.util.WorkbenchPageResultWriter;

/**
 * Front servlet of the workbench, mapped to a path ending in {@code /*}. Each session works on one server, by default
 * the co-hosted one, and keeps its own {@link WorkbenchServlet} per server and credentials in its
 * {@link WorkbenchSessionState}; a request leases it for its duration. Every request first loads the
 * {@link WorkbenchPolicy}: an invalid policy file answers 503, the bare mount redirects to the policy's landing page,
 * and {@code <mount>/_internal/namespaces} answers the policy's fallback namespaces. The Connection page
 * ({@code NONE/server}) shows the session's server and user; a POST of a server URL and the Connection form's
 * credentials moves the session to that server, once it answers and accepts them, and an empty URL back to the
 * co-hosted one.
 */
public class WorkbenchGateway extends HttpServlet {

	private static final String SERVER = "local";

	private static final String SESSION_STATE = WorkbenchGateway.class.getName() + ".state";

	private static final String SESSION_SERVER = WorkbenchGateway.class.getName() + ".server";

	private static final String CONNECTION_PATH = "/" + WorkbenchServlet.NO_REPOSITORY + "/server";

	/** The server that a session works on: its URL ({@link #SERVER} for the co-hosted one) and credentials. */
	private record Connection(String server, ServerCredentials.Credentials credentials) {
	}

	private final RepositoryManager manager;
	private final AppConfiguration appConfig;

	private final WorkbenchFallbackNamespacesServlet fallbackNamespaces = new WorkbenchFallbackNamespacesServlet();

	public WorkbenchGateway(RepositoryManager manager, AppConfiguration appConfig) {
		this.manager = manager;
		this.appConfig = appConfig;
	}

	@Override
	public void init() throws ServletException {
		fallbackNamespaces.init(getServletConfig());
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		WorkbenchPolicy policy;
		try {
			policy = WorkbenchPolicyLoader.getPolicy(getServletContext(), appConfig);
		} catch (InvalidWorkbenchPolicyException e) {
			WorkbenchPolicyResponse.sendInvalidPolicy(resp, e);
			return;
		}
		String path = req.getPathInfo();
		if (path == null || "/".equals(path)) {
			String landing = policy.selectLandingPath(WorkbenchPolicy.LandingContext.WORKBENCH, null);
			if (landing == null) {
				WorkbenchPolicyResponse.sendDisabledLanding(resp);
			} else {
				resp.sendRedirect(WorkbenchPageUrl.resolveWorkbenchPath(req, landing));
			}
			return;
		}
		if (WorkbenchPolicy.INTERNAL_NAMESPACES_PATH.equals(path)) {
			fallbackNamespaces.service((ServletRequest) req, resp);
			return;
		}
		HttpSession session = req.getSession(true);
		WorkbenchSessionState state;
		Connection connection;
		synchronized (session) {
			state = (WorkbenchSessionState) session.getAttribute(SESSION_STATE);
			if (state == null) {
				state = new WorkbenchSessionState();
				session.setAttribute(SESSION_STATE, state);
			}
			connection = session.getAttribute(SESSION_SERVER) instanceof Connection current ? current
					: new Connection(SERVER, null);
		}
		bind(req, connection);
		if (CONNECTION_PATH.equals(path.replaceAll("/+$", ""))) {
			if (!policy.isRouteAllowed(req.getServletPath() + path, getClass())) {
				WorkbenchPolicyResponse.sendHiddenPage(resp);
			} else if ("POST".equals(req.getMethod())) {
				connect(req, resp, session);
			} else {
				showConnection(req, resp, connection);
			}
			return;
		}
		try (WorkbenchSessionState.Lease lease = state.acquire(connection.server(),
				SavedQueryIdentity.owner(req, appConfig), () -> new WorkbenchServlet(
						SERVER.equals(connection.server()) ? manager : remote(connection), appConfig,
						getServletConfig()))) {
			lease.servlet().service(req, resp);
		}
	}

	private static void bind(HttpServletRequest req, Connection connection) {
		ServerCredentials.bindRequest(req, connection.credentials());
		req.setAttribute(WorkbenchPageProtocol.SERVER_IDENTITY_ATTRIBUTE, connection.server());
		String user = ServerCredentials.userName(req);
		if (!user.isEmpty()) {
			req.setAttribute(WorkbenchPageProtocol.SERVER_USER_ATTRIBUTE, user);
		}
	}

	private static RemoteRepositoryManager remote(Connection connection) {
		RemoteRepositoryManager remote = new RemoteRepositoryManager(connection.server());
		if (connection.credentials() != null) {
			remote.setUsernameAndPassword(connection.credentials().userName(), connection.credentials().password());
		}
		return remote;
	}

	/** The Connection page: the HTML shell for a browser, else the session's server and user as page data. */
	private void showConnection(HttpServletRequest req, HttpServletResponse resp, Connection connection)
			throws IOException {
		WorkbenchPageProtocol.configureDynamicPageResponse(resp);
		req.setAttribute(WorkbenchPageProtocol.REPOSITORY_ID_ATTRIBUTE, WorkbenchServlet.NO_REPOSITORY);
		String view = WorkbenchViewRegistry.navigableViewId(getClass()).orElseThrow();
		if (WorkbenchPageProtocol.requestsHtmlNavigation(req) && !WorkbenchPageProtocol.requestsPageData(req)) {
			WorkbenchHtmlShell.write(req, resp, getServletConfig(), view);
			return;
		}
		TupleResultBuilder builder = new TupleResultBuilder(pageData(resp, view), SimpleValueFactory.getInstance());
		builder.start("server", "user");
		builder.result(connection.server(), ServerCredentials.userName(req));
		builder.end();
	}

	/**
	 * Moves the session to the posted server when it answers and accepts the posted credentials; an empty server, or
	 * the co-hosted server's identity, moves it back. A failure answers its message and leaves the session where it
	 * was.
	 */
	private void connect(HttpServletRequest req, HttpServletResponse resp, HttpSession session) throws IOException {
		WorkbenchPageProtocol.configureDynamicPageResponse(resp);
		String server = req.getParameter("server") == null ? "" : req.getParameter("server").trim();
		Connection connection;
		try {
			connection = server.isEmpty() || SERVER.equals(server) ? new Connection(SERVER, null)
					: new Connection(server,
							ServerCredentials.fromConnectionForm(req.getParameter(ServerCredentials.COOKIE)));
		} catch (IllegalArgumentException e) {
			fail(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		try {
			if (!SERVER.equals(connection.server())) {
				remote(connection).init();
			}
		} catch (UnauthorizedException e) {
			fail(resp, HttpServletResponse.SC_UNAUTHORIZED, "The server " + server + " refused the credentials: "
					+ e.getMessage());
			return;
		} catch (RuntimeException e) {
			fail(resp, HttpServletResponse.SC_BAD_GATEWAY, "The server " + server + " can't be used: "
					+ e.getMessage());
			return;
		}
		synchronized (session) {
			session.setAttribute(SESSION_SERVER, connection);
		}
		resp.setHeader(WorkbenchPageProtocol.WRITE_RESULT_HEADER, WorkbenchPageProtocol.WRITE_DONE);
		TupleResultBuilder builder = new TupleResultBuilder(pageData(resp, "server"),
				SimpleValueFactory.getInstance());
		builder.metadata(WorkbenchPageProtocol.WRITE_RESULT_METADATA, WorkbenchPageProtocol.WRITE_DONE);
		builder.metadata(WorkbenchPageProtocol.WRITE_LOCATION_METADATA,
				"/" + WorkbenchServlet.NO_REPOSITORY + "/repositories");
		builder.start();
		builder.end();
	}

	private static void fail(HttpServletResponse resp, int status, String message) throws IOException {
		resp.setStatus(status);
		pageData(resp, "server").error(status, message);
	}

	private static WorkbenchPageResultWriter pageData(HttpServletResponse resp, String view) throws IOException {
		resp.setContentType(WorkbenchPageProtocol.CONTENT_TYPE);
		WorkbenchPageResultWriter writer = new WorkbenchPageResultWriter(resp.getOutputStream());
		writer.view(view);
		return writer;
	}
}
