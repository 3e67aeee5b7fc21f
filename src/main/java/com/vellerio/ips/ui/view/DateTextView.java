/*
 * Shows a millisecond timestamp as a relative label. If it falls on today's date, the label is the
 * today string plus the time. If it falls on the day before within the same year, the label is the
 * yesterday string alone. Other dates in the current year get month, day and time, and any other
 * date also gets the year. setDate is the entry point: it formats through getFormattedDate and
 * sets the text.
 */
package com.vellerio.ips.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.vellerio.ips.R;

import java.util.Calendar;

public class DateTextView extends AppCompatTextView {

  private static final String DATE_TIME_FORMAT    = "MMM d, HH:mm";
  private static final String DATE_TIME_YEAR_FORMAT    = "MMM d yyyy, HH:mm";
  private static final String TIME_FORMAT    = "HH:mm";

  public DateTextView(Context context) {
    super(context);
  }

  public DateTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }


  public void setDate(long date) {
    setText(getFormattedDate(date));
  }

  /**
   * Compares day-of-year and year against a fresh Calendar.getInstance() on each test, so
   * everything uses the device's default time zone. A timestamp on Dec 31 viewed on Jan 1 fails
   * the same-year test, so it gets the full "MMM d yyyy, HH:mm" form. A future day in this year
   * gives a difference of -1 and gets "MMM d, HH:mm".
   */
  public String getFormattedDate(final long date) {
    Calendar dayCalendar = Calendar.getInstance();
    dayCalendar.setTimeInMillis(date);

    if ((Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == dayCalendar.get(Calendar.DAY_OF_YEAR)) &
        (Calendar.getInstance().get(Calendar.YEAR) == dayCalendar.get(Calendar.YEAR))) {
      return getResources().getString(R.string.date_format_today) + " "+
          DateFormat.format(TIME_FORMAT, dayCalendar);
    }

    // The yesterday branch returns only the resource string, without a time.
    if (((Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - dayCalendar.get(Calendar.DAY_OF_YEAR)) == 1) &
        (Calendar.getInstance().get(Calendar.YEAR) == dayCalendar.get(Calendar.YEAR))) {
      return getResources().getString(R.string.date_format_yesterday);
    }

    if (Calendar.getInstance().get(Calendar.YEAR) == dayCalendar.get(Calendar.YEAR)) {
      return DateFormat.format(DATE_TIME_FORMAT, dayCalendar).toString();
    }

    return DateFormat.format(DATE_TIME_YEAR_FORMAT, dayCalendar).toString();

  }
}
