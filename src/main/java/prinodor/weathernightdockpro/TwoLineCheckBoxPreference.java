/*
 * Checkbox preference whose title may wrap onto several lines. After the parent binds the row,
 * onBindView finds the android.R.id.title TextView and turns off its single-line mode. If the row
 * has no such view, nothing changes.
 */
package prinodor.weathernightdockpro;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TwoLineCheckBoxPreference extends CheckBoxPreference {

	public TwoLineCheckBoxPreference(Context context) {
		super(context);
	}

	public TwoLineCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoLineCheckBoxPreference(Context context, AttributeSet attrs,
										  int defStyle) {
		super(context, attrs, defStyle);
	}

	/*
	 * This magically forces the TextView in preference layout to take as much room as it needs.
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView textView = (TextView)view.findViewById(android.R.id.title);
		if (textView != null) {
			textView.setSingleLine(false);
		}
	}

}
