/*
 * Holds one decoded HTTP request. params() and parts() parse lazily and cache their results in
 * params and parts, while fields() merges both with any JSON "data" field on each call.
 */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One decoded HTTP request handed to a Service (see Service for the summary). */
public final class Request {
    public final String method;
    public final String scheme;
    public final String host;
    public final String path;
    public final String query;
    public final Map<String, String> headers;
    public final byte[] body;
    private Map<String, String> params;
    private List<Part> parts;

    public Request(String method, String scheme, String host, String path, String query,
                   Map<String, String> headers, byte[] body) {
        this.method = method;
        this.scheme = scheme;
        this.host = host;
        this.path = path;
        this.query = query == null ? "" : query;
        this.headers = headers;
        this.body = body == null ? new byte[0] : body;
    }

    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public String url() {
        return scheme + "://" + host + path + (query.isEmpty() ? "" : "?" + query);
    }

    /** Query parameters plus urlencoded form fields (form wins), decoded as UTF-8. */
    public Map<String, String> params() {
        if (params == null) {
            params = new LinkedHashMap<>();
            decodeForm(query, params);
            String type = header("content-type");
            // A body with no Content-Type at all is still decoded as a form, while a typed body is
            // decoded only when it is urlencoded.
            if (type == null ? body.length > 0 : type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                decodeForm(bodyText(), params);
            }
        }
        return params;
    }

    public String param(String name) {
        return params().get(name);
    }

    /**
     * params() plus multipart text parts plus, when a field "data" holds a JSON object (the app's
     * EventReporter form), its top-level keys and then the keys of its "content" object (these win,
     * since EventReporter replaces a top-level "content" text by that object). Non-string JSON
     * values are turned into text.
     */
    public Map<String, String> fields() {
        Map<String, String> f = new LinkedHashMap<>(params());
        for (Part p : parts()) {
            if (p.filename == null) f.put(p.name, p.text());
        }
        Map<String, Object> data = f.containsKey("data") ? Json.object(f.get("data")) : null;
        if (data != null) {
            for (Map.Entry<String, Object> e : data.entrySet()) {
                if (!(e.getValue() instanceof Map)) f.put(e.getKey(), text(e.getValue()));
            }
            if (data.get("content") instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) data.get("content")).entrySet()) {
                    f.put(String.valueOf(e.getKey()), text(e.getValue()));
                }
            }
        }
        return f;
    }

    private static String text(Object v) {
        if (v == null) return "";
        if (v instanceof String) return (String) v;
        if (v instanceof List || v instanceof Map) return Json.write(v);
        return String.valueOf(v);
    }

    public static void decodeForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    /** The parts of a multipart/form-data body; empty for any other body. */
    public List<Part> parts() {
        if (parts != null) return parts;
        parts = new ArrayList<>();
        String type = header("content-type");
        if (type == null || !type.toLowerCase().startsWith("multipart/")) return parts;
        String boundary = null;
        for (String t : type.split(";")) {
            t = t.trim();
            if (t.toLowerCase().startsWith("boundary=")) boundary = t.substring(9).replace("\"", "");
        }
        if (boundary == null) return parts;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            // These two bytes are taken as the CRLF without a check, whereas RFC 2046 also allows
            // transport padding before that CRLF.
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // CRLF before the delimiter
            byte[] data = new byte[Math.max(0, end - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            Part p = new Part();
            p.data = data;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    p.name = attr(line, "name");
                    p.filename = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = line.substring(13).trim();
                }
            }
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    public Part part(String name) {
        for (Part p : parts()) {
            if (name.equals(p.name)) return p;
        }
        return null;
    }

    private static String attr(String line, String name) {
        for (String t : line.split(";")) {
            t = t.trim();
            if (t.startsWith(name + "=")) {
                String v = t.substring(name.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** One multipart part; filename is null for a plain field. */
    public static final class Part {
        public String name;
        public String filename;
        public String contentType;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }
}
