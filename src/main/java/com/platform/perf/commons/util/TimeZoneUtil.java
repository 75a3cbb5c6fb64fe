/*
 * Records the JVM default time zone once, at class initialization, and lets callers switch the
 * process default to GMT and back. It also computes that recorded zone's offset from GMT at a
 * given instant. The getGmtOffset and getLocOffset overloads each reduce a Calendar or Date to
 * epoch milliseconds and delegate to their long version; the two families differ only in which
 * instant decides daylight time. getAvailableTZ resolves a zone ID against the IDs the JVM knows.
 */
package com.platform.perf.commons.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeZoneUtil {
	/**
	 * Default zone at class initialization. useLocalTimeZone restores it, and the offset methods
	 * look it up by ID, so they keep reporting this zone even after useGMTTimeZone changes the
	 * default.
	 */
	private static TimeZone localTimeZone;
	static{
		localTimeZone=TimeZone.getDefault();
	}
	
	public static void printTimeZone(){
		//* 此为在本地运行的系统时区
	  	TimeZone localTimeZone = TimeZone.getDefault();
	  	// The local variable shadows the field, so this prints the current default: GMT after
	  	// useGMTTimeZone.
	  	System.out.println("localTimeZone="+localTimeZone.getDisplayName());
	  	System.out.println(localTimeZone.getID());
	  	System.out.println(new Date());
	}
	
	public static void useGMTTimeZone(){
		String gmtID="GMT";
		// Changes the default for the whole JVM, which every Date, Calendar and formatter created
		// without an explicit zone uses.
		TimeZone.setDefault(TimeZone.getTimeZone(gmtID));
	}
	
	public static void useLocalTimeZone(){
		TimeZone.setDefault(localTimeZone);
	}
	
	public static TimeZone getLocalTimeZone(){
		return localTimeZone;
	}
	
	/**
	 * 获取本系统时区在指定时刻相对GMT的偏移（单位：毫秒）
	 */
	public static int getGmtOffset(Calendar cal){
		long gmtoffset=cal.getTimeInMillis();
		int offset=getGmtOffset(gmtoffset); 
		return offset;
	}
	
	/**
	 * 获取本系统时区在指定时刻相对GMT的偏移（单位：毫秒）
	 */
	public static int getGmtOffset(Date date){
		long gmtoffset=date.getTime();
		int offset=getGmtOffset(gmtoffset);	
		return offset;
	}
	
	/**
	 * 获取本系统时区在指定时刻相对GMT的偏移（单位：毫秒），夏时制按加上原始偏移后的时间判断
	 * @param gmtoffset 时间（毫秒）
	 * @return 偏移（毫秒）
	 */
	public static int getGmtOffset(long gmtoffset){
		Date dt=new Date();
		dt.setTime(gmtoffset);
		
	  	// A fresh instance is looked up by ID rather than using the shared field directly.
	  	TimeZone tz = TimeZone.getTimeZone(localTimeZone.getID());
	  	
	  	int offset=tz.getRawOffset();
	  	int dstSavings = tz.getDSTSavings();
	  	
		long locgmtoffset=dt.getTime();
	  	// The daylight check uses the instant shifted by the raw offset. With a raw offset of
	  	// 3,600,000 ms, instant t is checked at t+3,600,000, so near a transition this can differ
	  	// from getLocOffset.
	  	locgmtoffset+=offset;
	  	dt.setTime(locgmtoffset);
	  	if(tz.inDaylightTime(dt)){
	  		//* 加上夏时制的偏移
	  		offset+=dstSavings;
	  	}
		return offset;
	}
	
	/**
	 * 获取本系统调整夏时制的时区偏移（单位：毫秒）
	 */
	public static int getLocOffset(long gmtoffset){
		Date dt=new Date();
		dt.setTime(gmtoffset);
		
	  	TimeZone tz = TimeZone.getTimeZone(localTimeZone.getID());
	  	
	  	int offset=tz.getRawOffset();
	  	int dstSavings = tz.getDSTSavings();
	  	
	  	// Unlike getGmtOffset(long), daylight time is judged at the given instant itself.
	  	if(tz.inDaylightTime(dt)){
	  		//* 加上夏时制的偏移
	  		offset+=dstSavings;
	  	}
		return offset;
	}
	
	/**
	 * 获取本系统调整夏时制的时区偏移（单位：毫秒）
	 */
	public static int getLocOffset(Date date){
		long gmtoffset=date.getTime();
		int offset=getLocOffset(gmtoffset);	
		return offset;
	}	
	
	/**
	 * 获取本系统调整夏时制的时区偏移（单位：毫秒）
	 */
	public static int getLocOffset(Calendar cal){
		long gmtoffset=cal.getTimeInMillis();
		int offset=getLocOffset(gmtoffset); 
		return offset;
	}	
	
	public static void main(String[] args) {
		printTimeZone();
		
		useGMTTimeZone();
		printTimeZone();
		
		// Created after the switch to GMT, so this calendar reads fields in GMT.
		Calendar cal=new GregorianCalendar();
		Date dt=cal.getTime();
		System.out.println("dt="+dt);
		
	  	TimeZone tz = TimeZone.getTimeZone("GMT+08:00");
	  	int offset=tz.getRawOffset();
	  	long theTime = dt.getTime();
	  	// Adding the +08:00 raw offset (28,800,000 ms) makes the GMT-formatted date show
	  	// wall-clock time in that zone.
	  	theTime += offset;
	  	Date ldt=new Date();
	  	ldt.setTime(theTime);
	  	System.out.println("theTime="+ldt);
	  	int dstSavings = tz.getDSTSavings();
	  	if (tz.inDaylightTime(ldt)) {
	  		theTime += dstSavings;
	  	}
		
		cal.setTimeInMillis(theTime);
		
		// Steps back one day and sets 23:59:59.999, giving the last millisecond of the previous
		// day on that shifted clock.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MILLISECOND, 999);
		Date tmpDate = cal.getTime();
		System.out.println("date=" + tmpDate);
	}
	
	public static TimeZone getAvailableTZ(String tzID) {
		TimeZone tz = null;
		// An empty ID returns the JVM default.
		if (tzID.length() <= 0) {
			tz = TimeZone.getDefault();
		} else {
			// TimeZone.getTimeZone returns GMT for an unknown ID; checking the available IDs first
			// makes unknown IDs fall back to the default zone instead.
			String[] tzList = TimeZone.getAvailableIDs();
			boolean tzValid = false;
			for (String tz1 : tzList) {
				if (tz1.equals(tzID)) {
					tzValid = true;
					break;
				}
			}
			if (tzValid) {
				tz = TimeZone.getTimeZone(tzID);
			} else {
				tz = TimeZone.getDefault();
			}
		}
		return tz;
	}
}
