/*
 * Sends one file with its text fields in a single multipart/form-data POST, reusing
 * RequestEntity's connection settings and reply reading. The body is the head bytes, then the
 * file, then a closing boundary, and its exact length is computed first for fixed-length
 * streaming.
 */
package com.dorratia.merchant.http;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * 上传文件：文本字段加一个文件，以 multipart/form-data 发出；上传进度（0..100）作为 msg.what 发给 Handler，
 * 100 在收到回复之后、交出之前发出
 */
public class MultipartFormEntity extends RequestEntity {
	private Map<String, Object> textFields;
	private File file;
	private String fileFieldName;
	private Handler handler;

	public MultipartFormEntity(String url) {
		super(url, 1, null);
	}

	public void setTextFields(Map<String, Object> textFields) {
		this.textFields = textFields;
	}

	public void setFileField(File file) {
		this.file = file;
	}

	public void setFileFieldName(String fileFieldName) {
		this.fileFieldName = fileFieldName;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	String send() throws IOException {
		String boundary = "----" + System.currentTimeMillis();
		StringBuilder head = new StringBuilder();
		for (Map.Entry<String, Object> e : textFields.entrySet()) {
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
					.append(e.getKey()).append("\"\r\n\r\n")
					.append(e.getValue() == null ? "" : e.getValue()).append("\r\n");
		}
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
				.append(fileFieldName).append("\"; filename=\"").append(file.getName())
				.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		// Lengths are counted in UTF-8 bytes, not characters, because the fixed length must match
		// exactly the bytes written.
		byte[] start = head.toString().getBytes("UTF-8");
		byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		long total = start.length + file.length() + end.length;

		HttpURLConnection c = open("multipart/form-data; boundary=" + boundary);
		c.setFixedLengthStreamingMode((int) total);
		OutputStream out = c.getOutputStream();
		out.write(start);
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[4096];
			long sent = start.length;
			int last = -1;
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				sent += n;
				// Example: a 200-byte head, a 9800-byte file and a 46-byte end give a total of
				// 10046; after a first 4096-byte chunk sent is 4296, so 42 is sent. The end bytes
				// are not counted in the loop, so the percent stays below 100 there.
				int percent = (int) (sent * 100 / total);
				// A repeated percent is skipped; an empty file sends no message before the final
				// 100.
				if (percent != last) {
					handler.sendEmptyMessage(last = percent);
				}
			}
		} finally {
			in.close();
		}
		out.write(end);
		String reply = read(c);
		handler.sendEmptyMessage(100);
		return reply;
	}
}
