/*
 * Answers calendar questions about timestamps in the zone named by PerfHelper's configured ID.
 * This goes through a lazily created single instance.
 */
package com.platform.perf.commons.util;

import com.platform.perf.commons.PerfHelper;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This holds one shared Calendar that the methods set and read under the instance's lock.
 */
public class TimestampUtil {
	private Calendar cal = Calendar.getInstance();
	
	private static TimestampUtil util;
	
	private TimestampUtil() {
		// An empty or unrecognized ID falls back to the JVM default zone.
		TimeZone tz = TimeZoneUtil.getAvailableTZ(PerfHelper.getInstance().getTimezoneID());
		cal.setTimeZone(tz);
	}
	public static TimestampUtil getInstance() {
		if (util == null) {
			util = new TimestampUtil();
		}
		return util;
	}

	public synchronized int getMinuteOfDay(Timestamp ts) {
		cal.setTimeInMillis(ts.getTime());
		// Minutes since local midnight, e.g. 14:30 gives 14*60+30 = 870.
		return cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
	}
	
	public synchronized int getDayOfWeek(Timestamp ts) {
		cal.setTimeInMillis(ts.getTime());
		int day = cal.get(Calendar.DAY_OF_WEEK);
		// Calendar counts Sunday=1 through Saturday=7; this remaps to Monday=1 through Sunday=7,
		// so Sunday 1 becomes 7 and Monday 2 becomes 1.
		if(day==1) return 7;
		return day-1; 
	}
	public String getFormattedDate(Timestamp ts,String format){
		SimpleDateFormat yearAndMonthFormat = new SimpleDateFormat(format);
		yearAndMonthFormat.setTimeZone(cal.getTimeZone());
		return yearAndMonthFormat.format(ts);
	}
}
