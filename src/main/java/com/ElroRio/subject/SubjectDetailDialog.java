/*
 * Shows one subject as a list header (title, content, author, time) above its replies, and lets
 * the user post a reply with an emoji picker. The data comes from a string map, either passed in
 * directly or taken from a Subject. initView builds the header, attaches the adapter, starts
 * loading replies, wires the listeners and starts playing the first attachment if there is one.
 * Replies arrive asynchronously from SubjectApi into the shared replies list behind the
 * SimpleAdapter. After a reply is submitted, onComplete clears the input and the list and reloads.
 * onDestroy releases the player.
 */
package com.ElroRio.subject;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.mediaplayer.MusicUrlPlayer;
import com.ElroRio.proxy.SubjectApi;
import com.ElroRio.subject2.Subject;
import com.ElroRio.util.UiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubjectDetailDialog extends CommonView implements SubjectApi.CompleteCallback {

    /**
     * Field initializers run right after super(context) returns, so inflate and context must
     * already work once the CommonView constructor finishes.
     */
    private View rootView = inflate(R.layout.feedback_detail);
    /**
     * Null until the constructor body assigns it; every read happens later, from initView or
     * callbacks.
     */
    private Map<String, String> dataMap = null;
    private ListView replyList = (ListView) rootView.findViewById(R.id.subject_reply_list);
    private EditText replyInput = (EditText) rootView.findViewById(R.id.subject_reply_et);
    private Button submitButton = (Button) rootView.findViewById(R.id.subject_reply_btn_submit);
    private Button emojiButton = (Button) rootView.findViewById(R.id.subject_reply_btn_emoji);
    private LinearLayout replyPanel = (LinearLayout) rootView.findViewById(R.id.subject_reply_panel);
    private EmojiPanel emojiPanel = new EmojiPanel(context);
    /**
     * Backing list of replyAdapter: change it first, then call notifyDataSetChanged.
     */
    private List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
    /**
     * Paired by index with replyViewIds: name goes to reply_user, intime to reply_time, content to
     * reply_content.
     */
    private String[] replyFieldNames = new String[]{"name", "intime", "content"};
    private int[] replyViewIds = new int[]{R.id.reply_user, R.id.reply_time, R.id.reply_content};
    private SimpleAdapter replyAdapter = new SimpleAdapter(context, replies, R.layout.subject_reply, replyFieldNames, replyViewIds);
    /**
     * Set only by the Subject constructor; with the map constructor it stays null, so no
     * attachment is played.
     */
    private Subject subject = null;
    private MusicUrlPlayer attachmentPlayer=null;

    public SubjectDetailDialog(Context context, Subject subject) {
        super(context);
        this.subject = subject;
        this.dataMap = subject.getDataMap();
    }

    public SubjectDetailDialog(Context context, Map<String, String> dataMap) {
        super(context);
        this.dataMap = dataMap;
    }

    /**
     * A missing key gives "", so the header shows a blank field; a key present with a null value
     * still returns null.
     */
    private String getValue(String key) {
        return dataMap.containsKey(key) ? dataMap.get(key) : "";
    }

    /**
     * SubjectApi calls this after submitReply, which passes this object. The list is cleared
     * before reloading because loadReplies appends.
     */
    @Override
    public void onComplete() {
        replyInput.setText("");
        replies.clear();
        replyAdapter.notifyDataSetChanged();
        loadReplies();
    }

    protected View createHeader() {

        View header = inflate(R.layout.subject_header);
        TextView title = (TextView) header.findViewById(R.id.feedback_detail_title);
        TextView content = (TextView) header.findViewById(R.id.feedback_detail_content);
        TextView user = (TextView) header.findViewById(R.id.feedback_detail_user);
        TextView time = (TextView) header.findViewById(R.id.feedback_detail_time);

        title.setText(getValue("title"));
        content.setText(getValue("content"));
        user.setText(getValue("name"));
        time.setText(getValue("intime"));

        // setTextIsSelectable exists only from API 11 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            content.setTextIsSelectable(true);
        }

        return header;
    }

    protected void loadReplies() {
        // Without an "id" entry no request is made, and the list stays empty.
        if (dataMap.containsKey("id")) {
            SubjectApi.loadReplies(dataMap.get("id"), new SubjectApi.ResultCallback<List<Map<String, Object>>>() {
                @Override
                public void onResult(List<Map<String, Object>> data) {
                    // Appends to whatever is already there; the first load from initView starts
                    // from an empty list.
                    replies.addAll(data);
                    replyAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    protected void submitReply() {
        String msg = replyInput.getText().toString();
        // Only an empty string is skipped; text made only of whitespace is still sent.
        if (!msg.equals("")) {
            SubjectApi.submitReply(context, dataMap.get("id"), msg, this);
        }
    }

    @Override
    protected View initView() {
        // init replyList
        View header = createHeader();
        // The header is added before setAdapter, because older ListView versions reject
        // addHeaderView once an adapter is set.
        replyList.addHeaderView(header);
        replyList.setAdapter(replyAdapter);
        replyList.setDivider(null);
        loadReplies();

        // submit message
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReply();
            }
        });

        emojiPanel.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag of each emoji view holds the text to append; the panel closes after one
                // pick.
                replyInput.append((String) view.getTag());
                replyPanel.removeView(emojiPanel.getView());
            }
        });

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving focus to the button takes it off replyInput, whose focus listener below
                // would otherwise hide the panel. A negative indexOfChild means the panel is not
                // attached, so it is added at the top; otherwise it is removed.
                emojiButton.requestFocus();
                UiUtil.hideKeyboard(getActivity());
                if (replyPanel.indexOfChild(emojiPanel.getView()) < 0) {
                    replyPanel.addView(emojiPanel.getView(), 0);
                } else {
                    replyPanel.removeView(emojiPanel.getView());
                }
            }
        });


        replyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Tapping into the input hides the emoji panel, so the panel and the keyboard are
                // not shown together.
                if (hasFocus) {
                    replyPanel.removeView(emojiPanel.getView());
                }
            }
        });

        // Only the first attachment plays, and playback starts as soon as the view is built.
        if(subject!=null && subject.attachments.size()>0){
            attachmentPlayer=new MusicUrlPlayer(context);
            attachmentPlayer.play(subject.attachments.get(0));
        }

        return rootView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is null when there was no attachment to play.
        if(attachmentPlayer!=null){
            attachmentPlayer.release();
        }
    }
}
