/*
 * Lets the user build a list of timed schedules and store each one in a shared preferences file,
 * under keys suffixed with the schedule's index. It also arms one AlarmManager alarm per schedule,
 * delivered to TimerReceiver. onCreate wires the controls, rebuilds the list from every index
 * below maxNum that is not flagged deleted, and sorts the rows by their HH:mm title. Adding a row
 * appends it and writes the next index; delete mode flags an index deleted, cancels its alarm and
 * drops the row. On pause, check states are written back and, when checkbox_schedule_enable is
 * set, checked rows get alarms and unchecked rows have theirs cancelled.
 */
package jp.Zenvidor.EventSound;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 時間指定の設定をするActivity。
 *
 */
public class ScheduleActivity extends Activity{
	public static String TAG = "ScheduleActivity";
	/**
	 * Same file name that TimerReceiver opens, so both read and write the same schedule keys.
	 */
	private static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";
	private static final int SUB_ACTIVITY = 1001;
	/**
	 * Initial check state of the nine day buttons as a bitmask: 127 is binary 1111111, so buttons
	 * 0 to 6 start checked and buttons 7 and 8 start unchecked.
	 */
	private static final int CONFIG_NUM = 127;

	/**
	 * One toggle per bit of the stored day mask: button i sets bit i. setTimer reads bits 0 to 6
	 * as Calendar.DAY_OF_WEEK minus one, so Sunday is bit 0, and reads bit 7 as the holiday rule.
	 */
	ToggleButton[] dayOfWeekButton = new ToggleButton[9];
	ToggleButton deleteModeButton;
	ListView contentsView;
	/**
	 * Each row's first string holds its preference index, which stays tied to the row through
	 * sorting and through deletion of other rows.
	 */
	List<MultiLineListRow> items = new ArrayList<MultiLineListRow>();
	/**
	 * Two-digit hours and minutes make the titles sort as plain strings in time order, e.g.
	 * "09:05" before "18:30".
	 */
	SimpleDateFormat sdfStartTime = new SimpleDateFormat("HH:mm");
	
	SharedPreferences sp;
	
	/**
	 * Indexed by enableType, so only the codes 0 and 1 have a colour.
	 */
	int[] backgroundColor = {0xff113311, 0xff331111};

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_activity);

		// From Honeycomb on, multi-process mode makes the file pick up changes written from
		// another process, such as those made by TimerReceiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sp = this.getSharedPreferences(PREFERRENCES_FILE_NAME, Context.MODE_MULTI_PROCESS);
		}
		else {
			sp = this.getSharedPreferences(PREFERRENCES_FILE_NAME, Context.MODE_PRIVATE);
		}
		
		final RadioGroup radioGroup1 = (RadioGroup) findViewById(R.id.radiogroup1);
		radioGroup1.check(R.id.radiobutton_to_enable);

		final RadioGroup radioGroup2 = (RadioGroup) findViewById(R.id.radiogroup2);
		radioGroup2.check(R.id.radiobutton_nochange);

		// Looks up each button and label by name (day_of_weekN_enable and day_of_weekN); button 8
		// takes its label from day_of_week9 instead. Each button's id is then replaced by its
		// index so the click handler can tell the buttons apart.
		for(int i=0;i<dayOfWeekButton.length;i++) {
			int resId = getResources().getIdentifier("day_of_week"+i+"_enable", "id", getPackageName());
			int resString = getResources().getIdentifier("day_of_week"+i, "string", getPackageName());
			if(i==8) {
				resString = getResources().getIdentifier("day_of_week"+(i+1), "string", getPackageName());
			}
			dayOfWeekButton[i] = (ToggleButton) findViewById(resId);
			dayOfWeekButton[i].setTextOn(getString(resString));
			dayOfWeekButton[i].setTextOff(getString(resString));
			dayOfWeekButton[i].setChecked((CONFIG_NUM >> i & 1)==1);
			dayOfWeekButton[i].setId(i);
			dayOfWeekButton[i].setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Buttons 7 and 8 exclude each other: any click on one unchecks the other.
					if(v.getId()==7) {
						dayOfWeekButton[8].setChecked(false);
					}
					else if(v.getId()==8) {
						dayOfWeekButton[7].setChecked(false);
					}
				}
			});
		}

		final Button btn_holidayList = (Button) findViewById(R.id.holidayListButton);
		btn_holidayList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_edit = new Intent();
				intent_edit.setClassName("jp.Zenvidor.EventSound", "jp.Zenvidor.EventSound.HolidaySettingActivity");
				startActivity(intent_edit);
			}
		});

		final NumberPicker hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
		final NumberPicker minutePicker = (NumberPicker) findViewById(R.id.minutePicker);
		hourPicker.setRange(0, 23);
		minutePicker.setRange(0, 59);
		
		Button addButton = (Button) findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Radio choices map to the codes stored with the schedule: enableType 0 or 1 and
				// setType 0 to 3. If no listed button is checked, the code stays 0.
				int enableType = 0;
				int setType = 0;
				int dayOfWeekType = 0;
				
				if(radioGroup1.getCheckedRadioButtonId()==R.id.radiobutton_to_enable) {
					enableType = 0;
				}
				else if(radioGroup1.getCheckedRadioButtonId()==R.id.radiobutton_to_disable) {
					enableType = 1;
				}
				
				if(radioGroup2.getCheckedRadioButtonId()==R.id.radiobutton_nochange) {
					setType = 0;
				}
				else if(radioGroup2.getCheckedRadioButtonId()==R.id.radiobutton_type1) {
					setType = 1;
				}
				else if(radioGroup2.getCheckedRadioButtonId()==R.id.radiobutton_type2) {
					setType = 2;
				}
				else if(radioGroup2.getCheckedRadioButtonId()==R.id.radiobutton_type3) {
					setType = 3;
				}

				// Builds the day mask; e.g. with only buttons 1 and 5 checked it is 2 + 32 = 34.
				for(int i=0;i<dayOfWeekButton.length;i++) {
					if(dayOfWeekButton[i].isChecked()) {
						dayOfWeekType |= (1<<i);
					}
				}
				
				// Only the hour and minute matter here, since the format shows just HH:mm.
				GregorianCalendar date = new GregorianCalendar(0,0,0,hourPicker.getCurrent(),minutePicker.getCurrent());
				String titleStr = sdfStartTime.format(date.getTime());
				String dayOfWeekStr = getDayOfWeekString(dayOfWeekType);
				String configStr = getEnableTypeString(enableType);
				if(enableType==0) {
					configStr += " "+getSetTypeString(setType);
				}

				// The row's index is read from maxNum before setScheduleData raises it, so the row
				// and its stored keys share one index. A new row starts checked, matching the
				// scheduleEnable true that is written for it.
				items.add(MultiLineListRowImpl.create()
						.addText(titleStr, 20)
						.addText(dayOfWeekStr, 14)
						.addText(configStr, 14)
						.addStr(Integer.toString(sp.getInt("maxNum", 0)))
						.setCheckboxState(true)
						.setBackGroundColor(backgroundColor[enableType]));

				setScheduleData(
						sp.getInt("maxNum", 0), 
						hourPicker.getCurrent(), 
						minutePicker.getCurrent(), 
						enableType, 
						setType, 
						dayOfWeekType);

				// Re-sorts so the new row lands in time order. contentsView is only read when the
				// button is clicked, by which time onCreate has assigned it.
				Collections.sort(items, new Comparator<Object>() {
					public int compare(Object lhs, Object rhs) {
						return ((MultiLineListRow)lhs).getText(0).compareTo(((MultiLineListRow)rhs).getText(0));
					}
				});

				MultiLineListRowAdapter adapter = (MultiLineListRowAdapter)contentsView.getAdapter();
				adapter.notifyDataSetChanged();
			}
		});

		deleteModeButton = (ToggleButton) findViewById(R.id.delete_mode_button);
		deleteModeButton.setTextOn(getString(R.string.delete_mode));
		deleteModeButton.setTextOff(getString(R.string.delete_mode));
		deleteModeButton.setChecked(false);
		deleteModeButton.setTextColor(0xffdddddd);

		// Rebuilds the list from storage. Indices run from 0 to maxNum minus 1; deleted ones are
		// skipped rather than reused, and each row keeps its index i.
		items = new ArrayList<MultiLineListRow>();
		for(int i=0;i<sp.getInt("maxNum", 0);i++) {
			if(!sp.getBoolean("scheduleDeleted"+i, false)) {
				GregorianCalendar date = new GregorianCalendar(0,0,0,sp.getInt("scheduleStartHour"+i,0),sp.getInt("scheduleStartMinute"+i,0));
				String titleStr = sdfStartTime.format(date.getTime());
				String dayOfWeekStr = getDayOfWeekString(sp.getInt("scheduleDayOfWeekType"+i,0));
				String configStr = getEnableTypeString(sp.getInt("scheduleEnableType"+i,0));
				if(sp.getInt("scheduleEnableType"+i,0)==0) {
					configStr += " "+getSetTypeString(sp.getInt("scheduleSetType"+i,0));
				}
		
				items.add(MultiLineListRowImpl.create()
						.addText(titleStr, 20)
						.addText(dayOfWeekStr, 14)
						.addText(configStr, 14)
						.addStr(Integer.toString(i))
						.setCheckboxState(sp.getBoolean("scheduleEnable"+i, false))
						.setBackGroundColor(backgroundColor[sp.getInt("scheduleEnableType"+i,0)]));
			}
		}
		Collections.sort(items, new Comparator<Object>() {
			public int compare(Object lhs, Object rhs) {
				return ((MultiLineListRow)lhs).getText(0).compareTo(((MultiLineListRow)rhs).getText(0));
			}
		});

		contentsView = (ListView) findViewById(R.id.scheduleListView);
		
		contentsView.setAdapter(new MultiLineListRowAdapter(this, R.layout.com_multiline_row_cb, items));
		contentsView.setItemChecked(0, true);
		registerForContextMenu(contentsView);
		contentsView.setItemsCanFocus(false);
		contentsView.setFastScrollEnabled(true);

		// Acts only in delete mode. The row's index is read before items.remove, since after
		// removal that position holds another row.
		contentsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(deleteModeButton.isChecked()) {
					removeScheduleData(Integer.parseInt(items.get(position).getStr(0)));
					cancelTimer(items.get(position).getStr(0));
					MultiLineListRowAdapter adapter = (MultiLineListRowAdapter)parent.getAdapter();
					items.remove(position);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Appends the label day_of_weekN and a space for each set bit N from 0 to 8, in bit order; a
	 * mask of 0 gives an empty string.
	 */
	public String getDayOfWeekString(int dayOfWeekInt) {
		String result = "";
		for(int i=0;i<9;i++) {
			if((dayOfWeekInt >> i&1)==1) {
				int resString = getResources().getIdentifier("day_of_week"+i, "string", getPackageName());
				result += getString(resString)+" ";
			}
		}
		return result;
	}
	
	/**
	 * Returns an empty string for any value other than 0 or 1.
	 */
	public String getEnableTypeString(int num) {
		String result = "";
		if(num==0) {
			result = getString(R.string.enable);
		}
		else if(num==1) {
			result = getString(R.string.disable);
		}
		return result;
	}
	
	/**
	 * Resolves the string named setText plus the code, so setType 0 to 3 rely on resources
	 * setText0 to setText3.
	 */
	public String getSetTypeString(int num) {
		int resString = getResources().getIdentifier("setText"+num, "string", getPackageName());
		return getString(resString);
	}
		
	/**
	 * Writes every field of schedule num in one commit and sets maxNum to num + 1. Callers pass
	 * the current maxNum to append; a lower num would shrink maxNum and hide later schedules from
	 * the load loop.
	 */
	public void setScheduleData(int num, int hour, int minute, int enableType, int setType, int dayOfWeekType) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("scheduleEnable"+num, true);
		editor.putBoolean("scheduleDeleted"+num, false);
		editor.putInt("scheduleStartHour"+num, hour);
		editor.putInt("scheduleStartMinute"+num, minute);
		editor.putInt("scheduleEnableType"+num, enableType);
		editor.putInt("scheduleSetType"+num, setType);
		editor.putInt("scheduleDayOfWeekType"+num, dayOfWeekType);
		
		editor.putInt("maxNum", num+1);
		
		editor.commit();
	}
	
	/**
	 * Keeps the schedule's keys but flags it disabled and deleted; maxNum is unchanged, so the
	 * slot is not reused.
	 */
	public void removeScheduleData(int num) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("scheduleEnable"+num, false);
		editor.putBoolean("scheduleDeleted"+num, true);
		editor.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Check states are saved first and the alarms then follow them; checkbox_schedule_enable
		// decides whether any alarm is touched at all.
		saveEnable();
		if(sp.getBoolean("checkbox_schedule_enable", false)) {
			setListTimer();
		}
	}

	public void saveEnable() {
		// Stores each row's check state under its stored index, not its list position, with one
		// commit per row.
		for(int i=0;i<items.size();i++) {
			sp.edit().putBoolean("scheduleEnable"+items.get(i).getStr(0),items.get(i).getCheckboxState()).commit();
		}
	}

	public void setListTimer() {
		int length = items.size();
		for(int i=0;i<length;i++) {
			if(items.get(i).getCheckboxState()) {
				setTimer(items.get(i).getStr(0));
			}
			else {
				cancelTimer(items.get(i).getStr(0));
			}
		}
	}
	
	/**
	 * Starts from today at the stored hour:minute with seconds set to 0, moving to tomorrow if
	 * that time has passed. It then steps forward one day at a time, up to seven times, until that
	 * weekday's bit is set. E.g. mask 62 (bits 1-5), 07:30, now Friday 20:00: Saturday, then
	 * Sunday, then Monday 07:30.
	 */
	public void setTimer(String num) {
		
		Calendar now = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		int dayOfWeekInt = sp.getInt("scheduleDayOfWeekType"+num, 0);
		calendar.set(Calendar.HOUR_OF_DAY,sp.getInt("scheduleStartHour"+num,0));
		calendar.set(Calendar.MINUTE, sp.getInt("scheduleStartMinute"+num,0));
		calendar.set(Calendar.SECOND, 0);

		if(calendar.getTimeInMillis() < now.getTimeInMillis()) {
			calendar.add(Calendar.DATE, 1);
		}
		// If no bit from 0 to 6 is set, the loop runs out, leaving the date seven days further on
		// with noDayOfWeek still true.
		boolean noDayOfWeek = true;
		for(int n=0;n<7;n++) {
			if((dayOfWeekInt >> (calendar.get(Calendar.DAY_OF_WEEK)-1) & 1) == 1) {
				noDayOfWeek = false;
				break;
			}
			calendar.add(Calendar.DATE, 1);
		}
		// Bit 7 adds enabled, non-deleted holidays with a non-negative stored time as fire dates.
		// With no weekday chosen, the candidate is pushed three years out so any upcoming holiday
		// replaces it. Each holiday, at the schedule's hour and minute, that lies after now and
		// before the current candidate becomes the new candidate, so the earliest one wins.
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
							// A holiday flagged makeupHoliday that falls on a Sunday also offers
							// the following Monday under the same rule.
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

		// The type alarmN keeps each schedule's PendingIntent distinct even though every request
		// code is 0. cancelTimer builds the identical intent, so its cancel reaches this same
		// alarm.
		Intent intent = new Intent(this.getApplicationContext(), TimerReceiver.class);
		intent.putExtra("timerRun", num);
		intent.setType("alarm"+num);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time and wakes the device; TimerReceiver arms the next
		// occurrence when this alarm fires.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	public void cancelTimer(String num) {
		
		Intent intent = new Intent(this.getApplicationContext(), TimerReceiver.class);
		intent.putExtra("timerRun", num);
		intent.setType("alarm"+num);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

}
