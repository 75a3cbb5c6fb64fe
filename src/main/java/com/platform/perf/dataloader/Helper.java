/*
 * A lazily created singleton that gives out one shared MessageUtil.
 */
package com.platform.perf.dataloader;

import com.platform.perf.commons.util.MessageUtil;

public class Helper {
    private static Helper instance = null;
    /**
     * Built once per instance from the commons resource bundle base name and shared by every
     * caller.
     */
    private MessageUtil messageUtil = new MessageUtil("com/platform/perf/commons/Resources");

    private Helper() {
    }

    public static synchronized Helper getInstance() {
        if (instance == null) {
            instance = new Helper();
        }
        return instance;
    }

    public MessageUtil getMessageUtil() {
        return messageUtil;
    }
}
