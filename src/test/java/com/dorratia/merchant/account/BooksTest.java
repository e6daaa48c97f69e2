/*
 * Drives the bookkeeping screens under Robolectric: entering an income or a spending, browsing and
 * searching the five account-book tabs, opening and re-saving receipts and payments, settling
 * several open bills at once, managing handlers, and booking a spending from a photographed bill.
 * Most tests first seed the service through post, sometimes editing its returned rows in place,
 * then tap through the screens and check the service's rows or the text on screen. The helpers
 * chain: books or remember opens a screen from MainActivity, page and pageAt wait for a tab's
 * delayed first load through later and rows, and open taps a data row and returns the screen it
 * started. Dialogs are reached as the latest one shown, so each dialog helper has to run right
 * after the tap that opens that dialog.
 */
package com.dorratia.merchant.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.dorratia.merchant.adapter.ViewPagerAdapter;
import com.dorratia.merchant.imgswitch.ImageSwitchActivity;
import com.dorratia.merchant.model.GetActionLog;
import com.dorratia.merchant.model.GetIncomeByKey;
import com.dorratia.merchant.model.GetTotalIncome;
import com.dorratia.merchant.ui.AccountingActivity;
import com.dorratia.merchant.ui.SettlementActivity;
import com.dorratia.merchant.ui.report.ReportNewAddReceiveActivity;
import com.dorratia.merchant.ui.mine.IncomeDetailActivity;
import com.dorratia.merchant.ui.mine.PayDetailActivity;
import com.dorratia.merchant.ui.mine.ReceiveDetailActivity;
import com.dorratia.merchant.ui.mine.ShowAllImageActivity;
import com.dorratia.merchant.ui.mine.SpendingDetailActivity;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratia.merchant.AppTest;
import com.dorratia.merchant.R;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.MainActivity;
import com.dorratia.merchant.image.util.ClipPictureActivity;
import com.dorratia.merchant.ui.account.CustomAddActivity;
import com.dorratia.merchant.ui.account.HandlersAddActivity;
import com.dorratia.merchant.ui.account.HandlersManageActivity;
import com.dorratia.merchant.ui.account.LittleHelperActivity;
import com.dorratia.merchant.ui.account.TakePhotoActivity;
import com.dorratia.merchant.ui.account.TakePhotoDetailActivity;
import com.dorratia.merchant.ui.account.RememberAcountActivity;
import com.dorratia.merchant.ui.account.TypeAddActivity;
import com.dorratia.merchant.ui.account.TypeManageActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The bookkeeping jobs, from the home screen and the side menu, against the service stand-in. */
public class BooksTest extends AppTest {

	/**
	 * The dialog shown most recently; every dialog helper here reads this, so it must be called
	 * after the tap that opens the wanted dialog and before any other dialog appears.
	 */
	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks a view inside the dialog, then calls until with a condition that always holds, so the
	 * test goes on only after that until call.
	 */
	private static void tap(Dialog d, int id) {
		d.findViewById(id).performClick();
		until(() -> true);
	}

	/**
	 * Sets the text directly, without key events, which is enough for the screens that read the
	 * field when their OK button is tapped.
	 */
	private static void fill(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	/** Waits for a row of the list showing the text, and taps it. */
	private static void pick(View root, int listId, String text) {
		// Adapter positions are used as they are, so a list with a header would need the header
		// counted; the dialog lists here are searched from position 0.
		ListView lv = root.findViewById(listId);
		// A one-element array, because the lambda can only write to a captured effectively-final
		// variable.
		int[] at = { -1 };
		until(() -> {
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (shows(lv.getAdapter().getView(i, null, lv), text)) return (at[0] = i) >= 0;
			return false;
		});
		// Builds a fresh row view for the click rather than using a laid-out child, so the row
		// need not be on screen.
		lv.performItemClick(lv.getAdapter().getView(at[0], null, lv), at[0], at[0]);
		until(() -> true);
	}

	/**
	 * Searches the view tree depth first for any TextView whose text contains the given string;
	 * views that are neither TextView nor ViewGroup never match.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView) return ((TextView) v).getText().toString().contains(text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/**
	 * The newest row of a table; the table must hold at least one row, or get(-1) throws.
	 */
	private static Map<String, Object> last(String table) {
		return service.rows(table).get(service.rows(table).size() - 1);
	}

	/**
	 * Reads the "id" inside the reply's "table" object, which is how the service answers an add.
	 */
	private static String id(String reply) {
		return JsonUtil.getJsonValueByKey(JsonUtil.getJsonValueByKey(reply, "table"), "id");
	}

	/**
	 * Adds a customer (a member) of the merchant and answers its id.
	 */
	private static String member(Login me, String name) {
		return id(post("AddMember", "companyid", me.companyid, "name", name));
	}

	/** An income of the customer (cash when paid equals the amount, else on credit) or, with supplier true, a spending. */
	private static String bill(Login me, boolean supplier, String party, String tlamt, String paid) {
		// The strings are compared, not the amounts, so "300" and "300.00" would book on credit;
		// the tests always pass the same spelling when they want cash.
		boolean cash = tlamt.equals(paid);
		// paymentsid 0 goes with 现金 and 1 with 挂账, and the single product line carries the whole
		// amount, so the product list always adds up to tlamt.
		return id(post(supplier ? "AddAccPay" : "AddIncome", "companyid", me.companyid, "userId", me.id, supplier ? "supplyid" : "memberid",
				party, "tlamt", tlamt, "paidamt", paid, "typeid", supplier ? "3" : "1", "typename", supplier ? "采购支出" : "维修收入",
				"paymentsid", cash ? "0" : "1", "paymentsname", cash ? "现金" : "挂账", "handlerid", me.id, "handlername", me.name,
				"productlist", "[{\"Name\":\"机油\",\"Amt\":" + tlamt + ",\"Mid\":0,\"ID\":0}]"));
	}

	/** A receipt from the customer (or a payment to the supplier) of amt on the bill, with two pictures. */
	private static String settle(Login me, boolean supplier, String party, String bill, String amt) {
		// Two picture URLs separated by a semicolon, which the receipt screen later counts as 2;
		// the detail row ties the amount to the bill through RefBillID.
		return id(post(supplier ? "AddPayment" : "AddGathering", "companyid", me.companyid, "userId", me.id, supplier ? "vendorid" : "customerid",
				party, "amt", amt, "handlerid", me.id, "handlername", me.name, "imgurl", "http://127.0.0.1:1/a.png;http://127.0.0.1:1/b.png",
				"detail", "[{\"Mid\":0,\"FreeFlagID\":\"0\",\"Amt\":" + amt + ",\"RefBillID\":" + bill + "}]"));
	}

	/** The page of the account book's tab, once its delayed first load has shown n rows in its list. */
	private static View page(AccountingActivity books, int tab, int n) {
		// Taps the tab first, so the pager moves to that page before its content is read.
		click(books, tab);
		// The order of this array is taken as the order of the pager's pages; a tab missing from
		// it would run the loop below past the array's end.
		int[] tabs = { R.id.all, R.id.income, R.id.Spending, R.id.Receive, R.id.Pay };
		int i = 0;
		while (tabs[i] != tab) i++;
		return pageAt(books, i, n);
	}

	/** The page at index of the screen's pager, once its delayed load has shown n rows. */
	private static View pageAt(Activity a, int index, int n) {
		ViewPager pager = a.findViewById(R.id.viewpager);
		// The page's root view is that of the adapter's item at index, so the page must already be
		// created.
		View root = ((ViewPagerAdapter) pager.getAdapter()).getItem(index).getView();
		// The tab's first load is posted with a delay, so the looper's clock is advanced before
		// counting rows.
		later();
		rows(list(root), n);
		return root;
	}

	/** Lets the lists' delayed loads and the next frames run. */
	private static void later() {
		// Advances the main looper by two seconds, running every task posted with a delay up to
		// then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static XListView list(View root) {
		// Returns the first of these list ids the page contains; the pages of this screen use
		// different ids for their list.
		for (int id : new int[] { R.id.lv_view, R.id.lv_record, R.id.lv_list })
			if (root.findViewById(id) != null) return root.findViewById(id);
		return null;
	}

	/** Searches the page for the key and waits for n rows. */
	private static void search(View root, String key, int n) {
		((TextView) root.findViewById(R.id.et_key)).setText(key);
		root.findViewById(R.id.iv_search).performClick();
		later();
		rows(list(root), n);
	}

	private static void rows(ListView lv, int n) {
		// The adapter counts two rows besides the data: the header that open skips and one more,
		// so 0 data rows means a count of 2.
		until(() -> lv.getAdapter().getCount() == n + 2);
	}

	private static AccountingActivity books() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rl_Accounting);
		return next(main, AccountingActivity.class);
	}

	/** Taps the list's data row at index (the list's header comes first) and starts the screen it opens. */
	private static <T extends Activity> T open(Activity from, ListView lv, int index, Class<T> type) {
		// Data row index sits at adapter position index + 1 because of the header; e.g. open(...,
		// 0, ...) clicks position 1.
		lv.performItemClick(lv.getAdapter().getView(index + 1, null, lv), index + 1, index + 1);
		return next(from, type);
	}

	private static RememberAcountActivity remember() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.iv_remember);
		return next(main, RememberAcountActivity.class);
	}

	/**
	 * Builds an income entirely through the entry screen: a new type and a new customer are added
	 * from their pickers, and then chosen in them.
	 */
	@Test
	public void recordsAnIncomeWithANewTypeANewCustomerAHandlerAndItems() {
		Login me = merchant("13900001101");
		post("AddHandler", "companyid", me.companyid, "name", "小李");
		RememberAcountActivity r = remember();
		click(r, R.id.rl_income_type);
		// The type dialog's add button opens the type editor over the entry screen.
		tap(dialog(), R.id.rl_add_type);
		TypeAddActivity add = next(r, TypeAddActivity.class);
		type(add, R.id.et_type, "洗车收入");
		click(add, R.id.rl_editor);
		until(() -> "添加成功".equals(toast()));
		// The type dialog is opened again so its list holds the newly added type.
		click(r, R.id.rl_income_type);
		pick(dialog().getWindow().getDecorView(), R.id.lv_list2, "洗车收入");
		click(r, R.id.rl_custom);
		tap(dialog(), R.id.rl_add_custom);
		CustomAddActivity custom = next(r, CustomAddActivity.class);
		type(custom, R.id.et_name, "张三");
		type(custom, R.id.et_phone, "13700000001");
		click(custom, R.id.rl_editor);
		// Adding this customer answers with this toast, and the test waits for it as the sign that
		// the save finished.
		until(() -> "不是通达用户".equals(toast()));
		click(r, R.id.rl_custom);
		pick(dialog().getWindow().getDecorView(), R.id.lv_dialog_customer, "张三");
		click(r, R.id.layout_bottom);
		pick(dialog().getWindow().getDecorView(), R.id.lv_hander_dialog, "小李");
		// A total of 300 with 100 paid, so the bill below is stored on credit, with paymentsid 1.
		type(r, R.id.et_money, "300");
		type(r, R.id.et_price, "100");
		click(r, R.id.rl_add);
		// The product dialog's fields are filled directly and confirmed with its OK button.
		fill(dialog(), R.id.et_name, "机油");
		fill(dialog(), R.id.et_money, "120");
		tap(dialog(), R.id.bn_ok);
		click(r, R.id.rl_editor);
		until(() -> "保存成功".equals(toast()));
		Map<String, Object> in = last("incomes");
		assertEquals("洗车收入", in.get("typename"));
		assertEquals("张三", in.get("membername"));
		assertEquals("300.00", in.get("tlamt"));
		assertEquals("100.00", in.get("paidamt"));
		assertEquals("1", in.get("paymentsid"));
		assertEquals("小李", in.get("handlername"));
		assertTrue(String.valueOf(in.get("productlist")).contains("机油"));
	}

	/**
	 * Deletes the merchant's extra type first, then books a cash spending with a built-in type; no
	 * income may appear.
	 */
	@Test
	public void recordsACashSpendingToASupplierAfterDeletingAType() {
		Login me = merchant("13900001102");
		post("AddAccType", "companyid", me.companyid, "name", "房租支出", "typeid", "0");
		post("AddSupplier", "companyid", me.companyid, "name", "顺达汽配");
		RememberAcountActivity r = remember();
		click(r, R.id.rl_income_type);
		tap(dialog(), R.id.rl_type);
		TypeManageActivity manage = next(r, TypeManageActivity.class);
		ListView types = manage.findViewById(R.id.lv_view);
		// With the added 房租支出, the type list shows 5 rows and the added one is the last, at
		// position 4.
		until(() -> types.getAdapter().getCount() == 5);
		((CheckBox) types.getAdapter().getView(4, null, types).findViewById(R.id.cb)).setChecked(true);
		click(manage, R.id.rl_delete);
		tap(dialog(), R.id.bn_ok);
		until(() -> "删除成功".equals(toast()));
		// Deleting one of the 5 leaves 4 rows in the service's type table.
		assertEquals(4, service.rows("acctypes").size());
		click(r, R.id.rl_income_type);
		View d = dialog().getWindow().getDecorView();
		// The first list switches the dialog to spending types, and the second then picks one of
		// them.
		pick(d, R.id.lv_list, "支出");
		pick(d, R.id.lv_list2, "其它支出");
		click(r, R.id.rl_custom);
		pick(dialog().getWindow().getDecorView(), R.id.lv_dialog_customer, "顺达汽配");
		click(r, R.id.rl_settlement);
		// Choosing cash makes the amount below a fully paid spending.
		tap(dialog(), R.id.rl_cash);
		type(r, R.id.et_money, "80");
		click(r, R.id.rl_editor);
		until(() -> "保存成功".equals(toast()));
		Map<String, Object> out = last("pays");
		assertEquals("其它支出", out.get("typename"));
		assertEquals("顺达汽配", out.get("supplyname"));
		assertEquals("80.00", out.get("paidamt"));
		assertEquals("现金", out.get("paymentsname"));
		assertTrue(service.rows("incomes").isEmpty());
	}

	/**
	 * A 300 bill on credit plus a receipt of 0.50 against it gives 2 rows on the all-activity
	 * page.
	 */
	@Test
	public void listsAllActivityNewestFirstAndOpensAnIncome() {
		Login me = merchant("13900001103");
		String m = member(me, "张三");
		settle(me, false, m, bill(me, false, m, "300", "0"), "0.5");
		AccountingActivity books = books();
		XListView lv = list(page(books, R.id.all, 2));
		// Item 1 is the first data row after the header; being the receipt, it shows the newest
		// entry comes first.
		assertEquals("收款", ((GetActionLog) lv.getAdapter().getItem(1)).typename);
		// Data row 1 is the older entry, the income, whose detail shows the 300 total and the 0.50
		// already received.
		IncomeDetailActivity in = open(books, lv, 1, IncomeDetailActivity.class);
		until(() -> text(in, R.id.tv_name).equals("张三"));
		assertEquals("¥300.00", text(in, R.id.tv_price));
		assertEquals("已付 ¥0.50", text(in, R.id.tv_pay_price));
	}

	@Test
	public void searchesIncomesByKeyAndByDateRangeAndOpensOne() {
		Login me = merchant("13900001104");
		String a = member(me, "张三"), b = member(me, "李四");
		for (String[] x : new String[][] { { a, "2015-03-01 09:00:00" }, { b, "2015-03-15 18:00:00" }, { a, "2015-03-16 08:00:00" } })
			service.rows("incomes").get(Integer.parseInt(bill(me, false, x[0], "300", "300")) - 1).putAll(Map.of("createtime", x[1],
					"workinglist", "[{\"Name\":\"换火花塞\",\"Amt\":40}]", "productlist", "[{\"Name\":\"火花塞\",\"Amt\":260}]"));
		AccountingActivity books = books();
		View page = page(books, R.id.income, 3);
		XListView lv = list(page);
		// The key search narrows to the single 李四 bill.
		search(page, "李四", 1);
		page.findViewById(R.id.iv_avand_search).performClick();
		fill(dialog(), R.id.et_start_time, "2015-03-01");
		fill(dialog(), R.id.et_end_time, "2015-03-15");
		tap(dialog(), R.id.bn_ok);
		// The date range 03-01 to 03-15 keeps two bills and drops the 03-16 one; both 张三 and 李四
		// show, so the earlier key is not applied here.
		rows(lv, 2);
		// Newest first, so the first data row is the 03-15 bill and data row 1 is 张三's 03-01 bill.
		assertEquals("2015-03-15 18:00:00", ((GetIncomeByKey) lv.getAdapter().getItem(1)).createtime);
		IncomeDetailActivity in = open(books, lv, 1, IncomeDetailActivity.class);
		until(() -> text(in, R.id.tv_name).equals("张三"));
		assertEquals("2015-03-01 09:00:00", text(in, R.id.tv_time));
		ListView items = in.findViewById(R.id.lv_record);
		// Detail lines read name, two spaces, then ¥ and the amount, with the work list before the
		// product list.
		assertEquals("换火花塞  ¥40", items.getAdapter().getItem(0));
		assertEquals("火花塞  ¥260", items.getAdapter().getItem(1));
	}

	@Test
	public void advancedSearchAfterLoadingMoreShowsItsFirstPage() {
		// Twelve bills fill the first page of 10, and loading more brings the list to 12.
		Login me = merchant("13900001110");
		String a = member(me, "张三");
		for (int i = 0; i < 12; i++)
			bill(me, false, a, "100", "100");
		AccountingActivity books = books();
		View page = page(books, R.id.income, 10);
		ViewPager pager = books.findViewById(R.id.viewpager);
		((XListView.IXListViewListener) ((ViewPagerAdapter) pager.getAdapter()).getItem(1)).onLoadMore();
		later();
		rows(list(page), 12);
		page.findViewById(R.id.iv_avand_search).performClick();
		// An advanced search with every field left empty starts again from the first page, so the
		// list shows 10 rows, not 12.
		tap(dialog(), R.id.bn_ok);
		rows(list(page), 10);
	}

	@Test
	public void advancedSearchOfPaymentsMatchingNothingShowsNoRows() {
		Login me = merchant("13900001113");
		String s = id(post("AddSupplier", "companyid", me.companyid, "name", "顺达汽配"));
		settle(me, true, s, bill(me, true, s, "80", "0"), "50");
		View page = page(books(), R.id.Pay, 1);
		page.findViewById(R.id.iv_avand_search).performClick();
		// A keyword naming a supplier with no payments leaves the list with only its two extra
		// rows.
		fill(dialog(), R.id.et_keywords, "宏发轮胎");
		tap(dialog(), R.id.bn_ok);
		rows(list(page), 0);
	}

	@Test
	public void searchesSpendingsAndOpensOne() {
		Login me = merchant("13900001105");
		String s = id(post("AddSupplier", "companyid", me.companyid, "name", "顺达汽配"));
		String t = id(post("AddSupplier", "companyid", me.companyid, "name", "宏发轮胎"));
		// A credit spending of 80 to 顺达汽配 and a cash one of 60 to 宏发轮胎.
		bill(me, true, s, "80", "0");
		bill(me, true, t, "60", "60");
		AccountingActivity books = books();
		View page = page(books, R.id.Spending, 2);
		// The partial name 宏发 matches only the second supplier.
		search(page, "宏发", 1);
		SpendingDetailActivity out = open(books, list(page), 0, SpendingDetailActivity.class);
		until(() -> text(out, R.id.tv_name).equals("宏发轮胎"));
		assertEquals("现金", text(out, R.id.tv_pay_type));
		// The single product line written by bill carries the whole 60.
		assertEquals("机油  ¥60", ((ListView) out.findViewById(R.id.lv_record)).getAdapter().getItem(0));
	}

	@Test
	public void opensAReceiptItsPicturesAndChangesItsHandler() {
		Login me = merchant("13900001106");
		post("AddHandler", "companyid", me.companyid, "name", "小李");
		String m = member(me, "张三");
		// A receipt of 100 against a 300 credit bill; its two picture URLs make the count of 2
		// below.
		settle(me, false, m, bill(me, false, m, "300", "0"), "100");
		AccountingActivity books = books();
		ReceiveDetailActivity detail = open(books, list(page(books, R.id.Receive, 1)), 0, ReceiveDetailActivity.class);
		until(() -> text(detail, R.id.tv_price).equals("¥100.00"));
		assertEquals("2", text(detail, R.id.tv_img_count));
		click(detail, R.id.layout_bottom);
		pick(dialog().getWindow().getDecorView(), R.id.lv_hander_dialog, "小李");
		click(detail, R.id.rl_editor);
		until(() -> "成功".equals(toast()));
		// Saving with another handler changes only the handler: the bill's paid amount stays at
		// 100.00 rather than counting the receipt twice.
		assertEquals("小李", last("gatherings").get("handlername"));
		assertEquals("100.00", last("incomes").get("paidamt"));
		click(detail, R.id.iv_image);
		ShowAllImageActivity all = next(detail, ShowAllImageActivity.class);
		GridView grid = all.findViewById(R.id.gridView);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		// Tapping the second picture opens the image viewer at index 1.
		assertEquals(1, next(all, ImageSwitchActivity.class).getIntent().getIntExtra("image_index", -1));
	}

	/** Pays amt to 顺达汽配 on its bill of 80, and opens that payment from 我的帐薄 → 付款 once its detail has loaded. */
	private static PayDetailActivity payment(Login me, String amt) {
		String s = id(post("AddSupplier", "companyid", me.companyid, "name", "顺达汽配"));
		settle(me, true, s, bill(me, true, s, "80", "0"), amt);
		AccountingActivity books = books();
		PayDetailActivity detail = open(books, list(page(books, R.id.Pay, 1)), 0, PayDetailActivity.class);
		// The supplier name showing is the sign that the detail has loaded.
		until(() -> text(detail, R.id.tv_name).equals("顺达汽配"));
		return detail;
	}

	@Test
	public void opensAPaymentAndChangesItsHandler() {
		Login me = merchant("13900001107");
		post("AddHandler", "companyid", me.companyid, "name", "小李");
		PayDetailActivity detail = payment(me, "50");
		assertEquals("¥50.00", text(detail, R.id.tv_price));
		click(detail, R.id.layout_bottom);
		pick(dialog().getWindow().getDecorView(), R.id.lv_hander_dialog, "小李");
		click(detail, R.id.rl_editor);
		// The wait is on the service's row itself, since the test reads no toast here.
		until(() -> "小李".equals(last("payments").get("handlername")));
		assertEquals("50.00", last("pays").get("paidamt"));
	}

	@Test
	public void opensAPaymentWithJiaoAndFenAndSavesItUnchanged() {
		// A payment of 50.50 must come back as ¥50.50 and be saved as 50.50, neither rounded nor
		// cut to whole yuan.
		PayDetailActivity detail = payment(merchant("13900001112"), "50.50");
		assertEquals("¥50.50", text(detail, R.id.tv_price));
		click(detail, R.id.rl_editor);
		until(() -> "成功".equals(toast()));
		assertEquals("50.50", last("payments").get("amt"));
		assertEquals("50.50", last("pays").get("paidamt"));
	}

	@Test
	public void savingAPaymentOrAReceiptWhoseDetailFailedToLoadChangesNothing() {
		Login me = merchant("13900001114");
		String s = id(post("AddSupplier", "companyid", me.companyid, "name", "顺达汽配")), m = member(me, "张三");
		settle(me, true, s, bill(me, true, s, "80", "0"), "50");
		settle(me, false, m, bill(me, false, m, "300", "0"), "100");
		AccountingActivity books = books();
		// Both lists load while the service is still reachable, so their rows exist before the
		// address is changed.
		XListView receipts = list(page(books, R.id.Receive, 1)), payments = list(page(books, R.id.Pay, 1));
		// The two detail screens then start against an address the app cannot reach, so their
		// loads fail.
		System.setProperty("merchant.server", "http://127.0.0.1:1");
		PayDetailActivity pay = open(books, payments, 0, PayDetailActivity.class);
		ReceiveDetailActivity receipt = open(books, receipts, 0, ReceiveDetailActivity.class);
		until(() -> true);
		// The address is restored before the saves, so a save that did send something would reach
		// the service and show in the rows checked below.
		System.setProperty("merchant.server", service.url());
		click(pay, R.id.rl_editor);
		click(receipt, R.id.rl_editor);
		until(() -> true);
		// Both rows keep their original amount and their original handler, the merchant himself.
		assertEquals("50.00", last("payments").get("amt"));
		assertEquals(me.name, last("payments").get("handlername"));
		assertEquals("100.00", last("gatherings").get("amt"));
		assertEquals(me.name, last("gatherings").get("handlername"));
	}

	/** From the side menu's 结算, pays amt to the first party of the page (0 customers, 1 suppliers), once its bills are listed, and comes back to it. */
	private static SettlementActivity collect(int index, int bills, String amt) {
		// Shared by the settlement tests: the open bills of the first customer or supplier are
		// listed, amt is typed, and the save must answer 提交成功.
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rl_settlement);
		SettlementActivity s = next(main, SettlementActivity.class);
		click(s, index == 0 ? R.id.report_add_receive : R.id.report_add_pay);
		// pageAt waits for one party row; open then taps that party's row after the header.
		ReportNewAddReceiveActivity add = open(s, list(pageAt(s, index, 1)), 0, ReportNewAddReceiveActivity.class);
		ListView lv = add.findViewById(R.id.lv_list);
		// The bill list has no header, so its count equals the number of bills.
		until(() -> lv.getAdapter().getCount() == bills);
		type(add, R.id.et_money, amt);
		// Gives the screen's delayed work a chance to run after the amount is typed, before
		// saving.
		later();
		click(add, R.id.rl_editor);
		until(() -> "提交成功".equals(toast()));
		// Saving returns to the settlement screen, which the caller can read again.
		return next(add, SettlementActivity.class);
	}

	@Test
	public void collectsPartOfAReceivableAndLeavesTheRestOpen() {
		Login me = merchant("13900001108");
		String m = member(me, "张三");
		String first = bill(me, false, m, "126.50", "0"), second = bill(me, false, m, "200", "0");
		SettlementActivity back = collect(0, 2, "150");
		assertEquals("126.50", service.rows("incomes").get(Integer.parseInt(first) - 1).get("paidamt"));
		assertEquals("23.50", service.rows("incomes").get(Integer.parseInt(second) - 1).get("paidamt"));
		assertEquals("150.00", last("gatherings").get("amt"));
		XListView lv = list(pageAt(back, 0, 1));
		// What is left owing is 126.50 + 200 - 150 = 176.50, shown on the customer's row.
		assertEquals("176.50", ((GetTotalIncome) lv.getAdapter().getItem(1)).leftamt);
	}

	@Test
	public void collectsTheBillsLeftTickedAfterUntickingOne() {
		Login me = merchant("13900001190");
		String m = member(me, "张三");
		String first = bill(me, false, m, "126.50", "0"), second = bill(me, false, m, "200", "0");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rl_settlement);
		SettlementActivity s = next(main, SettlementActivity.class);
		click(s, R.id.report_add_receive);
		ReportNewAddReceiveActivity add = open(s, list(pageAt(s, 0, 1)), 0, ReportNewAddReceiveActivity.class);
		ListView bills = add.findViewById(R.id.lv_list);
		until(() -> bills.getAdapter().getCount() == 2);
		// The amount covers both bills (126.50 + 200 = 326.50), so only the untick decides what
		// the second bill gets.
		type(add, R.id.et_money, "326.50");
		later();
		// Unticks the second bill; after saving, the ticked first bill is paid in full and the
		// second stays at 0.00.
		bills.getAdapter().getView(1, null, bills).findViewById(R.id.rb_left).performClick();
		click(add, R.id.rl_editor);
		until(() -> "提交成功".equals(toast()));
		assertEquals("126.50", service.rows("incomes").get(Integer.parseInt(first) - 1).get("paidamt"));
		assertEquals("0.00", service.rows("incomes").get(Integer.parseInt(second) - 1).get("paidamt"));
	}

	@Test
	public void collectsTheTickedBillsBelowTheScreenToo() {
		Login me = merchant("13900001191");
		String m = member(me, "张三");
		String[] ids = new String[12];
		for (int i = 0; i < ids.length; i++)
			ids[i] = bill(me, false, m, "10", "0");
		collect(0, 12, "115");
		for (int i = 0; i < ids.length; i++)
			assertEquals(i < 11 ? "10.00" : "5.00", service.rows("incomes").get(Integer.parseInt(ids[i]) - 1).get("paidamt"));
	}

	@Test
	public void paysASupplierOneBillAndPartOfTheNext() {
		Login me = merchant("13900001109");
		String s = id(post("AddSupplier", "companyid", me.companyid, "name", "顺达汽配"));
		String first = bill(me, true, s, "88.80", "0");
		bill(me, true, s, "100", "0");
		collect(1, 2, "120");
		assertEquals("120.00", last("payments").get("amt"));
		assertEquals("88.80", service.rows("pays").get(Integer.parseInt(first) - 1).get("paidamt"));
		assertEquals("31.20", last("pays").get("paidamt"));
	}

	@Test
	public void leavesSettlementBeforeItsListsLoad() {
		merchant("13900001192");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rl_settlement);
		// The screen is built by hand from the intent that main started, so it can be paused,
		// stopped and destroyed before its lists load.
		ActivityController<SettlementActivity> s = Robolectric.buildActivity(SettlementActivity.class, started(main)).setup();
		click(s.get(), R.id.rl_back);
		s.pause().stop().destroy();
		// Runs the loads posted with a delay, now against a destroyed screen.
		later();
	}

	@Test
	public void leavesTheBooksBeforeTheirListsLoad() {
		merchant("13900001193");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rl_Accounting);
		ActivityController<AccountingActivity> books = Robolectric.buildActivity(AccountingActivity.class, started(main)).setup();
		ViewPager pager = books.get().findViewById(R.id.viewpager);
		int[] tabs = { R.id.all, R.id.income, R.id.Spending, R.id.Receive, R.id.Pay };
		// Each tab is shown and asked to load more, so every page has work pending when the screen
		// is closed.
		for (int i = 0; i < tabs.length; i++) {
			click(books.get(), tabs[i]);
			((XListView.IXListViewListener) ((ViewPagerAdapter) pager.getAdapter()).getItem(i)).onLoadMore();
		}
		click(books.get(), R.id.rl_back);
		books.pause().stop().destroy();
		later();
	}

	@Test
	public void addsAndDeletesHandlersFromTheHandlerPicker() {
		Login me = merchant("13900001110");
		post("AddHandler", "companyid", me.companyid, "name", "小李");
		RememberAcountActivity r = remember();
		click(r, R.id.layout_bottom);
		tap(dialog(), R.id.tv_manage);
		HandlersManageActivity manage = next(r, HandlersManageActivity.class);
		ListView lv = manage.findViewById(R.id.lv_view);
		until(() -> lv.getAdapter().getCount() == 2);
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.cb).getVisibility());
		click(manage, R.id.rl_editor);
		HandlersAddActivity add = next(manage, HandlersAddActivity.class);
		type(add, R.id.et_type, "王五");
		click(add, R.id.rl_editor);
		until(() -> "添加成功".equals(toast()));
		((CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.cb)).setChecked(true);
		click(manage, R.id.rl_delete);
		tap(dialog(), R.id.bn_ok);
		until(() -> "删除成功".equals(toast()));
		assertEquals("王五", last("handlers").get("name"));
		assertTrue(service.rows("handlers").stream().noneMatch(h -> h.get("name").equals("小李") && h.get("companyid").equals(me.companyid)));
	}

	@Test
	public void deletesTheTickedHandlerAfterAnotherRowIsBoundAndNoneAfterTheReload() {
		Login me = merchant("13900001120");
		post("AddHandler", "companyid", me.companyid, "name", "小李");
		post("AddHandler", "companyid", me.companyid, "name", "王五");
		RememberAcountActivity r = remember();
		click(r, R.id.layout_bottom);
		tap(dialog(), R.id.tv_manage);
		HandlersManageActivity manage = next(r, HandlersManageActivity.class);
		ListView lv = manage.findViewById(R.id.lv_view);
		until(() -> lv.getAdapter().getCount() == 3);
		((CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.cb)).setChecked(true);
		// Builds row 2's view only for its side effects on the adapter.
		lv.getAdapter().getView(2, null, lv);
		click(manage, R.id.rl_delete);
		tap(dialog(), R.id.bn_ok);
		// Waits for both the toast and the reload, which drops the list to 2 rows.
		until(() -> "删除成功".equals(toast()) && lv.getAdapter().getCount() == 2);
		assertTrue(service.rows("handlers").stream().noneMatch(h -> h.get("name").equals("小李") && h.get("companyid").equals(me.companyid)));
		// After the reload no tick is left, so a second delete reports that nothing was selected.
		click(manage, R.id.rl_delete);
		assertEquals("没有选中任何记录", toast());
	}

	@Test
	public void photographsABillAndSeesTheSpendingBookedFromIt() throws Exception {
		Login me = merchant("13900001111");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.iv_magic);
		LittleHelperActivity helper = next(main, LittleHelperActivity.class);
		click(helper, R.id.rl_photo);
		TakePhotoActivity photos = next(helper, TakePhotoActivity.class);
		click(photos, R.id.iv_picture);
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bill.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 60 by 40 picture written as a PNG file serves as the picture the gallery returns.
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The photo screen asks for a picture first; answering that request makes it start the
		// clipping screen.
		IntentForResult pick = shadowOf(photos).getNextStartedActivityForResult();
		shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		IntentForResult clipping = shadowOf(photos).getNextStartedActivityForResult();
		ClipPictureActivity clip = start(ClipPictureActivity.class, clipping.intent);
		click(clip, R.id.ok);
		// The clipping screen's own result code and intent are passed back to the photo screen.
		shadowOf(photos).receiveResult(clipping.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
		ListView lv = photos.findViewById(R.id.lv_photo);
		// The photo is at row 1, and the list holds 2 rows once the upload has finished.
		until(() -> lv.getAdapter().getCount() == 2);
		Map<String, Object> photo = last("uploads");
		assertEquals("6", photo.get("type"));
		String spending = bill(me, true, id(post("AddSupplier", "companyid", me.companyid, "name", "顺达汽配")), "45", "45");
		// Marks the upload booked and links it to the spending by changing the service's row in
		// place, which the photo screen then reads.
		photo.putAll(Map.of("statusflag", "2", "payid", spending));
		click(helper, R.id.rl_photo);
		TakePhotoActivity again = next(helper, TakePhotoActivity.class);
		ListView booked = again.findViewById(R.id.lv_photo);
		until(() -> booked.getAdapter().getCount() == 2);
		// The booked photo now shows 已记账, and its detail leads to the spending of 45.
		assertTrue(shows(booked.getAdapter().getView(1, null, booked), "已记账"));
		booked.performItemClick(booked.getAdapter().getView(1, null, booked), 1, 1);
		TakePhotoDetailActivity detail = next(again, TakePhotoDetailActivity.class);
		click(detail, R.id.iv_see);
		SpendingDetailActivity out = next(detail, SpendingDetailActivity.class);
		until(() -> text(out, R.id.tv_name).equals("顺达汽配"));
		assertEquals("¥45.00", text(out, R.id.tv_price));
	}
}
