/*
 * Prints each ClusterInfoManager answer as a key=value line for ClusterInfoManagerTest to match.
 * The name and version calls are wrapped so that a failure prints a "failed:" line and the
 * remaining lines still appear.
 */
package com.platform.perf.commons.util.clusterinfo;

import com.platform.perf.commons.util.LoggerManager;

/** Run in a JVM of its own (the manager keeps its first answers): prints what ClusterInfoManager finds. */
public class ClusterInfoProbe {
    public static void main(String[] args) {
        System.out.println("type=" + ClusterInfoManager.getClusterType(LoggerManager.getLogger("probe")));
        System.out.println("lsfAvailable=" + ClusterInfoManager.isLSFAvailable(LoggerManager.getLogger("probe")));
        try {
            // Catching Throwable covers errors as well as exceptions. Printing e itself keeps the
            // exception's class name, which the test looks for.
            System.out.println("name=" + ClusterInfoManager.getClusterName(LoggerManager.getLogger("probe")));
        } catch (Throwable e) {
            System.out.println("name failed: " + e);
        }
        try {
            // Version failures print only the message, which the test matches word for word.
            System.out.println("lsf=" + ClusterInfoManager.getLSFVersion());
        } catch (Exception e) {
            System.out.println("lsf failed: " + e.getMessage());
        }
        try {
            System.out.println("ego=" + ClusterInfoManager.getEGOVersion());
        } catch (Exception e) {
            System.out.println("ego failed: " + e.getMessage());
        }
    }
}
