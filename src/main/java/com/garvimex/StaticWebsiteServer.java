/*
 * Starts a built-in JDK HttpServer only when the flag is set and the folder exists, bound to the
 * given port with a single context at "/". Every request goes to handle, which shares the one
 * normalized root captured when the server started. stop ends the server again.
 */
package com.garvimex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves the files of one folder over plain HTTP, the bot's optional website.
 */
final class StaticWebsiteServer {
    private final HttpServer server;

    private StaticWebsiteServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Returns null when the website is disabled or its folder does not exist.
     */
    static StaticWebsiteServer startIfEnabled(boolean enabled, Path websiteDir, int port) throws IOException {
        if (!enabled) {
            return null;
        }
        // The root is made absolute and normalized once here, because handle tests normalized
        // request paths against it with startsWith, and a root still holding ".." would never
        // match as a prefix.
        Path root = websiteDir.toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            System.out.println("Website folder " + root + " does not exist, so the website is not started.");
            return null;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> handle(exchange, root));
        server.start();
        System.out.println("Website is serving " + root + " at http://localhost:" + port + "/");
        return new StaticWebsiteServer(server);
    }

    void stop() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress to
        // finish.
        server.stop(0);
    }

    /**
     * A folder is answered with its index.html; a path that leaves the root or names no file gets
     * 404.
     */
    private static void handle(HttpExchange exchange, Path root) throws IOException {
        // The raw path is decoded before it is resolved, so "/my%20song.mp3" matches the file "my
        // song.mp3" on disk.
        String requested = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        // Leading slashes are stripped so resolve treats the path as relative, because an absolute
        // path would replace root entirely; "/css/a.css" becomes root/css/a.css.
        Path file = root.resolve(requested.replaceFirst("^/+", "")).normalize();
        if (Files.isDirectory(file)) {
            file = file.resolve("index.html");
        }
        // The prefix check runs after normalize, so "/../x" resolves to the folder above root,
        // fails startsWith and gets 404 like a missing file.
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            byte[] data = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(404, data.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(data);
            }
            return;
        }
        // probeContentType returns null for unknown types, which falls back to a generic binary
        // type.
        String contentType = Files.probeContentType(file);
        exchange.getResponseHeaders().set("Content-Type", contentType == null ? "application/octet-stream" : contentType);
        // The length is sent up front from Files.size, so the body that follows must be exactly
        // that many bytes.
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream output = exchange.getResponseBody();
             InputStream input = Files.newInputStream(file)) {
            input.transferTo(output);
        }
    }
}
