/*
 * Calls the storage, file, log and widget services the way page script would, inside a Robolectric
 * app. It checks the Android side effects through shadows: preference contents, files on disk,
 * started intents, notification state and log records. openRoot opens a root window and fetches
 * the widget service before every test. Each system-action check takes the next intent the root
 * activity started, so the assertions must follow the order of the calls. Files go to a temporary
 * folder owned by each test.
 */
package com.dorvotra.powerapp.service;


import static com.dorvotra.powerapp.TestApp.service;
import static com.dorvotra.powerapp.TestApp.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.AppTestRunner;
import com.dorvotra.powerapp.ExitTrap;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.PowerAssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;


/** Storage, files, device facts and system actions, called as a page calls them. */
@RunWith(AppTestRunner.class)
public class PowerDeviceServicesTest {
    /**
     * The folder is deleted after each test, so file paths never clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WindowActivity root;
    private PowerWidgetOne widget;

    @Before
    public void openRoot() {
        root = window("root", "index.html").get();
        widget = service("pexWidgetOne");
    }

    @Test
    public void storageKeepsPageItemsInThePreferencesNativeCallersRead() {
        PowerStorage storage = service("pexStorage");
        storage.setItem(1, "a", "1");
        storage.setItem(1, "b", "2");
        assertEquals("1", storage.getItem(1, "a"));
        assertEquals(2, storage.getItemCount(1));
        // getItemEx with the activity reads the same store. The raw read of the PowerAppBS
        // preferences shows that page items land where native code reading that file finds them.
        assertEquals("2", storage.getItemEx(root, "b"));
        assertEquals("2", root.getSharedPreferences("PowerAppBS", 0).getString("b", null));
        storage.removeItem(1, "a");
        // A removed key reads back as null, not as an empty string.
        assertNull(storage.getItem(1, "a"));
        storage.setItemEx(root, "c", "3");
        assertEquals("3", storage.getItem(1, "c"));
        storage.clear(1);
        assertEquals(0, storage.getItemCount(1));
        storage.setItem(1, "名", "值1");
        // 7 is the UTF-8 byte count of key plus value, 3 for the one-character key and 4 for the
        // value; counting characters would give 3.
        assertEquals(7, storage.getTotalSize(1));
    }

    @Test
    public void filesAreWrittenReadAndOpened() throws Exception {
        PowerFileMgr files = service("pexFileMgr");
        // Neither a nor b exists yet, so writeFile must create the parent directories.
        String path = tmp.getRoot() + "/a/b/note.txt";
        assertFalse(files.isFileExistByPath(1, path));
        files.writeFile(1, path, "你好");
        files.appendFile(1, path, "!");
        assertTrue(files.isFileExistByPath(1, path));
        assertEquals("你好!", files.readFile(1, path));
        // A second writeFile replaces the content instead of appending to it.
        files.writeFile(1, path, "new");
        assertEquals("new", files.readFile(1, path));

        String bin = tmp.getRoot() + "/c/d.bin";
        // The bytes asserted below, 0, 1, 2 and -1, are 255 read as a signed byte. trim on the
        // read-back allows a trailing newline from the encoder.
        files.writeBase64File(1, bin, "AAEC/w==");
        assertArrayEquals(new byte[] {0, 1, 2, -1}, Files.readAllBytes(new File(bin).toPath()));
        assertEquals("AAEC/w==", files.readBase64File(1, bin).trim());
        files.removeFile(1, bin);
        assertFalse(new File(bin).exists());

        // The mapping lets shellOpen resolve text/plain from the .txt extension, which the type
        // assertion below checks.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        files.shellOpen(1, path);
        // The intent is taken from the application's shadow, not the root activity's, so shellOpen
        // starts it from the application context.
        Intent open = shadowOf(PowerApplication.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(path)), open.getData());
        assertEquals("text/plain", open.getType());
    }

    @Test
    public void deviceFacts() throws Exception {
        assertEquals("1", widget.getPlatform(1));
        String id = widget.getDeviceID(1);
        assertFalse(id.isEmpty());
        // A second call returns the stored id instead of making a new one.
        assertEquals("kept once made", id, widget.getDeviceID(1));
        PowerStorage storage = service("pexStorage");
        storage.setItemEx(root, "USER_DEVICE_ID", "000");
        assertNotEquals("a zero id is replaced", "000", widget.getDeviceID(1));

        NotificationManager nm = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(true);
        assertEquals("1", widget.isPushEnabled(1));
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals("0", widget.isPushEnabled(1));

        String base = widget.getBasePath(1, "demo");
        // The path is the external storage directory plus the dorvotra folder and the given name,
        // with a trailing slash, and the call creates the directory.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "dorvotra/demo") + "/", base);
        assertTrue(new File(base).isDirectory());

        // Run mode 0 gives an empty app base path and mode 1 gives the asset run directory.
        // setmRunMode is static, so the last value set here stays for later tests.
        AppDefine.setmRunMode(0);
        assertEquals("", widget.getAppBasePath(1));
        AppDefine.setmRunMode(1);
        assertEquals(PowerAssetManager.getRunDir(root), widget.getAppBasePath(1));
    }

    @Test
    public void systemActionsStartWhatTheyName() {
        // Each call starts one activity and next() takes them in order, so a call that started
        // none would shift every later assertion.
        widget.openSysSetting(1);
        assertEquals(Settings.ACTION_SETTINGS, next().getAction());
        widget.dial(1, "10086");
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        widget.sendSms(1, "10086", "hi");
        Intent sms = next();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        // An empty number falls back to the messaging MIME type instead of an smsto URI.
        widget.sendSms(1, "", "hi");
        assertEquals("vnd.android-dir/mms-sms", next().getType());
        widget.openUrl(1, "http://127.0.0.1/x");
        assertEquals("http://127.0.0.1/x", next().getDataString());
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
        widget.installApp(1, "/sdcard/app.apk");
        assertEquals("application/vnd.android.package-archive", next().getType());
        // reboot starts an activity inside this app's own package.
        widget.reboot(1);
        assertEquals(PowerApplication.getInstance().getPackageName(), next().getComponent().getPackageName());
    }

    @Test
    public void unzipExtractsBesideTheArchiveAndRefusesABrokenOne() throws Exception {
        File zip = tmp.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("dir/page.html"));
            out.write("<p>x</p>".getBytes(StandardCharsets.UTF_8));
        }
        // unzip returns 1 and writes each entry beside the archive, keeping its dir/ path; three
        // arbitrary bytes are not a zip and give 0.
        assertEquals(1, widget.unzip(1, zip.getPath()));
        assertEquals("<p>x</p>", new String(Files.readAllBytes(new File(tmp.getRoot(), "dir/page.html").toPath()),
                StandardCharsets.UTF_8));
        File broken = tmp.newFile("broken.zip");
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        assertEquals(0, widget.unzip(1, broken.getPath()));
    }

    @Test
    public void exitFinishesEveryWindowAndEndsTheProcess() {
        WindowActivity other = window("other", "other.html").get();
        // exit must report status 0, and afterwards both windows opened so far must be finishing.
        assertEquals(0, ExitTrap.statusOf(() -> widget.exit(1)));
        assertTrue(root.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void pushAliasGoesToThePushStandIn() {
        widget.regPushUser(1, "user7");
        // The alias is kept in the push preferences file; unregistering removes the key instead of
        // blanking it.
        assertEquals("user7", root.getSharedPreferences("jpush", 0).getString("alias", null));
        widget.unRegPushUser(1);
        assertFalse(root.getSharedPreferences("jpush", 0).contains("alias"));
    }

    @Test
    public void logLevelsReachAndroidLog() {
        PowerLog log = service("pexLog");
        log.debug("d");
        log.info("i");
        log.log("l");
        log.warn("w");
        log.error("e");
        // The JAVASCRIPT tag keeps records in call order; log is expected at INFO, the same level
        // as info.
        int[] levels = ShadowLog.getLogsForTag("JAVASCRIPT").stream().mapToInt(l -> l.type).toArray();
        assertArrayEquals(new int[] {Log.DEBUG, Log.INFO, Log.INFO, Log.WARN, Log.ERROR}, levels);
    }

    /**
     * Takes the next intent started from the root activity, or null once none is left.
     */
    private Intent next() {
        return shadowOf(root).getNextStartedActivity();
    }
}
