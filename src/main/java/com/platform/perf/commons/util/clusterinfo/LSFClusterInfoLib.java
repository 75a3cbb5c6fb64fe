package com.platform.perf.commons.util.clusterinfo;

import com.platform.perf.commons.util.Logger;
import com.platform.perf.dataloader.ReaderException;

/**
 * LSFClusterInfo call the native LSF API.
 * on a standalone LSF environment, NoClassDefFound happened.
 * protect should be provided by ClusterInfoManager
 */
public class LSFClusterInfoLib
        implements ClusterInfoLibWrapper {


    static {
        // Loaded at class initialization. A missing library shows up as an Error, which the catch
        // of Exception in ClusterInfoManager does not take.
        System.loadLibrary("lsfclusterinfo");
    }


    @Override
    public void cleanLib(Logger log) throws ReaderException {
        //nothing to do
    }

    /**
     * Return the name of the LSF cluster.
     */
    @Override
    public String getClusterName(Logger log) throws SecurityException {
        // Unlike the EGO variant, exceptions from the native call pass through unwrapped.
        return getName(log);
    }

    private synchronized native String getName(Logger logger)
            throws SecurityException;

}
