/*
 * Stand-in for the Xray core controller of the gomobile binding (libv2ray), which no registry
 * serves. It is a plain engine, not Xray: startLoop refuses a config that is not a JSON object with
 * outbounds, opens every socks inbound of the config on loopback and relays SOCKS5 CONNECT
 * requests directly to their target, counting the bytes under the outbound tag that the routing
 * picks for that inbound. Lines go to the config's log.error and log.access files when given.
 * The TUN descriptor is not read.
 */
package libv2ray;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();
    private final Map<String, AtomicLong[]> traffic = new LinkedHashMap<>();
    private volatile boolean running;
    private String errorLog;
    private String accessLog;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void startLoop(String config, int tunFd) throws Exception {
        if (running) throw new IllegalStateException("core already running");
        JSONObject root = new JSONObject(config);
        JSONArray outbounds = root.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new IllegalArgumentException("config has no outbounds");
        JSONObject log = root.optJSONObject("log");
        errorLog = log == null ? null : emptyToNull(log.optString("error"));
        accessLog = log == null ? null : emptyToNull(log.optString("access"));
        String defaultTag = outbounds.getJSONObject(0).optString("tag");
        JSONArray inbounds = root.optJSONArray("inbounds");
        try {
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.optJSONObject(i);
                if (inbound == null || !"socks".equals(inbound.optString("protocol"))) continue;
                String listen = inbound.optString("listen", "127.0.0.1");
                ServerSocket server = new ServerSocket();
                server.bind(new InetSocketAddress(InetAddress.getByName(listen), inbound.getInt("port")));
                listeners.add(server);
                String tag = outboundFor(root, inbound.optString("tag"), defaultTag);
                AtomicLong[] counters = traffic.computeIfAbsent(tag, key -> new AtomicLong[] {new AtomicLong(), new AtomicLong()});
                Thread accept = new Thread(() -> accept(server, inbound.optString("tag"), tag, counters), "stand-in-core-accept");
                accept.setDaemon(true);
                acceptors.add(accept);
                accept.start();
            }
        } catch (Exception error) {
            closeListeners();
            throw error;
        }
        running = true;
        writeLog(errorLog, "[Info] core: stand-in core started with " + outbounds.length() + " outbounds, tun fd " + tunFd);
        handler.startup();
        handler.onEmitStatus(0, "stand-in core started");
    }

    public synchronized void stopLoop() {
        if (!running) return;
        running = false;
        closeListeners();
        writeLog(errorLog, "[Info] core: stand-in core stopped");
        handler.shutdown();
    }

    /** Bytes relayed since the last query, per outbound tag. */
    public synchronized String queryAllOutboundTrafficStats() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, AtomicLong[]> entry : traffic.entrySet()) {
            if (out.length() > 0) out.append(';');
            out.append(entry.getKey()).append(",uplink,").append(entry.getValue()[0].getAndSet(0))
                .append(';').append(entry.getKey()).append(",downlink,").append(entry.getValue()[1].getAndSet(0));
        }
        return out.toString();
    }

    /**
     * This stub times a direct HTTP request from the host machine, whether or not the core runs,
     * and ignores the config's outbounds; the library's controller sends the request through its
     * running core instead.
     */
    public long measureDelay(String url) throws Exception {
        long started = System.nanoTime();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
        return (System.nanoTime() - started) / 1_000_000L;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private static String outboundFor(JSONObject root, String inboundTag, String defaultTag) {
        JSONObject routing = root.optJSONObject("routing");
        JSONArray rules = routing == null ? null : routing.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            JSONArray tags = rule == null ? null : rule.optJSONArray("inboundTag");
            for (int j = 0; tags != null && j < tags.length(); j++) {
                if (tags.optString(j).equals(inboundTag) && rule.has("outboundTag")) return rule.optString("outboundTag");
            }
        }
        return defaultTag;
    }

    /** A port is given back only once the thread blocked in accept() on it has left, so this waits for them. */
    private void closeListeners() {
        for (ServerSocket server : listeners) {
            try {
                server.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
        listeners.clear();
        for (Thread accept : acceptors) {
            try {
                accept.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        acceptors.clear();
    }

    private void accept(ServerSocket server, String inboundTag, String outboundTag, AtomicLong[] counters) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread relay = new Thread(() -> relay(client, inboundTag, outboundTag, counters), "stand-in-core-relay");
                relay.setDaemon(true);
                relay.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** SOCKS5 without authentication, CONNECT only. */
    private void relay(Socket client, String inboundTag, String outboundTag, AtomicLong[] counters) {
        try (Socket local = client) {
            InputStream in = local.getInputStream();
            OutputStream out = local.getOutputStream();
            if (in.read() != 5) return;
            in.readNBytes(in.read());
            out.write(new byte[] {5, 0});
            byte[] head = in.readNBytes(4);
            if (head.length < 4 || head[1] != 1) {
                out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            String host;
            if (head[3] == 1) host = InetAddress.getByAddress(in.readNBytes(4)).getHostAddress();
            else if (head[3] == 4) host = InetAddress.getByAddress(in.readNBytes(16)).getHostAddress();
            else host = new String(in.readNBytes(in.read()), "UTF-8");
            byte[] portBytes = in.readNBytes(2);
            int port = ((portBytes[0] & 0xff) << 8) | (portBytes[1] & 0xff);
            Socket remote = new Socket();
            try {
                remote.connect(new InetSocketAddress(host, port), 10000);
            } catch (IOException error) {
                writeLog(errorLog, "[Warning] proxy: failed to dial " + host + ":" + port + " > " + error.getMessage());
                out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            writeLog(accessLog, "from " + local.getInetAddress().getHostAddress() + " accepted tcp:" + host + ":" + port
                + " [" + inboundTag + " -> " + outboundTag + "]");
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            try (Socket target = remote) {
                Thread up = new Thread(() -> pump(in, target, counters[0]), "stand-in-core-up");
                up.setDaemon(true);
                up.start();
                pump(target.getInputStream(), local, counters[1]);
                up.join(2000);
            }
        } catch (Exception ignored) {
            // The client or the target went away.
        }
    }

    private static void pump(InputStream from, Socket to, AtomicLong counter) {
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = from.read(buffer)) > 0) {
                to.getOutputStream().write(buffer, 0, count);
                counter.addAndGet(count);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // One side closed.
        }
    }

    private synchronized void writeLog(String path, String line) {
        if (path == null) return;
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(java.time.Instant.now() + " " + line + "\n");
        } catch (IOException ignored) {
            // The log file is optional.
        }
    }
}
