/*
 * Shows a scrolling list of illustrators, either the current user's bookmarks or the shared
 * ranking, as chosen by the ranking flag. initView sets the title, sends one request with this
 * object as its callback, builds the list and opens a progress dialog. OnResponse parses the JSON
 * array into illustors, closes that dialog, adds the count to the title and refreshes the adapter.
 * Tapping a row opens a menu to browse the works, copy the name and id, or delete the bookmark
 * after a confirmation. The adapter, the holders and the response handler share the illustors
 * list, the title and the ranking fields.
 */
package com.ElroRio.pixiv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ElroRio.Core.ApiResponse;
import com.ElroRio.Core.AppCore;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.DisplayUtil;
import com.ElroRio.util.UiUtil;
import com.obvatec.http.HttpRequest;
import com.obvatec.http.HttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkListDialog extends CommonView implements HttpRequest.HttpCallback {

    /**
     * Filled only by OnResponse. The adapter reads it for the row count and the rows, and the
     * title count comes from its size.
     */
    private List<PixivIllustor> illustors = new ArrayList<>();
    private IllustorAdapter adapter = null;
    private ProgressDialog progressDialog = null;
    /**
     * The row menu dispatches on these exact labels, so any change here must match the comparisons
     * in IllustorViewHolder.onClick.
     */
    private CharSequence[] menuItems = {"作品列表", "复制到剪切板", "删除画师"};
    /**
     * Selects the ranking endpoint and title, and makes rows show a rank number and a count.
     */
    private boolean ranking = false;
    /**
     * Kept without the count so OnResponse can append it; for example, a base title with three
     * parsed rows becomes title(3).
     */
    private String title = null;

    public BookmarkListDialog(Context context) {
        super(context);
    }

    public BookmarkListDialog(Context context, boolean ranking) {
        super(context);
        this.ranking = ranking;
    }

    @Override
    public void OnError(String description) {
        UiUtil.dismissDialog(context, progressDialog);
        UiUtil.showMessage(context, "提示", "失败了呢");
    }

    @Override
    public void OnResponse(HttpResponse response) {
        if (response.getStatusCode() != 200) {
            UiUtil.dismissDialog(context, progressDialog);
            UiUtil.showMessage(context, "提示", "失败了呢");
        } else {
            try {
                JSONArray array = new JSONArray(response.getBody());
                for (int i = 0; i < array.length(); i++) {
                    PixivIllustor illustor = new PixivIllustor();
                    JSONObject jsonObject = array.getJSONObject(i);
                    // getString throws JSONException when illustorid or user_name is missing. The
                    // loop then stops, and the rows parsed before it stay in the list.
                    illustor.setUserId(jsonObject.getString("illustorid"));
                    illustor.setUserName(jsonObject.getString("user_name"));
                    illustor.setComment(jsonObject.optString("user_comment", ""));
                    illustor.setProfileImg(jsonObject.optString("profile_img", ""));
                    // The rank is stored as text in the account id field, which bindHolder shows
                    // in ranking mode. A missing rank gives "0", and a rank of 12 gives "12".
                    illustor.setAccountId(""+jsonObject.optInt("rank",0));
                    illustors.add(illustor);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The progress dialog is closed here also after a JSON error; a non-200 status or a
            // network error closes it and shows a message.
            UiUtil.dismissDialog(context, progressDialog);
            // The count is appended to the stored base title, not to the current title, so it
            // never doubles up.
            setTitle(title + "(" + illustors.size() + ")");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a long snackbar with its text forced to white, relying on the support library's
     * snackbar_text id to find the text view.
     */
    public void showSnackbar(View root, String msg) {
        Snackbar snackbar = Snackbar.make(root, msg, Snackbar.LENGTH_LONG);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Only the positive button deletes; the negative one just closes the dialog.
     */
    public void confirmDelete(final PixivIllustor illustor) {
        new AlertDialog.Builder(context)
                .setTitle("删除确认")
                .setMessage("确认不是手误？")
                .setNegativeButton("手误啊", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteBookmark(illustor);
                    }
                })
                .show();

    }

    /**
     * Calls bookmark_delete.php with the current user and illustrator ids and reports the result
     * through a snackbar on this view. A non-200 status, a network error, or a missing or literal
     * "null" illustor field all count as failure.
     */
    public void deleteBookmark(final PixivIllustor illustor) {

        String url = "?userid=" + AppCore.getInstance().getUserId() +
                "&illustorid=" + illustor.getUserId();
        new HttpRequest(AppCore.ServerUrls.buildUrl("/Pixiv/bookmark_delete.php" + url),
                new HttpRequest.HttpCallback() {
                    @Override
                    public void OnResponse(HttpResponse response) {
                        if (response.getStatusCode() != 200) {
                            showSnackbar(view, "删除失败");
                        } else {
                            ApiResponse apiResponse = new ApiResponse(response.getBody());
                            String result = apiResponse.getContentString("illustor");
                            if (result == null || result.equals("null") )
                                 showSnackbar(view, "删除失败");
                            else
                                showSnackbar(view, "删除成功");
                        }
                    }

                    @Override
                    public void OnError(String description) {
                        showSnackbar(view, "删除失败");
                    }
                });
    }

    @Override
    protected View initView() {

        // The ranking request needs no user id, while the bookmark list is fetched for the
        // logged-in user's id.
        if (ranking) {
            title = "民萌收藏排行榜";
            setTitle(title);
            new HttpRequest(AppCore.ServerUrls.buildUrl("/Pixiv/illustor_ranking.php"), this);
        } else {
            title = "我的收藏";
            setTitle(title);
            String url = "?userid=" + AppCore.getInstance().getUserId();
            new HttpRequest(AppCore.ServerUrls.buildUrl("/Pixiv/bookmarks.php" + url), this);
        }

        adapter = new IllustorAdapter();

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                // Adds 2 dp on the left, right and bottom of each row, and top padding only on the
                // first row. Every gap between rows is therefore 2 dp rather than 4.
                int padding = DisplayUtil.dpToPx(context, 2.0F);
                outRect.left = padding;
                outRect.right = padding;
                outRect.bottom = padding;
                if (parent.getChildAdapterPosition(view) == 0)
                    outRect.top = padding;
            }
        });

        // Started last; it is closed when the request answers or fails.
        progressDialog = UiUtil.showProgressDialog(context, "加载中");
        return recyclerView;
    }

    /**
     * Remembers its illustrator so that a tap can open the action menu for it.
     */
    private class IllustorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView avatarView = null;
        public TextView idView = null;
        public TextView nameView = null;
        private PixivIllustor illustor;

        public IllustorViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.pixiv_profile_img);
            idView = (TextView) itemView.findViewById(R.id.pixiv_user_id);
            nameView = (TextView) itemView.findViewById(R.id.pixiv_user_name);
            itemView.setOnClickListener(this);
        }

        public void setIllustor(PixivIllustor illustor) {
            this.illustor = illustor;
        }

        @Override
        public void onClick(View v) {
            // A holder that has not been bound yet has no illustrator and ignores taps.
            if (illustor != null) {
                new AlertDialog.Builder(context).setTitle("画师：" + illustor.getUserName())
                        .setItems(menuItems, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String selected = menuItems[which].toString();
                                if ("作品列表".equals(selected)) {
                                    new PixivRankingPage(context, illustor).show();
                                } else if ("复制到剪切板".equals(selected)) {
                                    // Copied as name[id]; for example, name "abc" and id "123"
                                    // become "abc[123]".
                                    String str = illustor.getUserName() +
                                            "[" + illustor.getUserId() + "]";
                                    UiUtil.copyToClipboard(context, str);
                                } else if ("删除画师".equals(selected)) {
                                    // Deletion is confirmed once more before any request is sent.
                                    confirmDelete(illustor);
                                }
                            }
                        })
                        .create()
                        .show();
            }
        }
    }


    private class IllustorAdapter extends RecyclerView.Adapter<IllustorViewHolder> {
        public IllustorViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.pixiv_illustor_item, parent, false);
            return new IllustorViewHolder(view);
        }

        public void bindHolder(IllustorViewHolder holder, int position) {
            PixivIllustor illustor = illustors.get(position);
            holder.setIllustor(illustor);
            // The placeholder is set first, so a reused row does not keep the previous
            // illustrator's avatar while the new one downloads.
            holder.avatarView.setImageResource(R.drawable.app_icon_nonoka);
            holder.idView.setText(illustor.getUserId());
            holder.nameView.setText(illustor.getUserName());

            if (ranking) {
                TextView rankingTextView = (TextView) holder.itemView.findViewById(R.id.pixiv_illustor_ranking);
                // Positions are zero-based, so the first row shows #1.
                rankingTextView.setText("#" + (position + 1));
                TextView countTextView = (TextView) holder.itemView.findViewById(R.id.pixiv_illustor_follow);
                // Shows the rank value that OnResponse stored in the account id field.
                countTextView.setText(illustor.getAccountId());
            }

            final ImageView avatarView = holder.avatarView;

            illustor.downloadProfileImage(context, new PixivIllustor.PathCallback() {
                @Override
                public void onPathReady(String path) {
                    try {
                        // Decoding a large file can run out of memory. The error is caught, and
                        // the view keeps the image it already had.
                        avatarView.setImageBitmap(BitmapFactory.decodeFile(path));
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Read on each call, so the count grows as OnResponse appends rows.
            return illustors.size();
        }

        @Override
        public void onBindViewHolder(IllustorViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public IllustorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
