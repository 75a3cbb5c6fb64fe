package com.platform.perf.commons.event;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * general utility functions
 * 
 */

public class EventUtil {
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own.
	 */
	private static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z"));

       //NOTE: always append ending space(' ') for every column even there is no data, 
       //else the original format is disrupted.
       //always add closing '"' for every column even there wasn't opening '"', 
       //else the format is disrupted.
   public static String formatEvent(String... params) {
   	  StringBuffer sb = new StringBuffer();
      Date curDate = new Date();
      sb.append("\"").append(sdf.get().format(curDate)).append("\"").append(" ");
   	  int size = params.length;
      for(int i=0; i<size; ++i) {
   	      sb.append("\"").append(params[i]).append("\"").append(" ");
      }
      return sb.toString();
   } //formatEvent
   
   /**
    * Returns the full stack trace text, using the platform default charset; a null throwable
    * throws NullPointerException.
    */
   public static String cvtex2str(Throwable ex) {
   	  String retstr = "";
   	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream( baos );
      ex.printStackTrace( ps );
      retstr = baos.toString();
      if(ps != null)
         ps.close();
      if(baos != null) {
         try {
            baos.close();
         } catch (IOException e) {}
      }
   	  return retstr;
   }
   
   /**
    * escape '<' and '>' so the text can be embedded in markup.
    */
   public static String formatEntity(String events) {
    String retstr = "";
    retstr = events.replaceAll("<", "&lt;");
    retstr = retstr.replaceAll(">", "&gt;");
    return retstr;
   }
   
   /**
    * join the given parts with '_'.
    * NOTE: if any of them is empty (including null), use '-' as the empty representation.
    */
   public static String combineNodeSrc(String...locstr) {
    StringBuffer sb = new StringBuffer();
    int len = locstr.length;
    for(int i=0; i<len; ++i) {
    	if(i == 0) {
    	  sb.append((locstr[i] == null || locstr[i].length() == 0) ? "-" : locstr[i]);
    	} else {
    	  sb.append("_");
    	  sb.append((locstr[i] == null || locstr[i].length() == 0) ? "-" : locstr[i]);
    	}
    }
    return sb.toString();
   }
   
   public static void main(String[] args) {
   	  String tmpstr = null;
   	  tmpstr = EventUtil.combineNodeSrc("cluster1","hosta","",null);
   	  System.out.println("tmpstr="+tmpstr);
     
   }
} //EventUtil
