/*
 * Wraps an okhttp WebSocket. Each okhttp callback is turned into one of the four abstract methods,
 * queued through the MainThreadHandler. The open flag is set in onOpen and cleared in onClosed or
 * onFailure, and ping reports it. send writes to the socket directly, without the handler.
 */
package com.ElroRio.WebSocket;

import com.ElroRio.util.MainThreadHandler;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Connects to the channel url as soon as it is built, on okhttp's WebSocket. Every callback runs
 * on the main thread; a failed connection reports onError and then onClose.
 */
public abstract class WebSocketClient {
    private final MainThreadHandler handler = new MainThreadHandler();
    private WebSocket socket;
    /**
     * Changed only inside the queued runnables, so it shifts in step with the onOpen and onClose
     * calls the subclass sees.
     */
    private boolean open = false;

    public WebSocketClient(String url) {
        OkHttpClient client = new OkHttpClient.Builder().pingInterval(60, TimeUnit.SECONDS).build();
        // The reference is kept so that send can use it.
        socket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                handler.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        open = true;
                        WebSocketClient.this.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, final String text) {
                handler.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        WebSocketClient.this.onMessage(new WebSocketFrame(text));
                    }
                });
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the server's close with the same code and reason, so okhttp can complete
                // the close and then deliver onClosed.
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                handler.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        open = false;
                        WebSocketClient.this.onClose();
                    }
                });
            }

            @Override
            public void onFailure(WebSocket webSocket, final Throwable t, Response response) {
                handler.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        open = false;
                        // A failure gives the error text first and then onClose, so onClose is the
                        // one end signal for both normal closes and failures.
                        WebSocketClient.this.onError(t.toString());
                        WebSocketClient.this.onClose();
                    }
                });
            }
        });
    }

    public boolean send(WebSocketFrame frame) {
        // okhttp queues the text and returns false when it cannot take it, for example once the
        // socket is closing or closed. A true result does not mean the text was delivered.
        return socket.send(frame.getText());
    }

    /**
     * okhttp pings the server every 60 s and fails the socket when no pong comes back; this tells
     * whether the connection is still open.
     */
    public boolean ping() {
        return open;
    }

    public abstract void onOpen();

    public abstract void onMessage(WebSocketFrame frame);

    public abstract void onError(String error);

    public abstract void onClose();
}
