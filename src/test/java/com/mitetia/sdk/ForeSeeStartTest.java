/*
 * Checks the SDK's start entry points against the example application, which has already started
 * the SDK from its configuration asset when each test begins. It checks the client id, session
 * replay flag and version that were loaded. It also checks that a second start returns false and
 * leaves the same facade instance, that a null configuration throws NullPointerException, and that
 * loading a raw configuration resource that does not exist gives null.
 */
package com.mitetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mitetia.example.ExampleApplication;
import com.mitetia.sdk.configuration.Configuration;
import com.mitetia.sdk.configuration.ConfigurationLoader;

import org.junit.Test;

public class ForeSeeStartTest extends HostAppTestCase {

    @Test
    public void hostAppStartsTheSdkFromItsConfigurationAsset() {
        assertTrue(((ExampleApplication) app).sdkStarted);
        Configuration configuration = ForeSee.getConfiguration();
        assertEquals("example-client", configuration.getClientId());
        assertTrue(configuration.isSessionReplayEnabled());
        assertEquals("1.0.0", ForeSee.getVersion());
    }

    @Test
    public void aSecondStartKeepsTheFacadeAndReturnsFalse() {
        Object facade = ForeSee.instance;
        // The application's own start has already set the facade, so this call is the second
        // start.
        assertFalse(ForeSee.start(app, ForeSee.getConfiguration()));
        assertSame(facade, ForeSee.instance);
    }

    @Test(expected = NullPointerException.class)
    public void startWithoutConfigurationFails() {
        ForeSee.start(app, null);
    }

    @Test
    public void aMissingRawConfigurationResourceReadsAsNull() throws Exception {
        assertNull(ConfigurationLoader.getInstance().loadFromConfigResource(app, "no_such_configuration"));
    }
}
