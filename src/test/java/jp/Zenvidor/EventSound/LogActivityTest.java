/*
 * Fills the event log through EventService or by writing its ring slots directly, then checks the
 * list that LogActivity shows and the report mail it sends. The list runs newest first, walking
 * the ring backwards from the slot after the last one written, and every loggable action needs a
 * string resource to name it.
 */
package jp.Zenvidor.EventSound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogActivityTest extends AppHarness {

	@Test
	public void listsLoggedEventsNewestFirstAndMailsTheReport() {
		// No sliders are set; only enabling matters here, since the test checks the log.
		sp.edit().putBoolean("checkbox_enable", true).putBoolean("EVENTSOUND_EVERY_HOURenable", true)
				.putBoolean("android.intent.action.BATTERY_CHANGED49enable", true).commit();
		startEventService();
		send(new Intent("EVENTSOUND_EVERY_HOUR"));
		// Level 50 is only the baseline, so just the drop to 49 is logged.
		battery(50);
		battery(49);
		LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();

		// Newest first: the battery entry, then the hourly chime.
		assertEquals(2, activity.items.size());
		assertEquals("Battery 49%", activity.items.get(0).getText(1));
		assertEquals("Every hour", activity.items.get(1).getText(1));

		activity.findViewById(R.id.report_button).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("Report:EventSound", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// Each report entry is a number, the row's first line, then a tab with the event name and
		// two tabs before the rest.
		assertTrue(text.startsWith("1. " + activity.items.get(0).getText(0) + "\n\tBattery 49%\n\t\t"));
		assertTrue(text.contains("\n\n2. " + activity.items.get(1).getText(0) + "\n\tEvery hour\n"));
		assertTrue(text.contains("\nMODEL:"));
	}

	@Test
	public void everyLoggableEventHasItsName() {
		EventService service = startEventService();
		for (String action : service.actions) {
			// These two are skipped because their names come with a suffix: battery has one string
			// per level from 0 to 100, checked below.
			if (action.equals(Intent.ACTION_BATTERY_CHANGED) || action.equals(Intent.ACTION_HEADSET_PLUG)) {
				continue;
			}
			assertNotEquals(action, 0, app.getResources().getIdentifier(action, "string", app.getPackageName()));
		}
		for (int level = 0; level <= 100; level++) {
			assertNotEquals(0, app.getResources().getIdentifier(
					Intent.ACTION_BATTERY_CHANGED + level, "string", app.getPackageName()));
		}
	}

	@Test
	public void walksTheLogRingBackwardsFromTheNextSlot() {
		String[] slots = {"0", "200", "5"};
		for (String slot : slots) {
			sp.edit().putLong("event_log_time" + slot, 1000L).putString("event_log_config" + slot, slot)
					.putString("event_log_action" + slot, "EVENTSOUND_EVERY_HOUR").commit();
		}
		// With logNum 1 the walk starts at slot 0, wraps to 200 and then reaches 5, skipping the
		// empty slots in between; the third text line shows each slot's stored config.
		sp.edit().putInt("logNum", 1).commit();
		LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();

		assertEquals(3, activity.items.size());
		for (int i = 0; i < slots.length; i++) {
			assertEquals(slots[i], activity.items.get(i).getText(2));
		}
	}
}
