/*
 * Lets the user pick a date for the pixiv ranking and opens a PixivRankingPage for it.
 * showDatePicker opens a DatePickerDialog preset to TodayRankingSource's ranking date. onDateSet
 * formats the choice as yyyyMMdd, stores it in selectedDate, and either opens the page or shows a
 * message. onClick reads selectedDate, so it relies on onDateSet having run first.
 */
package com.ElroRio.pixiv;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.ElroRio.util.DateUtil;
import com.ElroRio.util.Logger;
import com.ElroRio.util.UiUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RankingDatePicker implements DatePickerDialog.OnDateSetListener,
        DialogInterface.OnClickListener {


    private String selectedDate;

    public void showDatePicker(Context context) {

        // The dialog starts on the latest ranking date rather than on the current date.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        Logger.verbose(context, String.valueOf(TodayRankingSource.getRankingDate()));
        Date date = TodayRankingSource.getRankingDate();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(context, this, year, month, day).show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Context context = ((android.app.Dialog) dialogInterface)
                .getContext();
        new PixivRankingPage(context, selectedDate).show();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        Context context = datePicker.getContext();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        Date date = calendar.getTime();
        SimpleDateFormat format = DateUtil.createDateFormat("yyyyMMdd");
        // Formatting and then parsing back drops the time of day that calendar.set keeps, so the
        // range checks below compare whole days.
        selectedDate = format.format(date);
        Date firstRankingDay = null;
        Date selectedDay = null;
        try {
            firstRankingDay = format.parse("20101101");
            selectedDay = format.parse(selectedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Logger.verbose(this, date.getTime() + "++" + TodayRankingSource.getRankingDate().getTime());
        // A date after the latest ranking only shows a warning and opens nothing.
        if (selectedDay.getTime() > TodayRankingSource.getRankingDate().getTime()) {
            UiUtil.showMessage(context, "提示：", "日期不能超过排行榜日期！");
        } else if (selectedDay.getTime() < firstRankingDay.getTime()) {
            // rankings only exist from 2010-11-01 on
            String msg = "P站在2010年11月1日开始有的排行榜！";

            // This object is passed as the click listener, so when the message's action fires,
            // onClick opens the page for the chosen date anyway.
            UiUtil.showMessageWithAction(context, "小知识：", msg, this);
        } else {
            new PixivRankingPage(context, selectedDate).show();
        }
    }


}
