/*
 * Exercises the store profile, the home screen's totals and open requests, the message list and
 * the chat screen. Each test starts from a fresh merchant and checks both the screens and the rows
 * of the service reached through AppTest. Screens are reached by clicks and picked up with next.
 * Where a later screen must end before an earlier one reloads, nextResumable is used, and the
 * earlier screen is then paused and resumed. The chat tests also act as a customer through the
 * shared Easemob chat manager: asCustomer logs the customer in, and chat logs the merchant back in
 * afterwards.
 */
package com.dorratia.merchant.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.dorratia.merchant.AppTest;
import com.dorratia.merchant.R;
import com.dorratia.merchant.image.util.ClipPictureActivity;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.BaiduMapActivity;
import com.dorratia.merchant.ui.MainActivity;
import com.dorratia.merchant.ui.customer.CarCasesActivity;
import com.dorratia.merchant.ui.mine.AddressMarkActivity;
import com.dorratia.merchant.ui.mine.MessageActivity;
import com.dorratia.merchant.ui.mine.MyCarAdd;
import com.dorratia.merchant.ui.mine.StoreInfoActivity;
import com.dorratia.merchant.ui.mine.VehicleCarDataActivity;
import com.dorratia.merchant.ui.purchase.SupplierDialogAcitivty;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs of the store profile, the home screen, messages and chat. */
public class HomeTest extends AppTest {

	/** Like next, but keeps the controller, so that the screen can be resumed when a later one ends. */
	private static <T extends Activity> ActivityController<T> nextResumable(Activity from, Class<T> expected) {
		// A one-slot array holds the started intent because the lambda given to until can only
		// assign through an effectively final reference.
		Intent[] started = new Intent[1];
		// Polls until the source screen has started something; the intent is taken off the
		// shadow's queue, so each call consumes one.
		until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		// Builds the started screen through Robolectric and runs it to resumed with setup,
		// returning the controller so callers can later pause and resume it.
		return Robolectric.buildActivity(expected, started[0]).setup();
	}

	/** The store profile, opened from the side menu of the main screen. */
	private static ActivityController<StoreInfoActivity> storeInfo() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rl_store_info);
		return nextResumable(main, StoreInfoActivity.class);
	}

	private static Map<String, Object> company(String mobile) {
		// Joins users to companies: the first user with this mobile whose companyid equals a
		// company's id yields that company, and no such pair fails the test with an
		// AssertionError.
		for (Map<String, Object> u : service.rows("users"))
			for (Map<String, Object> c : service.rows("companies"))
				if (mobile.equals(u.get("mobile")) && c.get("id").equals(u.get("companyid"))) return c;
		throw new AssertionError("no company of " + mobile);
	}

	/** Answers the gallery picker that the activity started with a small picture. */
	private static void pickPicture(Activity activity) throws Exception {
		// Must follow a click that shows the picture-source dialog; item 1, the second entry,
		// starts the picker answered here.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// Replies RESULT_OK with the URI of a 60 by 40 PNG written to pick.png in the cache
		// directory; each call overwrites that file.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}

	@Test
	public void editsTheStoreProfileWithAClippedLogo() throws Exception {
		Login me = merchant("13900000901");
		StoreInfoActivity store = storeInfo().get();
		// Clearing the name first checks that a save with an empty name is refused with a toast.
		type(store, R.id.tv_store_name, "");
		click(store, R.id.rl_editor);
		assertEquals("请输入公司名称", toast());
		type(store, R.id.tv_store_name, "老王汽修");
		type(store, R.id.tv_business, "保养 钣喷");
		click(store, R.id.iv_pic);
		pickPicture(store);
		IntentForResult clipping = shadowOf(store).getNextStartedActivityForResult();
		ClipPictureActivity clip = start(ClipPictureActivity.class, clipping.intent);
		click(clip, R.id.ok);
		shadowOf(store).receiveResult(clipping.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
		// The progress ring hides when the clipped logo has been uploaded; after that the last
		// uploads row holds its url.
		until(() -> store.findViewById(R.id.roundProgressBar2).getVisibility() == View.GONE);
		click(store, R.id.rl_editor);
		until(() -> "保存成功".equals(toast()));
		Map<String, Object> co = company(me.mobile);
		assertEquals("老王汽修", co.get("companyname"));
		assertEquals("保养 钣喷", co.get("business"));
		// The company's image url must be that of the newest upload, the clipped logo.
		assertEquals(service.rows("uploads").get(service.rows("uploads").size() - 1).get("url"), co.get("companyimageurl"));
	}

	@Test
	public void theFormAfterSigningUpWantsAValidPhoneBeforeMain() {
		post("RegistAppUser", "mobile", "13900000902", "password", "secret1");
		// An account that has only signed up opens the profile form directly with the intent
		// returned by logIn.
		StoreInfoActivity store = start(StoreInfoActivity.class, logIn("13900000902", "secret1"));
		click(store, R.id.rl_back);
		// Leaving before saving is refused with a toast asking for the details.
		assertEquals("请填写详细信息，确认保存", toast());
		type(store, R.id.tv_store_name, "小李汽修");
		type(store, R.id.tv_store_contact, "小李");
		type(store, R.id.et_store_phone, "123");
		// Counts the shown dialogs so the next save attempt can be shown to open none.
		int dialogs = ShadowDialog.getShownDialogs().size();
		click(store, R.id.rl_editor);
		assertEquals("请输入正确的电话号码", toast());
		// A three-digit phone fails validation before any request is made, so no dialog was added.
		assertEquals("nothing sent", dialogs, ShadowDialog.getShownDialogs().size());
		type(store, R.id.et_store_phone, "13900000902");
		click(store, R.id.rl_editor);
		until(() -> "保存成功".equals(toast()));
		assertEquals("小李汽修", company("13900000902").get("companyname"));
		click(store, R.id.rl_back);
		// Once the form is saved, back leads to the main screen.
		next(store, MainActivity.class);
	}

	@Test
	public void marksTheStoreOnTheMap() {
		Login me = merchant("13900001001");
		ActivityController<StoreInfoActivity> store = storeInfo();
		click(store.get(), R.id.btn_editorMap);
		AddressMarkActivity mark = next(store.get(), AddressMarkActivity.class);
		MapView map = mark.findViewById(R.id.bmapView);
		// Centres the map on latitude 39.91, longitude 116.4; the click below then marks that
		// point.
		map.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(39.91, 116.4)).build()));
		map.performClick();
		type(mark, R.id.tv_location, "北京市朝阳区建国路1号");
		click(mark, R.id.rl_editor);
		ShadowDialog.getLatestDialog().findViewById(R.id.bn_ok).performClick();
		// Pausing and resuming the profile makes it show the saved address, which the last
		// assertion reads from its field.
		store.pause().resume();
		// The service stores the coordinate longitude first: the point above becomes 116.4,39.91.
		until(() -> "116.4,39.91".equals(company(me.mobile).get("coordinate")));
		assertEquals("北京市朝阳区建国路1号", company(me.mobile).get("address"));
		assertEquals("北京市朝阳区建国路1号", text(store.get(), R.id.et_store_address));
	}

	/** A customer's chat message to the merchant, as the service records it. */
	private static void message(Login me, String text) {
		// Posts a record to the merchant's uid and id from a customer with fixed ids and the name
		// 张伟, with the text in msgex.
		post("AddCharrecord", "fromuid", "ycb1", "fromid", "1", "fromname", "张伟", "touid", me.uid, "toid", me.id, "type", "2",
				"msgex", text);
	}

	/**
	 * Callback for chat calls that fails the test on any error and ignores success and progress.
	 */
	private static final EMCallBack DONE = new EMCallBack() {
		public void onSuccess() {
		}

		public void onProgress(int progress, String status) {
		}

		public void onError(int code, String message) {
			throw new AssertionError(message);
		}
	};

	/** The chat service with the customer (ycb1) logged in, as on his phone; his account is made once. */
	private static EMChatManager asCustomer() {
		// The manager is one shared instance, so logging in here replaces the merchant's session.
		EMChatManager chat = EMChatManager.getInstance();
		try {
			// If creating the account throws, as a repeat creation can, the exception is ignored
			// and the login goes ahead.
			chat.createAccountOnServer("ycb1", "CHAT_PASSWORD");
		} catch (EaseMobException made) {
		}
		chat.login("ycb1", "CHAT_PASSWORD", DONE);
		return chat;
	}

	/** The customer sends a text to the merchant through the chat service; the merchant is logged in again. */
	private static void chat(Login me, String text) {
		EMMessage sent = EMMessage.createSendMessage(EMMessage.Type.TXT);
		sent.addBody(new TextMessageBody(text));
		// The key attribute carries type 2, the same type as the records that message posts.
		sent.setAttribute("key", "{\"type\":\"2\"}");
		sent.setReceipt(me.uid);
		asCustomer().sendMessage(sent, DONE);
		// Logs the merchant back in, since the shared manager was switched to the customer.
		EMChatManager.getInstance().login(me.uid, "CHAT_PASSWORD", DONE);
	}

	/** The row view of a list's item, bound by its adapter. */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** What a chat row says, counted from the last (0); chats of an earlier test class may come before. */
	private static String says(ListView talk, int fromLast) {
		// Row index counts from the end: with 7 rows, fromLast 0 reads row 6 and fromLast 4 reads
		// row 2.
		return ((TextView) row(talk, talk.getCount() - 1 - fromLast).findViewById(R.id.tv_chatcontent)).getText().toString();
	}

	@Test
	public void homeShowsTotalsAndOpenRequests() {
		Login me = merchant("13900001101");
		// Income of 300 with 100 paid leaves 200 to receive; the payable of 80 with 30 paid leaves
		// 50 to pay, shown below as ¥200.00 and ¥50.00.
		post("AddIncome", "companyid", me.companyid, "tlamt", "300", "paidamt", "100", "typeid", "1");
		post("AddAccPay", "companyid", me.companyid, "tlamt", "80", "paidamt", "30", "typeid", "2");
		message(me, "在吗");
		MainActivity main = start(MainActivity.class);
		// The totals load asynchronously, so the test waits on the first figure before reading the
		// others.
		until(() -> text(main, R.id.tv_price1).equals("¥200.00"));
		// The one record posted by message makes the message count 1.
		assertEquals("1", text(main, R.id.tv_count_message));
		assertEquals("¥50.00", text(main, R.id.tv_price2));
		assertEquals("¥300.00", text(main, R.id.tv_receive_price));
		assertEquals("¥80.00", text(main, R.id.tv_pay_price2));
		assertEquals("¥300.00", text(main, R.id.tv_receive_price3));
		ListView orders = main.findViewById(R.id.lv_index);
		// The single open request listed is not added by this test but comes from the service.
		until(() -> orders.getCount() == 1);
		assertEquals("车该做保养了，附近哪家店能做？", ((TextView) row(orders, 0).findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void grabsACustomersRequest() {
		Login me = merchant("13900001201");
		Map<String, Object> order = new HashMap<>(Map.of("id", "12", "ycbuserid", "2", "modelname", "本田雅阁", "msgex", "空调不制冷",
				"billid", "12", "companyid", me.companyid, "createtime", "2999-01-01 00:00:00")); // the newest: listed first
		// Added straight to the table rather than posted, so the grab's update to this very map
		// can be read back from order.
		service.rows("sendorders").add(order);
		MainActivity main = start(MainActivity.class);
		ListView orders = main.findViewById(R.id.lv_index);
		until(() -> orders.getCount() > 0);
		// Grabs from the first row, which is this request thanks to its far-future createtime, and
		// that opens a chat about it.
		row(orders, 0).findViewById(R.id.rl_grab).performClick();
		SupplierDialogAcitivty chat = next(main, SupplierDialogAcitivty.class);
		// The grab is complete once a chat record for bill 12 exists.
		until(() -> service.rows("charrecords").stream().anyMatch(r -> "12".equals(r.get("billid"))));
		assertEquals(me.companyid, order.get("grabcompanyid"));
		// The chat is titled with the customer's name and ends with the request's text.
		assertEquals("李娜", text(chat, R.id.tv_title));
		assertEquals("空调不制冷", says(chat.findViewById(R.id.lv_dialog), 0));
	}

	@Test
	public void readsTheMessageList() {
		Login me = merchant("13900001301");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rl_message);
		MessageActivity none = next(main, MessageActivity.class);
		// With nothing posted yet, the message screen shows its empty notice.
		until(() -> none.findViewById(R.id.tv_no_date).isShown());
		message(me, "明天能修吗？");
		// The customer's text goes both to the service as a record and through the chat service.
		chat(me, "明天能修吗？");
		// The main screen's message tab then lists the one conversation.
		click(main, R.id.rb_message);
		ListView talks = main.findViewById(R.id.lv_message);
		until(() -> talks.getCount() == 1);
		View first = row(talks, 0);
		assertEquals("张伟", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("明天能修吗？", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
		talks.performItemClick(first, 0, 0);
		SupplierDialogAcitivty talk = next(main, SupplierDialogAcitivty.class);
		assertEquals("张伟", text(talk, R.id.tv_title));
		assertEquals("明天能修吗？", says(talk.findViewById(R.id.lv_dialog), 0));
		// Opening the chat must mark the merchant's records as read: every record must be
		// addressed to someone else or carry readflag 1.
		until(() -> service.rows("charrecords").stream().allMatch(r -> !me.uid.equals(r.get("touid")) || "1".equals(r.get("readflag"))));
	}

	@Test
	public void chatsWithACustomer() throws Exception {
		Login me = merchant("13900001401");
		message(me, "在吗");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A GPS fix at 39.9, 116.4 is simulated before the chat opens, for the position message
		// sent at the end.
		shadowOf(lm).simulateLocation(here);
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rl_message);
		MessageActivity messages = next(main, MessageActivity.class);
		ListView talks = messages.findViewById(R.id.lv_message);
		until(() -> talks.getCount() == 1);
		talks.performItemClick(row(talks, 0), 0, 0);
		SupplierDialogAcitivty chat = next(messages, SupplierDialogAcitivty.class);
		ListView talk = chat.findViewById(R.id.lv_dialog);
		// Counts the rows already present, since earlier chats may be listed; five are added
		// below: two texts, a voice, a picture and a position.
		int before = talk.getCount();
		type(chat, R.id.et_editor, "下午三点到店");
		click(chat, R.id.btn_send);
		type(chat, R.id.et_editor, "带上保养手册");
		click(chat, R.id.btn_send);
		click(chat, R.id.btn_voice);
		View press = chat.findViewById(R.id.btn_press);
		// The first press happens while external storage is not mounted, so it only shows a toast.
		press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals("发送语音需要sdcard支持！", toast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The press is held for three seconds and then released, which sends the voice message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		click(chat, R.id.btn_more);
		click(chat, R.id.rl_upload_image);
		// The picked picture goes straight into the chat, and no clipper is answered here.
		pickPicture(chat);
		click(chat, R.id.rl_my_position);
		IntentForResult where = shadowOf(chat).getNextStartedActivityForResult();
		BaiduMapActivity map = start(BaiduMapActivity.class, where.intent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		click(map, R.id.tv_submit);
		// Returns the map screen's result to the chat, which then sends the position.
		shadowOf(chat).receiveResult(where.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		assertEquals(before + 5, talk.getCount());
		// Counting from the last row: 4 is the first text, 3 the second, 2 the voice, 1 the
		// picture and 0 the position; the picture row is read below at the absolute position
		// before + 3.
		assertEquals("下午三点到店", says(talk, 4));
		assertEquals("语音", says(talk, 2));
		assertNotNull(((ImageView) row(talk, before + 3).findViewById(R.id.iv_sendPicture)).getDrawable());
		assertEquals("地理位置", says(talk, 0));
		// On the customer's side the conversation starts with the two texts, in order.
		List<EMMessage> theirs = asCustomer().getConversation(me.uid).getAllMessages();
		assertEquals("下午三点到店", ((TextMessageBody) theirs.get(0).getBody()).getMessage());
		assertEquals("带上保养手册", ((TextMessageBody) theirs.get(1).getBody()).getMessage());
	}

	@Test
	public void sendsACarCardToASupplier() {
		Login me = merchant("13900001402");
		// One supplier and one member seed the supplier list and the car-card owner list.
		post("AddSupplier", "companyid", me.companyid, "name", "老李轮胎", "linkname", "老李", "linkmobile", "13700000001");
		post("AddMember", "companyid", me.companyid, "name", "张三");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rb_customer);
		// The customer tab is opened and loaded before switching to procurement.
		until(() -> ((ListView) main.findViewById(R.id.lv_view)).getCount() > 0);
		click(main, R.id.rb_procurement);
		ListView suppliers = main.findViewById(R.id.lv_produce);
		// The list counts 3 rows for the one supplier, which sits at position 1.
		until(() -> suppliers.getCount() == 3);
		row(suppliers, 1).findViewById(R.id.rl_message).performClick();
		// Kept resumable so the chat can be resumed once the card flow ends.
		ActivityController<SupplierDialogAcitivty> chat = nextResumable(main, SupplierDialogAcitivty.class);
		assertEquals("老李轮胎", text(chat.get(), R.id.tv_title));
		ListView talk = chat.get().findViewById(R.id.lv_dialog);
		int before = talk.getCount();
		click(chat.get(), R.id.btn_more);
		click(chat.get(), R.id.rl_card);
		CarCasesActivity cases = next(chat.get(), CarCasesActivity.class);
		ListView owners = cases.findViewById(R.id.lv_view);
		// The one owner listed is the member added above.
		until(() -> owners.getCount() == 1);
		click(cases, R.id.iv_type);
		MyCarAdd brands = next(cases, MyCarAdd.class);
		click(brands, R.id.rl_skip);
		VehicleCarDataActivity car = next(brands, VehicleCarDataActivity.class);
		type(car, R.id.et_car, "A12345");
		type(car, R.id.et_path, "12000");
		// Opens a date picker, accepted with its positive button; the date field then fills.
		click(car, R.id.rl_time);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> !text(car, R.id.tv_date).isEmpty());
		click(car, R.id.btnOk);
		// Resuming the chat picks up the sent card, which adds one row with its notice.
		chat.pause().resume();
		assertEquals(before + 1, talk.getCount());
		assertEquals("您发送了一份车辆档案", says(talk, 0));
	}
}
