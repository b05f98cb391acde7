package com.sysalix.cneapiclient;

/**
 * Thrown when the device does not support the feature, or a policy file holds no supported version.
 */
public class CNEManagerFeatureUnsupportedException extends CNEManagerException {

    public CNEManagerFeatureUnsupportedException() {
        super();
    }

    public CNEManagerFeatureUnsupportedException(String message) {
        super(message);
    }
}
