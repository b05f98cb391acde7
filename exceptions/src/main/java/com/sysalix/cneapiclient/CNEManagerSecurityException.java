package com.sysalix.cneapiclient;

/**
 * Thrown when the calling app may not use the CNE service.
 */
public class CNEManagerSecurityException extends CNEManagerException {

    public CNEManagerSecurityException(String message) {
        super(message);
    }
}
