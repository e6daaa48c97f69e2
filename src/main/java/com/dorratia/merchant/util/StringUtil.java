/*
 * Static helpers that test, parse and format strings, numbers and dates, plus builders for
 * distance text, relative-time text and highlighted keywords. Most helpers send their null and
 * blank checks through the isEmpty overloads, where a String is empty when it is null or only
 * whitespace, so missing input yields a default instead of an exception. Numeric parsers first run
 * a matching validity test, such as isInt before Integer.parseInt, so the real parse only runs on
 * text already shown to parse. The class keeps no shared state; each date call that formats or
 * parses builds its own SimpleDateFormat.
 */
package com.dorratia.merchant.util;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods and no fields, so it needs no instance.
 */
public class StringUtil {
	/**
	 * 传入参数中文英文汉字
	 * @param value
	 * @return
	 */
	public static final boolean onlyChineseEnglish(String value) {
		// Matches one or more characters, each an underscore, an ASCII letter or a CJK ideograph
		// in U+4E00..U+9FA5; the empty string fails because of the + quantifier.
		String regex = "^[\u4e00-\u9fa5_a-zA-Z]+$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}
	/** The characters of value that onlyChineseEnglish accepts, in order. */
	public static String keepChineseEnglish(String value) {
		// Tests one UTF-16 char at a time by reusing onlyChineseEnglish on a one-char substring,
		// so underscores are kept too: "a1_中" gives "a_中".
		StringBuilder kept = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			String tem = value.substring(i, i + 1);
			if (onlyChineseEnglish(tem)) {
				kept.append(tem);
			}
		}
		return kept.toString();
	}
	/**
	 * 判断是否为车牌账号
	 * @param value
	 * @return
	 */
	public static final boolean isCarlince(String value){
		// Accepts exactly seven characters: one CJK ideograph, one ASCII letter, four letters,
		// digits or underscores, then one letter, digit, underscore or ideograph.
		String regex="^[\u4e00-\u9fa5]{1}[a-zA-Z]{1}[a-zA-Z_0-9]{4}[a-zA-Z_0-9_\u4e00-\u9fa5]$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

	/*
	 * 简单如果一个值是不为空的话，就返回那个值
	 */
	public static final String isSet(String value, String defaultValue) {
		// Whitespace-only text also falls back to defaultValue, since isEmpty trims before
		// checking the length.
		return !isEmpty(value) ? value : defaultValue;
	}

	public static final String isSet(boolean value, String value1, String value2) {
		return !value ? value2 : value1;
	}

	/*
	 * 简单计量型 get size
	 */
	public static final int size(List list) {
		// A null collection or array counts as 0 rather than throwing.
		return isEmpty(list) ? 0 : list.size();
	}

	public static final int size(Map map) {
		return isEmpty(map) ? 0 : map.size();
	}

	/*
	 * 简单计数型get size
	 */
	public static final int size(String[] value) {
		return isEmpty(value) ? 0 : value.length;
	}

	public static final int size(Object[] value) {
		return isEmpty(value) ? 0 : value.length;
	}

	/**
	 * Matching goes through isSame, so it ignores case and surrounding whitespace; a blank value2
	 * returns false before the loop, even when the array holds blanks.
	 */
	public static final boolean isContain(String[] value, String value2) {
		if (isEmpty(value) || isEmpty(value2))
			return false;
		int count = size(value);
		for (int i = 0; i < count; i++) {
			if (isSame(value[i], value2))
				return true;
		}
		return false;
	}

	public static final boolean isContain(String value, String value2) {
		if (isEmpty(value) || isEmpty(value2))
			return false;
		// Case-sensitive substring search, unlike the array overload; a blank value2 gives false.
		return value.indexOf(value2) != -1;
	}

	public static final boolean isContain(List value, Object value2) {
		if (isEmpty(value))
			return false;
		// Only a null or empty list short-circuits; a null value2 is passed straight to
		// List.contains.
		return value.contains(value2);
	}

	/*
	 * 空测试
	 */
	public static final boolean isEmpty(Object value) {
		// Checks only for null; Java picks the more specific overloads below by static type, so a
		// String passed as Object is not trimmed.
		return value == null;
	}

	public static final boolean isEmpty(String value) {
		// Whitespace-only strings count as empty because of trim.
		return value == null || value.trim().length() == 0;
	}

	public static final boolean isEmpty(String[] value) {
		return value == null || value.length == 0;
	}

	public static final boolean isEmpty(int[] value) {
		return value == null || value.length == 0;
	}

	public static final boolean isEmpty(StringBuffer value) {
		return value == null || value.length() == 0;
	}

	public static final boolean isEmpty(List value) {
		return value == null || value.size() == 0;
	}
	
	public static final boolean isEmpty(Set value) {
		return value == null || value.size() == 0;
	}

	public static final boolean isEmpty(Map value) {
		return value == null || value.size() == 0;
	}

	public static final boolean isSame(String value1, String value2) {
		// Two blank values are equal, so isSame(null, "  ") is true; otherwise both are trimmed
		// and compared ignoring case, so " Ab" equals "aB".
		if (isEmpty(value1) && isEmpty(value2))
			return true;
		if (isEmpty(value1) || isEmpty(value2))
			return false;
		return value1.trim().equalsIgnoreCase(value2.trim());
	}

	public static final int parseInt(String value) {
		// Blank or unparsable text gives 0, including out-of-range "3000000000"; Integer.parseInt
		// does not trim, so " 5" also gives 0.
		return isInt(value) ? Integer.parseInt(value) : 0;
	}

	public static final int parseInt(String value, int defaultValue) {
		return isInt(value) ? Integer.parseInt(value) : defaultValue;
	}

	public static final boolean isInt(String value) {
		if (isEmpty(value))
			return false;
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static final boolean isLegnth(String value, int start, int eand) {
		// Both bounds are inclusive; value must not be null.
		return value.length() >= start && value.length() <= eand;
	}

	/**
	 * 电话是否为合法电话
	 * @param value
	 * @return
	 */
	public static final boolean isMobileNO(String value) {
		// Eleven digits in total: a prefix from 130-139, 150-159 except 154, 180-189 or 177, then
		// eight more digits.
		Pattern pattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9])|(177))\\d{8}$");
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

	/**
	 * 大于等于就是真
	 * @param value1 要比较的值
	 * @param value2 所比较的值
	 * @return
	 */
	public static final boolean compare(double value1, double value2) {
		return value1 >= value2;
	}

	/**
	 * parse long to date
	 * 
	 * @param milliSeconds
	 *            毫秒数
	 * @return 日期
	 */
	public static final Date parseDate(long milliSeconds) {
		return new Date(milliSeconds);
	}

	/**
	 * 日期转换
	 * 
	 * @param date
	 *            日期字符,格式：yyyy-MM-dd
	 * @return 日期
	 */
	public static final Date parseDate(String date) {
		return parseDate("yyyy-MM-dd", date);
	}

	/**
	 * record date
	 * 
	 * @param date
	 * @return
	 */
	public static final Date parseDateTime(String date) {
		return parseDate("yyyy-MM-dd HH:mm:ss", date);
	}

	/**
	 * record date ,format yyyy-MM-dd HH:mm
	 * 
	 * @param date
	 * @return
	 */
	public static final Date parseDateTime2(String date) {
		return parseDate("yyyy-MM-dd HH:mm", date);
	}

	public static final Date parseDate(String value, Date defValue) {
		// Only blank input takes defValue; non-blank text that fails to parse still yields the
		// current time from parseDate(style, date).
		return !isEmpty(value) ? parseDate("yyyy-MM-dd", value) : defValue;
	}

	/**
	 * 以style的格式解析时间 String类型
	 * 
	 * @param style
	 * @param date
	 * @return
	 */
	public static final Date parseDate(String style, String date) {
		// Never returns null: a blank style or date, or a ParseException, all produce the current
		// time. SimpleDateFormat.parse reads from the start and may leave trailing text unused.
		Date a = null;

		if (isEmpty(style) || isEmpty(date))
			a = new Date();
		else
			try {
				SimpleDateFormat format = new SimpleDateFormat(style);
				a = format.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
				a = new Date();
			}
		return a;
	}

	public static final String formatDate(Date date) {
		return formatDateTime("yyyy-MM-dd", date, null);
	}

	public static final String formatDate(Date date, String defaultValue) {
		return formatDateTime("yyyy-MM-dd", date, defaultValue);
	}

	public static final String formatTime(Date date) {
		return formatDateTime("HH:mm:ss", date, null);
	}

	public static final String formatTime(Date date, String defaultValue) {
		return formatDateTime("HH:mm:ss", date, defaultValue);
	}

	public static final String formatDateTime(Date date) {
		return formatDateTime("yyyy-MM-dd HH:mm:ss", date, null);
	}

	public static final String formatDateTime(String style, Date date) {
		return formatDateTime(style, date, null);
	}

	public static final String formatDateTime(String style, Date date, String def) {
		// A null date or blank style returns def; the formatted text then goes through
		// format(String, String), which trims it.
		if (isEmpty(style) || isEmpty(date))
			return def;
		SimpleDateFormat sdf = new SimpleDateFormat(style);
		return format(sdf.format(date), def);
	}

	public static final String format(Date date) {
		return formatDateTime("yyyy-MM-dd HH:mm:ss", date, null);
	}

	public static final String format(Date date, String defaultValue) {
		return formatDateTime("yyyy-MM-dd HH:mm:ss", date, defaultValue);
	}
     /**
      * 得到年月日拼接的字符串（不补零）
      */
	public static final String formatDateStyle() {
		// Fields are joined without zero padding, so month 1 day 12 and month 11 day 2 both give
		// the year followed by "112"; 1 is added because Calendar months start at 0.
		Calendar day = Calendar.getInstance();
		String year = String.valueOf(day.get(Calendar.YEAR));
		String month = String.valueOf((day.get(Calendar.MONTH) + 1));
		String date = String.valueOf(day.get(Calendar.DATE));
		return year + month + date;
	}

	public static final String format(String value) {
		return format(value, "");
	}

	public static final String format(String value, String defaultValue) {
		return !isEmpty(value) ? value.trim() : defaultValue;
	}
    /**
     * 将号码第4到第7位替换为****
     * @param phone
     * @return
     */
	public static final String replacePhone(String phone) {

		// Keeps the first three characters and everything from index 7 on, so "13800001111"
		// becomes "138****1111"; input shorter than seven characters throws
		// StringIndexOutOfBoundsException.
		return phone.substring(0, 3) + "****" + phone.substring(7, phone.length());
	}

	public static final String convertTodouble(String disatnce) {
		if (isEmpty(disatnce)) {
			return null;
		}
		// The text is read as a whole number of meters: "1500" becomes 1.5 and is shown as
		// "1.50公里", and "250" as "0.25公里". Above 500 km a fixed message replaces the distance;
		// non-integer text makes Integer.parseInt throw.
		double diss = Integer.parseInt(disatnce) / 1000.0;
		if (diss>500) {
			return "未获取距离";
		}
		DecimalFormat myformat = new DecimalFormat();
		myformat.applyPattern("######0.00");
		String dissFinish = myformat.format(diss) + "公里";
		return dissFinish;
	}
    /**
     * 时间区间的计算
     * @param time
     * @return
     */
	public static final String dateBetween(String time) {
		if (StringUtil.isEmpty(time)) {
			time = "";
		} else {
			// Parsed as yyyy-MM-dd HH:mm; unparsable text becomes the current time. The round-trip
			// through String.valueOf and Long.parseLong gives back the same millisecond value.
			Date d = StringUtil.parseDateTime2(time);
			long l = d.getTime();
			String str = String.valueOf(l);
			// 得到两者的毫秒数
			long cha = System.currentTimeMillis() - Long.parseLong(str);
			// 根据毫秒数计算分钟
			int fz = (int) (cha / 1000 / 60);
			// Whole minutes since then pick the label: under 1 (future times too, since fz is
			// negative), minutes up to 59, then one hour per 60-minute bucket, so 90 minutes gives
			// "1小时前". At 300 minutes or more the input string is returned unchanged.
			if (fz < 1) {
				time = "刚刚";
			} else if (fz < 60) {
				time = fz + "分钟前";
			} else if (fz < 120) {
				time = "1小时前";
			} else if (fz < 180) {
				time = "2小时前";
			} else if (fz < 240) {
				time = "3小时前";
			} else if (fz < 300) {
				time = "4小时前";
			}
		}
		return time;
	}
	public static final boolean dateBetween(long long1,long long2) {
		// A zero first timestamp always reports true.
		if (long1 == 0) {
			return true;
		}
		Date date1 = StringUtil.parseDate(long1);
		Date date2 = StringUtil.parseDate(long2);
		// Days times 24 plus the leftover hours equals the total whole hours, so the result is
		// true only for a gap of at least 25 whole hours; 24 h 59 min gives false.
		long h=Math.abs(date1.getTime()-date2.getTime());
		//算出天数
		long hs=h/(24*60*60*1000);
		h=h/(60*60*1000);
		h=h-hs*24;
		return hs*24+h>24;
	}
	public static final boolean dateOutTenHours(long long1,long long2) {
		// Same hour split as dateBetween, but true for a full day or more than 10 leftover hours,
		// meaning at least 11 whole hours in all; 10 h 59 min gives false.
		if (long1 == 0) {
			return true;
		}
		Date date1 = StringUtil.parseDate(long1);
		Date date2 = StringUtil.parseDate(long2);
		long h=Math.abs(date1.getTime()-date2.getTime());
		//算出天数
		long hs=h/(24*60*60*1000);
		h=h/(60*60*1000);
		h=h-hs*24;
		return hs>0 || h>10;
	}
	/**
	 * 将集合转换成字符串形式以指定分隔符连接
	 * @param urls
	 * @param spliteExpressione
	 * @return
	 */
	public static final String converToUrls(List<String> urls, String spliteExpressione) {
		// Appends the separator after every element, then drops exactly one trailing character:
		// ["a","b"] with "," gives "a,b". A null or empty list returns "".
		String urlLink = "";
		if (urls != null && urls.size() != 0) {
			for (String url : urls) {
				urlLink = urlLink + url + spliteExpressione;
			}
			urlLink = urlLink.substring(0, urlLink.length() - 1);
			return urlLink;
		}
		return urlLink;
	}

	/**
	 * 将字符串转换成字符串数组
	 * @param urls
	 * @param splitExpressione
	 * @return
	 */
	public static final String[] converToUrl(String urls, String splitExpressione) {

		// The separator is a regular expression for String.split, so "|" or "." must be escaped;
		// blank input returns null rather than an empty array.
		return isEmpty(urls) ? null : urls.split(splitExpressione);
	}
    /**
     * 返回红色关键字
     */
	
	public static final SpannableStringBuilder putstr(String Keyword, String strtext) {
		String docInfo =strtext; // 元素信息全文
		String keyword =Keyword;
		// Each case-sensitive search starts after the end of the previous hit, so matches never
		// overlap. The substring index is shifted back by tempkeywordTempIndex into full-text
		// coordinates; "aXaXa" with "a" colors positions 0, 2 and 4. An empty keyword ends the
		// loop at once.
		int keywordIndex = strtext.indexOf(keyword); // 第一次出现关键字的位置
		// 建立SpannableStringBuilder对象，充分利用SpannableStringBuilder可实现对局部文本进行修饰
		SpannableStringBuilder style = new SpannableStringBuilder(docInfo);
		while (keywordIndex != -1 && keyword.length() > 0) {
			// 设置前景色
			style.setSpan(new ForegroundColorSpan(Color.RED), keywordIndex, keywordIndex + keyword.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			int tempkeywordTempIndex = keywordIndex + keyword.length();
			// 如果出现多处关键字，则需要采用循环设置前景色
			keywordIndex = docInfo.substring(tempkeywordTempIndex, docInfo.length()).indexOf(keyword);
			if (keywordIndex != -1){
				keywordIndex = keywordIndex + tempkeywordTempIndex;
			}
		}
		return style;
	}
    /**
     * 返回float;如果不能解析出浮点数就返回0.0;
     * @param str
     * @return
     */
	public static final float parseFloat(String str) {
		// Blank or unparsable text gives 0.0f.
		return isFloat(str) ? Float.parseFloat(str) : 0.0f;
	}
	/**
	 * 返回BigDecimal
	 * @param str
	 * @return
	 */
	public static final BigDecimal parseBigDecimal(String str) {
		// Goes through double and BigDecimal.valueOf, which uses Double.toString, so "0.1" gives
		// exactly 0.1 but precision is capped at a double's. Blank or unparsable text gives null,
		// not zero.
		return isBigDecimal(str) ? BigDecimal.valueOf(parseDouble(str)) : null;
	}
	public static boolean isBigDecimal(String str){
		if (isEmpty(str)) {
			return false;
		}
		try {
			BigDecimal.valueOf(Double.parseDouble(str));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
   
	/**
	 * 返回long;如果不能解析出浮点数就返回0.0;
	 * @param str
	 * @return
	 */
	public static final double parseLong(String str) {
		// The parsed long is widened to double; blank or non-integer text such as "1.5" gives 0.0.
		return isLong(str) ? Long.parseLong(str) : 0.0;
	}
	public static  boolean isLong(String str){
		boolean result=false;
		if (!isEmpty(str)) {
			try {
				Long.parseLong(str);
				result=true;;
			} catch (Exception e) {
			}
		}
		return result;
	}
	/**
	 * 返回double;如果不能解析出浮点数就返回0.0;
	 * @param str
	 * @return
	 */
	public static final double parseDouble(String str) {
		return isDouble(str) ? Double.parseDouble(str) : 0.0;
	}
	/**
	 * 返回double;如果不能解析出浮点数就返回defaultValue;
	 * @param str
	 * @return
	 */
	public static final double parseDouble(String str, double defaultValue) {
		return isDouble(str) ? Double.parseDouble(str) : defaultValue;
	}
	/**
	 * 判断是否是有效Double
	 * @param str
	 * @return
	 */
	public static  boolean isDouble(String str){
		boolean result=false;
		if (!isEmpty(str)) {
			try {
				// Double.parseDouble trims whitespace and accepts forms like "NaN", "1e3" and
				// "2d", so all of these count as valid.
				Double.parseDouble(str);
				result=true;;
			} catch (Exception e) {
			}
		}
		return result;
	}
	/**
	 * 判断是否是有效float
	 * @param str
	 * @return
	 */
	public static  boolean isFloat(String str){
		if (isEmpty(str)) {
			return false;
		}
		try {
			Float.parseFloat(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * 可以比较时间的大小,前者>于后者，返回值是一个大于0的值
	 * @param time1 日期格式为yyyy-MM-dd HH:mm:ss
	 * @param time2 日期格式为yyyy-MM-dd HH:mm:ss
	 * @return
	 */
	public static final long compareToDate(String time1, String time2) {
		// A blank side counts as 0 ms, so a null time2 returns time1's epoch millis. Any
		// exception, such as stringToDate returning null for unparsable text, leaves the
		// difference at 0.
		long difference = 0;
		try {
			long t1 = 0;
			long t2 = 0;
			if (!isEmpty(time1)) {
				Date d1 = stringToDate(time1);
				t1 = d1.getTime();
			}
			if (!isEmpty(time2)) {
				Date d2 = stringToDate(time2);
				t2 = d2.getTime();
			}
			difference = t1 - t2;
		} catch (Exception e) {
		}
		return difference;
	}
	/**
	 * 将字符串解析成一个日期类型 
	 * 
	 * 根据字符串中的分隔符选择解析格式，如yyyy-MM-dd HH:mm:ss、yyyy/MM/dd HH:mm:ss
	 */
	public static Date stringToDate(String strtime) {
		// The "AD" position is taken before trimming. When present, strtime2 gets it swapped for
		// "公元", and only strtime2 is parsed while strtime drives the format choice.
		int tempPos = strtime.indexOf("AD");
		strtime = strtime.trim();
		String strtime2 = strtime;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd G 'at' hh:mm:ss z"); // 初始化一个日期格式，以后再进行改变

		// 这一段是为了解析类似the tenth day of January 1972 AD的时间格式的
		if (tempPos > -1) {
			strtime2 = strtime.substring(0, tempPos) + "公元" + strtime2.substring(tempPos + "AD".length());
			formatter = new SimpleDateFormat("yyyy.MM.dd G 'at' hh:mm:ss z");
		}
		// The pattern comes from the separators in the trimmed text: a dash and no space gives
		// yyyy-MM-dd, a slash and a space gives yyyy/MM/dd HH:mm:ss, a dash and a space gives
		// yyyy-MM-dd HH:mm:ss.
		if (strtime.indexOf("-") > -1 && strtime.indexOf(" ") < 0) // 匹配yyyy-MM-dd格式
		{
			formatter = new SimpleDateFormat("yyyy-MM-dd");
		} else if (strtime.indexOf("/") > -1 && strtime.indexOf(" ") > -1) // 匹配yyyy/MM/dd
																			// HH:mm:ss格式
		{
			formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		} else if (strtime.indexOf("-") > -1 && strtime.indexOf(" ") > -1) // 匹配yyyy-MM-dd
																			// HH:mm:ss格式
		{
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		} else if (strtime.indexOf("/") > -1 && strtime.indexOf("am") > -1 || strtime.indexOf("pm") > -1) {
			formatter = new SimpleDateFormat("yyyy-MM-dd KK:mm:ss a");

		} else if (strtime.indexOf("-") > -1 && strtime.indexOf("am") > -1 || strtime.indexOf("pm") > -1) {
			formatter = new SimpleDateFormat("yyyy-MM-dd KK:mm:ss a");
		}

		ParsePosition pos = new ParsePosition(0);
		// Parsing with a ParsePosition returns null on failure instead of throwing.
		Date ctime = formatter.parse(strtime2, pos);
		return ctime;
	}
	/**
	 * 保留小数点后２位
	 * @param ArgDouble
	 * @return
	 */
	public static String formatFloatNumber(double ArgDouble) {
		String result = "";
		// Always two decimals with no grouping, so 3.456 gives "3.46"; zero is written directly as
		// "0.00".
		if (ArgDouble != 0) {
			DecimalFormat df = new DecimalFormat("#######0.00");
			result = df.format(ArgDouble);
		} else {
			result = "0.00";
		}
		return result;
	}

}
