/*
 * Serves the log lines a background task recorded under a thread id. A request to
 * getOnlineLog.ajax whose f parameter is *.onlineLog passes threadId to OnlineLogService, and the
 * returned list becomes the JSON response body.
 */
package jes.ioc.web.c.beehive;

import java.util.List;

import jes.subsystem.s.OnlineLogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 在线日志：后台任务按线程ID记录的日志
 */
@Controller
public class OnlineLogController {
	@Autowired
	private OnlineLogService onlineLogService;

	/**
	 * 某线程的日志行(按记录顺序)
	 */
	@RequestMapping(value = "getOnlineLog.ajax", params = "f=*.onlineLog")
	@ResponseBody
	public List<String> getOnlineLog(@RequestParam("threadId") String threadId) {
		// threadId is passed on unchecked, so whatever the service returns for an unknown id is
		// sent as it is.
		return onlineLogService.getOnlineLog(threadId);
	}
}
