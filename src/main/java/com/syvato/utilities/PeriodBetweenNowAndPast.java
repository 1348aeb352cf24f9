/*
 * Formats how long ago a Unix timestamp in seconds was, as "Just now", minutes ("5m"), hours
 * ("3h") or, from one day on, the day and month name. One lazily created instance is shared; the
 * month names come from the resources of the context passed on the first call. Dates are formatted
 * in the device's default time zone.
 */
package com.syvato.utilities;

import android.content.Context;

import com.syvato.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PeriodBetweenNowAndPast {

    private final SimpleDateFormat mMonthFormatter;
    private final SimpleDateFormat mDayFormatter;
    private final String[] mMonthsNames;

    /**
     * volatile is what makes the unlocked first read in getInstance see a fully built instance.
     */
    private static volatile PeriodBetweenNowAndPast instance = null;

    private PeriodBetweenNowAndPast(Context context) {
        // "M" gives the month as 1 to 12, used minus one as the index, so the month array needs
        // twelve entries.
        this.mMonthFormatter = new SimpleDateFormat("M", Locale.UK);
        // The trailing space separates the day from the month name, giving "5 " followed by the
        // name.
        this.mDayFormatter = new SimpleDateFormat("d ", Locale.UK);

        this.mMonthsNames = context.getResources().getStringArray(R.array.month);
    }

    public static PeriodBetweenNowAndPast getInstance(Context context) {
        PeriodBetweenNowAndPast localInstance = instance;
        if (localInstance == null) {
            synchronized (PeriodBetweenNowAndPast.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PeriodBetweenNowAndPast(context);
                }
            }
        }
        return localInstance;
    }

    public String getTimeFromNow(String pastDateStr) {
        String resultTime = "";
        // pastDateStr is a Unix timestamp in seconds
        Date pastDate = new Date(Long.valueOf(pastDateStr) * 1000);

        Date dateNow = new Date();
        // A timestamp in the future gives a negative difference and so "Just now".
        long ms = dateNow.getTime() - pastDate.getTime();
        // 90 minutes falls in the 60 to 1440 range, and integer division gives "1h"; 1440 minutes
        // is one day.
        long minutes = ms / (1000 * 60);

        if (minutes < 1) {
            resultTime = "Just now";
        } else if (1 <= minutes && minutes < 60) {
            resultTime = minutes + "m";
        } else if (60 <= minutes && minutes < 1440) {
            int hours = (int) (minutes / 60);
            resultTime = hours + "h";
        } else {
            int month = Integer.parseInt((this.mMonthFormatter.format(pastDate
                    .getTime())));
            String monthName = this.mMonthsNames[month - 1];
            resultTime = (this.mDayFormatter.format(pastDate.getTime())) + monthName;
        }

        return resultTime;
    }
}
