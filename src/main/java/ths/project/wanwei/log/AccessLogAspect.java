/*
 * Writes an access log entry after any method annotated with @RequestMapping returns normally, but
 * only when the request URI has an entry in the settings map from ProjectAccessLogService. The
 * advice reads the current servlet request, strips the context path to form the lookup key, and
 * returns early on a miss. On a hit it fills an AccessLogModel from the request, the join point,
 * the logged-in user and the setting, then passes it with the service to an AccessLogRunnable on
 * the shared log executor.
 */
package ths.project.wanwei.log;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.HandlerMapping;

import ths.jdp.core.model.LoginUserModel;
import ths.jdp.core.web.LoginCache;

/**
 * 访问日志切面：配置表中的URI被访问后提交日志
 */
@Aspect
public class AccessLogAspect {

    @Autowired
    private ProjectAccessLogService accessLogService;

    /**
     * AfterReturning runs only on a normal return, so a handler that throws produces no log entry.
     */
    @AfterReturning("@annotation(org.springframework.web.bind.annotation.RequestMapping)")
    public void saveAccessLog(JoinPoint joinPoint) {
        // Spring's currentRequestAttributes throws IllegalStateException when no request is bound
        // to the current thread.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        // Example: URI "/app/user/list" with context path "/app" gives the key "/user/list"; under
        // the root context "" the URI is used unchanged.
        String operUri = request.getRequestURI().substring(request.getContextPath().length());
        // The lookup is an exact string match on the key, so a URI carrying path variables needs
        // its own setting entry.
        AccessLogSettingModel setting = accessLogService.getAccessLogSettingModelMap().get(operUri);
        if (setting == null) {
            return;
        }
        AccessLogModel accessLogModel = new AccessLogModel();
        accessLogModel.setOperUri(operUri);
        accessLogModel.setRequestMethod(request.getMethod());
        accessLogModel.setOperIp(request.getRemoteAddr());
        accessLogModel.setServerIp(request.getLocalAddr());
        // String.valueOf turns a missing attribute into the text "null" rather than a null field.
        accessLogModel.setAccessPattern(String.valueOf(request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE)));
        accessLogModel.setOperMethod(joinPoint.getSignature().getDeclaringTypeName() + "." + joinPoint.getSignature().getName());
        // Anonymous requests are still logged, with every user-derived field left null.
        LoginUserModel user = LoginCache.getLoginUser();
        if (user != null) {
            accessLogModel.setOperId(user.getUserId());
            accessLogModel.setOperUserName(user.getUserName());
            accessLogModel.setOfficeName(user.getDeptName());
            accessLogModel.setAreaCode(user.getRegionCode());
            accessLogModel.setAreaName(user.getRegionName());
            accessLogModel.setRoleString(user.getRoleCode());
        }
        accessLogModel.setOperProj(setting.getOperProj());
        accessLogModel.setAppEnName(setting.getAppEnName());
        accessLogModel.setIsComponent(setting.getIsComponent());
        // A random UUID without hyphens gives a 32-character hex trace id.
        accessLogModel.setTrace(UUID.randomUUID().toString().replace("-", ""));
        AccessLogExecutorFactory.logExecutors.execute(new AccessLogRunnable(accessLogModel, accessLogService));
    }
}
