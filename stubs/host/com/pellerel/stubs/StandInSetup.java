/*
 * The run's own set-up, named as surefire's listener in pom.xml: it gives every run (the tests
 * and the app's start alike) the stand-in for the Android keystore.
 */
package com.pellerel.stubs;

import java.security.Security;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandInSetup extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }
}
