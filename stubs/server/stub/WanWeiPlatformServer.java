package stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the WanWei platform: its SSO server (sign-in of the first user of stubs/users.json,
 * that user and its menus by access_token) and its FastDFS upload API (files kept in a temporary folder).
 */
public class WanWeiPlatformServer extends HttpServlet {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final List<Map<String, Object>> users;
	private final Path store;

	public WanWeiPlatformServer() throws IOException {
		users = JSON.readValue(Paths.get("stubs/users.json").toFile(), List.class);
		store = Files.createTempDirectory("fastdfs");
	}

	public static Server start(int port) throws Exception {
		ServletHolder holder = new ServletHolder(new WanWeiPlatformServer());
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(holder, "/*");
		Server server = new Server(new InetSocketAddress("localhost", port));
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(8090).join();
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getRequestURI();
		if (path.equals("/oauth/authorize")) {
			String redirectUri = req.getParameter("redirect_uri");
			resp.sendRedirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "access_token="
					+ URLEncoder.encode(String.valueOf(users.get(0).get("token")), "UTF-8"));
			return;
		}
		Map<String, Object> user = null;
		for (Map<String, Object> u : users) {
			if (u.get("token").equals(req.getParameter("access_token"))) {
				user = u;
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("code", 401);
		if (user == null) {
			answer.put("msg", "invalid access_token");
		} else if (path.equals("/rs/login/user")) {
			answer.put("code", 200);
			answer.put("data", user.get("user"));
		} else if (path.equals("/rs/resource/getSysPermissionsMenu")) {
			answer.put("code", 200);
			answer.put("data", user.get("menus"));
		} else if (path.equals("/core-api/eemp/v1/eempFastdfs/upload")) {
			Part file = req.getPart("file");
			if (file == null) {
				answer.put("code", 400);
				answer.put("msg", "no file");
			} else {
				String id = UUID.randomUUID().toString();
				Files.copy(file.getInputStream(), store.resolve(id));
				Map<String, Object> data = new LinkedHashMap<>();
				data.put("id", id);
				data.put("originalName", file.getSubmittedFileName());
				data.put("size", file.getSize());
				data.put("bizId", req.getParameter("bizId"));
				answer.put("code", 200);
				answer.put("data", data);
			}
		} else {
			answer.put("code", 404);
		}
		resp.setContentType("application/json;charset=UTF-8");
		JSON.writeValue(resp.getOutputStream(), answer);
	}
}
