/*
 * Shows the app's saved event log as a list, newest first, and lets the user mail it together with
 * device build details. On creation it opens the shared preference file, then wires the report
 * button. It then builds both the list rows and the report text in setupItems from a single pass
 * over the saved entries, so the mailed text matches what is shown. Analytics tracking starts and
 * stops with the activity's visible lifetime.
 */
package jp.Zenvidor.EventSound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LogActivity extends Activity {

	/**
	 * アプリの設定の値
	 */
	SharedPreferences sp;
	
	/**
	 * 音量バーID
	 */
	static int SEEKBAR1ID = 1;
	static int SEEKBAR2ID = 2;
	static int SEEKBAR3ID = 3;

	/**
	 * 共通設定・アプリ種別設定のXMLファイルを読んだ結果の値
	 */
	String setType = "";
	
	/**
	 * ListViewで表示するデータのリスト
	 */
	List<MultiLineListRow> items;
	
	/**
	 * ListViewのインスタンス
	 */
	ListView contentsView;
	
	/**
	 * 設定値保存ファイル
	 */
    private static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";

	/**
	 * オーディオマネージャ
	 */
	AudioManager audio;
	
	/**
	 * リスト表示のログを文字列化したもの
	 */
	String reportStr = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.event_log);

		//設定値ファイルの準備
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	 // From Honeycomb on, the multi-process mode is used so that values written by another
        	 // process of the app are reread rather than served from a cached copy.
        	 sp = getSharedPreferences(PREFERRENCES_FILE_NAME, Context.MODE_MULTI_PROCESS);
        } else {
        	 sp = getSharedPreferences(PREFERRENCES_FILE_NAME, Context.MODE_PRIVATE);
           }

		// Analytics
		EasyTracker easyTracker = EasyTracker.getInstance();
		// The tracker gets its context here, before onStart calls activityStart.
		easyTracker.setContext(this);
		
		//送信ボタンの処理
		Button reportButton = (Button)findViewById(R.id.report_button);
		reportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// SENDTO with a mailto URI offers only mail apps, and the body is whatever
				// reportStr holds when the button is pressed.
				Intent i = new Intent( Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@app-support.example"));
				i.putExtra(Intent.EXTRA_SUBJECT, "Report:"+getString(R.string.app_name));
				i.putExtra(Intent.EXTRA_TEXT, reportStr);
				LogActivity.this.startActivity(i);

			}
		});

		// The click listener reads reportStr only when pressed, so it sees the finished text built
		// here.
		setupItems();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}

	public void setupItems() {

		setType = sp.getString("set_type", "");

		items = new ArrayList<MultiLineListRow>();
		
		SimpleDateFormat sdfRunTime = new SimpleDateFormat("yyyy'/'MM'/'dd HH:mm:ss");

		// The walk starts from the slot just below logNum, which is treated as the newest entry.
		int logNum = sp.getInt("logNum",0);

		//データを表示
		int configNum = 1;
		// Slots form a ring from 0 to 200, read downward with a wrap from below zero to 200 until
		// the index returns to logNum; with logNum 3 it reads 2, 1, 0, then 200 down to 4, and
		// stops at 3, which is never read.
		int i = logNum - 1;
		while(i != logNum){
			
			if(i < 0) i = 200;
			
			// A time of 0 marks an empty slot, which adds no row and no report line.
			Long logTime = sp.getLong("event_log_time" + i,0);
			String logActionStr = sp.getString("event_log_action" +i, "nothing");
			String logConfigStr = sp.getString("event_log_config" + i, "nothing");
			
		    // The stored action is the name of a string resource in this package, resolved here to
		    // its display text.
		    int strId = getResources().getIdentifier(logActionStr, "string", getPackageName()); 

		    if(logTime != 0) {
				Log.v("logActionStr",logActionStr);

				// Each row has a large timestamp line, then the action and config lines in a
				// smaller size.
				items.add(MultiLineListRowImpl.create()
				.addText(sdfRunTime.format(logTime),16)
				.addText(getString(strId),12)
				.addText(logConfigStr,12));

				// reportStr is only appended to, so each call extends it, and entries are numbered
				// from 1 in display order.
				reportStr += configNum++ + ". " + sdfRunTime.format(logTime) + "\n" + "\t" + getString(strId) +"\n" + "\t\t" + logConfigStr +"\n\n";
				}
			
			i--;
		}

		reportStr += "\n\n\n";
		// Build fields follow the log so that the report identifies the device and OS release.
		reportStr += "BOARD:" + Build.BOARD +"\n";
		reportStr += "BOOTLOADER:" + Build.BOOTLOADER +"\n";
		reportStr += "BRAND:" + Build.BRAND +"\n";
		reportStr += "CPU_ABI:" + Build.CPU_ABI +"\n";
		reportStr += "CPU_ABI2:" + Build.CPU_ABI2 +"\n";
		reportStr += "HARDWARE:" + Build.HARDWARE +"\n";
		reportStr += "ID:" + Build.ID +"\n";
		reportStr += "MANUFACTURER:" + Build.MANUFACTURER +"\n";
		reportStr += "MODEL:" + Build.MODEL +"\n";
		reportStr += "PRODUCT:" + Build.PRODUCT +"\n";
		reportStr += "TAGS:" + Build.TAGS +"\n";
		reportStr += "TIME:" + Build.TIME +"\n";
		reportStr += "VERSION.CODENAME:" + Build.VERSION.CODENAME +"\n";
		reportStr += "VERSION.RELEASE:" + Build.VERSION.RELEASE +"\n";
		reportStr += "VERSION.SDK_INT:" + Build.VERSION.SDK_INT +"\n";

		//ListViewの作成
		contentsView = (ListView)findViewById(R.id.logListView);			
		contentsView.setAdapter(new MultiLineListRowAdapter(this, R.layout.com_multiline_row, items));

	}
	
	//メニュー作成
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returning false leaves every menu item unhandled.
		item.getItemId();

		return false;
	}
	
	@Override
	public void onPause() {
	      super.onPause();

	}	
	
	@Override
	public void onStart() {
		// activityStart here and activityStop in onStop bracket the visible period for analytics.
		super.onStart();
		//Analytics
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		//Analytics
		EasyTracker.getInstance().activityStop(this);		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();

	}
}
