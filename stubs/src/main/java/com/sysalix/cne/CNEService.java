/*
 * Stand-in for the device's CNE service, registered as "cneservice". It keeps the feature states
 * and loads operator policy files from their paths, answering both call forms of ICNEManager.
 */
package com.sysalix.cne;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CNEService extends ICNEManager.Stub {

    private static final int SUCCESS = 1000;
    private static final int INVALID_ARGS = -3;
    private static final int FILE_SIZE_TOO_LARGE = -5;
    private static final int PATH_ACCESS_DENIED = -6;
    private static final int PATH_NAME_TOO_LONG = -7;
    private static final int INVALID_VERSION = -8;

    private static final int OFF = 1;
    private static final int ON = 2;
    private static final int POLICY_TYPE_ANDSF = 1;
    private static final int POLICY_TYPE_NSRM = 2;
    private static final int MAX_PATH_LENGTH = 255;
    private static final long MAX_FILE_SIZE = 64 * 1024;
    private static final Pattern VERSION = Pattern.compile("version=\"(\\d{1,7})\\.(\\d{1,2})\"");

    private int wqeState = OFF;
    private int iwlanState = OFF;
    private int nsrmMode = OFF;
    private final Map<Integer, Integer> policyVersions = new HashMap<>();

    // The package name only identifies the caller.

    @Override
    public int setWQEEnabled(boolean enable, String packageName) {
        return setWQEEnabled(enable);
    }

    @Override
    public int getWQEEnabled(String packageName) {
        return getWQEEnabled();
    }

    @Override
    public int setIWLANEnabled(boolean enable, String packageName) {
        return setIWLANEnabled(enable);
    }

    @Override
    public boolean getIWLANEnabled(String packageName) {
        return getIWLANEnabled() == ON;
    }

    @Override
    public int setNSRMEnabled(int mode, String packageName) {
        return setNSRMEnabled(mode);
    }

    @Override
    public int getNSRMEnabled(String packageName) {
        return getNSRMEnabled();
    }

    @Override
    public int updatePolicy(int policyType, String path, String packageName) {
        return updatePolicy(policyType, path);
    }

    @Override
    public int getPolicyVersion(int policyType, String packageName) {
        return getPolicyVersion(policyType);
    }

    @Override
    public synchronized int setWQEEnabled(boolean enable) {
        wqeState = enable ? ON : OFF;
        return SUCCESS;
    }

    @Override
    public synchronized int getWQEEnabled() {
        return wqeState;
    }

    @Override
    public synchronized int setIWLANEnabled(boolean enable) {
        iwlanState = enable ? ON : OFF;
        return SUCCESS;
    }

    @Override
    public synchronized int getIWLANEnabled() {
        return iwlanState;
    }

    /** 1 off, 2 SYNC_CONNECT_DNS, 3 SYNC_CONNECT_DNS_WRITE. */
    @Override
    public synchronized int setNSRMEnabled(int mode) {
        nsrmMode = mode;
        return SUCCESS;
    }

    @Override
    public synchronized int getNSRMEnabled() {
        return nsrmMode;
    }

    /** Reads the policy file and keeps its version="MAJOR.MINOR" as MAJOR*100+MINOR. */
    @Override
    public synchronized int updatePolicy(int policyType, String path) {
        if (path == null || path.isEmpty() || !isPolicyType(policyType)) {
            return INVALID_ARGS;
        }
        if (path.length() > MAX_PATH_LENGTH) {
            return PATH_NAME_TOO_LONG;
        }
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return PATH_ACCESS_DENIED;
        }
        if (file.length() > MAX_FILE_SIZE) {
            return FILE_SIZE_TOO_LARGE;
        }
        String policy;
        try {
            policy = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return PATH_ACCESS_DENIED;
        }
        Matcher version = VERSION.matcher(policy);
        if (!version.find()) {
            return INVALID_VERSION;
        }
        policyVersions.put(policyType,
                Integer.parseInt(version.group(1)) * 100 + Integer.parseInt(version.group(2)));
        return SUCCESS;
    }

    @Override
    public synchronized int getPolicyVersion(int policyType) {
        if (!isPolicyType(policyType)) {
            return INVALID_ARGS;
        }
        return policyVersions.getOrDefault(policyType, INVALID_VERSION);
    }

    private static boolean isPolicyType(int policyType) {
        return policyType == POLICY_TYPE_ANDSF || policyType == POLICY_TYPE_NSRM;
    }
}
