/*
 * Plays a notification sound and/or vibrates when selected device events happen: alarm ticks,
 * screen and power changes, battery percentage, call state, Bluetooth, network and Wi-Fi changes.
 * onCreate registers one receiver for every action in the list, arms the alarms and turns
 * phone-state callbacks into broadcasts. onStart loads the preferences and the on/off switch, and
 * the receiver reads both. The receiver converts each event into a settings key and passes it to
 * runAction. runAction then calls runSound and runVibration, which read per-key volume, duration
 * and vibration settings. State-change events are compared with the previously seen value held in
 * the pre* fields, and each event that runs is appended to a ring log kept in the same
 * preferences.
 */
package jp.Zenvidor.EventSound;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

public class EventService extends Service {

	/**
	 * These custom action strings name broadcasts that this service sends to itself, through
	 * alarms or the phone listener. Like every action, each one is also used as the leading part
	 * of its settings keys.
	 */
	private static final String EVENTSOUND_EVERY_HOUR_ACTION =
			"EVENTSOUND_EVERY_HOUR";

	private static final String EVENTSOUND_EVERY_HALF_HOUR_ACTION =
			"EVENTSOUND_EVERY_HALF_HOUR";

	private static final String EVENTSOUND_CALL_STATE_ACTION =
			"EVENTSOUND_CALL_STATE";

	/**
	 * These numbers go into keys of the form "soundConfig" + action + id + type. Id 1 is the
	 * notification volume, id 2 is the sound duration in half-second units, and id 3 is the
	 * vibration length in units of 100 ms.
	 */
	static int SEEKBAR1ID = 1;
	static int SEEKBAR2ID = 2;
	static int SEEKBAR3ID = 3;

	private static final String EVENTSOUND_KEEP_SERVICE_MYSELF_ACTION = "EVENTSOUND_KEEP_SERVICE_MYSELF";

	private static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";
	/**
	 * This list sets which actions onCreate registers filters for and which actions onReceive will
	 * handle.
	 */
	ArrayList<String> actions;
	private static final int NOTIFICATION_ID = 266484;
	private static final int NOTIFICATION_SOUND_ID = 266485;
	private static final int NOTIFICATION_VIBRATION_ID = 266485;

	private String path;
	/**
	 * Copied from "checkbox_enable" in onStart. While it is false, onReceive ignores every event.
	 */
	public static Boolean enableService = false;
	/**
	 * Updated from ACTION_HEADSET_PLUG. While it is true, runSound does nothing, but vibration
	 * still runs.
	 */
	public static Boolean headsetPlugged = false;
	AudioManager audio;
	private MediaPlayer mp;
	private Vibrator vib;
	NotificationManager notificationManager;

	SharedPreferences sp;

	int soundCount = 0;

	/**
	 * A value of -10 means no reading has been taken yet. The first event of each kind therefore
	 * only records a baseline and never runs an action.
	 */
	int preWifiState = -10;
	int preNetworkState = -10;
	int preMobileNetworkState = -10;
	int preCallState = -10;
	/**
	 * UNKNOWN works as the no-reading-yet marker for Wi-Fi connection state, in the same way that
	 * -10 does for the int fields.
	 */
	NetworkInfo.State preWifiNetworkState = NetworkInfo.State.UNKNOWN;

	/**
	 * Holds the notification stream volume saved when the first of several overlapping sounds
	 * starts, so it can be restored when the last one ends.
	 */
	private int preNotificationVolume = 0;
	/**
	 * Counts the sounds currently playing. Its value after incrementing also serves as the
	 * notification id.
	 */
	int notificationCount = 0;
	int preBatteryLevel = -10;
	/**
	 * Re-read from "set_type" on every broadcast and passed to runAction as the type suffix of
	 * each settings key.
	 */
	String setType = "";
	/** The settings key, event name plus state suffix, that runAction last ran; the log reads it. */
	String runActionName = "";
	/**
	 * Kept in a field so onDestroy can unregister the same listener.
	 */
	PhoneStateListener listener;

	/**
	 * Returns true whenever the event's enable flag is set, even if the ringer mode plays nothing.
	 * In normal mode both sound and vibration are tried, in vibrate mode only vibration, and in
	 * silent mode neither. The caller writes a log entry on true.
	 */
	public boolean runAction(String actionName, String type) {
		boolean enable = sp.getBoolean(actionName + type + "enable", false);
		// This is assigned before the enable check, so it also changes for disabled events. The
		// log only reads it after a true result.
		runActionName = actionName;

		if (enable) {
			if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT &&
					audio.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
				runSound(actionName, type);
			}
			if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				runVibration(actionName, type);
			}
		} else {
			return false;
		}

		return true;
	}

	public void runSound(final String actionName, final String type) {
		// The sound flag defaults to true, while the enable and vibration flags default to false.
		boolean enable = sp.getBoolean(actionName + type + "sound", true);

		if (enable && !headsetPlugged) {
			MyLog.v(this, "runSound", "runSound:"+actionName + type);
			// This cancels every notification this app has posted, including sounds still playing
			// from earlier events, before the new one starts.
			notificationManager.cancelAll();
			audio = (AudioManager) getSystemService(AUDIO_SERVICE);

			final int notificationid;
			// Both this block and the timer threads change the counter, so they lock on the
			// service. For example, the first sound saves the current volume (say 5) and gets id
			// 1. An overlapping second sound gets id 2 and leaves the saved 5 untouched.
			synchronized (this) {
				if (notificationCount++ == 0) {
					preNotificationVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				}
				notificationid = notificationCount;
			}

			// Volume type 0 uses the fixed level from seekbar 1, with a default of 1. Type 1 keeps
			// the current level. Type 2 scales the music volume to the notification range and
			// rounds up: music 7 of 15 with a notification maximum of 7 gives 49/15 = 3.27, which
			// becomes 4.
			if (sp.getInt(actionName + setType + "volume_type", 0) == 0) {
				audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
						sp.getInt("soundConfig"+actionName+SEEKBAR1ID+type,1),
						0);
			} else if (sp.getInt(actionName + setType + "volume_type", 0) == 1) {
				audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
						audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
						0);
			} else if (sp.getInt(actionName + setType + "volume_type", 0) == 2) {
				audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
						getRoundUpInt(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
								audio.getStreamVolume(AudioManager.STREAM_MUSIC),
								audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
								0);
			}

			// The notification carries only a sound. Posting it plays the sound, and cancelling it
			// later stops it.
			Notification notificationSound = new Notification();

			// The key actionName + type holds a sound URI string. If it is absent, the system
			// default notification sound is used.
			Uri uri = Uri.parse(sp.getString(actionName + type,
							RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
			notificationSound.sound = uri;

			notificationManager.notify(notificationid, notificationSound);

			// The timer thread sleeps for seekbar 2 × 500 ms (default 2 gives 1000 ms) and then
			// cancels this notification. Whichever thread brings the count back to zero restores
			// the saved volume.
			Thread thread = new Thread(new Runnable() {
				public void run(){
					try {
						Thread.sleep(sp.getInt("soundConfig"+actionName+SEEKBAR2ID+type,2)*500);
						synchronized (EventService.this) {
							notificationCount--;
							notificationManager.cancel(notificationid);
							if (notificationCount == 0) {
								audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, preNotificationVolume, 0);
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});

			thread.start();
		}
	}

	public void runVibration(String actionName, String type) {
		boolean enable = sp.getBoolean(actionName + type + "vibration", false);
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Vibration happens when it is enabled and either the "manner only" option is off, or that
		// option is on and the ringer is in vibrate mode.
		if (enable && (!sp.getBoolean(actionName + type
				+ "vibration_manner_only", false) || (sp.getBoolean(actionName + type
						+ "vibration_manner_only", false) && (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)))) {

			// The pattern is a 0 ms delay followed by one pulse of seekbar 3 × 100 ms (default 3
			// gives 300 ms). A repeat index of -1 means it plays once.
			long pattern[] = {0, 300};

			pattern[1] = sp.getInt("soundConfig"+actionName+SEEKBAR3ID+type,3)*100;

			vib.vibrate(pattern, -1);
		}
	}


	public int getBatteryLevel() {
		// Registering with a null receiver only returns the sticky battery intent; nothing stays
		// registered. The percentage uses integer division, so level 37 on a scale of 50 gives 74.
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		return ((level * 100) / scale);
	}

	/**
	 * Arms a one-shot wakeup alarm for the start of the next hour, so 14:20:45 becomes 15:00:00.
	 * onReceive re-arms it after each firing. The three alarms share request code 0 but use
	 * different actions, so their PendingIntents stay distinct.
	 */
	public void setEveryHourAlarm() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR_OF_DAY, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		Intent everyHourIntent = new Intent();
		everyHourIntent.putExtra("eventnum1", 1);
		everyHourIntent.setAction(EVENTSOUND_EVERY_HOUR_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
				0,
				everyHourIntent,
				0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Arms a one-shot alarm for the next half past the hour: 14:10 gives 14:30, while 14:30 and
	 * 14:45 both give 15:30.
	 */
	public void setEveryHalfHourAlarm() {
		Calendar cal = Calendar.getInstance();
		if (cal.get(Calendar.MINUTE) >= 30) {
			cal.add(Calendar.HOUR_OF_DAY, 1);
		}
		cal.set(Calendar.MINUTE, 30);
		cal.set(Calendar.SECOND, 0);
		Intent everyHalfHourIntent = new Intent();
		everyHalfHourIntent.putExtra("eventnum2", 2);
		everyHalfHourIntent.setAction(EVENTSOUND_EVERY_HALF_HOUR_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
				0,
				everyHalfHourIntent,
				0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Arms a one-shot wakeup alarm 15 minutes from now, with the seconds set to zero.
	 */
	public void setKeepServiceAlarm() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 15);
		cal.set(Calendar.SECOND, 0);
		Intent keepServiceIntent = new Intent();
		keepServiceIntent.putExtra("eventnum0", 0);
		keepServiceIntent.setAction(EVENTSOUND_KEEP_SERVICE_MYSELF_ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
				0,
				keepServiceIntent,
				0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mp = new MediaPlayer();
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		actions = new ArrayList<String>();
		actions.add(EVENTSOUND_EVERY_HOUR_ACTION);
		actions.add(EVENTSOUND_EVERY_HALF_HOUR_ACTION);
		actions.add(EVENTSOUND_CALL_STATE_ACTION);
		actions.add(Intent.ACTION_SCREEN_ON);
		actions.add(Intent.ACTION_SCREEN_OFF);
		actions.add(Intent.ACTION_USER_PRESENT);
		actions.add(Intent.ACTION_BATTERY_CHANGED);
		actions.add(Intent.ACTION_POWER_CONNECTED);
		actions.add(Intent.ACTION_POWER_DISCONNECTED);
		actions.add(Intent.ACTION_BOOT_COMPLETED);
		actions.add(Intent.ACTION_SHUTDOWN);
		actions.add(Intent.ACTION_PACKAGE_REPLACED);
		actions.add(Intent.ACTION_HEADSET_PLUG);
		// The Bluetooth connection-state action is only added on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			actions.add(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		}

		actions.add(ConnectivityManager.CONNECTIVITY_ACTION);
		actions.add(WifiManager.WIFI_STATE_CHANGED_ACTION);
		actions.add(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		// Each action gets its own filter, and all filters are registered with the same receiver.
		for (int i=0;i<actions.size();i++) {
			IntentFilter iFilter = new IntentFilter(actions.get(i));
			if(actions.get(i).equals(Intent.ACTION_NEW_OUTGOING_CALL)){
				iFilter.setPriority(Integer.MAX_VALUE);
			}

			// Package broadcasts carry a package: data URI, so the filter must declare that scheme
			// or it will not match.
			if( actions.get(i).equals(Intent.ACTION_PACKAGE_REPLACED)
					| actions.get(i).equals(Intent.ACTION_PACKAGE_ADDED)){
				iFilter.addDataScheme("package");
			}
			registerReceiver(mybroadcast, iFilter);
		}

		// The alarms are armed again every time the service is created.
		setEveryHourAlarm();
		setEveryHalfHourAlarm();
		setKeepServiceAlarm();


		// Records the current network type and subtype as a baseline, so the first connectivity
		// broadcast can be compared with it. If there is no active network, both values stay at
		// -10.
		ConnectivityManager cm =
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo nInfo = cm.getActiveNetworkInfo(); 

		if (nInfo != null) {
			preNetworkState = nInfo.getType();
			preMobileNetworkState = nInfo.getSubtype();
		}

		TelephonyManager telephonyManager = 
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Call-state callbacks are turned into this service's own broadcast, with the state as an
		// int extra under the action name. Call events then go through the same receiver path as
		// every other event.
		listener = new PhoneStateListener() 
		{
			public void onCallStateChanged(int state, String incomingNumber) {
				Intent i = new Intent();
				i.setAction(EVENTSOUND_CALL_STATE_ACTION);
				i.putExtra(EVENTSOUND_CALL_STATE_ACTION, state);
				sendOrderedBroadcast(i, null);
			}
		};
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);


		MyLog.v(this, "EventService", "onCreate");
	}

	/**
	 * Handles every registered action. onReceive reads sp before checking enableService, so it
	 * depends on onStart having assigned sp.
	 */
	BroadcastReceiver mybroadcast = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Boolean ranAction = false;
			String action = intent.getAction();

			// Re-read on every broadcast, so a change to the settings set applies without
			// restarting the service.
			setType = sp.getString("set_type","");

			if (enableService && !action.equals("")) {
				MyLog.v(context, "action", "action:" + action);
				// Every branch ends with break, so each broadcast is handled once by its matching
				// branch.
				for (int i=0;i<actions.size();i++) {
					if (action.equals(actions.get(i))){
						// The settings key is the action plus the state. Bluetooth states other
						// than connected and disconnected run nothing.
						if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
							int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
							if( state == BluetoothAdapter.STATE_CONNECTED )
							{
								ranAction = runAction(action+state, setType);
							}
							else
							if( state == BluetoothAdapter.STATE_DISCONNECTED )
							{
								ranAction = runAction(action+state, setType);
							}
							break;
						}
						else
						if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
							ConnectivityManager cm =
									(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
							NetworkInfo nInfo = cm.getActiveNetworkInfo(); 

							// An action runs only when the network type changes and an earlier
							// reading exists. The key is the action plus the type number, for
							// example the action followed by 1 for Wi-Fi.
							if (nInfo != null) {
								if (nInfo.getType() == ConnectivityManager.TYPE_MOBILE && preNetworkState != ConnectivityManager.TYPE_MOBILE && preNetworkState != -10) {
									ranAction = runAction(action+ConnectivityManager.TYPE_MOBILE, setType);
								} else if (nInfo.getType() == ConnectivityManager.TYPE_WIFI && preNetworkState != ConnectivityManager.TYPE_WIFI && preNetworkState != -10) {
									ranAction = runAction(action+ConnectivityManager.TYPE_WIFI, setType);
								} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && nInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH && preNetworkState != ConnectivityManager.TYPE_BLUETOOTH && preNetworkState != -10 ) {
									ranAction = runAction(action+ConnectivityManager.TYPE_BLUETOOTH, setType);
								} else if (nInfo.getType() == ConnectivityManager.TYPE_WIMAX&& preNetworkState != ConnectivityManager.TYPE_WIMAX && preNetworkState != -10 ) {
									ranAction = runAction(action + ConnectivityManager.TYPE_WIMAX, setType);
								}

								preNetworkState = nInfo.getType();

								// The key for a mobile subtype is the action + TYPE_MOBILE + "_" +
								// subtype, so LTE gives the action followed by "0_13". Subtypes
								// not listed here only update the baseline.
								if (nInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
									if (nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE &&
											preMobileNetworkState != TelephonyManager.NETWORK_TYPE_EDGE &&
											preMobileNetworkState != -10){
										ranAction = runAction(action + ConnectivityManager.TYPE_MOBILE + "_" +
												TelephonyManager.NETWORK_TYPE_EDGE, setType);
									} else if (nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS &&
											preMobileNetworkState != TelephonyManager.NETWORK_TYPE_GPRS &&
											preMobileNetworkState != -10){
										ranAction = runAction(action + ConnectivityManager.TYPE_MOBILE + "_" +
												TelephonyManager.NETWORK_TYPE_GPRS, setType);
									} else if (nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA &&
											preMobileNetworkState != TelephonyManager.NETWORK_TYPE_CDMA &&
											preMobileNetworkState != -10){
										ranAction = runAction(action + ConnectivityManager.TYPE_MOBILE + "_" +
												TelephonyManager.NETWORK_TYPE_CDMA, setType);
									} else if (nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EHRPD &&
											preMobileNetworkState != TelephonyManager.NETWORK_TYPE_EHRPD &&
											preMobileNetworkState != -10){
										ranAction = runAction(action + ConnectivityManager.TYPE_MOBILE + "_" +
												TelephonyManager.NETWORK_TYPE_EHRPD, setType);
									} else if (nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA &&
											preMobileNetworkState != TelephonyManager.NETWORK_TYPE_HSDPA
											&& preMobileNetworkState != -10){
										ranAction = runAction(action + ConnectivityManager.TYPE_MOBILE + "_" +
												TelephonyManager.NETWORK_TYPE_HSDPA, setType);
									} else 	if (nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_HSPA &&
											preMobileNetworkState != TelephonyManager.NETWORK_TYPE_HSPA
											&& preMobileNetworkState != -10) {
										ranAction = runAction(action + ConnectivityManager.TYPE_MOBILE + "_" +
												TelephonyManager.NETWORK_TYPE_HSPA, setType);
									} else if (nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_HSPAP &&
											preMobileNetworkState != TelephonyManager.NETWORK_TYPE_HSPAP
											&& preMobileNetworkState != -10) {
										ranAction = runAction(action + ConnectivityManager.TYPE_MOBILE + "_" +
												TelephonyManager.NETWORK_TYPE_HSPAP, setType);
									} else if (nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_HSUPA &&
											preMobileNetworkState != TelephonyManager.NETWORK_TYPE_HSUPA &&
											preMobileNetworkState != -10){
										ranAction = runAction(action + ConnectivityManager.TYPE_MOBILE + "_" +
												TelephonyManager.NETWORK_TYPE_HSUPA, setType);
									} else if (nInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE &&
											preMobileNetworkState != TelephonyManager.NETWORK_TYPE_LTE &&
											preMobileNetworkState != -10){
										ranAction = runAction(action + ConnectivityManager.TYPE_MOBILE + "_" +
												TelephonyManager.NETWORK_TYPE_LTE , setType);
									}
									preMobileNetworkState = nInfo.getSubtype();
								}
							}else {
								// This value differs from -10, so the next connection counts as a
								// change and can run an action.
								preNetworkState = -5;
								preMobileNetworkState = -5;
							}

							break;
						}
						else
						if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
							WifiManager wm =
									(WifiManager)getSystemService(Context.WIFI_SERVICE); 

							// Only changes into ENABLED or DISABLED run an action. Intermediate
							// states update the baseline, so DISABLED, then ENABLING, then ENABLED
							// fires once, when ENABLED arrives.
							if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED &&
									preWifiState != WifiManager.WIFI_STATE_ENABLED &&
									preWifiState != -10) {
								ranAction = runAction(action + wm.getWifiState(), setType);
							} else if (wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED &&
									preWifiState != WifiManager.WIFI_STATE_DISABLED &&
									preWifiState != -10 ) {
								ranAction = runAction(action + wm.getWifiState(), setType);
							}

							preWifiState = wm.getWifiState();
							break;
						}
						else
						if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
							// Only changes into CONNECTED or DISCONNECTED are handled. The key
							// ends with the enum name. Other states are neither run nor recorded.
							Bundle extras = intent.getExtras();
							if (extras != null) {
								NetworkInfo nwInfo = extras.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
								if (nwInfo != null) {
									if (nwInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
										if (preWifiNetworkState != NetworkInfo.State.CONNECTED) {
											if (preWifiNetworkState != NetworkInfo.State.UNKNOWN) {
												ranAction = runAction(action + NetworkInfo.State.CONNECTED, setType);
											}
											preWifiNetworkState = NetworkInfo.State.CONNECTED;
										}
									} else if (nwInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
										if (preWifiNetworkState != NetworkInfo.State.DISCONNECTED) {
											if (preWifiNetworkState != NetworkInfo.State.UNKNOWN) {
												ranAction = runAction(action + NetworkInfo.State.DISCONNECTED, setType);
											}
											preWifiNetworkState = NetworkInfo.State.DISCONNECTED;
										}
									}
								}
							}
							break;

						}
						else if  (action.equals(Intent.ACTION_BATTERY_CHANGED)){

							// The percentage is appended to the action, so the key and the log
							// entry name the level, for example the action followed by 74.
							// Broadcasts that leave the percentage unchanged run nothing.
							int batteryLevel = getBatteryLevel();
							action = action + batteryLevel;

							if (preBatteryLevel != batteryLevel &&
									preBatteryLevel != -10){
								ranAction = runAction(action, setType);
							}

							preBatteryLevel = batteryLevel;
							break;
						}
						else
						if (action.equals(EVENTSOUND_EVERY_HOUR_ACTION)){
							// Alarms set with set() fire only once, so each one is re-armed right
							// after it runs.
							ranAction = runAction(action, setType);
							setEveryHourAlarm();
							break;
						}
						else
						if (action.equals(EVENTSOUND_EVERY_HALF_HOUR_ACTION)){
							ranAction = runAction(action, setType);
							setEveryHalfHourAlarm();

							break;
						}
						else if (action.equals(EVENTSOUND_CALL_STATE_ACTION)) {
							// The state comes from the extra added by the phone listener, and the
							// key is the action plus that state.
							int state = intent.getExtras().getInt(EVENTSOUND_CALL_STATE_ACTION);

							if (preCallState != state && preCallState != -10) {
								ranAction = runAction(action+state, setType);
							}

							preCallState = state;

							break;

						}
						else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
							// A "state" extra of 1 means the headset is plugged in. This event
							// only updates the flag and never runs an action.
							EventService.headsetPlugged = (intent.getIntExtra("state", 0) == 1);
							break;
						}
						else
						{
							// All other actions, such as screen, power, boot, shutdown and package
							// replacement, use the action string alone as the key.
							ranAction = runAction(action, setType);
							break;
						}
					}
				}
			}

			// Each entry stores a time, an action and a config summary under keys suffixed with
			// its slot number. Slots run from 0 to 200 inclusive, so after writing slot 200 the
			// next entry goes to slot 0.
			if( ranAction ){
				int logNum = sp.getInt("logNum", 0);

				SharedPreferences.Editor edit = sp.edit();

				edit.putLong("event_log_time" + logNum, 
						System.currentTimeMillis());
				edit.putString("event_log_action" + logNum,
						action);
				// The summary holds the set type, SE (sound flag), SV (volume setting), NV
				// (current notification volume), RM (ringer mode), SL (duration setting), VE
				// (vibration flag) and VL (vibration length setting).
				edit.putString("event_log_config" + logNum,
						setType + 
						" "+
						"SE:" + 
						sp.getBoolean(runActionName + setType + "sound", false )+ 
						" "+
						"SV" +
						sp.getInt("soundConfig"+runActionName+SEEKBAR1ID+setType,1) + 
						" "+
						"NV" + 
						audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)+ 
						" "+
						"RM:" + 
						audio.getRingerMode() + 
						" "+
						"SL:" +
						sp.getInt("soundConfig"+runActionName+SEEKBAR2ID+setType,2) + 
						" "+
						"VE:" +
						sp.getBoolean(runActionName + setType + "vibration", false ) + 
						" "+
						"VL:" +
						sp.getInt("soundConfig"+runActionName+SEEKBAR3ID+setType,3)
						);

				// The log is a ring buffer: wrap around once the slot index passes 200
				int nextLogNum = logNum + 1;

				if (logNum >= 200) {
					nextLogNum = 0;
				}

				edit.putInt("logNum",nextLogNum);

				// commit writes synchronously, so the stored index is updated before the next
				// broadcast reads it.
				edit.commit();
			}
		}
	};


	@Override
	public void onStart(Intent intent, int startId) {
		// On Honeycomb and later, MODE_MULTI_PROCESS is used so that values written by another
		// process are picked up. Each startService call re-reads the enable switch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			sp = getSharedPreferences(PREFERRENCES_FILE_NAME, Context.MODE_MULTI_PROCESS);
		}else {
			sp = getSharedPreferences(PREFERRENCES_FILE_NAME, Context.MODE_PRIVATE);
		}
		enableService = sp.getBoolean("checkbox_enable", false);
	}

	@Override
	public void onDestroy() {
		// Undoes the receiver and phone-listener registrations made in onCreate.
		unregisterReceiver(mybroadcast);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
		mp.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	/**
	 * Computes multiplicand × multiplier / divisor and rounds any remainder up; for example, 7 × 7
	 * / 15 gives 4. The dividend has scale 0, so the quotient is an integer. A divisor of 0 throws
	 * ArithmeticException.
	 */
	public int getRoundUpInt(int multiplicand, int multiplier, int divisor) {
		return new BigDecimal(multiplicand).multiply(new BigDecimal(multiplier))
				.divide(new BigDecimal(divisor), BigDecimal.ROUND_UP).intValue();
	}
}
