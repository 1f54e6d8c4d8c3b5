/*
 * Checks that a location from the AMap SDK reaches the page as a setLocations call. With all
 * permissions granted, it launches CommWebView and starts location. It then feeds GPS positions to
 * the shadow location manager, moving the clock on between them, until the page is loaded with the
 * result or 30 rounds pass. Finally it parses the JSON between the call's parentheses and checks
 * the coordinates.
 */
package com.valbebex.wntech;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's location through the AMap SDK, with a GPS fix given to the device's location manager.
 * In a JVM of its own (surefire reuseForks=false): the SDK keeps its first app's context in static fields.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Test
    public void locationReachesThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CommWebViewTest.PERMISSIONS);
        CommWebView screen = CommWebViewTest.launch("https://m.app.example/a.php");
        WebView browser = screen.findViewById(R.id.browser);
        screen.startLocations();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        fix.setAccuracy(5);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 30 && !shadowOf(browser).getLastLoadedUrl().startsWith("javascript:setLocations("); i++) {
            // Each round stamps the position with the current wall-clock and elapsed times, so
            // every simulated position is fresh.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            CommWebViewTest.awhile();
        }
        String url = shadowOf(browser).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:setLocations(") && url.endsWith(");"));
        // Strips the 24-character prefix "javascript:setLocations(" and the trailing ");", leaving
        // only the JSON object.
        JSONObject infos = new JSONObject(url.substring("javascript:setLocations(".length(), url.length() - 2));
        assertEquals(39.9042, infos.getDouble("latitude"), 0.01);
        assertEquals(116.4074, infos.getDouble("longitude"), 0.01);
    }
}
