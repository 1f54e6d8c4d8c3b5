package com.valbebex.wntech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * The location SDK's error 12 (no location permission) shows the permission dialog; a JVM of its own, as LocationTest.
 * GPS first, the SDK answers after its 30 s GPS timeout on the device's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationDeniedTest {
    @Test
    public void missingLocationPermissionShowsTheDialog() throws Exception {
        CommWebView screen = CommWebViewTest.launch("https://m.app.example/a.php");
        screen.startLocations();
        for (int i = 0; i < 40 && CommWebViewTest.dialogMessage() == null; i++) {
            CommWebViewTest.awhile();
        }
        assertTrue(CommWebViewTest.dialogMessage(), CommWebViewTest.dialogMessage().startsWith("定位权限没打开"));
    }
}
