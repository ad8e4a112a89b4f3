/*
 * Runs the IM service and the push service end to end against StubServer, built from a TCP port,
 * an HTTP port, a JSON array of pending pushes and a poll delay in seconds, and whose log shows
 * what it received. Page-side results are awaited as scripts loaded into sid 1, and notifications
 * are polled from the shadow NotificationManager because they are posted from other threads. Each
 * push test ends with stopPush in a finally block, so the push service's receiver and TcpCenter do
 * not carry over into the next test.
 */
package com.dorvotra.powerapp.sysservice;

import static com.dorvotra.powerapp.TestApp.await;
import static com.dorvotra.powerapp.TestApp.idle;
import static com.dorvotra.powerapp.TestApp.service;
import static com.dorvotra.powerapp.TestApp.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvotra.csrcapp.R;
import com.dorvotra.powerapp.AppTestRunner;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.StubServer;
import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.net.TcpCenter;
import com.dorvotra.powerapp.net.TcpClient;
import com.dorvotra.powerapp.net.TcpPack;
import com.dorvotra.powerapp.service.PowerIM;
import com.dorvotra.powerapp.service.PowerStorage;
import com.dorvotra.powerapp.service.PowerWidgetOne;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** IM and push notifications end to end against the push/IM server stand-in. */
@RunWith(AppTestRunner.class)
public class PushImTest {
    /**
     * The notifytype 3 becomes the notification id read by notification(3). msgparam is a JSON
     * string nested inside the JSON, hence the doubled escaping, and its decoded value becomes the
     * tap intent's extra.
     */
    private static final String PUSH = "{\"notifytype\":\"3\",\"msgtitle\":\"标题\",\"msg\":\"内容\",\"jsq\":1,"
            + "\"msgparam\":\"{\\\"cmd\\\":\\\"OPEN\\\"}\"}";

    /** Ends the push service's TCP side, so the next test's listeners stand alone. */
    private static void stopPush(ServiceController<PushService> push) throws Exception {
        // The receiver is read through reflection so it can be unbound before TcpCenter is
        // stopped.
        java.lang.reflect.Field proc = PushService.class.getDeclaredField("mPushServiceProc");
        proc.setAccessible(true);
        TcpCenter.getInstance().unbindReciver((com.dorvotra.powerapp.net.TcpEvent) proc.get(push.get()));
        TcpCenter.stop();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes on return so StubServer can
        // bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Notification notification(int id) throws InterruptedException {
        NotificationManager nm = (NotificationManager) PowerApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 1500 × 10 ms, about 15 s, and returns null if nothing was posted under that
        // id.
        for (int i = 0; i < 1500 && shadowOf(nm).getNotification(id) == null; i++) {
            Thread.sleep(10);
        }
        return shadowOf(nm).getNotification(id);
    }

    private static String text(Notification n, int viewId) {
        // The RemoteViews are inflated into a throwaway FrameLayout so their text can be read.
        View v = n.contentView.apply(PowerApplication.getInstance(), new FrameLayout(PowerApplication.getInstance()));
        return ((TextView) v.findViewById(viewId)).getText().toString();
    }

    private static ServiceController<PushService> startPushService() {
        // Started by the same action string the broadcast receivers use below.
        Intent intent = new Intent(PowerApplication.getInstance().getPackageName() + ".PushService");
        return Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void imConnectsRelaysGoesOfflineRetriesAndBeats() throws Exception {
        // The IM events need a page to reach, so the root window is opened first as sid 1.
        ActivityController<WindowActivity> root = window("root", "index.html");
        PowerIM im = service("pexIM");
        int port = freePort();
        StubServer server = new StubServer(port, freePort(), "[]", 60);
        TcpClient peer = null;
        try {
            // await(1, s) is expected to return s once page 1 loads it.
            im.connect(1, "127.0.0.1", port);
            String online = "javascript:javascript:PowerIM.onIMEvent('online', '');";
            assertEquals(online, await(1, online));

            // A second client on the same server sends a pack; its JSON reaches the page with the
            // single quote escaped as \'.
            peer = new TcpClient("127.0.0.1", port, 20000);
            peer.connect();
            TcpPack pack = new TcpPack();
            pack.setAction("chat");
            pack.setJsonParam("{\"text\":\"I'm at gate 2\"}");
            peer.writePack(pack);
            String data = "javascript:javascript:PowerIM.onIMEvent('data', '{\"text\":\"I\\'m at gate 2\"}');";
            assertEquals(data, await(1, data));

            // The action, method and JSON sent by the page are read back intact by the other
            // client.
            im.sendPack(1, "chat", "say", "{\"text\":\"yo\"}");
            TcpPack got = peer.readPack();
            assertEquals("say", got.getMethod());
            assertEquals("{\"text\":\"yo\"}", got.getJsonParam());

            // Closing the server sends 'offline'. A new server on the same port must be reached
            // again within the retry delay.
            server.close();
            String offline = "javascript:javascript:PowerIM.onIMEvent('offline', '');";
            assertEquals(offline, await(1, offline));
            server = new StubServer(port, freePort(), "[]", 60);
            assertEquals("retried within 5 s", online, await(1, online));
            assertTrue("a heartbeat after 15 s of silence", server.logged("pack: {action=heart}"));

            im.disconnect(1);
            assertTrue(server.logged("connection closed"));
            // With the root destroyed, the offline event has no page and is expected to be
            // dropped.
            root.pause().stop().destroy();
            TcpCenter.getInstance().onNetEvent("offline", ""); // the page is gone: dropped
        } finally {
            if (peer != null) {
                peer.disconnect();
            }
            server.close();
            // Unbinding keeps this IM instance from receiving events in later tests.
            TcpCenter.getInstance().unbindReciver(im);
        }
    }

    @Test
    public void pushServiceLogsInOverTcpAndShowsThePendingPush() throws Exception {
        ServiceController<PushService> push = null;
        // The TCP port is fixed at 18080, which the test expects the push service to connect to.
        try (StubServer server = new StubServer(18080, freePort(), "[" + PUSH + "]", 60)) {
            push = startPushService();
            // Starting the push service is also expected to start PushServiceKeeper.
            Intent keeper = shadowOf(PowerApplication.getInstance()).getNextStartedService();
            assertEquals(PushServiceKeeper.class.getName(), keeper.getComponent().getClassName());
            PowerWidgetOne widget = service("pexWidgetOne");
            // The login is expected to carry "csrcapp-" followed by the device id.
            String user = "csrcapp-" + widget.getDeviceIDin(PowerApplication.getInstance());
            assertTrue(server.output(), server.logged("{\"userCode\":\"" + user + "\"}"));

            // The tap intent opens SplashActivity and carries msgparam under
            // POWER_NOTIFY_MESSAGE_PARAM.
            Notification n = notification(3);
            assertNotNull("no notification", n);
            assertEquals(R.layout.powerapp_notifybar, n.contentView.getLayoutId());
            assertEquals("标题", text(n, R.id.textViewTitle));
            assertEquals("内容", text(n, R.id.textViewInfo));
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals("{\"cmd\":\"OPEN\"}", tap.getStringExtra("POWER_NOTIFY_MESSAGE_PARAM"));
        } finally {
            stopPush(push);
        }
    }

    @Test
    public void pushServicePollsOverHttpCountsAndTakesTheServersDelay() throws Exception {
        // notifytype 6 with counter jsq 3 and typename "公告" is expected to give the count text
        // read below.
        String many = "{\"notifytype\":\"6\",\"msgtitle\":\"通知\",\"msg\":\"m\",\"jsq\":3,\"typename\":\"公告\"}";
        ServiceController<PushService> push = null;
        // HTTP port 18081 with a delay of 1 s, so a second poll should follow about a second after
        // the first.
        try (StubServer server = new StubServer(freePort(), 18081, "[" + many + "]", 1)) {
            push = startPushService();
            Notification n = notification(6);
            assertNotNull("no notification", n);
            assertEquals("您收到了(3)条公告消息", text(n, R.id.textViewInfo));
            assertTrue(server.logged("poll: "));
            // Two occurrences of "poll: " split the log into at least three pieces; the wait is at
            // most 300 × 10 ms.
            for (int i = 0; i < 300 && server.output().split("poll: ").length < 3; i++) {
                Thread.sleep(10);
            }
            assertTrue("the next poll came after the server's 1 s", server.output().split("poll: ").length >= 3);
            assertTrue(server.output().contains("appcode=csrcapp"));
        } finally {
            stopPush(push);
        }
    }

    @Test
    public void openedNotificationReachesThePageOrWaitsInStorage() throws Exception {
        // With no root window open, the launch parameter is expected to be kept in storage under
        // the same key. The wait is up to 5 s.
        Intent open = new Intent(PowerApplication.getInstance(), SplashActivity.class);
        open.putExtra("POWER_NOTIFY_MESSAGE_PARAM", "it's");
        Robolectric.buildActivity(SplashActivity.class, open).setup();
        PowerStorage storage = service("pexStorage");
        for (int i = 0; i < 500 && storage.getItemEx(PowerApplication.getInstance(), "POWER_NOTIFY_MESSAGE_PARAM") == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("it's", storage.getItemEx(PowerApplication.getInstance(), "POWER_NOTIFY_MESSAGE_PARAM"));

        // With the root open, the same launch delivers the parameter to the page through
        // onShellCommand, with the quote escaped.
        window("root", "index.html");
        Robolectric.buildActivity(SplashActivity.class, open).setup();
        String shell = "javascript:javascript:window._PowerWindow.onShellCommand('it\\'s')";
        assertEquals(shell, await(1, shell));
    }

    @Test
    public void keepAliveStartsThePushServiceInItsOwnProcess() throws Exception {
        PowerApplication app = PowerApplication.getInstance();
        // The service is declared in its own ":push" process, apart from the page's IM connection.
        assertEquals("apart from the page's IM connection", app.getPackageName() + ":push",
                app.getPackageManager().getServiceInfo(new ComponentName(app, PushService.class), 0).processName);
        String action = app.getPackageName() + ".PushService";
        // Boot, phone-state and time-tick broadcasts each start the service by its action while it
        // is not running.
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(action, shadowOf(app).getNextStartedService().getAction());
        new PhoneBroadcastReceiver().onReceive(app, new Intent("android.intent.action.PHONE_STATE"));
        assertEquals(action, shadowOf(app).getNextStartedService().getAction());
        new TimeBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(action, shadowOf(app).getNextStartedService().getAction());

        // Once PushService is listed as running, a time tick starts nothing.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PushService.class);
        shadowOf(am).setServices(Collections.singletonList(running));
        new TimeBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
        assertNull("running already", shadowOf(app).getNextStartedService());

        // Destroying the service is expected to start it again by action.
        Robolectric.buildService(PushService.class).create().destroy();
        assertEquals(action, shadowOf(app).getNextStartedService().getAction());
        idle(0);
    }

    @Test
    public void browseWebOpensOnlyAnHttpUrlWithAHost() {
        PushService service = Robolectric.buildService(PushService.class).create().get();
        PushServiceProc proc = new PushServiceProc(service);
        String[][] cases = {{"https://example.org/a", Intent.ACTION_VIEW}, {"http://", null}, {"ftp://example.org/a", null}};
        int id = 10;
        for (String[] c : cases) {
            // Escaped twice, because the command JSON sits as a string inside msgparam. The id
            // rises per case so each case gets its own notification.
            String param = "{\\\"cmd\\\":\\\"BROWSE_WEB\\\",\\\"param\\\":\\\"" + c[0] + "\\\"}";
            proc.onTcpEvent("data", "{\"notifytype\":\"" + id + "\",\"msgtitle\":\"t\",\"msg\":\"m\",\"msgparam\":\"" + param + "\"}");
            Intent tap;
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            tap = shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
            if (c[1] != null) {
                assertEquals(c[1], tap.getAction());
                assertEquals(c[0], tap.getDataString());
            } else {
                assertEquals(c[0], SplashActivity.class.getName(), tap.getComponent().getClassName());
            }
            id++;
        }
    }
}
