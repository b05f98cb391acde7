package com.sysalix.cneapiclient;

/**
 * Thrown when the CNE service is busy with another request.
 */
public class CNEManagerBusyException extends CNEManagerException {

    public CNEManagerBusyException() {
        super();
    }
}
