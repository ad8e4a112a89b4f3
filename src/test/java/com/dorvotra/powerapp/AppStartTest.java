/*
 * Robolectric test of a cold start. It builds SplashActivity, waits for it to start the root
 * WindowActivity, and checks the push service action, the window's id and URL extras, run mode 1,
 * the base path and the unpacked index.html. It then builds that window from the captured intent
 * and checks that the WebView loaded index.html under the base path. It also checks that all
 * fourteen listed ids are registered as JavaScript interfaces.
 */
package com.dorvotra.powerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.activity.WindowActivity;

import java.io.File;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** The app as Android launches it: splash, run folder, root window with index.html and the bridge. */
@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsTheRootWindowWithItsPageAndServices() throws Exception {
        PowerApplication app = PowerApplication.getInstance();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent window = null;
        // The splash may take real time before it starts the window, so the loop sleeps and drains
        // the main looper up to 100 times, roughly 10 s, until a started activity appears.
        for (int i = 0; i < 100 && window == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            window = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("splash opened no window", window);
        // getNextStartedService takes the first service the app started, which must carry the
        // package name plus ".PushService" as its action.
        assertEquals(app.getPackageName() + ".PushService", shadowOf(app).getNextStartedService().getAction());
        assertEquals(WindowActivity.class.getName(), window.getComponent().getClassName());
        assertEquals("root", window.getStringExtra(AppDefine.WINID));
        assertEquals("index.html", window.getStringExtra(AppDefine.WINURL));
        // The splash must finish itself after handing over to the window.
        assertTrue(splash.isFinishing());
        assertEquals(1, AppDefine.getmRunMode());
        assertEquals("file:" + app.getFilesDir() + "/html/", AppDefine.BASE_PATH);
        assertTrue(new File(app.getFilesDir(), "html/index.html").isFile());

        WindowActivity root = Robolectric.buildActivity(WindowActivity.class, window).setup().get();
        // 300 ms of looper time lets work posted with short delays run before the WebView is
        // inspected.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        WebView webView = root.getWebView("root");
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(AppDefine.BASE_PATH + "index.html", shadow.getLastLoadedUrl());
        // A TreeSet keeps the printed ids sorted; the prints only report what was found.
        TreeSet<String> bridge = new TreeSet<String>();
        for (String id : new String[] {"pexWindow", "pexStorage", "pexFileMgr", "pexXmlHttpMgr", "pexDownloaderMgr",
                "pexUploaderMgr", "pexWidgetOne", "pexCamera", "pexVideo", "pexVoice", "pexIM", "pexLocation",
                "pexVpn", "pexLog"}) {
            assertNotNull(id + " not on the bridge", shadow.getJavascriptInterface(id));
            bridge.add(id);
        }
        System.out.println("root window shows: " + shadow.getLastLoadedUrl());
        System.out.println("services on its bridge: " + bridge);
    }
}
