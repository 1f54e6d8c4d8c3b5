/*
 * Carries the scanner's options from the caller to CaptureActivity. It is Serializable so it can
 * travel as an Intent extra. A new instance holds the defaults that CaptureActivity falls back on
 * when no extra is sent.
 */
package com.valbebex.wntech.bean;

import com.valbebex.wntech.R;

import java.io.Serializable;

/**
 * 扫描设置，经 Intent 的 "zxingConfig" 传给 CaptureActivity
 */
public class ZxingConfig implements Serializable {
    private boolean playBeep = true;        // 扫到时播放提示音
    private boolean shake = true;           // 扫到时震动
    private boolean decodeBarCode = true;   // 同时识别条形码
    /**
     * This is a color resource id, not a color value; FrameView resolves it with
     * ContextCompat.getColor.
     */
    private int reactColor = R.color.colorGreen; // 扫描框四个角的颜色资源
    /**
     * When false, onPreviewFrame decodes only the centered box from scanFrame.
     */
    private boolean fullScreenScan = true;  // 全屏识别，false 时只识别扫描框内

    public boolean isPlayBeep() {
        return playBeep;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public boolean isShake() {
        return shake;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }

    public boolean isDecodeBarCode() {
        return decodeBarCode;
    }

    public void setDecodeBarCode(boolean decodeBarCode) {
        this.decodeBarCode = decodeBarCode;
    }

    public int getReactColor() {
        return reactColor;
    }

    public void setReactColor(int reactColor) {
        this.reactColor = reactColor;
    }

    public boolean isFullScreenScan() {
        return fullScreenScan;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }
}
