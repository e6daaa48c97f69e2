/*
 * Pins the comparators behind the customer, plate and supplier lists, the phone and plate checks,
 * and the ten-hour token age rule.
 */
package com.dorratia.merchant.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.model.SupplierList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The sort and input rules that the customer, supplier and account screens rest on. */
public class ListRulesTest {

	private static Member member(String name, String letter, String plate, String userid) {
		Member m = new Member();
		m.name = name;
		m.sortLetters = letter;
		m.numcarlicence = plate;
		m.userid = userid;
		return m;
	}

	private static String[] names(List<Member> members) {
		String[] names = new String[members.size()];
		for (int i = 0; i < names.length; i++) names[i] = members.get(i).name;
		return names;
	}

	@Test
	public void customersSortAppUsersFirstThenByLetter() {
		List<Member> list = new ArrayList<>(Arrays.asList(member("zhao", "Z", "", "0"),
				member("li", "L", "", null), member("wang", "W", "", "12"), member("an", "A", "", "")));
		Collections.sort(list, new PinyinComparator());
		// Only userid "12" counts as an app user and goes first. The values "0", null and "" do
		// not, so an, li and zhao follow by letter A, L, Z.
		assertArrayEquals(new String[] {"wang", "an", "li", "zhao"}, names(list));
	}

	@Test
	public void platesSortAppUsersFirstThenBlankPlatesThenByPlate() {
		List<Member> list = new ArrayList<>(Arrays.asList(member("b", "", "B12345", "0"),
				member("blank", "", "", null), member("user", "", "C11111", "7"), member("a", "", "A99999", null)));
		Collections.sort(list, new NumberPinyinComparator());
		// The app user sorts first, then the blank plate, then A99999 before B12345. The blank
		// plate is rewritten to "#" during the sort, as the next check shows.
		assertArrayEquals(new String[] {"user", "blank", "a", "b"}, names(list));
		assertEquals("#", list.get(1).numcarlicence);
	}

	@Test
	public void suppliersWithShopComeFirstThenPlatformOnesThenOthers() {
		SupplierList plain = new SupplierList(), platform = new SupplierList(), shop = new SupplierList();
		plain.suppliername = "plain";
		platform.suppliername = "platform";
		platform.xpartsid = "35";
		shop.suppliername = "shop";
		shop.shopurl = "http://shop";
		List<SupplierList> list = new ArrayList<>(Arrays.asList(plain, platform, shop));
		// Rank order: a shop URL first, then a platform id (xpartsid), then neither.
		Collections.sort(list, new NumberComparator());
		assertEquals("shop", list.get(0).suppliername);
		assertEquals("platform", list.get(1).suppliername);
		assertEquals("plain", list.get(2).suppliername);
	}

	@Test
	public void suppliersOfTheSameRankKeepTheirOrder() {
		SupplierList first = new SupplierList(), second = new SupplierList();
		first.suppliername = "first";
		first.shopurl = "http://first";
		second.suppliername = "second";
		second.shopurl = "http://second";
		List<SupplierList> list = new ArrayList<>(Arrays.asList(first, second));
		// Collections.sort is stable, so this order holds only if the comparator returns 0 for two
		// suppliers that both have a shop.
		Collections.sort(list, new NumberComparator());
		assertEquals("first", list.get(0).suppliername);
		assertEquals("second", list.get(1).suppliername);
	}

	@Test
	public void mobileNumbersAndPlates() {
		assertTrue(StringUtil.isMobileNO("13812345678"));
		assertTrue(StringUtil.isMobileNO("17712345678"));
		// Ten digits are refused; the two eleven-digit numbers above, starting 138 and 177, both
		// pass.
		assertFalse(StringUtil.isMobileNO("1381234567"));
		assertTrue(StringUtil.isCarlince("京A12345"));
		assertFalse(StringUtil.isCarlince("A123456"));
	}

	@Test
	public void loginTokenIsRefreshedAfterTenHours() {
		// now is 100 days in milliseconds, so that "now - 34 * hour" and 0 stay positive. The
		// results show 9 hours is within the limit, while 11 hours, more than a day, and the epoch
		// are all past it.
		long hour = 60 * 60 * 1000L, now = 100 * 24 * hour;
		assertFalse(StringUtil.dateOutTenHours(now - 9 * hour, now));
		assertTrue(StringUtil.dateOutTenHours(now - 11 * hour, now));
		assertTrue(StringUtil.dateOutTenHours(now - 34 * hour, now));
		assertTrue(StringUtil.dateOutTenHours(0, now));
	}
}
