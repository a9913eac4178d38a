package com.lc.ibps.components.httpclient.http;

import com.lc.ibps.base.core.util.JacksonUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP calls that return the response body as text, or null after logging an I/O failure.
 */
public class ApacheHttpClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApacheHttpClient.class);

	/**
	 * Calls to one host nest (a filtered endpoint that itself calls the server), so a route may
	 * hold more connections than HttpClient's default of two.
	 */
	private static final CloseableHttpClient CLIENT = HttpClients.custom()
			.setMaxConnPerRoute(50).setMaxConnTotal(200).build();

	/**
	 * GET with the map as query fields.
	 */
	public static String doGet(String url, Map<String, String> params, Header[] headers) {
		try {
			URIBuilder builder = new URIBuilder(url);
			if (params != null) {
				params.forEach(builder::addParameter);
			}
			return execute(new HttpGet(builder.build()), headers);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * POST with a map or a list of name-value pairs as form fields, and any other body as JSON.
	 */
	@SuppressWarnings("unchecked")
	public static String doPost(String url, Object body, Header[] headers) {
		HttpPost post = new HttpPost(url);
		if (body instanceof Map || body instanceof List) {
			List<NameValuePair> fields = new ArrayList<>();
			if (body instanceof Map) {
				((Map<String, String>) body).forEach((name, value) -> fields.add(new BasicNameValuePair(name, value)));
			} else {
				fields.addAll((List<NameValuePair>) body);
			}
			post.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
		} else if (body != null) {
			post.setEntity(new StringEntity(JacksonUtil.toJsonString(body), ContentType.APPLICATION_JSON));
		}
		return execute(post, headers);
	}

	private static String execute(HttpRequestBase request, Header[] headers) {
		if (headers != null) {
			request.setHeaders(headers);
		}
		try (CloseableHttpResponse response = CLIENT.execute(request)) {
			return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOGGER.error("{} {} failed: {}", request.getMethod(), request.getURI(), e.getMessage());
			return null;
		}
	}
}
