/*
 * Servlet filter that gives each request a logged-in user taken from an external OAuth-style SSO
 * server. doFilter looks for an access token in the request parameters, then in the query text,
 * then in cookies. If LoginCache already reports a user, the request simply continues. With no
 * token, or a token the user endpoint rejects, it redirects the browser to the server's authorize
 * endpoint with the current URL as redirect_uri. Otherwise it converts the returned user, stores
 * it in LoginCache and the session along with a permission map built from the server's menu tree,
 * sets a token cookie and continues the chain. init must run first to load the server URLs and
 * client id.
 */
package ths.project.wanwei.sso;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

import ths.jdp.core.model.LoginUserModel;
import ths.jdp.core.web.LoginCache;
import ths.jdp.util.JsonUtil;
import ths.jdp.util.Tool;
import ths.project.wanwei.WanWeiHttpClient;

public class WanWeiSSOFilter implements Filter {

	private final String LOGIN_USER_NAME = "LOGIN_USER_NAME";
	private final String LOGIN_USER_ID = "LOGIN_USER_ID";
	private final String LOGIN_USER_LOGINNAME = "LOGIN_USER_LOGINNAME";
	private final String LOGIN_USER_DEPTID = "LOGIN_USER_DEPTID";
	private final String LOGIN_USER_DEPTNAME = "LOGIN_USER_DEPTNAME";
	private final String LOGIN_USER_HIDDENBTN_KEY = "LOGIN_USER_HIDDENBTN";
	private final String REQUEST_URL_KEY = "REQUEST_URL";
	private final String ACCESS_TOKEN = "access_token";

	/**
	 * The authorize path is joined to the proxy URL for browser redirects. The user and permission
	 * paths are joined to SSOServerUrl for server-side calls.
	 */
	private final String AUTH_SERVER_URI = "/oauth/authorize";
	private final String ISAUTHENTICATED = "/rs/login/isAuthenticated";
	private final String QUERY_CUR_LOGIN_USER_URI = "/rs/login/user";
	private final String QUERY_PERMISSION_URI = "/rs/resource/getSysPermissionsMenu";

	/**
	 * Parameter names that getRequestUrl strips before the URL becomes redirect_uri, so token
	 * values returned by the server are not carried into the next redirect.
	 */
	private final String[] redirectIgnoreKeys = { "access_token", "token_type", "expires_in", "refresh_token" };

	private String clientId = null;
	private String SSOServerUrl = null;
	private String SSOClientUrl = null;
	private String SSOServerUrlProxy = null;

	/**
	 * One client instance serves every request this filter handles.
	 */
	private WanWeiHttpClient wanWeiHttpClient = new WanWeiHttpClient();

	public void init(FilterConfig filterConfig) throws ServletException {
		SSOServerUrl = filterConfig.getInitParameter("SSOServerUrl");
		SSOClientUrl = filterConfig.getInitParameter("SSOClientUrl");
		SSOServerUrlProxy = filterConfig.getInitParameter("SSOServerUrlProxy");
		// Without a proxy parameter, browser redirects use the same server URL as the server-side
		// calls.
		if (StringUtils.isEmpty(SSOServerUrlProxy)) {
			SSOServerUrlProxy = SSOServerUrl;
		}
		clientId = filterConfig.getInitParameter("clientId");
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		// 首先尝试从请求参数中获取access_token
		String accessToken = req.getParameter(ACCESS_TOKEN);
		if (StringUtils.isEmpty(accessToken) && StringUtils.isNotEmpty(req.getQueryString())) {
			// 如果参数为空,就从url的查询参数中获取access_token
			String queryString = req.getQueryString();
			// The pattern needs a literal '?' before access_token=, which a top-level parameter
			// lacks in getQueryString. It therefore catches a token embedded after a second '?':
			// in from=x?access_token=abc123 it yields abc123. Any character other than a letter or
			// digit ends the match.
			Pattern pattern = Pattern.compile("(\\?" + ACCESS_TOKEN + "\\=)([0-9a-zA-Z]+)");
			Matcher matcher = pattern.matcher(queryString);
			if (matcher.find()) {
				accessToken = matcher.group(2);
			}
		}

		// 如果从访问参数中未获取到,尝试从cookies中获取
		if (StringUtils.isEmpty(accessToken)) {
			System.out.println("assessToken不存在,从cookies中获取");
			Cookie[] cookies = req.getCookies();
			if (cookies != null) {
				// Every cookie is checked and a later match overwrites an earlier one, so if both
				// names are present, the one listed last wins.
				for (Cookie c : cookies) {
					String name = c.getName();
					System.out.println("assessToken不存在,从cookies中获取：" + name);
					if (ACCESS_TOKEN.equals(name) || "wwAccessToken".equals(name)) {
						accessToken = c.getValue();
					}
				}
			}
		}

		Map<String, Object> curLoginUser = null;
		// When LoginCache already reports a user, the token is ignored. Only the request URL is
		// saved to the session before the chain continues.
		if (LoginCache.getLoginUser() != null) {
			HttpSession session = req.getSession();
			session.setAttribute(REQUEST_URL_KEY, req.getRequestURL().toString());
			chain.doFilter(req, resp);
		} else if (StringUtils.isEmpty(accessToken)) {
			System.out.println("assessToken不存在");
			// 此处没有请求无需再次请求认证是否通过，直接跳入auth认证界面
			String requestUrl = getRequestUrl(req);
			String SSOAuthUrl = SSOServerUrlProxy + AUTH_SERVER_URI;
			String redirectUrl = SSOAuthUrl + "?client_id=" + clientId + "&redirect_uri="
					+ URLEncoder.encode(requestUrl, "UTF-8") + "&response_type=token&scope=read+write";
			resp.sendRedirect(redirectUrl);

		} else if ((curLoginUser = getCurLoginUser(accessToken)) == null) {
			System.out.println("assessToken存在，获取用户失败");
			String requestUrl = getRequestUrl(req);
			String SSOAuthUrl = SSOServerUrlProxy + AUTH_SERVER_URI;
			String redirectUrl = SSOAuthUrl + "?client_id=" + clientId + "&redirect_uri="
					+ URLEncoder.encode(requestUrl, "UTF-8") + "&response_type=token&scope=read+write";
			resp.sendRedirect(redirectUrl);

		} else {
			// 此时为已登陆状态，需要从token中获取当前用户信息，并<cur_loginName>存入session中
			String loginName = String.valueOf(curLoginUser.get("loginName"));
			System.out.println("loginName：" + loginName);

			LoginUserModel user = transWanWeiUser2LoginUserModel(curLoginUser);
			// Storing the user in LoginCache lets later requests take the first branch without
			// querying the SSO server.
			LoginCache.setLoginUser(req, resp, user);

			HttpSession session = req.getSession();
			session.setAttribute(LOGIN_USER_NAME, user.getUserName());
			session.setAttribute(LOGIN_USER_ID, user.getUserId());
			session.setAttribute(LOGIN_USER_LOGINNAME, user.getLoginName());
			session.setAttribute(LOGIN_USER_DEPTID, user.getDeptId());
			session.setAttribute(LOGIN_USER_DEPTNAME, user.getDeptName());
			session.setAttribute(ACCESS_TOKEN, accessToken);
			// Fetching permissions is a second call to the SSO server. The resulting map is stored
			// as JSON text.
			session.setAttribute(LOGIN_USER_HIDDENBTN_KEY, JsonUtil.toJson(getLoginUserPermission(accessToken)));
			session.setAttribute(REQUEST_URL_KEY, req.getRequestURL().toString());

			// 将access_token存入cookie中
			Cookie cookie = new Cookie(ACCESS_TOKEN, accessToken);
			cookie.setHttpOnly(true);
			cookie.setSecure(req.isSecure());
			cookie.setPath("/");
			resp.addCookie(cookie);

			chain.doFilter(req, resp);
		}
	}

	public void destroy() {

	}

	/**
	 * 将SSO登陆返回的用户信息转换为本项目用户信息
	 * @param curLoginUser
	 * @return
	 */
	private LoginUserModel transWanWeiUser2LoginUserModel(Map<String, Object> curLoginUser) {

		LoginUserModel user = new LoginUserModel();
		// String.valueOf turns a missing field into the text "null" rather than null.
		user.setUserId(String.valueOf(curLoginUser.get("id")));
		user.setLoginName(String.valueOf(curLoginUser.get("loginName")));
		user.setUserName(String.valueOf(curLoginUser.get("name")));
		user.setRegionCode(String.valueOf(curLoginUser.get("areaCode")));
		user.setRegionName(String.valueOf(curLoginUser.get("areaName")));

		Map<String, Object> officeMap = (Map<String, Object>) curLoginUser.get("office");
		if (officeMap != null) {
			user.setDeptId(String.valueOf(officeMap.get("id")));
			user.setDeptCode(String.valueOf(officeMap.get("code")));
			user.setDeptName(String.valueOf(officeMap.get("name")));
		}

		// Ids and codes are collected in the same order. Roles
		// [{id:1,enname:admin},{id:2,enname:user}] give roleId "1,2" and roleCode "admin,user";
		// with no roles, neither field is set.
		List<Map<String, Object>> roleList = (List<Map<String, Object>>) curLoginUser.get("roles");
		if (CollectionUtils.isNotEmpty(roleList)) {
			List<String> roleIdList = new ArrayList<String>();
			List<String> roleCodeList = new ArrayList<String>();
			for (Map<String, Object> roleMap : roleList) {
				roleIdList.add(String.valueOf(roleMap.get("id")));
				roleCodeList.add(String.valueOf(roleMap.get("enname")));
			}
			user.setRoleCode(StringUtils.join(roleCodeList, ","));
			user.setRoleId(StringUtils.join(roleIdList, ","));
		}

		return user;
	}

	@SuppressWarnings("unused")
	private String getSSOServerUrlProxy(HttpServletRequest req) {
		String url = "";
		if (StringUtils.isNotEmpty(SSOServerUrlProxy)) {
			String ip = getIp(req);
			String[] SSOServerUrlProxyUrls = SSOServerUrlProxy.split(",");
			for (String tempUrl : SSOServerUrlProxyUrls) {
				if (tempUrl.contains(ip)) {
					url = tempUrl;
					break;
				}
			}
			if (StringUtils.isEmpty(url)) {
				url = SSOServerUrlProxyUrls[0];
			}
			String[] urls = url.split(";");
			if (urls.length > 0) {
				url = urls[0];  // 获取有效代理地址
			} else {
				url = SSOServerUrlProxy;
			}
		}
		System.out.println("===url===:" + url);

		return url;
	}

	private String getRequestUrl(HttpServletRequest req) {

		String requestUrl = req.getRequestURL().toString();
		if (SSOClientUrl != null && !"".equals(SSOClientUrl)) {
			requestUrl = SSOClientUrl + req.getServletPath();
		}

		if (!Tool.isNull(req.getQueryString())) {

			List<String> ignoreKeyList = Arrays.asList(redirectIgnoreKeys);
			List<String> retainList = new ArrayList<String>();
			// Each key=value pair is kept unless its key is listed in redirectIgnoreKeys. So
			// a=1&access_token=xyz&b=2 becomes a=1&b=2, and a query holding only token keys adds
			// no '?'.
			for (String paramStr : req.getQueryString().split("&")) {
				// 过滤access_token字段,防止传递到return_url中引起重复
				if (!ignoreKeyList.contains(paramStr.split("=")[0])) {
					retainList.add(paramStr);
				}
			}
			String queryString = StringUtils.join(retainList, "&");

			if (!Tool.isNull(queryString)) {
				requestUrl = requestUrl + "?" + queryString;
			}
		}

		return requestUrl;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getCurLoginUser(String accessToken) {

		Map<String, Object> curLoginUser = null;

		String queryUrl = SSOServerUrl + QUERY_CUR_LOGIN_USER_URI;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(ACCESS_TOKEN, accessToken);
		// Sends the token as a GET parameter. The reply is parsed as JSON and must carry code 200,
		// with the user map under data.
		String results = wanWeiHttpClient.httpGet(queryUrl, params);
		Map<String, Object> resultMap = JsonUtil.toObject(results, Map.class);
		// The code is compared as text, so both a numeric 200 and the string "200" match.
		if (resultMap != null && "200".equals(String.valueOf(resultMap.get("code")))) {
			curLoginUser = (Map<String, Object>) resultMap.get("data");

			return curLoginUser;
		} 

		return curLoginUser;
	}

	/**
	 * 获取当前用户权限LIST Map
	 * @param accessToken
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getLoginUserPermission(String accessToken) {
		// Each branch returns this map, which stays empty when the reply is missing, its code is
		// not 200, or data is empty.
		Map<String, Object> permissionMap = new HashMap<String, Object>();
		
		String queryUrl = SSOServerUrl + QUERY_PERMISSION_URI;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(ACCESS_TOKEN, accessToken);
		String results = wanWeiHttpClient.httpGet(queryUrl, params);
		Map<String, Object> resultMap = JsonUtil.toObject(results, Map.class);
		if (resultMap != null && "200".equals(String.valueOf(resultMap.get("code")))) {
			List<Map<String, Object>> resultList = (List<Map<String, Object>>) resultMap.get("data");
			if (CollectionUtils.isEmpty(resultList)) {
				return permissionMap;
			}
			fillPermissionMap(permissionMap, resultList);
			return permissionMap;
		}
		
		return permissionMap;
	}
	
	/**
	 * 填充权限Map
	 * @param permissionMap
	 * @param permissionList
	 */
	@SuppressWarnings("unchecked")
	private void fillPermissionMap(Map<String, Object> permissionMap, List<Map<String, Object>> permissionList) {
		
		if (CollectionUtils.isEmpty(permissionList)) {
			return;
		}
		
		// Walks the menu tree depth first, mapping each node's moduleIndexPath to its btnlist. A
		// later node with the same path overwrites an earlier one, and nodes without a path still
		// have their children walked.
		for (Map<String, Object> tempMap : permissionList) {
			List<Map<String, Object>> childrenList = (List<Map<String, Object>>) tempMap.get("children");
			List<Map<String, Object>> btnList = (List<Map<String, Object>>) tempMap.get("btnlist");
			String moduleIndexPath = (String) tempMap.get("moduleIndexPath");
			if (StringUtils.isNotBlank(moduleIndexPath)) {
				permissionMap.put(moduleIndexPath, btnList);
			}
			
			if (CollectionUtils.isNotEmpty(childrenList)) {
				fillPermissionMap(permissionMap, childrenList);
			}
		}
	}
	
	
	/**
	 * Flat-list variant that runs in two passes. The first pass maps the id of each entry whose
	 * typeBtn is not 2 to its moduleIndexPath. The second pass groups the permission strings of
	 * entries that are neither typeBtn 1 nor showFlag 1 under their parent's path. For example,
	 * menu id 5 with path /a plus a hidden button with parent 5 and permission x:del gives
	 * {"/a":["x:del"]}.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, List<String>> getLoginUserPermissionBak(String accessToken) {

		Map<String, List<String>> hiddenBtnMap = new HashMap<String, List<String>>();

		String queryUrl = SSOServerUrl + QUERY_PERMISSION_URI;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(ACCESS_TOKEN, accessToken);
		String results = wanWeiHttpClient.httpGet(queryUrl, params);
		Map<String, Object> resultMap = JsonUtil.toObject(results, Map.class);
		if (resultMap != null && "200".equals(String.valueOf(resultMap.get("code")))) {
			List<Map<String, Object>> resultList = (List<Map<String, Object>>) resultMap.get("data");
			if (CollectionUtils.isEmpty(resultList)) {
				return hiddenBtnMap;
			}
			// 菜单容器
			Map<String, Object> menuMap = new HashMap<String, Object>();

			// 填充菜单容器
			for (Map<String, Object> tempPermission : resultList) {
				String typeBtn = String.valueOf(tempPermission.get("typeBtn"));

				// 非菜单类型不放入
				if ("2".equals(typeBtn)) {
					continue;
				}

				String menuId = String.valueOf(tempPermission.get("id"));
				String permissionPath = (String) tempPermission.get("moduleIndexPath");
				if (StringUtils.isNotBlank(permissionPath)) {
					menuMap.put(menuId, permissionPath);
				}
			}

			// 填充返回结果
			for (Map<String, Object> tempPermission : resultList) {

				String typeBtn = String.valueOf(tempPermission.get("typeBtn"));
				String showFlag = String.valueOf(tempPermission.get("showFlag"));

				if ("1".equals(typeBtn) || "1".equals(showFlag)) {
					continue; // 目录和显示的按钮不放入
				}

				// The parent id is looked up in menuMap from the first pass. A parent with no
				// stored path gives a null key.
				String parentId = String.valueOf(((Map<String, Object>) tempPermission.get("parent")).get("id"));
				String moduleIndexPath = (String) menuMap.get(parentId);
				String permission = (String) tempPermission.get("permission");

				List<String> btnList = hiddenBtnMap.get(moduleIndexPath);
				if (btnList == null) {
					btnList = new ArrayList<String>();
					hiddenBtnMap.put(moduleIndexPath, btnList);
				}
				btnList.add(permission);
			}

			return hiddenBtnMap;
		}

		return hiddenBtnMap;
	}

	/**
	 * 从请求中获取访问地址
	 * @param req 
	 */
	private String getIp(HttpServletRequest req) {
		String requestUrl = req.getRequestURL().toString();
		if (StringUtils.isEmpty(requestUrl)){
			return null;
		}
		
		URI uri = null;
		try {
			uri = new URI(requestUrl);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return uri.getHost();
	}

}
