package com.ElroRio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static SimpleDateFormat createDateFormat(String pattern) {
        // Locale.US keeps digits and month names the same whatever the device locale.
        return new SimpleDateFormat(pattern, Locale.US);
    }

    public static String formatDateTime(Date date) {
        return createDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Calendar days from the date of a server time ("yyyy-MM-dd HH:mm:ss", only the date part is
     * read) to today: 0 means today, 1 yesterday. A null time counts as unparsable.
     */
    public static int getDaysSince(String serverTime) throws ParseException {
        if (serverTime == null) throw new ParseException("null", 0);
        Calendar day = Calendar.getInstance();
        // parse reads the leading date and ignores the rest, so day is local midnight of that
        // date.
        day.setTime(createDateFormat("yyyy-MM-dd").parse(serverTime));
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Rounding absorbs 23- or 25-hour days around daylight-saving changes. A future date gives
        // a negative count.
        return (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
    }
}
