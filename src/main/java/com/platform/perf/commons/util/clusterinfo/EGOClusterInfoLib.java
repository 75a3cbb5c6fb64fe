package com.platform.perf.commons.util.clusterinfo;

import com.platform.perf.commons.util.Logger;
import com.platform.perf.dataloader.ReaderException;

/**
 * EGOClusterInfo call the native EGO API.
 * on a standalone LSF environment, NoClassDefFound happened.
 * protect should be provided by ClusterInfoManager
 */
public class EGOClusterInfoLib
        implements ClusterInfoLibWrapper {


    static {
        // The native library loads when the class is first initialized, so a missing library fails
        // at the point ClusterInfoManager constructs this class.
        System.loadLibrary("egoclusterinfo");
    }


    @Override
    public void cleanLib(Logger log) throws ReaderException {
        //nothing to do
    }

    /**
     * Return the name of the Ego cluster.
     */
    @Override
    public String getClusterName(Logger log) throws ReaderException {
        String clusterName = "";
        try {
            // Any exception from the native call is wrapped, so callers see only ReaderException.
            clusterName = getName(log);
        } catch (Exception e) {
            throw new ReaderException(e);
        }
        return clusterName;
    }

    /**
     * Synchronized on the instance, so calls into the native library on one object never overlap.
     */
    private synchronized native String getName(Logger logger)
            throws SecurityException;

}
