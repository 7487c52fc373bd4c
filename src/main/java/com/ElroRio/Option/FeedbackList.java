/*
 * Lists feedback subjects through a SubjectList and opens a FeedbackDetail for the tapped one.
 * SubjectList calls onLoad, which requests the list from the server; the raw reply is parsed into
 * the feedbacks field, and that field is then handed to SubjectList as its items. The same
 * feedbacks list serves item clicks, so the map passed to FeedbackDetail is the one shown in that
 * row. The toolbar button opens NewFeedbackPage, and onResume refreshes the list.
 */
package com.ElroRio.Option;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.ElroRio.Core.ApiResponse;
import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.EventReporter;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.gui.CommonView;
import com.ElroRio.subject.SubjectList;
import com.ElroRio.util.JsonMapUtil;
import com.obvatec.http.HttpResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedbackList extends CommonView implements SubjectList.LoadListener
{
    /*Views*/
    private SubjectList subjectList = null;
    private List<Map<String, String>> feedbacks = new ArrayList<>();

    public FeedbackList(Context context)
    {
        super(context);

        subjectList = new SubjectList(context);
        subjectList.setLayoutRes(R.layout.feedback_list_item);
        // Keys match view ids by position; for example "Title" fills feedback_title and "reply"
        // fills feedback_reply.
        subjectList.setKeys(new String[]{"Title", "name", "Content", "Time", "reply"});
        subjectList.setViewIds(new int[]{R.id.feedback_title, R.id.feedback_user_name, R.id.feedback_content, R.id.feedback_time
                , R.id.feedback_reply});
        subjectList.setLoadListener(this);

    }

    private void parseFeedbacks(HttpResponse response)
    {
        try
        {
            // Cleared first so each load replaces the list; a JSON error midway keeps the entries
            // parsed so far.
            feedbacks.clear();
            JSONArray jsonArray = new JSONArray(response.getBody());
            for (int i = 0; i < jsonArray.length(); i++)
            {
                Map<String, String> fb = JsonMapUtil.toMap(jsonArray.getJSONObject(i));
                feedbacks.add(fb);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoad()
    {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.buildUrl("User/Feedback.php")
                , AppCore.getInstance().getUserId(), "feedbacklist");
        eventReporter.send(new EventReporter.ResponseCallback()
        {
            @Override
            public void onResponse(ApiResponse apiResponse)
            {
                // The raw body is wrapped in an HttpResponse only so that parseFeedbacks can read
                // it through getBody.
                HttpResponse response=new HttpResponse();
                response.body=apiResponse.getRaw();
                parseFeedbacks(response);
                subjectList.setItems(feedbacks);
            }
        });
    }

    @Override
    public View initView()
    {
        subjectList.setItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Click positions run one ahead of feedbacks indices: position 1 maps to
                // feedbacks.get(0), whose "ID", "Title", "Content", "name" and "Time"
                // FeedbackDetail reads.
                Map<String, String> arguments = feedbacks.get(i - 1);
                new FeedbackDetail(context, arguments).show();
            }
        });
        ThemeActivity parentActivity = (ThemeActivity) getActivity();
        parentActivity.setTitle("反馈列表");
        parentActivity.addImageButton(R.drawable.ic_add_white_24dp, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new NewFeedbackPage(context).show();
            }
        });
        return subjectList.getView();
    }

    @Override
    protected void onResume()
    {
        subjectList.refresh();
        super.onResume();
    }


}
