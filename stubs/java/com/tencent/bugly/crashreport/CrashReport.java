/*
 * Stand-in for the crash-report service's SDK (com.tencent.bugly), a service this project can't
 * reach: it logs an uncaught crash with the app id, then hands it on to the handler before it.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    public static void initCrashReport(Context context, final String appId, boolean debug) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("CrashReportStandIn", "crash in " + t.getName() + ", app " + appId, e);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
        if (debug) {
            Log.d("CrashReportStandIn", "init " + appId + " for " + context.getPackageName());
        }
    }
}
