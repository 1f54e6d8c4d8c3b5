/*
 * Robolectric tests of the jobs CommWebView alone does: the permission request at start and the
 * dialog after denials, the device-info call into the page, header and link routing, and
 * downloads. Each test starts the screen through the package's launch intent and drives the
 * WebView's clients through their shadows. It then reads back what the screen loaded, showed or
 * started. launch, dialogMessage and awhile are static so the location tests can reuse them.
 */
package com.valbebex.wntech;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs only the launcher screen offers, started as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class CommWebViewTest {
    /**
     * These are the six permissions the screen is expected to request; LocationTest grants all of
     * them before launching.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    private CommWebView screen;
    private WebView browser;

    static CommWebView launch(String url) {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent targets the activity the manifest marks for launch, and the URL
        // extra is added to it; setup drives the activity through create, start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("URL", url);
        return Robolectric.buildActivity(CommWebView.class, intent).setup().get();
    }

    private void start(String url) {
        screen = launch(url);
        browser = screen.findViewById(R.id.browser);
    }

    private String loaded() {
        return shadowOf(browser).getLastLoadedUrl();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown; otherwise it gives the text of the standard
        // android.R.id.message view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The system's answer to the permission request made at start. */
    private void answer(List<String> denied) {
        // Answers the latest request: each permission not in denied is granted, both in the result
        // array and in the shadow application, so later permission checks agree with the answer.
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean granted = !denied.contains(request.requestedPermissions[i]);
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted) shadowOf(app).grantPermissions(request.requestedPermissions[i]);
        }
        // Removes the system's permission screen from the started-activity queue, so a later
        // assertNull on that queue sees only what the screen itself starts.
        shadowOf(screen).getNextStartedActivity(); // the system's permission screen
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void asksForItsPermissionsAtStart() {
        start("https://m.app.example/a.php");
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(PERMISSIONS)));
        answer(Arrays.<String>asList());
        assertNull(dialogMessage());
    }

    @Test
    public void deniedPermissionsAreListedAndGuardTheCamera() {
        start("https://m.app.example/a.php");
        answer(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        String message = dialogMessage();
        // The message must name camera and location but not the microphone, which was granted.
        assertTrue(message, message.contains("相机权限") && message.contains("位置权限") && !message.contains("麦克风"));

        ValueCallback<Uri[]> page = uris -> { };
        shadowOf(browser).getWebChromeClient().onShowFileChooser(browser, page, null);
        // With the camera denied, tapping the popup's camera button must show a dialog asking for
        // authorization and start no camera app.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
        assertTrue(dialogMessage(), dialogMessage().endsWith("请先去授权"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void sysinfosAnswersThePage() {
        start("https://m.app.example/a.php");
        screen.sysinfos();
        // sysinfos posts its page call to the main looper; idling runs that call so the loaded URL
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:sysinfoCallback({os:'Android',appVer:'1.0',appCode:1,model:'" + Build.MODEL
                + "',sdkVer:'" + Build.VERSION.SDK_INT + "',osVer:'" + Build.VERSION.RELEASE + "'})", loaded());
    }

    /** A second of the device's clock, with real time for the location SDK's own thread. */
    static void awhile() throws InterruptedException {
        // The real sleep gives the SDK's own thread time to work; idleFor then moves the main
        // looper's clock on by one second.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void tenpayGetsItsRefererAndAppLinksGoToTheSystem() {
        start("https://wx.tenpay.com/pay.php");
        // A page on the payment host is loaded with a Referer header naming the app's site.
        assertEquals("https://www.app.example", shadowOf(browser).getLastAdditionalHttpHeaders().get("Referer"));
        // A non-web scheme is overridden and handed to the system as ACTION_VIEW, while an https
        // link returns false and stays in the WebView.
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "weixin://pay?id=1"));
        Intent handed = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        assertEquals("weixin://pay?id=1", handed.getDataString());
        assertFalse(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "https://m.app.example/b.php"));
    }

    @Test
    public void downloadsGoToTheSystem() {
        start("https://m.app.example/a.php");
        // A download starts a viewer intent for its URL, and the screen finishes.
        shadowOf(browser).getDownloadListener().onDownloadStart("https://m.app.example/f.apk", "", "", "application/octet-stream", 10);
        assertEquals("https://m.app.example/f.apk", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }
}
