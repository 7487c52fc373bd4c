package com.ElroRio.mediaplayer;

import com.ElroRio.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Local HTTP relay for the media player: resolve gives a 127.0.0.1 address for a remote link, and
 * a GET on that address is answered with the remote file (Range passed on), so the player reads
 * the cloud stream as a plain local http source.
 */
public class ProxyServer {
    private int port;
    private ServerSocket serverSocket = null;

    public ProxyServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        // The backlog holds 8 pending connections; binding to loopback makes the relay reachable
        // only from this device.
        serverSocket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed accept is logged, and accepting continues while the socket stays open.
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                relay(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // As a daemon thread, the acceptor does not keep the process alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * The local address that relays url; url itself while the server is not listening.
     */
    public String resolve(String url) {
        // serverSocket is set only by start, so before start the remote link is used as it is.
        if (serverSocket == null) {
            return url;
        }
        try {
            return "http://127.0.0.1:" + port + "/?url=" + URLEncoder.encode(url, "utf-8");
        } catch (IOException e) {
            return url;
        }
    }

    private void relay(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
            String requestLine = reader.readLine();
            String range = null;
            String line;
            // Headers end at the empty line. Range is matched case-insensitively and is the only
            // header kept; "range: bytes=100-" gives "bytes=100-".
            while ((line = reader.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            int start = requestLine == null ? -1 : requestLine.indexOf("url=");
            if (start < 0) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("utf-8"));
            } else {
                // The target lies between url= and the last space, which comes before the HTTP
                // version. GET /?url=x%2Fy HTTP/1.1 gives x/y, and decoding undoes resolve's
                // encoding, turning + back into a space.
                String url = URLDecoder.decode(requestLine.substring(start + 4, requestLine.lastIndexOf(' ')), "utf-8");
                Logger.verbose(this, url);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (range != null) {
                    conn.setRequestProperty("Range", range);
                }
                int code = conn.getResponseCode();
                StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + conn.getResponseMessage() + "\r\n");
                // Only these four headers are copied. Connection: close marks each response as
                // ending when the socket closes.
                for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
                    if (conn.getHeaderField(name) != null) {
                        head.append(name).append(": ").append(conn.getHeaderField(name)).append("\r\n");
                    }
                }
                out.write(head.append("Connection: close\r\n\r\n").toString().getBytes("utf-8"));
                // An error status takes its body from getErrorStream, which can be null, and then
                // only the head is sent.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                }
                conn.disconnect();
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The client socket is closed on every path, success or failure.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
