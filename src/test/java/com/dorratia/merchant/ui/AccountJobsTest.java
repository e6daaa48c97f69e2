/*
 * Drives the merchant app's account flows through its real activities under Robolectric: where
 * each start leads, logging in, registering, resetting and changing the password, logging out, the
 * update check, feedback and the about pages. Each test reaches a screen through the menu and
 * settings helpers, types into fields and taps buttons, then checks the next started intent, a
 * toast, or the rows the inherited service holds. The helpers code, user and saved read back what
 * the service recorded and what the app stored in its preferences. nextStartRenewsTheToken checks
 * that the following splash start fetches a new token with the stored password.
 */
package com.dorratia.merchant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorratia.merchant.AppTest;
import com.dorratia.merchant.R;
import com.dorratia.merchant.StartApp;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.mine.AboutDetailActivity;
import com.dorratia.merchant.ui.mine.OpinionBackActivity;
import com.dorratia.merchant.ui.mine.SettingActivity;
import com.dorratia.merchant.ui.mine.StoreInfoActivity;
import com.dorratia.merchant.ui.mine.UpdatePassActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start and the account jobs, driven from the app's screens against the service stand-in. */
public class AccountJobsTest extends AppTest {
	@Test
	public void startShowsTheGuideOnceThenMainOrTheStoreForm() {
		// Three recorded starts: the first shows the guide once, the second goes straight to the
		// logged-out main screen, and the third opens it logged in with that merchant's company
		// name.
		assertEquals(List.of("SplashActivity", "GuideActivity",
				"MainActivity: AccountIndexFragment, menu MineFragment (logged out)", "SplashActivity",
				"MainActivity: AccountIndexFragment, menu MineFragment (logged out)", "SplashActivity",
				"MainActivity: AccountIndexFragment, menu MineFragment (修车铺0001)"), StartApp.screens());
		post("RegistAppUser", "mobile", "13900000002", "password", "secret1");
		// A merchant who has registered but has no store yet is sent to the store form on login,
		// not to the main screen.
		assertEquals(StoreInfoActivity.class.getName(), logIn("13900000002", "secret1").getComponent().getClassName());
		Activity splash = start(SplashActivity.class);
		// The main looper is advanced three seconds so that the splash screen's posted routing has
		// run before its started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent store = started(splash);
		assertEquals(StoreInfoActivity.class.getName(), store.getComponent().getClassName());
		// RegTag "1" is the same extra the registration path sends, so the store form opens in its
		// first-time mode.
		assertEquals("1", store.getStringExtra("RegTag"));
	}

	@Test
	public void logInFromTheMenu() {
		registerMerchant("13900000011", "secret1");
		LoginActivity login = next(menu(R.id.rl_unlogin), LoginActivity.class);
		type(login, R.id.et_account, "13900000011");
		type(login, R.id.et_pass, "secret1");
		click(login, R.id.btn_login);
		MainActivity main = next(login, MainActivity.class);
		// The company label is filled in after a service reply, so the test waits for it rather
		// than reading it at once.
		until(() -> text(main, R.id.tv_company).equals("修车铺0011"));
		assertEquals(View.GONE, main.findViewById(R.id.rl_unlogin).getVisibility());
	}

	@Test
	public void loggedOutTabsAndButtonsOpenTheLogin() {
		for (int id : new int[] { R.id.rb_message, R.id.rb_customer, R.id.iv_remember, R.id.rl_income }) {
			// A fresh main screen for each id keeps one click's started intent from being mistaken
			// for the next one's.
			MainActivity main = start(MainActivity.class);
			click(main, id);
			assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
		}
	}

	@Test
	public void logInRefusesAnEmptyAccountAndAWrongPassword() {
		registerMerchant("13900000012", "secret1");
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_pass, "secret1");
		click(login, R.id.btn_login);
		// An empty account is refused before any request, so the toast is read at once, with no
		// wait.
		assertEquals("帐号不能为空", toast());
		type(login, R.id.et_account, "13900000012");
		type(login, R.id.et_pass, "wrong1");
		click(login, R.id.btn_login);
		// A wrong password needs the service's answer, so the test waits for the toast; the
		// assertion after it checks that no screen was opened.
		until(() -> "用户名或密码错误,请重新登录".equals(toast()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerWithTheTextedCode() {
		LoginActivity login = next(menu(R.id.rl_unlogin), LoginActivity.class);
		click(login, R.id.tv_new_user);
		NewUserActivity user = next(login, NewUserActivity.class);
		type(user, R.id.et_phone, "13900000021");
		click(user, R.id.btn_verification);
		type(user, R.id.et_verification, code("13900000021"));
		type(user, R.id.et_pass, "secret1");
		click(user, R.id.btn_register);
		Intent store = started(user);
		assertEquals(StoreInfoActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("1", store.getStringExtra("RegTag"));
		// The stored password is the one typed, and the id saved in preferences is the new user's
		// id, which shows the app is logged in after registering.
		assertEquals("secret1", user("13900000021").get("password"));
		assertEquals(user("13900000021").get("id"), saved().id);
		nextStartRenewsTheToken("13900000021");
	}

	@Test
	public void resetAForgottenPassword() {
		registerMerchant("13900000031", "secret1");
		LoginActivity login = next(menu(R.id.rl_unlogin), LoginActivity.class);
		click(login, R.id.tv_forget_pass);
		ForgetPassActivity forget = next(login, ForgetPassActivity.class);
		type(forget, R.id.et_phone, "13900000031");
		click(forget, R.id.btn_verification);
		type(forget, R.id.et_verification, code("13900000031"));
		click(forget, R.id.btn_submit);
		SettingPassActivity pass = next(forget, SettingPassActivity.class);
		type(pass, R.id.et_pass, "newpass1");
		click(pass, R.id.btn_submit);
		MainActivity main = next(pass, MainActivity.class);
		assertEquals("newpass1", user("13900000031").get("password"));
		until(() -> text(main, R.id.tv_company).equals("修车铺0031"));
		nextStartRenewsTheToken("13900000031");
	}

	@Test
	public void changeThePassword() {
		merchant("13900000041");
		UpdatePassActivity update = next(settings(R.id.rl_updatePass), UpdatePassActivity.class);
		type(update, R.id.et_original_password, "secret1");
		type(update, R.id.et_new_password, "newpass1");
		click(update, R.id.rl_editor);
		until(() -> "修改成功".equals(toast()));
		assertEquals("newpass1", user("13900000041").get("password"));
		nextStartRenewsTheToken("13900000041");
	}

	@Test
	public void logOut() {
		merchant("13900000051");
		SettingActivity setting = settings(R.id.rl_exits);
		ShadowDialog.getLatestDialog().findViewById(R.id.bn_ok).performClick();
		MainActivity main = next(setting, MainActivity.class);
		assertNull(saved().id);
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_unlogin).getVisibility());
	}

	@Test
	public void checkForAnUpdate() {
		// Row 0 opens the settings screen without tapping any row; the version row is then tapped
		// directly.
		click(settings(0), R.id.rl_version);
		until(() -> "当前已是最新版本".equals(toast()));
	}

	@Test
	public void sendFeedback() {
		Login me = merchant("13900000071");
		OpinionBackActivity opinion = next(settings(R.id.rl_opinion), OpinionBackActivity.class);
		type(opinion, R.id.et_opinion, "希望能导出每月的报表");
		click(opinion, R.id.rl_editor);
		until(() -> "提交成功".equals(toast()));
		// Row 0 of the opinions table is taken as this test's feedback, which assumes no other
		// feedback was stored first.
		Map<String, Object> row = service.rows("opinions").get(0);
		assertEquals(me.id, row.get("userid"));
		assertEquals("希望能导出每月的报表", row.get("message"));
	}

	@Test
	public void readTheAboutTexts() {
		SettingActivity setting = settings(0);
		// Each pair is a settings row and the string resource its about page must show in tv_view.
		int[][] rows = { { R.id.rl_introduce, R.string.about_us }, { R.id.rl_statement, R.string.responsibility },
				{ R.id.rl_agreement, R.string.user_agreement } };
		for (int[] row : rows) {
			click(setting, row[0]);
			AboutDetailActivity about = next(setting, AboutDetailActivity.class);
			assertEquals(about.getString(row[1]), text(about, R.id.tv_view));
		}
	}

	/** Opens the sliding menu from the home tab and taps one of its rows. */
	private static MainActivity menu(int row) {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rl_mine);
		click(main, row);
		return main;
	}

	/** The settings screen reached from the menu, with one of its rows tapped (0: none). */
	private static SettingActivity settings(int row) {
		SettingActivity setting = next(menu(R.id.rl_setting), SettingActivity.class);
		// Generated resource ids are never 0, so 0 can safely mean "tap nothing".
		if (row != 0) click(setting, row);
		return setting;
	}

	/** The verification code the stand-in texted to the phone. */
	private static String code(String phone) {
		until(() -> service.log().stream().anyMatch(m -> m.startsWith(phone)));
		// The pattern matches the phone, a space, any non-digits and then four digits, taken from
		// the joined log. For example, a log line "13900000021 your code is 4821" gives "4821".
		Matcher m = Pattern.compile(phone + " \\D*(\\d{4})").matcher(String.join("\n", service.log()));
		m.find();
		return m.group(1);
	}

	/** The app's next start asks for a new token with the password the merchant set last. */
	private static void nextStartRenewsTheToken(String mobile) {
		// The token is read before the start, so the wait below can require both that it changed
		// and that the app saved the new one.
		Object token = user(mobile).get("token");
		start(SplashActivity.class);
		until(() -> !token.equals(user(mobile).get("token")) && user(mobile).get("token").equals(saved().token));
	}

	private static Map<String, Object> user(String mobile) {
		// Takes the first user row whose mobile matches; with no match, get throws
		// NoSuchElementException and the test fails.
		return service.rows("users").stream().filter(u -> mobile.equals(u.get("mobile"))).findFirst().get();
	}

	private static Login saved() {
		try {
			// Any exception while reading the saved Login becomes an AssertionError, so callers
			// need no throws clause and the test fails.
			return (Login) new PreferencesUtils(RuntimeEnvironment.getApplication()).getObjectFromSp(Login.class);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
