/*
 * Serves one WebSocket connection over a stream pair: run calls onOpen, then reads frames,
 * unmasking payloads, answering pings with pongs, and joining text, binary and continuation
 * fragments into one UTF-8 string for onText, until a close frame, end of stream or read error,
 * then calls onClose. Sends write single unmasked frames under a lock.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** The server side of one WebSocket connection (RFC 6455 text frames, ping/pong, close). */
public final class WebSocket {
    /** Callbacks of one accepted connection; they run on the connection's thread. */
    public interface Handler {
        void onOpen(WebSocket ws);

        void onText(WebSocket ws, String text);

        void onClose(WebSocket ws);
    }

    public final Request request;
    private final InputStream in;
    private final OutputStream out;
    private volatile boolean open = true;

    WebSocket(Request request, InputStream in, OutputStream out) {
        this.request = request;
        this.in = in;
        this.out = out;
    }

    public boolean isOpen() {
        return open;
    }

    public void sendText(String text) {
        try {
            send(0x1, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            open = false;
        }
    }

    public void close() {
        try {
            send(0x8, new byte[0]);
        } catch (IOException ignored) {
        }
        open = false;
    }

    private synchronized void send(int opcode, byte[] data) throws IOException {
        if (!open) throw new IOException("closed");
        out.write(0x80 | opcode);
        if (data.length < 126) {
            out.write(data.length);
        } else if (data.length < 65536) {
            out.write(126);
            out.write(data.length >> 8);
            out.write(data.length & 0xff);
        } else {
            out.write(127);
            for (int i = 7; i >= 0; i--) out.write(i >= 4 ? 0 : (data.length >>> (8 * i)) & 0xff);
        }
        out.write(data);
        out.flush();
    }

    /** Reads frames until close or end of stream. */
    void run(Handler handler) {
        handler.onOpen(this);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try {
            while (open) {
                int b0 = in.read();
                if (b0 < 0) break;
                int b1 = in.read();
                if (b1 < 0) break;
                long len = b1 & 0x7f;
                if (len == 126) len = (read(in) << 8) | read(in);
                else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) len = (len << 8) | read(in);
                }
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) readFully(in, mask);
                byte[] data = new byte[(int) len];
                readFully(in, data);
                if ((b1 & 0x80) != 0) {
                    for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
                }
                int opcode = b0 & 0x0f;
                if (opcode == 0x8) {
                    close();
                    break;
                } else if (opcode == 0x9) {
                    send(0xA, data);
                } else if (opcode == 0x1 || opcode == 0x2 || opcode == 0x0) {
                    message.write(data);
                    if ((b0 & 0x80) != 0) {
                        String text = new String(message.toByteArray(), StandardCharsets.UTF_8);
                        message.reset();
                        handler.onText(this, text);
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            open = false;
            handler.onClose(this);
        }
    }

    private static long read(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("eof");
        return b;
    }

    private static void readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) throw new IOException("eof");
            off += n;
        }
    }
}
