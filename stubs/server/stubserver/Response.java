/*
 * Fields are public and mutable; websocket() builds a 400 answer, which the front replaces with a
 * 101 only when the request carries Upgrade: websocket.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** What a Service answers (see Service for the summary). */
public final class Response {
    public int status = 200;
    public String contentType = "application/octet-stream";
    public byte[] body = new byte[0];
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** Set by websocket(): the front answers 101 and hands the connection to this handler. */
    public WebSocket.Handler upgrade;

    public static Response bytes(String type, byte[] body) {
        Response r = new Response();
        r.contentType = type;
        r.body = body;
        return r;
    }

    public static Response text(String s) {
        return bytes("text/plain;charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    public static Response html(String s) {
        return bytes("text/html;charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    public static Response json(Object o) {
        return bytes("application/json;charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    public static Response png(int w, int h, int rgb) {
        return bytes("image/png", Png.solid(w, h, rgb));
    }

    public static Response status(int code, String text) {
        Response r = text(text);
        r.status = code;
        return r;
    }

    public static Response notFound() {
        return status(404, "not found");
    }

    public static Response websocket(WebSocket.Handler handler) {
        Response r = status(400, "WebSocket upgrade expected");
        r.upgrade = handler;
        return r;
    }

    public Response header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
