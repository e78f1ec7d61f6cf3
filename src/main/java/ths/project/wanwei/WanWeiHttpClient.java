/*
 * Sends HTTP requests through one pooled Apache HttpClient: query-string GETs, form POSTs,
 * multipart file uploads and JSON POSTs. Each public method builds its request, applies the same
 * timeout to connecting, leasing a pooled connection and reading the socket, then hands the
 * request to getResponse. getResponse returns the body as a string whatever the HTTP status and
 * closes the response. Every public method catches any exception, prints the stack trace and
 * returns null, so callers cannot tell a transport error from a bad argument. Map parameters for
 * GET and form POST are flattened to string pairs by convertParams2NVPS.
 */
package ths.project.wanwei;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.springframework.web.multipart.MultipartFile;

public class WanWeiHttpClient {

	/**
	 * Milliseconds, applied separately to each stage, so one call may wait up to 60 s to lease a
	 * connection, 60 s to connect and 60 s between socket reads.
	 */
	private int connectionTimeout = 60000;

	private HttpClient httpClient = null;


	public WanWeiHttpClient() {

		// At most 10 concurrent connections per route and 50 in total; an eleventh parallel call
		// to the same host waits for a free connection, bounded by connectionTimeout.
		httpClient = HttpClients.custom().setMaxConnPerRoute(10).setMaxConnTotal(50).build();

	}


	/**
	 * Parameters go into the query string; with a null map the request is sent with no query at
	 * all.
	 */
	public String httpGet(String url, Map<String, Object> params) {

		URIBuilder ub = new URIBuilder();
		ub.setPath(url);

		// 设置参数
		if (params != null) {
			ArrayList<NameValuePair> pairs = convertParams2NVPS(params);
			ub.setParameters(pairs);
		}

		try {

			// URIBuilder.build can throw URISyntaxException; the catch below turns it into a null
			// return.
			HttpGet httpGet = new HttpGet(ub.build());
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(connectionTimeout)
					.setConnectionRequestTimeout(connectionTimeout)
					.setSocketTimeout(connectionTimeout).build();
			httpGet.setConfig(requestConfig);

			return getResponse(httpGet);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Parameters are sent as an application/x-www-form-urlencoded body in UTF-8; a null map sends
	 * a POST with no body.
	 */
	public String httpPost(String url, Map<String, Object> params) {

		HttpPost httpPost = new HttpPost(url);
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectionTimeout).setConnectionRequestTimeout(connectionTimeout).setSocketTimeout(connectionTimeout).build();
		httpPost.setConfig(requestConfig);

		try {
			// 设置参数
			if (params != null) {
				ArrayList<NameValuePair> pairs = convertParams2NVPS(params);
				httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			}

			return getResponse(httpPost);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Builds a multipart body with a "file" part (the upload's bytes, declared content type and
	 * original filename) and a UTF-8 text part "bizId". Failure to read the bytes or to build the
	 * content type ends in a null return.
	 */
	public String httpPostFile(String url, MultipartFile file, String bizId) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// 设置兼容模式
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// 设置字符集
		builder.setCharset(Charset.forName("UTF-8"));

		try {

			// 装载二进制数据，一个对应一个文件

			builder.addBinaryBody("file", file.getBytes(), ContentType.create(file.getContentType()),
					file.getOriginalFilename());
			builder.addPart("bizId", new StringBody(bizId, ContentType.create("text/plain",
					Consts.UTF_8))); // 装载普通数据
			HttpEntity httpEntity = builder.build();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(httpEntity);
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(connectionTimeout)
					.setConnectionRequestTimeout(connectionTimeout)
					.setSocketTimeout(connectionTimeout).build();
			httpPost.setConfig(requestConfig);

			return getResponse(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The file is read from disk by FileBody while the entity is written, so a missing path fails
	 * during execution and, like any error here, yields null. The type and access_token values
	 * travel as plain text form fields.
	 */
	public String httpPostUploadFile(String url, String filePath, String type, String access_token) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// 设置兼容模式
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// 设置字符集
		builder.setCharset(Charset.forName("utf-8"));

		try {
			builder.addPart (
					"file",
					new FileBody(new File(filePath))
			);
			builder.addTextBody("type", type);
			builder.addTextBody("access_token", access_token);

			HttpEntity httpEntity = builder.build();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(httpEntity);
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(connectionTimeout)
					.setConnectionRequestTimeout(connectionTimeout)
					.setSocketTimeout(connectionTimeout).build();
			httpPost.setConfig(requestConfig);

			return getResponse(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * The content type is guessed from the file's name through MimetypesFileTypeMap, while the
	 * bytes sent come from the array. The File object supplies only the part's name and its MIME
	 * type.
	 */
	public String httpPostFile(String url, byte[] bytes, String bizId, File file) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// 设置兼容模式
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		try {

			// 装载二进制数据，一个对应一个文件
			builder.addBinaryBody("file", bytes, ContentType.create(new MimetypesFileTypeMap().getContentType(file)),
					file.getName());
			builder.addPart("bizId", new StringBody(bizId, ContentType.create("text/plain",
					Consts.UTF_8))); // 装载普通数据
			HttpEntity httpEntity = builder.build();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(httpEntity);
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(connectionTimeout)
					.setConnectionRequestTimeout(connectionTimeout)
					.setSocketTimeout(connectionTimeout).build();
			httpPost.setConfig(requestConfig);

			return getResponse(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Sends the string as the raw body with a fixed JSON content type. A null jsonStr still sends
	 * a POST carrying that header but no body.
	 */
	public String httpPostBody(String url, String jsonStr) {
		HttpPost httpPost = new HttpPost(url);
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectionTimeout).setConnectionRequestTimeout(connectionTimeout).setSocketTimeout(connectionTimeout).build();
		httpPost.setConfig(requestConfig);
		httpPost.setHeader("Content-Type", "application/json;charset=utf-8");

		try {
			// 设置参数
			if (jsonStr != null) {
				httpPost.setEntity(new StringEntity(jsonStr, "UTF-8"));
			}

			return getResponse(httpPost);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * One pair per map entry, in the map's iteration order; String.valueOf turns a null value into
	 * the text "null" and other objects into their toString.
	 */
	private static ArrayList<NameValuePair> convertParams2NVPS(Map<String, Object> params) {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), String.valueOf(param.getValue())));
		}

		return pairs;
	}


	/**
	 * Closing in finally returns the connection to the pool even when reading the body throws.
	 * EntityUtils.toString uses the charset from the response's content type and falls back to
	 * ISO-8859-1 when none is given.
	 */
	private String getResponse(HttpRequestBase httpReq) throws ClientProtocolException, IOException {
		CloseableHttpResponse response = (CloseableHttpResponse) httpClient.execute(httpReq);
		try {
			return EntityUtils.toString(response.getEntity());
		} finally {
			response.close();
		}
	}
}
