package org.eclipse.rdf4j.workbench.proxy;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.rdf4j.common.app.AppConfiguration;
import org.eclipse.rdf4j.http.server.standin.ProtocolServerStandIn;
import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/**
 * The Connection page through the front controller: a session moves to the protocol server stand-in and back, and a
 * server that can't be reached or refuses the credentials leaves the session on its server.
 */
class WorkbenchConnectionPageTest {

	@TempDir
	Path dir;

	private LocalRepositoryManager manager;
	private ProtocolServerStandIn server;
	private WorkbenchGateway gateway;
	private final MockHttpSession session = new MockHttpSession();

	@BeforeEach
	void start() throws Exception {
		manager = new LocalRepositoryManager(dir.resolve("local").toFile());
		manager.init();
		System.setProperty(AppConfiguration.BASEDIR_PROPERTY, dir.toString());
		AppConfiguration appConfig = new AppConfiguration("Workbench", "Workbench");
		appConfig.init(false);
		System.clearProperty(AppConfiguration.BASEDIR_PROPERTY);
		gateway = new WorkbenchGateway(manager, appConfig);
		gateway.init(new MockServletConfig());
		post("/NONE/create", "type", "memory", "Repository ID", "here");
	}

	@AfterEach
	void stop() {
		session.invalidate();
		manager.shutDown();
		server.close();
	}

	@Test
	void switchesToTheStandInWhosePagesWriteItsFolderAndBack() throws Exception {
		server = new ProtocolServerStandIn(0, dir.resolve("remote").toFile(), null, null);
		String url = "http://localhost:" + server.getPort();
		assertThat(get("/NONE/server").getContentAsString()).contains("\"local\"");

		MockHttpServletResponse switched = post("/NONE/server", "server", url);
		assertThat(switched.getHeader("X-Workbench-Write")).isEqualTo("done");
		assertThat(switched.getContentAsString()).contains("\"workbench-write-location\":\"/NONE/repositories\"");
		assertThat(get("/NONE/server").getContentAsString()).contains(url);
		post("/NONE/create", "type", "memory", "Repository ID", "there");
		post("/there/update", "update", "INSERT DATA { <urn:a> <urn:p> <urn:b> }");
		assertThat(get("/there/query", "query", "ASK { <urn:a> <urn:p> <urn:b> }").getContentAsString())
				.contains("\"value\":true");
		assertThat(Files.isRegularFile(dir.resolve("remote/repositories/there/config.ttl"))).isTrue();
		assertThat(get("/NONE/repositories").getContentAsString()).contains("\"there\"").doesNotContain("\"here\"");

		assertThat(post("/NONE/server", "server", "").getHeader("X-Workbench-Write")).isEqualTo("done");
		assertThat(get("/NONE/server").getContentAsString()).contains("\"local\"");
		assertThat(get("/NONE/repositories").getContentAsString()).contains("\"here\"").doesNotContain("\"there\"");
	}

	@Test
	void unreachableServerAndRefusedCredentialsAnswerTheirMessageAndLeaveTheSessionOnItsServer() throws Exception {
		server = new ProtocolServerStandIn(0, dir.resolve("remote").toFile(), "ann", "secret");
		String url = "http://localhost:" + server.getPort();
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		MockHttpServletResponse unreachable = post("/NONE/server", "server", "http://localhost:" + closedPort);
		assertThat(unreachable.getStatus()).isEqualTo(502);
		assertThat(unreachable.getContentAsString()).contains("\"type\":\"error\"", "can't be used");
		assertThat(post("/NONE/server", "server", url).getStatus()).isEqualTo(401);
		assertThat(get("/NONE/server").getContentAsString()).contains("\"local\"");

		assertThat(post("/NONE/server", "server", url, "server-user-password", encode("ann:secret"))
				.getHeader("X-Workbench-Write")).isEqualTo("done");
		MockHttpServletResponse refused = post("/NONE/server", "server", url, "server-user-password",
				encode("ann:wrong"));
		assertThat(refused.getStatus()).isEqualTo(401);
		assertThat(refused.getContentAsString()).contains("refused the credentials");
		assertThat(post("/NONE/server", "server", url, "server-user-password", "ann:\u0007").getStatus())
				.isEqualTo(400);
		assertThat(request("GET", "/NONE/server", "text/html").getContentAsString()).contains(
				"data-workbench-view=\"server\"", "data-workbench-server-identity=\"" + url + "\"",
				"data-workbench-server-user=\"ann\"");
		assertThat(get("/NONE/repositories").getStatus()).isEqualTo(200);
	}

	private static String encode(String userAndPassword) {
		return Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
	}

	private MockHttpServletResponse get(String path, String... parameters) throws Exception {
		return request("GET", path, "application/vnd.rdf4j.workbench+ndjson", parameters);
	}

	private MockHttpServletResponse post(String path, String... parameters) throws Exception {
		return request("POST", path, "application/vnd.rdf4j.workbench+ndjson", parameters);
	}

	private MockHttpServletResponse request(String method, String path, String accept, String... parameters)
			throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/workbench" + path);
		request.setServletPath("/workbench");
		request.setPathInfo(path);
		request.setSession(session);
		request.addHeader("Accept", accept);
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		gateway.service(request, response);
		return response;
	}
}
