/*
 * Acts as both the HTTP proxy and the remote servers, answering from in-process Service objects. A
 * CONNECT is accepted for any target without connecting to it, and the tunnel is then read as TLS,
 * using one self-made certificate, or as plain HTTP. Each request is parsed here, routed by host
 * through services to a Service, and its Response is written back with Range and WebSocket
 * handling added.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Replaces the outside services for tests and the start command (not part of the app).
 *
 * One front port on 127.0.0.1 takes proxy requests: absolute-URI http requests, and CONNECT host:port
 * followed by TLS with a certificate generated at start (keytool) whose SAN covers TLS_NAMES and every
 * registered host (and the fixed IPs). Each decrypted or plain request goes to the Service registered for
 * its Host header (else the URI host, else the CONNECT host); unknown hosts get 404. Keep-alive, chunked
 * request bodies, Range on GET and WebSocket upgrades are handled here.
 *
 * API: StubServer.start() / start(port) starts it once per JVM (later calls return the same port) and sets
 * http.proxyHost/http.proxyPort/https.proxyHost/https.proxyPort = 127.0.0.1:port and
 * javax.net.ssl.trustStore/trustStorePassword/trustStoreType (a JKS holding the certificate). Call it
 * before the JVM makes its first TLS connection (the default SSLContext reads the trust store once).
 * port(), trustStorePath(), TRUST_STORE_PASSWORD, register(service, hosts...), stop().
 * main: java stubserver.StubServer [port] prints "port=N" and "truststore=PATH", then serves.
 */
public final class StubServer {
    public static final String TRUST_STORE_PASSWORD = "stubserver";

    /** https host names the certificate must cover besides the registered hosts. */
    static final String[] TLS_NAMES = {
            "backend.example", "userstore.example", "channel-server.example", "checkout.example",
            "konachan.com", "konachan.net", "yande.re", "danbooru.donmai.us", "safebooru.org", "lolibooru.moe",
            "e-shuushuu.net", "www.zerochan.net", "zerochan.net", "anime-pictures.net", "chan.sankakucomplex.com",
            "cs.sankakucomplex.com", "*.sankakucomplex.com", "www.pixiv.net", "app-api.pixiv.net", "i.pximg.net",
            "*.pximg.net", "i4.pixiv.net", "*.pixiv.net", "saucenao.com", "www.iqdb.org", "iqdb.org",
            "api.douban.com", "*.doubanio.com", "pcs.baidu.com", "antiserver.kuwo.cn", "localhost",
            "104.26.10.39", "104.26.11.39", "104.28.11.64", "188.165.205.120", "210.129.120.46",
            "210.140.131.180", "210.140.131.223", "210.140.92.141", "51.77.247.63", "69.60.255.236", "127.0.0.1"};

    private static final Map<String, Service> services = new ConcurrentHashMap<>();
    private static ServerSocket serverSocket;
    private static SSLSocketFactory tls;
    private static File trustStore;
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        // A fault of the stub must not reach the app's crash handler, which ends the process.
        t.setUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        return t;
    });

    private StubServer() {
    }

    /** The replacements and the hosts each answers for, one line per replacement. */
    private static void installServices() {
        Backend backend = new Backend();
        register(backend, "backend.example", "userstore.example", "channel-server.example", "checkout.example");
        register(new Boards(), Boards.HOSTS);
        register(new Pixiv(), Pixiv.HOSTS);
        register(new ImageSearch(), ImageSearch.HOSTS);
        register(new Douban(), Douban.HOSTS);
        register(new Pcs(), Pcs.HOSTS);
        register(new Media(), Media.HOSTS);
    }

    public static synchronized int start() throws IOException {
        return start(0);
    }

    public static synchronized int start(int port) throws IOException {
        if (serverSocket != null) return serverSocket.getLocalPort();
        installServices();
        tls = makeTls();
        serverSocket = new ServerSocket(port, 64, InetAddress.getByName("127.0.0.1"));
        int p = serverSocket.getLocalPort();
        Thread accept = new Thread(StubServer::acceptLoop, "stubserver-accept");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(p));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(p));
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        return p;
    }

    public static synchronized int port() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    public static synchronized String trustStorePath() {
        return trustStore == null ? null : trustStore.getAbsolutePath();
    }

    public static synchronized void stop() throws IOException {
        if (serverSocket != null) serverSocket.close();
        serverSocket = null;
    }

    /** Routes requests for these hosts (names, IPs, or "*.domain") to the service. */
    public static void register(Service service, String... hosts) {
        for (String h : hosts) services.put(h.toLowerCase(Locale.ROOT), service);
    }

    public static void main(String[] args) throws Exception {
        int p = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("port=" + p);
        System.out.println("truststore=" + trustStorePath() + " password=" + TRUST_STORE_PASSWORD);
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- TLS ----

    private static SSLSocketFactory makeTls() throws IOException {
        try {
            // The key is kept in the temp folder under a name made from the certificate's names, so later
            // runs (and a second start in another Robolectric sandbox class loader, whose JVM-wide default
            // SSLContext keeps the trust store it read first) use the same certificate.
            Set<String> names = new LinkedHashSet<>(Arrays.asList(TLS_NAMES));
            names.addAll(services.keySet());
            StringBuilder san = new StringBuilder("SAN=");
            for (String n : names) {
                if (san.length() > 4) san.append(',');
                san.append(n.matches("[0-9.]+") ? "ip:" : "dns:").append(n);
            }
            File dir = new File(System.getProperty("java.io.tmpdir"),
                    "stubserver-" + Integer.toHexString(san.toString().hashCode()));
            File ks = new File(dir, "server.p12");
            if (!ks.isFile()) {
                dir.mkdirs();
                File tmp = File.createTempFile("server", ".p12", dir);
                tmp.delete();
                generate(tmp, san.toString());
                Files.move(tmp.toPath(), ks.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                keys.load(in, TRUST_STORE_PASSWORD.toCharArray());
            }
            trustStore = new File(dir, "truststore.jks");
            if (!trustStore.isFile()) {
                KeyStore trust = KeyStore.getInstance("JKS");
                trust.load(null, null);
                trust.setCertificateEntry("stubserver", keys.getCertificate("stub"));
                File tmp = File.createTempFile("truststore", ".jks", dir);
                try (OutputStream o = new FileOutputStream(tmp)) {
                    trust.store(o, TRUST_STORE_PASSWORD.toCharArray());
                }
                Files.move(tmp.toPath(), trustStore.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, TRUST_STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx.getSocketFactory();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Runs the JDK's keytool to make a key pair whose certificate has these subject alternative names. */
    private static void generate(File ks, String san) throws IOException, InterruptedException {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process proc = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC",
                "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=stubserver", "-ext", san,
                "-keystore", ks.getAbsolutePath(), "-storetype", "PKCS12", "-storepass", TRUST_STORE_PASSWORD,
                "-keypass", TRUST_STORE_PASSWORD).redirectErrorStream(true).start();
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (proc.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ---- connections ----

    private static void acceptLoop() {
        ServerSocket ss = serverSocket;
        while (ss != null && !ss.isClosed()) {
            try {
                Socket s = ss.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        Socket sock = socket;
        String tunnelHost = null;
        boolean secure = false;
        try {
            sock.setSoTimeout(300000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                List<String> head = readHead(in);
                if (head == null || head.isEmpty()) return;
                String[] line = head.get(0).split(" ");
                if (line.length < 2) return;
                String method = line[0].toUpperCase(Locale.ROOT);
                Map<String, String> headers = new LinkedHashMap<>();
                for (int i = 1; i < head.size(); i++) {
                    int c = head.get(i).indexOf(':');
                    if (c > 0) headers.put(head.get(i).substring(0, c).trim().toLowerCase(Locale.ROOT),
                            head.get(i).substring(c + 1).trim());
                }
                if (method.equals("CONNECT")) {
                    String target = line[1];
                    int c = target.lastIndexOf(':');
                    tunnelHost = (c > 0 ? target.substring(0, c) : target).toLowerCase(Locale.ROOT);
                    // Unlike a real proxy, this opens no connection to the target: the 200 is sent
                    // at once, and the same socket then carries the client's traffic to this
                    // server.
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    int first = in.read();
                    if (first < 0) return;
                    ByteArrayOutputStream consumed = new ByteArrayOutputStream();
                    consumed.write(first);
                    int more = in.available();
                    if (more > 0) consumed.write(in.readNBytes(more));
                    // Decides by the first byte alone. 0x16, the TLS handshake record type, starts
                    // TLS with the stub certificate whatever host was named; any other byte is
                    // read as plain HTTP.
                    if (first == 0x16) {
                        SSLSocket ssl = (SSLSocket) tls.createSocket(sock,
                                new ByteArrayInputStream(consumed.toByteArray()), true);
                        ssl.setUseClientMode(false);
                        ssl.startHandshake();
                        sock = ssl;
                        in = new BufferedInputStream(ssl.getInputStream());
                        out = ssl.getOutputStream();
                        secure = true;
                    } else {
                        in = new BufferedInputStream(new java.io.SequenceInputStream(
                                new ByteArrayInputStream(consumed.toByteArray()), in));
                    }
                    continue;
                }
                String version = line.length > 2 ? line[2] : "HTTP/1.0";
                String target = line[1];
                String uriHost = null;
                String pathQuery = target;
                String scheme = secure ? "https" : "http";
                if (target.startsWith("http://") || target.startsWith("https://")
                        || target.startsWith("ws://") || target.startsWith("wss://")) {
                    URI uri = URI.create(target);
                    uriHost = uri.getHost();
                    pathQuery = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
                }
                String host = headers.get("host");
                if (host != null) {
                    // A bracketed IPv6 Host value keeps its port, while a trailing :port is
                    // stripped from names and IPv4 addresses.
                    host = host.startsWith("[") ? host : host.replaceAll(":\\d+$", "");
                } else if (uriHost != null) {
                    host = uriHost;
                } else {
                    host = tunnelHost == null ? "" : tunnelHost;
                }
                host = host.toLowerCase(Locale.ROOT);
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body = readBody(in, headers);
                int q = pathQuery.indexOf('?');
                String path = (q < 0 ? pathQuery : pathQuery.substring(0, q)).replaceAll("/{2,}", "/");
                if (path.isEmpty()) path = "/";
                Request req = new Request(method, scheme, host, path, q < 0 ? "" : pathQuery.substring(q + 1),
                        headers, body);
                Response resp = dispatch(req, uriHost, tunnelHost);
                if (resp.upgrade != null && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                    String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                            (headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                                    .getBytes(StandardCharsets.ISO_8859_1)));
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    // The 300-second read timeout is lifted so that an idle WebSocket is not
                    // dropped; once the handler returns, the connection is closed rather than kept
                    // alive.
                    sock.setSoTimeout(0);
                    new WebSocket(req, in, out).run(resp.upgrade);
                    return;
                }
                boolean close = "close".equalsIgnoreCase(headers.get("connection"))
                        || (version.equals("HTTP/1.0") && !"keep-alive".equalsIgnoreCase(headers.get("connection")));
                write(out, req, resp, close);
                if (close) return;
            }
        } catch (Exception e) {
            // connection ends
        } finally {
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Response dispatch(Request req, String uriHost, String tunnelHost) {
        Service s = find(req.host);
        if (s == null && uriHost != null) s = find(uriHost.toLowerCase(Locale.ROOT));
        if (s == null && tunnelHost != null) s = find(tunnelHost);
        Response r;
        try {
            r = s == null ? null : s.handle(req);
            if (r == null) r = Response.status(404, "no replacement for " + req.url());
        } catch (Exception e) {
            StringWriter w = new StringWriter();
            e.printStackTrace(new PrintWriter(w));
            // A Service that throws gives a 500 whose plain-text body is the full stack trace.
            r = Response.status(500, w.toString());
        }
        return r;
    }

    private static Service find(String host) {
        Service s = services.get(host);
        String h = host;
        while (s == null && h.indexOf('.') > 0) {
            h = h.substring(h.indexOf('.') + 1);
            s = services.get("*." + h);
        }
        return s;
    }

    private static void write(OutputStream out, Request req, Response r, boolean close) throws IOException {
        int status = r.status;
        byte[] body = r.body;
        Map<String, String> extra = new LinkedHashMap<>(r.headers);
        String range = req.header("range");
        // Only a single byte range is served; a list such as bytes=0-1,4-5 gets the whole body
        // with 200, where HTTP also allows a multipart/byteranges answer. Example: bytes=-500 on a
        // 1000-byte body gives a=500 and b=999, so the answer is 206 with 500 bytes.
        if (range != null && status == 200 && req.method.equals("GET") && range.startsWith("bytes=")
                && !range.contains(",")) {
            String[] ab = range.substring(6).split("-", -1);
            long len = body.length;
            long a = ab[0].isEmpty() ? Math.max(0, len - Long.parseLong(ab[1])) : Long.parseLong(ab[0]);
            long b = ab[0].isEmpty() || ab[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(ab[1]));
            if (a >= len || a > b) {
                status = 416;
                extra.put("Content-Range", "bytes */" + len);
                body = new byte[0];
            } else {
                status = 206;
                extra.put("Content-Range", "bytes " + a + "-" + b + "/" + len);
                body = Arrays.copyOfRange(body, (int) a, (int) b + 1);
            }
        }
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        h.append("Content-Type: ").append(r.contentType).append("\r\n");
        h.append("Content-Length: ").append(body.length).append("\r\n");
        // Accept-Ranges is sent on every answer, including non-GET and non-200 ones, though ranges
        // are only honoured for a GET with status 200.
        h.append("Accept-Ranges: bytes\r\n");
        for (Map.Entry<String, String> e : extra.entrySet()) {
            h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        h.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        if (!req.method.equals("HEAD")) out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            // Codes not listed here get the reason phrase Status instead of the standard one; for
            // example, 201 is sent as 201 Status.
            default: return "Status";
        }
    }

    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        while (true) {
            String l = readLine(in);
            if (l == null) return lines.isEmpty() ? null : lines;
            if (l.isEmpty()) {
                if (lines.isEmpty()) continue; // stray CRLF between requests
                return lines;
            }
            lines.add(l);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
        }
        if (c < 0 && b.size() == 0) return null;
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        // Only the exact value chunked selects chunked decoding. A combined value such as gzip,
        // chunked falls through to Content-Length, and a request with neither header has an empty
        // body.
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) break;
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    while (true) {
                        String trailer = readLine(in);
                        if (trailer == null || trailer.isEmpty()) break;
                    }
                    break;
                }
                b.write(in.readNBytes(n));
                readLine(in);
            }
            return b.toByteArray();
        }
        String len = headers.get("content-length");
        if (len == null) return new byte[0];
        return in.readNBytes(Integer.parseInt(len.trim()));
    }
}
