/*
 * Parameterized Robolectric tests, run once for CommWebView and once for WebViewScheme, each with
 * its own site and expected user-agent ending. They cover what both web screens share: the start
 * address and JavaScript bridge, and which origins get location and camera. They also cover new
 * windows and the login cookie they carry, progress and error pages, JS dialogs, back and close,
 * full-screen video, and the file chooser with camera, video and gallery. Every test starts a
 * screen with start(), which also records its WebView. The helpers then work the WebView's clients
 * through Robolectric shadows and the device fakes set up in device() and installCamera().
 */
package com.valbebex.wntech;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs both web screens offer, each screen started as the manifest starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Each row holds the screen class, the site's base URL with a trailing slash, and the ending
     * its user agent must have; each run is named after the class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {CommWebView.class, "https://m.app.example/", "valbebex-system"},
                {WebViewScheme.class, "https://m.webapp.example/", "1"}});
    }

    private final Class<? extends Activity> type;
    private final String site;
    private final String agentSuffix;
    private Activity screen;
    private WebView browser;
    /**
     * Holds every value the page's file-chooser callbacks receive, in order and nulls included; a
     * null answer means the pick was cancelled.
     */
    private final List<Uri[]> answers = new ArrayList<Uri[]>();
    /**
     * Shared with installCamera, which registers it; the camera tests read the path the screen
     * gave it.
     */
    private final DeviceMediaStore mediaStore = new DeviceMediaStore();

    public ScreensTest(Class<? extends Activity> type, String site, String agentSuffix) {
        this.type = type;
        this.site = site;
        this.agentSuffix = agentSuffix;
    }

    @Before
    public void device() {
        // Grants all six permissions so no permission dialog or denial gets in the way. It also
        // mounts external storage so the cache and DCIM folders can be written.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private Activity start(Intent intent) {
        // Each call replaces screen and browser, so the helpers always act on the newest screen.
        screen = Robolectric.buildActivity(type, intent).setup().get();
        browser = screen.findViewById(R.id.browser);
        return screen;
    }

    private Activity start(String url) {
        return start(new Intent(RuntimeEnvironment.getApplication(), type).putExtra("URL", url));
    }

    private WebChromeClient chrome() {
        return shadowOf(browser).getWebChromeClient();
    }

    private WebViewClient client() {
        return shadowOf(browser).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(browser).getLastLoadedUrl();
    }

    @Test
    public void opensTheAddressWithTheBridge() {
        // Without a URL extra the screen must open start.php on its site.
        start(new Intent(RuntimeEnvironment.getApplication(), type));
        assertEquals(site + "start.php", loaded());

        start(site + "wnplay/v.php");
        assertEquals(site + "wnplay/v.php", loaded());
        assertTrue(browser.getSettings().getUserAgentString().endsWith(agentSuffix));
        // The screen itself must be the JavaScript bridge object, under the name valbebex, with
        // JavaScript and mixed-content compatibility on.
        assertSame(screen, shadowOf(browser).getJavascriptInterface("valbebex"));
        assertTrue(browser.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, browser.getSettings().getMixedContentMode());
        // The window must have the full-screen flag set.
        assertNotEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void onlyTheAppsOwnSiteGetsLocationAndCamera() {
        start(site + "a.php");
        List<String> allowed = new ArrayList<String>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> { if (allow) allowed.add(origin); };
        for (String origin : new String[]{site, "https://other.example/", "http://" + site.substring(8)}) {
            chrome().onGeolocationPermissionsShowPrompt(origin, callback);
            chrome().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { allowed.add("camera " + origin); }
                public void deny() { }
            });
        }
        // Only the app's https site gets anything: CommWebView grants it both location and camera,
        // while WebViewScheme grants location only.
        assertEquals(type == CommWebView.class ? Arrays.asList(site, "camera " + site) : Arrays.asList(site), allowed);
    }

    /** Opens a new window as the page would and follows its link; returns the screen started for it. */
    private IntentForResult openWindow(String url) {
        // The transport travels in a Message bound to the main looper, as the WebView would send
        // it. onCreateWindow must accept it and place a new WebView in it. That window's client
        // then handles the URL by starting a screen for a result.
        WebView.WebViewTransport transport = browser.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome().onCreateWindow(browser, false, true, message));
        WebView window = transport.getWebView();
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url));
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void newWindowCarriesTheLoginCookie() {
        CookieManager cookies = CookieManager.getInstance();
        start(site + "a.php");
        cookies.setCookie(site + "a.php", "a=1");
        cookies.setCookie(site + "a.php", "WNONET=abc");
        cookies.setCookie(site + "a.php", "b=2");
        // The cookies are set before onPageFinished, so they are in place when the screen handles
        // the finished page.
        client().onPageFinished(browser, site + "a.php");

        Intent next = openWindow(site + "b.php").intent;
        // The new window's intent must carry the WNONET value as COOKIEID, its name as COOKIENAME,
        // and the other cookies, without WNONET, in COOKIESTR.
        assertEquals("abc", next.getStringExtra("COOKIEID"));
        assertEquals("WNONET", next.getStringExtra("COOKIENAME"));
        String carried = next.getStringExtra("COOKIESTR");
        assertTrue(carried, carried.contains("a=1") && carried.contains("b=2") && !carried.contains("WNONET"));
        // Started with that intent, the new screen must set VALBEBEX to the value it carried.
        start(next);
        assertTrue(cookies.getCookie(site + "b.php"), cookies.getCookie(site + "b.php").contains("VALBEBEX=abc"));

        openWindow(site + "exit_login.php");
        // A window for exit_login.php must leave that address's cookie string exactly
        // VALBEBEX=abc.
        assertEquals("VALBEBEX=abc", cookies.getCookie(site + "exit_login.php"));

        // A COOKIEID extra on its own is enough to set VALBEBEX.
        start(new Intent(RuntimeEnvironment.getApplication(), type).putExtra("URL", site + "c.php").putExtra("COOKIEID", "xyz"));
        assertTrue(cookies.getCookie(site + "c.php").contains("VALBEBEX=xyz"));
    }

    @Test
    public void progressBarAndErrorPageThatReloads() {
        start(site + "a.php");
        // An error on a sub-resource, not the main frame, must leave the error page hidden and the
        // page loaded.
        client().onReceivedError(browser, request(site + "logo.png", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(View.GONE, screen.findViewById(R.id.errorPage).getVisibility());
        assertEquals(site + "a.php", loaded());
        View progress = screen.findViewById(R.id.loadProgress);
        // Progress below 100 shows the bar, and 100 hides it.
        chrome().onProgressChanged(browser, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome().onProgressChanged(browser, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // A main-frame error must show the error page, blank the WebView and show the code;
        // ERROR_HOST_LOOKUP is -2. Tapping the message hides the error page and reloads the failed
        // address.
        client().onReceivedError(browser, request(site + "a.php", true), error(WebViewClient.ERROR_HOST_LOOKUP));
        TextView message = screen.findViewById(R.id.errorMessage);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.errorPage).getVisibility());
        assertEquals("about:blank", loaded());
        assertTrue(message.getText().toString().contains("-2"));
        message.performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.errorPage).getVisibility());
        assertEquals(site + "a.php", loaded());
    }

    @Test
    public void alertAndConfirmShowTheAppDialog() {
        start(site + "a.php");
        // The JsResult gets a no-op receiver; getResult reports whether confirm or cancel was
        // called on it.
        JsResult confirm = new JsResult(result -> { });
        // A confirm must show the app's own dialog with the text in contenttext; its false button
        // cancels the result and dismisses the dialog.
        assertTrue(chrome().onJsConfirm(browser, site, "删除吗?", confirm));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("删除吗?", ((TextView) dialog.findViewById(R.id.contenttext)).getText().toString());
        dialog.findViewById(R.id.falsebut).performClick();
        assertFalse(confirm.getResult());
        assertFalse(dialog.isShowing());

        JsResult alert = new JsResult(result -> { });
        // An alert uses the same dialog with the false button hidden, and its true button confirms
        // the result.
        assertTrue(chrome().onJsAlert(browser, site, "好了", alert));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.falsebut).getVisibility());
        dialog.findViewById(R.id.truebut).performClick();
        assertTrue(alert.getResult());
    }

    @Test
    public void newWindowOpensTheSameScreenForResult() {
        start(site + "a.php");
        IntentForResult next = openWindow(site + "b.php");
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        // A new window must reopen the same screen class with request code 200 and the link in the
        // URL extra.
        assertEquals(200, next.requestCode);
        assertEquals(site + "b.php", next.intent.getStringExtra("URL"));

        // A result with code 200 and an empty intent must make the opener show the toast "数据异常".
        shadowOf(screen).receiveResult(next.intent, 200, new Intent());
        assertEquals("数据异常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyWalksThePageHistory() {
        start(site + "a.php");
        // With page history available, the back key is consumed and goes back once instead of
        // closing the screen.
        shadowOf(browser).setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pageClosesTheScreenOrReturnsAnId() throws Exception {
        start(site + "a.php");
        // goback is called by reflection because type is known only as an Activity subclass.
        type.getMethod("goback").invoke(screen);
        assertTrue(screen.isFinishing());
        // The rest applies only to WebViewScheme, the screen that has tomapfindshop.
        if (type != WebViewScheme.class) return;

        Activity opener = start(site + "a.php");
        IntentForResult next = openWindow(site + "map.php");
        WebViewScheme map = (WebViewScheme) start(next.intent);
        // tomapfindshop must finish the map screen with the id in its result. The opener then
        // takes that result without the toast seen for an empty intent.
        map.tomapfindshop("42");
        assertTrue(map.isFinishing());
        assertEquals("42", shadowOf(map).getResultIntent().getStringExtra("id"));
        shadowOf(opener).receiveResult(next.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullScreenVideoAndBack() {
        start(site + "a.php");
        View video = new View(screen);
        FrameLayout videoView = screen.findViewById(R.id.video_view);
        View content = screen.findViewById(R.id.webviewlayout);
        // Showing a custom view must move it into the video container, hide the WebView and its
        // layout, and turn the screen to landscape. Hiding it must undo each step and return to
        // portrait, with the error page still hidden.
        chrome().onShowCustomView(video, null);
        assertSame(videoView, video.getParent());
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(View.GONE, browser.getVisibility());
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());

        chrome().onHideCustomView();
        assertEquals(0, videoView.getChildCount());
        assertEquals(View.GONE, videoView.getVisibility());
        assertEquals(View.VISIBLE, browser.getVisibility());
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.errorPage).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }

    /** Opens the page's file chooser and taps one of the popup's buttons. */
    private void choose(int button) {
        // Each call registers a callback that appends to answers, so answers.get(n) holds the
        // answer to the nth chooser opened.
        ValueCallback<Uri[]> callback = answers::add;
        // onShowFileChooser must return true, meaning the screen takes over answering the
        // callback.
        assertTrue(chrome().onShowFileChooser(browser, callback, null));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(button).performClick();
    }

    /** The device's media store, as it is for an app that targets SDK 28: it takes the file path the screen gives. */
    public static class DeviceMediaStore extends ContentProvider {
        String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) {
            // Keeps the file path the screen puts in the DATA column, so the test can write the
            // camera's output there, and answers with a row Uri of id 1.
            path = values.getAsString(MediaStore.MediaColumns.DATA);
            return ContentUris.withAppendedId(uri, 1);
        }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void installCamera() {
        // Registers the fake store under the MediaStore authority. It also adds a fake camera
        // activity that answers both capture actions in the DEFAULT category, so the screen's
        // capture intents resolve to it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(camera);
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(screen.getPackageManager()).addIntentFilterForActivity(camera, filter);
        }
    }

    @Test
    public void cameraPhotoReachesThePageShrunk() throws Exception {
        start(site + "a.php");
        installCamera();
        choose(R.id.item_popupwindows_camera);
        IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // Acts as the camera: writes a 3000x2000 JPEG to the path handed to the store, then
        // returns RESULT_OK with no data.
        ImageIO.write(new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "jpg", new File(mediaStore.path));
        shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);

        assertEquals(1, answers.size());
        assertEquals(1, answers.get(0).length);
        Uri photo = answers.get(0)[0];
        assertEquals("file", photo.getScheme());
        assertTrue(photo.getPath().startsWith(confs.CacheImageDir) && photo.getPath().endsWith(".jpg"));
        BufferedImage shrunk = ImageIO.read(new File(photo.getPath()));
        // The page must get one file Uri for a copy in CacheImageDir whose longer side is 1200.
        // With 1200x1200 bounds, compressBitmap would decode at sample 2 to 1500x1000 and scale by
        // 0.8 to 1200x800.
        assertEquals(1200, Math.max(shrunk.getWidth(), shrunk.getHeight()));
    }

    @Test
    public void recordedVideoReachesThePageWithItsCover() throws Exception {
        start(site + "a.php");
        installCamera();
        choose(R.id.item_popupwindows_video);
        IntentForResult recording = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recording.intent.getAction());
        String video = mediaStore.path;
        // The fake retriever reports a 3000 ms duration and a 640x480 frame at time 0 for the
        // recorded file.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        shadowOf(screen).receiveResult(recording.intent, Activity.RESULT_OK, null);

        Uri[] sent = answers.get(0);
        // The page must get two Uris: first a non-empty cover image in CacheImageDir, then the
        // video file itself.
        assertEquals(2, sent.length);
        assertTrue(sent[0].getPath().startsWith(confs.CacheImageDir) && new File(sent[0].getPath()).length() > 0);
        assertEquals(Uri.fromFile(new File(video)), sent[1]);
    }

    @Test
    public void galleryPickCancelAndCancelledCamera() throws Exception {
        start(site + "a.php");
        installCamera();
        choose(R.id.item_popupwindows_Photo);
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The gallery button opens a system chooser, and the picked content Uri must reach the
        // page unchanged.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        // Cancel, a tap on the popup's background and a cancelled camera must each answer null.
        // Each chooser is answered exactly once, four answers in all.
        choose(R.id.item_popupwindows_cancel);
        assertNull(answers.get(1));
        choose(R.id.ll_popup); // a tap on the popup's background
        assertNull(answers.get(2));

        choose(R.id.item_popupwindows_camera);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3));
        assertEquals(4, answers.size());

        List<Uri> older = new ArrayList<Uri>();
        ValueCallback<Uri> callback = older::add;
        // The older single-Uri openFileChooser(ValueCallback, String, String) is found by
        // reflection on the client's own class. It must start a pick with request code 500 and
        // answer with one Uri.
        java.lang.reflect.Method openFileChooser = chrome().getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chrome(), callback, "image/*", "");
        IntentForResult file = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(500, file.requestCode);
        shadowOf(screen).receiveResult(file.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Arrays.asList(picked), older);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request fake in which only the URL and the main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error(int code) {
        // An error fake with the given code and a fixed description.
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
