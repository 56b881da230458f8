/*
 * Stand-in for the replay service, which cannot be had here: a small HTTP server for tests and the
 * example runner. It stores each posted events body under <dir>/events/<group>/<session>.json and
 * each captures archive under <dir>/captures/<group>/<session>.zip (gzip bodies are unpacked), and
 * answers GET /blacklist?cid=..&version=.. with "true" when "cid:version" is in its blacklist.
 * Standalone: java com.mitetia.stubs.ReplayServiceStub <port> <dir> [cid:version ...]
 */
package com.mitetia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class ReplayServiceStub {

    private final HttpServer server;
    private final File dir;
    private final Set<String> blacklist;

    private ReplayServiceStub(int port, File dir, Collection<String> blacklist) throws IOException {
        this.dir = dir;
        this.blacklist = new HashSet<>(blacklist);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/blacklist", this::blacklist);
        server.createContext("/events/", e -> store(e, "events", ".json"));
        server.createContext("/captures/", e -> store(e, "captures", ".zip"));
        server.start();
    }

    /** Starts serving on localhost:port; blacklist entries are "clientId:appVersion". */
    public static ReplayServiceStub start(int port, File dir, Collection<String> blacklist) throws IOException {
        return new ReplayServiceStub(port, dir, blacklist);
    }

    public void stop() {
        server.stop(0);
    }

    private void blacklist(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        boolean listed = blacklist.contains(query.get("cid") + ":" + query.get("version"));
        System.out.println("[replay stub] blacklist " + query + " -> " + listed);
        byte[] body = String.valueOf(listed).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void store(HttpExchange exchange, String kind, String suffix) throws IOException {
        String[] ids = exchange.getRequestURI().getPath().substring(kind.length() + 2).split("/");
        if (!"POST".equals(exchange.getRequestMethod()) || ids.length != 2 || ids[0].contains("..") || ids[1].contains("..")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        File file = new File(dir, kind + "/" + ids[0] + "/" + ids[1] + suffix);
        file.getParentFile().mkdirs();
        InputStream in = exchange.getRequestBody();
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if ("gzip".equalsIgnoreCase(encoding)) {
            in = new GZIPInputStream(in);
        }
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        System.out.println("[replay stub] stored " + file + " (" + file.length() + " bytes, " + exchange.getRequestURI().getRawQuery() + ", " + encoding + ")");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), Arrays.asList(args).subList(2, args.length));
        System.out.println("[replay stub] listening on port " + args[0]);
    }
}
