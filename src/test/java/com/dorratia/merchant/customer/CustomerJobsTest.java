/*
 * Drives the customer screens under Robolectric: listing and searching customers, adding them with
 * cars, showing their account, editing profile and car records, adding photos, deleting and
 * inviting. A new merchant is logged in before each test, and mine keeps only that merchant's rows
 * of the service's tables, so rows of other merchants are left out of the asserts. Customers are
 * seeded with customer and post, then the screens are tapped through, with later waiting out each
 * screen's delayed load and back replaying pause and resume so a screen reloads what a child
 * screen saved. Picker helpers chain: pickCarModel walks the brand, series and model lists,
 * pickCar goes on into the car data screen, and pickPhoto answers the gallery and clipping
 * requests a screen starts.
 */
package com.dorratia.merchant.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorratia.merchant.AppTest;
import com.dorratia.merchant.R;
import com.dorratia.merchant.image.util.ClipPictureActivity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.MainActivity;
import com.dorratia.merchant.ui.account.CustomAddSecondActivity;
import com.dorratia.merchant.ui.account.RememberAcountActivity;
import com.dorratia.merchant.ui.account.RememberAddPhotosActivity;
import com.dorratia.merchant.ui.customer.AlterCarOrUserInfoActivity;
import com.dorratia.merchant.ui.customer.CustomAddActivity;
import com.dorratia.merchant.ui.customer.CustomerCardActivity;
import com.dorratia.merchant.ui.customer.CustomerInfoActivity;
import com.dorratia.merchant.ui.customer.CustomerUserInfoActivity;
import com.dorratia.merchant.ui.customer.MyCarDetailActivity;
import com.dorratia.merchant.ui.customer.PhoneNumberAddActivity;
import com.dorratia.merchant.ui.mine.CarActivity;
import com.dorratia.merchant.ui.mine.CarKindActivity;
import com.dorratia.merchant.ui.mine.MyCarAdd;
import com.dorratia.merchant.ui.mine.VehicleCarDataActivity;
import com.dorratia.merchant.ui.mine.VehicleTruckDataActivity;
import com.dorratia.merchant.ui.mine.VehicleTrunkData2Activity;
import com.dorratia.merchant.ui.purchase.InvitationSupplyActivity;
import com.dorratia.merchant.util.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Customers and their cars, driven from the customer tab against the service stand-in. */
public class CustomerJobsTest extends AppTest {
	/**
	 * Static so the count carries across the test instances JUnit creates, giving each test its
	 * own mobile.
	 */
	static int merchants;
	Login login;

	@Before
	public void logIn() {
		// The counter is padded to four digits, e.g. the first test logs in as 13900000001.
		login = merchant("1390000" + String.format("%04d", ++merchants));
	}

	/** The customer tab. */
	Activity customerTab() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rb_customer);
		return main;
	}

	/** A customer of the merchant, added through the service; answers its id. */
	String customer(String name, String mobile, String plate) {
		// The car model is left empty when there is no plate, so such a customer has no model to
		// show.
		String reply = post("AddMemberAndCar", "companyid", login.companyid, "name", name, "mobile", mobile, "carlicence", plate,
				"carmodel", plate.isEmpty() ? "" : "大众速腾");
		return JsonUtil.getJsonValueByKey(JsonUtil.getJsonValueByKey(reply, "table"), "id");
	}

	/** The rows of a service table that belong to this merchant. */
	List<Map<String, Object>> mine(String table) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> r : service.rows(table))
			if (login.companyid.equals(r.get("companyid")) || table.equals("uploads") && login.id.equals(r.get("userid"))) l.add(r);
		return l;
	}

	/** The text of view id in each row the list shows, joined by commas. */
	static String shown(ListView list, int id) {
		StringBuilder b = new StringBuilder();
		// Only the rows between the list's headers and footers are read; an empty list gives an
		// empty string, and a row lacking the view would throw.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			b.append(b.length() == 0 ? "" : ",").append(((TextView) row.findViewById(id)).getText());
		}
		return b.toString();
	}

	@Test
	public void listsAndSearchesCustomersByNameOrPlate() {
		// Four customers: three under the pinyin letters and 张伟, whose mobile makes him a user of
		// the app.
		customer("王五", "13911110001", "粤B11111");
		customer("李四", "13911110002", "京A22222");
		customer("张三", "13911110003", "");
		customer("张伟", "13800000001", "京A12345");
		Activity main = customerTab();
		ListView list = main.findViewById(R.id.lv_view);
		until(() -> list.getAdapter().getCount() == 4);
		// car owners of the app first, under 养; then by the pinyin letter
		assertEquals("张伟,李四,王五,张三", shown(list, R.id.tv_name));
		// The first row's catalog text is 养 and the others their letters, so the sections follow
		// the name order above.
		assertEquals("养,L,W,Z", shown(list, R.id.catalog));
		// The rows' own delayed loads run before a row's cars are expanded.
		later();
		list.getChildAt(1).findViewById(R.id.rl_count).performClick();
		ListView cars = list.getChildAt(1).findViewById(R.id.lv_all_info);
		until(() -> cars.getAdapter().getCount() == 1);
		assertEquals("京A22222", shown(cars, R.id.tv_carlince));
		click(main, R.id.rl_right);
		type(main, R.id.et_search, "wang");
		// Pinyin of the name matches: wang finds 王五.
		assertEquals("王五", shown(list, R.id.tv_name));
		type(main, R.id.et_search, "A222");
		// Part of a plate matches too: A222 finds 李四.
		assertEquals("李四", shown(list, R.id.tv_name));
		click(main, R.id.rl_right);
		click(main, R.id.tv_car);
		// The plate view lists only customers with a plate, so 张三 drops out and 3 rows remain.
		until(() -> list.getAdapter().getCount() == 3);
		assertEquals("京A12345,京A22222,粤B11111", shown(list, R.id.tv_carlince));
		// the plate bar's B (the third of 养, A to Z, #) leads to 粤B11111
		View bar = main.findViewById(R.id.number_sliderBar);
		// The bar is split into 28 equal sections; y at 2.5/28 of its height is the middle of
		// section 2, and the list then selects position 2, the third plate.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 2.5f / 28, 0));
		until(() -> true);
		assertEquals(2, list.getSelectedItemPosition());
	}

	@Test
	public void expandedRowsShowTheirOwnMembersCars() {
		customer("李四", "13911110002", "京A22222");
		customer("王五", "13911110001", "粤B11111");
		Activity main = customerTab();
		ListView list = main.findViewById(R.id.lv_view);
		until(() -> list.getAdapter().getCount() == 2);
		later();
		ListView first = list.getChildAt(0).findViewById(R.id.lv_all_info), second = list.getChildAt(1).findViewById(R.id.lv_all_info);
		// the second row is expanded before the first row's cars arrive
		list.getChildAt(0).findViewById(R.id.rl_count).performClick();
		list.getChildAt(1).findViewById(R.id.rl_count).performClick();
		until(() -> true);
		// Each expanded row's list holds only its own customer's car, even though the clicks
		// overlapped.
		assertEquals("京A22222", shown(first, R.id.tv_carlince));
		assertEquals("粤B11111", shown(second, R.id.tv_carlince));
	}

	/** Picks item at position in the list of the popup window shown last. */
	static void pickInPopup(int listId, int position) {
		// The latest popup's list; the item at position has to be laid out as a child, or
		// getChildAt answers null.
		ListView l = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(listId);
		l.performItemClick(l.getChildAt(position), position, position);
		until(() -> true);
	}

	/** Clicks the row at position (headers counted) of a list once it has that many rows. */
	static void clickRow(Activity a, int listId, int position) {
		ListView l = a.findViewById(listId);
		until(() -> l.getAdapter() != null && l.getAdapter().getCount() > position);
		// Clicks by position with a null view, so the row need not be laid out, only counted by
		// the adapter.
		l.performItemClick(null, position, position);
		until(() -> true);
	}

	/** Picks item at position in the list of the dialog shown last. */
	static void pickInDialog(int listId, int position) {
		ListView l = ShadowDialog.getLatestDialog().findViewById(listId);
		// Waits first so the dialog's list has laid out the children that getChildAt reads.
		later();
		l.performItemClick(l.getChildAt(position), position, position);
		until(() -> true);
	}

	/** Sets the date of the date dialog shown last and confirms it. */
	static void pickDate(int year, int month, int day) {
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based in the date picker, so pickDate(2015, 3, 8) passes month 2.
		d.updateDate(year, month - 1, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> true);
	}

	/** Comes back to a screen the others were started from. */
	static void back(Activity a) {
		// Calling onPause and then onResume on the screen runs whatever it does when shown again,
		// such as reloading what another screen saved.
		Instrumentation i = new Instrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnResume(a);
		until(() -> true);
	}

	/** Through the car picker's brand, series and model lists: 大众 一汽-大众 速腾 1.4T. */
	static CarKindActivity pickCarModel(Activity from) {
		MyCarAdd brands = next(from, MyCarAdd.class);
		// Positions count headers, and each list is waited for until it has that many rows.
		clickRow(brands, R.id.car_brand_list_view, 7);
		CarActivity series = next(brands, CarActivity.class);
		clickRow(series, R.id.car_list_view, 2);
		CarKindActivity kinds = next(series, CarKindActivity.class);
		clickRow(kinds, R.id.car_list_view, 2);
		return kinds;
	}

	/** Through the car picker to the car data screen, which it fills in and confirms: 大众 速腾 1.4T, plate 粤 and the given one. */
	static void pickCar(Activity from, String plate) {
		VehicleCarDataActivity data = next(pickCarModel(from), VehicleCarDataActivity.class);
		click(data, R.id.rl_spinner);
		// The popup picks the plate's region prefix, and the typed plate follows it.
		pickInPopup(R.id.lv_list, 18);
		type(data, R.id.et_car, plate);
		// Mileage 12000 and a first-registration date of 2015-03-08 fill the remaining fields.
		type(data, R.id.et_path, "12000");
		click(data, R.id.rl_time);
		pickDate(2015, 3, 8);
		click(data, R.id.btnOk);
	}

	@Test
	public void addsCustomerWithCar() throws Exception {
		Activity main = customerTab();
		click(main, R.id.rl_add_custom);
		CustomAddActivity add = next(main, CustomAddActivity.class);
		type(add, R.id.et_phone, "13922220001");
		// The hint becomes visible once the mobile has been checked, so the name is typed only
		// after the check.
		until(() -> add.findViewById(R.id.tv_no_ycbs).getVisibility() == View.VISIBLE);
		type(add, R.id.et_name, "赵六");
		click(add, R.id.rl_spinner);
		pickInPopup(R.id.lv_list, 18);
		// The plate is typed in lower case here; the car added next through pickCar uses its own
		// plate.
		type(add, R.id.et_car, "c33333");
		click(add, R.id.btnAddCar);
		pickCar(add, "C33333");
		back(add);
		// a truck whose model is skipped, with a photo
		click(add, R.id.btnAddCar);
		MyCarAdd brands = next(add, MyCarAdd.class);
		click(brands, R.id.rb_trunk);
		// Skipping the model leads straight to the truck data screen.
		click(brands, R.id.rl_skip);
		VehicleTruckDataActivity truck = next(brands, VehicleTruckDataActivity.class);
		type(truck, R.id.et_car, "D66666");
		click(truck, R.id.rl_setDate);
		pickDate(2016, 1, 2);
		click(truck, R.id.rl_image);
		pickPhoto(truck);
		// The progress bar hides when the photo upload has finished, before confirming.
		until(() -> truck.findViewById(R.id.roundProgressBar2).getVisibility() == View.GONE);
		click(truck, R.id.btnOk);
		back(add);
		// Both cars show with their prefixes, the car first and the truck second.
		assertEquals("粤C33333,京D66666", shown(add.findViewById(R.id.lv_all_info), R.id.tv_carlience));
		click(add, R.id.rl_editor);
		// The screen closes itself once the customer and cars are saved.
		until(add::isFinishing);
		Map<String, Object> m = mine("members").get(0);
		assertEquals("赵六", m.get("name"));
		List<Map<String, Object>> cars = mine("membercars");
		// The cars are tied to the new member's id, and the truck carries the uploaded photo's
		// URL.
		assertEquals(m.get("id"), cars.get(0).get("memberid"));
		assertEquals("粤C33333", cars.get(0).get("carlicence"));
		assertEquals("大众速腾1.4T 自动舒适型", cars.get(0).get("modelname"));
		assertEquals(mine("uploads").get(0).get("url"), cars.get(1).get("carimgurl"));
		back(main);
		ListView list = main.findViewById(R.id.lv_view);
		// Coming back to the tab reloads its list, which then shows the new customer.
		until(() -> shown(list, R.id.tv_name).equals("赵六"));
	}

	@Test
	public void refusesCustomerWhoseMobileExists() {
		customer("王五", "13911110001", "粤B11111");
		Activity main = customerTab();
		click(main, R.id.rl_add_custom);
		CustomAddActivity add = next(main, CustomAddActivity.class);
		type(add, R.id.et_phone, "13911110001");
		until(() -> add.findViewById(R.id.tv_no_ycbs).getVisibility() == View.VISIBLE);
		type(add, R.id.et_name, "王六");
		type(add, R.id.et_car, "B22222");
		click(add, R.id.rl_editor);
		// The existing mobile is refused with this toast, and no second member is stored.
		until(() -> "手机已存在".equals(toast()));
		assertEquals(1, mine("members").size());
	}

	/** Waits out the delay a screen gives itself before it loads. */
	static void later() {
		// Three seconds of the main looper's clock, longer than the two the books screens need.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		until(() -> true);
	}

	/** The account screen of the customer in the list's row (headers counted), from the customer tab. */
	CustomerInfoActivity account(int row) {
		Activity main = customerTab();
		clickRow(main, R.id.lv_view, row);
		CustomerInfoActivity info = next(main, CustomerInfoActivity.class);
		later();
		return info;
	}

	@Test
	public void showsCustomersAccount() {
		String id = customer("王五", "13911110001", "粤B11111");
		String bill = JsonUtil.getJsonValueByKey(JsonUtil.getJsonValueByKey(post("AddIncome", "companyid", login.companyid, "memberid", id,
				"tlamt", "300", "paidamt", "100", "paymentsid", "1", "paymentsname", "挂账", "typeid", "1", "typename", "保养"), "table"), "id");
		// A 300 bill with 100 paid, then a receipt of 50 tied to it through RefBillID.
		post("AddGathering", "companyid", login.companyid, "customerid", id, "amt", "50", "detail", "[{\"RefBillID\":\"" + bill + "\",\"Amt\":\"50\"}]");
		CustomerInfoActivity info = account(0);
		ListView list = info.findViewById(R.id.lv_view);
		until(() -> list.getAdapter().getCount() == 5);
		assertEquals("消费1笔/挂账1笔", text(info, R.id.tv_content));
		// Paid is 100 + 50 = 150 and unpaid 300 - 150 = 150.
		assertEquals("¥150.00", text(info, R.id.tv_pay_price));
		assertEquals("¥150.00", text(info, R.id.tv_unpay_price));
		click(info, R.id.rb_pay);
		later();
		// The bills tab shows the 300 bill and the receipts tab the 50 receipt.
		until(() -> shown(list, R.id.tv_order_price).equals("¥300.00"));
		click(info, R.id.rb_pay_recoed);
		later();
		until(() -> shown(list, R.id.tv_order_price).equals("¥50.00"));
	}

	@Test
	public void setsCustomersDefaultCar() {
		String id = customer("王五", "13911110001", "粤B11111");
		post("AddMemberCarInfo", "memberid", id, "carlicence", "粤B22222", "modelname", "本田雅阁");
		CustomerInfoActivity info = account(0);
		click(info, R.id.rl_card);
		CustomerCardActivity card = next(info, CustomerCardActivity.class);
		ListView cars = card.findViewById(R.id.lv_view);
		until(() -> "粤B11111,粤B22222".equals(shown(cars, R.id.tv_carlience)));
		assertEquals("13911110001", text(card, R.id.tv_pone));
		later();
		// The car added with the customer starts as the default.
		assertTrue(((RadioButton) cars.getChildAt(0).findViewById(R.id.rb_check)).isChecked());
		cars.getChildAt(1).findViewById(R.id.layout_check).performClick();
		// Waits until the default no longer names the first car, then checks it names the second.
		until(() -> !mine("members").get(0).get("defaultcarid").equals(mine("membercars").get(0).get("id")));
		assertEquals(mine("membercars").get(1).get("id"), mine("members").get(0).get("defaultcarid"));
	}

	/** The card of the merchant's first customer, from the customer tab. */
	CustomerCardActivity card() {
		CustomerInfoActivity info = account(0);
		click(info, R.id.rl_card);
		CustomerCardActivity card = next(info, CustomerCardActivity.class);
		// A non-empty title is the sign that the card's data has loaded.
		until(() -> !text(card, R.id.tv_title).isEmpty());
		return card;
	}

	/** Picks a picture from the gallery in the choice the screen shows, and clips it. */
	static void pickPhoto(Activity a) throws Exception {
		// Item 1 of the choice dialog is the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		until(() -> true);
		File png = new File(a.getCacheDir(), "car.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ShadowActivity shadow = shadowOf(a);
		// Answers the gallery request with a 40 by 30 PNG; the screen then starts the clipping
		// screen, whose request is taken next.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Intent clipIntent = shadow.getNextStartedActivityForResult().intent;
		ClipPictureActivity clip = start(ClipPictureActivity.class, clipIntent);
		click(clip, R.id.ok);
		// The clipping screen's result is passed back as RESULT_OK with its own result intent.
		shadow.receiveResult(clipIntent, Activity.RESULT_OK, shadowOf(clip).getResultIntent());
		until(() -> true);
	}

	@Test
	public void editsCustomersProfileWithAvatar() throws Exception {
		customer("王五", "13911110001", "粤B11111");
		CustomerCardActivity card = card();
		click(card, R.id.rl_head);
		CustomerUserInfoActivity profile = next(card, CustomerUserInfoActivity.class);
		click(profile, R.id.tv_name);
		AlterCarOrUserInfoActivity alter = next(profile, AlterCarOrUserInfoActivity.class);
		type(alter, R.id.et_change_content, "王小五");
		click(alter, R.id.tv_submit);
		// The alter screen closes right after submit, without waiting for any reply.
		assertTrue(alter.isFinishing());
		back(profile);
		assertEquals("王小五", text(profile, R.id.tv_name));
		click(profile, R.id.iv_pic);
		pickPhoto(profile);
		until(() -> profile.findViewById(R.id.roundProgressBar2).getVisibility() == View.GONE);
		click(profile, R.id.rl_back);
		Map<String, Object> m = mine("members").get(0);
		// m is the service's row itself, so the wait sees the save made on leaving the profile.
		until(() -> m.get("name").equals("王小五"));
		assertEquals(mine("uploads").get(0).get("url"), m.get("faceimgurl"));
	}

	@Test
	public void addsPhoneToCustomer() {
		// The customer is added with an empty mobile, so the account screen's phone row leads to
		// adding one.
		customer("孙七", "", "粤B11111");
		CustomerInfoActivity info = account(0);
		click(info, R.id.rl_phone);
		PhoneNumberAddActivity add = next(info, PhoneNumberAddActivity.class);
		assertEquals("孙七", text(add, R.id.tv_name));
		type(add, R.id.et_tel, "13933330001");
		click(add, R.id.rl_editor);
		until(add::isFinishing);
		assertEquals("13933330001", mine("members").get(0).get("mobile"));
		back(info);
		click(info, R.id.rl_phone);
		// Once a mobile is stored, the same row starts a dial intent for it.
		assertEquals("tel:13933330001", shadowOf(info).getNextStartedActivity().getData().toString());
	}

	@Test
	public void addsTruckWithParametersAndPhotoToCustomer() throws Exception {
		customer("王五", "13911110001", "粤B11111");
		// Mileage set on the existing car, to check that adding a truck leaves it as it was.
		post("UpdateMemberCarInfo", "membercarid", mine("membercars").get(0).get("id").toString(), "mileage", "23456");
		CustomerCardActivity card = card();
		later();
		click(card, R.id.bn_add);
		MyCarAdd brands = next(card, MyCarAdd.class);
		ListView brandList = brands.findViewById(R.id.car_brand_list_view);
		// The brand list counts 8 for cars and 5 once trucks are chosen.
		until(() -> brandList.getCount() == 8);
		click(brands, R.id.rb_trunk);
		until(() -> brandList.getCount() == 5);
		clickRow(brands, R.id.car_brand_list_view, 2);
		CarActivity series = next(brands, CarActivity.class);
		clickRow(series, R.id.car_list_view, 2);
		VehicleTruckDataActivity data = next(series, VehicleTruckDataActivity.class);
		type(data, R.id.et_car, "D44444");
		type(data, R.id.et_miles, "80000");
		click(data, R.id.rl_setDate);
		pickDate(2014, 6, 1);
		click(data, R.id.rl_image);
		pickPhoto(data);
		until(() -> data.findViewById(R.id.roundProgressBar2).getVisibility() == View.GONE);
		click(data, R.id.btnOk);
		// Confirming the dialog leads on to the truck's parameter screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		VehicleTrunkData2Activity params = next(data, VehicleTrunkData2Activity.class);
		ListView list = params.findViewById(R.id.lv_carinfo);
		until(() -> list.getAdapter().getCount() == 2);
		later();
		list.getChildAt(0).findViewById(R.id.rl_option).performClick();
		// The first option of the first parameter gives 驱动形式 with the value 6x4.
		pickInDialog(R.id.lv_choice, 0);
		click(params, R.id.btnOk);
		until(() -> mine("membercars").size() == 2);
		Map<String, Object> car = mine("membercars").get(1);
		assertEquals("京D44444", car.get("carlicence"));
		assertEquals("东风天龙 牵引车", car.get("modelname"));
		assertEquals("驱动形式", car.get("parameter"));
		assertEquals("6x4", car.get("parametervalue"));
		assertEquals(mine("uploads").get(0).get("url"), car.get("carimgurl"));
		// the truck's mileage stays with the truck
		assertEquals("23456", text(carRecord(), R.id.tv_path));
	}

	/** The record of the first car on the card of the merchant's first customer. */
	MyCarDetailActivity carRecord() {
		CustomerCardActivity card = card();
		clickRow(card, R.id.lv_view, 0);
		return next(card, MyCarDetailActivity.class);
	}

	@Test
	public void editsCarRecord() {
		customer("王五", "13911110001", "粤B11111");
		post("UpdateMemberCarInfo", "membercarid", mine("membercars").get(0).get("id").toString(), "mileage", "5000", "carframe", "LFV123");
		MyCarDetailActivity detail = carRecord();
		click(detail, R.id.tv_car_lince);
		AlterCarOrUserInfoActivity alter = next(detail, AlterCarOrUserInfoActivity.class);
		type(alter, R.id.et_car_lince, "B55555");
		// The plate is typed without prefix and stored with 粤, as shown after coming back.
		click(alter, R.id.tv_submit);
		until(alter::isFinishing);
		back(detail);
		assertEquals("粤B55555", text(detail, R.id.tv_car_lince));
		click(detail, R.id.rl_change_path);
		alter = next(detail, AlterCarOrUserInfoActivity.class);
		type(alter, R.id.et_change_path, "6000");
		click(alter, R.id.tv_submit);
		until(alter::isFinishing);
		back(detail);
		click(detail, R.id.rl_time);
		pickDate(2013, 9, 9);
		click(detail, R.id.rl_car_modelname);
		pickCarModel(detail);
		back(detail);
		Map<String, Object> car = mine("membercars").get(0);
		until(() -> car.get("modelname").equals("大众速腾1.4T 自动舒适型"));
		assertEquals("粤B55555", car.get("carlicence"));
		assertEquals("6000", car.get("mileage"));
		// The frame number set through the service survives the other edits.
		assertEquals("LFV123", car.get("carframe"));
		// The date picked as 2013-09-09 is stored in that form.
		assertEquals("2013-09-09", car.get("aboardtime"));
	}

	@Test
	public void carRecordKeepsItsPlateAfterTheCarPickerIsLeft() {
		String id = customer("王五", "13911110001", "粤B11111");
		post("AddMemberCarInfo", "memberid", id, "carlicence", "粤B22222", "modelname", "请选择车型");
		CustomerCardActivity card = card();
		// the second car has no model yet, so it opens the car picker, which is left at once
		clickRow(card, R.id.lv_view, 1);
		click(next(card, MyCarAdd.class), R.id.rl_back);
		back(card);
		clickRow(card, R.id.lv_view, 0);
		MyCarDetailActivity detail = next(card, MyCarDetailActivity.class);
		// After the picker is left, the first car's record still shows its own plate.
		assertEquals("粤B11111", text(detail, R.id.tv_car_lince));
		click(detail, R.id.rl_time);
		pickDate(2013, 9, 9);
		until(() -> "2013-09-09".equals(mine("membercars").get(0).get("aboardtime")));
		// Saving the date leaves the first car's plate as it was.
		assertEquals("粤B11111", mine("membercars").get(0).get("carlicence"));
	}

	@Test
	public void tellsWhenCarChangesAreNotSaved() {
		String id = customer("王五", "13911110001", "粤B11111");
		post("AddMemberCarInfo", "memberid", id, "carlicence", "粤B22222", "modelname", "本田雅阁");
		CustomerCardActivity card = card();
		later();
		// the service cannot be reached during each save
		System.setProperty("merchant.server", "http://127.0.0.1:1");
		((ListView) card.findViewById(R.id.lv_view)).getChildAt(1).findViewById(R.id.layout_check).performClick();
		until(() -> true);
		System.setProperty("merchant.server", service.url());
		// A failed default-car change reports a network failure.
		assertEquals("网络连接失败", toast());
		MyCarDetailActivity detail = carRecord();
		click(detail, R.id.rl_time);
		System.setProperty("merchant.server", "http://127.0.0.1:1");
		pickDate(2013, 9, 9);
		System.setProperty("merchant.server", service.url());
		// A failed save from the car record reports that it was not saved.
		assertEquals("保存失败，请重试", toast());
	}

	@Test
	public void addsPhotoToCar() throws Exception {
		customer("王五", "13911110001", "粤B11111");
		MyCarDetailActivity detail = carRecord();
		click(detail, R.id.iv_car);
		RememberAddPhotosActivity photos = next(detail, RememberAddPhotosActivity.class);
		click(photos, R.id.iv_addpic);
		pickPhoto(photos);
		// The delete mark appears once the photo has been added.
		until(() -> photos.findViewById(R.id.img_del1).getVisibility() == View.VISIBLE);
		click(photos, R.id.btnOk);
		back(detail);
		until(() -> !mine("membercars").get(0).get("defaultimgurl").toString().isEmpty());
		// The car's default picture becomes the uploaded photo's URL.
		assertEquals(mine("uploads").get(0).get("url"), mine("membercars").get(0).get("defaultimgurl"));
	}

	@Test
	public void deletesCar() {
		String id = customer("王五", "13911110001", "粤B11111");
		post("AddMemberCarInfo", "memberid", id, "carlicence", "粤B22222", "modelname", "本田雅阁");
		MyCarDetailActivity detail = carRecord();
		click(detail, R.id.rl_message);
		// The delete is in the menu popup, then confirmed in the dialog.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bn_ok).performClick();
		until(detail::isFinishing);
		// The first car, opened by carRecord, is the one deleted; the second remains.
		assertEquals("粤B22222", mine("membercars").get(0).get("carlicence"));
		assertEquals(1, mine("membercars").size());
	}

	@Test
	public void deletesCustomer() {
		customer("王五", "13911110001", "粤B11111");
		CustomerCardActivity card = card();
		later();
		click(card, R.id.iv_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.bn_ok).performClick();
		until(card::isFinishing);
		assertTrue(mine("members").isEmpty());
		// Deleting the customer removes its cars too.
		assertTrue(mine("membercars").isEmpty());
	}

	@Test
	public void invitesCustomerByTextMessage() {
		customer("王五", "13911110001", "粤B11111");
		Activity main = customerTab();
		ListView list = main.findViewById(R.id.lv_view);
		until(() -> list.getAdapter().getCount() == 1);
		later();
		list.getChildAt(0).findViewById(R.id.rl_invite).performClick();
		InvitationSupplyActivity invite = next(main, InvitationSupplyActivity.class);
		assertEquals("13911110001", text(invite, R.id.tv_tel));
		click(invite, R.id.tv_submit);
		until(invite::isFinishing);
		// The service logs the mobile followed by the invitation text formatted with the
		// customer's name.
		assertTrue(service.log().contains("13911110001 " + main.getString(R.string.invitecustom, "王五")));
	}

	@Test
	public void addsCarOwnerQuicklyWhileBookkeeping() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.iv_remember);
		RememberAcountActivity books = next(main, RememberAcountActivity.class);
		click(books, R.id.rl_custom);
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_add_custom).performClick();
		// The bookkeeping screen's own add-customer screen, not the customer tab's one of the same
		// name.
		com.dorratia.merchant.ui.account.CustomAddActivity add = next(books, com.dorratia.merchant.ui.account.CustomAddActivity.class);
		type(add, R.id.et_name, "张伟");
		type(add, R.id.et_phone, "13800000001");
		click(add, R.id.rl_editor);
		// This mobile belongs to a user of the app, so saving leads on to a second screen.
		next(add, CustomAddSecondActivity.class);
		assertEquals("1", mine("members").get(0).get("userid"));
	}
}
