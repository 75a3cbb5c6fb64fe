/*
 * Checks whether a license file grants a feature at a version by running an external lic_check
 * program, and caches positive answers. isLicensed resolves the program path once and answers from
 * the cache when it can. Otherwise it sends "plc|file|feature|version#encoded-timestamp" to the
 * program, reads the "RESULT=" line from its output and accepts only a recent four-token reply. A
 * key that passes is cached and registered with a single-thread scheduler that rechecks every
 * registered feature each hour. The program path, encoder, cache, scheduler and recheck task are
 * static and shared by all callers.
 */
package com.platform.perf.commons.security;

import com.platform.perf.commons.PerfHelper;
import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.MessageUtil;
import com.platform.perf.commons.util.cwe.CWESafeFile;
import com.platform.perf.commons.util.cwe.SafeCodeHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * To check license
 * 
 */
public class PerfLicenseChecker {
    /**
     * Leading field of every outgoing message, placed before the pipe-separated arguments.
     */
    private static final String sig = "plc";
    /**
     * "|" separates the message arguments and the parts of a cache key; "#" comes before the
     * encoded timestamp. parseResult splits replies on both characters.
     */
    private static final String MSG_SEPARATOR_1 = "|";
    private static final String MSG_SEPARATOR_2 = "#";
    private static final String RESULT_TAG = "RESULT=";
    /**
     * Exact number of tokens a reply must split into, for example "cmd|typeX|true#T" gives four
     * tokens.
     */
    private static final int RESULT_LEN = 4;
    private static final String RESULT_TAG_TRUE = "true";
    private static final String RESULT_TAG_FALSE = "false";
    /**
     * Required first token of a reply, compared ignoring case.
     */
    private static final String RESULT_SIG = "cmd";
    private static final String UPDATE_CACHE_ADD = "add";
    private static final String UPDATE_CACHE_DEL = "del";
    /**
     * Created lazily by secInit on the first check; its encode4j output is the part of the message
     * after "#".
     */
    private static SecurityHandler crypto = null;
    public static final int CALLER_FLAG_NODE = 0;
    public static final int CALLER_FLAG_SERV = 1;
    private static final String cmdname = "lic_check";
    /**
     * Full path of the program, set by the first cmdinit call and reused afterwards whatever
     * caller flag later calls pass.
     */
    private static String cmd = null;
    private static ScheduledExecutorService licTimer = null;
    private static LicenseTimer task = null;
    /**
     * Passed to scheduleAtFixedRate as the period in seconds.
     */
    private static final long RECHECK_INTERVAL = 3600; // unit is second, its value 1hour
    private static PerfLicenseChecker checker = null;
    /**
     * Replaced by every getInstance call, so all later logging, including the timer's, goes to the
     * most recent caller's logger.
     */
    private static Logger logger = null;
    /**
     * Maps a license key to "true"; only the presence of the key is tested. isLicensed creates it
     * lazily and reads and writes it under the class lock.
     */
    private static HashMap<String, String> cache = null;
    private MessageUtil msgUtil = null;
    
    private PerfLicenseChecker(){
        msgUtil = new MessageUtil("com/platform/perf/commons/Resources");
    }
    
    /**
     * Creates the single instance on the first call and returns it thereafter, but the logger
     * argument always overwrites the shared logger.
     */
    public static PerfLicenseChecker getInstance(Logger log){
        if(checker == null){
            checker = new PerfLicenseChecker();
        }
        logger = log;
        return checker;
    }
    
    private void secInit() {
        crypto = Base64Handler.getInstance(logger);
    }
    
    /**
     * To initial timer that periodically rechecks the registered features
     */
    private void timerInit(){
        // A single worker thread means two recheck rounds never run at the same time.
        licTimer = Executors.newSingleThreadScheduledExecutor();
        task = new LicenseTimer();
        // Initial delay 0 runs a round at once, then every 3600 seconds; at a fixed rate a round
        // that runs long only delays the next one.
        licTimer.scheduleAtFixedRate(task, 0, RECHECK_INTERVAL, TimeUnit.SECONDS);
    }
    
    /**
     * To initial license checker cmd file name
     * PERF license checker cmd file name combined as 
     * PERF_ETC_DIR/lic_check
     * @param flag
     * @throws IOException
     */
    protected void cmdinit(int flag)throws IOException{
        String perf_etc_dir = null;
        /**
         * PERF node dir comes from PERF top and version, PERF server dir from PI_ROOT
         */
        if(cmd == null){
            switch(flag){
            case CALLER_FLAG_NODE:
                String perf_top_dir = PerfHelper.getInstance().getPerfTop();
                String perf_version = PerfHelper.getInstance().getPerfVersion();
                if(perf_top_dir !=null && perf_version != null){
                    // Keeps the version up to its second dot: "9.1.3" gives start 1 and end 3, so
                    // "9.1", and the directory becomes <top>/9.1/etc. A version with fewer than
                    // two dots makes end -1 and is kept whole.
                    int start_ind = perf_version.indexOf('.');
                    int end_ind  = perf_version.indexOf(".", start_ind + 1);
                    if(end_ind != -1)
                        perf_version = perf_version.substring(0, end_ind);
                    perf_etc_dir = perf_top_dir
                    .concat(File.separator)
                    .concat(perf_version)
                    .concat(File.separator)
                    .concat("etc");
                }else{
                    logger.error("Fail in gettign PERF_TOP");
                }
                break;
            case CALLER_FLAG_SERV:
                String pi_root = null;
                try{
                    // A failure to read PI_ROOT is only logged, and the path is then built from
                    // the returned value.
                    pi_root = SafeCodeHelper.getSafeSystemProperty("PI_ROOT");
                }catch(Exception e){
                    logger.error(e.getMessage());
                }
                perf_etc_dir = pi_root
                                    .concat(File.separator)
                                    .concat("etc");
                break;
            default:
                break;
            }
            // Appends the program name to the etc directory, then checks that the file exists; a
            // missing file surfaces through isLicensed as the returned reason.
            cmd = perf_etc_dir
                    .concat(File.separator)
                    .concat(cmdname);
            if(CWESafeFile.fileExists(cmd) == false)
                throw new FileNotFoundException(msgUtil.getMessage("perf.license.cmd.notfound.error",cmdname));
            
        }
    }
    
    private void checkLicenseWithBase64(String licensefile, String feature, String version)
    throws IOException, PerfSecurityException, PerfLicenseException{
        String encodedmsg = null;
        // Seconds since the epoch, the same unit and clock that parseResult uses for its 60-second
        // freshness test.
        Long timestamp_start = new Date().getTime() / 1000;
        if(crypto == null) 
            secInit();
        // For example, the arguments "lic.dat", "featA", "1.0" produce "plc|lic.dat|featA|1.0#"
        // followed by the encoded timestamp.
        encodedmsg = generatemsg(timestamp_start, licensefile, feature, version);
        executeCMD(encodedmsg);
    }
    
    /**
     * Not synchronized itself. "add" stores a key only when it is absent, "del" removes it only
     * when present, and any other action just logs a warning.
     */
    private void updateCache(String key, String action){
        if(action.equals(UPDATE_CACHE_ADD)){
            if(cache.containsKey(key) == false){
                cache.put(key, RESULT_TAG_TRUE);
                logger.debug(msgUtil.getMessage("perf.license.cache.insert.debug",key));
            }
        }else if(action.equals(UPDATE_CACHE_DEL)){
            if(cache.containsKey(key) == true){
                cache.remove(key);
                logger.debug(msgUtil.getMessage("perf.license.cache.remove.debug",key));
            }
        }else
            logger.warn(msgUtil.getMessage("perf.license.cache.wrong.action.warn"));
    }
    
    /**
     * To parse result came from cmd
     * if the format was not correct, then exception
     * @param cipher
     * @return true for the result is true, false for the result is false
     * @throws PerfSecurityException
     */
    private boolean parseResult(String cipher)throws PerfSecurityException{
        String result_tag = null;
        String license_type = null;
        boolean result = false;
        String result_gmt_str = null;
        long result_gmt = 0;
        int resultLen = -1;
        // Captured before tokenizing, so a reply's age is measured against the moment parsing
        // began.
        long currentgmt = new Date().getTime() / 1000;
        
        String decodedmsg = cipher;
        // StringTokenizer treats "|" and "#" alike and skips empty tokens, so adjacent separators
        // do not add tokens to the count.
        StringTokenizer token = new StringTokenizer(decodedmsg, MSG_SEPARATOR_1 + MSG_SEPARATOR_2);
        resultLen = token.countTokens();
        /**
         * the result length must be correct, otherwise throw exception
         */
        if(resultLen != RESULT_LEN)
            throw new PerfSecurityException(msgUtil.getMessage("perf.security.decryption.error"));
        for(int i = 0; i < RESULT_LEN; i++){
            String tmp = null;
            switch(i){
            case 0:
                result_tag = token.nextToken();
                if(result_tag == null || result_tag.length() == 0
                        ||(!result_tag.equalsIgnoreCase(RESULT_SIG)))
                    throw new PerfSecurityException(msgUtil.getMessage("perf.security.decryption.error"));
                break;
            case 1:
                license_type = token.nextToken();
                if(license_type == null || license_type.length() == 0)
                    throw new PerfSecurityException(msgUtil.getMessage("perf.security.decryption.error"));
                break;
            case 2:
                tmp = token.nextToken();
                if(tmp == null || tmp.length() == 0)
                    throw new PerfSecurityException(msgUtil.getMessage("perf.security.decryption.error"));
                else if(tmp.equalsIgnoreCase(RESULT_TAG_TRUE))
                    result = true;
                else
                    result = false;
                break;
            case 3:
                result_gmt_str = token.nextToken();
                if(result_gmt_str == null || result_gmt_str.length() == 0)
                    throw new PerfSecurityException(msgUtil.getMessage("perf.security.decryption.error"));
                else{
                    try{
                        result_gmt = Long.parseLong(result_gmt_str);
                    }catch(NumberFormatException e){
                        throw new PerfSecurityException(msgUtil.getMessage("perf.security.decryption.error"));
                    }
                    // results older than 60 seconds are rejected
                    if(currentgmt - result_gmt > 60) 
                        throw new PerfSecurityException(msgUtil.getMessage("perf.security.decryption.error"));
                }
                break;
            default:
                break;
            }
        }
        return result;
    }
    
    /**
     * Requires crypto to be set, which checkLicenseWithBase64 ensures by calling secInit first.
     */
    private String generatemsg(Long gmt, String ... msgs)
        throws PerfSecurityException{
        StringBuffer buf = new StringBuffer();
        String cipher = null;
        // add signature
        buf.append(sig);
        // add message
        for(String msg : msgs){
            buf.append(MSG_SEPARATOR_1).append(msg);
        }
        // Only the timestamp goes through the encoder; the signature and the arguments are sent as
        // plain text.
        cipher = crypto.encode4j(gmt.toString());
        buf.append(MSG_SEPARATOR_2).append(cipher);
        return buf.toString();
    }
    
    /**
     * To call license checker binary with "-e" and the encoded message
     * @param msg
     * @throws IOException
     * @throws PerfSecurityException
     * @throws PerfLicenseException
     */
    private synchronized void executeCMD(String msg)
    throws IOException, PerfSecurityException, PerfLicenseException{
        // Synchronized on the instance, so this checker runs at most one child process at a time.
        Process cli = null;
        InputStream resultIS  = null;
        InputStreamReader resultISR = null;
        BufferedReader resultRead = null;
        String tmp = null;
        String cipher = null;
        boolean result = false;
        String[] cmdA = new String[3];
        
        cmdA[0] = PerfLicenseChecker.cmd;
        cmdA[1] = "-e";
        cmdA[2] = msg;
        // The array form passes the message as one argument without a shell, so spaces or "|" in
        // it are not split.
        cli = Runtime.getRuntime().exec(cmdA);
        resultIS = cli.getInputStream();
        resultISR = new InputStreamReader(resultIS);
        resultRead = new BufferedReader(resultISR);
        InputStream errIS = cli.getErrorStream();
        InputStreamReader errISR = new InputStreamReader(errIS);
        BufferedReader errRead = new BufferedReader(errISR);
        try{
            try{
            // Reads all standard output; the last line containing "RESULT=" wins, and everything
            // after its first "=" becomes the cipher. For example, "RESULT=abc" gives "abc".
            while((tmp = SafeCodeHelper.safeReadLine(resultRead)) != null){
                if(tmp.contains(RESULT_TAG)){
                    int ind = tmp.indexOf("=");
                    cipher = tmp.substring(ind + 1, tmp.length());
                }
            }
            }catch(Exception e){
                logger.error(e);
            }
            // Without a result line, the program's error output becomes the text of a
            // PerfSecurityException.
            if(cipher == null){
                tmp = null;
                StringBuffer buf = new StringBuffer();
                try{
                while((tmp = SafeCodeHelper.safeReadLine(errRead)) != null){
                    buf.append(tmp);
                }
                }catch(Exception e){
                    logger.error(e);
                }
                throw new PerfSecurityException(msgUtil.getMessage("perf.security.error",buf.toString()));
            }
            // parse cipher
            result = parseResult(cipher);
            // on a negative result, the error stream carries the failure reason
            if(result == false){
                tmp = null;
                StringBuffer buf = new StringBuffer();
                try{
                while((tmp = SafeCodeHelper.safeReadLine(errRead)) != null){
                    buf.append(tmp);
                }
                }catch(Exception e){
                    logger.error(e);
                }
                // The PerfLicenseException constructor splits this text into code and reason when
                // it has exactly one ":".
                throw new PerfLicenseException(buf.toString());
            }
        }finally{
            // Runs on every path, including thrown exceptions: all six stream objects are closed
            // and the process is destroyed without being waited for.
            resultIS.close();
            resultISR.close();
            resultRead.close();
            errIS.close();
            errISR.close();
            errRead.close();
            if(cli != null){
                cli.destroy();
            }
        }
    }
    /**
     * To check the license is valid or not, if valid return null, else return reason message
     * 
     * @param licensefile
     * @param feature
     * @param version
     * @param callerFlag
     * @return null is valid, non-null is invalid(reason for fail)
     */
    public String isLicensed(String licensefile, String feature, String version, int callerFlag){
        // The key takes the form "file|feature|version", for example "lic.dat|featA|1.0", which
        // LicenseTimer later parses back.
        String key = new PerfLicense(licensefile, feature, version).toString();
        try{
            // A missing program file throws here and is returned as the reason by the catch below.
            cmdinit(callerFlag);
            synchronized(PerfLicenseChecker.class){
                // A cache hit answers at once without running the program.
                if(cache == null) cache = new HashMap<String, String>();
                if(cache.containsKey(key)) return null;
            }
            // Runs outside the class lock, so concurrent calls for the same uncached key may each
            // run the program; executeCMD only serializes them.
            checkLicenseWithBase64(licensefile, feature, version);
            synchronized(PerfLicenseChecker.class){
                updateCache(key, UPDATE_CACHE_ADD);
                // The scheduler starts on the first successful check. addFeature ignores keys
                // already registered, so repeated successes register a feature once.
                if(licTimer == null) timerInit();
                task.addFeature(key);
            }
            return null;
        }catch(Exception e){
            // a failure without a message is still a refusal, never a null (licensed) answer
            String reason = e.getMessage() != null ? e.getMessage() : e.toString();
            logger.error(reason);
            return reason;
        }
    }
    
    /**
     * Holds one key's parts plus its recheck state: a count of consecutive failures, a
     * checked-this-round flag and a real-failure flag.
     */
    class PerfLicense{
        /**
         * errNum must exceed this value, so the 61st consecutive failure is the first one treated
         * as real; a success resets the count.
         */
        private static final int REAL_FAIL_TIMES = 60;
        private String licensefile = null;
        private String feature = null;
        private String version = null;
        private int errNum = 0;
        private boolean isRecheck = false;
        private boolean isRealFail = false;
        public PerfLicense(String licensefile, String feature, String version){
            this.licensefile = licensefile;
            this.feature = feature;
            this.version = version;
        }
        /**
         * Parses a toString key back into its three parts; the parts round-trip only if none of
         * them contains "|".
         */
        public PerfLicense(String key){
            StringTokenizer token = new StringTokenizer(key,MSG_SEPARATOR_1);
            this.licensefile = token.nextToken();
            this.feature = token.nextToken();
            this.version = token.nextToken();
        }
        public String getLicenseFile(){
            return this.licensefile;
        }
        public String getFeature(){
            return this.feature;
        }
        public String getVersion(){
            return this.version;
        }
        /**
         * Also marks the feature as checked for this round, so the timer loop moves on to another
         * feature.
         */
        public void fail(){
            this.errNum++;
            if(this.errNum > REAL_FAIL_TIMES) this.isRealFail = true;
            this.isRecheck = true;
        }
        /**
         * Resets the failure count and clears the real-failure state after any passing check.
         */
        public void success(){
            this.errNum = 0;
            this.isRecheck = true;
            this.isRealFail = false;
        }
        public boolean isRealFail(){
            return this.isRealFail;
        }
        public int errAccount(){
            return this.errNum;
        }
        public boolean getRecheck(){
            return this.isRecheck;
        }
        /**
         * LicenseTimer uses this to clear every flag at the start of a round, and to mark a
         * feature done after a security error.
         */
        public void setRcheck(boolean isRecheck){
            this.isRecheck = isRecheck;
        }
        public String toString(){
            StringBuffer buf = new StringBuffer();
            buf.append(this.licensefile).append(MSG_SEPARATOR_1);
            buf.append(this.feature).append(MSG_SEPARATOR_1).append(this.version);
            return buf.toString();
        }
    }
    
    /**
     * Registry of keys rechecked on each scheduled run. A synchronized map is used because
     * isLicensed adds keys from other threads while a run may be iterating.
     */
    class LicenseTimer implements Runnable{
        private Map<String, PerfLicense> features = Collections.synchronizedMap(
                new HashMap<String,PerfLicense>());
        public void addFeature(String key){
            if(features.containsKey(key)) return;
            PerfLicense lic = new PerfLicense(key);
            features.put(key,lic);
        }
        public void delFeature(String key){
            features.remove(key);
        }
        public boolean hasFeature(String key){
            return features.containsKey(key);
        }
        public int featuresLen(){
            return features.size();
        }
        /**
         * Returns a snapshot array of the registered licenses, or null when none are registered.
         */
        public PerfLicense[] getFeatures(){
            int flen = featuresLen();
            if(flen == 0) return null;
            PerfLicense[] unchecks = new PerfLicense[flen];
            return features.values().toArray(unchecks);
        }
        /**
         * Takes a fresh snapshot on each call and returns the first license not yet checked this
         * round; a round therefore rescans the list once per feature.
         */
        private PerfLicense getUncheck(){
            PerfLicense[] lics = getFeatures();
            if(lics==null) return null;
            for(PerfLicense lic:lics){
                if(!lic.getRecheck()){
                    logger.debug(msgUtil.getMessage("perf.timer.checkout.feature.debug",lic));
                    return lic;
                }
            }
            return null;
        }
        /**
         * Clearing every flag first makes each registered feature eligible exactly once in this
         * round.
         */
        private void initRecheck(){
            PerfLicense[] lics = getFeatures();
            if(lics==null) return;
            for(PerfLicense lic : lics) lic.setRcheck(false);
        }
        public void run(){
            logger.debug(msgUtil.getMessage("perf.timer.checkout.start.debug"));
            initRecheck();
            PerfLicense lic = getUncheck();
            // Every branch below sets the checked flag (success, fail or setRcheck), so the loop
            // ends. Keys added during the round start unflagged and are checked in it too.
            while(lic!=null){
                String licensefile = lic.getLicenseFile();
                String feature = lic.getFeature();
                String version = lic.getVersion();
                try{
                    // Calls the checker directly, bypassing the cache lookup that isLicensed does.
                    checkLicenseWithBase64(licensefile, feature, version);
                    lic.success();
                    // Restores a cache entry removed in an earlier round, because a feature stays
                    // registered after its cache entry is deleted.
                    updateCache(lic.toString(),UPDATE_CACHE_ADD);
                }catch(IOException ioe){
                    // Until the count passes the real-failure limit, the key stays cached and
                    // isLicensed keeps reporting it as licensed.
                    lic.fail();
                    if(lic.isRealFail()) {
                        logger.error(msgUtil.getMessage("perf.timer.checkout.io.error",
                                feature, version, ioe.getMessage(), lic.errAccount()));
                        updateCache(lic.toString(),UPDATE_CACHE_DEL);
                    }
                }
                catch(PerfSecurityException pse){
                    // a security error is not counted as a failure; the feature is
                    // marked as checked for this round and removed from the cache
                    lic.setRcheck(true);
                    logger.error(msgUtil.getMessage("perf.timer.checkout.security.error",
                            feature, version, pse.getMessage()));
                    updateCache(lic.toString(),UPDATE_CACHE_DEL);
                }
                catch(PerfLicenseException ple){
                    lic.fail();
                    if(lic.isRealFail()) {
                        logger.error(msgUtil.getMessage("perf.timer.checkout.license.error",
                                licensefile, feature, version, ple.getMessage(), lic.errAccount()));
                        updateCache(lic.toString(),UPDATE_CACHE_DEL);
                    }
                }
                // unexpected errors are counted as failures as well
                catch(Exception e){
                    lic.fail();
                    if(lic.isRealFail()) {
                        logger.error(msgUtil.getMessage("perf.timer.checkout.unknown.error",
                                feature, version, e.getMessage(), lic.errAccount()));
                        updateCache(lic.toString(),UPDATE_CACHE_DEL);
                    }
                }finally{
                    // Chooses the next feature whether or not the check threw.
                    lic = getUncheck();
                }
            }
            logger.debug(msgUtil.getMessage("perf.timer.checkout.end.debug"));
        }
    }
}
