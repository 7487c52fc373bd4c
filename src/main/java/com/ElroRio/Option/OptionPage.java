/*
 * Builds the options view, wires each entry to the page it opens, and keeps the message-center
 * preview current. The constructor inflates the layout and runs initialize, whose order matters:
 * bindClickListeners must come first because it also looks up unreadCountView, which
 * refreshUnreadCount then writes. Both preview parts read MessageDao directly, so the stored state
 * is drawn at once, before the login answers.
 */
package com.ElroRio.Option;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ElroRio.Core.manager.MessageManager;
import com.ElroRio.DB.Message;
import com.ElroRio.DB.MessageDao;
import com.ElroRio.DB.UserProfile;
import com.ElroRio.animedb.R;
import com.ElroRio.pixiv.BookmarkListDialog;
import com.ElroRio.user.UserApi;
import com.ElroRio.util.Logger;

/**
 * Options screen. It shows the unread count and the last message, and starts a login whose success
 * fetches new messages.
 */
public class OptionPage implements UserApi.LoginCallback
{
    private TextView unreadCountView;
    private View rootView = null;
    /**
     * Used to inflate the layout, open each sub-page, and build the DAOs and the login request.
     */
    private Context context;

    public OptionPage(Context context)
    {
        this.context=context;
        rootView = LayoutInflater.from(context).inflate(R.layout.option, null, false);
        initialize();
    }


    private void initialize()
    {
        bindClickListeners();
        refreshUnreadCount();
        showLastMessage();
        // The page itself is the login callback; only onSuccess acts on the result.
        new UserApi(context).login(this);
    }

    private void refreshUnreadCount()
    {
        Logger.verbose(this,"setText 调用");

        int unreadCount= new MessageDao().getUnreadCount();
        // A leading space is always written; for example 3 unread gives " 3" and 0 gives a single
        // space.
        unreadCountView.setText(" "+(unreadCount==0?"":String.valueOf(unreadCount)));

    }


    private void bindClickListeners()
    {
        rootView.findViewById(R.id.other_vbtn_situation).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new SituationPage(context).show();
            }
        });

        rootView.findViewById(R.id.option_vbtn_qrcode).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new QrCodePage(context).show();
            }
        });
        rootView.findViewById(R.id.option_vbtn_messagecenter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new MessageList(context).show();
                // Clears the count text as the message list opens; MessageList marks every stored
                // message read on opening.
                unreadCountView.setText("");
            }
        });

        rootView.findViewById(R.id.advanced_illustor_bookmark).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new BookmarkListDialog(context).show();
            }
        });

        View testButton=rootView.findViewById(R.id.advanced_test);
        testButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });
        testButton.setVisibility(View.GONE);
        // Looked up last here, yet still before refreshUnreadCount runs, since initialize calls
        // bindClickListeners first.
        unreadCountView = (TextView) rootView.findViewById(R.id.msg_tv_title);
    }

    private void showLastMessage()
    {
        // The title view gets the subject and the content view gets the content of the most recent
        // stored message.
        final Message lastMessage = new MessageDao(context).getLastMessage();
        ((TextView)rootView.findViewById(R.id.option_messagecenter_lastmsg_title)).setText(lastMessage.subject);
        ((TextView)rootView.findViewById(R.id.option_messagecenter_lastmsg_content)).setText(lastMessage.content);
        
        
    }


    /**
     * Called only after a successful login; new messages update the last-message preview and
     * the unread count.
     */
    private void fetchNewMessages()
    {
        MessageManager.fetchMessages(new MessageManager.MessageCallback()
        {
            @Override
            public void onNoMessages()
            {

            }

            @Override
            public void onMessages(Message message)
            {
               showLastMessage();
               refreshUnreadCount();
            }
        });
    }


    /**
     * Returns the view inflated in the constructor, the same instance on every call.
     */
    public View getView()
    {
        return rootView;
    }

    @Override
    public void onSuccess(UserProfile userProfile)
    {
        fetchNewMessages();
    }

    @Override
    public void onError(String s)
    {

    }
}
