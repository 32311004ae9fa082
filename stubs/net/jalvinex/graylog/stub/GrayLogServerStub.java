/*
 * Stand-in for a Graylog server's GELF HTTP input and search API, for the tests and the README's example.
 * It is not Graylog: it keeps the messages in memory and matches, filters, sorts and pages them per request.
 */
package net.jalvinex.graylog.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Graylog stand-in listening on localhost: <code>POST /gelf</code> on the input port, <code>GET /api/search/universal/absolute</code> on the API port
 */
public class GrayLogServerStub {

    private final List<JsonObject> messages = new CopyOnWriteArrayList<>();

    private final String authorization;

    private final HttpServer apiServer;

    private final HttpServer inputServer;

    /**
     * Starts the stand-in
     *
     * @param apiPort      port of the search API, 0 for a free one
     * @param inputPort    port of the GELF HTTP input, 0 for a free one
     * @param userName     user the search API takes
     * @param userPassword password the search API takes
     * @throws IOException if a port can't be bound
     */
    public GrayLogServerStub(int apiPort, int inputPort, String userName, String userPassword) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + userPassword).getBytes(StandardCharsets.UTF_8));
        this.apiServer = HttpServer.create(new InetSocketAddress("localhost", apiPort), 0);
        this.apiServer.createContext("/api/search/universal/absolute", this::search);
        this.inputServer = HttpServer.create(new InetSocketAddress("localhost", inputPort), 0);
        this.inputServer.createContext("/gelf", this::index);
        this.apiServer.start();
        this.inputServer.start();
    }

    /**
     * Starts the stand-in on ports 9000 (API) and 12203 (GELF input), until the process is stopped
     *
     * @param args user name and password the search API takes
     * @throws Exception if a port can't be bound
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: GrayLogServerStub <user name> <password>");
            System.exit(2);
        }
        new GrayLogServerStub(9000, 12203, args[0], args[1]);
        System.out.println("Graylog stand-in: search API on http://localhost:9000/api, GELF HTTP input on http://localhost:12203/gelf; stop with Ctrl-C");
        Thread.currentThread().join();
    }

    /**
     * @return port of the search API
     */
    public int getApiPort() {
        return this.apiServer.getAddress().getPort();
    }

    /**
     * @return port of the GELF HTTP input
     */
    public int getInputPort() {
        return this.inputServer.getAddress().getPort();
    }

    /**
     * Stops both listeners
     */
    public void stop() {
        this.apiServer.stop(0);
        this.inputServer.stop(0);
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat ret = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        ret.setTimeZone(TimeZone.getTimeZone("UTC"));
        return ret;
    }

    private void index(HttpExchange exchange) throws IOException {
        JsonElement body;
        try {
            body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        } catch (RuntimeException x) {
            body = null;
        }
        JsonElement message = body != null && body.isJsonObject() ? body.getAsJsonObject().get("message") : null;
        if (message == null || !message.isJsonPrimitive() || message.getAsString().isEmpty()) {
            answer(exchange, 400, "not a GELF message with a message field");
            return;
        }
        JsonObject stored = body.getAsJsonObject();
        stored.addProperty("_id", UUID.randomUUID().toString());
        stored.addProperty("timestamp", dateFormat().format(new Date()));
        this.messages.add(stored);
        answer(exchange, 202, null);
    }

    private void search(HttpExchange exchange) throws IOException {
        if (!this.authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "wrong user name or password");
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
        }
        String query = parameters.get("query");
        if (query == null) {
            answer(exchange, 400, "query is missing");
            return;
        }
        try {
            // timestamps share one UTC format, so their text sorts as their time does
            SimpleDateFormat format = dateFormat();
            String from = parameters.containsKey("from") ? format.format(format.parse(parameters.get("from"))) : "";
            String to = parameters.containsKey("to") ? format.format(format.parse(parameters.get("to"))) : "~";
            List<JsonObject> matches = new ArrayList<>();
            for (JsonObject message : this.messages) {
                String timestamp = message.get("timestamp").getAsString();
                if (timestamp.compareTo(from) >= 0 && timestamp.compareTo(to) <= 0 && matches(message, query)) {
                    matches.add(message);
                }
            }
            String sort = parameters.get("sort");
            if (sort != null) {
                String[] fieldOrder = sort.split(":", 2);
                Comparator<JsonObject> comparator = (a, b) -> compare(a.get(fieldOrder[0]), b.get(fieldOrder[0]));
                matches.sort(fieldOrder.length > 1 && "desc".equals(fieldOrder[1]) ? comparator.reversed() : comparator);
            }
            int offset = Math.min(matches.size(), Integer.parseInt(parameters.getOrDefault("offset", "0")));
            int limit = Integer.parseInt(parameters.getOrDefault("limit", String.valueOf(matches.size())));
            JsonArray page = new JsonArray();
            for (JsonObject message : matches.subList(offset, Math.min(matches.size(), offset + limit))) {
                JsonObject item = new JsonObject();
                item.add("message", message);
                page.add(item);
            }
            JsonObject result = new JsonObject();
            result.addProperty("query", query);
            result.addProperty("total_results", matches.size());
            result.add("messages", page);
            result.addProperty("from", parameters.get("from"));
            result.addProperty("to", parameters.get("to"));
            answer(exchange, 200, result.toString());
        } catch (Exception x) {
            answer(exchange, 400, "bad search parameter: " + x.getMessage());
        }
    }

    /**
     * <code>*</code> matches every message, <code>field:value</code> the messages whose field has that value, other text the messages containing it
     */
    private static boolean matches(JsonObject message, String query) {
        if ("*".equals(query)) {
            return true;
        }
        String[] fieldValue = query.split(":", 2);
        if (fieldValue.length == 2) {
            return text(message.get(fieldValue[0])).equals(fieldValue[1]);
        }
        return text(message.get("message")).contains(query);
    }

    private static int compare(JsonElement a, JsonElement b) {
        if (a != null && b != null && a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return text(a).compareTo(text(b));
    }

    private static String text(JsonElement value) {
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (status == 200) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
