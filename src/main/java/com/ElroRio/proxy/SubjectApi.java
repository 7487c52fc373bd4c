/*
 * Wraps the subject endpoints as static methods that each build an EventReporter request from a
 * server path, the current user id and a tag string, send it, and hand a parsed result to the
 * caller's callback. List and detail responses are parsed into Subject arrays and reply lists into
 * maps. Posting a reply also shows a progress dialog for the length of the request. Callers get
 * results only through callbacks, since every method returns void.
 */
package com.ElroRio.proxy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ElroRio.Core.ApiResponse;
import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.EventReporter;
import com.ElroRio.subject2.Subject;
import com.ElroRio.util.JsonMapUtil;
import com.ElroRio.util.LegacyJsonParser;
import com.ElroRio.util.UiUtil;

import java.util.Arrays;
import java.util.List;

public class SubjectApi {
    public interface ResultCallback<T> {
        void onResult(T result);
    }

    public static void loadSubjectPage(int page, ResultCallback<List<Subject>> callback) {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.buildUrl("/subject/list.php?page=" + page), AppCore.getInstance().getUserId(), "feedbacklist");
        eventReporter.send(new EventReporter.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse res) {
                Subject[] subjects = LegacyJsonParser.fromJson(res.getRaw(), Subject[].class);
                // A null parse result becomes an empty list, so the callback gets an empty list
                // rather than null; Arrays.asList gives a fixed-size list backed by the array, so
                // callers cannot add to it.
                List<Subject> list = Arrays.asList(subjects == null ? new Subject[0] : subjects);
                callback.onResult(list);
            }
        });
    }

    public interface CompleteCallback {
        void onComplete();
    }

    public static void submitReply(Context context, String subjectId, String content, CompleteCallback callback) {
        final ProgressDialog progressDialog = UiUtil.showProgressDialog(context, "正在提交");
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.buildUrl("/subject/newreply.php"), AppCore.getInstance().getUserId(), "newreply");
        // The login token is added with addParam, while the subject id and reply text are added
        // with addContent.
        eventReporter.addParam("token", AppCore.getInstance().getUserDb().token);
        eventReporter.addContent("subjectid", subjectId);
        eventReporter.addContent("content", content);

        eventReporter.send(new EventReporter.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse res) {
                // The dialog closes on any response before the result is checked; the callback
                // runs only after a successful reply and the user's tap on the confirmation
                // dialog, and a failed reply shows nothing further.
                progressDialog.dismiss();

                if (res.isSuccess())
                    UiUtil.showConfirmDialog(context, "提示", "回复成功", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onComplete();
                        }
                    });

            }
        });
    }

    public static void loadReplies(String subjectId, ResultCallback<List<java.util.Map<String, Object>>> callback) {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.buildUrl("/subject/replylist.php?subjectid=" + subjectId), AppCore.getInstance().getUserId(), "getreplylist");
        // The subject id travels both in the query string and as a parameter.
        eventReporter.addParam("subjectid", subjectId);
        eventReporter.send(new EventReporter.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse res) {
                List<java.util.Map<String, Object>> result = JsonMapUtil.parseMapList(res.getRaw());
                callback.onResult(result);
            }
        });
    }

    /**
     * Parsed exactly like a list page, so the detail arrives as a list of subjects, empty when
     * parsing yields null.
     */
    public static void loadSubjectDetail(int subjectId, ResultCallback<List<Subject>> callback) {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.buildUrl("/subject/index.php?subjectid=" + subjectId), AppCore.getInstance().getUserId(), "detail");
        eventReporter.send(new EventReporter.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse res) {
                Subject[] subjects = LegacyJsonParser.fromJson(res.getRaw(), Subject[].class);
                List<Subject> list = Arrays.asList(subjects == null ? new Subject[0] : subjects);
                callback.onResult(list);
            }
        });
    }
}
