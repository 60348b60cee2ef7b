package prinodor.weathernightdockpro;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A plain preference whose title may wrap over several lines instead of being cut to one.
 */
public class TwoLinePreference extends Preference {

	public TwoLinePreference(Context context) {
		super(context);
	}

	public TwoLinePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoLinePreference(Context context, AttributeSet attrs,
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
		// A layout without android.R.id.title is left unchanged.
		if (textView != null) {
			textView.setSingleLine(false);
		}
	}

}
