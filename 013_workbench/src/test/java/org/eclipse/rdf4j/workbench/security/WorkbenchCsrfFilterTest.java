/*
 * Checks that WorkbenchCsrfFilter hands out a SameSite=Strict token cookie on a GET and then
 * passes a POST to the same session only when it carries that token in its header together with a
 * same-origin Origin. A wrong token, a missing token and Origin, a foreign Origin, or a
 * Sec-Fetch-Site of cross-site each end in 403.
 */
package org.eclipse.rdf4j.workbench.security;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

class WorkbenchCsrfFilterTest {

	private final WorkbenchCsrfFilter filter = new WorkbenchCsrfFilter();
	private final MockHttpSession session = new MockHttpSession();

	@Test
	void unsafeRequestsNeedTheSessionTokenAndTheSameOrigin() throws Exception {
		MockHttpServletResponse safe = new MockHttpServletResponse();
		filter.doFilter(request("GET", null, null), safe, new MockFilterChain());
		// The token comes from the cookie set on the plain GET, which is why the GET must run
		// first on the shared session.
		String token = safe.getCookie(WorkbenchCsrfFilter.TOKEN_COOKIE).getValue();
		assertThat(safe.getCookie(WorkbenchCsrfFilter.TOKEN_COOKIE).getAttribute("SameSite")).isEqualTo("Strict");

		assertThat(post(token, "http://localhost")).isEqualTo(200);
		assertThat(post(token, "http://evil.example")).isEqualTo(403);
		// A token of the right length that the session was never given is refused.
		assertThat(post("0".repeat(64), "http://localhost")).isEqualTo(403);
		assertThat(post(null, null)).isEqualTo(403);
		MockHttpServletRequest crossSite = request("POST", token, null);
		crossSite.addHeader("Sec-Fetch-Site", "cross-site");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		filter.doFilter(crossSite, refused, new MockFilterChain());
		assertThat(refused.getStatus()).isEqualTo(403);
	}

	private int post(String token, String origin) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request("POST", token, origin), response, new MockFilterChain());
		return response.getStatus();
	}

	private MockHttpServletRequest request(String method, String token, String origin) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/workbench/NONE/create");
		request.setSession(session);
		if (token != null) {
			request.addHeader(WorkbenchCsrfFilter.TOKEN_HEADER, token);
		}
		if (origin != null) {
			request.addHeader("Origin", origin);
		}
		return request;
	}
}
