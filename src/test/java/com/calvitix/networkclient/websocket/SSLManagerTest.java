/*
 * Checks that SSLManager.start fills the static sslContext, which is cleared first so a value left
 * over by another test cannot pass the check.
 */
package com.calvitix.networkclient.websocket;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSLManagerTest {

    @Test
    public void startLoadsTheShippedKeystore() {
        SSLManager.sslContext = null;
        SSLManager.start(RuntimeEnvironment.getApplication());
        assertNotNull(SSLManager.sslContext);
    }
}
