/*
 * A singleton that reports this loader's PLC ID and the host it runs on, both taken from
 * PerfHelper.
 */
package com.platform.perf.dataloader.register;

import com.platform.perf.commons.PerfHelper;

public class PLCRegister {
    private static PLCRegister instance = null;

    private PLCRegister() {
    }

    public static synchronized PLCRegister getInstance() {
        if (instance == null) {
            instance = new PLCRegister();
        }
        return instance;
    }

    /** PLC_ID of perf.conf, "-" when unset. */
    public String getPLCid() {
        // PerfHelper reloads perf.conf on every call, so edits show up at once. A missing file or
        // key yields "-".
        String id = PerfHelper.getInstance().getProperty("PLC_ID");
        return id == null ? "-" : id;
    }

    public String getRunningHost() {
        // Falls back to "localhost" when the local host name cannot be found.
        return PerfHelper.getInstance().getHostName();
    }
}
