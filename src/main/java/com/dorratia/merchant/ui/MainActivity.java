/*
 * Hosts the main screen inside a sliding menu. MainFragment fills the content pane and
 * MineFragment fills the side menu, and an update check runs on creation. Other screens reach
 * MainFragment through activityToReport. The back key first closes an open menu, and otherwise
 * needs two presses within two seconds to exit.
 */
package com.dorratia.merchant.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.dorratia.merchant.R;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.lxh.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

/**
 * 主界面，嵌套slidingmenu
 */
public class MainActivity extends FragmentActivity {
	private SlidingMenu menu;
	MainFragment mainFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppContext.getInstance().addActivity2(this);// 添加Activity到容器中
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slidingmenu_main);
		// umeng 更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		// configure the SlidingMenu
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(1); // 设置触摸滑出模式
		menu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		menu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 设置菜单显示距离
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		menu.setFadeDegree(0.35f);// 设置淡入淡出的比例
		// The offset is 40% of the screen width, so a display 1080 pixels wide gives 432 pixels.
		menu.setBehindOffset(dm.widthPixels * 40 / 100);// 距离屏幕右侧的宽
		menu.attachToActivity(this, 1);// 将左右测屏幕绑定activity
		menu.setMode(0);// 左侧滑出
		// 分别设置左侧和中间显示啥布局文件
		menu.setContent(R.layout.slidingmenu_content);
		menu.setMenu(R.layout.slidingmenu_menu);
		mainFragment = new MainFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.slidingmenu_content, mainFragment).commit();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.slidingmenu_menu, new MineFragment()).commit();

	}

	// 侧滑菜单显示
	public void showMenu() {
		menu.showMenu();
	}

	// 跳转报表
	public void activityToReport(String time) {
		// mainFragment is set in onCreate, so the check only matters for calls made before that.
		if (mainFragment != null) {
			mainFragment.ToReport(time);
		}
	}

	private long exitTime;

	@Override
	public void onBackPressed() {
		if (menu.isMenuShowing()) {
			// 如果侧滑菜单打开，则点击“返回”按钮，使侧滑菜单关闭
			menu.showContent();
		} else {
			// exitTime starts at 0, so the first press always shows the toast; a second press
			// within 2000 ms clears the activities and ends the process.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				ToastUtil.showToast(MainActivity.this, "再按一次退出程序");
				exitTime = System.currentTimeMillis();
			} else {
				AppContext.getInstance().clearActivity2();
				finish();
				// 直接退出应用程序
				System.exit(0);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
