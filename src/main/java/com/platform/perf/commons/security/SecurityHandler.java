/*
 * Base encoder and decoder whose four methods all return null unless a subclass overrides them;
 * PerfLicenseChecker uses encode4j to encode its request timestamp.
 */
package com.platform.perf.commons.security;

import java.io.IOException;

/**
 * Base class for PERF message encoding and decoding handlers
 *
 */
public abstract class SecurityHandler {
    
    protected String encode4j(String msg)
    throws PerfSecurityException{
        // Without an override, generatemsg would append the text "null" after "#".
        return null;
    }
    
    protected String decode4j(String msg)
    throws PerfSecurityException{
        return null;
    }
    
    protected String encode4c(String msg)
        throws PerfSecurityException, IOException{
        return null;
    }
    
    protected String decode4c(String msg)
        throws PerfSecurityException, IOException{
        return null;
    }
}
