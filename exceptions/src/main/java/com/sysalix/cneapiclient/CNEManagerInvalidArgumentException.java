package com.sysalix.cneapiclient;

/**
 * Thrown when an argument, such as a context or a policy file path, is not valid.
 */
public class CNEManagerInvalidArgumentException extends CNEManagerException {

    public CNEManagerInvalidArgumentException() {
        super();
    }

    public CNEManagerInvalidArgumentException(String message) {
        super(message);
    }
}
