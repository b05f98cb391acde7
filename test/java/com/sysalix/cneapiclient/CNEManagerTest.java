/*
 * Exercises CNEManager's public calls under Robolectric against a fresh CNEService from
 * Host.start, with WQE and NSRM enabled and the app marked as a system app. The policy helper
 * writes policy files into a JUnit temporary folder. To reach each refusal path, the tests change
 * the application flags, the persist.cne.feature property and the service's availability. They
 * check that service result codes become typed CNEManagerException subclasses with fixed messages,
 * and that updateOperatorPolicy and the IWLAN calls answer false rather than throw in the cases
 * tried.
 */
package com.sysalix.cneapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemProperties;

import com.sysalix.cne.CNEService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** The public calls and the checks they rest on, the same for both parts. */
@RunWith(RobolectricTestRunner.class)
public class CNEManagerTest {

    /**
     * Gives each test its own directory and deletes it afterwards, so policy files do not carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CNEService service;
    private Context context;
    private CNEManager manager;

    @Before
    public void setUp() throws Exception {
        service = Host.start();
        context = RuntimeEnvironment.getApplication();
        manager = new CNEManager(context);
    }

    /**
     * Writes the text as UTF-8 to a new, uniquely named file and returns its path; the texts here
     * are ASCII, so they read back unchanged as ISO-8859-1.
     */
    private String policy(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void connectsToTheRegisteredService() throws Exception {
        // WQE is switched on in the service directly and read through the manager, which shows the
        // manager reaches that same instance.
        service.setWQEEnabled(true);
        assertTrue(manager.getWQEEnabled());
        // A manager with no context is refused with a security exception on WQE, while a null
        // context is rejected in the constructor as an invalid argument.
        CNEManager withoutContext = new CNEManager();
        assertThrows(CNEManagerSecurityException.class, withoutContext::getWQEEnabled);
        assertThrows(CNEManagerInvalidArgumentException.class, () -> new CNEManager(null));
    }

    @Test
    public void wqeReadsBackWhatWasSet() throws Exception {
        manager.setWQEEnabled(true);
        assertTrue(manager.getWQEEnabled());
        manager.setWQEEnabled(false);
        assertFalse(manager.getWQEEnabled());
    }

    @Test
    public void iwlanReadsBackWhatWasSet() {
        manager.setIWLANEnabled(true);
        assertTrue(manager.getIWLANEnabled());
        manager.setIWLANEnabled(false);
        assertFalse(manager.getIWLANEnabled());
    }

    @Test
    public void nsrmReadsBackWhatWasSet() throws Exception {
        manager.setNSRMEnabled(CNEManager.NSRMFeatureSetType.SYNC_CONNECT_DNS);
        assertTrue(manager.getNSRMEnabled(CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS));
        manager.setNSRMEnabled(CNEManager.NSRMFeatureSetType.OFF);
        assertFalse(manager.getNSRMEnabled(CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS));
    }

    @Test
    public void operatorPolicyUpdateAnswersWhetherItLoaded() throws Exception {
        assertTrue(manager.updateOperatorPolicy(policy("<policy version=\"2.3\"/>")));
        // A path in the folder that was never created is expected to answer false rather than
        // throw.
        assertFalse(manager.updateOperatorPolicy(folder.getRoot() + "/missing.xml"));
    }

    @Test
    public void policyUpdateByTypeLoadsThatType() throws Exception {
        manager.updatePolicy(CNEManager.POLICY_TYPE_NSRM, policy("<policy version=\"2.3\"/>"));
        // The service stores version 2.3 as 2*100+3 = 203, and the manager is expected to give it
        // back as the string "2.3".
        assertEquals("2.3", manager.getPolicyVersion(CNEManager.POLICY_TYPE_NSRM));
    }

    @Test
    public void policyVersionIsMajorDotMinor() throws Exception {
        // With no ANDSF file loaded, the service answers INVALID_VERSION for that type, and the
        // manager must turn that into the unsupported exception.
        assertEquals("Supported version not found", assertThrows(CNEManagerFeatureUnsupportedException.class,
                () -> manager.getPolicyVersion(CNEManager.POLICY_TYPE_ANDSF)).getMessage());
        // updateOperatorPolicy loads the ANDSF type: "2.10" is stored as 2*100+10 = 210, which
        // must read back as "2.10".
        manager.updateOperatorPolicy(policy("<policy version=\"2.10\"/>"));
        assertEquals("2.10", manager.getPolicyVersion(CNEManager.POLICY_TYPE_ANDSF));
    }

    @Test
    public void onlySystemAppsArePermitted() throws Exception {
        ApplicationInfo app = context.getApplicationInfo();
        // With FLAG_SYSTEM cleared, the WQE set must throw a security exception, while
        // updateOperatorPolicy answers false instead of throwing.
        app.flags &= ~ApplicationInfo.FLAG_SYSTEM;
        assertThrows(CNEManagerSecurityException.class, () -> manager.setWQEEnabled(true));
        assertFalse(manager.updateOperatorPolicy(policy("<policy version=\"2.3\"/>")));

        // FLAG_UPDATED_SYSTEM_APP alone, with FLAG_SYSTEM still cleared, is expected to pass the
        // system-app check again.
        app.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        manager.setWQEEnabled(true);
        assertTrue(manager.getWQEEnabled());
    }

    @Test
    public void featurePropertyEnablesWqeAndNsrm() throws Exception {
        // Expected mapping: unset enables neither feature, 3 enables WQE only, 4 NSRM only and 6
        // both; Host.start sets 6 for every other test.
        assertFeatures(null, false, false);
        assertFeatures("3", true, false);
        assertFeatures("4", false, true);
        assertFeatures("6", true, true);
    }

    private void assertFeatures(String property, boolean wqe, boolean nsrm) throws Exception {
        SystemProperties.set("persist.cne.feature", property);
        String path = policy("<policy version=\"1.0\"/>");
        if (wqe) {
            // When the feature is on, the get only has to return without throwing; its value is
            // not checked.
            manager.getWQEEnabled();
        } else {
            assertThrows(CNEManagerFeatureUnsupportedException.class, () -> manager.getWQEEnabled());
            // With WQE off, updateOperatorPolicy is expected to answer false even for a valid
            // file.
            assertFalse(manager.updateOperatorPolicy(path));
        }
        if (nsrm) {
            manager.getNSRMEnabled(CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS);
        } else {
            assertThrows(CNEManagerFeatureUnsupportedException.class,
                    () -> manager.getNSRMEnabled(CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS));
            // With NSRM off, updatePolicy for the NSRM type throws the unsupported exception
            // rather than answering quietly.
            assertThrows(CNEManagerFeatureUnsupportedException.class,
                    () -> manager.updatePolicy(CNEManager.POLICY_TYPE_NSRM, path));
        }
    }

    @Test
    public void serviceCodesBecomeTypedExceptions() throws Exception {
        // A missing file makes the service answer PATH_ACCESS_DENIED, and a file with no version
        // tag makes it answer INVALID_VERSION.
        assertRefused(CNEManagerInvalidArgumentException.class, "File Path access deined",
                CNEManager.POLICY_TYPE_ANDSF, folder.getRoot() + "/missing.xml");
        assertRefused(CNEManagerFeatureUnsupportedException.class, "Supported version not found",
                CNEManager.POLICY_TYPE_ANDSF, policy("<policy/>"));
        // "/" plus 255 letters is 256 characters, one past the service's limit of 255; the length
        // is checked before the file is looked up.
        assertRefused(CNEManagerInvalidArgumentException.class, "File Path is too long",
                CNEManager.POLICY_TYPE_ANDSF, "/" + "p".repeat(255));
        // The tag plus 64*1024 spaces is larger than 65536 bytes by the tag's length, so the size
        // check refuses it before the file is read.
        assertRefused(CNEManagerInvalidArgumentException.class, "File Size is too large",
                CNEManager.POLICY_TYPE_NSRM, policy("<policy version=\"2.3\"/>" + " ".repeat(64 * 1024)));
        // Type 3 is neither of the service's policy types, 1 and 2, so it answers INVALID_ARGS,
        // and the exception must carry no message.
        assertRefused(CNEManagerInvalidArgumentException.class, null, 3, policy("<policy version=\"2.3\"/>"));
    }

    /**
     * Checks the thrown type, or a subclass of it, and the exact message, null included, from
     * updatePolicy.
     */
    private void assertRefused(Class<? extends CNEManagerException> type, String message, int policyType,
            String path) {
        assertEquals(message, assertThrows(type, () -> manager.updatePolicy(policyType, path)).getMessage());
    }

    @Test
    public void withNoServiceIwlanAnswersFalseAndPolicyCallsThrow() throws Exception {
        ShadowServiceManager.setServiceAvailability("cneservice", false);
        CNEManager unbound = new CNEManager(context);
        // With the service unavailable, IWLAN reads false after a set and updateOperatorPolicy
        // answers false, both without throwing.
        unbound.setIWLANEnabled(true);
        assertFalse(unbound.getIWLANEnabled());
        String path = policy("<policy version=\"2.3\"/>");
        assertFalse(unbound.updateOperatorPolicy(path));
        // The getClass comparisons require the base CNEManagerException itself, not one of its
        // subclasses.
        assertEquals(CNEManagerException.class, assertThrows(CNEManagerException.class,
                () -> unbound.updatePolicy(CNEManager.POLICY_TYPE_ANDSF, path)).getClass());
        assertEquals(CNEManagerException.class, assertThrows(CNEManagerException.class,
                () -> unbound.getPolicyVersion(CNEManager.POLICY_TYPE_ANDSF)).getClass());
    }
}
