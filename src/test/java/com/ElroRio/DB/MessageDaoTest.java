package com.ElroRio.DB;

import com.ElroRio.util.JsonMapUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Messages from the server are stored as MessageManager stores them: JSON mapped onto Message, then SQLite. */
@RunWith(RobolectricTestRunner.class)
public class MessageDaoTest {

    @Test
    public void storesServerMessagesAndCountsUnread() throws Exception {
        MessageDao dao = new MessageDao(RuntimeEnvironment.getApplication());
        assertEquals(0, dao.getLastMessageId());
        for (int id = 7; id <= 8; id++) {
            JSONObject json = new JSONObject().put("id", id).put("type", "MESSAGE").put("subject", "s" + id)
                    .put("content", "hello " + id).put("read", 0).put("sendtime", "2026-12-12 10:00:00");
            dao.insertMessage((Message) JsonMapUtil.fromJson(json, new Message()));
        }
        assertEquals(8, dao.getLastMessageId());
        assertEquals("hello 8", dao.getLastMessage().content);
        assertEquals(2, dao.getUnreadCount());
        dao.markAllRead();
        assertEquals(0, dao.getUnreadCount());
        assertEquals(2, dao.getMessages().size());
    }
}
