package com.solnorio.tools;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * 网络请求：所有请求共用一个线程安全的客户端，从而共用登录后的会话 cookie
 */
public class MyHttp {
	public static HttpClient httpClient;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static HttpClient getHttpClient() {
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
		manager.setMaxTotal(20);
		manager.setDefaultMaxPerRoute(20);
		DefaultHttpClient client = new DefaultHttpClient(manager);
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		return client;
	}

	private static synchronized HttpClient client() {
		if (httpClient == null) {
			httpClient = getHttpClient();
		}
		return httpClient;
	}

	private String execute(HttpUriRequest request) throws Exception {
		HttpResponse response = client().execute(request);
		HttpEntity entity = response.getEntity();
		String body = entity == null ? "" : EntityUtils.toString(entity, UTF8);
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new Exception("HTTP " + response.getStatusLine().getStatusCode() + " " + request.getURI());
		}
		return body;
	}

	public String postHttp(String url, List<NameValuePair> params) throws Exception {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return execute(post);
	}

	public String getHttp(String url) throws Exception {
		return execute(new HttpGet(url));
	}

	/** 上传头像 */
	public String postHead(String url, String imagePath, Context context) throws Exception {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(UTF8);
		builder.addBinaryBody("face", new File(imagePath));
		return postMultipart(url, builder);
	}

	/** 上传一张图片和文字参数 */
	public String postImg(String url, Map<String, String> params, String imagePath, Context context) throws Exception {
		MultipartEntityBuilder builder = textParts(params);
		builder.addBinaryBody("image", new File(imagePath));
		return postMultipart(url, builder);
	}

	/** 上传多张图片和文字参数 */
	public String postImgs(String url, Map<String, String> params, List<String> filePaths, Context context) throws Exception {
		MultipartEntityBuilder builder = textParts(params);
		for (String path : filePaths) {
			builder.addBinaryBody("files", new File(path));
		}
		return postMultipart(url, builder);
	}

	private MultipartEntityBuilder textParts(Map<String, String> params) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(UTF8);
		ContentType text = ContentType.create("text/plain", UTF8);
		for (Map.Entry<String, String> e : params.entrySet()) {
			builder.addTextBody(e.getKey(), e.getValue(), text);
		}
		return builder;
	}

	private String postMultipart(String url, MultipartEntityBuilder builder) throws Exception {
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		return execute(post);
	}
}
