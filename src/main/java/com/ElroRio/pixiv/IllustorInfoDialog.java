/*
 * Shows one illustrator's details in an expanded bottom sheet, with actions to batch-download all
 * works, open the works list, bookmark the illustrator and copy the details. initView binds the
 * views and buttons, then calls populate, which fills in the id and name, starts the avatar
 * download and asks for the detail. onDetailLoaded records the work count, gender, region,
 * birthday and job in details, adds a table row for each non-empty value and retries the avatar if
 * none is shown. show wraps the view in a BottomSheetDialog and keeps it in dialog, which the
 * buttons close through dismissDialog.
 */
package com.ElroRio.pixiv;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.manager.ThemeManager;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.downloader.TaskManager;
import com.ElroRio.util.DisplayUtil;
import com.ElroRio.util.Logger;
import com.ElroRio.util.UiUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class IllustorInfoDialog extends CommonView implements PixivIllustor.DetailCallback {
    private BookmarkClient bookmarkClient = null;
    /**
     * Set only by show, and cleared by dismissDialog so that a second close does nothing.
     */
    private Dialog dialog = null;
    private TextView idView = null;
    private TextView nameView = null;
    /**
     * Its tag becomes non-null once an avatar has been put in, which onDetailLoaded checks.
     */
    private ImageView avatarView = null;
    /**
     * Only its reportStat is called here, from startDownload and from the works-list button.
     */
    private PixivRankingPage listener = null;
    private PixivIllustor illustor = null;
    /**
     * Set when the dialog is built from an illustration, or created by the works-list button when
     * absent.
     */
    private PixivIllust source = null;
    /**
     * Insertion-ordered, so the table rows and the copied text keep the order onDetailLoaded uses:
     * work count, gender, region, birthday, job.
     */
    private LinkedHashMap<String, String> details = new LinkedHashMap<>();

    /**
     * Shared setup for both public constructors: stores the listener and creates the bookmark
     * client.
     */
    private IllustorInfoDialog(Context context, PixivRankingPage listener) {
        super(context);
        this.listener = listener;
        bookmarkClient = new BookmarkClient(context);
    }

    /**
     * Built from an illustration: the illust's userName field is used as the display name and its
     * authorId as the illustrator id.
     */
    public IllustorInfoDialog(Context context,
                              PixivRankingPage listener,
                              PixivIllust source) {
        this(context, listener);
        this.source = source;
        illustor = new PixivIllustor();
        illustor.setUserName(source.userName);
        illustor.setUserId(source.authorId);
    }

    /**
     * Keeps the given object itself; populate then reads its id, name and profile image.
     */
    public IllustorInfoDialog(Context context,
                              PixivRankingPage listener,
                              PixivIllustor illustor) {
        this(context, listener);
        this.illustor = illustor;
    }

    /**
     * The question names the work count when it is known and otherwise asks about all works
     * without a number. Downloading starts only from the positive button.
     */
    private void confirmBatchDownload() {
        StringBuilder msg = new StringBuilder();
        msg.append("确认下载画师【" + illustor.getUserName());
        if (TextUtils.isEmpty(illustor.getIllustCount()))
            msg.append("】的全部作品？");
        else
            msg.append(" 的全部作品？共计").append(illustor.getIllustCount()).append("件作品？");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("批量下载确认").setMessage(msg);
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * Empty values add no row. The key view is added before the value view, so the key is the
     * first column.
     */
    private void addDetailRow(String key, String value) {
        if (!value.equals("")) {
            TableLayout tableLayout = (TableLayout) findViewById(R.id.pixiv_tb_Illustor);
            TableRow row = new TableRow(context);
            int padding = DisplayUtil.dpToPx(context, 4.0F);
            row.setPadding(padding, padding, padding, padding);
            TextView valueView = new TextView(context);
            valueView.setText(value);
            TextView keyView = new TextView(context);
            keyView.setText(key);
            row.addView(keyView);
            row.addView(valueView);
            tableLayout.addView(row);
        }
    }

    /**
     * The name and id lines come first, followed by each non-empty detail in map order. Before the
     * detail loads, the map is empty and only those two lines are copied.
     */
    private void copyDetails() {
        StringBuilder sb = new StringBuilder();
        sb.append("画师名：").append(illustor.getUserName()).append("\n")
                .append("画师ID：").append(illustor.getUserId()).append("\n");

        for (Map.Entry<String, String> entry : details.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue()))
                sb.append(entry.getKey()).append(entry.getValue()).append("\n");
        }
        UiUtil.copyToClipboard(context, sb.toString());
        UiUtil.showToast(context, "已复制到剪切板");
    }

    /**
     * Does nothing without an illustrator, and needs the views bound in initView first.
     */
    private void populate() {
        if (illustor != null) {
            idView.setText(illustor.getUserId());
            nameView.setText(illustor.getUserName());
            loadAvatar();
            illustor.loadDetail(this);
        }
    }

    /**
     * Skipped while the profile image path is empty. The tag set in the callback marks the avatar
     * as shown.
     */
    private void loadAvatar() {
        if (!TextUtils.isEmpty(illustor.getProfileImg()))
            illustor.downloadProfileImage(context, new PixivIllustor.PathCallback() {
                @Override
                public void onPathReady(String path) {
                    try {
                        Logger.verbose(this, "显示画师头像");
                        avatarView.setTag("true");
                        avatarView.setImageBitmap(BitmapFactory.decodeFile(path));
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * The id is read before the branches, and the stat report and the task list that follow use it
     * whichever branch runs. Every branch hands an illustrator with that id to downloadArtist.
     */
    private void startDownload() {
        String illustorId = illustor.getUserId();
        PixivImageProvider pixivImageProvider =
                new PixivImageProvider(context);
        if (illustor != null && illustor.getUserId().equals(illustorId))
            pixivImageProvider.downloadArtist(illustor);
        else if (source != null && source.authorId.equals(illustorId)) {
            illustor = new PixivIllustor();
            illustor.setUserId(illustorId);
            illustor.setUserName(source.userName);
            pixivImageProvider.downloadArtist(illustor);
        } else {
            illustor = new PixivIllustor();
            illustor.setUserId(illustorId);
            pixivImageProvider.downloadArtist(illustor);
        }
        listener.reportStat("抓取画师", illustorId);
        TaskManager.openTaskList(context);
    }


    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Checks first that an illustrator is present, then that its id is non-empty. Only after both
     * checks is addBookmark called, which reports its own result.
     */
    private void bookmarkIllustor() {
        if (illustor == null)
            UiUtil.showMessage(context, "提示", "先查询画师作品列表后，方可收藏！");
        else if (TextUtils.isEmpty(illustor.getUserId()))
            UiUtil.showMessage(context, "提示", "无效的画师ID！");
        else {
            bookmarkClient.addBookmark(illustor);
        }
    }

    @Override
    public void onDetailLoaded(PixivIllustor illustor) {
        // The keys are fixed, so a later call replaces the stored values.
        details.put("作品数：", illustor.getIllustCount());
        details.put("性别：", illustor.getGender());
        details.put("地址：", illustor.getRegion());
        details.put("生日：", illustor.getBirth());
        details.put("职业：", illustor.getJob());

        for (Map.Entry<String, String> entry : details.entrySet()) {
            addDetailRow(entry.getKey(), entry.getValue());
        }

        // Retries when no avatar has been shown yet, because loadAvatar does nothing while the
        // profile image path is empty.
        if (avatarView == null || avatarView.getTag() == null)
            loadAvatar();
    }

    @Override
    protected View initView() {
        setContentView(R.layout.pixiv_advanced);

        idView = (TextView) findViewById(R.id.pixiv_et_IllustorID);
        nameView = (TextView) findViewById(R.id.pixiv_tv_illustor_name);
        avatarView = (ImageView) findViewById(R.id.pixiv_advance_profile_img);

        ThemeManager tm = new ThemeManager();
        // The theme's primary color must be a string that Color.parseColor accepts, or that call
        // throws IllegalArgumentException.
        String colorStyle = tm.loadTheme(context).primaryColor;
        findViewById(R.id.pixiv_advance_titlebar).
                setBackgroundColor(Color.parseColor(colorStyle));

        /**
         * 开始下载
         */
        Button startDownload = (Button) findViewById(R.id.pixiv_btn_autostart);
        startDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog opens and the bottom sheet closes at once; the download
                // itself waits for the confirm button.
                confirmBatchDownload();
                dismissDialog();
            }
        });

        Button illustorWorks = (Button) findViewById(R.id.pixiv_btn_illustor_works);
        illustorWorks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from an illustrator rather than an illustration, an illustration
                // record is built with an empty user name and this illustrator's id, so the works
                // page gets an author id.
                if (source == null) {
                    source = new PixivIllust();
                    source.userName = "";
                    source.authorId = illustor.getUserId();
                }
                PixivRankingPage pixivRankingPage = new PixivRankingPage(context, source);
                pixivRankingPage.show();
                listener.reportStat("作品列表", source.authorId);
                dismissDialog();
            }
        });
        Button markIllustor = (Button) findViewById(R.id.pixiv_btn_mark);
        markIllustor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who are not logged in and users of type 1 get the same register-or-log-in
                // prompt; only other logged-in users reach bookmarkIllustor.
                if (!AppCore.getInstance().getUserDb().userInfo.loggedIn)
                    UiUtil.showMessage(context, "提示", "注册民萌账号，以免数据丢失！如果已有账号，请先登录！");
                else if (AppCore.getInstance().getUserDb().userInfo.userType == 1)
                    UiUtil.showMessage(context, "提示", "注册民萌账号，以免数据丢失！如果已有账号，请先登录！");
                else
                    bookmarkIllustor();
            }
        });

        findViewById(R.id.illustor_info_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        findViewById(R.id.illustor_info_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyDetails();
            }
        });

        // Does the same as the other copy control.
        findViewById(R.id.pixiv_btn_illustor_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyDetails();
            }
        });

        // Called last, after every view it writes to has been bound.
        populate();
        return view;
    }

    @Override
    public void show() {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(getView());
        // design_bottom_sheet is the support library's container for the sheet. Forcing
        // STATE_EXPANDED shows the whole view instead of only the peek height.
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.show();
        // Stored so that dismissDialog can close it from the buttons.
        this.dialog = dialog;
    }
}
