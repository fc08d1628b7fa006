package org.eclipse.rdf4j.workbench.security;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.SessionCookieConfig;

import java.util.Objects;

/**
 * Adds explicit SameSite session-cookie policy when deployment metadata omitted it.
 */
public final class WorkbenchSessionCookieInitializer implements ServletContextListener {

	private final String sameSite;

	/** Creates a Lax policy. */
	public WorkbenchSessionCookieInitializer() {
		this("Lax");
	}

	/** Creates an initializer with an explicit SameSite value. */
	public WorkbenchSessionCookieInitializer(String sameSite) {
		// Null is rejected here; the value itself is not validated.
		this.sameSite = Objects.requireNonNull(sameSite, "sameSite");
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		initialize(event.getServletContext());
	}

	/** Applies the configured policy unless the deployment already declared one. */
	public void initialize(ServletContext context) {
		SessionCookieConfig cookies = context.getSessionCookieConfig();
		// A SameSite value the deployment already declared is left unchanged. The container
		// accepts this only during context initialization.
		if (cookies.getAttribute("SameSite") == null) {
			cookies.setAttribute("SameSite", sameSite);
		}
	}
}
