/*
 * Holds process-wide static settings: two key names, the base directory for HTML pages (assets by
 * default) and an integer run mode. The setters change shared static state with no locking.
 */
package com.dorvotra.powerapp;

/**
 * 应用配置
 */
public class AppDefine {
    public static final String WINID = "winid";
    public static final String WINURL = "winurl";
    // HTML所在的基本目录，有可能是网络或者assets
    public static String BASE_PATH = "file:///android_asset/html/";
    // 运行模式
    private static int mRunMode = 0;

    // 设置HTML基本目录
    public static void setBasePath(String path) {
        BASE_PATH = path;
    }

    public static int getmRunMode() {
        return mRunMode;
    }

    public static void setmRunMode(int mRunMode) {
        AppDefine.mRunMode = mRunMode;
    }
}
