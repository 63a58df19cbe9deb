/*
 * Handles a schedule's alarm: it reads the schedule index from the timerRun extra, applies that
 * schedule's settings to the shared preferences file, and starts EventService. It then arms the
 * alarm for the schedule's next occurrence. If bit 8 of the day mask is set and today is an
 * enabled holiday, or the Monday after a Sunday holiday flagged makeupHoliday, the settings are
 * left untouched and only the next alarm is set. setTimer computes the next time the same way
 * ScheduleActivity.setTimer does.
 */
package jp.Zenvidor.EventSound;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

public class TimerReceiver extends BroadcastReceiver {
	private static final String TAG = "ReceivedActivity";
	private static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";
	
	/**
	 * Assigned at the start of onReceive; setTimer relies on that having happened first.
	 */
	SharedPreferences sp;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sp = context.getSharedPreferences(PREFERRENCES_FILE_NAME, Context.MODE_MULTI_PROCESS);
		}
		else {
			sp = context.getSharedPreferences(PREFERRENCES_FILE_NAME, Context.MODE_PRIVATE);
		}

		String num = intent.getStringExtra("timerRun");
		
		SharedPreferences.Editor editor = sp.edit();
		Calendar now = Calendar.getInstance();
		int dayOfWeekInt = sp.getInt("scheduleDayOfWeekType"+num,0);
		
		boolean ruleForHoliday = false;

		// A holiday matches on year, month and day alone, so its stored time of day does not
		// matter. The first match ends the scan.
		if((dayOfWeekInt >> 8 & 1) ==1) {
			Calendar holidayCal = Calendar.getInstance();
			for(int i=0;i<sp.getInt("holidayMaxNum", 0);i++) {
				if(!sp.getBoolean("holidayDeleted"+i, false)) {
					if(sp.getBoolean("holidayEnable"+i, false)) {
						long holidayTime = sp.getLong("holidayTime"+i, -1);
						if(holidayTime >= 0) {
							holidayCal.setTimeInMillis(holidayTime);
							if(holidayCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
							   holidayCal.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
							   holidayCal.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
								ruleForHoliday = true;
								break;
							}
							if(sp.getBoolean("makeupHoliday"+i, false) && holidayCal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY) {
								holidayCal.add(Calendar.DATE, 1);
								if(holidayCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
								   holidayCal.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
								   holidayCal.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
									ruleForHoliday = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		// enableType 0 turns checkbox_enable on and 1 turns it off. setType 1, 2 and 3 write
		// set_type as an empty string, ext1 or ext2, while setType 0 leaves set_type as it was.
		if(!ruleForHoliday) {
			int enableType = sp.getInt("scheduleEnableType"+num,0);
			if(enableType==0) {
				editor.putBoolean("checkbox_enable",true);
			}
			else if(enableType==1) {
				editor.putBoolean("checkbox_enable",false);
			}

			int setType = sp.getInt("scheduleSetType"+num,0);
			if(setType==1) {
				editor.putString("set_type", "");
			}
			else if(setType==2) {
				editor.putString("set_type", "ext1");
			}
			else if(setType==3) {
				editor.putString("set_type", "ext2");
			}
			
			// Committed before the service starts and before enableService is read back from the
			// file, so both come after the new values are stored.
			editor.commit();

			Intent service_run = new Intent(context, EventService.class);
			context.startService(service_run);
			try {
				EventService.enableService = sp.getBoolean("checkbox_enable", false);
			}
			catch(Exception e) {
			}
		}
		
		// Runs on every alarm, whether the settings were skipped or not, so the schedule keeps
		// repeating. A mask with only bit 8 set lands seven days after the first candidate day.
		setTimer(context, num);
	}

	/**
	 * Picks the next day whose bit from 0 to 6 is set, replaced by any earlier upcoming enabled
	 * holiday when bit 7 is set. The intent equals the one ScheduleActivity builds, so setting it
	 * replaces that schedule's pending alarm.
	 */
	public void setTimer(Context context, String num) {
		
		Calendar now = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		int dayOfWeekInt = sp.getInt("scheduleDayOfWeekType"+num, 0);
		calendar.set(Calendar.HOUR_OF_DAY,sp.getInt("scheduleStartHour"+num,0));
		calendar.set(Calendar.MINUTE, sp.getInt("scheduleStartMinute"+num,0));
		calendar.set(Calendar.SECOND, 0);

		if(calendar.getTimeInMillis() < now.getTimeInMillis()) {
			calendar.add(Calendar.DATE, 1);
		}
		boolean noDayOfWeek = true;
		for(int n=0;n<7;n++) {
			if((dayOfWeekInt >> (calendar.get(Calendar.DAY_OF_WEEK)-1) & 1) == 1) {
				noDayOfWeek = false;
				break;
			}
			calendar.add(Calendar.DATE, 1);
		}
		if((dayOfWeekInt >> 7 & 1) == 1) {
			if(noDayOfWeek) {
				calendar.add(Calendar.YEAR, 3);
			}
			Calendar holidayCal = Calendar.getInstance();
			for(int i=0;i<sp.getInt("holidayMaxNum", 0);i++) {
				if(!sp.getBoolean("holidayDeleted"+i, false)) {
					if(sp.getBoolean("holidayEnable"+i, false)) {
						long holidayTime = sp.getLong("holidayTime"+i, -1);
						if(holidayTime >= 0) {
							holidayCal.setTimeInMillis(holidayTime);
							holidayCal.set(Calendar.HOUR_OF_DAY, sp.getInt("scheduleStartHour"+num,0));
							holidayCal.set(Calendar.MINUTE, sp.getInt("scheduleStartMinute"+num,0));
							if(now.getTimeInMillis() < holidayCal.getTimeInMillis() && holidayCal.getTimeInMillis() < calendar.getTimeInMillis()) {
								calendar.set(Calendar.YEAR, holidayCal.get(Calendar.YEAR));
								calendar.set(Calendar.MONTH, holidayCal.get(Calendar.MONTH));
								calendar.set(Calendar.DAY_OF_MONTH, holidayCal.get(Calendar.DAY_OF_MONTH));
							}
							if(sp.getBoolean("makeupHoliday"+i, false) && holidayCal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY) {
								holidayCal.add(Calendar.DATE, 1);
								if(now.getTimeInMillis() < holidayCal.getTimeInMillis() && holidayCal.getTimeInMillis() < calendar.getTimeInMillis()) {
									calendar.set(Calendar.YEAR, holidayCal.get(Calendar.YEAR));
									calendar.set(Calendar.MONTH, holidayCal.get(Calendar.MONTH));
									calendar.set(Calendar.DAY_OF_MONTH, holidayCal.get(Calendar.DAY_OF_MONTH));
								}
							}
						}
					}
				}
			}
		}

		Intent intent = new Intent(context, TimerReceiver.class);
		intent.putExtra("timerRun", num);
		intent.setType("alarm"+num);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

}
