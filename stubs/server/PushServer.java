/*
 * Stand-in for the app's push/IM server (R.string.push_ip / push_port over TCP, R.string.push_url
 * over HTTP), which this project can't reach. A program of its own, never compiled into the app:
 *
 *   java -cp <gson jar> stubs/server/PushServer.java [tcpPort [httpPort [messages.json [delay]]]]
 *
 * It speaks the app's TcpPack framing (a 24-byte header "[[@#$%]]/1.0/<body bytes>/" padded with
 * spaces, then a JSON body of string fields). It answers each heartbeat; takes a login and the
 * pending-push request (action pushService, method triggerPush) as its own, answering the latter
 * with the messages it holds; relays every other pack to the other connections. Its HTTP side
 * answers a POST to /push with {"retCode":"1","data":"{\"delay\":..,\"msglist\":[..]}"}. It holds
 * the NotifyBean messages of the JSON array file given at its start and hands each out once.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
    static final int HEAD_LEN = 24;
    static final Gson GSON = new Gson();
    static final LinkedList<JsonElement> MESSAGES = new LinkedList<>();
    static final List<OutputStream> CONNECTIONS = new CopyOnWriteArrayList<>();
    static long delay = 60;

    public static void main(String[] args) throws Exception {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        if (args.length > 2) {
            for (JsonElement e : JsonParser.parseString(Files.readString(Paths.get(args[2]))).getAsJsonArray()) {
                MESSAGES.add(e);
            }
        }
        if (args.length > 3) {
            delay = Long.parseLong(args[3]);
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/push", exchange -> {
            System.out.println("poll: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonObject data = new JsonObject();
            data.addProperty("delay", delay);
            data.add("msglist", takeAll());
            JsonObject ret = new JsonObject();
            ret.addProperty("retCode", "1");
            ret.addProperty("data", data.toString());
            byte[] body = ret.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        ServerSocket server = new ServerSocket(tcpPort, 50, local);
        System.out.println("push server on tcp " + tcpPort + ", http " + httpPort + ", " + MESSAGES.size() + " messages");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static synchronized JsonArray takeAll() {
        JsonArray list = new JsonArray();
        while (!MESSAGES.isEmpty()) {
            list.add(MESSAGES.removeFirst());
        }
        return list;
    }

    static void serve(Socket socket) {
        OutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            CONNECTIONS.add(out);
            while (true) {
                byte[] head = new byte[HEAD_LEN];
                in.readFully(head);
                String[] parts = new String(head, StandardCharsets.UTF_8).trim().split("/");
                byte[] body = new byte[Integer.parseInt(parts[2])];
                in.readFully(body);
                @SuppressWarnings("unchecked")
                Map<String, String> pack = GSON.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
                String action = pack.get("action");
                System.out.println("pack: " + pack);
                if ("heart".equals(action)) {
                    send(out, Map.of("action", "heart"));
                } else if ("login".equals(action)) {
                    // the connection's user; nothing to answer
                } else if ("pushService".equals(action) && "triggerPush".equals(pack.get("method"))) {
                    for (JsonElement message : takeAll()) {
                        send(out, Map.of("action", "push", "jsonParam", message.toString()));
                    }
                } else {
                    byte[] whole = new byte[HEAD_LEN + body.length];
                    System.arraycopy(head, 0, whole, 0, HEAD_LEN);
                    System.arraycopy(body, 0, whole, HEAD_LEN, body.length);
                    for (OutputStream other : new ArrayList<>(CONNECTIONS)) {
                        if (other != out) {
                            write(other, whole);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("connection closed: " + e);
        } finally {
            CONNECTIONS.remove(out);
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    static void send(OutputStream out, Map<String, String> pack) throws IOException {
        byte[] body = GSON.toJson(pack).getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("[[@#$%]]/1.0/").append(body.length).append("/");
        while (head.length() < HEAD_LEN) {
            head.append(' ');
        }
        byte[] whole = new byte[HEAD_LEN + body.length];
        System.arraycopy(head.toString().getBytes(StandardCharsets.UTF_8), 0, whole, 0, HEAD_LEN);
        System.arraycopy(body, 0, whole, HEAD_LEN, body.length);
        write(out, whole);
    }

    static void write(OutputStream out, byte[] bytes) {
        synchronized (out) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                CONNECTIONS.remove(out);
            }
        }
    }
}
