package org.eclipse.rdf4j.tools.serverboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

class ServerBootApplicationTest {

	private static final String SOLR = "org.springframework.boot.autoconfigure.solr.SolrAutoConfiguration";
	private static final String SOLR_HEALTH = "org.springframework.boot.actuate.autoconfigure.solr.SolrHealthContributorAutoConfiguration";

	@Test
	void startExcludesSolrNextToExistingEntriesAndAnswersOnItsPort() throws Exception {
		try (ConfigurableApplicationContext ctx = SpringApplication.run(ServerBootApplication.class,
				"--server.port=0", "--spring.autoconfigure.exclude=com.example.A, ,com.example.B")) {
			List<String> excludes = List
					.of(ctx.getEnvironment().getProperty("spring.autoconfigure.exclude", String[].class));
			assertEquals(List.of("com.example.A", "com.example.B"), excludes.subList(0, 2));
			assertEquals(Set.of(SOLR, SOLR_HEALTH), Set.copyOf(excludes.subList(2, excludes.size())));
			int port = ((WebServerApplicationContext) ctx).getWebServer().getPort();
			HttpResponse<String> response = HttpClient.newHttpClient()
					.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(),
							HttpResponse.BodyHandlers.ofString());
			assertTrue(response.statusCode() >= 200);
		}
	}

	@Test
	void solrEnabledLeavesExcludesUntouched() {
		try (ConfigurableApplicationContext ctx = SpringApplication.run(ServerBootApplication.class,
				"--server.port=0", "--rdf4j.solr.enabled=true")) {
			assertEquals(null, ctx.getEnvironment().getProperty("spring.autoconfigure.exclude"));
		}
	}
}
