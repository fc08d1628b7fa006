package org.eclipse.rdf4j.tools.serverboot;

import java.io.IOException;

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
		return new ServletRegistrationBean<>(new WorkbenchGateway(repositoryManager, workbench), "/workbench/*");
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
