/*
 * Runs a WorkbenchGateway servlet end to end on Spring mock requests, over a
 * LocalRepositoryManager and an AppConfiguration whose data both live in a JUnit temporary folder.
 * Each test talks to it only through request(), which builds a request under servlet path
 * /workbench with the page as path info, one shared session, an Accept header and name/value
 * parameters, then reads the mock response. get and post ask for the ndjson record type, while
 * request with text/html asks for the browser shell. policy writes conf/workbench.properties and
 * builds a fresh gateway, so that file's settings take effect. A memory repository "people" exists
 * before each test.
 */
package org.eclipse.rdf4j.workbench.proxy;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.rdf4j.common.app.AppConfiguration;
import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

class WorkbenchGatewayTest {

	/**
	 * JUnit makes a new folder for each test and removes it afterwards, so repositories and the
	 * workbench data dir never carry over between tests.
	 */
	@TempDir
	Path dir;

	private LocalRepositoryManager manager;
	private AppConfiguration appConfig;
	private WorkbenchGateway gateway;
	/**
	 * Every request is given this same session, so whatever the gateway keeps in it lasts across
	 * the calls of one test until policy swaps it.
	 */
	private MockHttpSession session = new MockHttpSession();

	/**
	 * Order matters: the base-dir property must be set before appConfig.init, so the workbench
	 * data dir lands in the temporary folder, and it is cleared right after so no later
	 * AppConfiguration picks it up.
	 */
	@BeforeEach
	void start() throws Exception {
		manager = new LocalRepositoryManager(dir.toFile());
		manager.init();
		System.setProperty(AppConfiguration.BASEDIR_PROPERTY, dir.toString());
		appConfig = new AppConfiguration("Workbench", "Workbench");
		appConfig.init(false);
		System.clearProperty(AppConfiguration.BASEDIR_PROPERTY);
		gateway = new WorkbenchGateway(manager, appConfig);
		gateway.init(new MockServletConfig());
		createMemoryRepository("people");
	}

	/**
	 * Shuts the manager down, and with it the repositories it opened, before JUnit removes the
	 * temporary folder.
	 */
	@AfterEach
	void stop() {
		session.invalidate();
		manager.shutDown();
	}

	@Test
	void createsRepositoryFromTemplateAndRefusesTakenId() throws Exception {
		assertThat(get("/NONE/create").getContentAsString()).contains("\"memory\"", "Memory Store");
		assertThat(get("/NONE/repositories").getContentAsString()).contains("\"people\"", "\"Title of people\"");
		// Creating a second repository with the id "people" is expected to fail with 400 and an
		// ndjson error record.
		MockHttpServletResponse again = createMemoryRepository("people");
		assertThat(again.getStatus()).isEqualTo(400);
		assertThat(again.getContentAsString()).contains("\"type\":\"error\"", "already exists");
		// A template type holding a path step such as "../memory" is refused like an unknown
		// template.
		assertThat(post("/NONE/create", "type", "../memory").getStatus()).isEqualTo(400);
	}

	@Test
	void queriesAnswerRowsStatementsAndBooleansInBatches() throws Exception {
		post("/people/update", "update",
				"INSERT DATA { <urn:a> <urn:p> \"1\" . <urn:b> <urn:p> \"2\" . <urn:c> <urn:p> \"3\" }");
		// Ordered by ?s, the rows are urn:a, urn:b, urn:c; batch-size 1 with batch-offset 1 skips
		// one row and keeps one, so only urn:b is expected.
		String rows = get("/people/query", "query", "SELECT ?s WHERE { ?s <urn:p> ?o } ORDER BY ?s",
				"batch-size", "1", "batch-offset", "1").getContentAsString();
		assertThat(rows).contains("\"query-result-tuple\"", "urn:b").doesNotContain("urn:a", "urn:c");
		assertThat(get("/people/query", "query", "CONSTRUCT WHERE { <urn:c> ?p ?o }").getContentAsString())
				.contains("\"query-result-graph\"", "urn:c", "\"3\"");
		assertThat(get("/people/query", "query", "ASK { <urn:a> <urn:p> \"2\" }").getContentAsString())
				.contains("\"value\":false");
		assertThat(get("/people/query", "query", "SELEKT nothing").getStatus()).isEqualTo(400);
		// A batch size of zero is refused with 400 rather than answered with an empty batch.
		assertThat(get("/people/query", "query", "SELECT * {}", "batch-size", "0").getStatus()).isEqualTo(400);
	}

	@Test
	void addsRdfTextIntoTheGivenGraph() throws Exception {
		// The context is given in angle brackets as an IRI, and the X-Workbench-Write header
		// reports that the write finished.
		assertThat(post("/people/add", "content", "<urn:s> <urn:p> <urn:o> .", "format", "application/n-triples",
				"context", "<urn:g>").getHeader("X-Workbench-Write")).isEqualTo("done");
		assertThat(get("/people/query", "query", "ASK { GRAPH <urn:g> { <urn:s> <urn:p> <urn:o> } }")
				.getContentAsString()).contains("\"value\":true");
		// A truncated triple fails to parse, and a quoted literal as context is refused because it
		// is no graph name; both are expected to give 400.
		assertThat(post("/people/add", "content", "<urn:s> <urn:p>").getStatus()).isEqualTo(400);
		assertThat(post("/people/add", "content", "<urn:s> <urn:p> <urn:o> .", "context", "\"g\"").getStatus())
				.isEqualTo(400);
	}

	@Test
	void namespacesAreDeclaredAndListedWithTheStandardOnes() throws Exception {
		assertThat(post("/people/namespaces", "prefix", "ex", "namespace", "http://example.org/")
				.getHeader("X-Workbench-Write")).isEqualTo("done");
		// The repository page lists only prefixes declared in the store, while the _internal page
		// adds standard ones such as owl to them.
		assertThat(get("/people/namespaces").getContentAsString()).contains("\"ex\"").doesNotContain("\"owl\"");
		assertThat(get("/people/_internal/namespaces").getContentAsString())
				.contains("\"namespace-metadata\"", "\"ex\"", "\"owl\"");
	}

	@Test
	void savedQueriesAreKeptPerRepositoryAndDeleted() throws Exception {
		post("/people/saved-queries", "action", "save", "name", "all", "query", "SELECT * { ?s ?p ?o }");
		// A second repository is created after the save, to show that saved queries are kept per
		// repository rather than shared.
		createMemoryRepository("other");
		assertThat(get("/people/saved-queries").getContentAsString()).contains("SELECT * { ?s ?p ?o }");
		assertThat(get("/other/saved-queries").getContentAsString()).doesNotContain("SELECT");
		post("/people/saved-queries", "action", "delete", "name", "all");
		assertThat(get("/people/saved-queries").getContentAsString()).doesNotContain("SELECT");
	}

	@Test
	void deletedRepositoryAndUnknownPagesAreNotFound() throws Exception {
		// After deletion the repository's pages are 404, as are repository pages under NONE and
		// unknown pages, and the bare root redirects to the repository list.
		assertThat(post("/people/delete").getHeader("X-Workbench-Write")).isEqualTo("done");
		assertThat(get("/people/query").getStatus()).isEqualTo(404);
		assertThat(get("/NONE/query").getStatus()).isEqualTo(404);
		assertThat(get("/NONE/nothing").getStatus()).isEqualTo(404);
		assertThat(get("/").getRedirectedUrl()).isEqualTo("/workbench/NONE/repositories");
	}

	@Test
	void browserGetsTheShellOfTheViewWithThePolicyMenuAndTheAppItsPageData() throws Exception {
		// With text/html accepted, the page is served as an HTML shell whose data attributes name
		// the view, repository and server, and which loads the script that fetches the page data.
		MockHttpServletResponse shell = request("GET", "/people/query", "text/html");
		assertThat(shell.getContentType()).startsWith("text/html");
		assertThat(shell.getContentAsString()).contains("data-workbench-view=\"query\"",
				"data-workbench-repository-id=\"people\"", "data-workbench-server-identity=\"local\"",
				"/scripts/workbenchApp.js");
		// The menu is base64url-encoded JSON in an attribute, decoded by menu(); it links to pages
		// relative to the repository and to the NONE repository list.
		assertThat(menu(shell)).contains("\"href\":\"query\"", "\"href\":\"/workbench/NONE/repositories\"");
		// The info page is expected in ndjson even when HTML is asked for, so not every page has a
		// shell.
		assertThat(request("GET", "/people/info", "text/html").getContentType())
				.startsWith("application/vnd.rdf4j.workbench+ndjson");
		MockHttpServletResponse failed = get("/people/query", "query", "SELEKT nothing");
		assertThat(failed.getContentAsString()).contains("\"type\":\"error\"", "\"status\":400", "SELEKT");
		// A repository path with no page redirects to that repository's summary.
		assertThat(get("/people").getRedirectedUrl()).isEqualTo("/workbench/people/summary");
	}

	@Test
	void policyFileHidesPagesAndSetsTemplatesNamespacesAndTimeout() throws Exception {
		// Policy lines used here: hide the update page, offer only the memory template, force the
		// ex prefix, supply the fallback fb prefix, and set a default query timeout of 7.
		policy("page.update.enabled=false\ncreate.templates=memory\nnamespaces=ex:<http://example.com/ns#>\n"
				+ "namespaces.fallback=fb:<http://example.com/fallback#>\nquery.default-timeout=7\n");
		// Without a repository the _internal list is exactly the fallback set, with none of the
		// standard prefixes.
		assertThat(get("/_internal/namespaces").getContentAsString())
				.isEqualTo("{\"fb\":\"http://example.com/fallback#\"}");
		assertThat(get("/people/update").getStatus()).isEqualTo(404);
		assertThat(menu(request("GET", "/people/query", "text/html"))).doesNotContain("update").contains("query");
		assertThat(get("/NONE/create").getContentAsString()).contains("\"memory\"").doesNotContain("\"lmdb\"");
		assertThat(get("/NONE/create", "type", "lmdb").getStatus()).isEqualTo(400);
		// A POST creating a store from a template the policy does not list is refused, not just
		// hidden from the page.
		assertThat(post("/NONE/create", "type", "lmdb", "Repository ID", "stored").getStatus()).isEqualTo(400);
		// The policy's ex namespace is expected to override this declared one when namespaces are
		// listed.
		post("/people/namespaces", "prefix", "ex", "namespace", "http://example.org/");
		assertThat(get("/people/namespaces").getContentAsString()).contains("http://example.com/ns#")
				.doesNotContain("http://example.org/");
		assertThat(get("/people/query").getContentAsString()).contains("\"query-default-timeout\":7");
	}

	@Test
	void invalidPolicyFileAnswersEveryPageWith503NamingTheProblem() throws Exception {
		// "nothing" names no page, so the menu list is invalid, and every page answers 503 naming
		// the file and the bad entry.
		policy("menu.items=query, nothing\n");
		MockHttpServletResponse invalid = get("/people/query");
		assertThat(invalid.getStatus()).isEqualTo(503);
		assertThat(invalid.getContentAsString()).contains("workbench.properties is invalid", "nothing");
	}

	/** Writes the policy file and starts the workbench anew (with a new session): the policy is read once a start. */
	private void policy(String properties) throws Exception {
		// The file sits under conf in the workbench data dir, which start() placed in the
		// temporary folder.
		Path file = appConfig.getDataDir().toPath().resolve("conf/workbench.properties");
		Files.createDirectories(file.getParent());
		Files.writeString(file, properties);
		gateway = new WorkbenchGateway(manager, appConfig);
		gateway.init(new MockServletConfig());
		session = new MockHttpSession();
	}

	private static String menu(MockHttpServletResponse shell) throws Exception {
		// (?s) lets .* run across line breaks, so the whole page is replaced by the attribute's
		// value; without that attribute the page comes back whole and the decoder throws on its
		// characters.
		String encoded = shell.getContentAsString().replaceFirst("(?s).*data-workbench-menu=\"([^\"]*)\".*", "$1");
		// The URL-safe decoder matches the '-' and '_' alphabet of the encoded menu.
		return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
	}

	private MockHttpServletResponse createMemoryRepository(String id) throws Exception {
		// "Repository ID" and "Repository title" are the create form's parameter names, with
		// spaces as sent.
		return post("/NONE/create", "type", "memory", "Repository ID", id, "Repository title", "Title of " + id);
	}

	private MockHttpServletResponse get(String path, String... parameters) throws Exception {
		return call("GET", path, parameters);
	}

	private MockHttpServletResponse post(String path, String... parameters) throws Exception {
		return call("POST", path, parameters);
	}

	private MockHttpServletResponse call(String method, String path, String... parameters) throws Exception {
		// The ndjson Accept gives machine records and error records instead of the HTML shell.
		return request(method, path, "application/vnd.rdf4j.workbench+ndjson", parameters);
	}

	private MockHttpServletResponse request(String method, String path, String accept, String... parameters)
			throws Exception {
		// MockHttpServletRequest does not derive servlet path or path info from the URI, so both
		// are set by hand to split "/workbench" from the page path.
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/workbench" + path);
		request.setServletPath("/workbench");
		request.setPathInfo(path);
		request.setSession(session);
		request.addHeader("Accept", accept);
		// Parameters come in name, value pairs; an odd count runs past the array and throws.
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		gateway.service(request, response);
		return response;
	}
}
