package jp.Zenvidor.EventSound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The app inside Robolectric, with local time put just after noon so that no test meets midnight,
 * and the "PrefrencesFile" preferences that every part reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	static final long DAY = 24 * 60 * 60 * 1000L;

	Application app;
	SharedPreferences sp;
	private TimeZone zone;

	@Before
	public void setUpApp() {
		zone = TimeZone.getDefault();
		// toNoon is the offset that moves the current UTC time of day to 12:00, between -12 h and
		// +12 h.
		long toNoon = DAY / 2 - System.currentTimeMillis() % DAY;
		// Floored to whole minutes, then one minute added, so local time lands after noon by at
		// most a minute. Example: 03:00:30 UTC gives toNoon 8 h 59 m 30 s, an offset of 9 h, and a
		// local time of 12:00:30.
		TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorDiv(toNoon, 60000) * 60000 + 60000), "noon"));
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("PrefrencesFile", Context.MODE_PRIVATE);
		// headsetPlugged is static and outlives a test, so each test starts with the headset out.
		EventService.headsetPlugged = false;
	}

	@After
	public void restoreZone() {
		// The default zone is process-wide and is put back so that later tests see the real one.
		TimeZone.setDefault(zone);
	}

	/** Today, or days later, at the given time with seconds cleared. */
	static Calendar day(int days, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/** The app's alarms keep the milliseconds of the moment they were armed. */
	static void assertSameMinute(Calendar expected, long actual) {
		// Compares whole minutes since the epoch, so an alarm at 13:00:00.750 matches an expected
		// 13:00.
		assertEquals(expected.getTimeInMillis() / 60000, actual / 60000);
	}

	/** Stores a schedule under index num as ScheduleActivity does. */
	void putSchedule(int num, int hour, int minute, int enableType, int setType, int dayOfWeekType) {
		sp.edit().putBoolean("scheduleEnable" + num, true).putInt("scheduleStartHour" + num, hour)
				.putInt("scheduleStartMinute" + num, minute).putInt("scheduleEnableType" + num, enableType)
				.putInt("scheduleSetType" + num, setType).putInt("scheduleDayOfWeekType" + num, dayOfWeekType)
				.putInt("maxNum", Math.max(num + 1, sp.getInt("maxNum", 0))).commit();
	}

	/** Stores an enabled holiday under index num at the given time. */
	void putHoliday(int num, long time, boolean makeup) {
		sp.edit().putLong("holidayTime" + num, time).putBoolean("holidayEnable" + num, true)
				.putBoolean("makeupHoliday" + num, makeup)
				.putInt("holidayMaxNum", Math.max(num + 1, sp.getInt("holidayMaxNum", 0))).commit();
	}

	List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The armed alarms whose intent has this action, or for TimerReceiver this type. */
	List<ScheduledAlarm> alarms(String actionOrType) {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (actionOrType.equals(intent.getAction()) || actionOrType.equals(intent.getType())) {
				found.add(alarm);
			}
		}
		return found;
	}

	/** Sends a broadcast and runs the main looper until its receivers are done. */
	void send(Intent intent) {
		app.sendBroadcast(intent);
		// Idling runs the queued main-looper work, so the receivers have finished when this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The battery's sticky broadcast, which EventService also reads its level from. */
	void battery(int level) {
		// Sticky, so a receiver registered later still gets the last level.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Cancels the armed alarms with this action or type, so that a test sees them armed again. */
	void cancelAlarms(String actionOrType) {
		for (ScheduledAlarm alarm : alarms(actionOrType)) {
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}
	}

	/** Starts EventService as Android does: onCreate, then onStart, before its broadcasts run. */
	static EventService startEventService() {
		ServiceController<EventService> controller = Robolectric.buildService(EventService.class);
		// onCreate runs before the start command, so the service is set up when it handles the
		// start.
		controller.get().onCreate();
		controller.startCommand(0, 1);
		return controller.get();
	}
}
