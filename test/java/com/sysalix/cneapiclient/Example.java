/*
 * Calls each public CNEManager method once against the CNEService from Host.start and prints what
 * each one answers. The feature calls set a state and print its read-back. updateOperatorPolicy
 * prints its boolean. updatePolicy and getPolicyVersion are wrapped so that a CNEManagerException
 * is printed instead of ending the run.
 */
package com.sysalix.cneapiclient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls each public method once on the policy file given with -Dpolicy=PATH, printing each answer.
 * Not a test: run it with mvn -q test -Dtest=Example -Dpolicy=PATH.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Host.start();
        // System.getProperty answers null when -Dpolicy is absent, and the value goes to the
        // policy calls as it is.
        String policy = System.getProperty("policy");

        CNEManager manager = new CNEManager(RuntimeEnvironment.getApplication());
        System.out.println("connected to cneservice");

        manager.setWQEEnabled(true);
        System.out.println("WQE set on, reads " + manager.getWQEEnabled());

        manager.setIWLANEnabled(true);
        System.out.println("IWLAN set on, reads " + manager.getIWLANEnabled());

        manager.setNSRMEnabled(CNEManager.NSRMFeatureSetType.SYNC_CONNECT_DNS);
        System.out.println("NSRM set SYNC_CONNECT_DNS, reads "
                + manager.getNSRMEnabled(CNEManager.NSRMFeatureGetType.SYNC_CONNECT_DNS));

        System.out.println("ANDSF policy " + policy + " updated: " + manager.updateOperatorPolicy(policy));

        try {
            // The same file is loaded again, this time as the NSRM type.
            manager.updatePolicy(CNEManager.POLICY_TYPE_NSRM, policy);
            System.out.println("NSRM policy updated");
        } catch (CNEManagerException e) {
            System.out.println("NSRM policy not updated: " + e);
        }

        try {
            // Reads the ANDSF version that updateOperatorPolicy stored above, if that load
            // succeeded.
            System.out.println("ANDSF policy version: " + manager.getPolicyVersion(CNEManager.POLICY_TYPE_ANDSF));
        } catch (CNEManagerException e) {
            System.out.println("ANDSF policy version not read: " + e);
        }
    }
}
