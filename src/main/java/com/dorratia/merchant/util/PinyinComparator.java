/*
 * Orders members by the first character of sortLetters and moves members with a userid other than
 * "0" to the front.
 */
package com.dorratia.merchant.util;

import com.dorratia.merchant.model.Member;

import java.util.Comparator;

public class PinyinComparator implements Comparator<Member>{

	@Override
	public int compare(Member o1, Member o2) {
		// 这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
			if ((o1.userid != null)&&(!StringUtil.isEmpty(o1.userid) && (!StringUtil.isSame("0", o1.userid)))) {
				o1.sortLetters = "!";
			}
			if ((o2.userid != null)&&(!StringUtil.isEmpty(o2.userid) && (!StringUtil.isSame("0", o2.userid)))) {
				o2.sortLetters = "!";
			}
			// For members without such a userid, sortLetters must already be non-null and
			// non-empty, because charAt(0) is read directly; the "!" given to the others sorts
			// below 'A' to 'Z'.
			char letter1 = o1.sortLetters.charAt(0);
			char letter2 = o2.sortLetters.charAt(0);
			return letter1 - letter2;
	}
}
