/*
 * Helpers that find and substitute %%%name%%% placeholders, copy a file, and read two settings
 * from the pi.conf file under the PI_ROOT system property. Placeholder substitution works in two
 * steps: getVariables collects the names between marker pairs, and replaceParms looks up each name
 * in a Properties object and swaps it in through replace. getCharset and getEventtoDB each read
 * conf/pi.conf on their own and fall back to a default when PI_ROOT is unset or any step fails.
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.util.IOUtil;
import com.platform.perf.commons.util.cwe.SafeCodeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.SortedMap;
import java.util.Vector;

public class Util {

    /*
     * Check if a string contains a variable of the form %%%XXX%%%
     */
    public static boolean isVariable(String src)
    {
        if (src != null && src.indexOf("%%%") > -1)
        {
            return true;
        }

        return false;
    }

    /**
     * Scans marker pairs from left to right; for example "a%%%X%%%b%%%Y%%%" gives ["X", "Y"]. A
     * null src throws because indexOf is called on it.
     */
    public static Vector getVariables(String src)
    {
        Vector varVec = new Vector();

        int ind = src.indexOf("%%%");

        while (ind >= 0)
        {
            int ind2 = src.indexOf("%%%", ind + 3);
            // Because the search starts after ind, ind2 is either past ind or -1; an unmatched
            // opening marker means no later marker exists, so the else branch also ends the loop.
            if (ind2 > ind)
            {
                String var = src.substring(ind + 3, ind2);
                varVec.add(var);
                // The next search starts after the closing marker, so text between pairs is never
                // read as a name.
                ind = src.indexOf("%%%", ind2 + 3);
            }
            else
            {
                ind = src.indexOf("%%%", ind + 3);
            }
        }

        return varVec;
    }

    /**
     * Returns source unchanged when any argument is null, when source or pat is blank, or when pat
     * does not occur.
     */
    public static String replace(String source, String pat, String rep)
    {
        if (source == null)
        {
            return source;
        }
        if (pat == null)
        {
            return source;
        }
        if (rep == null)
        {
            return source;
        }
        if (source.trim().length() == 0)
        {
            return source;
        }
        if (pat.trim().length() == 0)
        {
            return source;
        }
        try
        {
            int start = source.indexOf(pat);
            if (start == -1)
            {
                return source;
            }
            StringBuffer buf = new StringBuffer(source);
            while (start != -1)
            {
                buf.replace(start, start + pat.length(), rep);
                // Searching resumes after the inserted text, so a replacement that contains pat is
                // not replaced again: replace("aXb","X","XX") gives "aXXb", and the next search
                // from index 3 finds nothing.
                start += rep.length();
                start = buf.toString().indexOf(pat, start);
            }
            return buf.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return source;
    }

    public static String replaceParms(Properties props, String value)
    {
        Vector vec = Util.getVariables(value);

        /* substitute variables */
        for (int i = 0; i < vec.size(); i++)
        {
            String key = (String)vec.get(i);
            // If the key has no property, val is null and replace returns value unchanged, so that
            // placeholder stays in the result.
            String val = props.getProperty(key);
            value = Util.replace(value, "%%%" + key + "%%%", val);
        }

        return value;
    }

    /**
     * Returns true when every byte was copied and false on any exception. The buffer holds the
     * whole file up to a cap of 10000 bytes. A zero-length source gets a zero-size buffer, so read
     * returns 0, the loop never runs, and an empty target is still created.
     */
    public static boolean copyFile(String f, String t)
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            File fin = new File(f);
            File fout = new File(t);
            int l = 0;

            if (fin.length() > 10000)
            {
                l = 10000;
            }
            else
            {
                l = (int)fin.length();
            }
            byte[] b = new byte[l];

            fis = new FileInputStream(fin);
            fos = new FileOutputStream(fout);

            int c = fis.read(b);
            while (c > 0)
            {
                fos.write(b, 0, c);

                c = fis.read(b);
            }

            fis.close();
            fos.close();
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            IOUtil.closeQuietly(fis);
            IOUtil.closeQuietly(fos);
        }

        return true;
    }

    public static String getCharset()
    {
        String charSet = null;

        try
        {
            // The platform default encoding, taken from a reader on System.in, is the fallback.
            charSet = new InputStreamReader(System.in).getEncoding();

            String piRoot = SafeCodeHelper.getSafeSystemProperty("PI_ROOT");

            if (piRoot == null || piRoot.length() == 0)
            {
                // This early return skips the System.setProperty call at the end, so the
                // CHARACTER_SET system property is set only when PI_ROOT is present.
                return charSet;
            }

            String confFile = piRoot + File.separatorChar + "conf" + File.separatorChar + "pi.conf";

            Properties parms = new Properties();
            try (FileInputStream in = new FileInputStream(confFile))
            {
                parms.load(in);
            }

            String cs = parms.getProperty("CHARACTER_SET", charSet);

            // Check whether Java supports this charSet
            SortedMap sm = Charset.availableCharsets();
            // A configured name that Java does not support is ignored, and the platform encoding
            // is kept.
            if (sm.containsKey(cs))
            {
                charSet = cs;
            }
        }
        catch (Exception e)
        {}

        System.setProperty("CHARACTER_SET", charSet);

        return charSet;
    }
    
    /**
     * Returns false only when EVENT_TO_DB in pi.conf equals "N" in any case. An unset PI_ROOT, an
     * unreadable file or a missing key all give true.
     */
    public static boolean getEventtoDB() {
    	String value = "Y";

        try
        {
            String piRoot = SafeCodeHelper.getSafeSystemProperty("PI_ROOT");

            if (piRoot == null || piRoot.length() == 0)
            {
                return true;
            }

            String confFile = piRoot + File.separatorChar + "conf" + File.separatorChar + "pi.conf";

            Properties parms = new Properties();
            try (FileInputStream in = new FileInputStream(confFile))
            {
                parms.load(in);
            }

            String cs = parms.getProperty("EVENT_TO_DB", value);
            
            value = cs;
        }
        catch (Exception e)
        {}

        if(value.equalsIgnoreCase("N"))
        	return false;
        else 
        	return true;
    	
    }
}
