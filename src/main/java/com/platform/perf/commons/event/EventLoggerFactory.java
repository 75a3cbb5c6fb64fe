/*
 * Hands out one shared event logger under reference counting. Each getInstance call raises the
 * count, and each static close lowers it and closes the logger once it reaches zero. The next
 * getInstance then sees a non-positive count and builds a fresh factory and logger.
 */
package com.platform.perf.commons.event;

public class EventLoggerFactory {
   private static EventLoggerFactory instance = null;
   private IEventLogger evtLogger = null;
   private int refcount = 0; 

   private EventLoggerFactory(boolean serverFlag) {
	   evtLogger = new DefaultEventLogger(serverFlag);
	   evtLogger.init();
   }
   public static synchronized EventLoggerFactory getInstance() {
	   return EventLoggerFactory.getInstance(false);
   }
   /**
    * The serverFlag only takes effect when a new instance is built; while one is live the flag is
    * ignored.
    */
   public static synchronized EventLoggerFactory getInstance(boolean serverFlag) {
     if(instance == null || instance.refcount <= 0) {
	   instance = new EventLoggerFactory(serverFlag); 
     }
     instance.refcount++;
     return instance;
   }

   public IEventLogger getEvtLogger() {
     return this.evtLogger;
   }
   public static synchronized void close() {
   	if(instance != null) {
   		instance.refcount--;
   		if(instance.refcount <= 0) {
   			instance.evtLogger.close();
   		}
   	}
   }
   public static void main(String[] args) {
   	 EventLoggerFactory evtLogF = EventLoggerFactory.getInstance();
   	 IEventLogger evtLogger = evtLogF.getEvtLogger();
   	 for(int i=0; i<5; ++i) {
   	 	evtLogger.logEvent(IEventLogger.FATAL, "WSM", "test", "ANA12000", "just for a test555", "open");	
   	 }
   	 EventLoggerFactory.close();
   }
} //EventLoggerFactory
