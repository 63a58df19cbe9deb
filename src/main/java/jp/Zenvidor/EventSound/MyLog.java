package jp.Zenvidor.EventSound;

import android.content.Context;
import android.util.Log;

public class MyLog {

	MyLog(){
	}

	/**
	 * Writes a verbose log line only when the debag string resource equals "true".
	 */
	public static void v(Context context,String tag, String text){
		
		if(context.getString(R.string.debag).equals("true")){
			Log.v(tag,text);
		}
	}
}
