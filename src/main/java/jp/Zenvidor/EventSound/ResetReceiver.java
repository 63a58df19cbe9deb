/*
 * Plays a notification sound at boot and re-arms the app's alarms each time a broadcast arrives.
 * onReceive reads the shared preferences, schedules the next firing of every enabled, undeleted
 * schedule through setTimer, and may play the boot sound through runSound. It then arms the
 * hourly, half-hourly and quarter-hour keep-alive alarms and starts EventService. Each alarm is
 * set once rather than repeating, so the chain continues only while some broadcast keeps reaching
 * this receiver.
 */
package jp.Zenvidor.EventSound;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.Calendar;

public class ResetReceiver extends BroadcastReceiver {

	AudioManager audio;
	NotificationManager notificationManager;
	SharedPreferences sp;
	/**
	 * Number of sounds still playing; the sleeper threads in runSound share it, and only the first
	 * sound saves the volume and only the last restores it.
	 */
	int notificationCount = 0;
	static int SEEKBAR1ID = 1;
	static int SEEKBAR2ID = 2;
	private int preNotificationVolume = 0;
	private static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";
	private static final String EVENTSOUND_EVERY_HOUR_ACTION = "EVENTSOUND_EVERY_HOUR";
	private static final String EVENTSOUND_EVERY_HALF_HOUR_ACTION = "EVENTSOUND_EVERY_HALF_HOUR";
	private static final String EVENTSOUND_KEEP_SERVICE_MYSELF_ACTION = "EVENTSOUND_KEEP_SERVICE_MYSELF";
	String setType = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		sp = context.getSharedPreferences(PREFERRENCES_FILE_NAME,
				Context.MODE_MULTI_PROCESS);
		setType = sp.getString("set_type", "");
		audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int length = sp.getInt("maxNum",0);
		// Schedules are re-armed only while the global schedule switch is on; indexes run from 0
		// to maxNum minus 1.
		if(sp.getBoolean("checkbox_schedule_enable", false)){
			for(int i=0;i<length;i++){
				if(sp.getBoolean("scheduleEnable" + i ,false) &&
						sp.getBoolean("scheduleDeleted"+i,false) != true){
					setTimer(context,String.valueOf(i));
				}
			}
		}

		Intent service_run = new Intent(context, EventService.class);
		String action = intent.getAction();
		// With no action nothing is played, but the alarms are still re-armed and the service
		// still started below.
		if (action == null){
			// do nothing
		}else if(sp.getBoolean("checkbox_enable", false) &&
				action.equals(Intent.ACTION_BOOT_COMPLETED)){
			// The enable flag is looked up under the action name plus the current set type plus
			// "enable".
			runSound(context,action,
					sp.getBoolean(intent.getAction() + setType + "enable",
					false));
		}
		MyLog.v(context, "EventReceiver", action);

		setEveryHourAlarm(context);
		setEveryHalfHourAlarm(context);
		setKeepServiceAlarm(context);
		context.startService(service_run);
	}

	public void runSound(final Context c,final String actionName,Boolean enable){
		// Nothing plays when enable is false or the ringer is silent or vibrate.
		if ((enable) == true && audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audio.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
			notificationManager.cancelAll();
			audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
			// The user's notification volume is saved only when no other sound is active, so
			// overlapping sounds keep the first saved level.
			if (notificationCount == 0) {
				preNotificationVolume = audio
						.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			}
			audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
					sp.getInt("soundConfig" + actionName + SEEKBAR1ID + setType, 1),
					0);
			notificationCount += 1;
			Notification n = new Notification();
			// The sound is the URI stored under the action name plus set type, or the system
			// default notification sound when none is stored.
			Uri uri = Uri.parse(sp.getString(actionName + setType,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
			n.sound = uri;
			// The running count doubles as the notification id, so overlapping sounds get distinct
			// ids.
			notificationManager.notify(notificationCount, n);

			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						int notificationid = notificationCount;
						// The stored duration counts half-seconds; the default of 2 gives 1000 ms
						// before the sound is cancelled.
						Thread.sleep(sp.getInt("soundConfig" + actionName + SEEKBAR2ID + setType, 2) * 500);
						//sleepが発動するまでの間にnotificationCountが狂う可能性
						notificationCount -= 1;
						notificationManager.cancel(notificationid);
						if (notificationCount == 0) {
							audio.setStreamVolume(
									AudioManager.STREAM_NOTIFICATION,
									preNotificationVolume, 0);
						}
						MyLog.v(c, "thread", "notificationCount = "
								+ notificationCount);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();

		}
	}

	public void setTimer(Context c,String num)
	  {

	    Calendar now = Calendar.getInstance();
	    MyLog.v(c, "setTimer", "num:" + num);
	    Calendar calendar= Calendar.getInstance();
	    // The first seven bits pick weekdays, and bit 7 also allows holidays; for example 62
	    // selects Monday to Friday.
	    int dayOfWeekType =  sp.getInt("scheduleDayOfWeekType" +num,0);
	    calendar.set(Calendar.HOUR_OF_DAY,  sp.getInt("scheduleStartHour" +num,0));
		calendar.set(Calendar.MINUTE,  sp.getInt("scheduleStartMinute" +num,0));
		calendar.set(Calendar.SECOND,0);

		//時刻が過ぎていれば翌日へ
		if(calendar.getTimeInMillis() < now.getTimeInMillis()){
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		//対応する曜日かチェック
		boolean noDayOfWeek = true;
		for(int i = 0;i<7;i++){
			// Bit (DAY_OF_WEEK - 1) of dayOfWeekType enables a weekday, so Sunday is bit 0 and
			// Saturday bit 6. The loop moves forward one day at a time, at most seven times,
			// stopping on the first enabled weekday; if none is enabled, noDayOfWeek stays true and
			// the date has moved a week ahead.
			if( ((dayOfWeekType >> (calendar.get(Calendar.DAY_OF_WEEK) - 1)) & 1 )
				== 1){
				noDayOfWeek = false;
				break;
			}
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		// When holidays are allowed, any enabled holiday later than now and earlier than the
		// weekday date takes that date's year, month and day, keeping the scheduled time of day;
		// because the bound shrinks, the earliest such holiday wins.
		if ((dayOfWeekType >> 7 & 1) == 1){
			//祝日か
			if(noDayOfWeek == true){
				//曜日の指定がなければ祝日だけで判定するため遠い日付にしておく
				calendar.add(Calendar.YEAR, 3);
			}
			Calendar holidayCal = Calendar.getInstance();
			for(int i=0;i<sp.getInt("holidayMaxNum",0);i++){
				if(sp.getBoolean("holidayDeleted"+i, false)!=true &&
						sp.getBoolean("holidayEnable"+i, false)){
					long time = sp.getLong("holidayTime"+i, -1);
					if(time >= 0){
						holidayCal.setTimeInMillis(time);
						if(now.getTimeInMillis() < holidayCal.getTimeInMillis() &&
							holidayCal.getTimeInMillis() < calendar.getTimeInMillis()){
							calendar.set(Calendar.YEAR,holidayCal.get(Calendar.YEAR));
							calendar.set(Calendar.MONTH,holidayCal.get(Calendar.MONTH));
							calendar.set(Calendar.DAY_OF_MONTH,holidayCal.get(Calendar.DAY_OF_MONTH));
						}
						// A holiday on a Sunday marked as makeup also offers the
						// following Monday as a candidate date.
						if(sp.getBoolean("makeupHoliday"+i,false) && holidayCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
							holidayCal.add(Calendar.DAY_OF_MONTH, 1);
							if(now.getTimeInMillis() < holidayCal.getTimeInMillis() &&
								holidayCal.getTimeInMillis() < calendar.getTimeInMillis()){
								calendar.set(Calendar.YEAR,holidayCal.get(Calendar.YEAR));
								calendar.set(Calendar.MONTH,holidayCal.get(Calendar.MONTH));
								calendar.set(Calendar.DAY_OF_MONTH,holidayCal.get(Calendar.DAY_OF_MONTH));
							}
						}
					}
				}
			}
		}

		Intent intent = new Intent(c,TimerReceiver.class);
		intent.putExtra("timerRun", num);
		// Every schedule uses request code 0, so the distinct type keeps one pending intent per
		// schedule, and re-arming a schedule replaces its earlier alarm.
		intent.setType("alarm"+num);

		PendingIntent sender = PendingIntent.getBroadcast(c, 0, intent,0);

		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	  }

	  public void setEveryHourAlarm(Context c){
		  // Targets the next full hour, for example 10:25 gives 11:00:00; the intent keeps the
		  // same action each time, so each call replaces the alarm set before.
		  Calendar cal = Calendar.getInstance();
		  cal.add(Calendar.HOUR_OF_DAY, 1);
		  cal.set(Calendar.MINUTE, 0);
		  cal.set(Calendar.SECOND, 0);
		  Intent eventIntent = new Intent();
		  eventIntent.putExtra("eventnum1",1);
		  eventIntent.setAction(EVENTSOUND_EVERY_HOUR_ACTION);
		  PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, eventIntent,0);
		  AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		  am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	  }

	  public void setEveryHalfHourAlarm(Context c){
		  Calendar cal = Calendar.getInstance();
		  // For example, 10:10 gives 10:30:00 and 10:40 gives 11:30:00.
		  if(cal.get(Calendar.MINUTE) >= 30){
			  cal.add(Calendar.HOUR_OF_DAY, 1);
		  }
		  cal.set(Calendar.MINUTE, 30);
		  cal.set(Calendar.SECOND, 0);
		  Intent eventIntent = new Intent();
		  eventIntent.putExtra("eventnum2",2);
		  eventIntent.setAction(EVENTSOUND_EVERY_HALF_HOUR_ACTION);
		  PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, eventIntent,0);
		  AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		  am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
	  }

		public void setKeepServiceAlarm(Context c) {
			Calendar now = Calendar.getInstance();
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MINUTE, 14);
			cal.set(Calendar.SECOND, 30);
			// Steps from hh:14:30 in 15-minute jumps until the time is after now, so the alarm
			// falls on 14:30, 29:30, 44:30 or 59:30 past an hour; for example, 10:50 gives
			// 10:59:30.
			while (now.getTimeInMillis() >= cal.getTimeInMillis()) {
				cal.add(Calendar.MINUTE, 15);
			}
			Intent eventIntent = new Intent();
			eventIntent.putExtra("eventnum0", 0);
			eventIntent.setAction(EVENTSOUND_KEEP_SERVICE_MYSELF_ACTION);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(c,
					0, eventIntent, 0);
			AlarmManager am = (AlarmManager) c
					.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					pendingIntent);

		}


}
