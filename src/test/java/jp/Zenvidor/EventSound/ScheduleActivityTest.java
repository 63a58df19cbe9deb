/*
 * Drives the schedule screen under Robolectric and checks what it writes to the shared
 * preferences, how its list rows look, which alarms it arms or cancels, and where its holiday
 * button leads. The helpers open the activity, fill the pickers and press add, and build row views
 * straight from the list adapter. Alarms are armed when the screen pauses, so the tests pause
 * before reading them.
 */
package jp.Zenvidor.EventSound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

public class ScheduleActivityTest extends AppHarness {

	private ActivityController<ScheduleActivity> open() {
		return Robolectric.buildActivity(ScheduleActivity.class).setup();
	}

	/**
	 * Sets both pickers and the enable or disable radio, then presses add; the set-type radio is
	 * left as the caller chose it.
	 */
	private void add(ScheduleActivity activity, int hour, int minute, int radioId) {
		((NumberPicker) activity.findViewById(R.id.hourPicker)).setCurrent(hour);
		((NumberPicker) activity.findViewById(R.id.minutePicker)).setCurrent(minute);
		((RadioButton) activity.findViewById(radioId)).performClick();
		activity.findViewById(R.id.add_button).performClick();
	}

	/**
	 * Passing no recycled view makes the adapter build and bind a fresh row, so the test reads
	 * exactly what the adapter produces.
	 */
	private View row(ScheduleActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.scheduleListView);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void addMakesAStoredRowSortedByTime() {
		ScheduleActivity activity = open().get();
		// Index 0 is clicked once, then 7 and 8 in turn; the assert below shows that checking 8
		// unchecks 7.
		activity.dayOfWeekButton[0].performClick();
		activity.dayOfWeekButton[7].performClick();
		activity.dayOfWeekButton[8].performClick();
		assertFalse("holiday toggles exclude each other", activity.dayOfWeekButton[7].isChecked());
		((RadioButton) activity.findViewById(R.id.radiobutton_type2)).performClick();
		add(activity, 9, 5, R.id.radiobutton_to_enable);
		add(activity, 8, 30, R.id.radiobutton_to_disable);

		// Two adds give a count of 2, and slot 0 holds 09:05 because storage follows add order,
		// not time.
		assertEquals(2, sp.getInt("maxNum", 0));
		assertEquals(9, sp.getInt("scheduleStartHour0", -1));
		assertEquals(5, sp.getInt("scheduleStartMinute0", -1));
		// 0x17e has bits 1 to 6 and bit 8 set, with bits 0 and 7 clear, which the second row shows
		// as Monday to Saturday plus Not on holidays.
		assertEquals(0x17e, sp.getInt("scheduleDayOfWeekType0", -1));
		assertEquals(2, sp.getInt("scheduleSetType0", -1));
		assertEquals(1, sp.getInt("scheduleEnableType1", -1));

		View first = row(activity, 0);
		ViewGroup texts = (ViewGroup) first.findViewById(R.id.row_texts);
		// Rows sort by time, so 08:30, added second, comes first.
		assertEquals("08:30", ((TextView) texts.getChildAt(0)).getText().toString());
		assertEquals(20f, ((TextView) texts.getChildAt(0)).getTextSize(), 0.01f);
		assertEquals("Disable", ((TextView) texts.getChildAt(2)).getText().toString());
		View second = row(activity, 1);
		texts = (ViewGroup) second.findViewById(R.id.row_texts);
		assertEquals("09:05", ((TextView) texts.getChildAt(0)).getText().toString());
		assertEquals("Monday Tuesday Wednesday Thursday Friday Saturday Not on holidays ",
				((TextView) texts.getChildAt(1)).getText().toString());
		assertEquals("Enable Settings 2", ((TextView) texts.getChildAt(2)).getText().toString());
		CheckBox box = (CheckBox) second.findViewById(R.id.row_checkbox);
		assertTrue(box.isChecked());
		assertFalse("the checkbox must leave item clicks to the list", box.isFocusable());
		assertEquals(0xff113311, activity.items.get(1).getBackGroundColor());

		// A second activity reads the stored schedules back in the same time order.
		ScheduleActivity again = open().get();
		assertEquals("08:30", again.items.get(0).getText(0));
		assertEquals("09:05", again.items.get(1).getText(0));
	}

	@Test
	public void deleteModeRemovesTheClickedRowAndItsAlarm() {
		sp.edit().putBoolean("checkbox_schedule_enable", true).commit();
		// Mask 127 sets bits 0 to 6, so both schedules run on every weekday.
		putSchedule(0, 7, 0, 0, 0, 127);
		putSchedule(1, 6, 0, 0, 0, 127);
		ActivityController<ScheduleActivity> controller = open();
		// The pause arms the ticked schedules, and resume brings the screen back for the clicks
		// below.
		controller.pause().resume();
		assertEquals(1, alarms("alarm0").size());
		ScheduleActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.scheduleListView);

		// Position 1 is 07:00, which is schedule 0, because 06:00 sorts ahead of it.
		list.performItemClick(null, 1, 1);
		assertEquals("delete mode off removes nothing", 2, activity.items.size());

		activity.findViewById(R.id.delete_mode_button).performClick();
		list.performItemClick(null, 1, 1);
		assertEquals(1, activity.items.size());
		assertEquals("06:00", activity.items.get(0).getText(0));
		// The slot is kept and marked deleted and disabled rather than renumbered, so schedule 1
		// keeps its own alarm.
		assertTrue(sp.getBoolean("scheduleDeleted0", false));
		assertFalse(sp.getBoolean("scheduleEnable0", true));
		assertEquals(0, alarms("alarm0").size());
		assertEquals(1, alarms("alarm1").size());
	}

	@Test
	public void leavingStoresTheTicksAndArmsTickedRows() {
		sp.edit().putBoolean("checkbox_schedule_enable", true).commit();
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives today's bit among bits 0
		// to 6.
		putSchedule(0, 10, 0, 0, 0, 1 << (day(0, 0, 0).get(Calendar.DAY_OF_WEEK) - 1));
		putSchedule(1, 11, 0, 0, 0, 127);
		ActivityController<ScheduleActivity> controller = open();
		controller.pause().resume();
		assertEquals(1, alarms("alarm1").size());
		((CheckBox) row(controller.get(), 1).findViewById(R.id.row_checkbox)).performClick();
		controller.pause();

		assertFalse(sp.getBoolean("scheduleEnable1", true));
		assertTrue(sp.getBoolean("scheduleEnable0", false));
		assertEquals("unticked row's alarm is cancelled", 0, alarms("alarm1").size());
		List<ScheduledAlarm> armed = alarms("alarm0");
		assertEquals(1, armed.size());
		Intent intent = shadowOf(armed.get(0).operation).getSavedIntent();
		assertEquals(TimerReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals("0", intent.getStringExtra("timerRun"));
		// 10:00 has passed today, and today's weekday is the only one set: a week ahead.
		assertSameMinute(day(7, 10, 0), armed.get(0).triggerAtTime);
	}

	@Test
	public void holidayBitWithNoWeekdayPicksTheNearestFutureHoliday() {
		sp.edit().putBoolean("checkbox_schedule_enable", true).commit();
		// Only bit 7 is set, so no weekday applies and the alarm can fall only on a holiday.
		putSchedule(0, 9, 30, 0, 0, 1 << 7);
		// Day -1 is past, day 1 is disabled, day 2 is deleted and entry 5 has time -1, so day 3 is
		// the nearest valid holiday, ahead of day 10.
		putHoliday(0, day(10, 0, 0).getTimeInMillis(), false);
		putHoliday(1, day(3, 0, 0).getTimeInMillis(), false);
		putHoliday(2, day(-1, 0, 0).getTimeInMillis(), false);
		putHoliday(3, day(1, 0, 0).getTimeInMillis(), false);
		sp.edit().putBoolean("holidayEnable3", false).commit();
		putHoliday(4, day(2, 0, 0).getTimeInMillis(), false);
		sp.edit().putBoolean("holidayDeleted4", true).commit();
		putHoliday(5, -1, false);
		open().pause();

		assertSameMinute(day(3, 9, 30), alarms("alarm0").get(0).triggerAtTime);
	}

	@Test
	public void holidayButtonOpensTheHolidayScreen() {
		ScheduleActivity activity = open().get();
		activity.findViewById(R.id.holidayListButton).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(HolidaySettingActivity.class.getName(), started.getComponent().getClassName());
		// A non-null result shows that the package manager can resolve the holiday screen.
		assertNotNull(app.getPackageManager().resolveActivity(started, 0));
	}
}
