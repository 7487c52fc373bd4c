package stubserver;

/**
 * One replacement for one host family (e.g. backend.example, konachan.com + konachan.net, ...).
 *
 * HOW TO ADD A REPLACEMENT:
 * 1. Write a class in package stubserver (stubs/server/stubserver/) implementing Service:
 *      public Response handle(Request r) throws Exception
 *    Keep its data in the class (fields / static seeding methods the tests call); no canned answers.
 * 2. Register it in StubServer.installServices() with the host names (and the fixed IPs the app pins,
 *    e.g. "210.140.131.180") it answers for:  register(new Pixiv(), "www.pixiv.net", "210.140.131.180");
 *    A name "*.example.org" matches every sub-host. https hosts must also be in StubServer.TLS_NAMES
 *    (the certificate's SAN, built at start); registered hosts are added there automatically.
 * 3. Unknown hosts and a null return from handle() give 404.
 *
 * Request (read-only view of one HTTP request, http or https, already unwrapped from the proxy):
 *   r.method ("GET"/"POST"/...), r.scheme ("http"/"https"), r.host (lower case, no port), r.path (raw,
 *   "//" collapsed, no query), r.query (raw or ""), r.headers (lower-case names), r.body (bytes),
 *   r.header("range"), r.param("q") (query + urlencoded form, decoded UTF-8), r.params(),
 *   r.bodyText(), r.parts() / r.part("file") (multipart/form-data: name, filename, contentType, data, text()),
 *   r.fields() (params + multipart text parts + the JSON keys of a form field "data", see Request).
 * Response (build with the static helpers, chain header()):
 *   Response.json(Object)   - Map/List/String/Number/Boolean via Json.write, type application/json
 *   Response.text(String)   - text/plain;charset=utf-8     Response.html(String) - text/html;charset=utf-8
 *   Response.bytes(type, byte[])  Response.png(w, h, rgb)  Response.status(code, text)  Response.notFound()
 *   Response.websocket(WebSocket.Handler)  - accept a WebSocket upgrade on this request.
 *   GET answers with status 200 honour a "Range: bytes=a-b" header automatically (206).
 * Helpers: Json.parse/write/map, Png.solid(w, h, rgb) / Png.colorOf(key) for generated solid-colour images.
 */
public interface Service {
    Response handle(Request r) throws Exception;
}
