/*
 * Runs the scanner screen. onCreate reads the ZxingConfig, or uses the defaults, and limits the
 * ZXing reader to QR codes plus, when asked, common 1D barcodes. It then stacks a camera
 * SurfaceView under a corner overlay. The camera is opened in onResume and released in onPause.
 * The preview surface and the camera can become ready in either order, so both paths call
 * setPreviewDisplay, which acts only once both exist. Each preview frame goes to onPreviewFrame,
 * which decodes the whole frame or the centered box. The first hit stops frame delivery, beeps or
 * vibrates as configured, and finishes with the text.
 */
package com.valbebex.wntech.scaner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.valbebex.wntech.bean.ZxingConfig;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * 扫码界面：相机预览，逐帧用ZXing识别，识别到后以 RESULT_OK 返回 "codedContent"，返回键为 RESULT_CANCELED
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private ZxingConfig config;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * One reader serves every frame: decodeWithState keeps the hints set in onCreate, and the
     * reset after each frame clears the state that frame left.
     */
    private MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ZxingConfig) getIntent().getSerializableExtra("zxingConfig");
        if (config == null) {
            config = new ZxingConfig();
        }
        // QR is always read. The 1D formats are added only when decodeBarCode is on; otherwise a
        // barcode in view is ignored.
        EnumSet<BarcodeFormat> formats = EnumSet.of(BarcodeFormat.QR_CODE);
        if (config.isDecodeBarCode()) {
            formats.addAll(EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                    BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.ITF));
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);

        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(preview);
        // Because it is added second, the overlay draws above the preview. It must be built after
        // config is set, since its constructor reads the corner color from config.
        root.addView(new FrameView(this));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened on every resume because onPause releases it. If the surface does
        // not exist yet, setPreviewDisplay does nothing here and surfaceCreated attaches it later.
        camera = Camera.open();
        camera.setPreviewCallback(this);
        setPreviewDisplay();
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // Frame delivery is cut before the camera is stopped and released. The field is then
            // cleared so a second pause skips this block.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void setPreviewDisplay() {
        if (camera == null || surfaceHolder == null) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        setPreviewDisplay();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Dropping the holder keeps a later setPreviewDisplay from attaching a destroyed surface.
        surfaceHolder = null;
    }

    //扫描框：居中的正方形，边长为短边的5/8
    private static Rect scanFrame(int width, int height) {
        // For a 640x480 size: side = 480*5/8 = 300, left = (640-300)/2 = 170, top = (480-300)/2 =
        // 90, giving Rect(170, 90, 470, 390).
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is in preview pixels, while FrameView measures in view pixels. Both come from
        // scanFrame, so the drawn box and the decoded area match in proportion.
        Rect frame = config.isFullScreenScan() ? new Rect(0, 0, size.width, size.height) : scanFrame(size.width, size.height);
        // The frame is NV21. PlanarYUVLuminanceSource reads only its luminance plane inside the
        // crop, unrotated.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                frame.left, frame.top, frame.width(), frame.height(), false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            decoded(result.getText());
        } catch (ReaderException e) {
            //本帧没有可识别的码，继续扫描
        } finally {
            // This runs after every frame, hit or miss, so no decoder state carries from one frame
            // to the next.
            reader.reset();
        }
    }

    private void decoded(String text) {
        // The callback is cleared first so frames that arrive before finish takes effect cannot
        // decode and set the result again.
        camera.setPreviewCallback(null);
        if (config.isPlayBeep()) {
            // The beep uses the music stream at volume 100 and lasts 150 ms; the vibration below
            // lasts 200 ms.
            new ToneGenerator(AudioManager.STREAM_MUSIC, 100).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        if (config.isShake()) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
        }
        Intent intent = new Intent();
        intent.putExtra("codedContent", text);
        setResult(RESULT_OK, intent);
        finish();
    }

    //扫描框四个角
    private class FrameView extends View {
        private Paint paint = new Paint();

        FrameView(Context context) {
            super(context);
            paint.setColor(ContextCompat.getColor(context, config.getReactColor()));
            paint.setStrokeWidth(8);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect frame = scanFrame(getWidth(), getHeight());
            // Each arm is one eighth of the side, so a side of 300 gives corner = 37. At every
            // corner dx and dy point inward: the top-left draws right and down, and the
            // bottom-right draws left and up.
            int corner = frame.width() / 8;
            for (int x : new int[]{frame.left, frame.right}) {
                for (int y : new int[]{frame.top, frame.bottom}) {
                    int dx = x == frame.left ? corner : -corner;
                    int dy = y == frame.top ? corner : -corner;
                    canvas.drawLine(x, y, x + dx, y, paint);
                    canvas.drawLine(x, y, x, y + dy, paint);
                }
            }
        }
    }
}
