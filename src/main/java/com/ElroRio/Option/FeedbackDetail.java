/*
 * Shows one feedback subject with its replies and lets the user post a new reply. The argument map
 * is one entry of the list built in FeedbackList; it fills the header and supplies the "ID" used
 * to fetch and post replies. initView wires the header, the adapter and the submit button, then
 * loadReplies appends the server's reply list to the replies list that the adapter displays. A
 * successful submit empties that list before calling loadReplies again, so the list is rebuilt
 * rather than appended to twice.
 */
package com.ElroRio.Option;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.ApiResponse;
import com.ElroRio.Core.EventReporter;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.JsonMapUtil;
import com.ElroRio.util.UiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackDetail extends CommonView
{

    /*Vars*/
    private Map<String, String> arguments = null;

    /*Views*/
    private View rootView = inflate(R.layout.feedback_detail);
    private ListView replyList = (ListView) rootView.findViewById(R.id.subject_reply_list);
    private EditText replyInput = (EditText) rootView.findViewById(R.id.subject_reply_et);
    private Button submitButton = (Button) rootView.findViewById(R.id.subject_reply_btn_submit);

    /*Adapter*/
    private List<Map<String, Object>> replies = new ArrayList<>();
    /**
     * Matched by position to replyViewIds: each reply map's "name" goes to reply_user, "Time" to
     * reply_time and "Content" to reply_content.
     */
    private String[] replyFields = new String[]{"name", "Time", "Content"};
    private int[] replyViewIds = new int[]{R.id.reply_user, R.id.reply_time, R.id.reply_content};
    /**
     * The adapter holds the replies list itself, so changes to that list show only after
     * notifyDataSetChanged.
     */
    private SimpleAdapter replyAdapter = new SimpleAdapter(context, replies, R.layout.subject_reply, replyFields, replyViewIds);


    public FeedbackDetail(Context context, Map<String, String> arguments)
    {
        super(context);
        this.arguments = arguments;
    }

    protected void loadReplies()
    {
        if (arguments.containsKey("ID"))
        {
            String subjectId = arguments.get("ID");
            // The subject id goes both into the query string and, through addParam, into the
            // request parameters.
            String url = AppCore.ServerUrls.buildUrl("/User/Feedback.php" + "?subjectid=" + subjectId);
            EventReporter eventReporter = new EventReporter(url, AppCore.getInstance().getUserId(), "getreplylist");
            eventReporter.addParam("subjectid", subjectId);
            eventReporter.send(new EventReporter.ResponseCallback()
            {
                @Override
                public void onResponse(ApiResponse apiResponse)
                {
                    List<Map<String, Object>> r = JsonMapUtil.parseList(apiResponse.getRaw());
                    // Appends rather than replaces, so a caller that reloads must clear replies
                    // first, as the submit path does.
                    replies.addAll(r);
                    replyAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    protected View createHeader()
    {
        View v = inflate(R.layout.subject_header);
        TextView title = v.findViewById(R.id.feedback_detail_title);
        TextView content = v.findViewById(R.id.feedback_detail_content);
        TextView user = v.findViewById(R.id.feedback_detail_user);
        TextView time = v.findViewById(R.id.feedback_detail_time);

        if (arguments.containsKey("Title"))
        {
            title.setText(arguments.get("Title"));
        }

        if (arguments.containsKey("Content"))
        {
            content.setText(arguments.get("Content"));
        }

        if (arguments.containsKey("name"))
        {
            user.setText(arguments.get("name"));
        }

        if (arguments.containsKey("Time"))
        {
            time.setText(arguments.get("Time"));
        }
        return v;
    }

    protected void submitReply()
    {
        String replyContent = replyInput.getText().toString();
        if (!replyContent.equals(""))
        {

            // Shown before the request and dismissed in the callback on every response, success or
            // not.
            final ProgressDialog progressDialog = UiUtil.showProgressDialog(context, "正在提交");

            EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.buildUrl("/User/Feedback.php")
                    , AppCore.getInstance().getUserId(), "newreply");

            // The session token travels as a parameter, while the subject id and the reply text go
            // in the request content.
            eventReporter.addParam("token", AppCore.getInstance().getUserDb().token);
            eventReporter.addContent("subjectid", arguments.get("ID"));
            eventReporter.addContent("content", replyContent);
            eventReporter.send(new EventReporter.ResponseCallback()
            {
                @Override
                public void onResponse(ApiResponse apiResponse)
                {
                    progressDialog.dismiss();
                    if (apiResponse.isSuccess())
                    {
                        UiUtil.showConfirmDialog(context, "提示", "回复成功",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        // Clearing and notifying before loadReplies empties the
                                        // view at once, so the reloaded list does not repeat the
                                        // old replies.
                                        replyInput.setText("");
                                        replies.clear();
                                        replyAdapter.notifyDataSetChanged();
                                        loadReplies();
                                    }
                                });
                    }
                }
            });
        }
    }

    @Override
    protected View initView()
    {
        View v = createHeader();
        // Added before setAdapter, so the header takes position 0 of the list ahead of all
        // replies.
        replyList.addHeaderView(v);
        replyList.setAdapter(replyAdapter);
        loadReplies();
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                submitReply();
            }
        });
        return rootView;
    }
}
