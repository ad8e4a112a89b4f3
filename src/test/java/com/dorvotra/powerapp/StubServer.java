/*
 * Starts a separate JVM that runs stubs/server/PushServer.java as a single-file source program
 * with the jar named by the gson.jar property on its class path. It passes the TCP port, the HTTP
 * port, a temp file holding the message JSON, and a delay in seconds. A daemon thread copies the
 * merged stdout and stderr into a list guarded by its own lock, and output and logged read that
 * list. The constructor returns only once the TCP port accepts a connection; close destroys the
 * process and waits for it to end.
 */
package com.dorvotra.powerapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Runs the push/IM server stand-in of stubs/server as its own process, as the README starts it. */
public final class StubServer implements AutoCloseable {
    public final int tcpPort;
    private final Process process;
    private final List<String> output = new ArrayList<String>();

    public StubServer(int tcpPort, int httpPort, String messagesJson, int delaySeconds) throws Exception {
        this.tcpPort = tcpPort;
        // The message JSON goes to a temp file because the server takes its messages from a path
        // argument.
        File messages = File.createTempFile("messages", ".json");
        Files.write(messages.toPath(), messagesJson.getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("gson.jar"),
                "stubs/server/PushServer.java", "" + tcpPort, "" + httpPort, messages.getPath(), "" + delaySeconds)
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (output) {
                        output.add(line);
                    }
                }
            } catch (Exception e) {
                // the server ended
            }
        });
        // As a daemon, the reader thread does not keep the test JVM alive after the server stops.
        reader.setDaemon(true);
        reader.start();
        // Up to 300 probes 50 ms apart, about 15 s, before giving up with the log gathered so far;
        // a successful connect is closed at once by try-with-resources.
        for (int i = 0; i < 300; i++) {
            try (Socket probe = new Socket("127.0.0.1", tcpPort)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("push server did not start: " + output());
    }

    /** Waits up to 20 s for a line of the server's log that holds text. */
    public boolean logged(String text) throws InterruptedException {
        // 2000 checks 10 ms apart give the 20 s. Each check searches the whole joined log, so the
        // text may span a line break.
        for (int i = 0; i < 2000; i++) {
            if (output().contains(text)) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    public String output() {
        synchronized (output) {
            return String.join("\n", output);
        }
    }

    @Override
    public void close() throws Exception {
        // waitFor ensures the process has ended before the next test reuses its ports.
        process.destroy();
        process.waitFor();
    }
}
