/*
 * Stand-in for the CNE service's interface, which ships on the device in
 * /system/framework/com.sysalix.cne.jar and not with this library. It holds only the members that
 * CNEManager calls, in both of its call forms: one with the caller's package name as the last
 * argument, and one without it, where every get answers an int.
 */
package com.sysalix.cne;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICNEManager extends IInterface {

    int setWQEEnabled(boolean enable, String packageName) throws RemoteException;

    int getWQEEnabled(String packageName) throws RemoteException;

    int setIWLANEnabled(boolean enable, String packageName) throws RemoteException;

    boolean getIWLANEnabled(String packageName) throws RemoteException;

    int setNSRMEnabled(int mode, String packageName) throws RemoteException;

    int getNSRMEnabled(String packageName) throws RemoteException;

    int updatePolicy(int policyType, String path, String packageName) throws RemoteException;

    int getPolicyVersion(int policyType, String packageName) throws RemoteException;

    int setWQEEnabled(boolean enable) throws RemoteException;

    int getWQEEnabled() throws RemoteException;

    int setIWLANEnabled(boolean enable) throws RemoteException;

    int getIWLANEnabled() throws RemoteException;

    int setNSRMEnabled(int mode) throws RemoteException;

    int getNSRMEnabled() throws RemoteException;

    int updatePolicy(int policyType, String path) throws RemoteException;

    int getPolicyVersion(int policyType) throws RemoteException;

    /** The service side: a binder that is its own interface. */
    abstract class Stub extends Binder implements ICNEManager {

        private static final String DESCRIPTOR = "com.sysalix.cne.ICNEManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null for a null binder or one of another interface. */
        public static ICNEManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface service = binder.queryLocalInterface(DESCRIPTOR);
            return service instanceof ICNEManager ? (ICNEManager) service : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
