package com.valbebex.wntech;

/**
 * 需要申请运行时权限的界面实现此接口，由PermissionHelper负责申请并回调结果
 */
public interface PermissionInterface {
    /** 需要申请的权限 */
    String[] getPermissions();

    /** 申请权限的请求码 */
    int getPermissionsRequestCode();

    /** 全部权限已授予 */
    void requestPermissionsSuccess();

    /** 有权限被拒绝 */
    void requestPermissionsFail();
}
