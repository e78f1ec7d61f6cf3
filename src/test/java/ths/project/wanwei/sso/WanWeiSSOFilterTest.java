/*
 * Tests WanWeiSSOFilter against a WanWeiPlatformServer on a free port. Before each test a new
 * filter is initialised with four values: that platform as its server URL, a separate proxy URL
 * that browser redirects must use, the client URL and the client id. A GET /page request is also
 * bound to the thread so LoginCache can find its session. doFilter builds a fresh chain for each
 * pass: chain.getRequest() stays null when the filter redirected instead of passing on, and is the
 * request itself when the filter let it through.
 */
package ths.project.wanwei.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import stub.WanWeiPlatformServer;
import ths.jdp.core.web.LoginCache;
import ths.jdp.util.JsonUtil;

class WanWeiSSOFilterTest {

	/**
	 * The access_token of the platform's user zhangsan; any other token gets a 401 from the
	 * platform.
	 */
	private static final String TOKEN = "demo0token1";

	private static Server platform;

	private final WanWeiSSOFilter filter = new WanWeiSSOFilter();
	private final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/page");
	private MockFilterChain chain;

	@BeforeAll
	static void startPlatform() throws Exception {
		platform = WanWeiPlatformServer.start(0);
	}

	@AfterAll
	static void stopPlatform() throws Exception {
		platform.stop();
	}

	@BeforeEach
	void init() throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		// The port was chosen at start, so it is read back from the server's first connector.
		config.addInitParameter("SSOServerUrl", "http://localhost:" + ((ServerConnector) platform.getConnectors()[0]).getLocalPort());
		config.addInitParameter("SSOServerUrlProxy", "http://sso.proxy");
		config.addInitParameter("SSOClientUrl", "http://client");
		config.addInitParameter("clientId", "demo");
		filter.init(config);
		request.setServletPath("/page");
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	@AfterEach
	void endRequest() {
		RequestContextHolder.resetRequestAttributes();
	}

	private MockHttpServletResponse doFilter() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		return response;
	}

	@Test
	void withoutAValidTokenRedirectsToAuthorizeWithoutTheTokenParams() throws Exception {
		// The empty access_token counts as no token. The expected redirect_uri keeps x=1&y=2 in
		// order and drops access_token, token_type, expires_in and refresh_token.
		request.setQueryString("x=1&access_token=&token_type=bearer&expires_in=3600&refresh_token=r&y=2");
		String authorizeUrl = "http://sso.proxy/oauth/authorize?client_id=demo&redirect_uri="
				+ URLEncoder.encode("http://client/page?x=1&y=2", "UTF-8") + "&response_type=token&scope=read+write";

		// The redirect goes to the proxy URL, not to the server URL the filter checks tokens with.
		assertEquals(authorizeUrl, doFilter().getRedirectedUrl());
		assertNull(chain.getRequest());

		// addParameter sets access_token to unknown; the platform rejects it, so the same redirect
		// follows and no user is stored.
		request.addParameter("access_token", "unknown");
		assertEquals(authorizeUrl, doFilter().getRedirectedUrl());
		assertNull(chain.getRequest());
		assertNull(LoginCache.getLoginUser());
	}

	@Test
	void aValidTokenLogsTheUserIn() throws Exception {
		request.addParameter("access_token", TOKEN);
		// The secure request is what makes the token cookie secure, as checked below.
		request.setSecure(true);
		MockHttpServletResponse response = doFilter();

		assertSame(request, chain.getRequest());
		assertEquals("zhangsan", LoginCache.getLoginUser().getLoginName());
		// The user's role codes joined by commas.
		assertEquals("admin,user", LoginCache.getLoginUser().getRoleCode());
		HttpSession session = request.getSession();
		assertEquals("张三", session.getAttribute("LOGIN_USER_NAME"));
		assertEquals("u1", session.getAttribute("LOGIN_USER_ID"));
		assertEquals("o1", session.getAttribute("LOGIN_USER_DEPTID"));
		assertEquals("生态环境局", session.getAttribute("LOGIN_USER_DEPTNAME"));
		// The session keeps the hidden buttons as a JSON string keyed by menu path: /log hides
		// none and /log/clear hides clear.
		Map<String, Object> hiddenButtons = new HashMap<>();
		hiddenButtons.put("/log", Collections.emptyList());
		hiddenButtons.put("/log/clear", Arrays.asList("clear"));
		assertEquals(hiddenButtons, JsonUtil.toObject((String) session.getAttribute("LOGIN_USER_HIDDENBTN"), Map.class));
		Cookie cookie = response.getCookie("access_token");
		assertEquals(TOKEN, cookie.getValue());
		// The cookie carries the token, is HTTP-only, takes its secure flag from the request and
		// has no comment.
		assertTrue(cookie.isHttpOnly() && cookie.getSecure() && cookie.getComment() == null);
	}

	@Test
	void aTokenCookieLogsTheUserInThenTheUserPassesThrough() throws Exception {
		// The token comes in a cookie instead of a parameter.
		request.setCookies(new Cookie("access_token", TOKEN));
		doFilter();
		assertSame(request, chain.getRequest());
		assertEquals("u1", LoginCache.getLoginUser().getUserId());

		// With no cookie and no parameter the request still passes, since the user stays in the
		// session, and no new token cookie is set.
		request.setCookies();
		MockHttpServletResponse response = doFilter();
		assertSame(request, chain.getRequest());
		assertNull(response.getCookie("access_token"));
	}
}
