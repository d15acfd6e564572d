package com.au.cyvedex.guardian;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every test runs in the host with the data server stand-in started. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }
}
