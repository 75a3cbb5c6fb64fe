package com.platform.perf.commons.util.clusterinfo;

import com.platform.perf.commons.util.Logger;
import com.platform.perf.dataloader.ReaderException;

/**
 * ClusterInfoLibWrapper is an interface Wrapper for getting cluster name and type
 */
public interface ClusterInfoLibWrapper {

    /**
     * The Logger is passed through to the native call, which uses it for its own messages.
     */
    public String getClusterName(Logger log) throws ReaderException;

    public void cleanLib(Logger log) throws ReaderException;

}
