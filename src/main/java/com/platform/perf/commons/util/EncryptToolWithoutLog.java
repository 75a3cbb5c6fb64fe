/*
 * Command-line tool that prints its first argument encrypted with AesEncrypterWithoutLog, the
 * counterpart of DecryptToolWithoutLog, and prints nothing without arguments.
 */
package com.platform.perf.commons.util;

import com.platform.perf.commons.datasourcetools.AesEncrypterWithoutLog;

public class EncryptToolWithoutLog {

    public static void main(String[] args){
        if(null != args && 0 < args.length){
            System.out.println(AesEncrypterWithoutLog.getInstance().encrypt(args[0]));
        }
    }
}
