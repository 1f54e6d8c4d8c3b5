/*
 * Creates the data and image cache directories from confs; mkdirs does nothing for folders that
 * already exist, so repeat calls change nothing.
 */
package com.valbebex.wntech.tools;

import com.valbebex.wntech.confs;

import java.io.File;

public class CacheUtilsMengQ {
    //缓存文件夹不存在时创建
    public static void Initial() {
        new File(confs.CacheDataDir).mkdirs();
        new File(confs.CacheImageDir).mkdirs();
    }
}
