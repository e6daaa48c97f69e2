package com.dorratia.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dorratia.merchant.ui.GuideActivity;
import com.dorratia.merchant.ui.MainActivity;
import com.dorratia.merchant.ui.SplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The README's start command (its name matches no test pattern, so `mvn test` leaves it out): with
 * the service stand-in running, it launches SplashActivity as on a first start, again later, and
 * again once a merchant has logged in, lets the splash delay run and prints each screen reached.
 */
public class StartApp extends AppTest {
	@Test
	public void run() {
		System.out.println("service stand-in at " + service.url());
		for (String screen : screens())
			System.out.println(screen);
	}

	/** The screens the three starts pass; MainActivity with its tab and what its menu shows. */
	public static List<String> screens() {
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			if (i == 2) merchant("13900000001");
			Activity screen = start(SplashActivity.class);
			seen.add(name(screen));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			screen = follow(screen);
			if (screen instanceof GuideActivity) {
				seen.add(name(screen));
				ViewPager pages = (ViewPager) screen.findViewById(R.id.whatsnew_viewpager);
				pages.setCurrentItem(pages.getAdapter().getCount() - 1);
				click(screen, R.id.btn_start);
				screen = follow(screen);
			}
			seen.add(name(screen));
		}
		return seen;
	}

	private static Activity follow(Activity from) {
		Intent started = started(from);
		try {
			return start(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static String name(Activity screen) {
		String name = screen.getClass().getSimpleName();
		if (!(screen instanceof MainActivity)) return name;
		until(() -> screen.findViewById(R.id.rl_unlogin).getVisibility() == View.VISIBLE
				|| text(screen, R.id.tv_company).length() > 0);
		MainActivity main = (MainActivity) screen;
		return name + ": " + main.getSupportFragmentManager().findFragmentById(R.id.rl_content).getClass().getSimpleName()
				+ ", menu " + main.getSupportFragmentManager().findFragmentById(R.id.slidingmenu_menu).getClass().getSimpleName()
				+ (screen.findViewById(R.id.rl_unlogin).getVisibility() == View.VISIBLE ? " (logged out)"
						: " (" + text(screen, R.id.tv_company) + ")");
	}
}
