/*
 * Drives the merchant app's promotion screens under Robolectric and checks both what the screens
 * show and the rows held by the service that AppTest's post and service reach. Each test logs in a
 * fresh merchant and seeds promotions through add. It reaches the list through list(n), which
 * waits for exactly n promotion rows, and opens a row with detail. held then reads back only that
 * store's promotions. Publishing and editing both go through the release screen, whose save button
 * is rl_editor.
 */
package com.dorratia.merchant.favourable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratia.merchant.AppTest;
import com.dorratia.merchant.R;
import com.dorratia.merchant.image.util.ClipPictureActivity;
import com.dorratia.merchant.imgswitch.ImageSwitchActivity;
import com.dorratia.merchant.model.GetPromotion;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.MainActivity;
import com.dorratia.merchant.ui.favourable.FavourableActivity;
import com.dorratia.merchant.ui.favourable.FavourableDetailActivity;
import com.dorratia.merchant.ui.favourable.FavourableReleaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The store's promotions, listed, published with a picture, edited, viewed and deleted. */
public class PromotionTest extends AppTest {

	/** The promotion list, opened from the sliding menu, once its delayed load has been answered with n rows. */
	private static FavourableActivity list(int n) {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rl_favourable);
		FavourableActivity list = next(main, FavourableActivity.class);
		// Advances the main looper by two seconds so the list's delayed load comes due before the
		// wait below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ListView lv = list.findViewById(R.id.lv_view);
		// The adapter holds one extra row ahead of the promotions and counts n + 2 in all, so for
		// n = 2 the wait is for a count of 4, together with the content panel being visible.
		until(() -> lv.getAdapter().getCount() == n + 2 && list.findViewById(R.id.rl_content).getVisibility() == View.VISIBLE);
		return list;
	}

	private static void add(Login login, String title) {
		// Seeds a promotion whose content is the title plus a fixed suffix, so title 洗车九折 gives
		// content 洗车九折，欢迎到店, which the edit and view tests assert.
		post("AddPromotion", "companyid", login.companyid, "userid", login.id, "title", title, "content", title + "，欢迎到店");
	}

	/** The promotions the service holds for the store. */
	private static List<Map<String, Object>> held(Login login) {
		List<Map<String, Object>> l = new ArrayList<>();
		// Keeps only rows with this store's companyid, so promotions another merchant posts never
		// count.
		for (Map<String, Object> p : service.rows("promotions"))
			if (login.companyid.equals(p.get("companyid"))) l.add(p);
		return l;
	}

	/** Taps the list row at index and waits for the detail screen to show the promotion. */
	private static FavourableDetailActivity detail(FavourableActivity list, int index) {
		ListView lv = list.findViewById(R.id.lv_view);
		// Positions are shifted by the leading row: promotion index 0 sits at adapter position 1,
		// which is passed as both position and id.
		lv.performItemClick(lv.getAdapter().getView(index + 1, null, lv), index + 1, index + 1);
		FavourableDetailActivity detail = next(list, FavourableDetailActivity.class);
		// Waits for a non-empty title, that is for the detail screen to show its promotion.
		until(() -> !text(detail, R.id.tv_detail_title).isEmpty());
		return detail;
	}

	@Test
	public void listsTheStoresPromotionsNewestFirst() {
		Login login = merchant("13811110001");
		add(login, "洗车九折");
		add(login, "保养送机油");
		// A second store with its own promotion; list(2) expects exactly two rows, so that
		// promotion must not be listed here.
		registerMerchant("13811110009", "secret1");
		for (Map<String, Object> u : service.rows("users"))
			if (u.get("mobile").equals("13811110009"))
				post("AddPromotion", "companyid", (String) u.get("companyid"), "title", "别家活动", "content", "别家");
		ListView lv = list(2).findViewById(R.id.lv_view);
		// Newest first: 保养送机油, the later of the two adds, is at position 1, the first promotion
		// position.
		assertEquals("保养送机油", ((GetPromotion) lv.getAdapter().getItem(1)).title);
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals("洗车九折", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		// The row also shows the store's name under tv_supplies.
		assertEquals("修车铺0001", ((TextView) row.findViewById(R.id.tv_supplies)).getText().toString());
	}

	@Test
	public void publishesWithAClippedUploadedPicture() throws Exception {
		Login login = merchant("13811110002");
		FavourableActivity list = list(0);
		click(list, R.id.iv_fabu);
		FavourableReleaseActivity release = next(list, FavourableReleaseActivity.class);
		type(release, R.id.et_title, "春季保养八折");
		type(release, R.id.et_content, "四月底前到店保养打八折");
		click(release, R.id.iv_upload);
		// Picks the second entry of the upload choice dialog, the one answered below with a
		// picture file.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shop.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// Writes a 60 by 40 PNG into the cache directory to serve as the picker's answer.
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		IntentForResult pick = shadowOf(release).getNextStartedActivityForResult();
		// Answers the picker with the file's URI; the release screen then starts the clipper for a
		// result, which is taken next.
		shadowOf(release).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		IntentForResult clipping = shadowOf(release).getNextStartedActivityForResult();
		ClipPictureActivity clip = start(ClipPictureActivity.class, clipping.intent);
		click(clip, R.id.ok);
		// Hands the clipper's own result code and intent back to the release screen, as the system
		// would once the clipper finishes.
		shadowOf(release).receiveResult(clipping.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
		// The progress ring hides once the clipped picture is uploaded; only then does the last
		// uploads row hold its url.
		until(() -> release.findViewById(R.id.roundProgressBar2).getVisibility() == View.GONE);
		String url = (String) service.rows("uploads").get(service.rows("uploads").size() - 1).get("url");
		click(release, R.id.iv_pic);
		// The preview screen gets the uploaded url as its first image.
		assertEquals(url, next(release, ImageSwitchActivity.class).getIntent().getStringArrayExtra("image_urls")[0]);
		click(release, R.id.rl_editor);
		until(() -> "发布成功".equals(toast()));
		// The new store has no other promotion, so index 0 is the one just published.
		Map<String, Object> p = held(login).get(0);
		assertEquals("春季保养八折", p.get("title"));
		assertEquals("四月底前到店保养打八折", p.get("content"));
		assertEquals(url, p.get("url"));
		// A successful publish returns to the list.
		next(release, FavourableActivity.class);
	}

	@Test
	public void editsAPromotionFromItsDetail() {
		Login login = merchant("13811110003");
		add(login, "洗车九折");
		FavourableDetailActivity detail = detail(list(1), 0);
		click(detail, R.id.rl_editor);
		FavourableReleaseActivity release = next(detail, FavourableReleaseActivity.class);
		// The release screen is prefilled from the promotion, including the content add built from
		// the title.
		assertEquals("洗车九折，欢迎到店", text(release, R.id.et_content));
		type(release, R.id.et_title, "洗车八折");
		click(release, R.id.rl_editor);
		until(() -> "修改成功".equals(toast()));
		assertEquals("洗车八折", held(login).get(0).get("title"));
		// Only the title was changed; the untouched content is saved as it was.
		assertEquals("洗车九折，欢迎到店", held(login).get(0).get("content"));
	}

	@Test
	public void viewsAndDeletesAPromotion() {
		Login login = merchant("13811110004");
		add(login, "洗车九折");
		add(login, "保养送机油");
		// Index 0 is the newest promotion, 保养送机油.
		FavourableDetailActivity detail = detail(list(2), 0);
		assertEquals("保养送机油", text(detail, R.id.tv_detail_title));
		assertEquals("保养送机油，欢迎到店", text(detail, R.id.tv_content));
		click(detail, R.id.iv_delete);
		// Deleting asks for confirmation in a dialog, and bn_ok confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.bn_ok).performClick();
		until(() -> "删除成功".equals(toast()));
		assertEquals(1, held(login).size());
		assertEquals("洗车九折", held(login).get(0).get("title"));
		// After the delete, the detail screen returns to the list.
		next(detail, FavourableActivity.class);
	}

	@Test
	public void anEmptyTitleIsNotPublished() {
		Login login = merchant("13811110005");
		FavourableActivity list = list(0);
		click(list, R.id.rl_editor);
		FavourableReleaseActivity release = next(list, FavourableReleaseActivity.class);
		type(release, R.id.et_content, "四月底前到店保养打八折");
		// With no title the save is refused at once: the toast is read without waiting, and the
		// service holds nothing.
		click(release, R.id.rl_editor);
		assertEquals("请填写活动主题", toast());
		assertTrue(held(login).isEmpty());
	}
}
