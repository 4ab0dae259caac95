/*
 * Stand-in for the core's download server (the maker's, not to be had here): a small HTTP server
 * on loopback, started in-process on a free port. Its link answers 302 with the apk's address, and
 * the apk is served whole or, for "Range: bytes=N-", from byte N on with 206; or, when a status is
 * fixed, with that status alone (200 serves the whole apk whatever the Range).
 */
package com.elberia.webkit.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class CoreDownloadServer implements AutoCloseable {
    /** How many requests the server has answered. */
    public final AtomicInteger requests = new AtomicInteger();
    /** When not 0, the status that every apk request gets. */
    public volatile int fixedStatus;
    private final HttpServer server;
    private final byte[] core;

    public CoreDownloadServer(File core) throws IOException {
        this.core = Files.readAllBytes(core.toPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fwlink", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Location", address() + "/awp_core.apk");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/awp_core.apk", this::serveCore);
        server.start();
    }

    private String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The link that the app's AWPSDKUpdate64 meta-data gives. */
    public String link() {
        return address() + "/fwlink";
    }

    private void serveCore(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        if (fixedStatus != 0 && fixedStatus != 200) {
            exchange.sendResponseHeaders(fixedStatus, -1);
            exchange.close();
            return;
        }
        if (fixedStatus == 0 && range != null && range.matches("bytes=\\d+-")) {
            // A Range starting at or past the apk's end is clamped and answered 206 with an empty
            // body and a Content-Range ending before it starts, where a server keeping to HTTP
            // answers 416.
            start = Math.min(core.length, Integer.parseInt(range.substring(6, range.length() - 1)));
        }
        byte[] body = Arrays.copyOfRange(core, start, core.length);
        if (start > 0) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (core.length - 1) + "/" + core.length);
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
