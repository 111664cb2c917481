package com.draralio.customfunc;

import com.draralio.stubs.AgentServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the server stand-in on a free port for the test class, and sends it what the server's
 * other clients would (delivered messages, stored profiles).
 */
public abstract class WithAgentServer {

    protected static AgentServer server;

    @BeforeAll
    static void startServer() throws IOException {
        server = new AgentServer(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** Sends a JSON body: a String as it is, anything else as Jackson writes it. */
    protected static void send(String method, String path, Object body) throws Exception {
        String json = body instanceof String ? (String) body : new ObjectMapper().writeValueAsString(body);
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.getUrl() + path))
                .method(method, HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.discarding());
    }
}
