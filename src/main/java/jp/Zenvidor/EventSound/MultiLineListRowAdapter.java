package jp.Zenvidor.EventSound;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each MultiLineListRow in the given row layout: its text lines at their sizes on its
 * background colour, and, where the layout has a checkbox, the row's checkbox state, which a tick
 * writes back to the row.
 */
public class MultiLineListRowAdapter extends ArrayAdapter<MultiLineListRow> {

	private int layoutId;

	public MultiLineListRowAdapter(Context context, int layoutId, List<MultiLineListRow> items) {
		super(context, layoutId, items);
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		}
		final MultiLineListRow row = getItem(position);
		view.setBackgroundColor(row.getBackGroundColor());

		LinearLayout texts = (LinearLayout) view.findViewById(R.id.row_texts);
		// A recycled view still holds the text lines of the row it showed before, so they are
		// cleared before this row's lines go in.
		texts.removeAllViews();
		for (int i = 0; i < row.sieze(); i++) {
			TextView textView = new TextView(getContext());
			textView.setText(row.getText(i));
			textView.setTextSize(row.getTextSize(i));
			texts.addView(textView);
		}

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.row_checkbox);
		// Layouts without a checkbox skip this step.
		if (checkBox != null) {
			// The listener is removed before setChecked, or a recycled view's old listener would
			// write this row's state into the row it showed before.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(row.getCheckboxState());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					row.setCheckboxState(isChecked);
				}
			});
		}
		return view;
	}
}
