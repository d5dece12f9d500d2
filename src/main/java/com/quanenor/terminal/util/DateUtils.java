/*
 * Date and time helpers built on java.util.Calendar in the default time zone, with Joda-Time used
 * for whole-day counts. setServerTime stores a single static offset from a server timestamp, and
 * currentServerTime adds it to the device clock. Everything that speaks of today (currentDayStart,
 * todayStart, todayEnd and the relative formatters) is measured against that corrected clock. The
 * rest computes period boundaries, adds intervals, measures differences, and turns dates or second
 * counts into display strings, some of them using string and plural resources from a Context.
 */
package com.quanenor.terminal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;

import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {
	/**
	 * Milliseconds to add to the device clock to get server time. It stays 0 until setServerTime
	 * runs, so until then server time equals device time.
	 */
	private static long serverTimeOffset = 0;
	public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Midnight of the current day by server time, in the default time zone.
	 */
	public static Date todayStart() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDayStart());
		
		// Setting AM_PM to AM together with HOUR 0 yields hour 0 of the day, because HOUR is the
		// 12-hour field.
		calendar.set(Calendar.AM_PM, Calendar.AM);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Last millisecond of the current server day: PM with HOUR 11 gives 23:59:59.999.
	 */
	public static Date todayEnd() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(DateUtils.currentDayStart());
		calendar.set(Calendar.AM_PM, Calendar.PM);
		calendar.set(Calendar.HOUR, 11);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		
		return calendar.getTime();
	}
	
	/**
	 * The week runs from Monday to Sunday whatever the default locale's first day.
	 */
	public static Date startOfWeek(Date currentDate) {
		// setFirstDayOfWeek is called before setTime so the computed week fields already count
		// from Monday. Setting DAY_OF_WEEK last then lands on that week's Monday at midnight; for
		// example, a Sunday input moves back six days.
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTime(currentDate);
		calendar.set(Calendar.AM_PM, Calendar.AM);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return calendar.getTime();
	}
	
	/**
	 * The Sunday that ends startOfWeek's week.
	 */
	public static Date endOfWeek(Date currentDate) {
		// Resolves the same way as startOfWeek but lands on the Sunday at 23:59:59.999, so a
		// Monday input moves forward six days.
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTime(currentDate);	
		calendar.set(Calendar.AM_PM, Calendar.PM);
		calendar.set(Calendar.HOUR, 11);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return calendar.getTime();
	}
	
	/**
	 * Calendar.add on DAY_OF_MONTH rolls into neighbouring months and years and keeps the
	 * wall-clock time across daylight-saving changes. Negative counts go back.
	 */
	public static Date addDays(Date currentDate, int numberOfDays) 
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
	    calendar.add(Calendar.DAY_OF_MONTH, numberOfDays);
	    return calendar.getTime();
	}
	       
	/**
	 * Adds exact milliseconds, unlike addDays, so 90 minutes is 5,400,000 ms even across a clock
	 * change.
	 */
	public static Date addMinutes(Date currentDate, int numberOfMinutes)
	{
		return new Date(currentDate.getTime() + TimeUnit.MINUTES.toMillis(numberOfMinutes));
	}

	/**
	 * Calendar.add clamps to the target month's length, so day 31 plus one month into a 30-day
	 * month gives day 30.
	 */
	public static Date addMonths(Date currentDate, int numberOfMonths) 
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		calendar.add(Calendar.MONTH, numberOfMonths);
	    return calendar.getTime();
	}
	
	/**
	 * The device clock shifted by the offset last stored by setServerTime.
	 */
	public static Date currentServerTime()
	{
		Date localDate = new Date();
		return new Date(localDate.getTime() + serverTimeOffset);
	}

	/**
	 * Calendar months are zero-based, so one is added to give 1 to 12. This uses the device clock,
	 * not server time.
	 */
	public static int currentMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	/**
	 * Midnight of the given date's day in the default time zone.
	 */
	public static Date startOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.AM_PM, Calendar.AM);
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * Creates a fresh formatter on every call. A null timeZone leaves the device default in place.
	 */
	public static String formatDate(Date date, String pattern, TimeZone timeZone)
	{
		SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern);

		if (timeZone != null) {
			dateFormatter.setTimeZone(timeZone);
		}

		return dateFormatter.format(date);
	}

	/**
	 * Integer division truncates toward zero: 1999 ms gives 1 and -1999 ms gives -1. Unlike the
	 * three methods below, there is no null check.
	 */
	public static long rawSecondsBetween(Date laterDate, Date earlierDate)
	{
		return (laterDate.getTime() - earlierDate.getTime()) / 1000;
	}
	
	/**
	 * A null date on either side yields 0, the same result as two equal dates. Otherwise the value
	 * is truncated, so 119 minutes gives 1 hour.
	 */
	public static long hoursBetween(Date laterDate, Date earlierDate)
	{
		if (laterDate == null || earlierDate == null) {
			return 0;
		}

		return TimeUnit.MILLISECONDS.toHours(laterDate.getTime() - earlierDate.getTime());
	}

	/**
	 * Same null rule as hoursBetween; 150 seconds gives 2.
	 */
	public static long minutesBetween(Date laterDate, Date earlierDate)
	{
		if (laterDate == null || earlierDate == null) {
			return 0;
		}

		return TimeUnit.MILLISECONDS.toMinutes(laterDate.getTime() - earlierDate.getTime());
	}

	/**
	 * Same null rule as hoursBetween; 2500 ms gives 2.
	 */
	public static long secondsBetween(Date laterDate, Date earlierDate)
	{
		if (laterDate == null || earlierDate == null) {
			return 0;
		}

		return TimeUnit.MILLISECONDS.toSeconds(laterDate.getTime() - earlierDate.getTime());
	}

	/**
	 * A null context falls back to the application context. Dates failing isValidDate show
	 * empty_date. A date on today's server day shows HH:mm. One calendar day back adds the
	 * yesterday label, and two to six days back shows the lowercased weekday with the time. Any
	 * other date falls through to the full date and time.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatRelativeDateTime(Context context, Date date) {
		if (context == null) {
			context = MyApplication.getInstance().getApplicationContext();
		}

		if (!DateUtils.isValidDate(date)) {
			return context.getString(R.string.empty_date);
		}

		Date startOfCurrentDay = DateUtils.currentDayStart();
		Date startOfDay = DateUtils.startOfDay(date);
		
		if (startOfDay.equals(startOfCurrentDay)) {
			return (new SimpleDateFormat("HH:mm")).format(date);
		} else if (date.compareTo(startOfCurrentDay) < 0) {
			// whole days between the two day starts
			long days = Days.daysBetween(new LocalDate(startOfDay), new LocalDate(DateUtils.currentDayStart())).getDays();
			if (days == 1) {
				return context.getString(R.string.yesterday) + ", "  + (new SimpleDateFormat("HH:mm")).format(date);
			} else if (days > 1 && days <= 6) {
				return (new SimpleDateFormat("EEEE, HH:mm")).format(date).toLowerCase();
			}
		} else if (new Interval(DateUtils.currentDayStart().getTime(), startOfDay.getTime()).toDuration().getStandardDays() == 1) {
			// Reached when the interval from today's start to the date's day start lasts exactly
			// one standard 24-hour day. Dates two or more days ahead fall through to the full
			// date.
			return context.getString(R.string.tomorrow) + ", "  + (new SimpleDateFormat("HH:mm")).format(date);
		}
		
		// Used for dates more than six days back and for dates two or more days ahead.
		return (new SimpleDateFormat("dd.MM.yyyy, HH:mm")).format(date);
	}

	/**
	 * The invalid-date check here reads from context as passed in. The fallback to the application
	 * context happens only inside formatRelativeDateTime.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatDateOrEmpty(Context context, Date date, boolean showInvalidDates) {
		if (showInvalidDates && !DateUtils.isValidDate(date)) {
			return context.getString(R.string.empty_date);
		}

		return formatRelativeDateTime(context, date);
	}
	
	/**
	 * Date-only counterpart of formatRelativeDateTime with the same branch order; today still
	 * shows HH:mm. There is no isValidDate check, so a null date throws in startOfDay when
	 * Calendar.setTime receives it.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatRelativeDate(Context context, Date date) {
		if (context == null) {
			context = MyApplication.getInstance().getApplicationContext();
		}

		Date startOfCurrentDay = DateUtils.currentDayStart();
		Date startOfDay = DateUtils.startOfDay(date);
		
		if (startOfDay.equals(startOfCurrentDay)) {
			return (new SimpleDateFormat("HH:mm")).format(date);
		} else if (date.compareTo(startOfCurrentDay) < 0) {
			// whole days between the two day starts
			long days = Days.daysBetween(new LocalDate(startOfDay), new LocalDate(DateUtils.currentDayStart())).getDays();
			if (days == 1) {
				return context.getString(R.string.yesterday);
			} else if (days > 1 && days <= 6) {
				return (new SimpleDateFormat("EEEE")).format(date).toLowerCase();
			}
		} else if (new Interval(DateUtils.currentDayStart().getTime(), startOfDay.getTime()).toDuration().getStandardDays() == 1) {
			return context.getString(R.string.tomorrow);
		}
		
		return (new SimpleDateFormat("dd.MM.yyyy")).format(date);
	}
	
	/**
	 * Converts System.nanoTime to whole seconds. That clock has an arbitrary origin, so only the
	 * difference between two readings carries meaning.
	 */
	public static long uptimeSeconds()
	{
		return TimeUnit.SECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
	}
	
	/**
	 * Year of the date in the default time zone.
	 */
	public static int getYear(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Rejects null and any date not strictly after the fixed cutoff below, so an epoch-zero Date
	 * counts as invalid.
	 */
	public static boolean isValidDate(Date date) {
		if (date == null) return false;

		// 1.1.2000 00:00:00
		Date compareDate = new Date(946681200000L);
		return date.after(compareDate);
	}

	/**
	 * Midnight on day 1 of the date's month.
	 */
	public static Date startOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.AM_PM, Calendar.AM);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		return calendar.getTime();
	}

	/**
	 * Setting MONTH to the current month plus one lets the lenient Calendar roll December into
	 * January of the next year. DAY_OF_MONTH is already 1, so no clamping occurs.
	 */
	public static Date startOfNextMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.AM_PM, Calendar.AM);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);

		return calendar.getTime();
	}

	/**
	 * Splits the seconds with truncation. For example, 93,780 s is 26 h 3 min and shows as 1 day 2
	 * h, while 3,780 s shows as 1 h 3 min. Each unit word comes from a plural resource chosen by
	 * its count, and minutes are dropped once days appear.
	 */
	public static String formatDuration(Context context, long elapsedSeconds) {
		long elapsedHours = elapsedSeconds / 3600;
		int days = (int) (elapsedHours / 24);
		int hours = (int) (elapsedHours) % 24;
		int minutes = (int) (elapsedSeconds / 60) % 60;

		Resources resources = context.getResources();
		if (days > 0) {
			return days + " " + resources.getQuantityString(R.plurals.daysStd, days) + " " + hours + " " + resources.getQuantityString(R.plurals.hoursStd, hours);
		}

		return hours + " " + resources.getQuantityString(R.plurals.hoursStd, hours) + " " + minutes + " " + resources.getQuantityString(R.plurals.minutesStd, minutes);
	}

	/**
	 * The sign is removed first so the arithmetic works on the magnitude. Under a minute shows
	 * seconds, so -45 gives "-45 s". Otherwise it shows the whole minutes plus one, so 125 s gives
	 * "3 min" and 60 s gives "2 min".
	 */
	public static String formatSignedMinutes(long totalSeconds) {
    	boolean negative = false;
    	if (totalSeconds < 0) {
    		negative = true;
    		totalSeconds = -totalSeconds;
    	}

    	int totalMinutes = (int) (totalSeconds / 60);
    	int totalSecondsPart = (int) (totalSeconds % 60);

    	if (totalMinutes == 0) {
    		return (negative ? "-" : "") + (totalSecondsPart) + " s";
    	}

	    return (negative ? "-" : "") + (totalMinutes + 1) + " min";
    }

	/**
	 * Zero-pads each field to two digits, so 3,725 s gives "01:02:05". Hours are not capped, so
	 * 360,000 s gives "100:00:00".
	 */
	public static String formatHoursMinutesSeconds(long totalSeconds)
	{
		long hours = totalSeconds / 3600;
		long minutes = ((totalSeconds / 60) % 60);
		long seconds = totalSeconds % 60;
		String timeString;

		if(hours<10)
			timeString = "0"+hours+":";
		else
			timeString = String.valueOf(hours)+":";

		if(minutes<10)
			timeString +="0"+minutes+":";
		else
			timeString += String.valueOf(minutes)+":";

		if(seconds<10)
			timeString +="0"+seconds;
		else
			timeString +=String.valueOf(seconds);

		return timeString;
	}
	
	/**
	 * Negative input gets a "- " prefix and its magnitude is formatted, so -65 gives "- 01:05".
	 * More than 999 minutes clamps to "999:59", for example 60,000 s.
	 */
	public static String formatMinutesSeconds(long secondsTotal)
	{
		String timeString = "";
		
		if (secondsTotal < 0) {
			timeString += "- ";
			secondsTotal = -secondsTotal;
		}

		long minutes = secondsTotal / 60;
		long seconds = secondsTotal % 60;

		if(minutes > 999) {
			timeString += "999:59";
			return timeString;
		}

		if(minutes<10)
			timeString +="0"+minutes+":";
		else
			timeString += String.valueOf(minutes)+":";
		
		
		if(seconds<10)
			timeString +="0"+seconds;
		else
			timeString += Long.toString(seconds);
		
		return timeString;
	}
	
	/**
	 * Stores server time minus device time in milliseconds. A server timestamp 2,000 ms ahead sets
	 * an offset of 2000, which currentServerTime then adds. Each call replaces the previous
	 * offset.
	 */
	public static void setServerTime(Date serverDate)
	{
		Date localDate = new Date();
		serverTimeOffset = serverDate.getTime() - localDate.getTime();

		String s = "ServerDate = " + serverDate + " (offset = " + serverTimeOffset + ")";

	}

	/**
	 * Returns null after printing the stack trace when the text does not match the pattern or the
	 * pattern is invalid, so callers must check for null. A null timeZone keeps the device
	 * default.
	 */
	public static Date parseDate(String date, String pattern, TimeZone timeZone)
	{	
		Date parsedDate = null;
		
		try {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern);
			if (timeZone != null) {
				dateFormatter.setTimeZone(timeZone);
			}

			parsedDate = dateFormatter.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return parsedDate;
	}

	/**
	 * Adds the negated count, so a negative numberOfSeconds moves forward in time.
	 */
	public static Date subtractSeconds(Date date, int numberOfSeconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.SECOND, numberOfSeconds * - 1);
		return calendar.getTime();
	}

	/**
	 * Midnight of the server-corrected current time. It is the anchor for todayStart, todayEnd and
	 * the relative formatters.
	 */
	public static  Date currentDayStart() {
		return startOfDay(currentServerTime());
	}
}
