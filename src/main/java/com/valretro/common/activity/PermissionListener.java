/*
 * Callback pair for a permission request, where a failure does nothing unless overridden.
 */
package com.valretro.common.activity;

/**
 * 权限申请结果
 */
public abstract class PermissionListener {
    public abstract void onPermissionSuccess();

    public void onPermissionFail() {
    }
}
