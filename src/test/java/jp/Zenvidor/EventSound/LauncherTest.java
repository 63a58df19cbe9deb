/*
 * Checks that the launcher lists only the log and schedule screens, and that the schedule screen
 * opens with its pickers and day buttons set up.
 */
package jp.Zenvidor.EventSound;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Set;
import java.util.TreeSet;

public class LauncherTest extends AppHarness {

	@Test
	public void launcherOpensTheScheduleAndLogScreens() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// A TreeSet sorts the names, so the expected string does not depend on the order the
		// package manager returns.
		Set<String> names = new TreeSet<String>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			names.add(info.activityInfo.name);
		}
		assertEquals("[" + LogActivity.class.getName() + ", " + ScheduleActivity.class.getName() + "]",
				names.toString());

		ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
		assertEquals(23, ((NumberPicker) schedule.findViewById(R.id.hourPicker)).getMaxValue());
		assertEquals(59, ((NumberPicker) schedule.findViewById(R.id.minutePicker)).getMaxValue());
		// Index 8 of the day buttons is the skip-holidays button.
		assertEquals("Skip holidays", schedule.dayOfWeekButton[8].getText().toString());
		Robolectric.buildActivity(LogActivity.class).setup();
	}
}
