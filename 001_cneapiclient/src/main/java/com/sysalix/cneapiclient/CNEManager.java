package com.sysalix.cneapiclient;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import com.sysalix.cne.ICNEManager;

/**
 * CNE manager class implementation
 *
 */
public class CNEManager {

    private static String TAG = "CNEManager";

    private ICNEManager mCneService = null;
    private Context mContext = null;
    private String  mPackageName;

    // Define error codes
    private static final int CNE_RET_SUCCESS = 1000;
    private static final int CNE_RET_ERROR = -1;                /* < generic error */
    private static final int CNE_RET_BUSY = -2;                 /* < service busy */
    private static final int CNE_RET_INVALID_ARGS = -3;         /* < invalid arguments */
    private static final int CNE_RET_FEATURE_UNSUPPORTED = -4;  /* < this feature is not supported */
    private static final int CNE_RET_FILE_SIZE_TOO_LARGE = -5;  /* < file size too large */
    private static final int CNE_RET_PATH_ACCESS_DENIED = -6;   /* < file path access denied */
    private static final int CNE_RET_PATH_NAME_TOO_LONG = -7;   /* < file path is too long */
    private static final int CNE_RET_INVALID_VERSION = -8;      /* < supported version not found */

    /**
     * These are also the raw WQE states returned by the service and compared in getWQEEnabled.
     */
    private static final int CNE_FEATURE_OFF = 1;
    private static final int CNE_FEATURE_ON = 2;

    /**
     * CNE features supported
     *
     */
    public static final int WQE_FEATURE = 1;          /*< Wireless QoS Enhancement feature */

    /**
     * WQE feature flags
     *
     */
    public static final int WQE_FEATURE_ENABLED = 1;      /*< Checks if the feature is Enabled/Disabled */
    public static final int WQE_FEATURE_OFF     = CNE_FEATURE_OFF;          /*< Turn off Wireless QoS Enhancement */
    public static final int WQE_FEATURE_ON      = CNE_FEATURE_ON;           /*< Turn on Wireless QoS Enhancement */

    /**
     * IWLAN feature flags
     *
     */
    public static final int IWLAN_FEATURE = 2;
    public static final int IWLAN_FEATURE_ENABLED = 1;
    public static final int IWLAN_FEATURE_OFF = CNE_FEATURE_OFF;
    public static final int IWLAN_FEATURE_ON = CNE_FEATURE_ON;

    public static final int NSRM_FEATURE = 3;

    /**
     * NSRM feature flags
     *
     */
    public static final int NSRM_FEATURE_ENABLED = 1;      /*< Checks if the feature is Enabled/Disabled */

    /**
     * Enumerations for internal use
     *
     */
    private enum FeatureType {
        NSRM,
        WQE         /*< Wireless QoS Enhancement */
    };

    /**
     * Enumerations exposed to user space
     *
     */
    public enum NSRMFeatureSetType {
        OFF(1),
        SYNC_CONNECT_DNS(2),
        SYNC_CONNECT_DNS_WRITE(3);


	private final int value;

        private NSRMFeatureSetType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * These numbers differ from NSRMFeatureSetType: SYNC_CONNECT_DNS is 1 here but 2 there, so the
     * two enums cannot be converted by value.
     */
    public enum NSRMFeatureGetType {
        SYNC_CONNECT_DNS(1),
        SYNC_CONNECT_DNS_WRITE(2);

	private final int value;

        private NSRMFeatureGetType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Intent for CNE Broadcast
     *
     */
    public static final String CNE_PREFERENCE_CHANGED_ACTION = "com.sysalix.cne.CNE_PREFERENCE_CHANGED";

    /**
     * CNE Broadcast Intent Data
     *
     */
    public static final String EXTRA_FEATURE_ID = "cneFeatureId";
    public static final String EXTRA_FEATURE_PARAMETER = "cneFeatureParameter";
    public static final String EXTRA_PARAMETER_VALUE = "cneParameterValue";
    public static final int EXTRA_VALUE_UNKNOWN = -1001;

    /**
     * Version unknown
     *
     */
    public static final String VERSION_UNKNOWN = "unknown";

    /**
     * Operator policy type
     *
     */
    public static final int POLICY_TYPE_ANDSF = 1;
    public static final int POLICY_TYPE_NSRM = 2;

    /**
     * Default constructor CNEManager class
     *
     * @throws Exception
     */
    public CNEManager() throws Exception {
        // The service lookup runs without a context, so mContext and mPackageName stay null.
        try {
            loadCNEService();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Constructor for CNE manager class
     *
     * @param context
     * @throws CNEManagerInvalidArgumentException
     * @throws Exception
     */
    public CNEManager(Context context) throws Exception {
        // The null check must come before getPackageName, which identifies this client in every
        // service call.
        if (context != null)
            mContext = context;
        else
            throw new CNEManagerInvalidArgumentException("Context cannot be null");

        // Package name is passed to CnE to identify the client.
        // This API can only be called by system APPs.
        mPackageName = mContext.getPackageName();

        try {
            loadCNEService();
        } catch (Exception e) {
            throw e;
        }
    }

    /*
     * To load CNE service
     *
     */
    private void loadCNEService() throws Exception {
        try {
            mCneService = ICNEManager.Stub.asInterface(ServiceManager.getService("cneservice"));
        } catch (Exception e) {
            throw e;
        }

        // A missing service is only logged; the object is still built, and each checked call later
        // throws "cne service null".
        if (mCneService == null){
            Log.e(TAG, "CNE Service is not found");
        }
    }

    /*
     * Find out if the package has required capabilities to invoke this API
     *
     */
    private void checkPermissions() throws CNEManagerSecurityException {
        // Without a context (the no-argument constructor) the caller cannot be checked, so it is
        // rejected.
        if (mContext == null)
            throw new CNEManagerSecurityException ("No context to check the app!!");
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        // Updated system apps pass as well as apps on the system image; any other caller is
        // rejected before the service is contacted.
        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 &&
            (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
            throw new CNEManagerSecurityException ("Not a system app!!");

        return;
    }

    /*
     * Check if feature is enabled in device
     *
     */
    private void checkFeatureEnabled(FeatureType feature) throws CNEManagerFeatureUnsupportedException {
        boolean enabled = false;
        // The property is compared for exact values; with no property set it reads 0, so every
        // feature counts as unsupported.
        int featureConfig = SystemProperties.getInt("persist.cne.feature", 0);

        switch (feature) {
            case NSRM:
                // if persist.cne.feature is configured to 4 or 6,
                // this feature is considered as Enabled.
                enabled = (featureConfig == 4) || (featureConfig == 6);
                break;
            case WQE:
                // if persist.cne.feature is configured to 3 or 6,
                // this feature is considered as Enabled.
                enabled = (featureConfig == 3) || (featureConfig == 6);
                break;
            default:
                enabled = false;
                break;
        }

        if (enabled == false)
            throw new CNEManagerFeatureUnsupportedException();
    }

    /**
     * Get if NSRM is enabled/disabled
     *
     * @throws CNEManagerFeatureUnsupportedException
     */
    public boolean getNSRMEnabled(CNEManager.NSRMFeatureGetType feature) throws CNEManagerException {
        checkPermissions();
        checkFeatureEnabled(FeatureType.NSRM);
        return getNSRMFeatureEnabled(feature);
    }

    /*
     * Check if NSRM is enabled or not.
     *
     * @throws CNEManagerException
     */
    private boolean getNSRMFeatureEnabled(CNEManager.NSRMFeatureGetType feature) throws CNEManagerException {
        int rv = CNE_RET_ERROR;
        try {
            if (mCneService == null) {
                throw new CNEManagerException("cne service null");
            }
            rv = mCneService.getNSRMEnabled(mPackageName);
            // Known negative codes throw here, so only non-error replies reach the comparisons
            // below.
            mapErrorToException(rv);
            // The service answers with NSRMFeatureSetType numbers, not NSRMFeatureGetType ones: 3
            // means SYNC_CONNECT_DNS_WRITE, which also covers SYNC_CONNECT_DNS, so either query
            // type yields true.
            if (rv ==  CNEManager.NSRMFeatureSetType.SYNC_CONNECT_DNS_WRITE.value()) {
                if (feature != CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS_WRITE &&
                    feature != CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS)
                    return false;
                else
                    return true;
            }
            else if (rv ==  CNEManager.NSRMFeatureSetType.SYNC_CONNECT_DNS.value()) {
                if (feature != CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS)
                    return false;
                else
                    return true;
            } else {
                // OFF (1), and any other non-error reply, counts as disabled for every query type.
                return false;
            }
        } catch (CNEManagerException cne) {
            throw cne;
        } catch (RemoteException re) {
            Log.e(TAG, re.toString());
            throw new CNEManagerException(re.toString());
        } catch (SecurityException se) {
            // Unlike the other service calls, a SecurityException here is wrapped as a plain
            // CNEManagerException, not a CNEManagerSecurityException.
            throw new CNEManagerException(se.toString());
        } catch (Exception e) {
            throw new CNEManagerException(e.toString());
        }
    }

    /**
     * Enable or disable NSRM
     *
     * @param value
     * @throws CNEManagerException
     */
    public void setNSRMEnabled(CNEManager.NSRMFeatureSetType value) throws CNEManagerException {
        checkPermissions();
        checkFeatureEnabled(FeatureType.NSRM);
        setNSRMFeatureEnabled(value);
    }

    /*
     * Enable or disable NSRM
     *
     * @param feature
     *
     * @throws CNEManagerException
     */
    private void setNSRMFeatureEnabled(CNEManager.NSRMFeatureSetType feature) throws CNEManagerException {
        try {
            if (mCneService == null) {
                throw new CNEManagerException("cne service null");
            }
            // This call's result is discarded, so service-side error codes are not mapped to
            // exceptions.
            mCneService.setNSRMEnabled(feature.value(), mPackageName);
        } catch (RemoteException re) {
            Log.d(TAG, re.toString());
            throw new CNEManagerException(re.toString());
        } catch (CNEManagerException cne) {
            throw cne;
        } catch (SecurityException se) {
            throw new CNEManagerSecurityException(se.toString());
        } catch (Exception e) {
            throw new CNEManagerException(e.toString());
        }
    }

    /**
     * Get if WQE feature is enabled/disabled
     *
     */
    public boolean getWQEEnabled() throws CNEManagerException {
        boolean enabled = false;
        int ret = CNE_RET_ERROR;
        checkPermissions();
        checkFeatureEnabled(FeatureType.WQE);

        try {
            if (mCneService == null) {
                throw new CNEManagerException("cne service null");
            }
            ret = mCneService.getWQEEnabled(mPackageName);
            mapErrorToException(ret);
            // After error mapping, a reply other than 1 or 2 leaves the result false.
            if (ret == CNE_FEATURE_ON)
                enabled = true;
            else if (ret == CNE_FEATURE_OFF)
                enabled = false;
        } catch (RemoteException re) {
            Log.d(TAG, re.toString());
            throw new CNEManagerException(re.toString());
        } catch (CNEManagerException cne) {
            throw cne;
        } catch (SecurityException se) {
            throw new CNEManagerSecurityException(se.toString());
        } catch (Exception e) {
            throw new CNEManagerException(e.toString());
        }

        return enabled;
    }

    /**
     * Enable or disable wireless QoS enhancement
     *
     * @param value
     */
    public void setWQEEnabled(boolean value) throws CNEManagerException {
        int ret = CNE_RET_ERROR;

        checkPermissions();
        checkFeatureEnabled(FeatureType.WQE);

        try {
            if (mCneService == null) {
                throw new CNEManagerException("cne service null");
            }
            ret = mCneService.setWQEEnabled(value, mPackageName);
            mapErrorToException(ret);
        } catch (RemoteException re) {
            Log.d(TAG, re.toString());
            throw new CNEManagerException(re.toString());
        } catch (CNEManagerException cne) {
            throw cne;
        } catch (SecurityException se) {
            throw new CNEManagerSecurityException(se.toString());
        } catch (Exception e) {
            throw new CNEManagerException(e.toString());
        }
    }

    /**
     * Notes: 1. This API is to get if IWLAN feature is enabled.
     *
     * Return Values: If enabled, true else false.
     * 1. boolean
     *
     */
    public boolean getIWLANEnabled() {
        // No permission or feature check is made here; a missing service or any exception gives
        // false.
        boolean ret = false;

        try {
            if (mCneService != null)
                ret = mCneService.getIWLANEnabled(mPackageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Notes: 1. This API is to Enable/disable IWLAN feature.
     *
     * Parameters: must be one of the following values
     * 1. True, to Enable IWLAN feature
     * 2. False. to Disable IWLAN feature
     *
     */
    public void setIWLANEnabled(boolean value) {

        // Errors are only printed; with no service the call does nothing, and the caller cannot
        // tell either case from success.
        try {
            if (mCneService != null)
                mCneService.setIWLANEnabled(value, mPackageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notes: 1. This API is to update the Operator Policy File.
     *
     * Parameters:
     * 1. String path to Policy XML file
     *
     * Return value: true = success, else fail.
     *
     */
    public boolean updateOperatorPolicy(String filepath) {
        try {
            // Any CNEManagerException, including the security and unsupported-feature subtypes,
            // becomes a false return.
            updatePolicy (POLICY_TYPE_ANDSF, filepath);
            return true;
        } catch (CNEManagerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Update operator policy
     *
     * @param policyType
     * @param filepath
     * @throws CNEManagerInvalidArgumentException
     * @throws CNEManagerFeatureUnsupportedException
     * @throws CNEManagerSecurityException
     * @throws CNEManagerException
     */
    public void updatePolicy(int policyType, String filepath) throws CNEManagerException {
        int retVal = CNE_RET_ERROR;
        checkPermissions();

        // Policy types other than ANDSF and NSRM skip the feature check and are passed to the
        // service unchanged.
        if (policyType == POLICY_TYPE_ANDSF) {
            checkFeatureEnabled(FeatureType.WQE);
        }
        if (policyType == POLICY_TYPE_NSRM) {
            checkFeatureEnabled(FeatureType.NSRM);
        }

        Log.d(TAG, "Trying to update policy "+policyType+" at "+filepath);
        try {
            if (mCneService == null) {
                throw new CNEManagerException("cne service null");
            }
            retVal = mCneService.updatePolicy(policyType, filepath, mPackageName);
        } catch (RemoteException re) {
            Log.d(TAG, re.toString());
            throw new CNEManagerException(re.toString());
        } catch (CNEManagerException cne) {
            throw cne;
        } catch (SecurityException se) {
            throw new CNEManagerSecurityException(se.toString());
        } catch (Exception e) {
            throw new CNEManagerException(e.toString());
        }

        // Error mapping runs after the try, so its typed exceptions reach the caller directly.
        mapErrorToException(retVal);

        return;
    }

    /**
     * Get operator policy version
     *
     * @param policyType
     * @return current supported policy version
     * @throws CNEManagerFeatureUnsupportedException
     * @throws CNEManagerException
     * @throws CNEManagerSecurityException
     */
    public String getPolicyVersion(int policyType) throws CNEManagerException {
        int retVal = CNE_RET_ERROR;
        checkPermissions();

        if (policyType == POLICY_TYPE_ANDSF) {
            checkFeatureEnabled(FeatureType.WQE);
        }
        if (policyType == POLICY_TYPE_NSRM) {
            checkFeatureEnabled(FeatureType.NSRM);
        }

        try {
            if (mCneService == null) {
                throw new CNEManagerException("cne service null");
            }
            retVal = mCneService.getPolicyVersion(policyType, mPackageName);
        } catch (RemoteException re) {
            Log.d(TAG, re.toString());
            throw new CNEManagerException(re.toString());
        } catch (CNEManagerException cne) {
            throw cne;
        } catch (SecurityException se) {
            throw new CNEManagerSecurityException(se.toString());
        } catch (Exception e) {
            throw new CNEManagerException(e.toString());
        }

        // Negative codes listed in mapErrorToException throw; any other negative, such as -9,
        // falls through and returns "unknown".
        if (retVal <= CNE_RET_ERROR) {
            mapErrorToException(retVal);
            return VERSION_UNKNOWN;
        }

        // Zero and every positive value are treated as a version, so 0 becomes "0.0".
        return convertVersionToString(retVal);
    }

    /*
     * Convert an integer type version number to string.
     */
    private String convertVersionToString(int intVersion) {
        // Two decimal digits hold the minor number and it is not zero-padded: 203 gives "2.3", 210
        // gives "2.10", 5 gives "0.5".
        int major = intVersion / 100;
        int minor = intVersion % 100;
        return Integer.toString(major) + "." + Integer.toString(minor);
    }

    /*
     * Define a function to map error code to exception.
     */
    private void mapErrorToException(int err) throws CNEManagerException {
        // Any value not listed returns normally, including CNE_RET_SUCCESS and the feature states
        // 1 and 2, so callers may pass positive results through it before reading them.
        switch (err) {
            case CNE_RET_ERROR: throw new CNEManagerException();
            case CNE_RET_BUSY: throw new CNEManagerBusyException();
            case CNE_RET_INVALID_ARGS: throw new CNEManagerInvalidArgumentException();
            case CNE_RET_FEATURE_UNSUPPORTED: throw new CNEManagerFeatureUnsupportedException();
            case CNE_RET_FILE_SIZE_TOO_LARGE: throw new CNEManagerInvalidArgumentException("File Size is too large");
            case CNE_RET_PATH_ACCESS_DENIED: throw new CNEManagerInvalidArgumentException("File Path access deined");
            case CNE_RET_PATH_NAME_TOO_LONG: throw new CNEManagerInvalidArgumentException("File Path is too long");
            case CNE_RET_INVALID_VERSION: throw new CNEManagerFeatureUnsupportedException("Supported version not found");
            default: return;
        }
    }
}
