/*
 * Static date and time helpers over epoch milliseconds. They use Calendar and SimpleDateFormat in
 * the default locale and time zone, and Joda-Time for whole-day and whole-minute distances.
 * isInFuture is the base test and isInPast is its exact negation, so a zero timestamp counts as
 * future and never as past. The formatters are created fresh on each call and no state is shared
 * between calls; getRandomDate draws its values through randBetween from Math.random.
 */
package com.caltelix.mia.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;

public class TimeUtil {


    /**
     * Returns a random date between two years that is not before now.
     */
    public static String getRandomDate(int startYear, int endYear) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        GregorianCalendar gc = new GregorianCalendar();
        Calendar curCal = Calendar.getInstance();
        int year;
        // Redraws the whole date until it is not before the time taken once at the start, so the
        // returned date is never earlier than the call.
        do {
            year = randBetween(startYear, endYear);
            int month = randBetween(0, 11);
            int hour = randBetween(0, 23);
            int minute = randBetween(0, 59);
            int second = randBetween(0, 59);
            // Moving to day 1 of the drawn month first lets getActualMaximum read that month's
            // length, so the day drawn next stays in range, e.g. 1 to 28 for February of a
            // non-leap year.
            gc.set(year, month, 1);
            gc.set(year, month, randBetween(1, gc.getActualMaximum(Calendar.DAY_OF_MONTH)), hour, minute, second);
        } while (curCal.getTime().after(gc.getTime()));
        return dateFormat.format(gc.getTime());
    }

    private static int randBetween(int start, int end) {
        // Scales Math.random() to the span and rounds, so both bounds can come out; e.g.
        // randBetween(0, 11) yields 0 through 11.
        return start + (int) Math.round(Math.random() * (end - start));
    }

    public static String timeElapsedFromNow(long timeInMillis) {
        return getPeriod(System.currentTimeMillis(), timeInMillis);
    }

    public static boolean isInFuture(long date) {

        // A zero timestamp is treated as an open end that always lies ahead.
        if (date == 0) {
            return true;
        }

        Calendar currDate = Calendar.getInstance();
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(date);

        return d.after(currDate);
    }

    public static boolean isInPast(long date) {
        return !isInFuture(date);
    }

    public static boolean isToday(long date) {
        Calendar currDate = Calendar.getInstance();
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(date);

        // Same calendar day in the default time zone: both year and day of year must match.
        return (currDate.get(Calendar.YEAR) == d.get(Calendar.YEAR)
                && currDate.get(Calendar.DAY_OF_YEAR) == d.get(Calendar.DAY_OF_YEAR));
    }

    public static String getPeriod(long start, long end) {

        // Hours are not wrapped at 24; e.g. a span of 3,723,000 ms gives 01:02:03 and 90,000,000
        // ms gives 25:00:00.
        long mills = end - start;
        return String.format(
                Locale.getDefault(),
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(mills),
                TimeUnit.MILLISECONDS.toMinutes(mills) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(mills) % TimeUnit.MINUTES.toSeconds(1)
        );
    }

    public static String getDateDifference(Date startDate, Date endDate) {
        //milliseconds
        long millisDiff = endDate.getTime() - startDate.getTime();
        // Argument order does not matter, since the absolute span is split into days, hours and
        // minutes; e.g. 90,061,000 ms gives 1 day, 1 hour, 1 minute, and seconds do not appear in
        // the text.
        if (millisDiff < 0) {
            millisDiff = startDate.getTime() - endDate.getTime();
        }
        long dayDiff = millisDiff / (24 * 60 * 60 * 1000);
        millisDiff = millisDiff % (24 * 60 * 60 * 1000);
        long hourDiff = millisDiff / (60 * 60 * 1000);
        millisDiff = millisDiff % (60 * 60 * 1000);
        long minDiff = millisDiff / (60 * 1000);
        millisDiff = millisDiff % (60 * 1000);
        long secDiff = millisDiff / 1000;
        return dayDiff + " Tage, " + hourDiff + " Stunden, " + minDiff + " Minuten";
    }

    public static int getHour(long date) {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(date);
        return d.get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinutes(long date) {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(date);
        return d.get(Calendar.MINUTE);
    }

    public static int getSeconds(long date) {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(date);
        return d.get(Calendar.SECOND);
    }

    public static PeriodOfDay getAmPm(long date) {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(date);
        int ampm = d.get(Calendar.AM_PM);
        return ampm == Calendar.AM ? PeriodOfDay.AM : PeriodOfDay.PM;
    }

    public static String getDateString(long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        return formatter.format(cal.getTime());
    }

    public static String getDateTimeString(long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy, HH.mm.ss", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        return formatter.format(cal.getTime());
    }

    public static boolean isInDaysWithRange(long date, int days) {
        LocalDate current = new LocalDate();

        // Counts whole calendar days between today and the date's day, ignoring direction, so a
        // date seven days back or ahead is inside a range of 7.
        Days d = Days.daysBetween(current, new LocalDate(date));
        int daysBetween = Math.abs(d.getDays());
        return daysBetween >= 0 && daysBetween <= days;
    }

    public static boolean isInMinutesWithRange(long date, int minutes) {

        DateTime current = new DateTime();
        // Counts whole minutes between the date and now, truncated and ignoring direction; e.g. 30
        // min 59 s ago gives 30, inside a range of 30, while 31 min ago does not.
        Minutes m = Minutes.minutesBetween(new DateTime(date), current);
        int minutesBetween = Math.abs(m.getMinutes());
        return minutesBetween >= 0 && minutesBetween <= minutes;
    }

    public enum PeriodOfDay {

        PM("PM"), AM("AM");


        private final String label;

        PeriodOfDay(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public static boolean equalIgnoreMillis(long firstMillis, long secondMillis) {
        long diff = firstMillis - secondMillis;

        // True only when the two times are less than one second apart either way; e.g. 999 ms
        // apart is equal, 1000 ms is not.
        return ((diff > -1000) && (diff < 1000));
    }
}
