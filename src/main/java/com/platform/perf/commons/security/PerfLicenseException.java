package com.platform.perf.commons.security;

/**
 * License exception for PERF
 *
 */
public class PerfLicenseException extends Exception{
    private String code = null;
    private String reason = null;
    /**
     * Create license exception without message instance
     */
    public PerfLicenseException(){
        super();
    }
    
    /**
     * Create a license exception with a message instance
     * The exception message format is ErrorCode : ErrorMEssage(error reason)
     * @param message exception message
     */
    public PerfLicenseException(String message){
        super(message);
        // "E12:expired" splits into two parts, so getMessage gives "ErrorCode=E12,
        // Reason=expired". "a:b:c" splits into three parts, so code stays null and the message is
        // kept as is.
        String[] tmp = message.split(":");
        if(tmp.length == 2){
            code = tmp[0];
            reason = tmp[1];
        }else
            reason = message;
    }
    
    /**
     * Create a license exception based on a Throwable instance
     * @param cause
     */
    public PerfLicenseException(Throwable cause){
        // These constructors leave code null, so getMessage returns the plain message from the
        // superclass.
        super(cause);
    }
    
    /**
     * Create a license exception with a message instance
     * and a Throwable instance
     */
    public PerfLicenseException(String message, Throwable cause){
        super(message, cause);
    }
    
    /**
     * Override get message behavior
     */
    @Override
    public String getMessage(){
        String msg = super.getMessage();
        if(code != null){
            StringBuffer buf = new StringBuffer();
            buf.append("ErrorCode").append("=").append(code).append(", ");
            buf.append("Reason").append("=").append(reason);
            msg = buf.toString();
        }
        return msg;
    }
}
