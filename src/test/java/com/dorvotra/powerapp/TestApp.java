package com.dorvotra.powerapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the app the way Android and a page do: windows from their intent, services from ServiceManager. */
public final class TestApp {
    private TestApp() {
    }

    public static ActivityController<WindowActivity> window(String id, String url) {
        Intent intent = new Intent(PowerApplication.getInstance(), WindowActivity.class);
        intent.putExtra(AppDefine.WINID, id);
        intent.putExtra(AppDefine.WINURL, url);
        ActivityController<WindowActivity> controller = Robolectric.buildActivity(WindowActivity.class, intent).setup();
        idle(300);
        return controller;
    }

    @SuppressWarnings("unchecked")
    public static <T extends BaseService> T service(String id) {
        return (T) PowerApplication.getInstance().getServiceManagerInstance().getService(id);
    }

    public static WebView webView(int sid) {
        return PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
    }

    /** What the WebView of sid was last told to load. */
    public static String loaded(int sid) {
        idle(0);
        return shadowOf(webView(sid)).getLastLoadedUrl();
    }

    /** Waits up to 10 s for the WebView of sid to be told to load expected; answers what it was told last. */
    public static String await(int sid, String expected) throws InterruptedException {
        String last = loaded(sid);
        for (int i = 0; i < 1000 && !expected.equals(last); i++) {
            Thread.sleep(10);
            last = loaded(sid);
        }
        return last;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Calls a bridge method on a thread of its own, as the WebView's bridge does, while the UI thread runs. */
    public static <T> T onBridge(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        for (int i = 0; i < 500 && !task.isDone(); i++) {
            idle(0);
            Thread.sleep(10);
        }
        return task.get();
    }
}
