/*
 * Runs the HTTP, download and upload services against a JDK HttpServer on a free loopback port,
 * and checks both the page callbacks and what the server received. One handler records each
 * request as method, path, X-Token header and body, then picks its reply by path. /missing is a
 * bodiless 404, /short promises 10 bytes but sends 3, /long sends a large multi-byte body, and
 * /big trickles a 300000-byte array slowly enough to cancel. Any other path echoes itself, sent
 * chunked for /chunked. start opens the root window that the callbacks reach as window 1.
 */
package com.dorvotra.powerapp.service;

import static com.dorvotra.powerapp.TestApp.await;
import static com.dorvotra.powerapp.TestApp.idle;
import static com.dorvotra.powerapp.TestApp.onBridge;
import static com.dorvotra.powerapp.TestApp.service;
import static com.dorvotra.powerapp.TestApp.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.dorvotra.powerapp.AppTestRunner;
import com.dorvotra.powerapp.service.utils.NetClient;
import com.dorvotra.powerapp.service.utils.ProgressOutHttpEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** HTTP requests, download and upload against a web server on this machine. */
@RunWith(AppTestRunner.class)
public class PowerNetServicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * Server threads add to the list under its own lock, in arrival order, so tests index it by
     * request position.
     */
    private final List<String> requests = new ArrayList<String>();
    /**
     * Compared by identity in the handler to single out the slow /big reply.
     */
    private volatile byte[] big = new byte[300000];

    @Before
    public void start() throws Exception {
        // A backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] in = exchange.getRequestBody().readAllBytes();
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("X-Token")
                        + " " + new String(in, StandardCharsets.UTF_8));
            }
            byte[] body;
            int status = 200;
            long length;
            if (path.equals("/missing")) {
                status = 404;
                body = new byte[0];
                // For sendResponseHeaders, -1 means no body and 0 means chunked encoding of
                // unknown length, so /missing sends nothing and /chunked gives no Content-Length.
                length = -1;
            } else if (path.equals("/short")) {
                body = "abc".getBytes(StandardCharsets.UTF_8);
                // The declared length of 10 exceeds the 3 bytes sent, so the client can detect a
                // short download.
                length = 10;
            } else if (path.equals("/long")) {
                // 3000 characters of 3 UTF-8 bytes each make a 9000-byte reply made up only of
                // multi-byte characters.
                body = "好".repeat(3000).getBytes(StandardCharsets.UTF_8);
                length = body.length;
            } else if (path.equals("/big")) {
                body = big;
                length = body.length;
            } else {
                body = ("你好 " + path + " it's").getBytes(StandardCharsets.UTF_8);
                length = path.equals("/chunked") ? 0 : body.length;
            }
            exchange.sendResponseHeaders(status, length);
            try {
                // Writes in slices of 10000 bytes; for /big each slice is followed by 100 ms, so
                // its 30 slices take about 3 s, leaving time to press cancel.
                for (int off = 0; off < body.length; off += 10000) {
                    exchange.getResponseBody().write(body, off, Math.min(10000, body.length - off));
                    exchange.getResponseBody().flush();
                    if (body == big) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        window("root", "index.html");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void requestsGetAndPostThenCallThePageBack() throws Exception {
        PowerXmlHttpMgr http = service("pexXmlHttpMgr");
        // Request id 7 tags the callback. onData's second argument is 1 on success and -1 for the
        // 404 and the refused connection below.
        http.open(1, 7, "GET", base + "/data", 0);
        // Headers are given as a JSON object and reach only the request they were set on; the
        // later POST records null for X-Token.
        http.setHeaders(1, 7, "{\"X-Token\":\"t1\"}");
        http.send(1, 7);
        assertEquals("javascript:javascript:PowerNet.onData(7,1);", await(1, "javascript:javascript:PowerNet.onData(7,1);"));
        assertEquals("你好 /data it's", http.getData(1, 7));

        http.open(1, 8, "POST", base + "/form", 0);
        // The POST body arrives form-url-encoded in UTF-8, each character as three percent-escaped
        // bytes.
        http.setPostData(1, 8, "text", "name", "张三");
        http.send(1, 8);
        assertEquals("javascript:javascript:PowerNet.onData(8,1);", await(1, "javascript:javascript:PowerNet.onData(8,1);"));
        assertTrue(requests.get(1), requests.get(1).startsWith("POST /form null name=%E5%BC%A0%E4%B8%89"));
        assertEquals("t1", requests.get(0).split(" ")[2]);

        http.open(1, 9, "GET", base + "/missing", 0);
        http.send(1, 9);
        assertEquals("javascript:javascript:PowerNet.onData(9,-1);", await(1, "javascript:javascript:PowerNet.onData(9,-1);"));
        // Port 1 on loopback is expected to have no listener, so the connection is refused.
        http.open(1, 10, "GET", "http://127.0.0.1:1/none", 0);
        http.send(1, 10);
        assertEquals("javascript:javascript:PowerNet.onData(10,-1);", await(1, "javascript:javascript:PowerNet.onData(10,-1);"));
    }

    @Test
    public void downloadSavesTheBodyAndReportsFailureOrCancel() throws Exception {
        PowerDownloaderMgr down = service("pexDownloaderMgr");
        String path = tmp.getRoot() + "/x/y/file.txt";
        // With true, a progress dialog is shown and is checked at once.
        down.download(1, 3, base + "/file", path, "下载", true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // onDownloadRet reports '1' for success and '2' for failure or cancel; the missing folders
        // x/y are created on the way.
        assertEquals("javascript:javascript:PowerNet.onDownloadRet(3,'1');", await(1, "javascript:javascript:PowerNet.onDownloadRet(3,'1');"));
        assertEquals("你好 /file it's", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        // No Content-Length arrives here, so success must not depend on knowing the size.
        down.download(1, 6, base + "/chunked", tmp.getRoot() + "/chunked.txt", "", false);
        assertEquals("no length given", "javascript:javascript:PowerNet.onDownloadRet(6,'1');", await(1, "javascript:javascript:PowerNet.onDownloadRet(6,'1');"));

        down.download(1, 4, base + "/missing", path, "", false);
        assertEquals("javascript:javascript:PowerNet.onDownloadRet(4,'2');", await(1, "javascript:javascript:PowerNet.onDownloadRet(4,'2');"));

        onBridge(() -> { // the page's call comes on a thread of its own
            down.download(1, 5, base + "/big", tmp.getRoot() + "/big.bin", "下载", true);
            return null;
        });
        // idle(0) runs first so the dialog is in place; its positive button then cancels while
        // /big is still trickling.
        idle(0);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:javascript:PowerNet.onDownloadRet(5,'2');", await(1, "javascript:javascript:PowerNet.onDownloadRet(5,'2');"));
    }

    @Test
    public void uploadPostsTheFileAsMultipartAndHandsBackTheReply() throws Exception {
        PowerUploaderMgr up = service("pexUploaderMgr");
        File file = tmp.newFile("photo.jpg");
        Files.write(file.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
        // Headers and form fields are JSON. The file goes as the multipart part uploadFile under
        // its own name, and each field becomes a part of its own.
        up.upload(1, 6, base + "/up", file.getPath(), "{\"X-Token\":\"t2\"}", "{\"kind\":\"头像\"}", "上传", true);
        // The reply's apostrophe is escaped as \' so it cannot end the JS string argument early.
        String expected = "javascript:javascript:PowerNet.onUploadRet(6,'1','你好 /up it\\'s');";
        assertEquals(expected, await(1, expected));
        String request = requests.get(0);
        assertTrue(request, request.startsWith("POST /up t2"));
        assertTrue(request, request.contains("name=\"uploadFile\"; filename=\"photo.jpg\""));
        assertTrue(request, request.contains("JPEGDATA"));
        assertTrue(request, request.contains("name=\"kind\"") && request.contains("头像"));

        // Empty headers, fields and title with false show no dialog, and the 9000-byte /long reply
        // must come back whole.
        up.upload(1, 8, base + "/long", file.getPath(), "", "", "", false);
        expected = "javascript:javascript:PowerNet.onUploadRet(8,'1','" + "好".repeat(3000) + "');";
        assertEquals("a long reply decodes whole", expected, await(1, expected));

        File large = tmp.newFile("large.bin");
        // A file of 20,000,000 bytes keeps the upload running long enough for the positive button
        // to cancel it, which gives '2' and an empty reply.
        Files.write(large.toPath(), new byte[20000000]);
        up.upload(1, 9, base + "/up", large.getPath(), "", "", "上传", true);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:javascript:PowerNet.onUploadRet(9,'2','');", await(1, "javascript:javascript:PowerNet.onUploadRet(9,'2','');"));

        onBridge(() -> { // the page's call comes on a thread of its own
            // A 404 reply also reports '2' with no body.
            up.upload(1, 7, base + "/missing", file.getPath(), "", "", "上传", true);
            return null;
        });
        assertEquals("javascript:javascript:PowerNet.onUploadRet(7,'2','');", await(1, "javascript:javascript:PowerNet.onUploadRet(7,'2','');"));
    }

    @Test
    public void headerJsonEmptyAndFilled() {
        HttpData data = new HttpData();
        // With no header JSON set, getMapHeader returns an empty map, not null.
        assertTrue(data.getMapHeader().isEmpty());
        // A value containing a space keeps it after parsing.
        data.headerJsonString = "{\"A\":\"1\",\"B\":\"x y\"}";
        Map<String, String> headers = data.getMapHeader();
        assertEquals("1", headers.get("A"));
        assertEquals("x y", headers.get("B"));
    }

    @Test
    public void netClientRefusesANon200AnswerAndAShortDownload() {
        NetClient client = new NetClient();
        try {
            // doGet throws a RuntimeException whose message carries the status, here 404, instead
            // of returning a body.
            client.doGet(base + "/missing", new HttpData().getMapHeader(), 5000, new StringBuffer());
            throw new AssertionError("a 404 was taken");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
        // This callback never asks to stop, so only the length check can fail the download.
        NetClient.FileProcess process = new NetClient.FileProcess() {
            @Override
            public void onProcess(int percent) {
            }

            @Override
            public boolean needStop() {
                return false;
            }
        };
        // The server promised 10 bytes and sent 3, so downloadFile returns false.
        assertFalse(client.downloadFile(base + "/short", tmp.getRoot() + "/short.txt", process));
    }

    @Test
    public void uploadProgressCountsEveryByteOnce() throws Exception {
        final List<Integer> percents = new ArrayList<Integer>();
        ProgressOutHttpEntity entity = new ProgressOutHttpEntity(new ByteArrayEntity(new byte[400]));
        entity.setnTotalSize(400);
        entity.setmProcess(new NetClient.FileProcess() {
            @Override
            public void onProcess(int percent) {
                percents.add(percent);
            }

            @Override
            public boolean needStop() {
                return false;
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        assertEquals(400, out.size());
        // One report for the whole write: 400 of 400 bytes gives 100.
        assertEquals("[100]", percents.toString());
        // The written count carries over between writes: a second 400 bytes makes 800 of 1600,
        // reported as 50 rather than 25, with no byte counted twice.
        entity.setnTotalSize(1600);
        entity.writeTo(out);
        assertEquals("[100, 50]", percents.toString());
    }
}
