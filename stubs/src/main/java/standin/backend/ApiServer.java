// Stand-in for the Ralmeren web API (the capes backend): a small in-memory HTTP server seeded
// from a JSON file, serving the /v1 endpoints the mod calls. Not part of the mod.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {

    private static final String[] UPLOAD_FIELDS = {"displayName", "creator", "visibility", "attribution", "imageBase64"};
    private static final byte[] PNG_MAGIC = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    /** Guards capes, equipped and nextId; heads are only read after loading. */
    private final Object lock = new Object();
    private final Map<String, JsonObject> capes = new LinkedHashMap<>();
    private final Map<String, String> equipped = new LinkedHashMap<>();
    private final Map<String, byte[]> heads = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private int nextId = 1;

    private HttpServer server;
    private ExecutorService executor;

    private ApiServer() {
    }

    public static ApiServer start(int port, Path dataFile) throws IOException {
        ApiServer api = new ApiServer();
        api.load(dataFile);
        api.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        api.executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "ralmeren-api-standin");
            thread.setDaemon(true);
            return thread;
        });
        api.server.setExecutor(api.executor);
        api.server.createContext("/", api::handle);
        api.server.start();
        return api;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/data/capes.json");
        ApiServer api = start(port, dataFile);
        System.out.println("Ralmeren API stand-in listening on " + api.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A copy of the player UUID to cape id map. */
    public Map<String, String> equipped() {
        synchronized (lock) {
            return new LinkedHashMap<>(equipped);
        }
    }

    /** A copy of the current cape list, in insertion order. */
    public JsonArray capes() {
        synchronized (lock) {
            return capeArray();
        }
    }

    private void load(Path dataFile) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Unreadable data file " + dataFile + ": " + e.getMessage(), e);
        }
        if (root.has("capes")) {
            for (JsonElement element : root.getAsJsonArray("capes")) {
                JsonObject cape = element.getAsJsonObject().deepCopy();
                if (!cape.has("id")) {
                    throw new IOException("A cape in " + dataFile + " has no id");
                }
                capes.put(cape.get("id").getAsString(), cape);
            }
        }
        if (root.has("heads")) {
            for (Map.Entry<String, JsonElement> head : root.getAsJsonObject("heads").entrySet()) {
                heads.put(head.getKey(), Base64.getDecoder().decode(head.getValue().getAsString()));
            }
        }
        if (root.has("equipped")) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("equipped").entrySet()) {
                equipped.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            response = route(exchange);
        } catch (BadRequest e) {
            response = error(400, e.getMessage());
        } catch (RuntimeException e) {
            response = error(500, String.valueOf(e));
        }
        try {
            if (response.allow() != null) {
                exchange.getResponseHeaders().set("Allow", response.allow());
            }
            if (response.status() == 204) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", response.contentType());
                exchange.sendResponseHeaders(response.status(), response.body().length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body());
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Response route(HttpExchange exchange) throws IOException, BadRequest {
        String method = exchange.getRequestMethod();
        List<String> path = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(segment);
            }
        }
        int size = path.size();
        if (size < 2 || !path.get(0).equals("v1")) {
            return error(404, "Unknown path");
        }
        switch (path.get(1)) {
            case "capes":
                if (size == 2) {
                    if (method.equals("GET")) {
                        return listCapes();
                    }
                    if (method.equals("POST")) {
                        return upload(readJson(exchange));
                    }
                    return notAllowed("GET, POST");
                }
                if (size == 3) {
                    return method.equals("DELETE") ? delete(path.get(2)) : notAllowed("DELETE");
                }
                if (size == 4 && path.get(3).equals("rename")) {
                    return method.equals("PATCH") ? rename(path.get(2), readJson(exchange)) : notAllowed("PATCH");
                }
                break;
            case "players":
                if (size == 3 && path.get(2).equals("capes")) {
                    return method.equals("GET") ? listEquipped() : notAllowed("GET");
                }
                if (size == 4 && path.get(3).equals("cape")) {
                    return method.equals("POST") ? equip(path.get(2), readJson(exchange)) : notAllowed("POST");
                }
                break;
            case "heads":
                if (size == 3) {
                    return method.equals("GET") ? head(path.get(2)) : notAllowed("GET");
                }
                break;
            default:
                break;
        }
        return error(404, "Unknown path");
    }

    private Response listCapes() {
        synchronized (lock) {
            return json(200, capeArray());
        }
    }

    private Response upload(JsonObject body) throws BadRequest {
        for (String field : UPLOAD_FIELDS) {
            requireText(body, field);
        }
        byte[] image;
        try {
            image = Base64.getDecoder().decode(body.get("imageBase64").getAsString().trim());
        } catch (IllegalArgumentException e) {
            throw new BadRequest("imageBase64 is not valid base64");
        }
        if (!isPng(image) && !isGif(image)) {
            throw new BadRequest("The image is neither PNG nor GIF");
        }
        int color = averageColor(image);
        JsonObject cape = new JsonObject();
        synchronized (lock) {
            String id = newId();
            cape.addProperty("id", id);
            cape.addProperty("displayName", body.get("displayName").getAsString().trim());
            cape.addProperty("creator", body.get("creator").getAsString());
            cape.addProperty("visibility", body.get("visibility").getAsString());
            cape.addProperty("attribution", body.get("attribution").getAsString());
            cape.addProperty("status", "pending");
            cape.addProperty("community", true);
            cape.addProperty("color", color);
            cape.addProperty("imageBase64", body.get("imageBase64").getAsString().trim());
            capes.put(id, cape);
            return json(202, cape.deepCopy());
        }
    }

    private Response rename(String id, JsonObject body) throws BadRequest {
        synchronized (lock) {
            JsonObject cape = capes.get(id);
            if (cape == null) {
                return error(404, "No cape with id " + id);
            }
            requireText(body, "displayName");
            cape.addProperty("displayName", body.get("displayName").getAsString().trim());
            return json(200, cape.deepCopy());
        }
    }

    private Response delete(String id) {
        synchronized (lock) {
            if (capes.remove(id) == null) {
                return error(404, "No cape with id " + id);
            }
            return new Response(204, new byte[0], null, null);
        }
    }

    private Response listEquipped() {
        JsonObject result = new JsonObject();
        synchronized (lock) {
            equipped.forEach(result::addProperty);
        }
        return json(200, result);
    }

    private Response equip(String uuidText, JsonObject body) throws BadRequest {
        String uuid;
        try {
            uuid = UUID.fromString(uuidText).toString();
        } catch (IllegalArgumentException e) {
            throw new BadRequest("Not a player UUID: " + uuidText);
        }
        JsonElement capeId = body.get("capeId");
        JsonObject result = new JsonObject();
        result.addProperty("uuid", uuid);
        synchronized (lock) {
            if (capeId != null && capeId.isJsonNull()) {
                equipped.remove(uuid);
                result.add("capeId", capeId);
                return json(200, result);
            }
            requireText(body, "capeId");
            equipped.put(uuid, capeId.getAsString());
        }
        result.addProperty("capeId", capeId.getAsString());
        return json(200, result);
    }

    private Response head(String name) {
        byte[] png = heads.get(name);
        if (png == null) {
            return error(404, "No head for " + name);
        }
        return new Response(200, png, "image/png", null);
    }

    private JsonArray capeArray() {
        JsonArray array = new JsonArray();
        for (JsonObject cape : capes.values()) {
            array.add(cape.deepCopy());
        }
        return array;
    }

    private String newId() {
        String id;
        do {
            id = "community_" + nextId++;
        } while (capes.containsKey(id));
        return id;
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException, BadRequest {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) {
                throw new BadRequest("The body must be a JSON object");
            }
            return element.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new BadRequest("The body is not valid JSON");
        }
    }

    private static void requireText(JsonObject body, String field) throws BadRequest {
        JsonElement value = body.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || value.getAsString().isBlank()) {
            throw new BadRequest("Missing or blank field: " + field);
        }
    }

    private static boolean isPng(byte[] data) {
        if (data.length < PNG_MAGIC.length) {
            return false;
        }
        for (int i = 0; i < PNG_MAGIC.length; i++) {
            if (data[i] != PNG_MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean isGif(byte[] data) {
        if (data.length < 6) {
            return false;
        }
        String header = new String(data, 0, 6, StandardCharsets.US_ASCII);
        return header.equals("GIF87a") || header.equals("GIF89a");
    }

    /** The mean colour of the image's opaque pixels (first frame of a GIF), as opaque ARGB; white if undecodable. */
    private static int averageColor(byte[] data) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            return 0xFFFFFFFF;
        }
        long red = 0;
        long green = 0;
        long blue = 0;
        long count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                if ((argb >>> 24) != 0) {
                    red += (argb >> 16) & 0xFF;
                    green += (argb >> 8) & 0xFF;
                    blue += argb & 0xFF;
                    count++;
                }
            }
        }
        if (count == 0) {
            return 0xFFFFFFFF;
        }
        return 0xFF000000 | (int) (red / count) << 16 | (int) (green / count) << 8 | (int) (blue / count);
    }

    private static Response json(int status, JsonElement body) {
        return new Response(status, body.toString().getBytes(StandardCharsets.UTF_8), JSON_TYPE, null);
    }

    private static Response error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return json(status, body);
    }

    private static Response notAllowed(String allow) {
        JsonObject body = new JsonObject();
        body.addProperty("error", "Method not allowed; allowed: " + allow);
        return new Response(405, body.toString().getBytes(StandardCharsets.UTF_8), JSON_TYPE, allow);
    }

    private record Response(int status, byte[] body, String contentType, String allow) {
    }

    private static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }
}
