// Stand-in for the Gemini API, which can't be had here: a loopback server that answers
// generateContent in the API's reply shape with a short triage of the symptoms in the prompt.
// Signs of an emergency give an answer tagged [GRAVE]; anything else a calm next step.
// Tests start it with GeminiServer.start(0) and point the "gemini.endpoint" property at it.
package com.example.cuida.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeminiServer {
    private static final String[] EMERGENCY_SIGNS = {"dor no peito", "dor torácica", "falta de ar",
            "dificuldade em respirar", "desmai", "perda de consciência", "convuls", "hemorragia", "paralisia"};
    // The symptoms close the prompt; in the JSON request they stay escaped, as the reply needs them.
    private static final Pattern SYMPTOMS = Pattern.compile("Sintomas: ((?:[^\"\\\\]|\\\\.)*)\"");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GeminiServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher symptoms = SYMPTOMS.matcher(request);
        if (!exchange.getRequestURI().getPath().endsWith(":generateContent") || !symptoms.find()) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String text = "Para \\\"" + symptoms.group(1) + "\\\": faça repouso, beba água e peça conselho na farmácia. "
                + "Se não melhorar em 2 a 3 dias, ligue para o SNS 24 (808 24 24 24).";
        for (String sign : EMERGENCY_SIGNS) {
            if (symptoms.group(1).toLowerCase().contains(sign)) {
                text = "[GRAVE] \\\"" + symptoms.group(1) + "\\\" pode indicar uma emergência. "
                        + "Ligue já o 112 ou dirija-se à urgência mais próxima.";
                break;
            }
        }
        byte[] body = ("{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"" + text + "\"}],\"role\":\"model\"},"
                + "\"finishReason\":\"STOP\"}]}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
