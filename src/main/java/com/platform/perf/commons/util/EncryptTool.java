/*
 * Command-line tool that prints its first argument encrypted with AesEncrypter, and prints nothing
 * when no arguments are given.
 */
package com.platform.perf.commons.util;

import com.platform.perf.commons.datasourcetools.AesEncrypter;

public class EncryptTool {

    public static void main(String[] args){
        if(null != args && 0 < args.length){
            System.out.println(AesEncrypter.getInstance().encrypt(args[0]));
        }
    }
}
