/*
 * Composite view that inflates date_time_picker into itself and reads or sets one Date through a
 * DatePicker and a TimePicker kept in 24-hour mode.
 */
package com.quanenor.terminal.activity.others.datetimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.quanenor.terminal.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker and a 24-hour time picker side by side. It starts at the current time; seconds
 * are always 0.
 */
public class DateTimePicker extends LinearLayout {
    private final DatePicker datePicker;
    private final TimePicker timePicker;

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.date_time_picker, this, true);
        datePicker = (DatePicker) findViewById(R.id.date_time_picker_date);
        timePicker = (TimePicker) findViewById(R.id.date_time_picker_time);
        timePicker.setIs24HourView(true);
    }

    public Date getDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time that getInstance filled in, milliseconds included, so the
        // result holds only the picked fields with seconds and milliseconds at 0. Months are
        // 0-based in both DatePicker and Calendar, so the month passes through unchanged.
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        return calendar.getTime();
    }

    /**
     * A null date leaves the pickers as they are.
     */
    public void setDate(Date date) {
        if (date == null)
            return;
        Calendar calendar = Calendar.getInstance();
        // The date is split in the default time zone, the same one getDate uses to rebuild it, so
        // setDate followed by getDate gives back the same minute with the seconds dropped.
        calendar.setTime(date);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }
}
