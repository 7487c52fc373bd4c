/*
 * Holds a message's sender, recipient, text and type. It is built either from fields or by parsing
 * a received frame's JSON text, and is written back out by toJson.
 */
package com.ElroRio.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel message as JSON {"type","from","to","msg"}; the type names the channel it is routed to.
 */
public class ChannelMessage {
    public String from = "";
    public String to = "";
    public String msg = "";
    /**
     * The three-argument constructor leaves this empty, so setType must be called before toJson or
     * "type" is sent as "".
     */
    private String type = "";

    public ChannelMessage(String from, String to, String msg) {
        this.from = from;
        this.to = to;
        this.msg = msg;
    }

    public ChannelMessage(WebSocketFrame frame) {
        try {
            // optString gives "" for any missing key. If the text is not valid JSON, parsing stops
            // before any field is set, and all four stay "".
            JSONObject json = new JSONObject(frame.getText());
            type = json.optString("type");
            from = json.optString("from");
            to = json.optString("to");
            msg = json.optString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Always writes all four keys, empty ones included.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("from", from);
        json.put("to", to);
        json.put("msg", msg);
        return json.toString();
    }
}
