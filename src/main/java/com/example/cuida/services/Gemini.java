package com.example.cuida.services;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Client of the Gemini API's generateContent call. The endpoint and the API key are read from the
 * system properties "gemini.endpoint" and "gemini.apiKey", so that runs can point it elsewhere.
 */
public class Gemini {

    private static final String DEFAULT_ENDPOINT =
            "https://generativelanguage.googleapis.com/v1beta/models/gemini-2.0-flash:generateContent";

    public interface GeminiCallback {
        void onSuccess(String result);

        void onError(Throwable t);
    }

    /**
     * Sends the prompt on a background thread; the callback is called on that thread with the
     * first candidate's text, or with the failure.
     */
    public void fazerPergunta(String prompt, GeminiCallback callback) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(System.getProperty("gemini.endpoint", DEFAULT_ENDPOINT)).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("x-goog-api-key", System.getProperty("gemini.apiKey", ""));
                connection.setDoOutput(true);
                JSONObject request = new JSONObject().put("contents", new JSONArray().put(new JSONObject()
                        .put("parts", new JSONArray().put(new JSONObject().put("text", prompt)))));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
                String reply;
                try (InputStream in = connection.getInputStream()) {
                    reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                }
                callback.onSuccess(new JSONObject(reply).getJSONArray("candidates").getJSONObject(0)
                        .getJSONObject("content").getJSONArray("parts").getJSONObject(0).getString("text"));
            } catch (Exception e) {
                callback.onError(e);
            }
        }).start();
    }
}
