/*
 * Lets scheduled alarms reach the timer receiver and checks how it rewrites the enable and
 * set-type preferences, whether it starts the event service, and when it arms the next alarm. Each
 * scenario stores a schedule, arms it by pausing the schedule screen, fires the armed
 * PendingIntent and idles the main looper so the broadcast is delivered.
 */
package jp.Zenvidor.EventSound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TimerReceiverTest extends AppHarness {

	/** Arms schedule 0 from the schedule screen, then lets its alarm go off. */
	private void fireScheduleAlarm() throws Exception {
		sp.edit().putBoolean("checkbox_schedule_enable", true).commit();
		Robolectric.buildActivity(ScheduleActivity.class).setup().pause();
		alarms("alarm0").get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scheduleAlarmSwitchesTheSettingsAndArmsTheNextOne() throws Exception {
		sp.edit().putBoolean("checkbox_enable", true).putString("set_type", "ext2").commit();
		// The 1 in the fourth slot turns checkbox_enable off and the 2 in the fifth picks ext1, as
		// the asserts show; 127 covers every day.
		putSchedule(0, 8, 15, 1, 2, 127);
		fireScheduleAlarm();

		assertFalse(sp.getBoolean("checkbox_enable", true));
		assertEquals("ext1", sp.getString("set_type", null));
		assertFalse(EventService.enableService);
		assertEquals(EventService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, alarms("alarm0").size());
		// With every day set, the next alarm falls at the same time tomorrow.
		assertSameMinute(day(1, 8, 15), alarms("alarm0").get(0).triggerAtTime);
	}

	@Test
	public void settingsSetsAndEnableTypes() throws Exception {
		// Indexed by set type: 1 expects an empty string, 2 ext1 and 3 ext2, while 0 expects ext2,
		// the value already stored.
		String[] sets = {"ext2", "", "ext1", "ext2"};
		for (int setType = 0; setType < 4; setType++) {
			sp.edit().putBoolean("checkbox_enable", false).putString("set_type", "ext2").commit();
			putSchedule(0, 8, 15, 0, setType, 127);
			fireScheduleAlarm();
			assertTrue(sp.getBoolean("checkbox_enable", false));
			assertEquals(sets[setType], sp.getString("set_type", null));
		}
	}

	@Test
	public void notOnHolidaysChangesNothingOnAHolidayButArmsTheNextAlarm() throws Exception {
		sp.edit().putBoolean("checkbox_enable", true).commit();
		// Adding bit 8 to every day means not on holidays, and today is stored as a holiday.
		putSchedule(0, 8, 15, 1, 0, 127 | 1 << 8);
		putHoliday(0, day(0, 0, 0).getTimeInMillis(), false);
		fireScheduleAlarm();

		assertTrue(sp.getBoolean("checkbox_enable", false));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, alarms("alarm0").size());

		sp.edit().putBoolean("holidayEnable0", false).commit();
		fireScheduleAlarm();
		assertFalse("a disabled holiday does not count", sp.getBoolean("checkbox_enable", true));
	}

	@Test
	public void nextAlarmOnAHolidayKeepsTheScheduleTime() throws Exception {
		putSchedule(0, 14, 40, 0, 0, 1 << 7);
		putHoliday(0, day(0, 0, 0).getTimeInMillis(), false);
		// Builds the same intent the screen arms, with the index as a string extra and the alarm
		// name as its type, so the receiver runs without the screen.
		app.sendBroadcast(new Intent(app, TimerReceiver.class).putExtra("timerRun", "0").setType("alarm0"));
		shadowOf(Looper.getMainLooper()).idle();

		assertSameMinute(day(0, 14, 40), alarms("alarm0").get(0).triggerAtTime);
	}
}
