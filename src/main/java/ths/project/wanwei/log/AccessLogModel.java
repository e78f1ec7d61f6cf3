/*
 * Holds the data for one access log entry, built by AccessLogAspect for each logged request and
 * handed to AccessLogRunnable. Its fields come from four sources: the servlet request, the
 * intercepted method, the logged-in user and the matching AccessLogSettingModel.
 */
package ths.project.wanwei.log;

/**
 * 访问日志
 */
public class AccessLogModel {

    /**
     * URI with the context path removed; the same string is the key that selected the setting.
     */
    private String operUri;
    private String requestMethod;
    private String operIp;
    private String serverIp;
    /**
     * Mapping pattern Spring matched for the request, or the text "null" when the request had
     * none.
     */
    private String accessPattern;
    /**
     * Declaring class name and method name of the intercepted handler, joined by a dot.
     */
    private String operMethod;
    /**
     * This field and the user fields that follow, apart from companyName, are copied from the
     * login user and stay null for anonymous requests.
     */
    private String operId;
    private String operUserName;
    private String officeName;
    private String areaCode;
    private String areaName;
    /**
     * AccessLogAspect never sets this field, so it remains null on every entry it builds.
     */
    private String companyName;
    private String roleString;
    /**
     * This field, appEnName and isComponent are copied unchanged from the AccessLogSettingModel
     * that matched the URI.
     */
    private String operProj;
    private String appEnName;
    private String isComponent;
    /**
     * 32-character hex id generated for each entry, so separate records of the same URI can be
     * told apart.
     */
    private String trace;

    public String getOperUri() {
        return operUri;
    }

    public void setOperUri(String operUri) {
        this.operUri = operUri;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getOperIp() {
        return operIp;
    }

    public void setOperIp(String operIp) {
        this.operIp = operIp;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getAccessPattern() {
        return accessPattern;
    }

    public void setAccessPattern(String accessPattern) {
        this.accessPattern = accessPattern;
    }

    public String getOperMethod() {
        return operMethod;
    }

    public void setOperMethod(String operMethod) {
        this.operMethod = operMethod;
    }

    public String getOperId() {
        return operId;
    }

    public void setOperId(String operId) {
        this.operId = operId;
    }

    public String getOperUserName() {
        return operUserName;
    }

    public void setOperUserName(String operUserName) {
        this.operUserName = operUserName;
    }

    public String getOfficeName() {
        return officeName;
    }

    public void setOfficeName(String officeName) {
        this.officeName = officeName;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getRoleString() {
        return roleString;
    }

    public void setRoleString(String roleString) {
        this.roleString = roleString;
    }

    public String getOperProj() {
        return operProj;
    }

    public void setOperProj(String operProj) {
        this.operProj = operProj;
    }

    public String getAppEnName() {
        return appEnName;
    }

    public void setAppEnName(String appEnName) {
        this.appEnName = appEnName;
    }

    public String getIsComponent() {
        return isComponent;
    }

    public void setIsComponent(String isComponent) {
        this.isComponent = isComponent;
    }

    public String getTrace() {
        return trace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }
}
