package com.platform.perf.commons.security;

/**
 * Security exception for PERF
 *
 */
public class PerfSecurityException extends Exception{
    
    /**
     * Create security exception without message instance
     */
    public PerfSecurityException(){
        super();
    }
    
    /**
     * Create a security exception with a message instance
     * @param message exception message
     */
    public PerfSecurityException(String message){
        // The license checker uses this for missing, malformed or too old command output, and
        // returns its message as the refusal reason.
        super(message);
    }
    
    /**
     * Create a security exception based on a Throwable instance
     * @param cause
     */
    public PerfSecurityException(Throwable cause){
        super(cause);
    }
    
    /**
     * Create a security exception with a message instance
     * and a Throwable instance
     */
    public PerfSecurityException(String message, Throwable cause){
        super(message, cause);
    }
}
