/*
 * Static helpers for the permission flow. getDeniedPermissions narrows a permission list to what
 * the context still lacks, and permissionText turns permissions into a Chinese label for messages.
 * isAppSite tells whether a web origin is the app's own https site, and PermissionDialog shows a
 * one-button notice. The methods share no state.
 */
package com.valbebex.wntech;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 权限工具：查询未授予的权限、权限说明文字、提示对话框
 */
public class PermissionUtil {

    //返回未授予的权限，全部已授予时返回null
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        ArrayList<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // A fully granted list gives null rather than an empty array, which is the case
        // PermissionHelper checks for.
        return denied.isEmpty() ? null : denied.toArray(new String[0]);
    }

    //权限的中文说明，如 "相机、位置权限"
    public static String permissionText(String[] permissions) {
        // A LinkedHashSet drops repeats and keeps first-seen order, so READ and WRITE storage plus
        // CAMERA give "存储、相机权限". Permissions outside the switch add nothing, so an empty or
        // unknown-only array yields just "权限". A null array throws on the loop.
        Set<String> names = new LinkedHashSet<String>();
        for (String permission : permissions) {
            switch (permission) {
                case Manifest.permission.CAMERA:
                    names.add("相机");
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    names.add("麦克风");
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    names.add("存储");
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    names.add("位置");
                    break;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) sb.append("、");
            sb.append(name);
        }
        return sb.append("权限").toString();
    }

    //网页来源是否为本站(https)：domain 本站域名，含其子域名
    public static boolean isAppSite(String origin, String domain) {
        Uri uri = Uri.parse(origin);
        // The host must equal domain or end with a dot plus domain; the dot keeps a host such as
        // "xdomain" from matching. A plain http origin, or one with no host that Uri can parse,
        // gives false.
        return "https".equals(uri.getScheme()) && uri.getHost() != null
                && (uri.getHost().equals(domain) || uri.getHost().endsWith("." + domain));
    }

    //显示权限提示对话框
    public static void PermissionDialog(Activity activity, String message) {
        // The button has no listener, so a tap only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("权限提示")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }
}
