/*
 * Runs under Robolectric, where before each test Host.start registers a fresh CNEService as
 * cneservice, enables WQE and NSRM through persist.cne.feature and marks the app as a system app,
 * and a CNEManager is then built on the application context. The tests pin three behaviors. NSRM's
 * write mode satisfies both get types. IWLAN works for a non-system app and for a manager with no
 * context. With the service unavailable, the WQE and NSRM calls throw "cne service null".
 */
package com.sysalix.cneapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** What 001, which binds ICNEManager directly, does differently from 002. */
@RunWith(RobolectricTestRunner.class)
public class DirectBindingTest {

    private Context context;
    private CNEManager manager;

    @Before
    public void setUp() throws Exception {
        Host.start();
        context = RuntimeEnvironment.getApplication();
        // Built after Host.start, so cneservice is already registered; the no-service test
        // switches availability off first and builds its own manager.
        manager = new CNEManager(context);
    }

    @Test
    public void nsrmWriteModeAnswersBothQueries() throws Exception {
        // The service only stores and returns the mode int it is handed, so the manager decides
        // which get types a stored mode answers true for.
        manager.setNSRMEnabled(CNEManager.NSRMFeatureSetType.SYNC_CONNECT_DNS_WRITE);
        assertTrue(manager.getNSRMEnabled(CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS));
        assertTrue(manager.getNSRMEnabled(CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS_WRITE));
        manager.setNSRMEnabled(CNEManager.NSRMFeatureSetType.SYNC_CONNECT_DNS);
        assertFalse(manager.getNSRMEnabled(CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS_WRITE));
    }

    @Test
    public void iwlanNeedsNeitherASystemAppNorAContext() throws Exception {
        // Clears the FLAG_SYSTEM bit that Host.start set, so the app is no longer a system app;
        // IWLAN is still expected to work.
        context.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_SYSTEM;
        manager.setIWLANEnabled(true);
        assertTrue(manager.getIWLANEnabled());
        // A manager with no context reads back the state set through the first manager, because
        // both reach the same registered service.
        assertTrue(new CNEManager().getIWLANEnabled());
    }

    @Test
    public void withNoServiceTheCheckedCallsThrow() throws Exception {
        // Hides cneservice from ServiceManager lookups, so the manager built next finds no
        // service.
        ShadowServiceManager.setServiceAvailability("cneservice", false);
        CNEManager unbound = new CNEManager(context);
        assertServiceNull(() -> unbound.setWQEEnabled(true));
        assertServiceNull(unbound::getWQEEnabled);
        assertServiceNull(() -> unbound.setNSRMEnabled(CNEManager.NSRMFeatureSetType.SYNC_CONNECT_DNS));
        assertServiceNull(() -> unbound.getNSRMEnabled(CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS));
    }

    /**
     * assertThrows accepts CNEManagerException or any subclass, but the message must be exactly
     * "cne service null".
     */
    private static void assertServiceNull(ThrowingRunnable call) {
        assertEquals("cne service null", assertThrows(CNEManagerException.class, call).getMessage());
    }
}
