/*
 * Drives EventService through broadcasts, alarms and system state in Robolectric, then checks what
 * it did: notifications that carry the sound, the vibrator pattern, the notification stream
 * volume, the event log kept in preferences, and the alarms armed again. Each test first turns
 * events on through enable, then starts the service so that its receivers exist before anything is
 * sent. State-driven events such as battery level, network, wifi and call state are checked to
 * play only when the state changes after a first baseline.
 */
package jp.Zenvidor.EventSound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class EventServiceTest extends AppHarness {

	private AudioManager audio;
	private NotificationManager notifications;
	private Vibrator vibrator;

	@Before
	public void setUpDevices() {
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Master switch: with it off, no enabled event plays or logs, as
		// disabledEventOrServicePlaysAndLogsNothing shows.
		sp.edit().putBoolean("checkbox_enable", true).commit();
	}

	/** Turns on sound and vibration for the settings key in set type "", with these sliders. */
	private void enable(String key, int volume, int length, int vibration) {
		// For key K this writes Kenable, Ksound, Kvibration and soundConfigK1 to soundConfigK3,
		// read as volume, length and vibration sliders; with 5, 1 and 4 the hourly test expects
		// stream volume 5, a restore after about a second, and the pattern {0, 400}.
		sp.edit().putBoolean(key + "enable", true).putBoolean(key + "sound", true)
				.putBoolean(key + "vibration", true).putInt("soundConfig" + key + "1", volume)
				.putInt("soundConfig" + key + "2", length).putInt("soundConfig" + key + "3", vibration).commit();
	}

	/**
	 * The sound is played through a notification, so the live notification count stands for sounds
	 * playing; it drops back to zero once the length has passed.
	 */
	private int played() {
		return shadowOf(notifications).size();
	}

	/**
	 * True once any pattern has been recorded, whether or not the vibrator is still running.
	 */
	private boolean vibrated() {
		return shadowOf(vibrator).getPattern() != null;
	}

	@Test
	public void hourlyChimePlaysLogsAndIsArmedAgain() throws Exception {
		enable("EVENTSOUND_EVERY_HOUR", 5, 1, 4);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
		startEventService();
		// Starting the service already arms the hourly alarm; cancelling it means the alarm found
		// below is the one re-armed by handling the broadcast.
		cancelAlarms("EVENTSOUND_EVERY_HOUR");
		send(new Intent("EVENTSOUND_EVERY_HOUR"));

		assertEquals(1, played());
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
				shadowOf(notifications).getAllNotifications().get(0).sound);
		// Raised from the user's 2 to the volume slider's 5 while the sound plays.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertArrayEquals(new long[] {0, 400}, shadowOf(vibrator).getPattern());
		assertEquals("EVENTSOUND_EVERY_HOUR", sp.getString("event_log_action0", null));
		assertTrue(sp.getString("event_log_config0", "").contains("SE:true"));
		assertEquals(1, sp.getInt("logNum", 0));
		// AppHarness puts local time just after 12:00, so the next full hour is 13:00 today.
		assertSameMinute(day(0, 13, 0), alarms("EVENTSOUND_EVERY_HOUR").get(0).triggerAtTime);
		assertEquals("the alarm also restarts the service", EventService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The length slider was 1, so after 1.5 s the volume is back at 2 and the notification has
		// gone.
		Thread.sleep(1500);
		assertEquals("the volume is put back after the length", 2,
				audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(0, played());
	}

	@Test
	public void storedSoundAndVolumeTypes() {
		enable("EVENTSOUND_EVERY_HALF_HOUR", 5, 20, 4);
		// A stored URI under the bare key replaces the default notification sound; with
		// volume_type 1 the stream stays at the user's 3 instead of taking the slider's 5.
		sp.edit().putString("EVENTSOUND_EVERY_HALF_HOUR", "content://media/internal/audio/media/7")
				.putInt("EVENTSOUND_EVERY_HALF_HOURvolume_type", 1).commit();
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
		startEventService();
		send(new Intent("EVENTSOUND_EVERY_HALF_HOUR"));

		assertEquals("content://media/internal/audio/media/7",
				shadowOf(notifications).getAllNotifications().get(0).sound.toString());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(3, new EventService().getRoundUpInt(7, 5, 15));
	}

	@Test
	public void ringerModesHeadsetAndVibrationMannerOnly() {
		enable("android.intent.action.SCREEN_ON", 5, 20, 4);
		startEventService();

		// Silent mode gives neither sound nor vibration, but the event is still logged.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(0, played());
		assertFalse(vibrated());
		assertEquals("silent still logs", 1, sp.getInt("logNum", 0));

		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(0, played());
		assertTrue(vibrated());

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// A plugged headset (state 1) suppresses the sound, and manner-only vibration is left off
		// in normal ringer mode; vibrator.cancel makes isVibrating reflect only this send.
		sp.edit().putBoolean("android.intent.action.SCREEN_ONvibration_manner_only", true).commit();
		vibrator.cancel();
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals("a headset stops the sound", 0, played());
		assertFalse("manner only vibrates only in vibrate mode", shadowOf(vibrator).isVibrating());

		// Unplugging (state 0) lets the next screen-on event play again.
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(1, played());
	}

	@Test
	public void disabledEventOrServicePlaysAndLogsNothing() {
		enable("android.intent.action.SCREEN_OFF", 5, 20, 4);
		startEventService();
		// USER_PRESENT has no settings turned on, so it neither plays nor logs.
		send(new Intent(Intent.ACTION_USER_PRESENT));
		sp.edit().putBoolean("checkbox_enable", false).commit();
		// Restarted with the master switch off, the service ignores even the enabled SCREEN_OFF.
		startEventService();
		send(new Intent(Intent.ACTION_SCREEN_OFF));

		assertEquals(0, played());
		assertFalse(vibrated());
		assertEquals(0, sp.getInt("logNum", 0));
	}

	@Test
	public void logRingWrapsAfterSlot200() {
		enable("android.intent.action.SCREEN_ON", 5, 20, 4);
		// The entry is written at slot 200 and the next slot wraps to 0, so the log ring runs from
		// 0 to 200.
		sp.edit().putInt("logNum", 200).commit();
		startEventService();
		send(new Intent(Intent.ACTION_SCREEN_ON));

		assertEquals("android.intent.action.SCREEN_ON", sp.getString("event_log_action200", null));
		assertEquals(0, sp.getInt("logNum", -1));
	}

	@Test
	public void batteryPlaysOnlyOnAChangeOfLevel() {
		// Battery keys end with the level; the first reading only sets a baseline, a repeat of the
		// same level does nothing, and the drop to 49 plays and logs the key with its level.
		enable("android.intent.action.BATTERY_CHANGED50", 5, 20, 4);
		enable("android.intent.action.BATTERY_CHANGED49", 5, 20, 4);
		startEventService();
		battery(50);
		assertEquals("the first level is a baseline", 0, played());
		battery(50);
		assertEquals(0, played());
		battery(49);

		assertEquals(1, played());
		assertEquals("android.intent.action.BATTERY_CHANGED49", sp.getString("event_log_action0", null));
	}

	@Test
	public void networkTypeAndMobileSubtypePlayOnAChange() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		String action = ConnectivityManager.CONNECTIVITY_ACTION;
		enable(action + ConnectivityManager.TYPE_WIFI, 5, 20, 4);
		// Mobile keys add an underscore and the subtype, so EDGE at start is the baseline and the
		// change to LTE plays; the later change to wifi plays once and the repeated wifi broadcast
		// does not.
		enable(action + ConnectivityManager.TYPE_MOBILE + "_" + TelephonyManager.NETWORK_TYPE_LTE, 5, 20, 4);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, true));
		startEventService();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, true));
		send(new Intent(action));
		assertEquals(1, sp.getInt("logNum", 0));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true));
		send(new Intent(action));
		send(new Intent(action));

		assertEquals(2, sp.getInt("logNum", 0));
		assertEquals(action, sp.getString("event_log_action1", null));
	}

	@Test
	public void wifiStatesPlayOnAChangeAfterABaseline() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The first wifi state broadcast is a baseline; only after wifi is turned off does the
		// DISABLED key play.
		enable(WifiManager.WIFI_STATE_CHANGED_ACTION + WifiManager.WIFI_STATE_DISABLED, 5, 20, 4);
		enable(WifiManager.NETWORK_STATE_CHANGED_ACTION + NetworkInfo.State.CONNECTED, 5, 20, 4);
		startEventService();
		Intent wifiState = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
		send(wifiState);
		wifi.setWifiEnabled(false);
		send(wifiState);
		assertEquals(1, sp.getInt("logNum", 0));

		Intent network = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// The first CONNECTED is a baseline, DISCONNECTED has no enabled key, and the return to
		// CONNECTED plays, bringing the log count to 2.
		NetworkInfo.DetailedState[] states = {NetworkInfo.DetailedState.CONNECTED,
				NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.DetailedState.CONNECTED};
		for (NetworkInfo.DetailedState state : states) {
			send(network.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state,
					ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED)));
		}
		assertEquals("the first state is a baseline", 2, sp.getInt("logNum", 0));
		assertEquals(WifiManager.NETWORK_STATE_CHANGED_ACTION, sp.getString("event_log_action1", null));
	}

	@Test
	public void callAndBluetoothStatesAppendTheirState() {
		enable("EVENTSOUND_CALL_STATE" + TelephonyManager.CALL_STATE_RINGING, 5, 20, 4);
		String bluetooth = BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED;
		enable(bluetooth + BluetoothAdapter.STATE_CONNECTED, 5, 20, 4);
		startEventService();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Call state reaches the service through TelephonyManager rather than a broadcast, so the
		// looper is run to deliver it; the log keeps the bare prefix while the settings key has
		// the state appended.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("EVENTSOUND_CALL_STATE", sp.getString("event_log_action0", null));

		send(new Intent(bluetooth)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
		assertEquals(bluetooth, sp.getString("event_log_action1", null));
		assertEquals(2, sp.getInt("logNum", 0));
	}

	@Test
	public void resetReceiverArmsAlarmsStartsTheServiceAndPlaysTheBootSound() throws Exception {
		// Boot runs the reset receiver, which plays the boot sound, starts the service and arms
		// the hourly, half-hourly and schedule alarms; the schedule marked deleted gets no alarm.
		enable(Intent.ACTION_BOOT_COMPLETED, 5, 20, 4);
		sp.edit().putBoolean("checkbox_schedule_enable", true).commit();
		putSchedule(0, 10, 0, 0, 0, 127);
		putSchedule(1, 10, 0, 0, 0, 127);
		sp.edit().putBoolean("scheduleDeleted1", true).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertEquals(1, played());
		assertEquals(1, alarms("alarm0").size());
		assertEquals(0, alarms("alarm1").size());
		assertEquals(1, alarms("EVENTSOUND_EVERY_HOUR").size());
		assertEquals(1, alarms("EVENTSOUND_EVERY_HALF_HOUR").size());
		assertEquals(EventService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		String keepAlive = "EVENTSOUND_KEEP_SERVICE_MYSELF";
		cancelAlarms(keepAlive);
		// Robolectric registers manifest receivers without their data schemes, so the update is
		// delivered to the receiver that the package manager resolves for it.
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
		send(replaced.setClassName(app, app.getPackageManager().queryBroadcastReceivers(replaced, 0)
				.get(0).activityInfo.name));
		assertEquals(1, alarms(keepAlive).size());
		// Firing the saved keep-alive intent after cancelling it shows that the single alarm left
		// was armed by that firing.
		PendingIntent keep = alarms(keepAlive).get(0).operation;
		cancelAlarms(keepAlive);
		keep.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("the keep-alive alarm re-arms itself", 1, alarms(keepAlive).size());
	}
}
