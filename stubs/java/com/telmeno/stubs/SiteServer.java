/*
 * STAND-IN for the positioning service's web server, which cannot be had here: a small HTTP
 * server on localhost (the JDK's com.sun.net.httpserver). GET and HEAD serve files from a folder,
 * answering 304 when the file is not newer than If-Modified-Since; PUT stores the body under the
 * path and POST appends it there, one line each. Runs point the SDK at it with
 * NAOServicesConfig.setRootURL(url()); a request sent to it as a proxy is served by its path.
 */
package com.telmeno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiteServer implements Closeable {

    private final HttpServer server;
    private final File root;
    /** "METHOD path" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public SiteServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public File file(String path) {
        return new File(root, path);
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        File file = new File(root, path);
        try {
            if (method.equals("GET") || method.equals("HEAD")) {
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                if (since != null && file.lastModified() / 1000 <= httpDate().parse(since).getTime() / 1000) {
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(file.lastModified())));
                if (method.equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                    exchange.sendResponseHeaders(200, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else if (method.equals("PUT") || method.equals("POST")) {
                byte[] body = readAll(exchange.getRequestBody());
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file, method.equals("POST"))) {
                    out.write(body);
                    if (method.equals("POST"))
                        out.write('\n');
                }
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } catch (ParseException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
