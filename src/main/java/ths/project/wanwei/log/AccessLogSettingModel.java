/*
 * Describes one URI that should be logged, plus the project, application and component values
 * copied into each matching log entry.
 */
package ths.project.wanwei.log;

/**
 * 访问日志配置：记录日志的URI
 */
public class AccessLogSettingModel {

    /**
     * Compared by exact match against the request URI after the context path is removed.
     */
    private String operUri;
    private String operProj;
    private String appEnName;
    private String isComponent;

    public String getOperUri() {
        return operUri;
    }

    public void setOperUri(String operUri) {
        this.operUri = operUri;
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
}
