package org.eclipse.rdf4j.workbench.proxy;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.eclipse.rdf4j.common.app.AppConfiguration;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.eclipse.rdf4j.workbench.security.WorkbenchSessionState;

/**
 * Front servlet of the workbench, mapped to a path ending in {@code /*}. Each session keeps its own
 * {@link WorkbenchServlet} for the co-hosted server in its {@link WorkbenchSessionState}; a request leases it for its
 * duration. The bare mount redirects to the repository list.
 */
public class WorkbenchGateway extends HttpServlet {

	private static final String SERVER = "local";

	private static final String SESSION_STATE = WorkbenchGateway.class.getName() + ".state";

	private final RepositoryManager manager;
	private final AppConfiguration appConfig;

	public WorkbenchGateway(RepositoryManager manager, AppConfiguration appConfig) {
		this.manager = manager;
		this.appConfig = appConfig;
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		if (path == null || "/".equals(path)) {
			resp.sendRedirect(req.getContextPath() + req.getServletPath() + "/" + WorkbenchServlet.NO_REPOSITORY
					+ "/repositories");
			return;
		}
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
