package ths.jdp.core.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import ths.jdp.core.model.LoginUserModel;

/**
 * Stand-in for the ths.jdp framework: the logged-in user, kept in the session.
 */
public class LoginCache {

	private static final String LOGIN_USER_KEY = LoginCache.class.getName();

	public static void setLoginUser(HttpServletRequest request, HttpServletResponse response, LoginUserModel user) {
		request.getSession().setAttribute(LOGIN_USER_KEY, user);
	}

	public static LoginUserModel getLoginUser() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		return attributes == null ? null
				: (LoginUserModel) attributes.getAttribute(LOGIN_USER_KEY, RequestAttributes.SCOPE_SESSION);
	}
}
