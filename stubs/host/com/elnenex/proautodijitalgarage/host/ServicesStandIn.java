// Stand-in for the two outside services the dashboard's car photo uses, which can't be reached from
// here: Cloudinary's image upload API and remove.bg's background removal API, in one small HTTP
// server on 127.0.0.1 (a free port). Uploads are kept in memory and served back. Background
// removal itself is not rebuilt: the stand-in answers with the image it fetched.
// Started by a test (start()/stop()), or by hand: java -cp target/test-classes
// com.elnenex.proautodijitalgarage.host.ServicesStandIn, which prints the two settings to pass to the app.
package com.elnenex.proautodijitalgarage.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServicesStandIn {

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private ServicesStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1_1/", this::upload);
        server.createContext("/images/", this::image);
        server.createContext("/v1.0/removebg", this::removeBackground);
        server.setExecutor(threads);
    }

    public static ServicesStandIn start() throws IOException {
        ServicesStandIn standIn = new ServicesStandIn();
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        ServicesStandIn standIn = start();
        System.out.println("-Dcloudinary.upload_prefix=" + standIn.uploadPrefix());
        System.out.println("-Dremovebg.url=" + standIn.removeBgUrl());
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value for Cloudinary's upload_prefix setting. */
    public String uploadPrefix() {
        return base();
    }

    public String removeBgUrl() {
        return base() + "/v1.0/removebg";
    }

    /** Cloudinary: POST /v1_1/<cloud>/<type>/upload, multipart with file, api_key, timestamp and signature. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/upload") || !boundary.find()) {
            answer(exchange, 400, "application/json", error("Expected a multipart upload"));
            return;
        }
        Map<String, String> fields = multipart(readAll(exchange.getRequestBody()), boundary.group(1));
        // Only the presence of these four fields is checked; Cloudinary also checks that the key
        // exists and that the signature matches the request.
        for (String required : new String[]{"file", "api_key", "timestamp", "signature"}) {
            if (!fields.containsKey(required)) {
                answer(exchange, 400, "application/json", error("Missing required parameter - " + required));
                return;
            }
        }
        // Ids run img1, img2 and so on in upload order, where Cloudinary makes a random public id
        // when none is sent.
        String id = "img" + (images.size() + 1);
        images.put(id, fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
        String url = base() + "/images/" + id;
        // The answer holds just these three fields and an http secure_url; Cloudinary also returns
        // fields such as width, height and format, and an https secure_url.
        answer(exchange, 200, "application/json", ("{\"public_id\":\"" + id + "\",\"url\":\"" + url + "\",\"secure_url\":\"" + url + "\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        byte[] image = images.get(exchange.getRequestURI().getPath().substring("/images/".length()));
        if (image == null) answer(exchange, 404, "application/json", error("Resource not found"));
        else answer(exchange, 200, "image/png", image);
    }

    /** remove.bg: POST with an X-Api-Key header and JSON {"image_url": ...}; answers with the fetched image. */
    private void removeBackground(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Matcher imageUrl = Pattern.compile("\"image_url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        String key = exchange.getRequestHeaders().getFirst("X-Api-Key");
        // Any non-empty key is accepted here, where remove.bg rejects an unknown key.
        if (!"POST".equals(exchange.getRequestMethod()) || key == null || key.isEmpty() || !imageUrl.find()) {
            answer(exchange, 400, "application/json", error("Missing X-Api-Key or image_url"));
            return;
        }
        HttpURLConnection source = (HttpURLConnection) new URL(imageUrl.group(1).replace("\\/", "/").replace("\\\"", "\"")).openConnection();
        try {
            if (source.getResponseCode() != 200) {
                answer(exchange, 400, "application/json", error("Failed to download image_url"));
                return;
            }
            // The bytes are labelled image/png whatever format was fetched.
            answer(exchange, 200, "image/png", readAll(source.getInputStream()));
        } finally {
            source.disconnect();
        }
    }

    /** The form's fields, each value as ISO-8859-1 text so that file bytes survive unchanged. */
    private static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> fields = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) continue;
            String value = part.substring(split + 4);
            fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return fields;
    }

    private static byte[] error(String message) {
        return ("{\"error\":{\"message\":\"" + message + "\"}}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
