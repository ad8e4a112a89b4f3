/*
 * Lets page scripts write both to Android logcat under the JAVASCRIPT tag and to an SLF4J logger
 * at the matching level. log behaves the same as info.
 */
package com.dorvotra.powerapp.service;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.core.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类说明：日志输出类
 *
 */
public class PowerLog extends BaseService
{
    private Logger log = LoggerFactory.getLogger(PowerLog.class);

    @JavascriptInterface
    public void info(String msg)
    {
        Log.i("JAVASCRIPT", msg);

        log.info(msg);
    }

    @JavascriptInterface
    public void log(String msg)
    {
        Log.i("JAVASCRIPT", msg);
        log.info(msg);
    }

    @JavascriptInterface
    public void debug(String msg)
    {
        Log.d("JAVASCRIPT", msg);

        log.debug(msg);
    }

    @JavascriptInterface
    public void warn(String msg)
    {
        Log.w("JAVASCRIPT", msg);

        log.warn(msg);
    }

    @JavascriptInterface
    public void error(String msg)
    {
        Log.e("JAVASCRIPT", msg);

        log.error(msg);
    }
}
