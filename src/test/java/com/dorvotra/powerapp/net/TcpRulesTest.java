/*
 * Checks the TCP pack layer with a loopback ServerSocket as the remote peer. It covers the
 * fixed-width text header and its byte-length field, and how TcpClient rebuilds whole packs from
 * writes that are split or joined, skipping malformed input. It also covers how TcpCenter handles
 * a stop that comes early, a stream the server ends, and heartbeat packs. listen gives each test a
 * fresh listener on a free port and close removes it, so no socket outlives its test. The
 * TcpCenter tests go through its static instance and start and stop methods, and clear that
 * instance by reflection where a centre with no earlier connection is needed.
 */
package com.dorvotra.powerapp.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** TcpPack framing and how TcpClient and TcpCenter cut the byte stream into packs. */
public class TcpRulesTest {
    private ServerSocket server;

    @Before
    public void listen() throws Exception {
        // Port 0 lets the system choose a free port, and the backlog of 5 covers the two
        // connections the reconnect test accepts.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    /**
     * Builds a pack from just an action and a JSON parameter; the heartbeat test passes a null
     * parameter through unchanged.
     */
    private static TcpPack pack(String action, String param) {
        TcpPack pack = new TcpPack();
        pack.setAction(action);
        pack.setJsonParam(param);
        return pack;
    }

    @Test
    public void headerCountsTheBodyInUtf8Bytes() {
        // The two Chinese characters take 6 UTF-8 bytes but count as 2 chars, so a length that
        // counted chars would fail the checks below.
        byte[] bytes = pack("chat", "你好").encode();
        String head = new String(bytes, 0, TcpPack.HEAD_LEN, StandardCharsets.UTF_8);
        int body = bytes.length - TcpPack.HEAD_LEN;
        // The header holds the prefix, the version, the body byte count and a closing slash,
        // left-aligned and space-padded to 24 characters; trim below strips that padding before
        // parsing.
        assertEquals(String.format("%-24s", "[[@#$%]]/1.0/" + body + "/"), head);
        assertTrue(body > new String(bytes, TcpPack.HEAD_LEN, body, StandardCharsets.UTF_8).length());
        assertEquals(body, TcpPack.getPackByHeader(head.trim()).getDataLength());
        // A non-numeric length, a negative length, a wrong prefix and a missing length field each
        // parse to null instead of throwing.
        assertNull(TcpPack.getPackByHeader("[[@#$%]]/1.0/x/"));
        assertNull(TcpPack.getPackByHeader("[[@#$%]]/1.0/-5/"));
        assertNull(TcpPack.getPackByHeader("bad/1.0/5/"));
        assertNull(TcpPack.getPackByHeader("[[@#$%]]/1.0"));
    }

    @Test
    public void packsSplitOverReadsOrJoinedInOneComeOutWholeOnce() throws Exception {
        TcpClient client = new TcpClient("127.0.0.1", server.getLocalPort(), 3000);
        client.connect();
        try (Socket peer = server.accept()) {
            OutputStream out = peer.getOutputStream();
            byte[] first = pack("chat", "第一条").encode();
            // The first 30 bytes hold the whole 24-byte header plus a few body bytes, so the
            // client must keep reading to finish the body.
            out.write(Arrays.copyOfRange(first, 0, 30));
            out.flush();
            // The rest comes 300 ms later from another thread while the test thread blocks in
            // readPack; packs two and three then go out in a single write.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                    out.write(Arrays.copyOfRange(first, 30, first.length));
                    byte[] two = pack("chat", "two").encode();
                    byte[] three = pack("chat", "three").encode();
                    byte[] both = Arrays.copyOf(two, two.length + three.length);
                    System.arraycopy(three, 0, both, two.length, three.length);
                    out.write(both);
                    out.flush();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            assertEquals("第一条", client.readPack().getJsonParam());
            assertEquals("two", client.readPack().getJsonParam());
            // Pack three already arrived with pack two, so reading it must not wait for more
            // socket data; taking under 1000 ms shows it came from what was already read.
            long t = System.currentTimeMillis();
            assertEquals("three", client.readPack().getJsonParam());
            assertTrue("the second pack of one read waited", System.currentTimeMillis() - t < 1000);

            // a bad header, then a bad body, each dropped with what came with it; the next pack reads
            new Thread(() -> {
                try {
                    // Each bad input fills the 24-byte header width: the first has a non-numeric
                    // length, and the second declares 5 body bytes that are not valid JSON. The
                    // 300 ms pauses space them apart in time.
                    for (String bad : new String[] {"[[@#$%]]/1.0/abc/       {}", "[[@#$%]]/1.0/5/         {{{{{"}) {
                        out.write(bad.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        Thread.sleep(300);
                    }
                    out.write(pack("chat", "after").encode());
                    out.flush();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            assertEquals("after", client.readPack().getJsonParam());
        } finally {
            client.disconnect();
        }
    }

    @Test
    public void stopComesAnyTimeAndADroppedConnectionIsClosedBeforeTheNext() throws Exception {
        // Read by reflection so that each round of the loop can clear TcpCenter's static instance.
        java.lang.reflect.Field instance = TcpCenter.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        int closedPort;
        // Opening and then closing a ServerSocket leaves a port with no listener, so the reader's
        // connection attempts fail.
        try (ServerSocket unused = new ServerSocket(0)) {
            closedPort = unused.getLocalPort();
        }
        // Twenty start and stop pairs race stop against the reader thread's start; the loop must
        // finish without hanging or throwing.
        for (int i = 0; i < 20; i++) {
            instance.set(null, null); // a centre that has never connected, as at a process's start
            TcpCenter.start("127.0.0.1", closedPort);
            TcpCenter.stop(); // before the reader has made its client
        }

        TcpCenter.start("127.0.0.1", server.getLocalPort());
        try (Socket first = server.accept()) {
            first.shutdownOutput(); // the server ends the stream, so the reader reconnects after 5 s
            first.setSoTimeout(10000);
            // A read returning -1 within the 10 s timeout means the client closed its end. Only
            // after that is the second connection accepted, which shows that closing comes before
            // reconnecting.
            assertEquals("closed by the client", -1, first.getInputStream().read());
            server.accept().close();
        } finally {
            TcpCenter.stop();
        }
    }

    @Test
    public void heartbeatIsNotPassedOnToListeners() throws Exception {
        final List<String> events = new ArrayList<String>();
        TcpEvent recorder = (type, param) -> {
            synchronized (events) {
                events.add(type + ":" + param);
            }
        };
        TcpCenter.getInstance().bindReciver(recorder);
        TcpCenter.start("127.0.0.1", server.getLocalPort());
        try (Socket peer = server.accept()) {
            OutputStream out = peer.getOutputStream();
            out.write(pack("heart", null).encode());
            out.write(pack("chat", "hello").encode());
            out.flush();
            // Polls up to 300 times every 10 ms (about 3 s) for two events, then waits 200 ms more
            // so that a late third event, such as a forwarded heartbeat, would show in the list.
            for (int i = 0; i < 300 && events.size() < 2; i++) {
                Thread.sleep(10);
            }
            Thread.sleep(200);
            synchronized (events) {
                // The list must be exactly an online event followed by the chat data; a heartbeat
                // passed on would add a third entry.
                assertEquals(Arrays.asList("online:", "data:hello"), events);
            }
        } finally {
            // Stopping and unbinding in finally keep the shared centre from carrying this recorder
            // or a live connection into other tests.
            TcpCenter.stop();
            TcpCenter.getInstance().unbindReciver(recorder);
        }
    }
}
