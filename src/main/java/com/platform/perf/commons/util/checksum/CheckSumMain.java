/*
 * Builds a Context from the arguments and runs the command it chose.
 */
package com.platform.perf.commons.util.checksum;

public class CheckSumMain {
	public static void main(String[] args) {
        Context ctx = new Context(args);
        ctx.execute();
	}
	
}
