/*
 * Tests WanWeiFastDfsUtils.uploadFile against the WanWeiPlatformServer started once for the class.
 * uploadFile takes no token argument, so uploadInRequest binds a mock request to the thread with
 * access_token in its session, then uploads a five-byte file. endRequest unbinds that request
 * after each test so it cannot leak into the next one. A known token must give the data map of the
 * platform's code 200 answer; any other token must give an empty map.
 */
package ths.project.wanwei.fastdfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import stub.WanWeiPlatformServer;

class WanWeiFastDfsUtilsTest {

	private static Server platform;

	/** On the port of wanwei.fastdfs.server in config.properties. */
	@BeforeAll
	static void startPlatform() throws Exception {
		platform = WanWeiPlatformServer.start(8090);
	}

	@AfterAll
	static void stopPlatform() throws Exception {
		platform.stop();
	}

	@AfterEach
	void endRequest() {
		RequestContextHolder.resetRequestAttributes();
	}

	private Map<String, Object> uploadInRequest(String accessToken) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// uploadFile gets no token itself, so the token reaches it through the session of the
		// request bound on the next line.
		request.getSession().setAttribute("access_token", accessToken);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		return WanWeiFastDfsUtils.uploadFile(new MockMultipartFile("file", "a.txt", "text/plain", "hello".getBytes()), "biz1");
	}

	@Test
	void uploadGivesTheDataOfACode200Answer() {
		Map<String, Object> fileInfo = uploadInRequest("demo0token1");
		assertNotNull(fileInfo.get("id"));
		assertEquals("a.txt", fileInfo.get("originalName"));
		// 5 is the byte length of hello, since the platform reports the size of the part it
		// received.
		assertEquals(5, fileInfo.get("size"));
		assertEquals("biz1", fileInfo.get("bizId"));
	}

	@Test
	void uploadGivesAnEmptyMapForAnotherCode() {
		// unknown matches no token of the platform's users, so the platform answers code 401 and
		// the upload must give an empty map, not null.
		assertTrue(uploadInRequest("unknown").isEmpty());
	}
}
