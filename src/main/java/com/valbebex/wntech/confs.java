/*
 * Builds the cache paths once, at class load, under external storage. Each path ends in '/' so
 * file names can be appended directly, and CacheUtilsMengQ creates both folders.
 */
package com.valbebex.wntech;

import android.os.Environment;

/**
 * 程序的缓存目录（外部存储）
 */
public class confs {
    private static final String CacheRootDir = Environment.getExternalStorageDirectory().getPath() + "/valbebex/";
    public static final String CacheDataDir = CacheRootDir + "data/";     // WebView数据库目录
    public static final String CacheImageDir = CacheRootDir + "images/";  // 压缩图片、视频封面目录
}
