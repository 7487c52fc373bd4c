/*
 * Shows locally stored messages in a SubjectList and opens the linked subject when one is tapped.
 * loadMessages reads all messages from MessageDao into the messages field and hands their map form
 * to SubjectList, so row positions and that list stay aligned. On creation the page shows stored
 * messages at once, asks MessageManager for new ones, reloads when the fetch reports either
 * outcome, and marks every stored message read.
 */
package com.ElroRio.Option;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.ElroRio.Core.manager.MessageManager;
import com.ElroRio.DB.Message;
import com.ElroRio.DB.MessageDao;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.gui.CommonView;
import com.ElroRio.proxy.SubjectApi;
import com.ElroRio.subject.SubjectDetailDialog;
import com.ElroRio.subject.SubjectList;
import com.ElroRio.subject2.Subject;
import com.ElroRio.util.JsonMapUtil;
import com.ElroRio.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageList extends CommonView implements SubjectList.LoadListener
{
    private SubjectList subjectList = null;
    private List<Map<String, String>> messageItems = new ArrayList<>();
    /**
     * Replaced on each loadMessages; item clicks index into it, so it must hold the same messages,
     * in the same order, as the rows shown.
     */
    List<Message> messages = new ArrayList<>();

    public MessageList(Context context)
    {
        super(context);

        subjectList = new SubjectList(context);
        // These names must match the keys that JsonMapUtil.toMapList produces from each Message;
        // they fill the views given below, in order.
        subjectList.setKeys(new String[]{"subject", "from_name", "content", "sendtime"});
        subjectList.setViewIds(new int[]{R.id.feedback_title, R.id.feedback_user_name, R.id.feedback_content,
                R.id.feedback_time});
        subjectList.setLoadListener(this);
    }

    private void markAsRead()
    {
        Logger.verbose(this,"setReadState 调用");

        MessageDao messageDao = new MessageDao();
        messageDao.markAllRead();
    }

    private void fetchNewMessages()
    {
        MessageManager.fetchMessages(new MessageManager.MessageCallback()
        {
            @Override
            public void onNoMessages()
            {
                // Both outcomes reload from the database, so the message content is not used here.
                loadMessages();
            }

            @Override
            public void onMessages(Message message)
            {
                loadMessages();
            }
        });
    }

    private void loadMessages()
    {
        messages = new MessageDao(context).getMessages();
        List<Map<String, String>> items = JsonMapUtil.toMapList(messages);
        subjectList.setItems(items);
    }

    @Override
    public void onLoad()
    {
        Logger.verbose(this, "loadData");
        loadMessages();
    }

    @Override
    public View initView()
    {
        subjectList.setItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                try
                {
                    // Positions run one ahead of messages indices: position 1 is messages.get(0).
                    int j = i - 1;
                    Message msg = messages.get(j);
                    // A non-empty extend is parsed as the subject id for loadSubjectDetail;
                    // non-numeric text throws NumberFormatException, which is caught below, as is
                    // a position outside the list.
                    if (!TextUtils.isEmpty(msg.extend))
                    {
                        SubjectApi.loadSubjectDetail(Integer.valueOf(msg.extend), new SubjectApi.ResultCallback<List<Subject>>()
                        {
                            @Override
                            public void onResult(List<Subject> subjects)
                            {
                                // Only the first subject of the result is shown; an empty result
                                // opens nothing.
                                if (subjects.size() > 0)
                                    new SubjectDetailDialog(context, subjects.get(0)).show();
                            }
                        });
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });
        ((ThemeActivity) getActivity()).setTitle("消息列表");
        View v = subjectList.getView();
        // Stored messages appear before the network fetch answers.
        loadMessages();
        fetchNewMessages();
        markAsRead();
        return v;
    }

    @Override
    protected void onResume()
    {
        subjectList.refresh();
        super.onResume();
    }
}
