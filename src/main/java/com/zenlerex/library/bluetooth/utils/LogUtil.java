/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.zenlerex.library.bluetooth.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
    private static final String TAG = "BleLibrary";

    /**
     * 输出调试日志
     */
    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
