/*
 * Tests the repository pages through a WorkbenchGateway backed by a LocalRepositoryManager in a
 * temporary folder, using mock requests that ask for page data instead of the HTML shell. Setup
 * creates a memory repository "people" holding five statements. Two are in the default graph
 * (alice a Person, alice knows bob), two in urn:g1 (bob a Person, bob name "Bob"), and one in
 * urn:g2 (acme a Company). Each test then checks a page's status, headers or substrings of its
 * JSON output. All calls in a test share one session.
 */
package org.eclipse.rdf4j.workbench.commands;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import org.eclipse.rdf4j.common.app.AppConfiguration;
import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;
import org.eclipse.rdf4j.workbench.proxy.WorkbenchGateway;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/** The repository pages, driven through the gateway as the start serves them. */
class WorkbenchPagesTest {

	/**
	 * Sent as the Accept header on every call, so the gateway answers with page data rather than
	 * the HTML shell.
	 */
	private static final String PAGE_DATA = "application/vnd.rdf4j.workbench+ndjson";

	/**
	 * JUnit gives each test a new folder; it holds the repositories and the application's data
	 * folder.
	 */
	@TempDir
	Path dir;

	private LocalRepositoryManager manager;
	private WorkbenchGateway gateway;
	/**
	 * Shared by every call within a test and invalidated in stop().
	 */
	private final MockHttpSession session = new MockHttpSession();

	@BeforeEach
	void start() throws Exception {
		manager = new LocalRepositoryManager(dir.toFile());
		manager.init();
		// The base-directory property is set only while the app configuration initialises, so its
		// data folder lands under dir; it is cleared at once so it can't reach other tests. The
		// information test expects that folder at dir/Workbench.
		System.setProperty(AppConfiguration.BASEDIR_PROPERTY, dir.toString());
		AppConfiguration appConfig = new AppConfiguration("Workbench", "Workbench");
		appConfig.init(false);
		System.clearProperty(AppConfiguration.BASEDIR_PROPERTY);
		gateway = new WorkbenchGateway(manager, appConfig);
		gateway.init(new MockServletConfig());
		// Parameters are passed as alternating name/value strings.
		post("/NONE/create", "type", "memory", "Repository ID", "people", "Repository title", "People");
		post("/people/add", "content", "<urn:alice> a <urn:Person> ; <urn:knows> <urn:bob> .");
		post("/people/add", "content", "<urn:bob> a <urn:Person> ; <urn:name> \"Bob\" .", "context", "<urn:g1>");
		post("/people/add", "content", "<urn:acme> a <urn:Company> .", "context", "<urn:g2>");
	}

	@AfterEach
	void stop() {
		session.invalidate();
		manager.shutDown();
	}

	@Test
	void summaryCountsStatementsAndNamedGraphs() throws Exception {
		// "5" is the total statement count and "2" the number of named graphs, urn:g1 and urn:g2.
		assertThat(get("/people/summary").getContentAsString()).contains("\"People\"",
				dir.resolve("repositories").resolve("people").toString(), "{\"kind\":\"literal\",\"value\":\"5\"",
				"{\"kind\":\"literal\",\"value\":\"2\"");
	}

	@Test
	void contextsListsNamedGraphsWithTheirSizesByFilter() throws Exception {
		assertThat(get("/people/contexts").getContentAsString()).contains("urn:g1", "urn:g2")
				.doesNotContain("urn:alice");
		// The upper-case filter "G2" still finds "urn:g2". With counts on, that graph's size is 1.
		assertThat(get("/people/contexts", "filter", "G2", "counts", "true").getContentAsString())
				.contains("\"filter\":\"G2\"", "urn:g2", "\"value\":\"1\"").doesNotContain("urn:g1");
	}

	@Test
	void typesListsClassesWithTheirInstancesByFilter() throws Exception {
		// Company has one instance (acme) and Person has two (alice and bob).
		assertThat(get("/people/types", "counts", "true").getContentAsString())
				.contains("{\"kind\":\"iri\",\"value\":\"urn:Company\"},{\"kind\":\"literal\",\"value\":\"1\"",
						"{\"kind\":\"iri\",\"value\":\"urn:Person\"},{\"kind\":\"literal\",\"value\":\"2\"");
		assertThat(get("/people/types", "filter", "comp").getContentAsString()).contains("urn:Company")
				.doesNotContain("urn:Person");
	}

	@Test
	void exploreListsAResourcesStatementsAndCountsOnEitherStore() throws Exception {
		// A second, LMDB-backed repository lets the loop check explore on both stores.
		post("/NONE/create", "type", "lmdb", "Repository ID", "stored");
		post("/stored/add", "content", "<urn:alice> <urn:knows> <urn:bob> .");
		for (String repository : new String[] { "/people", "/stored" }) {
			// Adds the only statement pointing at alice in a named graph, so the incoming count
			// with scope "named" is 1 on either store.
			post(repository + "/add", "content", "<urn:acme> <urn:employs> <urn:alice> .", "context", "<urn:g2>");
			assertThat(get(repository + "/explore", "resource", "<urn:alice>").getContentAsString())
					.contains("\"explore-graph-mode\":\"physical\"", "\"explore-resource\":\"<urn:alice>\"");
			assertThat(get(repository + "/explore", "resource", "<urn:alice>", "section", "outgoing", "kind", "rows")
					.getContentAsString()).contains("urn:knows", "urn:bob");
			assertThat(get(repository + "/explore", "resource", "<urn:alice>", "section", "incoming", "kind",
					"count", "scope", "named").getContentAsString()).contains("\"explore-count\":\"1\"");
			assertThat(get(repository + "/explore", "resource", "<urn:g2>", "section", "graph", "kind", "rows")
					.getContentAsString()).contains("urn:employs", "urn:g2");
		}
		// Leaving out the resource parameter answers 400 with the missing name.
		MockHttpServletResponse missing = get("/people/explore", "section", "outgoing", "kind", "rows");
		assertThat(missing.getStatus()).isEqualTo(400);
		assertThat(missing.getContentAsString()).contains("Missing parameter: resource");
	}

	@Test
	void graphRunsAQueryWithinItsRowLimitAndReportsTheSize() throws Exception {
		// search-size reports all five statements. A row limit of 2 marks the result as truncated,
		// and a non-CONSTRUCT query such as ASK answers 400.
		assertThat(get("/people/graph", "search-size", "true").getContentAsString()).isEqualTo("{\"size\":5}");
		MockHttpServletResponse result = post("/people/graph", "query", "CONSTRUCT WHERE { ?s ?p ?o }", "row-limit",
				"2");
		assertThat(result.getContentType()).startsWith("application/sparql-results+json");
		assertThat(result.getContentAsString()).contains("\"source\"", "\"rdf4j:truncated\":true");
		assertThat(post("/people/graph", "query", "ASK {}").getStatus()).isEqualTo(400);
	}

	@Test
	void queryOffersAndForcesTheStrategiesOfAnLmdbRepositoryOnly() throws Exception {
		post("/NONE/create", "type", "lmdb", "Repository ID", "stored");
		post("/stored/add", "content", "<urn:alice> <urn:knows> <urn:bob> . <urn:bob> <urn:name> \"Bob\" .");
		// Only the LMDB repository offers execution strategies.
		assertThat(get("/stored/query").getContentAsString()).contains("\"lmdb-strategies\":[{\"name\":",
				"{\"name\":\"nestedLoop\",\"description\":");
		assertThat(get("/people/query").getContentAsString()).doesNotContain("lmdb-strategies");

		String query = "SELECT ?n WHERE { ?a <urn:knows> ?b . ?b <urn:name> ?n }";
		assertThat(post("/stored/query", "query", query, "lmdb-strategy", "nestedLoop").getContentAsString())
				.contains("\"Bob\"").doesNotContain("\"error\"");
		// An unknown strategy is reported as an error record in the body; the status is not
		// checked.
		MockHttpServletResponse unknown = post("/stored/query", "query", query, "lmdb-strategy", "noSuchStrategy");
		assertThat(unknown.getContentAsString()).contains("\"type\":\"error\"",
				"Unknown LMDB execution strategy 'noSuchStrategy'");
	}

	@Test
	void configShowsTheTurtleAndSavesEditsOrRefusesBadTurtle() throws Exception {
		String turtle = get("/people/config").getContentAsString();
		assertThat(turtle).contains("openrdf:MemoryStore", "config-reference");
		String edited = "@prefix config: <tag:rdf4j.org,2023:config/> . @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> ."
				+ " [] a config:Repository ; config:rep.id \"people\" ; rdfs:label \"Renamed\" ; config:rep.impl"
				+ " [ config:rep.type \"openrdf:SailRepository\" ; config:sail.impl [ config:sail.type \"openrdf:MemoryStore\" ] ] .";
		// Both save actions report success, and the repository list then shows the new title
		// "Renamed".
		assertThat(post("/people/config", "configuration", edited, "action", "save").getHeader("X-Workbench-Write"))
				.isEqualTo("done");
		assertThat(post("/people/config", "configuration", edited, "action", "save-and-restart")
				.getHeader("X-Workbench-Write")).isEqualTo("done");
		assertThat(get("/NONE/repositories").getContentAsString()).contains("\"Renamed\"");

		// Unparseable Turtle answers 400, echoing the input and the error's line; an unknown
		// repository id answers 404.
		MockHttpServletResponse bad = post("/people/config", "configuration", "@prefix broken", "action", "save");
		assertThat(bad.getStatus()).isEqualTo(400);
		assertThat(bad.getContentAsString()).contains("@prefix broken", "line 1");
		assertThat(get("/nobody/config").getStatus()).isEqualTo(404);
	}

	@Test
	void informationNamesTheApplicationItsDataFolderAndRuntime() throws Exception {
		assertThat(get("/NONE/information").getContentAsString()).contains("\"information\"", "\"Workbench\"",
				dir.resolve("Workbench").toString(), "memory-max", Runtime.version().toString());
	}

	@Test
	void exportListsStatementsAndDownloadsAllOrChosenGraphs() throws Exception {
		assertThat(get("/people/export").getContentAsString()).contains("urn:alice", "urn:bob", "urn:g1", "urn:acme");

		// "Accept" here is a request parameter, not the header; the header stays PAGE_DATA. The
		// Turtle download is named after the repository id.
		MockHttpServletResponse turtle = get("/people/export", "Accept", "text/turtle");
		assertThat(turtle.getContentType()).startsWith("text/turtle");
		assertThat(turtle.getHeader("Content-Disposition")).contains("people.ttl");
		assertThat(turtle.getContentAsString()).contains("<urn:alice>", "<urn:acme>");

		// Choosing context urn:g1 exports only bob's name statement from that graph. bob's type
		// statement is in g1 too but is not checked here.
		String graph = get("/people/export", "Accept", "application/n-quads", "context", "<urn:g1>")
				.getContentAsString();
		assertThat(graph).contains("<urn:bob> <urn:name> \"Bob\" <urn:g1> .").doesNotContain("urn:alice", "urn:acme");

		MockHttpServletResponse unknown = get("/people/export", "Accept", "text/unknown");
		assertThat(unknown.getStatus()).isEqualTo(400);
		assertThat(unknown.getErrorMessage()).contains("Unknown RDF format");
	}

	@Test
	void removeTakesAPatternAndClearTakesGraphsOrAll() throws Exception {
		// A GET only previews the matching statements; nothing is removed until the POST below.
		// The second preview writes the object literal with an escape sequence and still matches
		// the name statement whose value is "Bob".
		assertThat(get("/people/remove", "subject", "<urn:bob>").getContentAsString()).contains("urn:name")
				.doesNotContain("urn:alice");
		assertThat(get("/people/remove", "object", "\"B\\u006fb\"").getContentAsString()).contains("urn:name");
		// Removes "alice knows bob" from the default graph.
		assertThat(post("/people/remove", "object", "<urn:bob>").getHeader("X-Workbench-Write")).isEqualTo("done");
		assertThat(download()).doesNotContain("<urn:knows>").contains("<urn:alice>");
		// bob has no statements in urn:g2, so his name statement survives.
		post("/people/remove", "subject", "<urn:bob>", "context", "<urn:g2>");
		assertThat(download()).contains("<urn:bob> <urn:name>");

		// A request with no pattern answers 400. A literal predicate or the IRI "<bob>", which has
		// no scheme, also answers 400.
		MockHttpServletResponse missing = post("/people/remove");
		assertThat(missing.getStatus()).isEqualTo(400);
		assertThat(missing.getContentAsString()).contains("\"error\"", "A subject, predicate, object or context");
		assertThat(post("/people/remove", "predicate", "\"name\"").getStatus()).isEqualTo(400);
		assertThat(post("/people/remove", "subject", "<bob>").getStatus()).isEqualTo(400);

		// Clearing urn:g1 drops bob's statements; clearing with no context empties the repository.
		post("/people/clear", "context", "<urn:g1>");
		assertThat(download()).doesNotContain("urn:bob").contains("urn:alice", "urn:acme");
		post("/people/clear");
		assertThat(download()).isBlank();
	}

	private String download() throws Exception {
		// Downloads the whole repository as N-Quads through the export page.
		return get("/people/export", "Accept", "application/n-quads").getContentAsString();
	}

	private MockHttpServletResponse get(String path, String... parameters) throws Exception {
		return call("GET", path, parameters);
	}

	private MockHttpServletResponse post(String path, String... parameters) throws Exception {
		return call("POST", path, parameters);
	}

	/**
	 * Builds the request as a container would, with servlet path "/workbench" and the given path
	 * as path info, then calls the gateway directly. Parameters must come in pairs: an odd count
	 * fails on the missing value.
	 */
	private MockHttpServletResponse call(String method, String path, String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/workbench" + path);
		request.setServletPath("/workbench");
		request.setPathInfo(path);
		request.setSession(session);
		request.addHeader("Accept", PAGE_DATA);
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		gateway.service(request, response);
		return response;
	}
}
