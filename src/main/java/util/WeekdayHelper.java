package util;

import java.util.Calendar;

/**
 * Today's day of the week as a number from 1 (Saturday, the first day of the Iranian week) to 7 (Friday).
 */
public class WeekdayHelper {

	public String getWeekday() {
		return String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1);
	}
}
