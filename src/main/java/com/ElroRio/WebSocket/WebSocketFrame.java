package com.ElroRio.WebSocket;

/**
 * One text frame sent or received on the channel.
 */
public class WebSocketFrame {
    /**
     * Held exactly as given; null is not checked here.
     */
    private String text;

    public WebSocketFrame(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
