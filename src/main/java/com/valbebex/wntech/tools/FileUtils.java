/*
 * Creates an empty file for a camera app to write into. The file goes in a valbebex folder under
 * the public DCIM directory, and the method returns its file Uri.
 */
package com.valbebex.wntech.tools;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    /**
     * 新建相机输出文件：type 1 视频，2 图片
     */
    public static Uri getOutputMediaFile(int type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "valbebex");
        dir.mkdirs();
        try {
            // Type 1 gives a VID_*.mp4 file and any other value gives an IMG_*.jpg. createTempFile
            // adds random digits so names do not collide. An IOException gives null.
            File file = type == 1 ? File.createTempFile("VID_", ".mp4", dir) : File.createTempFile("IMG_", ".jpg", dir);
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
