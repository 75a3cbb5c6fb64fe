/*
 * Extends DefaultLogger with logging by message key. Each key-based method resolves the key and
 * its arguments through MessageUtil and writes the text to the inherited log4j2 logger.
 * print(int,String,Object[]) picks the method from a level number.
 */
package com.platform.perf.commons.util;

public class KeyLogger extends DefaultLogger{

    /**
     * Key-based methods need this set, and only the two-argument constructor sets it.
     */
    protected MessageUtil msgUtil = null;

    public KeyLogger(String name){
        super(name);
    }

    public KeyLogger(Logger logger,MessageUtil msgUtil){
        // Only the given logger's name is used: a log4j2 logger is fetched under that name, and
        // the given object is not kept.
        super(logger.getName());
        this.msgUtil = msgUtil;
    }

    public void trace(String key,Object[] args){
        this.logger.trace(msgUtil.getMessage(key, args));
    }

    public void debug(String key,Object[] args){
        this.logger.debug(msgUtil.getMessage(key, args));
    }

    public void info(String key,Object[] args){
        this.logger.info(msgUtil.getMessage(key, args));
    }

    public void warn(String key,Object[] args,Throwable err){
        this.logger.warn(msgUtil.getMessage(key, args),err);
    }

    public void warn(String key,Object[] args){
        this.logger.warn(msgUtil.getMessage(key, args));
    }

    public void error(String key,Object[] args,Throwable err){
        this.logger.error(msgUtil.getMessage(key, args),err);
    }

    public void error(String key,Object[] args){
        this.logger.error(msgUtil.getMessage(key, args));
    }

    public void fatal(String key,Object[] args,Throwable err){
        this.logger.fatal(msgUtil.getMessage(key, args),err);
    }

    public void fatal(String key,Object[] args){
        this.logger.fatal(msgUtil.getMessage(key, args));
    }

    protected String getMessage(String key,Object[] args){
        return msgUtil.getMessage(key, args);
    }

    public void print(int level,String key,Object[] args){
        // Case values are fixed numbers such as 5000 for TRACE, not log4j2 intLevel values, and
        // Integer.MIN_VALUE is treated as ALL and routed to trace.
        switch(level){
        case Integer.MIN_VALUE://ALL
            trace(key,args);
            break;
        case 5000://TRACE
        	trace(key,args);
            break;
        case 10000://DEBUG
            debug(key,args);
            break;
        case 20000://INFO
            info(key,args);
            break;
        case 30000://WARN
            warn(key,args);
            break;
        case 40000://ERROR
            error(key,args);
            break;
        case 50000://FATAL
            fatal(key,args);
            break;
        default://the intLevel values of log4j2, as print(int,String) takes them
            // For example, 400 resolves the message here and print(int,String) matches it to INFO;
            // a number that matches neither scheme logs nothing.
            print(level,getMessage(key,args));
            break;
        }
    }

}
