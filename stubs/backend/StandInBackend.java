/*
 * Stand-in for the app's backend (the server FulfillmentService talks to), which can't be had: a
 * small HTTP server on 127.0.0.1 that answers from the data files in stubs/backend/data, computing
 * each answer from that data and the request, and keeps the reports the app sends for tests to read.
 *
 * Data: config.json (the AppConfig), issues.json (ServicePlusIssue fields plus "free"),
 * subscriptions.json (with the "issue_ids" each covers), folders.json, categories.json,
 * library.json (deleted issues, featured content, banners), sessions.json (per session token: the
 * issues and subscriptions it bought, each with its expiry date), rss.xml (the news feed) and
 * live.html (the live window) that the config names, images/<kind>.png (one
 * placeholder per kind) and content/<issueId>/... (each issue's files). "{base}" in the data
 * becomes the server's own URL.
 *
 * Routes (session_token in the query names the user): GET config, library, issues, subscriptions,
 * subscriptions/owned, folders, categories, rss.xml, live.html, images/<kind>/<id>.png, content/<issueId>/<path> (a
 * directory asked for as <dir>.zip comes zipped; a paid issue's files need an entitled session);
 * POST subscriptions/remove?sku=..; any other POST or PUT (downloads, issues/<id>/report,
 * issues/<id>/mib_id, events/<table>) is a report, kept as "METHOD /path body". 404 for what is
 * not in the data.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandInBackend {

    private static final File DATA = new File("stubs/backend/data");

    private final HttpServer server;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private final JsonObject sessions = read("sessions.json", "").getAsJsonObject();

    private StandInBackend(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves on 127.0.0.1 at the port of baseUrl, waiting up to a minute for the port to come free. */
    public static StandInBackend start(String baseUrl) throws IOException, InterruptedException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", URI.create(baseUrl).getPort());
        for (int i = 0; ; i++) {
            try {
                return new StandInBackend(HttpServer.create(address, 0));
            } catch (BindException e) {
                if (i == 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The reports received so far, oldest first, each as "METHOD /path body". */
    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath().substring(1);
            Map<String, String> query = new HashMap<>();
            if (x.getRequestURI().getRawQuery() != null) {
                for (String pair : x.getRequestURI().getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String base = "http://" + x.getRequestHeaders().getFirst("Host");
            JsonObject session = sessions.has(String.valueOf(query.get("session_token")))
                    ? sessions.getAsJsonObject(query.get("session_token")) : new JsonObject();
            if (!x.getRequestMethod().equals("GET")) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reports.add(x.getRequestMethod() + " /" + path + " " + body);
                send(x, path.equals("subscriptions/remove") && !removeSubscription(session, query.get("sku")) ? 404 : 200, "{}");
            } else if (path.equals("config") || path.equals("folders") || path.equals("categories")) {
                send(x, 200, read(path + ".json", base).toString());
            } else if (path.equals("library")) {
                send(x, 200, library(session, base).toString());
            } else if (path.equals("issues")) {
                JsonArray issues = read("issues.json", base).getAsJsonArray();
                for (JsonElement issue : issues) {
                    issue.getAsJsonObject().addProperty("isEntitled", entitled(issue.getAsJsonObject(), session));
                }
                send(x, 200, issues.toString());
            } else if (path.equals("subscriptions") || path.equals("subscriptions/owned")) {
                JsonArray answer = new JsonArray();
                for (JsonElement sub : read("subscriptions.json", base).getAsJsonArray()) {
                    if (path.equals("subscriptions") || active(session, "subscriptions", id(sub))) answer.add(sub);
                }
                send(x, 200, answer.toString());
            } else if (path.equals("rss.xml") || path.equals("live.html")) {
                x.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/rss+xml" : "text/html");
                send(x, 200, Files.readString(new File(DATA, path).toPath()).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("images/")) {
                image(x, path.split("/"));
            } else if (path.startsWith("content/") && !path.contains("..")) {
                content(x, path.substring("content/".length()), session);
            } else {
                send(x, 404, "{}");
            }
        } catch (RuntimeException e) {
            send(x, 500, "{\"error\": \"" + e + "\"}");
        }
    }

    private JsonObject library(JsonObject session, String base) {
        JsonObject library = read("library.json", base).getAsJsonObject();
        JsonArray deleted = library.getAsJsonArray("deleted_issue_ids");
        String folders = read("folders.json", base).toString();
        JsonArray available = new JsonArray(), entitlements = new JsonArray(), unmapped = new JsonArray(),
                activeSubscriptions = new JsonArray(), expired = new JsonArray();
        for (JsonElement issue : read("issues.json", base).getAsJsonArray()) {
            if (deleted.contains(issue.getAsJsonObject().get("id"))) continue;
            available.add(id(issue));
            if (entitled(issue.getAsJsonObject(), session)) entitlements.add(id(issue));
            if (!folders.matches("(?s).*\"issue_ids\":\\[[^\\]]*\\b" + id(issue) + "\\b.*")) unmapped.add(id(issue));
        }
        for (String kind : new String[] {"issues", "subscriptions"}) {
            for (Map.Entry<String, JsonElement> owned : owned(session, kind).entrySet()) {
                long id = Long.parseLong(owned.getKey());
                if (active(session, kind, id)) {
                    if (kind.equals("subscriptions")) activeSubscriptions.add(id);
                } else {
                    JsonObject product = new JsonObject();
                    product.addProperty("id", id);
                    product.add("expiry_date", owned.getValue());
                    expired.add(product);
                }
            }
        }
        library.add("available_issues", available);
        library.add("entitlements", entitlements);
        library.add("unmapped_issue_ids", unmapped);
        library.add("activeSubscriptionProducts", activeSubscriptions);
        library.add("expired_products", expired);
        return library;
    }

    /** Free, bought and not expired, or in an active subscription. */
    private boolean entitled(JsonObject issue, JsonObject session) {
        if (issue.get("free").getAsBoolean() || active(session, "issues", id(issue))) return true;
        for (JsonElement sub : read("subscriptions.json", "").getAsJsonArray()) {
            if (active(session, "subscriptions", id(sub))
                    && sub.getAsJsonObject().getAsJsonArray("issue_ids").contains(issue.get("id"))) return true;
        }
        return false;
    }

    private static JsonObject owned(JsonObject session, String kind) {
        return session.has(kind) ? session.getAsJsonObject(kind) : new JsonObject();
    }

    private static boolean active(JsonObject session, String kind, long id) {
        JsonElement expiry = owned(session, kind).get(String.valueOf(id));
        return expiry != null && Instant.parse(expiry.getAsString()).isAfter(Instant.now());
    }

    private boolean removeSubscription(JsonObject session, String sku) {
        for (JsonElement sub : read("subscriptions.json", "").getAsJsonArray()) {
            if (sub.getAsJsonObject().getAsJsonObject("product_identifiers").entrySet().stream()
                    .anyMatch(e -> e.getValue().getAsString().equals(sku))) {
                return owned(session, "subscriptions").remove(String.valueOf(id(sub))) != null;
            }
        }
        return false;
    }

    /** images/<kind>/<id>.png: the kind's placeholder, for an id its data holds. */
    private void image(HttpExchange x, String[] parts) throws IOException {
        String file = parts.length != 3 ? null : Map.of("issue", "issues.json", "subscription", "subscriptions.json",
                "folder", "folders.json", "banner", "library.json").get(parts[1]);
        String id = parts.length == 3 ? parts[2].replace(".png", "") : "";
        if (file == null || !id.matches("\\d+") || !read(file, "").toString().matches("(?s).*\"id\":" + id + "\\b.*")) {
            send(x, 404, "{}");
            return;
        }
        x.getResponseHeaders().set("Content-Type", "image/png");
        send(x, 200, Files.readAllBytes(new File(DATA, "images/" + parts[1] + ".png").toPath()));
    }

    /** content/<issueId>/<path>: a file, or a directory zipped when asked for as <dir>.zip. */
    private void content(HttpExchange x, String path, JsonObject session) throws IOException {
        String issueId = path.split("[/.]", 2)[0];
        JsonObject issue = null;
        for (JsonElement each : read("issues.json", "").getAsJsonArray()) {
            if (String.valueOf(id(each)).equals(issueId)) issue = each.getAsJsonObject();
        }
        File file = new File(DATA, "content/" + path);
        File dir = new File(DATA, "content/" + path.replaceAll("\\.zip$", ""));
        if (issue == null || !(file.isFile() || path.endsWith(".zip") && dir.isDirectory())) {
            send(x, 404, "{}");
        } else if (!entitled(issue, session)) {
            send(x, 403, "{}");
        } else if (file.isFile()) {
            send(x, 200, Files.readAllBytes(file.toPath()));
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); // sent with its length, so its download shows progress
            try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir.toPath())) {
                for (Path each : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    zip.putNextEntry(new ZipEntry(dir.toPath().relativize(each).toString().replace(File.separatorChar, '/')));
                    Files.copy(each, zip);
                    zip.closeEntry();
                }
            }
            x.getResponseHeaders().set("Content-Type", "application/zip");
            send(x, 200, bytes.toByteArray());
        }
    }

    private static long id(JsonElement element) {
        return element.getAsJsonObject().get("id").getAsLong();
    }

    private static JsonElement read(String name, String base) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(new File(DATA, name).toPath()),
                    StandardCharsets.UTF_8).replace("{base}", base));
        } catch (IOException e) {
            throw new IllegalStateException("No stand-in data " + name, e);
        }
    }

    private static void send(HttpExchange x, int status, String json) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/json");
        send(x, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, byte[] body) throws IOException {
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
