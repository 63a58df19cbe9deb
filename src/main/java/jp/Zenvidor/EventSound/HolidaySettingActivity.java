/*
 * Lets the user define holidays, each either a fixed month and day or the n-th weekday of a month,
 * and stores them under numbered SharedPreferences keys. A holiday gets index holidayMaxNum when
 * it is created and keeps it; deleting only sets holidayDeleted for that index, so every loop
 * walks 0..holidayMaxNum-1 and skips flagged entries. The next occurrence is worked out in the
 * current year, moved one year ahead once it has passed, and stored as holidayTime, with -1 when
 * the rule has no such day that month. onCreate builds the sorted list from the preferences.
 * onPause saves the row checkboxes to holidayEnable and calls setTimer, which reads those holiday
 * times when it picks a date for a schedule alarm.
 */
package jp.Zenvidor.EventSound;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class HolidaySettingActivity extends Activity {
	RadioGroup radioGroup1;
	ToggleButton makeupHolidayButton, deleteModeButton;
	ListView contentsView;
	/**
	 * Rows shown in the list view; each row keeps its preference index as getStr(0), which delete
	 * mode and saveEnable use to reach that holiday's keys.
	 */
	List<MultiLineListRow> items = new ArrayList<MultiLineListRow>();
	EditText holidayName;
	SharedPreferences sp;
	private static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";
	RadioButton[] radioButton = new RadioButton[2];
	private static final int MENU_ID_A = 0;
	private static final int MENU_ID_B = 1;
	/**
	 * 0 means a fixed month and day, 1 means the n-th weekday; the radio buttons set it, the add
	 * button reads it, and the same encoding is stored under holidayType plus the index.
	 */
	int holidayType = 0;
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MODE_MULTI_PROCESS exists only from Honeycomb; it makes getSharedPreferences check the
		// file for changes even after it has been loaded.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			sp = getSharedPreferences(PREFERRENCES_FILE_NAME, MODE_MULTI_PROCESS);
		else
			sp = getSharedPreferences(PREFERRENCES_FILE_NAME, MODE_PRIVATE);
		setContentView(R.layout.holiday_setting_activity);
		holidayName = (EditText) findViewById(R.id.holiday_name_edit);
		// The default here is 1 but the add handler defaults to 0, so an empty store suggests the
		// name with 1 while the first saved index is 0.
		holidayName.setText(getString(R.string.holiday)
				+ sp.getInt("holidayMaxNum", 1));
		radioGroup1 = (RadioGroup) findViewById(R.id.radiogroup_holidayType);
		final NumberPicker monthPicker = (NumberPicker) findViewById(R.id.monthPicker);
		final NumberPicker datePicker = (NumberPicker) findViewById(R.id.datePicker);
		final NumberPicker x_thPicker = (NumberPicker) findViewById(R.id.x_thPicker);
		final NumberPicker dayOfWeekPicker = (NumberPicker) findViewById(R.id.dayOfWeekPicker);
		monthPicker.setCurrent(1);
		monthPicker.setRange(1, 12);
		datePicker.setCurrent(1);
		datePicker.setRange(1, 31);
		x_thPicker.setCurrent(1);
		x_thPicker.setRange(1, 5);
		
		// Labels come from day_of_week0..6, but picker values run 1..7 and are compared directly
		// with Calendar.DAY_OF_WEEK (SUNDAY=1 .. SATURDAY=7), so value v shows label
		// day_of_week(v-1).
		String dayOfWeeksStr[] = {"","","","","","","",};
		for(int i = 0; i < 7; i++){
			int resId = getResources().getIdentifier("day_of_week" + i, "string", getPackageName());
			dayOfWeeksStr[i] = getString(resId);
		}
		dayOfWeekPicker.setCurrent(1);
		dayOfWeekPicker.setRange(1, 7, dayOfWeeksStr);
		
		for (int i = 0; i < radioButton.length; i++) {
			int resId = getResources().getIdentifier("holiday_type" + i,
					"id", getPackageName());
			radioButton[i] = (RadioButton) findViewById(resId);
	        // 各RadioButtonにIDをセット
			radioButton[i].setId(i);
			radioButton[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The ids are 0 and 1 from setId above; type 0 uses only the day picker, type
					// 1 only the n-th and weekday pickers.
					switch(v.getId()){
					case 0:
						holidayType = 0;
						datePicker.setEnabled(true);
						x_thPicker.setEnabled(false);
						dayOfWeekPicker.setEnabled(false);
						break;
					case 1:
						holidayType = 1;
						datePicker.setEnabled(false);
						x_thPicker.setEnabled(true);
						dayOfWeekPicker.setEnabled(true);
						break;
					}
				}
			});
		}
		// setChecked does not run the click listener, so the enabled states for type 0 are set
		// here by hand to match radio button 0.
		datePicker.setEnabled(true);
		x_thPicker.setEnabled(false);
		dayOfWeekPicker.setEnabled(false);
		radioButton[0].setChecked(true);
		makeupHolidayButton = (ToggleButton) this.findViewById(R.id.makeup_holiday_button);
		// On and off texts are the same, so the label never changes and only the checked state
		// tells the modes apart.
		makeupHolidayButton.setTextOn(getString(R.string.makeupHoliday));
		makeupHolidayButton.setTextOff(getString(R.string.makeupHoliday));
		makeupHolidayButton.setChecked(false);
		makeupHolidayButton.setTextColor(0xFFDDDDDD);
		
		deleteModeButton = (ToggleButton) this.findViewById(R.id.delete_mode_button);
		deleteModeButton.setTextOn(getString(R.string.deleteMode));
		deleteModeButton.setTextOff(getString(R.string.deleteMode));
		deleteModeButton.setChecked(false);
		deleteModeButton.setTextColor(0xFFDDDDDD);
		
		Button addButton = (Button) findViewById(R.id.add_button);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored count is the index the new holiday will use; nothing has been written
				// yet, so 0 is the first index.
				int num = sp.getInt("holidayMaxNum", 0);
				int month = monthPicker.getCurrent();
				int day = datePicker.getCurrent();
				int x_th = x_thPicker.getCurrent();
				int dayOfWeekType = dayOfWeekPicker.getCurrent();

				GregorianCalendar date = (GregorianCalendar) GregorianCalendar.getInstance();
				// Starts at 00:00 on the 1st of the chosen month in the current year; Calendar
				// months are 0-based, hence the -1.
				GregorianCalendar holidayDate = new GregorianCalendar(date.get(Calendar.YEAR),monthPicker.getCurrent() - 1,1,0,0);
				Boolean skipHoliday = false;
				if(holidayType == 0)
					holidayDate.set(Calendar.DATE, datePicker.getCurrent());
				if(holidayType == 1){
					// Moves from the 1st to the first matching weekday, then on by weeks. Example:
					// the 1st is a Wednesday (4), target Monday (2): 2 < 4, so add 7 to reach the
					// 8th, then add 2-4 to reach Monday the 6th; x_th 2 adds 7 more, giving the
					// 13th.
					if( dayOfWeekType < holidayDate.get(Calendar.DAY_OF_WEEK))
						holidayDate.add(Calendar.DATE, 7);
					holidayDate.add(Calendar.DATE, dayOfWeekType - holidayDate.get(Calendar.DAY_OF_WEEK));
					holidayDate.add(Calendar.DATE, (x_th - 1) * 7);
				}
				
				// Example: now is Jan 3 10:00 and a makeup holiday is Sunday Jan 2 00:00. It is
				// later than Jan 1 10:00 and no later than Jan 2 10:00, so only the second test
				// applies, and it is false for a Sunday makeup holiday, so the date stays this
				// year.
				GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
				// The date is pushed to next year when it is two or more days past, or one day
				// past unless it is a makeup holiday falling on a Sunday, so that
				// the following Monday can still be honoured.
				if( holidayDate.getTimeInMillis() <= (now.getTimeInMillis() - 1000 * 60 * 60 * 24 * 2) || 
						(holidayDate.getTimeInMillis()   <= (now.getTimeInMillis() - 1000 * 60 * 60 * 24)
								&& (makeupHolidayButton.isChecked() == false
								|| holidayDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY))){
					// After the year moves, the day is set again for type 0 (Feb 29 pins to Feb
					// 28, and setting 29 gives Mar 1, which is then skipped). For type 1 the
					// weekday is recomputed from the 1st of the month, because weekdays shift with
					// the year.
					holidayDate.add(Calendar.YEAR, 1);
					if(holidayType == 0)
						holidayDate.set(Calendar.DATE, datePicker.getCurrent());
					if(holidayType == 1){
						holidayDate.set(Calendar.DATE, 1);
						holidayDate.set(Calendar.MONTH, month - 1);
						if( dayOfWeekType < holidayDate.get(Calendar.DAY_OF_WEEK))
							holidayDate.add(Calendar.DATE, 7);
						holidayDate.add(Calendar.DATE, dayOfWeekType - holidayDate.get(Calendar.DAY_OF_WEEK));
						holidayDate.add(Calendar.DATE, (x_th - 1) * 7);
					}
				}
				// A month other than the chosen one means the rule spilled forward, such as a
				// fifth Monday in a month with only four, or a day past the month's end.
				if(holidayDate.get(Calendar.MONTH) != month - 1)
					skipHoliday = true;
				
				long holidayTime = holidayDate.getTimeInMillis();
				SimpleDateFormat holidayDateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd");
				String time = holidayDateFormat.format(holidayDate.getTime());
				// -1 is the stored marker for a day that does not exist; setTimer only uses times
				// that are 0 or more.
				if(skipHoliday){
					holidayTime = -1;
					time = getString(R.string.notExist);
				}
				

				String makeupHolidayStr = "";
				if(makeupHolidayButton.isChecked())
					makeupHolidayStr = getString(R.string.makeupHoliday);

				// The index string is read before the commit below, so it equals num and matches
				// the keys written next.
				items.add(MultiLineListRowImpl
						.create()
						.addText(holidayName.getText().toString(),20)
						.addText( time + "(" + getDayOfWeekString(holidayDate.get(Calendar.DAY_OF_WEEK)) + ")" + "\t"
								+ getConfigString(holidayType, month, day, x_th, dayOfWeekType - 1) + "\t" + makeupHolidayStr)
						.addStr(sp.getInt("holidayMaxNum", 0) + "").setCheckboxState(true));

				// Writes all fields for index num in one commit and raises the count by one, so
				// the next add takes the next free index.
				Editor editor = sp.edit();
				editor.putInt("holidayMaxNum", num + 1);
				editor.putString("holidayName" + num,
						holidayName.getText().toString());
				editor.putInt("holidayType" + num, holidayType);
				editor.putInt("holidayMonth" + num, month);
				editor.putInt("holidayDay" + num, day);
				editor.putInt("holidayX_th" + num, x_th);
				editor.putInt("holidayDayOfWeekType" + num, dayOfWeekType);
				editor.putLong("holidayTime" + num, holidayTime);
				editor.putBoolean("holidayEnable" + num, true);
				editor.putBoolean("makeupHoliday" + num, makeupHolidayButton.isChecked());
				editor.commit();

				// Orders rows by getText(1); the date text starts as zero-padded yyyy/MM/dd, so
				// comparing the strings follows date order.
				Collections.sort(items,new Comparator<Object>() {
							@Override
							public int compare(Object lhs,Object rhs) {
								return (((MultiLineListRow) lhs).getText(1)
										.compareTo(((MultiLineListRow) rhs).getText(1)));
							}
						});
				// contentsView is assigned later in onCreate, which finishes before any click can
				// reach this handler.
				MultiLineListRowAdapter adapter = (MultiLineListRowAdapter) contentsView
						.getAdapter();
				adapter.notifyDataSetChanged();
				// Refreshes the suggested name from the count that was just raised.
				holidayName.setText(getString(R.string.holiday)
						+ sp.getInt("holidayMaxNum", 1));
			}
		});

		
		for (int i = 0; i < sp.getInt("holidayMaxNum", 0); i++) {
			GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
			GregorianCalendar calRun = (GregorianCalendar) GregorianCalendar.getInstance();
			calRun.set(GregorianCalendar.HOUR, 0);
			calRun.set(GregorianCalendar.MINUTE, 0);
			calRun.set(GregorianCalendar.SECOND, 0);
			// Soft-deleted indices keep their keys but are never shown again.
			if (!sp.getBoolean("holidayDeleted" + i, false)) {
				String titleStr = sp.getString("holidayName" + i, "empty");
				int holidayType = sp.getInt("holidayType" + i, 0);
				int month = sp.getInt("holidayMonth" + i, 1);
				int day = sp.getInt("holidayDay" + i, 1);
				int x_th = sp.getInt("holidayX_th" + i, 1);
				int dayOfWeekType = sp.getInt("holidayDayOfWeekType" + i, 1);
				long holidayTime = sp.getLong("holidayTime" + i, -1);
				
				// Recomputes the occurrence in the current year with the same weekday and rollover
				// steps as the add button.
				calRun.set(Calendar.MONTH, month - 1);
				if(holidayType == 0)
					calRun.set(Calendar.DATE, day);
				if(holidayType == 1){
					calRun.set(Calendar.DATE, 1);
					if( dayOfWeekType < calRun.get(Calendar.DAY_OF_WEEK))
						calRun.add(Calendar.DATE, 7);
					calRun.add(Calendar.DATE, dayOfWeekType - calRun.get(Calendar.DAY_OF_WEEK));
					calRun.add(Calendar.DATE, (x_th - 1) * 7);
				}
				// Same past-date test as the add button: two days past, or one day past unless it
				// is a Sunday makeup holiday.
				if( calRun.getTimeInMillis() <= (now.getTimeInMillis() - 1000 * 60 * 60 * 24 * 2) || 
						(calRun.getTimeInMillis()   <= (now.getTimeInMillis() - 1000 * 60 * 60 * 24)
								&& (sp.getBoolean("makeupHoliday" + i, false) == false
								|| calRun.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY))){
					calRun.add(Calendar.YEAR,1);
					if(holidayType == 0){
						calRun.set(Calendar.MONTH, month - 1);
						calRun.set(Calendar.DATE, day);
					}
					if(holidayType == 1){
						calRun.set(Calendar.DATE, 1);
						calRun.set(Calendar.MONTH, month - 1);
						if( dayOfWeekType < calRun.get(Calendar.DAY_OF_WEEK))
							calRun.add(Calendar.DATE, 7);
						calRun.add(Calendar.DATE, dayOfWeekType - calRun.get(Calendar.DAY_OF_WEEK));
						calRun.add(Calendar.DATE, (x_th - 1) * 7);
					}
					// A date that next year's month lacks spills into the following month and is
					// stored as not existing, as the add button does.
					holidayTime = calRun.get(Calendar.MONTH) != month - 1 ? -1 : calRun.getTimeInMillis();
					// Only a rolled-forward entry is rewritten; otherwise the stored holidayTime
					// is used as it is.
					sp.edit().putLong("holidayTime" + i, holidayTime).commit();
				}
				
				String time;
				// Decided from the stored time, which a yearly roll-forward has just updated.
				if(holidayTime == -1){
					time = getString(R.string.notExist);
				}else{
					SimpleDateFormat holidayDateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd");
					time = holidayDateFormat.format(calRun.getTimeInMillis());
				}

				String makeupHolidayStr = "";
				if(sp.getBoolean("makeupHoliday" + i, false) == true)
					makeupHolidayStr = getString(R.string.makeupHoliday);
				// The checkbox starts from the stored enable flag, and the index i lets saveEnable
				// and delete mode find this holiday's keys again.
				items.add(MultiLineListRowImpl
						.create()
						.addText(titleStr,20)
						.addText( time + "(" + getDayOfWeekString(calRun.get(Calendar.DAY_OF_WEEK)) + ")" + "\t"
								+ getConfigString(holidayType, month, day, x_th, dayOfWeekType - 1) + "\t" + makeupHolidayStr)
						.addStr(i + "").setCheckboxState(
								sp.getBoolean("holidayEnable" + i, false)));
			}
		}

		Collections.sort(items, new Comparator<Object>() {
			@Override
			public int compare(Object lhs,Object rhs) {
				return (((MultiLineListRow) lhs).getText(1).compareTo(((MultiLineListRow) rhs)
						.getText(1)));
			}
		});
		contentsView = (ListView) findViewById(R.id.holidayListView);
		contentsView.setAdapter(new MultiLineListRowAdapter(this,
				R.layout.com_multiline_row_cb_no_image, items));
		contentsView.setItemChecked(0, true);

		registerForContextMenu(contentsView);
		
		contentsView.setItemsCanFocus(false);
		contentsView.setFastScrollEnabled(true);

		contentsView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Delete mode only flags the index as deleted; the other keys and holidayMaxNum
				// stay, so the indices of the remaining rows do not change.
				if(deleteModeButton.isChecked() == true){
					sp.edit()
							.putBoolean(
									"holidayDeleted"
											+ items.get(position)
													.getStr(0), true)
							.commit();
					MultiLineListRowAdapter adapter = (MultiLineListRowAdapter) parent
							.getAdapter();
					// The row is removed after its index has been read, because removing it shifts
					// the positions of the rows after it.
					items.remove(position);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu ) {
		boolean ret = super.onCreateOptionsMenu(menu);
		// Adds a single item, MENU_ID_A, which opens the preset confirmation.
		menu.add(Menu.NONE, MENU_ID_A, Menu.NONE, getString(R.string.preset)).setIcon(R.drawable.gray_tag);
		return ret;
	}

	final private String GROUPRUN_RESET_LIST_ACTION = "AppTimer_GroupRun_RESET_LIST_ACTION";
	final private String MONITOR_RESET_LIST_ACTION = "AppTimer_Monitor_RESET_LIST_ACTION";
	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		boolean ret = true;
		switch (item.getItemId()) {
		case MENU_ID_A:
			alert.setTitle(getString(R.string.confirmation));
			alert.setMessage(getString(R.string.confirmation_holiday_preset_text));
			alert.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						// Replaces every stored holiday with the preset list, then finishes the
						// activity; the rows on screen are built only in onCreate and would no
						// longer match the rewritten preferences.
						setTemplateHoliday();
						Toast.makeText(
								HolidaySettingActivity.this,
								getString(R.string.holiday_preset_text),
								Toast.LENGTH_LONG)
								.show();
						
						finish();
					}
				});
			alert.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
					}
				});
			alert.show();
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}
	/**
	 * Takes a Calendar weekday (1..7) and looks up the string resource day_of_week(d-1).
	 */
	public String getDayOfWeekString(int dayOfWeek){
		String str = "";
		int resString = getResources().getIdentifier("day_of_week" + (dayOfWeek - 1), "string",
				getPackageName());
		str += getString(resString);
		if(dayOfWeek == 0)
			str += getString(R.string.day_of_weekno);
		return str;
	}
	/**
	 * Builds the rule text, such as month name plus day, or month name plus n-th plus weekday;
	 * dayOfWeekType here is 0-based, which is why callers pass the picker value minus 1.
	 */
	private String getConfigString(int holidayType, int month, int day, int x_th, int dayOfWeekType) {
		int resId;
		resId = getResources().getIdentifier("month" + month + "_text",
				"string", getPackageName());
		String configStr = getString(resId) + " ";
		if (holidayType == 0)
			configStr += day + getString(R.string.dayString);
		else if (holidayType == 1) {
			resId = getResources().getIdentifier("x_th" + x_th,
					"string", getPackageName());
			configStr += getString(resId);
			
			resId = getResources().getIdentifier("day_of_week" + dayOfWeekType,
					"string", getPackageName());
			configStr += getString(resId) + getString(R.string.dayOfWeekString);
		}
		return configStr;
	}
	@Override
	public void onPause() {
		super.onPause();
		// Checkbox states are saved first, so the holidayEnable flags that setTimer reads are up
		// to date.
		saveEnable();
		Calendar now = Calendar.getInstance();
		// For each live, enabled index i, re-arms the alarm for schedule i when its runTime is
		// still ahead and its running flag is 1.
		for (int i = 0; i < sp.getInt("holidayMaxNum", 0); i++) {
			if (	!sp.getBoolean("holidayDeleted" + i, false) &&
					sp.getBoolean("holidayEnable" + i, false) 
					) {
				Calendar calRun = Calendar.getInstance();
				calRun.setTimeInMillis(sp.getLong("runTime" + i, 0));
				if (calRun.getTimeInMillis() > now.getTimeInMillis() &&
						sp.getInt("running" + i, 0) == 1) {
					setTimer(i + "");
				}
			}
		}
	}

	/**
	 * Each row writes its checkbox to holidayEnable under its own stored index, not its list
	 * position, because sorting and deletion change positions.
	 */
	public void saveEnable() {
		for (int i = 0; i < items.size(); i++) {
			sp.edit()
					.putBoolean("holidayEnable" + items.get(i).getStr(0),
							items.get(i).getCheckboxState()).commit();
		}
	}

	/**
	 * Refreshes holidayTime for every live holiday without touching the UI, using the same
	 * roll-forward rule as onCreate; it writes only entries that have passed.
	 */
	public void resetHolidayData() {
		for (int i = 0; i < sp.getInt("holidayMaxNum", 0); i++) {
			GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
			GregorianCalendar calRun = (GregorianCalendar) GregorianCalendar.getInstance();
			calRun.set(GregorianCalendar.HOUR, 0);
			calRun.set(GregorianCalendar.MINUTE, 0);
			calRun.set(GregorianCalendar.SECOND, 0);
			if (!sp.getBoolean("holidayDeleted" + i, false)) {
				int holidayType = sp.getInt("holidayType" + i, 0);
				int month = sp.getInt("holidayMonth" + i, 1);
				int day = sp.getInt("holidayDay" + i, 1);
				int x_th = sp.getInt("holidayX_th" + i, 1);
				int dayOfWeekType = sp.getInt("holidayDayOfWeekType" + i, 1);
				calRun.set(Calendar.MONTH, month - 1);
				if(holidayType == 0)
					calRun.set(Calendar.DATE, day);
				if(holidayType == 1){
					calRun.set(Calendar.DATE, 1);
					if( dayOfWeekType < calRun.get(Calendar.DAY_OF_WEEK))
						calRun.add(Calendar.DATE, 7);
					calRun.add(Calendar.DATE, dayOfWeekType - calRun.get(Calendar.DAY_OF_WEEK));
					calRun.add(Calendar.DATE, (x_th - 1) * 7);
				}
				if( calRun.getTimeInMillis() <= (now.getTimeInMillis() - 1000 * 60 * 60 * 24 * 2) || 
						(calRun.getTimeInMillis()   <= (now.getTimeInMillis() - 1000 * 60 * 60 * 24)
								&& (sp.getBoolean("makeupHoliday" + i, false) == false
								|| calRun.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY))){
					calRun.add(Calendar.YEAR,1);
					if(holidayType == 0){
						calRun.set(Calendar.MONTH, month - 1);
						calRun.set(Calendar.DATE, day);
					}
					if(holidayType == 1){
						calRun.set(Calendar.DATE, 1);
						calRun.set(Calendar.MONTH, month - 1);
						if( dayOfWeekType < calRun.get(Calendar.DAY_OF_WEEK))
							calRun.add(Calendar.DATE, 7);
						calRun.add(Calendar.DATE, dayOfWeekType - calRun.get(Calendar.DAY_OF_WEEK));
						calRun.add(Calendar.DATE, (x_th - 1) * 7);
					}
					sp.edit().putLong("holidayTime" + i,
							calRun.get(Calendar.MONTH) != month - 1 ? -1 : calRun.getTimeInMillis()).commit();
				}
			}
		}
	}
	/**
	 * Finds the next start time for schedule num: the next allowed weekday at the stored hour and
	 * minute, or an earlier enabled holiday date when bit 7 of the weekday mask is set. The alarm
	 * is then set for that time.
	 */
	public void setTimer(String num) {
		Calendar now = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		
		// Bitmask: bit (DAY_OF_WEEK - 1) marks an allowed weekday, so bit 0 is Sunday and bit 1 is
		// Monday; bit 7 adds holidays.
		int dayOfWeekInt = sp.getInt("scheduleDayOfWeekType" + num, 0);

		calendar.set(Calendar.HOUR_OF_DAY, sp.getInt("scheduleStartHour" + num, 0));
	    calendar.set(Calendar.MINUTE, sp.getInt("scheduleStartMinute" + num, 0));
	    calendar.set(Calendar.SECOND, 0);
	    // If today's start time has already passed, the search starts from tomorrow.
	    if( calendar.getTimeInMillis() <  now.getTimeInMillis() )
	    	calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);

		boolean noDayOfWeek = true;

		// Checks today and up to six following days. With no weekday bits set, the loop adds all
		// seven days and leaves the candidate one week past its start.
		for (int dayCount = 0; dayCount < 7; dayCount++) {
			if ((dayOfWeekInt >> ((calendar.get(Calendar.DAY_OF_WEEK) - 1)) & 1) == 1) {
				noDayOfWeek = false;
				break;
			}
			calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}
		
		if ((dayOfWeekInt >> 7 & 1) == 1) {
			if(noDayOfWeek){
				// With holidays only, the candidate is pushed three years out so that any holiday
				// within that window comes earlier.
				calendar.add(GregorianCalendar.YEAR, 3);
			}
			Calendar holidayCal = Calendar.getInstance();
			
			for (int i = 0; i < sp.getInt("holidayMaxNum", 0); i++) {

				if (!sp.getBoolean("holidayDeleted" + i, false) && sp.getBoolean("holidayEnable" + i, false) ) {
					long holidayTime = sp.getLong("holidayTime" + i, -1);
					// -1 marks a holiday that does not exist this year and is skipped.
					if (holidayTime >= 0) {
						holidayCal.setTimeInMillis(holidayTime);

						holidayCal.set(Calendar.HOUR_OF_DAY, sp.getInt("scheduleStartHour" + num, 0));
						holidayCal.set(Calendar.MINUTE, sp.getInt("scheduleStartMinute" + num, 0));

						// Only the date is copied over, so the candidate keeps the schedule's hour
						// and minute; because the candidate only moves earlier, the loop ends on
						// the earliest holiday ahead.
						if (now.getTimeInMillis() <  holidayCal.getTimeInMillis()
								&& holidayCal.getTimeInMillis() < calendar.getTimeInMillis()) {
							calendar.set(GregorianCalendar.YEAR, holidayCal.get(GregorianCalendar.YEAR));
							calendar.set(GregorianCalendar.MONTH, holidayCal.get(GregorianCalendar.MONTH));
							calendar.set(GregorianCalendar.DATE, holidayCal.get(GregorianCalendar.DATE));
						}
						// A makeup holiday that falls on a Sunday also offers the following Monday
						// as a date.
						if(sp.getBoolean("makeupHoliday" + i, false) && holidayCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
							holidayCal.add(Calendar.DATE, 1);
							if (now.getTimeInMillis() <  holidayCal.getTimeInMillis()
									&& holidayCal.getTimeInMillis() < calendar.getTimeInMillis()) {
								calendar.set(GregorianCalendar.YEAR, holidayCal.get(GregorianCalendar.YEAR));
								calendar.set(GregorianCalendar.MONTH, holidayCal.get(GregorianCalendar.MONTH));
								calendar.set(GregorianCalendar.DATE, holidayCal.get(GregorianCalendar.DATE));
							}
						}
					}
				}
			}
		}
		Intent intent = new Intent(getApplicationContext(), TimerReceiver.class);
		intent.putExtra("timerRun", num);
		// The type is part of Intent equality, so each schedule number gets its own PendingIntent
		// even though the request code is always 0.
		intent.setType("alarm" + num);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
	public void setTemplateHoliday() {
		Editor editor = sp.edit();
		// The bound is read from committed preferences, not from the editor, so it stays fixed
		// while removals are queued; removing holidayMaxNum on each pass is harmless.
		for (int i = 0 ; i < sp.getInt("holidayMaxNum", 0); i++){
			editor.remove("holidayMaxNum");
			editor.remove("holidayName"+ i);
			editor.remove("holidayType" + i);
			editor.remove("holidayMonth" + i);
			editor.remove("holidayDay" + i);
			editor.remove("holidayX_th" + i);
			editor.remove("holidayDayOfWeekType" + i);
			editor.remove("holidayTime" + i);
			editor.remove("holidayEnable" + i);
			editor.remove("holidayDeleted" + i);
			editor.remove("makeupHoliday" + i);
		}
		editor.commit();
		// Writes indices 0..12 in order; each call sets holidayMaxNum to num+1, so the count ends
		// at 13. Type 1 entries use dayOfWeekType 2, which is Calendar.MONDAY, so for example x_th
		// 2 means the second Monday.
		setHolidayData(0,"元日", 0, 1, 1, 1, 1, true);
		setHolidayData(1,"成人の日", 1, 1, 1, 2, 2, false);
		setHolidayData(2,"建国記念日", 0, 2, 11, 1, 1, true);
		setHolidayData(3,"昭和の日", 0, 4, 29, 1, 1, true);
		setHolidayData(4,"憲法記念日", 0, 5, 3, 1, 1, true);
		setHolidayData(5,"みどりの日", 0, 5, 4, 1, 1, true);
		setHolidayData(6,"こどもの日", 0, 5, 5, 1, 1, true);
		setHolidayData(7,"海の日", 1, 7, 1, 3, 2, false);
		setHolidayData(8,"敬老の日", 1, 9, 1, 3, 2, false);
		setHolidayData(9,"体育の日", 1, 10, 1, 2, 2, false);
		setHolidayData(10,"文化の日", 0, 11, 3, 1, 1, true);
		setHolidayData(11,"勤労感謝の日", 0, 11, 23, 1, 1, true);
		setHolidayData(12,"天皇誕生日", 0, 12, 23, 1, 1, true);
		
	}
	/**
	 * Stores one holiday at index num with the same date computation as the add button, enabled by
	 * default; it sets holidayMaxNum to num+1 whatever the current count is.
	 */
	public void setHolidayData(int num, String name, int holidayType, int month, int day, int x_th, int dayOfWeekType, boolean makeupHolidayEnable) {
		GregorianCalendar date = (GregorianCalendar) GregorianCalendar.getInstance();
		GregorianCalendar holidayDate = new GregorianCalendar(date.get(Calendar.YEAR),month - 1,1,0,0);
		Boolean skipHoliday = false;
		if(holidayType == 0)
			holidayDate.set(Calendar.DATE, day);
		if(holidayType == 1){
			holidayDate.set(Calendar.DATE, 1);
			if( dayOfWeekType < holidayDate.get(Calendar.DAY_OF_WEEK))
				holidayDate.add(Calendar.DATE, 7);
			holidayDate.add(Calendar.DATE, dayOfWeekType - holidayDate.get(Calendar.DAY_OF_WEEK));
			holidayDate.add(Calendar.DATE, (x_th - 1) * 7);
		}
		GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
		if( holidayDate.getTimeInMillis() <= (now.getTimeInMillis() - 1000 * 60 * 60 * 24 * 2) || 
				(holidayDate.getTimeInMillis()   <= (now.getTimeInMillis() - 1000 * 60 * 60 * 24)
						&& (makeupHolidayEnable == false
						|| holidayDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY))){
			holidayDate.add(Calendar.YEAR, 1);
			if(holidayType == 0)
				holidayDate.set(Calendar.DATE, day);
			if(holidayType == 1){
				holidayDate.set(Calendar.DATE, 1);
				holidayDate.set(Calendar.MONTH, month - 1);
				if( dayOfWeekType < holidayDate.get(Calendar.DAY_OF_WEEK))
					holidayDate.add(Calendar.DATE, 7);
				holidayDate.add(Calendar.DATE, dayOfWeekType - holidayDate.get(Calendar.DAY_OF_WEEK));
				holidayDate.add(Calendar.DATE, (x_th - 1) * 7);
			}
		}
		// A rule that spills into the next month is stored as -1, the same marker the add button
		// uses.
		if(holidayDate.get(Calendar.MONTH) != month - 1)
			skipHoliday = true;
		long holidayTime = holidayDate.getTimeInMillis();
		if(skipHoliday){
			holidayTime = -1;
		}
		Editor editor = sp.edit();
		editor.putInt("holidayMaxNum", num + 1);
		editor.putString("holidayName" + num,
				name);
		editor.putInt("holidayType" + num, holidayType);
		editor.putInt("holidayMonth" + num, month);
		editor.putInt("holidayDay" + num, day);
		editor.putInt("holidayX_th" + num, x_th);
		editor.putInt("holidayDayOfWeekType" + num, dayOfWeekType);
		editor.putLong("holidayTime" + num, holidayTime);
		editor.putBoolean("holidayEnable" + num, true);
		editor.putBoolean("makeupHoliday" + num, makeupHolidayEnable);
		editor.commit();
		
	}
}
