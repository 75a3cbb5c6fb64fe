/*
 * Static helpers that filter or encode strings before use. A command string is cut at its first
 * character outside a fixed allowed set, and one line at a time is read from a byte stream or a
 * character reader. Text is turned into hexadecimal character references, keeping letters, digits
 * and an immune set chosen per call. System properties and environment values are fetched and
 * passed through a length check. The class holds only constants, so every method is static and
 * keeps no state between calls.
 */
package com.platform.perf.commons.util.cwe;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class SafeCodeHelper {
    private static final char[] IMMUNE_HTML = { ',', '.', '-', '_', ' ' };
    private static final char[] IMMUNE_SQL = { ' ', };
    private static final int LINE_LENGTH_LIMIT = 100 * 1024;
    /**
     * Pipe, ampersand, semicolon, backquote, tab and line breaks are not in this set.
     */
    private static final String WHITELIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890-=[]\\',./ ~!@#$%^*()_+\"{}:<>?";
    /**
     * Returns the longest prefix of the command made only of WHITELIST characters, e.g. "ls -l |
     * wc" gives "ls -l " because the pipe is not allowed.
     */
    public static String getSafeCommand(String command) {
        StringBuffer safeCommand = new StringBuffer();
        char[] safeCommandChars = command.toCharArray();
        for (int i = 0, length = safeCommandChars.length; i < length; i++) {
            int whiteListIndex = WHITELIST.indexOf(safeCommandChars[i]);
            // Stops at the first disallowed character and drops it and everything after it, rather
            // than skipping it and going on.
            if (-1 == whiteListIndex) {
                return safeCommand.toString();
            }
            safeCommand.append(WHITELIST.charAt(whiteListIndex));
        }
        return safeCommand.toString();
    }
    /**
     * Reads the bytes of one line straight from the stream, so that nothing after the line end is
     * taken from it and the next call goes on from there.
     */
    public static String safeReadLine(InputStream is) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int c;
            // A carriage return ends the line on its own, so for "\r\n" this call stops at '\r'
            // and the next call reads '\n' and returns an empty string.
            while ((c = is.read()) != -1 && c != '\n' && c != '\r') {
                line.write(c);
            }
            // Null only when the stream ends before any byte is read, so a last line with no
            // terminator is still returned; bytes are decoded with the platform default charset.
            return (c == -1 && line.size() == 0) ? null : new String(line.toByteArray(), Charset.defaultCharset());
        }
        catch (IOException e) {
            throw new Exception("Invalid input: Invalid readLine. Problem reading from input stream", (Throwable)e);
        }
    }
    public  static  String safeReadLine(BufferedReader br) throws Exception {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        try {
            while (true) {
                // Reads a single character at a time, so the reader is left just past the
                // terminator.
                int c = br.read();
                if (c == -1) {
                    if (sb.length() == 0) {
                        return null;
                    }
                    break;
                }
                else if (c == '\n' || c == '\r') {
                    break;
                }
                else {
                    ++count;
                    sb.append((char)c);
                }
            }
            return sb.toString();
        }
        catch (IOException e) {
            throw new Exception("Invalid input: Invalid readLine. Problem reading from input stream", (Throwable)e);
        }
    }
    public static String encodeSQL(String input) {
        if (input == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); ++i) {
            final char c = input.charAt(i);
            // The only immune character is a space, so for example "a-b" becomes "a&#x2d;b".
            sb.append(encodeCharacter(SafeCodeHelper.IMMUNE_SQL, Character.valueOf(c)));
        }
        return sb.toString();
    }
    public static String encodeHTML(String input) {
        if (input == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); ++i) {
            final char c = input.charAt(i);
            // Comma, period, hyphen, underscore and space stay as they are; "<" becomes "&#x3c;".
            sb.append(encodeCharacter(SafeCodeHelper.IMMUNE_HTML, Character.valueOf(c)));
        }
        return sb.toString();
    }
    /**
     * Letters, digits and the immune characters stay as they are; any other character becomes a
     * hexadecimal character reference, e.g. a quote becomes "&#x27;".
     */
    public static String encodeCharacter(char[] immune, Character c) {
        if (Character.isLetterOrDigit(c.charValue()) || ArrayUtils.contains(immune, c.charValue())) {
            return c + "";
        }
        // The hex digits have no leading zeros and are lowercase.
        return "&#x" + Integer.toHexString(c.charValue()) + ";";
    }
    public static String getSafeSystemProperty(String propertyName) throws Exception {
        String propertyValue = System.getProperty(propertyName);
        // Null or blank values skip the check and are returned unchanged.
        if ((null != propertyValue) && (0 < propertyValue.trim().length())) {
            validParamValue(propertyValue);
        }
        return propertyValue;
    }
    public static String getSafeSystemProperty(String propertyName, String defaultValue) throws Exception {
        // The default is returned when the property is unset, and it goes through the same check.
        String propertyValue = System.getProperty(propertyName, defaultValue);
        if ((null != propertyValue) && (0 < propertyValue.trim().length())) {
            validParamValue(propertyValue);
        }
        return propertyValue;
    }

    public static String getSafeSystemEnvValue(String envName) throws Exception {
        String propertyEnvValue = System.getenv(envName);
        if ((null != propertyEnvValue) && (0 < propertyEnvValue.trim().length())) {
            validParamValue(propertyEnvValue);
        }
        return propertyEnvValue;
    }

    /**
     * Throws when the length falls outside the minimum and maximum bounds set here.
     */
    public static void validParamValue(String value) throws Exception {
        int minLength = 0;
        int maxLength = Integer.MAX_VALUE;
        if (value.length() < minLength) {
            throw new Exception("Invalid attribute value. The minimum length of " + minLength + " characters was not met.");
        }
        if (value.length() > maxLength) {
            throw new Exception("Invalid attribute value. The maximum length of " + maxLength + " characters was exceeded.");
        }
    }

    public static String escapeString(String message) {
        // Null or empty input becomes "" before escaping, so the result is never null.
        return StringEscapeUtils.escapeHtml(StringUtils.isNotEmpty(message) ? message : "");
    }


    public static void main(String [] args){
        String http="/platform/framework/abc.action?csrftoken&url=http://abc.com?a=-1";
        String sql="alert table name drop partition bbb";
        try {
            // The sample holds only letters and spaces, so it prints unchanged.
            System.out.println(encodeSQL(sql));
            validParamValue(http);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
