/*
 * Holds a URL and fields and sends them as one POST; subclasses reuse open and read and may
 * replace send, as the multipart upload does while passing null fields.
 */
package com.dorratia.merchant.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 一次服务请求：地址和参数，以 UTF-8 表单 POST 发出（null 值发空）
 */
public class RequestEntity {
	final String url;
	final Map<String, Object> fields;

	public RequestEntity(String url, int mode, Map<String, Object> fields) {
		this.url = url;
		this.fields = fields;
	}

	/** 发出请求，返回回复的文本 */
	String send() throws IOException {
		StringBuilder body = new StringBuilder();
		// Keys and values are URL-encoded in the map's own order; for example, a field "name" with
		// the value "a b" becomes "name=a+b".
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			Object value = e.getValue();
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
		}
		HttpURLConnection c = open("application/x-www-form-urlencoded; charset=UTF-8");
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return read(c);
	}

	HttpURLConnection open(String contentType) throws IOException {
		// The URL goes through ApiCaller.toServer, so the merchant.server property redirects every
		// request made here.
		HttpURLConnection c = (HttpURLConnection) new URL(ApiCaller.toServer(url)).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		c.setRequestProperty("Content-Type", contentType);
		return c;
	}

	/**
	 * getInputStream throws for an HTTP error status, so such a reply reaches ApiCaller as an
	 * exception; disconnect runs in every case.
	 */
	static String read(HttpURLConnection c) throws IOException {
		try {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			try {
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			return out.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}
}
