/*
 * Serves one folder over HTTP on the loopback address, with a looping /stream and a /7.html status
 * page built from in-memory counters.
 */
package net.mivorio.dev260045.app480537;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the stations' Shoutcast server (stubs/: the real one can't be had here).
 * Serves on 127.0.0.1 the files of one folder (audio, playlists), an endless stream at
 * /stream that loops the folder's stream.ogg, and the Shoutcast status page /7.html built from
 * its own state: a listener is a client connected to /stream.
 * Run: java StationServer [port] [folder]  (defaults 8260 and stubs/station).
 */
public class StationServer {
    private final HttpServer server;
    private final File folder;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final AtomicInteger unique = new AtomicInteger();
    private volatile String songTitle = "Station Server Test Tone";
    private volatile int bitrate = 128;
    private volatile int maxListeners = 32;

    public StationServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StationServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/7.html", this::status);
        server.createContext("/stream", this::stream);
        server.createContext("/", this::file);
    }

    public StationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + "/" + path;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    /**
     * STREAMSTATUS is always 1 and UNIQUELISTENERS counts every /stream connection ever made,
     * whereas Shoutcast reports 0 with no source connected and counts distinct listeners.
     */
    private void status(HttpExchange exchange) throws IOException {
        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
        String body = "<html><body>" + listeners.get() + ",1," + peak.get() + "," + maxListeners + ","
                + unique.get() + "," + bitrate + "," + songTitle + "</body></html>";
        send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange) throws IOException {
        File file = new File(folder, "stream.ogg");
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "no stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int now = listeners.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        unique.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-name", "Station Server");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        // The stream never carries in-band title metadata, even when the client sends
        // Icy-MetaData, unlike Shoutcast, which then sets icy-metaint and interleaves StreamTitle
        // blocks.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // Loops the file at about its bit rate until the client goes away.
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            for (int offset = 0; ; offset = (offset + chunk) % data.length) {
                out.write(data, offset, Math.min(chunk, data.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener disconnected.
        } finally {
            listeners.decrementAndGet();
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path).getCanonicalFile();
        if (!file.getPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".json")) return "application/json";
        return "text/plain";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8260;
        File folder = new File(args.length > 1 ? args[1] : "stubs/station");
        StationServer server = new StationServer(port, folder).start();
        System.out.println("StationServer on " + server.url("") + " serving " + folder.getAbsolutePath());
    }
}
