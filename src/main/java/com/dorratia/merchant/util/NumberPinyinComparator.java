/*
 * Orders members by the first character of numcarlicence, writing the substituted values back into
 * the members as it compares them.
 */
package com.dorratia.merchant.util;

import com.dorratia.merchant.model.Member;

import java.util.Comparator;

public class NumberPinyinComparator implements Comparator<Member> {

	@Override
	public int compare(Member o1, Member o2) {
		// 这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
		if (o1.numcarlicence == null || StringUtil.isEmpty(o1.numcarlicence)) {
			// A null or empty plate becomes "#" so that charAt(0) below has a character to read.
			o1.numcarlicence = "#";
		}
		if (o2.numcarlicence == null || StringUtil.isEmpty(o2.numcarlicence)) {
			o2.numcarlicence = "#";
		}
		// A userid other than "0" overrides the plate with "!"; since '!' (33) is below '#' (35),
		// a member with userid "7" sorts ahead of members without a plate.
		if ((o1.userid != null)
				&& (!StringUtil.isEmpty(o1.userid) && (!StringUtil.isSame(
						"0", o1.userid)))) {
			o1.numcarlicence = "!";
		}
		if ((o2.userid != null)
				&& (!StringUtil.isEmpty(o2.userid) && (!StringUtil.isSame(
						"0", o2.userid)))) {
			o2.numcarlicence = "!";
		}
		char numberCarlince = o1.numcarlicence.charAt(0);
		char numberCarlince2 = o2.numcarlicence.charAt(0);
		return numberCarlince - numberCarlince2;
	}

}
