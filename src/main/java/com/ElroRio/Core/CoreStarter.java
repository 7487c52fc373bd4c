/*
 * Reports an app start to the log endpoint unless one already completed today. run returns early
 * if today's day number is already stored or the user id is empty. Otherwise the reporter's send
 * callback stores the day number.
 */
package com.ElroRio.Core;

import android.content.Context;

import com.ElroRio.Core.manager.PreferencesHelper;
import com.ElroRio.user.UserSession;
import com.ElroRio.util.Logger;

import java.util.Calendar;

public class CoreStarter {

    private static final String TAG = CoreStarter.class.getSimpleName();

    public static void run(final Context context) {
        if (isDoneToday(context)) return;

        // 获取用户 id
        String uid = UserSession.getUserId(context);
        if (uid.isEmpty()) return;

        // 上报启动事件
        new EventReporter(AppCore.ServerUrls.logUrl, uid, "user")
                .setSendCallback(new EventReporter.SendCallback() {
            @Override
            public void onDone() {
                // 记录完成以避免重复上报
                PreferencesHelper.putString(context, TAG, "" + currentDayNumber());
                Logger.verbose(CoreStarter.class, "完成任务");
            }
        });
    }

    private static boolean isDoneToday(Context context) {
        String savedDay = PreferencesHelper.getString(context, TAG);

        // 获取当前日数
        long today = currentDayNumber();
        Logger.verbose(CoreStarter.class, "days=" + savedDay);
        Logger.verbose(CoreStarter.class, "ldays=" + today);

        return savedDay.equals("" + today);
    }

    private static long currentDayNumber() {
        // Gives a local day count by adding the zone's raw offset, which ignores daylight saving,
        // before dividing by 86,400,000 ms. In UTC+8, a moment at 20:00 UTC already counts as the
        // next day.
        return (System.currentTimeMillis() + Calendar.getInstance().getTimeZone().getRawOffset())
                / (1000 * 60 * 60 * 24);
    }
}
