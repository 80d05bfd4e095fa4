/*
 * Answers VK API method calls on a free local port from a JSON data file that is read anew on each
 * call, and serves folder files by their bare name under /files/ as images; getApiUrl() gives the
 * base address to call and stop() shuts the server down at once.
 */
package vkapi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the VK API server (can't be had here), for tests and tries only. On 127.0.0.1 it
 * answers groups.getById, groups.search and wall.get from a JSON data file read on each request
 * (so a post can be added by editing it), and serves the files of a folder under /files/.
 * "${server}" in the data file reads as this server's address.
 */
public class VkApiServer {
    private final HttpServer mServer;
    private final File mData;

    public VkApiServer(File data, final File files) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/method/", exchange -> {
            String method = exchange.getRequestURI().getPath().substring("/method/".length());
            try {
                send(exchange, "application/json", call(method, query(exchange)).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(exchange, "text/plain", 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        mServer.createContext("/files/", exchange -> {
            File file = new File(files, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) send(exchange, "image/png", Files.readAllBytes(file.toPath()));
            else send(exchange, "text/plain", 404, new byte[0]);
        });
        mServer.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The value for the app's vk.api.url setting. */
    public String getApiUrl() {
        return getAddress() + "/method/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private JSONObject call(String method, Map<String, String> query) throws Exception {
        // Only the presence of access_token is checked, never its value, unlike the real VK API,
        // which rejects an invalid token.
        if (!query.containsKey("access_token")) {
            return error(5, "User authorization failed: no access_token passed.");
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(mData.toPath()), StandardCharsets.UTF_8)
                .replace("${server}", getAddress()));
        JSONArray groups = data.getJSONArray("groups");
        // No offset parameter is read, so groups.search and wall.get always give the first count
        // items, unlike the real API, which pages through results by offset.
        int count = Integer.parseInt(query.getOrDefault("count", "20"));
        List<Object> items = new ArrayList<>();
        int total = 0;
        switch (method) {
            case "groups.getById":
                JSONArray found = new JSONArray();
                for (String id : query.getOrDefault("group_ids", "").split(",")) {
                    JSONObject group = findGroup(groups, id);
                    if (group == null) return error(100, "One of the parameters specified was missing or invalid: group_ids is invalid");
                    found.put(group);
                }
                return new JSONObject().put("response", found);
            case "groups.search":
                String q = query.getOrDefault("q", "").toLowerCase();
                for (int i = 0; i < groups.length(); i++) {
                    if (groups.getJSONObject(i).getString("name").toLowerCase().contains(q) && total++ < count) {
                        items.add(groups.get(i));
                    }
                }
                break;
            case "wall.get":
                String ownerId = query.getOrDefault("owner_id", "0");
                JSONObject owner = findGroup(groups, ownerId.replace("-", ""));
                if (owner == null) return error(100, "One of the parameters specified was missing or invalid: owner_id is invalid");
                if (owner.optInt("is_closed") != 0 && owner.optInt("is_member") != 1) {
                    return error(15, "Access denied: this wall available only for community members");
                }
                List<JSONObject> posts = new ArrayList<>();
                JSONArray all = data.getJSONArray("posts");
                for (int i = 0; i < all.length(); i++) {
                    if (String.valueOf(all.getJSONObject(i).getInt("owner_id")).equals(ownerId)) posts.add(all.getJSONObject(i));
                }
                posts.sort((a, b) -> b.optInt("id") - a.optInt("id"));
                total = posts.size();
                items.addAll(posts.subList(0, Math.min(count, total)));
                break;
            default:
                return error(3, "Unknown method passed");
        }
        return new JSONObject().put("response", new JSONObject().put("count", total).put("items", new JSONArray(items)));
    }

    private static JSONObject findGroup(JSONArray groups, String idOrName) throws Exception {
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (idOrName.equals(group.getString("screen_name")) || idOrName.equals(String.valueOf(group.getInt("id")))) return group;
        }
        return null;
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        send(exchange, type, 200, body);
    }

    private static void send(HttpExchange exchange, String type, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
