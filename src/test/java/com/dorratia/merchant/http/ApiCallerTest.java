/*
 * Runs ApiCaller against a local HTTP server that echoes the posted state back inside a JSON
 * reply, and checks which callback receives what. The helper call posts one request, then polls
 * while draining the main looper, because the callback is only seen once that looper has run.
 */
package com.dorratia.merchant.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** State "1" hands the table on to onResponseSuccess; any other state hands the whole reply to onResponseFailed. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallerTest {

	@Test
	public void stateRoutesToSuccessOrFailure() throws Exception {
		// Port 0 lets the system pick a free port on loopback; the backlog of 0 means the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/CommercialService.asmx/Login", ex -> {
			String form = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			// The greedy pattern replaces the whole single-line form with the captured state
			// value, so a body such as state=-1&key= yields -1 after decoding.
			String state = URLDecoder.decode(form.replaceAll(".*state=([^&]*).*", "$1"), UTF_8);
			byte[] body = ("{\"state\":\"" + state + "\",\"table\":{\"name\":\"张三\"}}").getBytes(UTF_8);
			// The length is the byte count, not the char count, because each non-ASCII character
			// in the name takes three bytes in UTF-8.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The request URL names a different host, and the test expects the call to reach this
		// server through this property.
		System.setProperty("merchant.server", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			assertEquals("ok {\"name\":\"张三\"}", call("1"));
			assertEquals("failed {\"state\":\"-1\",\"table\":{\"name\":\"张三\"}}", call("-1"));
		} finally {
			// Clearing the property in finally keeps it from leaking into later tests, even when
			// an assertion fails.
			System.clearProperty("merchant.server");
			server.stop(0);
		}
	}

	private String call(String state) throws InterruptedException {
		// A one-element array lets the anonymous callback store its result in a local of the
		// enclosing method.
		final String[] got = new String[1];
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("state", state);
		fields.put("key", null);
		new ApiCaller(new DefaultHttpCallback(null) {
			@Override
			public void onResponseSuccess(String result) {
				got[0] = "ok " + result;
			}

			@Override
			public void onResponseFailed(String result) {
				got[0] = "failed " + result;
			}
		}).call(new RequestEntity("http://merchant-api.example:10000/CommercialService.asmx/Login", 1, fields), null);
		// This polls up to 500 times at 10 ms each, about 5 s, and idles the main looper on each
		// pass; on timeout the method returns null and the assertion fails.
		for (int i = 0; i < 500 && got[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return got[0];
	}
}
