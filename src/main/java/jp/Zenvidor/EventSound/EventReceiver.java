/*
 * Whenever this receiver is triggered, it starts EventService using the application context and
 * writes a verbose log entry. It ignores the intent's action and extras.
 */
package jp.Zenvidor.EventSound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EventReceiver extends BroadcastReceiver {
	private static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";


	public EventReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent intent_run = new Intent(context.getApplicationContext(), EventService.class);
		context.startService(intent_run);
		MyLog.v(context, "EventReceiver", "text");
	}
}
