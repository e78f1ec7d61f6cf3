/*
 * Turns one access-log record into a single JSON-shaped line and passes it to Producer.sendMessage
 * when the task runs, so the formatting and sending happen on whichever thread executes it. run
 * calls getLogInfo, which writes fixed top-level fields and values read from the record, plus a
 * message field. That message embeds every serialized property of the record as key='value' pairs,
 * and getValue decides how nested maps and dates are rendered.
 */
package ths.project.wanwei.log;

import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ths.jdp.util.JsonUtil;
import ths.project.wanwei.kafka.Producer;

/**
 * 日志提交线程
 */
public class AccessLogRunnable implements Runnable {
    private Logger logger = LoggerFactory.getLogger("AccessLogRunnable");
    private AccessLogModel accessLogModel;
    private ProjectAccessLogService accessLogService;
    /**
     * Second-precision pattern that getValue applies to Date properties, unlike the millisecond
     * createTime stamp.
     */
    public final static DateFormat DEFAULT_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public AccessLogRunnable(AccessLogModel accessLogModel, ProjectAccessLogService accessLogService) {
        this.accessLogModel = accessLogModel;
        this.accessLogService = accessLogService;
    }

    @Override
    public void run() {
        // The text is built here rather than in the constructor, so the thread name and createTime
        // reflect when the task actually runs.
        Producer.sendMessage(getLogInfo(accessLogModel));
    }


    /**
     * 获取日志，拼接成所需结构
     *
     */
    private String getLogInfo(AccessLogModel accessLogModel) {
        String threadName = Thread.currentThread().getName();
        // The runtime MXBean name usually has the form pid@host, so the part before '@' is taken
        // as the process id. If there is no '@', split returns the whole name.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        String createTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"createTime\":\"").append(createTime).append("\", ");
        sb.append("\"loglevel\":\"INFO\",");
        sb.append("\"appName\":\"").append(accessLogModel.getOperProj()).append("\", ");
        sb.append("\"thread\":\"").append(threadName).append("\", ");
        sb.append("\"pid\":\"").append(pid).append("\", ");
        sb.append("\"classMethod\":\"c.z.e.c.core.internal.log.OperLogAspect\", ");
        sb.append("\"message\":\"");
        sb.append("OperationLog").append("{");
        // Round-trips the record through JSON so that each serialized property becomes a map
        // entry. The keys and their order therefore follow JsonUtil's output and map type.
        Map<String, Object> logMap = JsonUtil.toObject(JsonUtil.toJson(accessLogModel), Map.class);
        // i counts entries so the last pair is written without the trailing separator. With three
        // entries, the first two end in ', ' and the third in a bare quote.
        int i = 0;
        for (Map.Entry<String, Object> entry : logMap.entrySet()) {
            i++;
            if (i == logMap.size()) {
                sb.append(entry.getKey()).append("=").append("'").append(getValue(entry.getValue())).append("'");
            } else {
                sb.append(entry.getKey()).append("=").append("'").append(getValue(entry.getValue())).append("', ");
            }
        }
        // Closes the OperationLog{ block. The next append closes the quoted message value.
        sb.append("}");
        sb.append("\", ");
        sb.append(" \"method\":\"saveOperLog\", ");
        sb.append("\"span\":\"c3f287926989affc\", ");
        sb.append("\"parentSpanId\":\"\", ");
        sb.append("\"clientIp\":\"").append(accessLogModel.getOperIp()).append("\", ");
        sb.append("\"serverIp\":\"").append(accessLogModel.getServerIp()).append("\", ");
        sb.append("\"requestMethod\":\"").append(accessLogModel.getRequestMethod()).append("\",");
        sb.append("\"trace\":\"").append(accessLogModel.getTrace()).append("\", ");
        sb.append("\"stackTrace\":\"\", ");
        sb.append("\"accessPattern\":\"").append(accessLogModel.getAccessPattern()).append("\", ");
        sb.append("\"operUri\":\"").append(accessLogModel.getOperUri()).append("\", ");
        sb.append("\"operMethod\":\"").append(accessLogModel.getOperMethod()).append("\", ");
        sb.append("\"appEnName\":\"").append(accessLogModel.getAppEnName()).append("\", ");
        sb.append("\"refSourceName\":\"\", ");
        sb.append("\"isComponent\":\"").append(accessLogModel.getIsComponent()).append("\", ");
        sb.append("\"operUserId\":\"").append(accessLogModel.getOperId()).append("\", ");
        sb.append("\"operUserName\":\"").append(accessLogModel.getOperUserName()).append("\", ");
        sb.append("\"officeName\":\"").append(accessLogModel.getOfficeName()).append("\", ");
        sb.append("\"areaCode\":\"").append(accessLogModel.getAreaCode()).append("\", ");
        sb.append("\"areaName\":\"").append(accessLogModel.getAreaName()).append("\", ");
        sb.append("\"companyName\":\"").append(accessLogModel.getCompanyName()).append("\", ");
        sb.append("\"roleString\":\"").append(accessLogModel.getRoleString()).append("\"");
        sb.append("}");
        System.out.println("final:" + sb.toString());
        return sb.toString();
    }

    /**
     * 时间需要转换格式
     *
     */
    private String getValue(Object value) {
        // Nested maps are serialized again, and each double quote becomes backslash-quote so the
        // text can sit inside the quoted message value, e.g. {"a":1} becomes {\"a\":1}.
        if (value instanceof Map) {
            return JsonUtil.toJson(value).replaceAll("\"", "\\\\\"");
        }
        if (value instanceof Date) {
            return DEFAULT_DATETIME_FORMAT.format(value);
        }
        // Anything else, null included, goes through String.valueOf, so a missing value prints as
        // the text null.
        return String.valueOf(value);
    }
}
