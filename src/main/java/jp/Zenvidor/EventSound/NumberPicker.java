package jp.Zenvidor.EventSound;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework's NumberPicker under the range and value calls that the screens use.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRange(int start, int end) {
		setRange(start, end, null);
	}

	/**
	 * displayedValues are the labels shown for start to end in order, or null for the numbers.
	 */
	public void setRange(int start, int end, String[] displayedValues) {
		// Labels are cleared first so that the old labels never have to fit the new range while
		// min and max change.
		setDisplayedValues(null);
		setMinValue(start);
		setMaxValue(end);
		// Set last, once min and max hold the new range, so the labels are counted against it.
		setDisplayedValues(displayedValues);
	}

	public void setCurrent(int current) {
		setValue(current);
	}

	public int getCurrent() {
		return getValue();
	}
}
