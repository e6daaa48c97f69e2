/*
 * Drives the supplier screens under Robolectric through AppTest's helpers. Each test first calls
 * signIn, which sets login, then seeds suppliers or partners through post or rows through service.
 * It then opens the procurement tab, walks from screen to screen with click and next, and checks
 * both the text shown and the rows stored. Asynchronous loads are awaited with until or flushed
 * with later. The static helpers read list rows through the adapter, so they work without laying
 * out the lists.
 */
package com.dorratia.merchant.purchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratia.merchant.AppTest;
import com.dorratia.merchant.R;
import com.dorratia.merchant.image.util.ClipPictureActivity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.MainActivity;
import com.dorratia.merchant.ui.WeiShopActivity;
import com.dorratia.merchant.ui.account.QPYDynamicActivity;
import com.dorratia.merchant.ui.account.QPYOrderActivity;
import com.dorratia.merchant.ui.account.QPYOrderDetailActivity;
import com.dorratia.merchant.ui.account.RememberAcountActivity;
import com.dorratia.merchant.ui.purchase.*;
import com.dorratia.merchant.util.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The merchant's suppliers, the supplier directory and the parts platform's bills. */
public class SuppliersTest extends AppTest {
	/**
	 * Set by signIn; supplier and partner read companyid from it, so they need signIn to run
	 * first.
	 */
	Login login;

	/** Runs the screens' delayed steps (the wait for a location fix, a list's first load: 2 s each). */
	static void later() {
		// Three seconds exceeds each 2 s delay, so a single call runs all of them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	static ListAdapter rows(Activity a, int list) {
		ListAdapter rows = ((ListView) a.findViewById(list)).getAdapter();
		// When a ListView has headers or footers it wraps its adapter; unwrapping means counts and
		// positions cover data rows only.
		return rows instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) rows).getWrappedAdapter() : rows;
	}

	static int count(Activity a, int list) {
		return rows(a, list).getCount();
	}

	static String name(Activity a, int list, int position) {
		// This builds a fresh row view from the adapter with no convert view, instead of reading
		// the list's on-screen children.
		View row = rows(a, list).getView(position, null, (ViewGroup) a.findViewById(list));
		return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
	}

	/** The view with that id in the procurement list's row of the supplier named, once the list has it. */
	static View inRow(Activity main, String supplier, int id) {
		View[] found = new View[1];
		until(() -> {
			// The count is recomputed on every poll, because the list may still be loading or
			// reloading.
			for (int i = 0; i < count(main, R.id.lv_produce); i++) {
				View row = rows(main, R.id.lv_produce).getView(i, null, (ViewGroup) main.findViewById(R.id.lv_produce));
				if (supplier.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString()))
					return (found[0] = row.findViewById(id)) != null;
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Returns the first stored row whose key field equals value, or null. Calling equals on value
	 * means value must be non-null, while a missing field is fine.
	 */
	static Map<String, Object> stored(String table, String key, String value) {
		for (Map<String, Object> r : service.rows(table))
			if (value.equals(r.get(key))) return r;
		return null;
	}

	/** A merchant logged in on a device that stands in Beijing, near two suppliers of the directory. */
	void signIn(String mobile) {
		// The location is simulated before the merchant logs in, so screens that wait for a fix
		// receive this one.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.90);
		here.setLongitude(116.40);
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
		login = merchant(mobile);
	}

	static String id(String reply) {
		// The reply nests the new row under table, so the id takes two lookups.
		return JsonUtil.getJsonValueByKey(JsonUtil.getJsonValueByKey(reply, "table"), "id");
	}

	String supplier(String name, String mobile) {
		// The mobile may be empty; the edit test passes an empty one and adds a phone later.
		return id(post("AddSupplier", "companyid", login.companyid, "name", name, "linkname", "老李", "linkmobile", mobile, "address", "东三环"));
	}

	/** The directory supplier becomes one of the merchant's suppliers. */
	String partner(String xpartsid) {
		return id(post("RequestBecomePartner", "xpartsid", xpartsid, "companyid", login.companyid, "content", ""));
	}

	/** The procurement tab, once its list and the nearby suppliers have come. */
	Activity procurement() {
		Activity main = start(MainActivity.class);
		click(main, R.id.rb_procurement);
		later();
		// Waiting for the nearby list ensures the location-based load has finished before callers
		// count rows.
		until(() -> count(main, R.id.lv_near) > 0);
		return main;
	}

	SupplierCard card(Activity main, String supplier) {
		inRow(main, supplier, R.id.tv_name).performClick();
		ProduceShopActvity shop = next(main, ProduceShopActvity.class);
		click(shop, R.id.tv_shop_info);
		SupplierCard card = next(shop, SupplierCard.class);
		// The card fills in asynchronously, so its name field is polled until it matches.
		until(() -> text(card, R.id.tv_supply_name).equals(supplier));
		return card;
	}

	@Test
	public void listsAndSearchesSuppliersWithTheNearbyOnes() {
		signIn("13800000027");
		supplier("老李轮胎", "13700000001");
		supplier("华兴汽车配件", "13900000002");
		Activity main = procurement();
		// Two of the merchant's own suppliers and the two nearby directory entries.
		until(() -> count(main, R.id.lv_produce) == 2 && count(main, R.id.lv_near) == 2);
		assertEquals("永顺汽配城", name(main, R.id.lv_near, 0));
		ListView near = main.findViewById(R.id.lv_near);
		// Position 0 is the first nearby entry; clicking it opens that supplier's card.
		near.performItemClick(null, 0, 0);
		SupplierCard card = next(main, SupplierCard.class);
		until(() -> text(card, R.id.tv_supply_name).equals("永顺汽配城"));
		assertEquals("王强 13900000001 北京市朝阳区汽配城1号",
				text(card, R.id.tv_contact_people) + " " + text(card, R.id.tv_contact_phone) + " " + text(card, R.id.tv_address));
		click(main, R.id.rl_search);
		type(main, R.id.et_search, "华兴");
		// The keyword filters both lists, leaving one row in each.
		until(() -> count(main, R.id.lv_produce) == 1 && count(main, R.id.lv_near) == 1);
		assertEquals("华兴汽车配件", name(main, R.id.lv_produce, 0));
		assertEquals("华兴汽车配件", name(main, R.id.lv_near, 0));
		click(main, R.id.rl_cancle);
		// Cancelling the search brings back the full list.
		until(() -> count(main, R.id.lv_produce) == 2);
	}

	/** Searches the directory from the add screen and opens the request screen for the first supplier found. */
	SupplierShopAddActivity2 request(String mobile, String key) {
		signIn(mobile);
		Activity main = procurement();
		click(main, R.id.rl_add);
		SupplierShopAddActivity3 add = next(main, SupplierShopAddActivity3.class);
		// Before any search, the add screen lists the two nearby directory entries.
		until(() -> count(add, R.id.lv_list) == 2);
		type(add, R.id.et_key, key);
		click(add, R.id.iv_search);
		ViewGroup found = (ViewGroup) add.findViewById(R.id.layout_add_supply);
		// Search results are added as child views of this layout, not as list rows, so its child
		// count is polled.
		until(() -> found.getChildCount() == 1);
		found.getChildAt(0).findViewById(R.id.iv_add).performClick();
		return next(add, SupplierShopAddActivity2.class);
	}

	@Test
	public void addsADirectorySupplierByAPartnerRequest() {
		SupplierShopAddActivity2 request = request("13800000028", "永顺");
		type(request, R.id.et_content, "想从贵店进货");
		click(request, R.id.tv_submit);
		// The third step's layout shows once the request has gone through.
		until(() -> request.findViewById(R.id.layout_three).getVisibility() == View.VISIBLE);
		// The stored supplier row links to the directory entry, and a separate request row keeps
		// the message.
		assertEquals("200001", stored("suppliers", "companyid", login.companyid).get("xpartsid"));
		assertEquals("想从贵店进货", stored("partnerrequests", "companyid", login.companyid).get("content"));
	}

	@Test
	public void aSupplierWithoutAllianceServiceRefusesTheRequest() {
		SupplierShopAddActivity2 request = request("13800000128", "远达");
		click(request, R.id.tv_submit);
		// This directory supplier turns the request down; the failure layout shows and no supplier
		// row is stored.
		until(() -> "供应商没有提供联盟服务".equals(toast()));
		assertEquals(View.VISIBLE, request.findViewById(R.id.layout_three_failure).getVisibility());
		assertNull(stored("suppliers", "companyid", login.companyid));
	}

	@Test
	public void addsASupplierOfOnesOwn() {
		signIn("13800000228");
		Activity main = procurement();
		// a store without suppliers sees the no-data label
		until(() -> ((View) main.findViewById(R.id.rl_lview).getParent()).findViewById(R.id.tv_no_date).isShown());
		click(main, R.id.rl_add);
		SupplierShopAddActivity3 add = next(main, SupplierShopAddActivity3.class);
		type(add, R.id.et_key, "老张配件");
		click(add, R.id.iv_search);
		// The search finds no directory supplier; the button that then shows opens the custom add
		// screen, prefilled with the search key.
		until(() -> add.findViewById(R.id.iv_supply_data).getVisibility() == View.VISIBLE);
		click(add, R.id.iv_supply_data);
		SupplierShopCustomAddActivity own = next(add, SupplierShopCustomAddActivity.class);
		assertEquals("老张配件", text(own, R.id.et_shop_name));
		type(own, R.id.et_people_name, "老张");
		type(own, R.id.et_tel, "13700000003");
		type(own, R.id.et_address, "南三环");
		click(own, R.id.rl_editor);
		until(() -> stored("suppliers", "suppliername", "老张配件") != null);
		assertEquals("13700000003", stored("suppliers", "suppliername", "老张配件").get("linkmobile"));
		click(add, R.id.iv_supply_data);
		SupplierShopCustomAddActivity again = next(add, SupplierShopCustomAddActivity.class);
		type(again, R.id.et_people_name, "老张");
		type(again, R.id.et_tel, "13700000004");
		click(again, R.id.rl_editor);
		// A second add with the same name but a different phone is refused as a duplicate.
		until(() -> "供应商已存在".equals(toast()));
	}

	@Test
	public void editsASupplierCardWithLogoAndPhone() throws Exception {
		signIn("13800000029");
		String id = supplier("老李轮胎", "");
		// The later polls read this same stored map, expecting the app's updates to change it in
		// place.
		Map<String, Object> row = stored("suppliers", "id", id);
		SupplierCard card = card(procurement(), "老李轮胎");
		click(card, R.id.rl_contact);
		Activity edit = next(card, UpdateDataActivity.class);
		type(edit, R.id.etContent, "王五");
		click(edit, R.id.rl_editor);
		until(() -> "王五".equals(row.get("linkname")));
		// Editing the contact leaves the address as it was.
		assertEquals("东三环", row.get("address"));

		click(card, R.id.iv_supply);
		// Choosing the second option of the image dialog makes the card start an activity for its
		// result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File picked = File.createTempFile("logo", ".png");
		// A real 60 by 40 PNG is written, so the picked Uri points at an image that can be
		// decoded.
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
		shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// After receiving the picked file, the card starts the clipping screen for a result.
		IntentForResult clipping = shadowOf(card).getNextStartedActivityForResult();
		// The clipping screen is started with the card's own intent; its ok click sets the result,
		// which is then handed back to the card.
		ClipPictureActivity clip = start(ClipPictureActivity.class, clipping.intent);
		click(clip, R.id.ok);
		shadowOf(card).receiveResult(clipping.intent, Activity.RESULT_OK, shadowOf(clip).getResultIntent());
		until(() -> !"".equals(row.get("defaultimgurl")));
		// Changing the logo keeps the earlier contact edit.
		assertEquals("王五", row.get("linkname"));

		click(card, R.id.tv_supply_name);
		edit = next(card, UpdateDataActivity.class);
		type(edit, R.id.etContent, "老李轮胎总店");
		click(edit, R.id.rl_editor);
		until(() -> "老李轮胎总店".equals(row.get("suppliername")));
		// Resuming the card makes it show the renamed supplier.
		new Instrumentation().callActivityOnResume(card);
		until(() -> text(card, R.id.tv_supply_name).equals("老李轮胎总店"));

		click(card, R.id.rl_phone);
		Activity phone = next(card, SupplyAddTelActivity.class);
		type(phone, R.id.et_contact_phone, "13700000009");
		type(phone, R.id.et_address, "王五");
		click(phone, R.id.tv_submit);
		until(() -> "13700000009".equals(row.get("linkmobile")));
		// Changing the phone keeps the earlier rename.
		assertEquals("老李轮胎总店", row.get("suppliername"));
	}

	@Test
	public void deletesASupplier() {
		signIn("13800000030");
		String id = supplier("老李轮胎", "13700000001");
		SupplierCard card = card(procurement(), "老李轮胎");
		click(card, R.id.iv_delete);
		// The delete asks for confirmation; its ok button removes the stored row.
		ShadowDialog.getLatestDialog().findViewById(R.id.bn_ok).performClick();
		until(() -> stored("suppliers", "id", id) == null);
	}

	static Map<String, Object> record(Object... kv) {
		Map<String, Object> r = new HashMap<>();
		// Keys and values alternate, so an odd-length argument list throws on the missing value.
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		// The day digit is the number of rows in pays at call time, so the first record gets day
		// digit 0 and the next gets 1. After nine rows the day grows to three digits.
		r.put("createtime", "2015-06-0" + service.rows("pays").size() + " 10:00:00");
		return r;
	}

	@Test
	public void showsTheAccountWithASupplier() {
		signIn("13800000031");
		String id = supplier("老李轮胎", "13700000001");
		// The purchases are 300 on credit with nothing paid, and 200 paid in full in cash.
		service.rows("pays").add(record("id", "9001", "supplyid", id, "typename", "轮胎", "tlamt", "300", "paidamt", "0", "paymentsid", "1", "paymentsname", "挂账"));
		service.rows("pays").add(record("id", "9002", "supplyid", id, "typename", "机油", "tlamt", "200", "paidamt", "200", "paymentsid", "0", "paymentsname", "现金"));
		// This payment of 100 to the supplier is seeded with its own row.
		service.rows("payments").add(record("id", "9003", "vendorid", id, "amt", "100"));
		Activity main = procurement();
		inRow(main, "老李轮胎", R.id.iv_tong).performClick();
		SupplierDetailActivity account = next(main, SupplierDetailActivity.class);
		later();
		until(() -> count(account, R.id.lv_produce) == 3);
		// Two purchases, of which one is on credit; the amount owed is 300 minus 0 paid minus the
		// 100 payment, which is 200.
		assertEquals("采购2笔/挂账1笔", text(account, R.id.tv_content));
		assertEquals("¥200.00", text(account, R.id.tv_pay_price));
		click(account, R.id.rb_pay_recoed);
		later();
		// The payment-record tab lists one row, matching the single payment seeded.
		until(() -> count(account, R.id.lv_produce) == 1);
	}

	@Test
	public void opensTheSuppliersShopPage() {
		signIn("13800000032");
		supplier("老李轮胎", "13700000001");
		partner("200002");
		Activity main = procurement();
		// The merchant's own supplier and the partner each give one row.
		until(() -> count(main, R.id.lv_produce) == 2);
		inRow(main, "老李轮胎", R.id.iv_shop).performClick();
		// An own supplier's shop icon opens the produce shop page.
		assertEquals("老李轮胎", text(next(main, ProduceShopActvity.class), R.id.tv_shop_name));
		inRow(main, "华兴汽车配件", R.id.tv_name).performClick();
		// A partner's name opens the web shop page instead.
		assertEquals("华兴汽车配件", text(next(main, WeiShopActivity.class), R.id.tv_title));
	}

	@Test
	public void booksAPlatformBillAsASpending() {
		signIn("13800000033");
		String id = partner("200001");
		Activity main = start(MainActivity.class);
		click(main, R.id.rl_order);
		QPYDynamicActivity suppliers = next(main, QPYDynamicActivity.class);
		later();
		until(() -> count(suppliers, R.id.lv_spends) == 1);
		((ListView) suppliers.findViewById(R.id.lv_spends)).performItemClick(null, 1, 1);
		QPYOrderActivity bills = next(suppliers, QPYOrderActivity.class);
		later();
		until(() -> count(bills, R.id.lv_record) == 2);
		((ListView) bills.findViewById(R.id.lv_record)).performItemClick(null, 2, 2);
		QPYOrderDetailActivity bill = next(bills, QPYOrderDetailActivity.class);
		// The bill detail loads asynchronously; the wait is for two items and a not-yet-synced
		// status.
		until(() -> text(bill, R.id.list_count).equals("2") && text(bill, R.id.tv_status).equals("未同步"));
		click(bill, R.id.rl_editor);
		RememberAcountActivity book = next(bill, RememberAcountActivity.class);
		assertEquals("永顺汽配城", text(book, R.id.tv_custom));
		until(() -> text(book, R.id.tv_income_type).contains("采购支出"));
		click(book, R.id.rl_editor);
		// Saving books a spending row keyed by the bill's code; its amount and supplier come from
		// the platform bill.
		until(() -> stored("pays", "refbillcode", "XS20150601001") != null);
		Map<String, Object> spending = stored("pays", "refbillcode", "XS20150601001");
		assertEquals("560.00", spending.get("tlamt"));
		assertEquals(id, spending.get("supplyid"));
	}
}
