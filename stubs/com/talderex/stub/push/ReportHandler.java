/*
 * Stands in for the push server's message-state report address (the push server can't be had).
 * MsgStateReporter.report posts {"messages":[{"id":...,"state":...,"time":...},...]} here; the
 * server stand-in serves it at "/artery/report".
 */
package com.talderex.stub.push;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts a POSTed report and keeps the reported message states in memory.
 */
public class ReportHandler implements HttpHandler {

    private final List<JsonObject> mReported = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)) {
                List<JsonObject> states = new ArrayList<>();
                for (JsonElement state : JsonParser.parseReader(body).getAsJsonObject()
                        .getAsJsonArray("messages")) {
                    states.add(state.getAsJsonObject());
                }
                synchronized (mReported) {
                    mReported.addAll(states);
                }
            } catch (RuntimeException e) {
                // Not JSON, or not {"messages":[{...},...]}.
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /**
     * The message states reported so far, in the order they came.
     */
    public List<JsonObject> getReported() {
        synchronized (mReported) {
            return new ArrayList<>(mReported);
        }
    }
}
