/*
 * Drives the report tab and its drill-down screens under Robolectric, and checks the sums shown
 * against rows seeded through post. Each test logs in its own merchant, adds customers, suppliers,
 * bills and settlements, and uses at to move some rows into an earlier period. It then opens the
 * tab and taps through lists. Rows are compared as text: rows joins the chosen TextViews of each
 * data row, shows polls until that text matches, and tap clicks a data row by index, allowing for
 * headers. Menus come from the popup opened on rl_add.
 */
package com.dorratia.merchant.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorratia.merchant.AppTest;
import com.dorratia.merchant.R;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.ui.MainActivity;
import com.dorratia.merchant.ui.mine.IncomeDetailActivity;
import com.dorratia.merchant.ui.report.ReportDetailActivity;
import com.dorratia.merchant.ui.report.ReportReceivableActivity;
import com.dorratia.merchant.ui.report.ReportReceivableDetailActivity;
import com.dorratia.merchant.ui.report.ReportReceiveRecord;
import com.dorratia.merchant.ui.report.ReportReceiveRecordDetail;
import com.dorratia.merchant.ui.report.ReportReceiveReordActivity;
import com.dorratia.merchant.ui.report.ReportRewrdDetailActivity;
import com.dorratia.merchant.util.JsonUtil;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The reports, from the app's report tab, summed from the incomes, spendings, receipts and payments booked here. */
public class ReportsTest extends AppTest {
	/**
	 * Read once when the class loads; every expected label for the current period is built from
	 * it.
	 */
	static final LocalDate TODAY = LocalDate.now();
	/**
	 * The account menu's names in order; owed uses positions 1 and 2, and records uses positions 3
	 * and 4.
	 */
	static final String ACCOUNTS = "账目\n应收款\n应付款\n收款记录\n付款记录";
	Login login;

	static String id(String reply) {
		return JsonUtil.getJsonValueByKey(JsonUtil.getJsonValueByKey(reply, "table"), "id");
	}

	String customer(String name, String mobile) {
		// A mobile of eleven digits gives its last four digits here, so 13800000001 yields the
		// plate suffix 0001 seen in the expected rows.
		return id(post("AddMemberAndCar", "companyid", login.companyid, "name", name, "mobile", mobile, "carlicence", "京A" + mobile.substring(7)));
	}

	String supplier(String name) {
		return id(post("AddSupplier", "companyid", login.companyid, "name", name, "linkname", "老李", "linkmobile", "13900000000"));
	}

	/** An income (or with supplier set, a spending) of the type, booked by the handler; answers its id. */
	String bill(String party, boolean supplier, String type, String tlamt, String paidamt, String handler) {
		// Each type id comes just before its name. indexOf finds the name, and t[i - 1] is its id,
		// so other income maps to 2. An unknown type gives index -1, and the read at -2 then
		// throws.
		String[] t = { "1", "维修收入", "2", "其它收入", "3", "采购支出" };
		int i = java.util.Arrays.asList(t).indexOf(type);
		// A bill is cash (paymentsid 0) only when the two amount strings are equal, so 200 and
		// 200.00 would count as credit. The handler argument is stored as both the handler's id
		// and its name.
		return id(post(supplier ? "AddAccPay" : "AddIncome", "companyid", login.companyid, "userId", login.id, supplier ? "supplyid" : "memberid",
				party, "tlamt", tlamt, "paidamt", paidamt, "typeid", t[i - 1], "typename", type, "paymentsid", tlamt.equals(paidamt) ? "0" : "1",
				"paymentsname", tlamt.equals(paidamt) ? "现金" : "挂账", "handlerid", handler, "handlername", handler));
	}

	/** A receipt from a customer (or payment to a supplier) of amt, paying it on the bill. */
	String settle(String party, boolean supplier, String bill, String amt) {
		// The bill id and amount go into the detail JSON unquoted, as raw numbers.
		return id(post(supplier ? "AddPayment" : "AddGathering", "companyid", login.companyid, "userId", login.id, supplier ? "vendorid" : "customerid",
				party, "amt", amt, "detail", "[{\"RefBillID\":" + bill + ",\"Amt\":" + amt + ",\"FreeFlagID\":\"0\"}]"));
	}

	/** Moves the time a row of the table was made. */
	static void at(String table, String id, String time) {
		// Every row with the id gets the new time; a row without an id throws on the equals call.
		for (Map<String, Object> r : service.rows(table))
			if (r.get("id").equals(id)) r.put("createtime", time);
	}

	/** The report tab of the main screen. */
	static MainActivity reports() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.rb_report);
		return main;
	}

	/** The texts of the views ids in each row of the list, a row per line. */
	static String rows(ListView lv, int... ids) {
		StringJoiner all = new StringJoiner("\n");
		// The loop starts after the header rows and stops before the footers; with no adapter it
		// returns an empty string.
		for (int i = lv.getHeaderViewsCount(); lv.getAdapter() != null && i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			StringJoiner one = new StringJoiner(" ");
			for (int id : ids)
				one.add(((TextView) row.findViewById(id)).getText());
			all.add(one.toString());
		}
		return all.toString();
	}

	/** Waits until the list's rows read as expected (see rows). */
	static void shows(String expected, ListView lv, int... ids) {
		try {
			until(() -> expected.equals(rows(lv, ids)));
		} catch (AssertionError e) {
			// Re-asserting after the timeout reports the expected text next to the rows actually
			// shown.
			assertEquals(expected, rows(lv, ids));
		}
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	static void tap(ListView lv, int row) {
		// Adding the header count turns a data-row index into an adapter position; idling
		// afterwards runs the work the click posted.
		int p = row + lv.getHeaderViewsCount();
		lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the report menu from rl_add on the tab (rl_account, rl_receive, rl_pay); answers its list once it shows the names. */
	static ListView menu(Activity a, int tab, String names) {
		click(a, R.id.rl_add);
		// The menu lives in the latest popup window; tapping a tab loads that tab's list into
		// lv_list.
		View popup = ((PopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()).getContentView();
		popup.findViewById(tab).performClick();
		ListView lv = popup.findViewById(R.id.lv_list);
		shows(names, lv, R.id.tv_name);
		return lv;
	}

	static String week(LocalDate d) {
		// with(MONDAY) moves back to the Monday of the same ISO week; for a Wednesday that is two
		// days earlier, and six days later is the Sunday.
		LocalDate monday = d.with(DayOfWeek.MONDAY);
		return monday + "至" + monday.plusDays(6);
	}

	@Test
	public void incomeAndSpendingByDayWeekMonthYearDownToOneIncome() {
		login = merchant("13822220001");
		// This bill of 200 has 50 paid, so 150 is still owed today.
		String zhang = customer("张三", "13800000001"), today = bill(zhang, false, "维修收入", "200", "50", login.id);
		// This older, unpaid bill of 100 is moved into an earlier period, so it lands in a row of
		// its own.
		at("incomes", bill(zhang, false, "维修收入", "100", "0", login.id), "2025-03-10 10:00:00");
		bill(supplier("李记配件"), true, "采购支出", "80", "0", login.id);
		MainActivity main = reports();
		ListView lv = list(main, R.id.lv_report);
		shows(TODAY + " ¥200.00 ¥80.00\n2025-03-10 ¥100.00 ¥0.00", lv, R.id.tv_time, R.id.tv_reward, R.id.tv_pay);
		// Today's unpaid amounts are 200 minus 50, which is 150, and 80 minus 0, which is 80.
		assertEquals("今日未收 :¥150.00 今日未付 :¥80.00", text(main, R.id.tv_no_reward_indicate) + text(main, R.id.tv_no_reward) + " "
				+ text(main, R.id.tv_no_pay_indicate) + text(main, R.id.tv_no_pay));
		click(main, R.id.tv_week);
		shows(week(TODAY) + " ¥200.00\n" + week(LocalDate.of(2025, 3, 10)) + " ¥100.00", list(main, R.id.lv_report), R.id.tv_time, R.id.tv_reward);
		assertEquals("本周未收 :", text(main, R.id.tv_no_reward_indicate));
		click(main, R.id.tv_month);
		// The month label is the first seven characters of the ISO date, year and month.
		shows(TODAY.toString().substring(0, 7) + " ¥200.00\n2025-03 ¥100.00", list(main, R.id.lv_report), R.id.tv_time, R.id.tv_reward);
		click(main, R.id.tv_year);
		shows(TODAY.getYear() + " ¥200.00 ¥80.00\n2025 ¥100.00 ¥0.00", list(main, R.id.lv_report), R.id.tv_time, R.id.tv_reward, R.id.tv_pay);
		tap(list(main, R.id.lv_report), 0);
		ReportRewrdDetailActivity detail = next(main, ReportRewrdDetailActivity.class);
		assertEquals(TODAY.getYear() + " ¥200.00", text(detail, R.id.tv_time) + " " + text(detail, R.id.tv_reward));
		// The detail list loads after a 2 s delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// This customer's bill has 50 paid of 200, so it is marked as credit.
		shows("张三 ¥200.00 挂账", list(detail, R.id.lv_list), R.id.tv_name, R.id.tv_price, R.id.tv_pay);
		click(detail, R.id.bn_pay);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shows("李记配件 ¥80.00 挂账", list(detail, R.id.lv_list), R.id.tv_name, R.id.tv_price, R.id.tv_pay);
		click(detail, R.id.bn_reward);
		tap(list(detail, R.id.lv_list), 0);
		IncomeDetailActivity income = next(detail, IncomeDetailActivity.class);
		// The income screen receives the id that bill returned.
		assertEquals(today, income.getIntent().getStringExtra("IncomeID"));
		until(() -> text(income, R.id.tv_price).equals("¥200.00"));
	}

	@Test
	public void receiveRowsArrivingAfterThePayTabIsTappedStayOutOfThePayList() {
		login = merchant("13822220008");
		bill(customer("张三", "13800000001"), false, "维修收入", "200", "50", login.id);
		bill(supplier("李记配件"), true, "采购支出", "80", "0", login.id);
		MainActivity main = reports();
		shows(TODAY + " ¥200.00", list(main, R.id.lv_report), R.id.tv_time, R.id.tv_reward);
		tap(list(main, R.id.lv_report), 0);
		ReportRewrdDetailActivity detail = next(main, ReportRewrdDetailActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The pay tab is tapped directly; the reward tab is then tapped before the pay tab's
		// delayed load has run.
		detail.findViewById(R.id.bn_pay).performClick();
		until(() -> true);
		click(detail, R.id.bn_reward);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Each list must end up with only its own rows, whichever reply arrives last.
		shows("张三 ¥200.00", list(detail, R.id.lv_list), R.id.tv_name, R.id.tv_price);
		click(detail, R.id.bn_pay);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shows("李记配件 ¥80.00", list(detail, R.id.lv_list), R.id.tv_name, R.id.tv_price);
	}

	@Test
	public void reportMenuOffersTheAccountsAndTheTypesHandlersAndPaymentsBooked() {
		login = merchant("13822220002");
		// A custom income type appears in the receive menu and not in the pay menu.
		post("AddAccType", "companyid", login.companyid, "name", "洗车收入", "typeid", "1");
		post("AddHandler", "companyid", login.companyid, "name", "小李");
		MainActivity main = reports();
		// Menu order is the types, then the store's name (ending in the login mobile's last four
		// digits in each test), then the handlers, then cash and credit.
		menu(main, R.id.rl_receive, "维修收入\n其它收入\n洗车收入\n修车铺0002\n小李\n现金\n挂账");
		menu(main, R.id.rl_pay, "采购支出\n其它支出\n修车铺0002\n小李\n现金\n挂账");
		tap(menu(main, R.id.rl_account, ACCOUNTS), 3);
		// Position 3 of the account menu opens the receipt records.
		assertEquals("收款记录", text(next(main, ReportReceivableActivity.class), R.id.tv_title));
	}

	@Test
	public void receiveTabTappedTwiceBeforeItsMenuArrivesListsEachEntryOnce() {
		login = merchant("13822220007");
		MainActivity main = reports();
		click(main, R.id.rl_add);
		View popup = ((PopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()).getContentView();
		popup.findViewById(R.id.rl_receive).performClick();
		// Both taps come before the first menu load is shown; each entry must still be listed
		// once.
		popup.findViewById(R.id.rl_receive).performClick();
		shows("维修收入\n其它收入\n修车铺0007\n现金\n挂账", popup.findViewById(R.id.lv_list), R.id.tv_name);
		menu(main, R.id.rl_receive, "维修收入\n其它收入\n修车铺0007\n现金\n挂账");
	}

	/** From the menu's account row 1 (receivables) or 2 (payables): the parties, one's periods, a period's bills. */
	void owed(int position, String total, String parties, String head, String periods, String bills) {
		MainActivity main = reports();
		tap(menu(main, R.id.rl_account, ACCOUNTS), position);
		ReportReceivableDetailActivity all = next(main, ReportReceivableDetailActivity.class);
		// For suppliers the car model is empty, which leaves a double space in the expected rows.
		shows(parties, list(all, R.id.lv_list), R.id.tv_name, R.id.tv_car_model, R.id.tv_receive);
		assertEquals(total, text(all, R.id.tv_count_receive));
		tap(list(all, R.id.lv_list), 0);
		ReportReceivableActivity one = next(all, ReportReceivableActivity.class);
		assertEquals(head, text(one, R.id.tv_title) + " " + text(one, R.id.tv_count_money));
		shows(periods, list(one, R.id.lv_list), R.id.tv_time, R.id.tv_receive);
		tap(list(one, R.id.lv_list), 0);
		shows(bills, list(next(one, ReportReceiveRecordDetail.class), R.id.lv_list), R.id.tv_receive);
	}

	@Test
	public void receivablesPerCustomerPerPeriodAndPerBill() {
		login = merchant("13822220003");
		String zhang = customer("张三", "13800000001"), wang = customer("王五", "13800000003");
		// This bill has 400.70 still owed; the earlier bill adds 100, making 500.70 for this
		// customer.
		bill(zhang, false, "维修收入", "1250.70", "850", login.id);
		at("incomes", bill(zhang, false, "维修收入", "100", "0", login.id), "2025-03-10 10:00:00");
		// A bill paid in full leaves nothing owed, so this customer is not listed.
		bill(customer("李四", "13800000002"), false, "维修收入", "300", "300", login.id);
		// 80 billed minus the 30 received leaves 50, bringing the total to 550.70.
		settle(wang, false, bill(wang, false, "其它收入", "80", "0", login.id), "30");
		owed(1, "¥550.70", "张三 京A0001 ¥500.70\n王五 京A0003 ¥50.00", "张三应收 ¥500.70", TODAY + " ¥400.70\n2025-03-10 ¥100.00", "¥400.70");
	}

	@Test
	public void payablesPerSupplierPerPeriodAndPerBill() {
		login = merchant("13822220004");
		String li = supplier("李记配件"), wang = supplier("王记轮胎");
		// 500 minus 200 leaves 300 payable; the second supplier owes 120 minus 20, which is 100,
		// for a total of 400.
		bill(li, true, "采购支出", "500", "200", login.id);
		settle(wang, true, bill(wang, true, "采购支出", "120", "0", login.id), "20");
		owed(2, "¥400.00", "李记配件  ¥300.00\n王记轮胎  ¥100.00", "李记配件应付 ¥300.00", TODAY + " ¥300.00", "¥300.00");
	}

	/** From the menu's account row 3 (receipts) or 4 (payments): the periods, a period's parties, one party's receipts. */
	void records(MainActivity main, int position, String periods, String parties, String totals, String each) {
		tap(menu(main, R.id.rl_account, ACCOUNTS), position);
		ReportReceivableActivity by = next(main, ReportReceivableActivity.class);
		shows(periods, list(by, R.id.lv_list), R.id.tv_time, R.id.tv_receive);
		tap(list(by, R.id.lv_list), 0);
		ReportReceiveRecord period = next(by, ReportReceiveRecord.class);
		shows(parties, list(period, R.id.lv_list), R.id.tv_name, R.id.tv_carlince, R.id.tv_price, R.id.tv_count);
		tap(list(period, R.id.lv_list), 0);
		ReportReceiveReordActivity one = next(period, ReportReceiveReordActivity.class);
		shows(each, list(one, R.id.lv_list), R.id.tv_price);
		// The totals read as a count of records, the amount received, the amount still
		// outstanding, and the received sum again.
		assertEquals(totals, text(one, R.id.tv_count) + " " + text(one, R.id.tv_money) + " " + text(one, R.id.tv_no_receive) + " "
				+ text(one, R.id.tv_count_receive));
	}

	@Test
	public void receiptAndPaymentRecordsPerPeriodPartyAndOne() {
		login = merchant("13822220005");
		String zhang = customer("张三", "13800000001"), wang = customer("王五", "13800000003"), li = supplier("李记配件");
		String b = bill(zhang, false, "维修收入", "200", "0", login.id);
		// Two receipts of 30 and 20 on one bill of 200 leave 150 unpaid; the times set their order
		// within the day.
		at("gatherings", settle(zhang, false, b, "30"), TODAY + " 09:00:00");
		at("gatherings", settle(zhang, false, b, "20"), TODAY + " 10:00:00");
		at("gatherings", settle(wang, false, bill(wang, false, "维修收入", "40", "0", login.id), "40"), TODAY + " 08:00:00");
		settle(li, true, bill(li, true, "采购支出", "90", "0", login.id), "50");
		MainActivity main = reports();
		// The day's receipts sum to 90. The customer's list shows the 10:00 receipt of 20 before
		// the 09:00 receipt of 30.
		records(main, 3, TODAY + " ¥90.00", "张三 京A0001 ¥50.00 2笔\n王五 京A0003 ¥40.00 1笔", "2 ¥50.00 ¥150.00 ¥50.00", "¥20.00\n¥30.00");
		// 50 paid on a spending of 90 leaves 40.
		records(main, 4, TODAY + " ¥50.00", "李记配件  ¥50.00 1笔", "1 ¥50.00 ¥40.00 ¥50.00", "¥50.00");
	}

	@Test
	public void incomeByHandlerAndTypeAndSpendingByPaymentDownToTheirRecords() {
		login = merchant("13822220006");
		String zhang = customer("张三", "13800000001");
		bill(zhang, false, "维修收入", "200", "200", login.id);
		bill(zhang, false, "其它收入", "50", "50", login.id);
		at("incomes", bill(zhang, false, "其它收入", "70", "0", login.id), "2025-03-10 10:00:00");
		bill(supplier("李记配件"), true, "采购支出", "80", "0", login.id);
		post("AddHandler", "companyid", login.companyid, "name", "小李");
		// The newly added handler books one cash bill of 90.
		bill(zhang, false, "维修收入", "90", "90", id(post("AddHandler", "companyid", login.companyid, "name", "小陈")));
		MainActivity main = reports();
		// Position 4 of the receive menu is the second handler, who has only the 90 bill.
		tap(menu(main, R.id.rl_receive, "维修收入\n其它收入\n修车铺0006\n小李\n小陈\n现金\n挂账"), 4);
		shows(TODAY + " ¥90.00", list(next(main, ReportReceivableActivity.class), R.id.lv_list), R.id.tv_time, R.id.tv_receive);
		// Position 1 is the second income type: 50 today in cash and 70 on credit in an earlier
		// period.
		tap(menu(main, R.id.rl_receive, "维修收入\n其它收入\n修车铺0006\n小李\n小陈\n现金\n挂账"), 1);
		ReportReceivableActivity by = next(main, ReportReceivableActivity.class);
		assertEquals("其它收入", text(by, R.id.tv_title));
		shows(TODAY + " ¥50.00\n2025-03-10 ¥70.00", list(by, R.id.lv_list), R.id.tv_time, R.id.tv_receive);
		tap(list(by, R.id.lv_list), 0);
		ReportDetailActivity detail = next(by, ReportDetailActivity.class);
		assertEquals("其它收入详细 ¥50.00", text(detail, R.id.tv_title) + " " + text(detail, R.id.tv_reward));
		shows("张三 ¥50.00 现金", list(detail, R.id.lv_list), R.id.tv_name, R.id.tv_price, R.id.tv_pay);
		// Position 6 of the pay menu is credit, which holds only the unpaid spending of 80.
		tap(menu(main, R.id.rl_pay, "采购支出\n其它支出\n修车铺0006\n小李\n小陈\n现金\n挂账"), 6);
		ReportReceivableActivity credit = next(main, ReportReceivableActivity.class);
		assertEquals("挂账支出", text(credit, R.id.tv_title));
		shows(TODAY + " ¥80.00", list(credit, R.id.lv_list), R.id.tv_time, R.id.tv_receive);
	}
}
