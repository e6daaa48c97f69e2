package com.dorratia.merchant;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.LoginActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

/**
 * Base of the job tests: the service stand-in runs on a free loopback port for each test class and
 * merchant.server points the app at it; the helpers drive screens as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static ServiceStandIn service;

	@BeforeClass
	public static void startService() {
		service = ServiceStandIn.start(0);
		System.setProperty("merchant.server", service.url());
	}

	@AfterClass
	public static void stopService() {
		service.stop();
		System.clearProperty("merchant.server");
	}

	/**
	 * Runs the main looper until no service call is in flight and the condition holds: replies come
	 * from other threads, and a late reply to an earlier call may still change the screen.
	 */
	protected static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			boolean quiet = Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getEnclosingClass() == ApiCaller.class);
			shadowOf(Looper.getMainLooper()).idle();
			if (quiet && condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Waits for the intent of the screen that the activity starts next. */
	protected static Intent started(Activity from) {
		Intent[] started = new Intent[1];
		until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Waits for the screen that the activity starts next, and starts it. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent started = started(from);
		if (!started.getComponent().getClassName().equals(expected.getName()))
			fail("started " + started.getComponent().getClassName() + ", not " + expected.getName());
		return start(expected, started);
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Calls a service method directly, for the data a test needs before its screens run. */
	protected static String post(String method, String... namesAndValues) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < namesAndValues.length; i += 2)
				form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
						.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) new URL(service.url() + "/CommercialService.asmx/" + method)
					.openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				return body.toString("UTF-8");
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A merchant registered with the service whose store profile is filled in. */
	protected static void registerMerchant(String mobile, String password) {
		post("RegistAppUser", "mobile", mobile, "password", password);
		String login = JsonUtil.getJsonValueByKey(post("Login", "code", mobile, "password", password), "table");
		post("UpdateCompany", "userId", JsonUtil.getJsonValueByKey(login, "id"), "token",
				JsonUtil.getJsonValueByKey(login, "token"), "companyid", JsonUtil.getJsonValueByKey(login, "xpartsid"),
				"companyname", "修车铺" + mobile.substring(7), "linkname", "老王", "linkmobile", mobile);
	}

	/** Logs in through the login screen, as a person does; returns the screen it leaves for. */
	protected static Intent logIn(String mobile, String password) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_account, mobile);
		type(login, R.id.et_pass, password);
		click(login, R.id.btn_login);
		return started(login);
	}

	/** Registers a merchant and logs in; the saved login is what every screen reads. */
	protected static Login merchant(String mobile) {
		registerMerchant(mobile, "secret1");
		logIn(mobile, "secret1");
		try {
			return (Login) new PreferencesUtils(RuntimeEnvironment.getApplication()).getObjectFromSp(Login.class);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
