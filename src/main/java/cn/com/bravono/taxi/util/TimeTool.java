package cn.com.bravono.taxi.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date patterns and the short time text of list rows.
 */
public class TimeTool {

	public static String f_accurate_second = "yyyy-MM-dd HH:mm:ss";
	public static String f_no_second = "yyyy-MM-dd HH:mm";
	public static String f_accurate_day = "yyyy-MM-dd";

	/**
	 * @return "HH:mm" for today, "MM-dd HH:mm" for this year, else "yyyy-MM-dd"
	 */
	public static String getListTime(long time) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		String pattern;
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			pattern = f_accurate_day;
		} else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MM-dd HH:mm";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
