/*
 * Starts ServerBootApplication on a free port, with repository data redirected to a temporary
 * folder. It checks the workbench listing, the CSRF filter, the SameSite attribute of the session
 * cookie and the serving of static scripts. It also checks how the Solr auto-configuration names
 * are merged into spring.autoconfigure.exclude, with plain, comma-separated and indexed user
 * values. The base-directory property is set before all tests and cleared after them, so every
 * started context keeps its data under the temporary folder.
 */
package org.eclipse.rdf4j.tools.serverboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.tools.serverboot.config.SolrAutoConfigurationDisabler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class ServerBootApplicationTest {

	/**
	 * Auto-configuration class names that the exclusion processor is expected to add.
	 */
	private static final String SOLR = "org.springframework.boot.autoconfigure.solr.SolrAutoConfiguration";
	private static final String SOLR_HEALTH = "org.springframework.boot.actuate.autoconfigure.solr.SolrHealthContributorAutoConfiguration";

	@TempDir
	static Path dataDir;

	@BeforeAll
	static void keepDataInTempDir() {
		// Must be set before any context starts, because the repository manager bean resolves its
		// data directory while starting.
		System.setProperty("rdf4j.appdata.basedir", dataDir.toString());
	}

	@AfterAll
	static void forgetDataDir() {
		System.clearProperty("rdf4j.appdata.basedir");
	}

	@Test
	void startHostsTheWorkbenchBehindItsCsrfFilterWithLaxSessionCookie() throws Exception {
		try (ConfigurableApplicationContext ctx = SpringApplication.run(ServerBootApplication.class,
				"--server.port=0")) {
			// Port 0 makes the server bind a free port; the real one is read back from the web
			// server.
			String base = "http://127.0.0.1:" + ((WebServerApplicationContext) ctx).getWebServer().getPort()
					+ "/workbench/NONE/";
			HttpClient client = HttpClient.newHttpClient();
			HttpResponse<String> list = client.send(HttpRequest.newBuilder(URI.create(base + "repositories"))
					.header("Accept", "application/vnd.rdf4j.workbench+ndjson").build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, list.statusCode());
			// The ndjson body's header row lists the four repository columns.
			assertTrue(list.body().contains("[\"id\",\"description\",\"readable\",\"writeable\"]"));
			List<String> cookies = list.headers().allValues("Set-Cookie");
			assertTrue(cookies.stream().anyMatch(c -> c.startsWith("JSESSIONID=") && c.contains("SameSite=Lax")));
			assertTrue(cookies.stream().anyMatch(c -> c.startsWith("rdf4j-workbench-csrf=")));
			HttpResponse<String> create = client.send(HttpRequest.newBuilder(URI.create(base + "create"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("type=memory")).build(),
					HttpResponse.BodyHandlers.ofString());
			// A POST carrying neither the session nor a CSRF token is refused with 403 before the
			// workbench handles it.
			assertEquals(403, create.statusCode());
			// Resolves to /workbench/scripts/workbenchApp.js, which the workbenchFiles servlet
			// serves with a type from the servlet context's MIME mapping.
			HttpResponse<String> app = client.send(
					HttpRequest.newBuilder(URI.create(base.replace("NONE/", "scripts/workbenchApp.js"))).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, app.statusCode());
			assertTrue(app.headers().firstValue("Content-Type").orElse("").contains("javascript"));
		}
	}

	@Test
	void startExcludesSolrNextToExistingEntriesAndAnswersOnItsPort() throws Exception {
		// The user value has an empty entry between two class names.
		try (ConfigurableApplicationContext ctx = SpringApplication.run(ServerBootApplication.class,
				"--server.port=0", "--spring.autoconfigure.exclude=com.example.A, ,com.example.B")) {
			List<String> excludes = List
					.of(ctx.getEnvironment().getProperty("spring.autoconfigure.exclude", String[].class));
			// The empty entry is dropped and the user names keep their order at the front; the
			// Solr names follow in either order, hence the set comparison.
			assertEquals(List.of("com.example.A", "com.example.B"), excludes.subList(0, 2));
			assertEquals(Set.of(SOLR, SOLR_HEALTH), Set.copyOf(excludes.subList(2, excludes.size())));
			int port = ((WebServerApplicationContext) ctx).getWebServer().getPort();
			HttpResponse<String> response = HttpClient.newHttpClient()
					.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(),
							HttpResponse.BodyHandlers.ofString());
			// Any status of 200 or more passes; this only shows that the port answers.
			assertTrue(response.statusCode() >= 200);
		}
	}

	@Test
	void indexedExcludesStayNextToSolr() {
		StandardEnvironment environment = new StandardEnvironment();
		// An indexed key, [0], is the other way a list property can be given; the processor must
		// merge with it.
		environment.getPropertySources()
				.addFirst(new MapPropertySource("user", Map.of("spring.autoconfigure.exclude[0]", "com.example.A")));
		new SolrAutoConfigurationDisabler().postProcessEnvironment(environment, null);
		// The merged list must hold the user name and both Solr names.
		assertEquals(Set.of("com.example.A", SOLR, SOLR_HEALTH),
				Set.of(environment.getProperty("spring.autoconfigure.exclude", String[].class)));
	}

	@Test
	void solrEnabledLeavesExcludesUntouched() {
		try (ConfigurableApplicationContext ctx = SpringApplication.run(ServerBootApplication.class,
				"--server.port=0", "--rdf4j.solr.enabled=true")) {
			// With Solr enabled nothing is added, and no user excludes were given, so the property
			// stays absent.
			assertEquals(null, ctx.getEnvironment().getProperty("spring.autoconfigure.exclude"));
		}
	}
}
