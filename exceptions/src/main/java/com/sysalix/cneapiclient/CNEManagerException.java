package com.sysalix.cneapiclient;

/**
 * Thrown by CNEManager when a CNE service call fails.
 */
public class CNEManagerException extends Exception {

    public CNEManagerException() {
        super();
    }

    public CNEManagerException(String message) {
        super(message);
    }
}
