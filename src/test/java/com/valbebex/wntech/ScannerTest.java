/*
 * Robolectric tests of scanning for the page. CommWebView's scaner() must start CaptureActivity
 * for a result. Synthetic camera frames carrying a code printed by ZXing are then pushed through
 * the shadow camera's preview callback. A readable code must finish the scanner with its text, and
 * delivering that result must make the page call scanerCallback. Blank frames, barcodes that are
 * turned off, and the back key leave the page unanswered.
 */
package com.valbebex.wntech;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.valbebex.wntech.bean.ZxingConfig;
import com.valbebex.wntech.scaner.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The page's barcode scan: CommWebView starts the scanner, whose camera frames are fed through Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private CommWebView screen;
    private IntentForResult scan;

    private CaptureActivity startScan() {
        screen = CommWebViewTest.launch("https://m.app.example/a.php");
        screen.scaner();
        scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(15, scan.requestCode);
        // The scanner is built from the very intent the screen sent, so it runs with whatever
        // config that intent carries.
        return Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
    }

    /** A camera preview frame (NV21) with the code printed in its middle. */
    private static void show(CaptureActivity capture, BarcodeFormat format, String text, int width, int height) throws Exception {
        // Reads the scanner's private camera so each frame matches its preview size.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The NV21 layout is a width*height luminance plane followed by half as many bytes of
        // chroma. Chroma is set to the neutral 128, luminance to white 255, and each dark module
        // of the code to 0. A 640x480 preview takes 460800 bytes, and a 200x200 code centered in
        // it starts at left 220, top 140.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        if (text != null) {
            BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
            // Centering keeps the code inside scanFrame's box as well as the whole frame, so it is
            // found whichever area is decoded.
            int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++)
                for (int x = 0; x < code.getWidth(); x++)
                    if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
        }
        // This calls onPreviewFrame at once, so the scanner's state can be checked right after it
        // returns.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private String pageLoaded() {
        WebView browser = screen.findViewById(R.id.browser);
        return shadowOf(browser).getLastLoadedUrl();
    }

    @Test
    public void scannedCodeAnswersThePage() throws Exception {
        CaptureActivity capture = startScan();
        // The text has spaces and quotes, so the page's call must carry it JSON-quoted.
        show(capture, BarcodeFormat.QR_CODE, "WN-2026 \"shop 7\"", 200, 200);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // Hands the scanner's result to the screen's onActivityResult path.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("javascript:scanerCallback(" + JSONObject.quote("WN-2026 \"shop 7\"") + ")", pageLoaded());
    }

    @Test
    public void frameWithoutCodeKeepsScanning() throws Exception {
        CaptureActivity capture = startScan();
        show(capture, null, null, 0, 0);
        assertFalse(capture.isFinishing());
    }

    @Test
    public void barCodeIsReadOnlyWhenAsked() throws Exception {
        ZxingConfig config = new ZxingConfig();
        config.setDecodeBarCode(false);
        // A config with barcodes turned off is sent directly, so the EAN-13 frame is ignored; the
        // scan the screen starts does read the same frame.
        Intent intent = new Intent().putExtra("zxingConfig", config);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        show(capture, BarcodeFormat.EAN_13, "6901234567892", 280, 120);
        assertFalse(capture.isFinishing());

        capture = startScan();
        show(capture, BarcodeFormat.EAN_13, "6901234567892", 280, 120);
        assertEquals("6901234567892", shadowOf(capture).getResultIntent().getStringExtra("codedContent"));
    }

    @Test
    public void backLeavesThePageUnanswered() {
        CaptureActivity capture = startScan();
        capture.onBackPressed();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        // A cancelled scan leaves the page's address as it was, with no callback loaded.
        assertEquals("https://m.app.example/a.php", pageLoaded());
    }
}
