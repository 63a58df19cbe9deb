/*
 * Drives HolidaySettingActivity through its pickers, radio buttons and buttons, then checks the
 * holidays stored under indexed preference keys and the rows shown in its list. Dates are added
 * either by month and day or by month, nth and weekday; dates already past move to next year, and
 * dates that do not exist are stored as -1. Other tests cover delete mode with its ticks stored on
 * pause, and the preset dialog.
 */
package jp.Zenvidor.EventSound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class HolidaySettingActivityTest extends AppHarness {

	private ActivityController<HolidaySettingActivity> open() {
		return Robolectric.buildActivity(HolidaySettingActivity.class).setup();
	}

	/**
	 * Sets the picker's value directly, without scrolling it.
	 */
	private void pick(HolidaySettingActivity activity, int id, int value) {
		((NumberPicker) activity.findViewById(id)).setCurrent(value);
	}

	/**
	 * Radio button 0 picks the by-date mode; the month picker counts from 1 while Calendar months
	 * count from 0.
	 */
	private void addByDate(HolidaySettingActivity activity, String name, Calendar date) {
		((EditText) activity.findViewById(R.id.holiday_name_edit)).setText(name);
		activity.radioButton[0].performClick();
		pick(activity, R.id.monthPicker, date.get(Calendar.MONTH) + 1);
		pick(activity, R.id.datePicker, date.get(Calendar.DATE));
		activity.findViewById(R.id.add_button).performClick();
	}

	/**
	 * The date part that a row's second line is expected to start with, such as a yyyy/MM/dd date
	 * followed by the weekday in brackets.
	 */
	private String shown(Calendar date) {
		return new SimpleDateFormat("yyyy'/'MM'/'dd").format(date.getTime()) + "("
				+ date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, java.util.Locale.US) + ")";
	}

	@Test
	public void addStoresDatedHolidaysSortedByDate() {
		HolidaySettingActivity activity = open().get();
		assertEquals("Holiday 1", ((EditText) activity.findViewById(R.id.holiday_name_edit)).getText().toString());
		Calendar past = day(-5, 0, 0);
		addByDate(activity, "Past", past);
		// Toggled between the two adds, so only "Soon" is stored as a makeup holiday.
		activity.makeupHolidayButton.performClick();
		Calendar soon = day(10, 0, 0);
		addByDate(activity, "Soon", soon);

		past.add(Calendar.YEAR, 1);
		assertEquals("a past date moves to next year", past.getTimeInMillis(), sp.getLong("holidayTime0", 0));
		assertEquals(soon.getTimeInMillis(), sp.getLong("holidayTime1", 0));
		assertEquals("Soon", sp.getString("holidayName1", null));
		assertTrue(sp.getBoolean("makeupHoliday1", false));
		assertEquals(2, sp.getInt("holidayMaxNum", 0));
		assertEquals("Holiday 2", ((EditText) activity.findViewById(R.id.holiday_name_edit)).getText().toString());

		// Rows are sorted by date, so "Soon", ten days ahead, comes before "Past", which moved
		// almost a year ahead; the second line has the date, a tab, month and day, a tab and the
		// makeup mark.
		assertEquals("Soon", activity.items.get(0).getText(0));
		assertEquals(shown(soon) + "\t"
				+ soon.getDisplayName(Calendar.MONTH, Calendar.LONG, java.util.Locale.US) + " "
				+ soon.get(Calendar.DATE) + "\tMakeup holiday", activity.items.get(0).getText(1));
		assertTrue(activity.items.get(1).getText(1).startsWith(shown(past)));
	}

	@Test
	public void addByNthWeekdayAndDatesThatDoNotExist() {
		HolidaySettingActivity activity = open().get();
		// The first of the month two months ahead, moved to its first Monday and then seven days
		// on; if the first is a Thursday, that is the 5th and then the 12th, the second Monday.
		Calendar expected = day(0, 0, 0);
		expected.add(Calendar.MONTH, 2);
		expected.set(Calendar.DATE, 1);
		int month = expected.get(Calendar.MONTH) + 1;
		while (expected.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			expected.add(Calendar.DATE, 1);
		}
		expected.add(Calendar.DATE, 7);
		activity.radioButton[1].performClick();
		pick(activity, R.id.monthPicker, month);
		pick(activity, R.id.x_thPicker, 2);
		pick(activity, R.id.dayOfWeekPicker, Calendar.MONDAY);
		activity.findViewById(R.id.add_button).performClick();

		assertEquals(expected.getTimeInMillis(), sp.getLong("holidayTime0", 0));
		assertEquals(shown(expected) + "\t"
				+ expected.getDisplayName(Calendar.MONTH, Calendar.LONG, java.util.Locale.US)
				+ " 2nd Monday\t", activity.items.get(0).getText(1));

		// February 31 does not exist, so -1 is stored and the row reads "Does not exist(".
		activity.radioButton[0].performClick();
		pick(activity, R.id.monthPicker, 2);
		pick(activity, R.id.datePicker, 31);
		activity.findViewById(R.id.add_button).performClick();
		assertEquals(-1, sp.getLong("holidayTime1", 0));
		assertTrue(activity.items.get(1).getText(1).startsWith("Does not exist("));
	}

	/** The nth-weekday arithmetic of the list: the first such weekday of the month, 28 days on. */
	private static Calendar fifth(int year, int month, int dayOfWeek) {
		Calendar date = new GregorianCalendar(year, month - 1, 1);
		// The offset reaches the month's first such weekday, plus four weeks; for a month starting
		// on a Wednesday (4) and Monday (2), (2 - 4 + 7) % 7 is 5, giving the 6th and then day 34,
		// which spills into the next month.
		date.add(Calendar.DATE, (dayOfWeek - date.get(Calendar.DAY_OF_WEEK) + 7) % 7 + 28);
		return date;
	}

	@Test
	public void reopeningKeepsAFifthWeekdayThatNextYearLacksAsNotExisting() {
		Calendar twoDaysAgo = day(-2, 0, 0);
		Calendar today = day(0, 0, 0);
		int year = today.get(Calendar.YEAR);
		for (int month = 1; month <= 12; month++) {
			for (int dayOfWeek = Calendar.SUNDAY; dayOfWeek <= Calendar.SATURDAY; dayOfWeek++) {
				// Looks for a fifth weekday of this year that is more than two days past and that
				// next year's same month lacks, so reopening must roll it forward into a year
				// where it does not exist.
				if (fifth(year, month, dayOfWeek).before(twoDaysAgo)
						&& fifth(year + 1, month, dayOfWeek).get(Calendar.MONTH) != month - 1) {
					HolidaySettingActivity activity = open().get();
					activity.radioButton[1].performClick();
					pick(activity, R.id.monthPicker, month);
					pick(activity, R.id.x_thPicker, 5);
					pick(activity, R.id.dayOfWeekPicker, dayOfWeek);
					activity.findViewById(R.id.add_button).performClick();
					open();
					assertEquals("rolled to a year that lacks it", -1, sp.getLong("holidayTime0", 0));
					return;
				}
			}
		}
		// Before January's end no date of this year is two days past, so nothing rolls forward.
		assertEquals(Calendar.JANUARY, today.get(Calendar.MONTH));
	}

	@Test
	public void deleteModeAndTicksAreStored() {
		ActivityController<HolidaySettingActivity> controller = open();
		HolidaySettingActivity activity = controller.get();
		addByDate(activity, "First", day(3, 0, 0));
		addByDate(activity, "Second", day(4, 0, 0));
		addByDate(activity, "Third", day(5, 0, 0));
		ListView list = (ListView) activity.findViewById(R.id.holidayListView);

		// Outside delete mode a click changes nothing; in delete mode it marks index 0 deleted.
		list.performItemClick(null, 0, 0);
		assertEquals(3, activity.items.size());
		activity.deleteModeButton.performClick();
		list.performItemClick(null, 0, 0);
		assertTrue(sp.getBoolean("holidayDeleted0", false));
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.row_checkbox)).performClick();
		controller.pause();

		assertFalse(sp.getBoolean("holidayEnable1", true));
		assertTrue(sp.getBoolean("holidayEnable2", false));
		HolidaySettingActivity again = open().get();
		assertEquals(2, again.items.size());
		assertEquals("Second", again.items.get(0).getText(0));
	}

	private AlertDialog presetDialog(HolidaySettingActivity activity) {
		// The first options menu item opens the confirm dialog for the preset holidays.
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().getItem(0));
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void presetAsksFirstAndStoresTheThirteenHolidays() {
		HolidaySettingActivity activity = open().get();
		addByDate(activity, "Mine", day(3, 0, 0));
		// Declining keeps the one holiday and leaves the screen open; accepting stores 13 presets
		// over it, shows a toast and finishes.
		presetDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, sp.getInt("holidayMaxNum", 0));
		assertFalse(activity.isFinishing());

		presetDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(13, sp.getInt("holidayMaxNum", 0));
		assertEquals("元日", sp.getString("holidayName0", null));
		Calendar comingOfAge = Calendar.getInstance();
		comingOfAge.setTimeInMillis(sp.getLong("holidayTime1", 0));
		assertEquals(Calendar.MONDAY, comingOfAge.get(Calendar.DAY_OF_WEEK));
		assertEquals(Calendar.JANUARY, comingOfAge.get(Calendar.MONTH));
		assertEquals(2, comingOfAge.get(Calendar.DAY_OF_WEEK_IN_MONTH));
		assertEquals("The preset holidays were set.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
