/*
 * Represents a date as plain year, month (1–12) and day numbers, with ordering, weekday lookup,
 * day counts and week stepping. The weekday comes from counting days since 1900/1/1 and mapping
 * the count mod 7 to weekday string resource ids. Day-of-year totals use two month-length tables
 * chosen by the leap-year test, and ranges are built one year at a time. Field values are not
 * checked for being a real date.
 */
package com.hz.iriszhao.nxtool;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DateEntity implements Comparable<DateEntity> {
    private final static String TAG = DateEntity.class.getSimpleName();

    private int year;
    private int month;
    private int date;

    public DateEntity(int year, int month, int date) {
        this.year = year;
        this.month = month;
        this.date = date;
    }

    public void setDateEntity(int year, int month, int date) {
        this.year = year;
        this.month = month;
        this.date = date;
    }

    @Override
    public String toString() {
        return year + "/" + month + "/" + date;
    }

    public int[] toIntArray() {
        int weekday;
        // The result is [weekday, day, month, year - 2000], where weekday runs from 1 for Sunday
        // to 7 for Saturday and is 0 before 1900. For example, 2024/3/5, a Tuesday, gives [3, 5,
        // 3, 24].
        int[] result = new int[4];
        switch (calculateWeek(this)) {
            case MON:
                weekday = 2;
                break;
            case TUE:
                weekday = 3;
                break;
            case WED:
                weekday = 4;
                break;
            case THU:
                weekday = 5;
                break;
            case FRI:
                weekday = 6;
                break;
            case SAT:
                weekday = 7;
                break;
            case SUN:
                weekday = 1;
                break;
            default:
                weekday = 0;
        }
        result[0] = weekday;
        result[1] = date;
        result[2] = month;
        result[3] = year - 2000;
        return result;
    }

    public String toYearString() {
        return String.valueOf(year);
    }

    public String toMonthString() {
        return String.valueOf(month);
    }

    // 平年日历 因为2月份为28天，所以数组中为28
    private static int[] normalMonths = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    // 闰年日历 因为2月份为29天，所以数组中为29
    private static int[] leapMonths = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * calculateWeek returns these resource ids, not numbers 0 to 6; toIntArray converts them to 1
     * to 7.
     */
    private final static int FRI = R.string.fri;
    private final static int SAT = R.string.sat;
    private final static int SUN = R.string.sun;
    private final static int MON = R.string.mon;
    private final static int THU = R.string.thu;
    private final static int TUE = R.string.tue;
    private final static int WED = R.string.wed;

    // 判断是否是闰年的方法 能被4整除并且不能被100整除，或能被400整除为闰年
    private static boolean isLeapYear(int year) {
        if ((year % 400) == 0)
            return true;
        else if ((year % 100) == 0)
            return false;
        else if ((year % 4) == 0)
            return true;
        else
            return false;
    }

    // get a date list, all dates between the start date and end day will be in this list.
    public static List<DateEntity> getDates(DateEntity start, DateEntity end) {
        List<DateEntity> list = new ArrayList<>();
        // Both ends are included, and a start after the end gives an empty list. For example,
        // 2023/12/30 to 2024/1/2 yields 12/30, 12/31, 1/1 and 1/2.
        if (start.compareTo(end) > 0) return list;
        int year = start.getYear();
        // start and end are not in same year
        if (start.year != end.year) {
            // The end-year check cannot clash with the start-year check because the two years
            // differ here. Years in between are added whole.
            for (; year <= end.year; year++) {
                // get date list in the year that end date belongs.
                if (year == end.year) {
                    DateEntity firstDayOfYear = new DateEntity(year,1,1);
                    list.addAll(addWithInAYear(firstDayOfYear,end));
                    continue;
                }
                // get date list from the start date to the end of its year.
                if (year == start.year) {
                    DateEntity lastDayOfYear = new DateEntity(year,12,31);
                    list.addAll(addWithInAYear(start,lastDayOfYear));
                    continue;
                }
                // a whole year between start and end date.
                DateEntity firstDayOfYear = new DateEntity(year, 1, 1);
                DateEntity lastDayOfYear = new DateEntity(year, 12, 31);
                list.addAll(addWithInAYear(firstDayOfYear,lastDayOfYear));
            }
        } else {
            return addWithInAYear(start,end);
        }
        return list;
    }

    @Override
    public int compareTo(@NonNull DateEntity o) {
        if (this.year < o.year) return -1;
        if (this.year > o.year) return 1;
        if (this.month < o.month) return -1;
        if (this.month > o.month) return 1;
        if (this.date < o.date) return -1;
        if (this.date > o.date) return 1;
        return 0;
    }

    public boolean equals( DateEntity o) {
        // This overloads rather than overrides equals(Object), so collections and calls through an
        // Object reference still compare identity.
        return this.compareTo(o) == 0;
    }

    // get year value
    // PARAM : VOID
    // RETURN VALUE : INT(YEAR)
    public int getYear() {
        return this.year;
    }

    // get month value
    // PARAM : VOID
    // RETURN VALUE : INT(MONTH)
    public int getMonth() {
        return this.month;
    }

    // get date value
    public int getDate() {
        return this.date;
    }

    // 计算一个日期是星期几
    public static int calculateWeek(DateEntity date) {
        // 如果年小于1900年直接返回
        if (date.year < 1900) return 0;

        // 这个一年的月份的日历，主要是为了判断2月份的天数
        int[] monthDays = normalMonths;

        // Counts days from 1900/1/1, which counts as day 1 and was a Monday, up to the date; the
        // remainder mod 7 then gives the weekday, with 1 meaning MON.
        int yearsSince1900 = date.year - 1900;

        // 1900年到输入年份之间的闰年天数
        int leapDays = (yearsSince1900 - 1) / 4 - (yearsSince1900 - 1) / 100;
        // The formula counts years after 1900 and before the input year that divide by 4, minus
        // those that divide by 100, which removes 2000; this line adds 2000 back. For 2024: 123/4
        // - 123/100 = 29, then +1 gives 30, covering 1904 through 2020.
        if (date.year > 2000) leapDays++;

        // 计算输入月份之前的总天数
        int monthDaySum = 0;
        if (isLeapYear(date.year)) {
            monthDays = leapMonths;
        }
        for (int i = 0; i < date.month - 1; i++) {
            monthDaySum += monthDays[i];
        }

        // For 2024/3/5: 124*365 + 30 + 60 (January plus a leap February) + 5 = 45355, and 45355 %
        // 7 = 2, which maps to TUE.
        int daysSum = yearsSince1900 * 365 + leapDays + monthDaySum + date.date;

        // 计算天数的星期
        int week = 0;
        switch (daysSum % 7) {
            case 0:
                week = SUN;
                break;
            case 1:
                week = MON;
                break;
            case 2:
                week = TUE;
                break;
            case 3:
                week = WED;
                break;
            case 4:
                week = THU;
                break;
            case 5:
                week = FRI;
                break;
            case 6:
                week = SAT;
                break;
        }
        return week;
    }

    /**
     * Day of the year, counted from 1; for example, 2024/3/1 gives 31 + 29 + 1 = 61.
     */
    private static int hasPastThisYear(DateEntity date) {
        int result = 0;
        int[] monthDays = normalMonths;
        if (isLeapYear(date.year)) monthDays = leapMonths;
        for (int i = 0; i < date.month-1; i++) {
            result += monthDays[i];
        }

        result += date.date;

        return result;
    }

    /**
     * Returns the number of days from dateFrom to dateTo, or 0 when they are equal or dateFrom is
     * later. For example, 2024/1/1 to 2024/3/1 gives 61 - 1 = 60.
     */
    public static int calculatePosition(DateEntity dateFrom, DateEntity dateTo) {
        if (dateFrom.compareTo(dateTo) > 0) return 0;
        int position = 0;
        // whole years strictly between the two dates
        for (int i = dateFrom.year + 1; i < dateTo.year; i++) {
            if (isLeapYear(i)) {
                position += 366;
            } else {
                position += 365;
            }
        }

        Log.d(TAG,hasPastThisYear(dateTo) + "/" + hasPastThisYear(dateFrom));
        if (dateFrom.year == dateTo.year) {
            position += (hasPastThisYear(dateTo) - hasPastThisYear(dateFrom));
        } else {
            // Adds the days left in dateFrom's year to dateTo's day of the year; a leap year for
            // dateFrom has 366 days, hence the extra 1. For example, 2024/12/31 to 2025/1/1 gives
            // 365 - 366 + 1 + 1 = 1.
            position += (365 - hasPastThisYear(dateFrom) + hasPastThisYear(dateTo));
            if (isLeapYear(dateFrom.year)) position += 1;
        }

        return position;
    }

    // add a week.
    public DateEntity increaseAWeek() {
        // Adds 7 days with at most one month rollover, which is enough since every month has at
        // least 28 days. For example, 2024/2/25 becomes 2024/3/3, and 2023/12/28 becomes 2024/1/4.
        int year = this.year;
        int month = this.month;
        int day = this.date;

        int[] monthDays = normalMonths;
        if (isLeapYear(year)) monthDays = leapMonths;

        day += 7;
        if (day > monthDays[month - 1]) {
            day -= monthDays[month - 1];
            month += 1;
            if (month > 12) {
                month -= 12;
                year += 1;
            }
        }

        return new DateEntity(year,month,day);
    }

    public DateEntity decreaseAWeek() {
        // Subtracts 7 days, borrowing the previous month's length; for example, 2024/3/3 becomes
        // 2024/2/25. Stepping back past 1900 returns 1900/1/1 instead.
        int year = this.year;
        int month = this.month;
        int day = this.date;

        int[] monthDays = normalMonths;
        if (isLeapYear(year)) monthDays = leapMonths;

        day -= 7;
        if (day <= 0) {
            month -= 1;
            if (month <= 0) {
                year -= 1;
                month += 12;
                if (year < 1900) return new DateEntity(1900,1,1);
            }
            day += monthDays[month-1];
        }

        return new DateEntity(year,month,day);
    }

    // get a date list in a same year
    private static List<DateEntity> addWithInAYear(DateEntity from, DateEntity dateEnd) {
        // Walks every day of from's year and keeps the days from from through dateEnd, so a
        // dateEnd in a later year stops at 12/31. One probe object is reused for the checks, and a
        // new DateEntity is added for each day kept.
        List<DateEntity> list = new ArrayList<>();
        int[] days = normalMonths;
        if (isLeapYear(from.year)) days = leapMonths;
        DateEntity dayEntity = new DateEntity(2000,1,1);
        for (int i = 1; i <= 12; i++) {
            for (int j = 1; j <= days[i-1]; j++) {
                dayEntity.setDateEntity(from.year, i, j);
                if (dayEntity.compareTo(from) >= 0 && dayEntity.compareTo(dateEnd) <= 0) {
                    list.add(new DateEntity(from.year, i, j));
                }
            }
        }

        return list;
    }

    public static DateEntity getTodayDateEntity() {
        Calendar c = Calendar.getInstance();
        int date = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added to match this class's 1–12 months.
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);

        return new DateEntity(year,month,date);
    }

    public static DateEntity getYesterdayDateEntity() {
        Calendar c = Calendar.getInstance();
        int date = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);

        // On the first day of a month this steps to the last day of the previous month; for
        // example, 2024/3/1 gives 2024/2/29 and 2024/1/1 gives 2023/12/31.
        date -= 1;
        if (date <= 0) {
            month -= 1;
            if (month <= 0) {
                month += 12;
                year -= 1;
                if (year < 1900) return new DateEntity(1900,1,1);
            }

            if (isLeapYear(year)) {
                date = leapMonths[month - 1];
            } else {
                date = normalMonths[month - 1];
            }
        }

        return new DateEntity(year,month,date);
    }
}
