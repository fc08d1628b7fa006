package org.eclipse.rdf4j.tools.serverboot;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.rdf4j.common.app.AppConfiguration;
import org.eclipse.rdf4j.http.server.compression.HttpCompressionFilter;
import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;
import org.eclipse.rdf4j.workbench.proxy.WorkbenchGateway;
import org.eclipse.rdf4j.workbench.security.WorkbenchCsrfFilter;
import org.eclipse.rdf4j.workbench.security.WorkbenchSessionCookieInitializer;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;

/**
 * Start of the server: runs the embedded servlet server. The configuration classes in {@code config} are registered
 * in {@code META-INF/spring.factories}.
 */
@SpringBootApplication
public class ServerBootApplication {

	public static void main(String[] args) {
		SpringApplication.run(ServerBootApplication.class, args);
	}

	/**
	 * Decompresses request bodies and compresses responses by Accept-Encoding, in front of every other filter.
	 */
	@Bean
	public FilterRegistrationBean<HttpCompressionFilter> httpCompressionFilter() {
		FilterRegistrationBean<HttpCompressionFilter> registration = new FilterRegistrationBean<>(
				new HttpCompressionFilter());
		registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
		return registration;
	}

	/**
	 * The server's repositories, in the data directory of the application "Server" (below the folder that the system
	 * property {@code rdf4j.appdata.basedir} names, else {@code ~/.rdf4j}).
	 */
	@Bean(destroyMethod = "shutDown")
	public LocalRepositoryManager repositoryManager() throws IOException {
		AppConfiguration server = new AppConfiguration("Server", "Server");
		server.init(false);
		LocalRepositoryManager manager = new LocalRepositoryManager(server.getDataDir());
		manager.init();
		return manager;
	}

	/**
	 * The web workbench on this server's repositories, under {@code /workbench}.
	 */
	@Bean
	public ServletRegistrationBean<WorkbenchGateway> workbench(LocalRepositoryManager repositoryManager)
			throws IOException {
		AppConfiguration workbench = new AppConfiguration("Workbench", "Workbench");
		workbench.init(false);
		ServletRegistrationBean<WorkbenchGateway> registration = new ServletRegistrationBean<>(
				new WorkbenchGateway(repositoryManager, workbench), "/workbench/*");
		// the pages' HTML shell links its scripts and styles below this path
		registration.addInitParameter("workbenchBasePath", "/workbench");
		return registration;
	}

	/**
	 * The files that the workbench's HTML shell links (scripts, styles, icon), from the class path's {@code workbench/}
	 * folder at their path below {@code /workbench}.
	 */
	@Bean
	public ServletRegistrationBean<HttpServlet> workbenchFiles() {
		HttpServlet files = new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
				String type = req.getServletContext().getMimeType(path);
				URL file = type == null || path.contains("..") ? null : ServerBootApplication.class.getResource(path);
				if (file == null) {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				resp.setContentType(type);
				try (InputStream in = file.openStream()) {
					in.transferTo(resp.getOutputStream());
				}
			}
		};
		ServletRegistrationBean<HttpServlet> registration = new ServletRegistrationBean<>(files,
				"/workbench/scripts/*", "/workbench/styles/*", "/workbench/favicon.ico");
		registration.setName("workbenchFiles");
		return registration;
	}

	/**
	 * Refuses unsafe workbench requests that lack the session's CSRF token or come from another origin.
	 */
	@Bean
	public FilterRegistrationBean<WorkbenchCsrfFilter> workbenchCsrfFilter() {
		FilterRegistrationBean<WorkbenchCsrfFilter> registration = new FilterRegistrationBean<>(
				new WorkbenchCsrfFilter());
		registration.addUrlPatterns("/workbench/*");
		return registration;
	}

	/**
	 * Gives the session cookie SameSite=Lax unless the deployment set it.
	 */
	@Bean
	public ServletContextInitializer workbenchSessionCookie() {
		return new WorkbenchSessionCookieInitializer()::initialize;
	}
}
