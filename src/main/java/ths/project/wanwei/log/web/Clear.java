/*
 * Exposes /log/clear, which evicts the cached access-log settings so the next lookup reads the
 * table again, and answers with a fixed text.
 */
package ths.project.wanwei.log.web;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import ths.project.wanwei.log.ProjectAccessLogService;

@Controller
public class Clear {

    @Autowired
    ProjectAccessLogService accessLogService;


    @RequestMapping("/log/clear")
    @ResponseBody
    public String clearLogCache() {
        accessLogService.clearAccessLogSettingModelList();
        return "清理日志配置表信息";
    }


}
