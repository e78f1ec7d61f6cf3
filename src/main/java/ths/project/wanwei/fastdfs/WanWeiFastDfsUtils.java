/*
 * Uploads a multipart file to a remote file-storage service and returns the "data" object from its
 * JSON reply. The server base URL comes from configuration on each call, and the session's access
 * token travels as a query parameter.
 */
package ths.project.wanwei.fastdfs;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

import ths.jdp.core.context.PropertyConfigure;
import ths.jdp.core.web.RequestHelper;
import ths.jdp.util.JsonUtil;
import ths.jdp.util.Tool;
import ths.project.wanwei.WanWeiHttpClient;

public class WanWeiFastDfsUtils {
	private Logger logger =LoggerFactory.getLogger(WanWeiFastDfsUtils.class);

	private static String fastDfsServer="http://203.0.113.10:8006";

	private static final String UPLOADSERIALIZABLEURL = "/core-api/eemp/v1/eempFastdfs/saveSerilizable";

	private static final WanWeiHttpClient wanWeiHttpClient = new WanWeiHttpClient();

	private static final String UPLOADURL="/core-api/eemp/v1/eempFastdfs/upload";
	private static final String DOWNLOADURL="/core-api/eemp/v1/eempFastdfs/downLoad";
	private static final String STREAMURL="/core-api/eemp/v1/eempFastdfs/getPic";

	/**
	 * 上传文件
	 * @param file  MultipartFile file
	 * @param bizId  模块名称
	 * @return 文件信息，上传失败时为空
	 */
	public static Map<String,Object> uploadFile(MultipartFile file, String bizId) {
		// If the session has no token, String.valueOf yields "null" and that text is put into the
		// URL.
		String accessToken = String.valueOf(RequestHelper.getSession().getAttribute("access_token"));

		// A configured, non-empty server replaces the static default, and the replacement stays in
		// the static field for later calls.
		if (PropertyConfigure.getProperty("wanwei.fastdfs.server") != null
				&& StringUtils.isNotEmpty(String.valueOf(PropertyConfigure.getProperty("wanwei.fastdfs.server")))){
			fastDfsServer = String.valueOf(PropertyConfigure.getProperty("wanwei.fastdfs.server"));
		}
		String url = fastDfsServer + UPLOADURL + "?access_token=" + accessToken;

		String results = wanWeiHttpClient.httpPostFile(url,file,bizId);

		Map<String,Object> fileInfoMap =new HashMap<>();
		// Failure gives an empty map, never null: a null reply returns here, and a reply whose
		// code is not 200 skips the copy below.
		if(Tool.isNull(results)){
			return fileInfoMap;
		}
		Map<String,Object> resultMap = JsonUtil.toObject(results,Map.class);
		// The code is compared as text, so both the number 200 and the string "200" match.
		if ("200".equals(String.valueOf(resultMap.get("code")))) {
			fileInfoMap = (Map<String,Object>) resultMap.get("data");
		}

		return fileInfoMap;
	}




}
