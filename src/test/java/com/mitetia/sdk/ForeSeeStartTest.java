package com.mitetia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mitetia.mobileReplay.domain.ImageEventData;
import com.mitetia.mobileReplay.domain.OrientationEventData;
import com.mitetia.mobileReplay.domain.SessionEvent;
import com.mitetia.mobileReplay.domain.SessionEvents;
import com.mitetia.mobileReplay.domain.TouchEventData;
import com.mitetia.sdk.configuration.Configuration;

import org.junit.Test;

public class ForeSeeStartTest extends HostAppTestCase {

    @Test
    public void hostAppStartsTheSdkFromItsConfigurationAsset() {
        Configuration configuration = ForeSee.getConfiguration();
        assertNotNull(configuration);
        assertEquals("example-client", configuration.getClientId());
        assertTrue(configuration.isSessionReplayEnabled());
        assertEquals("1.0.0", ForeSee.getVersion());
    }

    @Test
    public void aSecondStartKeepsTheFacadeAndReturnsFalse() {
        Configuration next = ForeSee.getConfiguration();
        assertFalse(ForeSee.start(app, next));
        assertSame(next, ForeSee.getConfiguration());
    }

    @Test(expected = NullPointerException.class)
    public void startWithoutConfigurationFails() {
        ForeSee.instance = null;
        ForeSee.start(app, null);
    }
}
