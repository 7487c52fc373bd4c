/*
 * Polls the server for messages newer than the last one stored locally. fetchMessages posts a
 * check event carrying the last stored message id, inserts each returned JSON object through
 * MessageDao, then reports either the newest stored message or that nothing new arrived. With no
 * user id it reports no messages and sends no request.
 */
package com.ElroRio.Core.manager;

import com.ElroRio.Core.ApiResponse;
import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.EventReporter;
import com.ElroRio.DB.Message;
import com.ElroRio.DB.MessageDao;
import com.ElroRio.util.JsonMapUtil;
import com.ElroRio.util.UiUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
    public interface MessageCallback {
        void onNoMessages();
        void onMessages(Message lastMessage);
    }

    public static void fetchMessages(final MessageCallback callback) {
        // An empty user id skips the request, and the callback is called here without a null
        // check.
        if (AppCore.getInstance().getUserId().isEmpty()) {
            callback.onNoMessages();
        }
        else {
            EventReporter request = new EventReporter(AppCore.ServerUrls.buildUrl("/Message/message.php"), AppCore.getInstance().getUserId(), "message");
            request.addParam("subevent", "check");
            // Sending the last stored id lets the server return only later messages.
            request.addParam("lastid", "" + new MessageDao().getLastMessageId());
            request.send(new EventReporter.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    JSONArray messages = response.getContentArray("messages");
                    MessageDao dao = new MessageDao();
                    for (int i = 0; i < messages.length(); ++i) {
                        try {
                            JSONObject messageObject = messages.getJSONObject(i);
                            dao.insertMessage((Message) JsonMapUtil.fromJson(messageObject, new Message()));
                        }
                        catch (JSONException ex) {
                            UiUtil.showToast(AppCore.getInstance().getApplicationContext(), ex.getLocalizedMessage());
                            ex.printStackTrace();
                        }
                    }
                    if (callback != null) {
                        // Counts returned entries, including any that failed to parse, so two
                        // entries with one bad one still reach onMessages.
                        if (messages.length() > 0) {
                            callback.onMessages(dao.getLastMessage());
                        }
                        else {
                            callback.onNoMessages();
                        }
                    }
                }
            });
        }
    }
}
