/*
 * Runs under Robolectric against the CNEService that Host.start registers, and keeps that service
 * so tests can read and set its state directly. The tests pin two behaviors. With cneservice
 * unavailable, setters return quietly and getters answer false. For a non-system app, an IWLAN set
 * leaves the service OFF, and the get answers false even after the service is switched on.
 */
package com.sysalix.cneapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.sysalix.cne.CNEService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** What 002, which calls ICNEManager by reflection, does differently from 001. */
@RunWith(RobolectricTestRunner.class)
public class ReflectionBindingTest {

    private CNEService service;
    private Context context;

    @Before
    public void setUp() {
        service = Host.start();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void withNoServiceGettersAnswerFalseAndSettersDoNothing() throws Exception {
        // Set before the manager is built, so that manager finds no service; none of the calls
        // below is expected to throw.
        ShadowServiceManager.setServiceAvailability("cneservice", false);
        CNEManager unbound = new CNEManager(context);
        unbound.setWQEEnabled(true);
        assertFalse(unbound.getWQEEnabled());
        unbound.setNSRMEnabled(CNEManager.NSRMFeatureSetType.SYNC_CONNECT_DNS);
        assertFalse(unbound.getNSRMEnabled(CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS));
    }

    @Test
    public void iwlanIsDeniedToOtherApps() throws Exception {
        CNEManager manager = new CNEManager(context);
        context.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_SYSTEM;
        manager.setIWLANEnabled(true);
        // Reads the service's raw state: it must still be IWLAN_FEATURE_OFF, so the manager's set
        // never reached the service.
        assertEquals(CNEManager.IWLAN_FEATURE_OFF, service.getIWLANEnabled());
        // Turning the service on directly shows that the false below comes from the manager
        // refusing the app, not from the service state.
        service.setIWLANEnabled(true);
        assertFalse(manager.getIWLANEnabled());
    }
}
