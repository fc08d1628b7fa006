package org.eclipse.rdf4j.workbench.proxy;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.eclipse.rdf4j.common.app.AppConfiguration;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.eclipse.rdf4j.workbench.proxy.config.InvalidWorkbenchPolicyException;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchFallbackNamespacesServlet;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPageUrl;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicy;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicyLoader;
import org.eclipse.rdf4j.workbench.proxy.config.WorkbenchPolicyResponse;
import org.eclipse.rdf4j.workbench.security.WorkbenchSessionState;
import org.eclipse.rdf4j.workbench.util.WorkbenchPageProtocol;

/**
 * Front servlet of the workbench, mapped to a path ending in {@code /*}. Each session keeps its own
 * {@link WorkbenchServlet} for the co-hosted server in its {@link WorkbenchSessionState}; a request leases it for its
 * duration. Every request first loads the {@link WorkbenchPolicy}: an invalid policy file answers 503, the bare mount
 * redirects to the policy's landing page, and {@code <mount>/_internal/namespaces} answers the policy's fallback
 * namespaces.
 */
public class WorkbenchGateway extends HttpServlet {

	private static final String SERVER = "local";

	private static final String SESSION_STATE = WorkbenchGateway.class.getName() + ".state";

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
		req.setAttribute(WorkbenchPageProtocol.SERVER_IDENTITY_ATTRIBUTE, SERVER);
		HttpSession session = req.getSession(true);
		WorkbenchSessionState state;
		synchronized (session) {
			state = (WorkbenchSessionState) session.getAttribute(SESSION_STATE);
			if (state == null) {
				state = new WorkbenchSessionState();
				session.setAttribute(SESSION_STATE, state);
			}
		}
		try (WorkbenchSessionState.Lease lease = state.acquire(SERVER, null,
				() -> new WorkbenchServlet(manager, appConfig, getServletConfig()))) {
			lease.servlet().service(req, resp);
		}
	}
}
