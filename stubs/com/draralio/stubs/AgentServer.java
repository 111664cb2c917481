/*
 * Stand-in for the server's agent API, which can't be had here: a small in-memory HTTP server
 * with the paths this library calls (emails, phone numbers, run-time data, test data), so the
 * library and its example run on one machine. The bearer token is not checked: sign-in is not
 * rebuilt. Start it with a port as the first argument (8090 by default, 0 for any free port).
 */
package com.draralio.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AgentServer {

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final AtomicLong messageIds = new AtomicLong();
    /** Delivered messages, keyed by "emails/{id}" or "phone_numbers/{id}", oldest first. */
    private final Map<String, List<ObjectNode>> messages = new ConcurrentHashMap<>();
    /** The last status a PUT set, keyed like messages. */
    public final Map<String, String> statuses = new ConcurrentHashMap<>();
    /** Run-time values, by environmentResultId and then by name. */
    private final Map<String, Map<String, String>> runtimeData = new ConcurrentHashMap<>();
    private final Map<String, String> testData = new ConcurrentHashMap<>();

    public AgentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/agents/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AgentServer agentServer = new AgentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Agent API stand-in listening on " + agentServer.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring("/api/agents/".length()).split("/", -1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String runId = query(exchange).get("environmentResultId");
        int status = 200;
        String answer = "";
        try {
            switch (path[0]) {
                case "emails":
                case "phone_numbers":
                    String key = path[0] + "/" + path[1];
                    String ownerField = path[0].equals("emails") ? "mailBoxId" : "phoneNumberId";
                    List<ObjectNode> inbox = messages.computeIfAbsent(key, k -> new ArrayList<>());
                    if (method.equals("POST") && path.length == 3 && path[2].equals("messages")) {
                        ObjectNode message = (ObjectNode) mapper.readTree(body);
                        message.put("id", messageIds.incrementAndGet());
                        message.put(ownerField, Long.parseLong(path[1]));
                        message.put("status", "RECEIVED");
                        message.put("createdAtEpoch", System.currentTimeMillis());
                        inbox.add(message);
                        status = 201;
                        answer = message.toString();
                    } else if (method.equals("GET") && path.length == 3 && path[2].equals("latest_message")) {
                        answer = inbox.isEmpty()
                                ? mapper.createObjectNode().put(ownerField, Long.parseLong(path[1]))
                                        .put("status", "WAITING_FOR_MESSAGE").toString()
                                : inbox.get(inbox.size() - 1).toString();
                    } else if (method.equals("PUT") && path.length == 2) {
                        String newStatus = mapper.readTree(body).path("status").asText();
                        statuses.put(key, newStatus);
                        if (newStatus.equals("AVAILABLE"))
                            inbox.clear();
                        status = 202;
                    } else {
                        status = 404;
                    }
                    break;
                case "run_time_data":
                    Map<String, String> values = runtimeData.computeIfAbsent(String.valueOf(runId), k -> new HashMap<>());
                    if (method.equals("PUT")) {
                        ObjectNode entity = (ObjectNode) mapper.readTree(body);
                        values.put(entity.path("name").asText(), entity.path("value").asText(null));
                    } else if (method.equals("GET") && values.get(path[1]) != null) {
                        answer = values.get(path[1]);
                    } else if (method.equals("DELETE")) {
                        runtimeData.remove(String.valueOf(runId));
                    } else {
                        status = 404;
                    }
                    break;
                case "test_data":
                    if (method.equals("PUT")) {
                        testData.put(path[1], mapper.readTree(body).toString());
                    } else if (method.equals("GET") && testData.containsKey(path[1])) {
                        answer = testData.get(path[1]);
                    } else {
                        status = 404;
                    }
                    break;
                default:
                    status = 404;
            }
        } catch (RuntimeException | IOException e) {
            status = 400;
            answer = String.valueOf(e.getMessage());
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + status + (body.isEmpty() ? "" : " " + body));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : null);
            }
        }
        return params;
    }
}
