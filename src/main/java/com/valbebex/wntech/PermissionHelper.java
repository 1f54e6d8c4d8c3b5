/*
 * Runs a runtime permission request for a PermissionInterface. requestPermissions asks the system
 * only for the permissions not yet granted, or reports success at once when none are missing. The
 * owning Activity must pass its onRequestPermissionsResult on to requestPermissionsResult, which
 * turns the system's answers into one success or one fail callback.
 */
package com.valbebex.wntech;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * 运行时权限申请：向系统申请PermissionInterface给出的权限，并把系统的答复转为成功或失败回调
 */
public class PermissionHelper {
    private Activity activity;
    private PermissionInterface permissionInterface;

    public PermissionHelper(Activity activity, PermissionInterface permissionInterface) {
        this.activity = activity;
        this.permissionInterface = permissionInterface;
    }

    //开始申请权限，全部已授予时直接回调成功
    public void requestPermissions() {
        // getDeniedPermissions returns null, not an empty array, when everything is granted, so
        // null is the only shortcut to success here.
        String[] deniedPermissions = PermissionUtil.getDeniedPermissions(activity, permissionInterface.getPermissions());
        if (deniedPermissions == null) {
            permissionInterface.requestPermissionsSuccess();
            return;
        }
        ActivityCompat.requestPermissions(activity, deniedPermissions, permissionInterface.getPermissionsRequestCode());
    }

    //在Activity.onRequestPermissionsResult中调用
    public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes belong to other requests and are ignored, so no callback
        // fires for them.
        if (requestCode != permissionInterface.getPermissionsRequestCode()) {
            return;
        }
        // One denied entry is enough for the fail callback; success needs every result to be
        // granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionInterface.requestPermissionsFail();
                return;
            }
        }
        permissionInterface.requestPermissionsSuccess();
    }
}
