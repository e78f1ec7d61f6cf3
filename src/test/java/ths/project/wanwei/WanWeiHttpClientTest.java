/*
 * Tests WanWeiHttpClient against an echo server in the same JVM, started once for the class and
 * shared by every test through the static server and url fields. Each client call goes to a path
 * under url. The test then compares the echoed request line, Content-Type header and body with
 * what the client should have sent: exactly for GET and the two plain POSTs, and by substring for
 * multipart uploads. The client and params map are instance fields, so JUnit's default of one
 * instance per test method gives every test an empty map.
 */
package ths.project.wanwei;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.StreamUtils;

import com.sun.net.httpserver.HttpServer;

class WanWeiHttpClientTest {

	private static HttpServer server;
	private static String url;

	private final WanWeiHttpClient client = new WanWeiHttpClient();
	private final Map<String, Object> params = new LinkedHashMap<>();

	/** Answers with what it received: method and URI, Content-Type, body. */
	@BeforeAll
	static void startEchoServer() throws IOException {
		// Port 0 lets the system choose a free port, which is read back into url after start, so
		// runs never clash over a fixed port.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// The answer is three parts joined by newlines: the method with the URI and its query,
			// then the first Content-Type header, then the body. getFirst gives null for a request
			// with no Content-Type, and that appears as the text null.
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ StreamUtils.copyToString(exchange.getRequestBody(), UTF_8)).getBytes(UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain;charset=UTF-8");
			// The length is the byte count of the UTF-8 answer, not its char count, since each
			// Chinese character takes three bytes.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopEchoServer() {
		server.stop(0);
	}

	@Test
	void httpGetSendsTheParamsInTheQueryOfTheFullUrl() {
		params.put("name", "wanwei");
		params.put("page", 2);
		// Traced: the map's insertion order gives name=wanwei&page=2 after a ?. The GET carries no
		// Content-Type, so the second line is null, and the empty body leaves the answer ending in
		// a newline.
		assertEquals("GET /api/list?name=wanwei&page=2\nnull\n", client.httpGet(url + "/api/list", params));
	}

	@Test
	void httpPostSendsFormFields() {
		params.put("name", "万维");
		// 万维 goes out percent-encoded as its six UTF-8 bytes, so the expected body checks both the
		// form encoding and the charset.
		assertEquals("POST /api/save\napplication/x-www-form-urlencoded; charset=UTF-8\nname=%E4%B8%87%E7%BB%B4",
				client.httpPost(url + "/api/save", params));
	}

	@Test
	void httpPostBodySendsJson() {
		assertEquals("POST /api/body\napplication/json;charset=utf-8\n{\"name\":\"万维\"}",
				client.httpPostBody(url + "/api/body", "{\"name\":\"万维\"}"));
	}

	@Test
	void uploadsArriveAsMultipart(@TempDir Path dir) throws IOException {
		// The file holds the same bytes as the MultipartFile below, so every upload can be checked
		// against file-bytes.
		Path file = Files.write(dir.resolve("report.txt"), "file-bytes".getBytes(UTF_8));

		String answer = client.httpPostFile(url + "/upload",
				new MockMultipartFile("file", "a.txt", "text/plain", "file-bytes".getBytes(UTF_8)), "biz1");
		// This overload takes the part's filename from the MultipartFile, a.txt, and sends the
		// extra value as the bizId field.
		assertMultipart(answer, "a.txt", "name=\"bizId\"", "biz1");

		// Here the bytes come from the array while the expected filename report.txt comes from the
		// File, so the name must be read from the File.
		answer = client.httpPostFile(url + "/upload", "file-bytes".getBytes(UTF_8), "biz2", file.toFile());
		assertMultipart(answer, "report.txt", "name=\"bizId\"", "biz2");

		answer = client.httpPostUploadFile(url + "/upload", file.toString(), "doc", "token1");
		// The type check runs straight from the name header to the blank CRLF line, so that part
		// must carry no further header and its value must start with doc.
		assertMultipart(answer, "report.txt", "name=\"access_token\"", "token1", "name=\"type\"\r\n\r\ndoc");
	}

	/**
	 * Checks four things in a multipart echo: a POST to /upload with a multipart Content-Type, a
	 * part named file with the given filename, and the file bytes framed by CRLF. It also checks
	 * that each further text appears anywhere in the answer, and the whole answer is the failure
	 * message.
	 */
	private static void assertMultipart(String answer, String fileName, String... texts) {
		assertTrue(answer.startsWith("POST /upload\nmultipart/form-data; boundary="), answer);
		assertTrue(answer.contains("name=\"file\"; filename=\"" + fileName + "\""), answer);
		assertTrue(answer.contains("\r\n\r\nfile-bytes\r\n"), answer);
		for (String text : texts) {
			assertTrue(answer.contains(text), answer);
		}
	}
}
