/*
 * Command-line tool that prints a time zone ID for the JVM default zone. Given exactly the
 * argument list, it prints every available zone, and given test, it prints the default ID next to
 * the chosen one. Any other arguments print the chosen ID alone.
 */
package com.platform.perf.commons.util;

import com.platform.perf.commons.PerfHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class TimeZoneDetector {
	public static void main(String[] args) throws Exception{
		if(args!=null && args.length == 1 && args[0].equals("list")){
			TimeZoneDetector detector = new TimeZoneDetector();
			detector.list();
		}else if(args!=null && args.length == 1 && args[0].equals("test")){
			TimeZoneDetector detector = new TimeZoneDetector();
			detector.test();
		}else{
      TimeZoneDetector detector = new TimeZoneDetector();
			System.out.println(detector.findSuitableTimeZone());
		}
	}
	
	private void list(){
		String[] ids = TimeZone.getAvailableIDs();
		for(String id : ids){
			TimeZone tz = TimeZone.getTimeZone(id);
			System.out.println(tz);
		}
	}
	
	private void test() throws IOException{
		TimeZone tz = TimeZone.getDefault();
		System.out.println(tz.getID() + " => " + findSuitableTimeZone());
	}
	
	/**
	 * Only IDs starting with GMT followed by a sign are remapped, using tz.properties keyed by raw
	 * offset in milliseconds; for example, GMT+08:00 has offset 28800000, so the value under key
	 * 28800000 is returned if present. Named zones are returned unchanged.
	 */
	private String findSuitableTimeZone(){
		Properties props = getTimeZoneMapping();
		TimeZone tz = TimeZone.getDefault();
		String id = tz.getID();
    String rawOffset = ""+tz.getRawOffset();
		
		Pattern p = Pattern.compile("^GMT[+|-]{1}");
		if(p.matcher(id).find()){
			if(props.containsKey(rawOffset)){
        id = props.getProperty(rawOffset);
      }
		}
		return id;
	}
	
	/**
	 * A missing or unreadable file yields empty Properties, so the default ID is kept as it is.
	 */
	private Properties getTimeZoneMapping(){
		Properties props = new Properties();
    String tzFile = PerfHelper.getInstance().getPerfConf() + File.separator + "tz.properties";
		InputStream is = null;
		try {
			is = new FileInputStream(tzFile);
			props.load(is);
		}catch(IOException ex){
		}finally{
			try{
				if(null != is)
					is.close();
			}catch(IOException e){
				
			}
		}
		return props;
	}
}
