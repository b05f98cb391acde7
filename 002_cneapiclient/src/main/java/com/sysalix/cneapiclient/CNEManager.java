package com.sysalix.cneapiclient;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class provide APIs to enable or disable CNE features.
 *
 */
public class CNEManager {

    private static String TAG = "CNEManager";

    private Class mCneManagerClass = null;
    private Object mCneService = null;

    private Method mWQEGetMethod = null;
    private Method mWQESetMethod = null;
    private Method mIWLANGetMethod = null;
    private Method mIWLANSetMethod = null;
    private Method mNSRMGetMethod = null;
    private Method mNSRMSetMethod = null;

    private Method mUpdatePolMethod = null;
    private Method mGetPolVersionMethod = null;

    private Context mContext = null;

    // Used internally for communication between CNEManager and CNE service
    private static final int CNE_RET_SUCCESS =  1000;
    // Internal error communication with cnd.
    private static final int CNE_RET_ERROR   = -1;
    // Error caused by another request being ongoing.
    private static final int CNE_RET_BUSY    = -2;
    // Error resulting from invalid argument(s) provided to the API.
    private static final int CNE_RET_INVALID_ARGS = -3;
    // Feature is unsupported by the platform
    private static final int CNE_RET_FEATURE_UNSUPPORTED = -4;


    // error caused by file size larger than max size
    private static final int CNE_RET_FILE_SIZE_TOO_LARGE  = -5;
    // error caused by file path access denied
    private static final int CNE_RET_PATH_ACCESS_DENIED   = -6;
    // error caused by file path name too long
    private static final int CNE_RET_PATH_NAME_TOO_LONG   = -7;
    // error caused by no valid version found in file
    private static final int CNE_RET_INVALID_VERSION      = -8;

    //---------------- Feature states for internal/external interactions -----------------------

    // Feature state reported as disabled by the CNE service
    private static final int CNE_FEATURE_OFF = 1;
    // Feature state reported as enabled by the CNE service
    private static final int CNE_FEATURE_ON  = 2;

    // --------------- WQE specific integers ----------------------------------------

    // Feature type
    public static final int WQE_FEATURE        = 1;
    // The feature is disabled.
    public static final int WQE_FEATURE_OFF    = CNE_FEATURE_OFF;
    // The feature is enabled.
    public static final int WQE_FEATURE_ON     = CNE_FEATURE_ON;
    // The feature is running.
    public static final int WQE_FEATURE_ENABLED= 1;

    // --------------- IWLAN specific integers ----------------------------------------

    // Feature type
    public static final int IWLAN_FEATURE        = 2;
    // The feature is disabled.
    public static final int IWLAN_FEATURE_OFF    = CNE_FEATURE_OFF;
    // The feature is enabled.
    public static final int IWLAN_FEATURE_ON     = CNE_FEATURE_ON;
    // The feature is running.
    public static final int IWLAN_FEATURE_ENABLED= 1;

    // --------------- NSRM features ----------------------------------------
    public static final int NSRM_FEATURE = 3;
    public static final int NSRM_FEATURE_ENABLED = 1;

    // NSRM feature types that can be set.
    public static enum NSRMFeatureSetType {
        // Feature disabled
        OFF (1),
        // Enable SYNC Connect DNS feature
        SYNC_CONNECT_DNS (2);

        // Store the associated integer value for each feature.
        private final int value;

        private NSRMFeatureSetType(int value) {
            this.value = value;
        }

        /**
         * This integer is what setNSRMFeatureEnabled sends to the service.
         */
        public int value() { return this.value; }
    }

    // NSRM feature types that can be queried.
    public static enum NSRMFeatureGetType {
        // Query SYNC Connect DNS feature
        SYNC_CONNECT_DNS (1);

        // Store the associated integer value for each feature.
        private final int value;

        private NSRMFeatureGetType(int value) {
            this.value = value;
        }

        /**
         * This value is used only to pick the enum. The service's get call takes no argument.
         */
        public int value() { return this.value; }
    }

    //---------------CNE features ---------------------

    private enum FeatureType{NSRM, WQE}

    //------- Global CNE preference.
    // CNE preference broadcast.
    public static final String CNE_PREFERENCE_CHANGED_ACTION = "com.sysalix.cne.CNE_PREFERENCE_CHANGED";
    // The preference id that needs to be changed.
    public static final String EXTRA_FEATURE_ID = "cneFeatureId";
    // The feature parameter that needs to be changed.
    public static final String EXTRA_FEATURE_PARAMETER = "cneFeatureParameter";
    // The updated value.
    public static final String EXTRA_PARAMETER_VALUE = "cneParameterValue";

    // The constant value to be used when a service was not updated at all.
    public static final int EXTRA_VALUE_UNKNOWN = -1001;

    // Feature versions
    // Constant used to specify that version cannot be retrieved
    public static final String VERSION_UNKNOWN = "unknown";

    // CNE data support
    public static final int POLICY_TYPE_ANDSF = 1;
    public static final int POLICY_TYPE_NSRM  = 2;

    /**
     * Constructor that takes no context.
     */
    public CNEManager() throws Exception{
        try {
            loadCNEService();
            loadMethods();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Primary constructor.
     * @param context
     */
    public CNEManager(Context context) throws Exception {
        // A null context is rejected before any service lookup, so no binder work happens on bad
        // input.
        if (context != null){
            mContext = context;
        } else {
            throw new CNEManagerInvalidArgumentException("Context cannot be null");
        }
        try {
            loadCNEService();
            loadMethods();
        } catch (Exception e) {
            throw e;
        }
    }

    private void loadMethods() throws Exception {
        try {
            // If the class could not be loaded, every Method field stays null. Each public call
            // then falls back to its unavailable path.
            if (mCneManagerClass == null) {
                Log.e(TAG, "Cne preference interface is not accessible.");
                return;
            }

            // WQE
            // Set method
            mWQESetMethod = mCneManagerClass.getDeclaredMethod("setWQEEnabled", boolean.class);
            if (mWQESetMethod == null) {
                Log.e(TAG, "Cne preference interface is not accessible.");
                return;
            }
            // Get method
            mWQEGetMethod = mCneManagerClass.getDeclaredMethod("getWQEEnabled");
            if (mWQEGetMethod == null) {
                Log.e(TAG, "Cne preference interface is not accessible.");
                return;
            }

            // IWLAN
            // Set method
            mIWLANSetMethod = mCneManagerClass.getDeclaredMethod("setIWLANEnabled", boolean.class);
            if (mIWLANSetMethod == null) {
                Log.e(TAG, "Cne preference interface is not accessible.");
                return;
            }
            // Get method
            mIWLANGetMethod = mCneManagerClass.getDeclaredMethod("getIWLANEnabled");
            if (mWQEGetMethod == null) {
                Log.e(TAG, "Cne preference interface is not accessible.");
                return;
            }
            // NSRM
            mNSRMSetMethod = mCneManagerClass.getDeclaredMethod("setNSRMEnabled", int.class);
            if (mNSRMSetMethod == null) {
                Log.e(TAG, "Cne preference interface is not accessible.");
                return;
            }
            // Get method
            mNSRMGetMethod = mCneManagerClass.getDeclaredMethod("getNSRMEnabled");
            if (mNSRMGetMethod == null) {
                Log.e(TAG, "Cne preference interface is not accessible.");
                return;
            }

            // UPDATE POLICY
            mUpdatePolMethod = mCneManagerClass.getDeclaredMethod("updatePolicy",
                    new Class[] {int.class , String.class});
            if (mUpdatePolMethod == null) {
                Log.e(TAG, "Cne UpdatePolicy interface is not accessible.");
                return;
            }
            // GET POLVERSION
            mGetPolVersionMethod = mCneManagerClass.getDeclaredMethod("getPolicyVersion", int.class);
            if (mGetPolVersionMethod == null) {
                Log.e(TAG, "Cne GetPolVersion interface is not accessible.");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw e;
        }
    }


    private void loadCNEService() throws Exception {
        // When no binder is registered, mCneService and mCneManagerClass stay null and
        // construction still succeeds. After that, getters return false, setters do nothing, and
        // the policy calls throw.
        IBinder cneService = ServiceManager.getService("cneservice");
        if (cneService != null) {
            try {
                // When obtained from get service, it needs to be converted to ICNEManager object.
                PathClassLoader cneClassLoader =
                        new PathClassLoader("/system/framework/com.sysalix.cne.jar",
                        ClassLoader.getSystemClassLoader());

                mCneManagerClass = cneClassLoader.loadClass("com.sysalix.cne.ICNEManager");
                if (mCneManagerClass == null) {
                    Log.e(TAG, "com.sysalix.cne.ICNEManager class is not found in cne library.");
                    return;
                }

                Class cneStubClass = cneClassLoader.loadClass("com.sysalix.cne.ICNEManager$Stub");
                if (cneStubClass == null) {
                    Log.e(TAG, "ICNEManager$Stub class is not found in cne library.");
                    return;
                }

                Method asInterfaceMethod = cneStubClass.getDeclaredMethod("asInterface",
                        new Class[] {IBinder.class});
                if (asInterfaceMethod == null) {
                    Log.e(TAG, "Method asInterface is not fount in ICNEManager$Stub class.");
                    return;
                }

                // Invoke ICNEManager$Stub.asInterface(binder)
                mCneService = asInterfaceMethod.invoke(null,
                        new Object[]{cneService});

                if (mCneService == null) {
                    Log.e(TAG, "Failed to get CNEService as interface.");
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception happened: " + e.toString());
                throw e;
            }
        } else {
            Log.d(TAG, "CNE service is not found.");
        }
    }

    private boolean getFeatureEnabled(final Method getMethod) throws CNEManagerException{
        try{
            // With no service or no resolved method the call reports false instead of failing, so
            // callers cannot tell unavailable apart from disabled.
            if (mCneService == null || getMethod == null) {
                Log.d(TAG, "CNE preference interface is not available.");
                return false;
            }

            Object result = getMethod.invoke(mCneService);
            if (result instanceof Integer) {
                int rv = (Integer)result;
                mapErrorToException(rv);
                // Only CNE_FEATURE_ON (2) means enabled. CNE_FEATURE_OFF and any other non-error
                // value read as false.
                return (rv == CNE_FEATURE_ON);
            } else {
                 Log.e(TAG, "Return value of getFeatureEnabled method has unexpected type.");
                 return false;
            }
        }catch(CNEManagerException cne){
            throw cne; 
        }
        catch(Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new CNEManagerException();
        }
    }

    private boolean getNSRMFeatureEnabled(final Method getMethod, NSRMFeatureGetType feature) throws CNEManagerException {
        try {
            if (mCneService == null || getMethod == null) {
                Log.d(TAG, "CNE preference interface is not available.");
                return false;
            }

            Object result = getMethod.invoke(mCneService);
            if (result instanceof Integer) {
                int rv = (Integer)result;
                mapErrorToException(rv);
                // Error codes throw first. Only a service result equal to SYNC_CONNECT_DNS's set
                // value (2), not its get value (1), can yield true, and then only when
                // SYNC_CONNECT_DNS is the queried feature.
                if (rv != NSRMFeatureSetType.SYNC_CONNECT_DNS.value()) {
                    return false;
                }
                return feature == NSRMFeatureGetType.SYNC_CONNECT_DNS ? true : false;

            } else {
                Log.e(TAG, "Return value of getNSRMFeatureEnabled method has unexpected type.");
                return false;
            }
        } catch(CNEManagerException cne){
            throw cne;
        } catch(Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new CNEManagerException();
        }
    }

    private void setNSRMFeatureEnabled(NSRMFeatureSetType feature, final Method setMethod) throws CNEManagerException {
        try {
            if (mCneService == null || setMethod == null) {
                Log.d(TAG, "CNE preference interface is not available.");
                return;
            }

            // The int value crosses to the service. The return value is not examined, so failure
            // shows only when the invocation throws.
            setMethod.invoke(mCneService, feature.value());
            return;
        } catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new CNEManagerException();
        }
    }

    /**
     * Allows to Enable/Disable different CNE services
     * @param value
     * @param setMethod
     * @throws CNEManagerException
     */
    private void setFeatureEnabled(Object value, final Method setMethod) throws CNEManagerException{
        // Boolean and Integer arrive autoboxed and are passed as-is. A non-Integer return is only
        // logged and is not treated as an error.
        try{
            if (mCneService == null || setMethod == null) {
                Log.d(TAG, "CNE preference interface is not available.");
                return;
            }

            // Any other argument type is dropped silently after logging, and the service is not
            // invoked.
            if((value instanceof Integer) || (value instanceof Boolean)){
                Object result = setMethod.invoke(mCneService, value);
                if (result instanceof Integer) {
                    int rv = (Integer)result;
                    mapErrorToException(rv);
                } else {
                    Log.e(TAG, "Return value of get method has unexpected type.");
                }
            } else {
                Log.e(TAG, "Passing non-boolean non-integer parameter to setFeatureEnabled.");
                return;
            }
        }catch(CNEManagerException cne){
            throw cne;
        }
        catch (Exception e) {
            Log.e(TAG, "Exception happened: " + e.toString());
            throw new CNEManagerException();
        }
    }


    private void checkPermissions() throws CNEManagerSecurityException {
        // Only the context constructor sets mContext; without it the caller cannot be checked and
        // is rejected. It passes when either the system flag or the updated-system-app flag is set.
        if (mContext == null) {
            throw new CNEManagerSecurityException("No context to check the app!!");
        }
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) &&
                ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0){
            throw new CNEManagerSecurityException("Not a system app!!");
        }
    }

    private void checkFeatureEnabled(FeatureType feature)throws CNEManagerFeatureUnsupportedException{
        // A missing property reads as 0, so both features are unsupported. WQE passes only on 3 or
        // 6 and NSRM only on 4 or 6, which makes 6 the one value that allows both.
        int value = SystemProperties.getInt("persist.cne.feature", 0);
        boolean enabled = false;
        switch (feature) {
            case NSRM:
                enabled = (value == 4 || value == 6);
                break;
            case WQE:
                enabled = (value == 3 || value == 6);
                break;
            default:
                enabled = false;
        }

        if(!enabled){
            throw new CNEManagerFeatureUnsupportedException();
        }
    }

    /**
     * NSRM specific API
     * Allow application to check whether NSRM feature is enabled
     * @param feature define in NSRMFeatureGetType
     * @return enbled
     * @throws CNEManagerException
     */
    public boolean getNSRMEnabled(NSRMFeatureGetType feature) throws CNEManagerException {
        // The permission check runs before the feature-property check. A non-system caller
        // therefore gets a security exception even where the feature is unsupported.
        checkPermissions();
        checkFeatureEnabled(FeatureType.NSRM);
        return getNSRMFeatureEnabled(mNSRMGetMethod, feature);
    }

    public void setNSRMEnabled(NSRMFeatureSetType value) throws CNEManagerException {
        checkPermissions();
        checkFeatureEnabled(FeatureType.NSRM);
        setNSRMFeatureEnabled(value, mNSRMSetMethod);
    }

    public boolean getWQEEnabled() throws CNEManagerException{
        checkPermissions();
        checkFeatureEnabled(FeatureType.WQE);
        return getFeatureEnabled(mWQEGetMethod);
    }

    /**
     *
     * @param value
     * @throws CNEManagerException
     */
    public void setWQEEnabled(boolean value) throws CNEManagerException{
        checkPermissions();
        checkFeatureEnabled(FeatureType.WQE);
        setFeatureEnabled(value, mWQESetMethod);
    }

    /**
     *
     * @return wlanStatus, false if it cannot be retrieved
     */
    public boolean getIWLANEnabled() {
        // Unlike WQE and NSRM, IWLAN checks no feature property. Every CNEManagerException is
        // swallowed here and reported as false.
        try {
            return getIWLANStatus();
        } catch (CNEManagerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     *
     * @return wlanStatus
     * @throws CNEManagerException
     */
    private boolean getIWLANStatus() throws CNEManagerException{
        checkPermissions();
        return getFeatureEnabled(mIWLANGetMethod);
    }

    /**
    *
    * @param value
    */
    public void setIWLANEnabled(boolean value) {
        // Failures, including a permission failure, are only printed, so the caller gets no signal
        // that the set did not happen.
        try {
            setIWLANStatus(value);
        } catch (CNEManagerException e) {
            e.printStackTrace();
        }
    }

    private void setIWLANStatus(boolean value) throws CNEManagerException{
        checkPermissions();
        setFeatureEnabled(value, mIWLANSetMethod);
    }

    /**
     * Allow a network app to update the ANDSF policy.
     * After successful update of policy, API returns true.
     *
     * @param filepath  -- The absolute path of new policy file.
     * @return a boolean to indicate the status of update operation.
     */

    public boolean updateOperatorPolicy(String filepath){
        // Any CNEManagerException from updatePolicy, including permission and unsupported-feature
        // cases, becomes false.
        try {
            updatePolicy(POLICY_TYPE_ANDSF, filepath);
            return true;
        } catch (CNEManagerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Allow a network app to update the policy.
     * Throws an exception if the update fails.
     *
     * @param policyType type of the policy we want to update
     * @param filepath  -- The absolute path of new policy file.
     * @throws CNEManagerException
     */
    public void updatePolicy(int policyType, String filepath) throws CNEManagerException{
        checkPermissions();
        // Policy types other than ANDSF and NSRM skip the feature-property check and go straight
        // to the service.
        if(policyType == POLICY_TYPE_ANDSF){
            checkFeatureEnabled(FeatureType.WQE);
        }

        if(policyType == POLICY_TYPE_NSRM){
            checkFeatureEnabled(FeatureType.NSRM);
        }
        // Starting at CNE_RET_ERROR means an unavailable service, a caught reflection exception or
        // a non-Integer result all end in a plain CNEManagerException. Any code outside the switch
        // counts as success.
        int retVal = CNE_RET_ERROR;

        Log.d(TAG, "Trying to update policy " + policyType + " at " + filepath);

        try {
            if (mCneService == null || mUpdatePolMethod == null) {
                Log.d(TAG, "CNE UpdatePolicy interface is not available.");
            } else {
                Object result = mUpdatePolMethod.invoke(mCneService,
                                                        new Object[]{policyType, filepath});
                if (result instanceof Integer) {
                    retVal = (Integer)result;
                } else {
                    Log.e(TAG, "Return value of updatePolicy method has " +
                               "unexpected type.");
                }
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException happened: " + e.toString());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException happened: " + e.toString());
        }

        //We pass retVal to mapErrorToException to generate a corresponding exception
        mapErrorToException(retVal);
    }

    /**
     * Allow a network app to get the policy version
     *
     * @param policyType type of the policy we want to check version
     * @return the policy version as "major.minor", or VERSION_UNKNOWN.
     * @throws CNEManagerException
     */
    public String getPolicyVersion(int policyType) throws CNEManagerException{
        checkPermissions();
        if(policyType == POLICY_TYPE_ANDSF){
            checkFeatureEnabled(FeatureType.WQE);
        }

        if(policyType == POLICY_TYPE_NSRM){
            checkFeatureEnabled(FeatureType.NSRM);
        }

        int retVal = CNE_RET_ERROR;
        try {
            if (mCneService == null || mGetPolVersionMethod == null) {
                Log.d(TAG, "CNE getPolicyVersion interface is not available.");
            } else {
                Object result = mGetPolVersionMethod.invoke(mCneService, new Object[]{policyType});
                if (result instanceof Integer) {
                    retVal = (Integer)result;
                } else {
                    Log.e(TAG, "Return value of getPolicyVersion method has unexpected type.");
                }
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException happened: " + e.toString());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "InvocationTargetException happened: " + e.toString());
        }

        // Negative codes from -1 to -8 throw, and so does an unavailable service, which leaves -1.
        // Codes below -8 match no case and fall through to VERSION_UNKNOWN.
        if (retVal <= CNE_RET_ERROR) {
            mapErrorToException(retVal);
            return VERSION_UNKNOWN;
        } else {
            return convertVersionToString(retVal);
        }
    }

    private String convertVersionToString(int intVersion){
        // Versions are packed as major*100+minor. For example 203 gives "2.3" and 210 gives
        // "2.10", since the minor part is not zero-padded. Zero gives "0.0".
        int major = intVersion/100;
        int minor = intVersion%100;
        return Integer.toString(major) + "." + Integer.toString(minor);
    }

    /**
     * Helper to map integers values returned by low level interfaces to CNEManagerException
     * @param err  -- low level returned erro value
     * @throws CNEManagerException
     */
    private void mapErrorToException(int err) throws CNEManagerException {
        switch(err){
            case CNE_RET_ERROR:
                throw new CNEManagerException();
            case CNE_RET_BUSY:
                throw new CNEManagerBusyException();
            case CNE_RET_INVALID_ARGS:
                throw new CNEManagerInvalidArgumentException();
            case CNE_RET_FEATURE_UNSUPPORTED:
                throw new CNEManagerFeatureUnsupportedException();
            case CNE_RET_FILE_SIZE_TOO_LARGE:
                throw new CNEManagerInvalidArgumentException("File Size is too large");
            case CNE_RET_PATH_ACCESS_DENIED:
                throw new CNEManagerInvalidArgumentException("File Path access deined");
            case CNE_RET_PATH_NAME_TOO_LONG:
                throw new CNEManagerInvalidArgumentException("File Path is too long");
            case CNE_RET_INVALID_VERSION:
                throw new CNEManagerFeatureUnsupportedException("Supported version not found");
            // CNE_RET_SUCCESS, positive version values and any negative code below -8 fall through
            // here without an exception.
            default:
                // CNE_RET_SUCCESS or specific positive values are not errors.
        }
    }
}
