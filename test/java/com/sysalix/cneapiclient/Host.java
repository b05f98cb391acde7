package com.sysalix.cneapiclient;

import android.content.pm.ApplicationInfo;
import android.os.SystemProperties;

import com.sysalix.cne.CNEService;
import com.sysalix.cne.ICNEManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** Does the device's part: serves cneservice, enables WQE and NSRM, and makes the app a system app. */
final class Host {

    private Host() {
    }

    static CNEService start() {
        CNEService service = new CNEService();
        ShadowServiceManager.addBinderService("cneservice", ICNEManager.class, service);
        SystemProperties.set("persist.cne.feature", "6");
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        return service;
    }
}
