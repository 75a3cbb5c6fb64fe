/*
 * Event helper for PLC node events: it passes the type PLC to EventHelper and sets source from the
 * running host and PLC plus the registered PLC id. A null or "-" id becomes empty, leaving just
 * PLC.
 */
package com.platform.perf.commons.util;

import com.platform.perf.commons.event.EventUtil;
import com.platform.perf.commons.event.IEventLogger;
import com.platform.perf.dataloader.register.PLCRegister;

public class NodeEventHelper extends EventHelper{
  public static final String EVENT_TYPE = "PLC";

  public static final String EVENT_SOURCE_PREFIX = "PLC";

  public NodeEventHelper(IEventLogger eventLogger) {
    super(eventLogger, EVENT_TYPE, null);
    String plcId = PLCRegister.getInstance().getPLCid();
    plcId = plcId != null && !"-".equals(plcId) ? plcId : "";
    PLCRegister plcReg = PLCRegister.getInstance();
    this.source = EventUtil.combineNodeSrc(plcReg.getRunningHost(), EVENT_SOURCE_PREFIX + plcId);
  }
}
